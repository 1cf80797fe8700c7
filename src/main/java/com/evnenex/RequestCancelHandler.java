/*
 * A main-looper handler that removes the request id carried in a message's what field from the
 * owning dispatcher's canceled list.
 */
package com.evnenex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class RequestCancelHandler extends Handler {

    final GameMessageDispatcher owner;

    RequestCancelHandler(GameMessageDispatcher dispatcher, Looper looper) {
        super(looper);
        owner = dispatcher;
    }

    @Override
    public final void handleMessage(Message message) {
        owner.canceledRequestIds.removeElement(message.what);
    }
}
