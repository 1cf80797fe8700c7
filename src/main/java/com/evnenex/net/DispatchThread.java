/*
 * Sends a NetHandler's queued byte arrays on a separate thread, oldest first, while running stays
 * true.
 */
package com.evnenex.net;

import com.evnenex.core.GameConfig;

final class DispatchThread extends Thread {
	final NetHandler owner;
	private boolean running = true;

	/** Creates a new instance of DispatchThread */
	public DispatchThread(NetHandler helper) {
		owner = helper;
	}

	public final void stopRunning() {
		this.running = false;
	}

	@Override
	public final void run() {
		while (this.running) {
			if (!owner.sendQueue.isEmpty()) {
				// The item is taken under owner.lock, but the network write happens outside it, so
				// code enqueueing under the lock is not held up by a slow send.
				synchronized (owner.lock) {
					owner.item = (byte[]) owner.sendQueue.elementAt(0);
					owner.sendQueue.removeElementAt(0);
				}
				owner.sendBytes((byte[]) owner.item, ((byte[]) owner.item).length);
				owner.item = null;
			}
			// While GameConfig.isRegistered is set, the loop polls every 50 ms instead of waiting
			// on the lock.
			if (GameConfig.isRegistered) {
				try {
					Thread.sleep(50);
				} catch (Exception ex) { 
				}
				continue;
			}
			// Emptiness is rechecked under the lock, and the thread waits for a notify on
			// owner.lock only if nothing is queued.
			synchronized (owner.lock) {
				if (owner.sendQueue.size() == 0) {
					try {
						owner.lock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}
}
