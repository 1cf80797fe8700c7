/*
 * Root container of the directory panel. It closes the panel on the back key and consumes every
 * touch that reaches it, so touches do not pass through to views underneath.
 */
package com.evnenex.mtk.control.ebook;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

final class DirectoryLayout extends LinearLayout {
    final DirectoryPanel owner;

    DirectoryLayout(DirectoryPanel parent, Context context) {
        super(context);
        owner = parent;
    }

    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            owner.hide();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public final boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
