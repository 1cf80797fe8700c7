/*
 * Keeps its own copy of the transform (matrix) and of the clip in bitmap pixels. After any change
 * to the clip, applyClip rebuilds the Canvas from those two. Canvas.clipRect can only narrow a
 * clip, so this rebuild is what lets the clip be replaced or grow again. rotate and restore push
 * and pop the matrix and clip as a pair on parallel stacks, and setSize drops both stacks for a
 * new frame. Every drawing call restyles a shared Paint from the RGB colour and the alpha. Text is
 * placed by its anchor in drawChars, images in alignX and alignY. scratch is reused by several
 * methods, so the rectangle userClip returns holds only until the next call.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * J2ME-style drawing over an android Canvas. Anchors use the J2ME bits: 1 HCENTER, 2 VCENTER,
 * 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE; 0 means TOP|LEFT. Colours given to setColor
 * and setFillColor are RGB, and their opacity comes from setAlpha.
 */
public final class Graphics {
	/**
	 * LEFT and TOP need no constants: they are what alignX, alignY and drawChars fall back to when
	 * no other bit is set.
	 */
	private static final int HCENTER = 1;
	private static final int VCENTER = 2;
	private static final int RIGHT = 8;
	private static final int BOTTOM = 32;
	private static final int BASELINE = 64;

	private final Canvas canvas;
	/**
	 * applyClip restores to this count, so every rebuild starts from the bare canvas with no clip
	 * or transform left from before.
	 */
	private final int baseCount;

	/** User space to bitmap pixels: the translations and the scales of rotate. */
	private final Matrix matrix = new Matrix();
	/** The clip in bitmap pixels, so a translation after setClip does not move it. */
	private final RectF clip = new RectF();
	/**
	 * One entry per open rotate in each list, at the same index, so restore pops a matching matrix
	 * and clip.
	 */
	private final ArrayList<Matrix> savedMatrices = new ArrayList<Matrix>();
	private final ArrayList<RectF> savedClips = new ArrayList<RectF>();

	/**
	 * Used only by userClip to map the clip back into user space.
	 */
	private final Matrix inverse = new Matrix();
	/**
	 * Shared by the clip setters, the stretched draws and userClip; its contents never outlive the
	 * call that filled it.
	 */
	private final RectF scratch = new RectF();
	/**
	 * Source rectangle of the stretched drawRegion, in bitmap pixels.
	 */
	private final Rect source = new Rect();

	/**
	 * Restyled by paint() on every shape call; only the stroke width and cap persist between
	 * calls.
	 */
	private final Paint shapePaint = new Paint();
	/**
	 * Refilled from the font's paint before each text draw, so colour and alignment changes never
	 * reach font.paint.
	 */
	private final Paint textPaint = new Paint();
	/**
	 * Only its alpha changes per draw; bitmap filtering stays on for every image.
	 */
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Always a 24-bit RGB value with a zero top byte, so argb() can OR the alpha into it.
	 */
	private int color = 0;
	private int alpha = 255;
	/**
	 * Stays null until the first text draw creates the default font.
	 */
	private TextMetrics font = null;

	/**
	 * The bitmap must be mutable. The clip starts as the whole bitmap.
	 */
	public Graphics(Bitmap bitmap) {
		canvas = new Canvas(bitmap);
		// Read before any save, so it marks the canvas as it came from the bitmap.
		baseCount = canvas.getSaveCount();
		shapePaint.setStrokeWidth(1.0f);
		// The square cap extends each end by half the stroke width; together with the half-pixel
		// shift in drawLine, this fills both end pixels.
		shapePaint.setStrokeCap(Paint.Cap.SQUARE);
		clip.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Makes the first save that every later applyClip restores past and redoes.
		applyClip();
	}

	/**
	 * Clip or transform changes made directly on the returned canvas are dropped by the next
	 * applyClip, which restores to baseCount.
	 */
	public final Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Starts a frame of the given size: translations and open rotate calls are dropped and the
	 * clip becomes the whole area.
	 */
	public final void setSize(int width, int height) {
		// The matrix is reset before applyClip, so the new clip in bitmap pixels is exactly 0,0 to
		// width,height.
		matrix.reset();
		savedMatrices.clear();
		savedClips.clear();
		clip.set(0, 0, width, height);
		applyClip();
	}

