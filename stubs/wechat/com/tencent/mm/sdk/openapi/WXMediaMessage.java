/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXMediaMessage of the WeChat open SDK (not rebuilt
 * here): the shared message; mediaObject is a WXTextObject, WXImageObject or WXWebpageObject.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
  public String title;
  public String description;
  public byte[] thumbData;
  /**
   * Typed Object here. In the SDK, mediaObject is an IMediaObject.
   */
  public Object mediaObject;
}
