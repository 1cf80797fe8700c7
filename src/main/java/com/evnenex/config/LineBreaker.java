package com.evnenex.config;

import app.device.TextMetrics;

import java.util.Vector;

/**
 * A util class to break string into lines.
 * <p>
 * Designed to perform line-breaking in context of different fonts. (
 * <code>TextMetrics</code> class provides the character and string widths)
 */
public final class LineBreaker
{
    /**
     * Walk through the text from the start of the line and stop at the
     * first character which makes the line wider than the given width, or
     * at the given end.
     * 
     * @param text Text to measure.
     * @param metrics TextMetrics our strings are measured with.
     * @param line Start index of this line.
     * @param end End index (exclusive) of this line's text.
     * @param wide Available width.
     * @return Index before the position where the walk stopped, or
     *         <code>line</code> if the walk did not advance.
     */
    public static int fitLength(
        final String text,
        final TextMetrics metrics,
        final int line,
        final int end,
        final int wide)
    {
        // The walk stops at whichever comes first, fin or the end of the text.
        int fin = end;
        // width of the characters passed so far
        int w = 0;
        // index of the current character
        int cursor = line;

        while (cursor < text.length()
            && cursor < fin)
        {
            // fetch char's width
            final char ch = text.charAt(cursor);
            final int cW = metrics.charWidth(ch);

            // add newly acquired char and compare to width
            w = w + cW;
            // The check follows the addition, so a character that exactly fills the width still
            // counts as fitting.
            if (w > wide)
            {
                break;
            }

            cursor = cursor + 1;
        }
        // The walk stops on the character that overflows, so cursor - 1 is the last character that
        // still fits. Example: widths 5,5,5 with wide 12 stop at line+2 and return line+1.
        return cursor > line ? (cursor - 1)
            : line;
    }


