/*
 * Raw picture callback handed to the camera's takePicture; it ignores the raw bytes and only logs
 * that this stage was reached.
 */
package com.dalretra.android.camera;

import android.hardware.Camera;
import android.util.Log;

final class RawPictureCallback implements Camera.PictureCallback{

	final CameraPreview preview;

	RawPictureCallback(CameraPreview cameraPreview) {
		this(cameraPreview, (byte) 0);
	}

	private RawPictureCallback(CameraPreview cameraPreview, byte b) {
		this.preview = cameraPreview;
	}

	public final void onPictureTaken(byte bytes[], Camera camera)
	{
		Log.i("MCM_Logger", "Take picture --> RawPictureCallBack");
	}

}
