package com.dalretra.tivc.playerui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 播放/暂停按钮，实现播放/暂停的按钮，按钮上面的两个图标不同时显示
 **/
public final class PlayPauseButton extends FrameLayout {
	/**
	 * 播放模式开关，true 播放模式，false 暂停模式
	 */
    private boolean playing = true;
	/**
	 * 播放模式下的按钮图标，由StateImageView实现
	 */
	private StateImageView playIcon;

	/**
	 * 暂停模式下的按钮图标，由StateImageView实现
	 */
	private StateImageView pauseIcon;

	/**
	 * create a play/pause button without any set up.
	 * @param context
	 * @param width
	 * @param height
	 */
	public PlayPauseButton(Context context, int width, int height) {
		super(context);
		// The play icon starts visible because playing starts true.
		if (this.playIcon == null) {
			this.playIcon = new StateImageView(context, width, height);
			String [] images = new String[2];
			images[0] = "player_play_normal.png";
			images[1] = "player_play_light.png";
			this.playIcon.setImages(images, false);
			this.playIcon.setVisibility(View.VISIBLE);
			this.addView(this.playIcon);
		}
		this.playIcon.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		if (this.pauseIcon == null) {
			this.pauseIcon = new StateImageView(context, width, height);
			String []images = new String[2];
			images[0] = "player_pause_normal.png";
			images[1] = "player_pause_light.png";
			this.pauseIcon.setImages(images, false);
			// The pause icon starts hidden, and both fill the button so they overlap exactly.
			this.pauseIcon.setVisibility(View.INVISIBLE);
			this.addView(this.pauseIcon);
		}
		this.pauseIcon.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * 设置按钮状态
	 * @param state: 0. 正常，1. 高亮，2. 禁用
	 */
	public final void setState(int state) {
		// The state goes to the visible icon chosen by playing; the other icon keeps its own state.
		if(this.playing) {
			this.playIcon.setState(state);
		}
		else {
			this.pauseIcon.setState(state);
		}
	}

	/**
	 * 设置播放、暂停模式之间切换
	 * @param playing true 播放模式，false 暂停模式
	 */
	public final void setPlaying(boolean playing) {
		// Visibility is only changed when the mode really changes; exactly one icon is visible
		// afterwards.
		if(this.playing != playing) {
			this.playing = playing;
			if(playing) {
				this.playIcon.setVisibility(View.VISIBLE);
				this.pauseIcon.setVisibility(View.INVISIBLE);
			}
			else {
				this.playIcon.setVisibility(View.INVISIBLE);
				this.pauseIcon.setVisibility(View.VISIBLE);
			}
		}
	}
}
