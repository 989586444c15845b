/*
 * Exercises a jump rope through the SDK. Settings are posted on the event bus, and each one is
 * answered with a SettingRequest that the test records in answers as "requestId code". The rope's
 * states reach the listener under onReceiveJumpRopeState and onReceiveJumpRopeHistory, and
 * states() casts them, starting from a given index. Each test runs in the America/New_York zone,
 * so the UTC offset written to the rope is known, and the zone is restored afterwards. Segments
 * are flattened into "count/time" pairs, so a whole list can be compared as one string.
 */
package app.scale;

import static manager.SdkHost.device;
import static manager.SdkHost.postFromSdkThread;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bus.EventBus;
import constant.SkipMode;
import data.JumpRopeSegment;
import data.JumpRopeState;
import devices.DeviceStandIn;
import devices.JumpRope;
import manager.SdkHost;
import manager.SdkTestBase;
import model.DeviceInfo;
import setting.SettingPublish.SettingCode;
import setting.SettingRequest;
import user.UserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JumpRopeDevice through the facade, the centre and BleHandler, with the stand-in rope. */
@RunWith(RobolectricTestRunner.class)
public class JumpRopeDeviceTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:00:60";

    /**
     * Answers arrive in the order the settings were handled; later tests index into this list by
     * that order.
     */
    final List<String> answers = new ArrayList<>();
    /**
     * The default zone is JVM-wide, so it is saved before setDefault and zoneBack can restore it
     * for other tests.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startInNewYork() {
        // A fixed zone makes the utc_offset written with a mode predictable: −4 hours in daylight
        // time and −5 hours otherwise.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        start(SdkHost.phone(true, true));
        // Every answer to a posted setting, including those for unknown or unsupported devices, is
        // stored here as its request id and code.
        EventBus.register(SettingRequest.class, e -> answers.add(((SettingRequest) e).requestId + " " + ((SettingRequest) e).code));
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    JumpRope added(JumpRope rope) {
        // The add counts as done only once rope.ready is true, so settings are never posted to a
        // half-set-up rope.
        add(rope.device, (d, code) -> { }, rope::ready);
        return rope;
    }

    /** Posts a setting for the device on the bus, as the SDK's own thread does. */
    void set(int id, String mac, SettingCode code, Object value) {
        postFromSdkThread(setting(id, mac, code, value));
        // idle() lets the SDK handle the setting and post its answer before set() returns, so
        // answers can be checked right after.
        SdkHost.idle();
    }

    void mode(int id, SkipMode mode, int setting) {
        Map<String, Object> m = new HashMap<>();
        m.put("mode", mode);
        // Mode and setting travel as one map, the value of the SetSkipMode setting. In the tests,
        // timing takes a number of seconds (3 gives jumpTime 3) and count takes a number of jumps
        // (7 gives count 7).
        m.put("setting", setting);
        set(id, MAC, SettingCode.ICSettingPublishCodeSetSkipMode, m);
    }

    /** The states the listener got under the callback's name, from index from on. */
    List<JumpRopeState> states(String callback, int from) {
        List<JumpRopeState> out = new ArrayList<>();
        // from skips earlier entries, so a test can read only the states that followed a later
        // mode.
        for (Object o : received(callback, from)) {
            out.add((JumpRopeState) o);
        }
        return out;
    }

    static String segments(JumpRopeState s) {
        StringBuilder b = new StringBuilder();
        for (JumpRopeSegment g : s.segments) {
            // Each segment becomes "count/time", for example 5 jumps over 2 gives "5/2". Pairs are
            // joined with spaces, and the trailing space is trimmed.
            b.append(g.count).append('/').append(g.time).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void ropeSkipsInTimingModeThenGivesItsHistoryOnStopAndEndsWhenRemoved() {
        JumpRope rope = new JumpRope(MAC, 80);
        // History and jumps are loaded before the rope is added, so they are ready as soon as the
        // mode is set.
        rope.history(1700000000, 2, 2);
        rope.skip(2, 3, 0, 3, 3, 9);
        added(rope);
        UserInfo user = new UserInfo();
        user.weight = 70;
        set(1, MAC, SettingCode.ICSettingPublishCodeSetUserInfo, user);
        mode(2, SkipMode.ICSkipModeTiming, 5);
        // The fifth state already shows 11 jumps at 5 seconds; the sixth carries the session's
        // mode, segments and summary values.
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeState", 0).size() == 6);
        set(3, MAC, SettingCode.ICSettingPublishCodeSetSkipStop, null);
        SdkHost.waitUntil(() -> !states("onReceiveJumpRopeHistory", 0).isEmpty());

        List<JumpRopeState> live = states("onReceiveJumpRopeState", 0);
        assertEquals(11, live.get(4).count);
        assertEquals(5, live.get(4).jumpTime);
        JumpRopeState record = live.get(5);
        assertEquals(SkipMode.ICSkipModeTiming, record.mode);
        // Segments 5/2 and 6/2 add up to the 11 jumps counted.
        assertEquals("5/2 6/2", segments(record));
        assertEquals(11, record.count);
        assertEquals(132, record.average);
        assertEquals(180, record.fast);
        assertEquals(1.0, record.distance, 0);
        assertEquals(720.0, record.speed, 0);
        JumpRopeState history = states("onReceiveJumpRopeHistory", 0).get(0);
        assertEquals(1700000000, history.time);
        // The history record reports freedom mode even though this session ran in timing mode.
        assertEquals(SkipMode.ICSkipModeFreedom, history.mode);
        assertEquals(4, history.count);
        assertEquals("4/2", segments(history));
        assertEquals(List.of("1 ICSettingCallBackCodeFunctionIsNotSupport", "2 ICSettingCallBackCodeSuccess",
                "3 ICSettingCallBackCodeSuccess"), answers);
        // DeviceInfo is found by its type, because its position in data is not fixed by the test.
        DeviceInfo info = (DeviceInfo) data.stream().filter(o -> o instanceof DeviceInfo).findFirst().get();
        assertEquals(MAC, info.systemId);
        assertEquals("JR-1", info.modelNumber);
        assertEquals("SW 1.2", info.softwareRevision);
        // The battery level of 80 given to the JumpRope constructor is reported to the listener.
        assertTrue(seen.contains("onReceiveBattery [ClientContext{mac=" + MAC + "}, 80]"));

        manager.removeDevice(device(MAC), (d, code) -> { });
        // Waiting for the disconnect means the rope is gone before the next setting is posted for
        // it.
        SdkHost.waitUntil(() -> !rope.device.isConnected());
        set(4, MAC, SettingCode.ICSettingPublishCodeSetSkipStop, null);
        // A setting for a removed device is answered DeviceNotFound, the fourth answer.
        assertEquals("4 ICSettingCallBackCodeDeviceNotFound", answers.get(3));
    }

    /** Waits for the next second of the clock, so that the next record gets a time of its own. */
    static void nextSecond() {
        long now = System.currentTimeMillis() / 1000;
        SdkHost.waitUntil(() -> System.currentTimeMillis() / 1000 > now);
    }

    @Test
    public void timingEndsAtItsSecondsCountAtItsJumpsFreeOnStopAndTripsSplitSegments() {
        JumpRope rope = added(new JumpRope(MAC, 55));
        // Three jump sessions are queued, one for each mode set below, in order.
        rope.skip(4, 0, 5, 6, 7);
        rope.skip(3, 3, 3, 3);
        rope.skip(2, 0, 0, 4);
        mode(1, SkipMode.ICSkipModeTiming, 3);
        // Four states arrive; the last one ends the 3-second timing run.
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeState", 0).size() == 4);
        JumpRopeState timing = states("onReceiveJumpRopeState", 0).get(3);
        assertEquals(3, timing.jumpTime);
        // The 9 jumps are 4 + 5, the two one-second segments.
        assertEquals(9, timing.count);
        assertEquals("4/1 5/1", segments(timing));

        nextSecond();
        // from is the size of seen after the previous run, so states() returns only this count
        // run's states.
        int from = seen.size();
        mode(2, SkipMode.ICSkipModeCount, 7);
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeState", from).size() == 4);
        JumpRopeState count = states("onReceiveJumpRopeState", from).get(3);
        assertEquals(SkipMode.ICSkipModeCount, count.mode);
        // Count mode ends once the set count of 7 is reached, in one segment of 3.
        assertEquals(7, count.count);
        assertEquals(7, count.setting);
        assertEquals("7/3", segments(count));

        nextSecond();
        int free = seen.size();
        // Freedom mode takes setting 0 and has no target at which it ends.
        mode(3, SkipMode.ICSkipModeFreedom, 0);
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeState", free).size() == 4);
        SdkHost.idle();
        // Exactly four states arrive even after idle(): freedom mode does not end by itself, and
        // its last state has no segments yet.
        assertEquals(4, states("onReceiveJumpRopeState", free).size());
        assertFalse(states("onReceiveJumpRopeState", free).get(3).hasSegments);
        set(4, MAC, SettingCode.ICSettingPublishCodeSetSkipStop, null);
        // Only the stop produces the fifth state, which carries the segments.
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeState", free).size() == 5);
        JumpRopeState stopped = states("onReceiveJumpRopeState", free).get(4);
        // Segments 2/1 and 4/1 add up to 6 jumps over 4 seconds of jumpTime.
        assertEquals("2/1 4/1", segments(stopped));
        assertEquals(4, stopped.jumpTime);
        assertEquals(6, stopped.count);
    }

    @Test
    public void modeWritesClockAndLocalOffsetAndHistoryComesOneAtATimeDroppingARepeatedTime() {
        JumpRope rope = new JumpRope(MAC, 80);
        // Three history records are loaded, the last two sharing time 1700000100; only one of
        // those two reaches the listener.
        rope.history(1700000000, 3);
        rope.history(1700000100, 5, 5);
        rope.history(1700000100, 1);
        rope.skip(2);
        // before and after bound the clock reading that the mode packet must carry.
        int before = (int) (System.currentTimeMillis() / 1000);
        added(rope);
        mode(1, SkipMode.ICSkipModeCount, 2);
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeState", 0).size() == 2);
        int after = (int) (System.currentTimeMillis() / 1000);
        // received().get(1) is the packet the mode setting wrote, with the clock and the local
        // offset.
        Map<String, Object> written = rope.received().get(1);
        assertEquals(0xC0, written.get("package_type"));
        assertEquals(96, written.get("device_type"));
        int time = (Integer) written.get("time");
        // The offset depends on whether New York is on daylight time at the written instant: −4 ×
        // 3600 = −14400 or −5 × 3600 = −18000 seconds.
        assertEquals(TimeZone.getDefault().inDaylightTime(new Date(time * 1000L)) ? -4 * 3600 : -5 * 3600, written.get("utc_offset"));
        assertTrue(time >= before && time <= after);
        // The second state carries the same time that the rope was told.
        assertEquals(time, states("onReceiveJumpRopeState", 0).get(1).time);

        set(2, MAC, SettingCode.ICSettingPublishCodeSetSkipStop, null);
        SdkHost.waitUntil(() -> states("onReceiveJumpRopeHistory", 0).size() == 2);
        // idle() after the wait makes sure a third history record would have shown up if it had
        // been posted.
        SdkHost.idle();
        List<JumpRopeState> history = states("onReceiveJumpRopeHistory", 0);
        assertEquals(2, history.size());
        assertEquals(1700000000, history.get(0).time);
        assertEquals(1700000100, history.get(1).time);
        // The kept record at 1700000100 is the 5, 5 one, reported as a single segment of 10/2.
        assertEquals("10/2", segments(history.get(1)));
        // Packets with cmd 0xA3 that were written to the rope are counted. There are two, as many
        // as the history records the listener got.
        long acks = rope.received().stream().filter(p -> Integer.valueOf(0xA3).equals(p.get("cmd"))).count();
        assertEquals(2, acks);
    }

    @Test
    public void broadcastRopeAnswersEverySettingFunctionIsNotSupport() {
        String mac = "C0:00:00:00:00:E0";
        // This rope is known only by its advertised service and manufacturer data and has no
        // JumpRope behaviour.
        DeviceStandIn rope = new DeviceStandIn(mac, "JumpRope").advertiseServices("0000FFB0-0000-1000-8000-00805F9B34FB")
                .setManufacturerData(new byte[] {(byte) 0xAC, (byte) 0xE0, 0, 0, 0, 0});
        // With no ready check, the add waits for the connected event instead.
        add(rope, (d, code) -> { },
                () -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + mac + "}, ICDeviceConnectStateConnected]"));
        set(1, mac, SettingCode.ICSettingPublishCodeSetSkipStop, null);
        set(2, mac, SettingCode.ICSettingPublishCodeSetUserInfo, new UserInfo());
        // Both stop and user info get FunctionIsNotSupport from this rope.
        assertEquals(List.of("1 ICSettingCallBackCodeFunctionIsNotSupport", "2 ICSettingCallBackCodeFunctionIsNotSupport"), answers);
    }
}
