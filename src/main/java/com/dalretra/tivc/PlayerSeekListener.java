/*
 * Connects a seek bar to the volume controller: only the user's drags change the volume, using the
 * bar's progress value directly, and the controls stay visible while the bar is being touched.
 */
package com.dalretra.tivc;

import android.widget.SeekBar;

final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TMBPlayer player;

    PlayerSeekListener(TMBPlayer player) {
        this.player = player;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is ignored, so updating the bar
        // does not feed back into the volume.
        if (fromUser) {
            this.player.volumeController.setVolume(progress);
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.player.cancelHideControls();
        return;
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.player.scheduleHideControls();
        return;
    }
}
