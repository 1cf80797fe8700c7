/*
 * Stand-in for com.weibo.sdk.android.WeiboException of the Sina Weibo SDK (not rebuilt here): an
 * API error; its message is the service's JSON error body ({error, error_code, request}).
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
  public WeiboException(String message) {
    super(message);
  }
}
