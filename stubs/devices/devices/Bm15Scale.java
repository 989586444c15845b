// Stand-in for a BM15 scale (vendor header AC 20 with service FFB0) whose readings go out in its advertisements, for Bm15ScaleDevice.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerBroadcastScaleBM15;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: {@link #device} advertises the vendor header AC 20
 * with service FFB0, by which the app finds and adds it; once measuring, the same address
 * advertises, without services, one package 1 of the BM15 protocol per reading (state 0 a live
 * weight, 1 the held weight, 2 the held weight with the impedance), encoded with the codec's device
 * side.
 */
public class Bm15Scale {
    public final DeviceStandIn device;
    private final DeviceStandIn frames;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerBroadcastScaleBM15).device();

    public Bm15Scale(String mac) {
        device = ScaleParts.advertising(mac, "BM15", 0x20);
        frames = new DeviceStandIn(mac, "BM15").setManufacturerData(new byte[]{0});
    }

    /** Whether a scan is running to hear the frames (an advertisement too short to be taken). */
    public boolean heard() {
        return frames.advertise() > 0;
    }

    /**
     * Live weights in kg, then the last one held and, unless the impedance (ohms) is 0, the held
     * weight with the impedance; temp is the temperature in degrees Celsius.
     */
    public void measure(double[] weights, double impedance, int temp) {
        for (double kg : weights) {
            broadcast(0, kg, 0, temp);
        }
        double held = weights[weights.length - 1];
        broadcast(1, held, 0, temp);
        if (impedance > 0) {
            broadcast(2, held, impedance, temp);
        }
    }

    /** Advertises one package 1 frame; returns how many scans got it. */
    public int broadcast(int state, double kg, double impedance, int temp) {
        return broadcast(frame(state, kg, impedance, temp));
    }

    /** Advertises the given bytes as the manufacturer data (a frame or part of one). */
    public int broadcast(byte[] data) {
        return frames.broadcast(data);
    }

    /** The encoded package 1 frame of one reading. */
    public byte[] frame(int state, double kg, double impedance, int temp) {
        Map<String, Object> m = ScaleParts.weight(kg, 2);
        m.put("state", state);
        m.put("temp", temp);
        m.put("adc", impedance);
        List<byte[]> chunks = codec.e(m, 0x01);
        return chunks.get(0);
    }
}
