/*
 * Posted by the handler; when run, it starts a PluginHideThread so the plugin's hide callback runs
 * off the main thread.
 */
package com.dalretra.android;

import com.plugin.PluginActivity;

final class PluginHideRunnable implements Runnable {
	final GameMessageHandler handler;
	final PluginActivity plugin;

	PluginHideRunnable(GameMessageHandler handler, PluginActivity plugin) {
		this.handler = handler;
		this.plugin = plugin;
	}

	@Override
	public final void run() {
		new PluginHideThread(this).start();
	}
}
