/*
 * Adapts an Android Animation to the engine's Behavior protocol. The behavior manager calls
 * compute, which advances the animation to the current uptime; the Animation machinery then calls
 * applyTransformation, which passes the interpolated fraction to the subclass's compute(float),
 * and commit later applies the result. Arming conditions requested before initialize are held
 * until a manager is known, and listener callbacks are re-posted to the manager's handler.
 */
package com.motorola.ui3dv2.animation;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.Behavior;
import com.motorola.ui3dv2.BehaviorManager;

public abstract class AnimationBehavior extends Animation implements Behavior
{
    protected ArmingControl mBehaviorManager;
    private ArmingCondition mPendingCondition = null;
    private AnimationListener mUIAnimationListener = null;
        
    public ArmingControl getBehaviorManager()
    {
        return mBehaviorManager;
    }
    
    /**
     * Returns the behavior manager's Handler
     */
    public Handler getHandler() {
        // Valid only after initialize has supplied the manager.
        return mBehaviorManager.getHandler();
    }

    // ----------------------------------------------------------------
    // Behavior interface
    // ----------------------------------------------------------------
    
    public void initialize(ArmingControl behaviorManager)
    {
        // Applies any arming condition that was requested before the manager existed.
        mBehaviorManager = behaviorManager;
        if (mPendingCondition != null)
        {
            setArmingCondition(mPendingCondition);
            mPendingCondition = null;
        }
    }
    
    public void setArmingCondition(ArmingCondition condition)
    {
        if (mBehaviorManager != null)
        {
            mBehaviorManager.setArmingCondition(this, condition);
        }
        else
        {
            // kept until the behavior manager is known
            mPendingCondition = condition;
        }
    }
    
    public abstract void commit(ArmingCondition reason);
    public final void compute(ArmingCondition reason)
    {
        // The reason is not used; the animation is always driven by the current uptime, and
        // getTransformation may in turn call applyTransformation.
        getTransformation(SystemClock.uptimeMillis(), null);
    }

    /**
     * Forwards the interpolated time to compute.
     * @see Animation
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) 
    {
        // The Transformation is ignored; subclasses keep their own state from the fraction.
        compute(interpolatedTime);
    }

    protected abstract void compute(float interpolatedTime);
        
    // ----------------------------------------------------------------
    // Animation interface
    // ----------------------------------------------------------------
    
    @Override
    public void setStartTime(long startTimeMillis)
    {
        // Samples the animation once at the new start time and arms the behavior for the next
        // frame, so updates begin without waiting for another trigger.
        super.setStartTime(startTimeMillis);

        getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }
    
    /**
     * Animation updates, posted through the handler.
     */
    public void setAnimationListener(AnimationListener listener)
    {
        synchronized (this) {
            mUIAnimationListener = listener;
        }
        // A null listener removes the wrapper; otherwise each callback is forwarded, on the
        // handler's thread, to whichever listener is set when the posted runnable runs.
        if (listener == null)
            super.setAnimationListener(null);
        else
            super.setAnimationListener(new AnimationListener()
            {
                public void onAnimationStart(final Animation animation)
                {
                    // Callbacks raised before initialize are dropped, since there is no handler to
                    // post to.
                    if( mBehaviorManager != null )
                    {   // post through the handler
                        getHandler().post(new Runnable()
                            {
                                public void run()
                                {
                                    synchronized (this)
                                    {
                                        if (mUIAnimationListener != null)
                                            mUIAnimationListener.onAnimationStart(animation);
                                    }
                                }
                            });
                    }
                }
                
                public void onAnimationRepeat(final Animation animation)
                {
                    if( mBehaviorManager != null )
                    {   // post through the handler
                        getHandler().post(new Runnable()
                            {
                                public void run()
                                {
                                    synchronized (this)
                                    {
                                        if (mUIAnimationListener != null)
                                            mUIAnimationListener.onAnimationRepeat(animation);
                                    }
                                }
                            });
                    }
                }

                public void onAnimationEnd(final Animation animation)
                {
                    if( mBehaviorManager != null )
                    {   // post through the handler
                        getHandler().post(new Runnable()
                            {
                                public void run()
                                {
                                    synchronized (this)
                                    {
                                        if (mUIAnimationListener != null)
                                            mUIAnimationListener.onAnimationEnd(animation);
                                    }
                                }
                            });
                    }
                }                
            });
    }
}
