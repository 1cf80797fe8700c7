/*
 * Posts Wi-Fi scans on the given looper. Each message, while the owner's scanHandler is set and
 * Wi-Fi is enabled or enabling, starts a scan and schedules the next message 60 seconds later, so
 * the chain stops once scanHandler is cleared or Wi-Fi turns off.
 */
package app.net.apn.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Starts a wifi scan every minute while wifi is enabled or enabling.
 **/
final class WifiScanHandler extends Handler {
	final ApnRefreshable owner;

	public WifiScanHandler(final ApnRefreshable apnRefreshable, final Looper looper) {
		super(looper);
		
		owner = apnRefreshable;
	}

	@Override
	public final void handleMessage(final Message msg) {
		if (null != owner.context && null != owner.scanHandler) {
			final WifiManager manager = (WifiManager) owner.context.getSystemService(Context.WIFI_SERVICE);
			
			if (manager.isWifiEnabled() || manager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				manager.startScan();
				sendEmptyMessageDelayed(0, 60 * 1000L);
			}
		}
	}
}
