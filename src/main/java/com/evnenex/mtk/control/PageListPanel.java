/*
 * Lays out children in rows keyed by each child's priority and scrolls them vertically by moving
 * the child components through the view manager. getText builds rows and scrollRange.
 * scrollOffsetBy handles key and programmatic scrolling and stays within [0, scrollRange]. The
 * private scrollBy follows touch drags and may overshoot either edge with damping. Overshoot is
 * undone by a TranslateAnimation2 set as the cancel effect, and flings use a FlingAnimation the
 * same way; updateLogic plays either frame by frame through scrollBy. Focus only goes to children
 * that isFullyVisible accepts.
 */
package com.evnenex.mtk.control;

import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.DecelerateInterpolator2;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.dalretra.android.TouchState;

/**
 * 分页控件. 将子控件按行自动布局, 并支持纵向滚动.
 */

public final class PageListPanel extends UiComponent implements ScrollAble,TextEditor {

	/**
	 * Line height plus itemGap, set in updateLayout; isFullyVisible subtracts itemGap again, so
	 * only the line height counts there.
	 */
	private int edgeMargin;

	/**
	 * Distance scrolled from the start of the content, 0 at the start and scrollRange at the end;
	 * drags through scrollBy can push it outside that range until snapBack returns it.
	 */
	private int scrollOffset;

	/**
	 * Content height minus viewSize, never negative; 0 makes scrollOffsetBy a no-op.
	 */
	private int scrollRange;

	/**
	 * Content height inside top and bottom padding, used as the page size.
	 */
	private int viewSize;

	/**
	 * 各个行之间的间距.
	 */
	public int itemGap = 0;

	/**
	 * 同一行内控件之间的水平间距.
	 */
	public int columnGap = 0;

	/**
	 * 未指定高度的空行所占的高度.
	 */
	public int tailPadding = 0;

	/**
	 * 重新布局后是否恢复原来的滚动位置.
	 */
	public boolean restoreOffset = true;

	/**
	 * 每行包含的子控件下标.
	 */
	private int[][] rows = null;
	/**
	 * Used as colors: paintForeground fills the focused child with startMarkId and outlines it
	 * with endMarkId; a negative value skips that part.
	 */
	public int startMarkId = -1, endMarkId = -1;
	public int markSize = 2;

	/**
	 * 空行的高度, 每项为{行号, 高度}
	 */
	private int[][] rowGaps = null;

	/**
	 * 对齐方式, 每项为{行号, 对齐方式}
	 */
	private int[][] rowAlignments = null;

	private int[] spareRows = null;

	private int pendingIndex = -1;

	private int pendingDistance = 0;

	/**
	 * Step for row-by-row key scrolling; a negative value becomes edgeMargin on the next
	 * updateLayout.
	 */
	public int scrollStep = -1;

	public boolean snapEnabled = true;
	/**
	 * Indexes of the ImageBrowser children, filled by getText and read by onUpdate.
	 */
	private int[] scrollItemIndexes = null;

	private boolean needsInit = true;

	public boolean scrollEnabled = true;
	/**
	 * Y of the cancel effect already applied, so updateLogic scrolls only by each frame's change;
	 * reset to 0 with the effect.
	 */
	private int lastDragPos = 0;
	/**
	 * True while a snap-back is set, so updateLogic does not start another.
	 */
	private boolean returning = false;

	/**
	 * 构造函数
	 */
	public PageListPanel(String xRes) {
		super(xRes);
	}

	/**
	 * Walks rows from row, forward or backward, and focuses the first child isFullyVisible
	 * accepts. It returns false when none is found, including when row is past either end, for
	 * example row - 1 = -1. It returns true without acting when there are no children.
	 */
	private boolean moveFocus(int row, boolean forward) {
		if (children == null)
			return true;

		if (forward) {
			for (; row < rows.length; row++) {
				if (rows[row].length <= 0) {
					continue;
				}
				for (int j = 0; j < rows[row].length; j++) {
					UiComponent child = children.get(rows[row][j]);
					if (isFullyVisible(child)) {
						getViewManager().requestFocus(child);
						return true;
					}
					// A row whose first child starts below the content area is skipped for the
					// rest of its children.
					if (j == 0 && child.y >= (this.y + height - paddingBottom)) {
						break;
					}
				}
			}
		} else {
			for (; row >= 0; row--) {
				if (rows[row].length <= 0) {
					continue;
				}
				for (int j = 0; j < rows[row].length; j++) {
					UiComponent child = children.get(rows[row][j]);

					if (isFullyVisible(child)) {
						getViewManager().requestFocus(child);
						return true;
					}
					if (j == (rows[row].length - 1)
							&& (child.y + child.height <= (this.y + paddingTop))) {
						break;
					}
				}
			}
		}
		return false;
	}

