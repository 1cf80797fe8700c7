package com.evnenex.config;

import java.util.Vector;

/**
 * Line breaking result.
 */
public final class LineBreakResult
{
    /**
     * Each entry is a line piece: left and right x, start index and character count in the text.
     */
    public Vector lines;//< Vector of int[4]{left, right, start, length}
    /**
     * Entries are {unused, left, right, value}.
     */
    public Vector spans;//< Vector of int[4];
    public int nextStart;//< Start of the next line.
    public int usedWidth;
    public boolean endsWithNewline;

    public LineBreakResult()
    {
        nextStart = -1;
        lines = null;
        endsWithNewline = false;
        spans = null;
    }
}
