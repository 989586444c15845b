/*
 * Base for per-camera tasks: subclasses get the camera's WorkerConfig through the constructor and
 * write their settings into a CaptureRequest.Builder in configureRequest.
 */
package task;

import android.hardware.camera2.CaptureRequest;

import camera.WorkerConfig;

/**
 * A task that works for one camera, described by its config, and sets its part of a capture
 * request.
 */
public abstract class BaseTask<T> {

    protected final WorkerConfig config;

    protected BaseTask(WorkerConfig config) {
        this.config = config;
    }

    public abstract void configureRequest(CaptureRequest.Builder builder);
}
