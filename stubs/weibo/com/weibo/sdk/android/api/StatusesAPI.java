/*
 * Stand-in for com.weibo.sdk.android.api.StatusesAPI, the status (post) API of the Sina Weibo SDK
 * (not rebuilt here). update / upload answer on the main looper: a post made with a token
 * Weibo.authorize issued and still in time is recorded in posted (status, pic, lat, long, uid)
 * and answered with the new status as JSON; an expired token gets WeiboException error_code
 * 21327, a token never issued 21332; a picture that is not a file gets onIOException.
 */
package com.weibo.sdk.android.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
  /** Every post the stand-in accepted, oldest first. */
  public static final List<Bundle> posted = new ArrayList<Bundle>();

  private final Oauth2AccessToken token;

  public StatusesAPI(Oauth2AccessToken token) {
    this.token = token;
  }

  public void update(String content, String lat, String lon, RequestListener listener) {
    post(content, null, lat, lon, listener, "statuses/update");
  }

  public void upload(String content, String file, String lat, String lon,
      RequestListener listener) {
    post(content, file, lat, lon, listener, "statuses/upload");
  }

  private void post(final String content, final String pic, final String lat, final String lon,
      final RequestListener listener, final String request) {
    final boolean valid = token.isSessionValid();
    final String[] session = Weibo.sessionOf(token.getToken());
    // Here no network request is made, and the answer is posted to the main looper. The SDK sends
    // the request over HTTP and calls the listener from its own worker thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        try {
          if (session == null) {
            listener.onError(new WeiboException(error(21332, "invalid token", request)));
            return;
          }
          if (!valid) {
            listener.onError(new WeiboException(error(21327, "token expired", request)));
            return;
          }
          if (pic != null && !new File(pic).isFile()) {
            listener.onIOException(new FileNotFoundException(pic));
            return;
          }
          Bundle post = new Bundle();
          post.putString("status", content);
          post.putString("pic", pic);
          post.putString("lat", lat);
          post.putString("long", lon);
          post.putString("uid", session[0]);
          int id;
          synchronized (posted) {
            posted.add(post);
            id = posted.size();
          }
          JSONObject user = new JSONObject();
          user.put("id", Long.parseLong(session[0]));
          user.put("screen_name", session[1]);
          JSONObject status = new JSONObject();
          status.put("id", id);
          status.put("text", content);
          status.put("user", user);
          listener.onComplete(status.toString());
        } catch (JSONException e) {
          listener.onError(new WeiboException(e.getMessage()));
        }
      }
    });
  }

  static String error(int code, String error, String request) throws JSONException {
    JSONObject body = new JSONObject();
    body.put("error", error);
    body.put("error_code", code);
    body.put("request", request);
    return body.toString();
  }
}
