/*
 * Location settings button handler: drops the dialog and opens the system location settings
 * screen, recording connectAction 5 when the screen starts.
 */
package com.evnenex;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalretra.android.GameActivity;

final class LocationSettingsListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    LocationSettingsListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();

        Intent locationIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");

        try {
            GameActivity.activityContext.startActivity(locationIntent);
            owner.connectAction = 5;
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (owner.waitLock) {
                owner.waitLock.notifyAll();
            }
        }
    }
}
