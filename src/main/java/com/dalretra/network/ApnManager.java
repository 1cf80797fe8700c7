/*
 * Builds a one-time snapshot of the device's data link as a process-wide singleton. The
 * constructor probes hidden platform APIs by reflection. It then calls resolveApn to choose Wi-Fi
 * or the mobile APN, which fills the connection flags and the ApnEntry, and finally derives a
 * carrier label from the SIM's operator code. Nothing in this class recomputes that state later,
 * because the getters only read it. A fresh snapshot needs release() followed by getInstance().
 */
package com.dalretra.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.apn.ApnEntry;
import app.apn.ApnProvider;
import com.dalretra.tivc.Logger;

import java.lang.reflect.Method;

public final class ApnManager implements ConnectionCallback {
	protected Context context = null;
	protected ConnectivityManager connectivityManager = null;
	protected boolean apnAvailable = true;
	protected boolean connecting = false;
	protected boolean connected = false;
	/** 运营商解析 */
	protected String carrierName = "unknow";
	/**
	 * Reflective handle to NetworkInfo.getApType, looked up once in the constructor and left null
	 * when the platform lacks it; NetworkReceiver invokes it on mobile connectivity events.
	 */
	public Method getApTypeMethod = null;
	protected Method getInterfaceNameMethod = null;
	/**
	 * Filled only on the mobile path when hasDataConnectionClass is set; a failed or absent lookup
	 * leaves an empty string rather than null.
	 */
	public String interfaceName = null;
	/**
	 * True when either of the constructor's two class probes matches; resolveApn reads it to
	 * decide whether to query the interface name.
	 */
	protected boolean hasDataConnectionClass = false;
	protected boolean wifiActive = false;
	protected String apnName = "none";
	protected int networkType = -1;
	protected ApnEntry apnInfo = null;
	protected NetworkMonitor monitor = null;

	private String wifiSsid;
	private static ApnManager instance = null;

	/**
	 * Creates the instance on the first call; later calls ignore the argument and return the same
	 * object until release() clears the field.
	 */
	public static ApnManager getInstance(Context c) {
		if (instance == null)
			instance = new ApnManager(c);
		return instance;
	}

