package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.InterleavedGeometryBuffers;

/**
 * Lines dividing the camera's view into rows x cols regions, at the camera's pixel perfect depth
 * so that they cover the render target exactly.
 */
public class GridGeometry extends InterleavedGeometryBuffers {

    /**
     * @param rgba line colour, red in the high byte
     */
    public GridGeometry(Camera camera, int rows, int cols, int rgba) {
        float w = camera.getRenderTarget().getWidth();
        float h = camera.getRenderTarget().getHeight();
        float z = camera.getPixelPerfectZ();
        float r = (rgba >>> 24) / 255.0f;
        float g = ((rgba >> 16) & 0xFF) / 255.0f;
        float b = ((rgba >> 8) & 0xFF) / 255.0f;
        float a = (rgba & 0xFF) / 255.0f;
        float[] verts = new float[(rows + 1 + cols + 1) * 2 * 12];
        int offset = 0;
        for (int i = 0; i <= rows; i++) {
            float y = -h / 2 + h * i / rows;
            offset = addVert(verts, offset, -w / 2, y, z, 0, 0, 1, r, g, b, a, 0, 0);
            offset = addVert(verts, offset, w / 2, y, z, 0, 0, 1, r, g, b, a, 1, 0);
        }
        for (int i = 0; i <= cols; i++) {
            float x = -w / 2 + w * i / cols;
            offset = addVert(verts, offset, x, -h / 2, z, 0, 0, 1, r, g, b, a, 0, 0);
            offset = addVert(verts, offset, x, h / 2, z, 0, 0, 1, r, g, b, a, 0, 1);
        }
        setInterleavedBuffer(Mode.LINES, createFloatBuffer(verts));
    }
}
