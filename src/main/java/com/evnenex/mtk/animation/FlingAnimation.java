/*
 * Drives a position from a fling velocity rather than from a duration. getTransformation is
 * overridden to compute each axis from a cubic motion formula, in seconds since the start. An axis
 * that crosses its limit switches to a sine oscillation around the crossing point, and an axis is
 * marked done when its motion turns back. When both axes are done the end listener fires; the base
 * interpolator and duration are not used.
 */
package com.evnenex.mtk.animation;

/**
 * Animation simulates Linear Motion (acceleration-movement-deceleration) and
 * an elastic motion once a bound has been passed.
 * Usage:
 * <pre>
 *      // decelerates automatically, the negative acceleration is -friction*velocity
 *      FlingAnimation a = new FlingAnimation(500, 560);
 *      //velocity is (600, 50)
 *      FlingAnimation a = new FlingAnimation(600, 50, (byte)1);
 *      // velocity is (400, 300) with the bounds (600, 560)
 *      FlingAnimation a = new FlingAnimation(400, 300, 600, 560);
 * </pre>
 */
public final class FlingAnimation extends Animation2 {
    private float velocityX = 0f, velocityY = 0f;
    /**
     * Set in each constructor to -friction times velocity, so the deceleration scales with the
     * fling speed.
     */
    private float accelerationX = 0f, accelerationY = 0f;
    /**
     * friction × springiness × velocity; the cubic term that lessens the deceleration over time.
     */
    private float dampingX = 0f, dampingY = 0f;
    /**
     * Float.MAX_VALUE marks that no frame has been computed yet, which the turn-back checks test
     * for; an axis that never moves keeps this value in the output.
     */
    private float positionX = 3.4028235E38F, positionY = 3.4028235E38F;
    /**
     * Position at the moment an axis crossed its limit; the oscillation is centred on it.
     */
    private float offsetX = 0f, offsetY = 0f;
    /**
     * Bounds on the absolute position; left at Float.MAX_VALUE they are never crossed.
     */
    private float limitX = 3.4028235E38F, limitY = 3.4028235E38F;

    /**
     * Once set, the axis stops following the cubic and oscillates instead.
     */
    private boolean xOvershot = false, yOvershot = false;
    private long xOvershotTime = 0, yOvershotTime = 0;
    /**
     * These stay true once set; when both are true the animation finishes.
     */
    private boolean xDone = false, yDone = false;

    // default values
    private static float friction = 1f;
    /**
     * Like friction, this is shared by all instances, so setFriction changes it for every
     * FlingAnimation built afterward.
     */
    private static float springiness = 0.2f;

