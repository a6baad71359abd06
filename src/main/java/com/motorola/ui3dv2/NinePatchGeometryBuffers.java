/*
 * Geometry for a stretchable nine-patch quad. The Java side keeps the margins, the texture size,
 * the current size and the colour of each vertex. setSize passes the patch layout to the
 * R_NinePatchGeometryBuffers render object and recomputes the bounding sphere; commitVertexColors
 * passes the colour array. When the buffers are live, both first check that they run on the commit
 * thread.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_NinePatchGeometryBuffers;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.Arrays;

/**
 * A nine-patch: a 4x4 grid of 16 vertices centred on the z=0 plane. The corners keep their
 * margins (in texture pixels) whatever the size; the middle rows and columns stretch. Starts at
 * the texture's own size.
 */
public class NinePatchGeometryBuffers extends GeometryBuffers {
    private final float mMarginX;
    private final float mMarginY;
    private final float mTexWidth;
    private final float mTexHeight;
    private float mWidth;
    private float mHeight;
    /**
     * r, g, b, a (0..255) for each of the 16 vertices; sent by commitVertexColors.
     */
    private final int[] mVertexColors = new int[16 * 4];

    public NinePatchGeometryBuffers(float marginX, float marginY, float texWidth, float texHeight) {
        this(marginX, marginY, texWidth, texHeight, 0.0f, 0.0f, 1.0f, 1.0f);
    }

    public NinePatchGeometryBuffers(float marginX, float marginY, float texWidth, float texHeight,
            float s, float t, float u, float v) {
        super();
        mMarginX = marginX;
        mMarginY = marginY;
        mTexWidth = texWidth;
        mTexHeight = texHeight;
        // Every vertex starts at 255 in all four channels.
        Arrays.fill(mVertexColors, 255);
        // The patch starts at the texture's pixel size and shows the (s, t) to (u, v) range it was
        // given.
        setSize(texWidth, texHeight, s, t, u, v);
    }

    /**
     * Resizes the patch and sets the texture range it shows, from (s, t) to (u, v).
     */
    public void setSize(float width, float height, float s, float t, float u, float v) {
        if (mIsLive) {
            // Once live, size changes must come from the render manager's commit thread, so the
            // check runs before any state changes.
            mWorld.getRenderManager().commitThreadCheck();
        }
        mWidth = width;
        mHeight = height;
        ((R_NinePatchGeometryBuffers) mRenderObject).setNinePatch(mMarginX, mMarginY, mTexWidth,
                mTexHeight, width, height, s, t, u, v);
        // The box spans the xy plane around the origin; e.g. a 100 by 40 patch is bounded by (-50,
        // -20, 0) and (50, 20, 0).
        calculateBoundingSphere(new Vector3f(-width / 2.0f, -height / 2.0f, 0.0f),
                new Vector3f(width / 2.0f, height / 2.0f, 0.0f));
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Colours vertex 0..15; nothing changes until commitVertexColors.
     */
    public void setVertexColorRGB(int vertex, int r, int g, int b, int a) {
        // Vertex n owns slots 4n to 4n+3; e.g. vertex 5 writes indices 20 to 23.
        mVertexColors[vertex * 4] = r;
        mVertexColors[vertex * 4 + 1] = g;
        mVertexColors[vertex * 4 + 2] = b;
        mVertexColors[vertex * 4 + 3] = a;
    }

    public void commitVertexColors() {
        if (mIsLive) {
            mWorld.getRenderManager().commitThreadCheck();
        }
        ((R_NinePatchGeometryBuffers) mRenderObject).setVertexColors(mVertexColors);
    }
}
