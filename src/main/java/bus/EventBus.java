/*
 * Keeps one static, thread-safe map from event class to listener list; register and unregister
 * edit those lists, and post looks up the event's runtime class and calls each listener on the
 * caller's thread.
 */
package bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. Listeners register for an event class; post delivers an event, on the
 * posting thread and in registration order, to the listeners of its exact class.
 */
public class EventBus {

    public interface BusListener {
        void onEvent(BusEvent event);
    }

    /**
     * Each list is a CopyOnWriteArrayList, so a post that is already iterating keeps its snapshot
     * while listeners are added or removed.
     */
    private static final Map<Class<? extends BusEvent>, List<BusListener>> listeners = new ConcurrentHashMap<>();

    private EventBus() {
    }

    /**
     * Delivery runs on the posting thread, so there is no dispatcher to bring up: listeners
     * registered before or after start receive every later post.
     */
    public static void start() {
    }

    public static void register(Class<? extends BusEvent> eventClass, BusListener listener) {
        List<BusListener> list = listeners.get(eventClass);
        if (list == null) {
            // putIfAbsent followed by a fresh get means two threads registering at once end up
            // sharing one list.
            listeners.putIfAbsent(eventClass, new CopyOnWriteArrayList<BusListener>());
            list = listeners.get(eventClass);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Removes the listener from every event class. */
    public static void unregister(BusListener listener) {
        for (List<BusListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public static void post(BusEvent event) {
        if (event == null) {
            return;
        }
        // The match is on the exact class only: a listener for a superclass, BusEvent included,
        // gets nothing.
        List<BusListener> list = listeners.get(event.getClass());
        if (list == null) {
            return;
        }
        for (BusListener listener : list) {
            listener.onEvent(event);
        }
    }
}
