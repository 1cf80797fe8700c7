/*
 * Callback contract for objects that take an Event from their host.
 */
package com.dalretra.android.event;

/**
 * Hears events of the host (BrowserActivity is one; nothing sends it any yet).
 */
public interface EventListener {
    void onEvent(Event event);
}
