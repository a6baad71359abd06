/*
 * Drives a push button's look through named states. For each of up to three shapes (button,
 * selected highlight, shadow), it keeps one movement animation and one material animation in this
 * animation set. The constructor registers the pair for each non-null shape and records where the
 * shadow starts. When StateAnimationSet.animateTo asks for a new state, it calls setGoal, which
 * hands off to one setGoal* method. That method retargets all six animations through
 * AnimationSet3DHelper with goals and durations for that state, and animateTo then starts the set.
 */
package com.motorola.blur.home.ui3dv2;

import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * An implementation of StateAnimationSet that can be applied to pushbuttons in the
 * Blur UI.
 */
public class PushButtonAnimationSet extends StateAnimationSet implements PushButtonAnimationConstants {
    private static final String TAG = "Shade:PushButtonAnim";

    // 3D animations created when applied to a button
    protected GotoAnimation mButtonGotoAnimation = null;
    protected MaterialStateToAnimation mButtonMaterialAnimation = null;

    protected GotoAnimation mSelectedHighlightGotoAnimation = null;
    protected MaterialStateToAnimation mSelectedHighlightMaterialAnimation = null;

    protected GotoAnimation mShadowGotoAnimation = null;
    protected MaterialStateToAnimation mShadowMaterialAnimation = null;

    // The shadow's local translation when at rest
    protected Vector3f mShadowNormalTranslation = new Vector3f();

    // The shapes
    protected Shape3D button = null;
    protected Shape3D selectedHighlight = null;
    protected Shape3D shadow = null;

    /**
     * A null shape leaves its two animation fields null, and the setGoal* methods still pass those
     * fields to AnimationSet3DHelper without checking them.
     */
    public PushButtonAnimationSet(World3D world, Shape3D button, Shape3D selectedHighlight, Shape3D shadow) {
        this.button = button;
        this.selectedHighlight = selectedHighlight;
        this.shadow = shadow;
        if (button != null) {
            mButtonGotoAnimation = addGotoAnimation(button);
            mButtonMaterialAnimation = addMaterialAnimation(button);
        }
        if (selectedHighlight != null) {
            mSelectedHighlightGotoAnimation = addGotoAnimation(selectedHighlight);
            mSelectedHighlightMaterialAnimation = addMaterialAnimation(selectedHighlight);
        }
        if (shadow != null) {
            mShadowGotoAnimation = addGotoAnimation(shadow);
            mShadowMaterialAnimation = addMaterialAnimation(shadow);
            // Copied once here. setGoalNormal and setGoalFocused send the shadow back to this
            // position after setGoalFadeOut has moved it to
            // PUSHBUTTON_FADE_OUT_SHADOW_TRANSLATION.
            shadow.getLocalTranslation(mShadowNormalTranslation);
        }
    }

    /**
     * This is used to set the transition's end goal for the requested visual state.
     * This is called by animateTo in StateAnimationSet, which then starts the animation
     * and records the new state.
     * 
     * @param animateState  The state that has been requested
     */
    @Override
    public void setGoal(int animateState) {
        // A state not listed here changes no goal, yet animateTo still starts the set and records
        // that state.
        switch (animateState) {
            case ANIMATE_STATE_DOWN:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_DOWN");
                setGoalDown();
                break;
            case ANIMATE_STATE_UP:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_UP");
                setGoalUp();
                break;
            case ANIMATE_STATE_NORMAL:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_NORMAL");
                // NORMAL, UNFOCUSED and FADE_IN share the same end goals and differ only in
                // duration: NORMAL passes 500, UNFOCUSED passes PUSHBUTTON_UNFOCUS_DURATION_MS and
                // FADE_IN passes PUSHBUTTON_FADE_IN_DURATION_MS.
                setGoalNormal(500);
                break;
            case ANIMATE_STATE_FOCUSED:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_FOCUSED");
                setGoalFocused();
                break;
            case ANIMATE_STATE_UNFOCUSED:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_UNFOCUSED");
                setGoalUnFocused();
                break;
            case ANIMATE_STATE_FADE_OUT:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_FADE_OUT");
                setGoalFadeOut();
                break;
            case ANIMATE_STATE_FADE_IN:
                Logger.d(TAG, button.getName(), " ANIMATE_STATE_FADE_IN");
                setGoalFadeIn();
                break;
        }
    }

