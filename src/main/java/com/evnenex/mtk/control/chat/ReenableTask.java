/*
 * Timer task that ends the suggestion toggle's settling period: it stops its own timer, waits half
 * a second, then sets the panel's filterReady flag.
 */
package com.evnenex.mtk.control.chat;

import java.util.TimerTask;

final class ReenableTask extends TimerTask {
    final ToggleClickListener clickListener;

    ReenableTask(ToggleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void run() {
        // Cancelling on the first run stops the 500 ms repeat from running this again.
        this.clickListener.panel.filterTimer.cancel();

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.clickListener.panel.filterReady = true;
    }
}
