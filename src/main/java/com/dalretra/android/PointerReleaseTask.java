package com.dalretra.android;

import com.evnenex.GameMidlet;

/**
 * Waits for the game canvas and forwards a pending pointer release to it.
 */
final class PointerReleaseTask implements Runnable {
    final DalretraService service;
    /**
     * Counts polls; each poll sleeps 500 ms, so the limit of 40 gives up after about 20 seconds.
     */
    int attempts;

    //~ Constructor
    PointerReleaseTask(final DalretraService service) {
        this.service = service;
        this.attempts = 0;
    }

    //~ Methods
    public final void run() {
        while (true) {
            try {
                ++this.attempts;

                Thread.sleep(500);

                // give up after 40 attempts
                if (this.attempts > 40) {
                    // Clearing the flag on timeout stops a stale release from being dispatched
                    // later.
                    DalretraService.clickPending = false;
                    return;
                }

                // Keep polling until the game canvas exists and a release is still pending.
                if (GameMidlet.getMainCanvas() == null || GameMidlet.getMainCanvas().gameCanvas == null
                        || !DalretraService.clickPending) {
                    continue;
                }

                // Cleared before dispatch so the release is delivered at most once.
                DalretraService.clickPending = false;

                // Dispatch pointer release event to game code handlers
                GameMidlet.getMainCanvas().gameCanvas.dispatch("onPointerRelease", this.service.noticeParam, null, false);

                return;
            } catch (Exception e) {
                // The flag is cleared on error, but the loop keeps polling until the attempt
                // limit.
                DalretraService.clickPending = false;

                e.printStackTrace();
            }
        }
    }
}
