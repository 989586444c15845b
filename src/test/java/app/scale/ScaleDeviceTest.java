/*
 * Tests ScaleDevice through the SDK facade with a BalanceScale device. A @Before hook collects
 * setting answers and uploaded PointInfo objects from the EventBus. connected() starts the host
 * for a given user, adds the scale and waits for its three setup writes. Tests then feed weights,
 * points, unit settings and corrupted frames, and check the MeasureData produced, the writes the
 * scale received and the answers given.
 */
package app.scale;

import static manager.SdkHost.device;
import static manager.SdkHost.postFromSdkThread;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bus.EventBus;
import devices.BalanceScale;
import manager.DeviceManager;
import manager.SdkHost;
import manager.SdkTestBase;
import model.MeasureData;
import model.PointInfo;
import setting.SettingPublish;
import setting.SettingRequest;
import types.SettingCallBackCode;
import types.Sex;
import types.WeightUnit;
import upload.UploadEvents;
import user.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScaleDevice with a stand-in balance scale, added through the SDK facade. */
@RunWith(RobolectricTestRunner.class)
public class ScaleDeviceTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:00:30";

    /**
     * Filled by bus listeners while the test thread polls them, hence copy-on-write lists.
     */
    final List<SettingRequest> answers = new CopyOnWriteArrayList<>();
    final List<PointInfo> points = new CopyOnWriteArrayList<>();

    @Before
    public void listenForAnswersAndPoints() {
        EventBus.register(SettingRequest.class, e -> answers.add((SettingRequest) e));
        // Only uploads whose payload is a PointInfo are kept; other upload payloads are ignored.
        EventBus.register(UploadEvents.class, e -> {
            if (((UploadEvents) e).data instanceof PointInfo) {
                points.add((PointInfo) ((UploadEvents) e).data);
            }
        });
    }

    /** Inits the facade with the user, adds a stand-in balance scale and waits until its setup is acknowledged. */
    BalanceScale connected(UserInfo user) {
        start(SdkHost.phone(true, true), user);
        BalanceScale scale = new BalanceScale(MAC);
        // The three writes are the user package, the time package (package_type 3) and the unit
        // package (package_type 4), as the user-writing test checks.
        add(scale.device, (d, code) -> { }, () -> scale.received().size() == 3);
        return scale;
    }

    @Test
    public void measuresLiveAndLockedWeightsAndPointsThenEndsOnRemove() {
        BalanceScale scale = connected(new UserInfo());
        SdkHost.waitUntil(() -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + MAC + "}, ICDeviceConnectStateConnected]"));
        // Three weights with 70.1 repeated, plus four numbers that come back as two points; the
        // repeat gives no new measurement, so three are expected: 70.1 live, 70.4 live, 70.4
        // locked.
        scale.measure(new double[] {70.1, 70.1, 70.4}, new int[] {10, -20, 12, -18});
        SdkHost.waitUntil(() -> measures().size() == 3 && points.size() == 2);

        List<MeasureData> m = measures();
        assertEquals(70.1, m.get(0).weightKg, 1e-9);
        assertFalse(m.get(0).isStabilized);
        assertEquals(70.4, m.get(1).weightKg, 1e-9);
        assertTrue(m.get(2).isStabilized);
        // The locked weight is also given in grams: 70.4 kg is 70400 g.
        assertEquals(70400, m.get(2).weightG);

        DeviceManager.getInstance().removeDevice(device(MAC), (d, code) -> { });
        SdkHost.waitUntil(() -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + MAC + "}, ICDeviceConnectStateDisconnected]"));
        assertFalse(scale.device.isConnected());
    }

    @Test
    public void writesUserWithSexByOrdinalTimeAndUnit() {
        UserInfo user = new UserInfo();
        // Sex is written as the enum's ordinal, which the test expects to be 2 for ICSexTypeFemal.
        user.sex = Sex.ICSexTypeFemal;
        user.age = 41;
        user.height = 162;
        user.userIndex = 3;
        user.weightUnit = WeightUnit.ICWeightUnitSt;
        // Seconds taken before connecting; the written time must fall within 5 s of it.
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> setup = connected(user).received();

        assertEquals(Map.of("package_type", 2, "device_type", 2, "sex", 2, "age", 41, "height", 162, "user_index", 3), setup.get(0));
        assertEquals(3, setup.get(1).get("package_type"));
        assertEquals(now, (Integer) setup.get(1).get("time"), 5);
        // St is written as unit 2.
        assertEquals(Map.of("package_type", 4, "device_type", 2, "unit", 2), setup.get(2));
    }

    @Test
    public void weightsComeInEachUnitAndEachUnitIsSetOnTheScale() {
        BalanceScale scale = connected(new UserInfo());
        // One weight and no points yield a live and then a locked measurement, hence two.
        scale.measure(new double[] {80.25}, new int[0]);
        SdkHost.waitUntil(() -> measures().size() == 2);
        MeasureData stable = measures().get(1);
        assertEquals(80.25, stable.weightKg, 1e-9);
        // 80.25 kg gives 176.92 lb; 12 st is 168 lb, so the stone remainder is 176.92 − 168 = 8.92
        // lb.
        assertEquals(176.92, stable.weightLb, 1e-9);
        assertEquals(12, stable.weightSt);
        assertEquals(8.92, stable.weightStLb, 1e-9);
        assertEquals(2, stable.precisionKg);

        // Three answers already exist after connecting, before any setting is posted; clearing
        // them lets each loop pass see only its own.
        assertEquals(3, answers.size());
        answers.clear();
        for (WeightUnit unit : WeightUnit.values()) {
            int before = scale.received().size();
            postFromSdkThread(setting(7, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, unit));
            // before is taken fresh on each pass, so exactly one new write is expected per unit.
            SdkHost.waitUntil(() -> scale.received().size() == before + 1 && !answers.isEmpty());
            assertEquals(Map.of("package_type", 4, "device_type", 2, "unit", unit.getValue()), scale.received().get(before));
            SettingRequest answer = answers.remove(0);
            assertEquals(SettingCallBackCode.ICSettingCallBackCodeSuccess, answer.code);
            assertEquals(Integer.valueOf(7), answer.requestId);
        }

        // The ruler unit is refused with FunctionIsNotSupport, and the answer still carries
        // request id 9.
        postFromSdkThread(setting(9, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetRulerUnit, null));
        SdkHost.waitUntil(() -> !answers.isEmpty());
        SettingRequest refused = answers.get(0);
        assertEquals(SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, refused.code);
        assertEquals(Integer.valueOf(9), refused.requestId);
    }

    @Test
    public void aFrameFailingItsSumIsDroppedAndTheNextOneDecoded() {
        BalanceScale scale = connected(new UserInfo());
        // Encodes a 71.0 kg weight and takes its first frame; raising the last byte makes the
        // frame fail its sum.
        byte[] frame = scale.codec.e(BalanceScale.weight(71.0), 0xCE).get(0);
        frame[frame.length - 1]++;
        scale.device.notify(BalanceScale.NOTIFY, frame);
        scale.send(0xCE, BalanceScale.weight(72.5));
        SdkHost.waitUntil(() -> measures().size() == 1);
        // Idling after the wait lets a late decode of the bad frame still show up as a second
        // measurement.
        SdkHost.idle();
        assertEquals(1, measures().size());
        assertEquals(72.5, measures().get(0).weightKg, 1e-9);
    }

    @Test
    public void aTemperatureWeightAfterTheLockedOneIsPostedLive() {
        BalanceScale scale = connected(new UserInfo());
        // 70.0 gives a live and a locked measurement, so the temperature weight sent after it is
        // the third.
        scale.measure(new double[] {70.0}, new int[0]);
        Map<String, Object> warm = BalanceScale.weight(70.5);
        warm.put("has_temperature", 1);
        warm.put("temperature", 21.5);
        scale.send(0xA9, warm);
        SdkHost.waitUntil(() -> measures().size() == 3);
        assertFalse(measures().get(2).isStabilized);
        assertEquals(70.5, measures().get(2).weightKg, 1e-9);
        assertEquals(21.5, measures().get(2).temperature, 1e-9);
    }
}
