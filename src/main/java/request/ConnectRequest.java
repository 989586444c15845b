/*
 * mac is stored as a plain string, and nothing here checks its format.
 */
package request;

/**
 * Search or stop-search request for one device, given by its MAC.
 */
public class ConnectRequest extends BaseRequest {
    public String mac;
}
