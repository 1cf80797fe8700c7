/*
 * Stand-in for the HTTP client of the Tencent (QQ) Weibo SDK that
 * OAuthV2Client.getQHttpClient() hands out (not rebuilt here). The stand-in opens no
 * connections, so shutting them down has nothing to close.
 */
package com.tencent.weibo.oauthv2;

public class QHttpClient {
  public void shutdownConnection() {
  }
}
