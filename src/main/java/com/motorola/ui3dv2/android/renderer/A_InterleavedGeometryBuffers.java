/*
 * Exposes the interleaved geometry interface on top of A_GeometryBuffers for the GL10 renderer.
 * Its interleaved setters, quad builder and draw accept their arguments and return without
 * touching GL or the inherited buffers. A shape drawing with it therefore emits no geometry.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.InterleavedGeometryBuffers;
import com.motorola.ui3dv2.renderer.R_InterleavedGeometryBuffers;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class A_InterleavedGeometryBuffers extends A_GeometryBuffers 
    implements R_InterleavedGeometryBuffers{
    public void setInterleavedBuffer(InterleavedGeometryBuffers.Mode mode, FloatBuffer buffer) {

        
    }

    public void setInterleavedIndexedBuffer(InterleavedGeometryBuffers.Mode mode, FloatBuffer buffer,
                                   int[][] indices) {

        
    }
    
    public void draw(GL10 gl) {

        
    }

    @Override
    public void createQuad(float width, float height, float s, float t, float u, float v,
            int colorBottomLeft, int colorBottomRight, int colorTopRight, int colorTopLeft) {
        
    }

}
