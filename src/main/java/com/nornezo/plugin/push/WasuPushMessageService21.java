package com.nornezo.plugin.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evnenex.config.ConfigLoader;
import com.evnenex.core.GameConfig;
import com.nornezo.plugin.push.b.PushMessageRequest;

/**
 * Background service that polls the push server and shows the received messages as notifications.
 */
public class WasuPushMessageService21 extends Service{
	
	/** Push server address */
    String   serverHost         = "203.0.113.10";
    int      serverPort         = 3013;
    /** Socket client for the push server */
    PushSocketClient  socketClient       = null;
	/** Current request task */
	PushRequestTask     requestTask        = null;
	/** Current network type: "mobile", "WifiAvailable" or "NoNetwork" */
	 public static  String networkType;
	/** Mobile Network Code */
	static String mncCode;
	
	/** Device ID */
	private static String deviceId = null;
	
    static  int    pollInterval       = 60000;
    public static boolean pollingEnabled = true;
    public boolean requesting = false;
    PushMessageRequest   requestParams      = null;
    
    NotificationManager notificationManager;
    Notification notification;
    
    Handler handler = new PushMessageHandler(this);
    /** Starts the next request when posted */
    Runnable pollRunnable = new PushPollTask(this);

    @Override
	public IBinder onBind(Intent intentn) {
		return null;
	}
    
    @Override
    public void onCreate() {
    	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	long when = System.currentTimeMillis();
    	notification = new Notification();
        pollingEnabled = true;
        // started alone (at boot), the service reads raw/config itself
        if (GameConfig.pushServerHost == null) {
            ConfigLoader.load(null, this);
        }
        serverHost = GameConfig.pushServerHost;
        serverPort = GameConfig.pushServerPort;
        applyDefaults();
        readDeviceId();
        String ip = "mIPAddress="+serverHost+";mPort="+serverPort;
        if(serverHost!=null&&serverHost.length()!=0&&serverPort!=0&&deviceId!=null&&deviceId.length()!=0){
        	socketClient= new PushSocketClient(serverHost,serverPort);
        }
        super.onCreate();
		registerReceiver(mReceiver, makeFilter());       
    }
    
    /**
     * Builds the filter for connectivity changes.
     */
	private IntentFilter makeFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return filter;
	}
	
	/**
	 * Reacts to connectivity changes.
	 */
	private final BroadcastReceiver mReceiver = new ConnectivityReceiver(
			WasuPushMessageService21.this);
    
    
    /** Stops polling and starts the service again. */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
        Intent intent = new Intent();
        intent.setClass(this, WasuPushMessageService21.class);
        startService(intent);
    }
 
    
    

    @Override
    public boolean onUnbind(Intent intent) {
		return false;
    }  	

    @Override
    public void onRebind(Intent intent) {
    }

	/** Schedules the next poll. */
    @Override
    public void onStart(Intent intent, int startId) {
        if (pollingEnabled) { handler.postDelayed(pollRunnable, pollInterval); 
        }
        super.onStart(intent, startId);
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Returns the last two digits of the given operator code, or of a code chosen from the SIM's carrier. */
	final String extractMnc(String mnc)
	{
		if (mnc != null && mnc.length() == 5)
			return mnc.substring(3, 5);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        int version = 0;
	  
        try 
        { 
            {
            	Class<?> cls = Class.forName("android.os.Build$VERSION"); 
            	
            	try { 
            		java.lang.reflect.Field sdkIntFieldName = cls.getField("SDK_INT"); 
            		version = sdkIntFieldName.getInt(cls); 
            	} catch (Exception e) { 
            		// older platforms only have the string field
            		java.lang.reflect.Field sdkIntFieldName = cls.getField("SDK"); 
            		version = Integer.valueOf((String)(sdkIntFieldName.get(cls)));
            	} 
            }
        } catch (Exception e) {
        }
        
        if( version >= 7 ) 
        {
        	if( networkType != TelephonyManager.NETWORK_TYPE_EVDO_0 &&
        	networkType != TelephonyManager.NETWORK_TYPE_EVDO_A &&
				(networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
				networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
				networkType == TelephonyManager.NETWORK_TYPE_HSPA) )
			{
				String net = "HSPA";
				if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA )
				{
					net = "HSDPA";
				}
				else if(networkType == TelephonyManager.NETWORK_TYPE_HSUPA )
				{
					net = "HSUPA";
				}
				String str = "current network type : " + net;
			}
        }
		
		// carrier of the ready SIM
      	String carrier = "unknow";
      	if( tm.getSimState() == TelephonyManager.SIM_STATE_READY )
      	{
      		String simOperator = tm.getNetworkOperator();
      		if( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM )
      		{
      			if( simOperator.equals("46000") || simOperator.equals("46002") ) 	carrier = "china mobile";
      			else if( simOperator.equals("46001") ) 			carrier = "china union";
      			else 											carrier = "unknow";
      		} else {
      			if( simOperator.equals("46003") )			carrier = "china telecom";
      			else										carrier = "unknow";
      		}
      	}
      	if( carrier.equals("china telecom") ) 			mnc = "46003";
      	else if(  carrier.equals("china union") )		mnc = "46001";
      	else if(  carrier.equals("china mobile") )		mnc = "46000";
      	else 											mnc = "46000";
		
		return mnc.substring(3, 5);
	}
	
	/** Restores the poll interval and server address when they are unset. */
	final void applyDefaults() {
		if(pollInterval<=0){
			pollInterval=60000;
		}
		if(serverHost==null||serverHost.length()==0){
			serverHost="203.0.113.10";
		}
		if(serverPort<=0){
			serverPort = 3013;
		}
	}
	
    
	/** Reads the device ID, falling back to zeros. */
	final String readDeviceId() {
		deviceId = ((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (deviceId == null) { deviceId = "000000000000000"; }
		return deviceId;
	}
	
	public final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (cm != null) {
			try {
				info = cm.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					if (info.isConnected()) {
						int n = info.getType();
						return true;
					}    			
				}
			} catch (SecurityException e) {
				Log.w("WasuPushMessageService21", "Permission has been removed. Cannot determine network type: " + e.getMessage());
			}
		}    	        	
		return false;
	}
	
}
