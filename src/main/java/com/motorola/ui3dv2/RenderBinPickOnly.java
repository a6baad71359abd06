/*
 * Holds the shapes of the pick-only pass in a plain list. draw asks each shape for its frustum
 * state against the camera but issues no GL drawing.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_Shape3D;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Render Bin for Picking Only
 */
public class RenderBinPickOnly extends RenderBin {

    private ArrayList<R_Shape3D> shapeList = new ArrayList<R_Shape3D>();

    public RenderBinPickOnly(int passMask) {
        super(passMask);
    }

    @Override
    public void addShape3D(R_Shape3D view) {
        // There is no duplicate check: adding a shape twice stores it twice, and one remove drops
        // only the first copy.
        shapeList.add(view);
    }

    @Override
    public void removeShape3D(R_Shape3D view) {
        shapeList.remove(view);
    }

    @Override
    public void draw(GL10 gl, int pass, R_Camera camera) {
        int size = shapeList.size();
        for (int i = 0; i < size; i++) {
            R_Shape3D r_shape3D = shapeList.get(i);
            Shape3D shape3D = r_shape3D.getShape3D();
            // evaluated only for its side effects; nothing is drawn
            shape3D.getFrustumState(camera);
        }
    }

    @Override
    public void clear() {
        shapeList.clear();
    }

    @Override
    public int getTotalShapeCount() {
        // Includes duplicate entries.
        return shapeList.size();
    }

    @Override
    public int getRenderedShapeCount() {
        // Always zero, because draw renders nothing.
        return 0;
    }
}
