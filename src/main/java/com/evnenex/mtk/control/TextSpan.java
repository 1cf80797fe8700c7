/*
 * Holds one positioned piece of laid-out text: its left and top, start and end offsets, style code
 * (-1 by default), font metrics, and a tag that SpanMeasureHandler replaces with a loaded image.
 */
package com.evnenex.mtk.control;

import app.device.TextMetrics;

final class TextSpan
{
  Object tag;
  final RichTextView owner;
  int style = -1;
  int left;
  int top;
  int start;
  int end;
  TextMetrics font;
  private String fontFamily;
  
  TextSpan(RichTextView richTextView)
  {
    this.owner = richTextView;
  }
  
  TextSpan(RichTextView richTextView, int left, int top, int start, int end, int style, TextMetrics font, String fontFamily)
  {
    this.owner = richTextView;
    this.left = left;
    this.top = top;
    this.start = start;
    this.end = end;
    this.style = style;
    this.font = font;
    this.fontFamily = fontFamily;
  }
}
