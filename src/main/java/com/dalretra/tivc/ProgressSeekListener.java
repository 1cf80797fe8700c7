/*
 * Seeks playback when the user lets go of the progress bar, turning the bar position into a
 * playback position in proportion to the duration, and holds the controls' auto-hide while the bar
 * is touched.
 */
package com.dalretra.tivc;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TMBPlayer player;
    /**
     * Holds the fromUser flag of the most recent progress change; a seek happens on release only
     * if that change came from the user.
     */
    boolean userSeeking;

    ProgressSeekListener(TMBPlayer player) {
        this.player = player;
        userSeeking = false;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.userSeeking = fromUser;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
        Logger.log("onStartTrackingTouch: " + String.valueOf(seekBar.getProgress()));
        this.player.cancelHideControls();
        return;
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        int pos = seekBar.getProgress();
        Logger.log("onStopTrackingTouch: " + String.valueOf(pos));
        if ((this.userSeeking) && (this.player.player != null) && (this.player.seekBar != null)) {
            // Scales the bar position to the duration, e.g. position 50 of max 100 with duration
            // 200000 gives 100000; the multiplication comes before the division so the integer
            // result keeps its precision.
            this.player.seekPosition = (pos * this.player.player.getDuration() / this.player.seekBar
                    .getMax());

            this.player.seekTo(this.player.seekPosition);
        }
        this.player.scheduleHideControls();
    }
}
