/*
 * Callbacks a ShutterButton makes for clicks and press-state changes.
 */
package com.dalretra.android.camera;

public interface ShutterListener{

	public void onShutterClick(ShutterButton button);

	public void onShutterPressedChanged(ShutterButton button,
			boolean pressed);

}
