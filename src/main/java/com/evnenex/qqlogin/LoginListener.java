/*
 * Receives the result of a QQ login job and updates the shared QQLoginHelper state. Each outcome
 * clears the helper's fetchingOpenId flag, so login() can start again, and removes this listener
 * from the helper's table. On success it stores the open id, token and expiry in the helper and in
 * the _login_cache preferences that loadCache reads, posts onQQLoginSuccess, then replays the
 * share or user-info request that was deferred while there was no session.
 */
package com.evnenex.qqlogin;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnenex.mtk.EventManager;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public final class LoginListener extends BaseUiListener {
    
    final QQLoginHelper owner;
    
    public LoginListener(QQLoginHelper owner) {
        super();
        
        this.owner = owner;
    }
    
    public final void onCancel() {
        
        owner.fetchingOpenId = false;
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        EventManager.postEvent("onQQLoginCancel");
    }
    
    public final void onComplete(JSONObject response) {
        
        owner.fetchingOpenId = false;
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        
        try {
            // ret 0 marks success; any other value, or a missing key (the JSONException is caught
            // below), leaves the session as it was and posts no event. The 1000L literal makes the
            // product long: with expires_in 7776000, int arithmetic would pass 2147483647, while
            // the long product gives 7776000000 ms.
            if (response.getInt("ret") == 0) {
                // expires_in is given in seconds, the expire time is kept in milliseconds
                owner.expireTime = System.currentTimeMillis() + response.getInt("expires_in") * 1000L;
                owner.openId = response.getString("openid");
                owner.accessToken = response.getString("access_token");
                
                if (owner.accessToken != null && owner.openId != null && owner.expireTime > 0) {
                    
                    SharedPreferences prefs = owner.context
                            .getSharedPreferences("_login_cache", Context.MODE_PRIVATE);
                    
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("_login_cache_openid", owner.openId);
                    edit.putString("_login_cache_accesstoken", owner.accessToken);
                    edit.putLong("_login_cache_expiretime", owner.expireTime);
                    edit.commit();
                }
                
                // Success is posted before the deferred action runs. The action is cleared here
                // before it is replayed, and the share and getUserInfo calls that replay it do not
                // re-add it while the session is valid.
                EventManager.postEvent("onQQLoginSuccess");
                
                /* 处理登陆之前的请求 */
                PendingAction act = owner.pendingAction;
                owner.pendingAction = null;
                if (act != null) {
                    
                    // Action 2 is set by getUserInfo; case 0 replays a share with the arguments
                    // captured when share found no valid session.
                    switch (act.action) {
                        case 2: {
                            QQLoginHelper.getUserInfo(owner.context);
                            break;
                        }
                        case 0: {
                            QQLoginHelper.share(owner.context, act.title, act.url, act.comment, act.summary, act.images, act.type, act.playUrl);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void onError(UiError e) {
        
        owner.fetchingOpenId = false;
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        EventManager.postEvent("onQQLoginFailed");
    }
}
