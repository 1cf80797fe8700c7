package com.dalretra.tivc;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {

	final TMBPlayer player;

	ProgressHandler(final TMBPlayer player) {
		this.player = player;
	}

	/**
	 * Message 1 is the open-retry tick: it tries to open the stream except in play state 5; an
	 * exception is logged rather than thrown, so the handler keeps running.
	 */
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			// try to open the player
			if (player.playState != 5) {
				try {
					player.tryOpenPlayer();
				} catch (Exception ex) {
					Logger.logError(ex.toString());
				}
			}
			break;
		}
	}

}
