/*
 * Switches a chapter row between pressed and normal backgrounds. When the finger lifts, it opens
 * that row's chapter and hides the panel.
 */
package com.evnenex.mtk.control.ebook;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class ItemTouchListener implements OnTouchListener {
    final ChapterAdapter owner;
    ItemTouchListener(ChapterAdapter parent) {
        owner = parent;
    }
    
    public final boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_UP:
            v.setBackgroundDrawable(owner.owner
                    .loadBitmap("reader_directory_itembg_n.jpg"));
            Chapter chapter = (Chapter) v.getTag();
            // Selects by the chapter's own index, taken from the tag that ChapterAdapter set,
            // rather than by row position.
            owner.owner.reader.selectBook(chapter.index);
            owner.owner.hide();
            break;
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundDrawable(owner.owner
                    .loadBitmap("reader_directory_itembg_c.jpg"));
            break;
        // A cancelled gesture only restores the normal background and opens nothing.
        case MotionEvent.ACTION_CANCEL:
            v.setBackgroundDrawable(owner.owner
                    .loadBitmap("reader_directory_itembg_n.jpg"));
            break;
        }
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        return true;
    }

}
