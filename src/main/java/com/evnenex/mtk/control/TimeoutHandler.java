/*
 * Main-looper handler for CountdownTimer: every message it receives marks the owner ended through
 * onTimeout, which posts onTimeEnd, then requests a repaint when a main canvas exists.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnenex.GameMidlet;

/**
 * Handler that fires the "onTimeEnd" event when the countdown expires.
 */
final class TimeoutHandler extends Handler {
    final CountdownTimer owner;

    TimeoutHandler(CountdownTimer owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        owner.onTimeout();
        if (GameMidlet.getMainCanvas() != null) GameMidlet.getMainCanvas().requestRepaint();
    }
}
