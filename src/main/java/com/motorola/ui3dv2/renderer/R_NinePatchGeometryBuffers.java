package com.motorola.ui3dv2.renderer;

public interface R_NinePatchGeometryBuffers extends R_GeometryBuffers {
    /**
     * A 4x4 grid of width by height centred on the origin, textured from (s, t) to (u, v). The
     * margins are in texture pixels of a texWidth by texHeight image.
     */
    void setNinePatch(float marginX, float marginY, float texWidth, float texHeight,
            float width, float height, float s, float t, float u, float v);

    /**
     * r, g, b, a (0..255) for each of the 16 vertices.
     */
    void setVertexColors(int[] rgba);
}
