/*
 * Job page that runs one QQ SDK job (login, user info, share or logout) and relays its result.
 * launch packs the job code, a JobData and the listener's key into intent extras; initView unpacks
 * them, builds a Tencent instance primed with the cached session, and posts the matching task to
 * the main looper. The SDK calls back into this page as both UI and request listener, and each
 * callback forwards to the looked-up BaseUiListener, if any, then finishes the page through
 * dismissProgress. The only exception is a ret 100030 reply for a listener with a scope, which
 * starts re-authorization and keeps the page open.
 */
package com.evnenex.qqlogin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalretra.android.ActivityPage;
import com.dalretra.android.TransparentActivity;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public final class QQJobActivity extends ActivityPage implements IRequestListener, IUiListener {
    
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    ProgressDialog progressDialog;
    
    /**
     * Looked up from QQLoginHelper by key; null when no key was passed, as for logout, so
     * callbacks then only finish the page.
     */
    BaseUiListener listener;
    JobData jobData;
    Tencent tencent;
    
    /**
     * 启动登陆工作页面.
     * 
     * @param ctx 上下文
     * @param job 工作类型.
     * @param jobData 工作数据.
     * @param listener 回调监听器
     **/
    public static void launch(Activity ctx, final int job, final Serializable jobData, BaseUiListener listener) {
        
        // The listener travels as a key rather than an object, so it must already be in
        // QQLoginHelper's table, as createListener ensures, for initView to find it.
        Intent it = new Intent();
        Bundle b = new Bundle();
        b.putInt("job_type", job);
        b.putSerializable("job_data", jobData);
        if (listener != null) b.putInt("job_listener", listener.getKey());
        it.putExtras(b);
        
        TransparentActivity.start(ctx, it, new QQJobActivity());
    }
    
    @Override public final void initView() {
        
        Activity activity = this.getActivity();
        
        Bundle b = activity.getIntent().getExtras();
        if (b != null) {
            
            int job = b.getInt("job_type");
            // job_data must be present; without it the getAppId call below fails.
            JobData jobData = (JobData) b.getSerializable("job_data");
            
            // getInt returns 0 when job_listener is absent, and the lookup then finds nothing
            // unless some listener is stored under key 0.
            listener = QQLoginHelper.getListener(b.getInt("job_listener"));
            tencent = Tencent.createInstance(jobData.getAppId(), activity.getApplicationContext());
            tencent.setOpenId(jobData.getOpenId());
            // The SDK takes the remaining lifetime in seconds as a string: with expireTime
            // 7,200,000 ms ahead of now this passes "7200".
            tencent.setAccessToken(jobData.getAccessToken(), String.valueOf((jobData.getExpireTime() - System.currentTimeMillis()) / 1000));
            this.jobData = jobData;
            
            // Job codes: 1 login, 2 user info, 3 share, 4 logout; any other code posts no task.
            switch (job) {
                case 1:
                    mainHandler.post(new LoginTask(this));
                    break;
                case 2:
                    mainHandler.post(new UserInfoTask(this));
                    break;
                case 3:
                    mainHandler.post(new ShareTask(this));
                    break;
                case 4:
                    mainHandler.post(new LogoutTask(this));
                    break;
                default:
                    break;
            }
            
            // The dialog is built after the task is posted; the task runs later on the main looper
            // and checks progressDialog for null before showing it.
            ProgressDialog dlg = new ProgressDialog(this.getActivity());
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage("处理中,请稍后...");
            dlg.setCancelable(true);
            dlg.setOnCancelListener(new CancelListener(this));
            progressDialog = dlg;
        }
    }
    
    /**
     * Passes activity results on to the SDK instance, which needs them to finish login and re-auth
     * flows.
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override protected final void releaseResources() {
        
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
        tencent = null;
        mainHandler = null;
    }
    
    /**
     * Finishes the page first, then closes the dialog; clearing the field means a repeated call
     * skips the dismiss.
     */
    final void dismissProgress() {
        
        this.finishActivity();
        
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /**
     * Every callback below keeps one order: notify the listener, then finish the page.
     */
    @Override public final void onCancel() {
        
        if (listener != null) {
            listener.onCancel();
        }
        
        dismissProgress();
    }
    
    @Override public final void onComplete(JSONObject response) {
        
        if (listener != null) {
            listener.onComplete(response);
        }
        
        dismissProgress();
    }
    
    /**
     * Reply path for user-info and share requests sent through requestAsync.
     */
    @Override public final void onComplete(JSONObject response, Object state) {
        
        if (listener != null) {
            try {
                // the scope needs re-authorization: keep the page open and re-authorize
                if (response.getInt("ret") == 100030 && listener.hasScope()
                        && listener.getScope() != null) {
                    
                    // ReAuthTask passes this page as listener, so the re-authorized reply comes
                    // back here; returning skips dismissProgress so the page stays open for it.
                    getActivity().runOnUiThread(new ReAuthTask(this));
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("MCM_Logger", response.toString());
            }
            
            listener.onComplete(response, state);
        }
        
        dismissProgress();
    }
    
    @Override public final void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
        
        if (listener != null) {
            listener.onConnectTimeoutException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override
    public final void onError(UiError e) {
        
        if (listener != null) {
            listener.onError(e);
        }
        
        dismissProgress();
    }
    
    @Override public final void onHttpStatusException(HttpStatusException e, Object state) {
        
        if (listener != null) {
            listener.onHttpStatusException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override public final void onIOException(IOException e, Object state) {
        
        if (listener != null) {
            listener.onIOException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override public final void onJSONException(JSONException e, Object state) {
        
        if (listener != null) {
            listener.onJSONException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override public final void onMalformedURLException(MalformedURLException e, Object state) {
        
        if (listener != null) {
            listener.onMalformedURLException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override
    public final void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
        
        if (listener != null) {
            listener.onNetworkUnavailableException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override public final void onSocketTimeoutException(SocketTimeoutException e, Object state) {
        
        if (listener != null) {
            listener.onSocketTimeoutException(e, state);
        }
        
        dismissProgress();
    }
    
    @Override public final void onUnknowException(Exception e, Object state) {
        
        if (listener != null) {
            listener.onUnknowException(e, state);
        }
        
        dismissProgress();
    }
}
