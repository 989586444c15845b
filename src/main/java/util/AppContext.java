/*
 * A lazily created singleton for shared SDK state: init fills it and other classes read it back,
 * and CacheStore, for example, reaches the preferences through its context.
 */
package util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide SDK state set by the facade's init: the application context, the options and the
 * service UUIDs that mark the SDK's devices in a scan.
 */
public class AppContext {

    private static AppContext instance;

    private Context context;
    private List<String> serviceUuids = new ArrayList<>();
    public Object option;
    /** Read by the workers before realtime calculations; the SDK is enabled unless set false. */
    public boolean enabled = true;

    private AppContext() {
    }

    /**
     * synchronized, so two threads that call this first at the same time still get one instance.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Until this is set, getContext returns null and every CacheStore call fails.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public List<String> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show through
     * getServiceUuids.
     */
    public void setServiceUuids(List<String> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }
}
