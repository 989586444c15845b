package data;

/**
 * Data a device uploads that is neither a reading nor a unit change.
 */
public class DeviceData {
}
