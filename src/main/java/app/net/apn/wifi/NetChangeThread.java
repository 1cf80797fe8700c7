/*
 * Runs one background detection for an ApnRefreshable and reports a change to its callback. It
 * saves apnProxy, calls stopListening, then compares the stored apnInfo name with the new node's
 * name and the old proxy string with the new one. On a difference it requests the matching network
 * feature, turns null proxy and port fields into empty strings, and calls onSuccess. Without a
 * callback no detection runs, and exceptions are printed.
 */
package app.net.apn.wifi;

import app.apn.ApnEntry;

import android.net.ConnectivityManager;

final class NetChangeThread extends Thread {
	
	final ApnRefreshable owner;

	NetChangeThread(ApnRefreshable apnRefreshable) {
		owner = apnRefreshable;
	}

	@Override
	public final void run() {
		try {
			if( null == owner.callback ) {
				owner.logger.debug("Net change Observe is null......");
				return;
			}
        	// Read before and after detection because stopListening may overwrite apnProxy with
        	// the Wi-Fi SSID.
        	final String oldProxy = owner.apnProxy;
			
			final ApnEntry newNode = owner.stopListening();
			
			final String newProxy = owner.apnProxy;
			
			owner.logger.debug("New apn node: " + newNode);
			
			owner.logger.debug("Old apn node: " + owner.apnInfo);

			if ((owner.apnInfo != null && newNode != null
					&& !newNode.apn.equals(owner.apnInfo.apn))
					|| !oldProxy.equals(newProxy)) {
				if( newNode != null && newNode.apn.equals("wifi") ) {
					owner.connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI,"*");
				} else {
					owner.connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"*");
				}
				
				if( owner.apnInfo != null && null == owner.apnInfo.proxy ) {
					owner.apnInfo.proxy = "";
				}
				if( newNode != null && null == newNode.proxy ) {
					newNode.proxy = "";
				}
				
				if( owner.apnInfo != null && null == owner.apnInfo.port ) {
					owner.apnInfo.port = "";
				}
				if( newNode != null && null == newNode.port ) {
					newNode.port = "";
				}

				owner.callback.onSuccess();
				
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
