/*
 * Seek bar whose thumb is an asset image scaled to a square three quarters of the given height; if
 * the asset fails to load, the default thumb stays.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.SeekBar;

import com.dalretra.tivc.MediaUtils;

/**
 * 使用自定义滑块图片的进度条
 */
public final class ProgressSeekBar extends SeekBar {

	public ProgressSeekBar(Context context, int height) {
		super(context);

        Bitmap bitmap = MediaUtils.loadAssetBitmap(context,"player_progress_anchor.png");
        // The shift binds more loosely than the multiplication, so this is (height × 3) >> 2. A
        // height of 60 gives a 45 px thumb, 22 px side padding and 10 px top and bottom padding.
        int wd = height * 3 >> 2;
        int x = wd >> 1;
        int y = height / 6;
        if (bitmap != null) {
        	bitmap = Bitmap.createScaledBitmap(bitmap, wd, wd, true);
        	this.setThumb(new BitmapDrawable(context.getResources(),bitmap));
        }

        this.setPadding(x, y, x, y);
		
	}

}
