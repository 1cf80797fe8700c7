/*
 * Draws a slider bound to a MediaControl and turns arrow keys and pointer drags into value changes
 * on that control. The control is the parent when it is a MediaControl, otherwise the one given to
 * setModel. updateLayout scales sizes and derives the pixel travel and, in frame mode, the frame
 * count and key step. onUpdate then reads the maximum and current value through computeThumbOffset
 * and caches the thumb offset that paintForeground draws from. The select key toggles, and any
 * pointer event sets, an active state that gates arrow-key adjustment and is shown through
 * ComponentContainer highlighting.
 */
package com.evnenex.mtk.control.player;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.TouchState;

public final class SlideBar extends UiComponent {
    /**
     * 0 lays the track out vertically with the value growing upward; any other value lays it out
     * horizontally with the value growing rightward.
     */
    public int direction = 0;
    /**
     * Image drawn as the thumb; rebuilt from pendingThumb on each updateLayout and scaled in draw
     * mode 1.
     */
    public BitmapImage thumb;
    public BitmapImage pendingThumb;
    /**
     * Track origin relative to x and y, scaled in updateLayout.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Track extent in pixels along the slide axis; in frame mode replaced by the cell height or
     * width.
     */
    public int trackLength;
    /**
     * Multiplier for each arrow-key step sent to setVolume; in frame mode recomputed as 100 spread
     * over the frame gaps.
     */
    public int stepScale;
    /**
     * 0 draws only the thumb image, 1 a rounded bar in trackColor filled in thumbColor up to the
     * thumb, and 2 a cell of frameImage chosen by value; painting treats any other value like 2,
     * but frameIndex is only updated for 2.
     */
    public int drawMode;
    public BitmapImage frameImage;
    /**
     * Cell size in frameImage; in draw mode 1 also the bar thickness and the basis for thumb
     * scaling.
     */
    public int cellWidth;
    public int cellHeight;
    public int trackColor;
    public int thumbColor;
    /**
     * Thumb position in pixels from the start of the track, cached by onUpdate for painting.
     */
    private int thumbOffset;
    /**
     * Last thumb position on screen; paintForeground and dispatchPointer both overwrite these.
     */
    private int thumbX;
    private int thumbY;
    /**
     * Where inside the thumb the current drag grabbed it, along the slide axis.
     */
    private int dragStartX2;
    private int dragStartY2;
    /**
     * Pixels the thumb can move: trackLength minus thumbSize.
     */
    private int travel;
    private int thumbSize;
    private int frameTotal;
    private int frameIndex;
    /**
     * Value units per frame; computed only when it is still 0, then kept.
     */
    private int singleStep;
    /**
     * Maximum last read from the control; it is written only by computeThumbOffset, and while it
     * is 0 the select key and pointer events change nothing.
     */
    private int maxLength;
    /**
     * True while the slider is in adjust mode and highlighted; arrow keys change the value only
     * then.
     */
    private boolean active;
    private MediaControl model;

    public SlideBar(String name) {
        // Starts with no images or control and a step multiplier of 1.
        super(name);
        this.thumb = null;
        this.pendingThumb = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.trackLength = 0;
        this.stepScale = 1;
        this.drawMode = 0;
        this.frameImage = null;
        this.cellWidth = 0;
        this.cellHeight = 0;
        this.trackColor = -1;
        this.thumbColor = 0;
        this.thumbOffset = 0;
        this.thumbX = 0;
        this.thumbY = 0;
        this.dragStartX2 = 0;
        this.dragStartY2 = 0;
        this.travel = 0;
        this.thumbSize = 0;
        this.frameTotal = 0;
        this.frameIndex = 0;
        this.singleStep = 0;
        this.maxLength = 0;
        this.active = false;
        this.model = null;
    }

    /**
     * Pixel x of cell n in a row-major sheet, e.g. with 4 columns cell 6 sits in column 2, so 2 *
     * cellWidth.
     */
    private int cellOffsetX(int n, BitmapImage bitmapImage) {
        return n % this.addSprite(bitmapImage) * this.cellWidth;
    }

    // Number of frame cells per row in the image.
    private int addSprite(BitmapImage bitmapImage) {
        // A null image gives 0, a non-positive cellWidth counts the sheet as one column, otherwise
        // width over cellWidth rounded down and at least 1; e.g. 100 pixels with 30-pixel cells
        // gives 3.
        return bitmapImage == null ? 0 : this.cellWidth <= 0 ? 1 : Math.max(bitmapImage.getWidth() / this.cellWidth, 1);
    }

