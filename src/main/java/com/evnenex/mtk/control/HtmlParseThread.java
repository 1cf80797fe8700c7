/*
 * Turns the owner's HTML text into plain display text plus a chain of resolved styles, then passes
 * both to the owner's layout. Html.fromHtml parses with the owner's tag handler, spans sharing one
 * range are folded into one SpanStyle, and SpanList orders those styles by start. A second pass
 * walks that order with a list of still-open enclosing styles, so each style inherits their
 * settings before its font is built. A null text does nothing, and any exception is printed and
 * skips layout.
 */
package com.evnenex.mtk.control;

import android.text.Html;
import android.text.Spanned;

import java.util.Vector;

final class HtmlParseThread
  extends Thread
{
  final RichTextView owner;
  
  HtmlParseThread(RichTextView richTextView)
  {
    super();
    this.owner = richTextView;
  }
  
  @Override
  public final void run()
  {
    try
    {
      if (this.owner.text != null)
      {
        Spanned spanned = Html.fromHtml(this.owner.text, null, this.owner.tagHandler);
        // Asking for spans of type Object returns every span, whatever its class.
        Class<?> spanType = Class.forName("java.lang.Object");
        Object[] spans = spanned.getSpans(0, spanned.length(), spanType);
        // The markup-free text; span offsets index into it.
        this.owner.displayText = spanned.subSequence(0, spanned.length()).toString();
        SpanList spanList = new SpanList(this.owner);
        // Spans covering the same range are merged into one style.
        for (int i = 0; i < spans.length; i++)
        {
          int spanStart = spanned.getSpanStart(spans[i]);
          int spanEnd = spanned.getSpanEnd(spans[i]);
          SpanStyle style = new SpanStyle(this.owner);
          RichTextView.applySpan(spans[i], style);
          for (int j = i + 1; j < spans.length; j++)
          {
            int otherStart = spanned.getSpanStart(spans[j]);
            int otherEnd = spanned.getSpanEnd(spans[j]);
            if ((otherStart != spanStart) || (otherEnd != spanEnd))
            {
              // Setting i to j - 1 lets the outer i++ resume at the first span with a different
              // range; when the inner loop runs out, i already points at the last merged span.
              i = j - 1;
              break;
            }
            RichTextView.applySpan(spans[j], style);
            i = j;
          }
          style.start = spanStart;
          style.end = spanEnd;
          spanList.insert(style);
        }
        // Styles still open at a span's start pass their attributes on to it.
        Vector openStyles = new Vector<>();
        while (true)
        {
          SpanStyle style = spanList.next();
          if (style == null) {
            break;
          }
          if (openStyles.size() > 0)
          {
            // Only the first still-open style found from the end adds its underlineFlag; that
            // style already holds its own enclosing count, so nesting adds up, e.g. 1 outside plus
            // 1 inside gives 2.
            int inherited = 0;
            for (int i = openStyles.size() - 1; i >= 0; i--)
            {
              SpanStyle outer = (SpanStyle)openStyles.elementAt(i);
              // A style ending at or before this start no longer encloses it and is dropped; later
              // styles start no earlier.
              if (outer.end <= style.start)
              {
                openStyles.remove(i);
              }
              else
              {
                if (inherited == 0)
                {
                  style.underlineFlag += outer.underlineFlag;
                  inherited = 1;
                }
                // Values still at their defaults (-1, null, 1.0) take the first set value met
                // scanning outward; values already set are kept.
                style.linkId = style.linkId != -1 ? style.linkId : outer.linkId;
                style.fontFamily = style.fontFamily != null ? style.fontFamily : outer.fontFamily;
                style.scale = style.scale != 1.0 ? style.scale : outer.scale;
                int flags;
                // Flags are ORed across every open style, e.g. outer 1 and own 2 give 3; -1 means
                // unset.
                if (style.flags != -1)
                {
                  if (outer.flags != -1) {
                    flags = outer.flags | style.flags;
                  } else {
                    flags = style.flags;
                  }
                }
                else
                {
                  flags = outer.flags;
                }
                style.flags = flags;
              }
            }
          }
          style.font = style.buildFont();
          if (openStyles.size() > 0)
          {
            int i;
            // Inserts after the last open style whose start is not greater, keeping openStyles
            // sorted by start.
            for (i = openStyles.size() - 1; i >= 0; i--)
            {
              if (((SpanStyle)openStyles.elementAt(i)).start <= style.start)
              {
                openStyles.add(i + 1, style);
                break;
              }
            }
            if (i == -1) {
              openStyles.add(0, style);
            }
            continue;
          }
          openStyles.add(style);
        }
        openStyles.removeAllElements();
        RichTextView.layoutText(this.owner, spanList.getHead(), this.owner.displayText);
        this.owner.updateScrollRange();
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
