package com.dalretra.tivc.playerui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 快退按钮，子类StateImageView支持三种状态：
 * 0. 正常，1.高亮，2.禁用
 **/
public final class RewindButton extends FrameLayout {
	/**
	 * 按钮图片，保证只加载一次
	 */
	private StateImageView icon;

	/**
	 * create a rewind button without any set up.
	 * @param context
	 * @param width
	 * @param height
	 */
	public RewindButton(Context context, int width, int height) {
		// The icon field is always null here, so this block runs once per button and loads the
		// three images exactly once.
		super(context);

		if (null == icon) {
			icon = new StateImageView(context, width, height);
			String [] images = new String[3];
			images[0] = "player_rewind_normal.png";
			images[1] = "player_rewind_light.png";
			images[2] = "player_rewind_disabled.png";
			// false means the images are drawn centred on the canvas, not set as background; only
			// state 0 is loaded now, the rest on first use.
			icon.setImages(images, false);
			this.addView(icon);
		}

		// Sets the icon to the size the button was created with.
		icon.setLayoutParams(new FrameLayout.LayoutParams(width,height));
	}

	/**
	 * 设置按钮状态
	 * @state: 0. 正常，1.高亮，2.禁用
	 */
	public final void setState(int state) {
		this.icon.setState(state);
	}

}