	private void clearFocus() {
		if (activeChild != null) {
			activeChild.unfocus();
			setActiveChild(null);
		}
	}

	/**
	 * Returns the row holding the focused child, or -1 when nothing is focused or the child is in
	 * no row.
	 */
	private int focusedRow() {
		if (activeChild != null) {
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < rows[i].length; j++) {
					UiComponent child = children.get(rows[i][j]);
					if (child.autoLayout && child == activeChild) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private boolean focusLastRow() {
		return moveFocus(rows.length - 1, false);
	}

	private void clearPending() {
		pendingIndex = -1;
		pendingDistance = 0;
	}

	/**
	 * Below 0 the distance is the negative offset; above scrollRange it is the excess; in range
	 * nothing happens.
	 */
	private void snapBack() {
		if (scrollOffset > scrollRange) {
			animateBack(scrollOffset - scrollRange);
		} else if (scrollOffset < 0) {
			animateBack(scrollOffset);
		}
	}

	/**
	 * Selects the children that take part in row layout.
	 */
	private static boolean animateTree(UiComponent comp) {
		return comp != null && comp.visible && !comp.layoutDirty
				&& !(comp instanceof ScrollBar);
	}

	/**
	 * Returns true if the focused child is still acceptable. Otherwise it drops focus, refocuses
	 * from the top (next) or backward from the last row, and returns false even if it found a
	 * child.
	 */
	private boolean focusEdge(boolean next) {
		if (children == null) {
			return false;
		}

		if (activeChild != null) {
			if (isFullyVisible(activeChild)) {
				return true;
			}

			clearFocus();
		}
		if (next) {
			moveFocus(0, true);
		} else {
			focusLastRow();
		}

		return false;
	}

	/**
	 * A child passes when it is visible, enabled, autoLayout and has clip bounds, and it reaches
	 * at least one line height into the content area past the nearer edge. Example: with the
	 * content top at 100 and a line height of 16, the child's bottom must be at least 116.
	 */
	private boolean isFullyVisible(UiComponent elem) {
		return elem != null && elem.visible && !elem.disabled
				&& elem.autoLayout && elem.hasClipBounds()
				&& (elem.y + elem.height) >= (this.y + paddingTop + edgeMargin
					- this.itemGap)
				&& elem.y <= (this.y + height - paddingBottom - (edgeMargin - this.itemGap));
	}

	/**
	 * Searches only the focused child's row: it scans the rest of that row to the right when
	 * forward and to the left otherwise, then stops. A false result lets handleKey page instead.
	 */
	private boolean moveFocusAcrossRows(boolean forward) {
		if (activeChild == null) {
			return false;
		}
		boolean past = false;

		for (int i = 0; i < rows.length; i++) {
			if (forward) {
				for (int j = 0; j < rows[i].length; j++) {
					UiComponent child = children.get(rows[i][j]);
					if (!past) {
						if (child.autoLayout && child == activeChild) {
							past = true;
						}
					} else {
						if (child.autoLayout && isFullyVisible(child)) {
							getViewManager().requestFocus(
									child);

							return true;
						}
					}
				}
			} else {
				for (int j = rows[i].length - 1; j >= 0; j--) {
					UiComponent child = children.get(rows[i][j]);
					if (!past) {
						if (child.autoLayout && child == activeChild) {
							past = true;
						}
					} else {
						if (child.autoLayout && isFullyVisible(child)) {
							getViewManager().requestFocus(
									child);
							return true;
						}
					}
				}
			}
			if (past) {
				break;
			}
		}

		return false;
	}

	/**
	 * 将参与布局的子控件纵向移动offset, 不改变scrollOffset.
	 * 
	 * @param offset
	 */
	private void scrollItems(int offset) {
		if (children == null || children.size() == 0) {
			return;
		}

		for (int i = 0; i < children.size(); i++) {
			UiComponent child = children.get(i);
			// Visibility is not checked, so hidden children move along; layoutDirty children and
			// ScrollBar children stay put.
			if (child != null && !child.layoutDirty
					&& !(child instanceof ScrollBar)) {
				getViewManager().moveComponent(child, 0, offset);
			}
		}
	}

	/**
	 * Positive delta moves content toward the start. The damping and clamping below apply only
	 * while the drag is captured through rootEventSink. Without capture it only posts edge events
	 * and applies the full delta.
	 */
	private boolean scrollBy(int delta) {
		boolean pass;

		int oldOffset = scrollOffset;
		int newOffset = scrollOffset - delta;
		if (rootEventSink) {
			boolean ovs = false;

			if (delta > 0 && newOffset <= 0 || delta < 0
				&& newOffset >= scrollRange) {
				ovs = true;

				// When findPopupAt finds something, the content is clamped exactly at the edge and
				// false is returned, so dispatchPointer releases the drag and reports it
				// unhandled.
				if (findPopupAt(0, delta) != null) {
					pass = false;
					if (newOffset > 0) {
						// This equals scrollOffset - scrollRange, the exact move that lands on
						// scrollRange.
						scrollItems(delta + newOffset - scrollRange);
						scrollOffset = scrollRange;
					} else {
						scrollItems(scrollOffset);
						scrollOffset = 0;
					}
					return pass;
				}
			}
			if (ovs) {
				// 超出边界时只跟随三分之一的拖动距离
				if (delta > 0) {
					if (oldOffset > 0) {
						// The remaining oldOffset is moved in full, then a third of the excess.
						// Example: oldOffset 30 and delta 60 give newOffset -30 and delta 30 + 10
						// = 40, which leaves scrollOffset at -10.
						delta = oldOffset + (-newOffset / 3);
						postEvent("onPageScrollBOF");
					} else {
						delta /= 3;
					}
				} else {
					if (oldOffset < scrollRange) {
						// Example: scrollRange 100, oldOffset 90 and delta -40 give delta -10 +
						// (-30 / 3) = -20, which leaves scrollOffset at 110.
						delta = (oldOffset - scrollRange)
							+ ((scrollRange - newOffset) / 3);
						postEvent("onPageScrollEOF");
					} else {
						delta /= 3;
					}
				}
			}
		} else {
			if (delta > 0 && newOffset <= 0) {
				if (oldOffset > 0) {
					postEvent("onPageScrollBOF");
				}
			} else if (delta < 0 && newOffset >= scrollRange) {
				if (oldOffset < scrollRange) {
					postEvent("onPageScrollEOF");
				}
			}
		}
		// The result may lie outside [0, scrollRange]; snapBack later brings it back.
		scrollOffset = oldOffset - delta;
		if (delta != 0) {
			scrollItems(delta);
		}

		pass = true;
		return pass;
	}

	/**
	 * Runs 0 to distance along Y over 300 ms with deceleration, so a positive distance lowers
	 * scrollOffset by that amount. Calling clearCancelEffect first resets lastDragPos to match the
	 * animation's starting 0.
	 */
	private void animateBack(int distance) {
		clearCancelEffect();

		TranslateAnimation2 anim = new TranslateAnimation2(0, 0, 0, distance);
		anim.setInterpolator(new DecelerateInterpolator2(1.5f));
		anim.setDuration(300);
		setCancelEffect(anim);
		returning = true;
		logger.debug("prepare to scroll back ,with distance: " + distance);
	}

	/**
	 * @see UiComponent#focus
	 */
	@Override
	public final void focus() {
		super.focus();
		focusEdge(true);
	}

	@Override
	protected final void clearCancelEffect() {
		super.clearCancelEffect();
		returning = false;
		lastDragPos = 0;
	}

	@Override
	protected final void updateLogic() {
		if (cancelEffect != null) {
			if (!cancelEffect.isInitialized()) {
				// The effect is initialized once with the panel size; only its Y position is used.
				cancelEffect.initialize(width, height, 0, 0);
			}
			if (motion == null) {
				motion = new Transformation2();
			}
			boolean more = cancelEffect.getTransformation(motion);
			if ((motion.getTypes() & Transformation2.TYPE_POSITION) ==
					Transformation2.TYPE_POSITION) {
				int newPos = (int) motion.getPositionY();
				int delta = newPos - lastDragPos;
				lastDragPos = newPos;

				scrollBy(delta);
			}
			if (!more) {
				clearCancelEffect();
			}
			markRepaintNeeded();
		}
		// Overshoot is animated back only when no animation is set, no drag is captured and action
		// 50 has not paused snapping.
		if (cancelEffect == null && !rootEventSink && !returning&&!autoScrollStopped) {
			snapBack();
		}
	}

	/**
	 * @see UiComponent#handleKey
	 */
	@Override
	protected final byte handleKey(byte action, int key) {
		byte result = super.handleKey(action, key);
		// Results 1 and 3 from the base class pass through; otherwise a direction key with action
		// 21 or 22 yields 1 and anything else yields 2.
		if (result == 1 || result == 3) {
			return result;
		}
		if ((action == 21 || action == 22)
			&& isDirectionKey(key)) {
			if (pendingIndex >= 0) {
				clearPending();
				moveFocus(0, true);
			} else {
				if (children != null) {
					// Keys 4 and 8 move focus within the row. Only when that fails does 4 page
					// toward the start and 8 page toward the end.
					if (key == 4) {
						if (!moveFocusAcrossRows(false)) {
							scrollPageDown();
						}
					} else if (key == 8) {
						if (!moveFocusAcrossRows(true)) {
							scrollPageUp();
						}
					} else if (key == 1) {
						// Key 1 tries earlier rows. If none works it scrolls scrollStep toward the
						// start and retries, and it drops focus when that fails and the old child
						// is no longer acceptable. With nothing focused it scrolls and focuses
						// from the last row.
						int row = focusedRow();
						if (row >= 0) {
							UiComponent prev = activeChild;
							if (!moveFocus(row - 1, false)) {
								scrollOffsetBy(scrollStep);
								if (!moveFocus(row - 1, false)
									&& !isFullyVisible(prev)) {
									clearFocus();
								}
							}
						} else {
							scrollOffsetBy(scrollStep);
							focusLastRow();
						}
					} else if (key == 2) {
						// Key 2 mirrors this toward the end, focusing from row 0 when nothing is
						// focused.
						int row = focusedRow();
						if (row >= 0) {
							if (!moveFocus(row + 1, true)) {
								scrollOffsetBy(-scrollStep);
								if (!moveFocus(row + 1, true)
									&& !isFullyVisible(activeChild)) {
									clearFocus();
								}
							}
						} else {
							scrollOffsetBy(-scrollStep);
							moveFocus(0, true);
						}
					}
				}
			}
			result = 1;
		} else {
			result = 2;
		}
		return result;
	}

	/**
	 * @see UiComponent#updateLayout
	 */
	@Override
	public final void updateLayout(boolean changed) {
		super.updateLayout(changed);

		edgeMargin = GameConfig.fontCache.getLineHeight() + itemGap;

		if (scrollStep < 0) {
			scrollStep = edgeMargin;
		}

		viewSize = height - paddingTop - paddingBottom;

	}

	/**
	 * Takes flat {row, height} pairs, so {3, 20, 5, 10} gives row 3 a height of 20 and row 5 a
	 * height of 10; null clears the list.
	 */
	public final void setRowGaps(int[] gaps) {
		if (gaps == null) {
			rowGaps = new int[0][2];
		} else {
			rowGaps = new int[gaps.length / 2][2];

			for (int i = 0; i < gaps.length; i++) {
				rowGaps[i / 2][i % 2] = gaps[i];
			}
		}
	}

	/**
	 * @see UiComponent#getText
	 */
	@Override
	public final void getText() {
		// This is the layout pass. Children are placed unscrolled, so scrollOffset is reset to 0
		// first and, with restoreOffset, the old offset is applied at the end, clamped by
		// scrollOffsetBy.
		int offset = (restoreOffset) ? scrollOffset : 0;
		scrollOffset = 0;

		if (children != null) {
			if (rowGaps == null) {
				rowGaps = new int[0][2];
			}
			if (rowAlignments == null) {
				rowAlignments = new int[0][2];
			}

			// Row count is the highest child priority or rowGaps row number, plus one; priority
			// indexes rows directly, so it must be 0 or more.
			int maxPriority = -1;
			int count = 0;

			for (int i = 0; i < children.size(); i++) {
				UiComponent child = children.get(i);
				if (PageListPanel.animateTree(child)) {
					maxPriority = Math.max(child.priority, maxPriority);
					if (child instanceof ImageBrowser) {
						count++;
					}
				}
			}
			for (int i = 0; i < rowGaps.length; i++) {
				maxPriority = Math.max(rowGaps[i][0], maxPriority);
			}
			scrollItemIndexes = new int[count];
			rows = new int[maxPriority + 1][];

			int index = 0;
			for (int i = 0; i < children.size(); i++) {
				UiComponent child = children.get(i);
				if (PageListPanel.animateTree(child)) {
					if (child instanceof ImageBrowser) {
						scrollItemIndexes[index] = i;
						index++;
					}

					// Inserts the child before the first entry with a larger index field. Example:
					// [a(2), b(5)] plus c(3) becomes [a, c, b].
					if (rows[child.priority] != null) {
						int pos = rows[child.priority].length;
						for (int k = 0; k < rows[child.priority].length; k++) {
							if (child.index < children
									.get(rows[child.priority][k]).index) {
								pos = k;
								break;
							}
						}

						int[] temp = new int[rows[child.priority].length + 1];

						System.arraycopy(rows[child.priority], 0, temp, 0, pos);

						System
								.arraycopy(rows[child.priority], pos, temp,
										pos + 1, rows[child.priority].length
											- pos);

						temp[pos] = i;

						rows[child.priority] = temp;
					} else {
						rows[child.priority] = new int[] { i };
					}
				}
			}

			int rowY = this.y + this.paddingTop;
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == null) {
					rows[i] = new int[0];
				}

				if (rows[i].length > 0) {
					// Defaults to 1; the first matching rowAlignments entry wins.
					int alignment = 1;

					for (int j = 0; j < rowAlignments.length; j++) {
						if (rowAlignments[j][0] == i) {
							alignment = rowAlignments[j][1];
							break;
						}
					}
					int maxHeight = 0;
					// 0 keeps each child's x. 1 packs from the left padding. 3 packs leftwards
					// from the right padding, so the first child ends up rightmost. 2 centers the
					// packed row.
					switch (alignment) {

					case 0: {
						for (int j = 0; j < rows[i].length; j++) {
							UiComponent child = children.get(rows[i][j]);
							getViewManager().moveTo(
									child, child.x, rowY);
							maxHeight = Math.max(maxHeight, child.height);
						}
						break;
					}
					case 1: {
						int w = this.x + paddingLeft;
						for (int j = 0; j < rows[i].length; j++) {
							UiComponent child = children.get(rows[i][j]);
							getViewManager().moveTo(
									child, w, rowY);
							w += child.width + columnGap;
							maxHeight = Math.max(maxHeight, child.height);
						}
						break;
					}
					case 3: {
						int w = this.x + this.width - paddingRight;
						for (int j = 0; j < rows[i].length; j++) {
							UiComponent child = children.get(rows[i][j]);
							int w1 = w - child.width;
							getViewManager().moveTo(
									child, w1, rowY);
							w = w1 - columnGap;
							maxHeight = Math.max(maxHeight, child.height);
						}
						break;
					}
					case 2: {
						int len = 0;
						for (int j = 0; j < rows[i].length; j++) {
							UiComponent child = children.get(rows[i][j]);
							len += child.width;
							if (j != rows[i].length - 1) {
								len += columnGap;
							}

							maxHeight = Math.max(maxHeight, child.height);
						}
						int w = this.x + paddingLeft;
						// Example: an inner width of 200 and children 40 and 60 wide with
						// columnGap 10 give len 110, so the row starts 45 past the padding.
						w += (width - paddingLeft - paddingRight - len) / 2;
						for (int j = 0; j < rows[i].length; j++) {
							UiComponent child = children.get(rows[i][j]);
							getViewManager()
								.moveTo(child, w, rowY);
							w += child.width + columnGap;
						}
						break;
					}
					}
					rowY += maxHeight + itemGap;
				} else {
					// An empty row takes its height from rowGaps, or else tailPadding plus
					// itemGap.
					boolean found = false;
					for (int g = 0; g < rowGaps.length; g++) {
						if (rowGaps[g][0] == i) {
							rowY += rowGaps[g][1];
							found = true;
							break;
						}
					}
					if (!found) {
						rowY += this.tailPadding;
						rowY += itemGap;
					}
				}
			}

			// rowY includes a trailing itemGap. Example: 500 of rows and a viewSize of 300 give a
			// range of 200.
			scrollRange = rowY - (this.y + paddingTop) - viewSize;
			scrollRange = Math.max(0, scrollRange);
		} else {
			scrollRange = 0;
			rows = new int[0][0];
		}

		if (restoreOffset) {
			scrollOffsetBy(-offset);
		}
	}

