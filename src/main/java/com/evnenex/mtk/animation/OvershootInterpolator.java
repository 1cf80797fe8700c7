/*
 * Runs past the end value and settles back to it, with a fixed tension of 2 setting how far it
 * overshoots.
 */
package com.evnenex.mtk.animation;

import android.view.animation.Interpolator;

/**
 * An interpolator where the change flings forward and overshoots the last value. Usage:
 * <pre>
 *      OvershootInterpolator interpolator = new OvershootInterpolator();
 * </pre>
 */
public final class OvershootInterpolator implements Interpolator {
    private final float    tension;

    /**
     * Constructor
     */

    public OvershootInterpolator() {
        this.tension = 2.0f;
    }


    /**
     * Gets the interpolation value.
     * @param input 0.0 and 1.0 indicating our current point
     *              in the animation where 0.0 represents the start and 1.0 represents
     *              the end
     * @return The interpolation value. This value may be more than 1.0.
     */

    @Override
    public final float getInterpolation(float input) {
        input -= 1.0f;
        // With t = input - 1 this is t²(3t + 2) + 1. Input 0 gives 0, input 0.8 gives 0.04 × 1.4 +
        // 1 = 1.056, and input 1 gives exactly 1.
        return input * input * ((tension + 1) * input + tension) + 1.0f;	
    }
}
