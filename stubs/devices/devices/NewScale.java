// Stand-in for a scale on the new-scale protocol (BC broadcast frames, or FFB0 when connected) that BleScaleDevice drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScaleNew;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises without services, its manufacturer
 * data one frame of the new-scale protocol (a live 0 kg until it measures). Broadcast, each frame
 * it measures becomes the advertisement; connected, it notifies them on FFB2 and takes the unit and
 * time the app writes to FFB1, reporting in the unit last written. A cycle: live weights (0xAD,
 * state 0), the last one locked (state 1), the temperature (0xA9) when given, the impedance (0xA6,
 * 0 for none), then, when given, the left side's weight live and final (0xA0, 0xA4).
 */
public class NewScale implements DeviceStandIn.WriteHandler {
    /** A whole frame fits one advertisement. */
    static final int ADVERTISEMENT = 31;

    public final DeviceStandIn device;
    private final boolean broadcast;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScaleNew).device();
    private final List<Map<String, Object>> commands = new ArrayList<>();
    /** The unit code the scale reports in. */
    public volatile int unit;

    public NewScale(String mac, boolean broadcast, int unit) {
        this.broadcast = broadcast;
        this.unit = unit;
        device = new DeviceStandIn(mac, "NewScale").setWriteHandler(this);
        ScaleParts.addWriteAndNotify(device);
        device.setManufacturerData(codec.e(weight(0, 0), 0xAD, ADVERTISEMENT).get(0));
    }

    /** The commands the app wrote, decoded, each with its "package_type". */
    public List<Map<String, Object>> commands() {
        return ScaleParts.copy(commands);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        for (Map<String, Object> item : ScaleParts.decode(codec, data)) {
            if ((Integer) item.get("package_type") == 4) {
                unit = (Integer) item.get("unit");
            }
            ScaleParts.record(commands, item);
        }
    }

    /**
     * One cycle: live weights in kg, the last one locked; the temperature in degrees (0 for none),
     * the impedance in ohms (0 for none), the left side's weight in kg (0 for none).
     */
    public void measure(double[] weights, double temperature, double impedance, double leftKg) {
        for (int i = 0; i < weights.length; i++) {
            send(0xAD, weight(i == weights.length - 1 ? 1 : 0, weights[i]));
            if (i == 0 && temperature > 0) {
                Map<String, Object> t = new HashMap<>();
                t.put("unit", unit);
                t.put("temperature", temperature);
                send(0xA9, t);
            }
        }
        Map<String, Object> adc = new HashMap<>();
        adc.put("unit", unit);
        adc.put("adc1", impedance);
        send(0xA6, adc);
        if (leftKg > 0) {
            double total = weights[weights.length - 1];
            send(0xA0, ScaleParts.split(leftKg, total));
            send(0xA4, ScaleParts.split(leftKg, total));
        }
    }

    /** A frame as it comes from the scale's codec; broadcast, any bytes go out as the advertisement. */
    public void send(int type, Map<String, Object> values) {
        for (byte[] chunk : codec.e(values, type, broadcast ? ADVERTISEMENT : 20)) {
            sendRaw(chunk);
        }
    }

    public void sendRaw(byte[] bytes) {
        ScaleParts.sendRaw(device, broadcast, bytes);
    }

    /** A weight frame's values: state 0 live, 1 locked. */
    public Map<String, Object> weight(int state, double kg) {
        Map<String, Object> m = ScaleParts.weightKeys(kg, kg * 2.20462);
        m.put("has_temperature", 1);
        m.put("state", state);
        m.put("unit", unit);
        m.put("dianji", 0);
        m.put("precision_kg", 1);
        m.put("precision_lb", 1);
        return ScaleParts.divisions(m);
    }
}
