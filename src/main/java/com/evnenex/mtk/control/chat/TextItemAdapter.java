/*
 * List adapter for the suggestion rows that builds each row from the simple_list_items layout and
 * sizes its text from values given through the setters.
 */
package com.evnenex.mtk.control.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalretra.android.GameActivity;

import java.util.HashMap;
import java.util.List;

public final class TextItemAdapter extends SimpleAdapter {
    private int itemHeight;
    private int textSize;
    /**
     * The same list passed to the superclass; each entry is read as a HashMap holding the row text
     * under itemText.
     */
    private List items;

    public TextItemAdapter(Context context, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.items = data;
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public final void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used.
        LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(GameActivity.activityContext).inflate(GameActivity.getResourceIdentifier("simple_list_items", "layout"), (ViewGroup)null);
        TextView itemText = (TextView)itemLayout.findViewById(GameActivity.getResourceIdentifier("itemText", "id"));
        // itemHeight and textSize stay 0 until their setters are called, so unset values give zero
        // height and size.
        itemText.setHeight(this.itemHeight);
        itemText.setText((CharSequence)((HashMap)this.items.get(position)).get("itemText"));
        itemText.setTextSize((float)this.textSize);
        return itemLayout;
    }
}
