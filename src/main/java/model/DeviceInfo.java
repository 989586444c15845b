/*
 * Seven strings, each null until set.
 */
package model;

/**
 * The device information service values of a device.
 */
public class DeviceInfo implements Cloneable {
    public String systemId;
    public String modelNumber;
    public String serialNumber;
    public String firmwareRevision;
    public String softwareRevision;
    public String hardwareRevision;
    public String manufacturer;

    @Override
    public DeviceInfo clone() {
        try {
            // Strings are immutable, so the shallow copy is independent; ScaleInfo inherits this
            // clone and gets its own class back.
            return (DeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
