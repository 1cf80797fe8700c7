/*
 * Receives the raw JSON text returned by a Weibo API call.
 */
package com.evnenex.qqwb;

/**
 * API调用的结果反馈
 */
public interface ResponseCallback {
	void onResponse(String jsonData);
}
