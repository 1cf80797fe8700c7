/*
 * Shows a camera preview for a CameraControl and routes hardware keys and touches to it. The
 * constructor links the activity and the control to each other. onCreate puts the CameraPreview
 * into the control's cameraView field, reports start or failure through postEvent, and the
 * lifecycle and key methods then share that field. Once the control sets exitRequested, the next
 * key release or touch finishes the activity.
 */
package com.evnenex.mtk.control.browser;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.plugin.PluginActivity;
import com.dalretra.android.camera.CameraPreview;
import com.dalretra.android.camera.ShutterButton;

public final class CameraActivity extends PluginActivity
{
  CameraControl control;
  private CameraControl owner;

  public CameraActivity(CameraControl cameraControl)
  {
    this.control = cameraControl;
    this.owner = cameraControl;
    cameraControl.activity = this;
  }

  /**
   * Clears the flag before finish() so an event that arrives before the activity is gone does not
   * finish it a second time.
   */
  private void exitActivity()
  {
    this.control.exitRequested = false;
  }

  private void setShutterPressed(boolean pressed) {
    if (this.control.cameraView != null)
      this.control.cameraView.handleShutterPressed(pressed);
  }

  private ShutterButton getShutterButton()
  {
    return this.control.cameraView == null ? null : this.control.cameraView.getShutterButton();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.owner != null) {
      try {
        // Any exception from the layout lookup or from initialize ends in "onCameraFailed" instead
        // of "onCameraStart".
        setContentView(getLayoutId("cameraview"));
        this.control.cameraView = ((CameraPreview)findViewById(getIDId("gamecameraview")));
        if (this.control.cameraView != null) {
          this.control.cameraView.initialize(this.owner);
        }
        this.owner.postEvent("onCameraStart");
      } catch (Exception e) {
        e.printStackTrace();
        this.owner.postEvent("onCameraFailed");
      }
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    if (this.control.cameraView != null) {
      this.control.cameraView.releaseCamera();
      this.control.cameraView = null;
      this.control.activity = null;
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // 80 is KeyEvent.KEYCODE_FOCUS; the repeat check presses the shutter only once while the key
    // is held down.
    if (keyCode == 80)
    {
      if (event.getRepeatCount() == 0) {
        setShutterPressed(true);
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    if (this.control.exitRequested) {
      exitActivity();
      finish();
      return true;
    }
    switch (keyCode)
    {
    case 80:
      setShutterPressed(false);
      return true;
    case 27:
      if ((event.getRepeatCount() == 0) && (this.control.cameraView != null))
        this.control.cameraView.takePicture();
      return true;
    case 23:
      if (event.getRepeatCount() == 0) {
        setShutterPressed(true);
        if (getShutterButton() != null) {
          // In touch mode, requestFocus() fails for views that are not focusable in touch mode, so
          // requestFocusFromTouch() is used there.
          if (getShutterButton().isInTouchMode())
            getShutterButton().requestFocusFromTouch();
          else {
            getShutterButton().requestFocus();
          }
          getShutterButton().setPressed(true);
        }
      }
      return true;
    // 4 is KEYCODE_BACK; it is consumed without calling super, so the superclass never sees the
    // back key release.
    case 4:
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    // The camera is released on pause and handed back to the preview's resume() in onResume.
    if (this.control.cameraView != null)
      this.control.cameraView.releaseCamera();
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (this.control.cameraView != null)
      this.control.cameraView.resume();
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    if (this.control.exitRequested) {
      exitActivity();
      finish();
      return true;
    }
    return super.onTouchEvent(event);
  }
}
