/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXWebpageObject of the WeChat open SDK (not rebuilt
 * here): a web page link as content of a shared message.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
  public String webpageUrl;

  public WXWebpageObject(String webpageUrl) {
    this.webpageUrl = webpageUrl;
  }
}
