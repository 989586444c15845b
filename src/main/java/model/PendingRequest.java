package model;

/**
 * A device request the centre holds until it can be served.
 */
public class PendingRequest {
}
