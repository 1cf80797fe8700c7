/*
 * Stacks the children that pass animateTree into one vertical column starting at the top padding.
 * It scrolls by moving every child instead of keeping a separate offset. getText does the layout
 * and records the first and last placed indices, the placed count and two scroll limits. The
 * scroll position is read back as the distance from the top padding down to the first placed item:
 * 0 at the start, positive once scrolled down, negative when pulled past the top. Drags, flings,
 * key steps and scroll-back animations all end in moveItems. updateLogic replays the current
 * animation frame by frame, and pulls content back into range when nothing else is moving.
 * Optional top and bottom RefreshHeader items are stepped through states 0 to 3 as the content is
 * pulled past either edge.
 */
package com.evnenex.mtk.control;

import app.device.Graphics;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.Animation2;
import com.evnenex.mtk.animation.DecelerateInterpolator2;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.evnenex.mtk.b.Effect;
import com.evnenex.mtk.b.SpriteEffect;
import com.evnenex.mtk.b.TimedEffect;
import com.evnenex.SceneManager;
import com.dalretra.android.TouchState;

/**
 * 滚动列表组件，将可见的子组件垂直堆叠成一列。当内容高度超出列表的可用区域时，
 * 支持通过拖动、快速滑动和按键滚动内容。
 */
public final class ScrollList extends UiComponent implements ScrollAble, TextEditor {

    /**
     * 列表中项目之间的间距(像素)。默认值为0。
     */
    public int itemSpacing = 0;
    /**
     * 为true时，项目之间的位置偏移只包含间距，不包含项目的高度(项目重叠)。
     * 默认值为false。
     */
    public boolean fixedItemSpacing = false;
    /**
     * 重新布局时是否保持参考项目的位置不变。
     */
    public boolean keepSelection = false;
    /**
     * 重新布局时用于保持位置的参考项目。
     */
    private UiComponent focusItem = null;
    /**
     * isAttached()为真时焦点项目边框的颜色。
     * 默认值为-1，不绘制。
     */
    public int focusedImageIndex = -1;
    /**
     * isAttached()为假时焦点项目边框的颜色。
     * 默认值为-1，不绘制。
     */
    public int unfocusedImageIndex = -1;
    /**
     * 效果开始于列表中的第一个项目。
     * 如果为false，则从最后一个项开始。
     */
    public boolean forwardDirection = true;
    /**
     * 列表效果类型，0表示没有效果。
     * @see Effect
     */
    public byte effectType = 0;
    /**
     * 创建效果时传入的标记。
     */
    public boolean effectFlag = false;
    /**
     * 创建效果时传入的开关参数。
     */
    public boolean effectLoop = true;
    /**
     * 每个项目效果的时长(毫秒)。
     */
    public int effectDuration = 300;
    /**
     * 当为真，表示跳过第一个项目的效果。
     */
    public boolean skipFirstItem = false;
    /**
     * 相邻两个项目效果开始时间的间隔，占效果时长的百分比。
     * 默认值62。
     */
    public int effectPercent = 62;

    /**
     * True while an animation started by scrollBack is running. clearCancelEffect resets it, and
     * it stops updateLogic from starting another scroll-back on top of the current one.
     */
    private boolean scrollingBack=false;
    
    /**
     * Set on the first layout, before any of the early returns in the effect code, so effects are
     * attempted only once per list.
     */
    private boolean effectsApplied = false;
    private int selectedVisibleIndex;
    private int visibleCount;

    /**
     * Indices into children of the first and last items that take a slot in the column, or -1
     * after a layout that placed nothing.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    /**
     * Cumulative vertical offset already applied from the running animation, so updateLogic can
     * turn the animation's total offset into a per-frame step.
     */
    private int dragOffsetAccum = 0;
    /**
     * Largest scroll position: content height minus inner view height, floored at 0.
     * maxBottomOffset is the content height, capped at the inner view height once the content
     * overflows.
     */
    private int maxScrollOffset = 0;
    private int maxBottomOffset = 0;

    /**
     * Set on pointer press (state 50) and cleared on release (state 51), so it marks a finger held
     * down rather than a fling in progress.
     */
    private boolean flingActive = false;
    /**
     * 为true时，向下拖动越过顶部会把内容限制在顶部对齐的位置。
     * 默认值为false。
     */
    public boolean wrapAtEdge = false;
    /**
     * 位于列表顶部的刷新头项目，没有则为null。
     */
    private RefreshHeader RefreshHeader = null;
    /**
     * 顶部刷新头占用的高度(含间距)。
     */
    private int RefreshHeaderSize = 0;
    /**
     * 位于列表底部的刷新项目，没有则为null。
     */
    private RefreshHeader bottomSnapItem = null;
    /**
     * 底部刷新项目占用的高度(含间距)。
     */
    private int bottomSnapSize = 0;
    /**
     * 是否允许拖动滚动。默认值为true。
     */
    public boolean dragEnabled = true;

    public ScrollList(String name) {
        super(name);
        modified = true;
    }

