/*
 * Closes the dialog on a Back press and clears the owner's dialog reference.
 */
package com.evnenex;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    final MainCanvas owner;

    BackKeyListener(MainCanvas owner) {
        this.owner = owner;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Code 4 is Back and action 0 is key-down; any other event returns false.
        if (keyCode == 4 && event.getAction() == 0) {
            dialog.dismiss();
            owner.removeMyDialog();
            return true;
        }
        return false;
    }
}
