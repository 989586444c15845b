/*
 * Exercises BleScaleDevice, the worker for the new scale protocol, against NewScale devices. In
 * three tests the scale is added through the SdkTestBase facade as a broadcasting device, and its
 * output is read back as listener calls in seen and results from measures(). Each measure call's
 * weights come back as unstable MeasureData followed by one stable copy of the last weight, with
 * body values for a 175 cm, 30-year-old man. In the fourth test a worker is built by hand from a
 * captured scan packet, so that its setup commands, setting answers and frame checks can be
 * watched directly.
 */
package app.scale;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScaleNew;
import static manager.SdkHost.device;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ble.Packet;
import bus.EventBus;
import cn.icomon.icbleprotocol.ICBleProtocol;
import devices.NewScale;
import manager.SdkHost;
import manager.SdkTestBase;
import model.CenterData;
import model.MeasureData;
import setting.SettingPublish;
import setting.SettingRequest;
import types.CommunicationType;
import types.SettingCallBackCode;
import types.Sex;
import types.WeightUnit;
import upload.BleUploadEvent;
import upload.UploadEvents;
import user.UserInfo;
import util.BodyCalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new-scale protocol's worker, broadcast through the SDK facade and connected, with its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleScaleDeviceTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:0B:C0";

    void start() {
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
    }

    /** Adds a broadcasting stand-in through the facade and waits until its worker is up. */
    NewScale added(int unit) {
        start();
        NewScale scale = new NewScale(MAC, true, unit);
        // Ready once an advertisement has been received and the facade has reported the
        // connection.
        add(scale.device, (d, code) -> { }, () -> scale.device.advertise() > 0 && has("Connected"));
        return scale;
    }

    static String weights(List<MeasureData> list) {
        StringBuilder s = new StringBuilder();
        for (MeasureData m : list) {
            // A trailing s marks a stabilized weight, which gives strings such as 70.1 70.4 70.4s.
            s.append(m.weightKg).append(m.isStabilized ? "s " : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void broadcastScaleMeasuresThroughTheFacadeUntilRemoved() {
        // Pounds, so the worker has a unit change to report to the listener.
        NewScale scale = added(WeightUnit.ICWeightUnitLb.getValue());
        scale.measure(new double[] {70.1, 70.4}, 22.5, 500, 34.5);
        // Nine listener calls are enough for the unit change at index 3 and the two CenterData
        // values at data indices 7 and 8.
        SdkHost.waitUntil(() -> seen.size() >= 9);

        assertEquals("onReceiveWeightUnitChanged [ClientContext{mac=" + MAC + "}, ICWeightUnitLb]", seen.get(3));
        assertEquals("70.1 70.4 70.4s", weights(measures()));
        MeasureData result = measures().get(2);
        assertEquals(22.5, result.temperature, 0.01);
        assertEquals(500, result.adc, 0.01);
        // BMI is weight over height squared: 70.4 / (1.75 × 1.75) = 70.4 / 3.0625 ≈ 22.99.
        assertEquals(23.0, result.bmi, 0.05);
        // The expected value is computed from the same user, weight and impedance and from the
        // result's own bfa type, so this checks the inputs the worker passes on.
        assertEquals(BodyCalc.calcBodyFatPercent(500, 0.0, Sex.ICSexTypeMale.ordinal(), 30, (float) 70.4, 175, result.bfaType.getValue(), 0),
                result.bodyFatPercent, 0.001);
        assertTrue(result.bodyFatPercent > 0 && result.muscleMass > 0);
        CenterData live = (CenterData) data.get(7);
        CenterData last = (CenterData) data.get(8);
        assertEquals(34.5, live.weightKgL, 0.001);
        // The right side is the rest of 70.4 kg after the left side: 70.4 − 34.5 = 35.9. The left
        // share is 34.5 / 70.4 ≈ 49 percent.
        assertEquals(35.9, live.weightKgR, 0.001);
        assertEquals(49, live.percentL, 0.001);
        assertEquals("false true", live.stable + " " + last.stable);

        List<Object> removed = new ArrayList<>();
        manager.removeDevice(device(MAC), (d, code) -> removed.add(code));
        SdkHost.waitUntil(() -> !removed.isEmpty());
        int before = seen.size();
        // Once the device is removed, a new measurement reaches no listener.
        scale.measure(new double[] {60.0}, 0, 0, 0);
        SdkHost.idle();
        assertEquals(before, seen.size());
    }

    @Test
    public void eachCycleGoesFromLiveToStableAndANewOneStartsAfterAFinishedOne() {
        NewScale scale = added(0);
        scale.measure(new double[] {70.1, 70.4}, 0, 0, 0);
        SdkHost.waitUntil(() -> measures().size() == 3);
        // Impedance 480 gives the second cycle a body fat value; the first cycle sent 0 and so
        // gets only BMI.
        scale.measure(new double[] {60.2, 60.0}, 0, 480, 0);
        SdkHost.waitUntil(() -> measures().size() == 6);

        assertEquals("70.1 70.4 70.4s 60.2 60.0 60.0s", weights(measures()));
        assertEquals(0, measures().get(2).bodyFatPercent, 0);
        assertEquals(23.0, measures().get(2).bmi, 0.05);
        assertTrue(measures().get(5).bodyFatPercent > 0);
        // A locked weight without impedance is held: an unstable one closes the cycle with it.
        scale.send(0xAD, scale.weight(0, 65.0));
        scale.send(0xAD, scale.weight(1, 65.0));
        scale.send(0xAD, scale.weight(0, 50.0));
        // Four more results: the unstable 65.0, the locked 65.0 reported unstable, the held 65.0
        // posted as stable once 50.0 arrives, and then 50.0 itself.
        SdkHost.waitUntil(() -> measures().size() == 10);
        assertEquals("65.0 65.0 65.0s 50.0", weights(measures().subList(6, 10)));
    }

    @Test
    public void aTemperatureBeforeAnyWeightIsKeptAndTheHoldTimersResultIsPostedOnce() {
        start();
        NewScale scale = new NewScale(MAC, true, 0);
        Map<String, Object> t = new HashMap<>();
        t.put("unit", 0);
        t.put("temperature", 21.5);
        // Sent before any weight, so the worker has to keep this temperature until a cycle's
        // result uses it.
        scale.send(0xA9, t);
        add(scale.device, (d, code) -> { }, () -> scale.device.advertise() > 0 && has("Connected"));
        scale.send(0xAD, scale.weight(0, 65.0));
        scale.send(0xAD, scale.weight(1, 65.0));
        // Three results with no impedance sent: the stable one comes without any later weight to
        // close the cycle.
        SdkHost.waitUntil(() -> measures().size() == 3);
        assertEquals(21.5, measures().get(2).temperature, 0.01);
        // Stepping off after the hold timer's result starts a new cycle without posting it again.
        scale.send(0xAD, scale.weight(0, 50.0));
        // Waits for 50.0 itself; a second 65.0s posted before it would fail the next check.
        SdkHost.waitUntil(() -> measures().get(measures().size() - 1).weightKg == 50.0);
        assertEquals("65.0 65.0 65.0s 50.0", weights(measures()));
    }

    @Test
    public void connectedScaleTakesSetupSettingsAndFramesAndDropsBadOnes() {
        start();
        NewScale scale = new NewScale(MAC, false, 0);
        List<Object> events = new ArrayList<>();
        Packet[] found = new Packet[1];
        EventBus.register(BleUploadEvent.class, e -> {
            if (((BleUploadEvent) e).type == BleUploadEvent.UploadEventType.ICBleUploadEventTypeScanDevice) {
                found[0] = (Packet) ((BleUploadEvent) e).data;
            }
        });
        List<MeasureData> measured = new ArrayList<>();
        EventBus.register(UploadEvents.class, e -> {
            Object value = ((UploadEvents) e).data;
            events.add(((UploadEvents) e).type + " " + (value instanceof MeasureData ? "" : value));
            if (value instanceof MeasureData) {
                measured.add((MeasureData) value);
            }
        });
        EventBus.register(SettingRequest.class, e -> events.add(((SettingRequest) e).requestId + " " + ((SettingRequest) e).code));
        manager.startScan(info -> { });
        // The scan runs only until this MAC's ScanDevice packet has been captured, and the worker
        // is then fed that packet.
        SdkHost.waitUntil(() -> scale.device.advertise() > 0 && found[0] != null);
        manager.stopScan();
        // Switched to connect type, so the worker is set up the way it is for a connected scale.
        found[0].communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
        BleScaleDevice worker = new BleScaleDevice();
        worker.initWorker(found[0].identifier, device(MAC), found[0], new UserInfo(), new ArrayList<>(), 0);
        // Setup is complete once the device has received two commands.
        SdkHost.waitUntil(() -> scale.commands().size() == 2);
        assertEquals(List.of(4, 6), List.of(scale.commands().get(0).get("package_type"), scale.commands().get(1).get("package_type")));
        assertEquals(0x20, scale.commands().get(1).get("device_type"));

        SettingPublish unit = setting(7, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitSt);
        SettingPublish ruler = setting(8, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetRulerUnit, null);
        EventBus.post(unit);
        EventBus.post(ruler);
        // The ruler setting is answered FunctionIsNotSupport. The unit setting shows up as a third
        // command to the device, whose unit field is 2 for ICWeightUnitSt.
        SdkHost.waitUntil(() -> scale.commands().size() == 3 && events.contains("8 " + SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport));
        assertEquals(2, scale.commands().get(2).get("unit"));
        // The unit gets no answer from the worker; the centre, which did not start it, answers DeviceNotFound.
        assertEquals(List.of("7 " + SettingCallBackCode.ICSettingCallBackCodeDeviceNotFound), events.stream()
                .filter(e -> e.toString().startsWith("7 ")).collect(java.util.stream.Collectors.toList()));

        // Each long frame comes in two notifications; one with a wrong sum changes nothing.
        byte[] bad = ICBleProtocol.b(ICBleProtocolVerScaleNew).device().e(scale.weight(0, 80.0), 0xAD, 31).get(0);
        // Adding one to the last byte leaves the frame with a wrong sum.
        bad[bad.length - 1]++;
        scale.sendRaw(bad);
        scale.measure(new double[] {70.1, 70.4}, 0, 0, 0);
        // The bad frame's 80.0 never appears; only the good measurement's three values arrive.
        SdkHost.waitUntil(() -> measured.size() >= 3 && measured.get(measured.size() - 1).isStabilized);
        assertEquals("70.1 70.4 70.4s", weights(measured));
        // Started here, not by the centre, which has no entry for it to end.
        worker.unregisterEvents();
    }
}
