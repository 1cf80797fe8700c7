/*
 * Stand-in for com.tencent.mm.sdk.openapi.SendMessageToWX of the WeChat open SDK (not rebuilt
 * here): Req shares a message to a chat (WXSceneSession) or the timeline (WXSceneTimeline).
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
  public static class Req extends BaseReq {
    public static final int WXSceneSession = 0;
    public static final int WXSceneTimeline = 1;

    public WXMediaMessage message;
    public int scene;
  }
}
