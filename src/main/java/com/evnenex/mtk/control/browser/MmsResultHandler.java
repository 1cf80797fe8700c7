/*
 * Main-thread handler behind the browser's bridge, and it serves two kinds of message. An
 * InitNetFinish message, as posted by ConnectTypeThread, loads the page and focuses the WebView.
 * Any other message is treated as a send request like those built by MmsSendThread: "indirect"
 * requests go out through the main canvas's sendSms, and other types through gameCanvas.send. A
 * loading dialog is shown during the send.
 */
package com.evnenex.mtk.control.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.core.StringResources;

final class MmsResultHandler extends Handler {
    final BrowserActivity owner;

    MmsResultHandler(BrowserActivity browserActivity) {
        // The main looper is bound here so WebView and dialog calls run on the UI thread whichever
        // thread posts.
        super(Looper.getMainLooper());
        owner = browserActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        Bundle data = message.getData();
        if (data == null) {
            return;
        }
        // getBoolean yields false when the key is absent, so send-request bundles fall through to
        // the send path.
        Boolean flag = Boolean.valueOf(data.getBoolean("InitNetFinish"));
        if (flag != null && flag.booleanValue()) {
            // Without a page URL the owner's defaultUrl is loaded instead.
            if (owner.pageUrl == null) {
                owner.openUrl(owner.defaultUrl);
            } else {
                owner.openUrl(owner.pageUrl);
            }
            owner.webView.requestFocus();
            return;
        }
        // The dialog is dismissed once the send request has been handled on either path.
        if (!owner.loadingDialog.isShowing()) {
            owner.loadingDialog.show();
        }
        String sendType = data.getString("MMS_SEND_TYPE");
        String contentAddr = data.getString("MMS_CONTENT_ADDR");
        data.getString("MMS_CONTENT_ATTACHURI");
        String contentType = data.getString("MMS_CONTENT_TYPE");
        if (sendType.equals("indirect")) {
            // The "mms" type sends the gathered page text with the flag true. Any other indirect
            // type sends the "detail_login" string followed by the page URL, with the flag false.
            if (contentType.equals("mms")) {
                MainCanvas canvas = GameMidlet.getMainCanvas();
                String pageText = owner.pageText;
                owner.webView.getTitle();
                canvas.sendSms(contentAddr, pageText, true);
            } else {
                String messageContent = StringResources.getStringByKey("detail_login") + owner.pageUrl;
                BrowserActivity.LOG.debug(messageContent);
                MainCanvas canvas = GameMidlet.getMainCanvas();
                owner.webView.getTitle();
                canvas.sendSms(contentAddr, messageContent, false);
            }
            owner.loadingDialog.dismiss();
        } else {
            try {
                String messageContent = StringResources.getStringByKey("detail_login") + owner.pageUrl;
                BrowserActivity.LOG.debug(messageContent);
                GameMidlet.getMainCanvas().gameCanvas.send(messageContent, contentAddr);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                owner.loadingDialog.dismiss();
            }
        }
    }
}
