/*
 * Runs a transition on a target component in three steps: start snapshots the screen under the
 * target where the type needs it and builds a Tween for that type, update polls the tween into
 * progress and sets done once it finishes, and paint draws each frame from progress. Types 1 and
 * 100 slide the target by shifting its layout, 2 slides it in from off screen, 3 fades the
 * snapshot out over it, 6 draws an off-screen copy of the target transformed by a growing factor,
 * and 10 wipes the snapshot away. stop undoes the layout shift for 1 and 100 and drops every
 * buffer.
 */
package com.evnenex.mtk.b;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;

public final class TimedEffect extends Effect {
    private int mode;
    private boolean reverse;
    /**
     * Current tween value read by paint: a pixel offset for slides and wipes, an alpha level for
     * type 3 and a percentage for type 6.
     */
    private int progress;
    private BitmapImage image = null;
    private int[] pixels = null;
    private short[] shortPixels = null;
    private final boolean fixedFlag = true;
    private final boolean loopFlag = true;
    private boolean drawImage = true;
    /**
     * Null until start builds it and again after stop; update returns false while it is null.
     */
    private Tween motion = null;
    private BitmapImage frames = null;
    private boolean firstFrame = true;

    private TimedEffect(byte type) {
        this.type = type;
    }

    public static TimedEffect create(byte type, int mode, boolean reverse, int duration, boolean drawImage) {
        TimedEffect effect = new TimedEffect(type);
        effect.mode = mode;
        effect.reverse = reverse;
        effect.duration = duration;
        effect.progress = 0;
        effect.drawImage = drawImage;
        return effect;
    }

    public static TimedEffect createSimple(int duration) {
        TimedEffect effect = new TimedEffect((byte) 3);
        effect.duration = duration;
        return effect;
    }

    /**
     * Paints the target and its children translated by the given offset.
     */
    private void drawShifted(Graphics g, int dx, int dy) {
        g.translate((float) dx, (float) dy);
        target.paintWithChildren(g, false);
        g.translate((float) -dx, (float) -dy);
    }

    public static TimedEffect createTimed(int duration) {
        TimedEffect effect = new TimedEffect((byte) 6);
        effect.duration = duration;
        return effect;
    }

    private void prepareImage() {
        // Only a type 1 slide with drawImage off skips the snapshot, because that case never draws
        // the image.
        if (type != 1 || this.drawImage) {
            // A target at the origin that covers the whole game area gets a full-size copy of the
            // canvas screen; any other target gets just its own rectangle from copyScreenBuffer.
            if (target.x == 0 && target.y == 0 && target.width >= GameConfig.gameWidth && target.height >= GameConfig.gameHeight) {
                image = BitmapImage.createEmpty(GameConfig.gameWidth, GameConfig.gameHeight);
                Graphics ctx = image.getPixelAccessor();
                ctx.drawBitmap(GameMidlet.getMainCanvas().getScreen(), 0.0F, 0.0F, 20);
            } else {
                image = GameMidlet.getMainCanvas().copyScreenBuffer(target.x, target.y, target.width, target.height);
            }
        }
    }

    @Override
    public final void stop() {
        // These types move the target through layout, so its offset is put back to 0, 0 or the
        // target would stay shifted after the effect ends.
        if (type == 1 || type == 100) {
            target.layout(0, 0);
        }

        this.pixels = null;
        this.shortPixels = null;
        this.motion = null;
        this.image = null;
        this.frames = null;
        super.stop();
    }

