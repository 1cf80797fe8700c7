/*
 * Handles the timeout and heartbeat messages that NetHandler posts to the main looper, acting only
 * while its timerOn flag is set. Socket heartbeats resend package type 2, while HTTP compares idle
 * time with GameConfig.activeSocketId and activeChannel.
 */
package com.evnenex.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnenex.core.GameConfig;

class NetMessageHandler extends Handler {
	final NetHandler netHandler;
	
	NetMessageHandler(NetHandler netHandler, Looper looper){
		super(looper);
		this.netHandler = netHandler;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (netHandler.timerOn) {
			if (msg.what == NetHandler.TIMEOUT_MESSAGE_WHAT) {
				netHandler.onTimeout();
			} else if (msg.what == NetHandler.KEEPALIVE_MESSAGE_WHAT) {
				if (netHandler.timerOn) {
					// 发送心跳包
					long currTime = 0;
					switch (netHandler.connectType) {
					case 1:
						// With activeSocketId 60000, later heartbeats come every 15000 ms; the
						// third without data in between calls onTimeout, since resetTimer sets
						// retryTimes back to 0.
						if (netHandler.retryTimes < 2) {
							netHandler.handler.sendMessageDelayed(netHandler.handler
									.obtainMessage(NetHandler.KEEPALIVE_MESSAGE_WHAT), GameConfig.activeSocketId >> 2);
							netHandler.sendPackage((byte) 2);
							netHandler.retryTimes++;
						} else {
							netHandler.onTimeout();
						}
						break;
					case 2:
						currTime = System.currentTimeMillis()
								- netHandler.lastActiveTime;
						// With 60000 and 20000, an idle time of 25000 sends a heartbeat if nothing
						// is queued or in progress, then rearms after 20000.
						if (currTime >= GameConfig.activeSocketId) {
							netHandler.onTimeout();
						} else if (currTime >= GameConfig.activeChannel) {
							// 通道空闲时发送心跳包
							if (netHandler.sendQueue.size() == 0
									&& netHandler.httpClient != null
									&& !netHandler.httpClient.isConnected()) {
								netHandler.sendPackage((byte) 2);
							}
							netHandler.lastActiveTime = System.currentTimeMillis();
							netHandler.handler.sendMessageDelayed(netHandler.handler
									.obtainMessage(NetHandler.KEEPALIVE_MESSAGE_WHAT), Math.min(
									GameConfig.activeSocketId,
									GameConfig.activeChannel));
						}
						break;
					}
				}

			}
		}
	}

}
