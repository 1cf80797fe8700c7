/*
 * Callbacks through which GameView and GameSurfaceView forward size changes, drawing and touch
 * events.
 */
package com.dalretra.android;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface GameRenderer {
    public void onSizeChanged(final int w, final int h);
    public void draw(final Canvas c);
    public boolean onTouch(final MotionEvent event);
}
