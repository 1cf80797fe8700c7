/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseResp of the WeChat open SDK (not rebuilt here):
 * WeChat's answer to a request, handed to IWXAPIEventHandler.onResp; errCode is one of ErrCode.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Unlike the SDK, whose ErrCode values for failures are negative (ERR_USER_CANCEL -2,
 * ERR_SENT_FAILED -3, ERR_AUTH_DENIED -4), the failure codes here are positive.
 */
public class BaseResp {
  public interface ErrCode {
    int ERR_OK = 0;
    int ERR_USER_CANCEL = 1;
    int ERR_AUTH_DENIED = 2;
    int ERR_SENT_FAILED = 3;
  }

  public int errCode;
  public String errStr;
}
