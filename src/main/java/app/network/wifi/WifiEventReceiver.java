/*
 * Updates WifiNetwork.connected from Wi-Fi connectivity broadcasts for the WifiStateTracker that
 * registers it. CONNECTED sets the flag and releases the ApnProvider permit, CONNECTING and
 * DISCONNECTED clear it, and other states change nothing.
 */
package app.network.wifi;

import app.apn.ApnProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;

final class WifiEventReceiver extends BroadcastReceiver {
	
	final WifiStateTracker tracker;

	WifiEventReceiver(final WifiStateTracker wifiStateTracker) {
		this.tracker = wifiStateTracker;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		this.tracker.logger.debug("Received Action:" + action);

		// Events are handled only while the tracker is registered; other actions, or any event
		// after unregistering, only reach the warning log.
		if ((action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
				&& (this.tracker.registered))
		{
			// On SDK versions above 3, the first event after WifiNetwork sets dropFirstEvent is
			// skipped once and the flag is cleared.
			if ((this.tracker.network.dropFirstEvent)
					&& (ApnProvider.getInstance(this.tracker.context)
							.getSdkVersion() > 3))
			{
				this.tracker.network.dropFirstEvent = false;
				this.tracker.logger.debug("drop first wifi event");
				return;
			}

			final NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra("networkInfo");
			String str = (networkInfo == null) ? null : networkInfo.getTypeName();
			// Broadcasts with no networkInfo extra or for another network type are ignored.
			if ((networkInfo == null) || (str == null)
					|| (!str.equals("WIFI")))
				return;

			NetworkInfo.State st = networkInfo.getState();

			if (st == NetworkInfo.State.CONNECTED) {
				// Locks the same WifiNetwork instance that enableWifi synchronizes on.
				synchronized (this.tracker.network) {
					this.tracker.network.connected = true;
				}

				this.tracker.logger.debug("connected wifi bssid:"
						+ intent.getStringExtra("bssid"));

				ApnProvider.releasePermit();
			} else if ((st == NetworkInfo.State.CONNECTING)
					|| (st == NetworkInfo.State.DISCONNECTED)) {
				synchronized (this.tracker.network) {
					this.tracker.network.connected = false;
				}
			}
		} else {
			Log.w("MCM_Logger", "WifiListener[Debug] onReceived() called with "
					+ this.tracker.wifiState.toString() + " and " + intent);
		}
	}
}
