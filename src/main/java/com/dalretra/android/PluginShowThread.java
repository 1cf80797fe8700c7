/*
 * Thread that fetches the plugin's callback and calls onPluginShow with that plugin; a null
 * callback makes it do nothing.
 */
package com.dalretra.android;

import com.plugin.PluginActivity;

final class PluginShowThread extends Thread {
    final PluginShowTask task;

    PluginShowThread(PluginShowTask task) {
        this.task = task;
    }

    public final void run() {
        PluginActivity.PluginCallBack callBack = task.plugin.getPluginCallBack();

        if (callBack != null) {
            callBack.onPluginShow(task.plugin);
        }
    }
}
