/*
 * SurfaceView counterpart of GameView. It forwards size changes and touches to a pluggable
 * GameRenderer, while drawing happens through GameSurfaceController.drawFrame, which GameHandler
 * calls.
 */
package com.dalretra.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

final class GameSurfaceView extends SurfaceView {
    final GameSurfaceController game;
    
    public GameSurfaceView(final GameSurfaceController game, final Context context) {
        super(context);
        this.game = game;
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLongClickable(false);
    }
    
    GameRenderer renderer = null;
    public final void setRenderer(GameRenderer renderer) {
        this.renderer = renderer;
    }
    
    @Override
    protected final void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        // Sizes are forwarded only in surface mode, so this view and GameView never both report to
        // the renderer.
        if (game.useSurface && renderer != null)
            renderer.onSizeChanged(w, h);
    }
    
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // Without a renderer, touches are reported as unhandled.
        return renderer == null ? false : renderer.onTouch(event);
    }
}
