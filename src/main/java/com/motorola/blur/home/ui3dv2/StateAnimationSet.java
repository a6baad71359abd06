package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.animation.AnimationSet3D;

/**
 * An extension of AnimationSet3D that can transition through various
 * visual states of the objects being animated.
 * 
 * Subclasses must implement {@link #setGoal(int)}
 * to perform their animations for the provided state.
 */
public abstract class StateAnimationSet extends AnimationSet3D {

    /**
     * A new set already holds this state, so animateTo(ANIMATE_STATE_NORMAL) on it does nothing
     * until another state is requested.
     */
    public final static int ANIMATE_STATE_NORMAL = 0;
    protected int mAnimateState = ANIMATE_STATE_NORMAL;

    /**
     * The target will animate to various visual states depending on this method.
     * {@link #getAnimateState()} will reflect the last requested state, not necessarily the current state
     *      because of the time it requires for an animation to complete.
     * @param animateState  The new visual state the class is transitioning to.
     *          One of the ANIMATE_STATE constants of this class or a sub-class.
     */
    public void animateTo(int animateState) {
        // Requesting the current state again is ignored and does not restart a running transition.
        // Subclass setGoal runs before startNow so the goals are in place when it starts.
        if (mAnimateState != animateState) {
            setGoal(animateState);
            startNow();
            mAnimateState = animateState;
        }
    }

    /**
     * @return the new state as given in animateTo.
     */
    public int getAnimateState() {
        return mAnimateState;
    }

    /**
     * This method is where the animation set must configure its various animations
     * to move to the requested state.
     *
     * @param animateState  The new visual state the class is transitioning to.
     *          One of the ANIMATE_STATE constants of this class or a sub-class.
     */
    public abstract void setGoal(int animateState);
}
