// Stand-in for a connect-mode balance scale (vendor header AC 30, service FFB0) that ScaleDevice drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerBalanceScale;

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
    public static final String NOTIFY = ScaleParts.NOTIFY;

    public final DeviceStandIn device;
    public final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerBalanceScale).device();
    private final List<Map<String, Object>> received = new ArrayList<>();

    public BalanceScale(String mac) {
        device = ScaleParts.advertising(mac, "Balance", 0x30).setWriteHandler(this);
        ScaleParts.addWriteAndNotify(device);
    }

    /** The packages received so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> received() {
        return ScaleParts.copy(received);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        ScaleParts.acknowledge(device, codec, received, data);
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
        return ScaleParts.weight(kg, 2);
    }

    public void send(int type, Map<String, Object> values) {
        device.notify(NOTIFY, codec.e(values, type));
    }
}
