/*
 * Starts the push message service through an explicit Intent, both on a broadcast and from the
 * static method other code calls.
 */
package com.nornezo.plugin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the push message service after the device has booted (BOOT_COMPLETED, declared in the
 * manifest); GameActivity starts it through startPushService.
 */
public final class WasuServiceBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action is not checked, so any broadcast delivered here starts the service.
		startPushService(context);
	}

	/** Starts WasuPushMessageService21; its onStart schedules the first poll. */
	public static void startPushService(Context context) {
		Intent intent = new Intent(context, WasuPushMessageService21.class);
		// startService on a service that is already running creates no new instance; it only
		// delivers another start to it.
		context.startService(intent);
	}
}
