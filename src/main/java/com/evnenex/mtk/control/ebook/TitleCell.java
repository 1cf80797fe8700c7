/*
 * Lays out and draws the text beside one list cover: the book name in a large font, the author
 * below it, and the description wrapped into at most two lines, ending in an ellipsis when it runs
 * longer. setBook computes fonts, offsets and line bounds only when the book or box changes, and
 * truncate shortens the name to a width. draw paints from those stored values, so setBook must run
 * before the other two.
 */
package com.evnenex.mtk.control.ebook;

import app.device.Graphics;
import app.device.TextMetrics;
import com.evnenex.config.LineBreakResult;
import com.evnenex.config.LineBreaker;

final class TitleCell
{

    TitleCell(ListShelfView owner)
    {
        this.owner = owner;
    }

    void setBook(EBook source, int textWidth, int textHeight)
    {
        EBook newBook = source;
        int newWidth = textWidth;
        int newHeight = textHeight;
        if(newBook != book || width != newWidth || height != newHeight)
        {
            book = newBook;
            width = newWidth;
            height = newHeight;
            // Font sizes and offsets are fractions of the box height. For example, height 90 gives
            // a 20-pixel name font, 15-pixel author and description fonts, the author at 30 and
            // the description from 52.
            titleHeight = textHeight * 2 / 9;
            subtitleHeight = textHeight / 6;
            labelHeight = textHeight / 6;
            titleFont = TextMetrics.create(0, 0,titleHeight);
            subtitleFont =TextMetrics.create(0, 0, subtitleHeight);
            labelFont =TextMetrics.create(0, 0, labelHeight);
            lineY = textHeight / 3;
            lineSpacing = textHeight >> 2;
            displayTitle = source.getDescription();
            int lineCount = 2;
            int[][] bounds = new int[2][2];
            String text = displayTitle;
            TextMetrics font = labelFont;
            int start = 0;
            LineBreakResult lineBreakResult =  new LineBreakResult();
            // Wrap the description into at most two lines.
            for(int i = 0; i < lineCount; i++)
            {
                if(start >= text.length())
                    break;
                LineBreaker.breakLine(lineBreakResult,text,0,textWidth,start,null,0, 0, 0,font);
                if(lineBreakResult.lines.size() == 0)
                    break;
                int[] line = (int[])lineBreakResult.lines.get(0);
                // Each entry is a start offset and a length into the text, taken from the first
                // line the breaker returns. A line never reached keeps length 0 and is not drawn.
                bounds[i ][0] = line[2];
                bounds[i ][1] = line[3];
                start = lineBreakResult.nextStart;
            }

            // Text left over after the second line: cut it and append an ellipsis.
            if(bounds[1][1] != 0 && bounds[1][0] + bounds[1][1] < text.length())
            {
                int ellipsisWidth = labelFont.stringWidth("...");
                int end = LineBreaker.fitLength(text, labelFont, bounds[1][0], bounds[1][0] + bounds[1][1], textWidth - ellipsisWidth);
                // end is the last character that fits before the ellipsis, so the length covers it
                // plus the three dots. For example, a second line starting at 20 and cut at 35
                // becomes 19 characters, ending at the last of the 39 in displayTitle.
                bounds[1][1] = end - bounds[1][0] + 1 + 3;
                displayTitle = text.substring(0, end + 1) + "...";
            }
            lineBounds = bounds;
            displayText = book.getBookName();
        }
    }

    void draw(Graphics g)
    {
        if(book != null)
            try
            {
                g.setColor(0);
                g.setFont(titleFont);
                g.drawString(displayText, 0.0F, 0.0F, 20);
                int top = lineY;
                top = 0 + top;
                g.setFont(subtitleFont);
                g.drawString(book.getAuthor(), 0.0F, top, 20);
                top += lineSpacing;
                g.setFont(labelFont);
                int gap = 0;
                int[][] bounds = lineBounds;
                for(int i = 0; i < bounds.length; i++)
                {
                    if(lineBounds[i][1] != 0)
                        g.drawSubstring(displayTitle, lineBounds[i][0], lineBounds[i][1], 0.0F, top, 20);
                    // Each description line advances by the label font's line height, whether or
                    // not it was drawn.
                    top += labelFont.getLineHeight() + gap;
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }

    public final void truncate(int maxWidth)
    {
        // Drops one character at a time until the name plus an ellipsis fits, or until one
        // character remains. For example, 'Moby Dick' becomes 'Moby D...' if only that fits. Once
        // the name fits, later calls at the same width leave it unchanged, because setBook resets
        // displayText only when its inputs change.
        if(titleFont.stringWidth(displayText) > maxWidth)
        {
            do
            {
                if(displayText.length() <= 1)
                    break;
                displayText = displayText.substring(0, displayText.length() - 1);
                if(titleFont.stringWidth(displayText + "...") <= maxWidth)
                    break;
            } while(true);
            displayText += "...";
        }
    }

    EBook book;
    int width;
    int height;
    TextMetrics titleFont;
    TextMetrics subtitleFont;
    TextMetrics labelFont;
    int titleHeight;
    int subtitleHeight;
    int labelHeight;
    int lineY;
    int lineSpacing;
    int lineBounds[][];
    String displayTitle;
    String displayText;
    final ListShelfView owner;
}
