/*
 * Offers Wi-Fi through the same ConnectionController interface as the mobile connectors. The
 * constructor registers a WifiStateTracker, whose receiver sets the public connected flag, records
 * whether Wi-Fi was already on, and logs stored scan results. connectWithApn turns Wi-Fi on if
 * needed and reads connected from the current WifiInfo. disconnect unregisters the tracker, turns
 * Wi-Fi off only if it was off at construction, and drops the manager, so the object is not
 * reused. Static helpers check scan results or the current SSID against a fixed name prefix.
 */
package app.network.wifi;

import app.apn.ConnectInfo;
import app.apn.ConnectionController;
import app.apn.StateCallback;

import com.evnenex.config.Logger;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public final class WifiNetwork implements ConnectionController {
	
	protected static Logger logger = Logger.forTag("WifiHelper");
	
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private List<?> scanResults;
	private List<?> configuredNetworks;
	private WifiManager.WifiLock wifiLock;
	private Context context;

	@SuppressWarnings("unused")
	private int networkId;

	private WifiStateTracker stateTracker;

	/**
	 * Written by WifiEventReceiver under this object's lock and by enableWifi.
	 */
	public boolean connected;

	/**
	 * True if Wi-Fi was on or enabling at construction, in which case disconnect leaves it on.
	 */
	private boolean wifiWasEnabled;

	private boolean configured;

	/**
	 * Read and cleared by WifiEventReceiver to skip its first event.
	 */
	public boolean dropFirstEvent;

	protected StateCallback listener;

	/**
	 * Reads only the stored scan results and starts no scan. SSIDs match case-insensitively by
	 * prefix, and the first match stronger than -85 dBm gives true. For example, a match at -82
	 * dBm gives true here but false in isStrongCmccNearby.
	 */
	public static boolean isCmccNearby(final Context ctx) {
		boolean found = false;

		if (ctx == null) {
			return found;
		}

		final WifiManager wifiManager = (WifiManager) ctx
				.getSystemService("wifi");
		final List<ScanResult> scanResults = wifiManager.getScanResults();
		if ((scanResults != null) && (scanResults.size() > 0)) {
			for (int j = 0; j < scanResults.size(); ++j) {
				final ScanResult scanResult = (ScanResult) scanResults
						.get(j);

				if ((scanResult.SSID == null)
						|| ((!scanResult.SSID.toLowerCase().equals("cmcc")) && (!scanResult.SSID
								.toLowerCase().startsWith("cmcc")))) {
					continue;
				}

				logger.debug("find CMCC net , signal level: "
						+ scanResult.level + "dbm");

				if (scanResult.level > -85) {
					found = true;
					break;
				}
			}

		}

		return found;
	}

	/**
	 * Same check as isCmccNearby with the stricter -80 dBm bar; a null or empty result list gives
	 * false.
	 */
	public static boolean isStrongCmccNearby(final Context ctx) {
		boolean found = false;
		if (ctx == null)
			return found;

		final WifiManager wifiManager = (WifiManager) ctx
				.getSystemService("wifi");

		final List<ScanResult> scanResults = wifiManager.getScanResults();
		if ((scanResults != null) && (scanResults.size() > 0)) {
			for (int j = 0; j < scanResults.size(); ++j) {
				final ScanResult scanResult = (ScanResult) scanResults
						.get(j);
				if ((scanResult.SSID == null)
						|| ((!scanResult.SSID.toLowerCase().equals("cmcc")) && (!scanResult.SSID
								.toLowerCase().startsWith("cmcc")))) {
					continue;
				}

				logger.debug("find CMCC net , signal level: "
						+ scanResult.level + "dbm");
				if (scanResult.level > -80) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Returns false whenever Wi-Fi is off, without checking the last connection info. From API 17
	 * getSSID() quotes the name, so the quotes are dropped before comparing.
	 */
	public static boolean isConnectedToCmcc(final Context ctx) {
		boolean result;
		if (ctx == null)
			return false;

		final WifiManager wifiManager = (WifiManager) ctx
				.getSystemService("wifi");
		if (!wifiManager.isWifiEnabled())
			return false;

		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		result = (wifiInfo != null)
				&& (wifiInfo.getSSID() != null)
				&& ((wifiInfo.getSSID().replace("\"", "").toLowerCase().equals("cmcc")) || (wifiInfo
						.getSSID().replace("\"", "").toLowerCase().startsWith("cmcc")));

		return result;
	}

	public WifiNetwork(final Context ctx) {
		this.wifiManager = null;

		this.wifiInfo = null;

		this.scanResults = null;

		this.configuredNetworks = null;

		this.wifiLock = null;

		this.context = null;

		this.networkId = -1;

		this.stateTracker = null;

		this.connected = false;

		this.wifiWasEnabled = false;

		this.configured = true;

		this.dropFirstEvent = true;

		this.listener = null;

		this.context = ctx;
		// dropFirstEvent is set before registering so the receiver skips the first event it gets.
		this.stateTracker = new WifiStateTracker(this.context, this);
		this.dropFirstEvent = true;
		this.stateTracker.register();

		this.wifiManager = ((WifiManager) this.context
				.getSystemService("wifi"));

		this.wifiInfo = this.wifiManager.getConnectionInfo();

		// Wi-Fi state 2 is "enabling"
		if ((this.wifiManager.isWifiEnabled())
				|| (this.wifiManager.getWifiState() == 2)) {
			this.wifiWasEnabled = true;
		}
		// startScan runs asynchronously, so the results read next come from an earlier scan.
		this.wifiManager.startScan();
		this.scanResults = this.wifiManager.getScanResults();
		this.configuredNetworks = this.wifiManager.getConfiguredNetworks();
		StringBuilder description = describeScanResults();
		if (description != null) {
			logger.debug("access points info:" + description.toString());
		}
		// configured becomes false only when there is no connection info and no saved network.
		if ((this.wifiInfo != null)
				|| (this.configuredNetworks.size() != 0))
			return;
		this.configured = false;
		return;
	}

	@Override
	public final void connect() {
	}

	@Override
	public final void setStateCallback(final StateCallback stateCallback) {
		this.listener = stateCallback;
	}

	/**
	 * Builds one 1-based line per result, such as "Index_1:" followed by the result's text.
	 * Returns null when no list was read and an empty builder for an empty list.
	 */
	private StringBuilder describeScanResults() {
		if (this.scanResults == null) {
			return null;
		}

		final StringBuilder description = new StringBuilder();
		for (int i = 0; i < this.scanResults.size(); ++i) {
			description.append("Index_"
					+ new Integer(i + 1).toString() + ":");
			description.append(((ScanResult) this.scanResults.get(i))
					.toString());
			description.append("\n");
		}
		return description;
	}

	/**
	 * Accepts any ConnectInfo without acting on it.
	 */
	@Override
	public final boolean connectWith(final ConnectInfo connectInfo) {
		return true;
	}

	@Override
	public final boolean connectWithApn(final String apnName) {
		// The APN name is not used.
		return enableWifi();
	}

	/**
	 * Turning Wi-Fi on does not change the result: connected depends only on the current WifiInfo
	 * having a network id, or on the receiver having set it.
	 */
	private boolean enableWifi() {
		synchronized (this) {
			// Uses the lock shared with WifiEventReceiver; an existing connection returns at once
			// without touching Wi-Fi.
			if (this.connected) {
				return this.connected;
			}
			this.connected = false;
		}

		if (!this.wifiManager.isWifiEnabled()) {
			this.wifiManager.setWifiEnabled(true);
		}

		this.wifiInfo = this.wifiManager.getConnectionInfo();
		// getNetworkId returns -1 when no network is associated.
		if ((this.wifiInfo == null) || (this.wifiInfo.getSSID() == null)
				|| (this.wifiInfo.getNetworkId() == -1)) {
			this.connected = false;
		} else {
			this.connected = true;
		}

		return this.connected;
	}

	@Override
	public final void disconnect() {
		this.stateTracker.unregister();

		// Turns Wi-Fi off only if it was neither on nor enabling at construction.
		if ((!this.wifiWasEnabled) && (this.wifiManager.isWifiEnabled())) {
			this.wifiManager.setWifiEnabled(false);
		}

		this.wifiManager = null;
		this.stateTracker = null;
		this.wifiInfo = null;
		// After these references are dropped, calls that use wifiManager or stateTracker no longer
		// work.
		if (this.scanResults != null) {
			this.scanResults.clear();
			this.scanResults = null;
		}

		if (this.configuredNetworks != null) {
			this.configuredNetworks.clear();
			this.configuredNetworks = null;
		}
	}

	@Override
	public final void release() {
	}

	@Override
	public final boolean isConnected() {
		return this.connected;
	}

	@Override
	public final boolean isConnecting() {
		return this.connected;
	}

	@Override
	public final ConnectInfo getConnectInfo()
	{
		return null;
	}
}
