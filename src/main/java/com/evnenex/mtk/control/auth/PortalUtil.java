/*
 * Static helpers for the portal code: formatted timestamps for login and logout times, an
 * append-only text log in the app's files directory, and the check that the current Wi-Fi network
 * is one of the portal SSIDs.
 */
package com.evnenex.mtk.control.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalretra.android.GameActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PortalUtil {

	
	public static String currentTimestamp() {
	
		// A new formatter is built on each call, so no formatter instance is shared between
		// threads. HH gives 24-hour time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}
	
	private static File logFile() {
		Context context = GameActivity.activityContext;
		// Logging is silently skipped until the static activity context has been set.
		if (context == null) {
			return null;
		}
		return new File(context.getFilesDir(), "g3wlan.log");
	}
	
	public static void writeLog(String text) {
		File f = logFile();
		if (f == null) {
			return;
		}
		// A creation failure is ignored. The FileWriter below opens in append mode, so each call
		// adds to the end of the log.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		BufferedWriter bw = null;
		FileWriter fw = null;
		try {
			fw = new FileWriter(f, true);
			bw = new BufferedWriter(fw);
			// Each entry starts with month-day and 12-hour time (hh, with no AM/PM marker) and
			// ends with a blank line. Write errors are swallowed.
			bw.append(new SimpleDateFormat("MM-dd hh:mm:ss  ").format(new Date(System.currentTimeMillis())));
			bw.append(text);
			bw.append("\r\n\r\n");
		} catch (Exception e) {
		} finally {
			if (bw != null) {
				try {
					// Closing the BufferedWriter flushes the buffered entry and also closes the
					// FileWriter beneath it.
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Check whether connected to CMCC.
	 * @param connectivityManager	 Connectivity manager to check connection status.
	 * @param wifiManager	Wifi manager to check SSID.
	 * @return true if connected to CMCC, false if not connected to CMCC
	 */
	public static boolean isConnectedToCmcc(ConnectivityManager connectivityManager, WifiManager wifiManager) {
		
		// The SSID is read only when Wi-Fi network info exists and its state is CONNECTED.
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
        	WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        	if (connectionInfo != null) {
        		/*
				 * The SSID may also be 'CMCC-EDU' or 'CMCC-EDU-TEST'; from API 17 getSSID() quotes it.
			 	 */
	        	if ((connectionInfo.getSSID() != null) &&
	        			( "CMCC".equals(connectionInfo.getSSID().replace("\"", ""))
	        				|| "CMCC-EDU".equals(connectionInfo.getSSID().replace("\"", ""))
	        				|| "CMCC-EDU-TEST".equals(connectionInfo.getSSID().replace("\"", "")))) {
	        		// Quote characters are stripped before comparing, so quoted and unquoted SSIDs
	        		// both match. The comparison is exact and case-sensitive.
	        		return true;
	        	}
        	}
        }
		return false;
	}
}
