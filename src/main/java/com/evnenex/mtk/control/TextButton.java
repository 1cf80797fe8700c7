/*
 * Shows a text label as a button: it sizes itself to the text on first layout, places the text by
 * hAlign and vAlign, and posts onBtnConfirm, onBtnChangeOn or onBtnChangeOff as key 21 and key 23
 * or pointer actions 0x19 and 0x1b press and release it. With state 0 a press highlights and a
 * release while selected unhighlights and confirms. With any other state each press-release pair
 * switches: from unselected it highlights and posts onBtnChangeOn, from selected it unhighlights
 * and posts onBtnChangeOff. The pressed and stateChanged flags carry a press to its release, and
 * unfocus or a release outside the bounds undoes a pending press.
 */
package com.evnenex.mtk.control;

import app.device.Graphics;
import app.device.TextMetrics;

import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.SceneManager;
import com.dalretra.android.TouchState;

public class TextButton extends UiComponent {
    public TextMetrics font;
    /**
     * fontStyle and fontSize start from GameConfig values and are passed to PalmUtils.getFont only
     * on the first layout.
     */
    public int fontStyle;
    public int fontSize;
    public String text;
    public boolean enabled;
    /**
     * Text color per stateCode; a negative entry means unset and is filled on first layout. If the
     * entry for the current stateCode is still negative, no text is drawn.
     */
    public int[] normalColors;
    /**
     * Outline color per stateCode, drawn one pixel around the text before the main pass; negative
     * means no outline. The default all-negative array stays that way, since filling copies only
     * non-negative entries.
     */
    public int[] focusColors;
    public byte hAlign;
    public byte vAlign;
    public int paddingX;
    public int paddingY;
    /**
     * 0 makes a push button; any other value makes each press-release pair switch between on and
     * off.
     */
    public byte state;
    /**
     * Draw position and anchor flags for the text, computed by layoutPosition from position, size,
     * padding and alignment.
     */
    protected int textX;
    protected int textAnchor;
    protected int textY;
    protected int textYAnchor;
    /**
     * True from a press until its release or cancel, for a state other than 0.
     */
    private boolean pressed;
    /**
     * True when the pending press itself turned the highlight on, so its release posts
     * onBtnChangeOn and a cancel turns the highlight off again.
     */
    private boolean stateChanged;

    public TextButton(String id) {
        super(id);
        font = null;
        fontStyle = GameConfig.tickCount;
        fontSize = GameConfig.loadProgress;
        text = null;
        enabled = true;
        normalColors = (new int[]{0, -1, -1, -1});
        focusColors = (new int[]{-1, -1, -1, -1});
        hAlign = 2;
        vAlign = 5;
        paddingX = 0;
        paddingY = 0;
        state = 0;
        textX = 0;
        textAnchor = 0x4;
        textY = 0;
        textYAnchor = 0x10;
        pressed = false;
        stateChanged = false;
    }

    @Override
    public final void unfocus() {
        // Losing focus cancels a pending press: a push button drops its highlight, and a change
        // started by this press is undone, without posting any event.
        if (state == 0 && selected) {
            SceneManager.getInstance();
            ComponentContainer.setHighlighted(this, false);
        } else if (state == 1 && pressed) {
            pressed = false;
            if (stateChanged) {
                stateChanged = false;
                SceneManager.getInstance();
                ComponentContainer.setHighlighted(this, false);
            }
        }
        super.unfocus();
    }

    @Override
    protected final byte handleKey(byte key, int type) {
        byte handled = super.handleKey(key, type);
        if (handled == 1 || handled == 3) {
            return handled;
        }
        return handleKeyAction(key, type);
    }

