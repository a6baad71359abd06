/*
 * Gives one widget look its per-widget sleeve vertex colors, default sleeve and body colors, and
 * the textures and shaders that draw the widgets. The constructor fills the inherited default
 * tables, getSleeveColors chooses a table for each widget kind, and initialize loads textures and
 * shader states once per instance. setDeviceMode only records the orientation flag for inherited
 * code to read.
 */
package com.motorola.blur.home;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.Look11ShaderState;

/**
 * Fills fields declared in the superclass; this class adds only the per-widget sleeve color
 * tables.
 */
public class UX_Theme extends DecompTheme {

    /**
     * Nine tables, one for each widget case in getSleeveColors; each holds 16 rows of four int
     * components from 0 to 255, and every row ends in 0xFF. Entries are not checked, so a change
     * must keep 16 rows of four values in range.
     */
    private final int[][] MESSAGE_SLEEVE_VERTICES_COLORS =  {   { 0xFF, 0x80, 0x00, 0xFF }, { 0xFF, 0x80, 0x00, 0xFF }, { 0xFF, 0x80, 0x00, 0xFF }, { 0xFF, 0x80, 0x00, 0xFF },
                                                                { 0xFF, 0x00, 0x00, 0xFF }, { 0x80, 0x00, 0x00, 0xFF }, { 0x80, 0x00, 0x00, 0xFF }, { 0xFF, 0x00, 0x00, 0xFF },
                                                                { 0x80, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x80, 0x00, 0x00, 0xFF },
                                                                { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF } },

