package com.dalretra.tivc;

import android.content.DialogInterface;

/**
 * The "No" button of the breakpoint dialog: the player is closed and started from the beginning,
 * and goes fullscreen only if the start succeeds.
 */
final class ErrorDialogListener implements DialogInterface.OnClickListener {

    final TMBPlayer player;

    ErrorDialogListener(TMBPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.player.closePlayer();

        if (this.player.startPlayer(false)) {
            this.player.setFullScreen(true);
        }
    }
}
