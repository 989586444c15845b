/*
 * Attaches the bridge plugin to an in-memory messenger and an activity, sends use and reset calls
 * on main_channel, and checks one log that holds both what the plugin forwards to Dart and each
 * call's answer, in order.
 */
package plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlutterPluginBridgeTest {
    /**
     * Both the Dart handler and the result callbacks append here, so the assertion also fixes how
     * forwards and answers interleave.
     */
    final List<String> seen = new ArrayList<>();
    final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void slotsAnswerSendEventsResetAndRefuseAGap() {
        messenger.setDartHandler("main_channel", call -> seen.add(call.method + " " + call.arguments));
        FlutterPluginBridge plugin = new FlutterPluginBridge();
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);

        call("use", 0);
        call("use", 1);
        call("use", 3);
        call("reset", null);
        call("use", 1);
        // Slots 0 and 1 are forwarded and answered with their number; slot 3 would skip 2, so it
        // is refused without being forwarded; reset is forwarded once for each used slot and
        // answers 0; the later use 1 is refused too.
        assertEquals(List.of("use {slotNo=0}", "answer 0", "use {slotNo=1}", "answer 1", "error",
                "reset {slotNo=0}", "reset {slotNo=1}", "answer 0", "error"), seen);
    }

    void call(String method, Integer slotNo) {
        // singletonMap accepts the null slot that reset sends, which Map.of would reject with an
        // exception.
        messenger.invokeMethod("main_channel", method, Collections.singletonMap("slotNo", slotNo), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                seen.add("answer " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                seen.add(errorCode);
            }

            @Override
            public void notImplemented() {
                seen.add("not implemented");
            }
        });
    }
}
