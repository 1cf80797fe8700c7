/*
 * Holds the text of one chapter and splits it into pages of line rectangles for the current page
 * layout, with a cursor marking the current page. Text must be set first
 * (EbookStorage.loadBookText does this); only then can updateLayout paginate, and it re-breaks
 * lines only when text size, title size or font family change. After a re-layout, any pending
 * scroll target picks the page whose range holds that character index. The navigation methods move
 * the cursor only when the target page exists, and return that page or null.
 */
package com.evnenex.mtk.control.ebook;

import app.device.TextMetrics;
import com.evnenex.config.LineBreakResult;
import com.evnenex.config.LineBreaker;
import com.evnenex.config.PalmUtils;
import com.evnenex.net.SlotListener;
import com.dalretra.android.GameActivity;

import java.util.Vector;

public final class EbookBook implements SlotListener {
	
	private String text;
    private EBook book;
	private String fileName;
	
    /**
     * Chapter number; EbookStorage.loadBookText also uses it as the file name of the chapter text
     * under the book's chapters directory.
     */
    private int bookIndex = -1;
    /**
     * PageContent objects in page order; page n receives the line rectangles from n * linesPerPage
     * up to the next page's first line.
     */
    private Vector pages;
    /**
     * Lower bound checked by pageAt and the page that gotoFirstPage moves to.
     */
    private int firstPageIndex;
    private int currentPageIndex;

    /**
     * Settings used by the last pagination; the initial -1 values force the first valid
     * updateLayout to paginate.
     */
    private int cachedTextSize = -1;
    private int cachedTitleSize = -1;
    private int cachedFontFamily = -1;
    /**
     * Character index to bring into view after the next layout; values of 0 or below mean none.
     */
    private long scrollTarget = -1;
	
	public EbookBook(EBook book, int bookIndex, String fileName) {
        pages = new Vector();
        this.book = book;
        this.bookIndex = bookIndex;
        this.fileName = fileName;
	}

	/**
	 * Returns null for indices below firstPageIndex or past the end, so the navigation methods
	 * stop at either edge without moving.
	 */
	private PageContent pageAt(int index) {
		return (index < this.firstPageIndex || index >= this.pages.size()) ? null : (PageContent) this.pages.get(index);
	}

	public final int getPageCount() {
		return this.pages.size();
	}

	public final void setScrollTarget(long index) {
		this.scrollTarget = index;
	}
	
