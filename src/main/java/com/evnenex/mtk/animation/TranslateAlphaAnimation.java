/*
 * Moves an object in a straight line while blending its alpha, both from the same interpolated
 * time, and marks position and alpha as set.
 */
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
	 * {@inheritDoc}
	 */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation2 t) {
        float alpha = startAlpha + ((endAlpha - startAlpha) * interpolatedTime);
        t.setAlpha(alpha);
        
        float positionX = startX;
        float positionY = startY;

        // An axis whose start and end match keeps its start value with no arithmetic; otherwise,
        // for example, start 10 and end 50 at time 0.25 give 20.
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
