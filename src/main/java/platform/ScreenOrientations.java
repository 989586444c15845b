/*
 * Uninstantiable holder of a four-value enum: portrait up or down, landscape left or right.
 */
package platform;

/**
 * The screen orientations that the camera's orientation tracking tells apart.
 */
public final class ScreenOrientations {

    public enum Orientation {
        PORTRAIT_UP,
        PORTRAIT_DOWN,
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT
    }

    private ScreenOrientations() {
    }
}
