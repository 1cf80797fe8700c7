/*
 * Handler that drops the dialog, arms the owner's connect retry timer, sets connectAction 0 and
 * wakes the thread blocked on waitLock.
 */
package com.evnenex;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    ResetClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();
        owner.setConnectRetryTimer();
        owner.connectAction = 0;

        synchronized (owner.waitLock) {
            owner.waitLock.notifyAll();
        }
    }
}
