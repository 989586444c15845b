/*
 * Names a characteristic by its service and characteristic UUIDs, and whether to enable
 * notification.
 */
package request;

public class NotifyRequest extends BaseRequest {
    public String serviceUuid;
    public String characteristicUuid;
    public boolean enable;
}