    /**
     * Prefers the parent when it is a MediaControl, falling back to the setModel control; may
     * return null.
     */
    private MediaControl getText() {
        return this.parent != null && this.parent instanceof MediaControl ? (MediaControl)this.parent : this.model;
    }

    // Thumb offset along the track for the current value; in frame mode also picks the frame.
    private int computeThumbOffset() {
        final MediaControl text = this.getText();
        int n;
        if (text != null) {
            // Refreshes maxLength from getVolume on every call, so key and pointer handling see
            // the latest maximum.
            this.maxLength = text.getVolume();
            if (this.maxLength == 0) {
                n = 0;
            }
            else {
                // Current value from getBrightness, capped at the maximum so the thumb cannot pass
                // the track end.
                final int min = Math.min(text.getBrightness(), this.maxLength);
                if (this.drawMode == 2) {
                    if (this.singleStep > 0) {
                        // Rounds to the nearest frame with ties going down: with a step of 25, 70
                        // gives 2 plus a remainder of 20, above 12, so frame 3, while 60 stays on
                        // frame 2.
                        this.frameIndex = min / this.singleStep;
                        if (min % this.singleStep > this.singleStep / 2) {
                            ++this.frameIndex;
                        }
                        this.frameIndex = Math.min(this.frameTotal - 1, this.frameIndex);
                        this.frameIndex = Math.max(0, this.frameIndex);
                    }
                    else if (this.frameTotal > 0) {
                        // First frame-mode pass with no step yet: the step is maxLength divided
                        // over frameTotal - 1 gaps, rounded up, e.g. maxLength 100 with 5 frames
                        // gives 25; a single frame counts as one gap.
                        this.singleStep = this.maxLength / Math.max(1, this.frameTotal - 1) + ((this.maxLength % Math.max(1, this.frameTotal - 1) > 0) ? 1 : 0);
                        this.frameIndex = 0;
                        text.setBrightness(this.singleStep);
                        this.logger.debug("SlideBar [debug] --- maxLength is :" + this.maxLength);
                        this.logger.debug("SlideBar [debug] --- singleStep is :" + this.singleStep);
                    }
                }
                // Scales the capped value onto the pixel travel with truncating division, e.g.
                // travel 80 and value 30 of 120 gives 20.
                n = this.travel * min / this.maxLength;
            }
        }
        else {
            n = 0;
        }
        return n;
    }

    private int cellOffsetY(int n, BitmapImage bitmapImage) {
        return n / this.addSprite(bitmapImage) * this.cellHeight;
    }

    @Override
    public final void unfocus() {
        super.unfocus();
        // Leaving focus ends adjust mode and removes the highlight; nothing happens when not
        // active.
        if (this.active) {
            this.active = !this.active;
            GameMidlet.mainCanvas.requestRepaint();
            ComponentContainer.setHighlighted(this, false);
        }
    }

    @Override
    public final byte handleKey(final byte b, final int n) {
        // The superclass sees the key first; its results 1 and 3 are returned untouched, otherwise
        // the result is 1 when this slider uses the key and 2 when it does not.
        byte b2 = super.handleKey(b, n);
        if (b2 != 1 && b2 != 3) {
            keyNotHandled: {
                if (this.active && isDirectionKey(n) && (b == 21 || b == 22)) {
                    final MediaControl text = this.getText();
                    if (text != null) {
                        int n2;
                        // Vertical sliders take key 1 as +1 and 2 as -1; horizontal ones take 8 as
                        // +1 and 4 as -1; any other key ends with 2.
                        if (this.direction == 0) {
                            if (n == 1) {
                                n2 = 1;
                            }
                            else {
                                if (n != 2) {
                                    break keyNotHandled;
                                }
                                n2 = -1;
                            }
                        }
                        else if (n == 8) {
                            n2 = 1;
                        }
                        else {
                            if (n != 4) {
                                break keyNotHandled;
                            }
                            n2 = -1;
                        }
                        // Sends the signed step times stepScale, e.g. -1 with stepScale 25 sends
                        // -25.
                        text.setVolume(n2 * this.stepScale);
                        b2 = 1;
                        return b2;
                    }
                }
                else if (b == 23 && n == 16 && this.maxLength != 0) {
                    if (this.active) {
                        GameMidlet.mainCanvas.requestRepaint();
                        ComponentContainer.setHighlighted(this, false);
                    }
                    else {
                        GameMidlet.mainCanvas.requestRepaint();
                        ComponentContainer.setHighlighted(this, true);
                    }
                    this.active = !this.active;
                    b2 = 1;
                    return b2;
                }
            }
            b2 = 2;
        }
        return b2;
    }

