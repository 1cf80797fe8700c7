/*
 * Background thread that tells the plugin's registered callback the plugin was hidden; with no
 * callback it does nothing.
 */
package com.dalretra.android;

import com.plugin.PluginActivity;

final class PluginHideThread extends Thread {
	final PluginHideRunnable runner;

	PluginHideThread(PluginHideRunnable runner) {
		this.runner = runner;
	}

	@Override
	public final void run() {
		PluginActivity.PluginCallBack pluginCallBack = runner.plugin.getPluginCallBack();
		if (pluginCallBack != null) {
			pluginCallBack.onPluginHide(runner.plugin);
		}
	}
}
