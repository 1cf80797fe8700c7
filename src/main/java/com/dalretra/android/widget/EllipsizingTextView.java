/*
 * TextView that always truncates at the end and, after each size change, limits its line count to
 * the whole lines its height holds.
 */
package com.dalretra.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * A TextView that ends text running past its last shown line with an ellipsis.
 */
public class EllipsizingTextView extends TextView {

	/**
	 * Keeps the refit going once it has set the maximum to 1 line.
	 */
	private boolean mLinesFitted;

	public EllipsizingTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * A multi-line view shows as many whole lines as its height holds, so the ellipsis lands on
	 * the last of them.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int lineHeight = getLineHeight();
		// Without the flag, a view fitted down to one line would never refit when it grows. A view
		// that starts with a one-line maximum is never fitted.
		if ((mLinesFitted || getMaxLines() != 1) && lineHeight > 0) {
			// A height of 100 with paddings of 10 and 10 and a line height of 20 gives 4 lines; a
			// result of 0 leaves the maximum as it was.
			int lines = (h - getCompoundPaddingTop() - getCompoundPaddingBottom()) / lineHeight;
			if (lines > 0) {
				mLinesFitted = true;
				setMaxLines(lines);
			}
		}
	}
}
