package request;

/**
 * Base of the requests that a BleRequestEvent carries to BleHandler.
 */
public class BaseRequest {
}
