/*
 * Acts as both the Flutter engine and the Dart side for FlutterPluginBridge under Robolectric. One
 * BinaryMessenger carries both directions: Dart handlers on main_channel and aux_channel print the
 * events the plugin sends, and invokeMethod delivers calls whose outcome is printed through a
 * Result. The plugin is attached to the engine, then to the activity, before any call. The calls
 * use slots 0 and 1 on main_channel and slot 0 on aux_channel, then a reset and the same slots
 * again, so the printout shows how each answer depends on earlier calls.
 */
package plugin;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Plays the host for FlutterPluginBridge: attaches it to an engine and an activity, then plays the
 * Dart side: calls with slot numbers, a reset and a refused slot number, printing answers and events.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginBridgeExample {
    @Test
    public void run() {
        BinaryMessenger messenger = new BinaryMessenger();
        // The handlers are in place before the plugin attaches, so events it sends at any later
        // point are printed.
        for (String channel : new String[] {"main_channel", "aux_channel"}) {
            messenger.setDartHandler(channel, call ->
                    System.out.println(channel + " event " + call.method + " " + call.arguments));
        }
        FlutterPluginBridge plugin = new FlutterPluginBridge();
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity binding is a lambda, so every activity lookup returns this one activity.
        plugin.onAttachedToActivity(() -> activity);

        call(messenger, "main_channel", "use", 0);
        call(messenger, "main_channel", "use", 1);
        call(messenger, "main_channel", "use", 0);
        call(messenger, "aux_channel", "use", 0);
        // reset is sent with slotNo null, and the map still holds the key.
        call(messenger, "main_channel", "reset", null);
        call(messenger, "main_channel", "use", 1);
        call(messenger, "main_channel", "use", 0);
    }

    /**
     * Each call gets its own Result, which prefixes the answer with the channel, method and slot
     * so every reply can be matched to its call.
     */
    static void call(BinaryMessenger messenger, String channel, String method, Integer slotNo) {
        String what = channel + " " + method + "(slotNo=" + slotNo + ")";
        // Arguments always travel as a one-entry map keyed slotNo, even when the value is null.
        messenger.invokeMethod(channel, method, Collections.singletonMap("slotNo", slotNo), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(what + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(what + " -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(what + " -> not implemented");
            }
        });
    }
}
