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

  public ReflectedImageAdapter(Context paramContext, BitmapImage[] paramArrayOfBitmapImage)
  {
    this.mContext = paramContext;
    this.mImagesBitMap = paramArrayOfBitmapImage;
    this.mImages = new ImageView[this.mImagesBitMap.length];
  }

  public final void setItemHeight(int paramInt) {
    this.itemHeight = paramInt;
  }

  public final boolean buildReflections()
  {
    int i = 0;
    for (BitmapImage localBitmapImage : this.mImagesBitMap) {
      Bitmap localBitmap1 = localBitmapImage.getBitmap();

      int j = localBitmap1.getWidth();
      int k = localBitmap1.getHeight();

      Matrix localMatrix = new Matrix();
      localMatrix.preScale(1.0F, -1.0F);

      Bitmap localBitmap2 = Bitmap.createBitmap(localBitmap1, 0, k / 2, j, k / 2, localMatrix, false);

      Bitmap localBitmap3 = Bitmap.createBitmap(j, k + k / 2, Bitmap.Config.ARGB_8888);
      BitmapDrawable localBitmapDrawable = new BitmapDrawable(localBitmap3);

      Canvas localCanvas = new Canvas(localBitmap3);
      localCanvas.drawBitmap(localBitmap1, 0.0F, 0.0F, null);
      localCanvas.drawRect(0.0F, k, j, k + 4, new Paint());
      localCanvas.drawBitmap(localBitmap2, 0.0F, k + 4, null);

      Paint localPaint = new Paint();
      localPaint.setAntiAlias(true);
      localPaint.setShader(new LinearGradient(0.0F, localBitmap1.getHeight(), 0.0F, localBitmap3.getHeight() + 4, 1895825407, 16777215, Shader.TileMode.CLAMP));

      localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      localCanvas.drawRect(0.0F, k, j, localBitmap3.getHeight() + 4, localPaint);

      ImageView localImageView = new ImageView(this.mContext);
      localBitmapDrawable.setAntiAlias(true);
      localImageView.setImageDrawable(localBitmapDrawable);
      localImageView.setLayoutParams(new Gallery.LayoutParams(localBitmapImage.getWidth() + itemWidth, itemHeight));

      this.mImages[(i++)] = localImageView;
    }
    return true;
  }

  public final void setItemWidth(int paramInt) {
    this.itemWidth = paramInt;
  }

  @Override
  public final int getCount() {
    return 2147483647;
  }

  @Override
  public final Object getItem(int paramInt) {
    return Integer.valueOf(paramInt);
  }

  @Override
  public final long getItemId(int paramInt) {
    return paramInt;
  }

  @Override
  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
    ImageView localImageView = new ImageView(GameActivity.activityContext);
    BitmapImage localBitmapImage = this.mImagesBitMap[(paramInt % this.mImagesBitMap.length)];
    localImageView.setImageDrawable(this.mImages[(paramInt % this.mImages.length)].getDrawable());
    localImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    localImageView.setLayoutParams(new Gallery.LayoutParams(localBitmapImage.getWidth() + itemWidth, itemHeight));
    return localImageView;
  }
}
