/*
 * Connects the plugin to the host app. It keeps the engine binding, and on activity attach stores
 * the activity and messenger in App's static fields and sets up both channels. The other lifecycle
 * callbacks do nothing.
 */
package plugin;

import h3.App;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * FlutterPlugin
 */
public class FlutterPluginBridge implements FlutterPlugin, ActivityAware {
    FlutterPluginBinding binding;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.binding = flutterPluginBinding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        App.activity = binding.getActivity();
        // The inline assignment stores App.messenger first, so AuxChannel gets the same messenger.
        // This relies on the binding saved in onAttachedToEngine.
        MainChannel.setup(App.messenger = this.binding.getBinaryMessenger(), this.binding.getApplicationContext());
        AuxChannel.setup(App.messenger, this.binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
