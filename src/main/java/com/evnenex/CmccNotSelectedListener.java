package com.evnenex;

import android.content.DialogInterface;

import app.net.apn.wifi.ApnRefreshable;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;

final class CmccNotSelectedListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    CmccNotSelectedListener(MainCanvas owner) {
        this.owner = owner;
    }

    /**
     * Ends the CMCC Wi-Fi scan when the service runs one (the user declined CMCC), resets
     * connection state, and sets connectAction 0 before waking the waiting thread.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (GameConfig.netService != null) {
            if (GameConfig.netService instanceof ApnRefreshable)
                ((ApnRefreshable) GameConfig.netService).stopObservers();
        }

        owner.resetConnectState();
        owner.removeMyDialog();
        owner.connectAction = 0;

        owner.showToast(StringResources.getStringByKey("not_select_cmcc"));

        synchronized (owner.waitLock) {
            owner.waitLock.notifyAll();
        }
    }
}
