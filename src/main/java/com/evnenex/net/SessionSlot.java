/*
 * Keeps one static pool of reusable slots, each forwarding open and close notifications to its
 * current listener. acquire reuses the first free slot or adds a new one, release marks a slot
 * free, and findById searches the pool linearly. Slots are never removed, so their ids stay
 * findable after release.
 */
package com.evnenex.net;

import java.util.ArrayList;

public final class SessionSlot {
    private static ArrayList pool;
    private int id;
    private SlotListener listener;
    private boolean inUse;

    public static SessionSlot findById(int id) {
        if (pool != null) {
            for (int i = 0; i < pool.size(); i++) {
                if (((SessionSlot) pool.get(i)).id == id) {
                    return (SessionSlot) pool.get(i);
                }
            }
        }
        return null;
    }

    public static SessionSlot acquire(SlotListener listener) {
        // A null listener gets no slot and leaves the pool untouched.
        if (listener == null) {
            return null;
        }
        if (pool == null) {
            pool = new ArrayList();
        }
        SessionSlot realSs = null;
        for (int i = 0; i < pool.size(); i++) {
            if (!((SessionSlot) pool.get(i)).inUse) {
                realSs = (SessionSlot) pool.get(i);
                realSs.inUse = true;
                break;
            }
        }
        if (realSs == null) {
            realSs = new SessionSlot();
            realSs.inUse = true;
            // The id comes from hashCode and is kept through reuse.
            realSs.id = realSs.hashCode();
            pool.add(realSs);
        }
        realSs.listener = listener;
        return realSs;
    }

    public final void release() {
        // Clearing the listener turns later notifications into no-ops until the slot is acquired
        // again.
        this.inUse = false;
        this.listener = null;
    }

    public final int getId() {
        return this.id;
    }

    public final void notifyOpened() {
        if (this.listener != null) {
            this.listener.onOpened();
        }
    }

    public final void notifyClosed() {
        if (this.listener != null) {
            this.listener.onClosed();
        }
    }
}
