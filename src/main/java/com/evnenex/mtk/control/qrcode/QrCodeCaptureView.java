/*
 * A UI component that launches CaptureActivity through PluginActivity on a key or tap. Captured
 * bytes arrive in onImageCaptured, which decodes and scales them to width2 by height2, keeps the
 * bytes and caption, posts onCameraFinish and requests a repaint. paintForeground then draws the
 * scaled image, and getTag hands the bytes out wrapped in TaggedBytes.
 */
package com.evnenex.mtk.control.qrcode;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.PalmUtils;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.UiComponent;
import com.plugin.PluginActivity;
import com.dalretra.android.TouchState;

public final class QrCodeCaptureView extends UiComponent {
	public String hint2;
	public int width2;
	public int height2;
	private BitmapImage binaryImage;
	private boolean processing;

	public QrCodeCaptureView(final String s) {
		super(s);
		this.hint2 = null;
		this.width2 = 120;
		this.height2 = 160;
		this.binaryImage = null;
		this.processing = false;
	}

	@Override
	protected final byte handleKey(final byte b, final int n) {
		final byte handleKey = super.handleKey(b, n);
		// A base result of 1 or 3 is returned untouched. Otherwise only event 23 with n of 16 or
		// 131072 starts a capture and returns 1; anything else returns 2.
		if (handleKey == 1 || handleKey == 3) {
			return handleKey;
		}
		if (b == 23
				&& (n == 16 || n == 131072)) {
			this.getText();
			return 1;
		}
		return 2;
	}

	@Override
	public final void updateLayout(final boolean b) {
		super.updateLayout(b);
		this.width2 = this.scaleX(this.width2, 2501);
		this.height2 = this.scaleY(this.height2, 2502);
	}

	public final void onImageCaptured(final byte[] tag, final String caption) {
		if (tag != null) {
			// While processing is true, paintForeground skips drawing, so a half-built image is
			// never painted.
			this.processing = true;
			if (this.binaryImage != null) {
				this.binaryImage = null;
			}
			this.binaryImage = BitmapImage.decode(tag, tag.length);
			final BitmapImage binaryImage = this.binaryImage;
			final int width2 = this.width2;
			final int height2 = this.height2;
			// With a non-positive width2 or height2, the image keeps its decoded size.
			if (this.width2 > 0 && this.height2 > 0) {
				// Nearest-neighbour scaling: first the columns, then the rows
				final int width3 = binaryImage.getWidth();
				final int height3 = binaryImage.getHeight();
				final BitmapImage empty = BitmapImage.createEmpty(width2,
						height3);
				final Graphics pixelAccessor = empty.getPixelAccessor();
				// The source step per destination column is 16.16 fixed point, starting at half a
				// step. Scaling 240 wide to 120 gives a step of 131072, so destination columns 0,
				// 1 and 2 copy source columns 1, 3 and 5.
				final int n = (width3 << 16) / width2;
				int n2 = n / 2;
				int n3 = 0;
				while (n3 < width2) {
					// Clipping to one column and shifting the draw left by the source index copies
					// just that column.
					pixelAccessor.setClip(n3, 0, 1, height3);
					pixelAccessor.drawImage(binaryImage, n3 - (n2 >> 16), 0.0f, 20);
					n2 += n;
					++n3;
				}
				final BitmapImage empty2 = BitmapImage.createEmpty(width2,
						height2);
				final Graphics pixelAccessor2 = empty2.getPixelAccessor();
				final int n4 = (height3 << 16) / height2;
				int n5 = n4 / 2;
				for (int i = 0; i < height2; ++i) {
					pixelAccessor2.setClip(0, i, width2, 1);
					pixelAccessor2.drawImage(empty, 0.0f, i - (n5 >> 16), 20);
					n5 += n4;
				}
				this.binaryImage = empty2;
			}
			this.processing = false;
			this.tag = tag;
			this.caption = caption;
			this.postEvent("onCameraFinish");
			if (GameMidlet.getMainCanvas() != null) {
				GameMidlet.getMainCanvas();
				MainCanvas.requestRepaint();
			}
		}
	}

	public final void getText() {
		PluginActivity.implementsPlugin(new CaptureActivity(this), null);
	}

	public final void notifyCameraStarted() {
		this.postEvent("onCameraStart");
	}

	public final void notifyCameraFailed() {
		this.postEvent("onCameraFailed");
	}

	public final void notifyCameraCancelled() {
		this.postEvent("onCameraCancel");
	}

	@Override
	protected final byte dispatchPointer(final byte b, final TouchState touchState) {
		final byte dispatchPointer = super.dispatchPointer(b, touchState);
		if (dispatchPointer == 1 || dispatchPointer == 3) {
			return dispatchPointer;
		}
		// Only event 27 whose release point lies inside the component starts a capture.
		if (b == 27
				&& this.containsPoint(touchState.upX, touchState.upY)) {
			this.getText();
			return 1;
		}
		return 2;
	}

	@Override
	public final void paintForeground(final Graphics graphics) {
		// visibleBounds holds x, y, width and height for the clip and the draw position.
		if (this.binaryImage != null && this.visibleBounds != null
				&& !this.processing) {
			this.sprites = null;
			graphics.setClip(this.visibleBounds[0], this.visibleBounds[1],
					this.visibleBounds[2], this.visibleBounds[3]);
			graphics.drawImage(this.binaryImage, this.visibleBounds[0],
					this.visibleBounds[1], 20);
		}
	}

	@Override
	public final Object getTag() {
		// An active child supplies the tag; otherwise a byte-array tag becomes TaggedBytes(1,
		// bytes), and any other tag gives null.
		if (this.children != null && this.children.size() > 0
				&& this.activeChild != null) {
			return this.activeChild.getTag();
		}
		if (this.tag != null && this.tag instanceof byte[]) {
			return new TaggedBytes(1, (byte[]) this.tag);
		}
		return null;
	}

	@Override
	public final void release() {
		super.release();
		PalmUtils.markReady();
	}
}
