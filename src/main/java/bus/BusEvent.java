package bus;

/**
 * Base of every event carried by EventBus. Each event class holds its own type and payload;
 * listeners subscribe by event class.
 */
public abstract class BusEvent {
}
