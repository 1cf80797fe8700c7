/*
 * A UI component that lets the game take a photo and show it scaled inside its bounds. A confirm
 * key or a tap inside the component calls openCamera, which starts the system capture activity
 * with an output file. loadImage takes encoded image bytes, decodes and resizes them, keeps the
 * raw bytes as the tag, posts onCameraFinish and asks for a repaint. The cameraView, exitRequested
 * and activity fields are shared with CameraActivity, which fills and clears them over its
 * lifecycle.
 */
package com.evnenex.mtk.control.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;
import com.dalretra.android.camera.CameraPreview;

import app.device.BitmapImage;
import app.device.Graphics;

import java.io.File;

public final class CameraControl extends UiComponent
{
  public String caption2 = null;
  /**
   * The target size starts at 120 by 160 and is rescaled by updateLayout. If either value is zero
   * or negative, loadImage keeps the decoded image at its own size.
   */
  public int targetWidth = 120;
  public int targetHeight = 160;
  CameraPreview cameraView = null;
  private BitmapImage image = null;
  /**
   * This flag is true while loadImage decodes and resizes, which keeps paintForeground from
   * drawing a half-built image.
   */
  private boolean processing = false;
  boolean exitRequested = false;
  CameraActivity activity = null;

  /**
   * Holds the most recently constructed control. Each constructor call overwrites it.
   */
  public static CameraControl instance = null;
  public CameraControl(String id)
  {
    super(id);
    instance = this;
  }

  public static void openCamera()
  {
    String storageState = Environment.getExternalStorageState();
    // A photo is requested only when external storage reports the mounted state. Otherwise a tip
    // is shown and no activity starts.
    if (storageState.equals("mounted")) {
      File photoDir = new File(new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append("/myphoto").toString());
      if (!photoDir.exists()) {
        photoDir.mkdirs();
      }
      Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
      // The file name is the current time in milliseconds plus .jpg, so each capture gets a new
      // file in myphoto. The name is also recorded in GameConfig.lastMessage.
      GameConfig.lastMessage = System.currentTimeMillis() + ".jpg";
      Uri photoUri = Uri.fromFile(new File(photoDir, GameConfig.lastMessage));
      intent.putExtra("orientation", 0);
      // The output extra asks the capture app to write the image to that file. Request code 2004
      // is the code the result callback will receive.
      intent.putExtra("output", photoUri);
      ((Activity)GameActivity.activityContext).startActivityForResult(intent, 2004);
    } else {//没有SD卡时,请插入SD卡
      ((GameActivity)GameActivity.activityContext).showTipAlways("\u8BF7\u63D2\u5165SD\u5361");
    }
  }

  @Override
  protected final byte handleKey(byte eventType, int keyCode)
  {
	  byte result=super.handleKey(eventType, keyCode);
	  // Results 1 and 3 from the base class pass through unchanged. Anything else becomes 2,
	  // unless the key opens the camera, which yields 1.
	  if ((result == 1) || (result == 3)) return result;
	  else
	  {
		  result = 2;
		  if (eventType == 23)
		  {
		      if ((keyCode == 16) || (keyCode == 131072)) {
		        openCamera();
		        result = 1;
		      }
		  }
		  
		  return result;
	  }
  }

  @Override
  public final void updateLayout(boolean parentChanged) {
    super.updateLayout(parentChanged);
    // Both targets go through scaleX and scaleY with their keys on every layout, and the results
    // replace the stored values.
    this.targetWidth = scaleX(this.targetWidth, 2501);
    this.targetHeight = scaleY(this.targetHeight, 2502);
  }

