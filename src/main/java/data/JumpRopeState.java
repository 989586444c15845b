/*
 * Mutable figures of a jump rope session; clone gives a field-by-field copy.
 */
package data;

import java.util.List;

import constant.SkipMode;

/**
 * The state of a jump rope session: mode, count, time and, once done, its segments.
 */
public class JumpRopeState implements Cloneable {
    public SkipMode mode;
    public int setting;
    public int time;
    public int count;
    public int jumpTime;
    public double distance;
    public double speed;
    public int average;
    public int fast;
    public boolean hasSegments;
    public List<JumpRopeSegment> segments;

    @Override
    public JumpRopeState clone() {
        try {
            // super.clone is shallow: the copy shares the segments list, so changes to its entries
            // or its size show in both objects.
            return (JumpRopeState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
