/*
 * Stand-in for com.tencent.tauth.Tencent, the entry point of the Tencent (QQ) open SDK (not
 * rebuilt here). It keeps the session it is given (open id, token, expiry) and answers through
 * the main looper:
 * - login / reAuth open an authorization that waits for the user's answer: a test or the
 *   launcher calls approvePendingLogin(account) or cancelPendingLogin(). Approval issues an open
 *   id made from the app id and the account, and a token made from the app id, the account and a
 *   counter; the listener gets {ret 0, openid, access_token, expires_in}. Cancel calls onCancel.
 * - requestAsync serves "share/add_share" (the parameters are recorded in sharesPosted, then ret
 *   0) and "user/get_simple_userinfo" (the nickname is the account the user approved with). A
 *   token this stand-in did not issue for the open id gets ret 100014; any other path gets an
 *   HttpStatusException; no active network gets a NetworkUnavailableException.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
  /** Lifetime of an issued token, in seconds. */
  private static final int TOKEN_LIFETIME = 30 * 24 * 3600;

  /** Parameters of each share the stand-in accepted (plus "openid"), oldest first. */
  public static final List<Bundle> sharesPosted = new ArrayList<Bundle>();

  /** Issued tokens: token -> {openid, account}. */
  private static final Hashtable<String, String[]> sessions = new Hashtable<String, String[]>();
  private static int issueCount = 0;

  private static Tencent pendingOwner;
  private static IUiListener pendingListener;

  private final String appId;
  private final Context context;
  private String openId;
  private String accessToken;
  private long expiresAt;

  private Tencent(String appId, Context context) {
    this.appId = appId;
    this.context = context;
  }

  public static Tencent createInstance(String appId, Context context) {
    return new Tencent(appId, context);
  }

  public void setOpenId(String openId) {
    this.openId = openId;
  }

  /** expiresIn: remaining lifetime in seconds, as text. */
  public void setAccessToken(String accessToken, String expiresIn) {
    this.accessToken = accessToken;
    long seconds = 0;
    try {
      seconds = Long.parseLong(expiresIn);
    } catch (Exception e) {
      seconds = 0;
    }
    this.expiresAt = System.currentTimeMillis() + seconds * 1000L;
  }

  public boolean isSessionValid() {
    return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
  }

  /**
   * The activity and scope are ignored here. Nothing is shown and no scope is requested, whereas
   * the SDK opens its authorization screen from the activity. The listener is only answered once
   * approvePendingLogin or cancelPendingLogin is called.
   */
  public void login(Activity activity, String scope, IUiListener listener) {
    authorize(listener);
  }

  public void reAuth(Activity activity, String scope, IUiListener listener) {
    authorize(listener);
  }

  /** A new authorization takes the place of one still waiting, which then gets no answer. */
  private void authorize(IUiListener listener) {
    synchronized (Tencent.class) {
      pendingOwner = this;
      pendingListener = listener;
    }
  }

  public void logout(Context context) {
    openId = null;
    accessToken = null;
    expiresAt = 0;
  }

  /** Answers come from approvePendingLogin / cancelPendingLogin, never as an activity result. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  /**
   * The user approves the open authorization, signing in as account. Returns false when no
   * authorization is waiting.
   */
  public static boolean approvePendingLogin(String account) {
    final Tencent owner;
    final IUiListener listener;
    final int count;
    synchronized (Tencent.class) {
      owner = pendingOwner;
      listener = pendingListener;
      pendingOwner = null;
      pendingListener = null;
      if (listener == null) {
        return false;
      }
      count = ++issueCount;
    }
    final String openId = hash(owner.appId + "/" + account);
    final String token = hash(owner.appId + "/" + account + "/" + count);
    sessions.put(token, new String[] {openId, account});
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        JSONObject response = new JSONObject();
        try {
          response.put("ret", 0);
          response.put("openid", openId);
          response.put("access_token", token);
          response.put("expires_in", TOKEN_LIFETIME);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        owner.openId = openId;
        owner.accessToken = token;
        owner.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME * 1000L;
        listener.onComplete(response);
      }
    });
    return true;
  }

  /** The user closes the open authorization. Returns false when none is waiting. */
  public static boolean cancelPendingLogin() {
    IUiListener listener;
    synchronized (Tencent.class) {
      listener = pendingListener;
      pendingOwner = null;
      pendingListener = null;
    }
    if (listener == null) {
      return false;
    }
    postCancel(listener);
    return true;
  }

  private static void postCancel(final IUiListener listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        listener.onCancel();
      }
    });
  }

  /**
   * httpMethod is ignored and nothing goes over the network. The reply is worked out from the
   * sessions this class issued, where the SDK sends an HTTP request to the open API.
   */
  public void requestAsync(final String graphPath, final Bundle params, String httpMethod,
      final IRequestListener listener, final Object state) {
    final String openId = this.openId;
    final String token = this.accessToken;
    final boolean online = isOnline();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (!online) {
          listener.onNetworkUnavailableException(
              new NetworkUnavailableException("network unavailable"), state);
          return;
        }
        String[] session = token == null ? null : sessions.get(token);
        JSONObject response = new JSONObject();
        try {
          if (session == null || !session[0].equals(openId)) {
            response.put("ret", 100014);
            response.put("msg", "access token is out of date");
          } else if ("share/add_share".equals(graphPath)) {
            Bundle posted = params == null ? new Bundle() : new Bundle(params);
            posted.putString("openid", openId);
            sharesPosted.add(posted);
            response.put("ret", 0);
            response.put("msg", "");
          } else if ("user/get_simple_userinfo".equals(graphPath)) {
            response.put("ret", 0);
            response.put("msg", "");
            response.put("nickname", session[1]);
          } else {
            listener.onHttpStatusException(
                new HttpStatusException("http status code error:404"), state);
            return;
          }
        } catch (JSONException e) {
          listener.onJSONException(e, state);
          return;
        }
        listener.onComplete(response, state);
      }
    });
  }

  private boolean isOnline() {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  private static String hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < digest.length; i++) {
        sb.append(String.format("%02X", digest[i] & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
