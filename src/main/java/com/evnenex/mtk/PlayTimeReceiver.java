/*
 * Handles one playback-result broadcast. It turns the playTime extra from milliseconds into whole
 * seconds and appends that as a playtime parameter to the commitUrl extra. It then sends a
 * system.submit script event through the GameBridge and unregisters itself.
 */
package com.evnenex.mtk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnenex.core2.ScriptEvent;
import com.dalretra.android.GameActivity;
import com.evnenex.mtk.control.ebook.EbookScreen;

/**
 * A receiver that gets the result of a finished video playback and submits
 * the play time through a script event.
 * 
 */
final class PlayTimeReceiver extends BroadcastReceiver {

	final GameBridge bridge;

	PlayTimeReceiver(GameBridge gameBridge) {
		this.bridge = gameBridge;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getStringExtra("commitUrl");

		long time = intent.getLongExtra("playTime", 0);
		// Integer division truncates, e.g. 2500 ms becomes 2; a missing extra gives 0.
		long playtime = time / 1000;

		bridge.logger.debug("Ready to submit video play result: " + url
				+ " time: " + playtime);

		if (url != null) {
			// A '?' after the first character means the URL already has a query, so '&' joins the
			// parameter; only the URL part goes through escapeScriptString.
			String script = "system.submit(\"" + EbookScreen.escapeScriptString(url)
					+ ((url.indexOf('?') > 0) ? "&" : "?") + "playtime="
					+ playtime + "\");";

			ScriptEvent event = new ScriptEvent("onSubmitPlayTime");
			event.loadScript(script);
			bridge.sendScriptEvent(event, false);
		}

		// Runs even when there is no URL. It unregisters through GameActivity.activityContext
		// rather than the context argument, so the receiver must have been registered there or
		// Android throws IllegalArgumentException.
		GameActivity.activityContext.unregisterReceiver(this);
	}
}
