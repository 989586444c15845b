// Stand-in for a weight scale on the A4 protocol (vendor header AC 23 connected over FFB0, or AC A3 with its frames broadcast) that WeightScaleDevice drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScaleA4;
import static devices.ScaleParts.NOTIFY;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises the service FFB0. Connected (vendor
 * header AC 23) it takes the user packages the app writes to FFB1, reports in the unit last written
 * and notifies its frames on FFB2; broadcast (vendor header AC A3 until it measures), each frame is
 * the advertisement's manufacturer data. A cycle: live weights (0xA5, state 0), the last one stable,
 * the left foot's weight live and stable (0xA0, 0xA4) when given, the impedances (0xA6, one or five,
 * device type 38 connected, 166 broadcast) and the heart rate (0xA7) when given.
 */
public class A4Scale implements DeviceStandIn.WriteHandler {
    /** Broadcast, a whole frame goes in one advertisement. */
    static final int ADVERTISEMENT = 64;

    public final DeviceStandIn device;
    private final boolean broadcast;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScaleA4).device();
    private final List<Map<String, Object>> users = new ArrayList<>();
    /** The unit code the scale reports in. */
    public volatile int unit;
    private boolean supportPh;
    private boolean supportHr;

    public A4Scale(String mac, boolean broadcast) {
        this.broadcast = broadcast;
        device = ScaleParts.advertising(mac, "A4Scale", broadcast ? 0xA3 : 0x23).setWriteHandler(this);
        ScaleParts.addWriteAndNotify(device);
    }

    /** The user packages the app wrote, decoded. */
    public List<Map<String, Object>> users() {
        return ScaleParts.copy(users);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        for (Map<String, Object> item : ScaleParts.decode(codec, data)) {
            unit = (Integer) item.get("unit");
            ScaleParts.record(users, item);
        }
    }

    /**
     * One cycle: live weights in kg, the last one stable; the left foot's kg (0 for none); the
     * impedances in ohms (one, or five segments); the heart rate (0 for none).
     */
    public void measure(double[] weights, double leftKg, double[] impedances, int hr) {
        supportPh = leftKg > 0;
        supportHr = hr > 0;
        for (double kg : weights) {
            send(0xA5, weight(0, kg));
        }
        double total = weights[weights.length - 1];
        send(0xA5, weight(1, total));
        if (supportPh) {
            send(0xA0, ScaleParts.split(leftKg * 0.98, total));
            send(0xA4, ScaleParts.split(leftKg, total));
        }
        List<Double> adcs = new ArrayList<>();
        for (double z : impedances) {
            adcs.add(z);
        }
        Map<String, Object> adc = new HashMap<>();
        adc.put("adcs", adcs);
        adc.put("unit", unit);
        adc.put("device_type", broadcast ? 166 : 38);
        send(0xA6, adc);
        if (supportHr) {
            Map<String, Object> rate = new HashMap<>();
            rate.put("data_type", 0);
            rate.put("hr", hr);
            send(0xA7, rate);
        }
    }

    /** A frame as the scale's codec gives it: notified in chunks, or broadcast whole. */
    public void send(int type, Map<String, Object> values) {
        if (broadcast) {
            sendRaw(frame(type, values));
            return;
        }
        device.notify(NOTIFY, codec.e(values, type));
    }

    public void sendRaw(byte[] bytes) {
        ScaleParts.sendRaw(device, broadcast, bytes);
    }

    /** A whole frame of the given type, as one advertisement carries it. */
    public byte[] frame(int type, Map<String, Object> values) {
        return codec.e(values, type, ADVERTISEMENT).get(0);
    }

    /** One frame holding several records of the type, as the scale may pack them. */
    public byte[] frame(int type, List<Map<String, Object>> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map<String, Object> values : records) {
            byte[] one = frame(type, values);
            out.write(one, out.size() == 0 ? 0 : 3, out.size() == 0 ? one.length - 1 : one.length - 4);
        }
        byte[] bytes = Arrays.copyOf(out.toByteArray(), out.size() + 1);
        bytes[2] = (byte) (bytes.length - 4);
        for (int i = 1; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] += bytes[i];
        }
        return bytes;
    }

    /** A center record's values: the left foot's kg of the total. */
    public Map<String, Object> split(double leftKg, double totalKg) {
        return ScaleParts.split(leftKg, totalKg);
    }

    /** A weight frame's values: state 0 live, 1 stable. */
    public Map<String, Object> weight(int state, double kg) {
        Map<String, Object> m = ScaleParts.weightKeys(kg, kg * 2.20462);
        m.put("state", state);
        m.put("unit", unit);
        m.put("supportPh", supportPh);
        m.put("supportHr", supportHr);
        m.put("precision_kg", 1);
        m.put("precision_lb", 1);
        return ScaleParts.divisions(m);
    }
}
