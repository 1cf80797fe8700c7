/*
 * Stand-in for com.tencent.tauth.IUiListener of the Tencent (QQ) open SDK (not rebuilt here): the
 * answer to an authorization (Tencent.login / reAuth), delivered on the main looper.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
  void onComplete(JSONObject response);

  void onError(UiError e);

  void onCancel();
}
