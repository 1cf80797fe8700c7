/*
 * Animation callback that hides the attention overlay once its slide-out ends; start and repeat
 * events are ignored.
 */
package com.dalretra.android;

import android.view.View;
import android.view.animation.Animation;

final class AttentionHideListener implements Animation.AnimationListener {
	final GameMessageHandler handler;

	AttentionHideListener(GameMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// GONE makes the overlay's isShown() false, so the next type 103 message can show a new
		// attention.
		handler.activity.overlayLayout.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
