/*
 * Horizontal row that shows elapsed time, a seek bar and total duration for a given width w and
 * height h. Each label takes a sixth of w and the seek bar takes the remaining two thirds. Label
 * text is sized from h but capped so that it fits the label width.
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
 * ProgressRow 是一个显示播放时间的一个进度条窗口，需要显示
 * 录像总的播放时间、当前播放时间和进度
 */
public final class ProgressRow extends LinearLayout {
	private TextView elapsedLabel;		//当前的播放时间
	private ProgressSeekBar seekBar;	//进度条
	private TextView durationLabel;		//全部播放时间

	/**
	 * 创建一个playerRow内容格式的带播放时间的进度条窗口
	 * @param context Activity 对应的Context
	 * @param w 给出一个指定的宽度
	 * @param h 给出一个指定的高度
	 */
	public ProgressRow(Context context,int w,int h) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		// The text size starts at 60% of h but is cut to (wd − 2)/4 when four characters at that
		// size would reach the label width. For w = 600 and h = 60, wd is 100 and 36 × 4 ≥ 100, so
		// tk becomes 24.5. For w = 900, wd is 150 and tk stays 36.
		final float ft = h*0.6f;
		int wd = w/6;
		float tk = ft;
		if (tk * 4 >= wd)
		{
			 tk = (wd - 2) / 4.0f;
		}

		if (this.elapsedLabel == null) {
			TextView tv = new TextView(this.getContext());
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			tv.setSingleLine();

			this.addView(tv);
			this.elapsedLabel = tv;
		}

		this.elapsedLabel.setLayoutParams(new LinearLayout.LayoutParams(wd,LayoutParams.FILL_PARENT));
		this.elapsedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tk); 
		int seekWidth = w - (wd << 1); //进度条占用两侧标签之外的宽度

		if (this.seekBar == null) {
			// The bar gets the full row height h, which ProgressSeekBar also uses to size its
			// thumb; for w = 900 its width is 900 − 300 = 600.
			this.seekBar = new ProgressSeekBar(this.getContext(), h);
			this.addView(this.seekBar);
		}

		this.seekBar.setLayoutParams(new LinearLayout.LayoutParams(seekWidth,h));

		if (this.durationLabel == null) {
			TextView tv = new TextView(this.getContext());
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

			this.addView(tv);
			tv.setSingleLine();
			this.durationLabel = tv;
		}

		this.durationLabel.setLayoutParams(new LinearLayout.LayoutParams(wd,LayoutParams.FILL_PARENT));
		this.durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tk); 
	}

	/**
	 * 返回全部播放时间标签
	 * @return 返回全部播放时间标签
	 */
	public final TextView getDurationLabel() {
		return this.durationLabel;
	}

	/**
	 * 返回当前的播放时间标签
	 * @return 返回当前的播放时间标签
	 */
	public final TextView getElapsedLabel() {
		return this.elapsedLabel;
	}

	/**
	 * 返回进度条控件
	 * @return 返回进度条
	 */
	public final SeekBar getSeekBar() {
		return this.seekBar;
	}
	
	/**
	 * size change call back，不做处理
	 */
    @Override
    public final void onSizeChanged(int width, int height, int oldWd, int oldHt) {
    	
   }

}
