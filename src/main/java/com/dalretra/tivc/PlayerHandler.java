/*
 * Drives the player UI through message codes 100 to 104. These show or hide the control panel, run
 * a one-second progress timer, and refresh the layout when the video decoder reports a new size.
 * The timer is a 103 message that reschedules itself, guarded by timerRunning, which 101 sets and
 * 102 clears.
 */
package com.dalretra.tivc;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

final class PlayerHandler extends Handler {

	final TMBPlayer player;
	/**
	 * Keeps at most one 103 chain pending: a repeated 101 queues nothing, and a 103 delivered
	 * after 102 does not reschedule.
	 */
	private boolean timerRunning = false;

	PlayerHandler(final TMBPlayer player) {
		this.player = player;
	}

	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 100:
			// show (true) or hide (false) the control panel
			boolean isConfigLoaded = (msg.obj == null) ? false : ((Boolean) msg.obj).booleanValue();
			if (isConfigLoaded) {
				player.showControlPanel();
			} else {
				player.hideControlPanel();
			}
			break;
		case 101:
			// start the control timer
			if (!timerRunning) {
				timerRunning = true;
				sendEmptyMessage(103);
			}
			break;
		case 102:
			// stop the control timer
			if (timerRunning) {
				timerRunning = false;
				removeMessages(103);
			}
			break;
		case 103:
			// control timer tick
			if (timerRunning) {
				sendEmptyMessageDelayed(103, 1000);
				player.updateProgress();
			}
			break;
		case 104:
			// refresh the video layout while playing
			if (player.playState != 2)
				break;
			if (player.videoSurface != null) {
				RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams) player.videoSurface
						.getLayoutParams();
				if (player.player != null) {
					final int videoWidth = player.player.getVideoWidth();
					final int videoHeight = player.player.getVideoHeight();
					// A new positive size from the decoder, such as width 640 against a stored 0,
					// is stored and passed to onVideoSizeChanged, and this message ends there
					// without checking the layout.
					if ((player.videoSourceWidth != videoWidth && videoWidth > 0) ||
							(player.videoSourceHeight != videoHeight && videoHeight > 0)) {
						player.videoSourceWidth = videoWidth;
						player.videoSourceHeight = videoHeight;
						player.onVideoSizeChanged(player.player, player.videoSourceWidth, player.videoSourceHeight);
						break;
					}
				}

				if (surfaceParams == null || player.videoSourceWidth <= 0 || player.videoSourceHeight <= 0) {
					player.showControlPanel();
					break;
				}
				final int width = surfaceParams.width;
				final int height = surfaceParams.height;
				final int leftMargin = surfaceParams.leftMargin;
				final int topMargin = surfaceParams.topMargin;
				// Full screen targets videoWidth by screenHeight at videoLeftMargin with top 0;
				// otherwise the small-window geometry applies. If the current layout already
				// matches, nothing is done.
				final int targetWidth = player.fullScreen ? player.videoWidth : player.smallVideoWidth;
				final int targetHeight = player.fullScreen ? player.screenHeight : player.smallVideoHeight;
				final int targetLeftMargin = player.fullScreen ? player.videoLeftMargin : player.smallVideoLeftMargin;
				final int targetTopMargin = player.fullScreen ? 0 : player.smallVideoTopMargin;

				if (width == targetWidth && height == targetHeight && leftMargin == targetLeftMargin && topMargin == targetTopMargin) {
					break;
				}
				player.videoSurface.getHolder().setFixedSize(player.videoSourceWidth, player.videoSourceHeight);
				player.setFullScreen(player.fullScreen);
				player.showControlPanel();
			}
			break;
		default:
			break;
		}
	}

}
