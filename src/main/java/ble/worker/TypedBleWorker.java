/*
 * BleWorker variant whose writeData publishes the write request without logging the payload, and
 * which adds writeDataWithOption to set the request's option field before publishing.
 */
package ble.worker;

import publish.BleRequestEvent;

import request.WriteRequest;

public class TypedBleWorker extends BleWorker {

    @Override
    public void writeData(byte[] data, String serviceUuid, String characteristicUuid,
                          WriteRequest.WriteType type) {
        WriteRequest req = new WriteRequest();
        req.serviceUuid = serviceUuid;
        req.characteristicUuid = characteristicUuid;
        req.data = data;
        req.writeType = type;
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeWriteValue, req);
    }

    /**
     * Same as writeData but also sets option, which is passed through unchanged.
     */
    public void writeDataWithOption(byte[] data, String serviceUuid, String charUuid,
                                    WriteRequest.WriteType type, int option) {
        WriteRequest req = new WriteRequest();
        req.serviceUuid = serviceUuid;
        req.characteristicUuid = charUuid;
        req.data = data;
        req.writeType = type;
        req.option = option;
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeWriteValue, req);
    }
}
