/*
 * Stand-in for com.weibo.sdk.android.Oauth2AccessToken of the Sina Weibo SDK (not rebuilt here):
 * a token and its absolute expiry time (milliseconds); valid while the token is not empty and the
 * expiry is ahead.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
  private String token = "";
  private long expiresTime = 0;

  public Oauth2AccessToken() {
  }

  /** expiresIn: lifetime in seconds from now, as text. */
  public Oauth2AccessToken(String token, String expiresIn) {
    this.token = token;
    try {
      expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    } catch (Exception e) {
      expiresTime = 0;
    }
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public long getExpiresTime() {
    return expiresTime;
  }

  public void setExpiresTime(long expiresTime) {
    this.expiresTime = expiresTime;
  }

  public boolean isSessionValid() {
    return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
  }
}
