// Stand-in for a broadcast fat scale (vendor header AC A0 with service FFB0) that advertises its readings and takes its unit from the app's advertisement, for WeightScaleDevice2.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerAppBoradcast;
import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerBroadcastScale;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: {@link #device} advertises the vendor header AC A0
 * with service FFB0, by which the app finds and adds it; measuring, it advertises one frame of the
 * broadcast scale protocol per reading (0xCE a live weight, 0xCA the stable one, 0xCB the
 * impedance, 0xAF the impedance with the heart rate), each in the unit it shows and whole in one advertisement. Before each frame it looks at the app's advertisement: a
 * package 1 of the app's broadcast protocol for its own MAC sets the unit it shows.
 */
public class BroadcastWeightScale {
    public final DeviceStandIn device;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerBroadcastScale).device();
    private final ICBleProtocol app = ICBleProtocol.b(ICBleProtocolVerAppBoradcast).device();
    private int unit;

    /** unit: the unit code the scale shows at first (0 kg, 1 lb, 2 st). */
    public BroadcastWeightScale(String mac, int unit) {
        this.unit = unit;
        device = ScaleParts.advertising(mac, "BroadcastWeight", 0xA0);
    }

    /** The unit code the scale shows now. */
    public int unit() {
        return unit;
    }

    /** Live weights in kg, the last one stable, then the impedance in ohms (0 for none). */
    public void measure(double[] weights, double impedance) {
        for (double kg : weights) {
            live(kg);
        }
        stable(weights[weights.length - 1]);
        impedance(impedance);
    }

    public void live(double kg) {
        send(0xCE, ScaleParts.weight(kg, 1));
    }

    public void stable(double kg) {
        send(0xCA, ScaleParts.weight(kg, 1));
    }

    public void impedance(double ohms) {
        Map<String, Object> data = new HashMap<>();
        data.put("adc", ohms);
        Map<String, Object> m = new HashMap<>();
        m.put("data", data);
        send(0xCB, m);
    }

    /** The impedance in ohms (0 for none) with the heart rate (0xAF). */
    public void heartRate(double ohms, int hr) {
        Map<String, Object> m = new HashMap<>();
        m.put("adc", ohms);
        m.put("hr", hr);
        send(0xAF, m);
    }

    /** Takes the app's answer, then advertises the frame in the unit shown. */
    @SuppressWarnings("unchecked")
    private void send(int type, Map<String, Object> values) {
        byte[] answer = DeviceStandIn.appAdvertisement();
        for (Map<String, Object> m : answer == null ? new java.util.ArrayList<Map<String, Object>>() : app.c(answer, 0)) {
            if (device.mac.replace(":", "").equals(m.get("mac")) && Integer.valueOf(1).equals(m.get("type"))) {
                unit = (Integer) m.get("unit");
            }
        }
        values.put("unit", unit);
        if (values.get("data") != null) {
            ((Map<String, Object>) values.get("data")).put("unit", unit);
        }
        device.broadcast(codec.e(values, type, 31).get(0));
    }
}
