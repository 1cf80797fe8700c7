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

  private void exitActivity()
  {
    this.control.exitRequested = false;
  }

  private void setShutterPressed(boolean paramBoolean) {
    if (this.control.cameraView != null)
      this.control.cameraView.handleShutterPressed(paramBoolean);
  }

  private ShutterButton getShutterButton()
  {
    return this.control.cameraView == null ? null : this.control.cameraView.getShutterButton();
  }

  @Override
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    if (this.owner != null) {
      try {
        setContentView(getLayoutId("cameraview"));
        this.control.cameraView = ((CameraPreview)findViewById(getIDId("gamecameraview")));
        if (this.control.cameraView != null) {
          this.control.cameraView.initialize(this.owner);
        }
        this.owner.postEvent("onCameraStart");
      } catch (Exception localException) {
        localException.printStackTrace();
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
  public final boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
    if (paramInt == 80)
    {
      setShutterPressed(false);
      return true;
    }
    return super.onKeyDown(paramInt, paramKeyEvent);
  }

  @Override
  public final boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent) {
    if (this.control.exitRequested) {
      exitActivity();
      finish();
      return true;
    }
    switch (paramInt)
    {
    case 80:
      if (paramKeyEvent.getRepeatCount() == 0) {
        setShutterPressed(true);
      }
      return true;
    case 27:
      if ((paramKeyEvent.getRepeatCount() == 0) && (this.control.cameraView != null))
        this.control.cameraView.takePicture();
      return true;
    case 23:
      if (paramKeyEvent.getRepeatCount() == 0) {
        setShutterPressed(true);
        if (getShutterButton() != null) {
          if (getShutterButton().isInTouchMode())
            getShutterButton().requestFocusFromTouch();
          else {
            getShutterButton().requestFocus();
          }
          getShutterButton().setPressed(true);
        }
      }
      return true;
    case 4:
      return true;
    }
    return super.onKeyUp(paramInt, paramKeyEvent);
  }

  @Override
  public final void onPause()
  {
    super.onPause();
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
  public final boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    if (this.control.exitRequested) {
      exitActivity();
      finish();
      return true;
    }
    return super.onTouchEvent(paramMotionEvent);
  }
}
