/*
 * Stand-in for com.tencent.weibo.oauthv2.OAuthV2 of the Tencent (QQ) Weibo SDK (not rebuilt
 * here): the OAuth 2 state of one app (client id, secret, redirect URI) and its user's session
 * (token, open id, lifetime, status 0 = authorized). It travels in intents as "oauth"; the
 * stand-in OAuthV2AuthorizeWebView fills in the session when the user approves.
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
  private final String redirectUri;
  private String clientId;
  private String clientSecret;
  private String accessToken;
  private String openid;
  /** Lifetime in seconds, as text. */
  private String expiresIn;
  /** 0 once authorized; 1 until then. */
  private int status = 1;

  public OAuthV2(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setOpenid(String openid) {
    this.openid = openid;
  }

  public String getOpenid() {
    return openid;
  }

  public void setExpiresIn(String expiresIn) {
    this.expiresIn = expiresIn;
  }

  public String getExpiresIn() {
    return expiresIn;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
