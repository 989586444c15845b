/*
 * Names the characteristic to read by its service and characteristic UUIDs.
 */
package request;

public class ReadRequest extends BaseRequest {
    public String serviceUuid;
    public String characteristicUuid;
}
