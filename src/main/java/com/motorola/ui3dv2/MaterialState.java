package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_MaterialState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defines material state for shapes (surface color)
 */
public class MaterialState extends State {

    /**
     * Cached components let the partial setters and write() use the values not passed in.
     */
    private float mRed;
    private float mGreen;
    private float mBlue;
    private float mAlpha;

    /**
     * Constructor
     */
    public MaterialState() {
        // Defaults to opaque white, (1, 1, 1, 1).
        this(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Constructor
     * @param r red compnent of color
     * @param g green compnent of color
     * @param b blue compnent of color
     * @param a alpha compnent of color
     */
    public MaterialState(float r, float g, float b, float a) {
        // The render object must exist before setMaterialColor, which pushes the color into it.
        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);

        setMaterialColor(r, g, b, a);
    }

    /**
     * Set the material color
     * @param r red compnent of color
     * @param g green compnent of color
     * @param b blue compnent of color
     * @param a alpha compnent of color
     */
    public void setMaterialColor(float r, float g, float b, float a) {
        mRed = r;
        mGreen = g;
        mBlue = b;
        mAlpha = a;

        ((R_MaterialState) mRenderObject).setSurfaceColor(mRed, mGreen, mBlue, mAlpha);
    }

    /**
     * Set the material color
     * @param r red compnent of color
     * @param g green compnent of color
     * @param b blue compnent of color
     */
    public void setMaterialColor(float r, float g, float b) {
        // The three-argument form keeps the current alpha.
        mRed = r;
        mGreen = g;
        mBlue = b;

        ((R_MaterialState) mRenderObject).setSurfaceColor(mRed, mGreen, mBlue, mAlpha);
    }

    /**
     * Set material color, just setting the alpha component
     * @param a alpha value
     */
    public void setMaterialColor(float a) {
        // Only alpha changes; the current red, green and blue are resent with it.
        mAlpha = a;

        ((R_MaterialState) mRenderObject).setSurfaceColor(mRed, mGreen, mBlue, mAlpha);
    }
    
    @Override
    State.RenderStates getRenderState() {
        return RenderStates.MATERIAL_STATE;
    }

    @Override
    public void write(DataOutputStream dos, IOManager ioManager) throws IOException {
        // Four floats, 16 bytes, in red, green, blue, alpha order; read() consumes the same order.
        dos.writeFloat(mRed);
        dos.writeFloat(mGreen);
        dos.writeFloat(mBlue);
        dos.writeFloat(mAlpha);
    }

    @Override
    public void read(DataInputStream dis, IOManager ioManager) throws IOException {
        // After loading, the color is pushed to the renderer so it takes effect without a setter
        // call.
        mRed = dis.readFloat();
        mGreen = dis.readFloat();
        mBlue = dis.readFloat();
        mAlpha = dis.readFloat();

        ((R_MaterialState) mRenderObject).setSurfaceColor(mRed, mGreen, mBlue, mAlpha);
    }

}
