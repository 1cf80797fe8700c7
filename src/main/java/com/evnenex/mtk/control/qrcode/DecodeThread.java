/*
 * Thread that owns the looper on which a DecodeHandler decodes frames. The constructor turns the
 * formats, character set and point callback into that handler's hints. getHandler blocks on a
 * latch that run releases once the handler exists, so the thread must have been started or
 * getHandler waits forever.
 */
package com.evnenex.mtk.control.qrcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Looper thread on which DecodeHandler decodes preview frames. A null format collection or
 * character set leaves zxing's defaults.
 */
final class DecodeThread extends Thread {
	private final CaptureActivity activity;
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	/**
	 * Written in run and read in getHandler; countDown before await returns makes the write
	 * visible to the waiting thread.
	 */
	private Handler handler = null;

	DecodeThread(CaptureActivity activity, Collection decodeFormats, String characterSet,
			ResultPointCallback resultPointCallback) {
		this.activity = activity;
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/** Waits until run has made the handler */
	final Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
		}
		return handler;
	}

	@Override
	public final void run() {
		// Must come before the handler is made, because a Handler binds to the current thread's
		// looper; loop then blocks until DecodeHandler quits it.
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		handlerReady.countDown();
		Looper.loop();
	}
}
