package com.dalretra.tivc;

import android.content.DialogInterface;

/**
 * Retry after an error. The player is torn down, restarted, and goes fullscreen only if the start
 * succeeds.
 */
final class ErrorDialogListener implements DialogInterface.OnClickListener {

    final TMBPlayer player;

    ErrorDialogListener(TMBPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.player.cleanPlayer();

        if (this.player.startPlay(false)) {
            this.player.enterFullscreen();
        }
    }
}
