/*
 * A bus event built by create: type says which Bluetooth step produced it, data carries that
 * step's result and exception its failure.
 */
package upload;

import bus.BusEvent;

/**
 * A result or error from BleHandler for one device (macAddress, the identifier BleHandler keeps it
 * under) or for all (state changes).
 */
public class BleUploadEvent extends BusEvent {

    public enum UploadEventType {
        ICBleUploadEventTypeStateChanged,
        ICBleUploadEventTypeSearch,
        ICBleUploadEventTypeScanDevice,
        ICBleUploadEventTypeConnectChanged,
        ICBleUploadEventTypeDiscoverService,
        ICBleUploadEventTypeDiscoverCharacteristic,
        ICBleUploadEventTypeSetNotify,
        ICBleUploadEventTypeReadData,
        ICBleUploadEventTypeWriteData,
        ICBleUploadEventTypeReadRSSI,
    }

    public UploadEventType type;
    public String macAddress;
    public Object data;
    public Exception exception;

    /**
     * Copies the arguments as given and checks none of them, so any field may be null.
     */
    public static BleUploadEvent create(UploadEventType type, String macAddress, Object data, Exception exception) {
        BleUploadEvent event = new BleUploadEvent();
        event.type = type;
        event.macAddress = macAddress;
        event.data = data;
        event.exception = exception;
        return event;
    }
}
