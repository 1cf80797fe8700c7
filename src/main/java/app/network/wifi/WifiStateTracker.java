/*
 * Owns the broadcast receiver that keeps a WifiNetwork's connected flag current. register and
 * unregister are synchronized and do nothing when repeated, guarded by the registered flag. The
 * receiver also reads that flag to ignore events after unregistering. unregister clears the
 * context and cached network info along with the registration.
 */
package app.network.wifi;

import com.evnenex.config.Logger;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;

public final class WifiStateTracker {
	
	Logger logger = Logger.forClass(getClass());
	/**
	 * Back reference whose connected and dropFirstEvent fields the receiver writes.
	 */
	WifiNetwork network = null;
	WifiState wifiState = WifiState.UNKNOWN;
	Context context;
	private WifiEventReceiver receiver = new WifiEventReceiver(this);

	/**
	 * Prevents double registration and tells the receiver whether to handle events.
	 */
	boolean registered;
	private NetworkInfo lastNetworkInfo;
	private NetworkInfo currentNetworkInfo;
	private boolean wasConnected;
	private String lastBssid;

	public WifiStateTracker(final Context context, final WifiNetwork network) {
		this.context = context;
		this.network = network;
	}

	public final synchronized void register() {
		if (!this.registered) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			this.logger.debug("register wifi state Receiver!");
			// Subscribes only to CONNECTIVITY_CHANGE, the one action the receiver handles.
			this.context.registerReceiver(this.receiver, filter);
			this.registered = true;
		}
	}

	public final synchronized void unregister() {
		if (this.registered) {
			this.logger.debug("unregister net state Receiver!");
			this.context.unregisterReceiver(this.receiver);
			this.context = null;
			this.lastNetworkInfo = null;
			this.currentNetworkInfo = null;
			this.wasConnected = false;
			this.lastBssid = null;
			this.registered = false;
		}
	}
}
