/*
 * Parses a JSON rule object into optional bounds and day lists that DayCell uses to decide which
 * days are selectable. "from" and "to" become the start and end dates, and "in" and "except"
 * become date arrays. Missing keys leave their field null. A parse error is printed and stops
 * parsing, keeping whatever fields were already set.
 */
package com.evnenex.mtk.control.calendar;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evnenex.config.PalmUtils;

final class DateRules {
    public Date startDate;
    public Date endDate;
    public Date[] includeDates;
    public Date[] excludeDates;

    DateRules(String json) {
        parseRules(json);
    }

    /**
     * An absent or unreadable key gives null instead of an exception.
     */
    private static String getStringOrNull(String name, JSONObject json) {
        String value;
        try {
            value = json.getString(name);
        } catch (JSONException e) {
            value = null;
        }
        return value;
    }

    /**
     * 解析日期规则.
     *
     * @param json 日期的json字符串.
     */
    private void parseRules(String json) {
        // 规则:
        // 1,独立规则. <p>
        // {"in":["2012-01-01","2012-01-02"]} 表示以上期内,即除以上日期以外所有日期都不可选. <p>
        // 2,起始值(结束值)规则. <p>
        // {"from":"2012-01-01"} 表示以上期开始以后的日期(包括当天)都可选 <p>
        // 3,起始且以上排除 <p>
        // {"from":"2012-01-10","except":["2012-01-02","2012-01-03"]}
        try {
            JSONObject obj = new JSONObject(json);
            startDate = parseDate(getStringOrNull("from", obj));
            endDate = parseDate(getStringOrNull("to", obj));
            JSONArray include = getArrayOrNull("in", obj);
            JSONArray exclude = getArrayOrNull("except", obj);
            if (include != null) {
                includeDates = new Date[include.length()];
                for (int i = 0; i < include.length(); i++) {
                    includeDates[i] = parseDate(include.getString(i));
                }
            }
            if (exclude != null) {
                excludeDates = new Date[exclude.length()];
                for (int i = 0; i < exclude.length(); i++) {
                    excludeDates[i] = parseDate(exclude.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects year-month-day text split on '-'. The middle field is 1-based, so 1 is subtracted to
     * get the Date month index. DayCell builds its dates with the same constructor from the full
     * year value, so compareTo matches equal days.
     */
    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        String[] date = PalmUtils
                .splitByChar(value, '-');
        return new Date(PalmUtils.parseIntValue(date[0]),
                PalmUtils.parseIntValue(date[1]) - 1,
                PalmUtils.parseIntValue(date[2]));
    }

    /**
     * Same null-for-missing pattern as getStringOrNull, for arrays.
     */
    private static JSONArray getArrayOrNull(String name, JSONObject json) {
        JSONArray value;
        try {
            value = json.getJSONArray(name);
        } catch (JSONException e) {
            value = null;
        }
        return value;
    }
}
