// Stand-in for a broadcast fat scale (vendor header AC 00, or AC 01 with a thermometer) whose readings ScaleDevice3 takes from its advertisements.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScale;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises the service FFB0 and 20 bytes of
 * manufacturer data whose bytes 12 to 19 carry its frames, encoded with the codec's device side of
 * the scale protocol. A frame longer than those 8 bytes goes out in the codec's 8-byte chunks, one
 * advertisement each.
 */
public class BroadcastScale {
    static final int WINDOW = 8;

    public final DeviceStandIn device;
    private final boolean thermometer;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScale).device();

    public BroadcastScale(String mac, boolean thermometer) {
        this.thermometer = thermometer;
        device = new DeviceStandIn(mac, "BroadcastScale").advertiseServices(ScaleParts.SERVICE)
                .setManufacturerData(advertisement(new byte[WINDOW]));
    }

    /**
     * Live weights in kg, each with its temperature in °C when the scale has a thermometer (the
     * last temperature stands for the weights after it), the last weight locked, then the end with
     * the impedance in ohms (0 for none).
     */
    public void measure(double[] weights, double[] temperatures, double impedance) {
        for (int i = 0; i < weights.length; i++) {
            live(weights[i], temperatures[Math.min(i, temperatures.length - 1)]);
        }
        lock(weights[weights.length - 1], temperatures[temperatures.length - 1]);
        end(impedance);
    }

    /** A live weight (0xCE). */
    public void live(double kg, double celsius) {
        send(0xCE, weight(kg, celsius));
    }

    /** The locked weight (0xCA). */
    public void lock(double kg, double celsius) {
        send(0xCA, weight(kg, celsius));
    }

    /** The impedance in ohms (0xCB, state 1), or for 0 the end of a weighing without one (state 2). */
    public void end(double impedance) {
        send(0xCB, ScaleParts.impedance(impedance > 0 ? 1 : 2, impedance));
    }

    /** A weight with the temperature (0xA9). */
    public void warm(double kg, double celsius) {
        send(0xA9, weight(kg, celsius));
    }

    /** The word that the scale computes the body values itself (0x10). */
    public void computesItself() {
        send(0x10, new HashMap<>());
    }

    /** The end of a weighing whose body values the scale computed (0xCB, type 0xFB). */
    public void finish() {
        Map<String, Object> end = ScaleParts.impedance(0, 0);
        end.put("type", 0xFB);
        send(0xCB, end);
    }

    private Map<String, Object> weight(double kg, double celsius) {
        Map<String, Object> m = ScaleParts.weight(kg, 1);
        m.put("has_temperature", thermometer ? 1 : 0);
        m.put("temperature", thermometer ? celsius : 0);
        return m;
    }

    /** Advertises one package, in as many advertisements as its frame needs. */
    private void send(int type, Map<String, Object> values) {
        for (byte[] chunk : codec.e(values, type, WINDOW)) {
            device.broadcast(advertisement(chunk));
        }
    }

    private byte[] advertisement(byte[] window) {
        byte[] data = new byte[12 + WINDOW];
        data[0] = (byte) 0xAC;
        data[1] = (byte) (thermometer ? 0x01 : 0x00);
        System.arraycopy(window, 0, data, 12, window.length);
        return data;
    }
}
