/*
 * Supplies the directory list with one single-line text row per chapter. The chapters are read
 * from a table that DirectoryPanel.show fills from the current book.
 */
package com.evnenex.mtk.control.ebook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalretra.android.widget.EllipsizingTextView;

import java.util.Hashtable;

final class ChapterAdapter extends BaseAdapter {
    Hashtable items;
    final DirectoryPanel owner;

    ChapterAdapter(DirectoryPanel parent) {
        super();
        owner = parent;
    }

    public final int getCount() {
        // The table is null until show assigns the book's chapters, so the list starts with no
        // rows.
        return items != null? items.size() : 0;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final Object getItem(int position) {
        return null;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView item;
        if (convertView == null) {
            // Padding is a thirtieth of the reader width, for example 16 pixels at 480.
            int padding = owner.reader.width / 30;
            item = new EllipsizingTextView(owner.activity);
            item.setSingleLine();
            item.setTextColor(0xff000000);
            item.setTextSize(16);
            item.setPadding(padding, padding, padding, padding);
            item.setBackgroundDrawable(owner
                    .loadBitmap("reader_directory_itembg_n.jpg"));
            // Each new row gets its own touch listener, which later reads the chapter from the
            // row's tag.
            item.setOnTouchListener(new ItemTouchListener(this));
        } else {
            item = (TextView) convertView;
        }
        // The int position is boxed to an Integer key. If no chapter is stored under it, a
        // recycled row keeps its earlier text and tag.
        Chapter chapter = (Chapter) (items.get(position));
        if (chapter != null) {
            item.setText(chapter.title);
            item.setTag(chapter);
        }
        return item;
    }
}
