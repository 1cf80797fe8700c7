/*
 * Runnable that calls finish on the given DownloadActivity whenever it runs.
 */
package com.dalretra.android;

final class FinishTask implements Runnable {
    final DownloadActivity dialog;

    FinishTask(DownloadActivity dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        dialog.finish();
    }
}
