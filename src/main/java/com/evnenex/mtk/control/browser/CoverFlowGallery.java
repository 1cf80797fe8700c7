package com.evnenex.mtk.control.browser;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

public final class CoverFlowGallery extends Gallery
{
  private int centerX;
  private Camera camera = new Camera();

  private int maxAngle = 60;
  private int depthOffset = -120;

  public CoverFlowGallery(Context paramContext) {
    super(paramContext);
    setStaticTransformationsEnabled(true);
  }

  private void transformChild(ImageView paramImageView, Transformation paramTransformation, int paramInt) {
    this.camera.save();
    Matrix localMatrix = paramTransformation.getMatrix();
    int i = paramImageView.getLayoutParams().height;
    int j = paramImageView.getLayoutParams().width;
    int k = Math.abs(paramInt);
    this.camera.translate(0.0F, 0.0F, 100.0F);
    if (k < this.maxAngle) {
      float f = (float)(this.depthOffset + k * 1.5D);
      this.camera.translate(0.0F, 0.0F, f);
    }
    this.camera.rotateY(paramInt);
    this.camera.getMatrix(localMatrix);
    localMatrix.preTranslate(-(j / 2), -(i / 2));
    localMatrix.postTranslate(j / 2, i / 2);
    this.camera.restore();
  }

  @Override
  protected final boolean getChildStaticTransformation(View paramView, Transformation paramTransformation)
  {
    int i = paramView.getLeft() + paramView.getWidth() / 2;
    int j = paramView.getWidth();
    paramTransformation.clear();
    paramTransformation.setTransformationType(Transformation.TYPE_MATRIX);
    if (i == this.centerX) {
      transformChild((ImageView)paramView, paramTransformation, 0);
    }
    else
    {
      int k = (int)((float)(this.centerX - i) / j * this.maxAngle);
      if (Math.abs(k) > this.maxAngle) {
        if (k < 0)
        {
          k = -this.maxAngle;
        }
        else
          k = this.maxAngle;
      }
      transformChild((ImageView)paramView, paramTransformation, k);
    }
    return true;
  }

  @Override
  protected final void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    this.centerX = (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
    super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
  }
}
