/*
 * Wraps an event type and an optional payload in an Event and posts it on EventBus's default
 * instance; subscribers then switch on type and read userData.
 */
package com.obroria.common;

import org.greenrobot.eventbus.EventBus;

public class Event {

    public enum EventType {
        none,
        updateSelfInfo
    }

    public EventType type;
    public Object userData;

    public Event(EventType type, Object data) {
        this.type = type;
        this.userData = data;
    }

    public static void post(EventType type, Object data) {
        Event ev = new Event(type, data);
        EventBus.getDefault().post(ev);
    }

    public static void post(EventType type) {
        post(type, null);
    }
}
