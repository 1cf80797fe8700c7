/*
 * Runnable that passes the activity's current intent to handlePushIntent when it runs.
 */
package com.dalretra.android;

final class StartIntentTask implements Runnable {
    final GameActivity activity;

    StartIntentTask(GameActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.handlePushIntent(activity.getIntent());
    }
}
