/*
 * Holds one signal strength as a boxed Integer, so it may be null.
 */
package data;

public class RssiData {
    public Integer rssi;
}
