/*
 * Base time-driven animation. getTransformation turns the current time, start offset and duration
 * into a 0–1 progress value and runs it through the interpolator. It hands the result to the
 * subclass's applyTransformation, which writes a Transformation2. The class also tracks repeats,
 * reversal, the start and end listener callbacks, and a chain of follow-up animations reached
 * through getNext.
 */
package com.evnenex.mtk.animation;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Base class of an animation. It renders its current state onto a
 * {@link Transformation2} and can be chained with further animations.
 */
public abstract class Animation2 {

	// set once the end of the animation has been notified
	boolean    started = false;
	// set once the start of the animation has been notified
	boolean    ended = false;
	/**
	 * Flipped on each repeat in repeatMode 2; makes progress run from 1 back to 0.
	 */
	boolean    reversing = false;
	boolean    initialized = false;

	long       startOffset;
	/**
	 * -1 means the clock has not started; the next getTransformation call takes its time as the
	 * start.
	 */
	long       startTime = -1;
	/**
	 * Milliseconds; 0 makes the animation jump straight to its end.
	 */
	long       duration;
	/**
	 * Extra runs after the first. repeatedCount only counts up when this is positive, so a
	 * negative value never matches and the animation repeats without end.
	 */
	int        repeatCount = 0;
	int        repeatedCount = 0;
	// 2 reverses the direction on every repeat
	int        repeatMode = 1;
	Interpolator  interpolator;
	AnimationListener listener;

	protected boolean more = true;
	// begin at true
	protected boolean firstFrame = true;

	// linked new animations.
	private Animation2    next = null;

	public Animation2() {
		// interpolator is always null at this point, so every animation starts with a
		// CosineInterpolator; subclass constructors run afterward and may replace it.
		if (interpolator == null) {
			interpolator = new CosineInterpolator();
		}
	}

	/**
	 * Begin this animation at the starting point.
	 */
	public final void reset() {
		// Clears progress and repeat state but keeps startTime, started and ended; rewind is what
		// restarts the clock and the listener notifications.
		this.initialized = false;
		this.reversing = false;
		this.repeatedCount = 0;

		this.more = true;
		this.firstFrame = true;
	}

