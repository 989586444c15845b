// Stand-in for a connect-mode fat scale (vendor header AC 02, service FFB0) that ScaleDevice4 drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScale;
import static devices.ScaleParts.NOTIFY;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises as a connect fat scale, acknowledges
 * each setup package the app writes to FFB1 (user, time, unit, decimals) with an 0xCC package on
 * FFB2, and measures: live weights (0xCE), the locked weight (0xCA) and, when given, the impedance
 * (0xCB), all encoded with the codec's device side of the scale protocol.
 */
public class FatScale implements DeviceStandIn.WriteHandler {
    public final DeviceStandIn device;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerScale).device();
    private final List<Map<String, Object>> setup = new ArrayList<>();

    public FatScale(String mac) {
        device = ScaleParts.advertising(mac, "FatScale", 0x02).setWriteHandler(this);
        ScaleParts.addWriteAndNotify(device);
    }

    /** The setup packages received so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> setup() {
        return ScaleParts.copy(setup);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        ScaleParts.acknowledge(device, codec, setup, data);
    }

    /** Live weights in kg, the last one locked, then the impedance in ohms unless it is 0. */
    public void measure(double[] weights, double impedance) {
        for (double kg : weights) {
            send(0xCE, ScaleParts.weight(kg, 1));
        }
        send(0xCA, ScaleParts.weight(weights[weights.length - 1], 1));
        if (impedance > 0) {
            send(0xCB, ScaleParts.impedance(1, impedance));
        }
    }

    /** A weight with its temperature (0xA9) in degrees Celsius. */
    public void warm(double kg, double celsius) {
        Map<String, Object> values = ScaleParts.weight(kg, 1);
        values.put("has_temperature", 1);
        values.put("temperature", celsius);
        send(0xA9, values);
    }

    private void send(int type, Map<String, Object> values) {
        device.notify(NOTIFY, codec.e(values, type));
    }
}
