/*
 * Plain View used when the game is not in surface mode. It forwards drawing, size changes and
 * touches to a pluggable GameRenderer, and GameHandler triggers redraws by invalidating the root
 * layout.
 */
package com.dalretra.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

final class GameView extends View {
    final GameSurfaceController game;
    
    public GameView(GameSurfaceController game, Context context) {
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
    public final void onDraw(final Canvas c) {
        super.onDraw(c);
        // Without a renderer, only the default View drawing takes place.
        if (renderer != null) renderer.draw(c);
    }

    @Override
    protected final void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        // Sizes are forwarded only outside surface mode, matching GameSurfaceView's opposite
        // check.
        if (!game.useSurface && renderer != null)
            renderer.onSizeChanged(w, h);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        return renderer == null ? false : renderer.onTouch(event);
    }
}
