// Stand-in for the Flutter embedding: the host's activity as handed to an ActivityAware plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also offers listener registration, which this stub lacks.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
