/*
 * Tracks the active network, Wi-Fi or mobile, as an ApnEntry and reports changes through callback.
 * stopListening inspects WifiManager and ConnectivityManager, sets inWap, connected, connecting
 * and needScan, and returns the detected node. That node is a placeholder named "wifi" when Wi-Fi
 * is enabled or enabling, otherwise the provider's preferred APN or a node built from the
 * network's extra info. The constructor stores the node as apnInfo and picks one broadcast to
 * listen for; broadcast handlers call release(), which runs NetChangeThread to detect again and
 * compare. When scanOnConnect is set, a NetStateMonitor and a WifiScanHandler drive repeated
 * scans, and activateWapApn decides after a scan whether to report failure.
 */
package app.net.apn.wifi;

import app.apn.ApnEntry;
import app.apn.ApnProvider;
import app.apn.ConnectInfo;
import app.apn2.ApnConnector;
import app.apn2.NetStateMonitor;
import app.network.wifi.WifiNetwork;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

/**
 * Detects network changes; for wifi a placeholder apn node named "wifi" is used.
 **/
public final class ApnRefreshable extends ApnConnector {
	
	/**
	 * Wi-Fi connection info captured by the last detection; isSpecialDevice returns its SSID.
	 */
	private WifiInfo connectionInfo = null;
	/**
	 * Fixed by the constructor; when true, detecting Wi-Fi starts the scan monitor and handler.
	 */
	private boolean scanOnConnect = false;
	/**
	 * Set when Wi-Fi was still enabling at detection; it defers the first scan and keeps
	 * connecting true until connectWithApn handles the scan.
	 */
	private boolean needScan = false;
	protected NetStateMonitor netObserver = null;
	WifiScanHandler scanHandler = null;
	/**
	 * Decremented in activateWapApn while needScan is set: starting at 2, the first result gives 1
	 * and reschedules a scan, and the next gives 0 and falls through.
	 */
	private int scanRetries = 2;
	/**
	 * Time of the first scan that found the network only weakly nearby, 0 when no timer is
	 * running; failure is reported once more than 60 seconds have passed since then.
	 */
	private long lastNoApTime = 0L;
	
	/**
	 * @param scanOnConnect	whether wifi scans are run while wifi is enabled
	 **/
	public ApnRefreshable(final Context context, final boolean scanOnConnect) {
		
		// No APN type, proxy or operator is passed, because the node comes from detection rather
		// than configuration.
		super(context, null, false, null);
		
		this.scanOnConnect = scanOnConnect;
		
		ready = true;
		
		// The detected node becomes apnInfo, the baseline that NetChangeThread compares later
		// detections with.
		if (null == (apnInfo = stopListening())) {
			ready = false;
			connected = false;
			connecting = false;
		} else {
			apnName = apnInfo.apn;
			logger.debug("current active apn : " + apnName);
		}
		
		// Connectivity changes are watched for Wi-Fi, or with data-connection settings on SDK
		// version 3 or above; data-state broadcasts are watched without those settings; any other
		// combination, or no detected node, registers nothing.
		if (null != apnName) {
			if (apnName.equals("wifi")) {
				startListening("android.net.conn.CONNECTIVITY_CHANGE", this);
			} else if( hasDataConnSettings && ApnProvider.getInstance(context).getSdkVersion() >= 3 ) {
				startListening("android.net.conn.CONNECTIVITY_CHANGE", this);
			} else if( !hasDataConnSettings ) {
				startListening("android.intent.action.ANY_DATA_STATE", this);
			}
		}
	}
	
	@Override
	public final void onConnectionChanged(final Intent intent) {
		// The interface name comes from the broadcast's "iface" extra and is set to an empty
		// string when that extra is absent, before a background detection starts.
		netInterface = intent.getExtras().getString("iface");
		if (null == netInterface) {
			logger.debug("CONNECTED event did not supply interface name.");
			netInterface = "";
		}
		
		release();
	}

