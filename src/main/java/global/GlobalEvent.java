/*
 * Bus event with a type and an untyped payload; because the bus matches by class, a listener for
 * GlobalEvent gets all five types and must switch on type.
 */
package global;

import bus.BusEvent;

/**
 * An app-wide event: memory warning, background/foreground, user info or user list update.
 */
public class GlobalEvent extends BusEvent {

    public enum GlobalEventType {
        ICGPublishEventTypeMemoryWaring,
        ICGPublishEventTypeEnterBackground,
        ICGPublishEventTypeEnterForeground,
        ICGPublishEventTypeUpdateUserInfo,
        ICGPublishEventTypeUpdateUserInfoList,
    }

    public GlobalEventType type;
    public Object data;

    /**
     * create stores both arguments without checks.
     */
    public static GlobalEvent create(GlobalEventType type, Object data) {
        GlobalEvent event = new GlobalEvent();
        event.type = type;
        event.data = data;
        return event;
    }
}
