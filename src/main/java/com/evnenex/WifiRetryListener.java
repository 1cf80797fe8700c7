/*
 * Handler that drops the dialog and opens Wi-Fi settings, setting connectAction 3 once the screen
 * starts.
 */
package com.evnenex;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalretra.android.GameActivity;

final class WifiRetryListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    WifiRetryListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();

        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        try {
            GameActivity.activityContext.startActivity(intent);
            owner.connectAction = 3;
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (owner.waitLock) {
                owner.waitLock.notifyAll();
            }
        }
    }
}
