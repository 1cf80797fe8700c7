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
			// If memoryList is not attached to the container, the matches for the
			// trimmed text are shown again (ImeHandler message 1).
			// Otherwise the view is removed from the container.
			if (this.inputHelper.memoryList != null
					&& this.inputHelper.memoryList.getParent() != this.inputHelper.container) {
				this.inputHelper.handler.sendEmptyMessage(1);
			} else if (this.inputHelper.container != null
					&& this.inputHelper.memoryList != null) {
				this.inputHelper.container
						.removeView(this.inputHelper.memoryList);
			}
		}
	}
}
