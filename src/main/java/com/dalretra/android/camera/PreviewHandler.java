/*
 * Runs on the looper it is given and, for any message, asks the preview's controller to close the
 * camera activity.
 */
package com.dalretra.android.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class PreviewHandler extends Handler{
	final CameraPreview preview;
	
	PreviewHandler(CameraPreview cameraPreview, Looper mainLooper) {
		super(mainLooper);
		this.preview = cameraPreview;
	}
	public final void handleMessage(Message msg){
		preview.controller.closeCameraActivity();
	}
}
