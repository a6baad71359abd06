/*
 * Abstract base for a visual theme of 3D panels made of a sleeve and a body. Subclasses implement
 * initialize to fill the protected texture fields and shader states, and they also supply
 * getSleeveColors and setDeviceMode. The getters select a texture in one of two ways.
 * SleevePosition TOP picks the plain fields and LEFT the fields ending in Left; mPortraitMode
 * picks between the portrait and Land search textures. Every field starts as null, so a getter
 * returns null until a subclass assigns it. createColors builds the 16-entry color lists that
 * subclasses can return from getSleeveColors.
 */
package com.motorola.blur.home;

import android.content.res.Resources;

import com.motorola.ui3dv2.ShaderState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;

public abstract class DecompTheme {

    /**
     * Key passed to getSleeveColors to choose the colors for one widget's sleeve.
     */
    public enum Widget {
        CALENDAR,
        STATUS,
        TASKS,
        FRIEND_FEED,
        GPS,
        AIRPLANE,
        BLUETOOTH,
        WIFI,
        MESSAGE
    }

    /**
     * TOP selects the plain texture fields and LEFT the fields ending in Left.
     */
    public enum SleevePosition {
        TOP,
        LEFT
    };
    protected Texture2DState mBodyMaskTexture = null;
    protected Texture2DState mSleeveMaskTexture = null;
    protected Texture2DState mPlastoSheenTexture = null;
    protected Texture2DState mBackgroundSleeveTexture = null;
    protected Texture2DState mBackgroundBodyTexture = null;
    protected Texture2DState mBodySheenTexture = null;

    protected Texture2DState mBodyMaskTextureLeft = null;
    protected Texture2DState mSleeveMaskTextureLeft = null;
    protected Texture2DState mPlastoSheenTextureLeft = null;
    protected Texture2DState mBackgroundSleeveTextureLeft = null;
    protected Texture2DState mBackgroundBodyTextureLeft = null;
    protected Texture2DState mBodySheenTextureLeft = null;

    protected Texture2DState mBackgroundBodyOnlyTexture = null;
    protected Texture2DState mBodyOnlyMaskTexture = null;

    protected Texture2DState mSearchBodyTexture = null;
    protected Texture2DState mSearchBodyMaskTexture = null;
    protected Texture2DState mSearchBodyLandTexture = null;
    protected Texture2DState mSearchBodyMaskLandTexture = null;

    protected boolean mInitialized = false;
    /**
     * Read by getSearchBodyTexture and getSearchBodyMaskTexture; true picks the portrait search
     * textures and false the Land ones.
     */
    public boolean mPortraitMode;

    public ShaderState mSleeveShaderState = null;
    public ShaderState mBodyShaderState = null;

    public boolean invertTextColor;

    /**
     * Public and not set by this class, so they stay null unless a subclass or caller assigns
     * them.
     */
    public int defaultSleeveColors[][];
    public int defaultBodyColors[][];

    protected Transform3D mLandTransform = new Transform3D(null, new Quaternion(-90.0f, 0.0f, 0.0f));

    public abstract void initialize(World3D world, Resources res);

    public abstract int[][] getSleeveColors(Widget widget);

    /**
     * Does nothing by default; a subclass overrides it to react when the view size changes.
     */
    public void viewResized(Shape3D sleeve, Shape3D body, float sleeveHeight, float bgZ) {
    }

