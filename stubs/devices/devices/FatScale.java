// Stand-in for a connect-mode fat scale (vendor header AC 02, service FFB0) that ScaleDevice4 drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScale;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises as a connect fat scale, acknowledges
 * each setup package the app writes to FFB1 (user, time, unit, decimals) with an 0xCC package on
 * FFB2, and measures: live weights (0xCE), the locked weight (0xCA) and, when given, the impedance
 * (0xCB), all encoded with the codec's device side of the scale protocol.
 */
public class FatScale implements DeviceStandIn.WriteHandler {
    static final String SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000ffb1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000ffb2-0000-1000-8000-00805f9b34fb";

    public final DeviceStandIn device;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScale).device();
    private final List<Map<String, Object>> setup = new ArrayList<>();

    public FatScale(String mac) {
        device = new DeviceStandIn(mac, "FatScale").advertiseServices(SERVICE)
                .setManufacturerData(new byte[]{(byte) 0xAC, 0x02, 0, 0, 0, 0}).setWriteHandler(this);
        device.addCharacteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        device.addCharacteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The setup packages received so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> setup() {
        synchronized (setup) {
            return new ArrayList<>(setup);
        }
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        cn.icomon.icbleprotocol.a_2 packet = codec.a(data);
        if (packet.a != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            return;
        }
        for (Map<String, Object> item : codec.c(packet.b, 0)) {
            synchronized (setup) {
                setup.add(item);
            }
            Map<String, Object> ack = new HashMap<>();
            ack.put("type", item.get("package_type"));
            ack.put("state", 1);
            send(0xCC, ack);
        }
    }

    /** Live weights in kg, the last one locked, then the impedance in ohms unless it is 0. */
    public void measure(double[] weights, double impedance) {
        for (double kg : weights) {
            send(0xCE, weight(kg));
        }
        send(0xCA, weight(weights[weights.length - 1]));
        if (impedance > 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("state", 1);
            data.put("adc", impedance);
            Map<String, Object> item = new HashMap<>();
            item.put("type", 253);
            item.put("data", data);
            send(0xCB, item);
        }
    }

    private static Map<String, Object> weight(double kg) {
        double lb = kg * 2.20462;
        int st = (int) (lb / 14);
        Map<String, Object> m = new HashMap<>();
        m.put("weight_kg", kg);
        m.put("weight_lb", lb);
        m.put("weight_st", st);
        m.put("weight_st_lb", lb - st * 14);
        m.put("precision", 1);
        m.put("weight_g", (int) Math.round(kg * 1000));
        m.put("kg_scale_division", 1);
        m.put("lb_scale_division", 2);
        return m;
    }

    private void send(int type, Map<String, Object> values) {
        for (byte[] chunk : codec.e(values, type)) {
            device.notify(NOTIFY, chunk);
        }
    }
}
