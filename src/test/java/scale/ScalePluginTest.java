/*
 * Runs the scale plugin end to end against a simulated fat scale. Method calls go in on
 * flutter_beefit_scale, and scan and measurement events come back on two event channels. Results
 * and events are collected in lists whose order the assertions compare. Each test attaches the
 * plugin and starts listening before it calls anything. Because the SDK reports through later
 * callbacks and log lines, the steps are paced with waitUntil on log text or device state rather
 * than on the call results.
 */
package scale;

import static manager.SdkHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import devices.FatScale;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import manager.SdkHost;
import model.ClientContext;
import model.MeasureData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScalePluginTest {
    static final String MAC = "02:11:22:33:44:55";
    final BinaryMessenger messenger = new BinaryMessenger();
    final List<String> scans = new ArrayList<>();
    final List<String> measurements = new ArrayList<>();
    final List<Object> answers = new ArrayList<>();
    final ScalePlugin plugin = new ScalePlugin();

    @Before
    public void attach() throws Exception {
        SdkHost.newProcess();
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        listen("scan_event_channel", scans);
        listen("measurement_event_channel", measurements);
    }

    @Test
    public void scansAndMeasuresAFatScaleUnstableThenStableWithoutRepeats() throws Exception {
        SdkHost.phone(true, true);
        FatScale scale = new FatScale(MAC);

        // The scale's first setup package echoes these values: age 30 and height 175 as given, and
        // "female" arrives as sex 2.
        call("init", Map.of("age", 30, "weight", 70000.0, "height", 175, "gender", "female"));
        waitUntil(() -> logged("SDK init result:true"));
        call("startScan", null);
        // The app sees the scale only when it advertises into a running scan; advertise returns
        // how many scans got it.
        waitUntil(() -> scale.device.advertise() > 0);
        waitUntil(() -> scans.contains(MAC));
        call("startMeasurement", Map.of("mac", MAC));
        // The scale expects three setup packages on connect; the first, package_type 2, carries
        // the user.
        waitUntil(() -> scale.setup().size() == 3);
        assertEquals(Map.of("package_type", 2, "device_type", 2, "sex", 2, "age", 30, "height", 175, "user_index", 1),
                scale.setup().get(0));
        // Per the expected list below, the repeated 70.1 is reported once and 70.4 twice as
        // unstable, followed by one stable event carrying the 500-ohm impedance.
        scale.measure(new double[]{70.1, 70.1, 70.4}, 500);
        waitUntil(() -> measurements.size() == 5);
        call("stopMeasurement", null);
        // Stopping counts as done only once the SDK logs the removal and the link is down; only
        // then is the scan stopped.
        waitUntil(() -> logged("delete device state : ICRemoveDeviceCallBackCodeSuccess") && !scale.device.isConnected());
        call("stopScan", null);

        assertEquals(List.of("OK", "OK", "OK", "OK", "OK"), answers);
        assertEquals(List.of("start_scan", MAC, "done_scan"), scans);
        assertEquals(List.of("start_measurement", "{\"isStabalized\":false,\"weight\":70.1}",
                "{\"isStabalized\":false,\"weight\":70.4}", "{\"isStabalized\":false,\"weight\":70.4}"),
                measurements.subList(0, 4));
        JSONObject stable = new JSONObject(measurements.get(4));
        assertTrue(stable.getBoolean("isStabalized"));
        assertEquals(70.4, stable.getDouble("weight"), 0);
        assertEquals(500, stable.getDouble("imp"), 0);
        // 70.4 kg at 1.75 m gives 70.4 / 3.0625 ≈ 22.99, so an exact 23.0 means the BMI is
        // rounded, not truncated to 22.9.
        assertEquals(23.0, stable.getDouble("bmi"), 0);
        assertTrue(stable.getDouble("bodyFatPercent") > 20 && stable.getDouble("bodyFatPercent") < 40);
        assertEquals("done_measurement", measurements.get(5));
    }

    @Test
    public void stableWeightWithoutImpedanceEmitsNothing() {
        MeasureData data = new MeasureData();
        data.isStabilized = true;
        data.weightKg = 70.4;
        // Calls the SDK callback directly with a fresh ClientContext, skipping scanning and
        // connecting.
        plugin.onReceiveMeasureData(new ClientContext(), data);
        assertEquals(List.of(), measurements);
    }

    @Test
    public void badMacIsRefused() {
        call("startMeasurement", Map.of("mac", "00:11:22"));
        // The call itself answers "OK" at once; the refusal appears only later in the log, so the
        // test waits for any add-device line before checking which one it is.
        waitUntil(() -> logged("add device state : "));
        assertTrue(logged("add device state : ICAddDeviceCallBackCodeFailedAndDeviceParamError"));
        assertEquals(List.of("start_measurement"), measurements);
        assertEquals(List.of("OK"), answers);
    }

    void listen(String channel, List<String> into) {
        messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                into.add((String) event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                into.add("error " + errorCode);
            }
        });
    }

    void call(String method, Object arguments) {
        messenger.invokeMethod("flutter_beefit_scale", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        });
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("SAMPLEFIT_SCALE_DEBUG").stream().anyMatch(item -> item.msg.contains(text));
    }
}