	/**
	 * @see TextEditor#openEditor
	 */
	@Override
	public final void openEditor() {
		focusEdge(true);
	}

	/**
	 * 向内容末尾方向滚动一页, 焦点控件不可见时重新选择焦点.
	 */
	public final void scrollPageUp() {
		// The negative delta raises scrollOffset by a page; focus restarts from row 0 if the
		// focused child is no longer acceptable.
		scrollOffsetBy(-viewSize);

		if (!isFullyVisible(activeChild)) {
			clearFocus();
			moveFocus(0, true);
		}
	}

	/**
	 * 向内容开头方向滚动一页, 焦点控件不可见时重新选择焦点.
	 */
	public final void scrollPageDown() {
		scrollOffsetBy(viewSize);

		if (!isFullyVisible(activeChild)) {
			clearFocus();
			moveFocus(0, true);
		}
	}

	/**
	 * Moves one step toward the end; stepForward moves toward the start and refocuses from the
	 * last row.
	 */
	public final void stepBackward() {
		scrollOffsetBy(-scrollStep);
		focusEdge(true);
	}

	public final void stepForward() {
		scrollOffsetBy(scrollStep);
		focusEdge(false);
	}

	/**
	 * Makes the next onUpdate rerun the ImageBrowser load step.
	 */
	public final void requestInit() {
		needsInit = true;
		markRepaintNeeded();
	}

