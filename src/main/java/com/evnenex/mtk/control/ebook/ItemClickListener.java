/*
 * Opens the clicked row by its list position and then hides the panel. The position is the row
 * index, not the chapter's own index field.
 */
package com.evnenex.mtk.control.ebook;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class ItemClickListener implements OnItemClickListener {
    final DirectoryPanel owner;
    ItemClickListener(DirectoryPanel parent) {
        owner = parent;
    }
    public final void onItemClick(AdapterView parent, View view, int position,
            long id) {
         owner.reader.selectBook(position);
         owner.hide();
    }
}
