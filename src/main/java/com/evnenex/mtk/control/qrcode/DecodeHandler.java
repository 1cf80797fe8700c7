/*
 * Runs on the decode thread's looper and decodes each frame message with one MultiFormatReader,
 * set up from the hints given at construction. The outcome goes to whatever handler the activity
 * returns at that moment. A found code is sent with a half-size greyscale bitmap of the frame, and
 * a miss sends only the failure message. The quit message stops the looper, so the thread's run
 * returns.
 */
package com.evnenex.mtk.control.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalretra.sdxf.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Decodes each preview frame (R.string.domain_name_resolving_cn: arg1 width, arg2 height, obj the
 * YUV frame) and answers the activity's handler with R.string.Yes_cn (obj the Result, bundle
 * "barcode_bitmap" a grey picture of the frame) or R.string.DNS_Failed_cn. R.string.Tips_cn ends
 * the thread.
 */
final class DecodeHandler extends Handler {
	private final CaptureActivity activity;
	/**
	 * Reused for every frame and reset after each attempt, so one frame's decoding state cannot
	 * carry into the next.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
		this.activity = activity;
		reader.setHints(hints);
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == R.string.domain_name_resolving_cn) {
			// arg1 and arg2 must be the frame's width and height, and obj must begin with at least
			// width * height luminance bytes.
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.string.Tips_cn) {
			Looper.myLooper().quit();
		}
	}

	private void decode(byte[] data, int width, int height) {
		// The crop is the whole frame from (0, 0) to (width, height) and is not mirrored, so the
		// points the callback gets are in frame coordinates.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		Result result = null;
		try {
			// A ReaderException means this frame holds no code: result stays null, and the failure
			// message is sent below.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
		} finally {
			reader.reset();
		}
		// Read only after decoding, so if the activity has no handler by then the outcome is
		// dropped.
		Handler target = activity.getHandler();
		if (target == null) {
			return;
		}
		if (result == null) {
			Message.obtain(target, R.string.DNS_Failed_cn).sendToTarget();
			return;
		}
		Message message = Message.obtain(target, R.string.Yes_cn, result);
		Bundle bundle = new Bundle();
		// The thumbnail is the frame at half width and half height, e.g. 320 x 240 for a 640 x 480
		// frame. Its rows are packed, so the stride passed is its width.
		int[] pixels = source.renderThumbnail();
		bundle.putParcelable("barcode_bitmap", Bitmap.createBitmap(pixels, 0,
				source.getThumbnailWidth(), source.getThumbnailWidth(), source.getThumbnailHeight(),
				Bitmap.Config.ARGB_8888));
		message.setData(bundle);
		message.sendToTarget();
	}
}
