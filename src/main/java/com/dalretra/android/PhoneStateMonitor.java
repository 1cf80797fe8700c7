/*
 * Telephony listener that only logs service-state and signal-strength changes under the game
 * activity's log tag; it changes no state. Callbacks arrive only once it is registered with the
 * telephony manager for those events.
 */
package com.dalretra.android;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.Log;

/**
 * Telephony state change listener.
 */
final class PhoneStateMonitor extends PhoneStateListener {
    final GameActivity activity;

    PhoneStateMonitor(GameActivity activity) {
        this.activity = activity;
    }

    public final void onServiceStateChanged(ServiceState serviceState) {
        // getState returns the numeric ServiceState code, so the log shows a number.
        Log.i(activity.logTag, "phone service state : " + serviceState.getState());
    }

    public final void onSignalStrengthChanged(int asu) {
        Log.i(activity.logTag, "phone signal strength changed : " + asu);
    }
}
