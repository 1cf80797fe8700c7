/*
 * Singleton that logs in, posts statuses with optional images and fetches user info through the
 * Weibo SDK, reporting results as EventManager events. Every public entry first calls
 * loadSavedToken, which decides loggedIn from GameConfig and restores the cached token and uid.
 * When the token is missing or expired, startAuthorize opens the login dialog on the main thread,
 * and the request is parked in pendingAction for WeiboAuthCallback to replay. The callbacks reach
 * back into context, uid, userInfo and accessToken through package-private fields.
 */
package com.evnenex.sinashare;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.EventManager;
import com.dalretra.android.location.LocationService2;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class WeiboShareHelper
{
    private static WeiboShareHelper instance;
    private Weibo weibo;
    private boolean initialized;
    /**
     * Set by loadSavedToken from whether the GameConfig fields are all present, not from the
     * token; when false, each public entry returns early or returns null.
     */
    private boolean loggedIn;
    String uid;
    /**
     * Request parked while authorization runs; WeiboAuthCallback takes it and clears it after a
     * valid login.
     */
    PendingAction pendingAction;
    String userInfo;
    public Oauth2AccessToken accessToken;
    Context context;

    private WeiboShareHelper(Context context1)
    {
        context = context1;
    }
    /**
     * Writes the token, its absolute expiry time and the current uid field under the keys
     * loadSavedToken reads; commit() writes synchronously.
     */
    public final void saveToken(Context context, Oauth2AccessToken token)
    {
        SharedPreferences pref = context.getSharedPreferences("_sina_weibo_cache", Context.MODE_APPEND);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("_weibo_cache_accesstoken", token.getToken());
        ed.putLong("_weibo_cache_expiresTime", token.getExpiresTime());
        ed.putString("_weibo_cache_uid", uid);
        ed.commit();
    }

    /**
     * Compresses the bitmap as a JPEG at quality 100 into the app's files directory and returns
     * the path, or null when the bitmap is null, external storage is not mounted or the write
     * throws.
     */
    private String saveBitmapToFile(Bitmap bitmap, String name) 
    {
        if (bitmap == null)
        {
            return null;
        }

        FileOutputStream out = null;
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                final String path = context.getFilesDir().getAbsolutePath();
                String fileName = path + File.separator + name + ".jpg";

                File file = new File(fileName);
                if (file.isFile() && file.exists())
                {
                    file.delete();
                }
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                return fileName;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Drops all cached state and the singleton itself; the next call builds a fresh helper that
     * reloads the token from preferences.
     */
    public static void reset()
    {
        WeiboShareHelper helper = instance;
        if (helper != null)
        {
            helper.accessToken = null;
            helper.initialized = false;
            helper.context = null;
            helper.userInfo = null;
            helper.pendingAction = null;
            helper.uid = null;
            helper.weibo = null;
        }
        instance = null;
    }


    public static final void shareText(Context context, String message, String path)
    {
        // A null context is skipped here because getInstance throws when no instance exists yet.
        if (context != null)
        {
            getInstance(context).postStatus(message, path, null);
        }
    }

    // logs known Weibo API error codes; anything else is ignored
    static void onError(WeiboException e)
    {
        // The exception message is parsed as JSON with an error_code field; any message that is
        // not such JSON throws, and the exception is swallowed.
        try
        {
            switch (new JSONObject(e.getMessage()).getInt("error_code"))
            {
                case 20003:
                    Log.i("MCM_Logger", "the user is not exist!!!");
                    break;
                case 20006:
                    Log.i("MCM_Logger", "the image size is too large!!!");
                    break;
                case 20016:
                    Log.i("MCM_Logger", "the content you send is out of limit!!!");
                    break;
                case 21327:
                    EventManager.postEvent("onSinaWBTokenOutDate");
                    break;
                default:
                    break;
            }
        }
        catch (Exception e1)
        {
        }
    }

    void showToast(final String text)
    {
        // A helper that was reset has no context, so the toast is dropped.
        if (context != null)
        {
            // Scripts call in on the engine thread, which has no looper to show a toast from.
            final Context ctx = context;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Posts a status, with an image when one is given, once a valid token exists; a passed Bitmap
     * takes precedence over imgPath.
     */
    void postStatus(String txt, String imgPath, Bitmap image)
    {
        loadSavedToken();
        if (!loggedIn)
        {
            return;
        }
        // The request is parked for WeiboAuthCallback to replay, so the empty-text check below
        // runs only at replay time.
        if (accessToken == null || !accessToken.isSessionValid())
        {
            startAuthorize();
            pendingAction = new PendingAction(0, txt, imgPath, image);
            showToast("请先登陆!");
            return;
        }
        if (txt == null || txt.length()==0)
        {
            showToast("内容不可为空!");
            return;
        }
        if (image != null)
        {
            // If saving fails the path becomes null, so the post falls back to text only and any
            // imgPath passed in is dropped.
            imgPath = saveBitmapToFile(image, "sinaweiboshare" + System.currentTimeMillis());
        }
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        
        if (imgPath == null || imgPath.length() == 0)
        {
            // The location is read at call time, and the result is delivered to ShareCallback.
            statusesAPI.update(
                    txt,
                    String.valueOf(LocationService2.getLatitude()),
                    String.valueOf(LocationService2.getLongitude()),
                    new ShareCallback(this));
        }
        else
        {
            statusesAPI.upload(
                    txt,
                    imgPath,
                    String.valueOf(LocationService2.getLatitude()),
                    String.valueOf(LocationService2.getLongitude()),
                    new ShareCallback(this));
        }

    }

    /**
     * Returns true when the saved token is still valid, posting the success event at once, or when
     * authorization was started; returns false with no event when loggedIn is off or the token is
     * null.
     */
    public static boolean login(Context context)
    {
        WeiboShareHelper helper = getInstance(context);
        helper.loadSavedToken();
        boolean result = false;
        if (helper.loggedIn && helper.accessToken != null)
        {
            if (helper.accessToken.isSessionValid())
            {
                EventManager.postEvent("onSinaWBLoginSuccess");
                Log.i("MCM_Logger", "old access token haven't out of date! use it!");
                result = true;
            }
            else
            {
                // Off the main thread this is true as soon as the dialog is queued, before the
                // user answers; the real outcome arrives as a WeiboAuthCallback event.
                result = helper.startAuthorize();
            }
        }
        return result;
    }

    /**
     * Returns the uid restored from preferences or set by the last login, or null without a
     * context or when loggedIn is false.
     */
    public static final String getUid(Context context)
    {
        if (context == null)
        {
            return null;
        }

        WeiboShareHelper helper = getInstance(context);
        helper.loadSavedToken();
        if (!helper.loggedIn)
        {
            return null;
        }
        return helper.uid;
    }

    /**
     * Its body runs once per instance; reset() or a new Context gives a new instance that loads
     * again. Missing preference keys give an empty token and an expiry time of 0.
     */
    private void loadSavedToken()
    {
        if (initialized)
        {
            return;
        }

        initialized = true;
        if (GameConfig.phoneNumber == null
                || GameConfig.serviceCode == null
                || GameConfig.contentUrl == null)
        {
            loggedIn = false;
            return;
        }

        loggedIn = true;
        Oauth2AccessToken oat = new Oauth2AccessToken();
        final SharedPreferences sharedPref = context.getSharedPreferences("_sina_weibo_cache", Context.MODE_APPEND);
        oat.setToken(sharedPref.getString("_weibo_cache_accesstoken", ""));
        oat.setExpiresTime(sharedPref.getLong("_weibo_cache_expiresTime", 0L));
        uid = sharedPref.getString("_weibo_cache_uid", null);
        accessToken = oat;
    }

    /**
     * Requests the profile for the saved uid, with the reply cached by UserInfoCallback; without a
     * valid token it parks a type-1 action and starts authorization instead.
     */
    public static void fetchUserInfo(Context context)
    {
        if (context == null)
        {
            return;
        }

        WeiboShareHelper helper = getInstance(context);
        helper.loadSavedToken();
        if (!helper.loggedIn)
        {
            return;
        }

        if (helper.accessToken == null || !helper.accessToken.isSessionValid())
        {
            helper.startAuthorize();
            helper.pendingAction = new PendingAction(1, null, null, null);
            helper.showToast("请先登陆!");
            return;
        }

        // Long.parseLong requires uid to be a decimal string; the value comes from preferences or
        // from the last login bundle.
        new UsersAPI(helper.accessToken).show(Long.parseLong(helper.uid), new UserInfoCallback(helper));
    }

    /**
     * Opens the SDK login dialog with WeiboAuthCallback and returns false with a failure event if
     * the SDK throws. Off the main thread it reposts itself there and returns true.
     */
    private boolean startAuthorize()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            // The login dialog needs a looper, so authorization is started on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    startAuthorize();
                }
            });
            return true;
        }
        boolean result = true;
        try
        {
            weibo = Weibo.getInstance(GameConfig.phoneNumber, GameConfig.contentUrl);
            weibo.authorize(context, new WeiboAuthCallback(this));
        }
        catch (Exception e)
        {
            weibo = null;
            result = false;
            EventManager.postEvent("onSinaWBLoginFailed");
        }
        return result;
    }

    /**
     * Returns the last raw response cached by UserInfoCallback; this is null before any fetch,
     * after reset, without a context, or when loggedIn is false.
     */
    public static String getUserInfo(Context context)
    {
        if (context == null)
        {
            return null;
        }

        WeiboShareHelper helper = getInstance(context);
        helper.loadSavedToken();
        if (!helper.loggedIn)
        {
            return null;
        }
        return helper.userInfo;
    }

    /**
     * Returns the token string only when it is present and valid; unlike login, it never starts
     * authorization.
     */
    public static String getAccessToken(Context context)
    {
        if (context == null)
        {
            return null;
        }

        WeiboShareHelper helper = getInstance(context);
        helper.loadSavedToken();
        if (!helper.loggedIn || helper.accessToken == null || !helper.accessToken.isSessionValid())
        {
            return null;
        }
        return helper.accessToken.getToken();
    }

    /**
     * Replaces the singleton whenever a different non-null Context arrives, which discards the
     * token, uid, user info and pending action; a null context reuses the existing instance.
     */
    private static WeiboShareHelper getInstance(Context context)
    {
        if (instance == null)
        {
            if (context != null)
            {
                instance = new WeiboShareHelper(context);
            }
            else
            {
                throw new NullPointerException("weibo login helper getInstace failed, need Context object!");
            }
        }
        else if (context != null)
        {
            if (context != instance.context)
            {
                instance = new WeiboShareHelper(context);
            }
        }
        return instance;
    }
}