	/**
	 * Apply a transformation which control how the animation is changed
	 * , such as position, scale, rotation and alpha.
	 * 
	 * @param interpolatedTime timer value of animation.
	 * @param t Transformation set.
	 */
	protected void applyTransformation(float interpolatedTime,
			Transformation2 t) {
	}

	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		// reset runs first, so initialize also puts firstFrame and the repeat state back to their
		// start.
		reset();
		initialized = true;
	}

	/**
	 * Sets the delay of the animation.
	 * @param startOffset Delay time of this animation in milliseconds.
	 */
	public final void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}
	
	/**
	 * Sets the acceleration curve for this animation. The interpolator is
	 * used to define the timing curve of the animation, that is, how the 
	 * animation's rate changes over time. For example, a LinearInterpolator
	 * means that the same speed is used the entire animation.   
	 */
	public final void setInterpolator(Interpolator i) {
		this.interpolator = i;
	}

	/**
	 * Linked a new animation after current animation.
	 * @param a New animation structure.
	 */
	public final void setNext(Animation2 a) {
        // Walks to the last link so the new animation goes at the end of the chain, e.g.
        // a.setNext(b) then a.setNext(c) gives a, b, c.
        Animation2 cur=this;
        while(cur.next!=null)
        	cur = cur.next;
        cur.next = a;
    }

	/**
	 * Sets the animation listener for receiving notifications when animation
	 * events such as the start or the end of the animation occur.
	 */
	public final void setListener(AnimationListener listener) {
		this.listener = listener;
	}

	/**
	 * Render current state of the animation transformation onto a Transformation.
	 * @param currentTime current time in milliseconds.
	 * @param transformation Transformation structure.
	 * @return true if more frames to display, false otherwise.
	 */
	public boolean getTransformation(long currentTime, Transformation2 transformation) {
		if (this.startTime == -1) {
			this.startTime = currentTime;
		}

		float normalizedTime;
		final long startOffset = this.startOffset;
		final long duration = this.duration;

		if(duration != 0) {
			// Example: with duration 1000 and offset 200, progress is 0.5 at 700 ms after the
			// first call, and it is negative during the first 200 ms.
			normalizedTime = ((float) (currentTime - (this.startTime + startOffset))) /
			(float) duration;
    	}
    	else {
    		// startTime was just taken from the first call, so with zero duration progress is 1 on
    		// that call and the animation ends at once; the offset plays no part here.
    		normalizedTime = currentTime < this.startTime ? 0.0f : 1.0f;
    	}

		if (started) {
			normalizedTime = 1.0f;
		}

		final boolean expired = normalizedTime >= 1.0f;
		this.more = !expired;

		// Negative progress means the start offset is still running, so nothing is applied and the
		// start listener is not called yet.
		if (normalizedTime >= 0.0f) {
			if (!ended) {
				if(listener != null) {
					listener.onAnimationStart(this);
				}

				ended = true;
			}

			// Clamping means the interpolator only sees 0–1, even when frames arrive late.
			normalizedTime = Math.max(Math.min(normalizedTime, 1.0f), 0.0f);
			float interpolatedTime = reversing ? (1.0f - normalizedTime) : normalizedTime;
			applyTransformation(interpolator.getInterpolation(interpolatedTime),
					transformation);
		}

		if (expired) {
			// With repeatCount 0 the first expiry ends the animation. With 2, repeatedCount goes
			// to 1 and then 2, and the third expiry ends it.
			if (repeatCount == repeatedCount) {

				if (!started) {
					started = true;

					if (listener != null) {
						listener.onAnimationEnd(this);
					}
				}
			}
			else {
				if (repeatCount > 0) {
					repeatedCount++;
				}

				if (repeatMode == 2) {
					// change the reversing state
					reversing = !reversing;
				}

				// Clearing startTime makes the next call restart the clock; more stays true so the
				// caller keeps drawing.
				startTime = -1;
				more = true;

				if (listener != null) {
					AnimationListener repeatListener = listener;
				}
			}
		}

		// The first call that finds the animation over still returns true, so the caller draws the
		// final state once; later calls return false. reset restores firstFrame, rewind does not.
		if (!more && firstFrame) {
			firstFrame = false;
			return true;
		}

		return more;
	}


	/**
	 * Get the render state of the animation.
	 * @param transformation Transformation structure.
	 * @return If transform that does not have finished yet, then return true, otherwise return false.
	 */
	public final boolean getTransformation(Transformation2 transformation) {
		final long curTime = AnimationUtils.currentAnimationTimeMillis();
		boolean result = getTransformation(curTime, transformation);
		return result;
	}

	/**
	 * Forces this animation to end immediately.
	 */
	public final void end() {
		// Acts only between the start and end notifications; before the start or after the end it
		// does nothing.
		if (ended && !started) {
			this.started = true;
			// Matching the counts stops any remaining repeats.
			this.repeatedCount = this.repeatCount;
			this.more = false;

			if (listener != null) {
				listener.onAnimationEnd(this);
			}
		}
	}

	/**
	 * Sets the duration of an animation. The parameter must not be
	 * negative.
	 **/
	public final void setDuration(long duration) {
		if (duration < 0) {
			throw new IllegalArgumentException("Animation duration cannot be negative");
		}

		this.duration = duration;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final void rewind() {
		// Unlike reset, this restarts the clock and lets both listener callbacks fire again, but
		// it leaves initialized and firstFrame alone.
		startTime = -1;
		started = false;
		ended = false;
		reversing = false;
		repeatedCount = 0;

		more = true;
	}

	public final Animation2 getNext() {
		return next;
	}
	
	protected static float resolveSize(int type, float value, int size,
            int parentSize) {
	      
        // Example: type 1 with value 0.5 and size 200 gives 100. Type 2 multiplies by the parent
        // size instead, and unknown types return the value as pixels.
        switch (type) {
            case 0: // pixel
                return value;
            case 1: // computing via self
                return size * value;
            case 2:// computing via parent
                return parentSize * value;
            default:
                return value;
        }
    }
}
