/*
 * Stand-in for com.tencent.weibo.api.UserAPI, the user API of the Tencent (QQ) Weibo SDK (not
 * rebuilt here). info answers synchronously with the service's JSON: for a token
 * OAuthV2AuthorizeWebView issued for that open id, ret 0 and data {openid, name} where name is
 * the account the user approved with; otherwise ret 3. shutdownConnection has nothing to close.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {
  private final String apiVersion;

  public UserAPI(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  /**
   * format is ignored and the reply is always JSON, whereas the SDK passes format to the service,
   * which can also answer in XML.
   */
  public String info(OAuthV2 oauth, String format) throws JSONException {
    String[] session = OAuthV2AuthorizeWebView.sessionOf(oauth.getAccessToken());
    if (session == null || !session[0].equals(oauth.getOpenid())) {
      return TAPI.error(3, "access token check failed");
    }
    JSONObject data = new JSONObject();
    data.put("openid", session[0]);
    data.put("name", session[1]);
    JSONObject root = new JSONObject();
    root.put("ret", 0);
    root.put("msg", "ok");
    root.put("errcode", 0);
    root.put("data", data);
    return root.toString();
  }

  public void shutdownConnection() {
  }
}
