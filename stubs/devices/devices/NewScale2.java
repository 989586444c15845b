// Stand-in for a connect-mode scale on the ScaleNew2 protocol (vendor header AC 27, service FFB0) that ScaleDevice2 drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScaleNew2;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises as a connect fat scale of model 7,
 * keeps the user and user list packages the app writes to FFB1 (and shows the last user's unit),
 * and measures on FFB2: weights (0xd5, the last one stable), the left foot's weight when balance
 * is given (0xd0), the impedance (0xd6) and the heart rate when given (0xd7); or sends a whole
 * record (0xd8). All encoded with the codec's device side of the ScaleNew2 protocol.
 */
public class NewScale2 implements DeviceStandIn.WriteHandler {
    static final String SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000ffb1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000ffb2-0000-1000-8000-00805f9b34fb";

    public final DeviceStandIn device;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScaleNew2).device();
    private final List<Map<String, Object>> commands = new ArrayList<>();
    private int unit;

    public NewScale2(String mac) {
        device = new DeviceStandIn(mac, "NewScale2").advertiseServices(SERVICE)
                .setManufacturerData(new byte[]{(byte) 0xAC, 0x27, 0, 0, 0, 0}).setWriteHandler(this);
        device.addCharacteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        device.addCharacteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The packages the app wrote so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        cn.icomon.icbleprotocol.a_2 packet = codec.a(data);
        if (packet.a != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            return;
        }
        for (Map<String, Object> item : codec.c(packet.b, 0)) {
            if (item.containsKey("unit")) {
                unit = (Integer) item.get("unit");
            }
            synchronized (commands) {
                commands.add(item);
            }
        }
    }

    /**
     * Weights in kg (the last one stable), the left foot's kg (0 for a scale without balance), the
     * impedance in ohms and the heart rate (0 for a scale without it).
     */
    public void measure(double[] weights, double leftKg, double impedance, int hr) {
        for (int i = 0; i < weights.length; i++) {
            Map<String, Object> w = weight(weights[i], leftKg > 0, hr > 0);
            w.put("state", i == weights.length - 1 ? 1 : 0);
            w.put("unit", unit);
            send(0xd5, w);
        }
        if (leftKg > 0) {
            Map<String, Object> c = coord(leftKg);
            c.put("state", 1);
            send(0xd0, c);
        }
        Map<String, Object> adc = new HashMap<>();
        adc.put("adcs", List.of(impedance));
        adc.put("unit", unit);
        send(0xd6, adc);
        if (hr > 0) {
            Map<String, Object> rate = new HashMap<>();
            rate.put("data_type", 1);
            send(0xd7, rate);
            rate.put("data_type", 0);
            rate.put("hr", hr);
            send(0xd7, rate);
        }
    }

    /** A whole record in one 0xd8 package: weight, left foot (0 for none), impedance, heart rate, time (s). */
    public void record(double kg, double leftKg, double impedance, int hr, int time) {
        Map<String, Object> r = new HashMap<>();
        r.put("weight", weight(kg, leftKg > 0, hr > 0));
        r.put("coord", coord(leftKg));
        r.put("adcs", List.of(impedance));
        r.put("hr", hr);
        r.put("time", time);
        r.put("uint", unit);
        send(0xd8, r);
    }

    private static Map<String, Object> weight(double kg, boolean balance, boolean hr) {
        double lb = Math.round(kg * 2.20462 * 10) / 10.0;
        int st = (int) (lb / 14);
        Map<String, Object> m = new HashMap<>();
        m.put("supportPh", balance);
        m.put("supportHr", hr);
        m.put("precision_kg", 2);
        m.put("precision_lb", 1);
        m.put("weight_kg", kg);
        m.put("weight_lb", lb);
        m.put("weight_st", st);
        m.put("weight_st_lb", lb - st * 14);
        m.put("weight_g", (int) Math.round(kg * 1000));
        m.put("kg_scale_division", 1);
        m.put("lb_scale_division", 2);
        return m;
    }

    private static Map<String, Object> coord(double leftKg) {
        Map<String, Object> m = new HashMap<>();
        m.put("weight_kg_l", leftKg);
        m.put("weight_g_l", (int) Math.round(leftKg * 1000));
        m.put("precision", 2);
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
