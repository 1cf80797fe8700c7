/*
 * Stand-in for com.tencent.tauth.UiError of the Tencent (QQ) open SDK (not rebuilt here): the
 * error handed to IUiListener.onError (code, message, detail).
 */
package com.tencent.tauth;

public class UiError {
  public final int errorCode;
  public final String errorMessage;
  public final String errorDetail;

  public UiError(int errorCode, String errorMessage, String errorDetail) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.errorDetail = errorDetail;
  }
}
