/*
 * Runs on the looper passed in. Each message it receives, of any kind, starts the 500 ms fade on
 * its scrollbar unless the bar already has a paint effect, then requests a main-canvas repaint if
 * the canvas exists.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.mtk.UiComponent;

/**
 * A handler to hide scrollbar after trailing duration
 */
final class ScrollBarHandler extends Handler {
	final ScrollBar scrollBar;

	ScrollBarHandler(ScrollBar bar, Looper looper) {
		super(looper);
		this.scrollBar = bar;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (this.scrollBar.getPaintEffect() == null) {
			// Hide scroll bar in 500ms
			UiComponent.startFade(this.scrollBar, false, 500, false);
		}

		if (GameMidlet.getMainCanvas() != null) {
			GameMidlet.getMainCanvas();
			MainCanvas.requestRepaint();
		}
	}
}
