/*
 * Draws a month-grid calendar into an off-screen bitmap and copies it to the screen, and turns
 * touches into day selections, month paging and date-picker requests. onSizeChanged fixes square
 * cells, fonts and the buffer, and buildCells turns the current Month and DateRules into DayCell
 * objects. onDraw re-renders the header, weekday row and grid only when invalidate or
 * postInvalidate has set dirty. A month change snapshots the old grid with prepareMonthCache, then
 * switches month and year and rebuilds cells. It then starts a slide that draws the old and new
 * grids together until the animation ends.
 */
package com.evnenex.mtk.control.calendar;

import java.util.Calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;
import com.evnenex.mtk.animation.Animation2;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.dalretra.android.GameActivity;

/**
 * 日历控件视图.
 */
@SuppressWarnings("deprecation")
public final class CalendarView extends View {
    /** 背景色. */
    private int bgColor = 0xFFFFFFFF;
    /** 日期格子离上面的偏移. */
    private float offsetY;
    /** 日期格子离左边的偏移. */
    private float offsetX;
    /** 标题颜色. */
    private final int colorTitle = 0xFF565656;
    private final int colorGrid = 0xFFD7D6DB;
    private final int colorLight = 0xFFEDECF1;
    private final int colorDark = 0xFFA9A9B1;
    private final int colorText = 0xFF384857;
    private final int colorWhite = 0xFFFFFFFF;
    private final int colorDisabled = 0xFF9299A3;
    /** 选择的日期. */
    private int selectedIndex = -1;
    /** 是否需要重绘. */
    private boolean dirty = true;
    /**
     * -1 means idle, 0 means a header button is held and waiting for the tap timeout, and 1 means
     * its action has run and the highlight reset is pending.
     */
    byte pressState = -1;
    /**
     * Last code passed to performAction. Codes 1 and 2 make onDraw use the lit arrow images, and 0
     * clears them.
     */
    private byte pressedArrow = 0;
    /** 当前月对象. */
    Month month;
    /** 当前年. */
    Year year;
    private Transformation2 tempTransform;
    /**
     * Non-null only while a month slide runs; month changes are refused until updateAnimation
     * clears it.
     */
    Animation2 animation;

