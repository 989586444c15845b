/*
 * Checks the second-generation scale worker end to end. Each test starts the SDK for a 175 cm,
 * 30-year-old male, adds a NewScale2 and waits until the scale has taken four setup commands.
 * Measurements are fed through the scale and checked two ways: steps() gives the order of
 * measurement stages that the listener saw, and last() finds the newest item of a given type in
 * data. Settings posted on the bus become further commands written to the scale. The add and
 * remove codes are collected in results.
 */
package app.scale;

import static manager.SdkHost.device;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import bus.EventBus;
import devices.NewScale2;
import manager.SdkHost;
import manager.SdkTestBase;
import model.CenterData;
import model.LegacyWeightData;
import model.MeasureData;
import setting.SettingPublish;
import types.Sex;
import types.WeightUnit;
import util.BodyCalc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ScaleDevice2 through the facade, BleHandler and the device centre, with a stand-in ScaleNew2
 * scale (AC 27: connect, model 7). Its broadcast branch is not tested: the centre starts it for
 * connect packets only (resolveTaskClassName), and worker.device is that packet.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleDevice2Test extends SdkTestBase {
    static final String MAC = "C0:00:00:00:02:07";

    /**
     * Holds "add code" and "remove code" strings in the order the callbacks fired.
     */
    final List<String> results = new ArrayList<>();
    NewScale2 scale;

    @Before
    public void addScale() {
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
        scale = new NewScale2(MAC);
        // Four commands is the complete setup, checked as package types 2, 1, 2, 1 in the first
        // test.
        add(scale.device, (d, code) -> results.add("add " + code), () -> scale.commands().size() == 4);
    }

    <T> T last(Class<T> type) {
        // Scans data backwards while holding the monitor of seen, so the newest item of the type
        // wins. It returns null when there is none, which aWholeRecord uses as its wait condition.
        synchronized (seen) {
            for (int i = data.size() - 1; i >= 0; i--) {
                if (type.isInstance(data.get(i))) {
                    return type.cast(data.get(i));
                }
            }
        }
        return null;
    }

    @Test
    public void measuresThroughTheFacadeTakesTheUnitSettingAndEndsOnRemove() {
        List<Map<String, Object>> setup = scale.commands();
        // The type-1 packet at index 1 carries the device type and the user's height and age.
        assertEquals(List.of(2, 1, 2, 1), setup.stream().map(c -> c.get("package_type")).toList());
        assertEquals(0x27, setup.get(1).get("device_type"));
        assertEquals(175, setup.get(1).get("height"));
        assertEquals(30, setup.get(1).get("age"));
        assertTrue(seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + MAC + "}, ICDeviceConnectStateConnected]"));

        // Live weights 70.1 and then 70.4, resistance 500, and zero balance and heart rate. That
        // is why no MeasureCenterData or heart-rate steps appear below.
        scale.measure(new double[] {70.1, 70.4}, 0, 500, 0);
        SdkHost.waitUntil(() -> steps().contains("MeasureOver"));
        assertEquals(List.of("MeasureWeightData", "MeasureWeightData", "AdcStart", "AdcResult", "MeasureOver"), steps());
        MeasureData m = last(MeasureData.class);
        assertTrue(m.isStabilized);
        assertEquals(70.4, m.weightKg, 1e-9);
        assertEquals(70400, m.weightG);
        assertEquals(500, m.adc, 1e-9);
        // BMI is 70.4 / 1.75² ≈ 22.99, which is within 0.05 of 23.0.
        assertEquals(23.0, m.bmi, 0.05);
        assertEquals(BodyCalc.calcBodyFatPercent(500, 0, Sex.ICSexTypeMale.ordinal(), 30, 70.4f, 175, m.bfaType.getValue(), 0), m.bodyFatPercent, 1e-9);
        assertTrue(m.bodyFatPercent > 0);

        // A unit setting for this MAC becomes one more command written to the scale.
        EventBus.post(setting(7, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitLb));
        SdkHost.waitUntil(() -> scale.commands().size() == 5);
        Map<String, Object> written = scale.commands().get(4);
        // The unit change goes out as a type-1 package holding the unit's value.
        assertEquals(1, written.get("package_type"));
        assertEquals(WeightUnit.ICWeightUnitLb.getValue(), written.get("unit"));

        manager.removeDevice(device(MAC), (d, code) -> results.add("remove " + code));
        // Two results mean both the add callback and the remove callback have fired.
        SdkHost.waitUntil(() -> results.size() == 2);
        assertEquals(List.of("add ICAddDeviceCallBackCodeSuccess", "remove ICRemoveDeviceCallBackCodeSuccess"), results);
        SdkHost.waitUntil(() -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + MAC + "}, ICDeviceConnectStateDisconnected]"));
        assertFalse(scale.device.isConnected());
    }

    @Test
    public void balanceAndHeartRateStepsComeBetweenWeightImpedanceAndTheEnd() {
        // 81.5 kg in total with 38.6 kg on the left, resistance 450 and heart rate 72. The extra
        // values add the balance and heart-rate steps.
        scale.measure(new double[] {81.5}, 38.6, 450, 72);
        SdkHost.waitUntil(() -> steps().contains("MeasureOver"));
        assertEquals(List.of("MeasureWeightData", "MeasureCenterData", "AdcStart", "AdcResult", "HrStart", "HrResult",
                "MeasureOver"), steps());
        CenterData c = last(CenterData.class);
        assertTrue(c.stable);
        // 38.6 / 81.5 ≈ 47.4% on the left, asserted as 47, so the right side gets 53. The right
        // weight is 81.5 − 38.6 = 42.9 kg, or 42900 g.
        assertEquals(47, c.percentL, 0);
        assertEquals(53, c.percentR, 0);
        assertEquals(38.6, c.weightKgL, 1e-9);
        assertEquals(42.9, c.weightKgR, 1e-9);
        assertEquals(42900, c.weightGR);
        MeasureData m = last(MeasureData.class);
        assertEquals(72, m.hr);
        assertEquals(450, m.adc, 1e-9);

        // The stable weight counts once a standing: repeated, it is dropped; an unstable one starts the next.
        int before = steps().size();
        scale.measure(new double[] {81.5}, 0, 450, 0);
        scale.measure(new double[] {70.0, 70.2}, 0, 500, 0);
        // Five new steps: two weights, resistance start and result, and the end. No balance or
        // heart-rate steps appear, because both are zero.
        SdkHost.waitUntil(() -> steps().size() - before == 5);
        assertEquals(List.of("MeasureWeightData", "MeasureWeightData", "AdcStart", "AdcResult", "MeasureOver"),
                steps().subList(before, steps().size()));
    }

    @Test
    public void aWholeRecordComesAsOneWeightRecordWithBalanceAndHeartRate() {
        // A record of 80.0 kg with 30.0 kg on the left, resistance 480, heart rate 65 and a time
        // in seconds.
        scale.record(80.0, 30.0, 480, 65, 1700000000);
        SdkHost.waitUntil(() -> last(LegacyWeightData.class) != null);
        LegacyWeightData w = last(LegacyWeightData.class);
        // The record comes as the last callback, a history one, and produces no live steps, so
        // steps() stays empty.
        assertTrue(seen.get(seen.size() - 1).startsWith("onReceiveWeightHistoryData"));
        assertEquals(80.0, w.weightKg, 1e-9);
        assertEquals(480, w.adc, 1e-9);
        assertEquals(65, w.hr);
        assertEquals(1700000000L, w.time);
        // 30.0 / 80.0 = 37.5% on the left is asserted as 37, and the right side is 80.0 − 30.0 =
        // 50.0 kg.
        assertEquals(37, w.centerData.percentL, 0);
        assertEquals(50.0, w.centerData.weightKgR, 1e-9);
        // The balance data takes the record's time.
        assertEquals(1700000000L, w.centerData.time);
        assertEquals(List.of(), steps());
    }

    @Test
    public void withoutWriteResponseTheWholeUserPackageIsWritten() {
        // This scale's write characteristic only allows writes without response.
        NewScale2 quiet = new NewScale2("C0:00:00:00:02:08", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        add(quiet.device, (d, code) -> { }, () -> quiet.commands().size() == 4);
        // The same four setup packages arrive, and the user package still holds the height.
        assertEquals(List.of(2, 1, 2, 1), quiet.commands().stream().map(c -> c.get("package_type")).toList());
        assertEquals(175, quiet.commands().get(1).get("height"));
    }
}
