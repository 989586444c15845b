/*
 * Follows an activity's screen orientation and turns it into camera rotation angles. start
 * registers a receiver for configuration-change broadcasts and runs it once at once; each run
 * detects the orientation from the display rotation and configuration, calls the callback when it
 * differs from the stored one, then stores it. The rotation methods map a given orientation, or a
 * freshly detected one when none is given or stored, to degrees offset by baseAngle and adjusted
 * for flipped. stop unregisters the receiver so start can be called again.
 */
package camera.orientation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import platform.ScreenOrientations;

import camera.OrientationCallback;

public class OrientationTracker {

    /**
     * One shared filter for the configuration-change action, used when any tracker registers its
     * receiver.
     */
    private static final IntentFilter configChangeFilter =
            new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");

    private final Activity activity;
    private final OrientationCallback callback;
    private final boolean flipped;
    /**
     * Angle added to every result of the rotation methods; CameraOrientationWorker passes the
     * sensor orientation.
     */
    private final int baseAngle;
    private ScreenOrientations.Orientation currentOrientation;
    private BroadcastReceiver receiver;

    private OrientationTracker(Activity activity, OrientationCallback callback,
                               boolean flipped, int baseAngle) {
        this.activity = activity;
        this.callback = callback;
        this.flipped = flipped;
        this.baseAngle = baseAngle;
    }

    public static OrientationTracker create(Activity activity,
                                            OrientationCallback callback,
                                            boolean flipped,
                                            int baseAngle) {
        return new OrientationTracker(activity, callback, flipped, baseAngle);
    }

    static void notifyIfChanged(ScreenOrientations.Orientation current,
                                ScreenOrientations.Orientation previous,
                                OrientationCallback callback) {
        // A null previous counts as a change, so the first update notifies; current must be
        // non-null, which detectOrientation ensures because each of its branches returns a value.
        if (!current.equals(previous)) {
            callback.sendOrientationChanged(current);
        }
    }

    Display getDisplay() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public ScreenOrientations.Orientation getCurrentOrientation() {
        return currentOrientation;
    }

    public int getRotationDegrees() {
        return getRotationFor(currentOrientation);
    }

    /**
     * Falls back to a live detectOrientation when orientation is null, for example before start
     * has run. Example: PORTRAIT_UP with baseAngle 90 gives (90 + 90 + 270) % 360 = 90;
     * LANDSCAPE_LEFT unflipped with baseAngle 0 gives 270.
     */
    public int getRotationFor(ScreenOrientations.Orientation orientation) {
        ScreenOrientations.Orientation o = orientation == null ? detectOrientation() : orientation;
        int rotationDegrees = 0;
        switch (o) {
            case PORTRAIT_UP:
                rotationDegrees = 90;
                break;
            case PORTRAIT_DOWN:
                rotationDegrees = 270;
                break;
            case LANDSCAPE_RIGHT:
                rotationDegrees = flipped ? 0 : 180;
                break;
            case LANDSCAPE_LEFT:
                rotationDegrees = flipped ? 180 : 0;
                break;
        }
        // Adding 270 is a -90 offset that keeps the sum non-negative for baseAngle >= 0, so the
        // result lies in 0..359; a negative sum would stay negative under Java's %.
        return (rotationDegrees + this.baseAngle + 270) % 360;
    }

    /**
     * Combines the configuration's portrait or landscape value with the display rotation:
     * ROTATION_0 and ROTATION_90 give PORTRAIT_UP or LANDSCAPE_LEFT, other rotations give
     * PORTRAIT_DOWN or LANDSCAPE_RIGHT, and any other configuration value gives PORTRAIT_UP.
     * Example: landscape with ROTATION_270 gives LANDSCAPE_RIGHT.
     */
    ScreenOrientations.Orientation detectOrientation() {
        int rotation = getDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                    switch (rotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_90:
                            return ScreenOrientations.Orientation.PORTRAIT_UP;
                        default:
                            return ScreenOrientations.Orientation.PORTRAIT_DOWN;
                    }
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        return ScreenOrientations.Orientation.LANDSCAPE_LEFT;
                    default:
                        return ScreenOrientations.Orientation.LANDSCAPE_RIGHT;
                }
            default:
                return ScreenOrientations.Orientation.PORTRAIT_UP;
        }
    }

    public int getInverseRotationDegrees() {
        return getInverseRotationFor(currentOrientation);
    }

    public int getInverseRotationFor(ScreenOrientations.Orientation orientation) {
        ScreenOrientations.Orientation o = orientation == null ? detectOrientation() : orientation;
        int rotationDegrees = 0;

        switch (o) {
            case PORTRAIT_DOWN:
                rotationDegrees = 180;
                break;
            case PORTRAIT_UP:
                break;
            case LANDSCAPE_RIGHT:
                rotationDegrees = 90;
                break;
            case LANDSCAPE_LEFT:
                rotationDegrees = 270;
                break;
        }
        // Flipping reverses the direction, and the +360 below keeps the sum non-negative: flipped
        // LANDSCAPE_LEFT (-270) with baseAngle 0 gives (-270 + 0 + 360) % 360 = 90.
        if (flipped) {
            rotationDegrees = rotationDegrees * -1;
        }
        return (rotationDegrees + this.baseAngle + 360) % 360;
    }

    /**
     * The callback runs before currentOrientation is overwritten, so during the callback
     * getCurrentOrientation still returns the previous value.
     */
    void update() {
        ScreenOrientations.Orientation newOrientation = this.detectOrientation();
        notifyIfChanged(newOrientation, currentOrientation, callback);
        currentOrientation = newOrientation;
    }

    public void start() {
        // A second start while already registered does nothing.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };
        activity.registerReceiver(receiver, configChangeFilter);
        // Runs one update at once with a null intent, so currentOrientation is set and the
        // callback fires before any broadcast arrives.
        receiver.onReceive(activity, null);
    }

    public void stop() {
        if (receiver == null) {
            return;
        }
        activity.unregisterReceiver(receiver);
        // Clearing the field lets a later start register a new receiver.
        receiver = null;
    }

}
