/*
 * Stand-in for com.weibo.sdk.android.net.RequestListener of the Sina Weibo SDK (not rebuilt
 * here): the answer to an API request, delivered on the main looper; onComplete gets the
 * service's JSON body.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
  void onComplete(String response);

  void onIOException(IOException e);

  void onError(WeiboException e);
}
