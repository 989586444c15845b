/*
 * Exercises ScaleDevice4 through the SDK facade with a FatScale device; each test starts the host,
 * adds the scale and waits for its three setup writes before driving it. One test posts a
 * scale-unit setting and expects a fourth write plus a success answer tagged with the request id.
 * The other sends a temperature weight first and expects it as a live, unstabilized measurement.
 */
package app.scale;

import static manager.SdkHost.postFromSdkThread;
import static manager.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import bus.EventBus;
import devices.FatScale;
import manager.SdkHost;
import manager.SdkTestBase;
import setting.SettingPublish;
import setting.SettingRequest;
import types.WeightUnit;
import user.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScaleDevice4 with a stand-in fat scale, added through the SDK facade. */
@RunWith(RobolectricTestRunner.class)
public class ScaleDevice4Test extends SdkTestBase {
    static final String MAC = "C0:00:00:00:00:02";

    @Test
    public void aUnitSettingIsAnsweredWithItsOwnIdAndTheSetupWritesWithNone() {
        List<String> answers = new CopyOnWriteArrayList<>();
        EventBus.register(SettingRequest.class, e -> answers.add(((SettingRequest) e).requestId + " " + ((SettingRequest) e).code));
        start(SdkHost.phone(true, true), new UserInfo());
        FatScale scale = new FatScale(MAC);
        // Setup counts as done after three writes, so the unit write expected later is the fourth,
        // at index 3.
        add(scale.device, (d, code) -> { }, () -> scale.setup().size() == 3);

        postFromSdkThread(setting(7, MAC, SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit, WeightUnit.ICWeightUnitLb));
        // The write and the answer arrive separately, so both are awaited; the answer list is then
        // compared whole, so exactly one answer must exist.
        SdkHost.waitUntil(() -> scale.setup().size() == 4 && !answers.isEmpty());
        SdkHost.idle();
        // Lb goes out as unit 1 inside a package_type 4 write.
        assertEquals(Map.of("package_type", 4, "device_type", 2, "unit", 1), scale.setup().get(3));
        assertEquals(List.of("7 ICSettingCallBackCodeSuccess"), answers);
    }

    @Test
    public void aTemperatureWeightBeforeAnyOtherIsPostedLive() {
        start(SdkHost.phone(true, true), new UserInfo());
        FatScale scale = new FatScale(MAC);
        add(scale.device, (d, code) -> { }, () -> scale.setup().size() == 3);
        // No other weight has come before this one, yet it is still posted, live and carrying its
        // temperature.
        scale.warm(70.5, 21.5);
        SdkHost.waitUntil(() -> measures().size() == 1);
        assertFalse(measures().get(0).isStabilized);
        assertEquals(70.5, measures().get(0).weightKg, 1e-9);
        assertEquals(21.5, measures().get(0).temperature, 1e-9);
    }
}
