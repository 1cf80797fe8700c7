/*
 * Runnable that starts a new PluginShowThread on each run, so the plugin's show callback runs off
 * the calling thread.
 */
package com.dalretra.android;

import com.plugin.PluginActivity;

final class PluginShowTask implements Runnable {
    final GameActivity activity;
    final PluginActivity plugin;

    PluginShowTask(GameActivity activity, PluginActivity plugin) {
        this.activity = activity;
        this.plugin = plugin;
    }

    public final void run() {
        new PluginShowThread(this).start();
    }
}
