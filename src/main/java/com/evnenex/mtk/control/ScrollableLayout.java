/*
 * Lays out the child panels of a scrolling container in one of four modes and moves them in
 * response to drags, flings, keys and direct calls. getText measures the layout children, fills
 * panelWidths, panelHeights, slots and childIndices, places every panel and sets rangeX and
 * rangeY; on its first run it also scrolls the active child into view and attaches enter effects.
 * Drag events call scrollHV at once, while flings, snaps, scroll-backs and animated jumps are set
 * as the cancelEffect, which updateLogic plays frame by frame and feeds back into scrollHV as
 * position deltas. In the horizontal and vertical modes a scroll moves the panels between
 * firstVisible and lastVisible, recycles panels at the edges and announces panel changes as
 * onPanelSelect_ events. In grid mode a dragged panel trades cells with the panel it hovers over,
 * and onUpdate animates that panel step by step.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;

import com.evnenex.GameMidlet;
import com.evnenex.SceneManager;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.Animation2;
import com.evnenex.mtk.animation.DecelerateInterpolator2;
import com.evnenex.mtk.animation.FlingAnimation;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.b.Effect;
import com.evnenex.mtk.b.SpriteEffect;
import com.evnenex.mtk.b.TimedEffect;
import com.evnenex.mtk.b.Tween;
import com.dalretra.android.TouchState;

import java.util.Hashtable;
import java.util.Vector;

public final class ScrollableLayout
  extends UiComponent
  implements ScrollAble, TextEditor
{
  /**
   * Scrollable extent on each axis, meaning how far the content reaches past the padded view;
   * getText clamps it to at least 0, and in the grid rangeX is always 0.
   */
  private int rangeX;
  private int rangeY;
  /**
   * Current scroll displacement of the content, running from 0 at the start down to -rangeX or
   * -rangeY at the end; a drag past an edge pushes it outside that span, and shiftPanels wraps it
   * back by the range when looping. getPosition reports its negation.
   */
  private int offsetX;
  private int offsetY;
  public boolean extraFlag;
  // 0 = horizontal, 1 = vertical, 2 = grid, 3 = free
  public byte layout;
  public int columns;
  public int rows;
  public int spacingY;
  public int spacingX;
  /**
   * Number of layout children (see isLayoutChild) counted by the last getText; it sizes slots,
   * childIndices and both size tables, and every modulo in the looping code uses it.
   */
  private int panelCount;
  public boolean topToBottom;
  public boolean leftToRight;
  /**
   * Picks the order of grid enter effects in applyEnterEffects: 0 panel by panel row after row, 1
   * panel by panel column after column, 2 whole rows together, 3 whole columns together.
   */
  public byte effectOrder;
  /**
   * Selects the factory in createEffect; 0 turns enter effects off altogether.
   */
  public byte effectType;
  public boolean effectInverse;
  public boolean effectEase;
  /**
   * Length of each enter effect; effectDelayPercent of it becomes the stagger step between panels,
   * 186 with the defaults 300 and 62.
   */
  public int effectDuration;
  /**
   * When set, the panel that would animate first gets no effect and the remaining delays are
   * pulled one step earlier.
   */
  public boolean skipFirst;
  public int effectDelayPercent;
  /**
   * Gates both drag scrolling (event 29) and flings (event 30) in dispatchPointer.
   */
  public boolean touchScrollEnabled;
  public Vector dataList;
  public Vector extraList;
  public Hashtable dataMap;
  public Vector tempList;
  /**
   * Image drawn at the focus point by paintForeground; focusSelect does nothing while it is null.
   */
  private BitmapImage focusImage;
  /**
   * Focus point in content coordinates: measured from the padded origin with the scroll position
   * added back, so it stays on its panel while the content scrolls.
   */
  private int focusX;
  private int focusY;
  /**
   * Tween moving the focus point to a newly focused panel; onUpdate reads it every frame and drops
   * it once finished.
   */
  private Tween focusTween;
  private final int moveDuration;
  /**
   * When set, flings in the horizontal and vertical layouts end aligned to a panel edge through
   * computeSnap instead of running a free FlingAnimation.
   */
  public boolean snapEnabled;
  /**
   * Set by the first getText that finds a child list, so openEditor and applyEnterEffects run
   * once.
   */
  private boolean initialized;
  public int dragHighlightColor;
  /**
   * Frames a swapping panel takes to reach the free cell; the cell under the dragged panel is
   * rechecked every 2 × swapSteps frames, 10 by default. It must not be 0, since onUpdate divides
   * and takes remainders by it.
   */
  public int swapSteps;
  /**
   * Frames counted by onUpdate while a drag or swap is active; reset to 0 when a swap starts.
   */
  private int tickCount;
  /**
   * True while the hovered panel is being moved towards the free cell.
   */
  private boolean swapping;
  /**
   * Per-frame move of the hovered panel during a swap, rounded away from zero so swapSteps frames
   * cover the whole distance.
   */
  private int stepX;
  private int stepY;
  /**
   * Distance the hovered panel has covered in the current swap, compared against the full distance
   * to know when to stop.
   */
  private int movedX;
  private int movedY;
  /**
   * Size of one cell: in the grid, the padded size divided by columns or rows; in the linear
   * layouts, the largest panel plus spacing.
   */
  private int cellWidth;
  private int cellHeight;
  /**
   * Width and height of each panel by panel index, in child order; the linear layouts use them as
   * running offsets to place, scroll and hit-test panels.
   */
  private int[] panelWidths;
  private int[] panelHeights;
  /**
   * Panel being dragged in the grid, set by beginDrag and cleared by endDrag.
   */
  private UiComponent dragChild;
  /**
   * Screen corner of the grid cell now under the dragged panel; paintForeground highlights this
   * cell.
   */
  private int dragCellX;
  private int dragCellY;
  /**
   * Cell corner before the last recheck; a difference from dragCellX or dragCellY means the drag
   * entered a new cell.
   */
  private int prevCellX;
  private int prevCellY;
  /**
   * Screen corner of the cell a hovered panel moves into, filled by findFreeSlot.
   */
  private int freeCellX;
  private int freeCellY;
  /**
   * Slot the hovered panel takes when a swap ends; -1 means the two panels simply trade slots.
   */
  private byte freeSlot;
  /**
   * Slot under the dragged panel's centre, row × columns + column, or -1 when no move is pending.
   */
  private int hoverSlot;
  /**
   * Panel index holding hoverSlot; it equals dragIndex when no other panel is hovered.
   */
  private byte hoverIndex;
  /**
   * Panel index of the dragged panel, found by slotOf from the cell under its centre.
   */
  private byte dragIndex;
  /**
   * True between beginDrag and endDrag; together with swapping it keeps onUpdate ticking and the
   * cell highlight painted.
   */
  private boolean dragActive;
  // grid slot of each panel, by panel index
  private byte[] slots;
  // child index of each panel, by panel index
  private byte[] childIndices;
  /**
   * Largest panel sizes; they feed the linear cell size and the looping test in getText.
   */
  private int maxPanelWidth;
  private int maxPanelHeight;
  /**
   * Smallest panel sizes; the recycling loops of scrollHorizontal and scrollVertical step by them,
   * and computeSnap hands them to snapOffset as the page size.
   */
  private int minPanelWidth;
  private int minPanelHeight;
  /**
   * Panel last brought to the leading edge by a scroll; getText scrolls back to it when it is
   * still a child.
   */
  private UiComponent currentPanel;
  /**
   * Panel indices of the first and last panels on screen in the linear layouts; they wrap modulo
   * panelCount when looping, and shiftPanels walks from firstVisible to lastVisible.
   */
  private byte firstVisible;
  private byte lastVisible;
  /**
   * Distance computeSnap wants the content moved; fling turns it into a TranslateAnimation.
   */
  private int snapDistance;
  /**
   * loopEnabled only asks for endless scrolling; looping is what getText grants, when the content
   * exceeds the view by at least the widest or tallest panel.
   */
  public boolean loopEnabled;
  private boolean looping;
  /**
   * Last position read from the running cancelEffect; updateLogic scrolls by the change since
   * then, and clearCancelEffect resets both to 0 for the next animation.
   */
  private int lastAnimX;
  private int lastAnimY;
  private boolean scrollingBack;
  /**
   * Set by event 50 and cleared by event 51; while set, updateLogic starts no idle snap or
   * scroll-back.
   */
  private boolean autoScrollStopped;
  /**
   * Panel the focus image now marks; focusSelect tweens from its centre to the next one.
   */
  private UiComponent focusedChild;
  
  /**
   * Starts in free layout (3) with enter effects off, snapping and touch scrolling on and no
   * panels; getText does the real setup once children exist.
   */
  public ScrollableLayout(String name)
  {
    super(name);
    this.layout = 3;
    this.columns = 0;
    this.rows = 0;
    this.spacingY = 0;
    this.spacingX = 0;
    this.panelCount = 0;
    this.topToBottom = true;
    this.leftToRight = true;
    this.effectOrder = 0;
    this.effectType = 0;
    this.effectInverse = false;
    this.effectEase = true;
    this.effectDuration = 300;
    this.skipFirst = false;
    this.effectDelayPercent = 62;
    this.touchScrollEnabled = true;
    this.dataList = new Vector();
    this.extraList = new Vector();
    this.dataMap = new Hashtable();
    this.tempList = new Vector();
    this.focusImage = null;
    this.focusX = 0;
    this.focusY = 0;
    this.focusTween = null;
    this.moveDuration = 200;
    this.snapEnabled = true;
    this.initialized = false;
    this.dragHighlightColor = 939589376;
    this.swapSteps = 5;
    this.tickCount = 0;
    this.swapping = false;
    this.stepX = 0;
    this.stepY = 0;
    this.movedX = 0;
    this.movedY = 0;
    this.cellWidth = 0;
    this.cellHeight = 0;
    this.panelWidths = null;
    this.panelHeights = null;
    this.dragChild = null;
    this.dragCellX = 0;
    this.dragCellY = 0;
    this.prevCellX = 0;
    this.prevCellY = 0;
    this.freeCellX = 0;
    this.freeCellY = 0;
    this.freeSlot = -1;
    this.hoverSlot = -1;
    this.hoverIndex = -1;
    this.dragIndex = -1;
    this.dragActive = false;
    this.slots = null;
    this.childIndices = null;
    this.maxPanelWidth = 0;
    this.maxPanelHeight = 0;
    this.minPanelWidth = 0;
    this.minPanelHeight = 0;
    this.currentPanel = null;
    this.firstVisible = -1;
    this.lastVisible = -1;
    this.snapDistance = 0;
    this.loopEnabled = false;
    this.looping = false;
    this.lastAnimX = 0;
    this.lastAnimY = 0;
    this.scrollingBack = false;
    this.autoScrollStopped = false;
    this.focusedChild = null;
  }
  
  // Extends a snap distance by whole panels according to the fling velocity.
  private int snapOffset(int distance, int panelSize, int velocity)
  {
    int sign = 1;
    // The result starts as the plain alignment, -distance. Example: a first panel 30 px left of
    // the padded edge gives distance -30 and result 30.
    int result = -distance;
    switch (this.layout)
    {
    case 0: 
      // Panels wider than three quarters of the game width get only the alignment, with no extra
      // pages.
      if (panelSize < GameConfig.gameWidth * 3 / 4)
      {
        // Each whole panel that half the velocity covers adds a page beyond the first. Example:
        // velocity 900 and panelSize 100 give pages 4, so 3 × 100 = 300 is added and a result of
        // 30 becomes 330.
        int pages = Math.abs(velocity >> 1) / panelSize;
        result += (pages > 0 ? pages - 1 : pages) * panelSize * (velocity <= 0 ? -1 : sign);
        if (!this.loopEnabled)
        {
          // Without looping a forward fling may not pass the start: the result is capped at
          // -offsetX, which brings the offset exactly to 0.
          if ((velocity > 0) && (result > -this.offsetX))
          {
            result = -this.offsetX;
            break;
          }
          // A backward fling past the end is cut back to the last whole-panel step that still
          // fits, measured from the alignment point; Java division truncates toward zero here.
          if ((velocity < 0) && (result < -this.rangeX - this.offsetX)) {
            result = (-this.rangeX - this.offsetX + distance) / panelSize * panelSize - distance;
          }
        }
      }
      break;
    case 1: 
      if (panelSize < GameConfig.gameHeight * 3 / 4)
      {
        int pages = Math.abs(velocity >> 1) / panelSize;
        result += (pages > 0 ? pages - 1 : pages) * panelSize * (velocity <= 0 ? -1 : sign);
        if (!this.loopEnabled)
        {
          if ((velocity > 0) && (result > -this.offsetY))
          {
            result = -this.offsetY;
            break;
          }
          if ((velocity < 0) && (result < -this.rangeY - this.offsetY)) {
            result = (-this.rangeY - this.offsetY + distance) / panelSize * panelSize - distance;
          }
        }
      }
      break;
    default: 
      break;
    }
    return result;
  }
  
  /**
   * Scrolls so that panel index reaches the leading padded edge, in the linear layouts; nothing
   * happens while another cancelEffect runs or when index is out of range.
   */
  private void scrollToIndex(int index, int duration, boolean animated)
  {
    if ((index >= 0) && (index < this.panelCount) && (this.cancelEffect == null))
    {
      UiComponent first = this.children.get(this.childIndices[this.firstVisible]);
      // When the last panel is already on screen and the target lies after firstVisible, the move
      // goes ahead only if the first panel's position, less the remaining range, equals the padded
      // origin on the active axis.
      if (((this.looping) || (this.lastVisible != this.panelCount - 1) || (index <= this.firstVisible)
          || ((this.layout != 0) || (first.x - (this.rangeX + this.offsetX) == this.x + this.paddingLeft)) && ((this.layout != 1) || (first.y - (this.rangeY + this.offsetY) == this.y + this.paddingTop)))
          && (first != null))
      {
        boolean forward;
        if (this.firstVisible - index < 0) {
          forward = true;
        } else {
          forward = false;
        }
        // When looping, a target more than half the panels away is reached the other way round.
        // Example: 8 panels, firstVisible 1, index 7: the gap 6 exceeds 4, so forward turns false
        // and the walk passes 1 and 0 before reaching 7.
        if (this.looping)
        {
          if (Math.abs(this.firstVisible - index) > this.panelCount >> 1) {
            forward = !forward;
          }
        }
        else if (((forward) && (-this.offsetX == this.rangeX) && (-this.offsetY == this.rangeY)) || ((!forward) && (this.offsetX == 0) && (this.offsetY == 0))) {
          // Without looping nothing happens when already at the end and moving forward, or at the
          // start and moving back.
          return;
        }
        int cursor = this.firstVisible;
        int distance;
        if (this.layout == 0)
        {
          // Sums the widths walked from firstVisible to index and adds the first panel's offset
          // from the padded origin. Example: widths of 100, firstVisible 1, index 3 and the first
          // panel 20 px left of the origin: total 200, distance 20 - 200 = -180, which puts panel
          // 3 at the origin.
          int total = 0;
          for (; cursor != index; cursor = (cursor + (forward ? 1 : -1) + this.panelCount) % this.panelCount) {
            total += this.panelWidths[cursor];
          }
          int signed = (forward ? -1 : 1) * total;
          distance = this.x + this.paddingLeft - first.x + signed;
        }
        else if (this.layout == 1)
        {
          int total = 0;
          for (; cursor != index; cursor = (cursor + (forward ? 1 : -1) + this.panelCount) % this.panelCount) {
            total += this.panelHeights[cursor];
          }
          int signed = (forward ? -1 : 1) * total;
          distance = this.y + this.paddingTop - first.y + signed;
        }
        else
        {
          distance = 0;
        }
        if (distance != 0) {
          // Without animation the move goes at once through the panel-recycling scroll; layouts
          // other than 0 and 1 get distance 0 and do nothing.
          if (!animated)
          {
            if (this.layout == 1) {
              scrollVertical(distance);
            } else {
              scrollHorizontal(distance);
            }
          }
          else
          {
            // Any running animation is cancelled first, because updateLogic turns position
            // changes into scroll steps through lastAnimX and lastAnimY.
            clearCancelEffect();
            Animation2 scroll;
            if (this.layout == 0) {
              scroll = new TranslateAnimation2(0.0F, distance, 0.0F, 0.0F);
            } else {
              scroll = new TranslateAnimation2(0.0F, 0.0F, 0.0F, distance);
            }
            // The animation runs from 0 to distance; updateLogic applies its movement frame by
            // frame through scrollHV.
            scroll.setInterpolator(new DecelerateInterpolator2(2.0F));
            scroll.setDuration(duration);
            setCancelEffect(scroll);
          }
        }
      }
    }
  }
  
  // Attaches delayed enter effects to the panels in the configured order.
  private void applyEnterEffects()
  {
    if (this.effectType != 0)
    {
      // While loading, effects are attached whatever the transition; otherwise transition types 4
      // to 9 suppress them.
      if (!GameConfig.isLoading) {
        switch (this.transitionType)
        {
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
          return;
        default: 
          break;
        }
      }
      if (this.children != null)
      {
        // Stagger between neighbouring panels, for example 300 × 62 / 100 = 186 ms.
        int step = this.effectDuration * this.effectDelayPercent / 100;
        int delay = 0;
        outer: switch (this.layout)
        {
        case 0: 
        case 1: 
        case 3: 
        {
          switch (this.layout)
          {
          case 0: 
            if (this.leftToRight)
            {
              delay = 0;
              break;
            }
            // The reverse direction starts the first panel at the largest delay and counts down.
            // Example: 4 panels, no skipFirst, step 186: delays 558, 372, 186 and 0 in child
            // order.
            delay = (this.panelCount - (this.skipFirst ? 2 : 1)) * step;
            break;
          case 1: 
            if (this.topToBottom)
            {
              delay = 0;
              break;
            }
            delay = (this.panelCount - (this.skipFirst ? 2 : 1)) * step;
            break;
          case 3: 
            delay = 0;
            break;
          default: 
            break;
          }
          int count = 0;
          for (int i = 0; i < this.children.size(); i++)
          {
            UiComponent child = this.children.get(i);
            if (isLayoutChild(child))
            {
              count++;
              // With skipFirst the first layout child is passed over, and the delay does not
              // advance for it.
              if (count > (this.skipFirst ? 1 : 0))
              {
                Effect effect = createEffect();
                if (effect != null)
                {
                  effect.setDelay(delay);
                  // The delay grows or shrinks by one step for each panel, depending on
                  // leftToRight in the horizontal layout and on topToBottom otherwise.
                  delay += ((this.layout == 0 ? this.leftToRight : this.topToBottom) ? 1 : -1) * step;
                  effect.attach(child);
                  effect.priority = 1;
                  child.setTransition(effect);
                }
              }
            }
          }
          break;
        }
        case 2: 
        {
          // rowCount is the rows in use, rounded up; lineSize the panels in a full row;
          // lastRowCount the panels in the bottom row; fullRows the completely filled rows.
          // Example: 7 panels in 3 columns give 3, 3, 1 and 2. columns must be nonzero here.
          int rowCount = this.panelCount / this.columns + (this.panelCount % this.columns == 0 ? 0 : 1);
          int lineSize;
          if (this.panelCount >= this.columns) {
            lineSize = this.columns;
          } else {
            lineSize = this.panelCount;
          }
          int lastRowCount = this.panelCount - (rowCount - 1) * this.columns;
          int fullRows = (this.panelCount % this.columns == 0 ? 0 : -1) + rowCount;
          int count = 0;
          for (int i = 0; i < this.children.size(); i++)
          {
            UiComponent child = this.children.get(i);
            if (isLayoutChild(child))
            {
              count++;
              // With skipFirst the panel that the chosen order and direction animate first is
              // skipped; for row or column order, that is the whole first row or column.
              if (this.skipFirst) {
                if (this.panelCount <= this.columns)
                {
                  switch (this.effectOrder)
                  {
                  case 0: 
                  case 1: 
                  case 3: 
                    if (this.leftToRight ? count == 1 : count == this.panelCount) {
                      continue;
                    }
                    break;
                  case 2: 
                    continue;
                  default: 
                    break;
                  }
                }
                else
                {
                  switch (this.effectOrder)
                  {
                  case 0: 
                    if (this.topToBottom ? this.leftToRight ? count == 1 : count == this.columns
                        : this.leftToRight ? count == (this.panelCount - 1) / this.columns * this.columns + 1 : count == this.panelCount) {
                      continue;
                    }
                    break;
                  case 1: 
                    if (this.topToBottom ? this.leftToRight ? count == 1 : count == this.columns
                        : this.leftToRight ? count == (this.panelCount - 1) / this.columns * this.columns + 1
                        : count == this.panelCount / this.columns * this.columns) {
                      continue;
                    }
                    break;
                  case 2: 
                    if (this.topToBottom ? count <= this.columns : (count - 1) / this.columns == rowCount - 1) {
                      continue;
                    }
                    break;
                  case 3: 
                    if (this.leftToRight ? (count - 1) % this.columns != 0 : (count - 1) % this.columns != lineSize - 1) {
                      break;
                    }
                    continue;
                  default: 
                    break;
                  }
                }
              }
              Effect effect = createEffect();
              if (effect != null)
              {
                // position is the 0-based panel number in child order; each case turns it into a
                // rank in the chosen order, and the rank times step becomes the delay.
                int position = count - 1;
                if (this.panelCount <= this.columns)
                {
                  switch (this.effectOrder)
                  {
                  case 0: 
                  case 1: 
                  case 3: 
                    if (this.leftToRight)
                    {
                      delay = position % this.columns;
                      break;
                    }
                    delay = this.columns - 1 - position % this.columns;
                    break;
                  case 2: 
                    delay = 0;
                    break;
                  default: 
                    break;
                  }
                }
                else
                {
                  switch (this.effectOrder)
                  {
                  case 0: 
                  {
                    // Row by row from the top: rank = row start + column, mirrored within the row
                    // when right to left. Example: 3 columns, position 4 ranks 3 + 1 = 4.
                    if (this.topToBottom)
                    {
                      int base = position / this.columns * this.columns;
                      if (this.leftToRight)
                      {
                        delay = base + position % this.columns;
                        break;
                      }
                      delay = base + (this.columns - 1 - position % this.columns);
                      break;
                    }
                    // From the bottom, the partial last row goes first and then each row above.
                    // Example: 7 panels in 3 columns left to right: position 6 ranks 0, position 3
                    // ranks 1, position 0 ranks 4.
                    if (position / this.columns == rowCount - 1)
                    {
                      if (this.leftToRight)
                      {
                        delay = position % this.columns + 0;
                        break;
                      }
                      delay = lastRowCount - 1 - position % this.columns + 0;
                      break;
                    }
                    int base = (rowCount - 2 - position / this.columns) * this.columns + lastRowCount;
                    if (this.leftToRight)
                    {
                      delay = base + position % this.columns;
                      break;
                    }
                    delay = base + (this.columns - 1 - position % this.columns);
                    break;
                  }
                  // Column by column; the top-down, left-to-right case ranks column × columns +
                  // row, so with 3 columns position 4 (row 1, column 1) ranks 4.
                  case 1: 
                    if (this.topToBottom)
                    {
                      if (this.leftToRight)
                      {
                        delay = position % this.columns * this.columns + position / this.columns;
                        break;
                      }
                      delay = (position % this.columns == lineSize - 1 ? 0
                          : (lineSize - 2 - position % this.columns) * this.rows + fullRows) + position / this.columns;
                      break;
                    }
                    if (this.leftToRight)
                    {
                      int base = position % this.columns * this.columns;
                      if (position % this.columns == lineSize - 1)
                      {
                        delay = base + (fullRows - 1 - position / this.columns);
                        break;
                      }
                      delay = base + (rowCount - 1 - position / this.columns);
                      break;
                    }
                    if (position % this.columns == lineSize - 1)
                    {
                      delay = fullRows - 1 - position / this.columns;
                      break;
                    }
                    delay = (lineSize - 2 - position % this.columns) * this.rows + fullRows + (rowCount - 1 - position / this.columns);
                    break;
                  // Rows (case 2) or columns (case 3) animate as a whole: the rank is the row or
                  // column index, counted from the chosen side.
                  case 2: 
                    if (this.topToBottom)
                    {
                      delay = position / this.columns;
                      break;
                    }
                    delay = rowCount - 1 - position / this.columns;
                    break;
                  case 3: 
                    if (this.leftToRight)
                    {
                      delay = position % this.columns;
                      break;
                    }
                    delay = lineSize - 1 - position % this.columns;
                    break;
                  // An unknown effectOrder with more than one row leaves the labelled outer
                  // switch, so this panel and all later ones get no effect.
                  default: 
                    break outer;
                  }
                }
                // The rank becomes milliseconds; skipFirst pulls every delay one step earlier so
                // the first animated panel starts at 0.
                delay *= step;
                effect.setDelay(delay - (this.skipFirst ? step : 0));
                effect.attach(child);
                effect.priority = 1;
                child.setTransition(effect);
              }
            }
          }
          break;
        }
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Builds one enter effect for effectType: types 1 and 2 share TimedEffect.create with different
   * type codes, and any type outside 1 to 9 yields null, which applyEnterEffects skips.
   * effectInverse, effectEase, transitionAnimate and transitionForward reach only the factories
   * that take them.
   */
  private Effect createEffect()
  {
    Effect effect;
    switch (this.effectType)
    {
    case 1: 
      effect = TimedEffect.create(this.effectType, this.effectInverse ? 1 : 0, this.effectEase, this.effectDuration, this.transitionAnimate);
      break;
    case 2: 
      effect = TimedEffect.create((byte)100, this.effectInverse ? 1 : 0, this.effectEase, this.effectDuration, this.transitionAnimate);
      break;
    case 3: 
      effect = TimedEffect.createSimple(this.effectDuration);
      break;
    case 4: 
    case 5: 
    case 8: 
      effect = SpriteEffect.create(this.effectType, this.effectDuration, this.transitionForward);
      break;
    case 6: 
      effect = SpriteEffect.createSimple(this.effectDuration);
      break;
    case 7: 
      effect = SpriteEffect.createFlagged(this.effectDuration, this.effectInverse, this.effectEase);
      break;
    case 9: 
      effect = SpriteEffect.createTimed(this.effectDuration);
      break;
    default: 
      effect = null;
      break;
    }
    return effect;
  }
  
  // Finds the first grid slot not taken by another panel and stores its cell position.
  private int findFreeSlot()
  {
    int slot;
    if ((this.childIndices != null) && (this.slots != null))
    {
      // Walks the panels once. When a panel holds the candidate, the candidate moves past it and
      // past every following slot already marked used; other in-range slots are just marked, and
      // unset entries (-1) count as free. Example: slots {1, 0} mark 1, then 0 matches and the
      // candidate skips 1, ending at 2.
      byte[] used = new byte[this.panelCount];
      slot = 0;
      for (int i = 0; i < this.panelCount; i++) {
        if (this.slots[i] == slot)
        {
          int skip = 1;
          for (int j = slot + 1; (j < this.panelCount) && (used[j] != 0); j++) {
            skip++;
          }
          slot += skip;
        }
        else if ((this.slots[i] >= 0) && (this.slots[i] < this.panelCount))
        {
          used[this.slots[i]] = 1;
        }
      }
      // While a drag runs, the dragged panel's own slot counts as free, so the result never lies
      // above it.
      if (this.dragChild != null)
      {
        if (this.dragIndex == -1) {
          this.dragIndex = slotOf(this.dragChild);
        }
        if (slot > this.slots[this.dragIndex]) {
          slot = this.slots[this.dragIndex];
        }
      }
      // The slot becomes a screen-space cell corner with the scroll position removed. Example: 3
      // columns, cellWidth 80, slot 4 sits in column 1, so freeCellX is x + paddingLeft + 80 - the
      // horizontal scroll position.
      this.freeCellX = (this.x + this.paddingLeft + slot % this.columns * this.cellWidth - getPosition(1));
      this.freeCellY = (this.y + this.paddingTop + slot / this.columns * this.cellHeight - getPosition(0));
    }
    else
    {
      this.freeCellY = 0;
      this.freeCellX = 0;
      slot = -1;
    }
    return slot;
  }
  
  /**
   * Maps a grid slot to the child index of the panel holding it, or -1 when no panel holds it or
   * before the first getText.
   */
  private byte childIndexOfSlot(byte slot)
  {
    if (this.slots != null)
    {
      for (int i = 0; i < this.slots.length; i++, i = (byte)i) {
        if (slot == this.slots[i]) {
          return this.childIndices[i];
        }
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * Decides which children count as panels; the panel count, the size tables, slots, childIndices
   * and indexOfChild all use this test in child order, so changing it shifts every panel index.
   */
  private static boolean isLayoutChild(UiComponent child)
  {
    return (child != null) && (child.visible) && (child.autoLayout) && (!child.layoutDirty) && (!(child instanceof ScrollBar));
  }
  
  // Returns {row, column} of the cell under the centre of the given child.
  private byte[] cellOf(UiComponent child)
  {
    byte[] cell;
    if (this.slots == null)
    {
      cell = null;
    }
    else
    {
      int posX = getPosition(1);
      int posY = getPosition(0);
      // The centre is taken in content coordinates by adding the scroll position, then clamped so
      // a child pushed above or left of the content still maps to the first row or column.
      int centerX = posX + child.x - (this.x + this.paddingLeft) + (child.width >> 1);
      int centerY = posY + child.y - (this.y + this.paddingTop) + (child.height >> 1);
      int clampedX = Math.max((child.width >> 1) + this.paddingLeft, centerX);
      int clampedY = Math.max((child.height >> 1) + this.paddingTop, centerY);
      cell = new byte[] { -1, -1 };
      int column;
      int row;
      found: {
        // Linear layouts look for the panel whose running total first reaches the centre; a centre
        // past all panels gives {0, 0}.
        if (this.layout == 0)
        {
          column = 0;
          int sum = 0;
          for (;;)
          {
            if (column >= this.panelWidths.length)
            {
              row = 0;
              column = 0;
              break;
            }
            sum += this.panelWidths[column];
            if (sum >= clampedX)
            {
              row = 0;
              break;
            }
            column++;
          }
        }
        else if (this.layout == 1)
        {
          row = 0;
          int sum = 0;
          for (; row < this.panelHeights.length; row++)
          {
            sum += this.panelHeights[row];
            if (sum >= clampedY)
            {
              column = 0;
              break found;
            }
          }
          row = 0;
          column = 0;
        }
        else if (this.layout == 2)
        {
          // Grid: plain division by the cell size, clamped to the last column and to the last row
          // in use, the larger of rows and the rows panelCount needs. Example: cellWidth 80 and a
          // centre at 170 give column 2.
          column = clampedX / this.cellWidth;
          row = clampedY / this.cellHeight;
          int rowLimit = this.rows;
          int columnLimit = this.columns;
          if (this.layout == 2)
          {
            rowLimit = this.panelCount / this.columns + (this.panelCount % this.columns == 0 ? 0 : 1);
            if (rowLimit <= this.rows) {
              rowLimit = this.rows;
            }
          }
          if (column >= columnLimit) {
            column = columnLimit - 1;
          }
          if (row >= rowLimit) {
            row = rowLimit - 1;
          }
        }
        else
        {
          row = 0;
          column = 0;
        }
      }
      cell[0] = ((byte)row);
      cell[1] = ((byte)column);
    }
    return cell;
  }
  
  /**
   * Returns a panel index, not a slot: the cell under the child's centre becomes slot row ×
   * columns + column, and the panel holding that slot is looked up; -1 when none does.
   */
  private byte slotOf(UiComponent child)
  {
    if (this.slots != null)
    {
      byte[] cell = cellOf(child);
      int slot;
      if ((cell != null) && ((cell[0] != -1) || (cell[1] != -1)))
      {
        int rowStart = cell[0] * this.columns;
        slot = cell[1] + rowStart;
      }
      else
      {
        slot = -1;
      }
      for (int i = 0; i < this.slots.length; i++, i = (byte)i) {
        if (slot == this.slots[i]) {
          return (byte)i;
        }
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * Counts layout children in child order until one isSameAs the given child, so the count matches
   * the panel numbering of getText; -1 when the child is not a panel or there are no children.
   */
  private byte indexOfChild(UiComponent child)
  {
    int index;
    if (this.children == null)
    {
      index = -1;
    }
    else
    {
      index = -1;
      for (int i = 0; i < this.children.size(); i++)
      {
        UiComponent other = this.children.get(i);
        if (isLayoutChild(other))
        {
          index++;
          index = (byte)index;
          if (child.isSameAs(other)) {
            return (byte)index;
          }
        }
      }
      index = -1;
    }
    return (byte)index;
  }
  
  /**
   * Returns the first panel whose running total reaches offset, or the last panel when it never
   * does. Example: widths 100, 100, 100 and offset 250 give 2. Only the linear layouts are
   * handled; the others log and return 0.
   */
  private byte regionAt(int offset)
  {
    if ((this.layout == 0) && (this.panelWidths != null))
    {
      int sum = 0;
      for (int i = 0; i < this.panelWidths.length; i++)
      {
        sum += this.panelWidths[i];
        if (sum >= offset) {
          return (byte)i;
        }
      }
      return (byte)(this.panelWidths.length - 1);
    }
    if ((this.layout == 1) && (this.panelHeights != null))
    {
      int sum = 0;
      for (int i = 0; i < this.panelHeights.length; i++)
      {
        sum += this.panelHeights[i];
        if (sum >= offset) {
          return (byte)i;
        }
      }
      return (byte)(this.panelHeights.length - 1);
    }
    this.logger.debug("unspport the function <getRegionByOffset> in LAYOUT: " + this.layout);
    return 0;
  }
  
  /**
   * Moves every non-dirty child that is not a ScrollBar, visible or not, by the same amount and
   * adds it to both offsets; the grid and free layouts scroll this way instead of recycling
   * panels.
   */
  private void moveChildren(int dx, int dy)
  {
    if (this.children != null)
    {
      for (int i = 0; i < this.children.size(); i++)
      {
        UiComponent child = this.children.get(i);
        if ((child != null) && (!child.layoutDirty) && (!(child instanceof ScrollBar))) {
          SceneManager.getInstance().moveComponent(child, dx, dy);
        }
      }
      this.offsetY += dy;
      this.offsetX += dx;
    }
  }
  
  /**
   * Scrolls the horizontal layout by distance, positive moving the content right, keeping only
   * firstVisible to lastVisible on screen. Returns false when a drag hit an edge and findPopupAt
   * found a component; the content then stops exactly at the edge.
   */
  private boolean scrollHorizontal(int distance)
  {
    boolean result;
    // Damping applies only during a drag (rootEventSink) without looping: a move past either edge
    // goes at a third. Example: offsetX -10 and distance 40 would end 30 past the start, so only
    // 40 / 3 = 13 is applied.
    if ((!this.looping) && (this.rootEventSink))
    {
      if (distance > 0)
      {
        if (-this.offsetX - distance < 0)
        {
          if (findPopupAt(distance, 0) != null)
          {
            distance = -this.offsetX;
            result = false;
          }
          else
          {
            distance /= 3;
            result = true;
          }
        }
        else
        {
          result = true;
        }
      }
      else if ((distance < 0) && (this.rangeX + this.offsetX + distance < 0))
      {
        if (findPopupAt(distance, 0) != null)
        {
          distance = -(this.rangeX + this.offsetX);
          result = false;
        }
        else
        {
          distance /= 3;
          result = true;
        }
      }
      else
      {
        result = true;
      }
    }
    else
    {
      result = true;
    }
    // Each pass retires or adds at most one panel at each end and counts minPanelWidth off the
    // distance, so a distance of several panels recycles several panels.
    if (distance != 0)
    {
      UiComponent first = this.children.get(this.childIndices[this.firstVisible]);
      UiComponent last = this.children.get(this.childIndices[this.lastVisible]);
      if (distance > 0)
      {
        int firstX = first.x;
        int remaining = distance;
        do
        {
          remaining -= this.minPanelWidth;
          // The last panel leaving past the right edge is moved here on its own, because once
          // lastVisible drops shiftPanels no longer includes it.
          if ((last.x + distance >= this.x + this.width - this.paddingRight) && ((this.lastVisible > 0) || (this.looping)))
          {
            SceneManager.getInstance().moveComponent(last, distance, 0);
            this.lastVisible = ((byte)((this.lastVisible - 1 + this.panelCount) % this.panelCount));
          }
          // A gap opening at the left pulls in the previous panel, placed directly left of the
          // current first one, and shiftPanels then moves it with the rest; firstX keeps the new
          // left edge for the next pass.
          if ((firstX + distance > this.x + this.paddingLeft) && ((this.firstVisible > 0) || (this.looping)))
          {
            this.logger.debug("change first ui, scroll to previous region,scroll:" + distance);
            this.firstVisible = ((byte)((this.firstVisible - 1 + this.panelCount) % this.panelCount));
            UiComponent previous = this.children.get(this.childIndices[this.firstVisible]);
            this.currentPanel = previous;
            firstX -= previous.width;
            SceneManager.getInstance().moveTo(previous, firstX, previous.y);
          }
          if (remaining > 0)
          {
            this.children.get(this.childIndices[this.firstVisible]);
            last = this.children.get(this.childIndices[this.lastVisible]);
          }
        } while (remaining > 0);
      }
      else
      {
        int remaining = -distance;
        do
        {
          int lastRight = last.x + last.width;
          remaining -= this.minPanelWidth;
          // Leftward mirror: the first panel leaving past the left edge is moved alone and
          // dropped, and a gap at the right pulls in the next panel at the old right end of the
          // last one.
          if ((first.x + first.width + distance <= this.x + this.paddingLeft) && ((this.firstVisible < this.panelCount - 1) || (this.looping)))
          {
            SceneManager.getInstance().moveComponent(first, distance, 0);
            this.firstVisible = ((byte)((this.firstVisible + 1) % this.panelCount));
            this.currentPanel = this.children.get(this.childIndices[this.firstVisible]);
          }
          if ((lastRight + distance < this.x + this.width - this.paddingRight) && ((this.lastVisible < this.panelCount - 1) || (this.looping)))
          {
            this.lastVisible = ((byte)((this.lastVisible + 1) % this.panelCount));
            UiComponent next = this.children.get(this.childIndices[this.lastVisible]);
            SceneManager.getInstance().moveTo(next, lastRight, next.y);
            int nextX = next.x;
            int nextWidth = next.width;
          }
          if (remaining > 0)
          {
            last = this.children.get(this.childIndices[this.lastVisible]);
            first = this.children.get(this.childIndices[this.firstVisible]);
          }
        } while (remaining > 0);
      }
      // Finally the remaining visible panels move, the selection event is checked and the offsets
      // are updated.
      shiftPanels(distance, 0);
    }
    return result;
  }
  
  /**
   * Vertical counterpart of scrollHorizontal, using heights, paddingTop and paddingBottom, and
   * minPanelHeight as the loop step.
   */
  private boolean scrollVertical(int distance)
  {
    boolean result;
    if ((!this.looping) && (this.rootEventSink))
    {
      if (distance > 0)
      {
        if (-this.offsetY - distance < 0)
        {
          if (findPopupAt(0, distance) != null)
          {
            distance = -this.offsetY;
            result = false;
          }
          else
          {
            distance /= 3;
            result = true;
          }
        }
        else
        {
          result = true;
        }
      }
      else if ((distance < 0) && (this.rangeY + this.offsetY + distance < 0))
      {
        if (findPopupAt(0, distance) != null)
        {
          distance = -(this.rangeY + this.offsetY);
          result = false;
        }
        else if (this.rootEventSink)
        {
          distance /= 3;
          result = true;
        }
        else
        {
          result = true;
        }
      }
      else
      {
        result = true;
      }
    }
    else
    {
      result = true;
    }
    if (distance != 0)
    {
      UiComponent first = this.children.get(this.childIndices[this.firstVisible]);
      UiComponent last = this.children.get(this.childIndices[this.lastVisible]);
      if (distance > 0)
      {
        int firstY = first.y;
        int remaining = distance;
        do
        {
          remaining -= this.minPanelHeight;
          if ((last.y + distance >= this.y + this.height - this.paddingBottom) && ((this.lastVisible > 0) || (this.looping)))
          {
            SceneManager.getInstance().moveComponent(last, 0, distance);
            this.lastVisible = ((byte)((this.lastVisible - 1 + this.panelCount) % this.panelCount));
          }
          if ((firstY + distance > this.y + this.paddingTop) && ((this.firstVisible > 0) || (this.looping)))
          {
            this.logger.debug("change first ui, scroll to previous region,scroll:" + distance);
            this.firstVisible = ((byte)((this.firstVisible - 1 + this.panelCount) % this.panelCount));
            UiComponent previous = this.children.get(this.childIndices[this.firstVisible]);
            this.currentPanel = previous;
            firstY -= previous.height;
            SceneManager.getInstance().moveTo(previous, previous.x, firstY);
          }
          if (remaining > 0)
          {
            this.children.get(this.childIndices[this.firstVisible]);
            last = this.children.get(this.childIndices[this.lastVisible]);
          }
        } while (remaining > 0);
      }
      else
      {
        int remaining = -distance;
        do
        {
          int lastBottom = last.y + last.height;
          remaining -= this.minPanelHeight;
          if ((first.y + first.height + distance <= this.y + this.paddingTop) && ((this.firstVisible < this.panelCount - 1) || (this.looping)))
          {
            SceneManager.getInstance().moveComponent(first, 0, distance);
            this.firstVisible = ((byte)((this.firstVisible + 1) % this.panelCount));
            this.currentPanel = this.children.get(this.childIndices[this.firstVisible]);
          }
          if ((lastBottom + distance < this.y + this.height - this.paddingBottom) && ((this.lastVisible < this.panelCount - 1) || (this.looping)))
          {
            this.lastVisible = ((byte)((this.lastVisible + 1) % this.panelCount));
            UiComponent next = this.children.get(this.childIndices[this.lastVisible]);
            SceneManager.getInstance().moveTo(next, next.x, lastBottom);
          }
          if (remaining > 0)
          {
            last = this.children.get(this.childIndices[this.lastVisible]);
            first = this.children.get(this.childIndices[this.firstVisible]);
          }
        } while (remaining > 0);
      }
      shiftPanels(0, distance);
    }
    return result;
  }
  
  /**
   * Routes a drag or animation step to the scroll of the current layout; the grid drops dx and
   * falls through to the free-layout code.
   */
  private boolean scrollHV(int dx, int dy)
  {
    boolean result;
    switch (this.layout)
    {
    case 0: 
      result = scrollHorizontal(dx);
      break;
    case 1: 
      result = scrollVertical(dy);
      break;
    case 2: 
      dx = 0;
    default: 
      if ((dx != 0) || (dy != 0))
      {
        int moveX;
        int moveY;
        if (this.rootEventSink)
        {
          // overX and overY mark moves that would end at or past an edge in their direction of
          // travel.
          int newX = this.offsetX + dx;
          boolean overX;
          if (((dx > 0) && (newX >= 0)) || ((dx < 0) && (newX <= -this.rangeX))) {
            overX = true;
          } else {
            overX = false;
          }
          int newY = this.offsetY + dy;
          boolean overY;
          if (((dy > 0) && (newY >= 0)) || ((dy < 0) && (newY <= -this.rangeY))) {
            overY = true;
          } else {
            overY = false;
          }
          // Only when both axes hit an edge and findPopupAt returns a component is the content
          // pinned at the edges and false returned.
          if ((overX) && (overY) && (findPopupAt(dx, dy) != null))
          {
            moveChildren(newX >= 0 ? -this.offsetX : -this.offsetX - this.rangeX, newY >= 0 ? -this.offsetY : -this.offsetY - this.rangeY);
            result = false;
            break;
          }
          // past an edge the content follows the finger at a third of the speed
          if ((dx != 0) && (overX))
          {
            // Example: offsetX -10 and dx 40 give newX 30; the 10 to the edge moves in full and 30
            // / 3 = 10 more follows, so moveX is 20.
            if (newX >= 0)
            {
              if (this.offsetX < 0)
              {
                int toEdge = -this.offsetX;
                moveX = newX / 3 + toEdge;
              }
              else
              {
                moveX = dx / 3;
              }
            }
            else if (this.offsetX > -this.rangeX)
            {
              int toEdge = -this.offsetX - this.rangeX;
              moveX = (newX + this.rangeX) / 3 + toEdge;
            }
            else
            {
              moveX = dx / 3;
            }
          }
          else
          {
            moveX = dx;
          }
          if ((dy != 0) && (overY))
          {
            if (newY >= 0)
            {
              if (this.offsetY < 0) {
                moveY = -this.offsetY + newY / 3;
              } else {
                moveY = dy / 3;
              }
            }
            else if (this.offsetY > -this.rangeY) {
              moveY = -this.offsetY - this.rangeY + (newY + this.rangeY) / 3;
            } else {
              moveY = dy / 3;
            }
          }
          else
          {
            moveY = dy;
          }
        }
        else
        {
          // Outside a drag, as during an animation, the movement is applied in full.
          moveY = dy;
          moveX = dx;
        }
        this.logger.debug("scrollHV x: " + dx + ", y: " + dy);
        if ((moveX != 0) || (moveY != 0)) {
          moveChildren(moveX, moveY);
        }
      }
      result = true;
      break;
    }
    return result;
  }
  
  // Moves the visible panels, reports a newly selected panel and wraps the offsets when looping.
  private void shiftPanels(int dx, int dy)
  {
    // Walks cyclically from firstVisible to lastVisible, so at least one panel moves; only the
    // layout's axis is used, and the other delta is zeroed so the offsets below change on that
    // axis alone.
    int cursor = this.firstVisible;
    boolean reachedLast;
    do
    {
      reachedLast = cursor == this.lastVisible;
      if (this.layout == 0)
      {
        SceneManager.getInstance().moveComponent(this.children.get(this.childIndices[cursor]), dx, 0);
        dy = 0;
      }
      else
      {
        SceneManager.getInstance().moveComponent(this.children.get(this.childIndices[cursor]), 0, dy);
        dx = 0;
      }
      cursor++;
      cursor %= this.panelCount;
    } while (!reachedLast);
    UiComponent first = this.children.get(this.childIndices[this.firstVisible]);
    int selected;
    if (this.layout == 0)
    {
      // Moving right, firstVisible is reported when its centre crossed the padded left edge in
      // this step.
      if (dx > 0)
      {
        int left = first.x;
        int center = (first.width >> 1) + left;
        if ((center - dx < this.x + this.paddingLeft) && (center >= this.x + this.paddingLeft)) {
          selected = this.firstVisible;
        } else {
          selected = -1;
        }
      }
      else
      {
        // Moving left, the candidate is the panel after firstVisible (wrapping when looping, the
        // first panel itself when it is the only one shown); it is reported when its left edge
        // crossed the point half its width right of the padded edge.
        if (this.looping) {
          selected = (this.firstVisible + 1) % this.panelCount;
        } else if (this.firstVisible >= this.panelCount - 1) {
          selected = this.panelCount - 1;
        } else {
          selected = this.firstVisible + 1;
        }
        if (this.firstVisible == this.lastVisible) {
          selected = this.firstVisible;
        }
        UiComponent next = this.children.get(this.childIndices[selected]);
        if (next.x - dx > this.x + this.paddingLeft + (next.width >> 1))
        {
          int left = next.x;
          int start = this.x + this.paddingLeft;
          if (left > (next.width >> 1) + start) {
            selected = -1;
          }
        }
        else
        {
          selected = -1;
        }
      }
    }
    else if (dy > 0)
    {
      int top = first.y;
      int center = (first.height >> 1) + top;
      if ((center - dy < this.y + this.paddingTop) && (center >= this.y + this.paddingTop)) {
        selected = this.firstVisible;
      } else {
        selected = -1;
      }
    }
    else
    {
      if (this.looping) {
        selected = (this.firstVisible + 1) % this.panelCount;
      } else if (this.firstVisible >= this.panelCount - 1) {
        selected = this.panelCount - 1;
      } else {
        selected = this.firstVisible + 1;
      }
      if (this.firstVisible == this.lastVisible) {
        selected = this.firstVisible;
      }
      UiComponent next = this.children.get(this.childIndices[selected]);
      if (next.y - dy > this.y + this.paddingTop + (next.height >> 1))
      {
        int top = next.y;
        int start = this.y + this.paddingTop;
        if (top > (next.height >> 1) + start) {
          selected = -1;
        }
      }
      else
      {
        selected = -1;
      }
    }
    if (selected != -1) {
      postEvent("onPanelSelect_" + this.children.get(this.childIndices[selected]).name);
    }
    // When looping the offset wraps by the range. Example: rangeX 400 and offsetX 30 become -370.
    this.offsetX += dx;
    if (this.looping) {
      if (this.offsetX > 0) {
        this.offsetX = (-(this.rangeX - this.offsetX));
      } else if (this.offsetX < -this.rangeX) {
        this.offsetX += this.rangeX;
      }
    }
    this.offsetY += dy;
    if (this.looping) {
      if (this.offsetY > 0) {
        this.offsetY = (-(this.rangeY - this.offsetY));
      } else if (this.offsetY < -this.rangeY) {
        this.offsetY += this.rangeY;
      }
    }
  }
  
  // Computes the distance that aligns the first visible panel; returns true if a move is needed.
  private boolean computeSnap(int velocity)
  {
    // In the linear layouts slots[i] is i, so childIndexOfSlot yields the same child as
    // childIndices.
    UiComponent first = this.children.get(childIndexOfSlot(this.firstVisible));
    UiComponent last = this.children.get(childIndexOfSlot(this.lastVisible));
    this.snapDistance = 0;
    if ((first != null) && (last != null)) {
      if (this.layout == 0)
      {
        int firstX = first.x;
        int lastX = last.x;
        int lastRight = last.width + lastX;
        // Without a velocity the snap takes, in this order: when looping, the nearer of the first
        // panel's left or right edge; with no range, back to offset 0; an overshoot at either end,
        // pulled back; otherwise the first panel's left edge if its centre is in view, else its
        // right edge.
        if (this.looping)
        {
          if ((first.width >> 1) + firstX >= this.x + this.paddingLeft) {
            this.snapDistance = (this.x + this.paddingLeft - firstX);
          } else {
            this.snapDistance = (this.x + this.paddingLeft - (first.width + firstX));
          }
        }
        else if (this.rangeX == 0)
        {
          if (firstX != this.x + this.paddingLeft) {
            this.snapDistance = (-this.offsetX);
          }
        }
        else if ((this.firstVisible == 0) && (firstX > this.x + this.paddingLeft))
        {
          this.snapDistance = (this.x + this.paddingLeft - firstX);
        }
        else if ((this.lastVisible == this.panelCount - 1) && (lastRight < this.x + this.width - this.paddingRight))
        {
          this.snapDistance = (this.x + this.width - this.paddingRight - lastRight);
        }
        else if ((first.width >> 1) + firstX >= this.x + this.paddingLeft)
        {
          this.snapDistance = (this.x + this.paddingLeft - firstX);
        }
        else
        {
          // The right-edge snap is limited by the range left. Example: a first panel 100 wide
          // sitting 70 px left of the edge has overlap 30; with only 20 px of range left the snap
          // is -20.
          int overlap = first.width + firstX - (this.x + this.paddingLeft);
          int remaining = this.rangeX + this.offsetX;
          if (remaining < overlap) {
            this.snapDistance = (-remaining);
          } else {
            this.snapDistance = (-overlap);
          }
        }
        // A velocity overrides all of the above: the snap aligns the first panel's left edge when
        // moving right or its right edge when moving left, then snapOffset adds pages.
        if (velocity != 0)
        {
          if (velocity > 0) {
            this.snapDistance = (firstX - (this.x + this.paddingLeft));
          } else {
            this.snapDistance = (first.width + firstX - (this.x + this.paddingLeft));
          }
          this.snapDistance = snapOffset(this.snapDistance, this.minPanelWidth, velocity);
        }
      }
      else
      {
        int firstY = first.y;
        int lastY = last.y;
        int lastBottom = last.height + lastY;
        if (this.looping)
        {
          if ((first.height >> 1) + firstY >= this.y + this.paddingTop) {
            this.snapDistance = (this.y + this.paddingTop - firstY);
          } else {
            this.snapDistance = (this.y + this.paddingTop - (first.height + firstY));
          }
        }
        else if (this.rangeY == 0)
        {
          if (firstY != this.y + this.paddingTop) {
            this.snapDistance = (-this.offsetY);
          }
        }
        else if ((this.firstVisible == 0) && (firstY > this.y + this.paddingTop))
        {
          this.snapDistance = (this.y + this.paddingTop - firstY);
        }
        else if ((this.lastVisible == this.panelCount - 1) && (lastBottom < this.y + this.height - this.paddingBottom))
        {
          this.snapDistance = (this.y + this.height - this.paddingBottom - lastBottom);
        }
        else if ((first.height >> 1) + firstY >= this.y + this.paddingTop)
        {
          this.snapDistance = (this.y + this.paddingTop - firstY);
        }
        else
        {
          int overlap = first.height + firstY - (this.y + this.paddingTop);
          int remaining = this.rangeY + this.offsetY;
          if (remaining < overlap) {
            this.snapDistance = (-remaining);
          } else {
            this.snapDistance = (-overlap);
          }
        }
        if (velocity != 0)
        {
          if (velocity > 0) {
            this.snapDistance = (firstY - (this.y + this.paddingTop));
          } else {
            this.snapDistance = (first.height + firstY - (this.y + this.paddingTop));
          }
          this.snapDistance = snapOffset(this.snapDistance, this.minPanelHeight, velocity);
        }
      }
    }
    return this.snapDistance != 0;
  }
  
  /**
   * Starts the animation after a release or an idle check. It returns true when the gesture is
   * consumed: at an edge without looping that is at once, with nothing started; otherwise only
   * when an animation was set.
   */
  private boolean fling(int velocityX, int velocityY)
  {
    boolean atEdgeY;
    // At an edge means at or beyond the start (offset ≥ 0) and moving further that way, or at or
    // beyond the end and moving further that way; a zero velocity never counts.
    if (((this.offsetY >= 0) && (velocityY > 0)) || ((this.offsetY <= -this.rangeY) && (velocityY < 0))) {
      atEdgeY = true;
    } else {
      atEdgeY = false;
    }
    boolean atEdgeX;
    if (((this.offsetX >= 0) && (velocityX > 0)) || ((this.offsetX <= -this.rangeX) && (velocityX < 0))) {
      atEdgeX = true;
    } else {
      atEdgeX = false;
    }
    Animation2 scroll;
    switch (this.layout)
    {
    case 0: 
      if ((atEdgeX) && (!this.looping)) {
        return true;
      }
      if (this.snapEnabled)
      {
        if (computeSnap(velocityX))
        {
          scroll = new TranslateAnimation2(0.0F, this.snapDistance, 0.0F, 0.0F);
          scroll.setInterpolator(new DecelerateInterpolator2(1.0F));
          break;
        }
        scroll = null;
        break;
      }
      // Without snapping a FlingAnimation runs, limited to the distance left to the edge in the
      // direction of travel, or unlimited when looping.
      if (velocityX != 0)
      {
        if (this.looping)
        {
          scroll = new FlingAnimation(velocityX, 0, (byte)0);
          break;
        }
        scroll = new FlingAnimation(velocityX, 0, velocityX > 0 ? -this.offsetX : this.rangeX + this.offsetX, 0);
        break;
      }
      // With no velocity an overshoot is pulled back to the nearest edge by scrollBack; otherwise
      // nothing starts.
      scrollBack(this.offsetX > 0 ? -this.offsetX : this.rangeX + this.offsetX < 0 ? -this.rangeX - this.offsetX : 0, 0);
      scroll = null;
      break;
    case 1: 
      if ((atEdgeY) && (!this.looping)) {
        return true;
      }
      if (this.snapEnabled)
      {
        if (computeSnap(velocityY))
        {
          scroll = new TranslateAnimation2(0.0F, 0.0F, 0.0F, this.snapDistance);
          scroll.setInterpolator(new DecelerateInterpolator2(1.0F));
          break;
        }
        scroll = null;
        break;
      }
      if (velocityY != 0)
      {
        if (this.looping)
        {
          scroll = new FlingAnimation(0, velocityY, (byte)0);
          break;
        }
        scroll = new FlingAnimation(0, velocityY, 0, velocityY > 0 ? -this.offsetY : this.rangeY + this.offsetY);
        break;
      }
      scrollBack(0, this.offsetY > 0 ? -this.offsetY : this.rangeY + this.offsetY < 0 ? -this.rangeY - this.offsetY : 0);
      scroll = null;
      break;
    // The grid scrolls vertically only: it drops the horizontal velocity and continues as the free
    // layout, where an axis at its edge loses its velocity.
    case 2: 
      if (atEdgeY) {
        return true;
      }
      velocityX = 0;
    case 3: 
      if ((atEdgeY) && (atEdgeX)) {
        return true;
      }
      if (atEdgeY) {
        velocityY = 0;
      }
      if (atEdgeX) {
        velocityX = 0;
      }
      if ((velocityX != 0) || (velocityY != 0))
      {
        scroll = new FlingAnimation(velocityX, velocityY, velocityX > 0 ? -this.offsetX : this.rangeX + this.offsetX, velocityY > 0 ? -this.offsetY : this.rangeY + this.offsetY);
        break;
      }
      scrollBack(this.offsetX > 0 ? -this.offsetX : this.offsetX + this.rangeX < 0 ? -this.offsetX - this.rangeX : 0, this.offsetY > 0 ? -this.offsetY : this.offsetY + this.rangeY < 0 ? -this.offsetY - this.rangeY : 0);
      scroll = null;
      break;
    default: 
      scroll = null;
      break;
    }
    boolean started;
    if (scroll != null)
    {
      // Every animation made here runs 300 ms and is played by updateLogic.
      scroll.setDuration(300L);
      setCancelEffect(scroll);
      started = true;
    }
    else
    {
      started = false;
    }
    return started;
  }
  
  /**
   * Starts a 300 ms animation that pulls an overshoot back to the edge; ignored when looping or
   * when there is nothing to move.
   */
  private void scrollBack(int dx, int dy)
  {
    if (((dx != 0) || (dy != 0)) && (!this.looping))
    {
      clearCancelEffect();
      Animation2 back = new TranslateAnimation2(0.0F, dx, 0.0F, dy);
      back.setInterpolator(new DecelerateInterpolator2(1.5F));
      back.setDuration(300L);
      setCancelEffect(back);
      // scrollingBack stops updateLogic from starting another fling(0,0) until clearCancelEffect
      // clears it.
      this.scrollingBack = true;
      this.logger.debug("prepare to scroll back ,with distance: " + dx + "," + dy);
    }
  }
  
  @Override
  protected final void clearCancelEffect()
  {
    // Besides dropping the animation, resets the baseline so the next animation's deltas start
    // from 0 and ends any scroll-back so the idle snap can run again.
    super.clearCancelEffect();
    this.scrollingBack = false;
    this.lastAnimX = 0;
    this.lastAnimY = 0;
  }
  
  @Override
  protected final void updateLogic()
  {
    if (this.cancelEffect != null)
    {
      // The animation is sized to this component on its first frame.
      if (!this.cancelEffect.isInitialized()) {
        this.cancelEffect.initialize(this.width, this.height, 0, 0);
      }
      if (this.motion == null) {
        this.motion = new Transformation2();
      }
      boolean running = this.cancelEffect.getTransformation(this.motion);
      if ((this.motion.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION)
      {
        int posX = (int)this.motion.getPositionX();
        int posY = (int)this.motion.getPositionY();
        // Integer.MAX_VALUE from the transformation is read as 0 on that axis.
        if (posX == Integer.MAX_VALUE) {
          posX = 0;
        }
        if (posY == Integer.MAX_VALUE) {
          posY = 0;
        }
        // The animation reports a position measured from its start, so only the change since the
        // last frame is scrolled.
        int dx = posX - this.lastAnimX;
        int dy = posY - this.lastAnimY;
        this.lastAnimX = posX;
        this.lastAnimY = posY;
        scrollHV(dx, dy);
      }
      if (!running) {
        clearCancelEffect();
      }
      markRepaintNeeded();
    }
    // When idle and not dragging, fling(0, 0) runs every frame: it snaps or scrolls back when
    // needed and otherwise starts nothing.
    if ((this.cancelEffect == null) && (!this.rootEventSink) && (!this.scrollingBack) && (!this.autoScrollStopped) && (this.children != null)) {
      fling(0, 0);
    }
  }
  
  @Override
  protected final byte handleKey(byte event, int keyCode)
  {
    // The base class gets the key first; its results 1 and 3 are passed on unchanged.
    byte result = super.handleKey(event, keyCode);
    if ((result != 1) && (result != 3)) {
      // Only events 21 and 22 with navigation keys go to routeBack; other keys are reported as 2.
      if (((event != 21) && (event != 22)) || (!isDirectionKey(keyCode))) {
        result = 2;
      } else {
        result = routeBack(keyCode);
      }
    }
    return result;
  }
  
  /**
   * In the grid, a mode-0 height is rounded up to whole rows and rows updated. Example: cellHeight
   * 50 and value 120 give rows 3 and height 150. It needs cellHeight from an earlier getText; with
   * 0 the division throws ArithmeticException.
   */
  @Override
  public final void setHeight(int value, byte mode)
  {
    if ((this.layout == 2) && (this.children != null) && (this.children.size() > 0) && (mode == 0))
    {
      this.rows = (value / this.cellHeight + (value % this.cellHeight > 0 ? 1 : 0));
      value = this.rows * this.cellHeight;
    }
    this.laidOut = false;
    setBoundsRelative(this.x, this.y, this.width, (byte)0, value, mode);
  }
  
  public final void setFocusImage(BitmapImage image)
  {
    this.focusImage = image;
  }
  
  /**
   * Linear layouts only; a child that is not a panel gives index -1, which scrollToIndex ignores.
   */
  public final void scrollToPanel(UiComponent child, int duration, boolean animated)
  {
    if ((this.layout == 0) || (this.layout == 1)) {
      scrollToIndex(indexOfChild(child), duration, animated);
    }
  }
  
  /**
   * Grid and free layouts compute the smallest move that brings the child into the padded view on
   * each axis: a child that fits is aligned to the near edge when wholly before the view, or to
   * the far edge when it starts at or past it; a larger child is left alone if it overlaps the
   * view and otherwise aligned to the left or top.
   */
  public final void scrollToChild(UiComponent child, boolean animated)
  {
    if (child != null) {
      if ((this.layout != 0) && (this.layout != 1))
      {
        int dx;
        if (child.width <= this.width - this.paddingLeft - this.paddingRight)
        {
          // Example: x 0, paddingLeft 10 and a child at -200 with width 50: its right edge -150 is
          // at or before 10, so dx is 210 and the child lands at 10.
          dx = child.x + child.width <= this.x + this.paddingLeft ? this.x + this.paddingLeft - child.x : 0;
          if (child.x >= this.x + this.width - this.paddingRight) {
            dx = this.x + this.width - this.paddingRight - child.x - child.width;
          }
        }
        else if ((child.x + child.width > this.x + this.paddingLeft) && (child.x < this.x + this.width - this.paddingRight))
        {
          dx = 0;
        }
        else
        {
          dx = this.x + this.paddingLeft - child.x;
        }
        int dy;
        if (child.height <= this.height - this.paddingTop - this.paddingBottom)
        {
          dy = child.y + child.height < this.y + this.paddingTop ? this.y + this.paddingTop - child.y : 0;
          if (child.y >= this.y + this.height - this.paddingBottom) {
            dy = this.y + this.height - this.paddingBottom - child.y - child.height;
          }
        }
        else if ((child.y + child.height >= this.y + this.paddingTop) && (child.y < this.y + this.height - this.paddingBottom))
        {
          dy = 0;
        }
        else
        {
          dy = this.y + this.paddingTop - child.y;
        }
        if ((dx != 0) || (dy != 0)) {
          if (animated)
          {
            clearCancelEffect();
            // Animated moves take 500 ms and are played by updateLogic; the linear layouts go
            // through scrollToIndex with 800 ms instead.
            Animation2 scroll = new TranslateAnimation2(0.0F, dx, 0.0F, dy, 4);
            scroll.setDuration(500L);
            setCancelEffect(scroll);
          }
          else
          {
            moveChildren(dx, dy);
          }
        }
      }
      else
      {
        scrollToIndex(indexOfChild(child), 800, animated);
      }
    }
  }
  
  /**
   * Steps one panel forward or back from firstVisible; without looping it stops at the first and
   * last panel.
   */
  public final void scrollNeighbor(boolean next, int duration, boolean animated)
  {
    if (((this.layout == 0) || (this.layout == 1)) && ((this.looping) || (((next) || (this.firstVisible != 0)) && ((!next) || (this.firstVisible != this.panelCount - 1))))) {
      scrollToIndex((this.firstVisible + (next ? 1 : -1) + this.panelCount) % this.panelCount, duration, animated);
    }
  }
  
  /**
   * Runs the whole layout pass: panel count and sizes, cell size, visible range and scroll range,
   * then slot assignment and placement of every panel. The linear and free layouts reset the
   * offsets to 0, so content starts over before any scroll back to currentPanel.
   */
  @Override
  public final void getText()
  {
    int bottom = Integer.MIN_VALUE;
    this.panelCount = 0;
    if (this.children != null)
    {
      switch (this.layout)
      {
      case 0: 
      case 1: 
      case 2: 
        if (this.children != null)
        {
          this.panelCount = 0;
          for (int i = 0; i < this.children.size(); i++)
          {
            UiComponent child = this.children.get(i);
            if (isLayoutChild(child))
            {
              // Minimum sizes are seeded from the first panel while still 0 and maximum sizes only
              // grow, so both carry over from earlier calls.
              if (this.minPanelWidth == 0) {
                this.minPanelWidth = child.width;
              }
              if (this.minPanelHeight == 0) {
                this.minPanelHeight = child.height;
              }
              if (child.width > this.maxPanelWidth) {
                this.maxPanelWidth = child.width;
              }
              if (child.height > this.maxPanelHeight) {
                this.maxPanelHeight = child.height;
              }
              if (child.width < this.minPanelWidth) {
                this.minPanelWidth = child.width;
              }
              if (child.height < this.minPanelHeight) {
                this.minPanelHeight = child.height;
              }
              this.panelCount += 1;
            }
          }
          if (this.panelCount > 0)
          {
            this.panelWidths = new int[this.panelCount];
            this.panelHeights = new int[this.panelCount];
            int index = 0;
            for (int i = 0; i < this.children.size(); i++)
            {
              UiComponent child = this.children.get(i);
              if (isLayoutChild(child))
              {
                this.panelWidths[index] = child.width;
                this.panelHeights[index] = child.height;
                index++;
              }
            }
            if ((this.layout != 0) && (this.layout != 1))
            {
              if (this.layout == 2)
              {
                // Grid cells split the padded area evenly; columns and rows must already be
                // nonzero or the division throws.
                this.cellWidth = ((this.width - this.paddingLeft - this.paddingRight) / this.columns);
                this.cellHeight = ((this.height - this.paddingTop - this.paddingBottom) / this.rows);
              }
            }
            else
            {
              // Linear cells use the largest panel plus spacing, but panels are placed edge to
              // edge by their own sizes, so spacing affects only cellWidth and cellHeight.
              this.cellWidth = (this.spacingX + this.maxPanelWidth);
              this.cellHeight = (this.spacingY + this.maxPanelHeight);
              if (this.layout == 0)
              {
                this.rows = 1;
                this.columns = this.panelCount;
                this.firstVisible = 0;
                // lastVisible is the panel that reaches the far padded edge. Example: widths of
                // 100 and an inner width of 250 give lastVisible 2.
                this.lastVisible = regionAt(this.width - this.paddingLeft - this.paddingRight);
              }
              else if (this.layout == 1)
              {
                this.rows = this.panelCount;
                this.columns = 1;
                this.firstVisible = 0;
                this.lastVisible = regionAt(this.height - this.paddingTop - this.paddingBottom);
              }
            }
            switch (this.layout)
            {
            case 0: 
            {
              this.offsetY = 0;
              this.offsetX = 0;
              this.rangeY = 0;
              int total;
              if (this.panelWidths != null)
              {
                total = 0;
                for (int i = 0; i < this.panelWidths.length; i++) {
                  total += this.panelWidths[i];
                }
              }
              else
              {
                total = 0;
              }
              // The range is total width minus inner width, at least 0; looping is granted only
              // when that excess is at least the widest panel, so a panel can always be recycled
              // off screen.
              this.rangeX = (total - (this.width - this.paddingLeft - this.paddingRight));
              this.rangeX = Math.max(0, this.rangeX);
              if ((this.loopEnabled) && (this.rangeX >= this.maxPanelWidth))
              {
                this.looping = true;
                break;
              }
              this.looping = false;
              break;
            }
            case 1: 
            {
              this.offsetY = 0;
              this.offsetX = 0;
              this.rangeX = 0;
              int total;
              if (this.panelHeights != null)
              {
                total = 0;
                for (int i = 0; i < this.panelHeights.length; i++) {
                  total += this.panelHeights[i];
                }
              }
              else
              {
                total = 0;
              }
              this.rangeY = (total - (this.height - this.paddingTop - this.paddingBottom));
              this.rangeY = Math.max(0, this.rangeY);
              if ((this.loopEnabled) && (this.rangeY >= this.maxPanelHeight))
              {
                this.looping = true;
                break;
              }
              this.looping = false;
              break;
            }
            case 2: 
              this.rangeX = 0;
              // Grid range: rows needed times cellHeight minus inner height. Example: 7 panels in
              // 3 columns with cellHeight 60 and inner height 150: 180 - 150 = 30.
              this.rangeY = ((this.panelCount / this.columns + (this.panelCount % this.columns == 0 ? 0 : 1)) * this.cellHeight - (this.height - this.paddingTop - this.paddingBottom));
              this.rangeY = Math.max(0, this.rangeY);
              break;
            default: 
              break;
            }
            // Both tables start at -1 so findFreeSlot ignores panels that are not yet placed while
            // slots are handed out one by one.
            this.slots = new byte[this.panelCount];
            this.childIndices = new byte[this.panelCount];
            for (int i = 0; i < this.panelCount; i++)
            {
              this.childIndices[i] = -1;
              this.slots[i] = -1;
            }
            int offsetTop = 0;
            int offsetLeft = 0;
            int panel = 0;
            for (int i = 0; i < this.children.size(); i++)
            {
              UiComponent child = this.children.get(i);
              if (isLayoutChild(child))
              {
                if (this.layout == 2)
                {
                  // Grid panels take the lowest free slot in child order and are centred in their
                  // cell; a panel bigger than the cell sits at the cell corner on that axis.
                  int slot = findFreeSlot();
                  this.slots[panel] = ((byte)slot);
                  int[] position;
                  if (this.layout == 2)
                  {
                    int originX = this.x + this.paddingLeft - getPosition(1);
                    int originY = this.y + this.paddingTop - getPosition(0);
                    position = new int[] { originX + slot % this.columns * this.cellWidth, slot / this.columns * this.cellHeight + originY };
                  }
                  else
                  {
                    position = null;
                  }
                  position[0] += (this.cellWidth - child.width < 0 ? 0 : (this.cellWidth - child.width) / 2);
                  position[1] += (this.cellHeight - child.height < 0 ? 0 : (this.cellHeight - child.height) / 2);
                  SceneManager.getInstance().moveTo(child, position[0], position[1]);
                }
                else
                {
                  // Linear panels keep slot = panel index and follow each other from the padded
                  // origin.
                  this.slots[panel] = ((byte)panel);
                  SceneManager.getInstance().moveTo(child, this.x + offsetLeft + this.paddingLeft, this.y + offsetTop + this.paddingTop);
                  if (this.layout == 0) {
                    offsetLeft += this.panelWidths[panel];
                  } else {
                    offsetTop += this.panelHeights[panel];
                  }
                }
                this.childIndices[panel] = ((byte)i);
                panel++;
              }
            }
            UiComponent current = this.currentPanel;
            if ((this.layout != 0) && (this.layout != 1)) {
              break;
            }
            // A currentPanel that is still a child is scrolled back to without animation;
            // otherwise the first panel is announced.
            if ((current != null) && (this.children.indexOf2(current) != -1))
            {
              scrollToPanel(current, 500, false);
              break;
            }
            UiComponent first = this.children.get(this.childIndices[this.firstVisible]);
            if (first != null) {
              postEvent("onPanelSelect_" + first.name);
            }
          }
        }
        break;
      default: 
      {
        // Free layout: the range is how far the furthest right and bottom panel edges reach past
        // the padded view. Example: x 0, paddings of 10, width 200 and a right edge at 330: 330 -
        // 10 - 180 = 140.
        int right = Integer.MIN_VALUE;
        for (int i = 0; i < this.children.size(); i++)
        {
          UiComponent child = this.children.get(i);
          if (isLayoutChild(child))
          {
            if (this.minPanelWidth == 0) {
              this.minPanelWidth = child.width;
            }
            if (this.minPanelHeight == 0) {
              this.minPanelHeight = child.height;
            }
            if (child.width > this.maxPanelWidth) {
              this.maxPanelWidth = child.width;
            }
            if (child.height > this.maxPanelHeight) {
              this.maxPanelHeight = child.height;
            }
            if (child.width < this.minPanelWidth) {
              this.minPanelWidth = child.width;
            }
            if (child.height < this.minPanelHeight) {
              this.minPanelHeight = child.height;
            }
            this.panelCount += 1;
            right = Math.max(right, child.x + child.width);
            int top = child.y;
            bottom = Math.max(bottom, child.height + top);
          }
        }
        this.rangeX = (right - this.x - this.paddingLeft - (this.width - this.paddingLeft - this.paddingRight));
        this.rangeY = (bottom - this.y - this.paddingTop - (this.height - this.paddingTop - this.paddingBottom));
        this.rangeY = Math.max(0, this.rangeY);
        this.rangeX = Math.max(0, this.rangeX);
        this.offsetX = 0;
        this.offsetY = 0;
        break;
      }
      }
      // openEditor and the enter effects run only after the first layout.
      if (!this.initialized)
      {
        this.initialized = true;
        openEditor();
        applyEnterEffects();
      }
    }
  }
  
  /**
   * Grid and free layouts scroll the active child into view at once; scrollToChild ignores a null
   * child.
   */
  @Override
  public final void openEditor()
  {
    if ((this.layout == 2) || (this.layout == 3)) {
      scrollToChild(this.activeChild, false);
    }
  }
  
  /**
   * Drops a drag: a hovered slot not yet swapped is given to the hovered panel, and the dragged
   * panel is centred in the cell now under it. dragChild is dereferenced, so a drag must have been
   * started by beginDrag.
   */
  public final void endDrag()
  {
    if ((this.layout != 3) && (this.columns != 0) && (this.rows != 0))
    {
      this.dragActive = false;
      if ((this.hoverSlot != -1) && (!this.swapping) && (this.hoverIndex != -1))
      {
        this.slots[this.hoverIndex] = ((byte)this.hoverSlot);
        this.hoverSlot = -1;
      }
      SceneManager.getInstance().moveTo(this.dragChild, this.dragCellX + (this.cellWidth - this.dragChild.width >> 1), this.dragCellY + (this.cellHeight - this.dragChild.height >> 1));
      this.dragChild = null;
    }
  }
  
  /**
   * The base class sees the pointer first and its results 1 and 3 are passed on; events handled
   * below that are not consumed report 2.
   */
  @Override
  protected final byte dispatchPointer(byte event, TouchState touch)
  {
    byte result = super.dispatchPointer(event, touch);
    if ((result != 1) && (result != 3))
    {
      switch (event)
      {
      case 28: 
        // On event 28, when the gesture started inside a draggable active grid child, a script
        // event is registered that calls startMove on this component's focused sub-UI, and the
        // event is consumed.
        if ((this.layout == 2) && (this.activeChild != null) && (this.activeChild.draggable) && (this.activeChild.containsPoint(touch.startX, touch.startY)))
        {
          ScriptEvent script = new ScriptEvent("autoScriptMove");
          script.setScriptText(this.name + ".getFocusSubUI().startMove();");
          script.binding = this.activeChild;
          GameMidlet.getMainCanvas().gameCanvas.registerEvent(script);
          return 1;
        }
        break;
      case 29: 
        // Event 29 scrolls by the touch delta when touch scrolling is on and either a drag is
        // already being handled or the delta runs mostly along the layout's axis (vertical for the
        // grid, any for free layout). rootEventSink is set first so scrollHV damps overshoot; a
        // blocked edge clears it and returns 2.
        if ((this.touchScrollEnabled) && ((this.rootEventSink) || ((this.layout == 0) && (Math.abs(touch.deltaX) > Math.abs(touch.deltaY)))
            || ((this.layout == 1) && (Math.abs(touch.deltaY) > Math.abs(touch.deltaX))) || ((this.layout == 2) && (Math.abs(touch.deltaY) > Math.abs(touch.deltaX)))
            || (this.layout == 3)))
        {
          this.rootEventSink = true;
          if (!scrollHV(touch.deltaX, touch.deltaY))
          {
            this.rootEventSink = false;
            return 2;
          }
          return 1;
        }
        break;
      case 30: 
        if (this.touchScrollEnabled)
        {
          // Event 30 flings with the touch velocity when it runs mostly along the layout's axis;
          // the running animation is cleared first so the fling starts from a fresh baseline.
          int velocityX = touch.velocityX;
          int velocityY = touch.velocityY;
          boolean handled;
          switch (this.layout)
          {
          case 0: 
            if (Math.abs(velocityX) < Math.abs(velocityY))
            {
              handled = false;
              break;
            }
            clearCancelEffect();
            handled = fling(velocityX, velocityY);
            break;
          case 1: 
          case 2: 
            if (Math.abs(velocityY) < Math.abs(velocityX))
            {
              handled = false;
              break;
            }
            clearCancelEffect();
            handled = fling(velocityX, velocityY);
            break;
          default: 
            clearCancelEffect();
            handled = fling(velocityX, velocityY);
            break;
          }
          if (handled) {
            return 1;
          }
        }
        break;
      case 50: 
        // Events 50 and 51 stop and resume the idle snapping done in updateLogic.
        this.autoScrollStopped = true;
        this.logger.debug("Page stopAutoScroll");
        clearCancelEffect();
        break;
      case 51: 
        this.autoScrollStopped = false;
        // Resuming snaps or scrolls back at once if nothing is animating.
        if (this.cancelEffect == null) {
          fling(0, 0);
        }
        break;
      default: 
        break;
      }
      result = 2;
    }
    return result;
  }
  
  /**
   * Grid counterpart of setHeight: a mode-0 width is rounded up to whole columns. Example:
   * cellWidth 80 and value 200 give columns 3 and width 240.
   */
  @Override
  public final void setWidth(int value, byte mode)
  {
    if ((this.layout == 2) && (this.children != null) && (this.children.size() > 0) && (mode == 0))
    {
      this.columns = (value / this.cellWidth + (value % this.cellWidth > 0 ? 1 : 0));
      value = this.columns * this.cellWidth;
    }
    this.laidOut = false;
    setBoundsRelative(this.x, this.y, value, mode, this.height, (byte)0);
  }
  
  /**
   * The focus image is drawn at focusX and focusY turned back into screen coordinates by removing
   * the scroll position, clipped to visibleBounds.
   */
  @Override
  protected final void paintForeground(Graphics g)
  {
    if (((this.activeChild != null) || (this.focusedChild != null)) && (this.focusImage != null))
    {
      g.setClip(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2], this.visibleBounds[3]);
      g.drawImage(this.focusImage, this.focusX - getPosition(1) + (this.x + this.paddingLeft), this.focusY - getPosition(0) + (this.y + this.paddingTop), 3);
    }
    if ((this.dragActive) || (this.swapping))
    {
      // The drag highlight fills the part of the current drag cell that lies inside visibleBounds,
      // read as x, y, width and height.
      int left = Math.max(this.visibleBounds[0], this.dragCellX);
      int top = Math.max(this.visibleBounds[1], this.dragCellY);
      g.setClip(left, top, Math.min(this.visibleBounds[0] + this.visibleBounds[2], this.dragCellX + this.cellWidth) - left, Math.min(this.visibleBounds[1] + this.visibleBounds[3], this.dragCellY + this.cellHeight) - top);
      g.fillClip(this.dragHighlightColor);
    }
  }
  
  /**
   * Grid only: records the dragged panel, its cell corner and panel index, and the free slot it
   * may give up.
   */
  public final void beginDrag(UiComponent child)
  {
    if ((this.layout == 2) && (this.columns != 0) && (this.rows != 0))
    {
      this.dragChild = child;
      // dragCellX and dragCellY are the cell corner, found by undoing the centring applied in
      // getText.
      this.dragCellX = (child.x - (this.cellWidth - child.width) / 2);
      this.dragCellY = (child.y - (this.cellHeight - child.height) / 2);
      this.freeCellX = (this.prevCellX = this.dragCellX);
      this.freeCellY = (this.prevCellY = this.dragCellY);
      this.hoverIndex = (this.dragIndex = slotOf(child));
      this.freeSlot = ((byte)findFreeSlot());
      this.hoverSlot = -1;
      this.dragActive = true;
    }
  }
  
  /**
   * Moves the focus mark to a child's centre in the linear layouts, ignored while a drag is being
   * handled. The first call jumps there; later calls tween over 200 along the layout's axis from
   * where the mark is now, continuing a running tween from its current value, and reselecting the
   * same child does nothing.
   */
  public final void focusSelect(UiComponent child)
  {
    if (((this.layout == 1) || (this.layout == 0)) && (this.focusImage != null) && (child != null) && (!this.rootEventSink))
    {
      int originX = -(this.x + this.paddingLeft) + getPosition(1);
      int originY = -(this.y + this.paddingTop) + getPosition(0);
      if (this.focusedChild == null)
      {
        this.focusX = (originX + (child.x + (child.width >> 1)));
        this.focusY = (child.y + (child.height >> 1) + originY);
      }
      else
      {
        if (child.isSameAs(this.focusedChild)) {
          return;
        }
        if (this.layout == 1) {
          this.focusTween = Tween.create(this.focusTween == null ? this.focusY : this.focusTween.value(), originY + (child.y + (child.height >> 1)), 200);
        } else {
          this.focusTween = Tween.create(this.focusTween == null ? this.focusX : this.focusTween.value(), originX + (child.x + (child.width >> 1)), 200);
        }
        this.focusTween.setDelay(0L);
        this.focusTween.begin();
      }
      this.focusedChild = child;
    }
  }
  
  /**
   * Axis 1 is horizontal and any other axis vertical; the position is the negated offset, from 0
   * up to the range.
   */
  @Override
  public final int getPosition(int axis)
  {
    return axis == 1 ? -this.offsetX : -this.offsetY;
  }
  
  @Override
  public final int getRange(int axis)
  {
    return axis == 1 ? this.rangeX : this.rangeY;
  }
  
  /**
   * Padded size on the axis, the view the range is measured against.
   */
  @Override
  public final int getViewLength(int axis)
  {
    return axis == 1 ? this.width - this.paddingLeft - this.paddingRight : this.height - this.paddingTop - this.paddingBottom;
  }
  
  @Override
  protected final void onUpdate()
  {
    // Applies the focus tween, to x in the horizontal layout and to y otherwise.
    if (this.focusTween != null)
    {
      markRepaintNeeded();
      int value = this.focusTween.value();
      if (this.focusTween.isFinished())
      {
        value = this.focusTween.value();
        this.focusTween = null;
      }
      if (this.layout == 0) {
        this.focusX = value;
      } else {
        this.focusY = value;
      }
    }
    if ((this.dragActive) || (this.swapping))
    {
      markRepaintNeeded();
      this.tickCount += 1;
      // Every 2 × swapSteps frames the cell under the dragged panel is rechecked; a new cell whose
      // slot belongs to another panel starts a swap that moves that panel into the free cell.
      if (this.tickCount % (this.swapSteps << 1) == 0)
      {
        this.swapping = false;
        if ((this.dragChild != null) && (this.columns != 0) && (this.rows != 0))
        {
          byte[] cell = cellOf(this.dragChild);
          if ((cell != null) && ((cell[0] != -1) || (cell[1] != -1)))
          {
            this.prevCellX = this.dragCellX;
            this.prevCellY = this.dragCellY;
            switch (this.layout)
            {
            case 2: 
              this.dragCellX = (this.x + this.paddingLeft + cell[1] * this.cellWidth - getPosition(1));
              this.dragCellY = (this.y + this.paddingTop + cell[0] * this.cellHeight - getPosition(0));
              break;
            default: 
              break;
            }
            if ((this.prevCellX != this.dragCellX) || (this.prevCellY != this.dragCellY))
            {
              int rowStart = cell[0] * this.columns;
              this.hoverSlot = (cell[1] + rowStart);
              for (int i = 0; i < this.slots.length; i++, i = (byte)i) {
                if (this.hoverSlot == this.slots[i])
                {
                  this.hoverIndex = ((byte)i);
                  // start moving the hovered panel towards the free cell
                  if ((this.dragIndex != -1) && (this.dragIndex != this.hoverIndex))
                  {
                    this.freeSlot = ((byte)findFreeSlot());
                    this.swapping = true;
                    this.tickCount = 0;
                    this.movedX = 0;
                    this.movedY = 0;
                    // Steps are rounded away from zero so swapSteps frames cover the distance,
                    // then clamped on the last frame. Example: 163 px over 5 steps gives 32 with
                    // remainder 3, so 33; after 132 the fifth step would reach 165, so it moves
                    // 31.
                    this.stepX = ((this.freeCellX - this.dragCellX) / this.swapSteps);
                    this.stepY = ((this.freeCellY - this.dragCellY) / this.swapSteps);
                    int restX = (this.freeCellX - this.dragCellX) % this.swapSteps;
                    int restY = (this.freeCellY - this.dragCellY) % this.swapSteps;
                    if ((this.stepX == 0) && (restX != 0))
                    {
                      this.stepX = (this.freeCellX - this.dragCellX > 0 ? 1 : -1);
                      restX = 0;
                    }
                    if ((this.stepY == 0) && (restY != 0))
                    {
                      this.stepY = (this.freeCellY - this.dragCellY > 0 ? 1 : -1);
                      restY = 0;
                    }
                    if (restX != 0) {
                      this.stepX = ((restX > 0 ? 1 : -1) + this.stepX);
                    }
                    if (restY != 0) {
                      this.stepY += (restY > 0 ? 1 : -1);
                    }
                  }
                  break;
                }
              }
            }
          }
        }
      }
      if ((this.swapping) && (this.hoverIndex != -1) && (this.dragIndex != -1) && (this.hoverIndex != this.dragIndex))
      {
        int moveX = this.stepX;
        int moveY = this.stepY;
        if (Math.abs(this.movedX) == Math.abs(this.freeCellX - this.dragCellX)) {
          moveX = 0;
        } else {
          this.movedX += this.stepX;
        }
        if (Math.abs(this.movedY) == Math.abs(this.freeCellY - this.dragCellY)) {
          moveY = 0;
        } else {
          this.movedY += this.stepY;
        }
        if (Math.abs(this.movedX) > Math.abs(this.freeCellX - this.dragCellX))
        {
          moveX -= this.movedX - (this.freeCellX - this.dragCellX);
          this.movedX = (this.freeCellX - this.dragCellX);
        }
        if (Math.abs(this.movedY) > Math.abs(this.freeCellY - this.dragCellY))
        {
          moveY -= this.movedY - (this.freeCellY - this.dragCellY);
          this.movedY = (this.freeCellY - this.dragCellY);
        }
        // Once both axes have arrived the hovered panel is centred in the free cell and the slots
        // change: with no free slot the two panels trade, otherwise the dragged panel takes the
        // hovered slot and the hovered panel the free one. hoverIndex returns to dragIndex to mark
        // nothing pending.
        if ((moveX == 0) && (moveY == 0))
        {
          UiComponent hovered = this.children.get(this.childIndices[this.hoverIndex]);
          SceneManager.getInstance().moveTo(hovered, this.freeCellX + (this.cellWidth - hovered.width >> 1), this.freeCellY + (this.cellHeight - hovered.height >> 1));
          if (this.freeSlot == -1)
          {
            byte swap = this.slots[this.dragIndex];
            this.slots[this.dragIndex] = this.slots[this.hoverIndex];
            this.slots[this.hoverIndex] = swap;
          }
          else
          {
            this.slots[this.dragIndex] = this.slots[this.hoverIndex];
            this.slots[this.hoverIndex] = this.freeSlot;
          }
          this.freeSlot = -1;
          this.hoverSlot = -1;
          this.hoverIndex = this.dragIndex;
          this.swapping = false;
        }
        else
        {
          SceneManager.getInstance().moveComponent(this.children.get(this.childIndices[this.hoverIndex]), moveX, moveY);
        }
      }
    }
  }
  
  /**
   * Moves one padded view length toward the end on the axis (axis 1 horizontal), not necessarily
   * all the way; the grid and free layouts limit it to the range in scrollContent.
   */
  @Override
  public final void scrollToEnd(int axis)
  {
    if (axis == 1) {
      scrollContent(-(this.width - this.paddingLeft - this.paddingRight), 0);
    } else {
      scrollContent(0, -(this.height - this.paddingTop - this.paddingBottom));
    }
  }
  
  /**
   * True when the move runs mostly along an axis that has range and the content still has room
   * that way. Example: offsetY 0 and dy 5 give false, as the content is already at its start.
   */
  @Override
  public final boolean canScrollBy(int dx, int dy)
  {
    return ((Math.abs(dy) > Math.abs(dx)) && (getRange(0) > 0) && (((dy > 0) && (this.offsetY < 0)) || ((dy < 0) && (this.offsetY > -this.rangeY))))
        || ((Math.abs(dx) > Math.abs(dy)) && (getRange(1) > 0) && (((dx > 0) && (this.offsetX < 0)) || ((dx < 0) && (this.offsetX > -this.rangeX))));
  }
  
  /**
   * Moves one padded view length toward the start on the axis.
   */
  @Override
  public final void scrollToStart(int axis)
  {
    if (axis == 1) {
      scrollContent(this.width - this.paddingLeft - this.paddingRight, 0);
    } else {
      scrollContent(0, this.height - this.paddingTop - this.paddingBottom);
    }
  }
  
  /**
   * Axis 1 scrolls horizontally, any other axis vertically.
   */
  @Override
  public final void scrollBy(int axis, int distance)
  {
    if (axis == 1) {
      scrollContent(distance, 0);
    } else {
      scrollContent(0, distance);
    }
  }
  
  /**
   * Does nothing without range or movement. The linear layouts go through the panel-recycling
   * scroll, which applies no edge limit outside a drag; the others clamp the target position to
   * 0..range. Example: offsetY -20, rangeY 100, dy 50: the target -30 is below 0, so moveY is 20
   * and the content stops at its start.
   */
  public final void scrollContent(int dx, int dy)
  {
    if (((this.rangeX != 0) || (this.rangeY != 0)) && ((dx != 0) || (dy != 0))) {
      switch (this.layout)
      {
      case 0: 
      {
        scrollHorizontal(dx);
        break;
      }
      case 1: 
      {
        scrollVertical(dy);
        break;
      }
      default: 
      {
        int newY = -(this.offsetY + dy);
        int newX = -(this.offsetX + dx);
        int moveY = newY < 0 ? -this.offsetY : newY > this.rangeY ? -this.offsetY - this.rangeY : dy;
        moveChildren(newX < 0 ? -this.offsetX : newX > this.rangeX ? -this.offsetX - this.rangeX : dx, moveY);
        break;
      }
      }
    }
  }
}
