package com.evnenex.mtk.control.ebook;

import app.device.Graphics;
import java.util.Vector;

/**
 * Represents one logical page in the reader. The page keeps a list of
 * lines where each item holds the line's x offset and the start and length
 * of the text range displayed.
 */
public final class PageContent {
	protected EbookBook source;
	protected int index = -1;
	protected PageLayout metrics;
	protected Vector items;

	PageContent(EbookBook book, int index, PageLayout metrics) {
		this.source = book;
		this.index = index;
		this.metrics = metrics;
	}

	/**
	 * Returns the text start of the first line with a non-empty range, that is item[2] or item[3]
	 * non-zero, or -1 when there are no lines.
	 */
	public final int getSelectedIndex() {
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				int[] item = (int[]) items.get(i);
				if (item[2] != 0 || item[3] != 0) {
					return item[2];
				}
			}
		}

		return -1;
	}

	/**
	 * Returns the last character index, start plus length minus one; for example start 40 with
	 * length 10 gives 49. The loop checks every line from the last down to the first.
	 */
	public final int getSelectionEnd() {
		if (items != null && items.size() > 0) {
			for (int i = items.size() - 1; i >= 0; i--) {
				int[] item = (int[]) items.get(i);
				if (item[2] != 0 || item[3] != 0) {
					return item[2] + item[3] - 1;
				}
			}
		}

		return -1;
	}

	public final void addItem(int[] item) {
		if (items == null) {
			items = new Vector();
		}

		items.add(item);
	}

	/**
	 * The header shows the file name and the one-based page number over the total, for example
	 * index 4 of 12 shows "5/12".
	 */
	public final void draw(Graphics g, PageLayout layout) {
		g.setClip(0, 0, layout.width, layout.height);
		int x = layout.marginLeft;
		int y = layout.width - layout.marginBottom;
		if (source != null) {
			g.setColor(layout.getIndent());
			g.setFont(layout.textFont);
			g.drawString(source.getFileName() + "    " + (index + 1) + "/"
					+ source.getPageCount(), y, x, 24);
		}

		// Lines start below the header and each one advances by the layout's baseline step.
		x += layout.titleHeight;
		int count = items == null ? 0 : items.size();

		for (int i = 0; i < count; i++) {
			int[] item = null;
			if (items != null && items.size() > i) {
				item = (int[]) items.get(i);
			}

			if (item != null) {
				g.setColor(layout.getIndent());
				g.setFont(layout.getFont());
				// Each item holds x offset at item[0], text start at item[2] and length at
				// item[3].
				g.drawText(source.getText(), item[2], item[3], 0 + item[0], x,
						20);
			}

			x += layout.getBaselineY();
		}

	}

	public final void clear() {
		if (items != null) {
			items.clear();
			items = null;
		}

	}
}
