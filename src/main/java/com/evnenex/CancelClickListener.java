/*
 * Cancel button handler: drops the dialog, starts the location service with arguments 0 and true,
 * and wakes any thread waiting on the owner's waitLock.
 */
package com.evnenex;

import android.content.DialogInterface;

import com.dalretra.android.location.LocationService2;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    CancelClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();
        LocationService2.start(0, true);

        synchronized (owner.waitLock) {
            owner.waitLock.notifyAll();
        }
    }
}