    /**
     * Break one line out of the given text, starting at <code>line</code>.
     * The line ends at a newline ('\n' or the two characters "\n" / "\N"),
     * before an inline token which does not fit, or where the text gets
     * wider than the available width. In the last case it tries to break
     * after a space, keeps latin words together, keeps closing punctuation
     * from starting the next line and opening brackets from ending this one.
     * 
     * @param result Structure to fill.
     * @param text Text to break.
     * @param x Left position of the line.
     * @param wide Available width.
     * @param line Start index of the line in the text.
     * @param spans Pending inline tokens as int[]{start, length, value};
     *              placed tokens are removed.
     * @param usedWidthGlobal Initial used width.
     * @param tokenWidth Width of an inline token.
     * @param clearX Minimum used width once a token is placed.
     * @param metrics TextMetrics our strings are measured with.
     * @return LineBreakResult data structure 
     */
    public static final LineBreakResult breakLine(
        final LineBreakResult  result,
        final String   text,
        int x,
        final int      wide,
        int line,
        final Vector   spans,
        int usedWidthGlobal, 
        final int      tokenWidth,
        final int      clearX,
        final TextMetrics metrics

    )
    {
        // w is measured from the current line start. Once a token has been placed, w also holds
        // the token widths and the width of text already placed this line.
        int cursor = line;
        int w = 0;
        boolean afterToken = false;
        int sptToken = 0;

        result.nextStart = line;
        result.endsWithNewline = false;
        result.lines = new Vector();
        result.spans = new Vector();
        result.usedWidth = usedWidthGlobal;

        // position of the last space seen in this line
        int prospectiveBreak = -1;

        // tTag remembers the most recently matched token, so the punctuation rule below can push
        // it back into spans.
        int[] tTag = null;
        int[] markLine;

        /////////////////////////////////////////////////////////////////////////////////////
        while (true)
        {
            // At the end of the text, markLine stays null here. The block after the loop adds the
            // remaining piece.
            if (cursor >= text.length())
            {
                markLine = null;
                break;
            }
            // fetch char's width and add it into line width
            final char ch = text.charAt(cursor);
            // 是否有词Token需要处理
            if (spans != null && spans.size() > 0)
            {
                int[] head = (int[]) spans.elementAt(0);
                // Only the first pending span is checked, so spans must be sorted by start index.
                if (cursor == head[0])
                {
                    tTag = head;
                    // The check uses the room left on this line (wide - w), not the full width.
                    if (wide - w >= tokenWidth)
                    {
                        //词token放在行首
                        if (line == cursor)
                        {
                            // markSpan[0] is never set. The span keeps only left, right and value.
                            int[] markSpan = new int[4];
                            markSpan[1] = x;
                            markSpan[2] = x + tokenWidth;
                            markSpan[3] = tTag[2];
                            result.spans.addElement(markSpan);
                            spans.removeElementAt(0);
                            // Advancing line and cursor by tTag[1] skips the token's characters in
                            // the text, so they are never measured as glyphs.
                            line = tTag[1] + cursor;
                            result.nextStart = line;
                            w = w + tokenWidth;
                            x = x + tokenWidth;

                            prospectiveBreak = -1;
                            afterToken = true;
                            // sptToken keeps the token's start index, so the token can be moved to
                            // the next line if closing punctuation follows it.
                            sptToken = cursor;
                            cursor = line;
                            continue;
                        }
                        //break solid run of characters with this token.
                        int len = metrics.stringWidth(text, line, cursor - line);
                        //add line.
                        int[] textLine = {x, x + len, line, cursor - line};
                        // The text before the token becomes its own placed line piece, so the
                        // token sits between two pieces on one row.
                        result.lines.addElement(textLine);
                        x = len + x;
                        //add tag the rest will fit into room
                        if (wide >= tokenWidth)
                        {
                            int[] markSpan = new int[4];
                            markSpan[1] = x;
                            markSpan[2] = x + tokenWidth;
                            markSpan[3] = tTag[2];
                            result.spans.addElement(markSpan);
                            spans.removeElementAt(0);
                            line = tTag[1] + cursor;
                            result.nextStart = line;
                            w = w + tokenWidth;
                            x = x + tokenWidth;
                            afterToken = true;
                            sptToken = cursor;
                            cursor = line;
                            prospectiveBreak = -1;
                            continue;
                        }
                        //separate at tag.
                        result.nextStart = cursor;
                        markLine = null;
                        break;
                    }
                    //token放不下，放入下一行
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = cursor - line;
                    result.nextStart = cursor;
                    break;
                }
            }
            //CUTTING text if newline char is found
            if (ch == '\n')
            {
                markLine = new int[2];
                markLine[0] = line;
                markLine[1] = cursor - line;
                result.nextStart = cursor + 1;
                result.endsWithNewline = true;
                break;
            }
            // The two-character sequences "\n" and "\N" also count as a newline. nextStart skips
            // both characters.
            if (ch == '\\' && cursor < text.length() - 1 && (text.charAt(cursor + 1) == 'n' || text.charAt(cursor + 1) == 'N'))
            {
                markLine = new int[2];
                markLine[0] = line;
                markLine[1] = cursor - line;
                result.nextStart = cursor + 2;
                result.endsWithNewline = true;
                break;
            }
            if (ch == ' ')
            {
                prospectiveBreak = cursor;
            }

            w = w + metrics.charWidth(ch);
            //not over extent, move to next char.
            if (w <= wide)
            {
                cursor = cursor + 1;
                afterToken = false;
                continue;
            }
            // The overflowing character is taken back out of w, so w again holds only the text
            // kept on this line.
            w = w - metrics.charWidth(ch);

            // the line is full, find where to break it
            if (cursor == line)
            {
                // Not even one character fits. The result is an empty piece, and nextStart does
                // not move, so the caller must widen the line or handle the stall.
                markLine = new int[2];
                markLine[0] = line;
                markLine[1] = 0;
                result.nextStart = cursor;
            }
            else if (ch == ' ')
            {
                markLine = new int[2];
                markLine[0] = line;
                markLine[1] = cursor - line;
                // The overflowing space is dropped instead of starting the next line.
                result.nextStart = cursor + 1;
            }
            // the character before is a space
            else if (prospectiveBreak + 1 == cursor)
            {
                markLine = new int[2];
                markLine[0] = line;
                markLine[1] = prospectiveBreak - line;
                result.nextStart = cursor;
                // The trailing space is dropped from the line width.
                w = w - metrics.charWidth(' ');
            }
            // closing punctuation right after a token: move the token to the next line
            else if (afterToken && isPunctuationClass(3, ch))
            {
                // The token just placed and its text move to the next line. The span is put back
                // into spans and taken out of result.spans.
                result.nextStart = sptToken;
                spans.insertElementAt(tTag, 0);
                result.spans.removeElementAt(result.spans.size() - 1);
                // markLine is null here. This line only emits the text pieces already in
                // result.lines.
                markLine = null;
            }
            // reduce to english word, but perhaps surrounded by punctuation.
            else if (isAsciiWord(
                prospectiveBreak >= 0
                    ? text.substring(prospectiveBreak + 1, cursor)
                    : text.substring(line, cursor)))
            {
                // An opening bracket that overflows is left for the next line, so it does not end
                // this one.
                if (isPunctuationClass(1, ch))
                {
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = cursor - line;
                    result.nextStart = cursor;
                }
                else if (prospectiveBreak >= 0)
                {
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = prospectiveBreak - line;
                    result.nextStart = prospectiveBreak + 1;
                    // The space itself is subtracted too, because prospectiveBreak is included in
                    // the measured range.
                    w = w - metrics.stringWidth(text, prospectiveBreak, cursor - prospectiveBreak);
                }
                else
                {
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = cursor - line;
                    result.nextStart = cursor;
                }
            }
            // non-english-word, reduce to character.
            else
            {
                // cursor > line here, so cursor - 1 is still inside the line.
                char charBefore = text.charAt(cursor - 1);
                if (isPunctuationClass(1, ch))
                {
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = cursor - line;
                    result.nextStart = cursor;
                }
                // closing punctuation may not start the next line, move back a piece of text with it
                else if (isPunctuationClass(3, ch) && !isLatinLetterOrDigit(charBefore) && !isPunctuationClass(1, charBefore))
                {
                    // The loop walks back to the start of a piece that can move to the next line
                    // with the closing punctuation.
                    int wordStart = cursor - 1;
                    for (; wordStart >= line; wordStart--)
                    {
                        char c = text.charAt(wordStart);
                        //如果是字母或数字
                        if (isLatinLetterOrDigit(c))
                        {
                            // A latin run is skipped as a whole. The loop's decrement then
                            // continues before that word.
                            wordStart = findAsciiWordStart(text, line, wordStart);
                        }
                        else if (c == ' '
                            || isPunctuationClass(1, c)
                            || (c > 255 && !isPunctuationClass(3, c)))
                        {
                            break;
                        }
                        // break after punctuation which is followed by a latin letter or digit
                        else if (isPunctuationClass(2, c) && isLatinLetterOrDigit(text.charAt(wordStart + 1)))
                        {
                            wordStart = wordStart + 1;
                            break;
                        }
                    }
                    // If the piece reaches back to the line start, nothing can move. The line
                    // breaks at the cursor, and the punctuation starts the next line.
                    if (wordStart <= line)
                    {
                        markLine = new int[2];
                        markLine[0] = line;
                        markLine[1] = cursor - line;
                        result.nextStart = cursor;
                    }
                    else
                    {
                        markLine = new int[]{line, wordStart - line};
                        result.nextStart = wordStart;
                        w = w - metrics.stringWidth(text, wordStart, cursor - wordStart);
                        //跳过空格
                        if (prospectiveBreak == wordStart)
                        {
                            result.nextStart++;
                            w = w - metrics.charWidth(' ');
                        }
                    }
                }
                // 英文字母，折回词的整体
                else if (isLatinLetterOrDigit(charBefore))
                {
                    int wordStart = findAsciiWordStart(text, line, cursor - 1);
                    // If an opening bracket stands right before the word, the bracket moves with
                    // it. This needs wordStart > line; findAsciiWordStart may return line.
                    if (wordStart != line + 1 && isPunctuationClass(1, text.charAt(wordStart - 1)))
                    {
                        //跳过前符
                        markLine = new int[]{line, wordStart - 1 - line};
                        result.nextStart = wordStart - 1;
                        w = w - metrics.stringWidth(text, wordStart - 1, cursor - (wordStart - 1));
                    }
                    else if (isPunctuationClass(2, text.charAt(wordStart - 1)))
                    {
                        markLine = new int[]{line, wordStart - line};
                        result.nextStart = wordStart;
                        w = w - metrics.stringWidth(text, wordStart, cursor - wordStart);
                    }
                    else if (prospectiveBreak >= 0 && prospectiveBreak != line)
                    {
                        markLine = new int[2];
                        markLine[0] = line;
                        markLine[1] = prospectiveBreak - line;
                        result.nextStart = prospectiveBreak + 1;
                        w = w - metrics.stringWidth(text, prospectiveBreak, cursor - prospectiveBreak);

                    }
                    else
                    {
                        markLine = new int[]{line, wordStart - line};
                        result.nextStart = wordStart;
                        w = w - metrics.stringWidth(text, wordStart, cursor - wordStart);
                    }
                }
                else if (charBefore > 255 && !isPunctuationClass(1, charBefore))
                {
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = cursor - line;
                    result.nextStart = cursor;
                }
                else if (isPunctuationClass(1, charBefore))
                {
                    int wordStart = findOpeningBracketBreak(text, line, cursor - 1);
                    // unique case, text start with bracket (perhaps Nested)
                    if (wordStart == line)
                    {
                        markLine = new int[2];
                        markLine[0] = line;
                        markLine[1] = cursor - 1 - line;
                        result.nextStart = cursor - 1;
                        // Only the last bracket is moved, so the line is never left empty.
                        w = w - metrics.stringWidth(text, cursor - 1, 1);
                    }
                    // common case, non-start brackets
                    else
                    {
                        // a latin word right before the brackets moves with them
                        char beforeBracket = text.charAt(wordStart - 1);
                        if (isLatinLetterOrDigit(beforeBracket))
                        {
                            int asciiStart = findAsciiWordStart(text, line, wordStart - 1);
                            if (asciiStart > line)
                            {
                                markLine = new int[2];
                                markLine[0] = line;
                                markLine[1] = asciiStart - line;
                                result.nextStart = asciiStart;
                                w = w - metrics.stringWidth(text, asciiStart, cursor - asciiStart);
                                // This break leaves the while loop early. The post-loop steps
                                // still run.
                                break;
                            }
                        }
                        markLine = new int[]{line, wordStart - line};
                        result.nextStart = wordStart;
                        w = w - metrics.stringWidth(text, wordStart, cursor - wordStart);
                    }

                }
                else
                {
                    markLine = new int[2];
                    markLine[0] = line;
                    markLine[1] = cursor - line;
                    result.nextStart = cursor;
                }
            }
            // Every overflow branch ends the scan. The loop repeats only for fitting characters
            // and placed tokens.
            break;
        } // cycle through till exceed length (w > wide)
        /////////////////////////////////////////////////////////////////////////////////////

        if (cursor == text.length() && markLine == null)
        {
            markLine = new int[]{line, cursor - line};
            result.nextStart = cursor;
        }

        // shift right edges by the width left unused
        if (result.spans.size() != 0)
        {
            // Once a token is placed, usedWidth is raised to at least clearX.
            result.usedWidth = (usedWidthGlobal < clearX) ? clearX : usedWidthGlobal;
            for (int i = 0; i < result.spans.size(); i++)
            {
                int[] span = (int[]) result.spans.elementAt(i);
                // Every right edge placed this call is pushed out by the unused width (wide - w),
                // so items line up with the right edge.
                span[2] = span[2] + (wide - w);
            }
        }
        if (result.lines.size() != 0)
        {
            for (int i = 0; i < result.lines.size(); i++)
            {
                int[] placedLine = (int[]) result.lines.elementAt(i);
                placedLine[1] = placedLine[1] + (wide - w);
            }
        }
        if (markLine != null)
        {
            // The final piece spans the full width from x. Its right edge is not adjusted by the
            // shift above.
            int[] endLine = {x, wide + x, markLine[0], markLine[1]};
            result.lines.addElement(endLine);
        }
        return result;
    }

