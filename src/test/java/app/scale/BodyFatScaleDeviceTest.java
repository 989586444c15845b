/*
 * Tests BodyFatScaleDevice through the facade, the centre and BleHandler with GeneralScale
 * devices. The listener registered in @Before records, per connection identifier, each setup
 * request the worker posts, while each scale keeps the commands written to it. connected() waits
 * for three commands, after which tests push live weights, results and history records. They then
 * compare the reported steps, listener data and command package types. The user is a 175 cm,
 * 30-year-old man, which fixes the expected settings command and a BMI of 23.0.
 */
package app.scale;

import static manager.SdkHost.device;
import static manager.SdkHost.postFromSdkThread;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bus.EventBus;
import devices.GeneralScale;
import info.ScaleInfo;
import manager.SdkHost;
import manager.SdkTestBase;
import model.LegacyWeightData;
import model.MeasureData;
import publish.BleRequestEvent;
import request.NotifyRequest;
import request.ReadRequest;
import request.ScanRequest;
import setting.SettingPublish;
import setting.SettingRequest;
import types.SettingCallBackCode;
import types.Sex;
import types.WeightUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BodyFatScaleDevice through the facade, the centre and BleHandler, with a weight-general scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BodyFatScaleDeviceTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:00:28";

    /** Per connection, the setup requests the worker posted, in order (writes left out). */
    final Map<String, List<String>> requests = Collections.synchronizedMap(new LinkedHashMap<>());

    @Before
    public void startForTheUser() {
        // Before init, so that requests are seen in the order they are posted, before BleHandler acts on them.
        EventBus.register(BleRequestEvent.class, e -> record((BleRequestEvent) e));
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
    }

    /** Adds the scale and waits until the worker has written its settings, acknowledged cmd 161 and sent the users. */
    GeneralScale connected(String mac, boolean deviceInfo) {
        GeneralScale scale = new GeneralScale(mac, deviceInfo);
        // Ready after three commands, package types 177, 176 and 178 as the first test asserts.
        add(scale.device, (d, code) -> { }, () -> scale.setup().size() == 3);
        return scale;
    }

    void record(BleRequestEvent e) {
        // Reduces a request to its type plus the four hex digits at positions 4 to 8 of the UUID,
        // in lower case. For a characteristic discovery these come from the first service key. For
        // example, 0000FFB3-… becomes ffb3.
        String what = e.type.name().replace("ICBlePublishEventType", "");
        if (e.request instanceof ReadRequest) {
            what += " " + ((ReadRequest) e.request).characteristicUuid.substring(4, 8).toLowerCase();
        } else if (e.request instanceof NotifyRequest) {
            what += " " + ((NotifyRequest) e.request).characteristicUuid.substring(4, 8).toLowerCase();
        } else if (e.request instanceof ScanRequest && e.type == BleRequestEvent.PublishEventType.ICBlePublishEventTypeDiscoverCharacteristic) {
            what += " " + ((ScanRequest) e.request).getCharacteristicMap().keySet().iterator().next().substring(4, 8).toLowerCase();
        }
        // Requests without an identifier and all writes are left out, so each list holds only a
        // connection's setup reads, discoveries and notifications.
        if (e.identifier != null && !what.equals("WriteValue")) {
            requests.computeIfAbsent(e.identifier, k -> new ArrayList<>()).add(what);
        }
    }

    List<Integer> written(GeneralScale scale) {
        return scale.setup().stream().map(m -> (Integer) m.get("package_type")).collect(Collectors.toList());
    }

    @Test
    public void measuresThroughTheFacadeAndEndsOnRemove() {
        GeneralScale scale = connected(MAC, true);
        Map<String, Object> settings = scale.setup().get(0);
        assertEquals(List.of(177, 176, 178), written(scale));
        assertEquals(List.of(175, 30, 1, 0), List.of(settings.get("height"), settings.get("age"), settings.get("sex"), settings.get("unit")));
        SdkHost.waitUntil(() -> received("onReceiveDeviceInfo").size() == 1);
        ScaleInfo info = (ScaleInfo) received("onReceiveDeviceInfo").get(0);
        assertEquals(List.of("12:34:56:78:9A:BC", "GS-8", "SN0001", "2.0.1", "A3"),
                List.of(info.systemId, info.modelNumber, info.serialNumber, info.softwareRevision, info.hardwareRevision));
        assertTrue(info.supportUserInfo && info.unitSupportLb && !info.unitSupportJin);

        // The history record is reported on its own listener call and does not become a
        // measurement step.
        scale.history(1700000000, 69.5, new double[] {480});
        scale.measure(new double[] {70.1, 70.4}, new double[] {500}, 72);
        SdkHost.waitUntil(() -> steps().contains("MeasureOver"));
        assertEquals(List.of("MeasureWeightData", "MeasureWeightData", "AdcStart", "HrStart", "MeasureOver"), steps());
        List<Object> stepData = received("onReceiveMeasureStepData");
        assertEquals(70.1, ((MeasureData) stepData.get(0)).weightKg, 0);
        MeasureData over = (MeasureData) stepData.get(4);
        // BMI 23.0 comes from 70.4 kg at 1.75 m; impedance 500 and heart rate 72 are the values
        // sent.
        assertEquals(List.of(70.4, 500.0, 72, 23.0), List.of(over.weightKg, over.impedance, over.hr, over.bodyIndex));
        assertTrue(over.bodyFatPercent > 10 && over.bodyFatPercent < 30);
        assertTrue(over.fatMassKg > 0 && over.fatMassKg < over.weightKg);
        LegacyWeightData record = (LegacyWeightData) received("onReceiveWeightHistoryData").get(0);
        assertEquals(List.of(1700000000L, 69.5, 480.0), List.of(record.time, record.weightKg, record.impedance));
        // Two further 176 commands are written after setup, following the history record and the
        // measurement.
        assertEquals(List.of(177, 176, 178, 176, 176), written(scale));

        List<Object> removed = new ArrayList<>();
        manager.removeDevice(device(MAC), (d, code) -> removed.add(code));
        SdkHost.waitUntil(() -> !removed.isEmpty());
        assertEquals("ICRemoveDeviceCallBackCodeSuccess", removed.get(0).toString());
        // Removal also disconnects the device.
        assertFalse(scale.device.isConnected());
    }

    @Test
    public void setupReadsDeviceInformationFirstWhenPresentThenNotifiesFfb3ThenFfb2() {
        connected(MAC, true);
        connected("C0:00:00:00:01:28", false);
        List<List<String>> setups = new ArrayList<>(requests.values());
        // With device information, the seven 180a characteristics are read before ffb0 is set up;
        // without it, setup goes straight to ffb0. In both cases ffb3's notification is set before
        // ffb2's.
        assertEquals(List.of("Connect", "DiscoverService", "DiscoverCharacteristic 180a", "ReadValue 2a23",
                "ReadValue 2a24", "ReadValue 2a25", "ReadValue 2a26", "ReadValue 2a28", "ReadValue 2a27", "ReadValue 2a29",
                "DiscoverCharacteristic ffb0", "SetNotify ffb3", "SetNotify ffb2"), setups.get(0));
        assertEquals(List.of("Connect", "DiscoverService", "DiscoverCharacteristic ffb0", "SetNotify ffb3", "SetNotify ffb2"),
                setups.get(1));
        SdkHost.idle();
        // Only the device that has device information reports it, and only once.
        assertEquals(1, received("onReceiveDeviceInfo").size());
    }

    @Test
    public void eachStepIsReportedOnceAndALiveWeightAfterAResultStartsAnew() {
        GeneralScale scale = connected(MAC, false);
        scale.live(70.0, 1);
        scale.live(70.0, 1);
        scale.live(70.2, 1);
        scale.live(70.2, 3);
        scale.live(70.2, 3);
        scale.live(70.2, 2);
        scale.live(70.2, 4);
        scale.live(70.2, 5);
        scale.measure(new double[] {70.2}, new double[] {500}, 0);
        scale.live(71.0, 1);
        SdkHost.waitUntil(() -> steps().size() == 9);
        SdkHost.idle();
        // Nine steps. The repeated 70.0 frame and the repeated state-3 frame are not reported
        // again. The measure call adds a weight, an AdcStart and MeasureOver. The 71.0 after the
        // result starts a new weight step.
        assertEquals(List.of("MeasureWeightData", "MeasureWeightData", "AdcStart", "AdcStart", "HrStart",
                "MeasureWeightData", "AdcStart", "MeasureOver", "MeasureWeightData"), steps());
        List<Object> stepData = received("onReceiveMeasureStepData");
        assertEquals(70.2, ((MeasureData) stepData.get(1)).weightKg, 0);
        // The first AdcStart step carries the live frame's state 3.
        assertEquals(3, ((MeasureData) stepData.get(2)).state);
        assertEquals(500.0, ((MeasureData) stepData.get(7)).impedance, 0);
        assertEquals(71.0, ((MeasureData) stepData.get(8)).weightKg, 0);
        // Impedance 0 shows that the new cycle does not inherit the previous cycle's 500.
        assertEquals(0.0, ((MeasureData) stepData.get(8)).impedance, 0);
    }

    @Test
    public void historyRecordsAreEachAcknowledgedAndARepeatIsNotPostedAgain() {
        GeneralScale scale = connected(MAC, false);
        scale.history(1700000000, 69.5, new double[] {500});
        scale.history(1700000000, 69.5, new double[] {500});
        scale.history(1700086400, 68.0, new double[0]);
        SdkHost.waitUntil(() -> scale.setup().size() == 6);
        SdkHost.idle();
        List<Object> records = received("onReceiveWeightHistoryData");
        // The exact repeat of the first record is not posted again, but it is still answered: six
        // commands, three of them 176 after setup.
        assertEquals(2, records.size());
        assertEquals(1700086400L, ((LegacyWeightData) records.get(1)).time);
        assertEquals(68.0, ((LegacyWeightData) records.get(1)).weightKg, 0);
        assertEquals(List.of(177, 176, 178, 176, 176, 176), written(scale));
        assertEquals(0, scale.setup().get(5).get("state"));
    }

    @Test
    public void aUnitTheScaleAcceptsSucceedsAndOneItRefusesFails() {
        GeneralScale scale = connected(MAC, false);
        Map<Integer, SettingCallBackCode> answers = new ConcurrentHashMap<>();
        EventBus.register(SettingRequest.class, e -> answers.put(((SettingRequest) e).requestId, ((SettingRequest) e).code));
        setUnit(1, WeightUnit.ICWeightUnitLb);
        // Each answer is awaited before the next request, so the two unit writes reach the device
        // in order.
        SdkHost.waitUntil(() -> answers.containsKey(1));
        setUnit(2, WeightUnit.ICWeightUnitJin);
        SdkHost.waitUntil(() -> answers.containsKey(2));
        assertEquals(SettingCallBackCode.ICSettingCallBackCodeSuccess, answers.get(1));
        assertEquals(SettingCallBackCode.ICSettingCallBackCodeFailed, answers.get(2));
        // Both units are written to the device, as 1 and 3, but only Lb is reported as changed.
        assertEquals(List.of(1, 3), List.of(scale.setup().get(3).get("unit"), scale.setup().get(4).get("unit")));
        SdkHost.waitUntil(() -> !received("onReceiveWeightUnitChanged").isEmpty());
        assertEquals(List.of(WeightUnit.ICWeightUnitLb), received("onReceiveWeightUnitChanged"));
    }

    void setUnit(int requestId, WeightUnit unit) {
        // Posted from the SDK's thread rather than the test thread.
        postFromSdkThread(setting(requestId, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, unit));
    }
}
