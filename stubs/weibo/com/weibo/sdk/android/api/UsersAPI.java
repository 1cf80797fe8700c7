/*
 * Stand-in for com.weibo.sdk.android.api.UsersAPI, the user API of the Sina Weibo SDK (not
 * rebuilt here). show answers on the main looper: for a token Weibo.authorize issued and still
 * in time, the user with that uid ({id, screen_name, name}, the name being the account the user
 * approved with) or error_code 20003 for another uid; an expired token gets 21327, a token never
 * issued 21332.
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
  private final Oauth2AccessToken token;

  public UsersAPI(Oauth2AccessToken token) {
    this.token = token;
  }

  public void show(final long uid, final RequestListener listener) {
    final boolean valid = token.isSessionValid();
    final String[] session = Weibo.sessionOf(token.getToken());
    final String request = "users/show";
    // As in StatusesAPI, no network request is made and the answer comes on the main looper. The
    // SDK calls the listener from its own worker thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        try {
          if (session == null) {
            listener.onError(new WeiboException(StatusesAPI.error(21332, "invalid token", request)));
          } else if (!valid) {
            listener.onError(new WeiboException(StatusesAPI.error(21327, "token expired", request)));
          } else if (!session[0].equals(String.valueOf(uid))) {
            listener.onError(new WeiboException(StatusesAPI.error(20003, "user does not exist", request)));
          } else {
            JSONObject user = new JSONObject();
            user.put("id", uid);
            user.put("screen_name", session[1]);
            user.put("name", session[1]);
            listener.onComplete(user.toString());
          }
        } catch (JSONException e) {
          listener.onError(new WeiboException(e.getMessage()));
        }
      }
    });
  }
}
