package com.dalretra.android;

import android.os.Handler;
import android.os.Message;

/**
 * Handler to dispatch service messages into the given service's context
 */
final class ServiceMessageHandler extends Handler {
    final DalretraService service;

    //~ Constructor
    ServiceMessageHandler(final DalretraService service) {
        super();
        this.service = service;
    }

    //~ Methods
    public final void handleMessage(final Message msg) {
        // Only message code 1 is handled; any other code is dropped without effect.
        switch (msg.what) {
            case 1:
                // The fetch task stores the raw response string in obj, which may be null.
                final String data = (String) msg.obj;

                service.handleNotifyMessage(data);

                break;
        }
    }
}
