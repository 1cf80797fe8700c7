/*
 * Holds the player settings. They are filled either from an Intent's extras by loadFromIntent or
 * by setPlayUrl, and both then pass the config to UrlParser.parse once playUrl is set.
 * loadFromIntent also configures the Logger and normalizes language to "_en" or "_cn".
 */
package com.dalretra.tivc;

import android.content.Intent;
import android.os.Bundle;

public final class PlayerConfig {

	/**
	 * Static, so every config shares it; MediaUtils puts it in the msisdn field of its request
	 * header.
	 */
	public static String defaultMsisdn = "13800000000";

	String playUrl;
	public int maxRetries;
	boolean fullScreen = true;
	public boolean showControls = true;
	public boolean keepScreenOn = false;
	public boolean closeOnFinish = true;
	public boolean proxy = true;
	public boolean loop = false;
	boolean debuggable;
	boolean printLogToFile;
	public int startPosition = 0;
	public int volume = 0;
	public int timeout;
	public String title = null;
	public String host = null;
	String language;
	String logFilePath;
	public String productCode = "00";
	public String cookie = null;
	String referer;
	public String commitUrl;
	public String token;
	public String linkType = null;
	public boolean record;

	public PlayerConfig() {
	}

	static void loadFromIntent(PlayerConfig config, Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				config.playUrl = extras.getString("playUrl");
				// When extras exist, a missing key sets its boolean to false, closeOnFinish
				// included despite its true initializer; only fullScreen and proxy default to
				// true.
				config.debuggable = extras.getBoolean("debugable");
				config.printLogToFile = extras.getBoolean("printLogToFile");
				config.fullScreen = extras.getBoolean("fullScreen", true);
				config.logFilePath = extras.getString("logFilePath");
				config.language = extras.getString("language");
				config.record = extras.getBoolean("record");
				config.closeOnFinish = extras.getBoolean("closeOnFinish");
				config.linkType = extras.getString("linkType");
				config.proxy = extras.getBoolean("proxy", true);
				config.commitUrl = extras.getString("commitUrl");
			}
		}
		// The Logger is set up before the fallback below, and the fallback then forces logging on.
		Logger.setEnabled(config.debuggable);
		Logger.setFileOutput(config.printLogToFile, config.logFilePath);
		// fall back to a built-in test stream when no URL was passed
		if (config.playUrl == null) {
			config.playUrl = "file://203.0.113.35:9901/dxs_gaoqing_400.mp4?tmbversion=10&mdspid=cms0001&spid=YOUR_SPID&netType=3&channelID=0001&sid=2000286000&tt=20090519111502&msisdn=13000000000&ac=YOUR_AC";
			Logger.setEnabled(true);
		}
		UrlParser.parse(config);
		// "en_US" in any letter case, or "_en", maps to "_en"; anything else, null included, maps
		// to "_cn".
		if (config.language != null && (config.language.equalsIgnoreCase("en_us") || config.language.equalsIgnoreCase("_en"))) {
			config.language = "_en";
		} else {
			config.language = "_cn";
		}
	}

	public final void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
		UrlParser.parse(this);
		// The second call overrides the first, so logging is enabled whatever debuggable holds.
		Logger.setEnabled(this.debuggable);
		Logger.setEnabled(true);
	}

}
