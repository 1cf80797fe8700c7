/*
 * Drives the browser's forward button: a press shows the active forward icon, and a release
 * restores the normal icon and advances the owner's WebView.
 */
package com.evnenex.mtk.control.browser;

import android.view.MotionEvent;
import android.view.View;

final class ForwardTouchListener implements View.OnTouchListener {
    final BrowserActivity owner;

    ForwardTouchListener(BrowserActivity browserActivity) {
        owner = browserActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundDrawable(owner.forwardActiveIcon);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundDrawable(owner.forwardIcon);
                // The WebView may not exist yet, so navigation is skipped rather than failing, and
                // the icon is still reset.
                if (owner.webView != null) {
                    owner.webView.goForward();
                }
                break;
        }
        return true;
    }
}
