/*
 * Stand-in for com.weibo.sdk.android.Weibo, the entry point of the Sina Weibo SDK (not rebuilt
 * here). authorize opens an authorization that waits for the user's answer: a test or the
 * launcher calls approvePendingAuthorization(account) or cancelPendingAuthorization(). Approval
 * issues a numeric uid made from the app key and the account and a token made from the app key,
 * the account and a counter; the listener gets {access_token, expires_in, uid}. Cancel calls
 * onCancel; an app without a key gets onError. All answers run on the main looper. The issued
 * tokens are the sessions StatusesAPI and UsersAPI accept (sessionOf).
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Hashtable;

public class Weibo {
  /** Lifetime of an issued token, in seconds. */
  private static final int TOKEN_LIFETIME = 7 * 24 * 3600;

  private static Weibo instance;
  /** Issued tokens: token -> {uid, account}. */
  private static final Hashtable<String, String[]> sessions = new Hashtable<String, String[]>();
  private static int issueCount = 0;
  private static Weibo pendingOwner;
  private static WeiboAuthListener pendingListener;

  private String appKey;
  private String redirectUrl;

  public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
    if (instance == null) {
      instance = new Weibo();
    }
    instance.appKey = appKey;
    instance.redirectUrl = redirectUrl;
    return instance;
  }

  /** A new authorization takes the place of one still waiting, which then gets no answer. */
  public void authorize(Context context, final WeiboAuthListener listener) {
    if (appKey == null || appKey.length() == 0) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          listener.onError(new WeiboDialogError("no app key"));
        }
      });
      return;
    }
    synchronized (Weibo.class) {
      pendingOwner = this;
      pendingListener = listener;
    }
  }

  /**
   * The user approves the open authorization, signing in as account. Returns false when no
   * authorization is waiting.
   */
  public static boolean approvePendingAuthorization(String account) {
    final WeiboAuthListener listener;
    final String appKey;
    final int count;
    synchronized (Weibo.class) {
      listener = pendingListener;
      appKey = pendingOwner == null ? null : pendingOwner.appKey;
      pendingOwner = null;
      pendingListener = null;
      if (listener == null) {
        return false;
      }
      count = ++issueCount;
    }
    final String uid = String.valueOf(Long.parseLong(hash(appKey + "/" + account).substring(0, 15), 16));
    final String token = hash(appKey + "/" + account + "/" + count);
    sessions.put(token, new String[] {uid, account});
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Bundle values = new Bundle();
        values.putString("access_token", token);
        // The lifetime is fixed here. With the SDK, expires_in is whatever the service grants.
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
        values.putString("uid", uid);
        listener.onComplete(values);
      }
    });
    return true;
  }

  /** The user closes the open authorization. Returns false when none is waiting. */
  public static boolean cancelPendingAuthorization() {
    WeiboAuthListener listener;
    synchronized (Weibo.class) {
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

  private static void postCancel(final WeiboAuthListener listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        listener.onCancel();
      }
    });
  }

  /** The {uid, account} an issued token belongs to, or null for a token never issued. */
  public static String[] sessionOf(String token) {
    return token == null ? null : sessions.get(token);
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