    /** 视图高度. */
    private int height;
    /** 视图宽度. */
    private int width;
    /** 格子宽度. */
    private float cellWidth;
    /** 格子高度. */
    private float cellHeight;
    /** 渲染缓存的画布. */
    private Graphics canvas;
    /** 日期画笔. */
    private TextMetrics dayPaint;
    /** 星期画笔. */
    private TextMetrics weekdayPaint;
    /** 年月画笔. */
    private TextMetrics titlePaint;
    DateRules rules;
    /**
     * Row-major grid of weekRows × 7 days, including the spill-over days of the neighbouring
     * months; null until buildCells runs.
     */
    private DayCell[] cells;
    /**
     * Image of the outgoing month's grid, drawn beside the new grid during a slide.
     */
    private BitmapImage monthCache;
    /** 渲染缓存. */
    private BitmapImage buffer;
    /** 月份背景. */
    private BitmapImage headerBg;
    /** 日期单元格背景. */
    private BitmapImage cellBg;
    /** 日期单元格点击背景. */
    private BitmapImage cellClickBg;
    /** 月份向左按钮. */
    private BitmapImage arrowLeft;
    /** 月份向右按钮. */
    private BitmapImage arrowRight;
    private BitmapImage arrowLeftLight;
    private BitmapImage arrowRightLight;
    /** 向后翻月. */
    private boolean forward;
    /** 选择日期的侦听器. */
    DateSelectListener listener;
    private LongPressTask longPressTask;
    /** 触摸到日期格子. */
    private boolean touching;

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, final int year,
                final int monthOfYear, int dayOfMonth) {
            // Ignored while a slide runs or when the picked month is the one already shown.
            if (animation != null
                    || (year == CalendarView.this.year.yearValue && monthOfYear == month.monthIndex)) {
                return;
            }
            // 往前或往后滑动
            boolean forward = false;
            // Slide direction: a later year goes forward, and so does a later month within the
            // same year.
            if (year < CalendarView.this.year.yearValue) {
                forward = false;
            } else if (year > CalendarView.this.year.yearValue) {
                forward = true;
            } else {
                forward = monthOfYear >= month.monthIndex;
            }

            // The snapshot must be taken before month changes so the cache holds the old grid.
            prepareMonthCache();
            // 切换月
            if (CalendarView.this.year.yearValue == year) {
                // Staying in the same year reuses its cached Month objects; another year gets a
                // fresh Year with all twelve months built.
                month = CalendarView.this.year.getMonth(monthOfYear);
            } else {
                month = new Year(year).getMonth(monthOfYear);
            }
            CalendarView.this.year = month.year;
            buildCells();
            slideMonth(forward);
        }
    };

    public CalendarView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Loads the header, cell and arrow images and starts on today's month. Cells are built
        // later, once onSizeChanged runs.
        headerBg = BitmapImage.fromResource("calender_header_bg.jpg");
        cellBg = BitmapImage.fromResource("calender_cell_bg.jpg");
        cellClickBg = BitmapImage.fromResource("calender_cell_click.jpg");
        arrowLeft = BitmapImage.fromResource("calender_arrow_left.png");
        arrowRight = BitmapImage.fromResource("calender_arrow_right.png");
        arrowLeftLight = BitmapImage
                .fromResource("calender_arrow_light_l.png");
        arrowRightLight = BitmapImage
                .fromResource("calender_arrow_light_r.png");

        // 初始化日期
        year = new Year();
        // 获取月
        month = year.getMonth(year.currentMonth);
    }

    /**
     * 绘制所有单元格.
     *
     * @param g 画布.
     */
    private void drawCells(final Graphics g) {
        // Draws the grid at the origin of g, rows × cellHeight high. Each row gets a light top
        // line and a dark bottom line, and each column a dark left and light right line except at
        // the outer edges, then each day number is centred in its cell. Any exception is printed
        // and drawing stops.
        try {
            int rows = month.weekRows;
            float top = 0;
            // 绘制底色
            g.setColor(colorGrid);
            g.fillRect(0, 0, width, rows * cellHeight);
            // 绘制底线
            for (int i = 0; i < rows; i++) {
                g.setColor(colorLight);
                g.drawLine(0, top, width, top);
                // 偏移
                top += cellHeight;
                g.setColor(colorDark);
                g.drawLine(0, top - 1, width, top - 1);
            }

            // 绘制垂直线
            float lineHeight = rows * cellHeight;
            float left = 0;
            for (int i = 0; i < 7; i++) {
                if (i != 0) {
                    g.setColor(colorDark);
                    g.drawLine(left, 0, left, lineHeight);
                }
                // 偏移
                left += cellWidth;
                if (i != 6) {
                    g.setColor(colorLight);
                    g.drawLine(left - 1, 0, left - 1, lineHeight);
                }
            }
            if (cells != null) {
                // 绘制日期
                g.setFont(dayPaint);
                for (int i = 0; i < cells.length; i++) {
                    DayCell cell = cells[i];
                    // Index i maps row-major: with i = 16, the row is 16 / 7 = 2 and the column 16
                    // % 7 = 2.
                    int y = i / 7;
                    int x = i % 7;
                    // 绘制背景
                    if (selectedIndex == i) {
                        g.drawImage(cellClickBg, x * cellWidth, y * cellHeight,
                                cellWidth, cellHeight);
                    }
                    // 绘制当前日期
                    if (cell.month.isCurrent
                            && cell.month.today == cell.day) {
                        // Today's cell, judged by the cell's own month, gets an extra fill over
                        // its background.
                        g.setColor(0x000000FF);
                        g.fillCell(x * cellWidth, y * cellHeight, cellWidth,
                                cellHeight);
                    }
                    // Only in-month selectable days use the normal text colour, white when
                    // selected; spill-over and ruled-out days are greyed.
                    if (cell.inMonth && cell.selectable) {
                        if (selectedIndex == i) {
                            g.setColor(0xFFFFFFFF);
                        } else {
                            g.setColor(colorText);
                        }
                    } else {
                        g.setColor(colorDisabled);
                    }
                    g.drawString(cell.day + "", (x + 0.5f) * cellWidth,
                            (y + 0.5f) * cellHeight, 3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void recycleBitmap(BitmapImage bitmap) {
        if (bitmap != null) {
            bitmap.getBitmap().recycle();
        }
    }

    /**
     * 使该月平移.
     *
     * @param forward 是否往前移.
     */
    private void slideMonth(boolean forward) {
        // Needs a snapshot from prepareMonthCache; without one the month switches with no slide.
        if (animation != null || monthCache == null) {
            return;
        }
        this.forward = forward;
        // The Y values are the old grid's height going forward and minus the new grid's height
        // going backward, matching where onDraw places the old image relative to the new grid.
        if (forward) {
            animation = new TranslateAnimation2(0, 0, monthCache.getHeight(), 0);
        } else {
            animation = new TranslateAnimation2(0, 0, -month.weekRows
                    * cellHeight, 0);
        }
        animation.setDuration(300);
        postInvalidate();
    }

    /**
     * 构建出日期格子.
     */
    final void buildCells() {
        // After recycle2 has cleared year and month this returns without building.
        if (year == null || month == null) {
            return;
        }
        int len = month.weekRows * 7;
        DayCell[] array = new DayCell[len];
        // 构建前一个月的日期
        if (month.firstWeekday != Calendar.SUNDAY) {
            // Calendar.SUNDAY is 1, so firstWeekday - 1 leading cells come from the previous
            // month, filled from the right. For example, with firstWeekday 4 and a 31-day previous
            // month, indexes 0, 1 and 2 get 29, 30 and 31.
            Month preMonth = month.getPrevious();
            // 创建每天
            for (int day = month.firstWeekday - 1; day > 0; day--) {
                array[day - 1] = new DayCell(preMonth.daysInMonth
                        - (month.firstWeekday - 1 - day), false, preMonth, rules);
            }
        }

        // This month's day 1 sits at column firstWeekday - 1.
        int startIndex = month.firstWeekday - 1;
        for (int i = 0; i < month.daysInMonth; i++) {
            array[startIndex + i] = new DayCell(i + 1, true, month, rules);
        }
        // 构建下一个月的日期
        startIndex += month.daysInMonth;
        Month nextMonth = month.getNext();
        // If the next month starts on Sunday, this month ends on Saturday and needs no trailing
        // cells. Otherwise the columns from the next month's start weekday through Saturday get
        // days 1 onward; a Tuesday start (3) fills five cells with 1 to 5.
        if (nextMonth.firstWeekday != Calendar.SUNDAY) {
            // 创建每天
            int start = nextMonth.firstWeekday;
            int end = 7;
            for (int i = start; i <= end; i++) {
                array[startIndex + i - start] = new DayCell(i
                        - nextMonth.firstWeekday + 1, false, nextMonth, rules);
            }
        }
        // 更新成员
        cells = array;
        postInvalidate();
    }

    final void prepareMonthCache() {
        // Reuses the snapshot bitmap only while its height still equals weekRows × cellHeight,
        // since 5-row and 6-row months differ; then draws the current cells into it.
        if (monthCache != null) {
            if ((int) (month.weekRows * cellHeight) != monthCache.getHeight()) {
                monthCache.getBitmap().recycle();
                monthCache = null;
            }
        }
        if (monthCache == null) {
            monthCache = BitmapImage.createEmpty(width,
                    (int) (month.weekRows * cellHeight));
        }
        // 绘制格子
        drawCells(monthCache.getPixelAccessor());
    }

    private void nextMonth() {
        if (animation != null) {
            return;
        }
        // Order matters: snapshot the old grid, move month and year, rebuild the cells, then
        // slide.
        prepareMonthCache();
        month = month.getNext();
        year = month.year;
        // 更新日期
        buildCells();
        slideMonth(true);
    }

    private void previousMonth() {
        if (animation != null) {
            return;
        }
        // Same order as nextMonth, sliding backward.
        prepareMonthCache();
        month = month.getPrevious();
        year = month.year;
        // 更新日期
        buildCells();
        slideMonth(false);
    }

    private int updateAnimation() {
        // Initialises the animation lazily with zero sizes and reuses one Transformation2 for
        // every frame.
        if (!animation.isInitialized()) {
            animation.initialize(0, 0, 0, 0);
        }
        // 动画运行时重新绘制
        if (tempTransform == null) {
            tempTransform = new Transformation2();
        }
        // The current Y translation becomes the pixel offset. Once the animation reports no more
        // frames it is ended and cleared, which allows month changes again.
        boolean more = animation.getTransformation(tempTransform);
        int offset = 0;
        if ((tempTransform.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION) {
            offset = (int) tempTransform.getPositionY();
        }
        if (!more) {
            animation.end();
            animation = null;
        }
        // Requests another frame. Because invalidate sets dirty, the next onDraw renders again,
        // and the frame after the end draws the plain grid.
        invalidate();
        return offset;
    }

    public final void recycle2() {
        // Recycles the loaded bitmaps and the render buffer and drops the model, font and listener
        // references. CalendarPopup calls this right after removing the view from its parent.
        recycleBitmap(headerBg);
        recycleBitmap(cellBg);
        recycleBitmap(cellClickBg);
        recycleBitmap(arrowLeft);
        recycleBitmap(arrowRight);
        recycleBitmap(buffer);

        year = null;
        month = null;
        cells = null;
        titlePaint = null;
        weekdayPaint = null;
        dayPaint = null;
        dateSetListener = null;
        tempTransform = null;
        animation = null;
        longPressTask = null;
        listener = null;
    }

    public final void performAction(byte action) {
        pressedArrow = action;
        // 0 clears the highlight, 1 pages back, 2 pages forward and 3 opens the platform date
        // picker on the shown year and month. The code is kept in pressedArrow for the arrow
        // highlight, and a redraw is posted.
        switch (action) {
            case 0:
                break;
            case 1:
                previousMonth();
                break;
            case 2:
                nextMonth();
                break;
            case 3:
                GameActivity.showDatePicker(dateSetListener, year.yearValue, month.monthIndex);
                break;
            default:
                break;
        }
        postInvalidate();
    }

    public final void setOnDateSelectListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public final void setRulesJson(String raw) {
        // Rules take effect on the next buildCells; cells already built keep their selectable
        // flags.
        rules = new DateRules(raw);
    }

    @Override
    public final void invalidate() {
        // Every repaint request also marks the buffer dirty, so onDraw re-renders instead of only
        // copying the old buffer.
        super.invalidate();
        dirty = true;
    }

    @SuppressWarnings("static-access")
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // canvas exists only after onSizeChanged has seen a positive size taller than wide; until
        // then nothing is drawn.
        if (this.canvas == null) {
            return;
        }
        Graphics g = this.canvas;
        if (dirty) {
            dirty = false;
            // 清空背景
            g.clip(0, 0, width, height);
            g.clear(bgColor);
            // 平移画布
            g.translate(offsetX, offsetY);

            try {
                // 绘制月标题
                g.drawImage(headerBg, 0, 0, width, cellHeight);
                // Arrows and title sit at 3/8 of the header row, with the arrows a tenth of the
                // width in from each side; weekday labels follow at 3/4.
                float y = cellHeight * 3 / 8;
                if (pressedArrow == 1) {
                    g.drawImage(arrowLeftLight, width / 10, y, 3);
                } else {
                    g.drawImage(arrowLeft, width / 10, y, 3);
                }
                if (pressedArrow == 2) {
                    g.drawImage(arrowRightLight, width * 9 / 10, y, 3);
                } else {
                    g.drawImage(arrowRight, width * 9 / 10, y, 3);
                }
                g.setColor(colorTitle);
                g.setFont(titlePaint);
                g.drawString(year.yearValue + "年" + (month.monthIndex + 1) + "月",
                        width / 2, y, 3);

                // 星期
                y = cellHeight * 3 / 4;
                float x = cellWidth / 2;
                g.setFont(weekdayPaint);
                for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                    String dayName = null;
                    switch (i) {
                        case Calendar.SUNDAY:
                            dayName = "日";
                            break;
                        case Calendar.MONDAY:
                            dayName = "一";
                            break;
                        case Calendar.TUESDAY:
                            dayName = "二";
                            break;
                        case Calendar.WEDNESDAY:
                            dayName = "三";
                            break;
                        case Calendar.THURSDAY:
                            dayName = "四";
                            break;
                        case Calendar.FRIDAY:
                            dayName = "五";
                            break;
                        case Calendar.SATURDAY:
                            dayName = "六";
                            break;
                    }
                    g.drawString("周" + dayName, x, y, 17);
                    x += cellWidth;
                }

                // 绘制单元格
                g.translate(0, cellHeight);
                // Limits drawing to the grid area, one pixel taller than the rows, so the sliding
                // month images stay out of the header.
                g.clip(0, 0, width, (int) (cellHeight * month.weekRows) + 1);

                // 绘制日期
                if (animation != null) {
                    int offset = updateAnimation();
                    if (forward) {
                        // Forward: the old grid image is drawn directly above the new grid, both
                        // shifted by offset.
                        g.drawImage(monthCache, 0, offset - monthCache
                                .getHeight(), 20);
                        g.translate(0, offset);
                        drawCells(g);
                        g.translate(0, -offset);
                    } else {
                        // Backward: the old grid image is drawn directly below the new grid.
                        g.drawImage(monthCache, 0, offset + cellHeight
                                * month.weekRows, 20);
                        g.translate(0, offset);
                        drawCells(g);
                        g.translate(0, -offset);
                    }
                } else {
                    drawCells(g);
                }
                g.translate(0, -cellHeight);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Undoes the layout offset even after an exception, so translations don't pile up
                // across frames.
                g.translate(-offsetX, -offsetY);
            }
        }
        // The buffer is copied on each draw, whether or not it was re-rendered.
        canvas.drawBitmap(buffer.getBitmap(), 0, 0, null);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on press so the popup closes on release, in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CalendarPopup.dismiss();
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // Only a positive, taller-than-wide size sets up cells, fonts and the buffer; otherwise
        // the previous values stay.
        if (width > 0 && height > 0 && width < height) {
            // 格子大小
            cellWidth = width / 7.0f;
            cellHeight = cellWidth;
            // 开始
            offsetX = 0;
            offsetY = (height - cellHeight * (month.weekRows + 1)) / 2;

            // 创建画笔
            titlePaint = TextMetrics.create(32, 1, Math.min(
                    cellWidth, cellHeight) * 13 / 25);
            dayPaint = TextMetrics.create(0, 1, Math.min(
                    cellWidth, cellHeight) * 12 / 25);
            weekdayPaint = TextMetrics.create(0, 0, Math.min(
                    cellWidth, cellHeight) / 5);

            // 创建渲染缓存
            if (buffer != null) {
                buffer.getBitmap().recycle();
            }
            buffer = BitmapImage.createEmpty(width, height);
            canvas = buffer.getPixelAccessor();
        }

        // Runs on every size change, so the cells pick up rules set earlier.
        buildCells();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // 触摸的日期格子
        int index = -1;
        // Rows start one header row below offsetY. With offsetY 300 and 100-pixel cells, a touch
        // at (250, 620) gives relY 220, row 2 and index 2 × 7 + 2 = 16. Touches in the header or
        // above leave index at -1.
        float relY = y - offsetY - cellHeight;
        if (relY > 0) {
            index = (int) (relY / cellHeight);
            index = (int) (index * 7 + x / cellWidth);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A day counts only when the finger lifts on the same cell it went down on.
                if (touching && index >= 0 && selectedIndex == index) {
                    // 选择日期
                    if (selectedIndex >= 0) {
                        DayCell cell = cells[selectedIndex];
                        if (cell.inMonth) {
                            if (!cell.selectable) {
                                ((GameActivity) GameActivity.activityContext)
                                        .showTipAlways("当前日期不可选!");
                            } else {
                                if (listener != null) {
                                    listener.onDateSelected(year.yearValue,
                                            month.monthIndex + 1, cell.day);
                                }
                                CalendarPopup.dismiss();
                            }
                        } else {
                            // A greyed spill-over cell in the first row belongs to the previous
                            // month and any later one to the next month, so tapping it pages that
                            // way.
                            if (selectedIndex < 7) {
                                previousMonth();
                            } else {
                                nextMonth();
                            }
                        }
                    }
                } else {
                    // Released before the tap timeout: the pending LongPressTask is cancelled and
                    // its action runs now.
                    if (pressState == 0) {
                        final Handler handler = getHandler();
                        if (handler != null) {
                            handler.removeCallbacks(longPressTask);
                        }
                        // 触摸完成,则表示发生动作
                        performAction(longPressTask.action);
                        pressState = 1;
                    }
                    // Both paths leave pressState at 1, and PressResetTask clears the highlight
                    // after the pressed-state duration.
                    if (pressState == 1) {
                        postDelayed(new PressResetTask(this),
                                ViewConfiguration.getPressedStateDuration());
                    }
                }
                touching = false;
                break;
            case MotionEvent.ACTION_DOWN:
                if (index >= 0) {
                    // Indexes past the last cell are ignored.
                    if (index < (cells == null ? 0 : cells.length)) {
                        touching = true;
                        selectedIndex = index;
                        invalidate();
                    }
                } else {
                    if (longPressTask == null) {
                        longPressTask = new LongPressTask(this);
                    }
                    // 按下按钮
                    if (relY >= -cellHeight && relY <= -cellHeight / 4) {
                        byte action;
                        if (x <= width / 5) {
                            action = 1;
                        } else if (x >= width * 4 / 5) {
                            action = 2;
                        } else {
                            action = 3;
                        }
                        pressState = 0;
                        longPressTask.action = action;
                        // The action fires from LongPressTask if the finger is still down after
                        // the tap timeout, or at release, whichever comes first.
                        postDelayed(longPressTask, ViewConfiguration.getTapTimeout());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL: {
                final Handler handler = getHandler();
                if (handler != null && longPressTask != null) {
                    handler.removeCallbacks(longPressTask);
                }
                // Cancel drops any pending press and clears the arrow highlight.
                performAction((byte) 0);
                pressState = -1;
                touching = false;
            }
            break;
        }
        return true;
    }

    @Override
    public final void postInvalidate() {
        super.postInvalidate();
        dirty = true;
    }
}
