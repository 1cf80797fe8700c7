/*
 * Shows the shelf's books as a vertically scrolling grid of three covers per row, and turns
 * pointer events into selection, opening, removal requests, dragging and flinging. updateLayout
 * derives every size from the view width and fetches the book list, so it must run before painting
 * or hit testing. scrollOffset is shared by the drag code, the animation stepped in updateLogic
 * and paintForeground. It is 0 at the top and negative when scrolled down, may overshoot either
 * end while dragging, and is eased back into [-maxScroll, 0] once the view is idle.
 */
package com.evnenex.mtk.control.ebook;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.DecelerateInterpolator2;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.evnenex.mtk.control.ScrollAble;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;

import java.util.ArrayList;

public final class GridShelfView extends UiComponent implements ScrollAble {

	DirectoryPanel2 listener;
	ArrayList books;
	/**
	 * Per-book cover cells, indexed like books and created on first use by cellAt.
	 */
	ImageSlot[] cells;
	int selectedIndex;
	public boolean touchEnabled;
	/**
	 * Animation position already applied; updateLogic subtracts it to turn the animation's running
	 * position into per-frame steps.
	 */
	private int lastTouchPos;

	private int rowHeight, padding, coverHeight, innerWidth;
	private int maxScroll;
	private int scrollOffset;
	private int titleHeight;

	private int cellWidth;

	private int cellImageHeight;
	/**
	 * Cell framed by the latest hit; clearSelection resets selectedIndex only when this is
	 * non-null.
	 */
	private ImageSlot selectedCell;

	private BitmapImage background3;

	public GridShelfView(String id, DirectoryPanel2 listener) {
		super(id);
		this.selectedIndex = -1;
		this.touchEnabled = true;
		this.listener = listener;

		background3 = EbookAssets.loadEbookImage(GameActivity.activityContext,
				"reader_shelf_grid_bg.png");

	}

	private void clearSelection() {
		if (selectedCell != null) {

			selectedCell.framed=false;
			selectedIndex = -1;
			selectedCell = null;
			markRepaintNeeded();
		}
	}

	@Override
	public final void destroy() {
		super.destroy();
		listener = null;
		if (null != background3) {
			background3.getBitmap().recycle();
			background3 = null;
		}
		books = null;
		cells = null;
		selectedCell = null;
	}

	@Override
	protected final void clearCancelEffect() {
		super.clearCancelEffect();
		scrollingBack = false;
		// Resetting lastTouchPos makes the next animation start stepping from zero.
		lastTouchPos = 0;

	}

