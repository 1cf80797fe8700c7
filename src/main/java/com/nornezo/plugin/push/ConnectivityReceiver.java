package com.nornezo.plugin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

final class ConnectivityReceiver extends BroadcastReceiver {

	final WasuPushMessageService21 service;

	ConnectivityReceiver(WasuPushMessageService21 service) {
		this.service = service;
	}
	
	/**
	 * Requests at once when the network comes up and stops polling when it goes down.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String remark="mReceiver action ="+action;
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (service.isNetworkAvailable()) {
				String remark1="有网络: 当前正在连接? "+service.requesting;
				service.handler.removeCallbacks(service.pollRunnable);
				if (!service.requesting) {
					service.requestTask=new PushRequestTask(service);
					service.requestTask.execute("");
				}
			}else{
				service.handler.removeCallbacks(service.pollRunnable);
			}
		}
	}
}
