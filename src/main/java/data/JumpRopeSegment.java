/*
 * Both fields are plain ints and default to zero until filled.
 */
package data;

/**
 * One unbroken run of a jump rope session: its jump count and its time.
 */
public class JumpRopeSegment {
    public int count;
    public int time;
}
