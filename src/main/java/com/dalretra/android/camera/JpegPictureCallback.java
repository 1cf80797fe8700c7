/*
 * Passes the JPEG bytes of a shot, when present, to the preview's controller. It then always marks
 * the capture as receiving data, which blocks further shots until the preview resumes.
 */
package com.dalretra.android.camera;

import android.hardware.Camera;
import android.util.Log;

final class JpegPictureCallback implements Camera.PictureCallback{

	final CameraPreview preview;

	JpegPictureCallback(CameraPreview cameraPreview) {
		this(cameraPreview, (byte) 0);
	}

	private JpegPictureCallback(CameraPreview cameraPreview, byte b) {
		this.preview = cameraPreview;
	}

	public final void onPictureTaken(byte[] jpegData, Camera camera)
	{


		if( jpegData != null )
		{ 
			Log.i("MCM_Logger", "Take picture --> JpegPictureCallBack");
			preview.controller.loadImage(jpegData);
		}

		preview.captureState = CameraPreview.capture_state_receiving_data;
	}
}
