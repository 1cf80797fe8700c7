/*
 * Runnable queued on the UI thread by the share callback to show the success toast.
 */
package com.evnenex.sinashare;

final class ShareSuccessTask implements Runnable
{
    final ShareCallback callback;

    ShareSuccessTask(ShareCallback sc)
    {
        callback = sc;
    }

    @Override
    public final void run()
    {
        callback.helper.showToast
        ("分享成功!")
        ;
    }
}