	/**
	 * The alpha byte of rgb is ignored; 0x000000FF is opaque blue.
	 */
	public final void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
	}

	/**
	 * The same drawing colour as setColor: fills, outlines and text all use it.
	 */
	public final void setFillColor(int rgb) {
		setColor(rgb);
	}

	/**
	 * Opacity from 0 to 255 for everything drawn afterwards, images included.
	 */
	public final void setAlpha(int alpha) {
		// Clamped because argb() shifts the value into the top byte: an unclamped 300 would lose
		// its high bit there and draw at alpha 44.
		this.alpha = Math.max(0, Math.min(255, alpha));
	}

	/**
	 * null returns to the default font of TextMetrics.create().
	 */
	public final void setFont(TextMetrics font) {
		this.font = font;
	}

	/**
	 * Restores the one-pixel line width of drawLine, drawRoundRect and the round outlines.
	 */
	public final void resetStroke() {
		shapePaint.setStrokeWidth(1.0f);
	}

	/**
	 * Moves the origin; calls add up. The clip stays where it is on the bitmap.
	 */
	public final void translate(float dx, float dy) {
		// preTranslate moves in the current user space, as canvas.translate does, so inside
		// rotate(2, 0, 0) a translate(10, 0) shifts later drawing by 20 bitmap pixels. Keeping
		// matrix in step with the canvas is what lets applyClip rebuild the same transform.
		matrix.preTranslate(dx, dy);
		canvas.translate(dx, dy);
	}

	/**
	 * Despite the name, scales everything drawn afterwards by scale about (px, py); UiComponent
	 * passes the scale of its animation. Each call must be paired with restore.
	 */
	public final void rotate(float scale, int px, int py) {
		// Copies are taken before scaling, so restore brings back the exact matrix and clip,
		// including any clip set inside the open rotate.
		savedMatrices.add(new Matrix(matrix));
		savedClips.add(new RectF(clip));
		// Pre-scaling about (px, py) in user space matches what canvas.scale does to the canvas's
		// own matrix.
		matrix.preScale(scale, scale, px, py);
		canvas.scale(scale, scale, px, py);
	}

	/**
	 * Undoes the latest rotate, bringing back the transform and the clip it found. Without an
	 * open rotate this does nothing.
	 */
	public final void restore() {
		int last = savedMatrices.size() - 1;
		// An unbalanced restore is ignored rather than underflowing the stacks.
		if (last < 0) {
			return;
		}
		matrix.set(savedMatrices.remove(last));
		clip.set(savedClips.remove(last));
		// The canvas still holds the scaled transform, so it is rebuilt from the restored matrix
		// and clip.
		applyClip();
	}

	/**
	 * Replaces the clip, so it can also grow again. A negative size gives an empty clip.
	 */
	public final void setClip(int x, int y, int width, int height) {
		replaceClip(x, y, width, height);
	}

	/**
	 * Replaces the clip like setClip. UiComponent relies on this: it intersects the rectangles
	 * itself and clips each sprite layer without restoring in between.
	 */
	public final void clipRect(float x, float y, float width, float height) {
		replaceClip(x, y, width, height);
	}

	/**
	 * Replaces the clip like setClip.
	 */
	public final void clip(int x, int y, int width, int height) {
		replaceClip(x, y, width, height);
	}

	/**
	 * Intersects the clip with the rectangle given by its edges, as Canvas.clipRect does.
	 */
	public final void clipRectF(float left, float top, float right, float bottom) {
		// Inverted edges collapse to a zero-size rectangle, which never intersects, so the clip
		// becomes empty.
		scratch.set(left, top, Math.max(left, right), Math.max(top, bottom));
		// Under a scale the mapped rectangle is the bounding box in bitmap pixels.
		matrix.mapRect(scratch);
		// RectF.intersect leaves clip unchanged when there is no overlap, so the empty clip must
		// be set explicitly.
		if (!clip.intersect(scratch)) {
			clip.setEmpty();
		}
		applyClip();
	}

	public final int getClipX() {
		// After translate(10, 20) and setClip(0, 0, 50, 30), the clip is stored as 10,20 to 60,50.
		// A further translate(5, 0) makes this return -5, because the clip did not move with the
		// origin.
		return Math.round(userClip().left);
	}

	public final int getClipY() {
		return Math.round(userClip().top);
	}

	public final int getClipWidth() {
		RectF r = userClip();
		// Both edges are rounded before subtracting, so getClipX plus this width lands on the
		// rounded right edge.
		return Math.round(r.right) - Math.round(r.left);
	}

	public final int getClipHeight() {
		RectF r = userClip();
		return Math.round(r.bottom) - Math.round(r.top);
	}

	/**
	 * Blends an ARGB colour over the whole clip; its alpha is scaled by setAlpha.
	 */
	public final void fillClip(int argb) {
		// An argb alpha of 0x80 with setAlpha(128) gives 128 * 128 / 255 = 64, so 0x80FF0000 is
		// drawn as 0x40FF0000.
		int a = (argb >>> 24) * alpha / 255;
		canvas.drawColor((a << 24) | (argb & 0xFFFFFF));
	}

	/**
	 * Sets every pixel in the clip to the ARGB colour, alpha included, without blending.
	 */
	public final void clear(int argb) {
		// SRC replaces the pixels, so neither setAlpha nor what lay underneath affects the result.
		canvas.drawColor(argb, PorterDuff.Mode.SRC);
	}

	/**
	 * Nothing is drawn for a width or height of 0 or less.
	 */
	public final void fillRect(float x, float y, float width, float height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// Drawn with anti-aliasing off, in the current colour at the current alpha.
		canvas.drawRect(x, y, x + width, y + height, paint(Paint.Style.FILL, false));
	}

	/**
	 * The same as fillRect.
	 */
	public final void fillCell(float x, float y, float width, float height) {
		fillRect(x, y, width, height);
	}

	/**
	 * As in J2ME the outline covers width + 1 by height + 1 pixels, so drawRect(x, y, w - 1, h - 1)
	 * frames a w by h box.
	 */
	public final void drawRect(int x, int y, int width, int height) {
		// A negative size draws nothing, but 0 still draws a one-pixel line.
		if (width < 0 || height < 0) {
			return;
		}
		// The outline is made of filled strips, so the stroke width never changes its one-pixel
		// thickness.
		Paint p = paint(Paint.Style.FILL, false);
		if (width == 0 || height == 0) {
			// With one side 0 the outline degenerates into a single strip: drawRect(0, 0, 0, 2)
			// fills a 1 by 3 column.
			canvas.drawRect(x, y, x + width + 1, y + height + 1, p);
			return;
		}
		// drawRect(0, 0, 3, 2) fills the top row x 0..4 at y 0 and the bottom row at y 2. The
		// sides at x 0 and x 3 fill only y 1, so corners are drawn once and a 4 by 3 frame
		// results.
		canvas.drawRect(x, y, x + width + 1, y + 1, p);
		canvas.drawRect(x, y + height, x + width + 1, y + height + 1, p);
		canvas.drawRect(x, y + 1, x + 1, y + height, p);
		canvas.drawRect(x + width, y + 1, x + width + 1, y + height, p);
	}

	/**
	 * Both end pixels are drawn, as in J2ME.
	 */
	public final void drawLine(float x1, float y1, float x2, float y2) {
		// The half-pixel shift puts the ends on pixel centres. From (0, 0) to (3, 0) the stroke
		// then spans x 0.5 to 3.5, and the square cap widens it to 0 to 4, covering pixels 0
		// through 3.
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint(Paint.Style.STROKE, false));
	}

	/**
	 * The arc sizes are J2ME diameters, so the corner radii are half of them.
	 */
	public final void fillRoundRect(int x, int y, int width, int height, float arcWidth, float arcHeight) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// An arc of 10 gives a corner radius of 5; rounded shapes are anti-aliased, unlike the
		// plain rectangles.
		canvas.drawRoundRect(x, y, x + width, y + height, arcWidth / 2, arcHeight / 2,
			paint(Paint.Style.FILL, true));
	}

	/**
	 * Covers width + 1 by height + 1 pixels like drawRect; the arc sizes are diameters.
	 */
	public final void drawRoundRect(int x, int y, int width, int height, float arcWidth, float arcHeight) {
		if (width < 0 || height < 0) {
			return;
		}
		// The half-pixel shift centres the one-pixel stroke on pixel centres, so the outline
		// covers x to x + width, as drawRect does.
		canvas.drawRoundRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f,
			arcWidth / 2, arcHeight / 2, paint(Paint.Style.STROKE, true));
	}

	/**
	 * TOP places the font's ascent at y, BOTTOM its descent, BASELINE the baseline, and VCENTER
	 * the middle between ascent and descent. A null string draws nothing.
	 */
	public final void drawString(String str, float x, float y, int anchor) {
		if (str != null) {
			drawChars(str, 0, str.length(), x, y, anchor);
		}
	}

	/**
	 * Draws length characters from offset; the end is clamped to the string as TextMetrics
	 * clamps it when measuring.
	 */
	public final void drawSubstring(String str, int offset, int length, float x, float y, int anchor) {
		if (str != null) {
			// "abc" with offset 1 and length 5 ends at 3 and draws "bc"; a length of 0 or less
			// draws nothing.
			int end = Math.min(offset + length, str.length());
			if (offset < end) {
				drawChars(str, offset, end, x, y, anchor);
			}
		}
	}

	/**
	 * The same as drawSubstring: the third argument is a length, which is what RichTextView's
	 * spans and the ebook page items hold.
	 */
	public final void drawText(String str, int offset, int length, int x, int y, int anchor) {
		drawSubstring(str, offset, length, x, y, anchor);
	}

	/**
	 * A null image, or one without a bitmap, draws nothing; so do the other image methods.
	 */
	public final void drawImage(BitmapImage image, float x, float y, int anchor) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			// The anchor is applied to the bitmap's own size.
			canvas.drawBitmap(b, alignX(x, b.getWidth(), anchor), alignY(y, b.getHeight(), anchor),
				imagePaint(alpha));
		}
	}

	/**
	 * The same as drawImage with an anchor.
	 */
	public final void drawBitmap(BitmapImage image, float x, float y, int anchor) {
		drawImage(image, x, y, anchor);
	}

	/**
	 * Stretches the whole image over the rectangle.
	 */
	public final void drawImage(BitmapImage image, float x, float y, float width, float height) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			scratch.set(x, y, x + width, y + height);
			// A null source rectangle means the whole bitmap.
			canvas.drawBitmap(b, null, scratch, imagePaint(alpha));
		}
	}

	/**
	 * The same as drawImage(image, x, y, width, height).
	 */
	public final void drawImageStretched(BitmapImage image, int x, int y, int width, int height) {
		drawImage(image, x, y, width, height);
	}

	/**
	 * The same as drawImage(image, x, y, width, height).
	 */
	public final void drawScaled(BitmapImage image, float x, float y, float width, float height) {
		drawImage(image, x, y, width, height);
	}

	/**
	 * Draws the width by height area at (srcX, srcY) of the image, unscaled and untransformed; the
	 * anchor applies to the area's size.
	 */
	public final void drawRegion(BitmapImage image, float srcX, float srcY, int width, int height,
		int x, int y, int anchor) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			// The anchor uses the region's size, not the bitmap's.
			float left = alignX(x, width, anchor);
			float top = alignY(y, height, anchor);
			// The extra save and clip last only for this draw; restoreToCount returns to the state
			// applyClip built, so the clip field stays correct.
			int count = canvas.save();
			canvas.clipRect(left, top, left + width, top + height);
			// Shifting the bitmap by the source offset lands pixel (srcX, srcY) at (left, top):
			// with srcX 16 and left 100 the bitmap starts at x 84, and the clip hides everything
			// before x 100.
			canvas.drawBitmap(b, left - srcX, top - srcY, imagePaint(alpha));
			canvas.restoreToCount(count);
		}
	}

	/**
	 * Stretches the srcWidth by srcHeight area at (srcX, srcY) to width by height; the anchor
	 * applies to the stretched size.
	 */
	public final void drawRegion(BitmapImage image, int srcX, int srcY, int srcWidth, int srcHeight,
		int x, int y, int width, int height, int anchor) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			float left = alignX(x, width, anchor);
			float top = alignY(y, height, anchor);
			// Source in bitmap pixels; destination in user space, stretched to width by height.
			source.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
			scratch.set(left, top, left + width, top + height);
			canvas.drawBitmap(b, source, scratch, imagePaint(alpha));
		}
	}

	/**
	 * Draws the image centred on (x, y). alpha runs from 0 to 256, where 256 is fully opaque.
	 */
	public final void drawImageAlpha(BitmapImage image, int x, int y, int alpha) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			// An alpha of 128 with setAlpha(255) gives (128 * 255) >> 8 = 127; 256 with 255 gives
			// 255.
			int a = (Math.max(0, Math.min(256, alpha)) * this.alpha) >> 8;
			// Halves are whole pixels, so a 5-pixel-wide image starts at x - 2.
			canvas.drawBitmap(b, x - (b.getWidth() >> 1), y - (b.getHeight() >> 1), imagePaint(a));
		}
	}

	/**
	 * Places the image at (x, y) by the anchor, then scales it by scale about (px, py).
	 */
	public final void drawImageScaled(BitmapImage image, int x, int y, int anchor, float scale,
		int px, int py) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			// The scale lasts only for this draw and leaves matrix alone, so clip handling is
			// unaffected.
			int count = canvas.save();
			canvas.scale(scale, scale, px, py);
			canvas.drawBitmap(b, alignX(x, b.getWidth(), anchor), alignY(y, b.getHeight(), anchor),
				imagePaint(alpha));
			canvas.restoreToCount(count);
		}
	}

	/**
	 * The same as drawImageScaled.
	 */
	public final void drawTransformed(BitmapImage image, int x, int y, int anchor, float scale,
		int px, int py) {
		drawImageScaled(image, x, y, anchor, scale, px, py);
	}

	/**
	 * Draws the image centred on (x, y), turned clockwise by degrees about that point.
	 */
	public final void drawRotated(BitmapImage image, int x, int y, float degrees) {
		drawCentred(image, x, y, degrees, 1.0f);
	}

	/**
	 * Draws the image centred on (x, y), turned clockwise by degrees and scaled to percent of its
	 * size; ImageBrowser's rotate effect grows both from 0 to the full turn and size.
	 */
	public final void drawImageRotated(BitmapImage image, int x, int y, int degrees, int percent) {
		// A percent of 50 draws the image at half size.
		drawCentred(image, x, y, degrees, percent / 100.0f);
	}

	/**
	 * Draws rows of ARGB pixels, alpha honoured, with the top left at (x, y). Each row is width
	 * pixels and rows start stride entries apart; the array gives as many rows as it holds.
	 */
	public final void drawPixels(int[] argb, int stride, int x, int y, int width) {
		// Only the last row needs just width entries: 100 entries with stride 20 and width 16 give
		// (100 - 16) / 20 + 1 = 5 rows.
		int rows = (argb.length - width) / stride + 1;
		// A new bitmap is built from the array on every call.
		Bitmap b = Bitmap.createBitmap(argb, 0, stride, width, rows, Bitmap.Config.ARGB_8888);
		canvas.drawBitmap(b, x, y, imagePaint(alpha));
	}

	private void drawCentred(BitmapImage image, int x, int y, float degrees, float scale) {
		Bitmap b = bitmapOf(image);
		if (b != null) {
			int count = canvas.save();
			// Both the turn and the scale are about (x, y), so the image's centre stays on that
			// point.
			canvas.rotate(degrees, x, y);
			canvas.scale(scale, scale, x, y);
			canvas.drawBitmap(b, x - (b.getWidth() >> 1), y - (b.getHeight() >> 1), imagePaint(alpha));
			canvas.restoreToCount(count);
		}
	}

	private void drawChars(String str, int start, int end, float x, float y, int anchor) {
		if (font == null) {
			// The default font is kept for later calls until setFont replaces it.
			font = TextMetrics.create();
		}
		textPaint.set(font.paint);
		// LEFT alignment makes the offsets computed below the only horizontal placement.
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(argb());
		// HCENTER wins over RIGHT when both bits are set.
		if ((anchor & HCENTER) != 0) {
			x -= textPaint.measureText(str, start, end) / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= textPaint.measureText(str, start, end);
		}
		// ascent is negative and descent positive, both relative to the baseline
		if ((anchor & VCENTER) != 0) {
			// With ascent -12 and descent 4, y grows by 4, so the baseline sits 4 below y and the
			// text's middle at y. VCENTER wins over BOTTOM and BASELINE.
			y -= (font.ascent + font.descent) / 2.0f;
		} else if ((anchor & BOTTOM) != 0) {
			// The baseline goes one descent above y, so the descent ends at y.
			y -= font.descent;
		} else if ((anchor & BASELINE) == 0) {
			// TOP, or no vertical bit, puts the baseline 12 below y for an ascent of -12.
			y -= font.ascent;
		}
		canvas.drawText(str, start, end, x, y, textPaint);
	}

	/**
	 * HCENTER takes half the width in whole pixels, as J2ME does.
	 */
	private static float alignX(float x, int width, int anchor) {
		if ((anchor & HCENTER) != 0) {
			// A width of 5 shifts by 2, not 2.5.
			return x - (width >> 1);
		}
		if ((anchor & RIGHT) != 0) {
			return x - width;
		}
		return x;
	}

	/**
	 * For images BASELINE counts as TOP.
	 */
	private static float alignY(float y, int height, int anchor) {
		if ((anchor & VCENTER) != 0) {
			// VCENTER takes precedence over BOTTOM here as well.
			return y - (height >> 1);
		}
		if ((anchor & BOTTOM) != 0) {
			return y - height;
		}
		return y;
	}

	private static Bitmap bitmapOf(BitmapImage image) {
		return image == null ? null : image.getBitmap();
	}

	private int argb() {
		// An rgb of 0x112233 with alpha 128 gives 0x80112233.
		return (alpha << 24) | color;
	}

	/**
	 * The same Paint object is returned every time, so it must be used before the next call
	 * restyles it.
	 */
	private Paint paint(Paint.Style style, boolean antiAlias) {
		shapePaint.setStyle(style);
		shapePaint.setAntiAlias(antiAlias);
		shapePaint.setColor(argb());
		return shapePaint;
	}

	/**
	 * Shared like shapePaint; the alpha given here stays on it until the next image draw.
	 */
	private Paint imagePaint(int alpha) {
		imagePaint.setAlpha(alpha);
		return imagePaint;
	}

	private void replaceClip(float x, float y, float width, float height) {
		// Negative sizes become 0, so the clip is empty, not inverted. Inside rotate(2, 0, 0),
		// setClip(5, 5, 10, 10) is stored as 10,10 to 30,30.
		scratch.set(x, y, x + Math.max(0, width), y + Math.max(0, height));
		matrix.mapRect(clip, scratch);
		applyClip();
	}

	/**
	 * Rebuilds the canvas state from scratch: the clip in bitmap pixels first, then the transform,
	 * so a clip can be replaced without losing translations or open rotate calls.
	 */
	private void applyClip() {
		// Dropping every save made since construction also drops any clip a draw call left behind.
		canvas.restoreToCount(baseCount);
		canvas.save();
		// The clip goes on before the transform is applied, so it is taken in bitmap pixels.
		canvas.clipRect(clip);
		canvas.concat(matrix);
	}

	private RectF userClip() {
		// A transform that cannot be inverted, such as a scale of 0, is treated as none, so the
		// raw bitmap clip is reported.
		if (!matrix.invert(inverse)) {
			inverse.reset();
		}
		// The result lives in scratch and is overwritten by the next clip or stretched draw.
		inverse.mapRect(scratch, clip);
		return scratch;
	}
}
