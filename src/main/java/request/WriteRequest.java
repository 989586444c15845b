/*
 * Names a characteristic, the bytes to put there and the write type, which stays null unless set;
 * option defaults to 0.
 */
package request;

public class WriteRequest extends BaseRequest {

    public enum WriteType {
        ICBlePWriteDataTypeWriteWithResponse,
        ICBlePWriteDataTypeWriteWithoutResponse,
    }

    public String serviceUuid;
    public String characteristicUuid;
    public byte[] data;
    public WriteType writeType;
    /** Milliseconds BleHandler waits before handing the write to the stack. */
    public int option;
}
