/*
 * Geometry whose per-vertex position, normal, colour and texture coordinate are packed into one
 * float buffer, 12 floats per vertex. Both buffer setters store the mode and buffer and hand them
 * to the renderer object. They then scan the positions for the axis-aligned extents and derive the
 * bounding sphere from those. createInterleavedBuffer and addVert build the packed layout, one
 * from separate arrays and the other one vertex at a time. createQuad instead lets the renderer
 * build a quad itself.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_InterleavedGeometryBuffers;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Interleaved the following properties in a single float buffer:
 * 
 * 1) Vertex positions
 * 2) Normals 
 * 3) Colors
 * 4) UV coordinates 
 * 
 * Each vertex:
 * 
 *            Data:    vertex normal color UV
 * Floats per vertex:         3     3     4   2
 * Offset for each type:      0     3     6   10
 * 
 * Number of floats per vertex: 12
 */
public class InterleavedGeometryBuffers extends GeometryBuffers {

    private Mode mMode;
    // VNCU
    private int mStride = 3 + 3 + 4 + 2; 
    /**
     * Kept only so getInterleavedBuffer can return it; the renderer is handed the same buffer.
     */
    private FloatBuffer mInterleavedBuffer;

    public InterleavedGeometryBuffers() {
    	super();
    }
    
    public void setInterleavedBuffer(Mode mode, FloatBuffer vertexBuffer) {
        if (mIsLive) {
            // mWorld is set by setLive, so the check uses the world this geometry went live in.
            mWorld.getRenderManager().commitThreadCheck();
        }
        this.mMode = mode;
        this.mInterleavedBuffer = vertexBuffer;
        ((R_InterleavedGeometryBuffers)mRenderObject).setInterleavedBuffer(mode, vertexBuffer);
        Vector3f min = new Vector3f();
        Vector3f max = new Vector3f();
        // The scan rewinds the buffer first and leaves its position at the end.
        computeExtents(vertexBuffer, mStride, min, max);

        calculateBoundingSphere(min, max);
    }

    /**
     * Sets an interleaved vertex buffer together with vertex indices.
     * 
     * @param mode The drawing mode for the mesh
     * @param vertexBuffer The interleaved vertex data
     * @param indices The vertex indices of the mesh
     */
    public void setInterleavedIndexedBuffer(Mode mode, FloatBuffer vertexBuffer, int[][] indices) {
        // Bounds come from every vertex in the buffer, whether or not the indices refer to it.
        if (mIsLive) {
            mWorld.getRenderManager().commitThreadCheck();
        }
        this.mMode = mode;
        this.mInterleavedBuffer = vertexBuffer;
        ((R_InterleavedGeometryBuffers)mRenderObject).setInterleavedIndexedBuffer(mode, vertexBuffer, indices);
        Vector3f min = new Vector3f();
        Vector3f max = new Vector3f();
        computeExtents(vertexBuffer, mStride, min, max);

        calculateBoundingSphere(min, max);
    }

    
    public FloatBuffer getInterleavedBuffer(){
    	return mInterleavedBuffer;
    }
    
    public Mode getMode(){
    	return mMode;
    }
    
