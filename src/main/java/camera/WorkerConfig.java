package camera;

/**
 * Handed in by the library's caller; describes the camera a worker serves.
 */
public interface WorkerConfig {

    /** The sensor orientation in degrees, as CameraCharacteristics.SENSOR_ORIENTATION. */
    Integer getSensorOrientation();

    /** The lens facing, as CameraCharacteristics.LENS_FACING. */
    int getLensFacing();
}
