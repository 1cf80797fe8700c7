package com.nornezo.plugin.push;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the push message service.
 */
public final class WasuServiceBootReceiver {

	/** Starts WasuPushMessageService21; its onStart schedules the first poll. */
	public static void startPushService(Context context) {
		Intent intent = new Intent(context, WasuPushMessageService21.class);
		context.startService(intent);
	}
}
