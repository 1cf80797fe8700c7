/*
 * Click listener that hides the download dialog on any click, whichever view it is attached to.
 */
package com.dalretra.android;

import android.view.View;

final class HideClickListener implements View.OnClickListener {
    final DownloadActivity dialog;

    HideClickListener(DownloadActivity dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        dialog.hide();
    }
}
