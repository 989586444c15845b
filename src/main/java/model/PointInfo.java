/*
 * x and y are boxed Integers, so they may stay null; time defaults to 0.
 */
package model;

/**
 * A balance point (x, y) reported by a scale.
 */
public class PointInfo {
    private long time;
    private Integer x;
    private Integer y;

    public void setTime(long time) {
        this.time = time;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
