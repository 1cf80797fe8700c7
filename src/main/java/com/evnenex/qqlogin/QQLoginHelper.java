/*
 * Process-wide entry point for QQ login, logout, user info and share, keeping the session (open
 * id, token, expiry) in one static instance backed by the _login_cache preferences. Public static
 * calls load the cache once, check the session, and then either launch a QQJobActivity job with a
 * JobData snapshot or, when there is no session, start a login and store the request as a
 * pendingAction for LoginListener to replay. Listeners created per job sit in a table keyed by
 * their hash code so the job page can find them, and they remove themselves once a result arrives.
 * EventManager events report each outcome.
 */
package com.evnenex.qqlogin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.EventManager;

import java.util.Hashtable;

public final class QQLoginHelper {
    
    /**
     * Replaced rather than updated when a call brings a different Context; the new helper starts
     * with empty state.
     */
    public static QQLoginHelper instance;
    
    Context context;
    
    String openId;
    String accessToken;
    String userInfoJson;
    
    /**
     * True from a launched login until LoginListener gets any result, so login() does not start a
     * second one meanwhile.
     */
    boolean fetchingOpenId;
    
    long expireTime = -1;
    
    /**
     * Created by the first createListener call; maps Integer keys from getKey() to listeners.
     */
    Hashtable listeners = null;
    
    /**
     * Holds at most one deferred request; a later share or getUserInfo without a session
     * overwrites it.
     */
    PendingAction pendingAction;
    
    private boolean cacheLoaded;
    
    private String scope = "get_simple_userinfo,add_share";
    
    private QQLoginHelper(Context context) {
        this.context = context;
    }
    
