/*
 * Retry handler that drops the dialog and calls the owner's retryConnect; it wakes no waiting
 * thread itself.
 */
package com.evnenex;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    RetryClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();
        owner.retryConnect();
    }
}
