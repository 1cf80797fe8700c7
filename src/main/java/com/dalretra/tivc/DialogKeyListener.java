/*
 * Consumes every key press on the dialog it is attached to by returning true, so back and other
 * keys never reach the dialog's default handling.
 */
package com.dalretra.tivc;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements DialogInterface.OnKeyListener {
    final TMBPlayer player;

    DialogKeyListener(TMBPlayer player) {
        this.player = player;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // consume every key event
        return true;
    }
}
