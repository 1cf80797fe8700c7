/*
 * Receives the outcome of the login dialog. On success it builds an access token from the returned
 * bundle, saves it with the uid to preferences, posts the login event and replays any request
 * parked in pendingAction. Cancel, dialog errors and SDK exceptions only show a toast, and the
 * last two also post a login-failure event.
 */
package com.evnenex.sinashare;

import android.os.Bundle;
import android.util.Log;

import com.evnenex.mtk.EventManager;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.text.SimpleDateFormat;
import java.util.Date;

final class WeiboAuthCallback implements WeiboAuthListener
{
    final WeiboShareHelper helper;

    WeiboAuthCallback(WeiboShareHelper helper)
    {
        this(helper, ((byte) (0)));
    }

    private WeiboAuthCallback(WeiboShareHelper helper, byte byte0)
    {
        this.helper = helper;
    }

    @Override
    public final void onCancel()
    {
        helper
        .showToast
        ("Auth cancel")
        ;
    }

    @Override
    public final void onComplete(Bundle values)
    {
        // All three values come from the authorization bundle; uid is set on the helper before
        // saveToken, which persists it alongside the token.
        String token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        helper.accessToken = new Oauth2AccessToken(token, expires_in);
        helper.uid = values.getString("uid");
        // When the helper was reset or the new token is not valid, nothing is saved or replayed,
        // and no event is posted either.
        if (helper.context != null && helper.accessToken.isSessionValid())
        {
            SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Log.i("MCM_Logger", "认证成功: \r\nexpires_in: " + expires_in + "\r\n" + "有效期：" + formater.format(new Date(helper.accessToken.getExpiresTime())));
            helper.saveToken(helper.context, helper.accessToken);
            helper
            .showToast
            ("认证成功")
            ;
            EventManager.postEvent("onSinaWBLoginSuccess");
            if (helper.pendingAction != null)
            {
                PendingAction action = helper.pendingAction;
                // Cleared before the replay so that postStatus or fetchUserInfo, if they start
                // authorization again, can park a fresh action that is not overwritten here.
                helper.pendingAction = null;
                if (action.type == 0)
                {
                    helper.postStatus(
                            action.text,
                            action.imagePath,
                            action.image);
                }
                else if (action.type == 1)
                {
                    WeiboShareHelper
                    .fetchUserInfo
                    (
                    helper.context
                    );
                }
            }
        }
    }

    @Override
    public final void onError(WeiboDialogError e)
    {
        helper
        .showToast
        ("Auth error : " + e.getMessage());
        EventManager.postEvent("onSinaWBLoginFailed");
    }

    /**
     * A failure event is posted here, as in onError.
     */
    @Override
    public final void onWeiboException(WeiboException e)
    {
        helper
        .showToast
        ("Auth exception : " + e.getMessage())
        ;
        EventManager.postEvent("onSinaWBLoginFailed");
    }


}
