/*
 * Dialog button that sets the player's result to -1 and starts playback from the stored
 * breakpoint; an OperationException from start is only printed.
 */
package com.dalretra.tivc;

import android.content.DialogInterface;

import com.dalretra.android.player.TMPCPlayer;

final class PlayDialogListener implements DialogInterface.OnClickListener {
    final TMBPlayer player;

    PlayDialogListener(TMBPlayer player) {
        this.player = player;
    }

    public final void onClick(DialogInterface d, int w) {
        this.player.setResult(-1);
        try {
            this.player.player.start(this.player.breakpoint);
        } catch (TMPCPlayer.OperationException e) {
            e.printStackTrace();
        }
    }
}
