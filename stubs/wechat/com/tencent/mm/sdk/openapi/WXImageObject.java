/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXImageObject of the WeChat open SDK (not rebuilt
 * here): an image as content of a shared message, given as a bitmap (kept as PNG bytes in
 * imageData), a local file (imagePath) or a URL (imageUrl).
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

public class WXImageObject {
  public byte[] imageData;
  public String imagePath;
  public String imageUrl;

  public WXImageObject() {
  }

  public WXImageObject(Bitmap bitmap) {
    imageData = Util.bmpToByteArray(bitmap, false);
  }

  public void setImagePath(String path) {
    imagePath = path;
  }
}
