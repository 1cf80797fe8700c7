/*
 * Lays out styled text into wrapped lines and draws it in a view that scrolls vertically.
 * updateLayout and setText start an HtmlParseThread on this view. layoutText takes the text and
 * the first SpanStyle of a chain linked by next, and runs layoutLine line by line to fill
 * lineBounds (heights and running bottoms) and lineRuns (positioned runs). Drags, flings and
 * snap-back animations all move scrollOffset through dragScroll, which keeps it in -maxScroll..0
 * apart from damped overscroll, and findLine maps the offset to the visibleStart..visibleEnd lines
 * that paintForeground draws. Image runs are downloaded on first paint and handed back through
 * onStream to a handler on the main looper.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;

import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.config.PalmUtils;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.DecelerateInterpolator2;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.dalretra.android.DownloadActivity;
import com.dalretra.android.StreamCallback;
import com.dalretra.android.TouchState;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * A final component that is also the ScrollAble for its container and the StreamCallback for image
 * downloads.
 */
public final class RichTextView extends UiComponent implements ScrollAble, StreamCallback {
   String text = null;

   private TextMetrics currentFont = null;
   /**
    * Size and style passed to PalmUtils.getFont on the first layout only; changing them later does
    * not rebuild currentFont.
    */
   public int fontStyle = GameConfig.tickCount;
   public int fontSize = GameConfig.loadProgress;
   /**
    * Color for runs whose color is -1, read with getInt at paint time.
    */
   public StringValue defaultColor2 = new StringValue("0");
   /**
    * Set when the first parse thread starts; setText only restarts parsing once this is true.
    */
   private boolean loaded = false;

   /**
    * Text that the start and end values of every painted TextSpan refer to.
    */
   String displayText = null;
   /**
    * Placeholder drawn for an image run until its download arrives; its height is also the minimum
    * height of any row holding an image run.
    */
   private BitmapImage signImage = null;
   /**
    * Number of image downloads paintForeground may still start; each request uses one, and at zero
    * further image runs are not requested.
    */
   int pendingImageLoads = 3;
   public boolean scrollEnabled = true;

   /**
    * One row per line: [0] is the line height, [1] the running bottom (the sum of heights up to
    * and including this line), [2] extra height waiting for onUpdate.
    */
   int[][] lineBounds = null;
   /**
    * First line with a pending change in column 2, or -1 when nothing is pending.
    */
   int dirtyFromLine = -1;
   /**
    * Runs of each line, parallel to lineBounds; layoutText gives every line at least one run.
    */
   TextSpan[][] lineRuns = null;
   /**
    * Last absolute Y read from the running effect, so updateLogic can turn positions into per-tick
    * deltas.
    */
   private int lastDragPos = 0;

   /**
    * True while a snap-back animation runs, which stops updateLogic from starting another.
    */
   private boolean autoScrolling = false;
   /**
    * True between a press and a release; a held finger blocks snap-back.
    */
   private boolean touchHeld = false;
   /**
    * Bound to the main looper, so messages posted from onStream and onError are handled on the
    * main thread.
    */
   private Handler uiHandler = new SpanMeasureHandler(this, Looper.getMainLooper());
   final Html.TagHandler tagHandler = new IgnoreTagHandler(this);
   /**
    * Content offset: 0 shows the top, -maxScroll the bottom; drag overscroll can pass either end
    * until snapBack brings it back.
    */
   private int scrollOffset;
   /**
    * visibleStart and visibleEnd are the first and last lines at least partly in the viewport,
    * recomputed by getText after every scroll change.
    */
   private int visibleEnd;
   private int visibleStart;
   /**
    * Set by findLine when the position lies strictly inside a line other than the last; stays
    * false on exact bottoms, at 0 or below, and at or past the last bottom.
    */
   private boolean outOfRange;
   /**
    * Content height minus inner height, never below 0.
    */
   private int maxScroll;

   public RichTextView(String name) {
      super(name);
   }

   /**
    * Binary search over the running bottoms for the line containing content position scrollPy. On
    * an exact bottom, lookLower picks the following line (used for the top edge) and otherwise the
    * line itself (used for the bottom edge). Example with bottoms 20, 40, 60: 30 gives 1; 40 gives
    * 2 with lookLower and 1 without; 70 gives 2; anything below 20 gives 0.
    */
   private int findLine(int scrollPy, boolean lookLower) {
      int start = 0;
      if(this.lineBounds == null || this.lineBounds.length == 0) {
        return 0;
      } else {
         this.outOfRange = false;
         if(scrollPy >= this.lineBounds[0][1]) {
            if(scrollPy >= this.lineBounds[this.lineBounds.length - 1][1]) {
               return this.lineBounds.length - 1;
            }else{
                // Keeps the bottom of line start at or below scrollPy and the bottom of line end
                // above it.
                int end = this.lineBounds.length - 1;
                do {
                    if(start >= end) {
                       return 0;
                    }
                    int half = start + end >> 1;
                    if(this.lineBounds[half][1] < scrollPy) {
                       start = half;
                    } else {
                       if(this.lineBounds[half][1] <= scrollPy) {
                          if(lookLower) {
                             return half + 1;
                          }
    
                          return half;
                       }
    
                       end = half;
                    }
                 } while(start != end - 1 || this.lineBounds[start][1] == scrollPy);
                 this.outOfRange = true;
                 return end;
            }

         } else if(scrollPy > 0) {
            this.outOfRange = true;
            return 0;
         } else {
            return 0;
         }
      }
   }

