// Stand-in for a connect jump rope (vendor header AC 60, services 180A and FFB0) that JumpRopeDevice drives.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerJumpRope;
import static devices.ScaleParts.NOTIFY;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rope's part on a {@link DeviceStandIn}: it advertises as a connect jump rope, answers the
 * device information reads (180A) and takes the app's packages on FFB1: 0xC0 sets its clock, time
 * zone, mode and the mode's target (mode 0: idle, answered with the battery, 0xA2), 0xC2 type 0
 * acknowledges a record, 0xC2 type 1 stops the skip and asks for the history. Once the app has set
 * mode 1 (free), 2 (timing, target in seconds) or 3 (count, target in jumps), the user skips the
 * next readings given to {@link #skip}: the rope notifies its state each second (0xA0) and the
 * record of the skip (0xA1) when the target is reached or, short of it, on stop. Skips made earlier
 * ({@link #history}) are kept and sent on stop one at a time (0xA3), each after the app acknowledged
 * the one before. Its clock runs one second a second skipped.
 */
public class JumpRope implements DeviceStandIn.WriteHandler {
    public final DeviceStandIn device;
    public final int battery;
    private final ICBleProtocol codec = ICBleProtocol.b(ICBleProtocolVerJumpRope).device();
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final List<int[]> skips = new ArrayList<>();
    private final List<Map<String, Object>> history = new ArrayList<>();
    private int clock = (int) (System.currentTimeMillis() / 1000L);
    private int mode, target;
    private Map<String, Object> pending;

    public JumpRope(String mac, int battery) {
        this(mac, "JumpRope", battery);
    }

    /** A rope under another name (an OTA-capable rope adds its own service and handler to {@link #device}). */
    public JumpRope(String mac, String name, int battery) {
        this.battery = battery;
        device = ScaleParts.advertising(mac, name, 0x60).setWriteHandler(this);
        String[][] info = {{"2a24", "JR-1"}, {"2a26", "FW 1.2"}, {"2a27", "HW 1.0"}, {"2a28", "SW 1.2"}, {"2a29", "Rope maker"}};
        byte[] systemId = new byte[8];
        String[] bytes = device.mac.split(":");
        for (int i = 0; i < 3; i++) {
            systemId[i] = (byte) Integer.parseInt(bytes[5 - i], 16);
            systemId[7 - i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        ScaleParts.addInfo(device, "2a23", systemId);
        for (String[] c : info) {
            ScaleParts.addInfo(device, c[0], c[1].getBytes(StandardCharsets.UTF_8));
        }
        ScaleParts.addWriteAndNotify(device);
    }

    /** The packages the app wrote so far, decoded, each with its "package_type". */
    public List<Map<String, Object>> received() {
        return ScaleParts.copy(received);
    }

    /** The app has set the rope up (its first mode package came). */
    public boolean ready() {
        return !received().isEmpty();
    }

    /** One skip's readings, the jumps in each second (0: a second lost to a trip), for the next mode set. */
    public synchronized void skip(int... jumps) {
        skips.add(jumps);
    }

    /** A free skip made before, starting at {@code time} (seconds since 1970), kept until the app takes it. */
    public synchronized void history(int time, int... jumps) {
        int saved = clock;
        clock = time;
        Map<String, Object> record = new Run(1, 0).play(jumps, false);
        clock = saved;
        history.add(record);
    }

    @Override
    public synchronized void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        for (Map<String, Object> item : ScaleParts.decode(codec, data)) {
            ScaleParts.record(received, item);
            int type = (Integer) item.get("package_type");
            if (type == 0xC0) {
                clock = (Integer) item.get("time");
                mode = (Integer) item.get("mode");
                target = (Integer) item.get("param");
                pending = null;
                if (mode == 0) {
                    Map<String, Object> b = new HashMap<>();
                    b.put("battery", battery);
                    send(0xA2, b);
                } else if (!skips.isEmpty()) {
                    pending = new Run(mode, target).play(skips.remove(0), true);
                }
            } else if ((Integer) item.get("type") == 1) {
                if (pending != null) {
                    send(0xA1, pending);
                    pending = null;
                }
                if (!history.isEmpty()) {
                    send(0xA3, history.get(0));
                }
            } else if ((Integer) item.get("cmd") == 0xA3 && !history.isEmpty()) {
                history.remove(0);
                if (!history.isEmpty()) {
                    send(0xA3, history.get(0));
                }
            }
        }
    }

    /** One skip in a mode: its state each second, then its record. */
    private class Run {
        final int mode, target;

        Run(int mode, int target) {
            this.mode = mode;
            this.target = target;
        }

        /**
         * Plays the readings, notifying the state each second when live. Returns the record when the
         * readings end short of the target (it waits for stop), else sends it and returns null.
         */
        Map<String, Object> play(int[] jumps, boolean live) {
            int start = clock, seconds = 0, count = 0, run = 0, runTime = 0, fast = 0;
            List<Integer> durations = new ArrayList<>();
            boolean done = false;
            for (int i = 0; i < jumps.length && !done; i++) {
                int n = mode == 3 ? Math.min(jumps[i], target - count) : jumps[i];
                seconds++;
                clock++;
                count += n;
                if (n > 0) {
                    run += n;
                    runTime++;
                }
                done = mode == 2 && seconds >= target || mode == 3 && count >= target;
                if ((n == 0 || done || i == jumps.length - 1) && runTime > 0) {
                    durations.add(run);
                    durations.add(runTime);
                    fast = Math.max(fast, run * 60 / runTime);
                    run = 0;
                    runTime = 0;
                }
                if (live) {
                    Map<String, Object> state = new HashMap<>();
                    state.put("mode", mode);
                    state.put("param", target);
                    state.put("count_time", seconds);
                    state.put("count", count);
                    state.put("battery", battery);
                    send(0xA0, state);
                }
            }
            Map<String, Object> record = new HashMap<>();
            record.put("mode", mode);
            record.put("setting", target);
            record.put("jumptime", seconds);
            record.put("time", start);
            record.put("jump", count);
            record.put("avg", seconds == 0 ? 0 : count * 60 / seconds);
            record.put("fast", fast);
            record.put("durations", durations);
            if (done && live) {
                send(0xA1, record);
                return null;
            }
            return record;
        }
    }

    private void send(int type, Map<String, Object> values) {
        device.notify(NOTIFY, codec.e(values, type));
    }
}
