/*
 * Click handler that only clears the owner's dialog; unlike other listeners it sets no action and
 * wakes no waiting thread.
 */
package com.evnenex;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
    final MainCanvas owner;

    CloseClickListener(MainCanvas owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.removeMyDialog();
    }
}
