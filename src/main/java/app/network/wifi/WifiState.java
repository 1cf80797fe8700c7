/*
 * Wi-Fi connection states held by WifiStateTracker, which starts at UNKNOWN.
 */
package app.network.wifi;

public enum WifiState {
	UNKNOWN, CONNECTED, NOT_CONNECTED;
}
