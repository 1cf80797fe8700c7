/*
 * Only afterTextChanged acts. While memoryEnabled is set, it sends message 1 to InputHelper's
 * handler, either at once or, when layoutDirty is set, delayed and deduplicated.
 */
package com.evnenex.mtk.control.input;

import android.text.Editable;
import android.text.TextWatcher;

final class EditTextWatcher implements TextWatcher {
	final InputHelper inputHelper;

	EditTextWatcher(final InputHelper helper) {
		this.inputHelper = helper;
	}

	@Override
	public final void afterTextChanged(final Editable editable) {
		if (this.inputHelper.memoryEnabled) {
			long n;
			// The first change records the time and sends with no delay. Later the delay is 500 ms
			// minus the time since that record: 200 ms elapsed gives 300, and over 500 gives 0.
			// lastEventTime is not refreshed here.
			if (this.inputHelper.lastEventTime == -1L) {
				this.inputHelper.lastEventTime = System.currentTimeMillis();
				n = 0L;
			} else {
				final long n2 = System.currentTimeMillis()
						- this.inputHelper.lastEventTime;
				if (n2 > 500L) {
					n = 0L;
				} else {
					n = 500L - n2;
				}
			}
			if (this.inputHelper.layoutDirty) {
				// Removing queued message 1 first leaves at most one pending.
				this.inputHelper.handler.removeMessages(1);
				this.inputHelper.handler.sendEmptyMessageDelayed(1, n);
			} else {
				this.inputHelper.handler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int n,
			final int n2, final int n3) {
	}

	@Override
	public final void onTextChanged(final CharSequence charSequence, final int n,
			final int n2, final int n3) {
	}
}
