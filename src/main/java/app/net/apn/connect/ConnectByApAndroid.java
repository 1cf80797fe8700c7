/*
 * Drives a mobile data connection to one APN by polling the active network and by listening for
 * data-state broadcasts. connectById sets connecting and, once, sets the preferred APN and
 * requests the mobile feature. It then loops under ApnProvider.lock, calling
 * ApnProvider.waitForRelease(10000L) between passes. The loop ends when the active network is
 * connected, when 40 seconds have passed, or when onServiceStateChanged clears connecting, records
 * the interface and calls ApnProvider.releasePermit. The polling loop and the broadcast callback
 * share the connecting, connected, netInterface and apnIndex fields, and connect() clears them
 * before a new attempt.
 */
package app.net.apn.connect;

import app.apn.ApnProvider;
import app.apn2.ApnConnector;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectByApAndroid extends ApnConnector {

	public ConnectByApAndroid(final Context context, final String apnType, final boolean proxy, final String operator) {
		
		super(context, apnType, proxy, operator);
		
		startListening("android.intent.action.ANY_DATA_STATE", this);
		
		logger.debug("ConnectByApAndroid init -> apnType : "+apnType
						+",proxy -> "+proxy
						+",operator -> "+operator);
	}
	
	/**
	 * Resets the connection state.
	 */
	@Override
	public final void connect() {
		super.connect();
		
		// Cleared after super.connect() so an earlier attempt's flags and interface cannot carry
		// into the next connectById; an apnIndex of -1 makes matchesApn return false.
		connecting = false;
		connected = false;

		netInterface = null;
		apnIndex = -1;
	}
	
	@Override
	public final boolean connectById(int apnId) {
		if(!ready) {
			return false;
		}
		
		// The budget is measured from start; with 10-second waits per pass, the elapsed check
		// first exceeds 40000 ms on about the fifth pass.
		timeoutMillis = 40000L;
		apnIndex = apnTable.getApnId(apnId);
		curApnType = apnTable.getApnType(apnId);
		connecting = true;
		netInterface = null;
		long start = System.currentTimeMillis();
		boolean requestCalled = false;
		
		while (this.connecting) {
			synchronized (ApnProvider.lock) {
				curApnName = apnTable.getApn(apnId);
				logger.debug("Try to connect apn: " + curApnName + ", id: "+ apnIndex + ", type: "+ curApnType);
				
				// Once requestCalled is set, every later pass takes the else branch and does
				// nothing, so completion then comes only from onServiceStateChanged or the
				// timeout.
				if (dataManager.hasApnId(apnIndex) && !requestCalled) {
					if( !netStateMonitor.desertConnected ) {
						NetworkInfo info = connectivityManager.getActiveNetworkInfo();
						logger.debug("Current networkInfo : " + info);
						String extraInfo = info != null ? info.getExtraInfo() : null;
						if (info != null) {
							// A null extra info counts as a match; otherwise it must equal the APN
							// name being connected.
							if( extraInfo == null || (extraInfo != null && extraInfo.equals(curApnName)) ) {
								if (info.isAvailable() && info.isConnected()) {
									logger.debug("Network has been Connected");
									connected = true;
									this.connecting = false;
									connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "*");
									return true;
								} else if (info.isConnectedOrConnecting()) {
									logger.debug("connecting!");
								}
							}
						} else {
							logger.debug("This networkInfo is unexpected!!!");
						}
					}
				} else {
					if (!requestCalled) {
						
						dataManager.setPreferredApn(apnIndex);
						connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "*");
						
						requestCalled = true;
					}
				}
				
				if (System.currentTimeMillis() - start > timeoutMillis) {
					logger.debug("apn <" + curApnName + "> connection is iTimeOut");
					this.connecting = false;
					connected = false;
					break;
				}
			}
			
			logger.debug("wait connecting of apn <" + curApnName + "> for 10 seconds ");
			
			ApnProvider.waitForRelease(10000L);

		}
		
		// Reached after the timeout or after the callback cleared connecting; success depends on
		// whether an interface name was recorded, and an empty string counts.
		if (this.netInterface == null) {
			connected = false;
			return false;
		}
		
		connected = true;
		
		return true;
	}

	@Override
	public final boolean matchesApn(String apnType, String apnOperator) {

		logger.debug("compare:"
				+ "curApn -> " + curApnName
				+ ", apn -> " + apnType);
		
		// True only during a connect with a known apnIndex, when the given value equals both the
		// provider's preferred APN name and curApnName.
		if (apnType != null && curApnName != null && connecting) {
			if( apnIndex != -1 && ApnProvider.getInstance(context).hasApnId( apnIndex ) ) {
				String apnName = ApnProvider.getInstance(context).getPreferredApnName();
				if( apnName != null && apnName.equals(apnType) && apnType.equals(curApnName) ) {
					return true;
				}
			}
		}
		
		return false;
	}

	
	@Override
	public final void onServiceStateChanged(Intent intent) {
		// With the data-connection settings flag off, a broadcast during connecting completes the
		// attempt; outside an attempt, an unconnected instance with a callback reports success for
		// a late event.
		if( !hasDataConnSettings ) {
			if ( connecting ) {
				logger.debug("current net connected, ApnName -> " + curApnName + ", ApnType -> " + curApnType);
				
				this.connecting = false;
				
				this.connected = true;
				
				this.netInterface = intent.getExtras().getString("iface");
				if (null == netInterface) {
					logger.debug("CONNECTED event did not supply interface name.");
					this.netInterface = "";
				}
				ApnProvider.releasePermit();
			} else {
				if( !connected && null != callback ) {
					logger.debug("[WARNING] Is there some state wrong or timeOut is too short so that uncatch the CONNECTED action?!");
					callback.onSuccess();
				}
			}
		}
	}
	
	@Override
	public final void reset() {
		super.reset();
	}
}
