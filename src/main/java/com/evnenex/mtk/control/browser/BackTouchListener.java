/*
 * Drives the browser's back button: a press shows the active back icon, and a release restores the
 * normal icon and moves the owner's WebView back one page if a WebView exists.
 */
package com.evnenex.mtk.control.browser;

import android.view.MotionEvent;
import android.view.View;

final class BackTouchListener implements View.OnTouchListener {
    final BrowserActivity owner;

    BackTouchListener(BrowserActivity browserActivity) {
        owner = browserActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Raw codes 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP.
            case 0:
                v.setBackgroundDrawable(owner.backActiveIcon);
                break;
            case 1:
                v.setBackgroundDrawable(owner.backIcon);
                if (owner.webView != null)
                    owner.webView.goBack();
                break;
        }
        return true;
    }
}
