/*
 * Holds a mesh's vertex, normal and color buffers plus one texture coordinate buffer per texture
 * unit, while subclasses supply draw. The buffers are kept by reference and destroy drops them
 * all.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.renderer.R_GeometryBuffers;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class A_GeometryBuffers implements R_GeometryBuffers {
    protected FloatBuffer mVertexBuffer = null;
    protected FloatBuffer mNormalBuffer = null;
    protected FloatBuffer mColorBuffer = null;
    protected ArrayList<FloatBuffer> mTextureBuffer = null;
    /**
     * Vertex count, taken as the position buffer's capacity divided by three floats per vertex.
     */
    protected int mVertexCount;

    public void setLive(boolean mode, GL10 gl) {
        throw new RuntimeException("Not Implemented");
    }

    public void setVertexBuffer(FloatBuffer buffer) {
        mVertexBuffer = buffer;
        // Uses capacity rather than remaining, so a 12-float buffer gives 4 vertices whatever its
        // position is.
        mVertexCount = buffer.capacity() / 3;
    }

    public void setNormalBuffer(FloatBuffer buffer) {
        mNormalBuffer = buffer;

    }

    public void setColorBuffer(FloatBuffer buffer) {
        mColorBuffer = buffer;
    }

    public void setTextureCoords(int index, FloatBuffer buffer) {
        if (mTextureBuffer == null) {
            mTextureBuffer = new ArrayList<FloatBuffer>();

        }
        if (index >= mTextureBuffer.size()) {
            // Pad skipped texture units with nulls
            int nNulls = index - mTextureBuffer.size();
            while (nNulls-- > 0) {
                mTextureBuffer.add(null);
            }
            mTextureBuffer.add(buffer);
        } else {
            mTextureBuffer.set(index, buffer);
        }
    }

    public void destroy() {
        mVertexBuffer = null;
        mNormalBuffer = null;
        mColorBuffer = null;
        mTextureBuffer = null;
    }

    public abstract void draw(GL10 gl);

    public FloatBuffer getTextureCoords(int index) {
        // Throws if no texture coordinates were ever set, since the list is then null, or if index
        // is past the list; padded slots return null.
        return mTextureBuffer.get(index);
    }
}
