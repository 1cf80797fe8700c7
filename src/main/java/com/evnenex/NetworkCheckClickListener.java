/*
 * Handler that clears the owner's connect retry state, sets connectAction 1, opens a web page
 * through the platform, and wakes the waiting thread.
 */
package com.evnenex;

import android.content.DialogInterface;

final class NetworkCheckClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    NetworkCheckClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.cancelPendingConnect();
        owner.clearRetryState();
        owner.removeMyDialog();
        owner.connectAction = 1;

        owner.platform.openUrl("http://www.baidu.com");

        synchronized (owner.waitLock) {
            owner.waitLock.notifyAll();
        }
    }
}
