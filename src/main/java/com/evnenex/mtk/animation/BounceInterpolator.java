/*
 * Eases toward 1 through four parabolic arcs: it rises to 1, then dips to 0.7, 0.9 and 0.95 in
 * shrinking bounces before ending at 1.
 */
package com.evnenex.mtk.animation;

import android.view.animation.Interpolator;

/**
 * An interpolator that bounces:
 * <pre>
 *      Interpolator interpolator = new BounceInterpolator();
 * </pre>
 */
public final class BounceInterpolator implements Interpolator {

    /**
     * @param input a value representing the elapsed fraction of the
     *              animation. 0 means the animation just started
     *              and 1 means the animation is finished.
     * @return the interpolated value
     */
    @Override
    public final float getInterpolation(float input)
    {
        // Scaling stretches the input across the four arcs. For example, input 1 becomes 1.1226
        // and gives about 1.0, and input 0.5 becomes 0.5613 and gives about 0.70.
        input *= 1.1226f;

        if (input < 0.3535f) return (float)(8.0F * input * input);
        else if (input < 0.7408f) {
            return (float)(8.0F * (input - 0.54719f) * (input - 0.54719f) + 0.7f);
        }
        else if (input < 0.9644f) {
            return (float)(8.0F * (input - 0.8526f) * (input - 0.8526f) + 0.9f);
        }
        else {
            return (float)(8.0F * (input - 1.0435f) * (input - 1.0435f) + 0.95f);
        }
    }
}
