/*
 * Gives the directory panel's back button a pressed image while it is touched and hides the panel
 * when the finger lifts on the button. Sliding off the button cancels the press.
 */
package com.evnenex.mtk.control.ebook;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class BackButtonTouchListener implements OnTouchListener {
    final DirectoryPanel owner;

    /**
     * Set once the finger leaves the button. It is cleared on each ACTION_DOWN, so a new press
     * always starts uncancelled.
     */
    boolean cancelled;

    BackButtonTouchListener(DirectoryPanel parent) {
        owner = parent;
        cancelled = false;
    }

    public final boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_UP:
            if (!cancelled) {
                v.setBackgroundDrawable(owner
                        .loadBitmap("reader_directory_back_n.png"));
                owner.hide();
            }
            break;
        case MotionEvent.ACTION_DOWN:
            cancelled = false;
            v.setBackgroundDrawable(owner
                    .loadBitmap("reader_directory_back_c.png"));
            break;
        case MotionEvent.ACTION_MOVE:
            int x = (int) e.getX();
            int y = (int) e.getY();
            // A point such as x 130 on a 120-pixel-wide button cancels the press. A coordinate of
            // exactly 0 also counts as outside.
            if (x <= 0 || x >= v.getWidth() || y <= 0 || y >= v.getHeight()) {
                cancelled = true;
                v.setBackgroundDrawable(owner
                        .loadBitmap("reader_directory_back_n.png"));
            }
            break;
        }
        // Returning false lets the button's own touch handling run as well.
        return false;
    }
}
