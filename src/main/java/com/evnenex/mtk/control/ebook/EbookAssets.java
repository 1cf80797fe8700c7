/*
 * Loads reader images from the ebook folder of the app assets, either as the engine's image type
 * or as an Android bitmap.
 */
package com.evnenex.mtk.control.ebook;

import android.content.Context;
import android.graphics.Bitmap;

import app.device.BitmapImage;
import com.evnenex.config.PalmUtils;

import java.io.File;

public final class EbookAssets {

	public static Bitmap loadEbookBitmap(Context context, String path) {
		BitmapImage drawable = loadEbookImage(context, path);
		// A null image gives a null bitmap instead of a call on null.
		return drawable != null ? drawable.getBitmap() : null;
	}
	
	/**
	 * 读取电子书图片
	 */
	public static BitmapImage loadEbookImage(Context context, String path) {
		return PalmUtils.loadAssetImage(context, "ebook" + File.separator + path);
	}
}
