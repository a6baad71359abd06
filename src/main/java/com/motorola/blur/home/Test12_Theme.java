/*
 * Supplies a widget look with white sleeves and dark grey bodies. It loads all mask and nine-patch
 * textures from drawables, with a portrait set and a landscape ("Left") set. initialize fills the
 * inherited texture and shader fields once, so it must run before getSleeveMaskTexture or
 * viewResized, which read what it sets. The sleeve mask is kept as a bare image plus its pixel
 * size. getSleeveMaskTexture wraps that shared image in a new texture state on each call.
 * viewResized then sets that state's tile factor so the mask repeats at its own pixel size however
 * large the sleeve grows.
 */
package com.motorola.blur.home;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.Look11ShaderState;

public class Test12_Theme extends DecompTheme {

    private TextureImage mSleeveMaskImage = null;
    private TextureImage mSleeveMaskImageLeft = null;

    private float mSleeveTextureHeight;
    private float mSleeveTextureWidth;

    Test12_Theme() {
        invertTextColor = false;

        // Sixteen identical rows of four components, all 255.
        defaultSleeveColors = new int[][] { { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
                { 255, 255, 255, 255 },
        };

        // Sixteen identical rows, each 32, 32, 32 with a last component of 255.
        defaultBodyColors = new int[][] { { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
                { 32, 32, 32, 255 },
        };
    }

    @Override
    public int[][] getSleeveColors(Widget widget) {
        // The widget is ignored and every caller gets the same shared array, so writing into it
        // changes the colours for all widgets.
        return defaultSleeveColors;
    }

    @Override
    public void setDeviceMode(boolean isPortrait) {
        // Only records the orientation; textures for both orientations are loaded together by
        // initialize.
        mPortraitMode = isPortrait;
    }

    @Override
    public void initialize(World3D world, Resources res) {

        // Later calls do nothing, even with a different world, so the shader states stay tied to
        // the first world passed in.
        if (!mInitialized) {

            mInitialized = true;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Full 8-bit channels, and no density scaling, so decoded sizes are raw pixel sizes;
            // viewResized relies on that for its tile maths.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inScaled = false;
            mBodyMaskTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_body_mask, opts));
            mBodyMaskTexture.setTileFactor(1.0f, 1.0f);

            mBodyMaskTextureLeft = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_land_body_mask, opts));
            mBodyMaskTextureLeft.setTileFactor(1.0f, 1.0f);

            // This mask is decoded here, rather than only by resource id, so its width and height
            // can be read for viewResized.
            Bitmap sleeveMaskBtmp = BitmapFactory.decodeResource(res, R.drawable.test13_sleeve_mask, opts);
            mSleeveTextureHeight = sleeveMaskBtmp.getHeight();
            mSleeveTextureWidth = sleeveMaskBtmp.getWidth();
            mSleeveMaskImage = new Es2BitmapTextureImage(sleeveMaskBtmp);
            mSleeveMaskImageLeft = new Es2BitmapTextureImage(R.drawable.test13_land_sleeve_mask,
                    opts);

            mBackgroundSleeveTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_sleeve_9patch, opts));
            mBackgroundSleeveTextureLeft = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_land_sleeve_9patch, opts));

            mBackgroundBodyTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_body_9patch, opts));
            mBackgroundBodyTextureLeft = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_land_body_9patch, opts));

            mBackgroundBodyOnlyTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_bodyonly_9patch, opts));

            mBodyOnlyMaskTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.test13_bodyonly_mask, opts));
            mBodyOnlyMaskTexture.setTileFactor(1.0f, 1.0f);

            mSleeveShaderState = Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.COMPOSIT_WIDGETMASK, world);
            // Two separate lookups with the same shader id fill the sleeve and body shader fields.
            mBodyShaderState = Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.COMPOSIT_WIDGETMASK, world);

            mSearchBodyTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.googlesearch_9patch, opts));
            mSearchBodyLandTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.googlesearch_land_9patch, opts));
            mSearchBodyMaskTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.googlesearch_mask, opts));
            mSearchBodyMaskLandTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.googlesearch_land_mask, opts));
        }
    }

    @Override
    public Texture2DState getSleeveMaskTexture(SleevePosition sleevePosition) {
        Texture2DState ret = null;
        // Only TOP and LEFT are handled; for any other position ret stays null and the setWrap
        // call below throws a NullPointerException.
        switch (sleevePosition) {
        case TOP:
            // A new state on each call lets each sleeve carry its own wrap and tile settings while
            // sharing one image.
            ret = new Texture2DState(mSleeveMaskImage);
            break;
        case LEFT:
            ret = new Texture2DState(mSleeveMaskImageLeft);
            break;
        }
        // Repeat wrapping is what lets a tile factor above 1 repeat the mask instead of clamping
        // its edge.
        ret.setWrap(Texture2DState.TextureWrap.GL_REPEAT, Texture2DState.TextureWrap.GL_REPEAT);
        return ret;
    }

    @Override
    public void viewResized(Shape3D sleeve, Shape3D body, float newWidth, float newHeight) {
        // The transparent-mask slot must hold a Texture2DState, such as one from
        // getSleeveMaskTexture, or the cast throws.
        Texture2DState sleeveTexture = (Texture2DState) sleeve
                .getTexture2(RenderManager.TRANSPARENT_MASK);
        sleeveTexture.setWrap(Texture2DState.TextureWrap.GL_REPEAT, Texture2DState.TextureWrap.GL_REPEAT);
        // Divides by the portrait mask's pixel size for both positions. Example: a 64×32 mask on a
        // 320×48 sleeve gives tile factors 5 and 1.5. Float fields keep the division exact.
        sleeveTexture.setTileFactor(newWidth / mSleeveTextureWidth, newHeight / mSleeveTextureHeight);
    }
}