    public final void setModel(final MediaControl model) {
        this.model = model;
    }

    @Override
    public final void updateLayout(final boolean b) {
        super.updateLayout(b);
        // Resolves the track length on the axis chosen by direction.
        this.trackLength = this.resolveCoord(this.trackLength, 1404, this.direction == 0 ? 1 : 0, false);
        this.offsetX = this.scaleX(this.offsetX, 1402);
        this.offsetY = this.scaleY(this.offsetY, 1403);
        this.cellWidth = this.scaleX(this.cellWidth, 3003);
        this.cellHeight = this.scaleY(this.cellHeight, 3004);
        // Restarts from the source image so each layout scales it once rather than scaling an
        // earlier scaled result.
        this.thumb = this.pendingThumb;
        if (this.thumb != null) {
            if (this.direction == 0) {
                if (this.drawMode == 1) {
                    // Draw mode 1 stretches the thumb across the track to twice the bar thickness,
                    // keeping its length along it; a null scale result keeps the unscaled image.
                    final BitmapImage scale = BitmapImage.scale(this.thumb, 0, 0, this.thumb.getWidth(), this.thumb.getHeight(), this.cellWidth << 1, this.thumb.getHeight(), true);
                    if (scale != null) {
                        this.thumb = scale;
                    }
                }
                // thumbSize is the thumb's extent along the slide axis: height when vertical,
                // width when horizontal.
                this.thumbSize = this.thumb.getHeight();
            }
            else {
                if (this.drawMode == 1) {
                    final BitmapImage scale2 = BitmapImage.scale(this.thumb, 0, 0, this.thumb.getWidth(), this.thumb.getHeight(), this.thumb.getWidth(), this.cellHeight << 1, true);
                    if (scale2 != null) {
                        this.thumb = scale2;
                    }
                }
                this.thumbSize = this.thumb.getWidth();
            }
        }
        else {
            this.thumbSize = 0;
        }
        if (this.drawMode == 2 && this.frameImage != null) {
            // Frame count is columns times rows, each at least 1, e.g. a 200 by 60 sheet of 40 by
            // 30 cells gives 5 times 2 = 10.
            this.frameTotal = ((this.cellWidth > 0) ? Math.max(1, this.frameImage.getWidth() / this.cellWidth) : 1) * ((this.cellHeight > 0) ? Math.max(1, this.frameImage.getHeight() / this.cellHeight) : 1);
            // Spreads 100 over frameTotal - 1 gaps, rounding up: 5 frames give 25, 4 frames give
            // 34, one frame gives 100.
            this.stepScale = 100 / Math.max(1, this.frameTotal - 1) + ((100 % Math.max(1, this.frameTotal - 1) > 0) ? 1 : 0);
            this.stepScale = Math.max(1, this.stepScale);
            // In frame mode the track spans one cell along the slide axis.
            if (this.direction == 0) {
                this.trackLength = this.cellHeight;
            }
            else {
                this.trackLength = this.cellWidth;
            }
            this.logger.debug("frameCount is :" + this.frameTotal);
        }
        // Zero when the thumb fills the track, in which case drags change nothing.
        this.travel = this.trackLength - this.thumbSize;
    }

