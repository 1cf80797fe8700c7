/*
 * Draws a string from one sprite sheet by looking each character up in glyphChars and copying the
 * matching horizontal strip of glyphImage. DateTimeView fills the three package fields, and
 * drawing does nothing while any of them is null.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;

/**
 * CharImageRenderer — renders text using a bitmap font sprite sheet.
 */
public final class CharImageRenderer {
    char[] glyphChars;
    int[][] glyphOffsets;
    BitmapImage glyphImage;
    private int pos;
    private int k;
    private char currentChar;
    private int penX;
    private int glyphIndex;
    private int spacing;

    public CharImageRenderer(int spacing) {
        this.spacing = spacing;
    }

    /** Draw the string using the bitmap glyph sprite sheet */
    public final void drawText(Graphics g, String text, int x, int y) {
        if (glyphImage != null && glyphChars != null && glyphOffsets != null) {
            penX = x;
            pos = 0;
            while (pos < text.length()) {
                currentChar = text.charAt(pos);
                // A space (32) moves the pen by spacing without drawing; a character not in
                // glyphChars is skipped and does not move the pen.
                if (currentChar != 32) {
                    glyphIndex = -1;
                    k = 0;
                    while (k < glyphChars.length) {
                        if (glyphChars[k] == currentChar) {
                            glyphIndex = k;
                            break;
                        }
                        k++;
                    }
                    if (glyphIndex != -1) {
                        // glyphOffsets[i] holds {x in the sheet, width} and the strip uses the
                        // full image height, e.g. {14,7} copies a strip 7 pixels wide starting at
                        // x 14.
                        g.drawRegion(glyphImage, glyphOffsets[glyphIndex][0], 0.0F, glyphOffsets[glyphIndex][1], glyphImage.getHeight(), penX, y, 0x14);
                        penX += glyphOffsets[glyphIndex][1];
                    }
                } else {
                    penX += spacing;
                }
                pos++;
            }
        }
    }
}