    protected void setGoalNormal(long duration) {
        // State is normal
        // button.translation = NORMAL
        // button.alpha = 1
        // shadow.translation = shadowNormal
        // shadow.alpha = 1
        // highlight.scale = 0.001
        // highlight.color = 0
        AnimationSet3DHelper.setGoal(mButtonGotoAnimation, PUSHBUTTON_NORMAL_TRANSLATION, null, 1.0f, 0, duration);
        AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1, 1, 1, 1.0f, 0, duration);

        AnimationSet3DHelper.setGoal(mSelectedHighlightGotoAnimation, null, null, PUSHBUTTON_SELECTED_HIGHLIGHT_INVISIBLE_SCALE, 0, duration);
        AnimationSet3DHelper.setGoal(mSelectedHighlightMaterialAnimation, 0.0f, 0.0f, 0.0f,
                0.0f, 0, duration);

        // Returns the shadow to the position saved by the constructor rather than to a shared
        // constant, so each button's shadow comes back to where it started.
        AnimationSet3DHelper.setGoal(mShadowGotoAnimation, mShadowNormalTranslation, null, 1.0f, 0, duration);
        AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1.0f, 1.0f, 1.0f, 1.0f, 0,
                duration);
    }

    protected void setGoalFocused() {
        // Focus uses durations of 0 (and 1 for the highlight material), so the button and shadow
        // snap to their rest goals and the highlight jumps to scale 3.0 with full material values
        // instead of easing there.
        AnimationSet3DHelper.setGoal(mButtonGotoAnimation, PUSHBUTTON_NORMAL_TRANSLATION, null, 1.0f, 0, 0);
        AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1, 1, 1, 1.0f, 0, 0);

        AnimationSet3DHelper.setGoal(mSelectedHighlightGotoAnimation, null, null, 3.0f, 0, 0);
        AnimationSet3DHelper.setGoal(mSelectedHighlightMaterialAnimation, 1.0f, 1.0f, 1.0f,
                1.0f, 0, 1);

        AnimationSet3DHelper.setGoal(mShadowGotoAnimation, mShadowNormalTranslation, null, 1.0f, 0, 0);
        AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1.0f, 1.0f, 1.0f, 1.0f, 0,
                0);
    }

    protected void setGoalUnFocused() {
        setGoalNormal(PUSHBUTTON_UNFOCUS_DURATION_MS);
    }

    protected void setGoalFadeOut() {
        // The button and shadow move to their fade-out positions while their fourth material value
        // drops to 0 over PUSHBUTTON_FADE_OUT_DURATION_MS. The highlight is hidden almost at once
        // with a duration of 1.
        AnimationSet3DHelper.setGoal(mButtonGotoAnimation, PUSHBUTTON_FADE_OUT_TRANSLATION, null, 1.0f, 0,
                PUSHBUTTON_FADE_OUT_DURATION_MS);
        AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1, 1, 1, 0.0f, 0, PUSHBUTTON_FADE_OUT_DURATION_MS);

        AnimationSet3DHelper.setGoal(mSelectedHighlightGotoAnimation, null, null, PUSHBUTTON_SELECTED_HIGHLIGHT_INVISIBLE_SCALE, 0, 1);
        AnimationSet3DHelper.setGoal(mSelectedHighlightMaterialAnimation, 0.0f, 0.0f, 0.0f,
                0.0f, 0, 1);

        AnimationSet3DHelper.setGoal(mShadowGotoAnimation, PUSHBUTTON_FADE_OUT_SHADOW_TRANSLATION, null, 1.0f, 0,
                PUSHBUTTON_FADE_OUT_DURATION_MS);
        AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1.0f, 1.0f, 1.0f, 0.0f, 0,
                PUSHBUTTON_FADE_OUT_DURATION_MS);
    }

    protected void setGoalFadeIn() {
        setGoalNormal(PUSHBUTTON_FADE_IN_DURATION_MS);
    }

    protected void setGoalDown() {
        // Pressing moves the button to PUSHBUTTON_DOWN_TRANSLATION and grows the highlight to
        // PUSHBUTTON_SELECTED_HIGHLIGHT_DOWN_SCALE over PUSHBUTTON_DOWN_DURATION_MS. The highlight
        // material reaches full values almost at once, with a duration of 1.
        AnimationSet3DHelper.setGoal(mButtonGotoAnimation, PUSHBUTTON_DOWN_TRANSLATION, null, 1.0f, 0,
                PUSHBUTTON_DOWN_DURATION_MS);
        AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1, 1, 1, 1.0f, 0, PUSHBUTTON_DOWN_DURATION_MS);

        AnimationSet3DHelper.setGoal(mSelectedHighlightGotoAnimation, null, null, PUSHBUTTON_SELECTED_HIGHLIGHT_DOWN_SCALE, 0,
                PUSHBUTTON_DOWN_DURATION_MS);
        AnimationSet3DHelper.setGoal(mSelectedHighlightMaterialAnimation, 1.0f, 1.0f, 1.0f,
                1.0f, 0, 1);

        // Only the shadow's scale gets a goal here, because its translation goal is null. Its
        // material then fades to a fourth value of 0 over a fixed 500 rather than over the down
        // duration.
        AnimationSet3DHelper.setGoal(mShadowGotoAnimation, null, null, PUSHBUTTON_DOWN_SHADOW_SCALE, 0, PUSHBUTTON_DOWN_DURATION_MS);
        AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1, 1, 1, 0.0f, 0, 500);
    }

    protected void setGoalUp() {
        // Release returns the button to PUSHBUTTON_UP_TRANSLATION and shrinks the highlight to the
        // invisible scale, each with its own duration constant.
        AnimationSet3DHelper.setGoal(mButtonGotoAnimation, PUSHBUTTON_UP_TRANSLATION, null, 1.0f,
                0, PUSHBUTTON_BUTTON_UP_DURATION_MS);
        AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1, 1, 1, 1.0f,
                0, PUSHBUTTON_BUTTON_UP_DURATION_MS);

        AnimationSet3DHelper.setGoal(mSelectedHighlightGotoAnimation, null, null, PUSHBUTTON_SELECTED_HIGHLIGHT_INVISIBLE_SCALE, 0, PUSHBUTTON_SELECTED_HIGHLIGHT_UP_SCALE_DURATION_MS);
        // This is the only call in the file with a nonzero fifth argument (1500); every other
        // setGoal call passes 0 there.
        AnimationSet3DHelper.setGoal(mSelectedHighlightMaterialAnimation, 0.0f, 0.0f, 0.0f,
                0.0f, 1500, 1);

        // The shadow's scale goes back to 1.0 with a null translation goal, so its position is
        // left wherever the down state had it.
        AnimationSet3DHelper.setGoal(mShadowGotoAnimation, null, null, 1.0f, 0,
                PUSHBUTTON_SHADOW_UP_SCALE_DURATION_MS);
        AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1.0f, 1.0f, 1.0f, 1.0f, 0,
                500);

    }

    /**
     * Adds a GotoAnimation for the shape so that it will be included in the StateAnimationSet.
     */
    protected GotoAnimation addGotoAnimation(Shape3D target) {
        // The helper returns the index of the animation it added to this set. getAnimation fetches
        // that animation back, and the cast relies on the helper having added a GotoAnimation.
        int index = AnimationSet3DHelper.addGotoAnimation(this, target);
        return (GotoAnimation) getAnimation(index);
    }

    /**
     * Adds a MaterialStateToAnimation for the shape so that it will be included in the StateAnimationSet.
     */
    protected MaterialStateToAnimation addMaterialAnimation(Shape3D target) {
        // Same lookup as addGotoAnimation; the cast relies on the helper having added a
        // MaterialStateToAnimation at the returned index.
        int index = AnimationSet3DHelper.addMaterialAnimationForShape(this, target);
        return (MaterialStateToAnimation) getAnimation(index);
    }
}
