/*
 * The decode thread adds points through addPossibleResultPoint, while drawViewfinder and onDraw
 * run on the UI thread. All three touch the points and the frame size only under the points lock.
 */
package com.evnenex.mtk.control.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the capture preview: dims all but a centred square to aim at, and marks the points the
 * decoder found in the current frame (frame coordinates scaled to the view).
 */
public final class ViewfinderView extends View {
	private final Paint paint = new Paint();
	/**
	 * Shared between the decode thread and the UI thread, and guarded by its own monitor.
	 */
	private final List<ResultPoint> points = new ArrayList<ResultPoint>();
	/**
	 * Stays 0 until drawViewfinder is called, and onDraw draws no points while either size is 0,
	 * which avoids dividing by zero.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts a new frame of frameWidth x frameHeight: drops the old points and redraws */
	final void drawViewfinder(int frameWidth, int frameHeight) {
		synchronized (points) {
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			points.clear();
		}
		// invalidate must be called on the UI thread, so drawViewfinder belongs there.
		invalidate();
	}

	final void addPossibleResultPoint(ResultPoint point) {
		synchronized (points) {
			points.add(point);
		}
		// postInvalidate, because this runs on the decode thread.
		postInvalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// E.g. in a 480 x 800 view: side = 480 * 3 / 5 = 288, left = (480 - 288) / 2 = 96, top =
		// (800 - 288) / 2 = 256.
		int side = Math.min(width, height) * 3 / 5;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// Four bands (above, below, left and right of the square) leave the square itself
		// unshaded.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top + side, width, height, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(left, top, left + side, top + side, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xC0FFFF00);
		synchronized (points) {
			if (frameWidth > 0 && frameHeight > 0) {
				for (int i = 0; i < points.size(); i++) {
					ResultPoint point = points.get(i);
					// x and y are scaled separately: a frame of 640 x 480 in a 480 x 800 view puts
					// point (320, 240) at (240, 400).
					canvas.drawCircle(point.getX() * width / frameWidth,
							point.getY() * height / frameHeight, 6, paint);
				}
			}
		}
	}
}
