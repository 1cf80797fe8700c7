/*
 * Network init thread started by the device init thread; it records the phone number fetched
 * during an update, initialises the network, and on a CMCC Wi-Fi connection probes a web page,
 * blocking on the owner's waitLock while a dialog is answered. Its finally block then either
 * resends the newest queued request or switches the connect type, and clears GameConfig.isUpdating
 * whenever the owner is still running. pendingConnect is false during the run and is set true
 * before a queued request is resent.
 */
package com.evnenex;

import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.StateBag;
import com.dalretra.android.GameActivity;
import app.network.wifi.WifiNetwork;

final class NetInitThread extends Thread {
    final MainCanvas owner;

    NetInitThread(MainCanvas owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        owner.pendingConnect = false;
        owner.log.info("InitNetThread start run !");

        long initStartTime = System.currentTimeMillis();
        try {
            boolean needInitNetwork = true;
            if (GameConfig.isUpdating) {
                owner.connecting = false;
                owner.onCycle();

                // When the last result already equals the expected one, the network init below is
                // skipped.
                if (GameConfig.lastResult.equals(GameConfig.expectedResult)) {
                    needInitNetwork = false;
                }

                if (GameConfig.playerName != null && !GameConfig.playerName.equals("")) {
                    ((GameActivity) GameActivity.activityContext).showTip("phone number:" + GameConfig.playerName);
                    owner.log.info("access phone number from net : " + GameConfig.playerName);
                    PalmUtils.storeStartupValue("_phonenumber_", GameConfig.playerName);
                } else {
                    owner.log.info("access phone number failed!");
                    ((GameActivity) GameActivity.activityContext).showTip("access phone number failed!");
                }
            } else {
                owner.log.info("needn't access phone number");
            }

            owner.connecting = true;

            if (needInitNetwork) {
                PalmUtils.initNetwork(GameConfig.expectedResult);
            }

            owner.reconnectIfNeeded();
            if (WifiNetwork.isConnectedToCmcc(GameActivity.activityContext)) {
                String response = PalmUtils.getRespondString("http://www.baidu.com", GameConfig.httpByProxy, 10000);
                // A missing response or one without "baidu" counts as a failed probe; the thread
                // waits only if dialog 4 actually showed.
                if ((response == null || response.indexOf("baidu") == -1)
                        && owner.showDialog(4)) {
                    // blocks until a dialog listener notifies the lock
                    synchronized (owner.waitLock) {
                        owner.waitLock.wait();
                    }

                    if (owner.running) {
                        owner.pendingConnect = true;
                        GameConfig.isUpdating = false;
                        // This return still passes through the finally block, so queue handling
                        // and the isUpdating reset run anyway, but the timing log below is
                        // skipped.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            GameActivity.printException(e);
            owner.log.info("InitnetThread error !!!");
        } finally {
            // Returning from finally ends the thread with no resend or connect switch once the
            // canvas stops running.
            if (!owner.running) {
                return;
            }

            if (!GameConfig.transportMode.equals("auto")
                    || GameConfig.netService == null || GameConfig.netService.isConnecting()) {
                StateBag gmlData;
                synchronized (owner) {
                    // Takes the newest entry, not the oldest, and removes it under the owner's
                    // monitor so the size check and removal act as one step.
                    if (owner.sendQueue != null && owner.sendQueue.size() > 0) {
                        gmlData = (StateBag) owner.sendQueue
                                .elementAt(owner.sendQueue.size() - 1);
                        owner.sendQueue.removeElementAt(owner.sendQueue.size() - 1);

                        owner.log.info("read last gml data from temp buffer to activie net thread , gml hashcode -> "
                                + gmlData.hashCode());
                    } else {
                        gmlData = null;
                    }
                }

                // the network is up before the request goes, else canProcess queues it again
                owner.pendingConnect = true;
                if (gmlData != null && owner.platform != null) {
                    owner.canProcess(gmlData);
                }
            } else {
                try {
                    // In auto mode with an idle service, a 50 ms pause comes before switching
                    // connect type.
                    Thread.sleep(50L);
                    owner.switchConnectType();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            GameConfig.isUpdating = false;
        }

        long elapsed = System.currentTimeMillis() - initStartTime;
        owner.log.info("Init GPRS time:" + elapsed);
    }
}
