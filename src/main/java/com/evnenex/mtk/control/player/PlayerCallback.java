/*
 * Receives notice of volume changes and of the playback time reported after a seek.
 */
package com.evnenex.mtk.control.player;

public interface PlayerCallback {
	void onVolumeChanged();
	void onTimeChanged(int msec);
}
