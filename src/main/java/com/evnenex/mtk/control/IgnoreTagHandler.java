/*
 * Tag handler that ignores every tag Html.fromHtml passes it, so those tags add no spans and only
 * their text remains.
 */
package com.evnenex.mtk.control;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

final class IgnoreTagHandler
  implements Html.TagHandler
{
  final RichTextView owner;
  
  IgnoreTagHandler(RichTextView richTextView)
  {
    this.owner = richTextView;
  }
  
  @Override
  public final void handleTag(boolean opening, String tag, Editable output, XMLReader reader) {}
}
