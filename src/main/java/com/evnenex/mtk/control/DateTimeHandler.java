/*
 * Drives DateTimeView's clock on the main looper: each message recomputes owner.now and
 * owner.calendar, rebuilds the text and posts the next message after refreshInterval milliseconds,
 * so one message keeps the loop going until destroy removes it.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that fires periodically to update and refresh the displayed date/time.
 */
final class DateTimeHandler extends Handler {
    final DateTimeView owner;

    DateTimeHandler(DateTimeView owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        if (owner.fixedTime < 0L) {
            owner.now.setTime(System.currentTimeMillis());
        } else {
            // With a fixed time the clock moves on from it by the time elapsed since baseTime,
            // e.g. fixedTime 1,000,000, baseTime 5,000 and a clock of 8,000 give 1,003,000.
            owner.now.setTime(owner.fixedTime + System.currentTimeMillis() - owner.baseTime);
        }
        owner.calendar.setTime(owner.now);
        owner.updateText();
        sendMessageDelayed(obtainMessage(0), owner.refreshInterval);
    }
}
