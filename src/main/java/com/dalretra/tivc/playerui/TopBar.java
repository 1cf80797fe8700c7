/*
 * Top bar laid out as a horizontal row. A return button sits on the left, followed by a
 * ProgressPanel that holds the title, elapsed time, seek bar and duration. All widths come from
 * the total width w, and the getters pass through to the panel.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalretra.tivc.MediaUtils;

/**
 *顶部状态栏
 **/
public final class TopBar extends LinearLayout {
	/**
	 * 返回按钮
	 */
	private StateImageView returnButton;
	/**
	 * 标题bar，显示录像名称，和播放进度时间
	 */
	private ProgressPanel titleBar;

	/**
	 * 创建状态栏
	 * @param w 状态栏长度
	 * @param h 状态栏高度
	 */
	public TopBar(Context context, int w, int h) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
        this.setBackgroundDrawable(new BitmapDrawable(MediaUtils.loadAssetBitmap(context, "player_top_bg.png")));
        // The return button slot is w/8 + 1 wide with a margin of w/50; for w = 1280 and h = 120
        // that gives 161 and 25.
        int wd = w / 8 +1;
        int margin = w/50;
        if (this.returnButton == null) {
        	// The image box is the slot width minus both margins, 111 × 120 in the example, and
        	// the button uses background mode.
        	StateImageView view = new StateImageView(this.getContext(), wd - (margin << 1), h);
        	String []list = new String[2];
        	list[0] = "player_returnbtn_normal.png";
        	list[1] = "player_returnbtn_light.png";
            view.setImages(list, true);
            this.addView(view);
            this.returnButton = view;
        }
        this.returnButton.setLayoutParams(new LinearLayout.LayoutParams(wd,LayoutParams.FILL_PARENT));
        this.returnButton.setPadding(margin, margin, margin, margin);

        if (this.titleBar == null) {
        	// The panel is w minus two slot widths, which is 958 in the example.
        	ProgressPanel view = new ProgressPanel(context, w - (wd << 1), h);
            this.addView(view);
            this.titleBar = view;
        }

        this.titleBar.setLayoutParams(new LinearLayout.LayoutParams(w - (wd << 1), LayoutParams.FILL_PARENT));

	}

	/**
	 * 返回状态栏左上角的返回按钮
	 * @return 用户点击返回后，需要通知播放器程序后续的操作
	 */
	public final StateImageView getReturnButton() {
		return this.returnButton;
	}

	/**
	 * 返回播放名字标签实例
	 * @return 返回播放器名字标签实例
	 */
	public final TextView getTitleView() {
		return this.titleBar.getTitleView();
	}

	/**
	 * 返回总播放时间标签实例
	 * @return 返回总播放时间标签实例
	 */
	public final TextView getDurationLabel() {
		return this.titleBar.getDurationLabel();
	}

	/**
	 * 获得当前的播放时间的标签实例
	 * @return 当前的播放时间的标签实例
	 */
	public final TextView getElapsedLabel() {
		return this.titleBar.getElapsedLabel();
	}

	/**
	 * 返回播放顶部栏的播放时间的滚动条
	 * @return 用户播放时间滚动条
	 */
	public final SeekBar getSeekBar() {
		return this.titleBar.getSeekBar();
	}
	
	/**
	 * size change call back
	 */
    @Override
    public final void onSizeChanged(int width, int height, int oldWd, int oldHt) {
    	
   }
}
