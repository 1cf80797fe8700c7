/*
 * Startup thread that logs device details, runs one-time checks, and then builds the canvas's
 * container, dispatcher and bridge before loading the first UI. It starts a NetInitThread and,
 * depending on config, creates a socket or HTTP NetHandler. An in-game menu or expired prompt can
 * end the run early when the owner is no longer running. Whatever happens, the finally block
 * clears the owner's init flags, nulls its initThread reference and refreshes state, so the canvas
 * is never left marked as initialising.
 */
package com.evnenex;

import android.os.Build;

import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.GameBridge;
import com.plugin.PluginActivity;
import com.dalretra.android.GameActivity;

import java.lang.reflect.Field;

import com.evnenex.net.NetHandler;

final class DeviceInitThread extends Thread {
    final MainCanvas owner;

    DeviceInitThread(MainCanvas owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        try {
            try {
                // MANUFACTURER and HARDWARE are read through reflection and any failure is
                // ignored, so logging of the other fields still runs.
                try {
                    Class<?> buildClass = Class.forName("android.os.Build");
                    Field manufacturerField = buildClass.getField("MANUFACTURER");
                    Field hardwareField = buildClass.getField("HARDWARE");
                    owner.log.info("android.os.Build.HARDWARE:" + hardwareField.get(null));
                    owner.log.info("android.os.Build.MANUFACTURER:" + manufacturerField.get(null));
                } catch (Exception ignored) {
                }

                owner.log.info("android.os.Build.ID:" + Build.ID);
                owner.log.info("android.os.Build.DEVICE:" + Build.DEVICE);
                owner.log.info("android.os.Build.BOARD:" + Build.BOARD);
                owner.log.info("android.os.Build.BRAND:" + Build.BRAND);
                owner.log.info("android.os.Build.PRODUCT:" + Build.PRODUCT);
                owner.log.info("android.os.Build.VERSION.RELEASE:" + Build.VERSION.RELEASE);
                owner.log.info("android.os.Build.VERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL);
                owner.log.info("android.mcm.internal.version:2.5.1.6");
                owner.log.info("android.mcm.publish.version:" + GameConfig.appVersion);

                GameActivity.logDebug("MainCanvas initThread start!");

                // connecting is set here only when not updating; NetInitThread handles the
                // updating case itself.
                if (!GameConfig.isUpdating) {
                    owner.connecting = true;
                }

                String phoneInfo = PalmUtils.getPhoneNumber();
                if (phoneInfo != null) {
                    owner.log.info("android.os.available.memory: " + phoneInfo);
                    owner.log.info("android.os.total.memory: " + PalmUtils.getImsi());

                    // The value is logged as available memory; when it ends in MB the digits
                    // before the suffix are parsed, e.g. "32MB" gives 32, which falls in 1..49 and
                    // turns hints off, while an unparsable value takes the -1 fallback and is
                    // skipped.
                    if (phoneInfo.endsWith("MB")) {
                        int memorySize = PalmUtils.toIntOr(phoneInfo.substring(0, phoneInfo.length() - 2), -1);
                        if (memorySize > 0 && memorySize < 50) {
                            GameConfig.hintsShown = false;
                        }
                    }
                }

                owner.createShortcutIfNeeded();

                PluginActivity.listInstalledPlugin();

                if (!GameConfig.lastPayCode.equals("none")) {
                    owner.checkSingleOrderIfNeeded();
                }

                if (GameConfig.inGameMenu) {
                    owner.runInGameMenu();
                    // The menu may end the canvas; the thread then returns at once, though finally
                    // still clears the init state.
                    if (!owner.running) {
                        return;
                    }
                }

                if (GameConfig.isExpired) {
                    owner.showExpiredPrompt();
                    if (!owner.running) {
                        return;
                    }
                }

                owner.initConnection(GameActivity.activityContext, true);

                NetInitThread netInit = new NetInitThread(owner);
                // Priority 1 is the lowest Java thread priority.
                netInit.setPriority(1);
                netInit.start();

                GameConfig.storageRoot = "/sdcard/" + StringResources.getStringByKey("app_name") + "/";
                PalmUtils.ensureCacheDir();

                owner.container = new ComponentContainer();
                owner.view = new GameMessageDispatcher(owner);
                owner.gameCanvas = new GameBridge(owner, owner.container);

                GameConfig.saveBuffer = null;

                // HTTPS mode creates no NetHandler; retryCount 1 opens a socket to serverPort, 2
                // builds an HTTP handler on backupPort without starting it, and other values
                // create none.
                if (GameConfig.useHttps) {
                    GameConfig.wasInterrupted = false;
                } else if (GameConfig.retryCount == 1) {
                    owner.netHandler = new NetHandler("socket://" + GameConfig.serverIp + ":" + GameConfig.serverPort,
                            owner);
                    owner.netHandler.setConnectType(1);
                    owner.netHandler.setQueueMode(GameConfig.vibrateOn);
                    owner.netHandler.startConnect();
                } else if (GameConfig.retryCount == 2) {
                    owner.netHandler = new NetHandler("http://" + GameConfig.serverIp + ":" + GameConfig.backupPort,
                            owner);
                    owner.netHandler.setConnectType(2);
                }

                owner.loadResVersion();

                // If the bookshelf is off, the setup script loads logo.ui instead.
                if (!BookShelfHelper.showBookShelf()) {
                    owner.gameCanvas.runScript("setup", "system.loadUI(\"logo.ui\");", true);
                }
            } catch (Exception e) {
                GameActivity.printException(e);
                e.printStackTrace();
            }
        } finally {
            owner.clearNeedInitState();
            owner.clearInitingState();
            owner.initThread = null;
            owner.refreshState();
        }
    }
}
