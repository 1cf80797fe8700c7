/*
 * Feeds the suggestion ListView built in ImeHandler: every position inflates a fresh row from the
 * simple_list_items layout, ignoring convertView, and fills its TextView by reading
 * inputHelper.itemList directly at that position.
 */
package com.evnenex.mtk.control.input;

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

final class MemoryListAdapter extends SimpleAdapter {
	final InputHelper inputHelper;

	MemoryListAdapter(InputHelper inputHelper, Context context, List data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.inputHelper = inputHelper;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(GameActivity.activityContext).inflate(
				GameActivity.getResourceIdentifier("simple_list_items", "layout"), null);
		if (inputHelper.itemList != null) {
			TextView tv = (TextView) view.findViewById(GameActivity.getResourceIdentifier(InputHelper.itemTextKey,
					"id"));
			// Rows take the field's text size and padding and are one pixel shorter than
			// inputHeight; a null itemList leaves the row as inflated.
			tv.setHeight(inputHelper.inputHeight - 1);
			tv.setText((String) ((HashMap) inputHelper.itemList.get(position)).get(InputHelper.itemTextKey));
			tv.setTextSize(inputHelper.textSize);
			tv.setPadding(2 + inputHelper.paddingLeft, 2 + inputHelper.paddingTop, inputHelper.paddingRight,
					inputHelper.paddingBottom);
		}
		return view;
	}
}
