/*
 * Thread that initialises the network, lets the owner reconnect if needed, and only then sets
 * pendingConnect true.
 */
package com.evnenex;

import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;

final class StartupThread extends Thread {
    final MainCanvas owner;

    StartupThread(MainCanvas owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        PalmUtils.initNetwork(GameConfig.expectedResult);
        owner.reconnectIfNeeded();
        owner.pendingConnect = true;
    }
}