    @Override
    public final byte dispatchPointer(final byte b, final TouchState touchState) {
        // As in handleKey, superclass results 1 and 3 pass through; otherwise the event is
        // consumed with 1, even with no control or maximum.
        byte b2 = super.dispatchPointer(b, touchState);
        if (b2 != 1 && b2 != 3) {
            final MediaControl text = this.getText();
            if (this.maxLength != 0 && text != null) {
                // Any pointer event here enters adjust mode; unlike the select key it never leaves
                // it.
                if (!this.active) {
                    this.active = !this.active;
                    GameMidlet.mainCanvas.requestRepaint();
                    ComponentContainer.setHighlighted(this, true);
                }
                // Event 25 uses the touch start point and sets up the grab; 26 uses the current
                // point and continues it.
                if (b == 25 || b == 26) {
                    int n;
                    if (b == 25) {
                        n = touchState.startX;
                    }
                    else {
                        n = touchState.curX;
                    }
                    int n2 = (b == 25) ? touchState.startY : touchState.curY;
                    if (b == 25) {
                        // A press outside the track is consumed without moving the thumb.
                        if (this.direction == 0) {
                            if (n2 < this.y + this.offsetY || n2 > this.y + this.offsetY + this.trackLength) {
                                b2 = 1;
                                return b2;
                            }
                        }
                        else if (n < this.x + this.offsetX || n > this.x + this.offsetX + this.trackLength) {
                            b2 = 1;
                            return b2;
                        }
                    }
                    else if (this.direction == 0) {
                        // During a drag the coordinate is clamped to the track ends, so a pointer
                        // beyond the track acts as if at its end.
                        n2 = Math.min(Math.max(n2, this.y + this.offsetY), this.y + this.offsetY + this.trackLength);
                    }
                    else {
                        n = Math.min(Math.max(n, this.x + this.offsetX), this.x + this.offsetX + this.trackLength);
                    }
                    int n3 = 0;
                    computeDelta: {
                        if (this.direction == 0) {
                            // Vertical values grow upward, so the thumb top is measured back from
                            // the track's bottom end; this call also refreshes maxLength.
                            this.thumbY = this.y + this.offsetY + this.trackLength - this.computeThumbOffset() - this.thumbSize;
                            if (b == 25) {
                                // A press outside the thumb grabs its near edge and moves the
                                // thumb there at once: above gives a negative delta and grabs the
                                // top, below a positive delta and grabs the bottom; inside only
                                // records the grab offset.
                                if (n2 < this.thumbY) {
                                    n3 = n2 - this.thumbY;
                                    this.dragStartY2 = 0;
                                    break computeDelta;
                                }
                                if (n2 > this.thumbY + this.thumbSize) {
                                    n3 = n2 - this.thumbY - this.thumbSize;
                                    this.dragStartY2 = this.thumbSize;
                                    break computeDelta;
                                }
                                this.dragStartY2 = n2 - this.thumbY;
                                n3 = 0;
                                break computeDelta;
                            }
                            else {
                                // Delta is the pointer's distance from the grabbed point; positive
                                // means below it, which lowers the value.
                                n3 = n2 - (this.thumbY + this.dragStartY2);
                            }
                        }
                        else {
                            // Horizontal deltas are flipped so a positive delta still lowers the
                            // value, e.g. a press 10 pixels left of the thumb gives 10.
                            this.thumbX = this.x + this.offsetX + this.computeThumbOffset();
                            if (b == 25) {
                                if (n < this.thumbX) {
                                    n3 = this.thumbX - n;
                                    this.dragStartX2 = 0;
                                    break computeDelta;
                                }
                                if (n > this.thumbX + this.thumbSize) {
                                    n3 = this.thumbX + this.thumbSize - n;
                                    this.dragStartX2 = this.thumbSize;
                                    break computeDelta;
                                }
                                this.dragStartX2 = n - this.thumbX;
                                n3 = 0;
                                break computeDelta;
                            }
                            else {
                                n3 = this.thumbX + this.dragStartX2 - n;
                            }
                        }
                    }
                    // No movement, or no travel to divide by, ends the event without touching the
                    // control.
                    if (n3 == 0 || this.travel == 0){
						return 1;
					}
                    // Converts pixels to value units and subtracts: with maxLength 100 and travel
                    // 50, a delta of 10 lowers the current value by 20.
                    text.setDisplayMode(text.getBrightness() - n3 * this.maxLength / this.travel);
                }
                else {
                    // Other event codes drop the grab offsets.
                    this.dragStartX2 = 0;
                    this.dragStartY2 = 0;
                }
                b2 = 1;
            }
            else {
                b2 = 1;
            }
        }
        return b2;
    }

