// Stand-in for a connect-mode body-fat scale on the weight-general protocol (vendor header AC 28, services 180A and FFB0) that BodyFatScaleDevice drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerWeightGeneral;
import static devices.ScaleParts.NOTIFY;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises as a connect fat scale of model 8,
 * offers its device information (180A) for reading, and on FFB0 takes the app's writes to FFB1:
 * user settings (177) are answered with cmd 160 (state 1, or 0 for a unit it does not support)
 * and, the first time, with its configuration (cmd 161); acknowledgements (176) and the user list
 * (178) are kept. It notifies on FFB2 live weights (cmd 162, state 1), the impedance and heart
 * rate steps (states 2 and 4), the result (cmd 163) and history records (cmd 164).
 */
public class GeneralScale implements DeviceStandIn.WriteHandler {
    static final String NOTIFY2 = "0000ffb3-0000-1000-8000-00805f9b34fb";

    public final DeviceStandIn device;
    /** The configuration sent with cmd 161; the caller may change it before the scale connects. */
    public final Map<String, Object> config = new HashMap<>();
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerWeightGeneral).device();
    private final List<Map<String, Object>> setup = new ArrayList<>();
    private int unit;
    private int index;
    private boolean configured;

    /** With {@code deviceInfo}, the scale also has the device information service. */
    public GeneralScale(String mac, boolean deviceInfo) {
        device = ScaleParts.advertising(mac, "GeneralScale", 0x28).setWriteHandler(this);
        if (deviceInfo) {
            String[][] values = {{"2a24", "GS-8"}, {"2a25", "SN0001"}, {"2a26", "1.2"}, {"2a28", "2.0.1"},
                {"2a27", "A3"}, {"2a29", "Stand-in Works"}};
            ScaleParts.addInfo(device, "2a23", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC});
            for (String[] v : values) {
                ScaleParts.addInfo(device, v[0], v[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        ScaleParts.addWriteAndNotify(device);
        device.addCharacteristic(ScaleParts.SERVICE, NOTIFY2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        String[] keys = {"kg_division", "lb_division", "supportUserInfo", "userCount_max", "unit_support_kg",
            "unit_support_lb", "unit_support_st", "fun_open_imp", "alg_type", "imp_count"};
        int[] values = {1, 2, 1, 8, 1, 1, 1, 1, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            config.put(keys[i], values[i]);
        }
    }

    /** The packages the app wrote so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> setup() {
        return ScaleParts.copy(setup);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        for (Map<String, Object> item : ScaleParts.decode(codec, data)) {
            ScaleParts.record(setup, item);
            if ((Integer) item.get("package_type") != 177) {
                continue;
            }
            int wanted = (Integer) item.get("unit");
            String[] support = {"unit_support_kg", "unit_support_lb", "unit_support_st", "unit_support_jin"};
            boolean supported = wanted < support.length && Integer.valueOf(1).equals(config.get(support[wanted]));
            if (supported) {
                unit = wanted;
            }
            Map<String, Object> reply = new HashMap<>();
            reply.put("state", supported ? 1 : 0);
            reply.put("reply_package_index", item.get("package_index"));
            send(160, reply);
            if (!configured) {
                configured = true;
                send(161, new HashMap<>(config));
            }
        }
    }

    /**
     * Live weights in kg (the last one held), then, when given, the impedance step and the heart
     * rate step, then the result with the impedances (ohms) and heart rate.
     */
    public void measure(double[] weights, double[] impedances, int hr) {
        double last = weights[weights.length - 1];
        for (double kg : weights) {
            send(162, live(kg, 1, 0));
        }
        if (impedances.length > 0) {
            send(162, live(last, 2, 0));
        }
        if (hr > 0) {
            send(162, live(last, 4, hr));
        }
        send(163, result(last, impedances, hr, 0));
    }

    /** One stored measurement, sent as a history record with its time (epoch seconds). */
    public void history(int time, double kg, double[] impedances) {
        send(164, result(kg, impedances, 0, time));
    }

    /** A live frame of the given measure state (1 weight, 2 or 3 impedance, 4 heart rate). */
    public void live(double kg, int state) {
        send(162, live(kg, state, 0));
    }

    private static Map<String, Object> live(double kg, int state, int hr) {
        Map<String, Object> m = weight(kg);
        m.put("state", state);
        m.put("hr", hr);
        return m;
    }

    private static Map<String, Object> result(double kg, double[] impedances, int hr, int time) {
        Map<String, Object> m = weight(kg);
        List<Double> imps = new ArrayList<>();
        for (double imp : impedances) {
            imps.add(imp);
        }
        m.put("imps", imps);
        m.put("hr", hr);
        m.put("time", time);
        return m;
    }

    private static Map<String, Object> weight(double kg) {
        Map<String, Object> m = ScaleParts.weightKeys(kg, kg * 2.20462);
        m.put("precision_kg", 1);
        m.put("precision_lb", 1);
        return m;
    }

    private void send(int cmd, Map<String, Object> values) {
        values.put("package_index", index);
        values.put("unit", unit);
        values.put("cmd", cmd);
        index = (index + 1) & 0xFF;
        device.notify(NOTIFY, codec.e(values, cmd));
    }
}
