/*
 * Groups shapes by the shader state each one returns for this bin's pass mask, so draw visits all
 * shapes sharing a shader one after another. Groups keep the order in which their first shape
 * arrived, and shapes keep insertion order within a group.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_Shape3D;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Render Bin sorted along shaders.
 */
public class RenderBinShaderSort extends RenderBin {

    /**
     * Shader's hash table
     */
    private LinkedHashMap<State, List<R_Shape3D>> bin = new LinkedHashMap<State, List<R_Shape3D>>();
    /**
     * A live view of bin's keys, so it follows later puts and removes without being rebuilt.
     */
    private Set<State> mKeySet = bin.keySet();

    /**
     * Number of actually drawn views
     */
    private int mDrawCount = 0;

    public RenderBinShaderSort(int passMask) {
        super(passMask);
    }

    @Override
    public void addShape3D(R_Shape3D view) {
        State shaderState = view.getShape3D().getShader(mPassMask);

        List<R_Shape3D> shaderList = bin.get(shaderState);
        if (shaderList == null) {
            shaderList = new LinkedList<R_Shape3D>();
            bin.put(shaderState, shaderList);
        }
        shaderList.add(view);
    }

    @Override
    public void removeShape3D(R_Shape3D view) {
        // Finds the shape only if getShader still returns the state it returned when the shape was
        // added.
        State shaderState = view.getShape3D().getShader(mPassMask);
        List<R_Shape3D> shaderList = bin.get(shaderState);
        if (shaderList != null) {
            shaderList.remove(view);
            if (shaderList.isEmpty()) {
                // Empty groups are dropped so draw does not keep visiting a shader that has no
                // shapes.
                bin.remove(shaderState);
            }
        }
    }

    @Override
    public void draw(GL10 gl, int pass, R_Camera camera) {
        mDrawCount = 0;
        for (State state : mKeySet) {
            List<R_Shape3D> shaderList = bin.get(state);
            for (R_Shape3D view : shaderList) {
                Shape3D shape3D = view.getShape3D();
                // The frustum state is queried before the visibility flag, so it is evaluated even
                // for hidden shapes.
                if (shape3D.getFrustumState(camera) != 0 &&
                        shape3D.isVisible()) {
                    mDrawCount++;
                    view.draw(gl, pass, null, camera);
                }
            }
        }
    }

    @Override
    public void clear() {
        bin.clear();
    }

    @Override
    public int getTotalShapeCount() {
        // Counts shader groups, not shapes: five shapes sharing two shaders give 2.
        return bin.size();
    }

    @Override
    public int getRenderedShapeCount() {
        return mDrawCount;
    }
}
