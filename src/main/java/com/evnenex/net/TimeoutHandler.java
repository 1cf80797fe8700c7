/*
 * Runs per-worker timeouts as delayed messages on the given looper, using each worker's hashCode
 * as the message code.
 */
package com.evnenex.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 超时处理
 *
 */
final class TimeoutHandler extends Handler {
	final AsyncThreadManager owner;

	public TimeoutHandler(AsyncThreadManager target, Looper looper) {
		super(looper);
		this.owner = target;
	}

	public final void postTimeout(NetHandler task) {
		int code = task.hashCode();
		// Removing first keeps at most one timeout per worker, so reposting restarts the
		// owner.timeout delay.
		removeMessages(code);
		sendMessageDelayed(obtainMessage(code, task), owner.timeout);
	}

	public final void cancelTimeout(NetHandler task) {
		removeMessages(task.hashCode());
	}

	/**
	 * When a timeout expires, disconnect(false, false) is called on the worker carried in obj.
	 */
	@Override
	public final void handleMessage(Message message) {
		((NetHandler) message.obj).disconnect(false, false);
	}
}