    @Override
    public final void paint(Graphics g) {
        if (done) {
            target.paintWithChildren(g, false);
        } else if (this.priority == 1 && motion != null && !motion.isStarted()) {
            // With priority 1, nothing is drawn while the tween's delay is still running.
            return;
        } else {
            ++frameCount;

            switch (type) {
                case 1:
                    if (mode == 0) {
                        g.clipRect(target.x, target.y, target.width, target.height);
                        if (this.drawImage) {
                            // The snapshot sits one full width away from the shifted target, on
                            // the side it moves toward, so the two fill the clipped area: with
                            // width 240 and progress -60 the target is 60 to the left and the
                            // image starts at x + 180.
                            g.drawBitmap(image, target.x + progress + (progress > 0 ? -1 : 1) * target.width, target.y, 20);
                        }
                        target.layout(progress, 0);
                        drawShifted(g, progress, 0);
                    } else {
                        g.clipRect(target.x, target.y, target.width, target.height);
                        if (this.drawImage) {
                            g.drawBitmap(image, target.x, target.y + progress + (progress > 0 ? -1 : 1) * target.height, 20);
                        }
                        target.layout(0, progress);
                        drawShifted(g, 0, progress);
                    }
                    break;
                case 2:
                    if (mode == 0) {
                        drawShifted(g, progress, 0);
                    } else {
                        drawShifted(g, 0, progress);
                    }
                    break;
                case 3:
                    // Progress comes from a tween running from 256 down to 0, so it is clamped
                    // into 0..255 before being shifted into the top byte as alpha.
                    if (progress > 255) {
                        progress = 255;
                    } else if (progress < 0) {
                        progress = 0;
                    }
                    int alphaVal = progress << 24;
                    target.paintWithChildren(g, false);
                    g.clipRect(target.x, target.y, target.width, target.height);
                    int w = image.getWidth();
                    int h = image.getHeight();
                    // The snapshot is read and drawn one row at a time through a buffer one row
                    // wide, which is released after the loop.
                    this.pixels = new int[w];

                    for (int y = 0; y < h; ++y) {
                        image.readPixels(this.pixels, w, y, w);
                        int x;
                        for (x = 0; x < w; ++x) {
                            // Keeps each pixel's low 24 colour bits and replaces the top byte, so
                            // at progress 128 every snapshot pixel gets the same alpha byte of
                            // 128.
                            this.pixels[x] = alphaVal | this.pixels[x] & 16777215;
                        }
                        g.drawPixels(this.pixels, w, target.x, target.y + y, w);
                    }

                    this.pixels = null;
                    break;
                case 6:
                    g.drawBitmap(image, target.x, target.y, 20);
                    // The target is painted into the off-screen frames buffer, clipped to its own
                    // size. That buffer is then drawn about the target's centre with progress /
                    // 100 as the factor, which rises from 0 to 1 as the tween runs from 0 to 100;
                    // the snapshot drawn first serves as the backdrop.
                    Graphics fbg = this.frames.getPixelAccessor();
                    if (fbg != null) {
                        fbg.clipRect(0, 0, target.width, target.height);
                    }

                    target.paintWithChildren(fbg, false);
                    g.clipRect(target.x, target.y, target.width, target.height);
                    g.drawTransformed(this.frames, target.x + (target.width >> 1), target.y + (target.height >> 1), 3, (float) progress / 100.0F, target.x + (target.width >> 1), target.y + (target.height >> 1));
                    break;
                case 10:
                    target.paintWithChildren(g, false);
                    if (mode == 0) {
                        // Forward wipes clip to the part right of, or below, progress, which
                        // shrinks as progress runs from 0 to the full size. Reverse wipes clip to
                        // the part left of, or above, progress as it runs from the full size to 0.
                        // The snapshot drawn into that clip leaves the target painted under it
                        // uncovered.
                        if (reverse) {
                            g.clipRect(target.x, target.y, progress, target.height);
                        } else {
                            g.clipRect(target.x + progress, target.y, target.width - progress, target.height);
                        }
                    } else if (reverse) {
                        g.clipRect(target.x, target.y, target.width, progress);
                    } else {
                        g.clipRect(target.x, target.y + progress, target.width, target.height - progress);
                    }
                    g.drawBitmap(image, target.x, target.y, 20);
                    break;
                case 100:
                    if (mode == 0) {
                        target.layout(progress, 0);
                        drawShifted(g, progress, 0);
                    } else {
                        target.layout(0, progress);
                        drawShifted(g, 0, progress);
                    }
                    break;
            }

        }
    }

    @Override
    public final void start() {
        // Type 0 never starts, so it gets no tween and update keeps returning false.
        if (type != 0) {
            if (!target.hasClipBounds()) {
                done = true;
            } else if (!started) {
                started = true;
                super.start();
                try {
                    int lo;
                    int hi;
                    switch (type) {
                        case 1:
                            prepareImage();
                            // Mode 0 slides horizontally: reverse starts one width to the right
                            // and otherwise one width to the left, and both end at offset 0; other
                            // modes use the height the same way.
                            motion = Tween.create(mode == 0 ? (reverse ? target.width : -target.width) : (reverse ? target.height : -target.height), 0, duration);
                            motion.setDelay(delay);
                            break;
                        case 2:
                            // Starts with the target just off screen. In reverse it starts at
                            // gameWidth - x, so a target at x 40 in a 240-wide game starts at 200;
                            // otherwise it starts at -width - x, which puts its right edge on the
                            // left screen edge.
                            motion = Tween.create(mode == 0 ? (reverse ? GameConfig.gameWidth - target.x : -target.width - target.x) : (reverse ? GameConfig.gameHeight - target.y : -target.height - target.y), 0, duration);
                            motion.setDelay(delay);
                            break;
                        case 3:
                            prepareImage();
                            motion = Tween.create(256, 0, duration);
                            motion.setDelay(delay);
                            break;
                        case 6:
                            prepareImage();
                            motion = Tween.create(0, 100, duration);
                            motion.setDelay(delay);
                            this.frames = GameMidlet.getMainCanvas().getCachedBuffer(target.width, target.height);
                            break;
                        case 10:
                            prepareImage();
                            lo = 0;
                            hi = 0;
                            // The tween runs from 0 to the full size forward, or from the full
                            // size to 0 in reverse, to match the clip rectangles in paint.
                            if (mode == 0) {
                                if (reverse) {
                                    lo = target.width;
                                } else {
                                    hi = target.width;
                                }
                            } else if (reverse) {
                                lo = target.height;
                            } else {
                                hi = target.height;
                            }
                            motion = Tween.create(lo, hi, duration);
                            motion.setDelay(delay);
                            break;
                        case 100:
                            motion = Tween.create(mode == 0 ? (reverse ? target.width : -target.width) : (reverse ? target.height : -target.height), 0, duration);
                            motion.setDelay(delay);
                    }

                } catch (Throwable err) {
                    err.printStackTrace();
                    // stop() clears the target, so keep it for the cleanup below
                    UiComponent failed = target;
                    done = true;
                    stop();
                    failed.clearTransition();
                }

            }
        }
    }

    @Override
    public final boolean update() {
        if (motion == null) {
            return false;
        } else {
            // The tween begins on the first update rather than in start, so its delay counts from
            // the first polled frame.
            if (firstFrame) {
                motion.begin();
                firstFrame = false;
            }

            progress = motion.value();
            if (motion.isFinished()) {
                done = true;
            }

            // True on the frame that finishes the tween and sets done as well; false comes only
            // when no tween exists.
            return true;
        }
    }
}
