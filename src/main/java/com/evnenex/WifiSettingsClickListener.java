/*
 * Handler that drops the dialog and opens Wi-Fi settings; a started screen sets connectAction 4,
 * while a failed launch leaves it unchanged and wakes the thread waiting on waitLock.
 */
package com.evnenex;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalretra.android.GameActivity;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    WifiSettingsClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();

        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        try {
            GameActivity.activityContext.startActivity(intent);
            owner.connectAction = 4;
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (owner.waitLock) {
                owner.waitLock.notifyAll();
            }
        }
    }
}
