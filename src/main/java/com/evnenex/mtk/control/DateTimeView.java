/*
 * Shows the current or a fixed-start date and time as text built from a pattern such as YYYY-MM-DD
 * hh:mm:ss. setAttribute stores values and sets dirtyFlags bits; the first updateLayout pass uses
 * them to build the Calendar, split the pattern into formatFields and set the time base, then
 * sizes the view and posts the first DateTimeHandler message. Each handler tick moves now and
 * calendar forward and calls updateText, which rebuilds the text and requests a repaint when it
 * changes. paintForeground draws the text with a font, or with CharImageRenderer from a glyph
 * sheet.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;

import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DateTimeView — a text view that automatically displays the current date
 * and time. Supports custom formatting, refresh interval, and bitmap or
 * font-based text rendering.
 */
public final class DateTimeView extends UiComponent {
    /**
     * Shared with DateTimeHandler, which sets it on each tick before copying it into calendar; it
     * is created on the first layout pass.
     */
    Date now;
    /**
     * Resolved from fontFace and fontSize on the first layout pass and also used to estimate the
     * default size.
     */
    public TextMetrics font;
    public int fontSize;
    public int fontFace;
    /** When true renders text directly; when false uses character bitmap glyphs */
    public boolean useBitmapFont;
    /** Date/time format pattern, e.g. "YYYY-MM-DD hh:mm:ss" */
    private String format;
    /** Time zone ID string (e.g. GMT+08:00) */
    private String timeZoneId;
    /** Width advanced for a space when rendering bitmap glyphs */
    public int glyphSpacing;
    /** Milliseconds between time refresh (default 300) */
    public int refreshInterval;
    /** Start time in epoch milliseconds, negative for the current time */
    long fixedTime;
    /** The sprite sheet image containing character glyphs */
    private BitmapImage glyphImage;
    /** Array of characters that the glyph image contains */
    private char[] glyphChars;
    /** The pixel width of each glyph in the sprite sheet */
    private int[] glyphWidths;
    /** Locale string (e.g. zh_CN, en_US) */
    private String locale;
    /** System time at which the fixed time was applied */
    long baseTime;
    /**
     * Built by getText in timeZoneId's zone and read by updateText for each field.
     */
    Calendar calendar;
    /** The formatted date/time text */
    private String text;
    /**
     * Reused for every field substitution in updateText; created with calendar on the first layout
     * pass.
     */
    private StringBuffer textBuffer;
    /**
     * Builds the zh_CN weekday names; locateField creates it only when a field is found while
     * locale is zh_CN.
     */
    private StringBuffer dayNameBuffer;
    /** Handler that triggers the periodic refresh */
    private Handler refreshHandler;
    /**
     * Bit flags for dirty state:
     * bit 0 = fixedTime changed
     * bit 1 = format pattern changed
     * bit 2 = timeZoneId changed
     */
    private int dirtyFlags;
    /** Array of field patterns found in the format string, indexed by field type */
    private String[] formatFields;
    /** Renderer for drawing bitmap glyph text */
    private CharImageRenderer glyphRenderer;
    /** Text color, negative to hide the text */
    private int shadowColor;
    /** The outline is drawn when this is non-negative */
    private int outlineColor;

    public DateTimeView(String name) {
        super(name);
        font = null;
        fontSize = GameConfig.tickCount;
        fontFace = GameConfig.loadProgress;
        useBitmapFont = true;
        format = null;
        timeZoneId = "GMT+08:00";
        locale = "zh_CN";
        refreshInterval = 300;
        glyphSpacing = 8;
        fixedTime = -1L;
        glyphRenderer = null;
        glyphChars = null;
        glyphWidths = null;
        glyphImage = null;
        shadowColor = 0;
        // 0xFFFFFFFF is -1 as an int, so the outline stays off until attribute 1214 sets a
        // non-negative color.
        outlineColor = 0xFFFFFFFF;
        autoLayout = false;
        // The handler runs on the main looper, so each tick's updateText and repaint request run
        // on that thread.
        refreshHandler = new DateTimeHandler(this, Looper.getMainLooper());
        dirtyFlags = 0;
        // Eight slots in updateText's order: year, month, day, hour, minute, second, weekday,
        // AM/PM.
        formatFields = new String[8];
    }

