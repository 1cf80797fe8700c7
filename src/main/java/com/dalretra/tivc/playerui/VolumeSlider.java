/*
 * Volume slider: a ProgressSeekBar with a range of 0–100, half as tall as the given height and
 * centred by a quarter-height padding above and below.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * 音量调节条，进度范围0~100
 */
public final class VolumeSlider extends FrameLayout {
	private ProgressSeekBar volumeSeekBar;

	public VolumeSlider(final Context context, final int height) {
		super(context);

		this.setPadding(0, height >> 2, 0, height >> 2);

		if (this.volumeSeekBar == null)
		{
			// The seek bar gets height/2, and its thumb is sized from that, so a height of 100
			// gives a 50 px bar with a 37 px thumb.
			this.volumeSeekBar = new ProgressSeekBar(context, height >> 1);
			this.addView(this.volumeSeekBar);
		}

		this.volumeSeekBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,height >> 1));
		this.volumeSeekBar.setMax(100);
	}

	public final void setSeekListener(final SeekBar.OnSeekBarChangeListener listener) {
		this.volumeSeekBar.setOnSeekBarChangeListener(listener);
	}

	public final void setProgress(final int progress) {
		this.volumeSeekBar.setProgress(progress);
	}
}
