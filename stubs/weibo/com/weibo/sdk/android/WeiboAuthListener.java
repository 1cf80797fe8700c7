/*
 * Stand-in for com.weibo.sdk.android.WeiboAuthListener of the Sina Weibo SDK (not rebuilt here):
 * the answer to Weibo.authorize, delivered on the main looper. onComplete gets access_token,
 * expires_in (seconds, as text) and uid.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
  void onComplete(Bundle values);

  void onError(WeiboDialogError e);

  void onWeiboException(WeiboException e);

  void onCancel();
}