	/**
	 * @return always true
	 **/
	@Override
	public final boolean connectWith(final ConnectInfo ci) {
		return true;
	}
	
	@Override
	public final boolean connectWithApn(String apnType) {
		// Only the detected node's own APN name is accepted; any other name, or no detection,
		// fails at once.
		if(apnInfo == null || apnType == null) {
			return false;
		} else if (!apnType.equals(apnInfo.apn)) {
			return false;
		}
		
		boolean result = false;
		
		if (connected) {
			result = true;
		} else {
			// A pending connect is finished here: connecting is cleared first, then Wi-Fi is
			// confirmed by an SSID after an optional scan, or mobile by polling the active
			// network.
			if (connecting) {
				connecting = false;
				if( inWap ) {
				    // A scan message is queued 2 seconds out, then this thread calls
				    // waitForRelease(30000L) before clearing needScan.
				    if (needScan) {
					    logger.debug("Need scan, send scan message!");
				        scanHandler.sendEmptyMessageDelayed(0, 2 * 1000L);
				        ApnProvider.waitForRelease(30000L);
				        needScan = false;
				    }
				    final WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				    logger.debug("current WIFI network: " + info);
				    if (null != info && null != info.getSSID()) {
				    	connected = true;
				    } else {
				    	connected = false;
				    }
				} else {
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getActiveNetworkInfo();
					if (null == info) {
						return false;
					}
					
					// Polls every 3 seconds for up to 40 seconds; if no release shortens the
					// waits, a network that connects after 7 seconds is seen at the third re-read,
					// about 9 seconds in.
					long start = System.currentTimeMillis();
					while (info != null && !info.isConnected() && System.currentTimeMillis() - start < 40000L) {
						logger.debug("Wait for apn <" + apnType + "> for 3 second");
						ApnProvider.waitForRelease(3000L);
						info = cm.getActiveNetworkInfo();
					}

					// A network that vanished or never connected returns false and leaves
					// connected unchanged.
					if (info == null || !info.isConnected()) {
						return false;
					}
					connected = true;
				}
				
				result = connected;
			} else {
				result = connected;
			}
		}
		
		return result;
	}
	
	@Override
	public final boolean matchesApn(String apnType, String apnOperator) {
		return true;
	}
	
	@Override
	public final void disconnect() {
		// Besides the base disconnect, scan monitoring is torn down so no further scan messages or
		// scan results reach this instance.
		super.disconnect();
		if (null != netObserver) {
			netObserver.unregister();
			netObserver = null;
		}
		if (null != scanHandler) {
			scanHandler.removeMessages(0);
			scanHandler = null;
		}
	}
	
	@Override
	public final void onDataStateChanged(final Intent intent) {
		super.onDataStateChanged(intent);
		
		release();
	}
	
