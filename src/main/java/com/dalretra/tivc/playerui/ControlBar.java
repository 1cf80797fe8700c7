/*
 * Builds the bottom control bar as a horizontal row over a background image loaded from assets.
 * The row holds, in order, the fullscreen, rewind, play/pause and forward buttons and then the
 * volume controller, all sized from the bar height. Each child is created once in the constructor
 * and exposed through getters, so the caller can attach listeners and change states.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

import com.dalretra.tivc.MediaUtils;

/**
 * 播放器底部控制条
 */
public final class ControlBar extends LinearLayout {
	/**
	 * Each child field is assigned in the constructor, so the getters return non-null values once
	 * construction finishes.
	 */
	private FullscreenButton fullscreenButton;			//全屏按钮
	private RewindButton rewindButton;					//快退按钮
	private PlayPauseButton playPauseButton;			//播放/暂停按钮
	private ForwardButton forwardButton;				//快进按钮
    private VolumeController volumeController;          //音量控制


	/*
	设定一个底部控制条 controlbar layout
	win_width: 窗口宽度
	size: 底部控制条的高度，按钮图片按此大小显示
	 */
	public ControlBar(Context context, int win_width, int size) {
		super(context);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundDrawable(new BitmapDrawable( MediaUtils.loadAssetBitmap(context,"player_bottom_bg.png")));

		// The left padding shifts the row so that a span of 7.5 × size would sit centred in the
		// window; for example, win_width 1280 and size 100 give 640 − 375 + 1 = 266.
		int offset = (int) ((win_width >> 1) - 3.75f * size) + 1;

		this.setPadding(offset, 0, 0, 0);

		if (fullscreenButton == null) {
			fullscreenButton = new FullscreenButton(context, size, size);
			// Each button gets a quarter of size as left and right padding and a layout width of
			// 1.5 × size, so its size × size icon fits between the paddings; with size 100 that is
			// 25 + 100 + 25 = 150.
			fullscreenButton.setPadding(size >> 2, 0, size >> 2, 0);
			this.addView(fullscreenButton);
		}
		fullscreenButton.setLayoutParams(new LinearLayout.LayoutParams(
                (size*3) >> 1, size));

		if (rewindButton == null) {
			rewindButton = new RewindButton(context, size, size);
			rewindButton.setPadding(size >> 2, 0, size >> 2, 0);
			this.addView(rewindButton);
		}
		rewindButton.setLayoutParams(new LinearLayout.LayoutParams(
                (size*3) >> 1, size));

		if (playPauseButton == null) {
			playPauseButton = new PlayPauseButton (context, size, size);
			playPauseButton.setPadding(size >> 2, 0, size >> 2, 0);
			this.addView(playPauseButton);
		}
		playPauseButton.setLayoutParams(new LinearLayout.LayoutParams(
                (size*3) >> 1, size));

		if (forwardButton == null) {
			forwardButton = new ForwardButton(context, size, size);
			forwardButton.setPadding(size >> 2, 0, size >> 2, 0);
			this.addView(forwardButton);
		}
		forwardButton.setLayoutParams(new LinearLayout.LayoutParams(
                (size*3) >> 1, size));

        if (volumeController == null) {
            // The volume controller is built 3 × size wide, and its layout width adds size/4 for
            // the left padding set next; for size 100 that is 25 + 300 = 325.
            volumeController = new VolumeController(context, size*3, size);
            volumeController.setPadding(size >> 2, 0, 0, 0);
            this.addView(volumeController);
        }

        volumeController.setLayoutParams(new LinearLayout.LayoutParams(
                (size>>2) + size*3, size));
	}

	/**
	 *
	 * @return 返回全屏按钮实例
	 */
	public final FullscreenButton getFullscreenButton() {
		return fullscreenButton;
	}

	/**
	 *
	 * @return 返回快退按钮实例
	 */
	public final RewindButton getRewindButton() {
		return rewindButton;
	}

	/**
	 *
	 * @return 返回快进按钮实例
	 */
	public final ForwardButton getForwardButton() {
		return forwardButton;
	}

	/**
	 *
	 * @return 返回播放/暂停按钮实例
	 */
	public final PlayPauseButton getPlayPauseButton() {
		return playPauseButton;
	}

    /**
     * 返回音量调节控件(VolumeController)实例
     * @return 音量调节控件(VolumeController)实例
     */
    public final VolumeController getVolumeController() {
        return volumeController;
    }
}
