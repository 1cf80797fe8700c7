/*
 * Drives the scan loop on a Handler. The constructor starts a DecodeThread and the camera preview;
 * restartPreview then requests one preview frame for the decode thread's handler and an auto-focus
 * targeting this handler. Incoming codes, all R.string constants, move state between PREVIEW,
 * SUCCESS and DONE. Yes_cn passes the result and an optional bitmap to the activity, DNS_Failed_cn
 * requests another frame, net_connecting_cn restarts the preview, and quitSynchronously shuts the
 * loop down.
 */
package com.evnenex.mtk.control.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.Result;
import com.dalretra.sdxf.R;

import java.util.Collection;

public final class CaptureActivityHandler extends Handler {
	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private DecodeState state;
	private final CameraManager cameraManager;

	CaptureActivityHandler(final CaptureActivity activity, final Collection set,
			final String s, final CameraManager cameraManager) {
		this.activity = activity;
		this.decodeThread = new DecodeThread(activity, set, s,
				new ViewfinderResultPointCallback(activity.getViewfinderView()));
		this.decodeThread.start();
		// Set to SUCCESS first, because restartPreview acts only from that state.
		this.state = DecodeState.SUCCESS;
		(this.cameraManager = cameraManager).startPreview();
		this.restartPreview();
	}

	private void restartPreview() {
		if (this.state == DecodeState.SUCCESS) {
			this.state = DecodeState.PREVIEW;
			this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler());
			this.cameraManager.requestAutoFocus(this);
			this.activity.drawViewfinder();
		}
	}

	public final void quitSynchronously() {
		// DONE stops the Tplayer_cn branch from requesting auto-focus again.
		this.state = DecodeState.DONE;
		this.cameraManager.stopPreview();
		Message.obtain(this.decodeThread.getHandler(), R.string.Tips_cn).sendToTarget();
		try {
			// Waits at most 500 ms; if the decode thread is still alive after that, shutdown
			// continues anyway.
			this.decodeThread.join(500L);
		} catch (InterruptedException ex) {
		}
		// Drops queued messages of these three codes so none reaches handleMessage after quitting.
		this.removeMessages(R.string.Yes_cn);
		this.removeMessages(R.string.DNS_Failed_cn);
		this.removeMessages(R.string.Tplayer_cn);
	}

	@Override
	public final void handleMessage(final Message message) {
		switch (message.what) {
		case R.string.Tplayer_cn: {
			if (this.state == DecodeState.PREVIEW) {
				this.cameraManager.requestAutoFocus(this);
				break;
			}
			break;
		}
		case R.string.DNS_Failed_cn: {
			this.state = DecodeState.PREVIEW;
			this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler());
			break;
		}
		case R.string.Yes_cn: {
			Log.d("CaptureActivityHandler", "Got decode succeeded message");
			this.state = DecodeState.SUCCESS;
			final Bundle data = message.getData();
			Bitmap parcelable;
			// A missing bundle yields a null bitmap for handleDecode.
			if (data == null) {
				parcelable = null;
			} else {
				parcelable = (Bitmap) data.getParcelable("barcode_bitmap");
			}
			this.activity.handleDecode((Result) message.obj, parcelable);
			break;
		}
		case R.string.net_connecting_cn: {
			Log.d("CaptureActivityHandler", "Got restart preview message");
			this.restartPreview();
			break;
		}
		default: {
			break;
		}
		}
	}
}
