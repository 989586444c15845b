/*
 * Drives a weight-only scale through the SDK's manager and checks what the listener receives. Each
 * test calls connected(), which starts the SDK for a user, adds the scale, waits until the scale
 * has taken its four setup commands, and then clears data so later indexes count from the first
 * reading the test causes. Readings arrive in data in order, so the tests read them by position,
 * as LegacyWeightData for history and MeasureData for live and stable weights. fat() recomputes
 * the expected body fat with the same BodyCalc call and the default formula type, so a result can
 * be compared almost exactly.
 */
package app.scale;

import static manager.SdkHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import devices.Fff0Scale;
import manager.SdkHost;
import manager.SdkTestBase;
import model.LegacyWeightData;
import model.MeasureData;
import types.Sex;
import user.UserInfo;
import util.BodyCalc;
import util.BleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FFF0 weight-only scale's worker, driven through the SDK facade with its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Fff0ScaleDeviceTest extends SdkTestBase {
    /**
     * Builds the scale and also finds it again through device(MAC) when it is removed.
     */
    static final String MAC = "C0:00:00:00:0F:F0";

    /**
     * Collects the codes that the remove callback gives, so a test can wait until removal has
     * answered.
     */
    final List<Object> removed = new ArrayList<>();

    /** Starts the SDK for the user, adds a stand-in scale and waits for the worker's four commands. */
    Fff0Scale connected(Sex sex, int height, int age, double weight) {
        UserInfo user = SdkHost.user(sex, height, age);
        // The user's weight goes into the user command, which setupWritesUserTwiceThenTimeTwice
        // expects back as weight_kg.
        user.weight = weight;
        start(SdkHost.phone(true, true), user);
        Fff0Scale scale = new Fff0Scale(MAC);
        // The four commands are the user info written twice and then the time written twice.
        // Waiting for all four keeps setup writes apart from the frames a test sends later.
        add(scale.device, (d, code) -> { }, () -> scale.commands().size() == 4);
        SdkHost.idle();
        // Drops whatever data the connection produced, so data.get(0) is the first reading that
        // the test itself caused.
        data.clear();
        return scale;
    }

    /**
     * Sex is an int here: the male tests pass 1 and the female tests pass 2. The user command
     * differs, writing 0 for male and 1 for female.
     */
    static double fat(double adc, int sex, int age, float kg, int height) {
        return BodyCalc.calcBodyFatPercent(adc, 0.0, sex, age, kg, height, BleUtils.getDefaultBfaType().getValue(), 0);
    }

    @Test
    public void measuringThroughTheFacadeGivesHistoryLiveAndStableDataThenRemovalEndsTheWorker() {
        Fff0Scale scale = connected(Sex.ICSexTypeMale, 175, 30, 0);
        // A male user is written with sex 0.
        assertEquals(0, scale.commands().get(0).get("sex"));

        // One history weight of 69.5, live weights 70.1 and then 70.4, and resistance 500, which
        // the stable reading carries.
        scale.measure(new double[] {69.5}, new double[] {70.1, 70.4}, 500);
        // Five items arrive: one history record, three unstable readings and one stable reading.
        SdkHost.waitUntil(() -> data.size() == 5);
        LegacyWeightData history = (LegacyWeightData) data.get(0);
        assertEquals(69.5, history.weightKg, 0.001);
        assertEquals(69500, history.weightG);
        assertEquals(500, history.adc, 0.001);
        // 70.4 is posted unstable twice: once as the live weight and once more just before the
        // stable record.
        double[] live = {70.1, 70.4, 70.4};
        for (int i = 0; i < live.length; i++) {
            MeasureData m = (MeasureData) data.get(1 + i);
            assertFalse(m.isStabilized);
            assertEquals(live[i], m.weightKg, 0.001);
        }
        MeasureData stable = (MeasureData) data.get(4);
        assertTrue(stable.isStabilized);
        assertEquals(70400, stable.weightG);
        // 70.4 kg is about 155.2 lb, and 155.2 / 14 ≈ 11.09, so the whole stones are 11.
        assertEquals(155.2, stable.weightLb, 0.001);
        assertEquals(11, stable.weightSt);
        assertEquals(500, stable.adc, 0.001);
        // BMI is 70.4 / 1.75² = 70.4 / 3.0625 ≈ 22.99, which passes as 23.0 within 0.001.
        assertEquals(23.0, stable.bmi, 0.001);
        assertEquals(fat(500, 1, 30, 70.4f, 175), stable.bodyFatPercent, 0.001);

        // The test waits for both the callback code and the disconnect event before it checks that
        // the device is no longer connected.
        manager.removeDevice(device(MAC), (d, code) -> removed.add(code));
        SdkHost.waitUntil(() -> !removed.isEmpty());
        SdkHost.waitUntil(() -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + MAC
                + "}, ICDeviceConnectStateDisconnected]"));
        assertFalse(scale.device.isConnected());
    }

    @Test
    public void setupWritesUserTwiceThenTimeTwice() {
        Fff0Scale scale = connected(Sex.ICSexTypeFemal, 162, 45, 58.5);
        List<Map<String, Object>> commands = scale.commands();
        for (int i = 0; i < 2; i++) {
            assertEquals(Map.of("command", 9, "height", 162, "age", 45, "sex", 1, "weight_kg", 58.5), commands.get(i));
            assertEquals(5, commands.get(2 + i).get("command"));
            // The written time is in seconds and must lie within 30 seconds of the test's clock.
            assertEquals(System.currentTimeMillis() / 1000.0, (Integer) commands.get(2 + i).get("time"), 30);
        }
    }

    @Test
    public void framesPostLiveOnceStableWithRescaledResistanceOnceWeightOnlyAndHistory() {
        Fff0Scale scale = connected(Sex.ICSexTypeFemal, 162, 45, 58.5);
        // Seven frames give five items: live 58.0, stable 58.0 with body fat, live 58.4,
        // weight-only stable 58.4, and the history record.
        scale.send(1, 58.0, 0, 0);
        scale.send(1, 58.0, 0, 0);                  // a repeated live weight is not posted
        // This raw notification on the fff1 characteristic comes between frames and adds no item,
        // because the count stays at five.
        scale.device.notify("0000fff1-0000-1000-8000-00805f9b34fb", new byte[] {(byte) 0xDA, 1, 1, 0x16, (byte) 0xA8, 0, 0, 0, 0, 0, 0, 0});
        scale.send(1, 58.0, 5000, 2);
        scale.send(1, 58.0, 5000, 2);               // the final weight once posted is not posted again
        scale.send(1, 58.4, 0, 0);
        scale.send(1, 58.4, 0, 2);                  // no resistance: weight only
        scale.send(2, 57.9, 1200, 0);               // under 1500: kept as it is
        SdkHost.waitUntil(() -> data.size() >= 5);
        // idle() after the wait lets any late item arrive, so the exact count of five would catch
        // an extra post.
        SdkHost.idle();
        assertEquals(5, data.size());

        MeasureData live = (MeasureData) data.get(0);
        assertFalse(live.isStabilized);
        assertEquals(58.0, live.weightKg, 0.001);
        MeasureData stable = (MeasureData) data.get(1);
        assertTrue(stable.isStabilized);
        // A resistance of 5000 is rescaled: (5000 − 1000 − 58.0 × 4) / 0.6 / 10 = 3768 / 0.6 / 10
        // = 628.
        double adc = (5000 - 1000 - 58.0 * 4) / 0.6 / 10;
        assertEquals(adc, stable.adc, 0.01);
        assertEquals(fat(stable.adc, 2, 45, 58.0f, 162), stable.bodyFatPercent, 0.001);
        // The same resistance and body give the female user more body fat than a male.
        assertTrue(stable.bodyFatPercent > fat(stable.adc, 1, 45, 58.0f, 162));
        assertFalse(((MeasureData) data.get(2)).isStabilized);
        MeasureData weightOnly = (MeasureData) data.get(3);
        assertTrue(weightOnly.isStabilized);
        assertEquals(58.4, weightOnly.weightKg, 0.001);
        // A frame without resistance leaves both adc and body fat at 0.
        assertEquals(0, weightOnly.adc, 0.001);
        assertEquals(0, weightOnly.bodyFatPercent, 0.001);
        LegacyWeightData history = (LegacyWeightData) data.get(4);
        assertEquals(57.9, history.weightKg, 0.001);
        assertEquals(1200, history.adc, 0.001);
    }

    @Test
    public void aLockedWeightThatMovesIsHeldAndPostedAsStableInItsNewValue() {
        Fff0Scale scale = connected(Sex.ICSexTypeMale, 175, 30, 0);
        // Two locked frames with different weights give two unstable readings and then one stable
        // reading with the later weight, 70.5.
        scale.send(1, 70.0, 0, 1);
        scale.send(1, 70.5, 0, 1);
        SdkHost.waitUntil(() -> data.size() == 3);
        MeasureData stable = (MeasureData) data.get(2);
        assertTrue(stable.isStabilized);
        assertEquals(70.5, stable.weightKg, 0.001);
    }
}
