/*
 * Passes progress through unchanged, giving a constant rate.
 */
package com.evnenex.mtk.animation;

import android.view.animation.Interpolator;

/**
 * An interpolator where the rate of change is constant, usage:
 * <pre>
 *      LinearInterpolator interpolator = new LinearInterpolator();
 * </pre>
 */
public final class LinearInterpolator implements Interpolator {


    /**
     * Gets an interpolation number between 0 and 1.
     * 
     * @param input A value between 0.0 and 1.0 indicating our current point
     *        in the animation where 0.0 represents the start and 1.0 represents
     *        the end
     * @return The interpolation value, equal to the input.
     */
    @Override
    public final float getInterpolation(float input) {
        // There is no clamping: values outside 0–1 come back as they are, though Animation2 clamps
        // before calling.
        return input;
    }

}
