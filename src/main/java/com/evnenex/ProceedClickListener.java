/*
 * Proceed handler that drops the dialog, reruns the owner's connection init with the activity
 * context, and only then wakes the thread blocked on waitLock.
 */
package com.evnenex;

import android.content.DialogInterface;

import com.dalretra.android.GameActivity;

final class ProceedClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    ProceedClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();
        owner.initConnection(GameActivity.activityContext, true);

        synchronized (owner.waitLock) {
            owner.waitLock.notifyAll();
        }
    }
}
