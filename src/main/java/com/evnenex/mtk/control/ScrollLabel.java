/*
 * Draws a text label in one of two modes: a single line that can slide sideways, or wrapped lines
 * that scroll vertically by keys, drags and flings when scrollDirection is 0. relayout builds
 * textSections, and also lineMetrics, inlineImageRects and hotspotRects, from text and the current
 * size. updateLayout() then picks the drawing anchor, and ellipsize may shorten displayText.
 * paintForeground reads only these results plus scrollCurrent, scrollBase and the visible line
 * range, which scrollBy, updateScrollPos and updateVisibleRange keep in step. Digit runs can
 * become focusable, underlined hotspots handed to callPhone, and keywords are drawn as cells of
 * hotspotImage. updateLayout(boolean) must run first to set the font and line height; after that
 * setTextAndRelayout, write, appendText and onContactPicked change the text.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;

import com.evnenex.GameMidlet;
import com.evnenex.GameMessageDispatcher;
import com.evnenex.MainCanvas;
import com.evnenex.SceneManager;
import com.evnenex.cache.EvnenexCache;
import com.evnenex.config.PalmUtils;
import com.evnenex.config.LineBreakResult;
import com.evnenex.config.LineBreaker;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.control.chat.ChatInputActivity;
import com.evnenex.mtk.control.input.InputHelper;
import com.evnenex.mtk.control.input.LogSink;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;
import com.dalretra.android.contact.ContactPickListener;
import com.dalretra.android.contact.ContactPickRequest;
import com.dalretra.android.contact.ContactPicker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScrollLabel extends UiComponent implements ScrollAble,
		LogSink, ContactPickListener {

	/**
	 * Shared by every label and created on first use under the name _state_clicked; it maps each
	 * stateKey to "true" while that label is marked clicked.
	 */
	private static EvnenexCache sharedStateStore = null;

	/**
	 * Inner height rounded down to whole lines, set in updateLayout(boolean) and used for paging
	 * when lineMetrics is null.
	 */
	private int pageSpan;
	/**
	 * Columns and rows of cellWidth by cellHeight cells in hotspotImage, set at first layout only
	 * when keywords and hotspotImage are both present.
	 */
	private int imageColumns;
	private int imageRows;
	/**
	 * Width of "..." in font, measured by ellipsize.
	 */
	private int ellipsisWidth;
	/**
	 * When true, ellipsize cuts overflowing text to end in "..." and isScrollable returns false,
	 * so the label never scrolls.
	 */
	public boolean ellipsisEnabled;
	/**
	 * The string paint draws from; equal to text unless ellipsize replaced it, and the char
	 * positions in textSections index into it.
	 */
	private String displayText;
	/**
	 * In multi-line mode the offset of the content's top from the label's top, paddingTop at the
	 * start and falling to scrollMin at the end; in single-line mode the vertical offset of the
	 * one line.
	 */
	private int scrollCurrent;
	/**
	 * Offset at which the first visible line's top is drawn, kept by updateScrollPos.
	 */
	private int scrollBase;
	/**
	 * Single-line width of the text and keyword cells plus the icon and iconGap.
	 */
	private int contentLength;
	/**
	 * Icon offset added to lineY when the icon is drawn, set by updateLayout().
	 */
	private int iconY;
	/**
	 * Positions written and read only while painting.
	 */
	private int textBaseX;
	private int lineY;

	/**
	 * Set from fontSize and fontFace at first layout and used for all measuring and drawing.
	 */
	public TextMetrics font = null;

	/**
	 * the style of label text font (defaults to GameConfig.tickCount)
	 */
	public int fontFace = GameConfig.tickCount;

	/**
	 * the size of label text (defaults to GameConfig.loadProgress)
	 */
	public int fontSize = GameConfig.loadProgress;

	/**
	 * 行高
	 */
	public int singleLineHeight = -1;

	/**
	 * Line height of font, read at first layout.
	 */
	private int fontHeight = 0;

	/**
	 * Space a line has beyond fontHeight; updateLayout(boolean) derives it from singleLineHeight
	 * and never lets it go below 0, while relayout sets it to half the difference for single-line
	 * text with image cells.
	 */
	public int halfDeltaHeight = -1;

	/**
	 * Indent of the first line and of each line that follows a newline.
	 */
	public int textIndent = 0;

	/**
	 * Raw text; relayout replaces null with an empty string.
	 */
	private String text = null;

	/*
	 * 上次输入的内容
	 */
	private String lastInputText = null;

	/**
	 * Per line, an array of sections {startX, endX, first char, char count}; x values are relative
	 * to the label and char positions index displayText.
	 */
	private int[][][] textSections = null;

	/**
	 * Regions {x, y, width, height} from setHotspots; multi-line text flows only through the
	 * columns they leave free on each row.
	 */
	private int[][] hotspotRegions = null;

	/**
	 * text colors for the states normal, pressed, pressed and selected,
	 * selected
	 */
	public StringValue[] normalBackgrounds = { new StringValue("0"), null, null,
			null };

	/**
	 * true if empty entries should be filled with the first available value
	 * (defaults to true)
	 */
	public boolean fillDefaultImages = true;

	/**
	 * outline colors for the states normal, pressed, pressed and selected,
	 * selected (defaults to [null,null,null,null])
	 */
	public StringValue[] focusBackgrounds = { null, null, null, null };

	/**
	 * Set by relayout when any focusBackgrounds entry exists; focusInset is then 1, reserving a
	 * pixel on each side for the outline.
	 */
	private boolean hasFocusImage = false;

	private int focusInset = 0;

	/**
	 * 布局方式,true为text多行布局,false text为单行布局(default: true)
	 */
	public boolean verticalScroll = true;

	/**
	 * (defaults to 1)
	 */
	public byte scrollDirection = 1;

	/**
	 * (defaults to false). true if input enabled (can be opened with select
	 * key)
	 */
	public boolean inputEnabled = false;

	/**
	 * Compared with 0 for left and 2 for right; any other value centres.
	 */
	public byte alignment = 0;

	/**
	 * Vertical placement: in single-line mode 3 is top, 5 bottom and others centred; in multi-line
	 * mode 4 centres, 5 puts text at the bottom and others at the top, applied only when the text
	 * fits.
	 */
	public byte alignX = 3;

	public final byte alignLeft = 0;

	public final byte alignCenter = 1;

	public final byte alignRight = 2;

	/**
	 * the scroll type when the label contains more than its size (defaults
	 * to 0)
	 */
	public byte scrollType = 0;

	/**
	 * Inclusive range of line indexes that are painted and offered as hotspots, kept by
	 * updateScrollPos and updateVisibleRange.
	 */
	private int firstVisibleLine = 0;

	private int lastVisibleLine = 0;

	public int selectedIndex = -1;

	/**
	 * the scroll min pos
	 */
	private int scrollMin = 0;

	/**
	 * the current horizontal text pos
	 */
	private int textPos = 0;

	/**
	 * the anchor used to draw the text
	 */
	private int textAlign = 4;

	/**
	 * enable/disable handler for auto scrolling labels (defaults to false)
	 */
	public boolean autoScrollEnabled = false;

	/**
	 * the scroll speed (defaults to 1)
	 */
	public int scroolSpeed = 1;

	/**
	 * the delay between two scroll steps
	 */
	public int scrollDelay = 1000;

	/**
	 * last call of scroll step
	 */
	private long lastScrollTime = 0L;

	private final byte fillNone = 0;

	private final byte fillOne = 1;

	/**
	 * 滚动方向
	 */
	private int scrollDir = 1;

	/**
	 * 滚动状态
	 */
	private int scrollPhase = 0;

	public String inputTitle = null;

	public int inputStyle = 2;

	public int maxLength = 2000;

	/**
	 * 10 makes openInput start a contact picker; other values are passed to the editor as its
	 * input type.
	 */
	public int inputConstraint = 0;

	/**
	 * Bit 1 means size the width to the content, bit 2 the height; relayout sets a bit when that
	 * size is 0 and keeps it from then on.
	 */
	private int autoSizeFlags = 0;

	/**
	 * Together with resetOnRelease, makes onUpdate hold, and optionally reset, auto-scrolling
	 * while the label is not attached.
	 */
	public boolean pendingScroll = false;

	public boolean resetOnRelease = true;

	/**
	 * Drawn before the first line, which pushes that line's text right by the icon width plus
	 * iconGap.
	 */
	public BitmapImage icon = null;

	/**
	 * (defaults to 2) the space between Text and the decorated icon
	 */
	public int iconGap = 2;

	/**
	 * Line that carries the icon, chosen by layoutText; -1 until a line is chosen.
	 */
	private int iconLineIndex = -1;

	/**
	 * Width of the text and cells on the icon's line, used to place the icon for centred and right
	 * alignment.
	 */
	private int iconWidth = 0;

	/**
	 * Above 0, relayout turns digit runs of five or more into hotspots; bit 0 also makes
	 * activation call callPhone.
	 */
	public int hotspotMode = 0;

	/**
	 * Hotspot underline styling: the focused hotspot uses highlightTextColor and highlightOffset
	 * as colour and thickness, the rest use highlightColor and highlightThickness.
	 */
	public int highlightTextColor = 0x0;
	public int highlightColor = 0xB0B0B0;
	public int highlightOffset = 0x1;
	public int highlightThickness = 2;

	/**
	 * Rows {1, line, section, width before, width, width after} from registerEvent, in text order.
	 */
	private int[][] hotspotRects = null;
	/**
	 * the number strings of the hotspots
	 */
	private Vector hotspotActions = null;

	/**
	 * Index into hotspotRects of the focused hotspot, or -1.
	 */
	private int focusedHotspot = -1;
	/**
	 * Grid of image cells; keyword i is drawn as cell i.
	 */
	public BitmapImage hotspotImage = null;
	/**
	 * Image cells as {line, startX, endX, cell}; the line is always 0 in single-line mode.
	 */
	private int[][] inlineImageRects = null;
	/**
	 * Strings drawn as image cells instead of text; each match takes cellWidth.
	 */
	public String keywords[] = null;

	/**
	 * Size of one image cell, both in hotspotImage and in the laid-out text.
	 */
	public int cellWidth = 20;
	public int cellHeight = 20;

	/**
	 * per line: height and accumulated height
	 */
	private int[][] lineMetrics = null;

	/**
	 * Set by findLineIndex when the last delta it searched fell inside a line.
	 */
	private boolean wrapped = false;

	/**
	 * Contact-picker params, kept between picks and sent with each new request.
	 */
	private Hashtable inputParams = null;
	private boolean inputDisabled = false;

	/**
	 * text color for clicked object
	 */
	public StringValue stateImage = null;
	/**
	 * remember clicked state
	 */
	public String stateKey = null;
	/**
	 * state clicked flag
	 */
	private boolean clickedState = false;

	/**
	 * When false, drags and flings are ignored.
	 */
	public boolean dragEnabled = true;

	private ChatInputActivity popup = null;

	/**
	 * Last cumulative Y position read from the fling effect by updateLogic.
	 */
	private int lastDragY = 0;

	public ScrollLabel(String className) {
		super(className);
	}

	/**
	 * 二分搜索 delta 所在的行
	 */
	private int findLineIndex(int delta, boolean verifyDelta) {
		int rowIndex;
		if (lineMetrics == null || lineMetrics.length == 0) {
			rowIndex = 0;
		} else {
			// wrapped is the method's second result: it ends true only when delta falls strictly
			// inside a line rather than on the boundary between two lines. isHotspotVisible calls
			// this only to read it.
			wrapped = false;
			search: {
				if (delta >= lineMetrics[0][1]) {
					// 大于最后一行的Y坐标
					if (delta >= lineMetrics[lineMetrics.length - 1][1]) {
						// Any delta at or below the content's total height maps to the last line,
						// with wrapped false.
						return lineMetrics.length - 1;
					}
					rowIndex = lineMetrics.length - 1;
					int low = 0;
					do {
						if (low >= rowIndex) {
							break search;
						}
						int middle = low + rowIndex >> 1;
						if (lineMetrics[middle][1] < delta) {
							low = middle;
						} else {
							if (lineMetrics[middle][1] <= delta) {
								if (verifyDelta) {
									return middle + 1;
								}
								return middle;
							}
							rowIndex = middle;
						}
					} while (low != rowIndex - 1 || lineMetrics[low][1] == delta);
					wrapped = true;
					return rowIndex;
				}
				if (delta > 0) {
					wrapped = true;
					return 0;
				}
			}
			rowIndex = 0;
		}
		return rowIndex;
	}

	/*
	 * @return true if x,y is in the view's range else return false
	 */
	private boolean isInView(int x, int y, boolean isImage) {
		// A row at y passes the vertical test when its centred band overlaps visibleBounds:
		// cellHeight tall for images, fontHeight tall for text, inside a singleLineHeight row.
		// Horizontally only the anchor x is tested, against the right edge for anchor 4 and the
		// left edge for anchor 8, so centred text (1) always passes that test.
		if (isImage) {
			if (((singleLineHeight + cellHeight) >> 1) + y < visibleBounds[1]
					|| ((singleLineHeight - cellHeight) >> 1) + y > visibleBounds[1] + visibleBounds[3]) {
				return false;
			}
		} else if (((singleLineHeight + fontHeight) >> 1) + y < visibleBounds[1]
				|| ((singleLineHeight - fontHeight) >> 1) + y > visibleBounds[1] + visibleBounds[3]) {
			return false;
		}

		return textAlign == 4 && x > visibleBounds[0] + visibleBounds[2] ? false
				: textAlign != 8 || x >= visibleBounds[0];
	}

	/**
	 * 把至少五位数字的数字串登记为热点
	 */
	private int[][] registerEvent(TextMetrics font) {
		// Walks each section of each line over the chars it covers. Inside a run, spaces, hyphens
		// and parentheses are passed over without ending it and without joining digits, while any
		// other non-digit ends it. Each run of at least five digits adds a row {1, line, section,
		// width before, run width, width after} and pushes its digits onto hotspotActions, so row
		// i and action i belong together. hotspotActions must already exist; relayout creates or
		// empties it just before.
		Vector found = new Vector();
		if (textSections != null) {
			for (int line = 0; line < textSections.length; line++) {
				for (int sec = 0; sec < textSections[line].length; sec++) {
					int start = textSections[line][sec][2];
					int numberStart = 0;
					String digits = new String();
					int sectionWidth = 0;
					int pos = 0;
					int digitCount = 0;
					for (; pos < textSections[line][sec][3]; pos++) {
						char ch = text.charAt(start + pos);
						if (ch >= '0' && ch <= '9') {
							digitCount++;
							digits = digits + ch;
							if (digitCount == 1) {
								numberStart = pos;
							}
						} else if (digitCount > 0 && ch != ' ' && ch != '-' && ch != '(' && ch != ')') {
							if (digitCount >= 5) {
								// A '(' directly before the first digit is pulled into the
								// hotspot: in "Tel (010) 1234-5678." the run ended by '.' spans
								// "(010) 1234-5678", while its action string is 01012345678.
								if (numberStart > 0 && text.charAt(start + numberStart - 1) == '(') {
									numberStart--;
								}
								// The whole section width is measured once per section and reused
								// for every run in it.
								if (sectionWidth == 0) {
									sectionWidth = font.stringWidth(text.substring(start,
											textSections[line][sec][3] + start));
								}
								int[] rect = new int[6];
								rect[0] = 1;
								rect[1] = line;
								rect[2] = sec;
								if (numberStart == 0) {
									rect[3] = 0;
								} else {
									rect[3] = font.stringWidth(text.substring(start, start + numberStart));
								}
								rect[4] = font.stringWidth(text.substring(numberStart + start, start + pos));
								// The three widths add up to the section width, which
								// hotspotBounds relies on for centred and right-aligned lines.
								rect[5] = sectionWidth - rect[3] - rect[4];
								found.addElement(rect);
								hotspotActions.addElement(digits);
							}
							digits = "";
							numberStart = 0;
							digitCount = 0;
						}
					}
					// A run still open at the section's end stops there, so nothing follows it
					// (rect[5] is 0) and everything before it is rect[3]. Runs never continue
					// across sections or lines.
					if (digitCount >= 5) {
						if (numberStart > 0 && text.charAt(start + numberStart - 1) == '(') {
							numberStart--;
						}
						int totalWidth = sectionWidth == 0 ? font.stringWidth(text.substring(start,
								textSections[line][sec][3] + start)) : sectionWidth;
						int[] rect = new int[6];
						rect[0] = 1;
						rect[1] = line;
						rect[2] = sec;
						rect[4] = font.stringWidth(text.substring(numberStart + start, start + pos));
						rect[5] = 0;
						rect[3] = totalWidth - rect[4];
						found.addElement(rect);
						hotspotActions.addElement(digits);
					}
				}
			}
		}

		// No runs give null rather than an empty array; the paint and pointer code test for null.
		if (found.size() == 0) {
			return null;
		}

		int[][] result = new int[found.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = (int[]) found.elementAt(i);
		}
		return result;
	}

	/**
	 * 从start=>length里面减去sub的区域获取剩余的
	 */
	private static int[][] subtractRanges(int[][] sub, int start,
			int height) {
		// Intervals are {start, length} and treated as closed, from start to start plus length.
		// Each range in sub is cut out of every piece left so far, and the pieces on either side
		// stop one pixel short of it. For start 0, height 100 and sub {30, 20} the result is {0,
		// 29} and {51, 49}.
		Vector b = new Vector();
		Vector r = new Vector();

		r.addElement(new int[] { start, height });

		for (int i = 0; i < sub.length; i++) {

			b.removeAllElements();

			for (int j = 0; j < r.size(); j++) {

				int[] a = (int[]) r.elementAt(j);
				int[] c = sub[i];

				int[][] rects = null;

				// A piece that does not touch the range stays whole, a fully covered piece is
				// dropped, overlap at one end keeps the other end, and a range strictly inside
				// splits the piece in two.
				if (c[0] + c[1] >= a[0] && a[0] + a[1] >= c[0]) {

					if (a[0] >= c[0] && a[0] + a[1] <= c[0] + c[1]) {

						rects = null;

					} else if (a[0] >= c[0] && a[0] <= c[0] + c[1]) {
						rects = new int[1][];

						rects[0] = new int[] { c[0] + c[1] + 1,
								(a[0] + a[1]) - ((c[0] + c[1] + 1)) };
					} else if (a[0] + a[1] >= c[0]
							&& a[0] + a[1] <= c[0] + c[1]) {
						rects = new int[1][];

						rects[0] = new int[] { a[0], (c[0] - 1) - a[0] };

					} else {
						rects = new int[2][];

						rects[0] = new int[] { a[0],
								(c[0] - 1) - a[0] };

						rects[1] = new int[] { c[0] + c[1] + 1, a[0]
								+ a[1] - (c[0] + c[1] + 1) };
					}
				} else {
					rects = new int[][] { a };
				}

				if (rects != null) {
					for (int k = 0; k < rects.length; k++) {
						b.addElement(rects[k]);
					}
				}
			}

			// The surviving pieces become the input for the next range in sub, and b restarts
			// empty.
			r.removeAllElements();
			Vector o = new Vector();
			r = b;
			b = o;
		}

		int[][] result;
		// If everything is covered the result is null, which layoutText treats as a row with no
		// room for text.
		if (r.size() == 0) {
			result = null;
		} else {
			result = new int[r.size()][];
			int index = 0;
			int[] temp = null;
			// 按起点排序
			while (r.size() > 0) {
				for (int j = 0; j < r.size(); j++) {
					int[] s = (int[]) r.elementAt(j);
					if (j != 0 && s[0] >= temp[0]) {
						s = temp;
					}
					temp = s;
				}
				r.removeElement(temp);
				result[index] = temp;
				index++;
			}
		}
		return result;
	}

	/**
	 * Returns, per line, an array of sections {startX, endX, first char, char count} measured
	 * within the label. As side effects it fills lineMetrics, inlineImageRects, iconLineIndex and
	 * iconWidth for paintForeground. It gives null for null text, for a width with no room left
	 * after the indent or narrower than fontHeight, and when the row bookkeeping disagrees.
	 */
	private int[][][] layoutText(String text, TextMetrics font, int width) {
		if (text == null) {
			return null;
		}
		iconLineIndex = -1;
		this.iconWidth = 0;

		// The first line is pushed right by textIndent plus the icon and iconGap.
		int indent = textIndent + ((icon != null) ? (icon.getWidth() + iconGap) : 0);

		int maxWidth = width - (focusInset << 1) - indent;
		if (maxWidth <= 0) {
			return null;
		}

		if (width < fontHeight) {
			return null;
		}

		// A newline in text forces the general path even when the text would fit on one line.
		boolean globalWrapped = text.indexOf('\n') != -1;
		if (!globalWrapped) {
			globalWrapped = text.indexOf("") >= 0 || text.indexOf("") >= 0;
		}

		int textWidth = font.stringWidth(text);

		// not wrapped and shorter than maxWidth
		if (textWidth <= maxWidth && !globalWrapped
				&& hotspotRegions == null && keywords == null) {

			// A single short line with no newline, regions or keywords becomes one section without
			// calling LineBreaker. lineMetrics stays null here, since relayout cleared it, and the
			// scroll and paint code read that null as one uniform line of singleLineHeight.
			int startX = indent + (paddingLeft + focusInset);
			iconLineIndex = 0;
			iconWidth = textWidth;
			return new int[][][] { { { startX, // x start
					paddingLeft + width, // x end
					0, // char position
					text.length(), // length
			} } };
		}
		int textLength = text.length();

		// keywordBlocks lists keyword matches for LineBreaker to turn into image cells; lineBlocks
		// collects each row's sections, extraCharPos the image cells with their row, and
		// lineHeights each row's height.
		Vector keywordBlocks = splitByKeywords(text);
		Vector lineBlocks = new Vector();
		Vector extraCharPos = new Vector();
		Vector lineHeights = new Vector();
		LineBreakResult lineResult = new LineBreakResult();

		boolean firstLine = true;
		int lineY = 0;
		int lineIndex = 0;
		int i = 0;
		while (i < textLength) {
			// Rows that meet a hotspot region at this y are laid out only in the gaps the regions
			// leave.
			int[][] overlaps = hotspotsAt(lineY);
			Vector curLine = new Vector();

			if (overlaps == null) {
				int iconOffset = paddingLeft + focusInset
						+ (firstLine ? textIndent + ((icon != null) ? icon.getWidth() + iconGap : 0) : 0);
				// After a row that broke on a newline, the next row starts a paragraph and is
				// indented by textIndent again.
				int startX = (lineResult.endsWithNewline ? textIndent : 0) + iconOffset;
				int available = width - (focusInset << 1)
						- (firstLine ? textIndent + ((icon != null) ? icon.getWidth() + iconGap : 0) : 0)
						- (lineResult.endsWithNewline ? textIndent : 0);

				// With no room the row gets an empty placeholder section and the default height,
				// and i does not advance.
				if (available <= 0) {
					curLine.addElement(new int[] { 0, 0, 0, 0 });
					lineHeights.addElement(new Integer(this.singleLineHeight));
					lineY += this.singleLineHeight;
				} else {
					LineBreaker.breakLine(lineResult, text, startX, available, i,
							keywordBlocks, this.singleLineHeight, cellWidth,
							cellHeight, font);

					// breakLine reports where the next row starts; the usedWidth it leaves is
					// added to lineHeights and to lineY below, so it serves as this row's height.
					i = lineResult.nextStart;

					if (lineResult.lines.size() != 0 || lineResult.spans.size() != 0) {
						if (lineResult.lines.size() != 0) {
							curLine.addElement(lineResult.lines);
						}

						// The first row with content carries the icon. iconWidth sums that row's
						// text widths plus cellWidth per image cell, and paintForeground uses it
						// to place the icon for centred and right alignment.
						if (firstLine) {
							iconLineIndex = lineIndex;

							for (int k = 0; k < lineResult.lines.size(); k++) {
								int[] element = (int[]) lineResult.lines.elementAt(k);
								iconWidth += font.stringWidth(text, element[2], element[3]);
							}

							iconWidth += lineResult.spans.size() * cellWidth;
							firstLine = false;
						}

						for (int k = 0; k < lineResult.spans.size(); k++) {
							int[] element = (int[]) lineResult.spans.elementAt(k);
							// Image cells are tagged with their row so paint draws each one with
							// its own line.
							element[0] = lineIndex;
							extraCharPos.addElement(element);
						}
					}

					// A row that produced nothing still gets one section so that every row has an
					// entry.
					if (curLine.size() == 0) {
						curLine.addElement(new int[] { 0, 0, 0, 0 });
					}

					lineHeights.addElement(new Integer(lineResult.usedWidth));
					lineY += lineResult.usedWidth;
				}
			} else {
				// The indent here is applied inside the first gap wide enough for it and then
				// dropped, so later gaps in the row start at their own left edge.
				int iconOffset = (firstLine ? textIndent + ((icon != null) ? icon.getWidth() + iconGap : 0) : 0)
						+ (lineResult.endsWithNewline ? textIndent : 0);

				// Gaps are taken across the text area between the focus insets.
				int[][] openIntervals = subtractRanges(overlaps, paddingLeft
						+ focusInset, width - (focusInset << 1));

				if (openIntervals != null) {
					// The row is as tall as its tallest piece, but never shorter than
					// singleLineHeight.
					int lineHeight = this.singleLineHeight;

					for (int n = 0; n < openIntervals.length; n++) {
						int[] interval = openIntervals[n];

						if (iconOffset > 0) {
							if (iconOffset < interval[1]) {
								LineBreaker.breakLine(lineResult, text, interval[0]
										+ iconOffset, interval[1] - iconOffset, i,
										keywordBlocks, this.singleLineHeight, cellWidth,
										cellHeight, font);

								i = lineResult.nextStart;

								if (lineResult.lines.size() != 0
										|| lineResult.spans.size() != 0) {
									lineHeight = (lineHeight < lineResult.usedWidth) ? lineResult.usedWidth
											: lineHeight;

									if (lineResult.lines.size() != 0) {
										curLine.addElement(lineResult.lines);
									}

									if (firstLine) {
										iconLineIndex = lineIndex;

										for (int k = 0; k < lineResult.lines.size(); k++) {
											int[] element = (int[]) lineResult.lines.elementAt(k);
											iconWidth += font.stringWidth(text, element[2], element[3]);
										}

										iconWidth += lineResult.spans.size() * cellWidth;
										firstLine = false;
									}

									for (int k = 0; k < lineResult.spans.size(); k++) {
										int[] element = (int[]) lineResult.spans.elementAt(k);
										element[0] = lineIndex;
										extraCharPos.addElement(element);
									}
								}

								// A newline ends the row even when more gaps remain to its right.
								if (lineResult.endsWithNewline) {
									break;
								}

								iconOffset = 0;
							}
						} else {
							LineBreaker.breakLine(lineResult, text, interval[0],
									interval[1], i, keywordBlocks, this.singleLineHeight,
									cellWidth, cellHeight, font);

							i = lineResult.nextStart;

							if (lineResult.lines.size() != 0
									|| lineResult.spans.size() != 0) {
								lineHeight = (lineHeight < lineResult.usedWidth) ? lineResult.usedWidth
										: lineHeight;

								if (lineResult.lines.size() != 0) {
									curLine.addElement(lineResult.lines);
								}

								if (firstLine) {
									iconLineIndex = lineIndex;

									for (int k = 0; k < lineResult.lines.size(); k++) {
										int[] element = (int[]) lineResult.lines.elementAt(k);
										iconWidth += font.stringWidth(text, element[2], element[3]);
									}

									iconWidth += lineResult.spans.size() * cellWidth;
									firstLine = false;
								}

								for (int k = 0; k < lineResult.spans.size(); k++) {
									int[] element = (int[]) lineResult.spans.elementAt(k);
									element[0] = lineIndex;
									extraCharPos.addElement(element);
								}
							}

							if (lineResult.endsWithNewline) {
								break;
							}
						}
					}

					if (curLine.size() == 0) {
						curLine.addElement(new int[] { 0, 0, 0, 0 });
					}

					lineHeights.addElement(new Integer(lineHeight));
					lineY += lineHeight;
				} else {
					// A row fully covered by regions holds no text but still moves lineY down by
					// singleLineHeight, which carries layout past the region.
					curLine.addElement(new int[] { 0, 0, 0, 0 });
					lineHeights.addElement(new Integer(this.singleLineHeight));
					lineY += this.singleLineHeight;
				}
			}

			lineIndex++;
			lineBlocks.addElement(curLine);
		}

		// Both vectors grow once per row, so a mismatch means a row was recorded without its
		// height or the other way round.
		if (lineHeights.size() != lineBlocks.size()) {
			logger.debug("parse text failed! line height information does not correspond to section information");
			return null;
		}

		if (extraCharPos.size() == 0) {
			inlineImageRects = null;
		} else {
			inlineImageRects = new int[extraCharPos.size()][];
			for (int k = 0; k < extraCharPos.size(); k++) {
				inlineImageRects[k] = (int[]) extraCharPos.elementAt(k);
			}
		}

		if (lineHeights.size() == 0) {
			lineMetrics = null;
		} else {
			// Heights become {height, running bottom}: rows of 20, 24 and 20 give {20,20},
			// {24,44}, {20,64}, the table findLineIndex bisects.
			lineMetrics = new int[lineHeights.size()][2];

			for (int k = 0, cumuHeight = 0; k < lineHeights.size(); k++) {
				lineMetrics[k][0] = ((Integer) lineHeights.elementAt(k)).intValue();

				cumuHeight += lineMetrics[k][0];
				lineMetrics[k][1] = cumuHeight;
			}
		}

		if (lineBlocks.size() == 0) {
			return null;
		}

		// Each row's list mixes Vectors of sections from breakLine with single placeholder arrays;
		// it is flattened into one array per row, counted first to size that array.
		int result[][][] = new int[lineBlocks.size()][][];

		for (int k = 0; k < lineBlocks.size(); k++) {
			Vector line = (Vector) lineBlocks.elementAt(k);
			int len = line.size();

			int count = 0;

			for (int j = 0; j < len; j++) {
				Object obj = line.elementAt(j);

				if (obj instanceof Vector) {
					count += ((Vector) obj).size();
				} else {
					count++;
				}
			}

			result[k] = new int[count][];

			for (int j = 0, index = 0; j < len; j++) {
				Object obj = line.elementAt(j);

				if (obj instanceof Vector) {
					for (int m = 0; m < ((Vector) obj).size(); m++) {
						result[k][index++] = (int[]) ((Vector) obj).elementAt(m);
					}
				} else {
					result[k][index++] = (int[]) obj;
				}
			}
		}

		return result;
	}

	/**
	 * Chooses where text is anchored from alignment. In single-line mode it computes textPos, the
	 * absolute left of the text run including any icon; in multi-line mode it only picks textAlign
	 * (4 for alignment 0, 8 for 2, 1 otherwise), because line x values come from textSections. It
	 * also fixes iconY. It reads contentLength and isScrollable, so relayout's measuring must come
	 * first.
	 */
	private void updateLayout() {

		if (!verticalScroll) {

			switch (alignment) {

			case 0: {
				textPos = x + paddingLeft + (hasFocusImage ? 1 : 0);
				textAlign = 4;
				break;
			}

			case 2: {
				// Right alignment starts the run so that its end, icon included, meets the right
				// padding; the extra pixel leaves room for the outline when hasFocusImage is set.
				textPos = x + width - paddingRight - (hasFocusImage ? 1 : 0);
				textPos -= contentLength;
				if (icon != null) {
					textPos -= icon.getWidth() + iconGap;
				}

				textAlign = 4;
				break;
			}

			default: {
				// Text that overflows starts at the left so onUpdate can slide it; only text that
				// fits is centred.
				if (isScrollable()) { // 不能水平居中
					textPos = x + paddingLeft + (hasFocusImage ? 1 : 0);
				} else { // 水平居中
					textPos = x + paddingLeft
							+ ((width - paddingLeft - paddingRight) >> 1);

					textPos -= (contentLength >> 1);

					if (icon != null) {
						textPos -= ((icon.getWidth() + iconGap) >> 1);
					}
				}

				textAlign = 4;
			}
			}

		} else {

			// Without sections there is nothing to anchor, and iconY is left unchanged.
			if (textSections == null) {
				return;
			}

			switch (alignment) {

			case 0:
				textAlign = 4;
				break;

			case 2:
				textAlign = 8;
				break;

			default:
				textAlign = 1;
			}
		}

		if (icon != null) {
			if (!verticalScroll) {
				// Paint draws the icon at lineY + iconY with lineY = y + scrollCurrent +
				// focusInset, so subtracting scrollCurrent here keeps the icon centred in the full
				// height wherever the text line sits.
				iconY = ((height - icon.getHeight()) >> 1) - scrollCurrent;
			} else {
				// In multi-line mode the icon is centred on one font line of the row it shares.
				iconY = (font.getLineHeight() - icon.getHeight()) >> 1;
			}
		}
	}

	/**
	 * Rebuilds all layout from text and the current size and reports whether auto-sizing changed
	 * the width or height, in which case the caller lays the component out again. After measuring
	 * it runs updateLayout() and then ellipsize, since ellipsize shortens the freshly built
	 * textSections in place and sets displayText.
	 */
	private boolean relayout() {
		boolean changed = false;

		// Null text is kept as an empty string from here on.
		if (text == null) {
			text = "";
		}

		hasFocusImage = false;
		focusInset = 0;

		// Any outline colour reserves a 1-pixel focusInset on each side for the four offset copies
		// that paint draws.
		for (int i = 0; i < focusBackgrounds.length; i++) {
			if (focusBackgrounds[i] != null) {
				hasFocusImage = true;
				focusInset = 1;
				break;
			}
		}

		inlineImageRects = null;
		lineMetrics = null;

		if (!verticalScroll) {
			// 不跨行
			if (this.width == 0) {
				autoSizeFlags |= 1;
			}
			if (this.height == 0) {
				autoSizeFlags |= 2;
			}

			String tmp = text;
			TextMetrics font = this.font;
			int pageWidth;

			Vector keywordBlocks = splitByKeywords(text);

			// Keywords split the line into plain sections and image cells of cellWidth, placed
			// left to right along pageWidth. For "ab:)cd" with keyword ":)" at 2, "ab" 14 wide,
			// "cd" 12 wide and cellWidth 20, this gives a section {0,14,0,2}, a cell from 14 to
			// 34, then {34,46,4,2}, with pageWidth 46.
			if (keywordBlocks != null && keywordBlocks.size() > 0) {

				Vector normals = new Vector();
				Vector images = new Vector();

				int lastKwIdx = 0; // 上个图片段落的结尾位
				pageWidth = 0;
				while (keywordBlocks.size() > 0) {

					int[] block = (int[]) keywordBlocks.elementAt(0);
					keywordBlocks.removeElementAt(0);

					int sectionW = font.stringWidth(tmp, lastKwIdx,
							block[0] - lastKwIdx);

					// 该段落之前的普通段落
					if (block[0] > lastKwIdx) {
						normals.addElement(new int[] {
								pageWidth, // start x
								(pageWidth + sectionW), // end x
								lastKwIdx, // text start
								(block[0] - lastKwIdx) // length
						});
					}

					// The keyword's index in keywords is kept as the cell number, so keyword i
					// draws cell i of hotspotImage.
					images.addElement(new int[] {
							0,
							pageWidth + sectionW, // startx
							((pageWidth + sectionW) + cellWidth), // endx
							block[2] // image id
					});

					pageWidth += (sectionW + cellWidth);

					lastKwIdx = block[0] + block[1]; // 从关键字结束开始算
				}
				if (lastKwIdx < tmp.length()) {
					int sectionW = font.stringWidth(tmp, lastKwIdx, tmp.length()
							- lastKwIdx);

					normals.addElement(new int[] {
							pageWidth, // start x
							(pageWidth + sectionW), // end x
							lastKwIdx, // text start
							(tmp.length() - lastKwIdx) // length
					});

					pageWidth += sectionW;
				}

				this.inlineImageRects = new int[images.size()][];
				for (int i = 0; i < images.size(); i++) {
					this.inlineImageRects[i] = (int[]) images.elementAt(i);
				}

				textSections = new int[1][normals.size()][];
				for (int i = 0; i < normals.size(); i++) {
					textSections[0][i] = (int[]) normals.elementAt(i);
				}

			} else {

				pageWidth = font.stringWidth(tmp);

				textSections = new int[1][1][4];
				textSections[0][0][0] = 0; // start x
				textSections[0][0][1] = pageWidth; // end x
				textSections[0][0][2] = 0; // text start
				textSections[0][0][3] = tmp.length();
			}

			if ((autoSizeFlags & 1) != 0) {
				this.width = paddingLeft + pageWidth + paddingRight;
				if (icon != null) {
					this.width += icon.getWidth() + iconGap;
				}
				if (hasFocusImage) {
					width += 2;
				}
				changed = true;
			}

			if ((autoSizeFlags & 2) != 0) {

				int contentHeight = fontHeight + (focusInset << 1);

				if (icon != null) {
					contentHeight = Math.max(contentHeight, icon.getHeight());
				}
				this.height = (inlineImageRects != null ? Math.max(contentHeight, cellHeight) : contentHeight)
						+ this.paddingTop + paddingBottom;
				changed = true;
			}

			// contentLength counts the icon. scrollMin is how far the content exceeds the inner
			// width, and a positive value is what makes single-line text scrollable.
			contentLength = pageWidth
					+ ((icon != null) ? (icon.getWidth() + iconGap) : 0);
			scrollMin = contentLength - (width - paddingLeft - paddingRight);

			// Here scrollCurrent is the vertical offset of the one text line: 3 puts it under the
			// top padding, 5 on the bottom padding, and other values centre it. With height 40,
			// paddings 4 and 4 and fontHeight 16, centring gives 12.
			switch (alignX) {

			case 3:
				scrollCurrent = paddingTop + focusInset;
				break;

			case 5:
				scrollCurrent = height - paddingBottom - fontHeight - focusInset;
				break;

			default:
				scrollCurrent = paddingTop
						+ ((height - paddingTop - paddingBottom - fontHeight) >> 1);
			}

			// Lines holding image cells are at least cellHeight tall.
			if (inlineImageRects != null) {
				this.singleLineHeight = this.singleLineHeight > this.cellHeight ? this.singleLineHeight
						: this.cellHeight;

				halfDeltaHeight = (singleLineHeight - fontHeight) >> 1;
			}

		} else {

			// 没有宽度的时候不布局
			if (this.width == 0) {
				// Without a width nothing is laid out and scrollMin equals paddingTop, which
				// isScrollable reads as not scrollable; updateLayout() and ellipsize are skipped.
				this.textSections = null;
				this.scrollMin = this.paddingTop;
				return false;
			}

			int sectionLength = width - paddingLeft - paddingRight
					- (focusInset << 1);
			textSections = layoutText(text, font, sectionLength);

			// Hotspots need the sections just built, so they are found after layoutText, and
			// hotspotActions is emptied first to stay in step with the new rows.
			if (this.hotspotMode > 0) {

				if (this.hotspotActions == null) {
					this.hotspotActions = new Vector();
				} else {
					this.hotspotActions.removeAllElements();
				}

				this.hotspotRects = this.registerEvent(font);
			}

			if (this.height == 0) {
				autoSizeFlags |= 2;
			}

			// Content height is the last cumulative bottom, or one line when layout kept no
			// metrics.
			int contentHeight = paddingTop + paddingBottom
					+ Math.max((lineMetrics != null && lineMetrics.length != 0) ? lineMetrics[lineMetrics.length - 1][1]
							: 0, this.singleLineHeight - halfDeltaHeight);

			if ((autoSizeFlags & 2) != 0) {
				this.height = contentHeight;
				changed = true;
			}

			if (lineMetrics != null) {
				// scrollMin is the lowest scrollCurrent, where the last line's bottom meets the
				// bottom padding. Height 100, paddings 5 and 5 and 150 pixels of lines give -55,
				// so scrollCurrent runs from 5 down to -55 and getRange reports 60. Content that
				// fits gives a scrollMin of at least paddingTop, which isScrollable treats as not
				// scrollable.
				scrollMin = this.height
						- paddingBottom
						- ((lineMetrics.length > 0) ? lineMetrics[lineMetrics.length - 1][1]
								: this.singleLineHeight - halfDeltaHeight);
			} else {
				scrollMin = paddingTop;
			}

			lastVisibleLine = (lineMetrics != null && lineMetrics.length != 0) ? lineMetrics.length - 1
					: 0;

			// Vertical placement applies only when everything fits: 4 centres, 5 puts the last
			// line on the bottom padding, and other values keep the top.
			if (alignX != 3 && contentHeight <= this.height) {

				switch (alignX) {
				case 4:
					scrollCurrent = ((this.height - contentHeight) >> 1) + this.paddingTop;
					break;

				case 5:
					scrollCurrent = this.height + this.paddingTop - contentHeight;
					break;

				default:
					scrollCurrent = this.paddingTop;
				}

			} else {
				scrollCurrent = this.paddingTop;

				// Overflowing text starts at the top, and lastVisibleLine, which was just set to
				// the last line, is narrowed to what the view shows.
				if (contentHeight > this.height) {
					updateVisibleRange();
				}
			}
			firstVisibleLine = 0;
			scrollBase = scrollCurrent;
		}
		updateLayout();
		ellipsize();
		return changed;
	}

	/**
	 * Shortens the drawn text to end in "..." when ellipsisEnabled is set and the text does not
	 * fit. It replaces displayText with the kept prefix plus "..." and edits section lengths in
	 * textSections in place; sections past the cut get length 0, which paint skips.
	 */
	private void ellipsize() {
		displayText = this.text;

		// Ellipsize label if necessary
		if (ellipsisEnabled) {
			ellipsisWidth = font.stringWidth("...");

			if (!verticalScroll) {
				if (contentLength > (width - paddingLeft - paddingRight)) {
					int offset = paddingLeft
							+ (hasFocusImage ? 1 : 0)
							+ ((icon != null) ? (icon.getWidth() + iconGap) : 0);
					int endOffset = width - paddingRight - paddingLeft;
					for (int i = textSections[0].length - 1; i >= 0; i--) {
						int[] section = textSections[0][i];
						if (i == textSections[0].length - 1
								&& section[1] + offset <= endOffset) {
							// If the last section already ends inside the width there is nothing
							// to cut.
							return;
						}
						if (section[0] + offset <= endOffset) {
							if (section[1] + offset >= endOffset) {
								// A section that crosses the end keeps what fits in front of room
								// for "...". fitLength gives the last char that fits, and the
								// length grows by 3 so the section also draws the dots, which sit
								// right after cutPos in the new displayText. A section starting at
								// char 10 and cut at 17 gets length 11.
								if (section[0] + offset + ellipsisWidth <= endOffset) {
									int cutPos = LineBreaker.fitLength(text, this.font, section[2],
											section[2] + section[3], endOffset - (section[0] + offset) - ellipsisWidth);
									section[3] = (cutPos - section[2]) + 1 + 3;
									this.displayText = text.substring(0, cutPos + 1) + "...";
									continue;
								}
								// When there is no room even for the dots, the section is hidden.
								section[3] = 0;
								section[2] = 0;
								continue;
							}
							if (section[3] >= 3) {
								int cutPos = LineBreaker.fitLength(text, this.font, section[2],
										section[2] + section[3], endOffset - (section[0] + offset) - ellipsisWidth);
								section[3] = (cutPos - section[2]) + 1 + 3;
								this.displayText = text.substring(0, cutPos + 1) + "...";
								continue;
							}
						}
						section[3] = 0;
						section[2] = 0;
					}
					return;
				}
			} else {
				int initHeight = height - paddingTop - paddingBottom;
				int availableWidth = this.width - paddingRight - paddingLeft;
				int offset = paddingLeft
						+ (hasFocusImage ? 1 : 0)
						+ ((icon != null) ? (icon.getWidth() + iconGap) : 0);

				// Multi-line text is cut only when it overflows; lineMetrics is then non-null,
				// because relayout sets scrollMin to paddingTop whenever lineMetrics is null.
				if (scrollMin < paddingTop) {

					done: {

						int[][] lineInfo = this.lineMetrics;
						int[][][] sectionInfo = this.textSections;

						for (int j = lineInfo.length - 1; j >= 0; j--) {
							// Walking up from the last line, lines whose bottom lies below the
							// inner height are hidden. The first line that fits has its last
							// section of at least three chars cut to end in dots, and the walk
							// stops.
							if (lineInfo[j][1] <= initHeight) {

								for (int i = sectionInfo[j].length - 1; i >= 0; i--) {
									int[] section = sectionInfo[j][i];

									if (section[3] < 3) { // too small
										continue;
									}

									// Only the first line carries the icon offset.
									int availableSpace = availableWidth
											- ((j == 0 ? offset : 0) + section[0])
											- ellipsisWidth;
									int cutPos = LineBreaker.fitLength(text,
											this.font, section[2], section[2] + section[3],
											availableSpace);

									section[3] = (cutPos - section[2]) + 1 + 3;
									this.displayText = text.substring(0, cutPos + 1) + "...";
									break done;
								}
							} else {
								// dropped
								for (int i = 0; i < sectionInfo[j].length; i++) {
									int[] section = sectionInfo[j][i];
									sectionInfo[j][i][3] = 0;
									section[2] = 0;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Truncated and empty labels never scroll. Single-line text scrolls when it is wider than the
	 * inner width, and multi-line text when scrollMin lies below paddingTop, that is, when the
	 * content is taller than the view.
	 */
	private boolean isScrollable() {
		if (ellipsisEnabled || displayText == null
				|| displayText.length() == 0) {
			return false;
		}
		if (!verticalScroll) {
			return scrollMin > 0;
		} else {
			return scrollMin < paddingTop;
		}
	}

	/**
	 * update firstVisibleLine and scrollBase after the scroll pos changed
	 */
	private void updateScrollPos() {

		if (lineMetrics != null && lineMetrics.length > 0) {

			firstVisibleLine = this.findLineIndex(paddingTop - scrollCurrent, true);

			firstVisibleLine = Math.max(firstVisibleLine, 0);

			this.scrollBase = (this.scrollCurrent + this.lineMetrics[this.firstVisibleLine][1])
					- this.lineMetrics[this.firstVisibleLine][0];
		} else {
			// Without metrics every line is singleLineHeight tall, so the first line and its top
			// follow by division.
			firstVisibleLine = (paddingTop - scrollCurrent) / singleLineHeight;

			firstVisibleLine = Math.max(firstVisibleLine, 0);

			this.scrollBase = this.scrollCurrent + this.singleLineHeight
					* firstVisibleLine;
		}
	}

	/**
	 * Updates the last visible line and the focused hotspot after the scroll
	 * pos changed.
	 */
	private void updateVisibleRange() {

		// relative is how far into the content the view's bottom edge lies.
		int relative = height - paddingBottom - scrollCurrent;

		if (lineMetrics != null && lineMetrics.length > 0) {

			lastVisibleLine = findLineIndex(relative, false);

			// When scrollDirection is not 0, a last line cut by the bottom edge is left out of the
			// visible range.
			if (scrollDirection != 0 && wrapped && lastVisibleLine > 0) {
				lastVisibleLine--;

				if (relative - this.lineMetrics[lastVisibleLine][1] >= this.lineMetrics[lastVisibleLine + 1][0]) {
					lastVisibleLine++;
				}
			}

		} else if (scrollDirection == 0) {

			// With scrollDirection 0 any partly shown line counts, so a remainder rounds up.
			lastVisibleLine = (relative / this.singleLineHeight) - 1;
			lastVisibleLine += ((relative % this.singleLineHeight) > 0 ? 1 : 0);

		} else {

			lastVisibleLine = (relative / this.singleLineHeight) - 1;

			if ((relative % singleLineHeight) > 0
					&& (relative % singleLineHeight) >= (singleLineHeight - halfDeltaHeight)) {
				lastVisibleLine++;
			}
		}

		if (textSections != null) {
			lastVisibleLine = Math.min(lastVisibleLine, textSections.length - 1);

			lastVisibleLine = Math.max(lastVisibleLine, 0);
		}

		// A focused hotspot that scrolled out of view passes focus to the first visible one, or to
		// none, so keys act only on hotspots that can be seen.
		if (hotspotMode > 0 && this.hotspotRects != null
				&& (focusedHotspot == -1 || !isHotspotVisible(focusedHotspot))) {

			for (int i = 0; i < this.hotspotRects.length; i++) {
				if (isHotspotVisible(i)) {
					focusedHotspot = i;
					return;
				}
			}

			focusedHotspot = -1;
		}
	}

	/**
	 * inverse false clamps against the top (scrollCurrent at most paddingTop); inverse true clamps
	 * against scrollMin. Clamping happens only for scrollable text, but the first-page or
	 * last-page event is posted whenever scrollCurrent sits on that bound.
	 */
	private void clampScroll(boolean inverse) {
		if (!inverse) {

			if (isScrollable()) {
				scrollCurrent = Math.min(scrollCurrent, paddingTop);
			}

			if (scrollCurrent == paddingTop) {
				postEvent("onLabelScrollFirstPage");
			}

		} else {

			if (isScrollable()) {
				scrollCurrent = Math.max(scrollCurrent, this.scrollMin);
			}

			if (scrollCurrent == this.scrollMin) {
				postEvent("onLabelScrollLastPage");
			}
		}
	}

	/**
	 * Returns the neighbour of the focused hotspot only if it is visible; -1 tells handleKey to
	 * scroll instead of moving focus.
	 */
	private int findAdjacentHotspot(boolean previous) {
		if (hotspotMode > 0 && hotspotRects == null) {
			return -1;
		}
		if (focusedHotspot == -1) {
			return -1;
		}
		if (previous) {
			if (focusedHotspot == 0) {
				return -1;
			}
			return isHotspotVisible(focusedHotspot - 1) ? focusedHotspot - 1 : -1;
		}
		if (focusedHotspot == hotspotRects.length - 1) {
			return -1;
		}
		return isHotspotVisible(focusedHotspot + 1) ? focusedHotspot + 1 : -1;
	}

	/**
	 * Lists keyword matches left to right as {start, length, keyword index}. Each step takes the
	 * earliest match of any keyword from pos, ties going to the lower index, and resumes after it,
	 * so matches never overlap. Null keywords give null; no matches give an empty Vector.
	 */
	private Vector splitByKeywords(String text) {

		Vector kws = null;
		int len = text.length();
		if (keywords != null) {
			kws = new Vector();

			int idx = 0, pos = 0, start;
			do {
				start = -1;

				for (int i = 0; i < keywords.length; i++) {

					int nextIdx = text.indexOf(keywords[i], pos);

					if (nextIdx < 0) {
						continue;
					}

					if (start < 0) {
						start = nextIdx;
						idx = i;
					} else if (nextIdx < start) {
						start = nextIdx;
						idx = i;
					}
				}

				if (start >= 0) {

					kws.addElement(new int[] { start, keywords[idx].length(), idx });

					pos = start + keywords[idx].length();
				}

			} while (start >= 0 && pos < len);
		}

		return kws;
	}

	/**
	 * the regions reaching into the line at y
	 */
	private int[][] hotspotsAt(int y) {

		// Returns {x, width} of each region whose vertical span reaches the row whose top is
		// paddingTop + y, counting from singleLineHeight above the region, so rows that would
		// touch a region leave its columns free; null when none do.
		if (hotspotRegions == null) {
			return null;
		}

		Vector n = new Vector();

		int top = paddingTop + y;
		for (int i = 0; i < hotspotRegions.length; i++) {
			if (top >= hotspotRegions[i][1] - singleLineHeight
					&& top <= hotspotRegions[i][1] + hotspotRegions[i][3]) {
				n.addElement(new int[] { hotspotRegions[i][0],
						hotspotRegions[i][2] });
			}
		}
		if (n.size() == 0) {
			return null;
		}

		int[][] result = new int[n.size()][];

		for (int i = 0; i < n.size(); i++) {
			result[i] = (int[]) n.elementAt(i);
		}

		return result;
	}

	/**
	 * A hotspot counts as visible when its line is in the painted range; with scrollDirection 0,
	 * one on the first or last line is also rejected when that line is cut by the edge.
	 */
	private boolean isHotspotVisible(int hotspot) {
		if (this.hotspotRects == null) {
			return false;
		}

		int line = this.hotspotRects[hotspot][1];

		if (!(line >= firstVisibleLine && line <= lastVisibleLine)) {
			return false;
		}

		// 被截断的行上的热点不算可见
		if (this.scrollDirection == 0) {

			if (line == firstVisibleLine) {

				// The line index is not needed; the call is made only for the wrapped flag it
				// leaves.
				this.findLineIndex(paddingTop - scrollCurrent, true);

				if (wrapped) {
					return false;
				}

			} else if (line == lastVisibleLine) {

				this.findLineIndex(this.height - paddingBottom - scrollCurrent, false);

				if (wrapped) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns {left, top, width, height} in the same absolute coordinates paint uses, with top
	 * centred in the row like the text and height fontHeight, so touches can be matched against
	 * it.
	 */
	private int[] hotspotBounds(int hotspot) {

		int line = this.hotspotRects[hotspot][1];
		int pos = this.hotspotRects[hotspot][2];
		int top, left;

		if (this.lineMetrics != null && this.lineMetrics.length > 0) {

			top = this.y
					+ this.scrollBase
					+ (this.lineMetrics[line][1] - this.lineMetrics[line][0])
					- (this.lineMetrics[firstVisibleLine][1] - this.lineMetrics[firstVisibleLine][0])
					+ focusInset + ((lineMetrics[line][0] - fontHeight) >> 1);

		} else {

			top = this.y + scrollBase + this.singleLineHeight
					* (line - firstVisibleLine) + focusInset;
		}

		int w = this.hotspotRects[hotspot][4];
		switch (alignment) {

		// A centred section is drawn about the middle of its startX and endX, so the run's left is
		// that middle, minus half the text width, plus the width before the run; because the three
		// widths sum to the text width, this reduces to the expression below.
		case 1:
			left = this.x
					+ ((this.textSections[line][pos][0]
							+ this.textSections[line][pos][1]
							+ this.hotspotRects[hotspot][3]
							- this.hotspotRects[hotspot][4] - this.hotspotRects[hotspot][5]) >> 1);
			break;

		case 2:
			left = this.x + this.textSections[line][pos][1]
					- this.hotspotRects[hotspot][5] - w;
			break;

		default:
			left = this.x + this.textSections[line][pos][0]
					+ this.hotspotRects[hotspot][3];
		}

		return new int[] { left, top, w, fontHeight };
	}

	/**
	 * Indexes past hotspotActions are ignored. The digit string is passed to the main canvas's
	 * callPhone only when bit 0 of hotspotMode is set.
	 */
	private void activateHotspot(int hotspot) {
		if (hotspot >= 0 && hotspot < hotspotActions.size()) {
			String action = (String) hotspotActions.elementAt(hotspot);
			logger.debug("excuteHotsportAction : index = " + hotspot + " value = " + action);
			if ((hotspotMode & 0x01) != 0) {
				GameMidlet.getMainCanvas().callPhone(action);
			}
		}
	}

	/**
	 * Offsets of a cell in the cellWidth by cellHeight grid of hotspotImage, row by row with
	 * imageColumns per row: with 4 columns and 20-pixel cells, cell 6 sits at 40, 20. Paint shifts
	 * the whole image by these so the cell lands under the clip. imageColumns must be above 0.
	 */
	private int columnOffset(int cell) {
		return cell % this.imageColumns * cellWidth;
	}

	private int rowOffset(int cell) {
		return cell / this.imageColumns * cellHeight;
	}

	@Override
	protected final void clearCancelEffect() {
		super.clearCancelEffect();
		// Effect positions are cumulative, so the reference restarts at 0 for the next effect.
		lastDragY = 0;
	}

	@Override
	protected final void updateLogic() {
		// Plays the fling effect that dispatchPointer sets. Each frame the effect's Y position, a
		// total since the start, becomes a step against lastDragY and is applied through scrollBy,
		// so positions 0, 12, 20 scroll by 12 and then 8. The effect is cleared when it ends or
		// when scrollBy refuses at a bound.
		if (cancelEffect != null) {
			if (!cancelEffect.isInitialized()) {
				cancelEffect.initialize(width, height, 0, 0);
			}

			if (motion == null) {
				motion = new Transformation2();
			}

			boolean more = cancelEffect.getTransformation(motion);

			if ((motion.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION) {

				int deltaY = (int) motion.getPositionY();
				int dy = deltaY - lastDragY;

				lastDragY = deltaY;

				if (!scrollBy(dy)) {
					more = false;
				}
			}

			if (!more) {
				clearCancelEffect();
			}

			markRepaintNeeded();
		}
	}

	@Override
	protected final byte handleKey(byte type, int keyCode) {

		// Keys are handled here only when the base class returned neither 1 nor 3, and the result
		// is 2 whenever this label takes no action.
		byte result = super.handleKey(type, keyCode);

		if (result != 1 && result != 3) {
			if (verticalScroll) {
				if ((type == 21 || type == 22) && isDirectionKey(keyCode)) {

					// With hotspots, keys 1 and 2 first move focus to the previous or next visible
					// hotspot, and only scroll by a line once there is none, and then only with
					// scrollDirection 0; keys 4 and 8 page.
					if (hotspotMode != 0) {

						switch (keyCode) {
						case 1: {
							int pos = findAdjacentHotspot(true);
							if (pos == -1) {
								if (scrollDirection == 0 && keyCode == 1) {
									scrollUp();
									return 1;
								}
								break;
							}
							focusedHotspot = pos;
							return 1;
						}

						case 2: {
							int pos = findAdjacentHotspot(false);
							if (pos == -1) {
								if (scrollDirection == 0 && keyCode == 2) {
									scrollDown();
									return 1;
								}
								break;
							}
							focusedHotspot = pos;
							return 1;
						}

						case 4:
							if (scrollDirection == 0 && scrollToStart()) {
								return 1;
							}
							break;

						case 8:
							if (scrollDirection == 0 && scrollToEnd()) {
								return 1;
							}
							break;

						default:
							break;
						}

					} else if (scrollDirection == 0) {
						// Without hotspots and with scrollDirection 0, every direction key is
						// consumed, even when nothing scrolls.
						switch (keyCode) {
						case 1:
							scrollUp();
							break;

						case 2:
							scrollDown();
							break;

						case 4:
							scrollToStart();
							break;

						case 8:
							scrollToEnd();
							break;

						default:
							break;
						}
						return 1;
					}

				} else if (type == 23 && (keyCode == 16 || keyCode == 131072)) {

					// Select first activates a visible focused hotspot. Otherwise, with
					// scrollDirection 1 it pages toward the end, and with any other direction it
					// opens input when inputEnabled is set.
					if (hotspotMode != 0 && this.focusedHotspot != -1
							&& this.hotspotRects != null
							&& isHotspotVisible(focusedHotspot)) {
						activateHotspot(this.focusedHotspot);
						return 1;
					}

					if (this.scrollDirection == 1) {
						if (this.scrollToEnd()) {
							return 1;
						}
					} else if (this.inputEnabled) {
						openInput();
						return 1;
					}
				}

			} else if (this.inputEnabled && type == 23
					&& (keyCode == 16 || keyCode == 131072)) {
				openInput();
				return 1;
			}
			result = 2;
		}
		return result;
	}

	@Override
	public final void onContactPicked(ContactPickRequest params) {
		// The request's params are copied back so openInput can send them again with the next
		// pick.
		if (!params.isCancelled()) {
			params.copyParams(inputParams);

			String result = params.getResult();

			// A pick equal to the last one changes nothing. Otherwise the text is cut where the
			// previous pick first appears and the new result is appended, so "To: 123" with last
			// pick "123" and result "456" becomes "To: 456", and anything after the old pick is
			// dropped. If the old pick is not found, the result is simply appended.
			if (lastInputText == null || !result.equals(lastInputText)) {

				String tempText;

				if (text != null && text.length() > 0) {

					if (lastInputText != null && lastInputText.length() > 0) {
						// 替换上次输入的内容
						int index = text.indexOf(lastInputText);
						if (index != -1) {
							tempText = this.text.substring(0, index) + result;
						} else {
							tempText = this.text + result;
						}

					} else {
						tempText = this.text + result;
					}

				} else {
					tempText = result;
				}

				this.lastInputText = result;

				this.setTextAndRelayout(tempText);

				GameMidlet.getMainCanvas();
				MainCanvas.requestRepaint();
			}
		}
	}

	@Override
	public final void updateLayout(boolean arg0) {
		// laidOut is read before the base layout runs, so the setup below happens only on the
		// first call.
		boolean laidOut = this.laidOut;

		super.updateLayout(arg0);

		// 初始化默认参数
		if (!laidOut) {

			this.font = PalmUtils.getFont(this.fontSize, this.fontFace);

			fontHeight = this.font.getLineHeight();

			// With fontHeight 16: neither value set gives singleLineHeight 16 and halfDeltaHeight
			// 0; singleLineHeight 24 alone gives halfDeltaHeight 8; halfDeltaHeight 6 alone gives
			// singleLineHeight 22; with both set, halfDeltaHeight is recomputed from
			// singleLineHeight. A negative difference becomes 0 while singleLineHeight stays as
			// given.
			if (halfDeltaHeight < 0) {
				if (singleLineHeight < 0) { // 未指定行高时使用字体高度
					halfDeltaHeight = 0;
					singleLineHeight = fontHeight;
				} else {
					halfDeltaHeight = singleLineHeight - fontHeight;
				}
			} else if (singleLineHeight < 0) {
				singleLineHeight = fontHeight + halfDeltaHeight;
			} else {
				halfDeltaHeight = singleLineHeight - fontHeight;
			}

			halfDeltaHeight = halfDeltaHeight < 0 ? 0 : halfDeltaHeight;

			if (keywords != null && hotspotImage != null) {
				imageColumns = hotspotImage.getWidth() / this.cellWidth;

				imageRows = hotspotImage.getHeight() / this.cellHeight;
			}

			// Missing slots are filled: slot 0 takes the first later entry that is set, 1 copies
			// 0, 2 copies 1 and 3 copies 0, so with only slot 3 set all four get its value.
			if (fillDefaultImages) {

				if (normalBackgrounds[0] == null) {
					for (int i = 1; i < normalBackgrounds.length; i++) {
						if (normalBackgrounds[i] != null) {
							normalBackgrounds[0] = normalBackgrounds[i];
							break;
						}
					}
				}

				if (normalBackgrounds[1] == null) {
					normalBackgrounds[1] = normalBackgrounds[0];
				}

				if (normalBackgrounds[2] == null) {
					normalBackgrounds[2] = normalBackgrounds[1];
				}

				if (normalBackgrounds[3] == null) {
					normalBackgrounds[3] = normalBackgrounds[0];
				}

				if (focusBackgrounds[0] == null) {
					for (int i = 1; i < focusBackgrounds.length; i++) {
						if (focusBackgrounds[i] != null) {
							focusBackgrounds[0] = focusBackgrounds[i];
							break;
						}
					}
				}

				if (focusBackgrounds[1] == null) {
					focusBackgrounds[1] = focusBackgrounds[0];
				}

				if (focusBackgrounds[2] == null) {
					focusBackgrounds[2] = focusBackgrounds[1];
				}

				if (focusBackgrounds[3] == null) {
					focusBackgrounds[3] = focusBackgrounds[0];
				}
			}
		}

		// A size changed by auto-sizing is laid out again by the base class.
		if (relayout()) {
			super.updateLayout(true);
		}

		// pageSpan is the inner height rounded down to whole lines: height 100, paddings 5 and 5,
		// focusInset 1 and singleLineHeight 20 give 89 - 9 = 80.
		pageSpan = this.height - paddingTop - paddingBottom - focusInset
				- (this.height - paddingTop - paddingBottom - focusInset)
				% this.singleLineHeight;

		updateLayout();

		// The clicked state is read from the static store shared by all labels; only the string
		// "true" counts as clicked.
		if (this.stateKey != null) {

			if (sharedStateStore == null) {
				sharedStateStore = new EvnenexCache("_state_clicked");
			}

			String state = sharedStateStore.getString(stateKey);
			if (state != null && state.equals("true")) {
				clickedState = true;
			} else {
				clickedState = false;
			}
		}
	}

	/**
	 * every region takes four values
	 */
	public final void setHotspots(int[] rects) {

		// Values are grouped in fours as {x, y, width, height}. Values past the last full group
		// are ignored, and an array with fewer than four values leaves the previous regions in
		// place. Regions take effect at the next relayout.
		if (rects != null) {

			int n = rects.length >> 2;

			if (n > 0) {
				hotspotRegions = new int[n][4];
				for (int i = 0; i < n << 2; i++) {
					hotspotRegions[i >> 2][i % 4] = rects[i];
				}
			}

		} else {

			hotspotRegions = null;
		}
	}

	public final String getText() {
		return this.text;
	}

	public final void scrollUp() {

		if (lineMetrics != null && lineMetrics.length > 0) {
			int delta = focusInset + paddingTop - this.scrollCurrent;
			int line = this.findLineIndex(delta, true);

			int rest = lineMetrics[line][0] - (lineMetrics[line][1] - delta);
			// 是否在line的中间
			if (wrapped) {
				this.scrollBy(rest);
			} else if (line > 0) {
				this.scrollBy(lineMetrics[line - 1][0]);
			}

		} else {
			// A remainder means a partly hidden line, which is scrolled into view; otherwise one
			// whole line is scrolled.
			int delta = (paddingTop + focusInset - this.scrollCurrent)
					% singleLineHeight;

			if (delta != 0) {
				this.scrollBy(delta);
			} else {
				this.scrollBy(this.singleLineHeight);
			}
		}
	}

	public final void scrollDown() {
		if (this.lineMetrics != null && this.lineMetrics.length > 0) {

			// Mirror of scrollUp at the bottom edge: rest is the visible part of the line there,
			// and a cut line is scrolled up by its hidden part, otherwise by the next line's
			// height.
			int delta = height - paddingBottom - focusInset
					- this.scrollCurrent;

			int line = findLineIndex(delta, false);
			int rest = this.lineMetrics[line][0]
					- (this.lineMetrics[line][1] - delta);

			// 是不是在line的中间
			if (wrapped) {
				this.scrollBy(-(this.lineMetrics[line][0] - rest));
			} else if (line < this.lineMetrics.length - 1) {
				this.scrollBy(-this.lineMetrics[line + 1][0]);
			}
		} else {
			// A remainder means the next line shows delta pixels, so singleLineHeight minus delta
			// more reveals it.
			int delta = (height - paddingBottom - focusInset - this.scrollCurrent)
					% this.singleLineHeight;

			if (delta != 0) {
				this.scrollBy(-(this.singleLineHeight - delta));
			} else {
				this.scrollBy(-this.singleLineHeight);
			}
		}
	}

	/**
	 * 向上翻一页
	 */
	public final boolean scrollToStart() {

		// Moves the content down toward its start by about a view, not straight to it, and returns
		// false after posting onLabelScrollBOF when there is nothing above.
		if (!this.isScrollable()) {
			postEvent("onLabelScrollBOF");
			return false;
		} else if (this.scrollCurrent == paddingTop) {
			postEvent("onLabelScrollBOF");
			return false;
		}

		if (this.lineMetrics != null && this.lineMetrics.length > 0) {

			int relative = paddingTop - this.scrollCurrent;

			int realHeight = height - paddingTop - paddingBottom;

			int line = findLineIndex(relative, true);

			int rest = realHeight - (this.lineMetrics[line][1] - relative);

			rest = rest < 0 ? 0 : rest;

			line = this.findLineIndex(relative - rest, true);

			if (wrapped) {
				rest -= (this.lineMetrics[line][1] - (relative - rest));

				rest = rest < 0 ? 0 : rest;
			}

			this.scrollBy(rest);
		} else {

			// A page is pageSpan less one line, so one line of the old view stays: pageSpan 80 and
			// singleLineHeight 20 scroll 60 when no line is cut.
			int delta = (paddingTop + focusInset - this.scrollCurrent)
					% singleLineHeight;

			if (delta != 0 && halfDeltaHeight + delta < singleLineHeight) {
				this.scrollBy(this.pageSpan - (this.singleLineHeight - delta));
			} else {
				this.scrollBy(this.pageSpan - this.singleLineHeight);
			}
		}
		return true;
	}

	/**
	 * 向下翻一页
	 */
	public final boolean scrollToEnd() {

		// Mirror of scrollToStart toward the end; it posts onLabelScrollEOF and returns false when
		// the text is already at scrollMin or is not scrollable.
		if (!this.isScrollable()) {
			postEvent("onLabelScrollEOF");
			return false;
		} else if (this.scrollCurrent == this.scrollMin) {
			postEvent("onLabelScrollEOF");
			return false;
		}

		if (this.lineMetrics != null && this.lineMetrics.length > 0) {
			int relative = this.height - paddingBottom - this.scrollCurrent;

			int realHeight = height - paddingTop - paddingBottom;

			int line = this.findLineIndex(relative, false);

			// rest is the view height minus the visible part of the line at the bottom edge, then
			// cut back so the new bottom edge lands on a line's top rather than inside it.
			int rest = realHeight
					- (this.lineMetrics[line][0] - (this.lineMetrics[line][1] - relative));

			rest = rest < 0 ? 0 : rest;

			line = this.findLineIndex(relative + rest, false);

			if (wrapped) {
				rest -= (this.lineMetrics[line][0] - (this.lineMetrics[line][1] - (relative + rest)));

				rest = rest < 0 ? 0 : rest;
			}
			this.scrollBy(-rest);

		} else {

			int delta = (this.height - paddingTop - paddingBottom - focusInset - this.scrollCurrent)
					% this.singleLineHeight;

			if (delta != 0 && this.halfDeltaHeight + delta < this.singleLineHeight) {
				this.scrollBy(delta - this.pageSpan);
			} else {
				this.scrollBy(this.singleLineHeight - this.pageSpan);
			}
		}
		return true;
	}

	public final void openInput() {
		// inputConstraint 10 picks a contact and sends the params kept from earlier picks. Without
		// a picker a tip is shown from the contactsEmpty string, with GameConfig.isFirstRun set to
		// true around the call and restored afterwards.
		if (inputConstraint == 10) {
			if (inputParams == null) {
				inputParams = new Hashtable();
			}
			if (ContactPicker.isAvailable()) {
				ContactPickRequest request = new ContactPickRequest(this);
				if (inputParams.size() > 0) {
					Enumeration keys = inputParams.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						request.putParam(key, (String) inputParams.get(key));
					}
				}
				GameMidlet.getMainCanvas().pickContact(request);
			} else {
				boolean modal = GameConfig.isFirstRun;
				GameConfig.isFirstRun = true;
				((GameActivity) GameActivity.activityContext).showTip(StringResources.getStringByKey("contactsEmpty"));
				GameConfig.isFirstRun = modal;
			}
		} else if (!inputDisabled && GameConfig.lastLevel > 3) {
			if (InputHelper.getInstance() == null || InputHelper.getInstance().getListener() != this) {
				int[] bounds = { visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3] };
				InputHelper helper = InputHelper.attach(this);
				helper.setInputType(inputConstraint);
				helper.setTextSize(fontFace);
				if (normalBackgrounds[stateCode] != null) {
					helper.setTextColor(normalBackgrounds[stateCode].getInt());
				} else {
					helper.setTextColor(0);
				}
				helper.setMaxLength(maxLength);
				helper.setMultiline(false);
				helper.showInput(bounds[0], bounds[1], bounds[2], bounds[3], displayText);
			}
		} else {
			this.popup = new ChatInputActivity(false, null, null, -1, inputTitle, displayText, this);
			this.popup.setInputType(inputConstraint);
			this.popup.showInput(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2],
					this.visibleBounds[3], font.getTextSize(), maxLength, "");
		}
	}

	@Override
	protected final byte dispatchPointer(byte type, TouchState touch) {
		// Pointer events reach this label only when the base class returned neither 1 nor 3.
		byte result = super.dispatchPointer(type, touch);
		if (result != 1 && result != 3) {
			switch (type) {
			case 29:
				// Once a drag starts scrolling, rootEventSink stays true, so later moves keep
				// scrolling this label without checking canScrollBy again, until scrollBy refuses
				// at a bound and the event is released with 2.
				if (dragEnabled && (rootEventSink || canScrollBy(touch.deltaX, touch.deltaY))) {
					rootEventSink = true;
					if (!scrollBy(touch.deltaY)) {
						rootEventSink = false;
						return 2;
					}
					return 1;
				}
				break;

			case 30:
				if (dragEnabled) {
					int velocityX = touch.velocityX;
					int velocityY = touch.velocityY;
					clearCancelEffect();
					if (canScrollBy(velocityX, velocityY)) {
						// The fling is limited to the distance left in its direction: with range
						// 60 and position 20, a positive velocity can travel 20 and a negative one
						// 40. updateLogic then plays it.
						setCancelEffect(new FlingAnimation(0, velocityY, 0,
								velocityY > 0 ? getPosition(0) : getRange(0) - getPosition(0)));
						logger.debug("prepareAutoScroll -->speedy:" + velocityY);
						return 1;
					}
				}
				break;

			case 50:
				clearCancelEffect();
				break;

			default:
				break;
			}

			// A press on a hotspot of a painted line focuses it, so the release can activate it.
			if (type == 25) {
				if (containsPoint(touch.startX, touch.startY) && hotspotMode != 0 && hotspotRects != null) {
					for (int i = 0; i < hotspotRects.length; i++) {
						int line = hotspotRects[i][1];
						if (line >= firstVisibleLine && line <= lastVisibleLine) {
							int[] bounds = hotspotBounds(i);
							if (touch.startX >= bounds[0] && touch.startX <= bounds[0] + bounds[2]
									&& touch.startY >= bounds[1] && touch.startY <= bounds[3] + bounds[1]) {
								focusedHotspot = i;
								return 1;
							}
						}
					}
				}
			} else if (type == 27 && containsPoint(touch.upX, touch.upY)) {
				// Releasing over the focused hotspot activates it; otherwise a release inside the
				// label acts like the select key.
				if (hotspotMode != 0 && focusedHotspot != -1 && hotspotRects != null) {
					int[] bounds = hotspotBounds(focusedHotspot);
					if (touch.upX >= bounds[0] && touch.upX <= bounds[0] + bounds[2]
							&& touch.upY >= bounds[1] && touch.upY <= bounds[3] + bounds[1]) {
						activateHotspot(focusedHotspot);
						return 1;
					}
				}
				if (verticalScroll) {
					if (scrollDirection == 1) {
						if (scrollToEnd()) {
							return 1;
						}
					} else if (inputEnabled) {
						openInput();
						return 1;
					}
				} else if (inputEnabled) {
					openInput();
					return 1;
				}
			}
			result = 2;
		}
		return result;
	}

	@Override
	protected final void paintForeground(Graphics dc) {

		// Nothing is drawn until a layout has set displayText and, in multi-line mode,
		// textSections.
		if (this.visibleBounds == null || this.displayText == null) {
			return;
		}

		if (verticalScroll) {
			if (this.textSections == null || this.textSections.length == 0) {
				return;
			}
		}

		// Everything is clipped to visibleBounds; image cells narrow the clip and restore it after
		// each draw.
		dc.setClip(this.visibleBounds[0], this.visibleBounds[1],
				this.visibleBounds[2], this.visibleBounds[3]);

		dc.setFont(this.font);

		if (!verticalScroll) {

			// 让出图标的位置
			this.textBaseX = this.textPos
					+ ((this.icon != null) ? (this.icon.getWidth() + iconGap) : 0);

			// In single-line mode, sections are offset from textBaseX, which is textPos moved past
			// the icon, and lineY follows scrollCurrent.
			this.lineY = y + scrollCurrent + focusInset;

			if (this.icon != null) {
				dc.drawImage(this.icon, this.textPos, this.lineY + iconY, textAlign | 0x10);
			}

			int[][][] sections = this.textSections;
			for (int i = 0; i < sections[0].length; i++) {

				int textX = this.textBaseX + sections[0][i][0];

				int textY = this.lineY + ((singleLineHeight - fontHeight) >> 1);

				if (!isInView(textX, this.lineY, false)) {
					continue;
				}

				// The outline is four copies, one pixel left, right, up and down, in the focus
				// colour, drawn before the text so the text covers their middle.
				if (this.hasFocusImage && this.focusBackgrounds[this.stateCode] != null) {
					dc.setColor(this.focusBackgrounds[this.stateCode].getInt());
					dc.drawSubstring(this.displayText, sections[0][i][2],
							sections[0][i][3], textX - 1, textY, textAlign | 0x10);
					dc.drawSubstring(this.displayText, sections[0][i][2],
							sections[0][i][3], textX + 1, textY, textAlign | 0x10);
					dc.drawSubstring(this.displayText, sections[0][i][2],
							sections[0][i][3], textX, textY - 1, textAlign | 0x10);
					dc.drawSubstring(this.displayText, sections[0][i][2],
							sections[0][i][3], textX, textY + 1, textAlign | 0x10);
				}

				if (this.normalBackgrounds[this.stateCode] != null) {
					// A clicked label with stateImage set draws its text in that colour instead of
					// the state colour.
					if (this.clickedState && this.stateImage != null) {
						dc.setColor(this.stateImage.getInt());
					} else {
						dc.setColor(this.normalBackgrounds[this.stateCode].getInt());
					}

					dc.drawSubstring(this.displayText, sections[0][i][2],
							sections[0][i][3], textX, textY, textAlign | 0x10);
				}
			}

			// 绘制关键字图标
			if (this.inlineImageRects != null) {
				// Cells are centred in singleLineHeight; the whole hotspotImage is drawn shifted
				// so only the wanted cell falls inside the clip that clipToIntersection sets.
				int r = this.lineY + ((this.singleLineHeight - cellHeight) >> 1);

				for (int i = 0; i < this.inlineImageRects.length; i++) {

					int imageX = this.textBaseX + this.inlineImageRects[i][1];

					if (isInView(imageX, this.lineY, true)
							&& clipToIntersection(dc, this.visibleBounds, imageX, r, cellWidth, cellHeight)) {
						dc.drawImage(this.hotspotImage, imageX - columnOffset(this.inlineImageRects[i][3]),
								r - rowOffset(this.inlineImageRects[i][3]), textAlign | 0x10);

						dc.setClip(this.visibleBounds[0], this.visibleBounds[1],
								this.visibleBounds[2], this.visibleBounds[3]);
					}
				}
			}

		} else {

			// 绘制热点下划线
			if (this.hotspotRects != null && this.hotspotRects.length > 0) {

				// Multi-line mode draws the hotspot underlines first so the text goes over them.
				// Hotspots are in line order, so the loop stops at the first one below the view.
				for (int i = 0; i < this.hotspotRects.length; i++) {

					int line = this.hotspotRects[i][1];

					if (this.lineMetrics != null && this.lineMetrics.length > 0) {

						// A line's top is scrollBase plus how far that line starts below the first
						// visible line, the same formula used for the text and in hotspotBounds.
						this.lineY = this.y
								+ scrollBase
								+ (this.lineMetrics[line][1] - this.lineMetrics[line][0])
								- (this.lineMetrics[firstVisibleLine][1] - this.lineMetrics[firstVisibleLine][0])
								+ focusInset;

						if (this.lineY > this.visibleBounds[1] + this.visibleBounds[3]) {
							break;
						}

						if (this.lineY + ((lineMetrics[line][0] + fontHeight) >> 1) < this.visibleBounds[1]) {
							continue;
						}

					} else {

						this.lineY = y + scrollBase + this.singleLineHeight
								* (line - firstVisibleLine) + focusInset;

						if (this.lineY > this.visibleBounds[1] + this.visibleBounds[3]) {
							break;
						}

						if (this.lineY + fontHeight < this.visibleBounds[1]) {
							continue;
						}
					}

					if (line >= firstVisibleLine && line <= lastVisibleLine) {

						int color;
						int t;

						// A negative colour or a zero thickness draws nothing.
						if (focusedHotspot == i) {
							color = this.highlightTextColor;
							t = this.highlightOffset;
						} else {
							color = this.highlightColor;
							t = this.highlightThickness;
						}

						if (color >= 0 && t != 0) {
							dc.setColor(color);

							int[] points = hotspotBounds(i);

							// The bar sits one pixel below the ascent; a negative thickness draws
							// it upward from there by its magnitude.
							if (t > 0) {
								dc.fillRect(points[0], points[1] + 1 + Math.abs(this.font.ascent),
										points[2], t);
							} else {
								dc.fillRect(points[0], points[1] + 1 + Math.abs(this.font.ascent) + t,
										points[2], -t);
							}
						}
					}
				}
			}

			// Lines are painted from firstVisibleLine to lastVisibleLine, and the loop returns
			// once a line starts below the view.
			for (int i = this.firstVisibleLine; i <= lastVisibleLine; i++) {

				if (i < 0) {
					continue;
				}

				if (this.lineMetrics != null && this.lineMetrics.length > 0) {

					this.lineY = y
							+ scrollBase
							+ (this.lineMetrics[i][1] - this.lineMetrics[i][0])
							- (this.lineMetrics[firstVisibleLine][1] - this.lineMetrics[firstVisibleLine][0])
							+ focusInset;

					if (this.lineY > this.visibleBounds[1] + this.visibleBounds[3]) {
						// 已经走出可视区了,不用继续
						return;
					}

					// Image cells exist only with lineMetrics, since the single-section fast path
					// never stores any. The cell's x follows alignment, while the clip uses the
					// cell's left x.
					if (this.inlineImageRects != null
							&& this.lineY + ((lineMetrics[i][0] + cellHeight) >> 1) > this.visibleBounds[1]) {

						// 绘制关键字图标
						for (int j = 0; j < this.inlineImageRects.length; j++) {

							if (this.inlineImageRects[j][0] != i) {
								continue;
							}

							int r = this.lineY + ((lineMetrics[i][0] - cellHeight) >> 1);

							int imageX;
							switch (alignment) {

							case 1:
								imageX = this.x
										+ ((this.inlineImageRects[j][1] + this.inlineImageRects[j][2]) >> 1);
								break;

							case 2:
								imageX = this.x + this.inlineImageRects[j][2];
								break;

							default:
								imageX = this.x + this.inlineImageRects[j][1];
								break;
							}

							if (clipToIntersection(dc, this.visibleBounds,
									this.inlineImageRects[j][1] + this.x, r, cellWidth, cellHeight)) {

								dc.drawImage(this.hotspotImage, imageX - columnOffset(this.inlineImageRects[j][3]),
										r - rowOffset(this.inlineImageRects[j][3]), textAlign | 0x10);

								dc.setClip(this.visibleBounds[0], this.visibleBounds[1],
										this.visibleBounds[2], this.visibleBounds[3]);
							}
						}
					}

				} else {

					this.lineY = y + scrollBase + singleLineHeight
							* (i - firstVisibleLine) + focusInset;

					if (this.lineY > this.visibleBounds[1] + this.visibleBounds[3]) {
						return;
					}

					if (this.lineY + fontHeight < this.visibleBounds[1]) {
						continue;
					}
				}

				// 描边
				if (this.focusBackgrounds[this.stateCode] != null) {

					// The outline is four one-pixel offset copies of each non-empty section.
					dc.setColor(this.focusBackgrounds[this.stateCode].getInt());
					for (int j = 0; j < this.textSections[i].length; j++) {

						if (this.textSections[i][j][3] <= 0) {
							continue;
						}

						int textX;
						switch (alignment) {

						case 1:
							textX = this.x
									+ ((this.textSections[i][j][0] + this.textSections[i][j][1]) >> 1);
							break;

						case 2:
							textX = this.x + this.textSections[i][j][1];
							break;

						default:
							textX = this.x + this.textSections[i][j][0];
							break;
						}

						// With lineMetrics, the text is centred vertically in its row height.
						int textY = this.lineY;
						if (this.lineMetrics != null) {
							textY += (lineMetrics[i][0] - fontHeight) >> 1;
						}

						dc.drawSubstring(this.displayText, this.textSections[i][j][2],
								this.textSections[i][j][3], textX + 1, textY, textAlign | 0x10);

						dc.drawSubstring(this.displayText, this.textSections[i][j][2],
								this.textSections[i][j][3], textX - 1, textY, textAlign | 0x10);

						dc.drawSubstring(this.displayText, this.textSections[i][j][2],
								this.textSections[i][j][3], textX, textY + 1, textAlign | 0x10);

						dc.drawSubstring(this.displayText, this.textSections[i][j][2],
								this.textSections[i][j][3], textX, textY - 1, textAlign | 0x10);
					}
				}

				if (this.normalBackgrounds[this.stateCode] != null) {
					if (this.clickedState && stateImage != null) {
						dc.setColor(this.stateImage.getInt());
					} else {
						dc.setColor(this.normalBackgrounds[this.stateCode].getInt());
					}

					for (int j = 0; j < this.textSections[i].length; j++) {

						if (this.textSections[i][j][3] <= 0) {
							continue;
						}

						// 第一行的图标
						if (iconLineIndex == i && j == 0 && this.icon != null) {

							// The icon goes before the first section of the line chosen in
							// layoutText. textPos is reused here as the icon's shift within that
							// section: half the free space when centred and all of it when
							// right-aligned, computed from iconWidth.
							switch (alignment) {

							case 1:
								this.textPos = ((this.textSections[i][j][1] - this.textSections[i][j][0]) - this.iconWidth) >> 1;
								break;

							case 2:
								this.textPos = (this.textSections[i][j][1] - this.textSections[i][j][0])
										- this.iconWidth;
								break;

							default:
								this.textPos = 0;
								break;
							}

							dc.drawImage(this.icon,
									this.x + this.textSections[i][j][0] - iconGap + this.textPos,
									this.lineY + this.iconY, 24);
						}

						int textX;
						switch (alignment) {

						case 1:
							textX = this.x
									+ ((this.textSections[i][j][0] + this.textSections[i][j][1]) >> 1);
							break;

						case 2:
							textX = this.x + this.textSections[i][j][1];
							break;

						default:
							textX = this.x + this.textSections[i][j][0];
							break;
						}

						if (this.lineMetrics != null) {
							dc.drawSubstring(this.displayText, this.textSections[i][j][2],
									this.textSections[i][j][3], textX,
									this.lineY + ((lineMetrics[i][0] - fontHeight) >> 1), textAlign | 0x10);
						} else {
							dc.drawSubstring(this.displayText, this.textSections[i][j][2],
									this.textSections[i][j][3], textX, this.lineY, textAlign | 0x10);
						}
					}
				}
			}
		}
	}

	public final void setClicked(boolean flag) {

		// Without stateKey nothing is stored or changed. true writes "true" under stateKey in the
		// shared store, and false removes the entry; updateLayout(boolean) reads it back.
		if (this.stateKey == null) {
			logger.debug(name + " click state key is null");
		} else {
			this.clickedState = flag;

			if (sharedStateStore == null) {
				sharedStateStore = new EvnenexCache("_state_clicked");
			}

			if (flag) {
				sharedStateStore.putString(stateKey, "true");
			} else {
				sharedStateStore.remove(stateKey);
			}
		}
	}

	public final void setRawText(String text) {
		// Clearing textSections stops multi-line painting and onUpdate until relayout runs again.
		this.text = text;
		textSections = null;
	}

	@Override
	public final int getPosition(int dir) {
		// Distance scrolled from the start: 0 at the top and up to getRange at the end; any
		// direction other than 0 reports 0.
		return dir == 0 ? paddingTop - scrollCurrent : 0;
	}

	@Override
	public final void refreshVisibility() {
		super.refreshVisibility();
		updateLayout();
	}

	public final void setTextAndRelayout(String text) {
		// The text is laid out at once; if the label sizes itself, the base class lays it out
		// again and the parent is queued.
		setRawText(text);
		setTag(text);

		relayout();
		if (autoSizeFlags != 0) {
			super.updateLayout(true);
			GameMessageDispatcher.queuePendingComponent(this.parent);
		}

		// Auto-scrolling restarts from its first phase for the new text.
		scrollDir = 1;
		scrollPhase = 0;

		// Clamping against both bounds posts the first-page or last-page event for wherever the
		// new text sits.
		if (verticalScroll) {
			clampScroll(true);
			clampScroll(false);
		}
	}

	@Override
	public final int getRange(int pos) {
		// Total vertical scroll distance, paddingTop minus scrollMin, never negative; 0 when the
		// text fits.
		return pos == 0 ? Math.max(0, paddingTop - scrollMin) : 0;
	}

	@Override
	public final void write(String msg) {

		// A non-null message replaces the text and posts onInputOver; null posts onInputCancel and
		// keeps the text.
		if (msg != null) {
			logger.debug("label -->" + name + " set text:" + msg);

			setTextAndRelayout(msg);

			postEvent("onInputOver");
		} else {
			postEvent("onInputCancel");
		}
	}

	@Override
	public final int getViewLength(int dir) {
		// The view length is the inner height, the span that scrollMin is measured against.
		return dir == 0 ? height - paddingTop - paddingBottom : 0;
	}

	public final void appendText(String s) {
		// Null is ignored; otherwise the text grows and is laid out again, and onInputOver is
		// posted as for write.
		if (s != null) {
			if (this.text != null) {
				setTextAndRelayout(this.text + s);
			} else {
				setTextAndRelayout(s);
			}

			this.postEvent("onInputOver");
		}
	}

	@Override
	public final void onUpdate() {

		// Runs auto-scroll once per update, only when autoScrollEnabled is set and the text is
		// scrollable. A non-zero lastScrollTime means a pause is running; it clears after
		// scrollDelay ms, and moves happen only while it is 0. scrollPhase 0 starts a pause at the
		// start, phase 1 moves by scroolSpeed per update, and phase 2 marks a finished pass.
		if (text == null) {
			return;
		}

		if (verticalScroll && (textSections == null || textSections.length == 0)) {
			return;
		}

		if (!autoScrollEnabled || !this.isScrollable()) {
			return;
		}

		markRepaintNeeded();

		// While pendingScroll is set and the label is not attached, scrolling holds; with
		// resetOnRelease a started pass goes back to the start.
		if (pendingScroll && !isAttached()) {

			if (resetOnRelease) {
				if (!verticalScroll) {
					if (scrollPhase != 0) {
						textPos = x + paddingLeft + (hasFocusImage ? 1 : 0);
						scrollPhase = 0;
					}
				} else if (scrollPhase != 0) {
					// 重置为头部
					scrollCurrent = paddingTop;
					scrollPhase = 0;
					updateScrollPos();
					updateVisibleRange();
				}
				scrollDir = 1;
			}

		} else {

			if (lastScrollTime > 0L
					&& System.currentTimeMillis() - lastScrollTime >= scrollDelay) {
				lastScrollTime = 0L;
			}

			if (!verticalScroll) {

				// 等待时间结束
				if (lastScrollTime == 0L) {

					// Type 0 moves left until the end shows, pauses, jumps back to the start and
					// pauses again; with scrollMin 30 and scroolSpeed 1 a pass takes 30 updates.
					if (scrollType == 0) {

						if (scrollPhase == 0) {
							textPos = x + paddingLeft + (hasFocusImage ? 1 : 0);
							lastScrollTime = System.currentTimeMillis();
							scrollPhase++;

						} else if (scrollPhase == 2) {

							scrollPhase = 0;
							textPos = x + paddingLeft + (hasFocusImage ? 1 : 0);

						} else {
							textPos -= scroolSpeed;

							textPos = Math.max(textPos, x + paddingLeft - scrollMin);

							if (textPos == x + paddingLeft - scrollMin) {
								lastScrollTime = System.currentTimeMillis();
								scrollPhase = 2;
							}
						}

					} else if (scrollType == 1) {

						// Type 1 goes back and forth between start and end, with scrollDir giving
						// the direction and a pause at each end.
						if (scrollPhase == 0) {
							lastScrollTime = System.currentTimeMillis();
							scrollPhase++;

						} else if (scrollDir == 0) {

							textPos += scroolSpeed;
							textPos = Math.min(textPos, x + paddingLeft);

							if (textPos == x + paddingLeft) {
								scrollDir = 1;
								lastScrollTime = System.currentTimeMillis();
							}

						} else {

							textPos -= scroolSpeed;
							textPos = Math.max(textPos, x + paddingLeft - scrollMin);

							if (textPos == x + paddingLeft - scrollMin) {
								scrollDir = 0;
								lastScrollTime = System.currentTimeMillis();
							}
						}

					} else if (scrollType == 2) {

						// Type 2 is a marquee: once the whole content has passed the left padding
						// it re-enters from the right padding, with no pause.
						if (scrollPhase == 0) {
							lastScrollTime = System.currentTimeMillis();
							scrollPhase++;
						} else {
							textPos -= scroolSpeed;
							textPos = Math.max(textPos, x + paddingLeft - contentLength);

							if (textPos == x + paddingLeft - contentLength) {
								textPos = x + width - paddingRight;
							}
						}
					}
				}
			} else if (lastScrollTime == 0L) {

				// The vertical types follow the same phases with scrollCurrent between paddingTop
				// and scrollMin, and refresh the visible lines after each move.
				if (scrollType == 0) {
					// 带延迟的往返效果
					if (scrollPhase == 0) {
						scrollCurrent = paddingTop;
						lastScrollTime = System.currentTimeMillis();
						scrollPhase++;
					} else if (scrollPhase == 2) {
						scrollPhase = 0;
						scrollCurrent = paddingTop;
					} else {
						scrollCurrent -= scroolSpeed;
						scrollCurrent = Math.max(scrollCurrent, scrollMin);

						if (scrollCurrent == scrollMin) {
							lastScrollTime = System.currentTimeMillis();
							scrollPhase = 2;
						}
					}

					this.updateScrollPos();
					this.updateVisibleRange();

				} else if (scrollType == 1) {

					if (scrollPhase == 0) {
						lastScrollTime = System.currentTimeMillis();
						scrollPhase++;
					} else {

						if (scrollDir == 0) {

							scrollCurrent += scroolSpeed;
							scrollCurrent = Math.min(scrollCurrent, paddingTop);

							if (scrollCurrent == paddingTop) {
								scrollDir = 1;
								lastScrollTime = System.currentTimeMillis();
							}

						} else {

							scrollCurrent -= scroolSpeed;
							scrollCurrent = Math.max(scrollCurrent, scrollMin);

							if (scrollCurrent == scrollMin) {
								scrollDir = 0;
								lastScrollTime = System.currentTimeMillis();
							}
						}

						this.updateScrollPos();
						this.updateVisibleRange();
					}

				} else if (scrollType == 2) {

					if (scrollPhase == 0) {
						lastScrollTime = System.currentTimeMillis();
						scrollPhase++;
					} else {

						scrollCurrent -= scroolSpeed;
						// The bound equals minus the total line height, where the last line's
						// bottom reaches the label's top; the content then restarts with its top
						// at the bottom padding.
						scrollCurrent = Math.max(scrollCurrent, -height + paddingBottom + scrollMin);

						if (scrollCurrent == -height + paddingBottom + scrollMin) {
							scrollCurrent = height - paddingBottom;
						}

						this.updateScrollPos();
						this.updateVisibleRange();
					}
				}
			}
		}
	}

	@Override
	public final void scrollToEnd(int start) {
		// The ScrollAble entry points act only for direction 0, the vertical axis in this class.
		if (start == 0) {
			scrollToEnd();
		}
	}

	@Override
	public final boolean canScrollBy(int x, int y) {
		// Accepts only mostly vertical motion, in multi-line mode with scrollDirection 0, and only
		// toward a side with room left: negative y needs scrollCurrent above scrollMin, and
		// positive y needs it below paddingTop.
		return scrollDirection == 0 && isScrollable() && verticalScroll
				&& Math.abs(y) > Math.abs(x)
				&& ((y < 0 && this.scrollCurrent > scrollMin) || (y > 0 && this.scrollCurrent < paddingTop));
	}

	@Override
	public final void scrollToStart(int dir) {
		if (dir == 0) {
			scrollToStart();
		}
	}

	@Override
	public final void scrollBy(int dir, int delta) {
		if (dir == 0) {
			scrollBy(delta);
		}
	}

	public final void setLineSpacing(int lineH) {
		// singleLineHeight is derived again from this only in the first-layout branch of
		// updateLayout(boolean), so this must be called before the label is first laid out.
		halfDeltaHeight = lineH;
		singleLineHeight = -1;
	}

	/**
	 * 核心滚动方法
	 */
	public final boolean scrollBy(int deltaY) {

		// Only labels with scrollDirection 0 scroll here. A positive deltaY moves the content down
		// toward its start and a negative one toward scrollMin; 0 takes the second branch, so at
		// scrollMin it posts onLabelScrollEOF and returns false.
		if (scrollDirection != 0) {
			return false;
		}

		int orgScrollY = this.scrollCurrent;

		if (deltaY > 0) {

			if (!isScrollable()) {
				postEvent("onLabelScrollBOF");
				return false;
			}

			if (scrollCurrent == paddingTop) {
				postEvent("onLabelScrollBOF");
				return false;
			}

			scrollCurrent += deltaY;

			clampScroll(false);

		} else {

			if (!isScrollable()) {
				postEvent("onLabelScrollEOF");
				return false;
			}

			if (scrollCurrent == scrollMin) {
				postEvent("onLabelScrollEOF");
				return false;
			}

			scrollCurrent += deltaY;
			clampScroll(true);
		}

		// The visible lines are refreshed before returning, since paint and hotspot focus rely on
		// them.
		updateScrollPos();
		updateVisibleRange();
		// Pinned children move by the change actually applied after clamping: from -50 with
		// scrollMin -55, a deltaY of -20 moves them by -5.
		int scroll = this.scrollCurrent - orgScrollY;
		if (children != null) { // move pinned objects
			for (int i = 0; i < children.size(); i++) {
				UiComponent child = children.get(i);
				if (child.snapToParent && !(child instanceof ScrollBar)) {
					SceneManager.getInstance().moveComponent(child, 0, scroll);
				}
			}
		}
		return true;
	}

	@Override
	public final void show2() {
		super.show2();
		// Showing again clamps the position against both bounds and posts the matching page event.
		if (verticalScroll) {
			clampScroll(true);
			clampScroll(false);
		}
	}
}
