/*
 * Default no-op receiver for both the QQ SDK's UI callbacks and its request callbacks, meant to be
 * subclassed. Each request exception callback ends in onFailed(), so a subclass that overrides
 * only onFailed gets one hook for network, HTTP, JSON and unknown failures. An optional scope
 * marks listeners whose requests may be re-authorized: QQJobActivity checks hasScope and getScope
 * when a request returns ret 100030. Instances are registered in QQLoginHelper's table under
 * getKey() and looked up again by that key on the job page.
 */
package com.evnenex.qqlogin;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ登陆回调最基类，父类，默认空实现
 */
public class BaseUiListener implements IRequestListener, IUiListener {
    
    /**
     * Scope to request on re-authorization; it stays null, with hasScope false, when the
     * no-argument constructor is used.
     */
    private String scope;
    private Boolean hasScope = false;
    
    public BaseUiListener() {
    }
    
    public BaseUiListener(String scope) {
        
        this.hasScope = true;
        this.scope = scope;
    }
    
    public final boolean hasScope() {
        return hasScope;
    }
    
    public final String getScope() {
        return scope;
    }
    
    /**
     * Returns the object's hashCode, which QQLoginHelper uses as the table key and QQJobActivity
     * receives as the job_listener intent extra to find this instance again.
     */
    public final int getKey() {
        return this.hashCode();
    }
    
    /**
     * Failure hook reached from each request exception callback below; empty here, and overridden
     * by ShareListener and UserInfoListener.
     */
    public void onFailed() {
    }
    
    public void onCancel() {
    }
    
    public void onComplete(JSONObject response) {
    }
    
    public void onComplete(JSONObject response, Object state) {
    }
    
    public void onError(UiError e) {
    }
    
    public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
        onFailed();
    }
    
    public void onHttpStatusException(HttpStatusException e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("http status exception: ").append(e.getMessage());
        onFailed();
    }
    
    public void onIOException(IOException e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("IOException: ").append(e.getMessage());
        onFailed();
    }
    
    public void onJSONException(JSONException e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("jsonException: ").append(e.getMessage());
        onFailed();
    }
    
    public void onMalformedURLException(MalformedURLException e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("MalformedURLException: ").append(e.getMessage());
        onFailed();
    }
    
    public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("NetworkUnavailableExceptio: ").append(e.getMessage());
        onFailed();
    }
    
    public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("SocketTimeoutException: ").append(e.getMessage());
        onFailed();
    }
    
    public void onUnknowException(Exception e, Object state) {
        StringBuilder sb = new StringBuilder();
        sb.append("UnknowException: ").append(e.getMessage());
        onFailed();
    }
}
