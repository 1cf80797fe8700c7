/*
 * Runnable queued on the UI thread by the share callback to toast the failure text joined with the
 * API exception's message.
 */
package com.evnenex.sinashare;

import com.weibo.sdk.android.WeiboException;

final class ShareFailureTask implements Runnable
{
    final ShareCallback callback;
    final WeiboException e;

    ShareFailureTask(ShareCallback sc, WeiboException we)
    {
        callback = sc;
        e = we;
    }

    @Override
    public final void run()
    {
        callback.helper.showToast
        ("分享失败!" + e.getMessage())
        ;
    }
}
