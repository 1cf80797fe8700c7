/*
 * Retry handler that cancels and clears the owner's connect state, then resends pending data,
 * showing dialog 3 again when there was nothing to send.
 */
package com.evnenex;

import android.content.DialogInterface;

final class ConnectRetryListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    ConnectRetryListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.cancelPendingConnect();
        owner.clearRetryState();
        owner.removeMyDialog();

        if (!owner.flushPending()) {
            owner.log.info("no temp data to send, connect failed! show retry dialog");
            owner.showAlertDialog(3);
        }
    }
}
