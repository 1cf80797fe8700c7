/*
 * Handles touches on the mute toggle: a press shows the pressed state and keeps the controls
 * visible; a release restores it, restarts the hide timer and flips muted through setMuted.
 */
package com.dalretra.tivc;

import android.view.MotionEvent;
import android.view.View;

final class ToggleTouchListener implements View.OnTouchListener {
	final TMBPlayer player;

	ToggleTouchListener(TMBPlayer player) {
		this.player = player;
	}

	public final boolean onTouch(View v, MotionEvent e) {
		boolean bMute;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			player.cancelHideControls();
			player.touchOverlay.setState(1);
			break;
		case MotionEvent.ACTION_CANCEL:
			player.scheduleHideControls();
			player.touchOverlay.setState(0);
			break;
		case MotionEvent.ACTION_UP:
			player.scheduleHideControls();
			player.touchOverlay.setState(0);
			if (player.muted)
				bMute = false;
			else
				bMute = true;
			player.setMuted(bMute);
			break;
		}
		// Returning true is what lets the UP event reach this listener.
		return true;
	}
}
