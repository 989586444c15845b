/*
 * Tests CameraOrientationWorker and OrientationTracker under Robolectric. turn() changes the
 * configuration qualifiers and display rotation, broadcasts a configuration change and drains the
 * main looper so receivers run before the assertions. config() supplies lens facing and sensor
 * orientation, and the callback records every reported orientation in seen, so tests check both
 * the degrees and which reports were made.
 */
package camera.orientation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.Surface;

import camera.OrientationCallback;
import camera.WorkerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.ScreenOrientations.Orientation;

@RunWith(RobolectricTestRunner.class)
public class CameraOrientationWorkerTest {

    private Activity activity;
    private final List<Orientation> seen = new ArrayList<>();
    private final OrientationCallback callback = seen::add;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static WorkerConfig config(int lensFacing, int sensorOrientation) {
        return new WorkerConfig() {
            @Override
            public Integer getSensorOrientation() {
                return sensorOrientation;
            }

            @Override
            public int getLensFacing() {
                return lensFacing;
            }
        };
    }

    private void turn(String qualifiers, int rotation) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Runs the queued broadcast so any registered receiver has acted before the test reads
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workerReportsEachOrientationOnceWithItsDegrees() {
        // Building the worker already reports the current orientation, so seen holds one entry
        // right away.
        CameraOrientationWorker worker = new CameraOrientationWorker(
                config(CameraCharacteristics.LENS_FACING_FRONT, 90), activity, callback);
        OrientationTracker tracker = worker.getOrientationTracker();
        assertEquals(Arrays.asList(Orientation.PORTRAIT_UP), seen);
        // Front lens with sensor 90 in portrait up gives 90 both ways.
        assertEquals(90, tracker.getRotationDegrees());
        assertEquals(90, tracker.getInverseRotationDegrees());

        turn("+land", Surface.ROTATION_90);
        assertEquals(Arrays.asList(Orientation.PORTRAIT_UP, Orientation.LANDSCAPE_LEFT), seen);
        assertEquals(Orientation.LANDSCAPE_LEFT, tracker.getCurrentOrientation());
        // Landscape left on the front lens gives 180.
        assertEquals(180, tracker.getRotationDegrees());
        assertEquals(180, tracker.getInverseRotationDegrees());
    }

    @Test
    public void degreesPerOrientationSwapLandscapeForFrontLens() {
        OrientationTracker back = OrientationTracker.create(activity, callback, false, 90);
        OrientationTracker front = OrientationTracker.create(activity, callback, true, 90);
        Orientation[] orientations = {Orientation.PORTRAIT_UP, Orientation.PORTRAIT_DOWN,
                Orientation.LANDSCAPE_LEFT, Orientation.LANDSCAPE_RIGHT};
        // Portrait values match for both lenses; landscape left and right swap between 0 and 180
        // from back to front.
        int[] backRotation = {90, 270, 0, 180};
        int[] backInverse = {90, 270, 0, 180};
        int[] frontRotation = {90, 270, 180, 0};
        int[] frontInverse = {90, 270, 180, 0};
        for (int i = 0; i < orientations.length; i++) {
            assertEquals(orientations[i].name(), backRotation[i], back.getRotationFor(orientations[i]));
            assertEquals(orientations[i].name(), backInverse[i], back.getInverseRotationFor(orientations[i]));
            assertEquals(orientations[i].name(), frontRotation[i], front.getRotationFor(orientations[i]));
            assertEquals(orientations[i].name(), frontInverse[i], front.getInverseRotationFor(orientations[i]));
        }
        // Sensor orientation 0 moves the results a quarter and keeps them non-negative.
        OrientationTracker front0 = OrientationTracker.create(activity, callback, true, 0);
        assertEquals(0, front0.getRotationFor(Orientation.PORTRAIT_UP));
        assertEquals(90, front0.getInverseRotationFor(Orientation.LANDSCAPE_LEFT));
        // Before start there is no current orientation; the screen is read live.
        turn("+land", Surface.ROTATION_270);
        // The back tracker was never started: landscape with rotation 270 is read as landscape
        // right, 180, and nothing is reported.
        assertEquals(180, back.getRotationDegrees());
        assertEquals(180, back.getInverseRotationDegrees());
        assertEquals(Arrays.asList(), seen);
    }

    @Test
    public void screenConfigurationAndRotationGiveEachOrientation() {
        // Orientation comes from both the portrait or landscape configuration and the display
        // rotation.
        OrientationTracker tracker = OrientationTracker.create(activity, callback, false, 0);
        turn("+port", Surface.ROTATION_90);
        assertEquals(Orientation.PORTRAIT_UP, tracker.detectOrientation());
        turn("+port", Surface.ROTATION_180);
        assertEquals(Orientation.PORTRAIT_DOWN, tracker.detectOrientation());
        turn("+land", Surface.ROTATION_0);
        assertEquals(Orientation.LANDSCAPE_LEFT, tracker.detectOrientation());
        turn("+land", Surface.ROTATION_270);
        assertEquals(Orientation.LANDSCAPE_RIGHT, tracker.detectOrientation());
    }

    @Test
    public void unchangedOrientationIsNotReportedAgain() {
        OrientationTracker tracker = OrientationTracker.create(activity, callback, false, 90);
        tracker.start();
        // Start reported portrait up; portrait at 90 is unchanged, and both landscape turns give
        // landscape left, so only one more report follows.
        turn("+port", Surface.ROTATION_90);
        turn("+land", Surface.ROTATION_0);
        turn("+land", Surface.ROTATION_90);
        assertEquals(Arrays.asList(Orientation.PORTRAIT_UP, Orientation.LANDSCAPE_LEFT), seen);
    }

    @Test
    public void stopUnregistersAndStartRegistersAgain() {
        OrientationTracker tracker = OrientationTracker.create(activity, callback, false, 90);
        // Starting twice leaves one receiver, and stopping twice leaves none.
        tracker.start();
        tracker.start();
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        tracker.stop();
        tracker.stop();
        assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        turn("+land", Surface.ROTATION_0);
        // While stopped, configuration changes are not tracked, so the old orientation remains.
        assertEquals(Orientation.PORTRAIT_UP, tracker.getCurrentOrientation());

        tracker.start();
        // Starting again reads the screen at once and reports landscape left.
        assertEquals(Orientation.LANDSCAPE_LEFT, tracker.getCurrentOrientation());
        turn("+port", Surface.ROTATION_180);
        assertEquals(Arrays.asList(Orientation.PORTRAIT_UP, Orientation.LANDSCAPE_LEFT,
                Orientation.PORTRAIT_DOWN), seen);
    }
}
