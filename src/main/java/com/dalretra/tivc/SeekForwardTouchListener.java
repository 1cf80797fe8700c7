/*
 * Handles touches on the fast-forward button. A press keeps the controls visible and shows the
 * pressed state. A release jumps ahead 30 seconds while playing, or shows a buffering toast, then
 * restarts the hide timer.
 */
package com.dalretra.tivc;

import android.view.MotionEvent;
import android.view.View;

final class SeekForwardTouchListener implements View.OnTouchListener {
	final TMBPlayer player;

	SeekForwardTouchListener(TMBPlayer player) {
		this.player = player;
	}

	public final boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			player.cancelHideControls();
			player.fastForwardButton.setState(1);
			break;
		case MotionEvent.ACTION_CANCEL:
			player.scheduleHideControls();
			player.fastForwardButton.setState(0);
			break;
		case MotionEvent.ACTION_UP:
			player.fastForwardButton.setState(0);
			// 2: started, 4: buffering
			if (player.playState == 2) {
				// At 45000 ms the seek target is 75000 ms.
				player.seekPosition = player.player.getCurrentPosition() + 30*1000;
				player.seekTo(player.seekPosition);
			} else if (player.playState == 4) {
				String text = player.getLocalizedText("buffering_and_wait");
				player.showToast(text);
			}
			player.scheduleHideControls();
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}
}
