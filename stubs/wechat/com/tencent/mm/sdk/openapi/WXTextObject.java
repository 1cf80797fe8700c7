/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXTextObject of the WeChat open SDK (not rebuilt here):
 * text content of a shared message.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
  public String text;

  public WXTextObject(String text) {
    this.text = text;
  }
}
