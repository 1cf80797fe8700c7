package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;

import com.evnenex.mtk.UiComponent;

/**
 * CountdownTimer — an invisible timer that counts down from a specified
 * duration. On timeout it fires the "onTimeEnd" event. The timer can be
 * paused and started.
 */
public final class CountdownTimer extends UiComponent {
    /** Total countdown duration in milliseconds */
    public long duration;
    /** Whether the timer is currently running */
    public boolean running;
    /** Handler that fires when the countdown expires */
    private Handler timeoutHandler;
    /** Flag indicating the timer has ended */
    boolean ended;
    /** Timestamp when the current countdown started */
    private long startTime;
    /** Accumulated remaining time in milliseconds */
    private long remaining;

    public CountdownTimer(String name) {
        super(name);
        // The timer runs by default, so the first layout schedules the timeout.
        running = true;
        ended = false;
        autoLayout = false;
        timeoutHandler = new TimeoutHandler(this, Looper.getMainLooper());
        visible = false;
        layoutDirty = true;
    }

    /** Marks the countdown as ended and fires "onTimeEnd" */
    void onTimeout() {
        ended = true;
        postEvent("onTimeEnd");
    }

    /** Initialize the timer if not already initialized */
    @Override
    public final void updateLayout(boolean performLayout) {
        boolean flag = laidOut;
        super.updateLayout(performLayout);
        if (!flag) {
            getText();
        }
    }

    /** Reset the countdown and start it if running */
    public final void getText() {
        ended = false;
        // startTime is -1 until the countdown is scheduled, and pause() subtracts from it.
        startTime = -1L;
        remaining = duration;
        cancelTimeout();
        if (running) {
            startTime = System.currentTimeMillis();
            scheduleTimeout();
        }
    }

    /** Start or resume the timer */
    public final void start() {
        if (!ended) {
            running = true;
            startTime = System.currentTimeMillis();
            cancelTimeout();
            scheduleTimeout();
        }
    }

    /** Pause the timer and record the remaining time */
    public final void pause() {
        if (!ended) {
            cancelTimeout();
            // Elapsed time is measured from startTime, so only a scheduled countdown loses time.
            if (startTime != -1L)
                remaining -= System.currentTimeMillis() - startTime;
        }
        // pause() always clears running, even after the timer has ended.
        running = false;
        startTime = -1L;
    }

    /** Release resources */
    @Override
    public final void release() {
        super.release();
    }

    /** Removes all pending timeout messages from the handler */
    private void cancelTimeout() {
        timeoutHandler.removeMessages(0);
    }

    /** Schedules a timeout that fires after the remaining duration */
    private void scheduleTimeout() {
        timeoutHandler.sendMessageDelayed(
                timeoutHandler.obtainMessage(0),
                remaining >= 0L ? remaining : 0L);
    }
}
