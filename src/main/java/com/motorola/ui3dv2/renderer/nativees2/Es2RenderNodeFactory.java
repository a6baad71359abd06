/*
 * Maps each scene component to its native ES2 counterpart. The static initializer loads the native
 * libraries once when the class is initialised. Each create method picks an Es2 class from the
 * component's runtime type and throws RuntimeException, naming the class, for any type it has no
 * mapping for. The state arrays it builds are Es2State arrays, which lets Es2Shape3D cast their
 * elements to Es2State.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.GeometryBuffers;
import com.motorola.ui3dv2.InterleavedGeometryBuffers;
import com.motorola.ui3dv2.Light;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.RenderState;
import com.motorola.ui3dv2.ShaderState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.State;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_GeometryBuffers;
import com.motorola.ui3dv2.renderer.R_Light;
import com.motorola.ui3dv2.renderer.R_Shape3D;
import com.motorola.ui3dv2.renderer.R_State;
import com.motorola.ui3dv2.renderer.RenderNodeFactory;

public class Es2RenderNodeFactory extends RenderNodeFactory {

    static {
        // The texture_mem library is only loaded when not running the desktop build.
        boolean desktopBuild = true;
        // The build is chosen by whether the desktop render target class can be loaded: a
        // ClassNotFoundException marks a non-desktop build.
        try {
            Class.forName("com.motorola.ui3dv2.desktop.DesktopRenderTarget");
        }
        catch (ClassNotFoundException e) {
            desktopBuild = false;
        }

        if (!desktopBuild) {
            System.loadLibrary("texture_mem");
        }
        // native_renderer is loaded in every build, after texture_mem when that library is needed,
        // so the native methods of the Es2 classes can link.
        System.loadLibrary("native_renderer");
    }

    @Override
    public R_Camera createCamera(Camera component) {
        return new Es2Camera(component);
    }

    @Override
    public R_GeometryBuffers createRendererGeometryBuffers(GeometryBuffers component) {
        Es2GeometryBuffers es2Buffers = null;
        // Only interleaved and nine-patch buffers are supported, and any other GeometryBuffers
        // subtype throws.
        if (component instanceof InterleavedGeometryBuffers) {
            es2Buffers =  new Es2InterleavedGeometryBuffers();
        }
        else if (component instanceof NinePatchGeometryBuffers) {
            es2Buffers =  new Es2NinePatchGeometryBuffers();
        }
        else {
            throw new RuntimeException("Unimplemented buffer "+component.getClass().getName());
        }
        return es2Buffers;
    }

    @Override
    public R_State createRendererState(State component) {
        Es2State state = null;
        // The checks run in order and the first matching type wins. A component matching none of
        // them throws.
        if (component instanceof Texture2DState) {
            state = new Es2Texture2DState();
        }
        else if (component instanceof BlendState) {
            state = new Es2BlendState();
        }
        else if (component instanceof LightState) {
            state = new Es2LightState();
        }
        else if (component instanceof MaterialState) {
            state = new Es2MaterialState();
        }
        else if (component instanceof RenderState) {
            state = new Es2RenderState();
        }
        else {
            throw new RuntimeException("Unimplemented Es2State "+component.getClass().getName());
        }
        return state;
    }

    @Override
    public R_State createRendererShaderState(State component, String path) {
        Es2State state = null;
        if (component instanceof ShaderState) {
            // The path goes straight to the native initializer of the new state.
            state = new Es2ShaderState(path);
        }
        else {
            throw new RuntimeException("Unimplemented Es2ShaderState "+component.getClass().getName());
        }
        return state;
    }

    @Override
    public R_Shape3D createShape3D(Shape3D component) {
        return new Es2Shape3D(component);
    }

    @Override
    public R_Light createLight(Light component) {
        // DirectionalLight is the only light type with a native implementation, and every other
        // Light subtype throws.
        if(component instanceof DirectionalLight)
        {
            return new Es2Light();
        }
        throw new RuntimeException("Unimplemented LightState "+component.getClass().getName());
    }

    @Override
    public R_State[] createStateArray(int count) {
        // The array starts full of nulls and is typed as Es2State, so storing any other R_State in
        // it throws ArrayStoreException.
        return new Es2State[count];
    }

    @Override
    public R_State[][] createStatePassArray(int count) {
        // Only the outer array is allocated, so every pass row starts null until a row array is
        // stored. Es2Shape3D.setStates skips rows that are still null.
        return new Es2State[count][];
    }

    @Override
    public TextureImage createTextureImage() {
        return new Es2DesktopTextureImage();
    }

    @Override
    public void destroyTextureImage() {
        // This always throws, so callers cannot use it to free texture images.
        throw new RuntimeException("Not Implemented");
    }
}
