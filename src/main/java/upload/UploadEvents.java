/*
 * A bus event built by create: type says what happened, device and macAddress name the device,
 * data holds the payload and exception any failure.
 */
package upload;

import bus.BusEvent;
import model.ClientContext;

/**
 * What a worker or the device centre reports for one device: connection, measurement data,
 * device info, add/remove results, and the worker's end or reconnect request.
 */
public class UploadEvents extends BusEvent {

    public enum UploadEventType {
        ICWUploadEventTypeConnected,
        ICWUploadEventTypeDisConnected,
        ICWUploadEventTypeUploadData,
        ICWUploadEventTypeUploadDataEx,
        ICWUploadEventTypeUploadHistoryData,
        ICWUploadEventTypeUploadDeviceInfo,
        ICWUploadEventTypeDeviceOperate,
        ICWUploadEventTypeWorkerOver,
        ICWUploadEventTypeReConnect,
    }

    public UploadEventType type;
    public ClientContext device;
    public String macAddress;
    public Object data;
    public Exception exception;

    /**
     * Stores each argument unchanged and checks none, so any field may be null; device and
     * macAddress are set independently and nothing makes them agree.
     */
    public static UploadEvents create(UploadEventType type, ClientContext device, String macAddress, Object data, Exception exception) {
        UploadEvents event = new UploadEvents();
        event.type = type;
        event.device = device;
        event.macAddress = macAddress;
        event.data = data;
        event.exception = exception;
        return event;
    }
}