	private ApnManager(Context c) {
		context = c;
		connectivityManager = (ConnectivityManager) context
				.getSystemService("connectivity");
		connected = false;
		apnAvailable = true;
		// If getApType is missing, the exception skips the getInterfaceName lookup too, so both
		// fields stay null and the failure is only logged.
		try {
			Class<?>[] a = new Class[] {};
			Class<?> c2 = Class.forName("android.net.NetworkInfo");
			getApTypeMethod = c2.getMethod("getApType", a);
			getInterfaceNameMethod = c2.getMethod("getInterfaceName", a);
		} catch (Exception e) {
			Logger.log("get NetWorkInfo method exception, details: "
					+ e.getMessage());
		}
		try {
			ConnectivityManager cm = connectivityManager;
			Class<?> cl = Class.forName("android.net.ConnectivityManager");
			Method method = cl.getMethod("getBackgroundDataSetting");
			boolean state = (Boolean) method.invoke(cm);
			if (state) {
				Logger.log("background data setting is opened!");
			} else {
				Logger.log("background data setting is closed!");
			}
		} catch (Exception e) {
		}
		boolean Data_connectionClass = false;
		boolean DataConnectivityConstants = false;
		try {
			// Scans the nested classes of Settings for one whose binary name contains
			// Data_connection; the first match ends the scan.
			Class<?> cl = Class.forName("android.provider.Settings");
			Class<?>[] subCl = cl.getClasses();
			if (subCl != null) {
				for (int i = 0; i < subCl.length; ++i) {
					String name = subCl[i].getName();
					if (name.indexOf("Data_connection") != -1) {
						Data_connectionClass = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Class.forName("oms.dcm.DataConnectivityConstants");
			DataConnectivityConstants = true;
		} catch (Exception e) {
		}
		if (DataConnectivityConstants || Data_connectionClass) {
			hasDataConnectionClass = true;
		} else {
			hasDataConnectionClass = false;
		}
		// Must run after hasDataConnectionClass is set, because resolveApn reads that flag on the
		// mobile path.
		apnInfo = resolveApn();
		// A null result means neither Wi-Fi nor a mobile link qualified, so availability and both
		// connection flags are forced false.
		if (apnInfo == null) {
			apnAvailable = false;
			connected = false;
			connecting = false;
		} else {
			apnName = apnInfo.apn;
			Logger.log("dectected apn: " + apnName + ", with proxy: "
					+ apnInfo.proxy + " " + apnInfo.port);
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The label is set only with a ready SIM. GSM phones check three operator codes, two of
		// which share one label; every other phone type checks a single code, and the CDMA log
		// line appears only when it matches.
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String operator = telephonyManager.getNetworkOperator();
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				Logger.log("current phone type : GSM");
				if (operator.equals("46000") || operator.equals("46002")) {
					carrierName = "china mobile";
				} else if (operator.equals("46001")) {
					carrierName = "china union";
				} else {
					carrierName = "unknow";
				}
			} else {
				if (operator.equals("46003")) {
					Logger.log("current phone type : CDMA");
					carrierName = "china telecom";
				} else {
					carrierName = "unknow";
				}
			}
		} else {
			carrierName = "unknow";
		}
	}

	/**
	 * Wi-Fi wins when it is enabled or enabling and is either associated or still enabling, giving
	 * an entry named wifi; otherwise the active NetworkInfo decides. It also sets connected,
	 * connecting, wifiActive, wifiSsid and interfaceName as side effects.
	 */
	private ApnEntry resolveApn() {
		ApnEntry apn = null;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiManager.getWifiState();
		if (wifiManager.isWifiEnabled() || wifiState == WifiManager.WIFI_STATE_ENABLING) {
			wifiActive = true;
			Logger.log("current active network: WIFI");
			apn = new ApnEntry();
			apn.apn = "wifi";
			WifiInfo wifiInfo = ((WifiManager) context
					.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			Logger.log("WIFI info: " + wifiInfo);
			// A non-null SSID with an assigned network id is treated as connected, even if association has not finished.
			if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getNetworkId() != -1) {
				connected = true;
				wifiSsid = wifiInfo.getSSID();
			} else {
				connected = false;
			}
			if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
				connecting = true;
			} else {
				connecting = false;
			}
		}
		// Wi-Fi that is enabled but not associated also lands in the else branch, falls back to
		// the mobile link and clears wifiActive again.
		if (connected || connecting) {
			return apn;
		} else {
			wifiActive = false;
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			Logger.log("current active network: " + info);
			if (info == null) {
				return null;
			}
			String currentAPN = info.getExtraInfo();
			boolean connectedOrConnecting = info.isConnectedOrConnecting();
			// A link that fails this test goes to the final null return without touching connected
			// or connecting.
			if (connectedOrConnecting && info.isAvailable()) {
				if (hasDataConnectionClass) {
					try {
						if (getInterfaceNameMethod != null) {
							interfaceName = (String) getInterfaceNameMethod
									.invoke(info);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (interfaceName == null) {
							interfaceName = "";
						}
					}
				}
				ApnEntry defaultApn = ApnProvider.getInstance(context)
						.getPreferredApn();
				Logger.log("default apn node: " + defaultApn);
				connectivityManager.startUsingNetworkFeature(
						ConnectivityManager.TYPE_MOBILE, "*");
				// The preferred entry is the starting candidate and may be null; outside the
				// CONNECTED state it is returned unchanged, and a null return makes the
				// constructor clear connecting again.
				apn = defaultApn;
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					connected = true;
					connecting = false;
					// With no extra info, the preferred entry is kept, or is replaced by one named
					// other when it is missing or has an empty apn.
					if (currentAPN == null) {
						if (apn == null) {
							apn = new ApnEntry();
							apn.apn = "other";
						} else if (apn.apn.length() == 0) {
							apn.apn = "other";
						}
					} else if (apn == null || !apn.apn.equals(currentAPN)) {
						apn = new ApnEntry();
						apn.apn = currentAPN;
						if (currentAPN.equals("3gnet") || currentAPN.equals("uninet")
								|| currentAPN.equals("cmnet")
								|| currentAPN.equals("ctnet")) {
							String op = ApnProvider.getInstance(context)
									.getSimOperator2();
							// An operator string longer than three characters is split after the
							// third, so 46001 gives mcc 460 and mnc 01; a shorter or null string
							// falls back to fixed codes picked by APN name.
							if (op != null && op.length() > 3) {
								apn.mcc = op.substring(0, 3);
								apn.numeric = op;
								apn.mnc = op.substring(3);
							} else {
								apn.mcc = "460";
								if (currentAPN.equals("3gnet")
										|| currentAPN.equals("uninet")) {
									apn.mnc = "01";
									apn.numeric = "46001";
								} else if (currentAPN.equals("cmnet")) {
									apn.mnc = "00";
									apn.numeric = "46000";
								} else {
									apn.mnc = "03";
									apn.numeric = "46003";
								}
							}
						} else if (currentAPN.equals("3gwap")
								|| currentAPN.equals("uniwap")
								|| currentAPN.equals("cmwap")
								|| currentAPN.equals("ctwap")) {
							String op = ApnProvider.getInstance(context)
									.getSimOperator2();
							if (op != null && op.length() > 3) {
								apn.mcc = op.substring(0, 3);
								apn.numeric = op;
								apn.mnc = op.substring(3);
							} else {
								apn.mcc = "460";
								if (currentAPN.equals("3gwap")
										|| currentAPN.equals("uniwap")) {
									apn.mnc = "01";
									apn.numeric = "46001";
								} else if (currentAPN.equals("cmwap")) {
									apn.mnc = "00";
									apn.numeric = "46000";
								} else {
									apn.mnc = "03";
									apn.numeric = "46003";
								}
							}
							// Only these wap names get a port and proxy, so hasProxy returns true
							// for them.
							apn.port = "80";
							if (currentAPN.equals("ctwap")) {
								apn.proxy = "10.0.0.200";
							} else {
								apn.proxy = "10.0.0.172";
							}
						} else {
							Logger.log("[WARNING]Unrecognized apn: " + currentAPN);
						}
					}
				} else if (info.getState() == NetworkInfo.State.CONNECTING) {
					connected = false;
					connecting = true;
				} else {
					connected = false;
					connecting = false;
				}
				return apn;
			}
		}
		return null;
	}

	/** "china mobile", "china union", "china telecom" or "unknow", from the SIM's operator. */
	public final String getCarrierName() {
		return carrierName;
	}

	public final boolean isWifiActive() {
		return wifiActive;
	}

	/**
	 * Unregisters the monitor before dropping references, then clears the singleton so the next
	 * getInstance re-runs every probe; on the released object getCarrierName returns null.
	 */
	public final void release() {
		if (monitor != null) {
			monitor.unregister();
			monitor = null;
		}
		connecting = false;
		connectivityManager = null;
		interfaceName = null;
		connected = false;
		apnInfo = null;
		carrierName = null;
		context = null;
		apnName = null;
		getInterfaceNameMethod = null;
		getApTypeMethod = null;
		wifiSsid = null;
		instance = null;
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean isApnAvailable() {
		return apnAvailable;
	}

	/**
	 * Needs both proxy and port to be non-empty; an entry built for a wap name above passes.
	 */
	public final boolean hasProxy() {
		return apnInfo != null && apnInfo.proxy != null
				&& apnInfo.proxy.length() > 0 && apnInfo.port != null
				&& apnInfo.port.length() > 0;
	}

	public final String getProxy() {
		return apnInfo == null ? null : apnInfo.proxy;
	}

	public final String getPort() {
		return apnInfo == null ? null : apnInfo.port;
	}

}
