package com.evnenex.mtk.control.calendar;

/**
 * 日期选择侦听器.
 */
public interface DateSelectListener {

    /**
     * 当选择某日期时调用.
     *
     * @param year 当前显示的年.
     * @param fullMonth 1-12表示一月到十二月.
     * @param day 选择的当前月的某一天.
     */
    void onDateSelected(int year, int fullMonth, int day);
}
