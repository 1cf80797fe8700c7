/*
 * Container of the field and list: it consumes every touch while the first-show FetchHeightThread
 * is alive and any event whose down time equals a nonzero lastDownTime, passing the rest to
 * LinearLayout.
 */
package com.evnenex.mtk.control.input;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

final class TouchLayout extends LinearLayout {

	final InputHelper inputHelper;

	TouchLayout(InputHelper inputHelper, Context context) {
		super(context);
		this.inputHelper = inputHelper;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (inputHelper.showWatcher != null && inputHelper.showWatcher.isAlive()) {
			return true;
		}
		if (inputHelper.lastDownTime == 0 || inputHelper.lastDownTime != event.getDownTime()) {
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}
}
