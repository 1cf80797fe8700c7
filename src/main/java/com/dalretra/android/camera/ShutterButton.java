/*
 * An image view that reports its press state and clicks to a single ShutterListener.
 * drawableStateChanged compares the press state against lastPressed. A press sets the pressed
 * background and is reported at once, while a release is posted to the view's queue rather than
 * reported directly. performClick reports the click after the normal click handling.
 */
package com.dalretra.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalretra.android.GameActivity;

public final class ShutterButton extends ImageView implements View.OnClickListener
{

	private boolean lastPressed;
	private ShutterListener shutterListener = null;
	
	public ShutterButton(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// Registering a click listener makes the view clickable, so touches produce press changes
		// and performClick.
		setOnClickListener(this);
	}

	public ShutterButton(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		setOnClickListener(this);
	}
	
	void dispatchPressed(boolean pressed){
		if(shutterListener != null){
			shutterListener.onShutterPressedChanged(this, pressed);
		}
	}
	
	public final void setShutterListener(ShutterListener shutterListener){
		this.shutterListener = shutterListener;
	}

	@Override
	protected final void drawableStateChanged()
	{
		super.drawableStateChanged();
		boolean pressed = isPressed();
		if( pressed != lastPressed ){
			if( !pressed ){
				//Delay dispatching the released state by posting it.
				post(new PressedStateRunnable(this, pressed));
			}else{
				this.setBackgroundResource(GameActivity.getResourceIdentifier("ic_btn_camera_pressed_background","drawable"));
				dispatchPressed(pressed);
			}
			lastPressed = pressed;
		}

	}
	
	public final void onClick(View v)
	{
	}
	
	public final boolean performClick()
	{
		boolean handled = super.performClick();
		if( shutterListener != null ){
			shutterListener.onShutterClick(this);
		}
		return handled;
	}
}
