/*
 * The orientation arrives as one of four values: portrait up or down, landscape left or right.
 */
package camera;

import platform.ScreenOrientations;

/**
 * Handed in by the library's caller; told of each new screen orientation.
 */
public interface OrientationCallback {

    void sendOrientationChanged(ScreenOrientations.Orientation orientation);
}