    @Override
    public void updateLayout(boolean force) {
        // laidOut is read before the base layout so that font lookup, sizing and color filling run
        // only on the first layout.
        boolean wasReady = laidOut;
        super.updateLayout(force);
        if (!wasReady) {
            font = PalmUtils.getFont(fontSize, fontStyle);
            // If sizing filled a zero width or height, the base layout runs again with force so it
            // sees the new size.
            if (this.measureSize()) {
                super.updateLayout(true);
            }
            if (enabled) {
                // Color fill: entry 0 takes the first non-negative entry after it, entry 1 falls
                // back to 0, entry 2 to 1, entry 3 to 0. So {-1, 5, -1, 7} becomes {5, 5, 5, 7},
                // and the default {0, -1, -1, -1} becomes all 0.
                if (normalColors[0] < 0) {
                    for (int i = 1; i < normalColors.length; ++i) {
                        if (normalColors[i] >= 0) {
                            normalColors[0] = normalColors[i];
                            break;
                        }
                    }
                }
                if (normalColors[1] < 0) {
                    normalColors[1] = normalColors[0];
                }
                if (normalColors[2] < 0) {
                    normalColors[2] = normalColors[1];
                }
                if (normalColors[3] < 0) {
                    normalColors[3] = normalColors[0];
                }
                if (focusColors[0] < 0) {
                    for (int i = 1; i < focusColors.length; ++i) {
                        if (focusColors[i] >= 0) {
                            focusColors[0] = focusColors[i];
                            break;
                        }
                    }
                }
                if (focusColors[1] < 0) {
                    focusColors[1] = focusColors[0];
                }
                if (focusColors[2] < 0) {
                    focusColors[2] = focusColors[1];
                }
                if (focusColors[3] < 0) {
                    focusColors[3] = focusColors[0];
                }
            }
        }
        // Runs on every layout, since the text position depends on x and y.
        this.layoutPosition();
    }

    /**
     * Replaces only a zero width or height, and only when text and font exist: text 50 wide with
     * padding 6 and 6 gives width 62. Returns whether anything changed.
     */
    protected boolean measureSize() {
        boolean sizeChanged = false;
        if (text != null && font != null) {
            if (width == 0) {
                width = font.stringWidth(text) + paddingLeft + paddingRight;
                sizeChanged = true;
            }
            if (height == 0) {
                height = font.getLineHeight() + paddingTop + paddingBottom;
                sizeChanged = true;
            }
        }
        return sizeChanged;
    }

    protected void layoutPosition() {
        // hAlign 0 offsets by paddingX from the left edge, 1 starts at the padded left, 3 ends at
        // the padded right, and any other value (default 2) centers in the padded width.
        if (hAlign == 0) {
            textX = x + paddingX;
            textAnchor = 0x4;
        } else if (hAlign == 1) {
            textX = x + paddingLeft;
            textAnchor = 0x4;
        } else if (hAlign == 3) {
            textX = x + width - paddingRight;
            textAnchor = 0x8;
        } else {
            textX = x + paddingLeft + ((width - paddingLeft - paddingRight) / 2);
            textAnchor = 0x1;
        }
        if (vAlign == 0) {
            textY = y + paddingY;
            textYAnchor = 0x10;
        } else if (vAlign == 4) {
            textY = y + paddingTop;
            textYAnchor = 0x10;
        } else if (vAlign == 6) {
            textY = y + height - paddingBottom;
            textYAnchor = 0x20;
        } else if (font != null) {
            // Any other vAlign (default 5) centers the line in the padded height: y 0, height 40,
            // padding 4 and 4, line height 16 gives (32 - 16) >> 1 = 8, so textY is 12. Without a
            // font textY keeps its earlier value.
            textY = y + paddingTop + (((((height - paddingTop) - paddingBottom) - font.getLineHeight()) >> 1));
            textYAnchor = 0x10;
        }
    }

    protected byte handleKeyAction(byte key, int type) {
        // With autoSize false the button ignores keys and returns 2.
        if (!autoSize) {
            return 2;
        }
        // Only event types 0x10 and 0x20000 are acted on; key 21 is the press and key 23 the
        // release.
        if (type == 0x10 || type == 0x20000) {
            if (key == 21) {
                if (state == 0) {
                    SceneManager.getInstance();
                    ComponentContainer.setHighlighted(this, true);
                } else {
                    // For a non-zero state, a press on an unselected button highlights it and
                    // records that this press began the change; on a selected one it only marks
                    // the press.
                    pressed = true;
                    if (!selected) {
                        stateChanged = true;
                        SceneManager.getInstance();
                        ComponentContainer.setHighlighted(this, true);
                    } else {
                        stateChanged = false;
                    }
                }
                return 1;
            }
            if (key == 23) {
                if (state == 0) {
                    if (selected) {
                        SceneManager.getInstance();
                        ComponentContainer.setHighlighted(this, false);
                        // The event's result passes through normalizeState before it is returned.
                        return this.normalizeState(postEvent("onBtnConfirm"));
                    }
                } else if (pressed) {
                    pressed = false;
                    if (stateChanged) {
                        stateChanged = false;
                        if (selected) {
                            return this.normalizeState(postEvent("onBtnChangeOn"));
                        }
                    } else if (selected) {
                        SceneManager.getInstance();
                        ComponentContainer.setHighlighted(this, false);
                        return this.normalizeState(postEvent("onBtnChangeOff"));
                    }
                }
                // Key 23 returns 1 even when nothing changed, such as a release with no pending
                // press.
                return 1;
            }
        }
        return 2;
    }

