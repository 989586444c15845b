/*
 * setup opens a second MainChannel handler, with its own registry, on the channel named
 * aux_channel.
 */
package plugin;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The second channel with slots, over the same messenger, with slots of its own.
 */
public class AuxChannel {
    public static void setup(BinaryMessenger messenger, Context context) {
        MainChannel.open(messenger, "aux_channel");
    }
}
