/*
 * Reports a share job's outcome as EventManager events, removing itself from the helper's table
 * first. Its add_share scope lets QQJobActivity re-authorize on a ret 100030 reply. Either
 * completion callback counts as success, whatever the response holds; inherited request exception
 * callbacks reach onFailed.
 */
package com.evnenex.qqlogin;

import com.evnenex.mtk.EventManager;

import org.json.JSONObject;

public final class ShareListener extends BaseUiListener {
    
    final QQLoginHelper owner;
    
    public ShareListener(QQLoginHelper owner) {
        super("add_share");
        
        this.owner = owner;
    }
    
    private void onSucceeded() {
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        EventManager.postEvent("onQQZoneShareSuccess");
    }
    
    public final void onFailed() {
        
        if (owner.listeners != null) {
            owner.listeners.remove(this.getKey());
        }
        EventManager.postEvent("onQQZoneShareFailed");
    }
    
    public final void onComplete(JSONObject response) {
        
        this.onSucceeded();
    }
    
    public final void onComplete(JSONObject response, Object state) {
        
        this.onSucceeded();
    }
}
