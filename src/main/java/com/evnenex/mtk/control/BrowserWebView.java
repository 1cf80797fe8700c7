/*
 * Web view built by BrowserView that, on each touch, first asks the owner's view manager to focus
 * and refocus the owner whenever owner.isAttached() is false, then handles the touch as usual.
 */
package com.evnenex.mtk.control;

import android.content.Context;
import android.view.MotionEvent;

import com.dalretra.android.browser.GameWebView;

/**
 * Extended WebView that gives its BrowserView focus when touched.
 */
final class BrowserWebView extends GameWebView {
    final BrowserView owner;

    BrowserWebView(BrowserView owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!owner.isAttached()) {
            owner.getViewManager().requestFocus(owner);
            owner.getViewManager().refocus();
        }
        return super.onTouchEvent(event);
    }
}
