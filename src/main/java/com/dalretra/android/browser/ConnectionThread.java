/*
 * Prepares the network once for each EmbedBrowser that is created, on a background thread. It
 * applies the proxy when either the browser or the game uses "cmwap". When the game is on "cmnet"
 * and the browser's APN differs, it switches to that APN; it then broadcasts a proxy change. The
 * finally block always sets netReady and posts an "InitNetFinish" message to the browser's
 * handler, even after an exception, so the options menu becomes available either way.
 */
package com.dalretra.android.browser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.dalretra.android.GameActivity;

final class ConnectionThread extends Thread{
	final EmbedBrowser browser;
	ConnectionThread(EmbedBrowser browser) {
		this.browser = browser;
	}
	
	@Override
	public final void run(){
        try{
        	// 打开代理
			if(browser.apn.equals("cmwap")||GameConfig.networkType.equals("cmwap")){
				// Forcing apn to "cmwap" here makes restoreConnection clear the proxy later, even
				// when only the game's network type was "cmwap".
				browser.apn = "cmwap";
				EmbedBrowser.switchProxy(false);	
			}
			if(
				 !browser.apn.equals(GameConfig.networkType )
				 && GameConfig.networkType.equals("cmnet")
			  )
			
			{
				((GameActivity)GameActivity.activityContext).showTip("change connect type to"+browser.apn);
				GameMidlet.getMainCanvas().beforeNetworkSwitch();
				PalmUtils.initNetwork(browser.apn);
			}
			// 启动代理广播
			browser.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
        } catch(Exception exception) {
			exception.printStackTrace();
			return;
		} finally {
			browser.netReady = true;
			Message message = new Message();
			Bundle data = new Bundle();
			data.putBoolean("InitNetFinish", true);
			message.setData(data);
			browser.networkHandler.sendMessage(message);
		}
	}
}
