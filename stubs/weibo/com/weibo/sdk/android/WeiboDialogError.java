/*
 * Stand-in for com.weibo.sdk.android.WeiboDialogError of the Sina Weibo SDK (not rebuilt here): an
 * error of the authorization page, handed to WeiboAuthListener.onError.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
  public WeiboDialogError(String message) {
    super(message);
  }
}
