/*
 * Runnable posted on the dispatcher's handler that turns a held press into repeated pointer events
 * and delivers a pending release.
 */
package com.evnenex;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.TouchState;

final class DelayedRefreshTask implements Runnable {
    final GameMessageDispatcher host;

    DelayedRefreshTask(GameMessageDispatcher host) {
        this.host = host;
    }

    public final void run() {
        if (host.pressEvent != null) {
            UiComponent item = GameConfig.cursorItem;
            TouchState press = host.pressEvent;
            // The press is cleared before reposting, so the next run repeats only if pressEvent is
            // set again; otherwise it clears pendingPress.
            host.pressEvent = null;

            // Event code 25 goes only to a cursor item outside the pointer chain and root;
            // auto-layout items get focus first.
            if (item != null && !item.inPointerChain() && !item.inPointerRoot()) {
                if (item.autoLayout) {
                    GameMessageDispatcher.sceneManager.requestFocus(item);
                    GameMessageDispatcher.sceneManager.refocus();
                }

                item.handlePointerEvent((byte) 25, press);
            }

            // keeps repeating while the press is held
            host.delayHandler.postDelayed(new DelayedRefreshTask(host), 150);

            GameMessageDispatcher.controller.refreshState();
        } else {
            host.pendingPress = false;
        }

        // The release is checked on every run, whether or not a press was pending, and is
        // dispatched as code 27.
        if (host.releaseEvent != null) {
            host.processPointer((byte) 27, host.releaseEvent);
            host.releaseEvent = null;

            GameMessageDispatcher.controller.refreshState();
        }
    }
}
