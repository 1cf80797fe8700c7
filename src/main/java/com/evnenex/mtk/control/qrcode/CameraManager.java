/*
 * Wraps the legacy android.hardware.Camera for one capture screen: openDriver binds it to a
 * surface, startPreview begins frames, and requestPreviewFrame and requestAutoFocus each arm a
 * one-shot callback that posts to a handler. Requests are ignored unless the camera is open and
 * previewing. stopPreview disarms both callbacks before closeDriver releases the camera.
 */
package com.evnenex.mtk.control.qrcode;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.dalretra.sdxf.R;

import java.io.IOException;

/**
 * Holds the camera for CaptureActivity. A requested preview frame goes to the given handler as
 * message R.string.domain_name_resolving_cn (arg1 width, arg2 height, obj the frame), an auto focus
 * result as R.string.Tplayer_cn.
 */
final class CameraManager implements Camera.PreviewCallback {
	private final AutoFocusCallbackHandler autoFocusCallback = new AutoFocusCallbackHandler();
	private Camera camera = null;
	private boolean previewing = false;
	private Handler previewHandler = null;

	final void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null on a device without a back-facing camera.
			if (camera == null) {
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
	}

	final void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	final Camera.Size getPreviewSize() {
		return camera == null ? null : camera.getParameters().getPreviewSize();
	}

	final void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	final void stopPreview() {
		if (camera != null && previewing) {
			// The one-shot callback is removed before stopping so no frame arrives for a handler
			// that is about to be dropped.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusCallback.setHandlerAndMessage(null, 0);
			previewing = false;
		}
	}

	final void requestPreviewFrame(Handler handler) {
		if (camera != null && previewing) {
			previewHandler = handler;
			camera.setOneShotPreviewCallback(this);
		}
	}

	final void requestAutoFocus(Handler handler) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandlerAndMessage(handler, R.string.Tplayer_cn);
			camera.autoFocus(autoFocusCallback);
		}
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera frameCamera) {
		Handler handler = previewHandler;
		// Cleared before posting, so each requestPreviewFrame delivers at most one frame; the next
		// frame needs another request.
		previewHandler = null;
		if (handler != null) {
			Camera.Size size = frameCamera.getParameters().getPreviewSize();
			handler.obtainMessage(R.string.domain_name_resolving_cn, size.width, size.height, data)
					.sendToTarget();
		}
	}
}
