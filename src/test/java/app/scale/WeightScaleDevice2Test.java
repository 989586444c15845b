/*
 * Tests WeightScaleDevice2 with a BroadcastWeightScale: the device is added through the facade,
 * its advertisements carry weights, impedance and heart rate, and the app's own advertisement is
 * read back with DeviceStandIn.appAdvertisement(). Every test starts for a male user of 175 cm,
 * age 30. added() waits until the scale advertises and a Connected callback was seen. readings()
 * renders each measurement as "kg stabilized" for compact sequence checks.
 */
package app.scale;

import static manager.SdkHost.device;
import static manager.SdkHost.postFromSdkThread;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bus.EventBus;
import devices.BroadcastWeightScale;
import devices.DeviceStandIn;
import manager.SdkHost;
import manager.SdkTestBase;
import model.MeasureData;
import setting.SettingPublish;
import setting.SettingRequest;
import types.SettingCallBackCode;
import types.Sex;
import types.WeightUnit;
import util.BodyCalc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A broadcast fat scale added through the facade, with WeightScaleDevice2 decoding its advertisements and answering with its own. */
@RunWith(RobolectricTestRunner.class)
public class WeightScaleDevice2Test extends SdkTestBase {
    static final String MAC = "C8:47:8C:00:20:02";

    /**
     * Add and remove callback codes in the order they come, so the removal code is at index 1.
     */
    final List<Object> results = new ArrayList<>();

    @Before
    public void startForTheUser() {
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
    }

    /** Adds the scale showing the given unit and waits until its worker is up and scanning. */
    BroadcastWeightScale added(WeightUnit unit) {
        BroadcastWeightScale scale = new BroadcastWeightScale(MAC, unit.getValue());
        // The add is complete once the scale advertises and a Connected callback has been seen.
        add(scale.device, (d, code) -> results.add(code), () -> scale.device.advertise() > 0 && has("Connected"));
        SdkHost.waitUntil(() -> scale.device.advertise() > 0);
        return scale;
    }

    /** Each reading so far as "kg stabilized". */
    List<String> readings() {
        // Idles first so work still pending is in the snapshot.
        SdkHost.idle();
        return measures().stream().map(m -> m.weightKg + " " + m.isStabilized).collect(Collectors.toList());
    }

    @Test
    public void measuresFromAdvertisementsUntilRemoved() {
        BroadcastWeightScale scale = added(WeightUnit.ICWeightUnitKg);
        // 70.1 then 70.4 with impedance 500 give four readings: 70.1 live, 70.4 live twice, then
        // 70.4 locked.
        scale.measure(new double[]{70.1, 70.4}, 500);
        SdkHost.waitUntil(() -> readings().size() == 4);

        assertEquals(List.of("70.1 false", "70.4 false", "70.4 false", "70.4 true"), readings());
        MeasureData result = measures().get(3);
        assertEquals(500, result.impedance, 0);
        // BMI is 70.4 / 1.75² = 70.4 / 3.0625 ≈ 22.99, shown as 23.0.
        assertEquals(23.0, result.bmi, 0);
        // Body fat must equal BodyCalc's value for impedance 500, the male ordinal, age 30, 70.4
        // kg, 175 cm and the result's bfaType.
        assertEquals(BodyCalc.calcBodyFatPercent(500, 0.0, Sex.ICSexTypeMale.ordinal(), 30, (float) 70.4, 175,
                result.bfaType.getValue(), 0), result.bodyFatPercent, 0);
        assertTrue(result.bodyFatPercent > 10 && result.bodyFatPercent < 30 && result.bmr > 0);
        // The scale showed the user's unit: the app had nothing to answer.
        assertNull(DeviceStandIn.appAdvertisement());

        manager.removeDevice(device(MAC), (d, code) -> results.add(code));
        SdkHost.waitUntil(() -> results.size() == 2);
        assertEquals("ICRemoveDeviceCallBackCodeSuccess", String.valueOf(results.get(1)));
        // After removal, new advertisements produce no readings; the count stays at four.
        scale.measure(new double[]{80}, 0);
        assertEquals(4, readings().size());
    }

