/*
 * Receives the result of a status post or image upload. Each outcome posts an engine event, and
 * success or an API error also shows a toast on the UI thread through the helper's context, which
 * must be an Activity.
 */
package com.evnenex.sinashare;

import android.app.Activity;

import com.evnenex.mtk.EventManager;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

final class ShareCallback implements RequestListener
{
    final WeiboShareHelper helper;

    ShareCallback(WeiboShareHelper helper)
    {
        // The byte argument is ignored; both constructors only store the helper.
        this(helper, ((byte) (0)));
    }

    private ShareCallback(WeiboShareHelper helper, byte byte0)
    {
        this.helper = helper;
    }

    @Override
    public final void onComplete(String response)
    {
        EventManager.postEvent("onSinaWBShareSuccess");
        // Context is null only after reset() ran, and in that case no toast is shown.
        if (helper.context != null)
        {
            ((Activity)helper.context).runOnUiThread(new ShareSuccessTask(this));
        }
    }

    @Override
    public final void onError(WeiboException e)
    {
        EventManager.postEvent("onSinaWBShareFailed");
        WeiboShareHelper.onError(e);
        if (helper.context != null)
        {
            ((Activity)helper.context).runOnUiThread(new ShareFailureTask(this, e));
        }
    }

    /**
     * IO failures post the failure event but show no toast.
     */
    @Override
    public final void onIOException(IOException e)
    {
        EventManager.postEvent("onSinaWBShareFailed");
    }


}
