package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.IOManager;
import com.motorola.ui3dv2.ShaderState;
import com.motorola.ui3dv2.ShowInEditor;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.R_ShaderState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * ShaderState with shaders designed for look 1.1 of panel switcher.
 * 
 */
public class Look11ShaderState extends ShaderState {
    /**
     * Ordinals serve both as the renderer's shader program index and as the serialized value. Do
     * not reorder entries, and add new ones only at the end.
     */
    public enum ShaderId {
        /** Use this Look11ShaderState for all the textured objects in look 1.1 (including lights)*/
        DEFAULT, 
        /** Use this ShaderState as the default for untextured objects in look 1.1*/
        NO_TEXTURE, 
        /** Use this Look11ShaderState for all the textured objects in look 1.0*/
        PHONG_LIGHT,
        /** Use this Look11ShaderState for textured objects that are going to be reflected*/
        ENV_MAP,
        /** Use this Look11ShaderState if your textures contain information about specular lighting points*/
        SPECULAR_MASK ,
        /** Use this Look11ShaderState trying to get a more accurate lighting for normal mapping, notice that this demands a good triangulation in your model*/
        PERPIXEL_ATTENUATION,
        /** Use this Look11ShaderState if the object is flat and no lighting should be applied*/
        NOLIGHTING_NOMATERIAL,
        /** Use this Look11ShaderState for all the textured objects in look 1.0 (including lights), but only calculate lighting per vertex*/
        PERVERTEX_LIGHT,
        /** Use this Look11ShaderState for use with the VideoWidget, it makes the alpha value in the texture to be inverted when getting the color*/
        COMPOSIT_WIDGET,
        /** Tries to remove the alpha from the texture and replaces it by a factor of light addition*/
        DEFAULT_ADD,
        /** Use this Look11ShaderState if the object is going to be covered by lots of light, and you have no material information*/
        DEFAULT_ADDMATERIAL,
        NINEPATCH_DEFAULT,
        NINEPATCH_VERTEXLIGHT,
        NINEPATCH_NOTEXTURE,
        COMPOSIT_WIDGETMASK,
        NINEPATCH_PANELSWITCHER,
        /** Use this shader for Flipcard, it has a attenuation factor for the scale action*/
        DEFAULT_MODULATE,
        /** Use this shader for the Fullscreen gradient it has no specluar lighting and the alpha channel is used to fade the ambient and a diffuse values*/
        PERVERTEX_ALPHALIGHT,
        /** Use this shader for quads which have a Fade in / Fade out effect */
        QUAD_PANELSWITCHER
    };

    private ShaderId mShaderId;
    
    public Look11ShaderState(String nodeName) {
        super(nodeName);
        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);
    }

    /**
     * Make a Look11ShaderState with the specified shader id
     * @param shaderId     The shader id
     * @param id           The file path passed to the ShaderState
     */
    Look11ShaderState(ShaderId shaderId, String id) {
        super(id);
        mShaderId = shaderId;
        ((R_ShaderState)mRenderObject).setShaderProgram(shaderId.ordinal());
    }
    
    @ShowInEditor
    public ShaderId getShaderId() {
        return mShaderId;
    }

    //Lazy initialization for the Look11 Shaders
    private static HashMap<World3D, HashMap<ShaderId, Look11ShaderState>> shadersForWorld = new HashMap<World3D, HashMap<ShaderId, Look11ShaderState>>();
    /**
     * Returns one shared instance per world and shader id, created on first request. Repeated
     * calls return the same object until onStop(world).
     */
    public static Look11ShaderState getShaderState(ShaderId id, World3D world) {

        HashMap<ShaderId, Look11ShaderState> shadersMap = shadersForWorld.get(world);
        Look11ShaderState shader = null;

        if (shadersMap == null) {
            shadersMap = new HashMap<ShaderId, Look11ShaderState>();
            shadersForWorld.put(world, shadersMap);
        }
        else {
            shader = shadersMap.get(id);
        }

        if (shader == null) {
            // Path example: NO_TEXTURE has ordinal 1, so its path is the files directory followed
            // by "/shader_1".
            shader = new Look11ShaderState(id, world.getContext().getFilesDir().getAbsolutePath() + "/shader_" + id.ordinal());
            shadersMap.put(id, shader);
        }
        return shader;
    }
    
    /**
     * Drops this world's cache so the next getShaderState builds new instances. Until this runs,
     * the static map keeps the world and its shaders reachable.
     */
    public static void onStop (World3D world) {
        HashMap<ShaderId,Look11ShaderState> shadersMap = shadersForWorld.remove(world);
        if(shadersMap!=null)shadersMap.clear();
    }

    @Override
    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        super.write(out, ioManager);
        // Written after the base fields, and read() must consume them in the same order.
        out.writeInt(mShaderId.ordinal());
    }

    @Override
    public void read(DataInputStream in, IOManager ioManager) throws IOException {
        super.read(in, ioManager);
        // Restores the id from its ordinal and selects the matching program again.
        mShaderId = ShaderId.values()[in.readInt()];
        ((R_ShaderState)mRenderObject).setShaderProgram(mShaderId.ordinal());
    }
}
