/*
 * Task that creates and starts an OrientationTracker for a camera when constructed. It uses the
 * config's sensor orientation as the tracker's base angle and mirrors for a front lens. It also
 * holds a last-orientation value that callers set and clear themselves.
 */
package camera.orientation;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import platform.ScreenOrientations;

import camera.OrientationCallback;
import camera.WorkerConfig;

import task.BaseTask;

public class CameraOrientationWorker extends BaseTask<Integer> {

    private final OrientationTracker tracker;
    private Integer sensorOrientation = 0;
    private ScreenOrientations.Orientation lastOrientation;

    public CameraOrientationWorker(WorkerConfig config,
                                   Activity activity,
                                   OrientationCallback callback) {
        super(config);
        setSensorOrientation(config.getSensorOrientation());
        final boolean mirrored = config.getLensFacing() == CameraCharacteristics.LENS_FACING_FRONT;
        // sensorOrientation is unboxed to int here, so the config must supply a non-null value;
        // later setSensorOrientation calls do not reach the tracker, which keeps this angle.
        tracker = OrientationTracker.create(activity, callback, mirrored, sensorOrientation);
        tracker.start();
    }

    @Override
    public void configureRequest(CaptureRequest.Builder builder) {
        // Not implemented
    }

    public OrientationTracker getOrientationTracker() {
        return tracker;
    }

    /**
     * Changed only through setLastOrientation and clearOrientation; the tracker never writes it.
     */
    public ScreenOrientations.Orientation getLastOrientation() {
        return lastOrientation;
    }

    public void setLastOrientation(ScreenOrientations.Orientation lastOrientation) {
        this.lastOrientation = lastOrientation;
    }

    public void setSensorOrientation(Integer sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public void clearOrientation() {
        this.lastOrientation = null;
    }
}
