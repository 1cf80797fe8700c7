/*
 * Holds the shared lifecycle of an effect drawn over a UI component: attach binds a target and
 * rearms the effect, start adds one to the static activeCount, and stop drops both component
 * references, marks the effect done, takes one off the count and calls PalmUtils.markReady.
 * Subclasses supply paint and update.
 */
package com.evnenex.mtk.b;

import app.device.Graphics;
import com.evnenex.config.PalmUtils;
import com.evnenex.mtk.UiComponent;

public abstract class Effect {
    protected UiComponent owner;
    protected UiComponent target;
    protected boolean done = false;
    protected int duration = 500;
    protected int delay = 0;
    protected byte type = 0;
    protected boolean fixed = false;
    protected static int activeCount = 0;
    public byte priority = 0;
    public boolean started = false;
    public int frameCount = 0;

    public void stop() {
        this.owner = null;
        this.target = null;
        --activeCount;
        this.done = true;
        PalmUtils.markReady();
    }

    public abstract void paint(Graphics g);

    public final void attach(UiComponent comp) {
        this.owner = null;
        this.target = comp;
        // Clearing started only after a finished run lets a reused effect pass a subclass start
        // again.
        if (this.done) {
            this.started = false;
        }
        this.done = false;
    }

    public final void setFixed(boolean isFixed) {
        this.fixed = isFixed;
    }

    public void start() {
        ++activeCount;
    }

    public final void setDelay(int wait) {
        this.delay = wait;
    }

    public abstract boolean update();

    public final boolean isDone() {
        return this.done;
    }
}
