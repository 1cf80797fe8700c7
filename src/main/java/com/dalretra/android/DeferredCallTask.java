package com.dalretra.android;

/**
 * Calls releaseResources on the activity while resumeScheduled is set.
 */
final class DeferredCallTask implements Runnable {
    final GameActivity activity;

    DeferredCallTask(GameActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        // Acts only if resumeScheduled is still set when the task runs.
        if (activity.resumeScheduled) {
            activity.releaseResources();
        }
    }
}
