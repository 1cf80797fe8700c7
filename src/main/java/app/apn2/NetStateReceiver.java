/*
 * Turns system broadcasts into ConnectionListener calls for the monitor's action. ANY_DATA_STATE
 * extras and CONNECTIVITY_CHANGE network info are read as DISCONNECTED, CONNECTING or CONNECTED,
 * and the connector's matchesApn decides whether the event concerns the managed APN. A matched
 * disconnect goes to onDataStateChanged, a matched connecting to onTimeout, a matched connected to
 * onServiceStateChanged, and an unmatched connected to onConnectionChanged. On SDK versions above
 * 3 the first event after registering is dropped, and SCAN_RESULTS triggers activateWapApn on
 * connectors that implement ApnRefreshable.
 */
package app.apn2;

import app.apn.ApnProvider;
import app.apn.ConnectState;
import app.apn.ConnectionController;
import app.net.apn.wifi.ApnRefreshable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

final class NetStateReceiver extends BroadcastReceiver {

    final NetStateMonitor monitor;

    NetStateReceiver(NetStateMonitor monitor) {
        this.monitor = monitor;
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        // unregister nulls action and clears registered, so a delivery that arrives after
        // unregistering returns here.
        if ((this.monitor.action == null) || (!intent.getAction().equals(this.monitor.action)) ||
                (!this.monitor.registered)) {
            return;
        }

        if (this.monitor.action.equals("android.intent.action.ANY_DATA_STATE")) {
            if (this.monitor.listener != null) {

                this.monitor.logger.debug("Receive action: " + this.monitor.action);
                ConnectState curState = ConnectState.DISCONNECTED;
                String reason = null;
                String apnName = null;
                String apnType = null;

                Bundle b = intent.getExtras();
                // A broadcast without extras produces no listener call.
                if (b != null) {
                    String strState = b.getString("state");
                    // A missing state counts as DISCONNECTED; a state name with no ConnectState
                    // constant makes valueOf throw IllegalArgumentException.
                    curState = (strState != null) ? ConnectState.valueOf(strState) :
                            ConnectState.DISCONNECTED;
                    reason = b.getString("reason");
                    apnName = b.getString("apn");
                    apnType = b.getString("apnType");

                    // The flag is consumed here, so only one event is dropped per registration.
                    if ((this.monitor.skipFirstEvent) &&
                            (ApnProvider.getInstance(this.monitor.context).getSdkVersion() > 3)) {
                        this.monitor.logger.debug("drop first connection event: Received " +
                                intent.getAction() +
                                ", state = " +
                                curState + ", apnName = " + apnName + ", apnType = " + apnType +
                                ", reason = " + ((reason == null) ? "(unspecified)" : reason));


                        this.monitor.skipFirstEvent = false;
                        return;
                    }

                    final boolean bNetworkUnvailable =
                            b.getBoolean("networkUnvailable", false);
                    this.monitor.logger.debug("Received " +
                            intent.getAction() +
                            " broadcast - state = " +
                            curState +
                            ", unavailable = " + bNetworkUnvailable + ", reason = " +
                            ((reason == null) ? "(unspecified)" : reason) +
                            ", apnName = " +
                            apnName);

                    // A DISCONNECTED event for another APN falls to the else branch, where it
                    // triggers no listener call.
                    if ((curState == ConnectState.DISCONNECTED) &&
                            (this.monitor.connector.matchesApn(apnName, apnType))) {


                        this.monitor.logger.debug("Current apn net has been disconnect");
                        this.monitor.listener.onDataStateChanged(intent);
                    } else {


                        // Any event with this reason that is not a matched disconnect only sets
                        // desertConnected and reaches no listener.
                        if ((reason != null) && (reason.equals("trySetupDataDenied"))) {
                            this.monitor.desertConnected = true;
                            this.monitor.logger.debug("desert this CONNECTED message! by reason : trySetupDataDenied");
                        } else {
                            if ((curState == ConnectState.CONNECTING) &&
                                    (this.monitor.connector.matchesApn(apnName, apnType))) {
                                this.monitor.listener.onTimeout();
                            }

                            if (curState == ConnectState.CONNECTED) {
                                if (this.monitor.connector.matchesApn(apnName, apnType)) {
                                    this.monitor.desertConnected = false;


                                    this.monitor.listener.onServiceStateChanged(intent);
                                } else {

                                    this.monitor.listener.onConnectionChanged(intent);
                                }
                            }
                        }
                    }
                }
            }
        } else if (this.monitor.action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

            // In wap mode only WIFI state changes are forwarded; mobile events are ignored. The
            // listener is checked for null before use.
            if (this.monitor.connector.isInWap()) {
                final String action = intent.getAction();
                this.monitor.logger.debug("Received Action:" + action);
                final NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // In WAP mode the first event is dropped, and the flag is cleared, before the
                // network type is inspected.
                if ((this.monitor.skipFirstEvent) &&
                        (ApnProvider.getInstance(this.monitor.context).getSdkVersion() > 3)) {
                    this.monitor.skipFirstEvent = false;
                    this.monitor.logger.debug("drop first connection event, onReceive(): NetworkInfo= " +
                            info);
                    return;
                }

                this.monitor.logger.debug("onReceive(): " + info);
                // The type name is compared with "WIFI", and a null NetworkInfo is skipped.
                String name = (info != null) ? info.getTypeName() : null;
                // 只检测wifi网络的联机情况
                if ((info != null) && (name != null) && (name.equals("WIFI")) &&
                        (this.monitor.listener != null)) {
                    final NetworkInfo.State state = info.getState();
                    // 连上wifi网络
                    if (state == NetworkInfo.State.CONNECTED) {
                        this.monitor.logger.debug("connected wifi bssid:" +
                                intent.getStringExtra("bssid"));

                        this.monitor.listener.onServiceStateChanged(intent);
                    } else if (state == NetworkInfo.State.CONNECTING) {

                        this.monitor.listener.onTimeout();
                    }
                    // 断开网络
                    else if (state == NetworkInfo.State.DISCONNECTED) {

                        this.monitor.listener.onDataStateChanged(intent);
                    }
                }

            } else if (this.monitor.listener != null) {
                this.monitor.logger.debug("Receive action: " + this.monitor.action);
                final NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if ((this.monitor.skipFirstEvent) &&
                        (ApnProvider.getInstance(this.monitor.context).getSdkVersion() > 3)) {
                    this.monitor.logger.debug("drop first connection event, onReceive(): NetworkInfo= " +
                            info);
                    // Unlike the WAP branch there is no return here, but the else below is
                    // skipped, so nothing is dispatched.
                    this.monitor.skipFirstEvent = false;

                } else {

                    final NetworkInfo otherNetwork = (NetworkInfo) intent
                            .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                    // The extra info string is used as the APN name that matchesApn compares.
                    final String apnName = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);

                    this.monitor.logger.debug("onReceive(): mNetworkInfo - " + info);
                    this.monitor.logger.debug("onReceive(): NetworkInfo Extra - " + otherNetwork);
                    // Only non-WIFI networks are handled. If apTypeMethod is null, invoke throws
                    // NullPointerException, which is caught, and matchesApn receives an empty
                    // type.
                    if ((info != null) && (info.getType() != ConnectivityManager.TYPE_WIFI)) {
                        this.monitor.logger.debug("STATE ATTENTION -  [MOBILE]");
                        String mAPType = "";
                        try {
                            mAPType = (String) this.monitor.connector.apTypeMethod.invoke(info);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        this.monitor.logger.debug("STATE ATTENTION -  [apType] - " + mAPType);
                        final NetworkInfo.State iState = info.getState();
                        this.monitor.logger.debug("STATE ATTENTION -  [state] - " + iState);

                        // Unlike the ANY_DATA_STATE path, these are independent checks with no
                        // reason filter.
                        if ((iState == NetworkInfo.State.DISCONNECTED) &&
                                (this.monitor.connector.matchesApn(apnName, mAPType))) {


                            this.monitor.logger.debug("Current apn net has been disconnect");
                            this.monitor.listener.onDataStateChanged(intent);
                        }
                        if ((iState == NetworkInfo.State.CONNECTING) &&
                                (this.monitor.connector.matchesApn(apnName, mAPType))) {
                            this.monitor.listener.onTimeout();
                        }

                        if (iState == NetworkInfo.State.CONNECTED) {
                            if (this.monitor.connector.matchesApn(apnName, mAPType)) {
                                this.monitor.desertConnected = false;

                                this.monitor.listener.onServiceStateChanged(intent);
                            } else {
                                this.monitor.listener.onConnectionChanged(intent);
                            }
                        }
                    }
                }

            }
        } else if (this.monitor.action.equals("android.net.wifi.SCAN_RESULTS")) {
            // The connector is checked as a ConnectionController, so only one that also implements
            // ApnRefreshable reacts to scan results.
            final ConnectionController controller = this.monitor.connector;
            if (controller instanceof ApnRefreshable) {
                ((ApnRefreshable) controller).activateWapApn();
            }

        }
    }
}
