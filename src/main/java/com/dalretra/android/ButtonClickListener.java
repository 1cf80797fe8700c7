package com.dalretra.android;

import android.view.View;

/**
 * Acts on the positive and negative buttons according to the dialog state.
 */
final class ButtonClickListener implements View.OnClickListener {
    final DownloadActivity dialog;

    ButtonClickListener(DownloadActivity dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        if (v.equals(dialog.positiveButton)) {
            switch (dialog.state) {
                // State 1 is a connection error; a new thread retries the connection.
                case 1:

                    // reset the download flags.
                    dialog.cancelled = false;

                    // restart the download thread.
                    dialog.downloadThread = new DownloadThread(dialog);
                    dialog.downloadThread.start();

                    break;

                // States 3 and 6 close the dialog.
                case 3:
                case 6:

                    dialog.exit();

                    break;
                // State 4 is a failed download; the streams are dropped so the new thread
                // reconnects and reopens the file.
                case 4:

                    dialog.aborted = false;

                    // to invalidate the StreamWriter.
                    dialog.fileOutput = null;
                    dialog.inputStream = null;

                    // restart the download thread.
                    dialog.downloadThread = new DownloadThread(dialog);
                    dialog.downloadThread.start();

                    break;

                default:
            }
        } else if (v.equals(dialog.negativeButton)) {
            // The transfer is cancelled only while state is 2.
            if (dialog.state == 2) {
                // interrupt the download process.
                dialog.cancelDownload();
            }

            // mark the cancel flag.
            dialog.cancelled = true;

            // reset the download thread
            dialog.downloadThread = null;

            // close the connection
            dialog.closeConnection();

            // reset the state.
            dialog.state = -1;

            // State is -1 when the dialog exits.
            dialog.exit();
        }
    }
}
