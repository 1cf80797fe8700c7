/*
 * Reads the first row of the telephony provider's preferred-APN table into an ApnEntry and reports
 * the SIM operator code and the platform SDK level. Instances come from getInstance, which
 * rebuilds the singleton when handed a different Context and refreshes sdkVersion on every call.
 * As a result, getSdkVersion reflects the platform only once getInstance has run.
 */
package com.dalretra.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import app.apn.ApnEntry;
import com.dalretra.tivc.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

public final class ApnProvider {
	public static ApnProvider instance = null;
	private static final Uri preferApnUri = Uri
			.parse("content://telephony/carriers/preferapn");
	public static byte[] lock = new byte[0];
	public static Semaphore semaphore = new Semaphore(0);
	protected Context context = null;
	private int sdkVersion = 1;

	public final int getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * Returns null for a null Context. SDK_INT is read first, then the older string SDK field
	 * parsed as a number; if both fail, sdkVersion keeps its previous value, which is 1 on a new
	 * instance.
	 */
	public static ApnProvider getInstance(Context c) {
		if (c == null) {
			return null;
		}
		if (instance == null) {
			instance = new ApnProvider(c);
		} else if (instance != null) {
			if ((!instance.context.equals(c))) {
				instance = new ApnProvider(c);
			}
		}
		try {
			Class<?> c2 = Class.forName("android.os.Build$VERSION");
			try {
				Field f = c2.getField("SDK_INT");
				instance.sdkVersion = (Integer) f.get(null);
			} catch (Exception e) {
				Field f = c2.getField("SDK");
				String version = (String) f.get(null);
				instance.sdkVersion = Integer.valueOf(version);
			}
		} catch (Exception e) {
		}
		return instance;
	}

	private ApnProvider(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the query gives no cursor or no rows. Name, apn, proxy and port are turned
	 * from null into empty strings, while user, password, mcc, mnc and type may stay null. On an
	 * exception, whatever entry was built so far is returned.
	 */
	public final ApnEntry getDefaultApn() {
		ApnEntry apnNode = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					preferApnUri,
					null,
					null,
					null,
					null);
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() <= 0) {
				return null;
			}
			cursor.moveToFirst();
			apnNode = new ApnEntry();
			apnNode.name = cursor.getString(cursor.getColumnIndex("name"));
			apnNode.id = cursor.getInt(cursor.getColumnIndex("_id"));
			apnNode.apn = cursor.getString(cursor.getColumnIndex("apn"));
			apnNode.name = apnNode.name == null ? "" : apnNode.name;
			apnNode.apn = apnNode.apn == null ? "" : apnNode.apn;
			apnNode.proxy = cursor.getString(cursor.getColumnIndex("proxy"));
			apnNode.port = cursor.getString(cursor.getColumnIndex("port"));
			apnNode.proxy = apnNode.proxy == null ? "" : apnNode.proxy;
			apnNode.port = apnNode.port == null ? "" : apnNode.port;
			apnNode.user = cursor.getString(cursor.getColumnIndex("user"));
			apnNode.password = cursor.getString(cursor.getColumnIndex("password"));
			apnNode.mcc = cursor.getString(cursor.getColumnIndex("mcc"));
			apnNode.mnc = cursor.getString(cursor.getColumnIndex("mnc"));
			apnNode.type = cursor.getString(cursor.getColumnIndex("type"));
			cursor.close();
		} catch (Exception e) {
			Logger.log("get Default apn error: " + e.toString());
			return apnNode;
		}
		return apnNode;
	}

	public final String getSimOperator3() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The MCC and MNC digits of the SIM's operator, as a single string.
		return tm.getSimOperator();
	}
}
