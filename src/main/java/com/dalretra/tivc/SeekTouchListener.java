/*
 * Treats a release on the gesture view as a request to leave the player. A press cancels the
 * auto-hide and sets state 1, a release restores state 0 and calls exit, and a cancel restores the
 * state and schedules the auto-hide.
 */
package com.dalretra.tivc;

import android.view.MotionEvent;
import android.view.View;

final class SeekTouchListener implements View.OnTouchListener {
    final TMBPlayer player;

    SeekTouchListener(TMBPlayer player) {
        this.player = player;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.player.cancelHideControls();
            this.player.gestureView.setState(1);
            break;
        case MotionEvent.ACTION_UP:
            this.player.gestureView.setState(0);
            this.player.exit();
            break;
        case MotionEvent.ACTION_CANCEL:
            this.player.scheduleHideControls();
            this.player.gestureView.setState(0);
            break;
        }
        return true;
    }
}
