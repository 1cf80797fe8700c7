/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the WeChat open SDK (not rebuilt here): the
 * app's handle on the WeChat app. WXAPIFactory.createWXAPI gives the stand-in's one.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
  boolean isWXAppInstalled();

  boolean registerApp(String appId);

  boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

  int getWXAppSupportAPI();

  boolean sendReq(BaseReq req);
}