    @Override
    public final void paintForeground(final Graphics graphics) {
        // Nothing is drawn until clipBounds exists, the same condition under which onUpdate keeps
        // thumbOffset current.
        if (this.clipBounds != null) {
            graphics.setClip(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
            if (this.direction == 0) {
                this.thumbX = this.x + this.offsetX;
                // Uses thumbOffset cached by onUpdate, so the drawn thumb shows the value as of
                // the last update.
                this.thumbY = this.y + this.offsetY + this.trackLength - this.thumbOffset - this.thumbSize;
                if (this.drawMode == 0) {
                    if (this.thumb != null) {
                        graphics.drawImage(this.thumb, this.thumbX, this.thumbY, 17);
                    }
                }
                else if (this.drawMode == 1) {
                    if (this.cellWidth > 0) {
                        graphics.setColor(this.trackColor);
                        // thumbX is the bar's centre line, so the bar starts half its thickness to
                        // the left.
                        graphics.fillRoundRect(this.thumbX - (this.cellWidth >> 1), this.y + this.offsetY, this.cellWidth, this.trackLength, 5.0f, 5.0f);
                        graphics.setColor(this.thumbColor);
                        if (this.thumbOffset > 0) {
                            // Fill runs from the thumb's centre to the track bottom: top at thumbY
                            // + thumbSize/2 and height thumbOffset + thumbSize/2, which together
                            // end at y + offsetY + trackLength.
                            graphics.fillRoundRect(this.thumbX - (this.cellWidth >> 1), this.thumbY + (this.thumbSize >> 1), this.cellWidth, this.thumbOffset + (this.thumbSize >> 1), 5.0f, 5.0f);
                            // Away from the ends, a plain rectangle covers the fill's rounded
                            // upper end beneath the thumb.
                            if (this.thumbOffset > 5 && this.thumbOffset < this.trackLength - 5) {
                                graphics.fillRect(this.thumbX - (this.cellWidth >> 1), this.thumbY + (this.thumbSize >> 1), this.cellWidth, (this.thumbSize >> 1) + 5);
                            }
                        }
                        if (this.thumb != null) {
                            graphics.drawImage(this.thumb, this.thumbX, this.thumbY + (this.thumbSize >> 1), 3);
                        }
                    }
                }
                else if (this.frameImage != null) {
                    // Draws the frameIndex cell at the track origin.
                    graphics.drawRegion(this.frameImage, this.cellOffsetX(this.frameIndex, this.frameImage), this.cellOffsetY(this.frameIndex, this.frameImage), this.cellWidth, this.cellHeight, this.x + this.offsetX, this.y + this.offsetY, 17);
                }
            }
            else {
                this.thumbX = this.x + this.offsetX + this.thumbOffset;
                this.thumbY = this.y + this.offsetY;
                if (this.drawMode == 0) {
                    if (this.thumb != null) {
                        graphics.drawImage(this.thumb, this.thumbX, this.thumbY, 6);
                    }
                }
                else if (this.drawMode == 1) {
                    if (this.cellHeight > 0) {
                        graphics.setColor(this.trackColor);
                        // The horizontal bar is centred on thumbY across its thickness.
                        graphics.fillRoundRect(this.x + this.offsetX, this.thumbY - (this.cellHeight >> 1), this.trackLength, this.cellHeight, 5.0f, 5.0f);
                        graphics.setColor(this.thumbColor);
                        if (this.thumbOffset > 0) {
                            // Fill runs from the track start to the thumb's centre, thumbOffset +
                            // thumbSize/2 pixels long.
                            graphics.fillRoundRect(this.x + this.offsetX, this.thumbY - (this.cellHeight >> 1), this.thumbOffset + (this.thumbSize >> 1), this.cellHeight, 5.0f, 5.0f);
                            if (this.thumbOffset > 5 && this.thumbOffset < this.trackLength - 5) {
                                // Covers the fill's rounded right end, ending at the thumb's
                                // centre.
                                graphics.fillRect(this.x + this.offsetX + this.thumbOffset - 5, this.thumbY - (this.cellHeight >> 1), (this.thumbSize >> 1) + 5, this.cellHeight);
                            }
                        }
                        if (this.thumb != null) {
                            graphics.drawImage(this.thumb, this.thumbX + (this.thumbSize >> 1), this.thumbY, 3);
                        }
                    }
                }
                else if (this.frameImage != null) {
                    graphics.drawRegion(this.frameImage, this.cellOffsetX(this.frameIndex, this.frameImage), this.cellOffsetY(this.frameIndex, this.frameImage), this.cellWidth, this.cellHeight, this.x + this.offsetX, this.y + this.offsetY, 6);
                }
            }
        }
    }

    @Override
    public final void onUpdate() {
        if (this.clipBounds != null) {
            // Also refreshes maxLength and, in frame mode, frameIndex.
            this.thumbOffset = this.computeThumbOffset();
        }
    }

    @Override
    public final void release() {
        // Drops image and control references; with pendingThumb cleared, a later updateLayout sets
        // thumbSize to 0.
        super.release();
        this.thumb = null;
        this.pendingThumb = null;
        this.frameImage = null;
        this.model = null;
    }
}
