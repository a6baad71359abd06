/*
 * Keeps the shapes of one pass in a doubly linked list of ShapeHolder nodes, with a map from shape
 * to holder so removal needs no search. Each draw first calls sort, which gives the camera's world
 * transform to the comparator, copies visible, in-frustum holders into mSortedBin with their
 * distance reset, and sorts them farthest first. draw then renders that list in order and empties
 * it. Subclasses change the distance measure by overriding setComparator, which the constructor
 * calls.
 */
package com.motorola.ui3dv2;

import android.util.Log;

import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_Shape3D;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Render Bin sorted along camera distance.
 */
public class RenderBinTransparencySort extends RenderBin {

    /**
     * Set by setComparator during construction; sort relies on it being non-null.
     */
    protected CameraDistanceComparator mCameraDistanceComparator;

    /**
     * The sorted list of Transparent shapes
     */
    private ArrayList<ShapeHolder> mSortedBin = new ArrayList<ShapeHolder>();

    /**
     * Shapes are both in bin and map to avoid multiple search
     */
    private HashMap<R_Shape3D, ShapeHolder> mMap = new HashMap<R_Shape3D, ShapeHolder>();

    /**
     * a local variable so we don't calculate gc unnecessarily
     */
    protected Vector3f mShapePos = new Vector3f();

    /**
     * Local transform for camera
     */
    private Transform3D mCameraTransform = new Transform3D();

    /**
     * The number of holders drawn in the last draw call, which equals the number of sorted
     * holders.
     */
    private int mDrawCount = 0;

    class ShapeHolder {
        public ShapeHolder mNext = null;
        public ShapeHolder mPrevious = null;
        /**
         * Float.MAX_VALUE marks a distance not yet computed for the current sort.
         */
        public float mDistanceToCamera = Float.MAX_VALUE;
        public R_Shape3D mShape;

        public ShapeHolder(R_Shape3D shape) {
            this.mShape = shape;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ShapeHolder && ((ShapeHolder) o).mShape.equals(mShape);
        }

        @Override
        public int hashCode() {
            return mShape.hashCode();
        }
    }

    private ShapeHolder mHead = null;
    private ShapeHolder mTail = null;

    /**
     * Counts linked holders, including ones that are hidden or outside the frustum.
     */
    private int mListSize = 0;

    public RenderBinTransparencySort(int passMask) {
        super(passMask);
        // An overridable call from the constructor, so a subclass's setComparator runs before that
        // subclass's field initializers and constructor body.
        setComparator();
    }

    protected void setComparator() {
        mCameraDistanceComparator = new CameraDistanceSquaredComparator();
    }

    interface CameraDistanceComparator extends Comparator<ShapeHolder> {
        public void setCameraTransform(Transform3D t3d);
    }

    /**
     * Compute the squared distance to camera pos.
     */
    class CameraDistanceSquaredComparator implements CameraDistanceComparator {

        private Vector3f mCameraPos = new Vector3f();

        public void setCameraTransform(Transform3D t3d) {
            t3d.getTranslation(mCameraPos);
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
            float x = mCameraPos.getX() - mShapePos.getX();
            float y = mCameraPos.getY() - mShapePos.getY();
            float z = mCameraPos.getZ() - mShapePos.getZ();
            // Squared distance skips the square root but keeps the same order for non-negative
            // values; an offset of (1, 2, 2) gives 9.
            holder.mDistanceToCamera = x * x + y * y + z * z;
        }
    }

    @Override
    public void addShape3D(R_Shape3D shape) {
        ShapeHolder s = new ShapeHolder(shape);
        // Adding the same shape twice links two holders while the map keeps only the second, so
        // one later remove unlinks only that second holder.
        mMap.put(shape, s);
        listAdd(s);
    }

    @Override
    public void removeShape3D(R_Shape3D shape) {
        // An unknown shape gives a null holder, which listRemove logs and ignores. The map entry
        // is read here before it is removed.
        listRemove(mMap.get(shape));
        mMap.remove(shape);
    }

    private final void listAdd(ShapeHolder s) {
        // Assert s.mNext == null && s.mPrevious == null
        if (mHead == null) {
            mHead = mTail = s;
        } else {
            mTail.mNext = s;
            s.mPrevious = mTail;
            mTail = s;
        }
        ++mListSize;
    }

    private final void listRemove(ShapeHolder s) {
        if (s == null) {
            Log.e("RenderBinTransparencySort", "Attempt to move NULL Shapeholder");
            return;
        }

        // No previous node means s is the head, so its successor is promoted and its back link
        // cleared.
        if (s.mPrevious == null) {
            mHead = s.mNext;
            if (mHead != null) {
                mHead.mPrevious = null;
            }
        } else {
            s.mPrevious.mNext = s.mNext;
        }

        // The same applies to the tail: removing the only node leaves both head and tail null.
        if (s.mNext == null) {
            mTail = s.mPrevious;
            if (mTail != null) {
                mTail.mNext = null;
            }
        } else {
            s.mNext.mPrevious = s.mPrevious;
        }
        --mListSize;
    }

    @Override
    public void draw(GL10 gl, int pass, R_Camera camera) {
        sort(camera);
        mDrawCount = 0;

        int size = mSortedBin.size();
        for (int i = 0; i < size; ++i) {
            mDrawCount++;
            ShapeHolder holder = mSortedBin.get(i);
            holder.mShape.draw(gl, pass, null, camera);
        }
        // Emptied after drawing so the next sort starts from an empty list instead of appending to
        // this frame's holders.
        mSortedBin.clear();
    }

    /**
     * Sorts the shapes in the pass mask based on distance to @camera
     */
    public void sort(R_Camera camera) {
        // code to sort objects
        camera.getCamera().getWorldTransform(mCameraTransform);
        // Must come before sorting, because compare computes distances lazily from the transform
        // set here.
        mCameraDistanceComparator.setCameraTransform(mCameraTransform);

        ShapeHolder currentHolder = mHead;
        while (currentHolder != null) {
            Shape3D shape3D = currentHolder.mShape.getShape3D();
            if (shape3D.isVisible() && shape3D.getFrustumState(camera) != 0) {
                mSortedBin.add(currentHolder);
                // Reset so compare recomputes the distance for this frame's camera. Holders left
                // out keep their old values but are not sorted.
                currentHolder.mDistanceToCamera = Float.MAX_VALUE;
            }
            currentHolder = currentHolder.mNext;
        }
        // Collections.sort is stable, so holders at equal distance stay in list order.
        Collections.sort(mSortedBin, mCameraDistanceComparator);
    }

    @Override
    public void clear() {
        mMap.clear();
        mSortedBin.clear();
        ShapeHolder currentHolder = mHead;
        while (currentHolder != null) {
            ShapeHolder oldHolder = currentHolder;
            currentHolder = currentHolder.mNext;
            // Links are cut on every holder so none keeps pointers into the dropped list.
            oldHolder.mPrevious = oldHolder.mNext = null;
        }
        mHead = null;
        mTail = null;
        mListSize = 0;
    }

    @Override
    public int getTotalShapeCount() {
        return mListSize;
    }

    @Override
    public int getRenderedShapeCount() {
        return mDrawCount;
    }
}
