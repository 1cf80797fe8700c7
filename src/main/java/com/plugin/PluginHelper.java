/*
 * Implemented by the host activity so plugins can hand control back, start another plugin, or put
 * their content on screen.
 */
package com.plugin;

import android.content.Intent;
import android.view.ViewGroup;

public interface PluginHelper {
	void backToMCM(PluginActivity activity, boolean history);

	void implementsPlugin(PluginActivity activity, Intent intent);

	void setCurrentPlugin_direct(PluginActivity activity, ViewGroup.LayoutParams params);

	void setCurrentPlugin_indirect(PluginActivity activity, ViewGroup.LayoutParams params);
}