                                  CALENDAR_SLEEVE_VERTICES_COLORS =  {   { 0x46, 0x64, 0xFF, 0xFF }, { 0x46, 0x64, 0xFF, 0xFF }, { 0x46, 0x64, 0xFF, 0xFF }, { 0x46, 0x64, 0xFF, 0xFF },
                                                                         { 0x14, 0x32, 0x80, 0xFF }, { 0x00, 0x00, 0x40, 0xFF }, { 0x00, 0x00, 0x40, 0xFF }, { 0x14, 0x32, 0x80, 0xFF },
                                                                         { 0x00, 0x10, 0x80, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                         { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                    STATUS_SLEEVE_VERTICES_COLORS =  {  { 0x64, 0x14, 0xFF, 0xFF }, { 0x64, 0x14, 0xFF, 0xFF }, { 0x64, 0x14, 0xFF, 0xFF }, { 0x64, 0x14, 0xFF, 0xFF },
                                                                        { 0x50, 0x00, 0xB4, 0xFF }, { 0x00, 0x00, 0x40, 0xFF }, { 0x00, 0x00, 0x40, 0xFF }, { 0x50, 0x00, 0xB4, 0xFF },
                                                                        { 0x1E, 0x00, 0x96, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                        { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                     TASKS_SLEEVE_VERTICES_COLORS =  {  { 0x28, 0x50, 0xFF, 0xFF }, { 0x28, 0x50, 0xFF, 0xFF }, { 0x28, 0x50, 0xFF, 0xFF }, { 0x28, 0x50, 0xFF, 0xFF },
                                                                        { 0x00, 0x1E, 0xFF, 0xFF }, { 0x00, 0x1E, 0xFF, 0xFF }, { 0x00, 0x1E, 0xFF, 0xFF }, { 0x00, 0x1E, 0xFF, 0xFF },
                                                                        { 0x00, 0x00, 0x4B, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                        { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                FRIENDFEED_SLEEVE_VERTICES_COLORS =  {  { 0x00, 0xFF, 0xFF, 0xFF }, { 0x00, 0xFF, 0xFF, 0xFF }, { 0x00, 0xFF, 0xFF, 0xFF }, { 0x00, 0xFF, 0xFF, 0xFF },
                                                                        { 0x00, 0xB4, 0x8C, 0xFF }, { 0x00, 0xB4, 0x8C, 0xFF }, { 0x00, 0xB4, 0x8C, 0xFF }, { 0x00, 0xB4, 0x8C, 0xFF },
                                                                        { 0x00, 0x41, 0x32, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                        { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                         GPS_SLEEVE_VERTICES_COLORS =  {  { 0xFF, 0x4B, 0x78, 0xFF }, { 0xFF, 0x4B, 0x78, 0xFF }, { 0xFF, 0x4B, 0x78, 0xFF }, { 0xFF, 0x4B, 0x78, 0xFF },
                                                                          { 0xD2, 0x00, 0x32, 0xFF }, { 0x64, 0x00, 0x00, 0xFF }, { 0x64, 0x00, 0x00, 0xFF }, { 0xD2, 0x00, 0x32, 0xFF },
                                                                          { 0x50, 0x00, 0x14, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                          { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                  AIRPLANE_SLEEVE_VERTICES_COLORS =  {  { 0xFF, 0xB4, 0x00, 0xFF }, { 0xFF, 0xB4, 0x00, 0xFF }, { 0xFF, 0xB4, 0x00, 0xFF }, { 0xFF, 0xB4, 0x00, 0xFF },
                                                                        { 0xFF, 0x5A, 0x00, 0xFF }, { 0x64, 0x14, 0x00, 0xFF }, { 0x64, 0x14, 0x00, 0xFF }, { 0xFF, 0x5A, 0x00, 0xFF },
                                                                        { 0x80, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                        { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                BLUETOOTH_SLEEVE_VERTICES_COLORS =  {  { 0x28, 0x50, 0xFF, 0xFF }, { 0x28, 0x50, 0xFF, 0xFF }, { 0x28, 0x50, 0xFF, 0xFF }, { 0x28, 0x50, 0xFF, 0xFF },
                                                                        { 0x00, 0x1E, 0xFF, 0xFF }, { 0x00, 0x1E, 0xFF, 0xFF }, { 0x00, 0x1E, 0xFF, 0xFF }, { 0x00, 0x1E, 0xFF, 0xFF },
                                                                        { 0x00, 0x00, 0x4B, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                        { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } },

                                     WIFI_SLEEVE_VERTICES_COLORS =  {  { 0x20, 0xDC, 0x1C, 0xFF }, { 0x20, 0xDC, 0x1C, 0xFF }, { 0x20, 0xDC, 0x1C, 0xFF }, { 0x20, 0xDC, 0x1C, 0xFF },
                                                                        { 0x32, 0xC8, 0x00, 0xFF }, { 0x19, 0x64, 0x00, 0xFF }, { 0x19, 0x64, 0x00, 0xFF }, { 0x32, 0xC8, 0x00, 0xFF },
                                                                        { 0x10, 0x46, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0x00, 0x00, 0x00, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF },
                                                                        { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF }, { 0xFF, 0xFF, 0xFF, 0xFF } };

    UX_Theme() {
        // Text color is left un-inverted for this theme.
        invertTextColor = false;

        // Fallback table for widgets with no table of their own; it also has 16 rows of four
        // components, grouped 4, 4, 3 and 5.
        defaultSleeveColors =   new int[][] {
                                                { 255, 177, 0, 255 }, { 255, 177, 0, 255 }, { 255, 177, 0, 255 }, { 255, 177, 0, 255 },
                                                { 215, 68, 0, 255 }, { 215, 68, 0, 255 }, { 215, 68, 0, 255 }, { 215, 68, 0, 255 },
                                                { 110, 0, 0, 255 }, { 110, 0, 0, 255 }, { 110, 0, 0, 255 },
                                                { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, };

        // Body colors are all 255 in every component for all 16 rows.
        defaultBodyColors =   new int[][] {
                                                { 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},
                                                { 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},
                                                { 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},
                                                { 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255},{ 255, 255,255, 255}, };
    }

    /**
     * Returns the table field itself rather than a copy, so a caller that writes into the returned
     * array changes it for every later call.
     */
    @Override public int[][] getSleeveColors(Widget widget) {
        int[][] theColor = null;

        switch(widget) {
            case MESSAGE        :   theColor = MESSAGE_SLEEVE_VERTICES_COLORS; break;
            case CALENDAR       :   theColor = CALENDAR_SLEEVE_VERTICES_COLORS; break;
            case STATUS         :   theColor = STATUS_SLEEVE_VERTICES_COLORS; break;
            case TASKS          :   theColor = TASKS_SLEEVE_VERTICES_COLORS; break;
            case FRIEND_FEED    :   theColor = FRIENDFEED_SLEEVE_VERTICES_COLORS; break;
            case GPS            :   theColor = GPS_SLEEVE_VERTICES_COLORS; break;
            case AIRPLANE       :   theColor = AIRPLANE_SLEEVE_VERTICES_COLORS; break;
            case BLUETOOTH      :   theColor = BLUETOOTH_SLEEVE_VERTICES_COLORS; break;
            case WIFI           :   theColor = WIFI_SLEEVE_VERTICES_COLORS; break;
            // An unknown widget is logged as an error and gets the default sleeve table instead of
            // null, so callers always get a table.
            default             :   Log.e("UX_LookAndFeel", "Unknwon Widget in getSleeveColors " + widget);
                                    theColor = defaultSleeveColors;
                                    break;
        }

        return theColor;
    }

    /**
     * Loading runs only on the first call for this instance; later calls with another world or
     * resources return at once and keep the first textures and shaders.
     */
    @Override public void initialize(World3D world, Resources res) {
        if(!mInitialized) {
            // The flag is set before loading, so if a texture constructor throws, later calls do
            // not try the load again.
            mInitialized = true;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // All of the theme's bitmaps are decoded as ARGB_8888, so they keep a full alpha
            // channel for the masks and overlays.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            mBodyMaskTexture = new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_body_mask, opts));
            // Both masks use a tile factor of 1 in each direction, so each one covers its quad
            // once.
            mBodyMaskTexture.setTileFactor(1,1);

            mSleeveMaskTexture = new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_sleeve_mask, opts));
            mSleeveMaskTexture.setTileFactor(1,1);

            mPlastoSheenTexture = new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_sleeve_overlay, opts));
            // The sleeve sheen starts at offset 0,0.
            mPlastoSheenTexture.sheenOffset(0,0);

            // The background sleeve and body textures, and the body sheen below, get no tile
            // factor or offset here.
            mBackgroundSleeveTexture = new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_sleeve_9patch, opts));
            mBackgroundBodyTexture = new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_body_9patch, opts));

            mBodySheenTexture =new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_body_overlay, opts));

            // Sleeve and body both get the shader state for the COMPOSIT_WIDGET id from this
            // world.
            mSleeveShaderState = Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.COMPOSIT_WIDGET, world);
            mBodyShaderState = Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.COMPOSIT_WIDGET, world);
        }
    }

    /**
     * Stores only the flag; colors and textures are not reloaded when the orientation changes.
     */
    @Override public void setDeviceMode(boolean isPortrait) {
        mPortraitMode = isPortrait;
    }
}
