package com.dalretra.tivc.playerui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 快进按钮，子类StateImageView支持三种状态：
 * 0. 正常，1.高亮，2.禁用
 **/
public final class ForwardButton extends FrameLayout {
	/**
	 * 按钮图片，保证只加载一次
	 */
	private StateImageView icon;

	/**
	 * create a forward button without any set up.
	 * @param context
	 * @param width
	 * @param height
	 */
	public ForwardButton(Context context, int width, int height) {
		super(context);
		// The icon field is always null here, so the images are loaded once per button.
		if(icon == null) {
			icon = new StateImageView(context, width, height);
			String [] images = new String[3];
			images[0] = "player_forward_normal.png";
			images[1] = "player_forward_light.png";
			images[2] = "player_forward_disabled.png";
			// false draws the image centred; only state 0 is loaded now, the other states on first
			// setState.
			icon.setImages(images, false);
			this.addView(icon);
		}
		icon.setLayoutParams(new FrameLayout.LayoutParams(width,height));
	}

	/**
	 * 设置按钮状态
	 * @state: 0. 正常，1.高亮，2.禁用
	 */
	public final void setState(int state) {
		icon.setState(state);
	}

}
