/*
 * Effect that, once its target has clip bounds, clips drawing to the target's bounds on each frame
 * and, for priority 1, holds frames back until a delay has passed. paint counts frames and arms a
 * one-shot timer that stop rearms. While the sprite field is null, paint does nothing and update
 * returns false. checkHighlight recomputes the inherited fixed flag from the effect type and the
 * target's place in the component tree.
 */
package com.evnenex.mtk.b;

import app.device.Graphics;
import app.stub.DefaultPlatform;
import app.stub.StubHandle;
import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;

public final class SpriteEffect extends Effect {
    private DefaultPlatform sprite;
    private long nextTime;
    private boolean flagP;
    private StubHandle image = null;
    private boolean flagQ = false;
    private boolean flagR = false;
    private static int nextSize = -1;
    private boolean needsTimer = true;

    private SpriteEffect(byte type) {
        this.type = type;
        this.image = null;
        // nextSize is static and set once, on the first construction: it starts at 0, so a
        // connected config gives 64 and otherwise Math.min(256, 0) leaves it at 0.
        if (nextSize < 0) {
            nextSize = 0;
            if (GameConfig.isConnected) {
                if (nextSize > 128) {
                    nextSize = 128;
                } else {
                    nextSize = 64;
                }
            } else {
                nextSize = Math.min(256, nextSize);
            }

        }
    }

    public static SpriteEffect create(byte type, int duration, boolean fixed) {
        SpriteEffect effect = new SpriteEffect(type);
        effect.duration = duration;
        effect.flagP = fixed;
        return effect;
    }

    public static SpriteEffect createSimple(int duration) {
        SpriteEffect effect = new SpriteEffect((byte) 6);
        effect.duration = duration;
        return effect;
    }

    public static SpriteEffect createFlagged(int duration, boolean loop, boolean image) {
        SpriteEffect effect = new SpriteEffect((byte) 7);
        effect.duration = duration;
        effect.flagP = image;
        effect.flagQ = loop;
        return effect;
    }

    public static SpriteEffect createTimed(int duration) {
        SpriteEffect effect = new SpriteEffect((byte) 9);
        effect.duration = duration;
        return effect;
    }

    /**
     * Sets nextTime only on the first call after construction or stop, so later frames are
     * measured against the same deadline.
     */
    private void startTimer() {
        if (this.needsTimer) {
            this.nextTime = System.currentTimeMillis() + (long) this.delay;
            this.needsTimer = false;
        }

    }

    @Override
    public final void stop() {
        try {
            this.image = null;
        } catch (Throwable err) {
            err.printStackTrace();
        }

        this.needsTimer = true;
        super.stop();
    }

    @Override
    public final void paint(Graphics g) {
        if (this.sprite != null) {
            if (this.done) {
                this.target.paintWithChildren(g, false);
            } else {
                if (this.priority == 1) {
                    // With a delay of 300, the first paint sets nextTime 300 ms ahead and draws
                    // nothing, and later paints return here until that time passes.
                    if (this.needsTimer && this.delay > 0) {
                        this.startTimer();
                        return;
                    }

                    // Without a delay, a fresh effect finds nextTime at 0 and passes; the
                    // startTimer call below then sets it to that frame's time.
                    if (System.currentTimeMillis() - this.nextTime <= 0L) {
                        return;
                    }
                }

                ++this.frameCount;
                g.clipRect(this.target.x, this.target.y, this.target.width, this.target.height);

                this.startTimer();
            }
        }
    }

    @Override
    public final void start() {
        if (this.target != null) {
            // A target without clip bounds ends the effect at once, without counting it in
            // activeCount.
            if (!this.target.hasClipBounds()) {
                this.done = true;
            } else if (!this.started) {
                this.started = true;
                try {
                    super.start();
                } catch (Throwable err) {
                    err.printStackTrace();
                    this.done = true;
                    this.stop();
                    this.target.clearTransition();
                }
            }
        }
    }

    @Override
    public final boolean update() {
        return this.sprite != null;
    }

    public final void checkHighlight() {
        this.fixed = false;
        switch (this.type) {
            case 4:
            case 7:
            case 8:
                // Types 4, 7 and 8 count as fixed only for a parentless target that is the main
                // canvas container's running child, and types 5 and 6 only for a target with a
                // parent; any other type leaves fixed false.
                if (this.target.parent == null && this.target == GameMidlet.getMainCanvas().getContainer().getRunningChild()) {
                    this.fixed = true;
                }
                break;
            case 5:
            case 6:
                if (this.target.parent != null) {
                    this.fixed = true;
                }
        }

    }
}
