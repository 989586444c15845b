/*
 * Checks a scale whose readings arrive only in advertisements: the worker scans while the device
 * is added and turns each advertisement into MeasureData for the listener. added() waits for the
 * connected event and then for the scale to start advertising. readings() lets the SDK go idle and
 * then flattens every MeasureData so far into "kg temperature stabilized" strings. The tests feed
 * weights with or without temperature and check which are dropped as repeats, when the stable
 * reading comes and what it carries.
 */
package app.scale;

import static manager.SdkHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ble.Packet;
import devices.BroadcastScale;
import manager.SdkHost;
import manager.SdkTestBase;
import model.MeasureData;
import types.Sex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scale that puts its readings into advertisements, added through the facade, with ScaleDevice3 decoding them. */
@RunWith(RobolectricTestRunner.class)
public class ScaleDevice3Test extends SdkTestBase {
    static final String MAC = "C8:47:8C:00:33:01";

    /**
     * Holds the add code first and the remove code second.
     */
    final List<Object> results = new ArrayList<>();

    @Before
    public void startForTheUser() {
        start(SdkHost.phone(true, true), SdkHost.user(Sex.ICSexTypeMale, 175, 30));
    }

    /** Adds the scale and waits until its worker is up and scanning. */
    BroadcastScale added(boolean thermometer) {
        BroadcastScale scale = new BroadcastScale(MAC, thermometer);
        // With nothing to connect to, being added is signalled by the connected event.
        add(scale.device, (d, code) -> results.add(code), () -> has("ICDeviceConnectStateConnected"));
        // Feeding before the scale advertises would send readings that the worker never scans.
        SdkHost.waitUntil(() -> scale.device.advertise() > 0);
        return scale;
    }

    /** Each reading so far as "kg temperature stabilized". */
    List<String> readings() {
        // idle() first, so readings fed just before the call are included.
        SdkHost.idle();
        return measures().stream().map(m -> m.weightKg + " " + m.temperature + " " + m.isStabilized).collect(Collectors.toList());
    }

    MeasureData last() {
        synchronized (seen) {
            // Assumes the newest data item is a MeasureData, and reads it under the lock of seen,
            // as last(Class) in ScaleDevice2Test does.
            return (MeasureData) data.get(data.size() - 1);
        }
    }

    @Test
    public void measuresFromAdvertisementsUntilRemoved() {
        BroadcastScale scale = added(true);
        // Three weights, each paired with a temperature, and resistance 500 for the stable
        // reading.
        scale.measure(new double[]{70.1, 70.1, 70.4}, new double[]{21.5, 21.5, 22.0}, 500);
        SdkHost.waitUntil(() -> readings().size() == 4);

        // The repeated 70.1 at 21.5 appears once; 70.4 is posted unstable twice, then as the
        // stable reading.
        assertEquals(List.of("70.1 21.5 false", "70.4 22.0 false", "70.4 22.0 false", "70.4 22.0 true"), readings());
        MeasureData result = last();
        assertEquals(500, result.adc, 0);
        // BMI is 70.4 / 1.75² ≈ 22.99, shown as 23.0.
        assertEquals(23.0, result.bmi, 0);
        // Only a range is checked for body fat, not an exact value.
        assertTrue(result.bodyFatPercent > 10 && result.bodyFatPercent < 30);

        manager.removeDevice(device(MAC), (d, code) -> results.add(code));
        SdkHost.waitUntil(() -> results.size() == 2);
        assertEquals("ICRemoveDeviceCallBackCodeSuccess", String.valueOf(results.get(1)));
        // Removal stops the scale from advertising.
        assertEquals(0, scale.device.advertise());
        scale.measure(new double[]{80}, new double[]{20}, 0);
        // Advertisements after removal add no readings, so the count stays at four.
        assertEquals(4, readings().size());
    }

    @Test
    public void repeatsAreDroppedTemperatureChangesPostedAndANewSessionEndsTheRunningOne() {
        BroadcastScale scale = added(true);
        scale.live(70.0, 20.0);
        scale.live(70.0, 20.0);
        // A temperature change alone is posted even though the weight is the same.
        scale.live(70.0, 20.5);
        scale.lock(70.2, 20.5);
        // A live weight after the stable reading begins a new weighing, shown as an unstable 71.0.
        scale.live(71.0, 20.5);
        SdkHost.waitUntil(() -> readings().size() == 5);

        assertEquals(List.of("70.0 20.0 false", "70.0 20.5 false", "70.2 20.5 false", "70.2 20.5 true",
                "71.0 20.5 false"), readings());
    }

    @Test
    public void withoutThermometerTheLockedWeightIsCommittedWithoutTemperature() {
        BroadcastScale scale = added(false);
        scale.measure(new double[]{68.5}, new double[]{30.0}, 0);
        SdkHost.waitUntil(() -> readings().size() == 3);

        // Without a thermometer, the 30.0 fed in is ignored and every temperature reads 0.0.
        assertEquals(List.of("68.5 0.0 false", "68.5 0.0 false", "68.5 0.0 true"), readings());
        // BMI is 68.5 / 3.0625 ≈ 22.37, asserted as 22.4.
        assertEquals(22.4, last().bmi, 0);
    }

    @Test
    public void aTemperatureWeightMayComeFirstAndTheLockedWeightFollowsTheScale() {
        BroadcastScale scale = added(true);
        // A weight with temperature may come before any live weight.
        scale.warm(70.0, 21.0);
        scale.lock(70.2, 21.0);
        // A locked weight that moves is posted unstable, and the stable reading carries the newer
        // 70.6.
        scale.lock(70.6, 21.0);
        SdkHost.waitUntil(() -> readings().size() == 4);
        assertEquals(List.of("70.0 21.0 false", "70.2 21.0 false", "70.6 21.0 false", "70.6 21.0 true"), readings());
    }

    @Test
    public void aScaleThatComputesItselfEndsTheWeighingWithoutLocalValues() {
        BroadcastScale scale = added(false);
        // After this, the worker computes no body values of its own for the weighing.
        scale.computesItself();
        scale.lock(68.5, 0);
        scale.end(500);
        scale.finish();
        SdkHost.waitUntil(() -> readings().size() == 2);
        assertEquals(List.of("68.5 0.0 false", "68.5 0.0 true"), readings());
        assertEquals(500, last().adc, 0);
        // adc is the 500 from end(), while body fat stays 0 because nothing is computed locally.
        assertEquals(0, last().bodyFatPercent, 0);
    }

    @Test
    public void aShortAdvertisementThrowsInTheWorker() {
        Packet packet = new Packet();
        // An eight-byte advertisement, too short for the worker's decoding.
        packet.data = new byte[]{(byte) 0xAC, 0x01, 0, 0, 0, 0, 0, 0};
        // onScanDevice reads past the end of the eight bytes and the IndexOutOfBoundsException
        // reaches the caller.
        assertThrows(IndexOutOfBoundsException.class, () -> new ScaleDevice3().onScanDevice(packet));
    }
}