	@Override
	public final void onServiceStateChanged(final Intent intent) {
		// With data-connection settings, the interface name is read reflectively from the
		// broadcast's networkInfo. While connecting, the event completes the attempt if it names
		// the preferred APN. Otherwise it is treated as a missed connection event and passed to
		// onConnectionChanged, except on Wi-Fi without an SSID.
		if( hasDataConnSettings ) {
			try {
				if( null != interfaceNameMethod ) {
					netInterface = (String)interfaceNameMethod.invoke((NetworkInfo)intent.getParcelableExtra("networkInfo"));
				}
				if (null == netInterface) {
					netInterface = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if( connecting ) {
			final String connectApn = ApnProvider.getInstance(context).getPreferredApnName();
			String apnName = intent.getExtras().getString("apn");
			// Requires a non-null preferred APN name equal to the broadcast's "apn" extra.
			if( (null == connectApn || connectApn.equals(apnName)) && null != connectApn ) {
				logger.debug("current net connected, ApnName -> " + curApnName + ", ApnType -> " + curApnType);
				
				this.connecting = false;
				
				this.connected = true;
				
				this.netInterface = intent.getExtras().getString("iface");
				if (null == netInterface) {
					logger.debug("CONNECTED event did not supply interface name.");
					this.netInterface = "";
				}
				ApnProvider.releasePermit();
			}
		} else {
			if( inWap ) {
                final WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			    if (null == info || null == info.getSSID()) {
			        return;
			    }
			}
			
            logger.debug("[WARNING] Is there some state wrong or timeOut is too short so that uncatch the CONNECTED action?!");
            
			onConnectionChanged(intent);
		}
	}
	
	/**
	 * Returns the detected apn node mapped to a ConnectInfo.
	 * @return null if no apn node was detected.
	 **/
	@Override
	public final ConnectInfo getConnectInfo() {
		if (apnInfo == null) {
			return null;
		}
		
		ConnectInfo ci = new ConnectInfo();
		ci.node = apnInfo;
		ci.apnName = apnInfo.apn;
		ci.connectType = 2;
		
		if( null == apnInfo.proxy || null == apnInfo.port ) {
			logger.debug("proxy and port is null");
		}
		
		// Proxy use is reported when either proxy or port is non-empty; for example, a node with
		// port "80" and no proxy still gives isProxy true.
		if ((apnInfo.proxy == null || apnInfo.proxy.length() <= 0)
				&& (apnInfo.port == null || apnInfo.port.length() <= 0)) {
			ci.isProxy = false;
		} else {
			ci.isProxy = true;
		}
		
		return ci;
	}

	@Override
	public final void release() {
		// Detection runs on a minimum-priority background thread so the broadcast or scan caller
		// returns at once; each call starts a new thread.
		final Thread t = new NetChangeThread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Detects the active network and returns its node, and as side effects updates connectionInfo,
	 * connected, connecting, inWap, needScan, apnProxy, netInterface and apnIndex. It returns null
	 * when Wi-Fi is not in use and the mobile network is absent, unavailable, or neither connected
	 * nor connecting.
	 */
	protected final ApnEntry stopListening() {
		connectionInfo = null;
		// each detection starts unconnected, else a Wi-Fi connection seen before hides the mobile one
		connected = false;
		needScan = false;
		
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final int wifiStatus = wifiManager.getWifiState();
		logger.debug("current wifi state: " + wifiStatus);
		
		ApnEntry node = null;
		// Wi-Fi counts as soon as it is enabled or enabling, even before it associates; connected
		// then depends only on an SSID, which becomes apnProxy for NetChangeThread to compare.
		if( wifiManager.isWifiEnabled() || wifiStatus == WifiManager.WIFI_STATE_ENABLING ) {
            inWap = true;
            logger.debug("current active network: WIFI");
            node = new ApnEntry();
            node.apn = "wifi";
            connectionInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            logger.debug("current active network: " + connectionInfo);
            
            if (connectionInfo != null && connectionInfo.getSSID() != null) {
                connected = true;
                apnProxy = connectionInfo.getSSID();
            } else {
                connected = false;
            }
            // While Wi-Fi is enabling, scanning is left to connectWithApn; otherwise a scan is
            // requested at once. The monitor and handler are created once and reused, and pending
            // messages are dropped first so scan chains are not doubled.
            if( scanOnConnect ) {
            	if( wifiStatus == WifiManager.WIFI_STATE_ENABLING ) {
	                needScan = true;
            	}
		        if (null == netObserver) {
		        	netObserver = new NetStateMonitor(context, null, this);
		        	netObserver.register(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		        }
	        	
		        if (null == scanHandler) {
		        	scanHandler = new WifiScanHandler(this, Looper.getMainLooper());
		        } else {
		        	scanHandler.removeMessages(0);
		        }
	        	if (!needScan) {
	        		scanHandler.sendEmptyMessage(0);
	        	}
            }
	        connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI,"*");
	        // connecting stays true only while a deferred scan is pending, which is the case
	        // connectWithApn finishes.
	        if (needScan) {
	        	connecting = true;
            } else {
            	connecting = false;
            }
        }

        // Mobile detection is used when Wi-Fi is off, or when it is on with no SSID and no pending
        // scan; scan monitoring is then stopped and inWap cleared.
        if (!connected &&!needScan) {
            inWap = false;
        	
        	if (null != netObserver) {
        		netObserver.unregister();
        		netObserver = null;
        	}
        	if (null != scanHandler) {
        		scanHandler.removeMessages(0);
        		scanHandler = null;
        	}
        	
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            logger.debug("current active network: " + networkInfo);
    		if (networkInfo == null) {
    			return null;
    		}
    	    final String extendedInfo = networkInfo.getExtraInfo();
            
            // Only an available network that is connected or connecting yields a node; the
            // interface name is read reflectively when the method exists and becomes an empty
            // string when it can't be read.
            if( networkInfo.isConnectedOrConnecting() && networkInfo.isAvailable() ) {
            	try{         
                	if( null != interfaceNameMethod ) {
                		this.netInterface = (String)interfaceNameMethod.invoke(networkInfo);
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                	if (null == netInterface) {
    	    			netInterface = "";
    	    		}
                }
            	final ApnProvider provider = ApnProvider.getInstance(context);
            	node = provider.getPreferredApn();
                if( null != node ) {
                    apnIndex = node.id;
                    // The node's id is replaced by its position in apnTable.getApnIds(), or -1 when
                    // absent; apnIndex keeps the provider id. Example: ids {7, 12} with provider
                    // id 12 give index 1.
                    final int [] ids = apnTable.getApnIds();
                    boolean match = false;
                    if( null != ids ) {
                        for( int i = 0;i < ids.length; ++i ) {
                            if( ids[i] == node.id ) {
                                match = true;
                                node.id = i;
                                break;
                            }
                        }
                    }
                    if( !match ){
                    	logger.debug("apn id doesn't match: current apid ->" + node.id);
                    	node.id = -1;
                    }
                }
                logger.debug("default apn node: " + node);
                
                connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "*");
                
                // For a connected network, the node is checked against the extra info. With no
                // extra info, the preferred node is kept and named "other" if missing or unnamed;
                // with a different name, a new node named after the extra info replaces it.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                	connected = true;
                	connecting = false;
                	if( null == extendedInfo ) {
                		if( null == node ) {
                			node = new ApnEntry();
                    		node.apn = "other";
                		} else if( node.apn.length() == 0 ) {
                			node.apn = "other";
                		}
                	} else if( null == node || !node.apn.equals(extendedInfo) ) {
            			node = new ApnEntry();
                        node.apn = extendedInfo;
                        // For these names the SIM operator code is split after its first three
                        // characters, so "12345" gives mcc "123" and mnc "45"; without a code
                        // longer than three characters, fixed values per name are used.
                        if( extendedInfo.equals("3gnet")		
                        	|| extendedInfo.equals("uninet")
                        	|| extendedInfo.equals("cmnet")
                        	|| extendedInfo.equals("ctnet") ) {
                        	final String operator = provider.getSimOperator2();
                        	if( operator != null && operator.length() > 3 ) {
                        		node.mcc = operator.substring(0, 3);
                        		node.mnc = operator.substring(3);
                        		node.numeric = operator;
                        	} else {
    	        			    node.mcc = "460";
    	        			    if( extendedInfo.equals("3gnet") || extendedInfo.equals("uninet") ) {
    	        			        node.mnc = "01";
    	        			        node.numeric = "46001";
    	        			    } else if( extendedInfo.equals("cmnet") ) {
    	        			        node.mnc = "00";
    	        			        node.numeric = "46000";
    	        			    } else {
    	        			        node.mnc = "03";
    	        			        node.numeric = "46003";
    	        			    }
                        	}
                        } else if( extendedInfo.equals("3gwap")
                            || extendedInfo.equals("uniwap")
                            || extendedInfo.equals("cmwap")
                            || extendedInfo.equals("ctwap")) {
                        	final String operator = provider.getSimOperator2();
                        	if( operator != null && operator.length() > 3 ) {
                        		node.mcc = operator.substring(0, 3);
                        		node.mnc = operator.substring(3);
                        		node.numeric = operator;
                        	} else {
    	        			    node.mcc = "460";
    	        			    if( extendedInfo.equals("3gwap") || extendedInfo.equals("uniwap") ) {
    	        			        node.mnc = "01";
    	        			        node.numeric = "46001";
    	        			    } else if ( extendedInfo.equals("cmwap") ) {
    	        			    	node.mnc = "00";
    	        			        node.numeric = "46000";
    	        			    } else {
    	        			    	node.mnc = "03";
    	        			        node.numeric = "46003";
    	        			    }
                        	}
    	        			
    	        			// Port "80" and a fixed proxy are set only for this second group of
    	        			// names, so getConnectInfo reports these nodes as proxied and the
    	        			// first group as not.
    	        			node.port = "80";

    	        			if( extendedInfo.equals("ctwap") ) {
    	        				node.proxy = "10.0.0.200";
    	        			} else {
    	        				node.proxy = "10.0.0.172";
    	        			}
                        } else {
                        	logger.debug("[WARNING]Unrecognized apn: "+extendedInfo);
                        }
                    }
                } else if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                	// A connecting network keeps connecting true and returns the preferred node
                	// without the extra-info check.
                	connected = false;
            		connecting = true;
                } else {
                	connected = false;
            		connecting = false;
                }
            } else {
            	return null;
            }
        }
		
		logger.debug("detected apn node: "+node);
		
		return node;
	}
	
	public final String isSpecialDevice() {
	    
	    // SSID from the last detection's Wi-Fi info, or null when no info was captured.
	    return null != connectionInfo? connectionInfo.getSSID() : null;
	}
	
	public final void activateWapApn() {
		logger.debug("DONE Wifi scan Action: " + WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// While a deferred scan is pending, the first result only reschedules a scan 1 second
		// later; scanRetries is not reset here, so later results fall through.
		if (needScan) {
		    if (--scanRetries > 0) {
	        	scanHandler.removeMessages(0);
	        	scanHandler.sendEmptyMessageDelayed(0, 1 * 1000L);
	        	return;
		    }
	    } 

		// When WifiNetwork.isConnectedToCmcc is false, a strong nearby result reports failure at
		// once. A weaker nearby result starts a timer and reports failure once it is over 60
		// seconds old, for example first seen at 0 s and seen again at 65 s. Neither result resets
		// the timer.
		if (!WifiNetwork.isConnectedToCmcc(context)) {
    		if (WifiNetwork.isStrongCmccNearby(context)) {
    			lastNoApTime = 0L;
    			if (null != callback && null != scanHandler) {
                	callback.onFailure();
                }
    		} else if (WifiNetwork.isCmccNearby(context)) {
    			if (lastNoApTime == 0L) {
    				lastNoApTime = System.currentTimeMillis();
    			} else if (System.currentTimeMillis() - lastNoApTime > 60000L) {
    				if (null != callback && null != scanHandler) {
	                	callback.onFailure();
	                }
    			}
    		} else {
    			lastNoApTime = 0L;
    		}
        }
        
        // Reached on every path except the rescheduled retry.
        ApnProvider.releasePermit();
	}
	
	/**
	 * Same teardown as in disconnect, but without the base class disconnect.
	 */
	public final void stopObservers() {
		if (null != netObserver) {
    		netObserver.unregister();
    		netObserver = null;
    	}
    	if (null != scanHandler) {
    		scanHandler.removeMessages(0);
    		scanHandler = null;
    	}
	}
}
