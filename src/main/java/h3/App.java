/*
 * Process-wide static fields that are null until set, so readers check them first.
 */
package h3;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The activity and the messenger that FlutterPluginBridge stores when it is attached.
 */
public class App {
    public static Activity activity;
    public static BinaryMessenger messenger;
}