    /**
     * A null context works only once an instance exists, which getListener relies on. A different
     * non-null context discards the current helper, including its listeners table and loaded
     * session.
     */
    private static QQLoginHelper getInstance(Context context) {
        
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("QQ login helper getInstace failed, need Context object!");
            }
            instance = new QQLoginHelper(context);
        } else if (context != null && context != instance.context) {
            instance = new QQLoginHelper(context);
        }
        return instance;
    }
    
    public static BaseUiListener getListener(int key) {
        
        // Throws NullPointerException when no helper has been created yet, since no context is
        // given.
        QQLoginHelper self = getInstance(null);
        return (self.listeners != null) ? (BaseUiListener) self.listeners.get(key) : null;
    }
    
    /**
     * Detaches the instance first, so new calls build a fresh helper, then empties the old one's
     * state and listeners.
     */
    public static void clearInstance() {
        
        QQLoginHelper self = instance;
        instance = null;
        
        if (self != null) {
            self.reset();
            self.context = null;
            self.scope = null;
            if (self.listeners != null) {
                self.listeners.clear();
                self.listeners = null;
            }
        }
    }
    
    public static void share(final Context context, final String title, final String url,
            final String comment, final String summary, final String images, final String type,
            final String playUrl) {
        
        // GameConfig.cookieValue is passed as the app id; without it or a context the call returns
        // with no event posted.
        if (GameConfig.cookieValue == null || context == null) {
            return;
        }
        
        QQLoginHelper self = getInstance(context);
        self.loadCache();
        
        /* 校验登陆信息有效性 */
        if (!self.isSessionValid()) {
            // The pending action is stored after login returns; login only launches the job page,
            // so LoginListener finds the action when the result arrives.
            self.showLoginToast();
            login(context);
            self.pendingAction = new PendingAction(title, url, comment, summary, images, type, playUrl);
            return;
        }
        
        JobData jobData = new JobData();
        jobData.setScope(self.scope);
        jobData.setAccessToken(self.accessToken);
        jobData.setAppId(GameConfig.cookieValue);
        jobData.setOpenId(self.openId);
        jobData.setExpireTime(self.expireTime);
        
        ShareInfo info = new ShareInfo();
        info.setTitle(title);
        info.setUrl(url);
        info.setComment(comment);
        info.setSummary(summary);
        info.setImages(images);
        info.setType(type);
        info.setPlayUrl(playUrl);
        jobData.setShareInfo(info);
        
        // The context must be an Activity; the cast fails for any other Context.
        QQJobActivity.launch((Activity) self.context, 3, jobData, self.createListener(3));
    }
    
    public static boolean login(Context context) {
        
        if (GameConfig.cookieValue == null) {
            return false;
        }
        
        QQLoginHelper self = getInstance(context);
        self.loadCache();
        
        // 判断是否已经登陆
        if (self.accessToken != null && self.openId != null
                && System.currentTimeMillis() < self.expireTime) {
            // Unlike isSessionValid, this check tests neither empty strings nor the app id; a live
            // session posts success at once with no page opened.
            EventManager.postEvent("onQQLoginSuccess");
            return true;
        }
        
        // 判断是否正在请求openid
        if (self.fetchingOpenId) {
            Log.i("MCM_Logger", "QQLoginHelper[debug] is fetching OpenID");
            return true;
        }
        
        // 执行登陆
        try {
            // The flag is set only after startJob returns, so an ActivityNotFoundException leaves
            // it false and a later call can try again.
            self.startJob(1);
            self.fetchingOpenId = true;
            Log.i("MCM_Logger", "QQLoginHelper[debug] start login!");
            return true;
        } catch (ActivityNotFoundException e) {
            EventManager.postEvent("onQQLoginFailed");
            Log.i("MCM_Logger", "QQLoginHelper[debug] " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Clears the session and pending work but keeps context, scope, listeners and userInfoJson.
     */
    private void reset() {
        
        expireTime = -1;
        openId = accessToken = null;
        
        cacheLoaded = false;
        fetchingOpenId = false;
        pendingAction = null;
    }
    
    /**
     * Copies the current session into a new JobData, so later reassignments in the helper do not
     * reach a page already launched.
     */
    private void startJob(final int job) {
        
        JobData jobData = new JobData();
        jobData.setScope(this.scope);
        jobData.setAccessToken(this.accessToken);
        jobData.setAppId(GameConfig.cookieValue);
        jobData.setOpenId(this.openId);
        jobData.setExpireTime(this.expireTime);
        QQJobActivity.launch((Activity) this.context, job, jobData, this.createListener(job));
    }
    
    public static void logout(Context context) {
        
        if (GameConfig.cookieValue == null) {
            return;
        }
        
        QQLoginHelper self = getInstance(context);
        self.loadCache();
        // startJob runs before reset so the logout page still gets the current token; the cache is
        // then wiped so loadCache finds no open id.
        self.startJob(4);
        self.reset();
        
        SharedPreferences.Editor e = context.getSharedPreferences("_login_cache", Context.MODE_PRIVATE).edit();
        e.clear();
        e.commit();
    }
    
    /**
     * Type 4 (logout) and other codes yield no listener and register nothing, though the table is
     * still created.
     */
    private BaseUiListener createListener(int type) {
        
        BaseUiListener listener = null;
        switch (type) {
            case 1:
                listener = new LoginListener(this);
                break;
            case 2:
                listener = new UserInfoListener(this);
                break;
            case 3:
                listener = new ShareListener(this);
                break;
            default:
                break;
        }
        
        if (this.listeners == null) {
            this.listeners = new Hashtable();
        }
        if (listener != null) {
            this.listeners.put(listener.getKey(), listener);
        }
        
        return listener;
    }
    
    // 初始化登陆数据
    private void loadCache() {
        
        // Later calls return at once, so the in-memory session stands until reset; the first call
        // overwrites it with whatever is stored.
        if (!this.cacheLoaded) {
            this.cacheLoaded = true;
        } else {
            return;
        }
        
        String oid = null;
        String at = null;
        long et = -1;
        
        SharedPreferences prefs = this.context
                .getSharedPreferences("_login_cache", Context.MODE_PRIVATE);
        oid = prefs.getString("_login_cache_openid", null);
        // Token and expiry are read only when an open id is stored; otherwise the session becomes
        // null fields and expiry -1.
        if (oid != null) {
            at = prefs.getString("_login_cache_accesstoken", null);
            et = prefs.getLong("_login_cache_expiretime", -1);
        }
        
        this.accessToken = at;
        this.openId = oid;
        this.expireTime = et;
    }
    
    public static void getUserInfo(final Context context) {
        
        if (GameConfig.cookieValue == null || context == null) {
            return;
        }
        
        QQLoginHelper self = getInstance(context);
        self.loadCache();
        /* 校验登陆信息有效性 */
        if (!self.isSessionValid()) {
            login(context);
            self.pendingAction = new PendingAction();
            self.pendingAction.action = 2;
            self.showLoginToast();
            return;
        }
        
        self.startJob(2);
    }
    
    /**
     * Does not load the cache; returns the JSON last stored by UserInfoListener, or null before a
     * successful fetch and after a failed one.
     */
    public static String getUserInfoJson(final Context context) {
        
        if (GameConfig.cookieValue == null || context == null) {
            return null;
        }
        
        QQLoginHelper self = getInstance(context);
        return self.userInfoJson;
    }
    
    /**
     * Needs a non-empty token, open id and app id and an expiry in the future; expireTime -1, or
     * any time already past, fails.
     */
    private boolean isSessionValid() {
        
        return (this.accessToken != null && GameConfig.cookieValue != null
                && this.openId != null && !this.accessToken.equals("")
                && !GameConfig.cookieValue.equals("") && !this.openId.equals(""))
                && this.expireTime > 0 && this.expireTime > System.currentTimeMillis();
    }
    
    /**
     * Returns null after showing the login toast when the session is not valid, which includes
     * having no app id, as isSessionValid checks it.
     */
    public static String getOpenId(final Context context) {
        
        String openId = null;
        
        if (context == null) {
            return openId;
        }
        QQLoginHelper self = getInstance(context);
        self.loadCache();
        /* 校验登陆信息有效性 */
        if (!self.isSessionValid()) {
            self.showLoginToast();
            return openId;
        }
        
        return self.openId;
    }
    
    private void showLoginToast() {
        if (context != null) {
            // Scripts call in on the engine thread, which has no looper to show a toast from.
            final Context ctx = context;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(ctx, "请先登陆!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    public static String getAccessToken(final Context context) {
        
        String accesstoken = null;
        
        if (context == null) {
            return accesstoken;
        }
        
        QQLoginHelper self = getInstance(context);
        self.loadCache();
        /* 校验登陆信息有效性 */
        if (!self.isSessionValid()) {
            self.showLoginToast();
            return accesstoken;
        }
        
        return self.accessToken;
    }
}
