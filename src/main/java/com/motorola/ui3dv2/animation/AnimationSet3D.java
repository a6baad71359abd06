/*
 * Groups AnimationBehaviors so they start together and finish as one behavior. The set is
 * registered with the behavior manager and serves as the arming control for its children: compute
 * samples each child at one shared uptime, and commit applies them and re-arms for the next frame
 * until all have ended, then notifies the listener. Children must be added before the set is
 * initialized.
 */
package com.motorola.ui3dv2.animation;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.Behavior;
import com.motorola.ui3dv2.BehaviorManager;

import java.util.ArrayList;

public class AnimationSet3D implements Behavior, ArmingControl
{
    private ArrayList<AnimationBehavior> mAnimations = new ArrayList<AnimationBehavior>();
    private boolean mStarted = false;
    private boolean mEnded = false;
    private AnimationSet3DListener mUIAnimationListener = null;
    private ArmingControl mBehaviorManager;
    /**
     * Created on the thread that constructs the set, using that thread's Looper; end notifications
     * are posted here, not to the manager's handler.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Returns the behavior manager's Handler
     */
    public Handler getHandler() {
        return mBehaviorManager.getHandler();
    }
    
    public boolean hasStarted()
    {
        return mStarted;
    }

    public boolean hasEnded()
    {
        return mEnded;
    }
    
    public int size()
    {
        return mAnimations.size();
    }

    public AnimationBehavior getAnimation(final int i)
    {
        return mAnimations.get(i);
    }

    public void cancel()
    {
        final int size = mAnimations.size();
        for (int i = 0; i < size; i++)
        {
            final AnimationBehavior animation = mAnimations.get(i);
            animation.cancel();
        }
    }

    // ----------------------------------------------------------------
    // Behavior interface
    // ----------------------------------------------------------------
    
    private ArmingCondition mPendingCondition;
    
    public void compute(ArmingCondition reason)
    {
        final int size = mAnimations.size();
        // One timestamp for all children keeps them in step within a frame.
        final long time = SystemClock.uptimeMillis();
        for (int i = 0; i < size; i++)
        {
            final AnimationBehavior animation = mAnimations.get(i);
            animation.getTransformation(time, null);
        }
    }

    public void commit(ArmingCondition reason)
    {
        // The set counts as ended only when every child reports hasEnded; an empty set ends on its
        // first commit.
        boolean ended = true;
        final int size = mAnimations.size();
        for (int i = 0; i < size; i++)
        {
            final AnimationBehavior animation = mAnimations.get(i);
            animation.commit(reason);
            if (!animation.hasEnded())
                ended = false;
        }
        
        if( !ended ) {
            // we still need to do compute & commit
            setArmingCondition( BehaviorManager.NEW_FRAME_CONDITION );
            return;
        }
        
        onAnimationEnd();
    }

    /**
     * Children receive this set as their ArmingControl, so their own arming requests arrive here
     * and are dropped; the set re-arms itself from commit instead.
     */
    public void setArmingCondition(Behavior behavior, ArmingCondition condition) {
    }
    
    public void setArmingCondition(ArmingCondition condition) {
        if (mBehaviorManager != null) {
            mBehaviorManager.setArmingCondition(this, condition);
        } else {
            mPendingCondition = condition;
        }
    }
    
    public void initialize(ArmingControl behaviorManager)
    {
        mBehaviorManager = behaviorManager;
        final int size = mAnimations.size();
        for (int i = 0; i < size; i++)
        {
            final AnimationBehavior animation = mAnimations.get(i);
            // Each child gets this set, not the manager, as its control; getHandler on a child
            // therefore goes through the set to the manager's handler.
            animation.initialize(this);
        }
        if (mPendingCondition != null)
        {
            setArmingCondition(mPendingCondition);
            mPendingCondition = null;
        }
    }
    
    // ----------------------------------------------------------------
    // AnimationSet3D interface
    // ---------------------------------------------------------------- 

    public int addAnimation(final AnimationBehavior animation)
    {
        // Children are initialized only in initialize, so adding one afterwards is rejected.
        if (mBehaviorManager != null)
            throw new IllegalArgumentException("Animations MUST be added before the AnimationSet3D is added to the world");
        mAnimations.add(animation);
    	// Returns the new child's index for getAnimation.
    	return mAnimations.size() - 1;
    }
    
    /**
     * Animation updates, posted through the handler.
     */
    public interface AnimationSet3DListener
    {
        /**
         * Notifies the end of the animation.
         */
        public void onAnimationEnd(AnimationSet3D set);
    }

    public void setAnimationListener(AnimationSet3DListener listener)
    {
        synchronized (this)
        {
            mUIAnimationListener = listener;
        }
    }
    
    // ----------------------------------------------------------------

    private void onAnimationEnd()
    {
        // mEnded is set at once; the listener call runs later on mHandler and uses whichever
        // listener is set then.
        mEnded = true;
        if (mUIAnimationListener != null){
            final AnimationSet3D d = this;
            mHandler.post(new Runnable() {
                public void run()
                {
                    synchronized (this)
                    {
                        if (mUIAnimationListener != null)
                            mUIAnimationListener.onAnimationEnd(d);
                    }
                }
                
            });
        }
    }
    
    public void startNow()
    {
        mStarted = true;
        mEnded = false;
        final int size = mAnimations.size();
        // Every child gets the same start time; each child's setStartTime also samples it once and
        // requests a frame, a request this set drops, so the set arms itself below.
        long time = AnimationUtils.currentAnimationTimeMillis();
        for (int i = 0; i < size; i++)
        {
            final AnimationBehavior animation = mAnimations.get(i);
            animation.setStartTime(time);
        }
        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }
    
	public void setInterpolator(Interpolator interpolator) {
		for(AnimationBehavior a : mAnimations)
			a.setInterpolator(interpolator);
	}
    
    public void finishAnimations()
    {
        final int size = mAnimations.size();
        for (int i = 0; i < size; i++)
        {
            final AnimationBehavior animation = mAnimations.get(i);
            // A 1 ms duration makes the next compute land past the end, so each child reaches a
            // fraction of 1.0 and ends.
            animation.setDuration(1);
        }
    }
}
