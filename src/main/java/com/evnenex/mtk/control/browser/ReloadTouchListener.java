/*
 * Drives the browser's refresh button: a press shows the active refresh icon, and a release
 * restores the normal icon and reloads the owner's WebView.
 */
package com.evnenex.mtk.control.browser;

import android.view.MotionEvent;
import android.view.View;

final class ReloadTouchListener implements View.OnTouchListener {
    final BrowserActivity owner;

    ReloadTouchListener(BrowserActivity browserActivity) {
        owner = browserActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundDrawable(owner.refreshActiveIcon);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundDrawable(owner.refreshIcon);
                // Reload is skipped when no WebView exists yet, while the icon is still reset, so
                // the button never stays highlighted.
                if (owner.webView != null) {
                    owner.webView.reload();
                }
                break;
        }
        return true;
    }
}
