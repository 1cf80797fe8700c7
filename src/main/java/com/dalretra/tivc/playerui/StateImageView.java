/*
 * Image view that shows one of up to three images chosen by state (0, 1 or 2). Each image is
 * loaded from assets only when its state is first shown, then cached. In background mode the image
 * becomes the view's background drawable. Otherwise it is kept as a bitmap scaled to fit the width
 * and height given at construction and drawn centred in onDraw. setImages sets the names and loads
 * the current state's image, and setState switches state and loads on demand.
 */
package com.dalretra.tivc.playerui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalretra.tivc.MediaUtils;

/**
 * ImageView，根据状态要求绘制不同的图片
 **/
public final class StateImageView extends ImageView {
    /**
     * Current state index, 0 to 2; it is updated even when no image name exists for it.
     */
    private int state = 0;
    private int width;
    private int height;
    private String[] imageNames;
    private BitmapDrawable[] drawables;
    private Bitmap[] bitmaps;
    private boolean useBackground;

    /** 
     * 创建一个指定图片显示宽高的ImageView
     *   */
    public StateImageView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    /** 
     * 加载图片
     * @param path 图片路径
     * @return 按指定宽高等比缩放后的Bitmap, 加载失败返回null
     */
    private Bitmap loadImage(String path) {
        // Scales by the smaller ratio so the whole image fits the target box with its aspect ratio
        // kept; a 200 × 100 asset going into 100 × 100 gets scale 0.5 and becomes 100 × 50.
        if (path != null) {
            Bitmap bitmap = MediaUtils.loadAssetBitmap(this.getContext(), path);
            if (bitmap != null) {
                float wd = bitmap.getWidth();
                float ht = bitmap.getHeight();
                // 根据用户传入的width, height进行自动缩放
                float scale = Math.min(this.width / wd, this.height / ht);

                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                return Bitmap.createBitmap(bitmap, 0, 0, (int) wd, (int) ht,
                        matrix, true);
            }
        }
        return null;
    }

    /** 
     * 设置状态
     * @param state 目标状态
     * 如果目标状态有效，而且还没有load相应的图片，在这里load，可以做到精确按需加载
     *  */
    public final void setState(int state) {
    	//设定的状态是无效的或者状态是不变的化直接返回
        if (this.state == state || state < 0 || state > 2) {
            return;
        }
        this.state = state;
        //没有该状态对应的图片名称则返回
        if (this.imageNames == null || this.imageNames.length <= state) {
            return;
        }
        if (this.useBackground) {
            if (this.drawables == null) {
                this.drawables = new BitmapDrawable[this.imageNames.length];
            }
            if (this.drawables[state] == null) {
                this.drawables[state] = new BitmapDrawable(this.getContext()
                        .getResources(), this.loadImage(this.imageNames[state]));
            }
            this.setBackgroundDrawable(this.drawables[state]);
        } else {
            if (this.bitmaps == null) {
                this.bitmaps = new Bitmap[this.imageNames.length];
            }
            if (this.bitmaps[state] == null) {
                this.bitmaps[state] = this.loadImage(this.imageNames[state]);
            }
            // The invalidate call makes onDraw pick up the bitmap for the new state.
            this.invalidate();
        }
    }

    /** 
     * 设置图片及其对应的状态
     * @param imageNames 图片名称数组
     * @param useBackground true: 绘制在背景, false: 绘制在画布中心
     *      */
    public final void setImages(String[] imageNames, boolean useBackground) {
        this.imageNames = imageNames;
        this.useBackground = useBackground;
        // 如果用作背景，直接读取当前状态的原图并设置为背景
        if (useBackground) {
            if (imageNames != null && imageNames.length > 0) {
                //BitmapDrawable准备
                this.drawables = new BitmapDrawable[imageNames.length];
                //用现在的状态读一次图片
                if (this.state < imageNames.length) {
                    // This path loads the asset directly, without the scaling in loadImage, and
                    // the background drawable is stretched to the view bounds when drawn.
                    this.drawables[this.state] = new BitmapDrawable(this
                            .getContext().getResources(),MediaUtils.loadAssetBitmap(this.getContext(), 
                                    imageNames[this.state]));
                    this.setBackgroundDrawable(this.drawables[this.state]);
                } else {
                    this.setBackgroundDrawable(null);
                }
            } else {
                this.drawables = null;
            }
        } else if (imageNames != null && imageNames.length > 0) {
            this.bitmaps = new Bitmap[imageNames.length];
            if (this.state < imageNames.length) {
                this.bitmaps[this.state] = this.loadImage(imageNames[this.state]);
                this.invalidate();
            }
        }
        else {
            this.bitmaps = null;
        }
    }

    /** 
     * 重绘Canvas
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //得到Bitmap, 并画到Canvas
        if (this.bitmaps != null && this.bitmaps.length > this.state) {
            Bitmap bitmap = this.bitmaps[this.state];
            if (bitmap != null) {
                // The position is centred in the width and height passed at construction, not in
                // the measured view size; the 100 × 50 bitmap above lands at (0, 25).
                canvas.drawBitmap(this.bitmaps[this.state], ((this.width - bitmap.getWidth()) >> 1), 
                        ((this.height - bitmap.getHeight()) >> 1), null);
            }
        }
    }
}
