// Stand-in for a connect-mode scale on the ScaleNew2 protocol (vendor header AC 27, service FFB0) that ScaleDevice2 drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScaleNew2;
import static devices.ScaleParts.NOTIFY;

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
    public final DeviceStandIn device;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScaleNew2).device();
    private final List<Map<String, Object>> commands = new ArrayList<>();
    private int unit;

    public NewScale2(String mac) {
        this(mac, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /** With the given properties on FFB1 (write, write without response or both). */
    public NewScale2(String mac, int writeProperties) {
        device = ScaleParts.advertising(mac, "NewScale2", 0x27).setWriteHandler(this);
        device.addCharacteristic(ScaleParts.SERVICE, ScaleParts.WRITE, writeProperties);
        device.addCharacteristic(ScaleParts.SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The packages the app wrote so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> commands() {
        return ScaleParts.copy(commands);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        for (Map<String, Object> item : ScaleParts.decode(codec, data)) {
            if (item.containsKey("unit")) {
                unit = (Integer) item.get("unit");
            }
            ScaleParts.record(commands, item);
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
        Map<String, Object> m = ScaleParts.weightKeys(kg, Math.round(kg * 2.20462 * 10) / 10.0);
        m.put("supportPh", balance);
        m.put("supportHr", hr);
        m.put("precision_kg", 2);
        m.put("precision_lb", 1);
        return ScaleParts.divisions(m);
    }

    private static Map<String, Object> coord(double leftKg) {
        Map<String, Object> m = new HashMap<>();
        m.put("weight_kg_l", leftKg);
        m.put("weight_g_l", (int) Math.round(leftKg * 1000));
        m.put("precision", 2);
        return ScaleParts.divisions(m);
    }

    private void send(int type, Map<String, Object> values) {
        device.notify(NOTIFY, codec.e(values, type));
    }
}
