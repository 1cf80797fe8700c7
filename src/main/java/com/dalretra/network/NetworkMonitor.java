/*
 * Holds the registration state that NetworkReceiver reads: the watched action, the listener, the
 * ApnManager, a flag that drops the first event, and dataDenied. Calling unregister() detaches the
 * receiver once and clears these fields.
 */
package com.dalretra.network;

import android.content.Context;

import com.dalretra.tivc.Logger;

public final class NetworkMonitor {
    ConnectionCallback listener;
    ApnManager apnManager;
    Context context;
    String action;
    boolean registered;
    private NetworkReceiver receiver;
    boolean skipFirstEvent;
    public boolean dataDenied = false;

    /**
     * Guarded by registered, so repeated calls do nothing.
     */
    public final synchronized void unregister() {
        if (registered) {
            Logger.log("unregister net state Receiver FOR action: " + action);
            context.unregisterReceiver(receiver);
            skipFirstEvent = false;
            context = null;
            action = null;
            receiver = null;
            registered = false;
        }
    }
}
