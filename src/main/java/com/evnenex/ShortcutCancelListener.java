/*
 * Handler for declining the shortcut: drops the dialog, stores "create_canceled" under the
 * shortcut cache key, and wakes the thread waiting on waitLock.
 */
package com.evnenex;

import android.content.DialogInterface;

import com.evnenex.cache.EvnenexCache;

final class ShortcutCancelListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    ShortcutCancelListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();
        EvnenexCache.getInstance().putString("_mcm_short_cut__", "create_canceled");

        synchronized (owner.waitLock) {
            owner.waitLock.notifyAll();
        }
    }
}
