/*
 * Holds the context and the SDK options for DeviceManager.init as public fields.
 */
package api;

import android.content.Context;

/**
 * What DeviceManager.init needs: the application context and the SDK options.
 */
public class DeviceManagerConfig {
    public Context context;
    public Object option;
}
