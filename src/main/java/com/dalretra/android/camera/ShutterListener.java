package com.dalretra.android.camera;

/**
 * CameraPreview reacts only to the shutter_button id and only while previewing.
 */
public interface ShutterListener{

	public void onShutterClick(ShutterButton paramShutterButton);

	public void onShutterPressedChanged(ShutterButton paramShutterButton,
			boolean paramBoolean);

}
