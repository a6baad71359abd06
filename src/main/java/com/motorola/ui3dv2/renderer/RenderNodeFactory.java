/*
 * Abstract factory that maps scene-graph objects (shapes, states, geometry, cameras, lights,
 * render targets) to renderer-side counterparts, so each renderer backend supplies one concrete
 * subclass. Only render-target creation is implemented here, generically, by reflection.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.GeometryBuffers;
import com.motorola.ui3dv2.Light;
import com.motorola.ui3dv2.RenderTarget;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.State;
import com.motorola.ui3dv2.TextureImage;

public abstract class RenderNodeFactory {
    public abstract R_Shape3D createShape3D(Shape3D shape3d);
    public abstract R_State[] createStateArray(int numStates);
    /**
     * The outer array has one slot per pass, matching the pass-by-unit layout that
     * R_Shape3D.setStates takes.
     */
    public abstract R_State[][] createStatePassArray(int numPasses);
    public abstract R_GeometryBuffers createRendererGeometryBuffers(
            GeometryBuffers geometry);
    public abstract R_State createRendererState(State state);
    public abstract R_State createRendererShaderState(State state, String flags);
    public abstract R_Camera createCamera(Camera camera);
    public R_RenderTarget createRenderTarget(RenderTarget renderTarget) {
        // The render target names its own renderer class, which must be instantiable through an
        // accessible no-argument constructor.
        Class<? extends R_RenderTarget> renderTargetClazz = renderTarget.getRendererClass();
        R_RenderTarget retval = null;

        // If reflection fails, the stack trace is printed and null is returned, so callers receive
        // null rather than an exception.
        try {
            retval = renderTargetClazz.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return retval;
    }
    public abstract R_Light createLight(Light light);

    public abstract TextureImage createTextureImage();
    public abstract void destroyTextureImage();
}
