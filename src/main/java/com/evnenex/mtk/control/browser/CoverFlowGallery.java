/*
 * A Gallery that turns each child about the vertical axis and shifts it in depth, according to how
 * far its centre lies from the gallery's centre. Static transformations are enabled in the
 * constructor, so getChildStaticTransformation runs for every child. It computes an angle, which
 * transformChild turns into a 3D camera matrix. onSizeChanged keeps centerX current.
 */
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

  public CoverFlowGallery(Context context) {
    super(context);
    setStaticTransformationsEnabled(true);
  }

  private void transformChild(ImageView child, Transformation transformation, int angle) {
    this.camera.save();
    Matrix matrix = transformation.getMatrix();
    int i = child.getLayoutParams().height;
    int j = child.getLayoutParams().width;
    int k = Math.abs(angle);
    // Every child moves 100 along z. Children under maxAngle also get depthOffset + 1.5 × angle,
    // so the total z is -20 at 0°, 40 at 40°, and 100 from 60° on.
    this.camera.translate(0.0F, 0.0F, 100.0F);
    if (k < this.maxAngle) {
      float f = (float)(this.depthOffset + k * 1.5D);
      this.camera.translate(0.0F, 0.0F, f);
    }
    this.camera.rotateY(angle);
    this.camera.getMatrix(matrix);
    // The pre- and post-translations make the rotation turn about the child's centre, taken from
    // its layout params rather than its measured size.
    matrix.preTranslate(-(j / 2), -(i / 2));
    matrix.postTranslate(j / 2, i / 2);
    this.camera.restore();
  }

  @Override
  protected final boolean getChildStaticTransformation(View child, Transformation transformation)
  {
    int i = child.getLeft() + child.getWidth() / 2;
    int j = child.getWidth();
    transformation.clear();
    transformation.setTransformationType(Transformation.TYPE_MATRIX);
    if (i == this.centerX) {
      transformChild((ImageView)child, transformation, 0);
    }
    else
    {
      // The angle is the centre offset in child widths times maxAngle, clamped to ±60. Example: a
      // 100-pixel child whose centre is 50 pixels left of the gallery centre gets 30°.
      int k = (int)((float)(this.centerX - i) / j * this.maxAngle);
      if (Math.abs(k) > this.maxAngle) {
        if (k < 0)
        {
          k = -this.maxAngle;
        }
        else
          k = this.maxAngle;
      }
      transformChild((ImageView)child, transformation, k);
    }
    return true;
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    // centerX is the middle of the content area between the paddings. Example: width 480 with
    // 20-pixel paddings gives 20 + 440 / 2 = 240.
    this.centerX = (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
    super.onSizeChanged(w, h, oldw, oldh);
  }
}
