package com.evnenex.mtk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnenex.core2.ScriptEvent;
import com.dalretra.android.GameActivity;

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
		long playtime = time / 1000;

		bridge.logger.debug("Ready to submit video play result: " + url
				+ " time: " + playtime);

		if (url != null) {
			String script = "system.submit(\"" + escapeScriptString(url)
					+ ((url.indexOf('?') > 0) ? "&" : "?") + "playtime="
					+ playtime + "\");";

			ScriptEvent event = new ScriptEvent("onSubmitPlayTime");
			event.loadScript(script);
			bridge.sendScriptEvent(event, false);
		}

		GameActivity.activityContext.unregisterReceiver(this);
	}

	private static String escapeScriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
