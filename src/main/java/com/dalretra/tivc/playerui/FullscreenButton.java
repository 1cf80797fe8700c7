/*
 * Fullscreen toggle made of two icon views stacked in one frame, one for fullscreen and one for
 * windowed mode, each with a normal and a highlighted image. Only one icon is visible at a time,
 * and the windowed icon is the one shown at start. setFullscreen swaps the visibility, and
 * setState forwards a state only to the icon that matches the current mode.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 全屏按钮，实现全屏/退出全屏的按钮
 **/
public final class FullscreenButton extends FrameLayout {
	/**
	 * 全屏模式下的按钮图标，由StateImageView实现，两个状态（正常/高亮）符合视频播放的需要
	 */
	private StateImageView onIcon;
	/**
	 * 非全屏模式下的按钮图标，由StateImageView实现，两个状态（正常/高亮）符合视频播放的需要
	 */
	private StateImageView offIcon;
	/**
	 * 全屏模式开关，true是全屏模式下，false是非全屏模式下
	 */
	private boolean fullscreen;

	/**
	 * create a full screen button without any set up.
	 * @param context
	 * @param width
	 * @param height
	 */
	public FullscreenButton(Context context, int width, int height) {
		super(context);
		if(onIcon == null) {
			onIcon = new StateImageView(context, width, height);

			String [] images = new String[2];
			images[0] = "player_fullscreen_on.png";
			images[1] = "player_fullscreen_on_light.png";
			onIcon.setImages(images, false);
			// Hidden at start because fullscreen defaults to false, which leaves the off icon as
			// the one on show.
			onIcon.setVisibility(View.INVISIBLE);
			this.addView(onIcon);
		}
		onIcon.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		if (offIcon == null) {
			offIcon = new StateImageView(context, width, height);
			String [] images = new String[2];
			images[0] = "player_fullscreen_off.png";
			images[1] = "player_fullscreen_off_light.png";
			offIcon.setImages(images, false);
			this.addView(offIcon);
		}
		offIcon.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * 设置按钮状态
	 * @state: 0. 正常，1.高亮
	 */
	public final void setState(int state) {
		// Only the visible icon receives the state, and the hidden one keeps its last state, so
		// after a mode switch the newly shown icon may still display an earlier highlight.
		if (fullscreen) {
			onIcon.setState(state);
		} else {
			offIcon.setState(state);
		}
	}

	/**
	 * 设置全屏、非全屏模式之间切换
	 * @fullscreen: true: 全屏，false: 非全屏
	 */
	public final void setFullscreen(boolean fullscreen) {
		// Calling this with the current mode changes nothing.
		if(this.fullscreen != fullscreen) {
			this.fullscreen = fullscreen;
			if (fullscreen) {
				onIcon.setVisibility(View.VISIBLE);
				offIcon.setVisibility(View.INVISIBLE);
			} else {
				onIcon.setVisibility(View.INVISIBLE);
				offIcon.setVisibility(View.VISIBLE);
			}
		}
	}

}
