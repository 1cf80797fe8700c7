/*
 * Runs the QR scanning screen as a plugin activity owned by a QrCodeCaptureView, reporting start,
 * cancel, failure or a decoded result back to that owner. The camera can only be opened once the
 * preview surface exists, so onResume either opens it at once or waits for surfaceCreated. onPause
 * shuts the decoding handler and releases the camera, and the next resume opens both again.
 * Decoding is driven by CaptureActivityHandler, which is given only the QR_CODE format and the
 * shared CameraManager.
 */
package com.evnenex.mtk.control.qrcode;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.plugin.PluginActivity;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/**
 * Capture plugin of QrCodeCaptureView: shows the camera preview (layout capture with the views
 * preview_view and viewfinder_view) and decodes preview frames until a QR code is read, which goes
 * back to the view as image bytes and text.
 */
public final class CaptureActivity extends PluginActivity implements SurfaceHolder.Callback {
	private final QrCodeCaptureView owner;
	private final CameraManager cameraManager = new CameraManager();
	private CaptureActivityHandler handler = null;
	private ViewfinderView viewfinderView = null;
	/**
	 * Tracks whether the preview surface is alive; surfaceDestroyed clears it so the next resume
	 * registers the callback again.
	 */
	private boolean hasSurface = false;

	CaptureActivity(QrCodeCaptureView owner) {
		this.owner = owner;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId("capture"));
		viewfinderView = (ViewfinderView) findViewById(getIDId("viewfinder_view"));
		owner.notifyCameraStarted();
	}

	@Override
	public void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(getIDId("preview_view"))).getHolder();
		// The camera starts once the surface exists; after a pause the surface is still there.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	public void onPause() {
		if (handler != null) {
			handler.quitSynchronously();
			// Dropped so the next initCamera builds a fresh handler for the reopened camera.
			handler = null;
		}
		cameraManager.closeDriver();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The host closes the plugin on back once this returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			owner.notifyCameraCancelled();
		}
		return false;
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			cameraManager.openDriver(holder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, EnumSet.of(BarcodeFormat.QR_CODE), null,
						cameraManager);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the camera can't be opened, the owner hears of it and the screen closes instead
			// of showing an empty preview.
			owner.notifyCameraFailed();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	Handler getHandler() {
		return handler;
	}

	void drawViewfinder() {
		Camera.Size size = cameraManager.getPreviewSize();
		// Nothing is drawn while the camera is closed, when getPreviewSize gives null.
		if (viewfinderView != null && size != null) {
			viewfinderView.drawViewfinder(size.width, size.height);
		}
	}

	/** Hands the decoded code to the view, as JPEG bytes of the code's picture and its text, and closes */
	void handleDecode(Result result, Bitmap barcode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		barcode.compress(Bitmap.CompressFormat.JPEG, 85, out);
		owner.onImageCaptured(out.toByteArray(), result.getText());
		finish();
	}
}