    /**
     * Only the ASCII letters and digits count. Full-width or accented letters do not.
     */
    private static boolean isLatinLetterOrDigit(final char c)
    {
        return (c <= '9' && c >= '0')
            || (c <= 'z' && c >= 'a')
            || (c <= 'Z' && c >= 'A');
    }

    /**
     * Check if a certain character belongs to punctuation class.
     * <p>
     * 1: opening punctuation, which shall not end a line.
     * <br>
     * 2: closing punctuation, or any character above 255 which is not
     * opening punctuation.
     * <br>
     * 3: closing punctuation, which shall not start a line.
     * <br>
     * 4: other symbols.
     */
    private static boolean isPunctuationClass(
        final int qualifier,
        final char ch)
    {

        String cPunct;
        switch (qualifier)
        {
            // characters that shall not start lines.
            case 3:
                cPunct = "?!%)}]-,.:;\uff1f\uff01\uff09\u3011\uff0c\uff0e\u3002\u2019\u201d\uff1a\u3001\uff1b\ufe54\u3009\u300b\uff5d\u300f\u300d";
                return cPunct.indexOf(ch) != -1;

            // characters that shall not end lines.
            case 1:
                cPunct = "({[$\uff08\u3010\u201c\u2018\u300a\u3008\uff5b\u300c\u300e";
                return cPunct.indexOf(ch) != -1;

            // Class 2 is class 3's list plus every character above 255 that is not in class 1's
            // list. It marks points after which a line may break.
            case 2:
                cPunct = "?!%)}]-,.:;\uff1f\uff01\uff09\u3011\uff0c\uff0e\u3002\u2019\u201d\uff1a\u3001\uff1b\ufe54\u3009\u300b\uff5d\u300f\u300d";
                return cPunct.indexOf(ch) != -1
                    || (ch > 255 && "({[$\uff08\u3010\u201c\u2018\u300a\u3008\uff5b\u300c\u300e".indexOf(ch) == -1);
            // slash, @, #, etc
            case 4:
                cPunct = "|/\\@#^&*_=+`~\"'<>,.";
                return cPunct.indexOf(ch) != -1;
            default:
                break;
        }
        return false;

    }


