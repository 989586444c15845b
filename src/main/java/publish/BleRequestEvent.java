/*
 * Bus event to BleHandler: type names the Bluetooth operation and identifier names the device,
 * while request or data carries the details; each factory fills one of the two and leaves the
 * other null.
 */
package publish;

import bus.BusEvent;
import request.BaseRequest;

/**
 * A request to BleHandler for one device (identifier) or for none (scans): a BaseRequest, or raw
 * data for an advertisement.
 */
public class BleRequestEvent extends BusEvent {

    public enum PublishEventType {
        ICBlePublishEventTypeStartScan,
        ICBlePublishEventTypeStopScan,
        ICBlePublishEventTypeSearch,
        ICBlePublishEventTypeStopSearch,
        ICBlePublishEventTypeConnect,
        ICBlePublishEventTypeDisconnect,
        ICBlePublishEventTypeDiscoverService,
        ICBlePublishEventTypeDiscoverCharacteristic,
        ICBlePublishEventTypeReadValue,
        ICBlePublishEventTypeWriteValue,
        ICBlePublishEventTypeSetNotify,
        ICBlePublishEventTypeReadRSSI,
        ICBlePublishEventTypePostAdv,
    }

    /**
     * All four fields are public and mutable, and every listener receives the same object, so a
     * change one listener makes is seen by the later ones.
     */
    public PublishEventType type;
    public String identifier;
    public BaseRequest request;
    public Object data;

    /**
     * Used for typed requests such as ConnectRequest, ReadRequest, WriteRequest, NotifyRequest or
     * ScanRequest.
     */
    public static BleRequestEvent create(PublishEventType type, String identifier, BaseRequest request) {
        BleRequestEvent event = new BleRequestEvent();
        event.type = type;
        event.identifier = identifier;
        event.request = request;
        return event;
    }

    /**
     * Used for payloads that are not a BaseRequest; listeners must read data, not request, for
     * these events.
     */
    public static BleRequestEvent createWithData(PublishEventType type, String identifier, Object data) {
        BleRequestEvent event = new BleRequestEvent();
        event.type = type;
        event.identifier = identifier;
        event.data = data;
        return event;
    }
}