	@Override
	protected final void updateLogic() {
		if (cancelEffect != null) {
			if (!cancelEffect.isInitialized()) {
				cancelEffect.initialize(width, height, 0, 0);
			}
			if (motion == null) {
				motion = new Transformation2();
			}
			// The animation reports a Y position measured from its start; for example, positions
			// 10 and then 25 become scroll steps of 10 and 15.
			boolean running = this.cancelEffect
					.getTransformation(this.motion);
			if ((this.motion.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION) {
				int step = (int) this.motion.getPositionY();
				step -= this.lastTouchPos;
				this.lastTouchPos += step;
				this.scrollBy(step);
			}

			if (!running) {
				this.clearCancelEffect();
			}
			markRepaintNeeded();
		}

		// Snap back only when idle: no animation, no claimed drag, no snap already running and no
		// touch held down.
		if (cancelEffect == null && !rootEventSink && !scrollingBack
				&& !touchHeld) {
			snapBackIfNeeded();
		}
	}

	private boolean scrollingBack;
	private boolean touchHeld;

	private void snapBackIfNeeded() {
		// For example, with maxScroll 116 an offset of -150 animates by 34 and an offset of 10 by
		// -10, landing exactly on the nearer end.
		if (scrollOffset < -maxScroll) {
			animateBack(-scrollOffset - maxScroll);
		} else if (scrollOffset > 0) {
			animateBack(-scrollOffset);
		}
	}

	@Override
	public final void updateLayout(boolean newWidth) {
		super.updateLayout(newWidth);
		padding = (int) (width * 0.033333335F);
		rowHeight = (int) (width * 0.41666666F);
		coverHeight = rowHeight * 3 / 4;
		titleHeight = rowHeight - coverHeight;
		innerWidth = width - (padding << 1);
		cellWidth = (width - (padding << 1)) / 3;
		cellImageHeight = rowHeight * 3 / 4 + rowHeight / 80;
		books = GameMidlet.getMainCanvas().getMenuPanel().getBookShelf().getBooks();
		if (cells == null) {

			// Sized once to the current book count; cellAt grows it if the shelf later holds more
			// books.
			cells = new ImageSlot[books == null ? 0 : books.size()];
		}
		// Rows rounded up, times rowHeight, plus one bottom padding, minus the view height. For
		// example, 7 books make 3 rows, and with rowHeight 200, padding 16 and height 500 the
		// range is 116. Content shorter than the view clamps to 0.
		maxScroll = books == null ? 0 : (books.size() / 3 + (books.size() % 3 == 0 ? 0
				: 1))
				* rowHeight + padding - height;
		if (maxScroll < 0) {
			maxScroll = 0;
		}

	}

	// Recomputes the scroll range from the current book count and view height.
	public final void getText() {
		// Relies on the list and sizes stored by updateLayout, so it is meaningful only after a
		// layout pass.
		maxScroll = books == null ? 0 : (books.size() / 3 + (books.size() % 3 == 0 ? 0
				: 1))
				* rowHeight + padding - height;
		if (maxScroll < 0) {
			maxScroll = 0;
		}

	}

	// Maps a point relative to the view to the index of the book under it, or -1.
	private int cellIndexAt(int touchX, int touchY) {
		int index;
		if (books != null && books.size() != 0) {
			// index briefly holds x measured from the grid's left edge; the next line removes the
			// scroll offset and top padding from y.
			index=(touchX - padding);
			touchY += -scrollOffset - padding;
			// 1-based ceiling row and column. An exact boundary maps to the cell before it, and a
			// y on or above the first row's top edge is a miss.
			int row=(touchY / this.rowHeight + (touchY % this.rowHeight == 0 ? 0 : 1));
			if (row > books.size() / 3 + (books.size() % 3 == 0 ? 0 : 1)
					|| touchY <= 0 || index <= 0) {
				index =  -1;
			} else {

				// For example, with padding 16, rowHeight 200, cellWidth 149 and no scroll, the
				// point (200, 250) gives x 184 and y 234, so row 2, column 2 and index 4.
				touchX =( index / this.cellWidth + (index % this.cellWidth == 0 ? 0 : 1));

				index=((row - 1) * 3 + touchX - 1);
				// A point right of the third column, or on an empty slot of the last row, is a
				// miss.
				if (touchX > 3 || index >= books.size()) {
					index = -1;
				}
			}
		} else {
			index = -1;
		}

		return index;
	}

	@Override
	protected final byte dispatchPointer(byte eventType, TouchState tagget) {
		// A super result of 1 or 3 is returned unchanged; otherwise each case below sets 1 or 2.
		byte result = super.dispatchPointer(eventType, tagget);
		if (result == 1 || result == 3) {
			return result;
		}
		boolean hit = true;
		switch (eventType) {
		case 25:
			// The start point picks the cell; a hit frames it, unframes any previous cell and
			// records its index.
			hit = cellIndexAt(tagget.startX - this.x, tagget.startY - y)==-1?false:true;
			if (hit) {
				if (selectedCell != null) {
					selectedCell.framed = false;
				}

				ImageSlot cell = cellAt(cellIndexAt(tagget.startX - this.x, tagget.startY - this.y));
				cell.framed = true;
				selectedCell = cell;
				selectedIndex = cellIndexAt(tagget.startX - this.x, tagget.startY - this.y);
				result = 1;
				break;
			}
			result = 2;
			break;
		case 26:
			// Moving off the selected cell cancels the selection, so a later event 27 opens
			// nothing.
			if (cellIndexAt(tagget.curX - this.x, tagget.curY - this.y)!= selectedIndex) {
				clearSelection();
			}
			result = 2;
			break;
		case 27:
			// Only a cell that is still framed opens its book; the selection is cleared either
			// way.
			int index = selectedCell != null && selectedCell.framed ? selectedIndex
					: -1;
			if (index != -1) {
				GameMidlet.getMainCanvas().getMenuPanel().getBookShelf().openBook((EBook) books.get(index));
				this.clearSelection();
			}

			this.clearSelection();
			result = 2;
			break;
		case 28:
			if (selectedIndex != -1) {
				listener.requestRemove((EBook) books.get(selectedIndex));
				this.clearSelection();
			}
			result = 2;
			break;
		case 29: {
			// The drag is claimed once vertical motion dominates and stays claimed through
			// rootEventSink. If scrollBy refuses because something sits past the edge, the claim
			// is released and the event returns 2.
			if (touchEnabled&&(rootEventSink || Math.abs(tagget.deltaY) > Math
					.abs(tagget.deltaX))) {
				rootEventSink = true;
				if (scrollBy(tagget.deltaY)) {
					clearSelection();
					result = 1;
					break;
				}

				rootEventSink = false;
			}

			result = 2;
			break;
		}
		case 30:
			if (! touchEnabled
					|| !(Math.abs(tagget.velocityY) > Math.abs(tagget.velocityX) || rootEventSink)) {
				result = 2;
				break;
			} else {
				int velocityX = tagget.velocityX;
				int velocityY = tagget.velocityY;

				this.clearCancelEffect();
				// A fling starts only if there is room in its direction: positive velocity moves
				// toward offset 0 and negative toward -maxScroll. The last argument is the
				// distance left that way, so offset -40 with positive velocity gives 40. The event
				// counts as handled even when no fling starts.
				if ((scrollOffset < 0 || velocityY <= 0)
						&& (scrollOffset > -maxScroll || velocityY >= 0)) {

					setCancelEffect(new FlingAnimation(0, velocityY, 0,
							velocityY > 0 ? -scrollOffset : scrollOffset
									+ maxScroll));
					logger.debug("prepareAutoScroll -->speedy:" + velocityY);
				}
				result = 1;
				break;
			}
		case 51:
			this.touchHeld = false;
			// Release snaps an overshoot back at once unless an animation is still running, in
			// which case updateLogic handles it later.
			if (this.cancelEffect == null) {
				snapBackIfNeeded();
			}
			result = 2;
			break;
		case 50:
			this.touchHeld = true;
			// A held touch stops any fling or snap and blocks snapping back in updateLogic.
			this.clearCancelEffect();
			result = 2;

			break;
		default:
			result = 2;
		}
		return result;
	}

	private ImageSlot cellAt(int index) {
		if (index >= cells.length) {
			// Grown with six spare slots so each extra book does not force a new copy.
			ImageSlot[] grown = new ImageSlot[index + 6];
			System.arraycopy(this.cells, 0, grown, 0, this.cells.length);
			this.cells = grown;
		}

		ImageSlot cell = cells[index];
		if (cell == null) {
			cell=new ImageSlot(this);
			this.cells[index] = cell;
		}
		return cell;

	}

	@Override
	protected final void paintForeground(Graphics g) {
		if (books != null && books.size() != 0) {
			// first is the row at the top edge and last is the ceiling of the bottom edge. For
			// example, offset -250, rowHeight 200 and height 500 give first 1 and last 4, so rows
			// 1 to 3 are drawn.
			int first = -this.scrollOffset / this.rowHeight;
			if (first < 0) {
				first = 0;
			}
			int last = (-this.scrollOffset + this.height) / this.rowHeight;
			last += (-this.scrollOffset + this.height) % this.rowHeight == 0 ? 0
					: 1;
			int top = this.y + this.padding + first * this.rowHeight
					+ this.scrollOffset;
			int left = this.x + this.padding;
			int rows = books.size() / 3 + (books.size() % 3 == 0 ? 0 : 1);
			g.clipRect(x, y, width, height);

			for (int row = first; row < last && row < rows; ++row) {

				if (null != background3) {
					// The strip image starts coverHeight below the row top and fills the row's
					// remaining titleHeight across the inner width.
					g.drawImage(background3, (float) left, (float) (coverHeight + top), (float) innerWidth,
							(float) titleHeight);
				}

				for (int column = 0; column < 3; ++column) {
					int index = row * 3 + column;
					if (index >= books.size()) {
						break;
					}

					EBook book = (EBook) books.get(index);
					BitmapImage cover = book.getCover();
					if (cover != null) {
						ImageSlot cell = cellAt(index);
						cell.setImage(cover, cellWidth, cellImageHeight);

						int cellLeft = left + column * cellWidth;
						g.translate((float) cellLeft, (float) top);
						cell.draw(g);
						// Undoes the translation so the next cell starts from the view's
						// coordinates again.
						g.translate((float) (-left - column * cellWidth), (float) -top);
					}
				}

				top += rowHeight;
			}

		}
	}

	// Moves the grid by delta; beyond either end the movement is damped to a third,
	// unless findPopupAt reports something there, in which case the offset is pinned to the edge.
	private boolean scrollBy(int delta) {
		boolean accepted = true;
		int target = scrollOffset + delta;
		// Damping applies only while a drag owns the events. Animation steps from updateLogic pass
		// through unchanged, and snapBackIfNeeded then undoes any overshoot.
		if (this.rootEventSink
				&& (delta > 0 && target >= 0 || delta < 0 && target <= -maxScroll)) {
			boolean dampen = true;
			if (findPopupAt(0, delta) != null) {
				delta = target >= 0 ? -scrollOffset : -scrollOffset - maxScroll;
				accepted = false;
				dampen = false;
			}

			if (dampen) {
				if (delta > 0) {
					if (scrollOffset < 0) {
						// The part up to the edge is applied in full and only the overshoot is
						// divided. For example, offset -30 with delta 60 has target 30, giving 30
						// + 10 = 40 and ending at 10.
						delta = -scrollOffset + (target >= 0 ? target / 3 : delta / 3);
					} else {
						delta /= 3;
					}
				} else if (scrollOffset > -maxScroll) {
					delta = -scrollOffset - maxScroll
							+ (target <= -maxScroll ? (target + maxScroll) / 3
									: delta / 3);
				} else {
					delta /= 3;
				}
			}
		}

		if (delta != 0) {
			scrollOffset += delta;
		}

		return accepted;
	}

	private void animateBack(int distance) {
		this.clearCancelEffect();
		// Moves by distance over 500 ms on a decelerating curve; updateLogic feeds its Y position
		// into scrollBy.
		TranslateAnimation2 animation = new TranslateAnimation2(0.0F, 0.0F, 0.0F,
				(float) distance);
		animation.setInterpolator(new DecelerateInterpolator2(1.5F));
		animation.setDuration(500L);
		this.setCancelEffect(animation);
		// Set after clearCancelEffect, which resets it, so updateLogic does not start a second
		// snap while this one runs.
		this.scrollingBack = true;
		logger.debug("prepare to scroll back ,with distance: " + distance);
	}

	@Override
	public final boolean canScrollBy(int dx, int dy) {
		// True only when content exceeds the view, motion is mostly vertical and there is room
		// left in that direction.
		return maxScroll > 0 && Math.abs(dy) > Math.abs(dx)
				&& (dy < 0 && scrollOffset > -maxScroll || dy > 0
						&& scrollOffset < 0);
	}

	@Override
	public final int getPosition(int axis) {
		// Reported as a positive distance from the top, from 0 to maxScroll.
		return -scrollOffset;
	}

	@Override
	public final int getRange(int axis) {
		return maxScroll;
	}

	@Override
	public final void scrollBy(int dx, int dy) {
	}

	@Override
	public final int getViewLength(int axis) {
		return 0;
	}

	@Override
	public final void scrollToStart(int axis) {
	}

	@Override
	public final void scrollToEnd(int axis) {
	}
}
