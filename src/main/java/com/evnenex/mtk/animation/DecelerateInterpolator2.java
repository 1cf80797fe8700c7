/*
 * Starts fast and slows to a stop, with a factor that sets how sharply it slows.
 */
package com.evnenex.mtk.animation;

import android.view.animation.Interpolator;

/**
 * An interpolator that decelerates, usage:
 * <pre>
 *      Interpolator interpolator = new DecelerateInterpolator2();
 *  or:
 *     interpolator = new DecelerateInterpolator2(factor);
 * </pre>
 */
public final class DecelerateInterpolator2 implements Interpolator {
    private float    factor = 1.0f;

    /**
     * Constructor
     */
    public DecelerateInterpolator2() {
    }

    /**
     * Constructor
     */
    public DecelerateInterpolator2(float factor) {
        this.factor = factor;
    }

    @Override
    public final float getInterpolation(float input) {
        // Factor 1 gives 1 - (1-x)², so 0.5 becomes 0.75. Factor 2 raises 1-x to the fourth power,
        // so 0.5 becomes 0.9375. Factor 0 makes every input 0.
        return factor == 1.0f ? 1.0f - (1.0f - input) * (1.0f - input) :
            (float) (1.0 - Math.pow(
            (double)(1.0f - input), 2.0 * (double) factor));
    }
}