    /**
     * Returns 16 entries read as four groups of four. The first group holds bodyColor1 four times
     * and the last holds bodyColor4 four times. Groups two and three hold the plain color at both
     * ends and an offset copy in the middle two places. The offset is added to the first three
     * components only, and the fourth is copied. For example, bodyColor2 {100,120,140,255} with
     * bodyColor1Off 20 gives {120,140,160,255}. No clamping is applied, and bodyColor2 and
     * bodyColor3 need at least four elements. The input arrays are placed in the result by
     * reference, not copied.
     */
    protected int[][] createColors(int[] bodyColor1, int[] bodyColor2, int[] bodyColor3,
            int[] bodyColor4, int bodyColor1Off, int bodyColor3Off) {
        int bodyColor2Off[] = new int[4];
        int bodyColor3Off2[] = new int[4];

        bodyColor2Off[0] = bodyColor2[0] + bodyColor1Off;
        bodyColor2Off[1] = bodyColor2[1] + bodyColor1Off;
        bodyColor2Off[2] = bodyColor2[2] + bodyColor1Off;
        bodyColor2Off[3] = bodyColor2[3];

        bodyColor3Off2[0] = bodyColor3[0] + bodyColor3Off;
        bodyColor3Off2[1] = bodyColor3[1] + bodyColor3Off;
        bodyColor3Off2[2] = bodyColor3[2] + bodyColor3Off;
        bodyColor3Off2[3] = bodyColor3[3];

        return new int[][] {
                bodyColor1, bodyColor1, bodyColor1, bodyColor1,
                bodyColor2, bodyColor2Off, bodyColor2Off, bodyColor2,
                bodyColor3, bodyColor3Off2, bodyColor3Off2, bodyColor3,
                bodyColor4, bodyColor4, bodyColor4, bodyColor4
        };
    }

    public abstract void setDeviceMode(boolean portraitMode);
    
    /**
     * A null position throws NullPointerException at the switch; the default branch runs only if
     * SleevePosition gains another value.
     */
    public Texture2DState getBodyMaskTexture(SleevePosition sleevePositon) {
        switch(sleevePositon) {
            case TOP:
                return mBodyMaskTexture;
            case LEFT:
                return mBodyMaskTextureLeft;
            default:
                throw new RuntimeException("Unknown sleeve position");
        }
    }
    public Texture2DState getSleeveMaskTexture(SleevePosition sleevePositon) {
        switch(sleevePositon) {
            case TOP:
                return mSleeveMaskTexture;
            case LEFT:
                return mSleeveMaskTextureLeft;
            default:
                throw new RuntimeException("Unknown sleeve position");
        }        
    }
    
    public Texture2DState getPlastoSheenTexture(SleevePosition sleevePositon) {
        switch(sleevePositon) {
            case TOP:
                return mPlastoSheenTexture;
            case LEFT:
                return mPlastoSheenTextureLeft;
            default:
                throw new RuntimeException("Unknown sleeve position");
        }
    }
    
    public Texture2DState getBackgroundSleeveTexture(SleevePosition sleevePositon) {
        switch(sleevePositon) {
            case TOP:
                return mBackgroundSleeveTexture;
            case LEFT:
                return mBackgroundSleeveTextureLeft;
            default:
                throw new RuntimeException("Unknown sleeve position");
        }
    }
    
    public Texture2DState getBackgroundBodyTexture(SleevePosition sleevePositon) {
        switch(sleevePositon) {
            case TOP:
                return mBackgroundBodyTexture;
            case LEFT:
                return mBackgroundBodyTextureLeft;
            default:
                throw new RuntimeException("Unknown sleeve position");
        }
    }
    
    public Texture2DState getBodySheenTexture(SleevePosition sleevePositon) {
        switch(sleevePositon) {
            case TOP:
                return mBodySheenTexture;
            case LEFT:
                return mBodySheenTextureLeft;
            default:
                throw new RuntimeException("Unknown sleeve position");
        }
    }
    
    /**
     * The body-only textures do not depend on sleeve position or orientation.
     */
    public Texture2DState getBackgroundBodyOnlyTexture() {
        return mBackgroundBodyOnlyTexture;
    }
    
    public Texture2DState getBodyOnlyMaskTexture() {
        return mBodyOnlyMaskTexture;
    }
    
    public Texture2DState getSearchBodyTexture() {
        return mPortraitMode ? mSearchBodyTexture : mSearchBodyLandTexture;
    }
    
    public Texture2DState getSearchBodyMaskTexture() {
        return mPortraitMode ? mSearchBodyMaskTexture : mSearchBodyMaskLandTexture;
    } 
}
