/*
 * Handles broadcasts for the single action stored on the linked NetworkMonitor, ignoring other
 * actions and anything that arrives after unregister. For data-state broadcasts it parses the
 * state into ConnectionState and maintains monitor.dataDenied. For connectivity changes it logs
 * Wi-Fi details when ApnManager reports Wi-Fi active, and otherwise inspects the mobile
 * NetworkInfo. In each branch the first event can be dropped once through skipFirstEvent. The
 * monitor field must be set before any broadcast is delivered, since it is dereferenced without a
 * check.
 */
package com.dalretra.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalretra.tivc.Logger;

final class NetworkReceiver extends BroadcastReceiver {
    NetworkMonitor monitor;

    public NetworkReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null action, as left by unregister, or a different action returns before any state is
        // read.
        if (monitor.action == null || !intent.getAction().equals(monitor.action)) {
            return;
        }
        if (!monitor.registered) {
            return;
        }
        if (monitor.action.equals("android.intent.action.ANY_DATA_STATE")) {
            if (monitor.listener != null) {
                Logger.log((new StringBuilder()).append("Receive action: ").append(monitor.action).toString());
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String state;
                    String reason;
                    String apnName;
                    ConnectionState connectState;
                    String apnType;

                    // DISCONNECTED is the default when the state extra is missing; Enum.valueOf
                    // throws IllegalArgumentException for any name other than the four constants.
                    connectState = ConnectionState.DISCONNECTED;
                    state = bundle.getString("state");
                    if (state != null) {
                        connectState = Enum.valueOf(ConnectionState.class, state);
                    }
                    reason = bundle.getString("reason");
                    apnName = bundle.getString("apn");
                    apnType = bundle.getString("apnType");

                    // The drop happens only when the SDK level is above 3; at 3 or below the flag
                    // stays set and every event is processed.
                    if (monitor.skipFirstEvent && ApnProvider.getInstance(monitor.context).getSdkVersion() > 3) {
                        Logger.log((new StringBuilder()).append("drop first connection event: Received ").append(intent.getAction()).append(", state = ").append(connectState).append(", apnName = ").append(apnName).append(", apnType = ").append(apnType).append(", reason = ").append(reason == null ? "(unspecified)" :  reason).toString());
                        monitor.skipFirstEvent = false;
                    } else {
                        boolean networkUnavailable = bundle.getBoolean("networkUnvailable", false);
                        Logger.log((new StringBuilder()).append("Received ").append(intent.getAction()).append(" broadcast - state = ").append(connectState).append(", unavailable = ").append(networkUnavailable).append(", reason = ").append(reason == null ? "(unspecified)" :  reason).append(", apnName = ").append(apnName).toString());

                        // The state is checked before the reason, so a DISCONNECTED event whose
                        // reason is trySetupDataDenied does not set dataDenied.
                        if (connectState == ConnectionState.DISCONNECTED) {
                            Logger.log("Current apn net has been disconnect");
                        } else if (reason != null && reason.equals("trySetupDataDenied")) {
                            monitor.dataDenied = true;
                            Logger.log("desert this CONNECTED message! by reason : trySetupDataDenied");
                        } else {
                            if (connectState == ConnectionState.CONNECTING) {
                            }
                            if (connectState == ConnectionState.CONNECTED ) {
                                monitor.dataDenied = false;
                            }
                        }
                    }
                }
            }
        } else if (monitor.action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // wifiActive is fixed when ApnManager is built, so this branch follows the Wi-Fi state
            // at that moment, and unlike the other branch it does not require a listener.
            if (monitor.apnManager.isWifiActive()) {
                Logger.log((new StringBuilder()).append("Received Action:").append(intent.getAction()).toString());
                NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (monitor.skipFirstEvent && ApnProvider.getInstance(monitor.context).getSdkVersion() > 3) {
                    monitor.skipFirstEvent = false;
                    Logger.log((new StringBuilder()).append("drop first connection event, onReceive(): NetworkInfo= ").append(mNetworkInfo).toString());
                } else {
                    Logger.log((new StringBuilder()).append("onReceive(): ").append(mNetworkInfo).toString());
                    // A missing "networkInfo" extra leaves typeName null, so nothing further is
                    // logged.
                    String typeName = mNetworkInfo != null ? mNetworkInfo.getTypeName() : null;
                    if (mNetworkInfo != null && typeName != null) {
                        if (typeName.equals("WIFI")) {
                            NetworkInfo.State wifistate = mNetworkInfo.getState();
                            // Only CONNECTED logs the bssid extra; the CONNECTING and DISCONNECTED
                            // cases do nothing.
                            if (wifistate == NetworkInfo.State.CONNECTED) {
                                Logger.log((new StringBuilder()).append("connected wifi bssid:").append(intent.getStringExtra("bssid")).toString());
                            } else if (wifistate == NetworkInfo.State.CONNECTING) {
                            } else if (wifistate == NetworkInfo.State.DISCONNECTED) {
                            }
                        }
                    }
                }
            } else if (monitor.listener != null) {
                Logger.log(new StringBuilder().append("Receive action: ").append(monitor.action).toString());
                NetworkInfo mNetworkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
                if (monitor.skipFirstEvent && ApnProvider.getInstance(monitor.context).getSdkVersion() > 3) {
                    Logger.log((new StringBuilder()).append("drop first connection event, onReceive(): NetworkInfo= ").append(mNetworkInfo).toString());
                    monitor.skipFirstEvent = false;
                } else {
                    NetworkInfo mNetworkInfoExtra = (NetworkInfo)intent.getParcelableExtra("otherNetwork");
                    intent.getStringExtra("extraInfo");
                    Logger.log((new StringBuilder()).append("onReceive(): mNetworkInfo - ").append(mNetworkInfo).toString());
                    Logger.log((new StringBuilder()).append("onReceive(): NetworkInfo Extra - ").append(mNetworkInfoExtra).toString());
                    // Type 1 is ConnectivityManager.TYPE_WIFI, so only non-Wi-Fi links go on; a
                    // missing networkInfo extra skips the block.
                    if (mNetworkInfo != null && mNetworkInfo.getType() != 1) {
                        String apType = "";
                        Logger.log("STATE ATTENTION -  [MOBILE]");// 调试
                        try {
                            // If getApTypeMethod stayed null, the NullPointerException is caught
                            // here and apType falls back to an empty string.
                            apType = (String) monitor.apnManager.getApTypeMethod.invoke(mNetworkInfo);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            apType = "";
                        }
                        Logger.log("STATE ATTENTION -  [apType] - " + apType);// 调试
                        NetworkInfo.State state = mNetworkInfo.getState();
                        Logger.log("STATE ATTENTION -  [state] - " + state);// 调试
                        if (state == NetworkInfo.State.DISCONNECTED) {
                            Logger.log("Current apn net has been disconnect");
                        }
                        if (state == NetworkInfo.State.CONNECTING) {
                        }
                        // CONNECTED clears dataDenied, matching the data-state branch.
                        if (state == NetworkInfo.State.CONNECTED) {
                            monitor.dataDenied = false;
                        }
                    }
                }
            }
        }
    }
}