   /**
    * Walks left from pos over ASCII letters and digits, no further than wordStart, and returns
    * where that word begins. Returns -1 when the character at pos is not a letter or digit.
    * Example: "ab cd" with wordStart 0 and pos 4 gives 3.
    */
   static private int findWordStart(String text, int wordStart, int pos) {
      int i = pos;
      while(i >= wordStart && isLatinWordChar(text.charAt(i))) {
         --i;
      }

      if(i == pos) {
         return -1;
      } else {
         return i < wordStart?wordStart:i + 1;
      }
   }

   /**
    * Breaks the text into lines and stores the line bounds and runs on the view.
    */
   static void layoutText(RichTextView view, SpanStyle firstSpan, String text) {
      // Usable line width and left edge; layoutLine narrows both further for indented styles.
      int remain = view.width - view.paddingLeft - view.paddingRight;
      int left = view.paddingLeft;
      // One LayoutRow serves every line, so the open-style stack in row.children and the next
      // unopened style in row.lastSpan carry over from line to line.
      LayoutRow row = new LayoutRow(view);
      Vector heights = new Vector<>();
      Vector rows = new Vector<>();
      row.lastSpan = firstSpan;
      if(text != null) {
         int length = text.length();
         int pos = 0;
         while(pos < length) {
            // layoutLine leaves the next line's start in row.index and this line's height in
            // row.width.
            view.layoutLine(row, text, left, remain, pos);
            pos = row.index;
            Vector items = row.items;
            // Ensures every line has at least one run.
            if(items.size() == 0) {
               items.add(new TextSpan(view));
            }

            heights.add(Integer.valueOf(row.width));
            int lineHeight = row.width;
            rows.add(items);
         }
      }

      int[][] bounds;
      if(heights.size() > 0) {
         // Column 2 starts at 0 from the allocation. Example: heights 18 and 24 give rows {18, 18,
         // 0} and {24, 42, 0}.
         int[] dims = {heights.size(), 3};
         bounds = (int[][])Array.newInstance(int.class, dims);
         int total = 0;
         for(int i = 0; i < heights.size(); ++i) {
            bounds[i][0] = (Integer)heights.elementAt(i);
            total = bounds[i][0] + total;
            bounds[i][1] = total;
         }
      } else {
         bounds = null;
      }

      TextSpan[][] runs;
      if(rows.size() > 0) {
         runs = new TextSpan[rows.size()][];
         for(int i = 0; i < rows.size(); ++i) {
            Vector items = (Vector)rows.elementAt(i);
            runs[i] = new TextSpan[items.size()];
            for(int j = 0; j < items.size(); ++j) {
               runs[i][j] = (TextSpan)items.elementAt(j);
            }
         }
      } else {
         runs = null;
      }

      // Both arrays are replaced together, so they always describe the same lines.
      view.lineBounds = bounds;
      view.lineRuns = runs;
      rows.removeAllElements();
      heights.removeAllElements();
   }

