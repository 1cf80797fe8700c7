/*
 * Singleton front for a LocationClient, used through static methods. start records the scan span
 * and stopAfterFix, then posts message 10 to a LocationHandler on the main looper, which creates
 * or refreshes the client. LocationReceiver then fills in resultCode and lastLocation. The
 * coordinate getters return 90 until a fix is stored. stop ends updates but keeps the last fix;
 * destroy also forgets the fix and drops the singleton, so the next call builds a new one.
 */
package com.dalretra.android.location;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evnenex.core.StringResources;

public final class LocationService2 {
	/**
	 * True from the start message until stopLocating; shared with LocationHandler, which reads it
	 * to choose between starting and refreshing.
	 */
	boolean started;
	LocationClient client;
	/**
	 * Passed unchanged to setScanSpan each time the client is configured.
	 */
	private int scanSpan;
	boolean stopAfterFix;
	Handler handler;
	LocationReceiver listener;

	/**
	 * location result code, 0 while stopped.
	 * 
	 * success: 101 gps获取成功 102 网络获取成功 103 从缓存获取成功
	 * failure: 202 网络异常 203 定位条件异常 204 其他
	 * 
	 */
	int resultCode;

	/**
	 * last location
	 */
	BDLocation lastLocation;

	/**
	 * Created lazily by getInstance and cleared by destroy.
	 */
	private static LocationService2 instance;

	String logTag = "MCM_Logger";

	private LocationService2() {
		resultCode = 0;
		// The handler is bound to the main looper, so client creation and location requests run on
		// the main thread whichever thread calls start.
		handler = new LocationHandler(this, Looper.getMainLooper());
	}

	public static void stop() {
		getInstance().stopLocating();
	}

	public static void start(int scanSpan, boolean stopAfterFix) {
		LocationService2 serviceInstance = getInstance();
		serviceInstance.stopAfterFix = stopAfterFix;
		serviceInstance.scanSpan = scanSpan;
		// Returns at once; the client is created or refreshed later, when the handler processes
		// message 10.
		serviceInstance.handler.sendEmptyMessage(10);
	}

	public static String getLocationText() {
		LocationService2 serviceInstance = getInstance();
		String location = "";
		if (serviceInstance.lastLocation != null) {
			// Format is "longitude;latitude;altitude;resultCode", e.g. "116.4;39.9;0.0;101". The
			// result is an empty string when no fix is stored, and the code reads 0 once locating
			// has stopped.
			location = serviceInstance.lastLocation.getLongitude() + ";"
					+ serviceInstance.lastLocation.getLatitude() + ";"
					+ serviceInstance.lastLocation.getAltitude() + ";"
					+ serviceInstance.resultCode;
		}
		Log.i(serviceInstance.logTag, "get location: " + location);
		return location;
	}

	public static double getLongitude() {
		LocationService2 serviceInstance = getInstance();
		// Returns 90 when no fix has been stored; getLatitude does the same.
		return serviceInstance.lastLocation == null ? 90
				: serviceInstance.lastLocation.getLongitude();
	}

	public static double getLatitude() {
		LocationService2 serviceInstance = getInstance();
		return serviceInstance.lastLocation == null ? 90
				: serviceInstance.lastLocation.getLatitude();
	}

	public static void destroy() {
		if (instance != null) {
			// The fix is forgotten here, unlike in stop, which keeps it.
			instance.lastLocation = null;
			instance.stopLocating();
			instance = null;
		}
	}

	private static LocationService2 getInstance() {
		if (instance == null) {
			instance = new LocationService2();
		}
		return instance;
	}

	/**
	 * Unregisters and stops the client if one exists, then resets the flags. Calling it again only
	 * logs and clears fields that are already clear.
	 */
	final void stopLocating() {
		Log.i(logTag, "<===================Location Stopped===================>");
		if (client != null) {
			Log.i(logTag, "unRegisterLocationListener----------");
			client.unRegisterLocationListener(listener);
			client.stop();
			client = null;
		}
		listener = null;
		started = false;
		// 0 marks the service as stopped, as the javadoc above describes.
		resultCode = 0;
	}

	final void configureClient() {
		if (client != null) {
			// The options are rebuilt on each call from the current scanSpan: GPS on, "bd09ll"
			// coordinates, GPS-first priority, and the product name from the "app_name" string.
			// Nothing happens before a client exists.
			LocationClientOption locationOption = new LocationClientOption();
			locationOption.setOpenGps(true);
			locationOption.setCoorType("bd09ll");
			locationOption.setScanSpan(scanSpan);
			locationOption.setPriority(LocationClientOption.GpsFirst);
			locationOption.setProdName(StringResources.getStringByKey("app_name"));

			client.setLocOption(locationOption);
		}
	}
}
