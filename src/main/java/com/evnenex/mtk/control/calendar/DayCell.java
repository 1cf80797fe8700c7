/*
 * Holds one grid entry: its day number, whether it belongs to the shown month, the Month it comes
 * from and whether the rules allow it. Rules are checked once, in the constructor, against the
 * cell's own month, so spill-over days are judged by their real dates.
 */
package com.evnenex.mtk.control.calendar;

import java.util.Date;

/**
 * 日历的每一天.
 */
final class DayCell {
    /** 当前月第几天. */
    int day;
    /** 是否在月份内. */
    boolean inMonth = true;
    /** 是否在规则内挑选的日期. */
    boolean selectable = true;
    Month month;

    DayCell(int day, boolean inMonth, Month month, DateRules rules) {
        this.day = day;
        this.inMonth = inMonth;
        this.month = month;
        // 解读规则
        if (rules != null) {
            Date date = new Date(month.yearValue, month.monthIndex, day);
            // An "in" list makes only its listed days selectable.
            if (rules.includeDates != null) {
                selectable = false;
                for (int i = 0; i < rules.includeDates.length; i++) {
                    if (rules.includeDates[i].compareTo(date) == 0) {
                        selectable = true;
                        break;
                    }
                }
            }
            // An "except" match clears the flag even for a day the "in" list allowed.
            if (rules.excludeDates != null) {
                for (int i = 0; i < rules.excludeDates.length; i++) {
                    if (rules.excludeDates[i].compareTo(date) == 0) {
                        selectable = false;
                        break;
                    }
                }
            }
            // 开始日期
            if (rules.startDate != null && rules.startDate.compareTo(date) > 0) {
                // Bounds are inclusive: with a start on day 10, day 9 compares greater and is
                // ruled out, while day 10 compares equal and stays.
                selectable = false;
            }
            // 结束日期
            if (rules.endDate != null && rules.endDate.compareTo(date) < 0) {
                selectable = false;
            }
        }
    }
}
