/*
 * Tests the A4Scale's worker through the facade in connected and broadcast modes. added() starts
 * the host for a male user of 175 cm, age 30, records setting answers as "id code" strings and
 * waits until the device is up. stepsWithWeights() walks the recorded callbacks and turns each
 * measure-step callback into a short "step weight" string, using the data entry at the same index
 * as its payload. Tests check step sequences, derived values, unit writes, records out of turn,
 * bad sums and silence after removal.
 */
package app.scale;

import static manager.SdkHost.device;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bus.EventBus;
import devices.A4Scale;
import devices.DeviceStandIn;
import manager.SdkHost;
import manager.SdkTestBase;
import model.CenterData;
import model.MeasureData;
import setting.SettingPublish;
import setting.SettingRequest;
import types.BfaType;
import types.SettingCallBackCode;
import types.Sex;
import types.WeightUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The A4 scale's worker, connected and broadcast, through the SDK facade with its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeightScaleDeviceTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:0A:40";

    /**
     * Setting answers as "id code"; an empty list means no setting was answered.
     */
    final List<Object> answers = new ArrayList<>();

    /** Adds the stand-in through the facade and waits until its worker is up (connected: the user written). */
    A4Scale added(boolean broadcast) {
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
        EventBus.register(SettingRequest.class, e -> answers.add(((SettingRequest) e).requestId + " " + ((SettingRequest) e).code));
        A4Scale scale = new A4Scale(MAC, broadcast);
        add(scale.device, (d, code) -> { },
                () -> scale.device.advertise() > 0 && broadcast ? has("Connected") : scale.users().size() == 1);
        return scale;
    }

    /** Each step as "Name kg" (f: finished) for measure data, "Name left-kg" (s: stable) for center data. */
    List<String> stepsWithWeights() {
        List<String> result = new ArrayList<>();
        // Holds the lock on seen while walking it by index, pairing each entry with the data entry
        // of the same index.
        synchronized (seen) {
            for (int i = 0; i < seen.size(); i++) {
                if (seen.get(i).startsWith("onReceiveMeasureStepData")) {
                    // The step is the second comma-separated part with its prefix removed, e.g.
                    // ICMeasureStepAdcStart becomes AdcStart.
                    String step = seen.get(i).split(", ")[1].replace("ICMeasureStep", "");
                    Object o = data.get(i);
                    if (o instanceof MeasureData) {
                        result.add(step + " " + ((MeasureData) o).weightKg + (((MeasureData) o).finished ? "f" : ""));
                    } else {
                        // Any payload that is not MeasureData is taken as CenterData and shown by
                        // its left weight.
                        result.add(step + " " + ((CenterData) o).weightKgL + (((CenterData) o).stable ? "s" : ""));
                    }
                }
            }
        }
        return result;
    }

    <T> T step(int index, Class<T> type) {
        // The index counts only measure-step callbacks, matching the positions in
        // stepsWithWeights().
        return type.cast(received("onReceiveMeasureStepData").get(index));
    }

    @Test
    public void connectedScaleMeasuresEachStepThroughTheFacadeUntilRemoved() {
        A4Scale scale = added(false);
        assertEquals(175, scale.users().get(0).get("height"));
        assertEquals(32, scale.users().get(0).get("device_type"));
        // Two weights, one impedance of 500 and hr 72 give eight steps: two live weights, the
        // locked one, ADC start and result, HR start and result, and the end.
        scale.measure(new double[] {70.1, 70.4}, 0, new double[] {500}, 72);
        SdkHost.waitUntil(() -> stepsWithWeights().size() == 8);

        assertEquals(List.of("MeasureWeightData 70.1", "MeasureWeightData 70.4", "MeasureWeightData 70.4f",
                "AdcStart 70.4f", "AdcResult 70.4f", "HrStart 70.4f", "HrResult 70.4f", "MeasureOver 70.4f"), stepsWithWeights());
        MeasureData result = step(7, MeasureData.class);
        assertEquals(500, result.adc4, 0);
        assertEquals(72, result.hr);
        assertEquals(23.0, result.bodyFatCalc);
        assertTrue(result.bodyFatPercent > 0 && result.musclePercent > 0 && result.bmr > 0);
        // The impedance is what the body fat comes from: another one gives another result.
        scale.measure(new double[] {70.4}, 0, new double[] {600}, 0);
        SdkHost.waitUntil(() -> stepsWithWeights().size() == 13);
        assertTrue(step(12, MeasureData.class).bodyFatPercent > result.bodyFatPercent);

        List<Object> removed = new ArrayList<>();
        manager.removeDevice(device(MAC), (d, code) -> removed.add(code));
        SdkHost.waitUntil(() -> !removed.isEmpty() && has("Disconnected"));
        assertFalse(scale.device.isConnected());
    }

    @Test
    public void unitSettingsAreQueuedAsWholeUserPackagesAndAStableSessionEndsOnTheNextLiveWeight() {
        A4Scale scale = added(false);
        // Posted straight on the bus; with the user package from connecting, three user writes
        // follow, with units 0, 1 and 2.
        EventBus.post(setting(1, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitLb));
        EventBus.post(setting(2, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitSt));
        SdkHost.waitUntil(() -> scale.users().size() == 3);

        assertEquals(List.of(0, 1, 2), List.of(scale.users().get(0).get("unit"), scale.users().get(1).get("unit"),
                scale.users().get(2).get("unit")));
        // Each user package is two chunks; the second block goes out only after the first one's last chunk.
        StringBuilder firstBytes = new StringBuilder();
        for (DeviceStandIn.Write w : scale.device.getWrites()) {
            firstBytes.append(String.format("%02X ", w.data[0]));
        }
        // Six writes, three packages of two chunks, with the first byte alternating AC and 01
        // between first and second chunk.
        assertEquals("AC 01 AC 01 AC 01", firstBytes.toString().trim());
        // In connected mode the unit settings are not answered here.
        assertTrue(answers.isEmpty());

        // A stable weight without impedances is closed by the next live one, then zeroed when nothing follows.
        scale.send(0xA5, scale.weight(1, 60.0));
        scale.send(0xA5, scale.weight(0, 0.0));
        SdkHost.waitUntil(() -> stepsWithWeights().size() == 4);
        assertEquals(List.of("MeasureWeightData 60.0f", "AdcStart 60.0f", "MeasureOver 60.0f", "MeasureWeightData 0.0"), stepsWithWeights());
        assertFalse(has("onReceiveWeightUnitChanged"));
    }

    /** A heart rate before any weight, or a repeated record, is skipped alone: the records after it are handled. */
    @Test
    public void aRecordOutOfTurnIsSkippedAlone() {
        A4Scale scale = added(true);
        // A heart rate before any weight is skipped.
        scale.send(0xA7, Map.of("data_type", 0, "hr", 72));
        Map<String, Object> stable = scale.weight(1, 60.0);
        stable.put("supportPh", true);
        scale.send(0xA5, stable);
        // One center record of 30.0, then a frame repeating 30.0 with 31.0: only 31.0 is new, so
        // three steps so far.
        scale.send(0xA0, scale.split(30.0, 60.0));
        scale.sendRaw(scale.frame(0xA0, List.of(scale.split(30.0, 60.0), scale.split(31.0, 60.0))));
        SdkHost.waitUntil(() -> stepsWithWeights().size() == 3);
        // Of 31.0 and 32.0 only 32.0 is new; then the repeated stable weight is skipped and the
        // live 0.0 ends the session before being posted.
        scale.sendRaw(scale.frame(0xC0, List.of(scale.split(31.0, 60.0), scale.split(32.0, 60.0))));
        scale.sendRaw(scale.frame(0xA5, List.of(stable, scale.weight(0, 0.0))));
        SdkHost.waitUntil(() -> stepsWithWeights().size() == 6);

        assertEquals(List.of("MeasureWeightData 60.0f", "MeasureCenterData 30.0", "MeasureCenterData 31.0",
                "MeasureCenterData 32.0", "MeasureOver 60.0f", "MeasureWeightData 0.0"), stepsWithWeights());
    }

    @Test
    public void broadcastScaleTakesFramesFromAdvertisementsAndAnswersNoSetting() {
        A4Scale scale = added(true);
        // A 90.0 frame with a broken sum, which never shows up in the steps.
        byte[] bad = scale.frame(0xA5, scale.weight(1, 90.0));
        bad[bad.length - 1]++;
        scale.sendRaw(bad);
        scale.unit = WeightUnit.ICWeightUnitLb.getValue();
        // Two weights, a 38.6 kg center split and five impedances give eight steps: 80.2 and 81.5
        // live, 81.5 locked, a live and a stable center record, ADC start and result, and the end.
        scale.measure(new double[] {80.2, 81.5}, 38.6, new double[] {420, 210, 215, 230, 235}, 0);
        SdkHost.waitUntil(() -> stepsWithWeights().size() == 8);

        assertEquals(List.of("MeasureWeightData 80.2", "MeasureWeightData 81.5", "MeasureWeightData 81.5f",
                "MeasureCenterData 37.83", "MeasureCenterData 38.6s", "AdcStart 81.5f", "AdcResult 81.5f",
                "MeasureOver 81.5f"), stepsWithWeights());
        assertTrue(has("onReceiveWeightUnitChanged [ClientContext{mac=" + MAC + "}, ICWeightUnitLb]"));
        CenterData stable = step(4, CenterData.class);
        // Right is 81.5 − 38.6 = 42.9 kg; left 38.6 kg is about 85.1 lb.
        assertEquals(42.9, stable.weightKgR, 0.001);
        assertEquals(85.1, stable.weightLbL, 0.001);
        MeasureData result = step(6, MeasureData.class);
        // The five impedances fill adc0 to adc4 in order.
        assertEquals(List.of(420.0, 210.0, 215.0, 230.0, 235.0), List.of(result.adc0, result.adc1, result.adc2, result.adc3, result.adc4));
        assertEquals(BfaType.ICBFATypeWLA08, result.bfaType);
        assertTrue(result.bodyFatPercent > 0);

        EventBus.post(setting(3, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitKg));
        SdkHost.waitUntil(() -> !answers.isEmpty());
        // In broadcast mode the unit setting is refused with FunctionIsNotSupport.
        assertEquals(List.of("3 " + SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport), answers);

        List<Object> removed = new ArrayList<>();
        manager.removeDevice(device(MAC), (d, code) -> removed.add(code));
        SdkHost.waitUntil(() -> !removed.isEmpty());
        // After removal a full measurement must add no callbacks at all.
        int before = seen.size();
        scale.measure(new double[] {60.0}, 0, new double[] {500}, 0);
        SdkHost.idle();
        assertEquals(before, seen.size());
    }
}
