package com.dalretra.android.camera;

/** This is a {@link Runnable} used to dispatch a press state change to the host view. */
final class PressedStateRunnable implements Runnable
{

	/**
	 * Holds the pressed value from posting time, so later changes don't alter what is dispatched.
	 */
	final ShutterButton button;
	final boolean pressed;
	
	PressedStateRunnable(ShutterButton button, boolean pressed)
	{
		super();
		this.button = button;
		this.pressed = pressed;
	}
	
	public final void run()
	{
		button.dispatchPressed(pressed);
	}
	
}
