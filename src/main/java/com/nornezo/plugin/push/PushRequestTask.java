package com.nornezo.plugin.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evnenex.core.GameConfig;
import com.nornezo.plugin.push.a.DeviceInfo;
import com.nornezo.plugin.push.a.PushState;
import com.nornezo.plugin.push.b.PushMessageRequest;
import com.nornezo.plugin.push.b.PushMessageResponse;

final class PushRequestTask extends AsyncTask {

	final WasuPushMessageService21 service;

	PushRequestTask(WasuPushMessageService21 service) {
		super();
		this.service = service;
	}

	/**
	 * Sends the prepared request; returns null when there is nothing to send or it fails.
	 */
	private PushMessageResponse doRequest() {
		try {
			if (service.socketClient != null && service.requestParams != null) {
				PushMessageResponse resp = service.socketClient
						.exchange(service.requestParams);
				return resp;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return doRequest();
	}

	/**
	 * Shows the response as a notification and schedules the next poll.
	 */
	@Override
	protected final void onPostExecute(Object result) {
		PushMessageResponse resp = (PushMessageResponse) result;
		if (resp != null) {
			String remark = "PushMessageResponse=" + resp.toString();
			if (resp != null && (resp.getStatus() != 0)) {
				CharSequence tickerText = resp.getMessage();
				service.notificationManager.cancel(101);
				Resources resources = service.getResources();
				service.notification.icon = resources.getIdentifier(
						"icon_notification", "drawable",
						service.getPackageName());
				int resId = service.notification.icon;
				service.notification.when = System.currentTimeMillis();
				service.notification.tickerText = tickerText;
				service.notification.defaults |= Notification.DEFAULT_SOUND;
				service.notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// opens the client activity with the response
				Intent notificationIntent = new Intent(
						"com.dalretra.DalretraActivity.STARTUP");
				notificationIntent.putExtra("PUSH_DATA", resp);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				PendingIntent pendingIntent = PendingIntent.getActivity(
						service, 0, notificationIntent,
						Intent.FLAG_ACTIVITY_NEW_TASK);

				// dismissing the notification starts the service again
				Intent stopIntent = new Intent(
						service.getApplicationContext(),
						WasuPushMessageService21.class);
				service.notification.deleteIntent = PendingIntent.getService(service, 0, stopIntent, 0);
				service.notification.setLatestEventInfo(
						service,
						resp.getTitle(),
						tickerText,
						pendingIntent);

				service.notificationManager.notify(101, service.notification);
				String remark2 = "Notification show : " + resp.getTitle();
			}
		}
		service.requesting = false;
		service.handler.postDelayed(service.pollRunnable,
				WasuPushMessageService21.pollInterval);
		super.onPostExecute(resp);
	}

	/**
	 * Detects the network, fills in the request parameters and prepares the socket client.
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		service.requesting = true;

		service.networkType = "mobile";
		ConnectivityManager cm = (ConnectivityManager) service
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifi = wifiInfo != null
				&& NetworkInfo.State.CONNECTED == wifiInfo.getState();
		if (isWifi) {
			service.networkType = "WifiAvailable";
		} else {
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isWap = mobileInfo != null
					&& NetworkInfo.State.CONNECTED == mobileInfo.getState();
			if (!isWap) {
				service.networkType = "NoNetwork";
			}
		}

		// without a network the previous code is kept
		if (!service.networkType.equals("NoNetwork")) {
			if (service.networkType.equals("WifiAvailable")) {
				service.mncCode = "04";
			} else {
				TelephonyManager tm = ((TelephonyManager) service.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
				String simOperator = tm.getSimOperator();
				if (simOperator == null || simOperator.equals("")) {
					service.mncCode = "04";
				} else if (simOperator.length() >= 5) {
					service.mncCode = service.extractMnc(simOperator);
					String simOperatorremark = "mnc=" + service.mncCode;
				} else {
					service.mncCode = "04";
				}
			}
		}

		service.applyDefaults();
		service.readDeviceId();
		if (service.requestParams == null) {
			service.requestParams = new PushMessageRequest();
		}
		// Mobile Subscriber ISDN Number
		service.requestParams.setMobile(PushState.pendingString);
		if (PushState.willString == null
				|| PushState.willString.length() == 0
				|| PushState.willString.equals("000000000000000")) {
			PushState.willString = service.readDeviceId();
		}
		// Mobile Equipment Identifier
		service.requestParams.setImei(PushState.willString);
		if (PushState.reTitleString == null || PushState.reTitleString.length() == 0
				|| PushState.reTitleString.equals("000000000000000")) {
			PushState.reTitleString = ((TelephonyManager) service.getApplicationContext().getSystemService(
					Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (PushState.reTitleString == null) {
				PushState.reTitleString = "000000000000000";
			}
		}
		// International Mobile Subscriber Identity
		service.requestParams.setImsi(PushState.reTitleString);
		service.requestParams.setSname("");
		service.requestParams.setCname("");
		if (DeviceInfo.model == null || DeviceInfo.model.length() == 0
				|| PushState.reTitleString.length() == 0) {
			DeviceInfo.model = android.os.Build.MODEL;
			if (DeviceInfo.model == null) {
				DeviceInfo.model = "unknow";
			}
			Log.i("WASU", DeviceInfo.model);
		}
		service.requestParams.setModel(DeviceInfo.model);
		// channel defaults
		if (DeviceInfo.channelSpread == null
				|| DeviceInfo.channelSpread.length() == 0
				|| DeviceInfo.channelSpread.equals("000")
				|| DeviceInfo.channelGateway == null
				|| DeviceInfo.channelGateway.length() == 0
				|| DeviceInfo.channelGateway.equals("default")) {
			DeviceInfo.channelSpread = "J00";
			DeviceInfo.channelGateway = "0000000000000";
			DeviceInfo.sdkVersion = "2.5.1.6";
			DeviceInfo.osVersion = "0.0.0";
			DeviceInfo.clientVersion = GameConfig.appVersion;
		}
		service.requestParams.setChannelSpread(DeviceInfo.channelSpread);
		service.requestParams.setChannelGateway(DeviceInfo.channelGateway);
		service.requestParams.setService("100860");
		service.requestParams.setCarrier("y" + service.mncCode);
		service.requestParams.setOs(android.os.Build.VERSION.RELEASE);
		service.requestParams.setClientVersion(DeviceInfo.clientVersion);
		
		// Longitude and Latitude
		service.requestParams.setLongitude("");
		service.requestParams.setLatitude("");

		String msg = "mRequestParam=" + service.requestParams.toString();

		// a new client when the server address changed
		if (service.socketClient == null
				|| !service.socketClient.getHost().equals(service.serverHost)
				|| service.socketClient.getPort() != service.serverPort) {
			service.socketClient = new PushSocketClient(service.serverHost,
					service.serverPort);
		}
	}
}
