/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseReq of the WeChat open SDK (not rebuilt here): a
 * request handed to WeChat through IWXAPI.sendReq; transaction names it.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
  public String transaction;
}