    /**
     * Check if a given string is also latin word.
     * 检测串是否是ANSI字母、数字组成的词
     * 
     * @param word String to check (from after last space to last)
     * @return true if string made up of latin letters and digits only.
     */
    private static boolean isAsciiWord(String word)
    {
        if (word != null)
        {
            for (int i = 0; i < word.length(); i++)
            {
                if (!isLatinLetterOrDigit(word.charAt(i)))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // return index after the run of opening brackets ending at end, -1 if there is none.

    private static int findOpeningBracketBreak(
        final String text,
        final int start,
        final int end)
    {
        int fin;
        // finding first symbol which is not a bracket
        for (fin = end; fin >= start && isPunctuationClass(1, text.charAt(fin)); fin--)
        {
        }
        // no shifting happened
        if (fin == end)
        {
            fin = -1;
        }
        else if (fin < start)
        {
            // brackets reach back to the line start
            fin = start;
        }
        else
        {
            // move break after the last non-bracket character.
            fin = fin + 1;
        }
        return fin;
    }




    /**
     * This returns the index of the first letter or digit in the run that ends at lconst. It
     * returns -1 if text[lconst] is not one, and clamps the result to line.
     */
    private static int findAsciiWordStart(
        final String text,
        final int line,
        final int lconst)
    {

        int begin = lconst;
        // find first non-ascii character backwards.
        for (; begin >= line; begin--)
        {
            char ch = text.charAt(begin);
            if (!isLatinLetterOrDigit(ch))
            {
                break;
            }
        }
        // no shifting happened, indeed not a word.
        if (begin == lconst)
        {
            begin = -1;
        }
        else if (begin < line)
        {
            begin = line;
        }
        else
        {
            // advance one character forward and treat this as the word.
            begin = begin + 1;
        }
        return begin;
    }

}
