/*
 * Serializable set of everything a job page needs: app id, requested scope, open id, access token,
 * expiry and optional share content. QQLoginHelper fills it, QQJobActivity.launch puts it into the
 * intent extras under job_data, and initView reads it back to configure the SDK instance.
 */
package com.evnenex.qqlogin;

import java.io.Serializable;

/**
 * 工作执行必备数据类.
 */
public final class JobData implements Serializable {
    
    private String appId;
    private String scope;
    private String openId;
    private String accessToken;
    
    /**
     * Absolute expiry in epoch milliseconds, copied from QQLoginHelper, where -1 means no session;
     * initView turns it into the remaining seconds the SDK takes.
     */
    private long expireTime;
    
    private ShareInfo shareInfo;
    
    public final String getAppId() {
        return appId;
    }
    
    public final void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
    
    public final void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }
    
    public final void setAppId(String appId) {
        this.appId = appId;
    }
    
    public final String getScope() {
        return scope;
    }
    
    public final void setScope(String scope) {
        this.scope = scope;
    }
    
    public final String getOpenId() {
        return openId;
    }
    
    public final void setOpenId(String openId) {
        this.openId = openId;
    }
    
    public final String getAccessToken() {
        return accessToken;
    }
    
    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    
    public final long getExpireTime() {
        return expireTime;
    }
    
    public final ShareInfo getShareInfo() {
        return shareInfo;
    }
    
}
