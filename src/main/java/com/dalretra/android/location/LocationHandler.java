/*
 * Runs location commands for LocationService2 on the looper it was built with. Message 10 starts
 * the client when the service is stopped: it creates the receiver and a LocationClient, registers,
 * configures and starts it, then queues message 11. When the service is already started, message
 * 10 reapplies the options and requests a fix. Message 11 requests a location if a client exists.
 * A failure while starting posts "onLocationFailed" and stops the service, which resets its state.
 */
package com.dalretra.android.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.location.LocationClient;
import com.evnenex.mtk.EventManager;
import com.dalretra.android.GameActivity;

final class LocationHandler extends Handler {
	final LocationService2 service;

	LocationHandler(LocationService2 service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 10:
			if (!service.started) {
				try {
					// Set before the client is built, so that a failure in the following steps is
					// still undone by stopLocating.
					service.started = true;
					service.listener = new LocationReceiver(service);
					service.client = new LocationClient(
							GameActivity.activityContext);
					service.client.registerLocationListener(service.listener);
					Log.i(service.logTag,
							"<===================Location Started===================>");
					service.configureClient();
					service.client.start();
					// The first request is queued as a separate message, so it runs only after
					// start has returned.
					service.handler.sendEmptyMessage(11);
				} catch (Exception e) {
					EventManager.postEvent("onLocationFailed");
					service.stopLocating();
				}
			} else {
				Log.i(service.logTag,
						"<===================Location Updated===================>");
				// Reconfiguring picks up the scanSpan from the latest start call.
				service.configureClient();
				if (service.client != null) {
					service.client.requestLocation();
				}
			}
			break;
		case 11:
			if (service.client != null) {
				service.client.requestLocation();
			}
		}
	}
}
