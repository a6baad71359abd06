package com.motorola.ui3dv2.android.utils;

import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * A textured quad with a blended shadow quad of the same size behind it; the shadow sits at the
 * offsets given (relative to the quad) and is not lit.
 */
public class ShadowedQuad extends Group {
    private final QuadShape mQuad;
    private final QuadShape mShadow;

    public ShadowedQuad(float width, float height, TextureImage image, TextureImage shadowImage,
            World3D world, Look11ShaderState.ShaderId shaderId) {
        super(2);
        mShadow = new QuadShape(width, height, shadowImage);
        mShadow.setName("shadow");
        mShadow.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
        mShadow.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, world));
        addChild(mShadow);

        mQuad = new QuadShape(width, height, image);
        mQuad.setShader(Look11ShaderState.getShaderState(shaderId, world));
        addChild(mQuad);
    }

    public void setShadowOffsets(float x, float y, float z) {
        mShadow.setLocalTranslation(new Vector3f(x, y, z));
    }

    /** Lights the quad (not its shadow). */
    public void setLights(LightState lights) {
        mQuad.setLights(lights);
    }
}