  public final void loadImage(byte[] imageData) {
    if (imageData != null) {
      this.processing = true;
      if (this.image != null) {
        this.image = null;
      }
      this.image = BitmapImage.decode(imageData, imageData.length);
      if ((this.targetWidth > 0) && (this.targetHeight > 0)) {
        // nearest-neighbour resize: columns first, then rows (16.16 fixed point steps)
        BitmapImage source = this.image;
        int width = this.targetWidth;
        int height = this.targetHeight;
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        BitmapImage columns = BitmapImage.createEmpty(width, sourceHeight);
        Graphics columnGraphics = columns.getPixelAccessor();
        // Example: a 480-pixel-wide source and width 120 give xStep = (480 << 16) / 120 = 262144,
        // which is four source pixels per column. xPos starts at half a step, 131072, so column 0
        // copies source column 2, column 1 copies column 6, and so on.
        int xStep = (sourceWidth << 16) / width;
        int xPos = xStep / 2;
        for (int x = 0; x < width; x++) {
          columnGraphics.setClip(x, 0, 1, sourceHeight);
          // Drawing the whole source shifted left by xPos >> 16 under a one-pixel clip puts
          // exactly that source column at x.
          columnGraphics.drawImage(source, x - (xPos >> 16), 0.0F, 20);
          xPos += xStep;
        }
        BitmapImage scaled = BitmapImage.createEmpty(width, height);
        Graphics rowGraphics = scaled.getPixelAccessor();
        // Rows repeat the same scheme on the column-scaled image, so each output pixel is one
        // sampled source pixel with no blending.
        int yStep = (sourceHeight << 16) / height;
        int yPos = yStep / 2;
        for (int y = 0; y < height; y++) {
          rowGraphics.setClip(0, y, width, 1);
          rowGraphics.drawImage(columns, 0.0F, y - (yPos >> 16), 20);
          yPos += yStep;
        }
        this.image = scaled;
      }
      this.processing = false;
      // The tag keeps the raw, unscaled bytes. getImageData and getTag return these bytes, not the
      // resized bitmap.
      this.tag = imageData;
      postEvent("onCameraFinish");
      if (GameMidlet.getMainCanvas() != null) {
        GameMidlet.getMainCanvas();
        MainCanvas.requestRepaint();
      }
    }
  }

  
  public final void takePicture() {
    if (this.cameraView != null)
      this.cameraView.takePicture();
  }

  public final byte[] getImageData()
  {
    // Returns the tag cast to a byte array. It is null before loadImage and after reset.
    return (byte[])this.tag;
  }

  public final void reset() {
    this.image = null;
    this.tag = null;
    this.exitRequested = false;
    this.processing = false;
  }

  public final void closeCameraActivity()
  {
    // Acts only while the activity has a preview. Its onDestroy then releases the camera and
    // clears cameraView and activity.
    if (this.cameraView != null) {
      this.activity.finish();
      this.activity.onDestroy();
    }
  }

  @Override
  protected final byte dispatchPointer(byte eventType, TouchState pointer)
  {
    byte result = super.dispatchPointer(eventType, pointer);
    if ((result == 1) || (result == 3)) return result;
    else{
    	result = 2;
	    // Event type 27 counts only when the release point lies inside the component.
	    if ((eventType == 27) && (containsPoint(pointer.upX, pointer.upY))) {
	        openCamera();
	        result = 1;
	    }
	    
	    return result;
    }
  }

  @Override
  public final void paintForeground(Graphics g)
  {
    if ((this.image != null) && (this.visibleBounds != null) && (!this.processing)) {
      // Sprites are dropped once a photo is shown. The image is drawn at the top-left of the
      // visible bounds and clipped to them.
      this.sprites = null;
      g.setClip(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2], this.visibleBounds[3]);
      g.drawImage(this.image, this.visibleBounds[0], this.visibleBounds[1], 4 | 16);
    }
  }

  @Override
  public final Object getTag()
  {
    // An active child's tag takes precedence. Otherwise the raw photo bytes are wrapped in a
    // TaggedBytes of type 1, and any other tag yields null.
    if ((this.children != null) && (this.children.size() > 0) && (this.activeChild != null))
      return this.activeChild.getTag();
    if ((this.tag != null) && ((this.tag instanceof byte[])))
      return new TaggedBytes(1, (byte[])this.tag);
    return null;
  }

  @Override
  public final void release()
  {
    super.release();
    // PalmUtils.markReady runs only after the base release has finished.
    PalmUtils.markReady();
  }
}
