/*
 * Turns one camera auto-focus callback into a Handler message carrying the configured what and a
 * Boolean success flag, sent 1500 ms later. The handler is then cleared, so each
 * setHandlerAndMessage call yields one message and later callbacks are only logged.
 */
package com.evnenex.mtk.control.qrcode;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusCallbackHandler implements Camera.AutoFocusCallback {
	private Handler handler;
	private int message;

	final void setHandlerAndMessage(final Handler handler2, final int message2) {
		this.handler = handler2;
		this.message = message2;
	}

	@Override
	public final void onAutoFocus(final boolean b, final Camera camera) {
		if (this.handler != null) {
			this.handler.sendMessageDelayed(this.handler.obtainMessage(
					this.message, (Object) Boolean.valueOf(b)), 1500L);
			final Handler handler = null;
			final Handler handler2 = handler;
			this.handler = handler2;
		} else {
			Log.d("AutoFocusCallback",
					"Got auto-focus callback, but no handler for it");
		}
	}
}
