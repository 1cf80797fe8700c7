/*
 * Holds the months of one year, built lazily through getMonth or all at once. The no-argument
 * constructor describes the current year and builds only the current month. The int constructor
 * builds all twelve months and records the current month when the year is the current one.
 */
package com.evnenex.mtk.control.calendar;

import java.util.Calendar;

final class Year {
    /** 各月信息. */
    Month[] months;
    /** 是否闰年. */
    boolean leap;
    /** 当前月. */
    int currentMonth;
    /** 是否当前年. */
    boolean isCurrentYear;
    /** 年. */
    int yearValue;

    Year() {
        months = new Month[13];
        Calendar c = Calendar.getInstance();
        // 当前年
        isCurrentYear = true;
        yearValue = c.get(Calendar.YEAR);
        leap = isLeapYear(yearValue);
        currentMonth = c.get(Calendar.MONTH);
        months[currentMonth] = new Month(this, yearValue, currentMonth);
    }

    Year(int value) {
        months = new Month[13];
        yearValue = value;
        leap = isLeapYear(yearValue);
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        if (y == yearValue) {
            isCurrentYear = true;
        }
        int currentMonth = c.get(Calendar.MONTH);
        for (int i = 0; i < 12; i++) {
            months[i] = new Month(this, yearValue, i);
            // 设置当前
            if (isCurrentYear && currentMonth == i) {
                // For other years currentMonth stays 0.
                this.currentMonth = i;
            }
        }
    }

    static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is divisible by 100 but not by 400, so it is not leap, while 2000
        // is.
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    public final Month getMonth(int index) {
        if (index < 0 || index > 12) {
            return null;
        }
        // Months are created on first request and cached, so repeat calls return the same object.
        if (months[index] == null) {
            months[index] = new Month(this, yearValue, index);
        }
        return months[index];
    }
}
