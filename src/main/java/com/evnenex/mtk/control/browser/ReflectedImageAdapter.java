/*
 * Feeds a Gallery with image views that show each picture above a faded mirror copy, repeating
 * without end. buildReflections must run once, after setItemWidth and setItemHeight, and before
 * any getView call, because getView borrows the drawables it prepares. Positions wrap onto the
 * images by modulo.
 */
package com.evnenex.mtk.control.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.device.BitmapImage;

import com.dalretra.android.GameActivity;

public final class ReflectedImageAdapter extends BaseAdapter
{
  private ImageView[] mImages;
  private BitmapImage[] mImagesBitMap;
  private Context mContext;
  public int itemWidth;
  public int itemHeight;

  public ReflectedImageAdapter(Context context, BitmapImage[] images)
  {
    this.mContext = context;
    this.mImagesBitMap = images;
    // There is one view slot per image. At least one image is needed, or getView's modulo divides
    // by zero.
    this.mImages = new ImageView[this.mImagesBitMap.length];
  }

  public final void setItemHeight(int height) {
    this.itemHeight = height;
  }

  public final boolean buildReflections()
  {
    int i = 0;
    for (BitmapImage image : this.mImagesBitMap) {
      Bitmap bitmap = image.getBitmap();

      int j = bitmap.getWidth();
      int k = bitmap.getHeight();

      Matrix matrix = new Matrix();
      matrix.preScale(1.0F, -1.0F);

      // The bottom half, flipped vertically, becomes the reflection. For a 100 by 80 image it is
      // 100 by 40, and the combined bitmap is 100 by 120.
      Bitmap reflection = Bitmap.createBitmap(bitmap, 0, k / 2, j, k / 2, matrix, false);

      Bitmap bitmapWithReflection = Bitmap.createBitmap(j, k + k / 2, Bitmap.Config.ARGB_8888);
      BitmapDrawable drawable = new BitmapDrawable(bitmapWithReflection);

      Canvas canvas = new Canvas(bitmapWithReflection);
      canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
      // A 4-pixel band drawn with a default Paint separates the picture from the reflection. The
      // reflection starts at y = k + 4, which is 84 in the example.
      canvas.drawRect(0.0F, k, j, k + 4, new Paint());
      canvas.drawBitmap(reflection, 0.0F, k + 4, null);

      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setShader(new LinearGradient(0.0F, bitmap.getHeight(), 0.0F, bitmapWithReflection.getHeight() + 4, 1895825407, 16777215, Shader.TileMode.CLAMP));

      // DST_IN keeps the pixels already drawn, scaled by the gradient's alpha. This fades the
      // reflection downward from the bottom edge of the original picture.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      canvas.drawRect(0.0F, k, j, bitmapWithReflection.getHeight() + 4, paint);

      ImageView imageView = new ImageView(this.mContext);
      drawable.setAntiAlias(true);
      imageView.setImageDrawable(drawable);
      // The layout width is the image width plus itemWidth, and the height is itemHeight alone.
      imageView.setLayoutParams(new Gallery.LayoutParams(image.getWidth() + itemWidth, itemHeight));

      this.mImages[(i++)] = imageView;
    }
    return true;
  }

  public final void setItemWidth(int width) {
    this.itemWidth = width;
  }

  @Override
  public final int getCount() {
    // An Integer.MAX_VALUE count lets the gallery scroll practically without end.
    return 2147483647;
  }

  @Override
  public final Object getItem(int position) {
    return Integer.valueOf(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    ImageView imageView = new ImageView(GameActivity.activityContext);
    // Positions wrap by modulo, for example with 5 images position 12 shows image 2. A new view is
    // built on every call, convertView is ignored, and the drawable of the prebuilt view is
    // shared.
    BitmapImage image = this.mImagesBitMap[(position % this.mImagesBitMap.length)];
    imageView.setImageDrawable(this.mImages[(position % this.mImages.length)].getDrawable());
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    imageView.setLayoutParams(new Gallery.LayoutParams(image.getWidth() + itemWidth, itemHeight));
    return imageView;
  }
}
