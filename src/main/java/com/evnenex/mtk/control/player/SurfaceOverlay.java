/*
 * Builds a SurfaceView inside a full-size LinearLayout added to a RelativeLayout, and hands its
 * holder to the owning PlayerView so the renderer draws into it. attach creates the views on the
 * first call that has a layout; later calls only move and resize the surface. updateBounds does
 * the same from a Rect, and detach removes the views. As the holder's callback it records in ready
 * whether the surface currently exists.
 */
package com.evnenex.mtk.control.player;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

final class SurfaceOverlay
    implements android.view.SurfaceHolder.Callback
{

    public boolean ready;
    final PlayerView owner;
    private SurfaceView surfaceView;
    private LinearLayout container;

    SurfaceOverlay(PlayerView playerView)
    {
        owner = playerView;
        surfaceView = null;
        ready = false;
        container = null;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        ready = true;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        ready = false;
    }

    public final void detach()
    {
        if(container != null)
        {
            // Removes the container from whatever parent it has, then empties it so a later attach
            // builds new views.
            ViewGroup parent = (ViewGroup)container.getParent();
            if(parent != null)
                parent.removeView(container);
            container.removeAllViews();
            container = null;
            surfaceView = null;
        }
    }

    /**
     * The surface is placed by padding the full-size container by x and y, not by layout position.
     */
    public final void attach(int x, int y, int width, int height, RelativeLayout layout)
    {
        if(layout != null && container == null)
        {
            container = new LinearLayout(owner.context);
            container.setPadding(x, y, 0, 0);
            // 1 is vertical orientation and 17 is centre gravity; a background of 0 is fully
            // transparent.
            container.setOrientation(1);
            container.setBackgroundColor(0);
            container.setGravity(17);
            surfaceView = new SurfaceView(owner.context);
            surfaceView.setBackgroundColor(0);
            // Shares the holder with PlayerView, replacing any holder set by setSurface; the next
            // createRenderer opens into it.
            owner.surfaceHolder = surfaceView.getHolder();
            surfaceView.getHolder().addCallback(this);
            // 3 is the push-buffer surface type.
            surfaceView.getHolder().setType(3);
            android.widget.LinearLayout.LayoutParams surfaceParams = new android.widget.LinearLayout.LayoutParams(width, height);
            container.addView(surfaceView, surfaceParams);
            // -1 is MATCH_PARENT for width and height; index 0 puts the container behind the
            // layout's other children.
            android.widget.RelativeLayout.LayoutParams containerParams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
            layout.addView(container, 0, containerParams);
        } else
        {
            // This path relies on container and surfaceView from an earlier attach.
            container.setPadding(x, y, 0, 0);
            android.widget.LinearLayout.LayoutParams surfaceParams = new android.widget.LinearLayout.LayoutParams(width, height);
            surfaceView.setLayoutParams(surfaceParams);
        }
    }

    public final void updateBounds(Rect rect)
    {
        if(container != null)
        {
            container.setPadding(rect.left, rect.top, 0, 0);
            // Width and height come from the Rect's exclusive right and bottom edges.
            android.widget.LinearLayout.LayoutParams surfaceParams = new android.widget.LinearLayout.LayoutParams(rect.right - rect.left, rect.bottom - rect.top);
            surfaceView.setLayoutParams(surfaceParams);
        }
    }
}
