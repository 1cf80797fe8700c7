/*
 * Mute toggle made of two stacked icon views, each with a normal and a highlighted image. The
 * voice icon is shown by default and the mute icon is hidden. setMuted swaps which one is visible,
 * and setState forwards a state only to the icon for the current mode.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 静音按钮，实现静音/取消静音的按钮，按钮上面的两个图标不同时显示
 **/
public final class VolumeButton extends FrameLayout {
	/**
	 * 非静音模式下的按钮图标，由StateImageView实现
	 */
	private StateImageView voiceIcon;
	/**
	 * 静音模式下的按钮图标，由StateImageView实现
	 */
	private StateImageView muteIcon;
	/**
	 * 静音模式开关，true:静音模式，false:非静音模式
	 */
	private boolean muted;

	public VolumeButton(Context context, int width, int height) {
		super(context);
		if(voiceIcon == null) {
			voiceIcon = new StateImageView(context, width, height);
			String []images = new String[2];
			images[0] = "player_voice_normal.png";
			images[1] = "player_voice_light.png";
			voiceIcon.setImages(images, false);
			this.addView(this.voiceIcon);
		}
		voiceIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		if (muteIcon == null) {
			muteIcon = new StateImageView(context, width, height);
			String []images = new String[2];
			images[0] = "player_mute_normal.png";
			images[1] = "player_mute_light.png";
			muteIcon.setImages(images, false);
			// Hidden at start to match muted starting as false.
			muteIcon.setVisibility(View.INVISIBLE);
			this.addView(muteIcon);
		}
		muteIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * 设置按钮状态
	 * @param state: 0. 正常，1. 高亮，2. 禁用
	 */
	public final void setState(int state) {
		// The hidden icon keeps whatever state it had, so a highlight set before a switch can
		// still show on the icon that becomes visible.
		if(this.muted) {
			muteIcon.setState(state);
		}
		else {
			voiceIcon.setState(state);
		}
	}

	/**
	 * 设置静音状态/非静音状态之间切换
	 * @param muted true 静音状态，false 非静音状态
	 */
	public final void setMuted(boolean muted) {
		// Nothing changes when the flag already matches.
		if(this.muted != muted) {
			this.muted = muted;
			if(muted) {
                voiceIcon.setVisibility(View.INVISIBLE);
				muteIcon.setVisibility(View.VISIBLE);
			}
			else {
                voiceIcon.setVisibility(View.VISIBLE);
				muteIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
}
