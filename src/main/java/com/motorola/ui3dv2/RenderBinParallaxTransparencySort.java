/*
 * Replaces the parent bin's comparator so transparent shapes are ordered by their distance from a
 * plane through the camera position, instead of by squared distance from the camera point. On each
 * frame, sort passes the camera's world transform to setCameraTransform before comparing. compare
 * then fills in each holder's distance lazily, using the parent's shared mShapePos scratch vector.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.vecmath.Plane;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class RenderBinParallaxTransparencySort extends RenderBinTransparencySort {

    public RenderBinParallaxTransparencySort(int passMask) {
        super(passMask);
    }

    @Override
    protected void setComparator() {
        // Runs from the parent constructor, so the comparator exists before the first sort.
        mCameraDistanceComparator = new CameraPlaneDistanceComparator();
    }

    /**
     * Compute the distance to the camera plane
     */
    class CameraPlaneDistanceComparator implements CameraDistanceComparator {

        Plane mCameraPlane = new Plane();
        private Vector3f mCameraNormal = new Vector3f();
        private Vector3f mCameraPos = new Vector3f();

        public void setCameraTransform(Transform3D t3d) {
            // Reset on each call because transformNormal writes its result back into this same
            // vector.
            mCameraNormal.set(0.0f, 0.0f, -1.0f);
            t3d.transformNormal(mCameraNormal);
            t3d.getTranslation(mCameraPos);
            mCameraPlane.set(mCameraPos, mCameraNormal);
        }

        public int compare(ShapeHolder s1, ShapeHolder s2) {
            if (s1.mDistanceToCamera == Float.MAX_VALUE) {
                computeDistance(s1);
            }
            if (s2.mDistanceToCamera == Float.MAX_VALUE) {
                computeDistance(s2);
            }
            // farthest objects first
            return (s1.mDistanceToCamera > s2.mDistanceToCamera) ? -1 :
                    (s1.mDistanceToCamera < s2.mDistanceToCamera) ? 1 : 0;
        }

        public void computeDistance(ShapeHolder holder) {
            holder.mShape.getShape3D().getWorldTranslation(mShapePos);
            holder.mDistanceToCamera = mCameraPlane.distance(mShapePos);
        }
    }
}
