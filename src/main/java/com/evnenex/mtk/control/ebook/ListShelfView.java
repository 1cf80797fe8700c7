/*
 * Shows the shelf's books as a vertically scrolling list, one row per book, with the cover on the
 * left and the name, author and wrapped description beside it. Pointer events become selection,
 * opening, removal requests, dragging and flinging. updateLayout derives sizes from the view width
 * and fetches the book list before painting or hit testing. scrollOffset runs from 0 at the top
 * down to -maxScroll, may overshoot while dragging, and is eased back by updateLogic once idle;
 * the selected row is drawn highlighted.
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
import com.dalretra.android.TouchState;

import java.util.ArrayList;

public final class ListShelfView extends UiComponent implements ScrollAble {

	DirectoryPanel2 listener;
	int[][][] tiles;
	ArrayList books;
	/**
	 * Kept per row so each cell recomputes sizes and wrapped text only when its book or box
	 * changes; paintForeground grows both arrays on demand.
	 */
	CoverCell[] coverCells;
	TitleCell[] titleCells;
	int selectedIndex;
	public boolean touchEnabled;
	private int lastTouchPos;

	private int rowHeight, padding, coverWidth, innerHeight;
	private int maxScroll;
	private int scrollOffset;

	public ListShelfView(String id, DirectoryPanel2 listener) {
		super(id);
		this.selectedIndex = -1;
		this.touchEnabled = true;
		this.listener = listener;
	}

	private void clearSelection() {
		// Selection here is only the index, so clearing always resets it and requests a repaint.
		selectedIndex = -1;
		markRepaintNeeded();
	}

	@Override
	public final void destroy() {
		super.destroy();
		listener = null;

		tiles = null;
		books=null;
		coverCells = null;
		titleCells = null;
	}

	@Override
	protected final void clearCancelEffect() {
		super.clearCancelEffect();
		scrollingBack = false;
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
			boolean running = this.cancelEffect
					.getTransformation(this.motion);
			// Turns the animation's Y position, measured from its start, into a step since the
			// previous frame.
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

		// Snap back only when there is no animation, no claimed drag, no running snap and no held
		// touch.
		if (cancelEffect == null && !rootEventSink && !scrollingBack
				&& !touchHeld) {
			snapBackIfNeeded();
		}
	}

	private boolean scrollingBack;
	private boolean touchHeld;

	private void snapBackIfNeeded() {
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
		// A row is a third of the width and a cover a quarter; innerHeight is the row minus
		// padding above and below.
		rowHeight = (int) (width * 0.33333334F);
		coverWidth = width >> 2;
		innerHeight = rowHeight - (padding << 1);
		books = GameMidlet.getMainCanvas().getMenuPanel().getBookShelf().getBooks();
		if (coverCells == null) {

			coverCells = new CoverCell[books == null ? 0 : books.size()];
		}
		if (titleCells == null) {

			titleCells = new TitleCell[books == null ? 0 : books.size()];
		}
		// For example, 10 books with rowHeight 160 in a 700-high view give 1600 - 700 = 900; fewer
		// books than fit clamp to 0.
		maxScroll = books == null ? 0 : books.size() * rowHeight - height;
		if (maxScroll < 0) {
			maxScroll = 0;
		}

	}

	// Recomputes the scroll range from the current book count and view height.
	public final void getText() {
		maxScroll = books == null ? 0 : books.size() * rowHeight - height;
		if (maxScroll < 0) {
			maxScroll = 0;
		}

	}

	@Override
	protected final byte dispatchPointer(byte eventType, TouchState state) {
		byte result = super.dispatchPointer(eventType, state);
		if (result == 1 || result == 3) {
			return result;
		}
		boolean hit = true;
		switch (eventType) {
		case 25:
			int touchX = state.startX - this.x;
			int touchY = state.startY - this.y;
			int row = -1;

			if (books != null && books.size() != 0) {
				int count = books.size();
				touchY += -this.scrollOffset;
				row = this.rowHeight;
				// The hit test ignores x, and the ceiling of y over rowHeight is a 1-based row.
				// For example, with rowHeight 160 and offset -100, y 250 becomes 350, row 3, index
				// 2. A y of exactly 0 gives row 0 and so -1, a miss.
				row = touchY / row
						+ (touchY % row == 0 ? 0 : 1);
				if (row > count) {
					row = -1;
				} else {
					--row;
				}
			} else {
				row = -1;
			}
			if (row == -1) {
				hit = false;
			}

			if (hit) {
				this.selectedIndex = row;
				result = 1;
			} else {
				result = 2;
			}
			break;
		case 27:
			// A drag that scrolls clears the selection, so a book opens only after a press without
			// scrolling.
			int index = selectedIndex;
			if (index != -1) {
				GameMidlet.getMainCanvas().getMenuPanel().getBookShelf().openBook((EBook)books.get(index));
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
			// Vertical motion or an existing claim lets the drag scroll; a scroll refused at a
			// blocked edge releases the claim.
			if (!touchEnabled
					|| (!rootEventSink && Math.abs(state.deltaY) <= Math
							.abs(state.deltaX))) {
			} else {
				rootEventSink = true;
				if (!this.scrollBy(state.deltaY)) {
					rootEventSink = false;
				} else {
					clearSelection();
					result = 1;
					break;
				}
			}
			result = 2;
			break;
		}
		case 30:
			if (!this.touchEnabled
					|| !(Math.abs(state.velocityY) > Math.abs(state.velocityX) || this.rootEventSink)) {
				result = 2;
				break;
			} else {
				int velocityX = state.velocityX;
				int velocityY = state.velocityY;
				this.clearCancelEffect();
				// A fling starts only toward a side with room left; the last argument is the
				// remaining distance, so offset -40 with positive velocity gives 40.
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
			// Release snaps back at once unless an animation is still running.
			if (this.cancelEffect == null) {
				snapBackIfNeeded();
			}
			result = 2;
			break;
		case 50:
			// A held touch stops any running animation and blocks snapping back.
			this.touchHeld = true;
			this.clearCancelEffect();
			result = 2;
			break;
		default:
			result = 2;
			break;
		}
		return result;
	}

	@Override
	protected final void paintForeground(Graphics g) {
		if (books != null && books.size() != 0) {
			// For example, offset -250, rowHeight 160 and height 700 give first 1 and last 6, so
			// rows 1 to 5 are drawn.
			int first = -this.scrollOffset
					/ this.rowHeight;
			if (first < 0) {
				first = 0;
			}

			int last = (-this.scrollOffset + this.height)
					/ this.rowHeight;
			last += (-this.scrollOffset + this.height)
					% this.rowHeight == 0 ? 0 : 1;
			// top is the padded content top of the row, so top - padding is the row's own top
			// edge, used by the highlight and the separators.
			int top = this.y + first
					* this.rowHeight + this.scrollOffset + padding;
			int left = this.x + padding;
			int count = books.size();
			g.clipRect(this.x, this.y, this.width, this.height);

			for (int row = first; row < last && row < count; ++row) {
				EBook book = (EBook) books.get(row);
				BitmapImage cover = book.getCover();
				if (selectedIndex == row) {
					g.setColor(0x2B669D);
					g.fillRect(this.x, top + -padding,
							this.width, this.rowHeight);
				}

				g.setColor(0x808080);
				// Only the first row gets a line above it; every row gets one along its bottom
				// edge, which is also the next row's top.
				if (row == 0) {
					g.drawLine((float) this.x, (float) (top + -padding), (float) (x + width),
							(float) (top + -padding));
				}

				g.drawLine((float) this.x, (float) (top + -padding + this.rowHeight), (float) (x
						+ width),
						(float) (top + -padding + this.rowHeight));
				if (cover != null) {
					// Grown with six spare slots when more books appear than at layout time.
					if (row >= coverCells.length) {
						CoverCell[] grown = new CoverCell[row + 6];
						System.arraycopy(this.coverCells, 0, grown, 0,
								this.coverCells.length);
						this.coverCells = grown;
					}

					CoverCell cell = coverCells[row];
					if (cell == null) {
						cell = new CoverCell(this);
						this.coverCells[row] = cell;
					}

					// The cover is fitted into coverWidth by innerHeight and drawn at the row's
					// padded top-left.
					cell.setImage(cover, coverWidth, innerHeight);
					g.translate((float) left, (float) top);
					cell.draw(g);
					g.translate((float) -left, (float) -top);
				}

				int textLeft = coverWidth + padding + left;
				if (row >= titleCells.length) {
					TitleCell[] grown = new TitleCell[row + 6];
					System.arraycopy(this.titleCells, 0, grown, 0,
							this.titleCells.length);
					this.titleCells = grown;
				}

				TitleCell title = titleCells[row];
				if (title == null) {
					title = new TitleCell(this);
					this.titleCells[row] = title;
				}

				// The text box leaves padding left of the cover, between cover and text, and at
				// the right; truncate then shortens the book name.
				title.setBook(book, width - padding * 3 - coverWidth,
						innerHeight);
				title.truncate(this.width - textLeft);
				g.translate((float) textLeft, (float) top);
				title.draw(g);
				g.translate((float) -textLeft, (float) -top);
				top += this.rowHeight;
			}

		}
	}

	// Moves the list by delta; beyond either end the movement is damped to a third,
	// unless findPopupAt reports something there, in which case the offset is pinned to the edge.
	private boolean scrollBy(int delta) {
		boolean accepted = true;
		int target = scrollOffset + delta;
		// Damping applies only during a claimed drag. For example, maxScroll 900, offset -880 and
		// delta -60 give target -940, so 20 is applied in full plus -40/3 = -13, ending at -913.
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
		TranslateAnimation2 animation = new TranslateAnimation2(0.0F, 0.0F, 0.0F,
				(float) distance);
		animation.setInterpolator(new DecelerateInterpolator2(1.5F));
		animation.setDuration(500L);
		this.setCancelEffect(animation);
		// Set after clearCancelEffect, which resets it.
		this.scrollingBack = true;
		logger.debug("prepare to scroll back ,with distance: " + distance);
	}

	@Override
	public final boolean canScrollBy(int dx, int dy) {
		return maxScroll > 0 && Math.abs(dy) > Math.abs(dx)
				&& (dy < 0 && scrollOffset > -maxScroll || dy > 0
						&& scrollOffset < 0);
	}

	@Override
	public final int getPosition(int axis) {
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
