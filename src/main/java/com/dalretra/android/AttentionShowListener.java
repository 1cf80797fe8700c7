/*
 * Animation callback for the attention slide-in. When the slide-in ends, it schedules a type 104
 * message on the activity's handler, which starts the slide-out.
 */
package com.dalretra.android;

import android.os.Bundle;
import android.os.Message;
import android.view.animation.Animation;

final class AttentionShowListener implements Animation.AnimationListener {
	final GameMessageHandler handler;

	AttentionShowListener(GameMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		Message msg = new Message();

		Bundle bundle = new Bundle();
		bundle.putInt("_message_type", 104);
		msg.setData(bundle);
		// The 2000 ms delay is how long the text stays fully visible before hiding begins.
		handler.activity.handler.sendMessageDelayed(msg, 2000);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
