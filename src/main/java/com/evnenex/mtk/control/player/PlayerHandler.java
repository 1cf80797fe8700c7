/*
 * Carries out PlayerController's messages on the looper it is given. While playing, time ticks
 * poll the renderer position every timeUpdateInterval and state checks save the playing time every
 * stateCheckInterval. Start and stop tracking flip playing and start or cancel those repeating
 * messages. Any other id is forwarded to the player as an event with its object.
 */
package com.evnenex.mtk.control.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class PlayerHandler extends Handler {

    final PlayerController controller;

    public PlayerHandler(PlayerController c, Looper looper) {
        super(looper);
        controller = c;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Each tick reschedules itself only while playing, and stop tracking also removes the
        // pending tick.
        if (msg.what == controller.MSG_TIME_TICK) {
            if (controller.playing) {
                // set message to receive update for next time interval.
                sendEmptyMessageDelayed(controller.MSG_TIME_TICK, controller.timeUpdateInterval);
                int time = 0;
                if (controller.player != null && controller.player.getRenderer() != null) {
                	time = controller.player.getRenderer().getCurrentPosition();
                }
                // Negative positions become 0. A seekable stream is also capped at duration, so
                // position 61000 with duration 60000 gives 60000.
                if (time < 0) { time = 0; }
                controller.currentTime = (controller.seekable && time > controller.duration) ? controller.duration : time;

                if (controller.player != null) {
                    // 1012: current time changed
                    controller.player.dispatchEvent(1012, null);
                }

                Log.i("MCM_Logger", "CPlayerController[Debug] set current time:" + controller.currentTime);
            }
        } else if (msg.what == controller.MSG_STATE_CHECK && controller.player != null) {
            if (controller.playing) {
                controller.player.savePlayingTime();
                // set message to receive check for next time interval.
                sendEmptyMessageDelayed(controller.MSG_STATE_CHECK, controller.stateCheckInterval);
            }
        } else if (msg.what == controller.MSG_IDLE_CHECK && controller.player != null) {
            // Each scheduled idle check that is not cancelled reports once.
            controller.player.notifyUnsupported();
        } else if (msg.what == controller.MSG_SET_TIME) {
        	Bundle bundle = msg.getData();
        	// Applies the same clamping as a tick to the time sent by postSetTime.
        	int timeout = bundle.getInt(controller.timeExtraKey);
        	if(timeout < 0){
        		timeout = 0;
        	}
        	controller.currentTime = (controller.seekable && timeout > controller.duration) ? controller.duration : timeout;
        	if (controller.player != null) {
                // 1012: current time changed
                controller.player.dispatchEvent(1012, null);
            }
            Log.i("MCM_Logger", "CPlayerController[Debug] set current time:" + controller.currentTime);
        } else if (msg.what == controller.MSG_START_TRACKING) {
        	// Ignoring a second start keeps a single tick loop from running twice.
        	if (!(controller.playing)) {
                if (controller.player != null) {
                    controller.playing = true;
                    controller.handler.sendEmptyMessage(controller.MSG_TIME_TICK);
                    // state checking only for non-live urls
                    if (!(controller.player.isLive())) {
                        // Live streams get no periodic state check.
                        controller.handler.sendEmptyMessageDelayed(controller.MSG_STATE_CHECK, controller.stateCheckInterval);
                    }
                }
        	}
        } else if (msg.what == controller.MSG_STOP_TRACKING) {
        	if (controller.playing) {
                controller.playing = false;
                controller.handler.removeMessages(controller.MSG_TIME_TICK);
                // end state checking for only none live url
                if (controller.player != null && !(controller.player.isLive())) {
                    controller.handler.removeMessages(controller.MSG_STATE_CHECK);
                    // save playing time
                    controller.player.savePlayingTime();
                }
        	}
        } else if (msg.what == controller.MSG_NOTIFY_TIME) {
        	if (controller.listener != null) {
        		// Reports the time at delivery, which is after any MSG_SET_TIME queued before it.
        		controller.listener.onTimeChanged(controller.currentTime);
        	}
        } else {

            // Ids sent through sendStatusMessage arrive here, and their obj is passed to the
            // player.
            int id = msg.what;
            boolean result = controller.player.dispatchEvent(id, msg.obj);

            // 1013 not handled by the player: reopen it
            if (id == 1013 && !result) {
            	controller.player.reopen(true);
            }

        }
    }

}
