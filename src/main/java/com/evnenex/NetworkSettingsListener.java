/*
 * Settings button handler: resets connect state, sets connectAction 2, asks any NetHandler to
 * reconnect, marks pendingConnect, and opens Wi-Fi or wireless settings.
 */
package com.evnenex;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalretra.android.GameActivity;

final class NetworkSettingsListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    NetworkSettingsListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.cancelPendingConnect();
        owner.clearRetryState();
        owner.removeMyDialog();
        owner.connectAction = 2;

        if (owner.netHandler != null) {
            owner.netHandler.reconnect();
        }

        owner.pendingConnect = true;

        // action: WIFI_SETTINGS or WIRELESS_SETTINGS
        String action = MainCanvas.isWifiOn()
                ? "android.settings.WIFI_SETTINGS"
                : "android.settings.WIRELESS_SETTINGS";

        Intent intent = new Intent(action);
        try {
            GameActivity.activityContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            owner.connectAction = 0;
            synchronized (owner.waitLock) {
                owner.waitLock.notifyAll();
            }
        }
    }
}
