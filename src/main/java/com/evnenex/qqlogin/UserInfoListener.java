/*
 * Receives a user-info job's reply, stores it in the helper as a JSON string for getUserInfoJson,
 * and posts onQQGetInfoSuccess; any request exception clears the stored string and posts
 * onQQGetInfoFailed. Both paths remove this listener from the helper's table.
 */
package com.evnenex.qqlogin;

import com.evnenex.mtk.EventManager;

import org.json.JSONObject;

public final class UserInfoListener extends BaseUiListener {
    
    final QQLoginHelper owner;
    
    public UserInfoListener(QQLoginHelper owner) {
        super();
        
        this.owner = owner;
    }
    
    private void handleUserInfo(JSONObject response) {
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        // The whole response is kept, whatever its ret value.
        owner.userInfoJson = response.toString();
        EventManager.postEvent("onQQGetInfoSuccess");
    }
    
    public final void onFailed() {
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        owner.userInfoJson = null;
        EventManager.postEvent("onQQGetInfoFailed");
    }
    
    public final void onComplete(JSONObject response) {
        
        this.handleUserInfo(response);
    }
    
    public final void onComplete(JSONObject response, Object state) {
        
        this.handleUserInfo(response);
    }
}
