/*
 * Serializable queue of views passed in message bundles; it starts with one view, and nextView
 * removes and returns views in order, then null once empty.
 */
package com.dalretra.android;

import android.view.View;

import java.io.Serializable;
import java.util.Vector;

final class ViewContainer implements Serializable {
	final GameActivity activity;
	private Vector views;

	ViewContainer(GameActivity activity, View v) {
		this.activity = activity;
		views = new Vector();
		views.addElement(v);
	}

	public final View nextView() {

		if (views.size() > 0) {
			return (View) views.remove(0);
		} else {
			return null;
		}
	}
}
