/*
 * Stand-in for com.tencent.weibo.webview.OAuthV2AuthorizeWebView, the authorization page of the
 * Tencent (QQ) Weibo SDK (not rebuilt here; declared in the manifest). Started for a result with
 * the app's OAuthV2 as extra "oauth", it waits for the user's answer: a test or the launcher
 * calls approvePendingAuthorization(account) or cancelPendingAuthorization(). Approval fills the
 * OAuthV2 with an open id made from the client id and the account, a token made from the client
 * id, the account and a counter, a lifetime and status 0, and ends the page with result 2 and the
 * OAuthV2 as "oauth"; cancel ends it with RESULT_CANCELED. Both run on the main looper. The
 * issued tokens are the sessions TAPI and UserAPI accept (sessionOf).
 */
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.security.MessageDigest;
import java.util.Hashtable;

public class OAuthV2AuthorizeWebView extends Activity {
  /** The result code of an authorization the user approved. */
  private static final int RESULT_AUTHORIZED = 2;
  /** Lifetime of an issued token, in seconds. */
  private static final int TOKEN_LIFETIME = 7 * 24 * 3600;

  /** Issued tokens: token -> {openid, account}. */
  private static final Hashtable<String, String[]> sessions = new Hashtable<String, String[]>();
  private static int issueCount = 0;
  private static OAuthV2AuthorizeWebView pending;

  private OAuthV2 oauth;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // No content view is set and no web page is loaded, whereas the SDK's activity shows the
    // authorization page here. The activity stays blank until approvePendingAuthorization or
    // cancelPendingAuthorization ends it.
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    oauth = intent == null ? null : (OAuthV2) intent.getSerializableExtra("oauth");
    if (oauth == null) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    synchronized (OAuthV2AuthorizeWebView.class) {
      pending = this;
    }
  }

  /**
   * The user approves the open authorization page, signing in as account. Returns false when no
   * page is waiting.
   */
  public static boolean approvePendingAuthorization(final String account) {
    final OAuthV2AuthorizeWebView page;
    final int count;
    synchronized (OAuthV2AuthorizeWebView.class) {
      page = pending;
      pending = null;
      if (page == null) {
        return false;
      }
      count = ++issueCount;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        OAuthV2 oauth = page.oauth;
        String openid = hash(oauth.getClientId() + "/" + account);
        String token = hash(oauth.getClientId() + "/" + account + "/" + count);
        sessions.put(token, new String[] {openid, account});
        oauth.setAccessToken(token);
        oauth.setOpenid(openid);
        oauth.setExpiresIn(String.valueOf(TOKEN_LIFETIME));
        oauth.setStatus(0);
        Intent data = new Intent();
        data.putExtra("oauth", oauth);
        page.setResult(RESULT_AUTHORIZED, data);
        page.finish();
      }
    });
    return true;
  }

  /** The user closes the open authorization page. Returns false when none is waiting. */
  public static boolean cancelPendingAuthorization() {
    final OAuthV2AuthorizeWebView page;
    synchronized (OAuthV2AuthorizeWebView.class) {
      page = pending;
      pending = null;
    }
    if (page == null) {
      return false;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        page.setResult(RESULT_CANCELED);
        page.finish();
      }
    });
    return true;
  }

  /** The {openid, account} an issued token belongs to, or null for a token never issued. */
  public static String[] sessionOf(String accessToken) {
    return accessToken == null ? null : sessions.get(accessToken);
  }

  private static String hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < digest.length; i++) {
        sb.append(String.format("%02x", digest[i] & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
