package com.motorola.ui3dv2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Texture class defines a texture object. By creating texture objects, you
 * can define several different textures, and then easily and quickly swap among
 * them prior to rendering different objects.
 */
public abstract class TextureState extends State {
    /**
     * Defaults to the first texture state; setRenderState accepts only the four TEXTURE2D states.
     */
    private RenderStates renderState = RenderStates.TEXTURE2D_STATE0;

    /**
     * Gets the render state this texture is bound to.
     */
    @Override
    RenderStates getRenderState() {
        return renderState;
    }

    void setRenderState(RenderStates rs) {
        switch (rs) {
            case TEXTURE2D_STATE0:
            case TEXTURE2D_STATE1:
            case TEXTURE2D_STATE2:
            case TEXTURE2D_STATE3:
                this.renderState = rs;
                break;
            default:
                throw new RuntimeException("Invalid Texture render state");
        }
    }

    @Override
    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        // Stored as the enum ordinal, so reordering RenderStates changes what saved data reads
        // back as.
        out.writeInt(renderState.ordinal());
    }

    @Override
    public void read(DataInputStream in, IOManager ioManager)  throws IOException {
        // The int is used as is; a value outside the RenderStates range throws
        // ArrayIndexOutOfBoundsException.
        renderState = RenderStates.values()[in.readInt()];
    }
}
