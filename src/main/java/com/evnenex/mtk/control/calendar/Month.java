/*
 * Describes one calendar month for drawing: its length, the weekday of day 1, the number of week
 * rows and, for the current month, today's date. Months link lazily to their neighbours through
 * getPrevious and getNext, cached in both directions. Crossing a year boundary creates a new Year.
 */
package com.evnenex.mtk.control.calendar;

import java.util.Calendar;

final class Month {
    /** 该月天数. */
    int daysInMonth;
    /**
     * 该月第一天的星期数.
     * @see java.util.Calendar#SUNDAY
     */
    int firstWeekday;
    /** 月. */
    int monthIndex;
    /** 年. */
    int yearValue;
    /** 年引用. */
    Year year;
    /** 该月占用的星期行数,以此来辅助绘制. */
    int weekRows;
    int today;
    boolean isCurrent;

    // 缓存中前移,后移的月
    private Month previous;
    private Month next;

    Month(Year year, int yearValue, int month) {
        this.year = year;
        this.yearValue = yearValue;
        this.monthIndex = month;
        // 确定当前月位置
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        // Today's day is set only for the month that matches the device clock.
        if (y == this.yearValue && m == this.monthIndex) {
            isCurrent = true;
            today = c.get(Calendar.DATE);
        }

        // Only the weekday of day 1 is read from this Calendar; SUNDAY is 1 and SATURDAY is 7.
        c.set(yearValue, month, 1);
        firstWeekday = c.get(Calendar.DAY_OF_WEEK);
        if (month == Calendar.JANUARY
                || month == Calendar.MARCH
                || month == Calendar.MAY
                || month == Calendar.JULY
                || month == Calendar.AUGUST
                || month == Calendar.OCTOBER
                || month == Calendar.DECEMBER) {
            this.daysInMonth = 31;
            // 现在确定该月应该由几个行组成
            weekRows = 5;
            // A 31-day month overflows five rows when five or six days precede day 1: a Friday
            // start gives 5 + 31 = 36 cells, so 6 rows.
            if (firstWeekday == 7 || firstWeekday == 6) {
                weekRows = 6;
            }
        } else if (month == Calendar.FEBRUARY) {
            if (!Year.isLeapYear(this.yearValue)) {
                this.daysInMonth = 28;
                weekRows = 5;
                // A 28-day February starting on Sunday fills exactly 4 rows.
                if (firstWeekday == 1) {
                    weekRows = 4;
                }
            } else {
                // 29 days plus at most 6 leading cells is 35, so 5 rows.
                this.daysInMonth = 29;
                weekRows = 5;
            }
        } else {
            this.daysInMonth = 30;
            // 现在确定该月应该由几个行组成
            weekRows = 5;
            // A 30-day month needs a sixth row only from a Saturday start: 6 + 30 = 36.
            if (firstWeekday == 7) {
                weekRows = 6;
            }
        }
    }

    final Month getPrevious() {
        if (previous == null) {
            if (monthIndex == Calendar.JANUARY) {
                previous = new Year(yearValue - 1)
                        .getMonth(Calendar.DECEMBER);
            } else {
                previous = year.getMonth(monthIndex - 1);
            }
        }
        // Re-linking on each call makes stepping back and forth return the same Month objects.
        previous.next = this;
        return previous;
    }

    final Month getNext() {
        if (next == null) {
            if (monthIndex == Calendar.DECEMBER) {
                next = new Year(yearValue + 1).getMonth(Calendar.JANUARY);
            } else {
                next = year.getMonth(monthIndex + 1);
            }
        }
        next.previous = this;
        return next;
    }
}
