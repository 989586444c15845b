/*
 * Serves a Flutter method channel by slots: open pairs a fresh handler and registry with a named
 * channel, and each call either goes to the registry as a reset or goes to the registry's slot for
 * it.
 */
package plugin;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * A method channel with slots: a call goes to the slot named by its "slotNo", which is created on
 * first use; "reset" goes to resetSlots.
 */
public class MainChannel implements MethodChannel.MethodCallHandler {
    /**
     * Each handler has its own registry, so the main and aux channels keep separate slots.
     */
    final SlotRegistry registry = new SlotRegistry();

    public static void setup(BinaryMessenger messenger, Context context) {
        open(messenger, "main_channel");
    }

    static void open(BinaryMessenger messenger, String name) {
        MainChannel handler = new MainChannel();
        MethodChannel channel = new MethodChannel(messenger, name);
        handler.registry.setChannel(channel);
        channel.setMethodCallHandler(handler);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("reset")) {
            registry.resetSlots(call, result);
            return;
        }
        Slot slot = registry.getSlot(call);
        if (slot == null) {
            // The new slot is stored before it handles the call, so later calls that the registry
            // maps to it reuse it.
            slot = new Slot(registry);
            registry.setSlot(call, slot);
        }
        slot.handleCall(call, result);
    }
}