	/**
	 * Set by action 50 and cleared by action 51.
	 */
	private boolean autoScrollStopped = false;
	@Override
	protected final byte dispatchPointer(byte action, TouchState t) {
		byte result = super.dispatchPointer(action, t);
		if (result == 1
				|| result == 3) {
			return result;
		}
		switch (action) {
			// Applies only when the drag is already captured or mostly vertical.
			case 29: {
				if (!scrollEnabled
						|| (!rootEventSink && Math.abs(t.deltaY) <= Math
								.abs(t.deltaX))) {
					break;
				}
				rootEventSink = true;
				if (scrollBy(t.deltaY)) {
					return 1;
				}
				rootEventSink = false;
				return 2;
			}
			case 30: {
				// A fling is created only when there is room in its direction, and the distance to
				// that edge is passed; 1 is returned either way.
				if (scrollEnabled
						&& (Math.abs(t.velocityY) > Math.abs(t.velocityX)
							|| rootEventSink)) {
					int speedx = t.velocityX;
					int speedy = t.velocityY;
					clearCancelEffect();
					if ((scrollOffset > 0 || speedy <= 0)
							&& (scrollOffset < scrollRange || speedy >= 0)) {

						FlingAnimation anim = new FlingAnimation(0, speedy, 0,
							(speedy > 0 ? scrollOffset : scrollRange
									- scrollOffset));
						FlingAnimation.setFriction(2.0f);
						setCancelEffect(anim);
						logger.debug("prepareAutoScroll -->speedy:" + speedy);
					}
					return 1;
				}
				// 未处理时按拖动结束继续处理
			}
			// Also reached by an unhandled action 30, which has no break.
			case 51: {
				autoScrollStopped=false;
				if (cancelEffect == null) {	
					snapBack();
				}
				break;
			}
			case 50:{
				autoScrollStopped=true;
				logger.debug("pagepanel reset speed to stop auto scroll");
				clearCancelEffect();
				break;
			}
			default: {
				break;
			}
		}
		result = 2;
		return result;
	}

