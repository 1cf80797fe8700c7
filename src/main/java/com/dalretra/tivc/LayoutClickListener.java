/*
 * Toggles the player's control panel on each layout click: hidden controls are shown with an
 * auto-hide scheduled, and visible controls are hidden at once.
 */
package com.dalretra.tivc;

import android.view.View;

final class LayoutClickListener implements View.OnClickListener {
    final TMBPlayer player;

    LayoutClickListener(TMBPlayer player) {
        this.player = player;
    }

    public final void onClick(View v) {
        Logger.log("tivc player layout is clicked!");
        if (!this.player.controlsVisible) {
            this.player.showControlPanel();
            this.player.scheduleHideControls();
        } else {
            this.player.hideControlPanel();
        }
    }
}
