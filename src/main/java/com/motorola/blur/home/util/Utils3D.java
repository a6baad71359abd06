/*
 * Helpers for the ui3dv2 scene graph. They reparent a node while keeping its world placement,
 * truncate a float rectangle to ints, and move an object to a new depth while rescaling its X and
 * Y so its apparent size and position stay consistent with the camera's pixel-perfect plane.
 * UpdateBehavior turns any number of update() calls into at most one commit per armed frame. The
 * nested shapes build box and sphere geometry, some with a texture attached.
 */
package com.motorola.blur.home.util;

import android.graphics.Rect;
import android.graphics.RectF;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.Behavior;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.GeometryBuffers;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.BoxGeometry;
import com.motorola.ui3dv2.utils.SphereGeometry;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class Utils3D {

    public static void reparentChildSync(final World3D world, final Group parent, final Node child,
            final Transform3D childWorldTransform) {
        // Computes inverse(parent transform) × childWorldTransform, so the child's new local
        // transform composed with the parent's gives back the requested world transform.
        final Transform3D transform = new Transform3D();
        parent.getTransform(transform);
        transform.invertLocal();
        transform.multLocal(childWorldTransform);

        child.setTransform(transform);
        child.reparentTo(parent);
    }

    public static void coordToRect(final RectF coords, final Rect rect) {
        // Each cast truncates toward zero, for example 2.9 becomes 2 and -1.7 becomes -1.
        rect.left = (int) coords.left;
        rect.top = (int) coords.top;
        rect.right = (int) coords.right;
        rect.bottom = (int) coords.bottom;
    }

    /**
     * Updates an object's position and scale in X and Y with relation to the z
     * offset
     *
     * @param localTranslation the current local translation of the object
     * @param camera the camera that the object belongs to
     * @param zOffset the z offset applied to the object
     * @return the scale in X and Y applied to the object
     */
    public static float setPPZOffset(final Vector3f localTranslation, final Camera camera, final float zOffset) {
        // The ratio of distances from the pixel-perfect plane. For example, pixel-perfect Z 100,
        // current z 0 and zOffset 20 give 120 / 100 = 1.2, so x 10 becomes 12. The vector is
        // changed in place, with z set to zOffset.
        final float scale = (camera.getPixelPerfectZ() + zOffset)
                / (localTranslation.getZ() + camera.getPixelPerfectZ());

        final float xPos = localTranslation.getX() * scale;
        final float yPos = localTranslation.getY() * scale;
        localTranslation.set(xPos, yPos, zOffset);

        return scale;
    }

    /**
     * update() marks the behavior dirty and arms it for the next frame. commit() runs
     * doCommitUpdate only when dirty and then clears the flag, while compute() runs
     * doComputeUpdate every time the behavior fires.
     */
    public static abstract class UpdateBehavior implements Behavior {
        static final String TAG = "Launcher:UpdateBeh";

        /**
         * Records an arming request made before initialize supplied a manager, so initialize can
         * replay it.
         */
        private boolean mPending = false;

        private boolean mDirty = false;
        private ArmingControl mBehaviorManager = null;

        public UpdateBehavior() {
        }

        @Override
        public void initialize(final ArmingControl behaviorManager) {
            mBehaviorManager = behaviorManager;
            if (mPending) {
                mPending = false;
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            }
        }

        @Override
        public void setArmingCondition(final ArmingCondition condition) {
            if (mBehaviorManager != null) {
                mBehaviorManager.setArmingCondition(this, condition);
            } else {
                Logger.w(TAG, "UpdateBehavior setArmingCondition mBehaviorManager is NULL");
                mPending = true;
            }
        }

        public synchronized void update() {
            // Repeated calls before the next commit arm the behavior only once.
            if (!mDirty) {
                mDirty = true;
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            }
        }

        @Override
        public synchronized void commit(final ArmingCondition reason) {
            // update and commit are synchronized on the same object, so an update arriving during
            // a commit waits and then arms the next frame.
            if (mDirty) {
                doCommitUpdate();
            }
            mDirty = false;
        }

        @Override
        public void compute(final ArmingCondition reason) {
            doComputeUpdate();
        }

        protected abstract void doCommitUpdate();

        protected abstract void doComputeUpdate();
    }

    public static class TexturedBoxShape extends Shape3D {

        /**
         * Builds box geometry of the given size and attaches the texture with
         * RenderManager.AUTO_MASK.
         */
        public TexturedBoxShape(final float width, final float height, final float depth, final float minS, final float minT, final float maxS, final float maxT, final Texture2DState texture) {
            setGeometryBuffers(new BoxGeometry(width, height, depth));
            setTexture(texture, RenderManager.AUTO_MASK);
        }

        public TexturedBoxShape(final float width, final float height, final float depth, final Texture2DState texture) {
            // Uses the full 0 to 1 texture range.
            this(width, height, depth, 0f, 0f, 1f, 1f, texture);
        }
    }

    public static class TexturedSphereShape extends Shape3D {

        public TexturedSphereShape(final float radius, final Texture2DState texture) {
            // The sphere geometry is set with AUTO_MASK, and the texture is attached through
            // setTexture1.
            setGeometryBuffers(new SphereGeometry(radius), RenderManager.AUTO_MASK);
            setTexture1(texture);
        }
    }

    public static class SphereShape extends Shape3D {
        private float mRadius;

        public SphereShape(final float radius) {
            // Set before setRadius runs, which then replaces it with the requested radius.
            mRadius = 1.0f;
            setRadius(radius);
        }

        public SphereShape() {
            this(1.0f);
        }

        public float getRadius() {
            return mRadius;
        }

        public void setRadius(final float radius) {
            // The first call creates the sphere geometry, and later calls resize the existing
            // buffers in place; the cast expects them to be SphereGeometry.
            final GeometryBuffers buffers = getGeometryBuffers();
            if (buffers == null) {
                setGeometryBuffers(new SphereGeometry(radius), RenderManager.AUTO_MASK);
            } else {
                ((SphereGeometry) buffers).set(radius);
            }
            mRadius = radius;
        }
    }
}
