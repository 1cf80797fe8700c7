/*
 * Fades between two alpha levels given on a 0–255 scale. The constructor turns them into clamped
 * 0–1 fractions and picks a linear interpolator. Animation2 then calls applyTransformation each
 * frame to write the blended alpha.
 */
package com.evnenex.mtk.animation;

/**
 * an animation that controls the alpha level of an object.
 * Useful for fading objects. it uses interpolator and animation
 * listeners to control the animation, usage:
 * <pre>
 *      AlphaAnimation animation = new AlphaAnimation(255, 100);
 *      animation.setInterpolator(new AccelerateInterpolator());
 *      animation.setDuration(1000);
 * </pre>
 */
public final class AlphaAnimation extends Animation2 {

    private float startAlpha;
    private float endAlpha;

    /**
     * Creates a new animation that controls the transparency of
     * an object.
     * @param startAlpha starting alpha level of the animation.
     * the range of alpha level is 0-255.
     * @param endAlpha ending alpha level of the animation.
     * @see Animation2#setInterpolator
     * @see Animation2#setDuration(long)
     */
    public AlphaAnimation(int startAlpha, int endAlpha) {
    	this.startAlpha = startAlpha / 255.0f;
        this.endAlpha = endAlpha / 255.0f;

        // Out-of-range levels are clamped, e.g. 300 becomes 1.0 and -20 becomes 0.
        this.startAlpha = Math.max(Math.min(this.startAlpha, 1f), 0f);
        this.endAlpha = Math.max(Math.min(this.endAlpha, 1f), 0f);
        this.interpolator = new LinearInterpolator();
    }


	/**
	 * {@inheritDoc}
	 */
    @Override
    protected final void applyTransformation(float interpolatedTime,
    		                              Transformation2 t) {
        // Example with levels 255 and 100: start is 1.0 and end about 0.392, so at interpolated
        // time 0.5 alpha is about 0.696.
        float alpha = startAlpha + ((endAlpha - startAlpha) * interpolatedTime);
        t.setAlpha(alpha);
        // Replaces the type flags, so only alpha is marked as set by this animation.
        t.setTypes(Transformation2.TYPE_ALPHA);
    }
}
