/*
 * Vertical panel that splits its height h evenly: the title text sits on top, and a ProgressRow of
 * elapsed time, seek bar and duration sits below, both filling the width. Its getters pass through
 * to the row's labels and seek bar.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 标题和播放进度面板
 */
public final class ProgressPanel extends LinearLayout {
	private TextView titleView;		//播放文件的名称
	private ProgressRow progressRow;	//进度条
	
	public ProgressPanel(Context context, int w, int h)
	{
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		if (this.titleView == null) {
			TextView tv = new TextView(context);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

			this.addView(tv);
			this.titleView = tv;
		}
		// The title takes h/2 of the height and a text size of 0.3 × h pixels, which is 60% of its
		// half; for h = 120 that is 60 px high with 36 px text.
		this.titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,h >> 1));
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.6f/2.0f ); //only set half height
		
		if (this.progressRow == null) {
			// The row is built with the same half height, so its own 60% text sizing and thumb
			// sizing are based on h/2.
			this.progressRow = new ProgressRow(context, w, h >> 1);
			this.addView(this.progressRow);
		}
		
		this.progressRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,h >> 1));
	}

	/**
	 * 返回播放文件的名字的标签实例
	 * @return 返回文件名字标签实例
	 */
	public final TextView getTitleView() {
		return this.titleView;
	}

	/**
	 * 返回全部播放时间标签
	 * @return 返回全部播放时间标签
	 */
	public final TextView getDurationLabel() {
		return this.progressRow.getDurationLabel();
	}

	/**
	 * 返回当前的播放时间标签
	 * @return 返回当前的播放时间标签
	 */
	public final TextView getElapsedLabel() {
		return this.progressRow.getElapsedLabel();
	}

	/**
	 * 返回进度条控件
	 * @return 返回进度条
	 */
	public final SeekBar getSeekBar() {
		return this.progressRow.getSeekBar();
	}
	
	/**
	 * size change call back
	 */
    @Override
    public final void onSizeChanged(int width, int height, int oldWd, int oldHt) {
    	
   }
}