    /**
     * 找到顶部在视图内的第一个可见项目。
     * 子组件在更新过程中可能已被移除，因此捕获异常。
     * 
     * @return 第一个顶部在视图内的可见项目，没有则为null
     */
    private UiComponent findFirstVisibleItem() {
        // Returns the first participating child whose top is at or below the top padding. An item
        // partly scrolled off above is passed over, so after a move the focus lands on the first
        // item that starts inside the view.
        try {
        	int i = 0;
        	while (i < children.size()) {
                UiComponent comp = (UiComponent) children.get(i);
                if (animateTree(comp) && comp.y >= this.y + paddingTop) {
                    return comp;
                }
                i++;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 向上滚动一个项目。
     */
    private byte scrollToPreviousItem() {
        // The focus before the move lets the return value tell a real step (onListChange) apart
        // from staying put at the start (onListScrollBOF).
        UiComponent oldFocus = activeChild;
        try {
            if (!isFirstItemInView()) {
                UiComponent comp, prev;
                int currentIndex = -1;
                // 查找顶部在视图内的第一个可见项目
                int i = 0;
                // Same search as findFirstVisibleItem, but a running transition on the found item
                // leaves currentIndex at -1, so nothing moves until its effect is done.
                while (i < children.size()) {
                    comp = (UiComponent) children.get(i);
                    if (animateTree(comp) && comp.y >= this.y + paddingTop) {
                        // 项目的动画还在进行时不滚动
                        if (comp.getTransition() == null || comp.getTransition().isDone()) {
                            currentIndex = i;
                        }
                        break;
                    }
                    i++;
                }

                // 向前查找上一个可见项目
                if (currentIndex >= 0) {
                    prev = null;
                    // Steps backwards to the nearest earlier child that passes animateTree.
                    for (i = currentIndex - 1; i >= 0; --i) {
                        prev = (UiComponent) children.get(i);
                        if (animateTree(prev)) {
                            break;
                        }
                    }

                    if (prev != null) {
                        // 让上一个项目的底部对齐视图底部
                        int transY = this.y + this.height - this.paddingBottom - prev.height - prev.y;
                        comp = (UiComponent) this.children.get(this.firstVisibleIndex);
                        // If the shift would bring the first item below the top padding, a gap
                        // would open above it, so the list snaps to the first item instead.
                        if ((comp.y + transY > this.y + this.paddingTop)) {
                            // 第一项会越过顶部，直接对齐到第一项
                            alignToFirstItem();
                        } else {
                            moveItems(transY);

                            // 找到一个可见的项目更新焦点
                            SceneManager.getContainer().requestFocus(findFirstVisibleItem());
                            if (this.activeChild.hasChildren()) {
                                // 焦点项目含子组件时重新聚焦
                                SceneManager.getContainer().refocus();
                            }
                        }
                    }
                }
            } else {
                // 确保容器的第一项是完全在屏幕上的
                alignToFirstItem();
            }
        } catch (Exception e) {
        }

        // Focus can stay the same even after a move, when findFirstVisibleItem returns the item
        // that already had it.
        if (this.activeChild == oldFocus) {
            return normalizeState(postEvent("onListScrollBOF"));
        } else {
            updateSelectedVisibleIndex();
            return normalizeState(postEvent("onListChange"));
        }
    }

    /**
     * 向下滚动一个项目。
     */
    private byte scrollToNextItem() {
        // Focus before the move, compared afterwards to choose between onListScrollEOF and
        // onListChange.
        UiComponent Transform = this.activeChild;
        try {
            if (!isLastItemInView()) {
                UiComponent comp, prev = null;
                int currentIndex = -1;

                // 从后往前查找底部在视图内的最后一个可见项目
                for (int i = this.children.size() - 1; i >= 0; --i) {
                    comp = (UiComponent) this.children.get(i);
                    if (animateTree(comp) && comp.y + comp.height <= this.y + this.height - this.paddingBottom) {
                        // 项目的动画还在进行时不滚动
                        if (comp.getTransition() == null || comp.getTransition().isDone()) {
                            currentIndex = i;
                        }
                        break;
                    }
                }

                // 向后查找下一个可见项目
                if (currentIndex >= 0) {
                    for (int i = currentIndex + 1; i < this.children.size(); ++i) {
                        prev = (UiComponent) this.children.get(i);
                        if (animateTree(prev)) {
                            break;
                        }
                    }

                    if (prev != null) {
                        // 把下一个项目移到顶部所需的距离
                        int transY = this.y + this.paddingTop - prev.y;
                        comp = (UiComponent) this.children.get(this.lastVisibleIndex);

                        // Example: view y 0, height 200, paddings 10, next item at y 150 gives
                        // transY -140. A last item at y 250 with height 60 gives overlap 250 + 60
                        // - 140 - 190 = -20. transY then becomes 190 - 250 - 60 = -120, which
                        // leaves the last item's bottom exactly at 190.
                        int overlap = comp.y + comp.height + transY - (this.y + this.height - this.paddingBottom);
                        if (overlap < 0) {
                            // 最后一项会离开底部，改为让最后一项贴住底部
                            transY += this.y + this.height
                                    - this.paddingBottom - comp.y - comp.height - transY;
                        }

                        // 移动到指定的位置
                        moveItems(transY);

                        // 找到一个可见的项目更新焦点
                        SceneManager.getContainer().requestFocus(findFirstVisibleItem());
                        if (this.activeChild.hasChildren()) {
                            // 焦点项目含子组件时重新聚焦
                            SceneManager.getContainer().refocus();
                        }
                    }
                }
            } else {
                // 最后一项已在视图内，把焦点移到最后一项
                UiComponent comp = (UiComponent) this.children.get(this.lastVisibleIndex);
                if (this.activeChild != comp) {
                    SceneManager.getContainer().requestFocus(comp);
                    if (this.activeChild.hasChildren()) {
                        // 焦点项目含子组件时重新聚焦
                        SceneManager.getContainer().refocus();
                    }
                }
            }
        } catch (Exception e) {
        }

        if (this.activeChild == Transform) {
            // 仍在同一个项目上
            return normalizeState(postEvent("onListScrollEOF"));
        } else {
            // 派发选择变化事件
            updateSelectedVisibleIndex();
            return normalizeState(postEvent("onListChange"));
        }
    }

    /**
     * 将第一个可见项目对齐到顶部，并把焦点移到它上面。
     */
    private void alignToFirstItem() {
        try {
            // transY is positive when the first item sits above the top padding and negative when
            // it sits below, so this works in either direction.
            UiComponent comp = (UiComponent) this.children.get(this.firstVisibleIndex);
            // 移动项目
            int transY = this.y + this.paddingTop - comp.y;
            if (transY != 0) {
                moveItems(transY);
            }
            // 更新焦点
            if (this.activeChild != comp) {
                SceneManager.getContainer().requestFocus(comp);
                if (this.activeChild.hasChildren()) {
                    // 焦点项目含子组件时重新聚焦
                    SceneManager.getContainer().refocus();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 判断第一个可见项目是否完全在视图内。
     * @return 第一个可见项目完全在视图内时为true，否则为false
     */
    private boolean isFirstItemInView() {
        try {
            // Both the top and the bottom must be inside the padded area. An item taller than that
            // area is never reported as in view, and any exception also counts as not in view.
            UiComponent comp = (UiComponent) this.children.get(this.firstVisibleIndex);
            if ((comp.y >= this.y + this.paddingTop) && (comp.y + comp.height <= this.y + this.height - this.paddingBottom)) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * 更新焦点项目在可见项目中的索引。
     */
    private void updateSelectedVisibleIndex() {
        // Counts the children passing animateTree that come before activeChild. If activeChild is
        // not among them, selectedVisibleIndex keeps its previous value.
        if (this.activeChild != null && this.children != null) {
            int visibleIndex = 0;
            for (int i = 0; i < this.children.size(); ++i) {
                UiComponent comp = (UiComponent) this.children.get(i);
                if (animateTree(comp)) {
                    if (this.activeChild == comp) {
                        this.selectedVisibleIndex = visibleIndex;
                        break;
                    }
                    ++visibleIndex;
                }
            }
        }
    }

    /**
     * 内容超出有效的滚动范围时，启动回滚动画使其回到范围内。
     */
    private void alignScrollToFirst() {
        // transY here is the current scroll position. Example with maxScrollOffset 130: at
        // position 150 it calls scrollBack(20), moving items down 20 to reach 130. At -25 it calls
        // scrollBack(-25), moving them up to the top.
        int transY = this.y + this.paddingTop - ((UiComponent) this.children.get(this.firstVisibleIndex)).y;
        if (transY > this.maxScrollOffset) {
            // 滚过了底部
            scrollBack(transY - this.maxScrollOffset);
        } else if (transY < 0) {
            // 第一项离开了顶部
            scrollBack(transY);
        }
    }

    /**
     * 根据当前滚动位置更新顶部和底部刷新项目的状态。
     */
    private void updateSnapState(boolean isHost) {
        // This branch runs while a finger is down or any animation is running, and tracks how far
        // the edges are pulled. The else branch settles the states once both have stopped.
        if (flingActive || cancelEffect != null) {
            int threshold = 0;
            if (RefreshHeader != null) {
                // Negative threshold means the content is pulled down past the top edge.
                threshold = getPosition(0);
                switch (RefreshHeader.getText()) {
                    case 0:
                        // 开始拉出顶部
                        if (threshold < 0) {
                            RefreshHeader.setState((byte) 1);
                        }
                        break;

                    case 1:
                        // 已拉出超过刷新头的高度
                        if (threshold < -RefreshHeader.height - this.itemSpacing) {
                            RefreshHeader.setState((byte) 2);
                        }
                        break;
                        
                    case 2:
                        // 退回到刷新头的高度以内
                        if (threshold >= -RefreshHeader.height - this.itemSpacing) {
                            RefreshHeader.setState((byte) 1);
                        }
                        break;

                    case 3:
                        // 根据当前位置重新决定状态
                        if (isHost) {
                            if (flingActive) {
                                if (threshold < 0) {
                                    RefreshHeader.setState((byte) 2);
                                } else if (threshold >= 0 && threshold < RefreshHeader.height + this.itemSpacing) {
                                    RefreshHeader.setState((byte) 1);
                                } else {
                                    RefreshHeader.setState((byte) 0);
                                }
                            } else {
                                RefreshHeader.setState((byte) 0);
                            }
                        }
                        break;
                }
            }

            if (bottomSnapItem != null) {
                // For the bottom item the threshold is the same scroll position, compared against
                // maxScrollOffset instead of 0.
                threshold = this.getPosition(0);
                switch (bottomSnapItem.getText()) {
                    case 0:
                        // 开始拉出底部
                        if (threshold > maxScrollOffset) {
                            bottomSnapItem.setState((byte) 1);
                        }
                        break;

                    case 1:
                        // 已拉出超过底部项目的高度
                        if (threshold > maxScrollOffset + bottomSnapItem.height + this.itemSpacing) {
                            bottomSnapItem.setState((byte) 2);
                        }
                        break;
                        
                    case 2:
                        // 退回到底部项目的高度以内
                        if (threshold <= maxScrollOffset + bottomSnapItem.height + this.itemSpacing) {
                            bottomSnapItem.setState((byte) 1);
                        }
                        break;

                    case 3:
                        // 根据当前位置重新决定状态
                        if (isHost) {
                            // Here an overscrolled position goes to state 2, and a position within
                            // one item height below the end goes to state 1.
                            if (threshold > maxScrollOffset) {
                                bottomSnapItem.setState((byte) 2);
                            } else if (threshold > maxScrollOffset - bottomSnapItem.height - this.itemSpacing && threshold <= maxScrollOffset) {
                                bottomSnapItem.setState((byte) 1);
                            } else {
                                bottomSnapItem.setState((byte) 0);
                            }
                        }
                        break;
                }
            }
        } else {
            // 没有拖动和滚动动画时
            if (RefreshHeader != null) {
                // Once interaction ends, a partly pulled header (1) falls back to 0 and a fully
                // pulled one (2) advances to 3. State 3 returns to 0 only through snapTopItem.
                switch (RefreshHeader.getText()) {
                    case 1:
                        RefreshHeader.setState((byte) 0);
                        break;
                    case 2:
                        RefreshHeader.setState((byte) 3);
                        break;
                    case 3:
                        if (isHost) {
                            RefreshHeader.setState((byte) 0);
                        }
                        break;
                }
            }

            if (bottomSnapItem != null) {
                switch (bottomSnapItem.getText()) {
                    case 1:
                        bottomSnapItem.setState((byte) 0);
                        break;
                    case 2:
                        bottomSnapItem.setState((byte) 3);
                        break;
                    case 3:
                        if (isHost) {
                            bottomSnapItem.setState((byte) 0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * 判断项目是否参与列表布局。
     */
    public static boolean animateTree(UiComponent node) {
    	// A RefreshHeader takes part whenever it is visible and not layoutDirty, even without
    	// autoLayout.
    	if(node instanceof RefreshHeader){
			if (node != null && node.visible && !node.layoutDirty) {
                return true;
            }
		}
        // Other children also need autoLayout. ScrollBar children are left out here and in
        // moveItems, so they are never placed or scrolled.
        if (node != null && node.visible && node.autoLayout && !node.layoutDirty && !(node instanceof ScrollBar)) {
            return true;
        }
        return false;
    }

    /**
     * 每次拖动只发送一次到达顶部或底部的拖动事件，在按下时重置。
     */
    private boolean dragBeginSent = false;
    /**
     * dragBeginSent and dragEndSent are cleared on pointer press (state 50). Each event is posted
     * at most once per press.
     */
    private boolean dragEndSent = false;

    /**
     * @return 事件已被处理(状态1或3)时为true
     */
    private boolean fireDragEvent(boolean beginEvent) {
        // A repeat call for an event already sent in this press returns false without posting
        // anything.
        byte status;
        if (beginEvent) {
            if (!dragBeginSent) {
                dragBeginSent = true;
                status = postEvent("onListDragBOF");
                return status == 1 || status == 3;
            }
        } else {
            if (!dragEndSent) {
                dragEndSent = true;
                status = postEvent("onListDragEOF");
                return status == 1 || status == 3;
            }
        }
        return false;
    }

    /**
     * 移动所有子项相对当前位置。
     * 
     * @param transY 垂直移动距离
     */
    private void moveItems(int transY) {
        // Moves every child that is not layoutDirty and not a ScrollBar, including invisible ones
        // and collapsed refresh items, so their offsets stay consistent with the placed items.
        if (this.children != null && this.children.size() != 0) {
            UiComponent item;
            for (int i = 0; i < this.children.size(); ++i) {
                item = (UiComponent) this.children.get(i);
                if (item != null && !item.layoutDirty && !(item instanceof ScrollBar)) {
                    SceneManager.getContainer().moveComponent(item, 0, transY);
                }
            }
            if (transY != 0) {
                // 拖动中更新刷新项目的状态
                if (this.rootEventSink) {
                	updateSnapState(false);
                }
            }
        }
    }

    /**
     * 按拖动距离移动列表内容。
     *
     * @param transY 垂直移动距离
     * @return 内容不能滚动或事件交给弹出组件处理时为false
     */
    private boolean handleDragMove(int transY) {
        // With one or no placed item the list cannot scroll. The false result also ends a running
        // animation in updateLogic.
        if (this.visibleCount <= 1) {
            return false;
        }
        UiComponent item = (UiComponent) this.children.get(this.firstVisibleIndex);
        // pos is the scroll position after applying transY. Example: top padding at 10, first item
        // at y -20 and transY 25 give pos 10 - 5 = 5.
        int pos = (this.y + this.paddingTop) - (item.y + transY);
        if (this.rootEventSink) {
            boolean triggered = false;
            // The drag reaches or crosses an edge: moving down at or past the top, or moving up at
            // or past maxScrollOffset.
            if ((transY > 0 && pos <= 0) || (transY < 0 && pos >= this.maxScrollOffset)) {
                if (this.RefreshHeader == null && this.bottomSnapItem == null) {
                    // 越过边缘时交给弹出组件处理，内容只移动到边缘
                    ScrollAble popup = findPopupAt(0, transY);
                    // When no refresh items exist and a popup can take the scroll, the content
                    // moves only as far as the edge. pos + transY (or pos + transY -
                    // maxScrollOffset) equals the distance left to that edge.
                    if (popup != null) {
                        if (pos <= 0) {
                            moveItems(pos + transY);
                        } else {
                            moveItems(pos + transY - this.maxScrollOffset);
                        }
                        return false;
                    }
                }
                triggered = true;
            }

            if (triggered) {
                if (transY > 0) {
                    fireDragEvent(true);
                    // 超过顶部刷新头后减速，或限制在顶部
                    if (pos + this.RefreshHeaderSize <= 0) {
                        // Once past the whole header the drag is damped to a third (30 becomes
                        // 10). With wrapAtEdge, transY becomes pos + transY, which lands the first
                        // item exactly on the top padding.
                        transY = this.wrapAtEdge ? pos + transY : transY / 3;
                    }
                } else {
                    fireDragEvent(false);
                    // 超过底部项目后减速
                    if (pos - this.bottomSnapSize >= this.maxScrollOffset) {
                        transY /= 3;
                    }
                }
                this.logger.debug("verify pos!");
            }

            moveItems(transY);
        } else {
        	// Path for moves driven by an animation from updateLogic rather than a held pointer.
        	int pos2 = (this.y + this.paddingTop) - (item.y + transY);
            if (transY < 0 && pos2 > this.maxScrollOffset) {
                this.fireDragEvent(false);
            } else if (transY > 0 && pos2 < 0) {
                this.fireDragEvent(true);

                // 不在回滚时限制在顶部
                if (this.wrapAtEdge && !this.scrollingBack) {
                    // Adding the negative pos2 cuts the step so the first item stops at the top.
                    // Example: item 10 above the top and transY 25 give pos2 -15, so it moves 10.
                    transY += pos2;
                }
            }
            moveItems(transY);
        }

        return true;
    }

    /**
     * 启动回滚的动画。
     */
    private void scrollBack(int transY) {
        // Clearing first resets dragOffsetAccum to 0 for the new animation. scrollingBack must be
        // set afterwards because the clear resets it too.
        this.clearCancelEffect();
        Animation2 anim = new TranslateAnimation2(0, 0, 0, transY);
        // Decelerating 500 ms move of transY, replayed through handleDragMove by updateLogic.
        anim.setInterpolator(new DecelerateInterpolator2(1.5f));
        anim.setDuration(500);
        this.setCancelEffect(anim);
        scrollingBack = true;
        this.logger.debug("prepare to scroll back ,with distance: " + transY);
    }

    @Override
    protected final void clearCancelEffect() {
        // Any end of an animation, finished or replaced, drops the scroll-back flag and the offset
        // already applied.
        super.clearCancelEffect();
        this.scrollingBack = false;
        this.dragOffsetAccum = 0;
    }

    @Override
    protected final void updateLogic() {
        // 执行滚动动画
        if (this.cancelEffect != null) {
            // Initialized lazily with this list's size, the first time it is stepped.
            if (!this.cancelEffect.isInitialized()) {
                this.cancelEffect.initialize(this.width, this.height, 0, 0);
            }
            if (motion == null) {
                motion = new Transformation2();
            }
            boolean moreAnim = this.cancelEffect.getTransformation(this.motion);
            // 按垂直位移的增量移动内容
            if ((motion.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION) {
                // The animation reports a total offset, so only the change since the last frame is
                // applied. Totals 0, 12, 20 give steps 12 and 8.
                int offset = (int) motion.getPositionY();
                int offsetChanged = offset - this.dragOffsetAccum;
                this.dragOffsetAccum = offset;

                // If the content cannot move (one item or a popup took over) the animation is
                // ended early.
                if (!handleDragMove(offsetChanged)) {
                    moreAnim = false;
                }
            }
            if (!moreAnim) {
                this.clearCancelEffect();
            }
            markRepaintNeeded();
        }

        // 没有动画和拖动时，确保内容处于有效的滚动范围内
        if (this.cancelEffect == null && this.firstVisibleIndex != -1 && !this.rootEventSink && !this.scrollingBack && !this.flingActive) {
            if (this.children != null) {
                alignScrollToFirst();
            }
        }
    }

    @Override
    protected final byte handleKey(byte state, int keyCode) {
        // The base class gets the key first. A result of 1 or 3 means it was handled there.
        byte result = super.handleKey(state, keyCode);
        if (result == 1 || result == 3) {
            return result;
        }

        // States 21 and 22 with a direction key step through items: code 4 goes back one item, 8
        // forward one, and 1 or 2 go to routeBack.
        if ((state == 21 || state == 22) && isDirectionKey(keyCode)) {
            // 方向键在列表项目之间移动焦点
            if (this.children != null) {
                if (this.activeChild == null) {
                    // 还没有焦点项目时先聚焦子组件
                    SceneManager.getContainer().refocus();
                } else {
                    if (keyCode == 4) {
                        return scrollToPreviousItem();
                    } else if (keyCode == 8) {
                        return scrollToNextItem();
                    } else if (keyCode == 1 || keyCode == 2) {
                        return routeBack(keyCode);
                    }
                }
            }
        } else if (state == 23) {
            // In state 23, key code 16 or 131072 posts onListSelect.
            if (keyCode == 16 || keyCode == 131072) {
                return this.normalizeState(this.postEvent("onListSelect"));
            }
        }

        // 2 is returned when the key is not consumed here.
        return 2;
    }

    public final void scrollItemInView(UiComponent comp, int speedy) {
        // Does nothing when the content fits (maxScrollOffset 0).
        if (comp != null && this.maxScrollOffset != 0) {
            UiComponent item = (UiComponent) this.children.get(this.firstVisibleIndex);
            // pos is the shift that puts comp's top on the top padding. If comp lies further down
            // than the end allows, the shift is cut so the position stops at maxScrollOffset.
            int pos = this.y + this.paddingTop - comp.y;
            if (pos < 0) {
                // 不超出滚动范围
                if (comp.y - item.y > this.maxScrollOffset) {
                    pos = this.y + this.paddingTop - item.y - this.maxScrollOffset;
                }
            }
            if (pos != 0) {
                this.clearCancelEffect();
                Animation2 anim = new TranslateAnimation2(0, 0, 0, pos);
                // speedy is used as the animation duration, so a larger value scrolls more slowly.
                anim.setDuration(speedy);
                this.setCancelEffect(anim);
            }
        }
    }

    @Override
    public final void updateLayout(boolean flag) {
        super.updateLayout(flag);
    }

    /**
     * 释放指针时，根据内容位置发送越过底部或顶部的事件。
     */
    @Override
    public final void clearPointerSink() {
        // Example: maxBottomOffset 180 and the last item's bottom 150 below the top padding give
        // onReleaseOverBottom. Only when that does not hold is a first item below the top reported
        // as onReleaseBeforeHead.
        super.clearPointerSink();

        if (this.children != null && this.children.size() > 0 && this.lastVisibleIndex >= 0) {
            UiComponent lastItem = (UiComponent) this.children.get(this.lastVisibleIndex);
            int maxOffset = lastItem.y + lastItem.height - (y + this.paddingTop);
            UiComponent firstItem = (UiComponent) this.children.get(this.firstVisibleIndex);
            int minOffset = y + this.paddingTop - firstItem.y;
            if (maxOffset < this.maxBottomOffset) {
                postEvent("onReleaseOverBottom");
            } else if (minOffset < 0) {
                postEvent("onReleaseBeforeHead");
            }
        }
    }

    /**
     * 重新排列所有可见项目，计算滚动范围，第一次布局时为项目添加显示效果。
     */
    @Override
    public final void getText() {
        UiComponent focusComp;
        // Every placed item starts from the top padding. This means a layout also resets any
        // scroll, unless keepSelection shifts it back afterwards.
        int anchorY = this.y + this.paddingTop;
        int nowPosY = anchorY;
        int focusPosY = anchorY;
        int targetOffset = nowPosY;

        // targetOffset keeps the reference item's y from before the layout. If it no longer takes
        // part, the next participating child after it is used instead.
        if (this.keepSelection && this.focusItem != null) {
            if (animateTree(this.focusItem)) {
                targetOffset = this.focusItem.y;
            } else if (this.children != null) {
                // 参考项目已不可见，改用它后面的第一个可见项目
                int x = this.children.indexOf2(this.focusItem);
                if (x != -1) {
                    int i = x + 1;
                    while (i < this.children.size()) {
                        UiComponent comp = (UiComponent) this.children.get(i);
                        if (comp != null && animateTree(comp)) {
                            targetOffset = comp.y;
                            focusItem = comp;
                            break;
                        }
                        i++;
                    }
                }
            }
        }

        // Layout results are cleared first, so an empty list leaves all indices at -1 and the
        // count at 0.
        this.selectedVisibleIndex = -1;
        this.visibleCount = 0;
        this.firstVisibleIndex = -1;
        this.lastVisibleIndex = -1;
        this.RefreshHeaderSize = 0;
        this.bottomSnapSize = 0;

        UiComponent comp;
        int i;

        if (this.children != null) {
            focusComp = null;
            i = 0;
            while (i < this.children.size()) {
                comp = (UiComponent) this.children.get(i);
                if (animateTree(comp)) {
                    // 项目是否占用列表中的位置
                    boolean setPos = true;
                    int placeY = nowPosY;

                    if (comp instanceof RefreshHeader) {
                        ((RefreshHeader) comp).setOwner(this);
                        // A top header in state 0, 1 or 2 is placed above the top padding without
                        // taking a slot. Example: top 10, spacing 5, height 40 gives y -35.
                        if (((RefreshHeader) comp).atTop) {
                            this.RefreshHeader = (RefreshHeader) comp;

                            // 收起的刷新头放在顶部之上
                            if (((RefreshHeader) comp).getText() <= 2) {
                                setPos = false;
                                placeY = this.y + this.paddingTop - this.itemSpacing - comp.height;
                            }

                            // The header's size is recorded whether or not it is collapsed, and
                            // handleDragMove uses it to decide when to damp.
                            this.RefreshHeaderSize = this.itemSpacing + comp.height;
                        } else {
                            this.bottomSnapItem = (RefreshHeader) comp;
                            // A collapsed bottom item takes no slot and sits at the current
                            // running position without advancing it.
                            if (((RefreshHeader) comp).getText() <= 2) {
                                setPos = false;
                            }

                            this.bottomSnapSize = this.itemSpacing + comp.height;
                        }
                    }

                    if (setPos) {
                        ++this.visibleCount;
                        if (this.firstVisibleIndex < 0) {
                            this.firstVisibleIndex = i;
                        }
                        if (focusComp == null) {
                            focusComp = comp;
                        }
                        this.lastVisibleIndex = i;

                        // 更新下一个项目的位置
                        if (this.fixedItemSpacing) {
                            nowPosY += this.itemSpacing;
                        } else {
                            nowPosY += comp.height + this.itemSpacing;
                        }
                    }

                    SceneManager.getContainer().moveTo(comp, comp.x, placeY);

                    // 记录参考项目的新位置
                    if (this.focusItem != null && this.focusItem.isSameAs((Object) comp)) {
                        focusPosY = placeY;
                    }
                }
                ++i;
            }
            // 参考项目改为第一个可见项目
            this.focusItem = focusComp;

            // 计算垂直滚动范围
            this.maxBottomOffset = nowPosY - this.itemSpacing - this.y - this.paddingTop;
            this.maxScrollOffset = nowPosY - this.itemSpacing - this.y - this.paddingTop - (this.height - this.paddingTop - this.paddingBottom);
            if (this.maxScrollOffset > 0) {
                this.maxBottomOffset = this.height - this.paddingTop - this.paddingBottom;
            }

            this.maxBottomOffset = Math.max(0, this.maxBottomOffset);
            this.maxScrollOffset = Math.max(0, this.maxScrollOffset);
            if (this.keepSelection) {
                // Shifts the whole column so the reference item returns to where it was before the
                // layout.
                moveItems(targetOffset - focusPosY);
            }

            // 第一次布局时添加显示效果
            if (!this.effectsApplied) {
                this.effectsApplied = true;
                
                if (this.effectType == 0) {
                    return;
                }
                
                // 这些过渡方式下不添加效果
                if (!GameConfig.isLoading) {
                    // Outside loading, transition types 4 to 9 get no list effects.
                    switch (this.transitionType) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    	return;
                    }
                }
                   
                if (this.children != null) {
                    // 计算每个项目效果的开始延迟
                    int baseDelay = this.effectDuration * this.effectPercent / 100;
                    int startTime = 0;
                    if (!this.forwardDirection) {
                        // In reverse order the first effect gets the largest delay. With 4 placed
                        // items and no skip, the delays are 558, 372, 186 and 0.
                        startTime = baseDelay * (this.visibleCount - (this.skipFirstItem ? 2 : 1));
                    }
                    Effect item;
                    i = 0;
                    int visibleIndex = 0;
                    while (i < this.children.size()) {
                        comp = (UiComponent) this.children.get(i);

                        if (!animateTree(comp)) {
                            i++;
                            continue;
                        }
                        
                        visibleIndex++;
                        // visibleIndex counts from 1, so with skipFirstItem the first
                        // participating child keeps no effect and gets no delay slot.
                        if (visibleIndex > (this.skipFirstItem ? 1 : 0)) {
                            switch (this.effectType) {    
                                case 2:
                                    item = TimedEffect.create((byte) 100, this.effectFlag ? 1
                                    		: 0, this.effectLoop, this.effectDuration, this.transitionAnimate);
                                    break;
                                
                                case 3:
                                    item = TimedEffect.createSimple(this.effectDuration);
                                    break;
                                    
                                case 4:
                                case 5:
                                case 8:
                                	item = SpriteEffect.create(effectType, this.effectDuration, this.transitionForward);
                                    break;                              
            
                                case 6:
                                    item = SpriteEffect.createSimple(this.effectDuration);
                                    break;
                                    
                                case 7:
                                    item = SpriteEffect.createFlagged(this.effectDuration, this.effectFlag, this.effectLoop);
                                    break;
                                    
                                case 9:
                                    item = SpriteEffect.createTimed(this.effectDuration);
                                    break;
                                    
                                case 1:
                                    item = TimedEffect.create(this.effectType, this.effectFlag ? 1
                                    		: 0, this.effectLoop, this.effectDuration, this.transitionAnimate);
                                    break;
                                default:
                                	// An unknown effectType returns here and leaves the rest of
                                	// the items without effects. effectsApplied is already set, so
                                	// the effects are not retried.
                                	return;
            	            }
                            
                            item.setDelay(startTime);
                            // The delay moves up or down by baseDelay for each item that received
                            // an effect.
                            startTime += (this.forwardDirection ? 1 : -1) * baseDelay;
                            item.attach(comp);
                            item.priority = 1;
                            comp.setTransition(item);
                        }
                        i++;
                    }
                }
            }
        } else {
            // With no child list both limits are 0, so drags, flings and scrollByOffset do
            // nothing.
            this.maxScrollOffset = this.maxBottomOffset = 0;
        }
    }

    /**
     * 空实现。
     */
    @Override
    public final void openEditor() {
    }

    /**
     * 按当前位置重新决定刷新项目的状态。
     */
    public final void snapTopItem() {
        // The only caller passing isHost true, which lets refresh items leave state 3 based on the
        // current position.
        this.updateSnapState(true);
    }

    /**
     * 将顶部和底部刷新项目设为状态3。
     */
    public final void stopSnapItems() {
        // Forces both refresh items into state 3 without moving content. After that, only
        // snapTopItem returns them to 0.
        if (RefreshHeader != null) {
            RefreshHeader.setState((byte) 3);
        }
        if (bottomSnapItem != null) {
            bottomSnapItem.setState((byte) 3);
        }
    }

    /**
     * 向上滚动一个项目并更新焦点索引。
     */
    public final void scrollUpAndUpdate() {
        // scrollToPreviousItem already updates the index when the focus changes. This call also
        // covers the case where it did not.
        scrollToPreviousItem();
        updateSelectedVisibleIndex();
    }

    /***
     * 向下滚动一个项目并更新焦点索引。
     */
    public final void scrollDownAndUpdate() {
        scrollToNextItem();
        updateSelectedVisibleIndex();
    }

    /**
     * 判断最后一个可见项目是否完全在视图内。
     * @return 最后一项完全在视图内时为true，否则为false
     */
    public final boolean isLastItemInView() {
        try {
            // Same full-visibility test as isFirstItemInView, applied to the last placed item.
            UiComponent comp = (UiComponent) this.children.get(this.lastVisibleIndex);
            if ((comp.y >= this.y + this.paddingTop) && (comp.y + comp.height <= this.y + this.height - this.paddingBottom)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /***
     * @return 占用列表位置的可见项目数量
     */
    public final int getVisibleCount() {
        return this.visibleCount;
    }

    /**
     * @return 第一个可见项目，没有子组件时为null
     */
    public final UiComponent getFirstVisibleItem() {
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        return (UiComponent) this.children.get(this.firstVisibleIndex);
    }

    /**
     * @return 最后一个可见项目，没有子组件时为null
     */
    public final UiComponent getLastVisibleItem() {
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        return (UiComponent) this.children.get(this.lastVisibleIndex);
    }

    @Override
    protected final byte dispatchPointer(byte state, TouchState point) {
        byte result = super.dispatchPointer(state, point);
        if (result == 1 || result == 3) {
            return result;
        }
        // In state 29 a drag is claimed if it is more vertical than horizontal. Once rootEventSink
        // is set, later moves stay claimed whatever their direction.
        if (state == 29) {//滚动
            if (dragEnabled && (this.rootEventSink || (java.lang.Math.abs(point.deltaY) > java.lang.Math.abs(point.deltaX)))) {
                this.rootEventSink = true;
                
                if (this.handleDragMove(point.deltaY)) {
                    result = 1;
                } else {
                    // Releases the claim when the content cannot move or a popup takes over, so
                    // the gesture can go elsewhere.
                    this.rootEventSink = false;
                    return 2;
                }
            }
            return result;
        } else if (state == 30) {
            // In state 30 the list claims a fling that is mostly vertical, or any fling while a
            // drag is held.
            int speedX = point.velocityX;
            int speedY = point.velocityY;
            if (dragEnabled && (java.lang.Math.abs(speedY) > java.lang.Math.abs(speedX) || this.rootEventSink)) {
                if (this.visibleCount > 1) {
                    this.clearCancelEffect();
                    UiComponent lastItem = (UiComponent) this.children.get(this.lastVisibleIndex);
                    int maxOffset = lastItem.y + lastItem.height - (y + this.paddingTop);
                    int minOffset = y + this.paddingTop - ((UiComponent) this.children.get(this.firstVisibleIndex)).y;

                    // 已越过边缘且继续向外滑动时不启动快速滚动
                    if ((maxOffset >= this.maxBottomOffset || speedY >= 0) && (minOffset >= 0 || speedY <= 0)) {
                        // The second argument is the distance to the edge in the fling's
                        // direction: minOffset going down, maxOffset - maxBottomOffset going up.
                        this.setCancelEffect(new FlingAnimation(speedY, (speedY > 0 ? minOffset : (maxOffset - this.maxBottomOffset))));
                        this.logger.debug("prepareAutoScroll -->speedy:" + speedY);
                    }
                }
                // Returns 1 even when no fling was started, so the release handling below does not
                // run for this event.
                return 1;
            }
        } else if (state == 50) {
            // 按下时停止所有滚动动画
            this.flingActive = true;
            this.logger.debug("List reset speed to stop auto scroll");
            this.clearCancelEffect();
            // 下次拖动重新发送拖动事件
            this.dragBeginSent = this.dragEndSent = false;
            return result;
        } else if (state != 51) {
            return result;
        }

        // 松开(或未处理的快速滑动)
        this.flingActive = false;

        // With the finger up and the animation cleared in a fling, refresh items settle through
        // the else branch of updateSnapState.
        this.updateSnapState(false);

        // 确保内容回到有效的滚动范围内
        if (this.cancelEffect == null && this.children != null && this.firstVisibleIndex >= 0) {
            alignScrollToFirst();
        }

        return result;
    }

    /**
     * 在可见区域内为焦点项目绘制边框。
     */
    @Override
    public final void paintForeground(Graphics g) {
        if (visibleBounds != null) {
            // The frame is clipped to visibleBounds, and nothing is drawn at all when
            // visibleBounds is null.
            g.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);
            if (activeChild != null) {
                // isAttached chooses between the two colours. A negative value skips the frame.
                if (isAttached()) {
                    if (focusedImageIndex >= 0) {
                        g.setColor(focusedImageIndex);
                        g.drawRect(activeChild.x, activeChild.y, activeChild.width, activeChild.height);
                    }
                } else {
                    if (unfocusedImageIndex >= 0) {
                        g.setColor(unfocusedImageIndex);
                        g.drawRect(activeChild.x, activeChild.y, activeChild.width, activeChild.height);
                    }
                }
            }
        }
    }

    /**
     * 按方向在可见子项目中查找下一个焦点项目；找不到时发送到达开头或结尾的事件。
     */
    @Override
    public final byte routeBack(int keyCode) {
        // The nearest target is searched only among this list's active children, in the direction
        // given by keyCode.
        UiComponent comp = SceneManager.getContainer().findNearestInDirection(keyCode, this.activeChild, SceneManager.getContainer().getActiveChildren(this));
        if (comp != null) {
            // 尝试更新所选的项目
            SceneManager.getContainer().requestFocus(comp);
            if (this.activeChild.hasChildren()) {
                // 焦点项目含子组件时重新聚焦
                SceneManager.getContainer().refocus();
            }
            // 更新事件
            updateSelectedVisibleIndex();
            return normalizeState(postEvent("onListChange"));
        } else {
            // With no target, key code 1 reports the start and any other code reports the end.
            return keyCode == 1 ? this.normalizeState(this.postEvent("onListScrollBOF"))
                    : this.normalizeState(this.postEvent("onListScrollEOF"));
        }
    }

    @Override
    public final int getPosition(int dir) {
        // dir is ignored. Example: top padding at y 10 and first item at y -40 give 50.
        return (this.firstVisibleIndex >= 0 ? this.y + this.paddingTop - ((UiComponent) this.children.get(this.firstVisibleIndex)).y : 0);
    }

    @Override
    public final int getRange(int dir) {
        // Only direction 0 has a range. Any other direction reports 0.
        return dir == 0 ? this.maxScrollOffset : 0;
    }

    @Override
    public final int getViewLength(int dir) {
        // Inner height between the paddings, used by scroll indicators as the visible length.
        return this.height - this.paddingTop - this.paddingBottom;
    }

    @Override
    public final void scrollToEnd(int dir) {
        // Moves by one item, not all the way to the end, and ignores dir.
        scrollToNextItem();
    }

    @Override
    public final boolean canScrollBy(int dx, int dy) {
        // True only when the content overflows, the move is mostly vertical, and there is room
        // left: dy > 0 needs the first item above the top, and dy < 0 needs the position below
        // maxScrollOffset.
        return this.visibleCount > 1 && getRange(0) > 0 && (java.lang.Math.abs(dy) > java.lang.Math.abs(dx))
                && ((dy > 0 && ((UiComponent) this.children.get(this.firstVisibleIndex)).y < this.y + this.paddingTop) || (dy < 0 && ((UiComponent) this.children
                .get(this.firstVisibleIndex)).y > this.y + this.paddingTop - this.maxScrollOffset));
    }

    @Override
    public final void scrollBy(int dx, int dy) {
        // Horizontal movement is ignored.
        scrollByOffset(dy);
    }

    /**
     * 直接移动内容，不带动画，移动后的位置限制在滚动范围内。
     * 
     * @param offset 内容的移动距离
     */
    public final void scrollByOffset(int offset) {
        // Clamps rather than overscrolling. Example: maxScrollOffset 130, position 120 and offset
        // -30 give pos 150, so the offset is cut to -10.
        if (this.maxScrollOffset != 0) {
            UiComponent item = (UiComponent) this.children.get(this.firstVisibleIndex);
            int pos = y + this.paddingTop - (item.y + offset);
            if (pos > this.maxScrollOffset) {
                offset += pos - this.maxScrollOffset;
            } else if (pos < 0) {
                offset += pos;
            }
            this.logger.debug(this.name + "===> move " + offset);
            moveItems(offset);
        }
    }
    
    @Override
    public final void scrollToStart(int dir) {
        // Like scrollToEnd, this moves back one item only and ignores dir.
        scrollToPreviousItem();
    }
}
