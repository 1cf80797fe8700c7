/*
 * Resets input and hides the keyboard on Android's Back key (4) every time, and on Enter (66) only
 * when the callback is a TextField.
 */
package com.evnenex.mtk.control.input;

import android.view.KeyEvent;
import android.view.View;

import com.evnenex.mtk.control.TextField;

final class EditTextKeyListener implements View.OnKeyListener {
	final InputHelper inputHelper;

	EditTextKeyListener(final InputHelper helper) {
		this.inputHelper = helper;
	}

	@Override
	public final boolean onKey(final View view, final int n,
			final KeyEvent keyEvent) {
		if ((n == 66 || n == 4)
				&& ((this.inputHelper.callback instanceof TextField) || n != 66)) {
			this.inputHelper.resetAndHide();
		}
		// Returning false lets the view still handle the key itself.
		return false;
	}
}
