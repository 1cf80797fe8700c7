/*
 * Moves an object between two points, using an interpolator chosen by a type code. The constructor
 * stores raw coordinates, and initialize must run before any frame: it resets the base state and
 * resolves the coordinates through resolveSize. applyTransformation blends each moving axis. An
 * axis that does not move gets a fixed marker value, so readers can tell which axis to leave
 * alone.
 */
package com.evnenex.mtk.animation;

/**
 * An animation that controls the position of an object.
 */
public final class TranslateAnimation2 extends Animation2 {
    /**
     * Resolved coordinates filled in by initialize; until then they are 0, so both axes count as
     * not moving.
     */
    private float fromX, toX;
    private float fromY, toY;

    // 0: absolute pixels, 1: relative to own size, 2: relative to parent size
    private int fromXType = 0;
    /**
     * All four types are 0, so resolveSize returns the stored values unchanged as pixels.
     */
    private int toXType = 0;
    private int fromYType = 0;
    private int toYType = 0;

    private float fromXValue = 0.0f;
    private float toXValue = 0.0f;

    private float fromYValue = 0.0f;
    private float toYValue = 0.0f;

    /**
     * Added to each moving coordinate; starts at 0.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;


    /**
     * Constructor of {@link TranslateAnimation2} using the cosine interpolator.
     *
     * @param fromX starting X location.
     * @param toX ending X location.
     * @param fromY starting Y location.
     * @param toY ending Y location.
     */
    public TranslateAnimation2(float fromX, float toX, float fromY, float toY) {
        // aniType 4 matches no branch below, so the cosine interpolator is used.
        this(fromX, toX, fromY, toY, 4);
    }

    /**
     * Constructor of {@link TranslateAnimation2}.
     * @param fromX   starting X location.
     * @param toX     ending X location.
     * @param fromY   starting Y location.
     * @param toY     ending Y location.
     * @param aniType interpolator type: 1 linear, 2 accelerate, 3 decelerate,
     *                5 overshoot, 6 bounce, any other value cosine.
     */

    public TranslateAnimation2(float fromX, float toX, float fromY, float toY, int aniType) {
        this.fromXValue = fromX;
        this.toXValue = toX;
        this.fromYValue = fromY;
        this.toYValue = toY;
        // This choice replaces the cosine default set by the base constructor.
        if(aniType == 1) {
        	this.interpolator = new LinearInterpolator();
        }
        else if(aniType == 2) {
            this.interpolator = new AccelerateInterpolator();
        }
        else if(aniType == 3) {
        	this.interpolator = new DecelerateInterpolator2();
        }
        else if(aniType == 5) {
        	this.interpolator = new OvershootInterpolator();
        }
        else if(aniType == 6) {
        	this.interpolator = new BounceInterpolator();
        }

        else {
        	this.interpolator = new CosineInterpolator();
		}
    }


	/**
	 * {@inheritDoc}
	 */
    @Override
    protected final void applyTransformation(float interpolatedTime,
    		                                       Transformation2 t) {
        // an axis without movement gets a fixed marker value
        float positionX = 2.1474836E9F, positionY = 2.1474836E9F;
        if (fromX != toX) {
        	// Example: from 0 to 100 at interpolated time 0.3 gives 30; a bounce or overshoot
        	// interpolator can push this past 100.
        	positionX = offsetX + fromX + ((toX - fromX) * interpolatedTime);
        }
        if (fromY != toY) {
        	positionY = offsetY + fromY + ((toY - fromY) * interpolatedTime);
        }

        t.setPosition(positionX, positionY);
        t.setTypes(Transformation2.TYPE_POSITION);
    }


    /**
     * {@inheritDoc}
     * Get the size and pick up the coordinate value
     */
    @Override
    public final void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        // super.initialize calls reset, so initializing again also restarts the repeat and
        // first-frame state.
        super.initialize(width, height, parentWidth, parentHeight);

        fromX = resolveSize(fromXType, fromXValue, width, parentWidth);
        toX = resolveSize(toXType, toXValue, width, parentWidth);
        fromY = resolveSize(fromYType, fromYValue, height, parentHeight);
        toY = resolveSize(toYType, toYValue, height, parentHeight);
    }

}
