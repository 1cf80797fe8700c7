/*
 * Holds one frame's output from an animation: alpha, position, scale, rotation with pivot, and
 * translation. A bit set records which of these the producing animation wrote. Animations write
 * values through the setters and replace the flags with setTypes. Readers should check getTypes,
 * because fields that were not written keep their defaults or earlier values.
 */
package com.evnenex.mtk.animation;

/**
 * A basic class to define a Transformation object that defines
 * the position, scale, rotate and alpha information of an object. Transforms
 * are generated from animations with a particular structure
 */
public final class Transformation2 {

    /**
     * A 0–1 fraction as written by the alpha animations; setAlpha does no clamping.
     */
    protected float alpha = 1f;
    /**
     * Both default to 1 until setPosition runs.
     */
    protected float positionX = 1f, positionY = 1f;
    protected float scaleX = 1f, scaleY = 1f;

    /**
     * In degrees, as set by setRotation.
     */
    protected float rotation;
    
    protected float pivotX;
    protected float pivotY;

    private float translateX;
    private float translateY;
    /**
     * An Internal structure that defines types
     */
    protected int types = TYPE_ALL;
    public static int TYPE_NONE = 0;
    /**
     * Bit values are ALPHA 1, POSITION 2, SCALE 4, TRANSLATE 8 and ROTATE 16, so TYPE_ALL is 31.
     */
    public static int TYPE_ALPHA = (0x01 << 0);
    public static int TYPE_POSITION = (0x01 << 1);
    public static int TYPE_SCALE = (0x01 << 2);
    public static int TYPE_TRANSLATE = (0x01 << 3);
    public static int TYPE_ROTATE = (0x01 << 4);
    public static int TYPE_ALL = TYPE_ALPHA | TYPE_POSITION | TYPE_SCALE | TYPE_TRANSLATE | TYPE_ROTATE;

    /**
     * get now transform types of transformation.
     * @return workon transform types of transformation.
     */
    public final int getTypes() {
        return types;
    }

    /**
     * set the alpha value of current transformation
     * @param   alpha  the alpha value to be set.
     */
    public final void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * set the position of current transformation
     * @param   positionX  the X axis value to be set.
     * @param   positionY  the Y axis value to be set.
     */
    public final void setPosition(float positionX, float positionY) {
        this.positionX = positionX;
        this.positionY = positionY;
    }
    
    /**
     * Set the transform types
     * @param	type  transform type flags.
     */
    public final void setTypes(int type) {
        // Overwrites the flags rather than adding to them, so each applyTransformation passes its
        // full set, e.g. TYPE_SCALE | TYPE_ALPHA = 5.
        this.types = type;
    }
    
    /**
     * Get the alpha value of the current transformation
     * @return  alpha channel value.
     */
    public final float getAlpha() {
        return alpha;
    }
    
    public final void setRotation(float degrees) {
       this.rotation = degrees;
    }   
    
    /**
     * set X, Y scale values of current transformation.
     * @param   scaleX  the X axis value to be set.
     * @param   scaleY  the Y axis value to be set.
     */
    public final void setScale (float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
    
    /**
     * Get X axis coordinate of the position
     * @return  position of X axis.
     */
    public final float getPositionX() {
        return positionX;
    }
    
    /**
     * ScaleRotateAnimation sets this to half of its target width and height.
     */
    public final void setPivot(float pivotX, float pivotY) {
    	this.pivotX = pivotX;
        this.pivotY = pivotY;
    }
    
    /**
     * Get Y axis coordinate of the position
     * @return  position of Y axis.
     */
    public final float getPositionY() {
        return positionY;
    }
    
    public final void setTranslate(float translateX, float translateY) {
    	this.translateX = translateX;
        this.translateY = translateY;
    }
    
    /**
     * Get x axis scale factor in one transformation.
     */
    public final float getScaleX() {
        return scaleX;
    }
    
    /**
     * Get y axis scale factor in one transformation.
     */
    public final float getScaleY() {
        return scaleY;
    }    
    
    public final float getRotation() {
    	return rotation;
    }
    
    public final float getPivotX() {
    	return pivotX;
    }
    
    public final float getPivotY() {
    	return pivotY;
    }
    
    public final float getTranslateX() {
    	return translateX;
    }
    
    public final float getTranslateY() {
    	return translateY;
    }
    
    /**
     * Return information on the current transformation
     */
    @Override
    public final String toString() {
        // Includes only alpha, position and scale; rotation, pivot, translation and types are left
        // out.
        final StringBuilder sb = new StringBuilder(64);
        sb.append("CTransformation");
        sb.append("{alpha=");
        sb.append(alpha);
        sb.append(" " + "coordinate=(" + positionX + "," + positionY + ")");
        sb.append(" " + "scale=(" + scaleX + "," + scaleY + ")");        
        sb.append('}');
        return sb.toString();
    }
}
