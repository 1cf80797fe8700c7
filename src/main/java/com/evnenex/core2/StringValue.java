/*
 * Wraps a text value and lazily caches its integer parse, using each field's minimum value to mean
 * not yet computed; changing the text resets every cache.
 */
package com.evnenex.core2;

import app.device.BitmapImage;
import com.evnenex.config.PalmUtils;

public final class StringValue {
    private String sval = null;
    private int ival = Integer.MIN_VALUE;
    private short shortValue = Short.MIN_VALUE;
    private byte byteValue = Byte.MIN_VALUE;
    private long longValue = Long.MIN_VALUE;
    private BitmapImage image = null;

    public StringValue() {
    }

    public StringValue(String value) {
        setText(value);
    }

    public final String getText() {
        return this.sval;
    }

    public final void setText(String value) {
        // Setting the same text again keeps the caches; null is always stored.
        if (this.sval == null || !this.sval.equals(value)) {
            this.sval = value;
            this.ival = Integer.MIN_VALUE;
            this.shortValue = Short.MIN_VALUE;
            this.byteValue = Byte.MIN_VALUE;
            this.longValue = Long.MIN_VALUE;
            this.image = null;
        }
    }

    public final int getInt() {
        // A failed parse caches 0, so bad text yields 0 without parsing again; text that parses to
        // Integer.MIN_VALUE is parsed again on every call.
        if (this.ival == Integer.MIN_VALUE) {
            try {
                this.ival = PalmUtils.parseIntValue(this.sval);
            } catch (Exception e) {
                this.ival = 0;
            }
        }
        return this.ival;
    }

    public final String getString() {
        return this.sval;
    }

    public final boolean asBoolean() {
        // Requires text to be set; "true" matches in any letter case, anything else gives false.
        return this.sval.equalsIgnoreCase("true");
    }

    @Override
    public final String toString() {
        // Unlike getText, a missing text gives an empty string here.
        return this.sval == null ? "" : this.sval;
    }
}
