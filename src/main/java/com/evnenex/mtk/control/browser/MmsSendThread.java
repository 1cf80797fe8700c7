/*
 * Background thread that gathers content for sharing a page and hands it to the owner's bridge
 * handler.
 */
package com.evnenex.mtk.control.browser;

import android.os.Bundle;
import android.os.Message;

/**
 * Mode 0 sends the page text with its first image, 1 a capture of the page, 3 plain SMS; any other
 * mode sends MMS with a null attachment.
 */
final class MmsSendThread extends Thread {
    final BrowserActivity owner;
    final int mode;

    MmsSendThread(BrowserActivity browserActivity, int i) {
        owner = browserActivity;
        mode = i;
    }

    @Override
    public final void run() {
        String attachUri = null;
        if (mode != 3) {
            // Reset before any gathering. Modes other than 0 therefore leave pageText empty, and
            // an MMS built from modes 1 or 2 carries no text.
            owner.pageText = "";
            if (mode == 0) {
                owner.loadPageText();
                owner.downloadImage();
                // Read only after downloadImage returns on this same thread, so it holds the path
                // that call produced.
                attachUri = owner.imagePath;
            } else if (mode == 1) {
                owner.capturePage();
                attachUri = owner.capturePath;
            }
        }
        Message message = new Message();
        Bundle data = new Bundle();
        // The address is always empty, and the send type is always "indirect", so the handler
        // always takes its sendSms path.
        data.putString("MMS_CONTENT_ADDR", "");
        data.putString("MMS_SEND_TYPE", "indirect");
        // Only mode 3 is labelled "sms"; modes 0, 1 and any other value are labelled "mms".
        if (mode != 3) {
            data.putString("MMS_CONTENT_ATTACHURI", attachUri);
            data.putString("MMS_CONTENT_TYPE", "mms");
        } else {
            data.putString("MMS_CONTENT_ATTACHURI", null);
            data.putString("MMS_CONTENT_TYPE", "sms");
        }
        message.setData(data);
        // The message is posted after 1000 ms rather than at once.
        owner.bridge.sendMessageDelayed(message, 1000L);
    }
}
