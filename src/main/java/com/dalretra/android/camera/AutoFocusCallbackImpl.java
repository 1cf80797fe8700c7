/*
 * Receives the camera's auto-focus result and advances the preview's focus state. If the shutter
 * was clicked while focusing (half-pressed), it takes the picture at once and resets focus. If
 * focusing is still pending, it beeps, then records success or failure and shows the focus
 * indicator only on success. If the key was already released (idle), it only logs.
 */
package com.dalretra.android.camera;

import android.hardware.Camera;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * 此处用于开启聚焦后的接口处理
 */
final class AutoFocusCallbackImpl implements Camera.AutoFocusCallback{
	
	final CameraPreview preview;
	
	AutoFocusCallbackImpl(CameraPreview cameraPreview) {
		this(cameraPreview, (byte) 0);
	}
	
	private AutoFocusCallbackImpl(CameraPreview cameraPreview, byte b) {
		this.preview = cameraPreview;
	}

	public final void onAutoFocus(boolean success, Camera camera){
		Log.i("MCM_Logger", "AutoFocusCallBack");
		if (preview.focusState == CameraPreview.focus_state_half_pressed){
			Log.i("MCM_Logger", "Already auto focus, take a picture right away");
			preview.takePicture();
			preview.resetFocus();
		}else if (preview.focusState == CameraPreview.focus_state_focusing){
			ToneGenerator toneGenerator = preview.toneGenerator;
			if(toneGenerator != null){
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
			}
			if(success){
				preview.focusState = CameraPreview.focus_state_focus_succeeded;
				preview.setFocusIndicatorVisible(true);
				Log.i("MCM_Logger", "auto focus success!");
			}else{
				preview.focusState = CameraPreview.focus_state_focus_failed;
				Log.i("MCM_Logger", "auto focus failed");
			}
		}else if(preview.focusState == CameraPreview.focus_state_idle){
			Log.i("MCM_Logger", "Have released focus key before focus completes");
		}
	}

}
