// Stand-in for a connect-mode balance scale (vendor header AC 30, service FFB0) that ScaleDevice drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerBalanceScale;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The balance scale's part on a {@link DeviceStandIn}: it advertises as a connect balance scale,
 * acknowledges each package the app writes to FFB1 (user, time, unit) with an 0xCC package on FFB2,
 * and measures: live weights (0xCE), the locked weight (0xCA) and then the balance points (0xC1),
 * all encoded with the codec's device side of the balance-scale protocol.
 */
public class BalanceScale implements DeviceStandIn.WriteHandler {
    static final String SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000ffb1-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000ffb2-0000-1000-8000-00805f9b34fb";

    public final DeviceStandIn device;
    public final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerBalanceScale).device();
    private final List<Map<String, Object>> received = new ArrayList<>();

    public BalanceScale(String mac) {
        device = new DeviceStandIn(mac, "Balance").advertiseServices(SERVICE)
                .setManufacturerData(new byte[]{(byte) 0xAC, 0x30, 0, 0, 0, 0}).setWriteHandler(this);
        device.addCharacteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        device.addCharacteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The packages received so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        cn.icomon.icbleprotocol.a_2 packet = codec.a(data);
        if (packet.a != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            return;
        }
        for (Map<String, Object> item : codec.c(packet.b, 0)) {
            synchronized (received) {
                received.add(item);
            }
            Map<String, Object> ack = new HashMap<>();
            ack.put("type", item.get("package_type"));
            ack.put("state", 1);
            send(0xCC, ack);
        }
    }

    /** Live weights in kg, the last one locked, then the balance points as x, y pairs. */
    public void measure(double[] weights, int[] points) {
        for (double kg : weights) {
            send(0xCE, weight(kg));
        }
        send(0xCA, weight(weights[weights.length - 1]));
        for (int i = 0; i + 1 < points.length; i += 2) {
            Map<String, Object> point = new HashMap<>();
            point.put("x", points[i]);
            point.put("y", points[i + 1]);
            send(0xC1, point);
        }
    }

    /** A weight package of {@code kg}, with the pounds and stones the scale computes from it. */
    public static Map<String, Object> weight(double kg) {
        double lb = kg * 2.20462;
        int st = (int) (lb / 14);
        Map<String, Object> m = new HashMap<>();
        m.put("weight_kg", kg);
        m.put("weight_lb", lb);
        m.put("weight_st", st);
        m.put("weight_st_lb", lb - st * 14);
        m.put("precision", 2);
        m.put("weight_g", (int) Math.round(kg * 1000));
        m.put("kg_scale_division", 1);
        m.put("lb_scale_division", 2);
        return m;
    }

    public void send(int type, Map<String, Object> values) {
        for (byte[] chunk : codec.e(values, type)) {
            device.notify(NOTIFY, chunk);
        }
    }
}
