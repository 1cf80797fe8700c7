/*
 * Stand-in for com.tencent.weibo.oauthv2.OAuthV2Client of the Tencent (QQ) Weibo SDK (not
 * rebuilt here): holds the SDK's shared HTTP client.
 */
package com.tencent.weibo.oauthv2;

public class OAuthV2Client {
  private static final QHttpClient client = new QHttpClient();

  public static QHttpClient getQHttpClient() {
    return client;
  }
}
