package com.nornezo.plugin.push;

import android.os.Handler;
import android.os.Message;

final class PushMessageHandler extends Handler {
	
	final WasuPushMessageService21 service;
	
	PushMessageHandler(WasuPushMessageService21 service) {
		super();
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		default: break;
		} 
		super.handleMessage(msg);
	}
}
