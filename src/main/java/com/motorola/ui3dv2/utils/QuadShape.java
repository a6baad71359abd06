/*
 * Builds a rectangle shape backed by one QuadGeometry, with an optional texture, texture range and
 * corner colours. Each constructor either delegates to another or builds the geometry and
 * registers it for the given pass mask. Resizing reuses the same geometry object and records the
 * new size, and the size is also written and read after the Shape3D data.
 */
package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.IOManager;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A quad shape, optionally textured.
 */
public class QuadShape extends Shape3D {
    private QuadGeometry quadGeom;
    private float mWidth;
    private float mHeight;

    /**
     * Creates a 1x1 quad
     */
    public QuadShape() {
        // The cast selects the Texture2DState overload; a bare null would match both it and the
        // TextureImage one.
        this(1.0f, 1.0f, (Texture2DState) null);
    }

    public QuadShape(float width, float height) {
        this(width, height, (Texture2DState) null);
    }

    public QuadShape(float width, float height, TextureImage image) {
        this(width, height, image, RenderManager.AUTO_MASK);
    }

    /**
     * Wraps a non-null image in a new Texture2DState. The geometry is built with the full 0..1
     * texture range and -1 for all four corner colours.
     */
    public QuadShape(float width, float height, TextureImage image, int passMask) {
        mWidth = width;
        mHeight = height;
        quadGeom = new QuadGeometry(width, height, 0.0f, 0.0f, 1.0f, 1.0f, -1, -1, -1, -1);
        setGeometryBuffers(quadGeom, passMask);
        if (image != null) {
            setTexture(new Texture2DState(image), passMask);
        }
    }

    public QuadShape(float width, float height, Texture2DState texture2d) {
        // Delegates with the full 0..1 texture range, -1 corner colours and the automatic pass
        // mask.
        this(width, height, texture2d, 0.0f, 0.0f, 1.0f, 1.0f, -1, -1, -1, -1, RenderManager.AUTO_MASK);
    }

    public QuadShape(float width, float height, Texture2DState texture2d, int passMask) {
        this(width, height, texture2d, 0.0f, 0.0f, 1.0f, 1.0f, -1, -1, -1, -1, passMask);
    }

    public QuadShape(float width, float height, Texture2DState texture2d, float u0, float v0, float u1, float v1) {
        this(width, height, texture2d, u0, v0, u1, v1, -1, -1, -1, -1, RenderManager.AUTO_MASK);
    }

    public QuadShape(float width, float height, Texture2DState texture2d, float u0, float v0,
                     float u1, float v1, int bottomLeftColor, int bottomRightColor, int topRightColor,
                     int topLeftColour) {
        this(width, height, texture2d, u0, v0, u1, v1, bottomLeftColor, bottomRightColor, topRightColor, topLeftColour,
             RenderManager.AUTO_MASK);
    }

    public QuadShape(float width, float height, Texture2DState texture2d, float u0, float v0,
            float u1, float v1, int bottomLeftColor, int bottomRightColor, int topRightColor,
            int topLeftColour, int passMask) {
        mWidth = width;
        mHeight = height;
        quadGeom = new QuadGeometry(width, height, u0, v0, u1, v1, bottomLeftColor, bottomRightColor, topRightColor,
                topLeftColour);
        setGeometryBuffers(quadGeom, passMask);
        if (texture2d != null)    {
            setTexture(texture2d, passMask);
        }
    }

    /**
     * Sets the size of this quad.
     * @param width
     * @param height
     */
    public void setSize(float width, float height) {
        // Resets the texture range to 0..1 and the corner colours to -1, so any earlier sub-region
        // or colours are replaced.
        updateShapeBuffers(width, height, 0.0f, 0.0f, 1.0f, 1.0f, -1, -1, -1, -1);
    }

    public void setSize(float width, float height, float u0, float v0, float u1, float v1) {
        updateShapeBuffers(width, height, u0, v0, u1, v1, -1, -1, -1, -1);
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Resizes this buffer while specifiying the texture sub region to apply.
     *
     * @param width
     * @param height
     * @param u0
     * @param v0
     * @param u1
     * @param v1
     */
    protected void updateShapeBuffers(float width, float height, float u0, float v0, float u1, float v1) {
        // Keeps the given texture range but resets the corner colours to -1.
        updateShapeBuffers(width, height, u0, v0, u1, v1, -1, -1, -1, -1);
    }
    protected void updateShapeBuffers(float width, float height, float u0, float v0, float u1, float v1,
            int bottomLeftColor, int bottomRightColor, int topRightColor, int topLeftColour) {
        mWidth = width;
        mHeight = height;
        // Resizes the existing geometry in place, so setGeometryBuffers is not called again.
        quadGeom.resize(width, height, u0, v0, u1, v1, bottomLeftColor, bottomRightColor, topRightColor, topLeftColour);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.motorola.ui3dv2.Shape3D#write(java.io.DataOutputStream,
     *      com.motorola.ui3dv2.IOManager)
     */
    @Override
    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        // The superclass data comes first, then width and height; read must consume them in the
        // same order.
        super.write(out, ioManager);
        out.writeFloat(mWidth);
        out.writeFloat(mHeight);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.motorola.ui3dv2.Shape3D#read(java.io.DataInputStream,
     *      com.motorola.ui3dv2.IOManager)
     */
    @Override
    public void read(DataInputStream in, IOManager ioManager) throws IOException {
        super.read(in, ioManager);
        // Restores only the stored size fields, in the order write used.
        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    @Override
    public Class getWriteClass() {
        return QuadShape.class;
    }

}