   /**
    * Fills row with the runs of one line from character start, given left edge x and free width
    * remain. It walks the characters, opening styles whose start is reached and closing those
    * whose end is reached, and starts a new run at each style change. The line ends at a newline,
    * at backslash followed by n or N, at an image style, or when a character no longer fits; in
    * that last case the rules below pick a break that keeps Latin words whole and keeps opening
    * and closing punctuation with their text.
    */
   private void layoutLine(LayoutRow row, String text, int x, int remain, int start){
    row.index = start;
    row.dirty = false;
    row.items = new Vector<>();
    TextMetrics font = this.currentFont;
    // The innermost style left open by earlier lines sets this line's font and indent.
    SpanStyle lastStyle = row.children.size() > 0?(SpanStyle)row.children.lastElement():null;
    SpanStyle currentStyle = row.lastSpan;
    boolean needTab = false;
    if(lastStyle != null) {
        if(lastStyle.font != null) {
            font = lastStyle.font;
        }

        // indent by the width of two CJK characters per level
        if(lastStyle.underlineFlag > 0) {
            int indent = this.currentFont.stringWidth("一二");
            x = lastStyle.underlineFlag * indent + x;
            remain -= indent * lastStyle.underlineFlag;
            needTab = true;
        }
    }
    // Line height starts at the base font's height and only grows, with taller fonts or the
    // placeholder image.
    row.width = font.getLineHeight();
    // s1 is the first character of the run being built, w1 its width including the current
    // character, lastSpaceIdx the last space seen on this line.
    int lastSpaceIdx = -1;
    int w1 = 0;
    int s1 = start;
    TextMetrics charFont;
    int w;
    int[] range;

    while(true) {
       if(start >= text.length()) {
          charFont = font;
          range = null;
          w = w1;
          break;
       }

       char c = text.charAt(start);
       SpanStyle nextStyle;
       if(currentStyle != null) {
          int jumpOut;
          // Opens every style starting at this character; before the first, the text since s1 is
          // emitted as a run in the old style and x moves past it.
          while(true) {
             if(currentStyle == null || currentStyle.start != start) {
                jumpOut = 0;
                w = w1;
                nextStyle = currentStyle;
                break;
             }

             if(start != s1) {
                TextSpan span = new TextSpan(this, x, x + w1, s1, start - s1, lastStyle == null?-1:lastStyle.linkId, font, lastStyle == null?null:lastStyle.path);
                remain -= w1;
                row.items.add(span);
                w = 0;
                x += w1;
                s1 = start;
             } else {
                w = w1;
             }

             // Pushes the style on the open stack and advances row.lastSpan along the chain.
             row.children.addElement(currentStyle);
             row.lastSpan = row.lastSpan.next;
             nextStyle = row.lastSpan;
             // needTab limits the indent to one step per line, so a nested indented style adds no
             // more.
             if(!needTab && currentStyle.underlineFlag > 0) {
                x += currentStyle.underlineFlag * this.currentFont.stringWidth("一二");
                remain -= this.currentFont.stringWidth("一二") * currentStyle.underlineFlag;
                needTab = true;
             }

             if(nextStyle != null && nextStyle.start == start) {
                w1 = w;
                lastStyle = currentStyle;
                currentStyle = nextStyle;
                continue;
             }

             // A plain style, or an image style on a line with no runs yet, switches the font; the
             // line grows to that font's height only if the character still fits.
             if(currentStyle.tagName == null || row.items.size() <= 0) {
                TextMetrics styleFont = currentStyle.font == null?font:currentStyle.font;
                if(c != 10) {
                   if(styleFont.charWidth(c) <= remain) {
                      row.width = Math.max(row.width, styleFont.getLineHeight());
                   }
                } else {
                   styleFont = font;
                }

                font = styleFont;
                w1 = w;
                lastStyle = currentStyle;
                currentStyle = nextStyle;
                continue;
             }

             // An image style reached after other runs ends the line, with row.index at the
             // style's end and dirty set as for a newline.
             row.index = currentStyle.end;
             row.dirty = true;
             jumpOut = 1;
             lastStyle = currentStyle;
             break;
          }

          if(jumpOut != 0) {
             charFont = font;
             range = null;
             break;
          }
       } else {
          nextStyle = currentStyle;
          w = w1;
       }

       // Closes each style ending here, innermost first, popping them off the open stack.
       if(lastStyle != null && lastStyle.end == start) {
          boolean hitImage = false;
          boolean needTag = true;
          while(needTag) {
             row.children.remove(lastStyle);
             // An image style becomes a zero-length run whose tag holds the image source and ends
             // the line after it; a newline right after it is consumed with it.
             if(lastStyle.tagName != null) {
                TextSpan divider = new TextSpan(this, x, x + w, s1, 0, -1, null, null);
                divider.tag = lastStyle.tagName;
                row.index = lastStyle.end;
                row.items.add(divider);
                s1 = lastStyle.end;
                if(c == 10) {
                   row.index = lastStyle.end + 1;
                }
                if(this.signImage != null) {
                   row.width = Math.max(row.width, this.signImage.getHeight());
                }
                hitImage = true;
             } else if(start != s1) {
                TextSpan span = new TextSpan(this, x, x + w, s1, start - s1, lastStyle.linkId, font, lastStyle.path);
                row.items.add(span);
                remain -= w;
                x += w;
                w = 0;
                s1 = start;
             }

             if(row.children.size() > 0) {
                lastStyle = (SpanStyle)row.children.lastElement();
                if(lastStyle.end <= start) {
                   continue;
                }
             } else {
                lastStyle = null;
             }

             needTag = false;
          }

          if(hitImage) {
             charFont = font;
             range = null;
             break;
          }

          // The current character takes the font of the innermost open style, or the view font if
          // none.
          if(lastStyle != null && lastStyle.font != null) {
             charFont = lastStyle.font;
          } else {
             charFont = this.currentFont;
          }

          if(charFont != null && c != 10) {
             if(charFont.charWidth(c) <= remain) {
                row.width = Math.max(row.width, charFont.getLineHeight());
             }
          } else {
             charFont = font;
          }
       } else {
          charFont = font;
       }

       // A newline ends the line without being drawn; the next line starts after it.
       if(c == 10) {
          range = new int[]{s1, start - s1};
          row.index = start + 1;
          row.dirty = true;
          break;
       }

       // Backslash followed by n or N also breaks the line, and both characters are skipped.
       if(c == 92 && start < text.length() - 1 && (text.charAt(start + 1) == 110 || text.charAt(start + 1) == 78)) {
          range = new int[]{s1, start - s1};
          row.index = start + 2;
          row.dirty = true;
          break;
       }

       if(c == 32) {
          lastSpaceIdx = start;
       }

       // Advances while the character fits; otherwise w falls back to the width without it and a
       // break is chosen.
       w1 = w + charFont.charWidth(c);
       if(w1 <= remain) {
          ++start;
          font = charFont;
          currentStyle = nextStyle;
          continue;
       }

       w = w1 - charFont.charWidth(c);
       // If not even one character fits, an empty range is emitted and the next line starts at the
       // same character. On a line with no runs yet the next line has no more room, so the
       // character is laid out there anyway.
       if(start == s1) {
          range = new int[]{s1, row.items.size() > 0 ? 0 : 1};
          row.index = start + range[1];
          w += range[1] * charFont.charWidth(c);
       } else if(c == 32) {
          range = new int[]{s1, start - s1};
          row.index = start + 1;
       } else if(lastSpaceIdx + 1 == start) {
          range = new int[]{s1, lastSpaceIdx - s1};
          row.index = start;
          w -= charFont.charWidth(' ');
       } else if(isWordOnly(lastSpaceIdx >= 0?text.substring(lastSpaceIdx + 1, start):text.substring(s1, start))) { // 回溯、纯字母单词，除非自身就是行标点（（【《，否则保留
          if(isPunctuation(1, c)) {
             range = new int[]{s1, start - s1};
             row.index = start;
          } else if(lastSpaceIdx >= 0) {
             range = new int[]{s1, lastSpaceIdx - s1};
             row.index = lastSpaceIdx + 1;
             w -= charFont.stringWidth(text, lastSpaceIdx, start - lastSpaceIdx);
          } else {
             range = new int[]{s1, start - s1};
             row.index = start;
          }
       } else {
          char prev = text.charAt(start - 1);
          // An opening mark may not end a line, so the break goes before it.
          if(isPunctuation(1, c)) {
             range = new int[]{s1, start - s1};
             row.index = start;
          } else {
             // A closing mark may not start a line: walk back to carry the preceding CJK character
             // or Latin word down with it. Example: in "中文，" overflowing at the comma, the break
             // goes before 文, so 文， start the next line.
             if(isPunctuation(3, c) && !isLatinWordChar(prev) && !isPunctuation(1, prev)) {
                int p;
                for(p = start - 1; p >= s1; --p) { // 回溯：中文单词、中英混合
                   char back = text.charAt(p);
                   if(isLatinWordChar(back)) {
                      p = findWordStart(text, s1, p); // 找到单词开头，从单词开头换行
                   } else {
                      if(back == 32 || isPunctuation(1, back) || back > 255 && !isPunctuation(3, back)) {
                         break;
                      }

                      if(isPunctuation(2, back) && isLatinWordChar(text.charAt(p + 1))) {
                         ++p;
                         break;
                      }
                   }
                }

                // Backtracking reached the run start, so the break stays before the punctuation.
                if(p <= s1) {
                   range = new int[]{s1, start - s1};
                   row.index = start;
                   break;
                }

                range = new int[]{s1, p - s1};
                row.index = p;
                w -= charFont.stringWidth(text, p, start - p);
                // A break on the recorded space skips that space instead of starting the next line
                // with it.
                if(lastSpaceIdx == p) {
                   ++row.index;
                   w -= charFont.charWidth(' ');
                }
                break;
             }

             // Overflow inside a Latin word: break before an opening mark in front of the word, at
             // the word's start, or after the last space. Example: "see (abc" overflowing at c
             // breaks before the bracket.
             if(isLatinWordChar(prev)) {
                int point = findWordStart(text, s1, start - 1);
                if(point != s1 + 1 && isPunctuation(1, text.charAt(point - 1))) {
                   range = new int[]{s1, point - 1 - s1};
                   row.index = point - 1;
                   w -= charFont.stringWidth(text, point - 1, start - (point - 1));
                } else if(isPunctuation(2, text.charAt(point - 1))) {
                   range = new int[]{s1, point - s1};
                   row.index = point;
                   w -= charFont.stringWidth(text, point, start - point);
                } else if(lastSpaceIdx >= 0 && lastSpaceIdx != s1) {
                   range = new int[]{s1, lastSpaceIdx - s1};
                   row.index = lastSpaceIdx + 1;
                   w -= charFont.stringWidth(text, lastSpaceIdx, start - lastSpaceIdx);
                } else {
                   range = new int[]{s1, point - s1};
                   row.index = point;
                   w -= charFont.stringWidth(text, point, start - point);
                }
             } else if(prev > 255 && !isPunctuation(1, prev)) {
                range = new int[]{s1, start - s1};
                row.index = start;
             } else if(isPunctuation(1, prev)) {
                int point = findBreakPoint(text, s1, start - 1);
                if(point == s1) {
                   range = new int[]{s1, start - 1 - s1};
                   row.index = start - 1;
                   w -= charFont.stringWidth(text, start - 1, 1);
                } else {
                   if(isLatinWordChar(text.charAt(point - 1))) {
                      int wordStart = findWordStart(text, s1, point - 1);
                      if(wordStart > s1) {
                         range = new int[]{s1, wordStart - s1};
                         row.index = wordStart;
                         w -= charFont.stringWidth(text, wordStart, start - wordStart);
                         break;
                      }
                   }

                   range = new int[]{s1, point - s1};
                   row.index = point;
                   w -= charFont.stringWidth(text, point, start - point);
                }
             } else {
                range = new int[]{s1, start - s1};
                row.index = start;
             }
          }
       }
       break;
    }

    // At the end of the text, the innermost open style closes as the last run, or the pending
    // range becomes the tail.
    if(start == text.length()) {
       if(lastStyle != null) {
          row.children.remove(lastStyle);
          TextSpan o2;
          if(lastStyle.tagName != null) {
             o2 = new TextSpan(this, x, x + w, s1, 0, -1, null, null);
             o2.tag = lastStyle.tagName;
             if(this.signImage != null) {
                row.width = Math.max(row.width, this.signImage.getHeight());
             }
          } else {
             o2 = new TextSpan(this, x, x + w, s1, start - s1, lastStyle.linkId, charFont, lastStyle.path);
          }

          row.items.add(o2);
       } else {
          range = range == null?new int[]{s1, start - s1}:range;
       }

       row.index = start;
    }

    if(row.items.size() != 0) {
       // Adds the leftover width, remain - w, to the top of each run on the line.
       for(int i = 0; i < row.items.size(); ++i) {
          ((TextSpan)row.items.elementAt(i)).top += remain - w;
       }
    }

    // The final range becomes a run filling the rest of the width; it is skipped when empty and
    // the line already has runs.
    if(range != null && (row.items.size() == 0 || range[1] != 0)) {
       TextSpan tail = new TextSpan(this, x, x + remain, range[0], range[1], lastStyle == null?-1:lastStyle.linkId, charFont, lastStyle == null?null:lastStyle.path);
       row.items.addElement(tail);
    }

 }

