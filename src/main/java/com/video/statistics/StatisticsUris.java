package com.video.statistics;

import android.net.Uri;
import android.provider.BaseColumns;

public final class StatisticsUris implements BaseColumns {
	/**
	 * Appends "statistics/" and the source name to the provider base URI, so source "x" gives the
	 * base followed by "statistics/x".
	 */
	public static Uri buildStatisticsUri(String source) {
		final StringBuilder uri = new StringBuilder(ProviderConfig.baseUri);
		uri.append("statistics/").append(source);
		
		return Uri.parse(uri.toString());
	}
}
