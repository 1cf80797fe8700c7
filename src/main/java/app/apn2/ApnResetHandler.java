/*
 * Keeps the WAP network feature alive on the main looper. scheduleReset queues a message that
 * fires after 9 minutes (9 * 60 * 1000 = 540000 ms) and asks for enableWAP again while the owner
 * is connected, then re-queues itself; cancelReset removes pending messages.
 */
package app.apn2;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ApnResetHandler extends Handler {
    final ApnConnector owner;

    public ApnResetHandler(final ApnConnector owner, final Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public final void scheduleReset() {
        this.sendMessageDelayed(this.obtainMessage(0), 9 * 60 * 1000);
    }

    public final void cancelReset() {
        this.removeMessages(0);
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Once the owner is no longer connected, no new message is queued, so the cycle ends.
        if (this.owner.connected) {
            this.owner.logger.debug("reset apn <enableWap>");
            this.owner.connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    "enableWAP");
            this.scheduleReset();
        }
    }
}