   /**
    * Copies one android.text span into SpanStyle. StyleSpan maps bold to 1, italic to 2 and
    * bold-italic to 3, and underline ORs in 4. A flags value of -1 means unset, so the first
    * flag replaces it instead of being combined with it. A foreground color is stored in linkId,
    * which draw later uses as the paint color.
    */
   static void applySpan(Object span, SpanStyle style) {
      if(span instanceof URLSpan) {
         style.path = ((URLSpan)span).getURL();
      } else if(span instanceof RelativeSizeSpan) {
         style.scale = ((RelativeSizeSpan)span).getSizeChange();
      } else if(span instanceof StyleSpan) {
         int flags;
         switch(((StyleSpan)span).getStyle()) {
         case 1:
            flags = 1;
            break;
         case 2:
            flags = 2;
            break;
         case 3:
            flags = 3;
            break;
         default:
            flags = 0;
            break;
         }

         if(style.flags != -1) {
            style.flags |= flags;
         } else {
            style.flags = flags;
         }
      } else if(span instanceof UnderlineSpan) {
         if(style.flags != -1) {
            style.flags |= 4;
         } else {
            style.flags = 4;
         }
      } else if(span instanceof ForegroundColorSpan) {
         style.linkId = ((ForegroundColorSpan)span).getForegroundColor();
      } else if(span instanceof QuoteSpan) {
         SpanStyle.applyQuote(style);
      } else if(span instanceof TypefaceSpan) {
         style.fontFamily = ((TypefaceSpan)span).getFamily();
      } else if(span instanceof ImageSpan) {
         // tagName makes layoutLine emit an image run, which paintForeground later downloads.
         style.tagName = ((ImageSpan)span).getSource();
      }
   }

