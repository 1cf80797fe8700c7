/*
 * Handler that adds a launcher shortcut named by the app_name string with the icon resource, then
 * records "created" in the cache.
 */
package com.evnenex;

import android.content.DialogInterface;

import com.evnenex.cache.EvnenexCache;
import com.evnenex.core.StringResources;
import com.dalretra.android.GameActivity;

final class ShortcutCreateListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    ShortcutCreateListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();

        try {
            GameActivity gameActivity = (GameActivity) GameActivity.activityContext;
            gameActivity.addShortcut(StringResources.getStringByKey("app_name"),
                    GameActivity.getResourceId("icon"));

            EvnenexCache.getInstance().putString("_mcm_short_cut__", "created");
        } finally {
            synchronized (owner.waitLock) {
                owner.waitLock.notifyAll();
            }
        }
    }
}
