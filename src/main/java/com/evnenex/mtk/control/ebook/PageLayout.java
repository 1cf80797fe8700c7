/*
 * Holds page geometry and reading font settings shared by the reader screen, pagination and
 * drawing. setBounds derives equal margins and the title height from the width. getFont builds the
 * text font lazily and fixes the line step returned by getBaselineY, while setTextSize drops the
 * cached font so that the next getFont rebuilds it.
 */
package com.evnenex.mtk.control.ebook;

import app.device.TextMetrics;
import com.evnenex.MainCanvas;
import com.evnenex.core.GameConfig;

public final class PageLayout {
	
	int left;
    int top;
    int width;
    int height;
    
    int marginRight;
	int marginLeft;
	int marginBottom;
	int marginTop;
	TextMetrics textFont;
	private int paddingTop = 3;
	int titleHeight;
	int fontSize;
	
    private int fontFamily = 0;
    /**
     * Line step used by pagination; -1 until getFont first runs, and kept through later font
     * rebuilds.
     */
    private int baselineY = -1;
    private int textSize = GameConfig.loadProgress;
    private int titleSize = GameConfig.tickCount;
    private int charOffset = 0;
    private int indent;

    private TextMetrics cachedFont;

    public final int getTextSize() { return textSize; }

    public final void setTextSize(int val) {
        textSize = val;
        cachedFont = null;
    }

    public final void setBounds(int x, int y, int w, int h) {
        if (left != x || top != y || width != w || height != h) {
            left = x;
            top = y;
            width = w;
            height = h;
            // 边框留白
            marginRight = marginLeft = marginBottom = marginTop = width / 30;
            // Example: width 300 gives margins of 10 and paddingTop 6, so titleHeight is the small
            // font's line height plus 12.
            paddingTop = width / 50;
            fontSize = MainCanvas.fontSizeSmall;
            textFont = TextMetrics.create(fontFamily, 6, MainCanvas.fontSizeSmall);
            titleHeight = textFont.getLineHeight() + (paddingTop << 1);
        }
    }

    public final int getIndent() { return indent; }
    public final void setIndent(int val) { indent = val; }
    public final int getTitleSize() { return titleSize; }
    public final int getFontFamily() { return fontFamily; }
    
    public final TextMetrics getFont() {
    	if (cachedFont == null) {
    		cachedFont = TextMetrics.create(fontFamily, titleSize, textSize);
            int realLineHeight = cachedFont.getLineHeight();
            if (paddingTop < 0) {
            	if (baselineY < 0) {
            		paddingTop = 0;
            		baselineY = realLineHeight;
            	} else {
            		paddingTop = baselineY - realLineHeight;
            	}
            } else {
            	if (baselineY < 0) {
            		baselineY = paddingTop + realLineHeight;
            	} else {
            		paddingTop = baselineY - realLineHeight;
            	}
            }
    		paddingTop = paddingTop < 0 ? 0 : paddingTop;
    	}
    	return cachedFont;
    }
    
	public final int getBaselineY() {
		return baselineY;
	}

	public final int getCharOffset() {
		return charOffset;
	}

}
