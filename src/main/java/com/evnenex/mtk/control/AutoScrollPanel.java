/*
 * Scrolls its children continuously along one axis. getText places at most one not-yet-created
 * child per call: after the child reaching furthest, or before the nearest child for direction 1
 * (axisMode 0) or direction 3 (axisMode 1), or else at the entry edge. onUpdate moves every
 * counted child by speed once each frameInterval ticks, pauses pauseMillis after each
 * distanceLimit pixels, and moves the whole strip back to the entry edge once it has fully left
 * the area. focus stops scrolling and selects the leading visible child, and keys 21 and 22 move
 * focus to a neighbor that openEditor then scrolls into view. updateLayout must run first so that
 * scrollDir is set.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.SceneManager;

/**
 * 自动滚动面板：子组件沿 {@link #direction} 指定的方向循环滚动。
 */
public final class AutoScrollPanel extends UiComponent implements TextEditor {
    /**
     * Selects the placement axis in getText: 0 chains children along x and 1 along y; any other
     * value places nothing.
     */
    public byte axisMode;
    public int gap;
    public boolean alignEnd;
    /**
     * Scroll direction 0 to 3: 0 and 1 move along x, 2 and 3 along y. updateLayout maps 0 and 2 to
     * a step of -1 and 1 and 3 to +1, and the value also picks the entry edge in getText and the
     * leading child in focus.
     */
    public byte direction;
    /**
     * Sign applied to each step in onUpdate; it stays 0, so nothing moves, until updateLayout has
     * run.
     */
    private int scrollDir;
    /**
     * Distance from the padded start edge at which getText anchors children; used only once
     * setOffset has set hasScrollOffset.
     */
    public int scrollOffset;
    private boolean hasScrollOffset;
    /**
     * Counts ticks that got past the pause check; it drives the frameInterval throttle and, once
     * above zero, the clamping in getText.
     */
    private int tickCount;
    /**
     * Time in ms at which the current pause began; 0 means no pause is running.
     */
    private long lastPauseTime;
    public int speed;
    /**
     * Pixels to scroll before each pause; a negative value makes onUpdate pause after every step.
     */
    public int distanceLimit;
    public int pauseMillis;
    public int frameInterval;
    /**
     * Set by focus and cleared by unfocus; while it is true onUpdate returns at once.
     */
    private boolean paused;
    /**
     * Pixels scrolled since the last pause, compared against distanceLimit.
     */
    private int movedDistance;

    /**
     * Defaults scroll 1 pixel on every tick toward smaller x (direction 0), with no distance limit
     * and children chained along x (axisMode 0).
     */
    public AutoScrollPanel(String id) {
        super(id);
        axisMode = 0;
        hasScrollOffset = false;
        gap = 0;
        alignEnd = false;
        direction = 0;
        scrollOffset = 0;
        speed = 1;
        distanceLimit = -1;
        pauseMillis = 0;
        frameInterval = 1;
        tickCount = 0;
        paused = false;

        movedDistance = 0;
        lastPauseTime = 0L;
    }

    /**
     * direction 为 0 或 1 时沿 x 轴滚动。
     */
    private boolean isVertical() {
        return direction <= 1;
    }

