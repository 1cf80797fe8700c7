/*
 * Stand-in for com.tencent.mm.sdk.platformtools.Util of the WeChat open SDK (not rebuilt here):
 * bmpToByteArray gives a bitmap as PNG bytes, recycling the bitmap when asked.
 */
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
  public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    if (needRecycle) {
      bmp.recycle();
    }
    return out.toByteArray();
  }
}
