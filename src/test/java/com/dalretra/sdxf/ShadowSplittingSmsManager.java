/*
 * Robolectric shadow for SmsManager that replaces divideMessage with a fixed-length split and
 * records each multipart send in SENT, which the SMS tests read and clear.
 */
package com.dalretra.sdxf;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric's SmsManager has no telephony service behind divideMessage (it throws there); a
 * phone splits a text into parts of at most 160 GSM characters (153 with the concatenation
 * header when there are several). The sends are recorded, one entry per destination.
 */
@Implements(SmsManager.class)
public class ShadowSplittingSmsManager extends ShadowSmsManager {
    /**
     * Static and shared by every test, which is why SmsTest clears it first; SmsTest polls it
     * while sends are being added.
     */
    static final List<TextMultipartParams> SENT = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // The part size is chosen once from the whole length: 160 characters fit in one part,
        // while 200 use 153, giving parts of 153 and 47. Characters are counted, not encoded GSM
        // septets.
        int size = text.length() <= 160 ? 160 : 153;
        // An empty text gives an empty list.
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
        // The params that super just recorded are the ones added, one entry per destination.
        SENT.add(getLastSentMultipartTextMessageParams());
    }
}
