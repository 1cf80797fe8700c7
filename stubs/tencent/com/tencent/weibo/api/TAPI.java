/*
 * Stand-in for com.tencent.weibo.api.TAPI, the post API of the Tencent (QQ) Weibo SDK (not rebuilt
 * here). add / addPic answer synchronously, as the SDK's blocking HTTP call does, with the
 * service's JSON: a post made with a token OAuthV2AuthorizeWebView issued for that open id is
 * recorded in posted (content, clientip, pic, openid) and answered ret 0 with a new id; an unknown
 * token gets ret 3, a picture path that is not a file gets ret 1. shutdownConnection has nothing
 * to close.
 */
package com.tencent.weibo.api;

import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TAPI {
  /** Every post the stand-in accepted, oldest first. */
  public static final List<Bundle> posted = new ArrayList<Bundle>();

  private final String apiVersion;

  public TAPI(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  /**
   * format is ignored and the reply is always JSON, whereas the SDK passes format to the service,
   * which can also answer in XML.
   */
  public String add(OAuthV2 oauth, String format, String content, String clientip)
      throws JSONException {
    return post(oauth, content, clientip, null);
  }

  public String addPic(OAuthV2 oauth, String format, String content, String clientip,
      String picpath) throws JSONException {
    if (picpath == null || !new File(picpath).isFile()) {
      return error(1, "pic is not a file: " + picpath);
    }
    return post(oauth, content, clientip, picpath);
  }

  private String post(OAuthV2 oauth, String content, String clientip, String pic)
      throws JSONException {
    String[] session = OAuthV2AuthorizeWebView.sessionOf(oauth.getAccessToken());
    if (session == null || !session[0].equals(oauth.getOpenid())) {
      return error(3, "access token check failed");
    }
    Bundle post = new Bundle();
    post.putString("content", content);
    post.putString("clientip", clientip);
    post.putString("pic", pic);
    post.putString("openid", session[0]);
    int id;
    synchronized (posted) {
      posted.add(post);
      id = posted.size();
    }
    JSONObject data = new JSONObject();
    data.put("id", String.valueOf(id));
    data.put("time", System.currentTimeMillis() / 1000);
    JSONObject root = new JSONObject();
    root.put("ret", 0);
    root.put("msg", "ok");
    root.put("errcode", 0);
    root.put("data", data);
    return root.toString();
  }

  static String error(int ret, String msg) throws JSONException {
    JSONObject root = new JSONObject();
    root.put("ret", ret);
    root.put("msg", msg);
    root.put("errcode", ret);
    return root.toString();
  }

  public void shutdownConnection() {
  }
}
