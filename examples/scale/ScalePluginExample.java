/*
 * Acts as the Flutter host and the Dart side for ScalePlugin against a FatScale under Robolectric,
 * with Bluetooth LE present, coarse location granted and Bluetooth on. The run is a fixed script:
 * init with the user map, scan until the scale's MAC arrives as a scan event, start a measurement,
 * wait for the scale's three setup entries, measure, then stop, and finally make calls after
 * stopping, ending with a measurement for a short address. Progress is judged from the plugin's
 * log lines under its debug tag, which waitUntil also prints, and from the events the two channel
 * sinks collect.
 */
package scale;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import devices.DeviceStandIn;
import devices.FatScale;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Flutter host for the scale plugin over the stand-in fat scale: attaches the plugin,
 * listens on both event channels and plays the Dart side's calls, printing every answer, event and
 * line of the plugin's log. Readings and user come from system properties: weights (kg, comma
 * separated), impedance (ohms, 0 for none), age, weight (the user's, in grams as Dart sends it),
 * height (cm), gender.
 */
@RunWith(RobolectricTestRunner.class)
public class ScalePluginExample {
    /**
     * The address the FatScale is built with; the scan wait looks for it among the events.
     */
    static final String MAC = "02:11:22:33:44:55";
    final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Events from both channels in arrival order; only the scan wait reads it.
     */
    final List<Object> events = new ArrayList<>();
    /**
     * How many plugin log lines have already been printed; waitUntil advances it so each line
     * prints once.
     */
    int logged;

    @Test
    public void run() throws InterruptedException {
        double[] weights = Arrays.stream(System.getProperty("weights", "70.1,70.4").split(","))
                .mapToDouble(Double::parseDouble).toArray();
        double impedance = Double.parseDouble(System.getProperty("impedance", "500"));
        Map<String, Object> user = new HashMap<>();
        user.put("age", Integer.getInteger("age", 30));
        // Defaults to 70000, the user's weight in grams as the Dart side sends it.
        user.put("weight", Double.parseDouble(System.getProperty("weight", "70000")));
        user.put("height", Integer.getInteger("height", 175));
        user.put("gender", System.getProperty("gender", "male"));

        Application app = RuntimeEnvironment.getApplication();
        // The feature, the permission and the Bluetooth state are set before the plugin attaches.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceStandIn.setBluetoothOn(true);
        FatScale scale = new FatScale(MAC);

        // Attached before listen and call, so the channels reach its handlers.
        new ScalePlugin().onAttachedToEngine(new FlutterPluginBinding(app, messenger));
        listen("scan_event_channel");
        listen("measurement_event_channel");

        call("init", user);
        // Init counts as done once the log holds its result line, whatever that result is.
        waitUntil(() -> logged("SDK init result") > 0);
        call("startScan", null);
        waitUntil(() -> scale.device.advertise() > 0);
        waitUntil(() -> events.contains(MAC));
        // The measurement starts only after the MAC has come in as a scan event.
        call("startMeasurement", Map.of("mac", MAC));
        waitUntil(() -> scale.setup().size() == 3);
        System.out.println("scale got " + scale.setup() + "; measures " + Arrays.toString(weights) + " kg, " + impedance + " ohm");
        // The readings go in only after the scale has received its three setup entries.
        scale.measure(weights, impedance);
        waitUntil(() -> logged("body fat") > 0);
        call("stopMeasurement", null);
        // stopMeasurement counts as done once the log reports the device deletion.
        waitUntil(() -> logged("delete device state") > 0);
        call("stopScan", null);
        call("startWeighing", null);
        // A short address; the final wait needs a second add device state line, the first one
        // having come from the earlier measurement.
        call("startMeasurement", Map.of("mac", "00:11:22"));
        waitUntil(() -> logged("add device state") == 2);
    }

    void listen(String channel) {
        // Listens with null arguments; each success is printed and recorded.
        messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println(channel + " event " + event);
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(channel + " error " + errorCode + " " + errorMessage);
            }
        });
    }

    void call(String method, Object arguments) {
        // Every call goes to the plugin's one method channel, and the Result only prints, so run
        // never waits on an answer.
        messenger.invokeMethod("flutter_beefit_scale", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " " + arguments + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " " + arguments + " -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " " + arguments + " -> not implemented");
            }
        });
    }

    /** How many lines of the plugin's log hold the text. */
    static long logged(String text) {
        // Counts over the whole log, not only unprinted lines, so text logged earlier still
        // counts; the final wait for 2 relies on this.
        return ShadowLog.getLogsForTag("SAMPLEFIT_SCALE_DEBUG").stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Lets the SDK's thread and the main looper run until done holds (the SDK answers on both),
     * printing the plugin's new log lines.
     */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 15 seconds, then fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(10)) {
            // Idling runs what was posted to the main looper; the sleep between polls gives the
            // SDK's own thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("SAMPLEFIT_SCALE_DEBUG");
            // Prints only the lines past the last printed index.
            for (; logged < items.size(); logged++) {
                System.out.println("plugin log: " + items.get(logged).msg);
            }
            // done is checked after printing, so the line that satisfies it shows before the
            // return.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