	/**
	 * @see UiComponent#paintForeground
	 */
	@Override
	public final void paintForeground(Graphics g) {
		// Drawn only with a focused child and visibleBounds set.
		if (visibleBounds != null && activeChild != null) {
			g.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2],
				visibleBounds[3]);
			if (startMarkId >= 0) {
				g.setColor(startMarkId);
				g.fillRoundRect(activeChild.x, activeChild.y,
					activeChild.width - 1, activeChild.height - 1, markSize,
					markSize);
			}
			if (endMarkId >= 0) {
				g.setColor(endMarkId);
				g.drawRoundRect(activeChild.x, activeChild.y,
					activeChild.width - 1, activeChild.height - 1, markSize,
					markSize);
			}
		}
	}

	/**
	 * Same pair format as setRowGaps: {row, alignment}.
	 */
	public final void setRowAlignments(int[] alignments) {
		if (alignments == null) {
			rowAlignments = new int[0][2];
		} else {
			rowAlignments = new int[alignments.length / 2][2];

			for (int i = 0; i < alignments.length; i++) {
				rowAlignments[i / 2][i % 2] = alignments[i];
			}
		}
	}

	/**
	 * dim is ignored; scrolling is vertical only.
	 */
	@Override
	public final int getPosition(int dim) {
		return scrollOffset;
	}

	@Override
	public final int getRange(int dim) {
		return scrollRange;
	}

	@Override
	public final int getViewLength(int dim) {
		return viewSize;
	}

	/**
	 * @see UiComponent#onUpdate
	 */
	@Override
	public final void onUpdate() {
		// Repeats pendingDistance each update until a call moves nothing, then clears it and
		// refocuses.
		if (pendingIndex >= 0 && (!snapEnabled || isAttached())) {
			if (scrollOffsetBy(-pendingDistance) == 0) {
				clearPending();
				moveFocus(0, true);
			} else {
				clearFocus();
			}
		}
		if (needsInit && stateCode != -1) {
			// Asks the first ImageBrowser whose getText returns false to load, one per request.
			if (scrollItemIndexes != null && scrollItemIndexes.length > 0) {
				for (int i = 0; i < scrollItemIndexes.length; i++) {
					ImageBrowser iBrowser = (ImageBrowser) children
							.get(scrollItemIndexes[i]);
					if (!iBrowser.getText()) {
						iBrowser.requestLoad();
						break;
					}
				}
			}
			needsInit = false;
		}
	}

	/**
	 * @see ScrollAble#scrollToEnd
	 */
	@Override
	public final void scrollToEnd(int index) {
		// Moves one page toward the end, not necessarily all the way.
		scrollPageUp();
	}

	/**
	 * @see ScrollAble#canScrollBy
	 */
	@Override
	public final boolean canScrollBy(int dx, int dy) {
		// Requires a mostly vertical move with room left: positive dy needs scrollOffset above 0,
		// negative dy needs it below scrollRange.
		return scrollRange > 0
				&& Math.abs(dy) > Math.abs(dx)
				&& ((dy > 0 && scrollOffset > 0) || (dy < 0 && scrollOffset < scrollRange));
	}

	/**
	 * @see ScrollAble#scrollToStart
	 */
	@Override
	public final void scrollToStart(int dim) {
		scrollPageDown();
	}

	/**
	 * @see ScrollAble#scrollBy
	 */
	@Override
	public final void scrollBy(int dx, int dy) {
		scrollOffsetBy(dy);
	}

	/**
	 * Returns the distance actually moved. Example: scrollOffset 30 and delta 50 stop at 0 and
	 * return 30. At an edge already reached it posts the edge event and returns 0; with
	 * scrollRange 0 it returns 0 silently.
	 */
	public final int scrollOffsetBy(int delta) {
		int res = delta;

		if (scrollRange == 0) {
			res = 0;
		} else {
			int newOffset = scrollOffset - delta;
			if (delta > 0) {
				if (newOffset < 0) {
					res = scrollOffset;
					scrollOffset = 0;
					if (res == 0) {
						postEvent("onPageScrollBOF");
						res = 0;
						return res;
					}
				} else {
					scrollOffset = newOffset;
				}
			} else {
				if (newOffset > scrollRange) {
					res = scrollOffset - scrollRange;
					scrollOffset = scrollRange;
					if (res == 0) {
						postEvent("onPageScrollEOF");
						res = 0;
						return res;
					}
				} else {
					scrollOffset = newOffset;
				}
			}
			if (res != 0) {
				scrollItems(res);
			}
		}
		return res;
	}
}
