/*
 * Drives CameraOrientationWorker under Robolectric the way a camera app would. A config reports a
 * front lens with sensor orientation 90, and the worker prints each orientation it passes to its
 * callback. The test turns the display through four rotations and, after each turn, reads the
 * tracker's current orientation and its rotation and inverse rotation degrees. The last turn comes
 * after tracker.stop(), so its printout shows what the tracker reports once it is stopped.
 */
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.Surface;

import camera.orientation.CameraOrientationWorker;
import camera.orientation.OrientationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the caller of the camera orientation library: builds a worker for an activity with a
 * front lens, turns the screen and prints each callback and the degrees.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraOrientationExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only sensor orientation and lens facing are overridden; any other WorkerConfig methods
        // keep their inherited behavior.
        WorkerConfig config = new WorkerConfig() {
            @Override
            public Integer getSensorOrientation() {
                return 90;
            }

            @Override
            public int getLensFacing() {
                return CameraCharacteristics.LENS_FACING_FRONT;
            }
        };
        CameraOrientationWorker worker = new CameraOrientationWorker(config, activity,
                orientation -> System.out.println("callback: " + orientation));
        // The prints read this tracker, which comes from the same worker that fires the callback.
        OrientationTracker tracker = worker.getOrientationTracker();
        print(tracker);

        turn(activity, "+land", Surface.ROTATION_90);
        print(tracker);
        turn(activity, "+land", Surface.ROTATION_270);
        print(tracker);
        turn(activity, "+port", Surface.ROTATION_180);
        print(tracker);
        turn(activity, "+port", Surface.ROTATION_0);
        print(tracker);
        tracker.stop();
        System.out.println("stopped");
        turn(activity, "+land", Surface.ROTATION_90);
        print(tracker);
    }

    /**
     * Sets the resource qualifiers and the display rotation, sends a configuration-changed
     * broadcast, then idles the main looper so that work posted to it runs before the next print
     * reads the tracker.
     */
    private static void turn(Activity activity, String qualifiers, int rotation) {
        // The Surface rotation constants run from 0 to 3, so multiplying by 90 prints degrees:
        // ROTATION_270 is 3 and prints as 270.
        System.out.println("turn to " + qualifiers + ", rotation " + rotation * 90);
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(OrientationTracker tracker) {
        System.out.println("  " + tracker.getCurrentOrientation()
                + ": rotation " + tracker.getRotationDegrees()
                + ", inverse " + tracker.getInverseRotationDegrees());
    }
}