   /**
    * True only for ASCII digits and letters; CJK and all other characters are false.
    */
   private static boolean isLatinWordChar(char ch) {
      return ch <= 57 && ch >= 48 || ch <= 122 && ch >= 97 || ch <= 90 && ch >= 65;
   }

   /**
    * Line-breaking classes: 1 is opening brackets, quotes and the dollar sign; 3 is closing and
    * trailing punctuation; 2 is class 3 plus any character above 255 that is not an opener; 4 is a
    * set of ASCII symbols; other types give false.
    */
   private static boolean isPunctuation(int type, char ch) {
      switch(type) {
      case 1:
         return "({[$（【“‘《〈｛「『".indexOf(ch) != -1;
      case 2:
         return "?!%)}]-,.:;？！）】，．。’”：、；﹔〉》｝』」".indexOf(ch) != -1 || ch > 255 && "({[$（【“‘《〈｛「『".indexOf(ch) == -1;
      case 3:
         return "?!%)}]-,.:;？！）】，．。’”：、；﹔〉》｝』」".indexOf(ch) != -1;
      case 4:
            return "|/\\@#^&*_=+`~\"'<>,.".indexOf(ch) != -1;
      default:
         return false;
      }
   }

   /**
    * Content positions at the viewport's top and bottom are -scrollOffset and that plus the inner
    * height.
    */
   private void getText() {
      this.visibleStart = this.findLine(-this.scrollOffset, true);
      this.visibleEnd = this.findLine(this.height - this.paddingTop - this.paddingBottom + -this.scrollOffset, false);
   }

