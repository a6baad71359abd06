/*
 * Base class for vertex data shared between shapes. Each instance creates its renderer-side object
 * at construction and counts how many times sharing nodes have made it live, so it goes dead only
 * after the last one releases it. A separate count of referring Shape3Ds blocks destroy while any
 * shape still uses it. Subclasses fill the bounding sphere through calculateBoundingSphere, and
 * the static helpers copy arrays into direct, native-order NIO buffers for the renderer.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_GeometryBuffers;
import com.motorola.ui3dv2.vecmath.Bounds;
import com.motorola.ui3dv2.vecmath.Ray;
import com.motorola.ui3dv2.vecmath.Sphere;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class GeometryBuffers {

    protected R_GeometryBuffers mRenderObject = null;

    protected Sphere mBoundingSphere = null;

    protected boolean mIsLive = false;
    /**
     * Net number of live requests. Each setLive(true) adds one and each setLive(false) takes one
     * away.
     */
    protected int mLiveCount = 0;
    protected World3D mWorld = null;

    private int mRefCount = 0;

    public GeometryBuffers() {
        mRenderObject = World3D.getRenderNodeFactory().createRendererGeometryBuffers(this);
    }

    public boolean setLive(boolean live, GL10 gl, World3D world) {
        // Only make an entity live if it isn't already
        mLiveCount +=  (live ?  1 : -1);

        if ((mIsLive == live) || (!live && (mLiveCount > 0))) {
            return false;
        }
        mRenderObject.setLive(live, gl);
        mIsLive = live;
        mWorld = world;
        return true;
    }
    
    /**
     * Calculates bounding sphere for object given min and max corners of bounding cube.
     * @param min
     * @param max
     */
    protected void calculateBoundingSphere(Vector3f min, Vector3f max) {
        if(mBoundingSphere == null){
            mBoundingSphere = new Sphere();
        }
        
        // The centre is the midpoint of the box and the radius is half its diagonal. For min
        // (0,0,0) and max (2,2,1), the centre is (1,1,0.5), the diagonal is 3 and the radius is
        // 1.5.
        float x = (min.getX() + max.getX()) / 2.0f;
        float y = (min.getY() + max.getY()) / 2.0f;
        float z = (min.getZ() + max.getZ()) / 2.0f;
        Vector3f dv = new Vector3f();
        max.subtract(min, dv);
        mBoundingSphere.setPosition(x, y, z);
        mBoundingSphere.setRadius(dv.length()/2.0f);
    }

    public Bounds getBounds() {
        // Null until a subclass has computed bounds.
        return this.mBoundingSphere;
    }
    
    public static FloatBuffer createFloatBuffer(float[] a) {
        // Four bytes per element. Direct, native-order storage is the form the GL buffer calls
        // read.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(a.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer buf = byteBuf.asFloatBuffer();
        // put leaves the position at the end; the next line rewinds it to 0 so readers start at
        // the first element.
        buf.put(a);
        ((Buffer) buf).position(0);
        return buf;
    }
    
    protected static IntBuffer createIntBuffer(int[] a) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(a.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        IntBuffer buf = byteBuf.asIntBuffer();
        buf.put(a);
        ((Buffer) buf).position(0);
        return buf;
    }

    protected FloatBuffer createFloatBuffer(int size) {
        // Holds size floats, all zero, since allocateDirect zero-fills.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(size * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer buf = byteBuf.asFloatBuffer();
        ((Buffer) buf).position(0);
        return buf;
    }

    private float[] buildArray(FloatBuffer buffer) {
    	// Copies with absolute get(i), so the buffer's position is not changed.
    	float[] a = new float[buffer.capacity()];
    	for (int i=0; i<a.length; i++) {
    		a[i] = buffer.get(i);
    	}
    	return a;
    }

    public R_GeometryBuffers getRenderObject() {
        return mRenderObject;
    }
    
    void destroy() {
        // Destroy is skipped while any Shape3D still counts as a referrer. Setting the field to
        // null makes a second call do nothing.
        if (mRenderObject != null && mRefCount == 0) {
            mRenderObject.destroy();
            mRenderObject = null;
        }
    }    
    
    public boolean intersect(Ray ray, float [] uvtResult, float [] xyzResult) {
        // The base implementation reports no hit and leaves the result arrays untouched.
        return false;
    }

    public void addReferringShape3D(Shape3D shape3d) {
        // Only the count is kept; the shape itself is not stored.
        mRefCount++;
    }

    public void removeReferringShape3D(Shape3D shape3d) {
        mRefCount--;
    }
}