    /**
     * Constructor
     * @param velocityX horizontal velocity.
     * @param velocityY vertical velocity.
     * @param dontCare only distinguishes this constructor from the two-argument one.
     */
    public FlingAnimation(int velocityX, int velocityY, byte dontCare) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        // With the default friction 1 and springiness 0.2, velocity 600 gives acceleration -600
        // and damping 120.
        this.accelerationX = -friction * velocityX;
        this.accelerationY = -friction * velocityY;
        this.dampingX = -accelerationX * springiness;
        this.dampingY = -accelerationY * springiness;
    }

    /**
     * Constructor
     * @param velocityX horizontal velocity.
     * @param velocityY vertical velocity.
     * @param maxX the maximum value of X.
     * @param maxY the maximum value of y.
     */
    public FlingAnimation(int velocityX, int velocityY, int maxX, int maxY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;

        this.accelerationX = -friction * velocityX;
        this.accelerationY = -friction * velocityY;
        this.dampingX = -accelerationX * springiness;
        this.dampingY = -accelerationY * springiness;
        this.limitX = maxX;
        this.limitY = maxY;
    }

    /**
     * Constructor
     * @param velocity vertical velocity.
     * @param maxY the maximum value of y.
     */
    public FlingAnimation(int velocity, int maxY) {
        // Sets the shared friction to 0.9 and springiness to 0.18 before the fields below are
        // derived, and these values stay in place for later instances.
        setFriction(0.9f);
        this.velocityX = 0;
        this.velocityY = velocity;
        this.accelerationX = -friction * 0;
        this.accelerationY = -friction * velocity;
        this.dampingX = -accelerationX * springiness;
        this.dampingY = -accelerationY * springiness;
        // velocityX is 0, so the x axis is done on the first frame and its position stays at
        // Float.MAX_VALUE; limitX is never tested.
        this.limitX = 0;
        this.limitY = maxY;
    }

    /**
     * Sets friction
     * @param	frictionValue float friction
     */
    public static void setFriction(float frictionValue) {
        // Non-positive values are ignored. Otherwise springiness becomes 0.2 × friction, e.g. 0.9
        // gives 0.18.
        if(frictionValue > 0f) {
            friction = frictionValue;
            springiness = 0.8f * (frictionValue / 4f);
        }
    }


	/**
	 * {@inheritDoc}
	 */
    @Override
    protected final void applyTransformation(float interpolatedTime,
    		                       Transformation2 t) {
        // interpolatedTime is ignored; the positions were already computed in getTransformation.
        t.setPosition(positionX, positionY);
        t.setTypes(Transformation2.TYPE_POSITION);
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean getTransformation(long currentTime, Transformation2 transformation) {
        float normalizedTime = 0;
        boolean hasnext = false;

        if(this.startTime == -1) {
            this.startTime = currentTime;
        }

        // Elapsed milliseconds past the start offset; this is divided by 1000 below so the motion
        // formula works in seconds.
        normalizedTime = currentTime - (startOffset + this.startTime);

        if(normalizedTime >= 0) {
        	if(!ended) {
        		if(listener != null) {
        			listener.onAnimationStart(this);
        		}

        		ended = true;
            }

        	if(!started) {
	            normalizedTime = normalizedTime/1000;

	            float timeSquared = normalizedTime * normalizedTime;

	            // x(t) = v*t + a*t^2/2 + d*t^3/3, time measured in seconds
	            if(velocityX != 0 && !xOvershot) {
                    float prevPositionX = positionX;
	                // Example with velocity 600, acceleration -600 and damping 120: at 0.5 s the
	                // position is 5 - 75 + 300 = 230, and at 1 s it is 340. The speed 600 - 600t +
	                // 120t² reaches zero near 1.38 s, after which the position shrinks and xDone
	                // is set.
	                positionX = (dampingX*timeSquared*normalizedTime/3)+(accelerationX*timeSquared/2)+(velocityX*normalizedTime);
	                // done once the motion turns back; a frame with no time passed leaves the position unchanged
	                if(prevPositionX != Float.MAX_VALUE && Math.abs(positionX) < Math.abs(prevPositionX)) {
	                    xDone = true;
	                }

	                if(Math.abs(limitX)<Math.abs(positionX)) {
	                    // x has passed the bound: damp the velocity and oscillate around the current position
	                    velocityX *= 1-(friction*normalizedTime)+(springiness*timeSquared);
	                    xOvershot = true;
	                    xOvershotTime = currentTime;
                        offsetX = this.positionX; 
	                }
	            } else if(xOvershot) {
	                // time since x first overshot the bound, in seconds
	                float rel = (currentTime-xOvershotTime)/1000f;
	                positionX = offsetX+(float)(velocityX*Math.sin(9.424778F*rel)/47.1238899230957);
	                // The sign of the cosine term follows the direction of the oscillation. Once
	                // it opposes velocityX, a quarter oscillation has passed and the axis is done.
	                float nextV = (float)(velocityX*Math.cos(rel*9.424778F)/2);
	                // done once the oscillation turns back
	                if((nextV >= 0 && velocityX < 0) || (nextV <= 0 && velocityX > 0)) {
	                    xDone = true;
	                }
	            } else {
	                // An axis with zero velocity is done immediately.
	                xDone = true;
	            }
	            if(velocityY != 0 && !yOvershot) {                                          // same as X
	                float prevPositionY = positionY;
	                positionY = (dampingY*timeSquared*normalizedTime/3)+(accelerationY*timeSquared/2)+(velocityY*normalizedTime);
	                if(prevPositionY != Float.MAX_VALUE  && Math.abs(positionY) < Math.abs(prevPositionY)) {
	                    yDone = true;
	                }
	                if(Math.abs(limitY)<Math.abs(positionY)) {
	                    velocityY *= 1-(friction*normalizedTime)+(springiness*timeSquared);
	                    yOvershot = true;
	                    yOvershotTime = currentTime;
                        offsetY = this.positionY; 
	                }
	            } else if(yOvershot) {
	                float rel = (currentTime-yOvershotTime)/1000f;
	                positionY = offsetY+(float)(velocityY*Math.sin(9.424778F*rel)/47.1238899230957);
	                float nextV = (float)(velocityY*Math.cos(rel*9.424778F)/2);
	                if((nextV >= 0 && velocityY < 0) || (nextV <= 0 && velocityY > 0)) {
	                    yDone = true;
	                }
	            } else {
	                yDone = true;
	            }
	            // Despite its name, true here means both axes are done, which ends the animation.
	            hasnext = yDone && xDone;
	            applyTransformation(0, transformation);
			} else {
			    // After the end has been notified, every later call reports finished.
			    hasnext = true;
			}
		} else {
		    // Still inside the start offset: not finished, so more stays true.
		    hasnext = false;
		}

        this.more = !hasnext;

        if(hasnext && !started) {
            started = true;
            if(listener != null){
            	listener.onAnimationEnd(this);
            }
        }

        // As in Animation2, the first call that finds the fling over still returns true, so the
        // final position is drawn once.
        if(!more && firstFrame) {
            firstFrame=false;
            return true;
        }
        else {
            return more;
        }
    }

}