	public final void updateLayout(PageLayout params) {
		// Nothing happens until text, file name and a non-zero page size are all present.
		if (params != null && text != null && fileName != null && params.height != 0 && params.width != 0) {
            int currentTextSize = params.getTextSize();
            int currentTitleSize = params.getTitleSize();
            int currentFontFamily = params.getFontFamily();
            // Pagination is redone only when one of the three font settings differs from the
            // cached ones; a call with the same settings keeps the existing pages and the current
            // page.
            if (cachedTextSize != currentTextSize || cachedTitleSize != currentTitleSize || cachedFontFamily != currentFontFamily) {
            	cachedTextSize = currentTextSize;
            	cachedTitleSize = currentTitleSize;
            	cachedFontFamily = currentFontFamily;
            	LineBreakResult breaker = new LineBreakResult();
            	TextMetrics font = params.getFont();
                String str = text;
                // The horizontal inset comes from marginTop and marginBottom; PageLayout.setBounds
                // gives all four margins the same value, e.g. width 300 gives margins 10 and a
                // text width of 280.
                int left = params.marginTop;
                int width = params.width - params.marginTop - params.marginBottom;
                if (width < 0) {
					return;
				}
                
                // A negative offset falls back to twice PalmUtils.readCount of the font; this
                // offset is the paragraph indent.
                int offset = params.getCharOffset();
                if (offset < 0) {
                	offset = PalmUtils.readCount(font) << 1;
				}
				int pos = 0;
				boolean indent = true;
	            int loops = 0;
	            Vector rects = new Vector();
	            // Each pass breaks one line starting at pos; loops counts consecutive passes that
	            // did not advance, so five stalls in a row end the loop instead of spinning.
	            while (pos < str.length() && loops < 5) {
	            	// The first line and every line after a newline are indented: the start shifts
	            	// right by offset and the width shrinks by the same amount.
	            	if (indent || breaker.endsWithNewline) {
	                    indent = false;
	                    LineBreaker.breakLine(breaker, str, left + offset, width - offset, pos, null, 0, 0, 0, font);
	                } else {
	                    LineBreaker.breakLine(breaker, str, left, width, pos, null, 0, 0, 0, font);
	                }
	                if (breaker.nextStart == pos) {
	                    ++loops;
	                } else {
	                    loops = 0;
	                }
	                pos = breaker.nextStart;
	                // Only the first line the breaker reports is kept, and an empty result still
	                // adds a zero rectangle, so every pass adds exactly one entry.
	                if (breaker.lines.size() != 0) {
	                     rects.add((int[]) breaker.lines.get(0));
	                } else {
	                     rects.add(new int[] {0, 0, 0, 0});
	                }
	            }
	            // clearPages also resets the cursor to 0, so without a scroll target the reader
	            // lands on the first page.
	            clearPages();
	            // getFont was called above and is what sets the baseline step read here.
	            int lineHeight = params.getBaselineY();
	            int pageHeight = params.height - params.marginLeft - params.marginRight - params.titleHeight;
	            int lineOffset = font.getLineHeight();
	            int totalLines = Math.max(1, pageHeight / lineHeight + (pageHeight % lineHeight >= lineOffset ? 1 : 0));
	            for (int i = 0; i < rects.size(); ++i) {
	                int pageIndex = i / totalLines;
	                PageContent page;
	                if (this.pages.size() > pageIndex) {
	                    page = (PageContent) this.pages.get(pageIndex);
	                } else {
	                    page = new PageContent(this, pageIndex, params);
	                    this.pages.add(page);
	                }
	                page.addItem((int[]) rects.elementAt(i));
	            }
			}
			// If the last page starts after the target, the earlier pages are searched for one
			// whose range covers it; otherwise the last page is chosen. Example: pages starting at
			// 0, 400 and 800 with target 500 select page 1.
			if (scrollTarget > 0) {
				int size = pages.size();
				if (pages != null && size > 0) {
					if (((PageContent) pages.get(size - 1)).getSelectedIndex() > scrollTarget) {
						for (int i = 0; i < size - 1; i++) {
							PageContent content = (PageContent) pages.get(i);
		                	int selectedIndex = content.getSelectedIndex();
		                	int selectionEnd = content.getSelectionEnd();
							if (selectedIndex > 0 && selectionEnd > 0 && scrollTarget >= selectedIndex && scrollTarget <= selectionEnd) {
								currentPageIndex = i;
								break;
							}
						}
					} else {
						currentPageIndex = size - 1;
					}
				}
				// The target is used only once, so later layouts keep whatever page the user turns
				// to.
				this.scrollTarget = -1;
			}
		}
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final int getBookIndex() {
		return this.bookIndex;
	}

	public final String getName() {
		return this.book.getBookId();
	}
	
	public final String getFileName() {
		return this.fileName;
	}

	public final String getText() {
		return this.text;
	}

	public final PageContent getCurrentPage() {
		return this.pageAt(this.currentPageIndex);
	}

	public final PageContent gotoFirstPage() {
		PageContent p = this.pageAt(this.firstPageIndex);
    	if (p != null) {
    		this.currentPageIndex = this.firstPageIndex;
    	}
    	return p;
    }

    public final PageContent gotoLastPage() {
    	PageContent p = this.pageAt(this.pages.size() - 1);
    	if (p != null) {
        	this.currentPageIndex = this.pages.size() - 1;
        }
        return p;
    }

    public final PageContent nextPage() {
        PageContent p = this.pageAt(this.currentPageIndex + 1);
        if (p != null) {
            ++this.currentPageIndex;
        }
        return p;
    }

    public final PageContent prevPage() {
    	PageContent p = this.pageAt(this.currentPageIndex - 1);
        if (p != null) {
          --this.currentPageIndex;
        }
        return p;
    }

    /**
     * Lets each page clear its content before the list is dropped, and resets the cursor even when
     * there were no pages.
     */
    final void clearPages() {
        if (this.pages != null && this.pages.size() > 0) {
            for (int i = 0; i < this.pages.size(); ++i) {
                ((PageContent) this.pages.get(i)).clear();
            }
            this.pages.clear();
        }
        this.currentPageIndex = 0;
    }

    @Override
	public final void onOpened() {
		book.notifyLoadDone();
		((GameActivity) GameActivity.activityContext).showTipAlways("下载成功");
	}

	@Override
	public final void onClosed() {
		book.notifyProgressHide();
		((GameActivity) GameActivity.activityContext).showTipAlways("下载失败");
	}

}
