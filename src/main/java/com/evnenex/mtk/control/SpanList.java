/*
 * Singly linked list of SpanStyle nodes joined through next, with a cursor for one forward walk.
 */
package com.evnenex.mtk.control;

final class SpanList
{
  private SpanStyle head;
  private SpanStyle cursor;
  final RichTextView owner;
  
  SpanList(RichTextView richTextView)
  {
    this.owner = richTextView;
  }
  
  public final SpanStyle getHead()
  {
    return this.head;
  }
  
  // Keeps the list ordered by start, wider spans first for equal starts.
  public final void insert(SpanStyle style)
  {
    if (this.head != null)
    {
      SpanStyle previous = this.head;
      SpanStyle current = previous;
      while (current != null)
      {
        if (current.start < style.start)
        {
          previous = current;
          current = current.next;
          continue;
        }
        // At the same start it walks past entries at least as wide, so equal ranges go after
        // existing ones; e.g. list 0-10, 0-5 and new 0-7 lands between them.
        if ((current.start != style.start) || (current.end < style.end)) {
          break;
        }
        previous = current;
        current = current.next;
      }
      if (current == this.head)
      {
        style.next = current;
        this.head = style;
        return;
      }
      previous.next = style;
      style.next = current;
      return;
    }
    this.head = style;
  }
  
  public final SpanStyle next()
  {
    // The first call returns head; past the last node it returns null and clears the cursor, so
    // the next call starts at head again.
    if (this.cursor != null) {
      this.cursor = this.cursor.next;
    } else {
      this.cursor = this.head;
    }
    return this.cursor;
  }
}
