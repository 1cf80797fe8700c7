/*
 * Background thread that initialises the network and then flushes pending outgoing data, holding
 * the owner's pendingConnect flag false while it works.
 */
package com.evnenex;

import com.evnenex.core.GameConfig;
import com.evnenex.config.PalmUtils;

final class BootstrapThread extends Thread {
    final MainCanvas owner;

    BootstrapThread(MainCanvas owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        owner.pendingConnect = false;

        try {
            PalmUtils.initNetwork(GameConfig.expectedResult);
            owner.flushPending();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally so the flag is restored even when init or flush throws.
            owner.pendingConnect = true;
        }
    }
}
