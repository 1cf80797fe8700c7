/*
 * Asks InputHelper to show the soft keyboard for a view each time it gains focus; losing focus
 * does nothing.
 */
package com.evnenex.mtk.control.input;

import android.view.View;

final class EditTextFocusListener implements View.OnFocusChangeListener {
	final InputHelper inputHelper;

	EditTextFocusListener(final InputHelper helper) {
		this.inputHelper = helper;
	}

	@Override
	public final void onFocusChange(final View view, final boolean b) {
		if (b) {
			this.inputHelper.showIme(view);
		}
	}
}