    /**
     * 找到流动方向的初始组件。
     *
     * @return null代表没有找到组件。
     */
    private UiComponent findNearestStart() {
        // Returns the counted, created child with the smallest x (directions 0 and 1) or the
        // smallest y. On ties the earlier child in the list wins because the comparison is strict.
        UiComponent firstChild = null;
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                UiComponent child = children.get(i);
                if (animateTree(child)) {
                    if (!child.isCreated()) {
                        continue;
                    }
                    if (firstChild == null) {
                        firstChild = child;
                    } else {
                        if (isVertical()) {
                            if (child.x < firstChild.x) {
                                firstChild = child;
                            }
                        } else if (child.y < firstChild.y) {
                            firstChild = child;
                        }
                    }
                }
            }
        }
        return firstChild;
    }

    /**
     * 找到流动方向的结束组件。
     *
     * @return null代表没有找到组件。
     */
    private UiComponent findFarthestEnd() {
        // Returns the counted, created child whose right (or bottom) edge reaches furthest;
        // scanning from the end with a strict comparison makes the later child win ties. Both
        // finders use the same filter, so one returns null exactly when the other does.
        UiComponent lastChild = null;
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; --i) {
                UiComponent child = children.get(i);
                if (animateTree(child)) {
                    if (!child.isCreated()) {
                        continue;
                    }
                    if (lastChild == null) {
                        lastChild = child;
                    } else {
                        if (isVertical()) {
                            if (child.x + child.width > lastChild.x + lastChild.width)
                                lastChild = child;
                        } else if (child.y + child.height > lastChild.y + lastChild.height) {
                            lastChild = child;
                        }
                    }
                }
            }
        }
        return lastChild;
    }

    /**
     * The filter every loop here uses: a child counts only when it is non-null, visible and not
     * layoutDirty.
     */
    private static boolean animateTree(UiComponent root) {
        return root != null && root.visible && !root.layoutDirty;
    }

    @Override
    public final void focus() {
        // Stops scrolling while focused, so the selected child stays in place.
        paused = true;
        UiComponent selected = null;
        for (int i = 0; i < children.size(); ++i) {
            UiComponent child = children.get(i);
            if (!animateTree(child)) {
                continue;
            }
            // A child counts as visible when its top-left corner lies inside the panel, or inside
            // the padded area when it uses useParentVisibleBounds; its size is ignored.
            boolean visible = false;
            if (child.useParentVisibleBounds) {
                visible = child.x >= x + paddingLeft && child.x <= x + width - paddingRight
                        && child.y >= y + paddingTop && child.y <= y + height - paddingBottom;
            } else {
                visible = child.x >= x && child.x <= x + width && child.y >= y && child.y <= y + height;
            }
            if (visible) {
                if (selected == null) {
                    selected = child;
                } else {
                    // Picks the leading child for the direction: smallest x for 0, largest x for
                    // 1, smallest y for 2, largest y for 3.
                    if (isVertical()) {
                        if (direction == 0) {
                            if (child.x < selected.x) {
                                selected = child;
                            }
                        } else if (child.x > selected.x) {
                            selected = child;
                        }
                    } else if (direction == 2) {
                        if (child.y < selected.y) {
                            selected = child;
                        }
                    } else if (child.y > selected.y) {
                        selected = child;
                    }
                }
            }
        }
        if (selected != null) {
            setActiveChild(selected);
        }
        super.focus();
    }

    @Override
    public final void unfocus() {
        paused = false;
        super.unfocus();
    }

    @Override
    protected final byte handleKey(byte key, int type) {
        byte handled = super.handleKey(key, type);
        // The panel tries to move focus only when the base did not consume the key (1 or 3);
        // otherwise the base result is returned unchanged.
        if (handled != 1 && handled != 3) {
            handled = 2;
            if ((key == 21 || key == 22) && isDirectionKey(type)) {
                if (children != null) {
                    if (activeChild != null) {
                        // 在按键方向上查找相邻的子组件
                        SceneManager.getInstance();
                        UiComponent current = activeChild;
                        SceneManager.getInstance();

                        UiComponent neighbor = ComponentContainer.findNearestInDirection(type, current, ComponentContainer.getActiveChildren(this));
                        if (neighbor != null) {
                            // 只切换到可见区域内的子组件
                            if (neighbor.y >= y + height - paddingBottom || neighbor.y + neighbor.height <= y + paddingTop
                                    || neighbor.x >= x + width - paddingRight || neighbor.x + neighbor.width <= x + paddingLeft) {
                                // Reached only when the neighbor lies wholly past one padded edge.
                                // A partly visible neighbor takes the else branch, where
                                // openEditor scrolls it fully into view.
                                handled = 2;
                            } else {
                                SceneManager.getInstance().requestFocus(neighbor);
                                if (activeChild.hasChildren()) {
                                    SceneManager.getInstance().refocus();
                                }
                                // Shifts all children so that the newly active child lies inside
                                // the padded area.
                                this.openEditor();
                                handled = 1;
                            }
                        }
                    } else {
                        // 尚无获得焦点的子组件
                        SceneManager.getInstance().refocus();
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public final void updateLayout(boolean force) {
        super.updateLayout(force);
        if (direction == 0 || direction == 2) {
            // Directions 0 and 2 step toward smaller coordinates, 1 and 3 toward larger ones.
            scrollDir = -1;
        } else {
            scrollDir = 1;
        }
    }

    @Override
    public final void getText() {
        if (children == null || children.size() <= 0) {
            return;
        }
        // The base is the entry edge: the far edge (right for 0, bottom for 2), the padded start
        // edge for 1 and 3, or the start edge plus scrollOffset after setOffset. Example: x 0,
        // width 100, no padding, direction 0 without offset gives baseX 100.
        int baseX = x + paddingLeft;
        int baseY = y + paddingTop;
        switch (direction) {
            case 0:
                if (hasScrollOffset) {
                    baseX = x + paddingLeft + scrollOffset;
                } else {
                    baseX = x + width - paddingRight;
                }
                break;
            case 1:
                if (hasScrollOffset) {
                    baseX = x + paddingLeft + scrollOffset;
                } else {
                    baseX = x + paddingLeft;
                }
                break;
            case 2:
                if (hasScrollOffset) {
                    baseY = y + paddingTop + scrollOffset;
                } else {
                    baseY = y + height - paddingBottom;
                }
                break;
            case 3:
                if (hasScrollOffset) {
                    baseY = y + paddingTop + scrollOffset;
                } else {
                    baseY = y + paddingTop;
                }
                break;
            default:
                break;
        }

        switch (axisMode) {
            case 0: {
                for (int i = 0; i < children.size(); ++i) {
                    UiComponent child = children.get(i);
                    if (!animateTree(child)) {
                        continue;
                    }
                    if (child.isCreated()) {
                        continue;
                    }
                    if (direction != 1) {
                        // Chains after the child reaching furthest: with gap 10, a 30-wide anchor
                        // at x 100 gives anchorX 140, or 110 when alignEnd is set.
                        int anchorX = baseX;
                        int anchorY = baseY;

                        UiComponent anchor = this.findFarthestEnd();
                        if (anchor != null) {
                            anchorX = anchor.x;
                            if (alignEnd) {
                                anchorX += gap;
                            } else {
                                anchorX += anchor.width + gap;
                            }
                            // Once scrolling has started, a chain end that has moved before the
                            // entry edge is clamped back to it, so a new child never appears
                            // mid-area; an anchor end of 80 with baseX 100 becomes 100.
                            if (tickCount > 0 && anchorX < baseX) {
                                anchorX = baseX;
                            }
                            anchorY = anchor.y;
                            // For direction 3 the new child's bottom lines up with the anchor's
                            // bottom, through the height subtraction below.
                            if (direction == 3) {
                                anchorY += anchor.height;
                            }
                        }
                        if (direction != 3) {
                            SceneManager.getInstance().moveTo(child, anchorX, anchorY);
                        } else {
                            SceneManager.getInstance().moveTo(child, anchorX, anchorY - child.height);
                        }
                    } else {
                        // Direction 1 chains backward from the nearest child: the new child ends
                        // at that child's x (clamped to baseX once ticking) less gap, so it sits
                        // to its left. With alignEnd it starts there instead.
                        int anchorX = baseX;
                        int anchorY = baseY;
                        UiComponent anchor = this.findNearestStart();
                        if (anchor != null) {
                            anchorX = anchor.x;
                            if (tickCount > 0 && anchorX > baseX) {
                                anchorX = baseX;
                            }
                        }
                        if (!alignEnd) {
                            anchorX -= child.width;
                        }
                        // The gap is subtracted for any child after the first in the list, whether
                        // or not an anchor was found.
                        if (i > 0) {
                            anchorX -= gap;
                        }
                        SceneManager.getInstance().moveTo(child, anchorX, anchorY);
                    }
                    // 每次只放置一个尚未创建的子组件
                    break;
                }
            }
            break;

            case 1: {
                for (int i = 0; i < children.size(); ++i) {
                    UiComponent child = children.get(i);
                    if (!animateTree(child)) {
                        continue;
                    }
                    if (child.isCreated()) {
                        continue;
                    }
                    // Same scheme along y: for direction 3 the chain grows upward from the topmost
                    // child, otherwise downward after the lowest. For direction 1 the new child's
                    // right edge lines up with the anchor's right edge.
                    if (direction != 3) {
                        int anchorX = baseX;
                        int anchorY = baseY;
                        UiComponent anchor = this.findFarthestEnd();
                        if (anchor != null) {
                            anchorY = anchor.y;
                            if (alignEnd) {
                                anchorY += gap;
                            } else {
                                anchorY += anchor.height + gap;
                            }
                            if (tickCount > 0 && anchorY < baseY) {
                                anchorY = baseY;
                            }
                            anchorX = anchor.x;
                            if (direction == 1) {
                                anchorX += anchor.width;
                            }
                        }
                        if (direction != 1) {
                            SceneManager.getInstance().moveTo(child, anchorX, anchorY);
                        } else {
                            SceneManager.getInstance().moveTo(child, anchorX - child.width, anchorY);
                        }
                    } else {
                        int anchorX = baseX;
                        int anchorY = baseY;
                        UiComponent anchor = this.findNearestStart();
                        if (anchor != null) {
                            anchorY = anchor.y;
                            if (tickCount > 0 && anchorY > baseY) {
                                anchorY = baseY;
                            }
                        }
                        if (!alignEnd) {
                            anchorY -= child.height;
                        }
                        if (i > 0) {
                            anchorY -= gap;
                        }
                        SceneManager.getInstance().moveTo(child, anchorX, anchorY);
                    }
                    // 每次只放置一个尚未创建的子组件
                    break;
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public final void openEditor() {
        // Computes one shift that brings the active child into the padded area, then applies it to
        // every non-null, non-layoutDirty child so the strip keeps its spacing.
        UiComponent activeChild = this.activeChild;
        if (activeChild == null) {
            return;
        }
        int deltaX = 0;
        int deltaY = 0;
        // A child that fits is moved the least needed to be fully inside: with an inner span of 10
        // to 90, a child at 85 that is 20 wide ends at 105, so deltaX is 90 - 85 - 20 = -15 and it
        // ends up at 70 to 90.
        if (activeChild.width <= width - paddingLeft - paddingRight) {
            if (activeChild.x < x + paddingLeft) {
                deltaX = x + paddingLeft - activeChild.x;
            }
            if (activeChild.x + activeChild.width > x + width - paddingRight) {
                deltaX = x + width - paddingRight - activeChild.x - activeChild.width;
            }
        } else if (activeChild.x < x + paddingLeft) {
            // A child wider than the area gets its left edge on the padded left when it starts
            // before it or at or past the padded right edge; otherwise it is not moved on x.
            deltaX = x + paddingLeft - activeChild.x;
        } else if (activeChild.x >= x + width - paddingRight) {
            deltaX = x + paddingLeft - activeChild.x;
        }
        if (activeChild.height <= height - paddingTop - paddingBottom) {
            if (activeChild.y + activeChild.height > y + height - paddingBottom) {
                deltaY = y + height - paddingBottom - activeChild.y - activeChild.height;
            }
            if (activeChild.y < y + paddingTop) {
                deltaY = y + paddingTop - activeChild.y;
            }
        } else if (activeChild.y < y + paddingTop) {
            deltaY = y + paddingTop - activeChild.y;
        } else if (activeChild.y >= y + height - paddingBottom) {
            deltaY = y + paddingTop - activeChild.y;
        }
        if ((deltaX != 0 || deltaY != 0) && children != null) {
            for (int i = 0; i < children.size(); ++i) {
                UiComponent child = children.get(i);
                if (child != null && !child.layoutDirty) {
                    SceneManager.getInstance().moveComponent(child, deltaX, deltaY);
                }
            }
        }
    }

    public final void setOffset(int offset) {
        // From now on getText anchors every direction at the padded start edge plus offset,
        // instead of the far edge for directions 0 and 2.
        hasScrollOffset = true;
        scrollOffset = offset;
    }

    @Override
    public final void onUpdate() {
        // No scrolling without children, with a speed of zero or less, or while focused.
        if (children == null || children.size() == 0 || speed <= 0 || paused) {
            return;
        }
        // A repaint is requested on every call past these checks, even while a pause runs.
        markRepaintNeeded();
        // During a pause each call checks whether pauseMillis has elapsed; the call that ends the
        // pause goes on to scroll.
        if (lastPauseTime > 0L) {
            if ((System.currentTimeMillis() - lastPauseTime) >= pauseMillis) {
                lastPauseTime = 0L;
            }
            if (lastPauseTime > 0L) {
                return;
            }
        }
        tickCount++;
        // Moves only on every frameInterval-th counted tick; frameInterval 3 moves on ticks 3, 6,
        // 9.
        if ((tickCount % frameInterval) != 0) {
            return;
        }
        boolean wasPaused = false;
        int stepSize = speed;
        movedDistance += speed;
        // The last step is trimmed so the distance between pauses is exactly distanceLimit: speed
        // 3 with limit 10 moves 3, 3, 3, then movedDistance reaches 12 and the step becomes 3 - 2
        // = 1, and a pause starts.
        if (distanceLimit >= 0) {
            if (movedDistance >= distanceLimit) {
                wasPaused = true;
                stepSize -= movedDistance - distanceLimit;
                movedDistance = 0;
            }
        } else {
            // With no limit every step is followed by a pause; with pauseMillis 0 the next call
            // ends it at once.
            wasPaused = true;
        }

        for (int i = 0; i < children.size(); ++i) {
            UiComponent child = children.get(i);
            if (!animateTree(child)) {
                continue;
            }
            if (isVertical()) {
                SceneManager.getInstance().moveComponent(child, scrollDir * stepSize, 0);
            } else {
                SceneManager.getInstance().moveComponent(child, 0, scrollDir * stepSize);
            }
        }
        if (this.findNearestStart() == null) {
            // No created, visible child yet, so there is nothing to wrap.
        } else if (isVertical()) {
            // Wrapping moves the whole strip only after it has fully left the area, keeping the
            // spacing. For direction 0, once the furthest child's right edge is at or before the
            // left edge (padded if that child uses useParentVisibleBounds), the nearest child is
            // moved to the right edge. Example: x 0, width 100, children at -50 and -20, each 20
            // wide: the edge 0 is at 0, so shift 150 puts them at 100 and 130.
            int shift = 0;
            if (direction == 0) {
                UiComponent last = this.findFarthestEnd();
                if (last.useParentVisibleBounds) {
                    if (last.x + last.width <= x + paddingLeft) {
                        UiComponent first = this.findNearestStart();
                        shift = x + width - paddingRight - first.x;
                    }
                } else if (last.x + last.width <= x) {
                    UiComponent first = this.findNearestStart();
                    shift = x + width - first.x;
                }
            } else {
                // Direction 1 mirrors this: once the nearest child starts at or past the right
                // edge, the furthest child's right edge is moved onto the left edge.
                UiComponent first = this.findNearestStart();
                if (first.useParentVisibleBounds) {
                    if (first.x >= x + width - paddingRight) {
                        UiComponent last = this.findFarthestEnd();
                        shift = x + paddingLeft - last.x - last.width;
                    }
                } else if (first.x >= x + width) {
                    UiComponent last = this.findFarthestEnd();
                    shift = x - last.x - last.width;
                }
            }
            if (shift != 0) {
                for (int i = 0; i < children.size(); ++i) {
                    UiComponent child = children.get(i);
                    if (!animateTree(child)) {
                        continue;
                    }
                    SceneManager.getInstance().moveComponent(child, shift, 0);
                }
            }
        } else {
            // The same wrapping along y for directions 2 and 3.
            int shift = 0;
            if (direction == 2) {
                UiComponent last = this.findFarthestEnd();
                if (last.useParentVisibleBounds) {
                    if (last.y + last.height <= y + paddingTop) {
                        UiComponent first = this.findNearestStart();
                        shift = y + height - paddingBottom - first.y;
                    }
                } else if (last.y + last.height <= y) {
                    UiComponent first = this.findNearestStart();
                    shift = y + height - first.y;
                }
            } else {
                UiComponent first = this.findNearestStart();
                if (first.useParentVisibleBounds) {
                    if (first.y >= y + height - paddingBottom) {
                        UiComponent last = this.findFarthestEnd();
                        shift = y + paddingTop - last.y - last.height;
                    }
                } else if (first.y >= y + height) {
                    UiComponent last = this.findFarthestEnd();
                    shift = y - last.y - last.height;
                }
            }
            if (shift != 0) {
                for (int i = 0; i < children.size(); ++i) {
                    UiComponent child = children.get(i);
                    if (!animateTree(child)) {
                        continue;
                    }
                    SceneManager.getInstance().moveComponent(child, 0, shift);
                }
            }
        }
        // The pause starts after this step's moves and wrap, so the strip rests where it arrived.
        if (wasPaused) {
            lastPauseTime = System.currentTimeMillis();
        }
        // Resetting at Integer.MAX_VALUE keeps the increment from overflowing; the reset also
        // turns off getText's clamping until the next counted tick.
        if (tickCount == Integer.MAX_VALUE) {
            tickCount = 0;
        }
    }
}
