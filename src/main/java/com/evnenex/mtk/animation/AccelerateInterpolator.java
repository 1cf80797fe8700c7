/*
 * Maps animation progress to its square, so motion starts slowly and speeds up toward the end.
 */
package com.evnenex.mtk.animation;

import android.view.animation.Interpolator;

/**
 * An interpolator that accelerates, usage:
 * <pre>
 *      AccelerateInterpolator interpolator = new AccelerateInterpolator();
 * </pre>
 */
public final class AccelerateInterpolator implements Interpolator {
    private final float    factor;
    private final double   exponent;

    /**
     * Constructor
     */
    public AccelerateInterpolator() {
        this.factor = 1.0f;
        this.exponent = 2.0;
    }

    /**
     * @param input A value between 0.0 and 1.0 indicating our current point
     *        in the animation where 0.0 represents the start and 1.0 represents
     *        the end
     * @return The interpolation value.
     */
    @Override
    public final float getInterpolation(float input) {
        // The constructor fixes factor at 1, so this returns input squared, e.g. 0.5 gives 0.25;
        // any other factor raises input to exponent instead.
        return factor == 1.0f ? input * input : (float)Math.pow(input, exponent);
    }

}
