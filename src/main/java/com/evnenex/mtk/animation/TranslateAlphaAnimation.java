package com.evnenex.mtk.animation;

/**
 * An animation that controls the position and the alpha level of an
 * object.
 */
public final class TranslateAlphaAnimation extends Animation2 {

	private float startX;
	private float endX;
	private float startY;
    private float endY;
    private float startAlpha;
    private float endAlpha;

    /**
     * Constructor that sets the path and the alpha levels of the object.
     *
     * @param startAlpha alpha level of starting point, the range is 0-255.
     * @param endAlpha   alpha level of ending point, the range is 0-255.
     * @param startX     starting X location.
     * @param endX       ending X location.
     * @param startY     starting Y location.
     * @param endY       ending Y location.
     */
    public TranslateAlphaAnimation(int startAlpha, int endAlpha, float startX, float endX, float startY, float endY) {
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
        this.startAlpha = Math.max(Math.min(startAlpha / 255.0f, 1f), 0f);
        this.endAlpha = Math.max(Math.min(endAlpha / 255.0f, 1f), 0f);
        this.interpolator = new LinearInterpolator();
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation2 t) {
        float alpha = startAlpha + ((endAlpha - startAlpha) * interpolatedTime);
        t.setAlpha(alpha);
        
        float positionX = startX;
        float positionY = startY;

        if (startX != endX) {
            positionX = startX + ((endX - startX) * interpolatedTime);
        }

        if (startY != endY) {
        	positionY = startY + ((endY - startY) * interpolatedTime);
        }

        t.setPosition(positionX, positionY);
        t.setTypes(Transformation2.TYPE_ALPHA | Transformation2.TYPE_POSITION);
    }
}