    public static FloatBuffer createInterleavedBuffer(float[] vertexBuffer, float[] normalBuffer, float[] colorBuffer, float[] textureBuffer){
    	// The vertex count comes from the position array alone. The other lengths are checked only
    	// when assertions are enabled. With two vertices the result has 24 floats, and vertex 1
    	// starts at index 12, with its colour at 18 to 21.
    	int nrOfVerts = vertexBuffer.length/3;
    	assert(nrOfVerts == normalBuffer.length/3);
    	assert(nrOfVerts == colorBuffer.length/4);
    	assert(nrOfVerts == textureBuffer.length/2);
    	
    	float[] vnucbuffer = new float[nrOfVerts*12];
    	for(int i=0; i<nrOfVerts; ++i){
    		vnucbuffer[i*12  ] = vertexBuffer[i*3];
    		vnucbuffer[i*12+1] = vertexBuffer[i*3+1];
    		vnucbuffer[i*12+2] = vertexBuffer[i*3+2];
    		
    		vnucbuffer[i*12+3] = normalBuffer[i*3];
    		vnucbuffer[i*12+4] = normalBuffer[i*3+1];
    		vnucbuffer[i*12+5] = normalBuffer[i*3+2];
    		
    		vnucbuffer[i*12+6] = colorBuffer[i*4];
    		vnucbuffer[i*12+7] = colorBuffer[i*4+1];
    		vnucbuffer[i*12+8] = colorBuffer[i*4+2];
    		vnucbuffer[i*12+9] = colorBuffer[i*4+3];
    		
    		vnucbuffer[i*12+10] = textureBuffer[i*2];
    		vnucbuffer[i*12+11] = textureBuffer[i*2+1];
    	}
    	
    	return createFloatBuffer(vnucbuffer);
    }

    
    public void computeExtents(FloatBuffer vertexBuffer, int stride, Vector3f min, Vector3f max) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        // With a stride of 12, each vertex reads 3 position floats and skips the other 9. The
        // buffer length must be a whole multiple of the stride, or the final get throws
        // BufferUnderflowException.
        int positionInc = (stride-3);
        float x;
        float y;
        float z;
        float skip[] = new float[positionInc];
        ((Buffer)vertexBuffer).rewind();
        while(vertexBuffer.remaining() > 0){
            x = vertexBuffer.get();
            y = vertexBuffer.get();
            z = vertexBuffer.get();
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            // Skip over other data.
            vertexBuffer.get(skip);
        }
        // An empty buffer leaves min at Float.MAX_VALUE and max at -Float.MAX_VALUE on every axis.
        min.set(minX, minY, minZ);
        max.set(maxX, maxY, maxZ);
    }

    
    // interleave
    protected final int addVert(float[] packedVerts, int voffset,
                                float x, float y, float z,
                                float nx, float ny, float nz,
                                float r, float g, float b, float a,
                                float s, float t) {
        // Writes one vertex in the 12-float layout and returns where the next one starts. For
        // example, voffset 24 fills 24 to 35 and returns 36.
        packedVerts[voffset + 0] = x;
        packedVerts[voffset + 1] = y;
        packedVerts[voffset + 2] = z;
        packedVerts[voffset + 3] = nx;
        packedVerts[voffset + 4] = ny;
        packedVerts[voffset + 5] = nz;
        packedVerts[voffset + 6] = r;
        packedVerts[voffset + 7] = g;
        packedVerts[voffset + 8] = b;
        packedVerts[voffset + 9] = a;
        packedVerts[voffset + 10] = s;
        packedVerts[voffset + 11] = t;
        return(voffset + 12);
    }
    
    protected void createQuad(float width,
                              float height,
                              float n1,
                              float n2,
                              float n3,
                              float n4,
                              int buttomLeftColor,
                              int buttomRightColor,
                              int topRightColor,
                              int topLeftColor) {

        // The renderer creates the quad's vertices itself; only the mode is recorded here.
        mMode = Mode.TRIANGLE_STRIP;
        ((R_InterleavedGeometryBuffers)mRenderObject).createQuad(
                width,
                height,
                n1,
                n2,
                n3,
                n4,
                buttomLeftColor,
                buttomRightColor,
                topRightColor,
                topLeftColor);

        Vector3f min = new Vector3f();
        Vector3f max = new Vector3f();
        computeExtents(null, 0, min, max);

        calculateBoundingSphere(min, max);
    }

    
    // // // // // // // // //
    // ENUMERATIONS // // // //
    // // // // // // // // //

    public enum Mode {
        /**
         * Drawing modes that are passed to the renderer with the buffer.
         */
        TRIANGLES,
        TRIANGLE_STRIP,
        LINES,
        LINE_STRIP,
        POINTS
    }
    
}
