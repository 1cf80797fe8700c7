/*
 * Requests the service's notify URL on whatever thread runs this task and passes the response text
 * to the service handler as a message with what set to 1.
 */
package com.dalretra.android;

import android.os.Message;
import android.util.Log;

final class ContentFetchTask implements Runnable {
    final DalretraService service;
    Message msg;

    //~ Constructor
    ContentFetchTask(final DalretraService service) {
        this.service = service;
        // The message is taken from the service handler once, when the task is built.
        this.msg = this.service.handler.obtainMessage();
    }

    //~ Methods
    public final void run() {
        String respContent = null;

        try {
            // Skips the request entirely when notifyUrl is null or only whitespace.
            if (this.service.notifyUrl != null && !"".equals(this.service.notifyUrl.trim())) {
                String url;

                // Appends the device id and subscriber id as query parameters, joining with & when
                // the URL already has a query string (such as one ending in ?a=1) and with ?
                // otherwise.
                if (this.service.notifyUrl.indexOf("?") != -1) {
                    url = this.service.notifyUrl + "&imei=" + this.service.telephonyManager.getDeviceId() + "&imsi=" + this.service.telephonyManager.getSubscriberId();
                } else {
                    url = this.service.notifyUrl + "?imei=" + this.service.telephonyManager.getDeviceId() + "&imsi=" + this.service.telephonyManager.getSubscriberId();
                }

                respContent = this.service.httpGet(url);

                Log.i("respContent", respContent);

                this.msg.what = 1;
                this.msg.obj = respContent;

                this.service.handler.sendMessage(this.msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
