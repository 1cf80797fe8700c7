/*
 * Handles the play/pause button. A press cancels the controls' auto-hide and shows pressed state
 * 1. A release restores state 0, pauses when playState is 2 or the player is playing, otherwise
 * restarts the player when playState is 3, 1, 6 or 7, and then schedules the auto-hide again. A
 * cancel only schedules the auto-hide. Returning true keeps the whole gesture on this view.
 */
package com.dalretra.tivc;

import android.view.MotionEvent;
import android.view.View;

final class PauseTouchListener implements View.OnTouchListener {
    final TMBPlayer player;

    PauseTouchListener(TMBPlayer player) {
        this.player = player;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.player.cancelHideControls();
            this.player.playButton.setState(1);
            break;
        case MotionEvent.ACTION_UP:
            this.player.playButton.setState(0);
            // The isPlaying check pauses even when playState is not 2; any other playState not
            // listed below is left as it is.
            if ((this.player.playState == 2)
                    || ((this.player.player != null) && (this.player.player.isPlaying()))) {
                this.player.requestPause();
            } else if (this.player.playState == 3 || this.player.playState == 1 || this.player.playState == 6
                    || this.player.playState == 7) {
                this.player.startPlayer(true);
            }

            this.player.scheduleHideControls();
            break;
        case MotionEvent.ACTION_CANCEL:
            this.player.scheduleHideControls();
            break;
        }
        return true;
    }
}
