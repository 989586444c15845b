/*
 * Bus event from the facade to the device centre: the type picks add or delete for normal or OTA
 * devices, and the event carries one device plus the request with the device list and callbacks.
 */
package deviceevent;

import bus.BusEvent;
import devicerequest.DeviceOperationRequest;
import model.ClientContext;

/**
 * The facade's request to the device centre to add or remove devices, normal or OTA.
 */
public class DevicePublishEvent extends BusEvent {

    public enum PublishEventType {
        ICWPublishEventTypeAddDevices,
        ICWPublishEventTypeDeleteDevices,
        ICWPublishEventTypeAddOTADevices,
        ICWPublishEventTypeDeleteOTADevices,
    }

    public PublishEventType eventType;
    public ClientContext device;
    public DeviceOperationRequest data;

    /**
     * Stores all three arguments as given, with no checks.
     */
    public static DevicePublishEvent create(PublishEventType eventType, ClientContext device, DeviceOperationRequest data) {
        DevicePublishEvent event = new DevicePublishEvent();
        event.eventType = eventType;
        event.device = device;
        event.data = data;
        return event;
    }
}
