/*
 * A SurfaceView that shows the camera preview and drives a press-to-focus, click-to-shoot capture
 * flow. initialize must run first: it finds the shutter button and focus indicator, registers this
 * view as their listener and as surface callback, and sets pendingInit so the first resume does
 * nothing. Surface callbacks open the camera and start the preview at the surface size. Shutter
 * presses start auto-focus, the focus and shutter callbacks advance focusState, and the JPEG
 * callback hands the bytes to the controller. Releasing the shutter with focus idle or
 * half-pressed stops the preview and later asks the controller to close the camera activity.
 */
package com.dalretra.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.evnenex.mtk.control.browser.CameraControl;
import com.dalretra.android.GameActivity;

import java.lang.reflect.Method;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, ShutterListener
{
	/**
	 * Created in initialize; null if creation failed, and then focus completion makes no beep.
	 */
	ToneGenerator toneGenerator;	
	
	private SurfaceHolder surfaceHolder = null;
	private ImageView focusIndicator = null;
	private boolean previewing = false;
	/**
	 * Fetched from the camera each time the preview is started; null until updatePreview first
	 * starts it, yet takePicture and the shutter callback read it.
	 */
	Camera.Parameters parameters =  null;
	
	private ShutterButton shutterButton = null;
	/**
	 * Set by initialize; receives the JPEG bytes and the request to close the camera activity.
	 */
	CameraControl controller = null;
	private Camera camera = null;
	/**
	 * 0 means no ratio is imposed, so onMeasure falls back to default SurfaceView measuring.
	 */
	public static float defaultAspectRatio = 0.0F;
	private float aspectRatio = defaultAspectRatio;
	//alignment constraints
	private int widthAlignment = 1;
	/**
	 * Both alignments are 1, so alignSize leaves sizes unchanged apart from capping them at the
	 * offered size.
	 */
	private int heightAlignment = 1;
	
	/**
	 * Holds the focus_state_* values; shutter presses, clicks and the auto-focus callback move it.
	 */
	int focusState = focus_state_idle;
	/**
	 * Holds the capture_state_* values; takePicture refuses a shot while taking or receiving, and
	 * only resume returns it to idle.
	 */
	int captureState = capture_state_idle;
	private int previewWidth = 0;
	private int previewHeight = 0;
	/**
	 * The first size recorded by updatePreview; resume restarts the preview at this size.
	 */
	private int initialWidth = 0;
	private int initialHeight = 0;
	/**
	 * Set by initialize so that only the next resume skips the restart; every resume clears it.
	 */
	private boolean pendingInit = false;
	
	/**
	 * Bound to the main looper so the delayed close runs on the UI thread, whichever thread posts
	 * it.
	 */
	private Handler resetHandler = new PreviewHandler(this,(Looper.getMainLooper()));
	
	public CameraPreview(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}
	
	/**
	 * Rounds size up to a multiple of align, then caps it at max; e.g. size 481, align 16, max 490
	 * gives 496, capped to 490.
	 */
	private static int alignSize(int size, int align, int max){
		int excess = (size + align - 1) / align * align;
		return Math.min(excess, max);
	}
	
	/**
	 * Only an actual change triggers a new layout pass, where onMeasure applies the ratio.
	 */
	private void setAspectRatio(float ratio){
		if(aspectRatio != ratio){
			aspectRatio = ratio;
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Opens the camera if needed and records the size; when needStart is set, it restarts the
	 * preview with supported preview and picture sizes that fit the width. Returns early when that
	 * size is already previewing, when the camera cannot open, or when no holder exists yet.
	 */
	private void updatePreview(int width, int height, boolean needStart)
	{
		if (previewing && previewWidth == width && previewHeight == height)
		{
			return;
		}
		
		if( !openCamera() || (surfaceHolder == null) ){
			return;
		}
		
		previewWidth = width;
		previewHeight = height;
		// initialWidth is 0 only before the first recorded size, so later calls keep that first
		// size for resume.
		if(initialWidth == 0){
			initialWidth = width;
			initialHeight = height;
		}
		
		if( needStart ){
			// A running preview is stopped before its display and sizes are changed.
			if (previewing)
			{
				stopPreview();
			}
			
			try
			{
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Exception e)
			{
				// Releasing here leaves camera null, so the next openCamera opens it again.
				camera.release();
				camera = null;
				return;
			}
				
			parameters = camera.getParameters();
			try {
				{
					// Looked up by reflection; if either method is missing, NoSuchMethodException
					// falls back to using the surface size itself.
					Method previewSize = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
					Method pictrueSize = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
					try {
						{
							List<Camera.Size> sizeList = null;
							sizeList = (List<Camera.Size>) previewSize.invoke(parameters);
							// Takes the first listed size whose width does not exceed the surface
							// width; e.g. with 1280, 800, 640 listed and a 720 surface, 640 is
							// chosen. If none fits, the camera default stays.
							for(int i = 0 ; i<sizeList.size();i++)
							{
								
								if(sizeList.get(i).width <= width )
								{
									parameters.setPreviewSize(sizeList.get(i).width, sizeList.get(i).height);
									break;
								}		
							}
							
							sizeList = (List<Camera.Size>) pictrueSize.invoke(parameters);
							for(int i = 0 ; i<sizeList.size();i++)
							{
								
								if(sizeList.get(i).width <= width)
								{
									parameters.setPictureSize(sizeList.get(i).width, sizeList.get(i).height);
									break;
								}		
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
						
				}
				
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
				parameters.setPreviewSize(width, height);
				parameters.setPictureSize(width, height);
			}
			
			// Timed only to log a start slower than three seconds. A start failure is swallowed
			// and previewing is still set true. The chosen sizes are handed to the camera first.
			final long now = SystemClock.elapsedRealtime();
			try {
				camera.setParameters(parameters);
				camera.startPreview();
			} catch (Throwable t) {
			}
			final long delay = SystemClock.elapsedRealtime() - now;
			if (delay > 3000) {
				Log.w("MCM_Logger", "startPreview() to" + delay + ".ms");
			}
			previewing = true;
		}
	}

	final void setFocusIndicatorVisible(boolean state){
		if(focusIndicator != null){
			focusIndicator.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Besides stopping the camera, it hides and disables the shutter and returns focus to idle;
	 * shutterButton must already be set by initialize.
	 */
	private void stopPreview()
	{
		if ( camera != null && previewing ){
			camera.stopPreview();
		}
		previewing = false;
		shutterButton.setVisibility(INVISIBLE);
		shutterButton.setFocusable(false);
		resetFocus();
	}    

	/**
	 * Returns whether a camera is held; a failed open leaves camera null so later calls retry.
	 */
	private boolean openCamera(){
		if( camera == null ){
			try {
				camera = Camera.open();
			}  catch(Exception e){
				Log.e("MCM_Logger", "Open Camera" + e.toString());				
				if( camera != null ){
					camera.release();
				}
				camera = null;
			}
					
		}
		return (camera != null);
	}

	final void resetFocus(){
		focusState = focus_state_idle;
		if(shutterButton != null){
			shutterButton.setFocusable(false);
		}
	}
	
	/**
	 * Skipped once right after initialize. Otherwise it clears any ratio set for a taken picture,
	 * shows the shutter, restarts the preview at the first recorded size and allows a new capture.
	 */
	public final void resume()
	{
		if(!pendingInit){
			setAspectRatio(defaultAspectRatio);
			if(shutterButton != null){
				shutterButton.setVisibility(VISIBLE);
				shutterButton.setFocusable(true);
			}
			updatePreview(initialWidth, initialHeight, true);			
			captureState = capture_state_idle;
		}
		pendingInit = false;
	}
	
	
	
	public final void setAspectRatio(int width, int height){
		setAspectRatio((float)width / height);
	}
	
	/**
	 * Must run before surface callbacks and shutter events arrive; an exception while finding
	 * views or registering is swallowed, leaving the later fields unset.
	 */
	public final void initialize(CameraControl controller)
	{
		try{
		pendingInit = true;
		this.controller = controller;
		shutterButton = (ShutterButton) ((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("shutter_button","id"));
		shutterButton.setShutterListener(this);
		
		focusIndicator = (ImageView) ((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("focus_indicator","id"));

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		try {
			// A failing tone generator is tolerated; toneGenerator stays null and focus completes
			// silently.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		} catch (RuntimeException e) {
			Log.w("MCM_Logger", "Exception caught while creating local tone generator: " + e);
			toneGenerator = null;
		}
		}catch(Exception e){
			
		}
	}

	// ShutterListener
	public final void onShutterClick(ShutterButton button){
		// Clicks count only while previewing and only from the view with the shutter_button id.
		if (previewing && (button.getId() == GameActivity.getResourceIdentifier("shutter_button","id")) ){
			triggerCapture();
		}
	}
	
	public final void onShutterPressedChanged(ShutterButton button, boolean pressed){
		if (previewing && (button.getId() == GameActivity.getResourceIdentifier("shutter_button","id")) ){
			handleShutterPressed(pressed);
		}
	}
	
	/**
	 * A press starts auto-focus while previewing, unless focusing is already running or
	 * half-pressed or no camera is held; a press while not previewing shoots at once. A release
	 * either cancels a pending focus or ends the session, then hides the indicator and restores
	 * the default background.
	 */
	public final void handleShutterPressed(boolean pressed){
		if (pressed){
			shutterButton.setBackgroundResource(GameActivity.getResourceIdentifier("ic_btn_camera_pressed_background","drawable"));
			if (previewing){
				Log.i("MCM_Logger", "start to auto focus");
				if(focusState == focus_state_focusing 
					|| focusState == focus_state_half_pressed || camera == null){
					return;
				}
				// Set before autoFocus so a click arriving before the callback turns it into
				// half-pressed.
				focusState = focus_state_focusing;
				camera.autoFocus(autoFocusCallback);
			}
			else{
				takePicture();
			}
		}else{	
			// A release before any shot cancels the focus; after a click during focus
			// (half-pressed) the focus callback still takes the picture.
			if (focusState != focus_state_half_pressed && focusState != focus_state_idle){
				Log.i("MCM_Logger", "User releases the focus key before any shot");
				resetFocus();
			}
			else
			{
				//显示3s后退出Camera界面
				Log.i("MCM_Logger", "Hava taken a picture successful");
				// The taken picture stays shown three seconds; the close message fires 200 ms
				// later, without blocking the UI thread.
				// Cleared before stopPreview, so that call only hides the shutter and resets
				// focus.
				previewing = false;
				resetHandler.sendEmptyMessageDelayed(0,3200);
				stopPreview();
				Log.i("MCM_Logger", "show for 3000ms");
			}
			setFocusIndicatorVisible(false);
			shutterButton.setBackgroundResource(GameActivity.getResourceIdentifier("ic_btn_camera_default_background","drawable"));
		}
	}
	
	/**
	 * Stops the preview (hiding the shutter) before release; camera is nulled either way, so
	 * openCamera opens a new one later.
	 */
	public final void releaseCamera()
	{
		if(camera != null)
		{
			stopPreview();
			camera.release();
		}
		
		camera = null;
	}

	/**
	 * Also frees the tone generator; after this, focus completion makes no beep until initialize
	 * runs again.
	 */
	public final void releaseAll()
	{
		releaseCamera();
		if (toneGenerator != null){
			toneGenerator.release();
			toneGenerator = null;     
		}
	}
	
	/**
	 * Guarded by captureState, so a second shot cannot start until resume sets it back to idle. A
	 * new JpegPictureCallback is made per shot, while the shutter and raw callbacks are shared
	 * fields.
	 */
	public final void takePicture(){
		if (captureState == capture_state_taking_picture || captureState == capture_state_receiving_data){
			return;
		}
		captureState = capture_state_taking_picture;
		if (camera != null){
			parameters.set("jpeg-quality", 85);
			Log.i("MCM_Logger", "take a picture");
			camera.takePicture(shutterCallback, rawCallback, new JpegPictureCallback(this));
		}
	}
	
	/**
	 * A click after focus has finished, successfully or not, shoots and resets focus. A click
	 * during focusing marks it half-pressed so the auto-focus callback shoots when it completes.
	 * In other states it does nothing.
	 */
	public final void triggerCapture(){
		if(( focusState == focus_state_focus_succeeded) || (focusState == focus_state_focus_failed)){
			//only the picture after focus will be clear
			takePicture();
			resetFocus();
		}else if(focusState == focus_state_focusing){
			focusState = focus_state_half_pressed;
		}else{
			//... other state maybe
		}
	}
	
	final static int focus_state_idle = 0;//idle / released / cancel
	final static int focus_state_focusing = 1;//auto focus begin
	final static int focus_state_half_pressed = 2;//shutter clicked while auto focus is running
	final static int focus_state_focus_succeeded = 3;
	final static int focus_state_focus_failed = 4;
	
	final static int capture_state_idle = 1;
	final static int capture_state_taking_picture = 2;
	final static int capture_state_receiving_data = 3;
	
	public final ShutterButton getShutterButton(){
		return shutterButton;
	}

	/**
	 * With a ratio set, fits the largest box of that ratio inside the offered size; e.g. 800x480
	 * offered (1.667) with ratio 1.333 is height-bound and gives 640x480. With no ratio or a zero
	 * dimension, default measuring applies.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if(aspectRatio != defaultAspectRatio){
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if(width > 0 && height > 0){
				float ratioUI = (float)width / height;
				int setting_width;
				int setting_height;
				if(ratioUI < aspectRatio){
					setting_width = width;
					setting_height = (int)(setting_width / aspectRatio);
				}else if(ratioUI > aspectRatio){
					setting_height = height;
					setting_width = (int)(setting_height * aspectRatio);
				}else{
					setting_width = width;
					setting_height = height;
				}
				setting_width = alignSize(setting_width, widthAlignment, width);
				setting_height = alignSize(setting_height, heightAlignment, height);
				Log.i("MCM_Logger", "ar " + aspectRatio + " setting size: " + setting_width + "x" + setting_height);
				setMeasuredDimension(setting_width, setting_height);
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * needStart comes from isCreating, so only a change during creation starts the preview; later
	 * changes only record the new size.
	 */
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
	{
		boolean needStart = holder.isCreating();
		updatePreview(width, height, needStart);
	}

	/**
	 * On failure camera stays null, so updatePreview later retries through openCamera.
	 */
	public void surfaceCreated(SurfaceHolder surfaceholder){
		
		try{
				
				camera = Camera.open();
		
		}catch(Exception e){
			if( camera != null ){
				camera.release();
			}
			camera = null;
		}

	}

	/**
	 * Stops and releases the camera when the surface goes away; the next surface creation opens it
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder){
		if( camera != null ){
			stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Each callback keeps a reference to this view so it can read and change the focus, capture
	 * and parameter state.
	 */
	private RawPictureCallback rawCallback = new RawPictureCallback(this);
	private ShutterSoundCallback shutterCallback = new ShutterSoundCallback(this);
	private AutoFocusCallbackImpl autoFocusCallback = new AutoFocusCallbackImpl(this);

}
