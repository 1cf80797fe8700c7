/*
 * Click handler that toggles the suggestion popup when the panel's suggestSetting is "on". Each
 * click clears filterReady and starts a Timer whose ReenableTask sets it again after about half a
 * second, then either removes the popup's list and shadow containers or asks the panel to show
 * suggestions at the stored input position and size.
 */
package com.evnenex.mtk.control.chat;

import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;

final class ToggleClickListener implements View.OnClickListener {
    final ChatInputActivity panel;

    ToggleClickListener(ChatInputActivity panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        // Any other setting, including null, makes the click do nothing, since the constant is the
        // receiver of equals.
        if("on".equals(this.panel.suggestSetting)) {
            synchronized(this) {
                this.panel.filterReady = false;
                // A new Timer is made per click; the task's first run at delay 0 cancels it and
                // sets filterReady after its 500 ms sleep.
                this.panel.filterTimer = new Timer();
                this.panel.filterTimer.schedule(new ReenableTask(this), 0L, 500L);
                if(this.panel.popupShown) {
                    if(this.panel.listContainer != null) {
                        if(this.panel.listContainer.getParent() != null) {
                            ((ViewGroup)this.panel.listContainer.getParent()).removeView(this.panel.listContainer);
                        }

                        this.panel.listContainer = null;
                    }

                    if(this.panel.shadowContainer != null) {
                        if(this.panel.shadowContainer.getParent() != null) {
                            ((ViewGroup)this.panel.shadowContainer.getParent()).removeView(this.panel.shadowContainer);
                        }

                        this.panel.shadowContainer = null;
                    }

                    // Resetting popupShown makes the next click take the show branch.
                    this.panel.popupShown = false;
                } else {
                    this.panel.showSuggestions(this.panel.inputX, this.panel.inputY, this.panel.inputWidth, this.panel.inputHeight, this.panel.textSize);
                }
            }
        }

    }
}