    /** Release event and handler references */
    @Override
    public final void destroy() {
        super.destroy();
        // Removing message 0 ends the refresh loop, since only each DateTimeHandler tick posts the
        // next one.
        refreshHandler.removeMessages(0);
        refreshHandler = null;
    }

    /** Set attributes for time-zone, format, glyph resources, etc. */
    public final void setAttribute(int attrId, Object value) {
        // Only the format, time zone and fixed time attributes set dirtyFlags bits; updateLayout
        // acts on them only in its first pass and clears them after every call.
        switch (attrId) {
            case 1201: // font size
                int t = PalmUtils.toIntOr(value, 0);
                // A non-negative value is a level mapped through getLevelValue; a negative one is
                // taken as an absolute size, e.g. -20 gives 20.
                if (t >= 0) fontSize = PalmUtils.getLevelValue(t);
                else fontSize = -t;
                logger.debug("fontsize set to :" + fontSize);
                break;
            case 1202: // font face
                fontFace = PalmUtils.toIntOr(value, 0);
                break;
            case 1210:
                shadowColor = PalmUtils.toIntOr(value, shadowColor);
                break;
            case 1214:
                outlineColor = PalmUtils.toIntOr(value, shadowColor);
                break;
            case 2801:
                useBitmapFont = PalmUtils.toBooleanOr(value, useBitmapFont);
                break;
            case 2802: // format
                String oldFormat = format;
                format = PalmUtils.toStringOr(value, format);
                // The check compares references, so handing back the same String object leaves the
                // format bit clear.
                if (oldFormat != format) {
                    dirtyFlags |= 0x2; // bit1:format changed
                }
                break;
            case 2803: // time zone
                String timeZoneId2 = timeZoneId;
                int tzFlag = 0;
                timeZoneId = PalmUtils.toStringOr(value, timeZoneId);
                // The text null in any letter case clears the zone, and getText then uses the
                // device's default zone.
                if (timeZoneId != null && timeZoneId.toLowerCase().equals("null")) timeZoneId = null;
                // timeZoneId2 is null after an earlier "null", so a null previous zone is compared
                // without calling equals on it.
                if (timeZoneId2 == null ? timeZoneId != null : !timeZoneId2.equals(timeZoneId)) tzFlag = 4; // bit2:timezone changed
                dirtyFlags |= tzFlag;
                break;
            case 2804:
                glyphSpacing = PalmUtils.toIntOr(value, glyphSpacing);
                break;
            case 2805:
                refreshInterval = PalmUtils.toIntOr(value, refreshInterval);
                break;
            case 2806: // fixed time
                long oldFixedTime = fixedTime;
                fixedTime = PalmUtils.toLongOr(value, fixedTime);
                if (oldFixedTime != fixedTime) {
                    dirtyFlags |= 0x1; // bit0:fixedTime changed
                }
                break;
            case 2807:
                glyphImage = PalmUtils.toGraphicImage(value);
                break;
            case 2808:
                int[] intArr = PalmUtils.toIntArray(value);
                if (intArr != null) {
                    // Each int is taken as a character code, e.g. 48 becomes '0'; when the
                    // conversion yields null the old characters stay.
                    glyphChars = new char[intArr.length];
                    for (int l = 0; l < intArr.length; l++) {
                        glyphChars[l] = (char) intArr[l];
                    }
                }
                break;
            case 2809:
                // Widths are matched to glyphChars by index and turned into sheet offsets in
                // updateLayout.
                glyphWidths = PalmUtils.toIntArray(value);
                break;
            case 2810:
                locale = PalmUtils.toStringOr(value, locale);
                break;
            default:
                break;
        }
    }

