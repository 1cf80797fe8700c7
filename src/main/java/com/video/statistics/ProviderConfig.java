/*
 * Holds the content provider authority and the base content URI built from it when the class
 * loads. StatisticsUris extends that base.
 */
package com.video.statistics;

public final class ProviderConfig {
	public static String authority = "com.aliyun.video.provider";
	public static String baseUri = "content://" + ProviderConfig.authority + "/";
}
