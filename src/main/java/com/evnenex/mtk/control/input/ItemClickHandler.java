/*
 * Copies a tapped suggestion into the field: clearInputState first detaches the list and marks all
 * texts unlisted, then the first child of the row view, a TextView, supplies the text and the
 * caret moves to its end.
 */
package com.evnenex.mtk.control.input;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

final class ItemClickHandler implements OnItemClickListener {
	final InputHelper inputHelper;

	ItemClickHandler(InputHelper inputHelper) {
		this.inputHelper = inputHelper;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		InputHelper.logger.debug("listView onItemClick: " + position);
		inputHelper.clearInputState();
		TextView tv = (TextView) ((ViewGroup) view).getChildAt(0);
		inputHelper.editText.setText(tv.getText());
		inputHelper.editText.setSelection(tv.getText().length());
	}
}
