/*
 * Callback that receives three int values in one call.
 */
package com.dalretra.android;

public interface ThreeIntListener {
	void accept(int p1, int p2, int p3);
}
