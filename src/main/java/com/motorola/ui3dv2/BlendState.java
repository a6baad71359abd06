package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_BlendState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * In the 3D graphics pipeline, blending mixes the pixel being rendered (source)
 * with the pixel value already in the frame buffer (destination).
 * <p>
 * Normally, the pixel value in the frame buffer is simply overwritten by the
 * incoming pixel. With blending enabled, the value computed by the graphics
 * subsystem (source) is blended with the pixel value already in the frame
 * buffer (destination).
 * <p>
 * The final frame buffer value equals "source * factor + destination * factor".
 * <p>
 * The various options for the source and destination factors are listed below,
 * where non-alpha colors refer to the red, green, and blue color components and
 * alpha refers to the alpha component:
 * <ul>
 * <li>GL_ZERO: Zero (0, 0, 0, 0)
 * <li>GL_ONE: One (1, 1, 1, 1)
 * <li>GL_SRC_COLOR: Source color (Rs, Gs, Bs, As)
 * <li>GL_ONE_MINUS_SRC_COLOR: One minus source color (1-Rs, 1-Gs, 1-Bs, 1-As)
 * <li>GL_DST_COLOR: Destination color (Rd, Gd, Bd, Ad)
 * <li>GL_ONE_MINUS_DST_COLOR: One minus destination color (1-Rd, 1-Gd, 1-Bd, 1-Ad)
 * <li>GL_SRC_ALPHA: Source alpha (As, As, As, As)
 * <li>GL_ONE_MINUS_SRC_ALPHA: One minus source alpha (1-As, 1-As, 1-As, 1-As)
 * <li>GL_DST_ALPHA: Destination alpha (Ad, Ad, Ad, Ad)
 * <li>GL_ONE_MINUS_DST_ALPHA: One minus destination alpha (1-Ad, 1-Ad, 1-Ad,
 * 1-Ad)
 * <li>GL_SRC_ALPHA_SATURATE: Minimum of source alpha and one minus destination
 * alpha (f, f, f, 1). f = min(As, 1-Ad)
 * </ul>
 */
public class BlendState extends State {
    /**
     * mSrc is null until it is set by the two-argument constructor, setBlendFunc or read.
     */
    private BlendFactor mSrc;
    private BlendFactor mDest;

    /**
     * No blend function is pushed to the renderer state until setBlendFunc or read supplies one.
     */
    public BlendState() {
        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);
    }

    /**
     * Constructor.
     * 
     * @param src Source Blend Function.
     * @param dest Destination Blend Function.
     */
    public BlendState(BlendFactor src, BlendFactor dest) {
        mSrc = src;
        mDest = dest;
        // The renderer state must exist before the factors are pushed to it on the next line.
        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);
        ((R_BlendState)mRenderObject).setBlendFunc(mSrc.glValue, mDest.glValue);
    }


    /**
     * Set the source and destination blend functions for this state.
     * 
     * @param src Source Blend Functions.
     * @param dest Destination Blend Functions.
     */
    public void setBlendFunc(BlendFactor src, BlendFactor dest) {
        // The new factors go to the renderer state at once, so the next draw uses them.
        mSrc = src;
        mDest = dest;
        ((R_BlendState)mRenderObject).setBlendFunc(mSrc.glValue, mDest.glValue);
    }

    /**
     * Get the source blend functions for this state.
     * 
     * @return the source blend functions for this state.
     */
    @ShowInEditor
    public BlendFactor getSrcBlendFunc() {
        return mSrc;
    }

    /**
     * Get the destination blend functions for this state.
     * 
     * @return the destination blend functions for this state.
     */
    @ShowInEditor
    public BlendFactor getDestBlendFunc() {
        return mDest;
    }

    

    /**
     * Enum for blend function.
     * 
     */
    public static enum BlendFactor {
        /**
         * Zero (0, 0, 0, 0).
         */
        GL_ZERO(0x0000),
        /**
         * One (1, 1, 1, 1).
         */
        GL_ONE(0x0001),
        /**
         * Source color (Rs, Gs, Bs, As).
         */
        GL_SRC_COLOR(0x0300),
        /**
         * One minus source color (1-Rs, 1-Gs, 1-Bs, 1-As).
         */
        GL_ONE_MINUS_SRC_COLOR(0x0301),
        /**
         * Destination color (Rd, Gd, Bd, Ad).
         */
        GL_DST_COLOR(0x0306),
        /**
         * One minus destination color (1-Rd, 1-Gd, 1-Bd, 1-Ad).
         */
        GL_ONE_MINUS_DST_COLOR(0x0307),
        /**
         * Source alpha (As, As, As, As).
         */
        GL_SRC_ALPHA(0x0302),
        /**
         * One minus source alpha (1-As, 1-As, 1-As, 1-As).
         */
        GL_ONE_MINUS_SRC_ALPHA(0x0303),
        /**
         * Destination alpha (Ad, Ad, Ad, Ad).
         */
        GL_DST_ALPHA(0x0304),
        /**
         * One minus destination alpha (1-Ad, 1-Ad, 1-Ad, 1-Ad).
         */
        GL_ONE_MINUS_DST_ALPHA(0x0305),
        /**
         * Minimum of source alpha and one minus destination alpha (f, f, f, 1). 
         * f = min(As, 1-Ad).
         */
        GL_SRC_ALPHA_SATURATE(0x0308);

        private BlendFactor(int val) {
            glValue = val;
        }

        /**
         * GL representation of this enum .
         */
        public int glValue;
    }

    @Override
    RenderStates getRenderState() {
        return RenderStates.BLEND_STATE;
    }

    @Override
    public void write(DataOutputStream dos, IOManager h) throws IOException {
        // Factors are stored by ordinal, not by glValue. For example, GL_ONE_MINUS_SRC_ALPHA is
        // written as 7. Reordering or inserting constants therefore changes the meaning of saved
        // data.
        dos.writeInt(mSrc.ordinal());
        dos.writeInt(mDest.ordinal());

    }

    @Override
    public void read(DataInputStream dis, IOManager h) throws IOException {
        // Factors are read in the same order they were written, source then destination. An int
        // outside the enum range throws ArrayIndexOutOfBoundsException.
        mSrc = BlendFactor.values()[dis.readInt()];
        mDest = BlendFactor.values()[dis.readInt()];
        ((R_BlendState)mRenderObject).setBlendFunc(mSrc.glValue, mDest.glValue);
    }
}
