/*
 * Thread that runs the dialog's loadStream with the given callback and key, so the load happens
 * off the calling thread.
 */
package com.dalretra.android;

final class StreamLoadThread extends Thread {
    final DownloadActivity dialog;
    final StreamCallback listener;
    final Object data;

    StreamLoadThread(DownloadActivity dialog, StreamCallback listener, Object data) {
        this.dialog = dialog;
        this.listener = listener;
        this.data = data;
    }

    public final void run() {
        dialog.loadStream(listener, data);
    }
}
