/*
 * Handles touches on the screen layer. A press cancels the auto-hide and sets state 1, and a
 * release schedules the auto-hide, restores state 0 and flips fullscreen. A cancel restores the
 * state and schedules the auto-hide without changing fullscreen.
 */
package com.dalretra.tivc;

import android.view.MotionEvent;
import android.view.View;

final class PlayTouchListener implements View.OnTouchListener {
    final TMBPlayer player;

    PlayTouchListener(TMBPlayer player) {
        this.player = player;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.player.cancelHideControls();
            this.player.screenLayer.setState(1);
            break;
        case MotionEvent.ACTION_UP:
            this.player.scheduleHideControls();
            this.player.screenLayer.setState(0);
            // With no player yet, a release changes nothing beyond the state and the hide timer.
            if (this.player.player != null) {
                if (this.player.fullScreen) {
                    this.player.setFullScreen(false);
                } else {
                    this.player.setFullScreen(true);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            this.player.scheduleHideControls();
            this.player.screenLayer.setState(0);
            break;
        }
        return true;
    }
}
