/*
 * Builds movement and color animations, registers them in an AnimationSet3D, and later retargets
 * them. The add methods wrap a Node in a GotoAnimation or a MaterialState in a
 * MaterialStateToAnimation, and return the int that addAnimation gives back. The index-based
 * setters look the animation up again with getAnimation, cast it to the expected type and hand it
 * to the overload that takes the animation itself. That overload sets goal, start offset and
 * duration only when the animation is non-null. An animation must be added before it is
 * retargeted, and the index used later must hold an animation of the type the setter casts to.
 */
package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class AnimationSet3DHelper {
    /**
     * The new GotoAnimation has no goal set yet. addAnimation's result is returned unchanged, so a
     * caller can keep it and pass it to the index-based setters.
     */
    public static int addGotoAnimation(AnimationSet3D animationSet, Node node) {
        GotoAnimation gotoAnimation = new GotoAnimation(node);
        return animationSet.addAnimation(gotoAnimation);
    }

    /**
     * Takes the shape's material through getMaterial(RenderManager.AUTO_MASK). The animation
     * starts from opaque white (every channel 1.0) and holds it until a goal is set.
     */
    public static int addMaterialAnimationForShape(AnimationSet3D animationSet, Shape3D node) {
        MaterialStateToAnimation materialAnimation =
                new MaterialStateToAnimation(node.getMaterial(RenderManager.AUTO_MASK));
        return animationSet.addAnimation(materialAnimation);
    }

    /**
     * Starts from the same white as the shape overload, but for a MaterialState the caller already
     * holds; a null material makes the constructor throw IllegalArgumentException.
     */
    public static int addMaterialAnimationForMaterial(AnimationSet3D animationSet, MaterialState material) {
        MaterialStateToAnimation materialAnimation =
                new MaterialStateToAnimation(material);
        return animationSet.addAnimation(materialAnimation);
    }

    /**
     * Start, current and end all take the given color, so committing before any goal is set leaves
     * the material at this color rather than white.
     */
    public static int addMaterialAnimationForShape(AnimationSet3D animationSet,
            Shape3D node, float startRed, float startGreen, float startBlue,
            float startAlpha) {
        MaterialStateToAnimation materialAnimation =
            new MaterialStateToAnimation(node.getMaterial(RenderManager.AUTO_MASK), startRed, startGreen, startBlue, startAlpha);
        return animationSet.addAnimation(materialAnimation);
    }

    public static int addMaterialAnimationForMaterial(AnimationSet3D animationSet,
            MaterialState material, float startRed, float startGreen, float startBlue,
            float startAlpha) {
        MaterialStateToAnimation materialAnimation =
                new MaterialStateToAnimation(material, startRed, startGreen, startBlue, startAlpha);
        return animationSet.addAnimation(materialAnimation);
    }

    /**
     * Only the goal changes here; the animation keeps whatever start offset and duration it
     * already had. The cast throws ClassCastException if the index holds another animation type.
     */
    public static void setGotoGoal(AnimationSet3D animationSet, int index, Vector3f goalTranslation,
            Quaternion goalRotation, float goalScale) {
        GotoAnimation animation = (GotoAnimation) animationSet.getAnimation(index);

        animation.setGoal(goalTranslation, goalRotation, goalScale);
    }

    /**
     * Sets the goal before the timing; a null animation is silently ignored.
     */
    public static void setGoal(GotoAnimation animation,
            Vector3f goalTranslation, Quaternion goalRotation, float goalScale,
            long startOffset, long duration) {
        if (animation != null) {
            animation.setGoal(goalTranslation, goalRotation, goalScale);
            animation.setStartOffset(startOffset);
            animation.setDuration(duration);
        }
    }

    /**
     * Like the previous overload, but no scale goal is passed.
     */
    public static void setGoal(GotoAnimation animation,
            Vector3f goalTranslation, Quaternion goalRotation,
            long startOffset, long duration) {
        if (animation != null) {
            animation.setGoal(goalTranslation, goalRotation);
            animation.setStartOffset(startOffset);
            animation.setDuration(duration);
        }
    }

    /**
     * Translation-only goal; neither rotation nor scale is passed.
     */
    public static void setGoal(GotoAnimation animation,
            Vector3f goalTranslation,
            long startOffset, long duration) {
        if (animation != null) {
            animation.setGoal(goalTranslation);
            animation.setStartOffset(startOffset);
            animation.setDuration(duration);
        }
    }

    /**
     * Casting a null from getAnimation is legal, so an empty entry reaches the delegate's null
     * check and is ignored, while an entry of another type throws ClassCastException.
     */
    public static void setGoal(AnimationSet3D animationSet, int index, Vector3f goalTranslation,
            Quaternion goalRotation, float goalScale, long startOffset, long duration) {
        GotoAnimation animation = (GotoAnimation) animationSet.getAnimation(index);

        setGoal(animation, goalTranslation, goalRotation, goalScale, startOffset, duration);
    }

    public static void setGoal(AnimationSet3D animationSet, int index, Vector3f goalTranslation,
            Quaternion goalRotation, long startOffset, long duration) {
        GotoAnimation animation = (GotoAnimation) animationSet.getAnimation(index);

        setGoal(animation, goalTranslation, goalRotation, startOffset, duration);
    }

    public static void setGoal(AnimationSet3D animationSet, int index, Vector3f goalTranslation,
            long startOffset, long duration) {
        GotoAnimation animation = (GotoAnimation) animationSet.getAnimation(index);

        setGoal(animation, goalTranslation, startOffset, duration);
    }

    /**
     * MaterialStateToAnimation.setGoal restarts from the color currently shown and applies the
     * offset and duration itself.
     */
    public static void setGoal(MaterialStateToAnimation animation,
            float goalRed, float goalGreen, float goalBlue,
            float goalAlpha, long startOffset, long duration) {
        if (animation != null) {
            animation.setGoal(goalRed, goalGreen, goalBlue, goalAlpha, startOffset, duration);
        }
    }

    /**
     * The entry at this index must be a MaterialStateToAnimation or the cast fails.
     */
    public static void setGoal(AnimationSet3D animationSet, int index,
            float goalRed, float goalGreen, float goalBlue,
            float goalAlpha, long startOffset, long duration) {
        MaterialStateToAnimation animation = (MaterialStateToAnimation) animationSet.getAnimation(index);

        setGoal(animation, goalRed, goalGreen, goalBlue, goalAlpha, startOffset, duration);
    }
}
