package com.evnenex.mtk.control;

import android.graphics.Typeface;

import app.device.TextMetrics;

final class SpanStyle
{
  TextMetrics font;
  SpanStyle next;
  int start;
  int end;
  String path;
  String tagName;
  int underlineFlag;
  String fontFamily;
  final RichTextView owner;
  int linkId = -1;
  float scale = 1.0F;
  int flags = -1;
  
  SpanStyle(RichTextView richTextView)
  {
    this.owner = richTextView;
  }
  
  // Returns null when the style keeps the default font.
  public final TextMetrics buildFont()
  {
    TextMetrics metrics = null;
    if ((this.scale != 1.0F) || (this.flags != -1) || (this.fontFamily != null))
    {
      // Size is the owner's base size, scaled when scale is not 1.
      metrics = TextMetrics.create(0, this.flags == -1 ? 0 : this.flags, (int)(this.scale == 1.0 ? this.owner.fontStyle : this.owner.fontStyle * this.scale));
      if (this.fontFamily != null)
      {
        Typeface typeface = metrics.paint.getTypeface();
        int style;
        if (typeface == null) {
          style = 0;
        } else {
          style = typeface.getStyle();
        }
        Typeface familyTypeface = Typeface.create(this.fontFamily, style);
        // Styles the family typeface lacks are faked on the paint.
        int missing = style & ~familyTypeface.getStyle();
        if ((missing & 0x1) != 0) {
          metrics.paint.setFakeBoldText(true);
        }
        if ((missing & 0x2) != 0) {
          metrics.paint.setTextSkewX(-0.25F);
        }
        metrics.paint.setTypeface(familyTypeface);
      }
    }
    return metrics;
  }
  
  // A quote span indents its text one level deeper; nested quotes add up.
  static void applyQuote(SpanStyle style)
  {
    style.underlineFlag += 1;
  }
}