    @Test
    public void aStableWeightWithoutImpedanceIsFinishedByTheCountdown() {
        BroadcastWeightScale scale = added(WeightUnit.ICWeightUnitKg);
        // 68.5 kg without impedance gives two live readings and no locked one yet.
        scale.measure(new double[]{68.5}, 0);
        SdkHost.waitUntil(() -> readings().size() == 2);
        assertEquals(List.of("68.5 false", "68.5 false"), readings());
        // A repeated stable frame only restarts the countdown.
        scale.stable(68.5);
        SdkHost.waitUntil(() -> readings().size() == 3);

        assertEquals("68.5 true", readings().get(2));
        // 68.5 / 3.0625 ≈ 22.37, so BMI 22.4; without impedance body fat stays 0.
        assertEquals(22.4, measures().get(2).bmi, 0);
        assertEquals(0, measures().get(2).bodyFatPercent, 0);
    }

    @Test
    public void aHeartRateWithoutImpedanceClosesTheWeighingAndItsCountdown() {
        BroadcastWeightScale scale = added(WeightUnit.ICWeightUnitKg);
        scale.measure(new double[]{68.5}, 0);
        // A heart rate with impedance 0 locks the weighing at once, and the locked reading carries
        // hr 72.
        scale.heartRate(0, 72);
        SdkHost.waitUntil(() -> readings().size() == 3);
        assertEquals(72, measures().get(2).hr);
        // A countdown started after the worker's ends after it: nothing more comes.
        SdkHost.waitPast(5000);
        assertEquals(List.of("68.5 false", "68.5 false", "68.5 true"), readings());
    }

    @Test
    public void theAppAdvertisesItsUnitToTheScaleAndAnswersTheUnitSettingOnly() {
        // The scale is created showing lb, which differs from the user's unit, so its first live
        // weight makes the app advertise a unit packet.
        BroadcastWeightScale scale = added(WeightUnit.ICWeightUnitLb);
        scale.live(70.1);
        SdkHost.waitUntil(() -> DeviceStandIn.appAdvertisement() != null);
        // AC, package 1, 8 bytes: the MAC, type 1, unit kg; then the sum.
        byte[] answer = {(byte) 0xAC, 1, 8, (byte) 0xC8, 0x47, (byte) 0x8C, 0, 0x20, 0x02, 1, 0, 0};
        // The sum adds every byte after the 0xAC header up to the last, wrapping as a byte.
        for (int i = 1; i < answer.length - 1; i++) {
            answer[answer.length - 1] += answer[i];
        }
        assertArrayEquals(answer, DeviceStandIn.appAdvertisement());
        scale.live(70.4);
        // The scale takes up the advertised kg by its next frame.
        assertEquals(WeightUnit.ICWeightUnitKg.getValue(), scale.unit());

        // Answers are keyed by request id, so the check does not depend on their order.
        Map<Integer, SettingCallBackCode> answers = new ConcurrentHashMap<>();
        EventBus.register(SettingRequest.class, e -> answers.put(((SettingRequest) e).requestId, ((SettingRequest) e).code));
        postFromSdkThread(setting(1, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitSt));
        postFromSdkThread(setting(2, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitSt));
        postFromSdkThread(setting(3, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetRulerUnit, null));
        SdkHost.waitUntil(() -> answers.size() == 3);
        assertEquals(SettingCallBackCode.ICSettingCallBackCodeSuccess, answers.get(1));
        assertEquals(SettingCallBackCode.ICSettingCallBackCodeSuccess, answers.get(2));
        assertEquals(SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, answers.get(3));
        // Byte 10 is the unit byte of the app advertisement, after header, package, length, six
        // MAC bytes and type.
        SdkHost.waitUntil(() -> DeviceStandIn.appAdvertisement()[10] == WeightUnit.ICWeightUnitSt.getValue());
        scale.live(70.6);
        assertEquals(WeightUnit.ICWeightUnitSt.getValue(), scale.unit());
        // The configured unit wins in broadcast mode: the listener is not told of the scale's.
        assertTrue(seen.stream().noneMatch(s -> s.startsWith("onReceiveWeightUnitChanged")));
        // Only the three live weights came, each once.
        assertEquals(List.of("70.1 false", "70.4 false", "70.6 false"), readings());
    }
}
