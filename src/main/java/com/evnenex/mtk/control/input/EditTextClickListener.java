package com.evnenex.mtk.control.input;

import android.view.View;

final class EditTextClickListener implements View.OnClickListener {
	final InputHelper inputHelper;

	EditTextClickListener(final InputHelper helper) {
		this.inputHelper = helper;
	}

	@Override
	public final void onClick(final View view) {
		// Taps are ignored unless memoryEnabled is set.
		if (this.inputHelper.memoryEnabled) {
			InputHelper.logger.debug("on EditText Clicked!!!");
			// If inputView is not attached to the container, the trimmed text is committed.
			// Otherwise the view is removed from the container.
			if (this.inputHelper.inputView != null
					&& this.inputHelper.inputView.getParent() != this.inputHelper.container) {
				this.inputHelper.commitInput(
						this.inputHelper.editText.getText().toString().trim(),
						false);
			} else if (this.inputHelper.container != null
					&& this.inputHelper.inputView != null) {
				this.inputHelper.container
						.removeView(this.inputHelper.inputView);
			}
		}
	}
}
