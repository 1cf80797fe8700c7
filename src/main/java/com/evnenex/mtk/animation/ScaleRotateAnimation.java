/*
 * Grows an object from one size to another while rotating it. The constructor turns the two sizes
 * into a starting scale relative to the target size, a fixed translation of half the size
 * difference, and a pivot at half the target size. applyTransformation blends the scale toward 1
 * and the rotation from 0 to the given degrees.
 */
package com.evnenex.mtk.animation;

/**
 * An animation that controls the scale and the rotation of an object, usage:
 * <pre>
 *		ScaleRotateAnimation  scale = new ScaleRotateAnimation(0, 0, 20, 30, 0);
 * </pre>
 */
public final class ScaleRotateAnimation extends Animation2 {
	private float fromWidth;
	private float fromHeight;
	private float toWidth;
	private float toHeight;
    
    private float degrees;
    
    private float translateX;
    private float translateY;
    
    private float pivotX;
    private float pivotY;

    private float startScaleX;
    private float startScaleY;
    private float endScaleX;
    private float endScaleY;
    
    /**
     * Constructor
     */
    public ScaleRotateAnimation(int from_w, int from_h, int to_w, int to_h, int degrees) {
        this.fromWidth = from_w;		
        this.fromHeight = from_h;	
        this.toWidth = to_w;		
        this.toHeight = to_h;		
                
        this.degrees = degrees;
        
        // Half the size difference; >> 1 rounds toward negative infinity, so going from 0 to 21
        // gives -11. For the usage example (0,0 to 20,30) this is (-10, -15), with pivot (10, 15).
        translateX = (from_w - to_w) >> 1;
        translateY = (from_h - to_h) >> 1;
        
        pivotX = to_w >> 1;
        pivotY = to_h >> 1;

        // Float division, so a target size of 0 gives Infinity or NaN instead of an exception. In
        // the usage example both start scales are 0, so the object grows from nothing to full
        // size.
        startScaleX = fromWidth / toWidth;
        startScaleY = fromHeight / toHeight;
        
        endScaleX = 1.0f;
        endScaleY = 1.0f;
        this.interpolator = new LinearInterpolator();
    }


	/**
	 * {@inheritDoc}
	 */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation2 t) {
    	float posX = startScaleX + (endScaleX - startScaleX) * interpolatedTime;   	
        float posY = startScaleY + (endScaleY - startScaleY) * interpolatedTime;   	
        // Rotation always starts at 0; for example, 90 degrees at time 0.5 gives 45.
        float posA = degrees * interpolatedTime;
        t.setScale(posX, posY);
        t.setRotation(posA);
        t.setPivot(pivotX, pivotY);
        t.setTranslate(translateX, translateY);
        t.setTypes(Transformation2.TYPE_SCALE | Transformation2.TYPE_TRANSLATE | Transformation2.TYPE_ROTATE);
    }
}
