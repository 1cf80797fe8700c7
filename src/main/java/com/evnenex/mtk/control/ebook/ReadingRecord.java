/*
 * Keeps one reading position per key in the private preferences file ebookrecord. Each position is
 * stored as the text chapter|offset|time.
 */
package com.evnenex.mtk.control.ebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evnenex.config.PalmUtils;

public final class ReadingRecord {
    /**
     * All three fields stay -1 when no usable record exists for the key.
     */
    public int chapterIndex = -1;

    public long charOffset = -1;

    public long updateTime = -1;

    private String key;

    private ReadingRecord(String key) {
        this.key = key;
    }

    public static ReadingRecord load(Context context, String key) {
        ReadingRecord record = new ReadingRecord(key);
        SharedPreferences pref = context.getSharedPreferences("ebookrecord",
                Context.MODE_PRIVATE);
        String result = pref.getString(key, null);
        if (result != null) {
            String[] recordItems = PalmUtils.splitString(result, "|");
            // Fewer than three parts leaves the -1 defaults, extra parts are ignored, and a
            // non-numeric part throws NumberFormatException. For example, 3|1024|5000 gives
            // chapter 3, offset 1024 and time 5000.
            if (recordItems != null && recordItems.length >= 3) {
                record.chapterIndex = Integer.parseInt(recordItems[0]);
                record.charOffset = Long.parseLong(recordItems[1]);
                record.updateTime = Long.parseLong(recordItems[2]);
            }
        }
        return record;
    }

    public static void save(Context context, ReadingRecord record) {
        // A null record writes nothing.
        if (record != null) {
            SharedPreferences pref = context.getSharedPreferences("ebookrecord",
                    Context.MODE_PRIVATE);
            Editor editor = pref.edit();
            // The value is written under the key the record was loaded with, and commit writes it
            // synchronously.
            editor.putString(record.key, record.chapterIndex + "|"
                    + record.charOffset + "|" + record.updateTime);
            editor.commit();
        }
    }
}