    /** Initialize layout, calendar, glyph renderer, and start refresh */
    @Override
    public final void updateLayout(boolean performLayout) {
        // laidOut is read before the super call, so the block below runs only on the first layout
        // pass; later calls only rebuild the glyph renderer, resize and post another refresh
        // message.
        boolean d = laidOut;
        super.updateLayout(performLayout);
        if (!d) {
            if (format == null) {
                // The default pattern also sets the format bit, so its fields get located below.
                format = "YYYY-MM-DD hh:mm:ss";
                dirtyFlags |= 0x2;
            }
            // On the first pass calendar, now and textBuffer are created; with an existing
            // calendar it is rebuilt only when the time zone bit is set.
            if (calendar == null) {
                getText();
                now = new Date();
                textBuffer = new StringBuffer();
            } else if ((dirtyFlags & 0x4) != 0) {
                getText();
            }
            if ((dirtyFlags & 0x2) != 0) {
                // The letters are case-sensitive: M is month and m is minute. For YYYY-MM-DD
                // hh:mm:ss the slots become YYYY, MM, DD, hh, mm and ss, with the weekday slot
                // null.
                locateField('Y', 0); // YYYY
                locateField('M', 1); //月
                locateField('D', 2); //日
                locateField('h', 3); // hh
                locateField('m', 4); //分
                locateField('s', 5); //秒
                locateField('W', 6); //星期
                // AM/PM is on only when the pattern contains AP, and it also switches the hour
                // field to 12-hour values.
                if (format.indexOf("AP") < 0) {
                    formatFields[7] = null;
                }
                else {
                    formatFields[7] = "AP";//A.M.、P.M.
                }
            }
            // A negative fixedTime means the live clock, and baseTime -1 marks no offset;
            // otherwise, when fixedTime changed, the clock starts from it and baseTime records the
            // current time so the handler can add the time elapsed since.
            if (fixedTime < 0L) {
                baseTime = -1L;
            } else if ((dirtyFlags & 0x1) != 0) {
                now.setTime(fixedTime);
                calendar.setTime(now);
                baseTime = System.currentTimeMillis();
            }
            // The text is built right away, not on the first handler tick, and the font is
            // resolved before the width below is measured with it.
            updateText();
            font = PalmUtils.getFont(fontFace, fontSize);
        }
        // useBitmapFont false selects the glyph sheet; the renderer is rebuilt on every layout
        // call from the current glyph fields.
        if (!useBitmapFont) {
            glyphRenderer = new CharImageRenderer(glyphSpacing);
            glyphRenderer.glyphImage = glyphImage;
            glyphRenderer.glyphChars = glyphChars;
            if (glyphWidths != null) {
                int[] dimensions = {glyphWidths.length, 2,};
                glyphRenderer.glyphOffsets = (int[][]) Array.newInstance(int.class, dimensions);
                // Offsets are running sums of the widths, e.g. widths {6,8,7} give {0,6}, {6,8}
                // and {14,7}; without widths glyphOffsets stays null and drawText draws nothing.
                int offset = 0;
                for (int index = 0; index < glyphWidths.length; index++) {
                    glyphRenderer.glyphOffsets[index][0] = offset;
                    glyphRenderer.glyphOffsets[index][1] = glyphWidths[index];
                    offset += glyphWidths[index];
                }
            }
        }
        boolean e = false;
        // A non-positive width is derived: in font mode from the upper-case pattern plus the
        // paddings, so it does not follow the changing digits, and in glyph mode from the paddings
        // alone.
        if (width <= 0) {
            if (useBitmapFont) {
                width = paddingLeft + paddingRight + font.stringWidth(format.toUpperCase());
            }
            else {
                width = paddingLeft + paddingRight;
            }
            e = true;
        }
        if (height <= 0) {
            // A non-positive height becomes the font's line height or the glyph sheet's height
            // plus the vertical paddings; with no sheet it is the paddings alone.
            height = paddingTop + paddingBottom + (useBitmapFont ? font.getLineHeight() : (glyphImage == null ? 0 : glyphImage.getHeight()));
            e = true;
        }
        if (e) {
            // A second super pass with performLayout true applies the derived size.
            super.updateLayout(true);
        }
        // dirtyFlags is cleared at the end of every call, and each call posts a refresh message
        // after refreshInterval milliseconds.
        dirtyFlags = 0;
        refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(0), refreshInterval);
    }

    /** Render the date/time text at the calculated position */
    @Override
    public final void paintForeground(Graphics graphics) {
        // Nothing is drawn until visibleBounds is set, and drawing is clipped to its four values.
        if (visibleBounds != null) {
            graphics.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);
            if (useBitmapFont) {
                graphics.setFont(font);
                if (shadowColor >= 0) {
                    // The outline is drawn only along with the main text, so both shadowColor and
                    // outlineColor must be non-negative.
                    if (outlineColor >= 0) {
                        // Four copies shifted by one pixel form the outline under the main text,
                        // drawn in the outline color.
                        graphics.setColor(outlineColor);
                        graphics.drawString(text, x + paddingLeft + 1, y + paddingTop, 0x14);
                        graphics.drawString(text, x + paddingLeft - 1, y + paddingTop, 0x14);
                        graphics.drawString(text, x + paddingLeft, y + paddingTop + 1, 0x14);
                        graphics.drawString(text, x + paddingLeft, y + paddingTop - 1, 0x14);
                    }
                    graphics.setColor(shadowColor);
                    graphics.drawString(text, x + paddingLeft, y + paddingTop, 0x14);
                }
            } else if (glyphImage != null) {
                // Glyph mode needs a sheet; the renderer also skips drawing while its characters
                // or offsets are null.
                glyphRenderer.drawText(graphics, text, x + paddingLeft, y + paddingTop);
            }
        }
    }

    /**
     * Per-frame updates do nothing; the text changes only through handler ticks and layout.
     */
    @Override
    public final void onUpdate() {
    }

    /** Create the calendar in the configured time zone */
    private void getText() {
        // A null zone id gives the device's default zone; the new calendar holds the current time
        // until a handler tick or the fixed-time step sets it.
        if (timeZoneId == null) {
            calendar = Calendar.getInstance();
        }
        else {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }
    }

    /** Replace the format fields in the text with the current date/time values */
    final void updateText() {
        if (format == null) {
            return;
        }
        String oldValue = text;
        // Each pass starts from the raw pattern, so values from the previous pass never stay in
        // the text.
        text = format;
        // Fields are replaced in slot order, each at the first occurrence of its pattern; weekday
        // names and AM/PM go in after the digit fields, so their letters are never scanned as
        // patterns.
        for (int field = 0; field < 8; field++) {
            if (formatFields[field] != null) {
                String text2 = text;
                String field2 = formatFields[field];
                int fieldLength = formatFields[field].length();
                String fieldValue = null;
                switch (field) {
                    case 0: // year
                        // The year keeps its last fieldLength digits, e.g. YY with 2024 gives 24.
                        fieldValue = String.valueOf(calendar.get(1));
                        if (fieldLength < fieldValue.length()) {
                            fieldValue = fieldValue.substring(fieldValue.length() - fieldLength);
                        }
                        break;
                    case 1:// month
                        // Calendar months start at 0, hence the +1; padding adds one zero only
                        // when the pattern is longer, e.g. MM with March gives 03 and M gives 3.
                        fieldValue = String.valueOf(calendar.get(2) + 1);
                        if (fieldLength > fieldValue.length()) {
                            fieldValue = "0" + fieldValue;
                        }
                        break;
                    case 2:// day
                        fieldValue = String.valueOf(calendar.get(5));
                        if (fieldLength > fieldValue.length()) {
                            fieldValue = "0" + fieldValue;
                        }
                        break;
                    case 3:// hh
                        // With AM/PM on, hours 13 to 23 become 1 to 11 while 0 and 12 stay as they
                        // are, e.g. 15 with hh gives 03.
                        int h = calendar.get(11);
                        if (formatFields[7] != null) {
                            if (h > 12) h -= 12;
                        }
                        fieldValue = String.valueOf(h);
                        if (fieldLength > fieldValue.length()) {
                            fieldValue = "0" + fieldValue;
                        }
                        break;
                    case 4:// min
                        fieldValue = String.valueOf(calendar.get(12));
                        if (fieldLength > fieldValue.length()) {
                            fieldValue = "0" + fieldValue;
                        }
                        break;
                    case 5: // second
                        fieldValue = String.valueOf(calendar.get(13));
                        if (fieldLength > fieldValue.length()) {
                            fieldValue = "0" + fieldValue;
                        }
                        break;
                    case 6: // week
                        // Day of week runs from 1 for Sunday to 7 for Saturday.
                        int day = calendar.get(7);
                        if (this.locale.equals("zh_CN")) {
                            dayNameBuffer.delete(0, dayNameBuffer.capacity());
                            // For zh_CN a 2-letter pattern adds a one-character prefix, 3 or more
                            // letters a two-character prefix, and 1 letter gives the day character
                            // alone; the break after the name skips the en_US branch.
                            if (fieldLength == 2) {
                                dayNameBuffer.append("\u5468");
                            }
                            else if (fieldLength >= 3) { //"星期"
                                dayNameBuffer.append("\u661f\u671f");
                            }
                            switch (day) {
                            case 1:
                                dayNameBuffer.append("\u65e5");//日
                                break;
                            case 2:
                                dayNameBuffer.append("\u4e00");//一
                                break;
                            case 3:
                                dayNameBuffer.append("\u4e8c");//二
                                break;
                            case 4:
                                dayNameBuffer.append("\u4e09");//三
                                break;
                            case 5:
                                dayNameBuffer.append("\u56db");//四
                                break;
                            case 6:
                                dayNameBuffer.append("\u4e94");//五
                                break;
                            case 7:
                                dayNameBuffer.append("\u516d");//六
                                break;
                            }
                            fieldValue = dayNameBuffer.toString();
                            break;
                        }
                        if (this.locale.equals("en_US")) {
                            // For en_US exactly three letters give short names and any other
                            // length full names; for any other locale fieldValue stays null, which
                            // StringBuffer.append writes as the text null.
                            if (fieldLength == 3) {
                                switch (day) {
                                case 1:
                                    fieldValue = "Sun";
                                    break;
                                case 2:
                                    fieldValue = "Mon";
                                    break;
                                case 3:
                                    fieldValue = "Tue";
                                    break;
                                case 4:
                                    fieldValue = "Wed";
                                    break;
                                case 5:
                                    fieldValue = "Thu";
                                    break;
                                case 6:
                                    fieldValue = "Fri";
                                    break;
                                case 7:
                                    fieldValue = "Sat";
                                    break;
                                }
                                break;
                            }
                            switch (day) {
                            case 1:
                                fieldValue = "Sunday";
                                break;
                            case 2:
                                fieldValue = "Monday";
                                break;
                            case 3:
                                fieldValue = "Tuesday";
                                break;
                            case 4:
                                fieldValue = "Wednesday";
                                break;
                            case 5:
                                fieldValue = "Thursday";
                                break;
                            case 6:
                                fieldValue = "Friday";
                                break;
                            case 7:
                                fieldValue = "Saturday";
                                break;
                            }
                        }
                        break;
                    case 7: // ap
                        int hour = calendar.get(11);
                        // Hours 0 to 11 give AM and 12 to 23 give PM.
                        if (hour < 12) fieldValue = "AM";
                        else fieldValue = "PM";
                        break;
                }
                // Passing the capacity as the end clears the whole buffer, since StringBuffer
                // clamps the end to its length.
                textBuffer.delete(0, textBuffer.capacity());
                int indexOfField = text2.indexOf(field2);
                // Only the first occurrence is replaced, e.g. hh in 2024-03-05 hh:mm at 9 o'clock
                // gives 2024-03-05 09:mm.
                if (indexOfField >= 0) {
                    textBuffer.append(text2.substring(0, indexOfField));
                    textBuffer.append(fieldValue);
                    textBuffer.append(text2.substring(field2.length() + indexOfField));
                }
                text = textBuffer.toString();
            }
        }
        // A repaint is requested only when the text changed, so ticks within the same displayed
        // second cause no redraw.
        if (oldValue == null || !oldValue.equals(text)) {
            if (GameMidlet.getMainCanvas() != null) GameMidlet.getMainCanvas().requestRepaint();
        }
    }

    /** Scan the format string for the given field character and store its pattern */
    private void locateField(char fieldChar, int fieldIndex) {
        // The pattern runs from the first to the last occurrence of the letter, so YYYY gives
        // YYYY, and letters set apart, as in M-M, give M-M as one pattern.
        int firstIndex = format.indexOf(fieldChar);
        if (firstIndex != -1) {
            int lastIndex = format.lastIndexOf(fieldChar);
            formatFields[fieldIndex] = format.substring(firstIndex, lastIndex + 1);
            // The weekday buffer is created once, on the first field found while locale is zh_CN.
            if (dayNameBuffer == null && locale.equals("zh_CN")) {
                dayNameBuffer = new StringBuffer();
            }
        } else {
            formatFields[fieldIndex] = null;
        }
    }
}
