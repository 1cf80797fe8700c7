/*
 * Holds one RichTextView layout row: width, index (-1 until set), items, children, dirty flag and
 * last span.
 */
package com.evnenex.mtk.control;

import java.util.Vector;

final class LayoutRow
{
  public int width;
  final RichTextView owner;
  public int index = -1;
  public Vector items = null;
  public boolean dirty = false;
  Vector children = new Vector();
  SpanStyle lastSpan = null;
  
  LayoutRow(RichTextView richTextView)
  {
    this.owner = richTextView;
  }
}