    @Override
    protected final byte dispatchPointer(byte action, TouchState state) {
        // The TouchState parameter is named state and shadows the field, so the button mode is
        // read as this.state below.
        byte handled = super.dispatchPointer(action, state);
        if (handled == 1 || handled == 3) {
            return handled;
        }
        if (!autoSize) {
            return 2;
        }
        // Pointer down and up follow the same press and release rules as keys 21 and 23 (a
        // ToggleButton's release toggles). A release outside the bounds undoes the highlight
        // without posting any event.
        if (action == 0x19) {
            if (this.state == 0) {
                SceneManager.getInstance();
                ComponentContainer.setHighlighted(this, true);
            } else {
                pressed = true;
                if (!selected) {
                    stateChanged = true;
                    SceneManager.getInstance();
                    ComponentContainer.setHighlighted(this, true);
                } else {
                    stateChanged = false;
                }
            }
            return 1;
        }
        if (action == 0x1b) {
            if (containsPoint(state.upX, state.upY)) {
                // A ToggleButton routes its release through handleKeyAction with key 23 and type
                // 0x10; other buttons repeat that logic inline but ignore what postEvent returns
                // and return 1.
                if (this instanceof ToggleButton) {
                    handleKeyAction((byte) 23, 0x10);
                } else if (this.state == 0) {
                    if (selected) {
                        SceneManager.getInstance();
                        ComponentContainer.setHighlighted(this, false);
                        this.postEvent("onBtnConfirm");
                    }
                } else if (pressed) {
                    pressed = false;
                    if (stateChanged) {
                        stateChanged = false;
                        if (selected) {
                            this.postEvent("onBtnChangeOn");
                        }
                    } else if (selected) {
                        SceneManager.getInstance();
                        ComponentContainer.setHighlighted(this, false);
                        this.postEvent("onBtnChangeOff");
                    }
                }
            } else {
                switch (this.state) {
                    case 0:
                        if (selected) {
                            SceneManager.getInstance();
                            ComponentContainer.setHighlighted(this, false);
                        }
                        break;
                    case 1:
                        if (pressed) {
                            pressed = false;
                            if (stateChanged) {
                                stateChanged = false;
                                SceneManager.getInstance();
                                ComponentContainer.setHighlighted(this, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return 1;
        }
        return 2;
    }

    @Override
    protected void paintForeground(Graphics graphics) {
        // Nothing is drawn without text, without visibleBounds, or when the text color for the
        // current stateCode is negative.
        if (text == null || visibleBounds == null || normalColors[stateCode] < 0) {
            return;
        }
        graphics.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);
        graphics.setFont(font);
        // Four copies shifted one pixel left, right, up and down form the outline under the main
        // text.
        if (focusColors[stateCode] >= 0) {
            graphics.setColor(focusColors[stateCode]);
            graphics.drawString(text, textX - 1, textY, textAnchor | textYAnchor);
            graphics.drawString(text, textX + 1, textY, textAnchor | textYAnchor);
            graphics.drawString(text, textX, textY - 1, textAnchor | textYAnchor);
            graphics.drawString(text, textX, textY + 1, textAnchor | textYAnchor);
        }
        graphics.setColor(normalColors[stateCode]);
        graphics.drawString(text, textX, textY, textAnchor | textYAnchor);
    }

    @Override
    public final void refreshVisibility() {
        // Recomputes the text position after the base refresh, so it follows the current bounds.
        super.refreshVisibility();
        this.layoutPosition();
    }
}
