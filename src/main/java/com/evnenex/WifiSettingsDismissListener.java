/*
 * Handler that tries to open Wi-Fi settings and drops the dialog afterwards whether or not the
 * launch worked; it sets no connectAction and wakes no waiting thread.
 */
package com.evnenex;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalretra.android.GameActivity;

final class WifiSettingsDismissListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    WifiSettingsDismissListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        try {
            GameActivity.activityContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        owner.removeMyDialog();
    }
}
