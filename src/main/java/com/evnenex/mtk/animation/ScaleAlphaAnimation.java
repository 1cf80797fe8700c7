/*
 * Blends a uniform scale factor and an alpha level from one interpolated time. The constructor
 * clamps the 0–255 alphas to 0–1 fractions and picks a linear interpolator. applyTransformation
 * writes both values and marks scale and alpha as set.
 */
package com.evnenex.mtk.animation;

/**
 * An animation that controls the scale and the transparency of an object.  This can be used to create effects
 * such as zooming in or out, stretching or shrinking.
 */
public final class ScaleAlphaAnimation extends Animation2 {
    
	private float startScale;
    private float endScale;
    private float startAlpha;
    private float endAlpha;

    /**
     * Constructor that allows you to specify the scale factor that is used to scale both X and Y.
     *
     * @param startAlpha alpha level of starting point, the range is 0-255.
     * @param endAlpha   alpha level of ending point, the range is 0-255.
     * @param startScale scale factor at start of the animation
     * @param endScale   scale factor at end of the animation
     * @see Animation2#setDuration(long)
     */
    public ScaleAlphaAnimation(int startAlpha, int endAlpha, float startScale, float endScale) {
    	// Scale factors are kept as given, without clamping, so negative or large factors pass
    	// through.
    	this.startScale = startScale;
        this.endScale = endScale;

        this.startAlpha = startAlpha / 255.0f;
        this.endAlpha = endAlpha / 255.0f;

        this.startAlpha = Math.max(Math.min(this.startAlpha, 1f), 0f);
        this.endAlpha = Math.max(Math.min(this.endAlpha, 1f), 0f);
        this.interpolator = new LinearInterpolator();
    }


    /**
     * {@inheritDoc}
     * @param interpolatedTime timer value of animation.
     * @param t Transformation set.
     */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation2 t) {
        // Example with alphas 255 to 0 and scale 1.0 to 2.0: at time 0.25, scale is 1.25 and alpha
        // is 0.75.
        float scale = startScale + ((endScale - startScale) * interpolatedTime);
        t.setScale(scale, scale);
        
        float alpha = startAlpha + ((endAlpha - startAlpha) * interpolatedTime);
        t.setAlpha(alpha);
        // The flags 4 and 1 combine to 5, and this replaces any earlier types on the
        // transformation.
        t.setTypes(Transformation2.TYPE_SCALE | Transformation2.TYPE_ALPHA);
    }
}
