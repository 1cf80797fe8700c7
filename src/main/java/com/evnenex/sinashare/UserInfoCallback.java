/*
 * Handles the reply to the user-info request: the raw response string is cached on the helper,
 * where getUserInfo returns it, and an engine event reports success or failure.
 */
package com.evnenex.sinashare;

import android.util.Log;

import com.evnenex.mtk.EventManager;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

final class UserInfoCallback implements RequestListener
{
    final WeiboShareHelper helper;

    UserInfoCallback(WeiboShareHelper helper)
    {
        this(helper, ((byte) (0)));
    }

    private UserInfoCallback(WeiboShareHelper helper, byte byte0)
    {
        this.helper = helper;
    }

    @Override
    public final void onComplete(String response)
    {
        // Stored before the event is posted so that a listener reacting to the event can already
        // read the info.
        helper.userInfo = response;
        EventManager.postEvent("onSinaWBGetInfoSuccess");
        Log.i("MCM_Logger", helper.userInfo);
    }

    @Override
    public final void onError(WeiboException e)
    {
        EventManager.postEvent("onSinaWBGetInfoFailed");
        // Lets the helper log known error codes or report the token-expiry event.
        WeiboShareHelper
        .onError
        (
        e
        )
        ;
        Log.i("MCM_Logger", e.toString());

    }

    /**
     * IO failures post the failure event.
     */
    @Override
    public final void onIOException(IOException e)
    {
        EventManager.postEvent("onSinaWBGetInfoFailed");
        Log.i("MCM_Logger", e.toString());
    }


}
