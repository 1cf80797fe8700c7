/*
 * Builds an anti-aliased Paint from numeric face, style and size codes and measures text with it,
 * caching the font's ascent and descent at creation for line-height queries.
 */
package app.device;

import android.graphics.Paint;
import android.graphics.Typeface;


public final class TextMetrics {
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int ascent, descent;

	private TextMetrics() {
	}
	
	public static TextMetrics create() {
		return create(0, 0, 0);
	}

	public static TextMetrics create(int face, int style, float size) {
		TextMetrics vp = new TextMetrics();
		
		// A size of 0 falls back to 12.
		if(size == 0) {
			vp.paint.setTextSize(12.0f);
		}

		else vp.paint.setTextSize(size);
		
		Typeface typeface = Typeface.DEFAULT;
		if (face != 0) {
			// Only face 32 picks monospace, and every other value keeps the default typeface.
			switch (face) {
				case 32:
					typeface = Typeface.MONOSPACE;
					break;
				default:
					typeface = Typeface.DEFAULT;
					break;
			}
		}

		if (style == 0) {
			typeface = Typeface.create(typeface, Typeface.NORMAL);
		} else {
			// Style is a bit set where 1 is bold, 2 is a skew of -0.25 and 4 is underline, so 3
			// gives bold skewed text.
			if ((style & 1) == 1) {
				typeface = Typeface.create(typeface, Typeface.BOLD);
			}
			if ((style & 2) == 2) {
				vp.paint.setTextSkewX(-0.25f);
			}
			if ((style & 4) == 4) {
				vp.paint.setFlags(vp.paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
		}
		vp.paint.setTypeface(typeface);
		Paint.FontMetricsInt fm = vp.paint.getFontMetricsInt();
		vp.ascent = fm.ascent;
		vp.descent = fm.descent;
		
		return vp;
	}

	private int measureWidth(String str, int begin, int end) {
		int width;
		
		if(end > str.length())
			end = str.length();
		
		width = 0;
		float[] widths = new float[end - begin];
		paint.getTextWidths(str, begin, end, widths);
		// Each += truncates the running float sum to int, so widths 2.5 and 2.5 give 4, not 5.
		for(float w: widths) {
			width += w;
		}
		
		return width;
	}
	
	public final int charWidth(char ch) {
		char[] chars = new char[1];
		chars[0] = ch;
		float[] widths = new float[1];
		paint.getTextWidths(chars, 0, 1, widths);
		return (int)widths[0];
	}

	public final int stringWidth(String str) {
			int width = measureWidth(str, 0, str.length());
			return width;
	}

	public final int stringWidth(String str, int first, int last) {
			// The third argument is a count added to first, not an end index.
			return measureWidth(str, first, first + last);
	}

	public final int getTextSize() {
			return (int) paint.getTextSize();
	}

	public final int getLineHeight() {
		// Android reports ascent as negative, so ascent -11 and descent 3 give 14.
		return Math.abs(ascent) + Math.abs(descent);
	}
}
