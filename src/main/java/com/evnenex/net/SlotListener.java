/*
 * Callbacks that SessionSlot invokes through notifyOpened and notifyClosed.
 */
package com.evnenex.net;

public interface SlotListener {
    void onOpened();

    void onClosed();
}