   /**
    * Example: content ending at 500 with an inner height of 300 gives maxScroll 200; shorter
    * content gives 0.
    */
   final void updateScrollRange() {
      if(this.lineBounds != null) {
         this.maxScroll = Math.max(this.lineBounds[this.lineBounds.length - 1][1] - (this.height - this.paddingTop - this.paddingBottom), 0);
         this.getText();
         GameMidlet.getMainCanvas().requestRepaint();
      }
   }

   /**
    * Example: with maxScroll 200, offset -230 animates by 30 and offset 25 by -25.
    */
   private void snapBack() {
      if(this.scrollOffset < -this.maxScroll) {
         this.animateScrollBack(-this.scrollOffset - this.maxScroll);
      } else if(this.scrollOffset > 0) {
         this.animateScrollBack(-this.scrollOffset);
      }
   }

   /**
    * Like findWordStart but over opening marks: returns where the run of openers ending at end
    * begins, clamped to start, or -1 if the character at end is not an opener.
    */
   private static int findBreakPoint(String s, int start, int end) {
      int i;
      for(i = end; i >= start && isPunctuation(1, s.charAt(i)); --i) {
         ;
      }

      if(i == end) {
         return -1;
      } else {
    	 return i < start?start:i + 1;
      }
   }
   /**
    * An empty string gives true because no character fails; null gives false.
    */
   private static boolean isWordOnly(String str) {
      if(str != null) {
         for(int i = 0; i < str.length(); ++i) {
            if(!isLatinWordChar(str.charAt(i))) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A downward move stops at 0 and an upward one at -maxScroll.
    */
   private void scrollBy(int byY) {
      int _sy = this.scrollOffset + byY;
      if(byY > 0) {
         if(_sy > 0) {
            byY = -this.scrollOffset;
         }
      } else if(_sy < -this.maxScroll) {
         byY = -this.scrollOffset - this.maxScroll;
      }

      if(byY != 0) {
         this.scrollOffset += byY;
         this.getText();
      }
   }

   /**
    * Applies a drag or animation delta. While the view owns the gesture, crossing an end either
    * pins the offset there and returns false when findPopupAt(0, byY) returns something, or damps
    * the overscroll to a third. Without ownership the delta is applied unchanged.
    */
   private boolean dragScroll(int byY) {
      int _sy = this.scrollOffset + byY;
      if(this.rootEventSink) {
         boolean _dest = false;
         if(byY > 0? _sy >= 0 : byY < 0 && _sy <= - this.maxScroll) {
            _dest = true;
         }

         if(_dest) {
            if(findPopupAt(0, byY) != null) {
               if(_sy >= 0) {
                  byY = -this.scrollOffset;
               } else {
                  byY = -this.scrollOffset - this.maxScroll;
               }

               this.scrollOffset += byY;
               return false;
            }
            _dest = true;
         }
         // Example: offset -10 and byY 40 give _sy 30; the move becomes 10 to reach 0 plus 30 / 3,
         // ending at 10. Already past the end, the move is just divided by 3.
         if(_dest) {
            if(byY > 0) {
               if(this.scrollOffset < 0) {
                  byY = -this.scrollOffset + _sy / 3;
               } else {
                  byY /= 3;
               }
            } else if(this.scrollOffset > -this.maxScroll) {
               byY = -this.scrollOffset - this.maxScroll + (_sy + this.maxScroll) / 3;
            } else {
               byY /= 3;
            }
         }
      }

      if(byY != 0) {
         this.scrollOffset += byY;
         this.getText();
      }

      return true;
   }

   /**
    * Sets a 500 ms decelerating translation from 0 to dy as the cancel effect, which updateLogic
    * applies tick by tick.
    */
   private void animateScrollBack(int dy) {
      // Clearing resets lastDragPos so deltas start from 0; autoScrolling is set afterwards
      // because clearing resets it.
      this.clearCancelEffect();
      TranslateAnimation2 animation = new TranslateAnimation2(0.0F, 0.0F, 0.0F, dy);
      animation.setInterpolator(new DecelerateInterpolator2(1.5F));
      animation.setDuration(500L);
      this.setCancelEffect(animation);
      this.autoScrolling = true;
      this.logger.debug("prepare to scroll back ,with distance: " + dy);
   }

   /**
    * Also resets autoScrolling and lastDragPos so the next effect starts fresh.
    */
   @Override
   protected final void clearCancelEffect() {
      super.clearCancelEffect();
      this.autoScrolling = false;
      this.lastDragPos = 0;
   }

   /**
    * Each tick converts the effect's absolute Y into a delta against lastDragPos and scrolls by it
    * with dragScroll. Example: positions 12 then 30 scroll by 12 then 18.
    */
   @Override
   protected final void updateLogic() {
      if(this.cancelEffect != null) {
         // The effect is sized on its first tick.
         if(!this.cancelEffect.isInitialized()) {
            this.cancelEffect.initialize(this.width, this.height, 0, 0);
         }

         if(this.motion == null) {
            this.motion = new Transformation2();
         }

         boolean _dest = !this.cancelEffect.getTransformation(this.motion);
         if((this.motion.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION) {
            int _py = (int)this.motion.getPositionY();
            int _sy = _py - this.lastDragPos;
            this.lastDragPos = _py;
            this.dragScroll(_sy);
         }

         // Clears the effect once getTransformation reports it finished.
         if(_dest) {
            this.clearCancelEffect();
         }

         markRepaintNeeded();
      }

      // With no effect, gesture, snap-back or held finger, an overscrolled offset is animated
      // back.
      if(this.cancelEffect == null && !this.rootEventSink && !this.autoScrolling && !this.touchHeld) {
         this.snapBack();
      }

   }

   /**
    * Uses the image only if the same TextSpan still sits at line job.start, index job.end, so
    * results for runs replaced by a newer layout are dropped. The decoded image goes to the
    * handler with the line index as the message code.
    */
   @Override
   public final void onStream(InputStream in, Object tag) {
      SpanJob job = (SpanJob)tag;
      if(this.lineRuns != null && this.lineRuns.length > job.start && this.lineRuns[job.start].length > job.end && this.lineRuns[job.start][job.end] == job.span) {
         job.layout = new BitmapImage(in);
         this.uiHandler.sendMessage(this.uiHandler.obtainMessage(job.start, job));
      }
   }

   /**
    * f keeps laidOut from before the superclass call, so the placeholder, font and single parse
    * start happen only on the first layout.
    */
   @Override
   public final void updateLayout(boolean changed) {
      boolean f = this.laidOut;
      super.updateLayout(changed);
      if(!f) {
         if(this.signImage == null) {
            this.signImage = PalmUtils.loadImage("picsign.png");
         }

         this.currentFont = PalmUtils.getFont(this.fontSize, this.fontStyle);
         if(!this.loaded) {
            this.loaded = true;
            (new HtmlParseThread(this)).start();
         }
      }

   }

   /**
    * Handles events whose superclass result is not 1 or 3. Type 29, when mostly vertical or
    * already owned, scrolls by deltaY; 30 flings; 50 stops animations and marks the finger down;
    * 51 marks it up and snaps back. Returns 1 after scrolling or flinging and 2 otherwise,
    * dropping ownership when dragScroll gives up.
    */
   @Override
   protected final byte dispatchPointer(byte type, TouchState ev) {
      byte result = super.dispatchPointer(type, ev);
      if(result != 1 && result != 3) {
         switch(type) {
         case 29:
            if(this.scrollEnabled && (this.rootEventSink || Math.abs(ev.deltaY) > Math.abs(ev.deltaX))) {
               this.rootEventSink = true;
               if(!this.dragScroll(ev.deltaY)) {
                  this.rootEventSink = false;
                  return 2;
               }

               return 1;
            }
            break;
         case 30:
            if(this.scrollEnabled && (Math.abs(ev.velocityY) > Math.abs(ev.velocityX) || this.rootEventSink)) {
               int _dx = ev.velocityX;
               int _dy = ev.velocityY;
               this.clearCancelEffect();
               // Flings only with room in that direction: positive velocity needs offset below 0,
               // negative needs offset above -maxScroll; the last argument is the distance left to
               // that end.
               if((this.scrollOffset < 0 || _dy <= 0) && (this.scrollOffset > -this.maxScroll || _dy >= 0)) {
                  FlingAnimation animation = new FlingAnimation(0, _dy, 0, _dy > 0?-this.scrollOffset:this.maxScroll + this.scrollOffset);
                  this.setCancelEffect(animation);
                  this.logger.debug("prepareAutoScroll -->" + "speedy:" + _dy);
               }

               return 1;
            }
            // otherwise falls through to the release handling
         case 51:
            this.touchHeld = false;
            if(this.cancelEffect == null) {
               this.snapBack();
            }
            break;
         case 50:
            this.touchHeld = true;
            this.clearCancelEffect();
            break;
         default:
            break;
         }

         return 2;
      } else {
         return result;
      }
   }

   /**
    * Draws lines visibleStart to visibleEnd, each at its top (running bottom minus height) shifted
    * by the offset.
    */
   @Override
   public final void paintForeground(Graphics g) {
      if(this.lineRuns != null) {
         g.setClip(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2], this.visibleBounds[3]);
         int _sy = this.y + this.paddingTop + this.scrollOffset;

         for(int r = this.visibleStart; r <= this.visibleEnd; ++r) {
            for(int j = 0; j < this.lineRuns[r].length; ++j) {
               TextSpan span = this.lineRuns[r][j];
               // A String tag is an unrequested image source; swapping in the placeholder stops
               // later paints from requesting it again, and with the budget used up such tags stay
               // unrequested.
               if(span.tag != null) {
                  if(span.tag instanceof String) {
                     if(this.pendingImageLoads > 0) {
                        DownloadActivity.startDownload((String)span.tag, this, new SpanJob(this, span, r, j));
                        span.tag = this.signImage;
                        --this.pendingImageLoads;
                     }
                  } else if(span.tag instanceof BitmapImage) {
                     g.drawImage((BitmapImage)span.tag, this.x + span.left, _sy + this.lineBounds[r][1] - this.lineBounds[r][0], 20);
                  }
               } else {
                  // A color of -1 uses defaultColor2, and a run without a font uses the view font.
                  g.setColor(span.style == -1?this.defaultColor2.getInt():span.style);
                  g.setFont(span.font == null?this.currentFont:span.font);
                  g.drawText(this.displayText, span.start, span.end, this.x + span.left, _sy + this.lineBounds[r][1] - this.lineBounds[r][0], 20);
               }
            }
         }
      }

   }

   /**
    * Posts the line index with a null object instead of the job.
    */
   @Override
   public final void onError(Object tag) {
      this.uiHandler.sendMessage(this.uiHandler.obtainMessage(((SpanJob)tag).start, null));
   }

   /**
    * Before the first layout only stores the text for updateLayout's parse. Afterwards a non-null
    * text drops the lines and pending height changes and starts a new parse.
    */
   public final void setText(String chs) {
      this.text = chs;
      if(this.loaded && chs != null) {
         this.lineRuns = null;
         this.lineBounds = null;
         this.dirtyFromLine = -1;
         this.displayText = null;
         (new HtmlParseThread(this)).start();
      }
   }

   /**
    * Positive distance from the top, 0 to maxScroll.
    */
   @Override
   public final int getPosition(int axis) {
      return -this.scrollOffset;
   }

   @Override
   public final int getRange(int axis) {
      return this.maxScroll;
   }

   @Override
   public final int getViewLength(int axis) {
      return this.height - this.paddingTop - this.paddingBottom;
   }

   @Override
   public final void onUpdate() {
      if(this.dirtyFromLine >= 0) {
         int i = this.dirtyFromLine;
         int runningHeight = 0;

         for(; i < this.lineBounds.length; ++i) {
            if(this.lineBounds[i][2] != 0) {
               runningHeight += this.lineBounds[i][2];
               this.lineBounds[i][0] += this.lineBounds[i][2];
               this.lineBounds[i][2] = 0;
            }

            if(runningHeight != 0) {
               this.lineBounds[i][1] += runningHeight;
            }
         }

         this.dirtyFromLine = -1;
         this.updateScrollRange();
      }

   }

   /**
    * Moves down by one viewport height, stopped at -maxScroll.
    */
   @Override
   public final void scrollToEnd(int axis) {
      this.scrollBy(-this.getViewLength(0));
   }

   /**
    * True only for a mostly vertical move with room left: negative byY needs offset above
    * -maxScroll, positive byY needs offset below 0.
    */
   @Override
   public final boolean canScrollBy(int byX, int byY) {
      return this.maxScroll > 0 && Math.abs(byY) > Math.abs(byX) && (byY < 0 && this.scrollOffset > -this.maxScroll || byY > 0 && this.scrollOffset < 0);
   }

   /**
    * Moves up by one viewport height, stopped at 0.
    */
   @Override
   public final void scrollToStart(int axis) {
      this.scrollBy(this.getViewLength(0));
   }

   /**
    * byX is ignored; only byY is applied, clamped.
    */
   @Override
   public final void scrollBy(int byX, int byY) {
      this.scrollBy(byY);
   }

}
