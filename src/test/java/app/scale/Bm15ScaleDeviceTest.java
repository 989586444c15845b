/*
 * Tests the BM15 scale worker end to end. added() starts the SDK for a fixed user, adds a
 * Bm15Scale through the facade, and waits for both the connected callback and scale::heard. It
 * then clears data, so each test sees only its own results. Measurements reach the worker only as
 * advertised frames, and measures() idles first so that frames just broadcast have been handled
 * before results are read.
 */
package app.scale;

import static manager.SdkHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ble.Packet;
import bus.EventBus;
import devices.Bm15Scale;
import manager.SdkHost;
import manager.SdkTestBase;
import model.MeasureData;
import types.Sex;
import upload.BleUploadEvent;
import util.BleUtils;
import util.BodyCalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BM15 scale's worker, driven through the SDK facade with its stand-in's advertisements. */
@RunWith(RobolectricTestRunner.class)
public class Bm15ScaleDeviceTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:0B:15";

    /** Starts the SDK for a 30 year old man of 175 cm, adds the stand-in and waits for its worker's scan. */
    Bm15Scale added() {
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
        Bm15Scale scale = new Bm15Scale(MAC);
        add(scale.device, (d, code) -> { },
                () -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=" + MAC + "}, ICDeviceConnectStateConnected]"));
        SdkHost.waitUntil(scale::heard);
        data.clear();
        return scale;
    }

    /** The measure data so far, once the queued work has run. */
    @Override
    protected List<MeasureData> measures() {
        // Tests that broadcast without waiting rely on this idle to see the results.
        SdkHost.idle();
        return super.measures();
    }

    static double fat(double adc, float kg) {
        // Uses the same user as added() and the default bfa type, so it gives what the worker
        // should report for a weight and impedance.
        return BodyCalc.calcBodyFatPercent(adc, 0.0, Sex.ICSexTypeMale.ordinal(), 30, kg, 175, BleUtils.getDefaultBfaType().getValue(), 0);
    }

    @Test
    public void measuringThroughTheFacadeGivesWeightsThenImpedanceAndBodyThenRemovalEndsTheWorker() {
        Bm15Scale scale = added();
        // Two weights, impedance 500 and temperature 22 give four results: 70.1, then 70.4 twice
        // unstable, then a stable 70.4 with body values.
        scale.measure(new double[] {70.1, 70.4}, 500, 22);
        SdkHost.waitUntil(() -> measures().size() == 4);
        List<MeasureData> m = measures();
        assertEquals(70.1, m.get(0).weightKg, 1e-9);
        // weightG is the weight in kilograms times 1000: 70.1 kg gives 70100.
        assertEquals(70100, m.get(0).weightG);
        assertEquals(22.0, m.get(0).temperature, 1e-9);
        assertFalse(m.get(0).isStabilized);
        assertEquals(70.4, m.get(1).weightKg, 1e-9);
        assertEquals(70.4, m.get(2).weightKg, 1e-9);
        assertFalse(m.get(2).isStabilized);
        MeasureData stable = m.get(3);
        assertTrue(stable.isStabilized);
        assertEquals(70.4, stable.weightKg, 1e-9);
        assertEquals(500.0, stable.adc, 1e-9);
        assertEquals(23.0, stable.bmi, 0.05);
        assertEquals(fat(500, 70.4f), stable.bodyFatPercent, 1e-9);
        assertTrue(stable.bodyFatPercent > 0 && stable.musclePercent > 0 && stable.bmr > 0);

        List<Object> removed = new ArrayList<>();
        manager.removeDevice(device(MAC), (d, code) -> removed.add(code));
        SdkHost.waitUntil(() -> !removed.isEmpty());
        assertEquals("ICRemoveDeviceCallBackCodeSuccess", removed.get(0).toString());
        scale.broadcast(0, 80.0, 0, 22);
        // The count stays at four after removal, so the worker no longer turns broadcasts into
        // results.
        assertEquals(4, measures().size());
    }

    /** A scan result for the scale, as BleHandler hands it on, carrying the given bytes. */
    static void scanned(byte[] bytes) {
        Packet p = new Packet();
        p.mac = MAC;
        p.data = bytes;
        // Posted straight to the bus, bypassing BleHandler, so the exact bytes reach the worker.
        EventBus.post(BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeScanDevice, MAC, p, null));
    }

    @Test
    public void onlyPerfectPacketsOfAKnownTypeAreDecoded() {
        Bm15Scale scale = added();
        byte[] frame = scale.frame(0, 70.0, 0, 20);
        scale.device.advertise();
        byte[] badSum = frame.clone();
        badSum[badSum.length - 1]++;
        scanned(badSum);
        byte[] unknownType = {(byte) 0xBC, 0x02, 0, 0x02};
        scanned(unknownType);
        // A lone 20-byte packet shaped like the first of a long frame; on its own it must not
        // decode.
        byte[] firstOfLong = Arrays.copyOf(new byte[] {(byte) 0xBC, 0x01, (byte) 0xFF, 0, 40}, 20);
        scanned(firstOfLong);
        // None of the three packets yields a measurement, while the untouched frame below does.
        assertEquals(0, measures().size());

        scale.broadcast(frame);
        SdkHost.waitUntil(() -> measures().size() == 1);
        assertEquals(70.0, measures().get(0).weightKg, 1e-9);
    }

    @Test
    public void repeatedPacketsPostOnceAndTheImpedanceCompletesTheHeldWeight() {
        Bm15Scale scale = added();
        for (int i = 0; i < 3; i++) {
            scale.broadcast(0, 70.0, 0, 20);
        }
        for (int i = 0; i < 3; i++) {
            scale.broadcast(1, 70.2, 0, 20);
        }
        // Each packet was broadcast three times, but only the first of each run is posted, which
        // leaves two results.
        assertEquals(2, measures().size());
        assertEquals(70.2, measures().get(1).weightKg, 1e-9);
        assertFalse(measures().get(1).isStabilized);

        // The impedance package's own weight is not taken: body values come from the held one.
        scale.broadcast(2, 71.0, 480, 20);
        scale.broadcast(2, 71.0, 480, 20);
        SdkHost.waitUntil(() -> measures().size() == 3);
        MeasureData stable = measures().get(2);
        assertTrue(stable.isStabilized);
        assertEquals(70.2, stable.weightKg, 1e-9);
        assertEquals(480.0, stable.adc, 1e-9);
        assertEquals(fat(480, 70.2f), stable.bodyFatPercent, 1e-9);
        assertEquals(3, measures().size());
    }

    @Test
    public void aNewHoldAfterAFlushedOneIsPostedUnsettledWithItsOwnTemperature() {
        Bm15Scale scale = added();
        scale.broadcast(0, 70.0, 0, 20);
        scale.broadcast(1, 70.0, 0, 20);
        scale.broadcast(0, 70.0, 0, 20);            // ends the hold: posted as stable
        scale.broadcast(1, 70.0, 0, 25);            // a new hold
        scale.broadcast(0, 70.0, 0, 20);
        scale.broadcast(2, 70.0, 0, 26);            // a new hold, no impedance yet
        // The stable result at index 2 comes from the ended hold; the new holds at 3 and 5 carry
        // their own 25 and 26 degrees.
        SdkHost.waitUntil(() -> measures().size() >= 6);
        List<MeasureData> m = measures();
        assertTrue(m.get(2).isStabilized);
        assertFalse(m.get(3).isStabilized);
        assertEquals(25.0, m.get(3).temperature, 0);
        assertFalse(m.get(5).isStabilized);
        assertEquals(26.0, m.get(5).temperature, 0);
    }
}
