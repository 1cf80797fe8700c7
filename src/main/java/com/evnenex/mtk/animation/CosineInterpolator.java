/*
 * Eases in and out along half a cosine wave, slow at both ends and fastest in the middle.
 */
package com.evnenex.mtk.animation;

import android.view.animation.Interpolator;

/**
 * An interpolator that is simple harmonic motion.
 */
public final class CosineInterpolator implements Interpolator {
    /**
     * @param input A value between 0.0 and 1.0 indicating our current point
     *        in the animation where 0.0 represents the start and 1.0 represents
     *        the end
     * @return The interpolation value.
     */
    @Override
    public final float getInterpolation(float input) {
        // Example: input 0 gives cos(π)/2 + 0.5 = 0, input 0.5 gives 0.5, and input 1 gives
        // cos(2π)/2 + 0.5 = 1.
        return (float)(Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }
}
