package com.evnenex.mtk.animation;

/**
 * An animation listener receives notifications from an animation. Notifications
 * indicate animation related events, such as the start or the end of
 * the animation.
 *
 */
public interface AnimationListener {

	
    /**
     * Notifies the end of the animation.
     */
    void onAnimationEnd(Animation2 animation);

    /**
     * Notifies the start of the animation.
     */
    void onAnimationStart(Animation2 animation);

}
