/*
 * Background thread that prepares networking before the browser loads a page. If the owner's APN
 * type differs from GameConfig.networkType, it shows a tip, lets the main canvas prepare and
 * reinitialises the network. It then broadcasts a proxy change. Whatever happens, it saves the
 * agent header and posts an InitNetFinish=true message to the owner's bridge handler.
 */
package com.evnenex.mtk.control.browser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

final class ConnectTypeThread extends Thread {
    final BrowserActivity owner;

    ConnectTypeThread(BrowserActivity browserActivity) {
        owner = browserActivity;
    }

    @Override
    public final void run() {
        try {
            if (!owner.apnType.equals(GameConfig.networkType)) {
                ((GameActivity) GameActivity.activityContext).showTip("change connect type to" + owner.apnType);
                GameMidlet.getMainCanvas().beforeNetworkSwitch();
                PalmUtils.initNetwork(owner.apnType);
            }
            GameActivity.activityContext.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            owner.saveAgentHeader();
            Message message = new Message();
            Bundle data = new Bundle();
            data.putBoolean("InitNetFinish", true);
            message.setData(data);
            owner.bridge.sendMessage(message);
        }
    }
}
