/*
 * Drives the browser's close button: a press shows the active exit icon, and a release restores
 * the normal icon and finishes the owning activity.
 */
package com.evnenex.mtk.control.browser;

import android.view.MotionEvent;
import android.view.View;

final class CloseTouchListener implements View.OnTouchListener {
    final BrowserActivity owner;

    CloseTouchListener(BrowserActivity browserActivity) {
        owner = browserActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundDrawable(owner.exitActiveIcon);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundDrawable(owner.exitIcon);
                owner.finish();
                break;
        }
        // Returning true from ACTION_DOWN is what lets this listener receive the matching
        // ACTION_UP.
        return true;
    }
}
