/*
 * Callback taking an event type and a value; the result reports whether it was handled.
 */
package com.evnenex.mtk.control.player;

public interface PlayerEventListener {

    public boolean onEvent (int eventType, Object param);
}
