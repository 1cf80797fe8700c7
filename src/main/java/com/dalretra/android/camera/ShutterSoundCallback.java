/*
 * At the shutter moment, hides the preview view and sets its aspect ratio to the chosen picture
 * size, so the next layout matches the picture's shape. resume later restores the default ratio.
 */
package com.dalretra.android.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;

final class ShutterSoundCallback implements Camera.ShutterCallback{
	final CameraPreview preview;

	ShutterSoundCallback(CameraPreview cameraPreview) {
		this(cameraPreview, (byte) 0);
	}

	private ShutterSoundCallback(CameraPreview cameraPreview, byte b) {
		this.preview = cameraPreview;
	}

	public final void onShutter(){
		preview.setVisibility(View.INVISIBLE);
		Camera.Size size = preview.parameters.getPictureSize();
		preview.setAspectRatio(size.width, size.height);
		Log.i("MCM_Logger", "Take picture --> ShutterCallBack");
	}
}
