/*
 * Carries a loaded bitmap and its TextSpan to SpanMeasureHandler, which reads start as a
 * lineBounds row index.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;

final class SpanJob
{
  BitmapImage layout;
  final RichTextView owner;
  TextSpan span;
  int start;
  int end;
  
  public SpanJob(RichTextView richTextView, TextSpan span, int start, int end)
  {
    this.owner = richTextView;
    this.span = span;
    this.start = start;
    this.end = end;
  }
}
