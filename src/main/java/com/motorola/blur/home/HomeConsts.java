/*
 * Holds the fixed values that the home launcher's 3D scene is laid out and animated with: depths,
 * offsets, sizes, durations, colors and position tables, plus a few shared rendering objects from
 * the 3D UI library and Android's BitmapFactory. There are no methods, and several values are
 * derived from earlier ones, e.g. FOLDER_DEPTH = ITEM_DEPTHS[15] + 20 = 265 and
 * WORKSPACE_PICK_QUAD_DEPTH = ITEM_DEPTHS[0] - 10 = -260. ITEM_DEPTHS_ORDER lists each index from
 * 0 to 15 exactly once, so taking depths in that order gives 16 different depths, starting with
 * -250, 245 and 14. The static blocks run once, top to bottom, when the class is first
 * initialized, so any value computed from another must stay below it. The arrays and library
 * objects are single shared instances, so every reader holds the same object and sees any change
 * made to an element or through a setter.
 */
package com.motorola.blur.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.RenderState;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Constant values used across the Home launcher.
 */
public class HomeConsts {

    /**
     * Property key for panel position.
     */
    static final String PROP_PANEL_POS = "PROP_PANEL_POS";

    /**
     * Mask value for shadow rendering of an item.
     */
    static final int SHADOW_MASK = 0x10;

    /**
     * X, Y and Z offsets for the shadow of an application tile view.
     */
    static final int SHADOW_X_OFFSET = 20;
    /**
     * The tile shadow offsets are signed, x +20, y -20 and z -50. Adding them to a tile position
     * moves the shadow by that vector, and flipping a sign moves the shadow to the opposite side
     * on that axis.
     */
    static final int SHADOW_Y_OFFSET = -20;
    static final int SHADOW_Z_OFFSET = -50;

    /**
     * X, Y and Z offsets for the shadow of the widget tile view.
     */
    static final int SHADOW_MOTO_WIDGETS_X_OFFSET = 80;
    /**
     * The widget shadow keeps the same z of -50 as the tile shadow but is displaced further in the
     * plane, x 80 and y -50 against 20 and -20.
     */
    static final int SHADOW_MOTO_WIDGETS_Y_OFFSET = -50;
    static final int SHADOW_MOTO_WIDGETS_Z_OFFSET = -50;

    /**
     * Depth of the first item on the workspace.
     */
    static final float ITEM_DEPTH_START = -250.0f;

    /**
     * Depths of the items on the workspace.
     */
    static final float[] ITEM_DEPTHS = {
        -250.000000f, -216.000000f, -183.000000f, -150.000000f,
        -117.000000f, -84.000000f, -51.000000f, -18.000000f,
        14.000000f, 47.000000f, 80.000000f, 113.000000f,
        146.000000f, 179.000000f, 212.000000f, 245.000000f
    };

    /**
     * Order in which the item depths are assigned.
     */
    static final int[] ITEM_DEPTHS_ORDER = {
        0, 15, 8, 4, 12, 6, 2, 14, 5, 10, 1, 13, 3, 7, 11, 9
    };

    /**
     * The total number of depth elements across items in the workspace.
     */
    static final int TOTAL_DEPTH_ITEMS = ITEM_DEPTHS.length;

    /**
     * Depth of the folder, just above the deepest item.
     */
    static final float FOLDER_DEPTH = ITEM_DEPTHS[TOTAL_DEPTH_ITEMS - 1] + 20.0f;

    /**
     * Depth on which the workspace pickquad should be rendered on.
     */
    static final float WORKSPACE_PICK_QUAD_DEPTH = ITEM_DEPTHS[0] - 10.0f;

    /**
     * Default quality of texture rendering.
     */
    static final int SURFACE_RENDER_MODE = 0;

    /**
     * Default transparent color value of texture.
     */
    static final float SURFACE_RED_VAL = 0.0f;
    /**
     * Red, green and blue are 0 here, and alpha is 0 below, so the default surface color is (0, 0,
     * 0, 0). That is black at zero alpha, which is fully transparent; any nonzero alpha with these
     * channels would give a visible black.
     */
    static final float SURFACE_GREEN_VAL = 0.0f;
    static final float SURFACE_BLUE_VAL = 0.0f;
    static final float SURFACE_ALPHA_VAL = 0.0f;

    /**
     * Surface attributes.
     */
    static final int SURFACE_DEPTH = 16;
    static final int SURFACE_STENCIL = 0;
    /**
     * Declared alongside the zero-alpha default color above; both give the surface transparency in
     * its empty areas.
     */
    static final boolean SURFACE_TRANSLUCENT = true;

    static final String SHADOWVIEWSHAPE_2DVIEWTAG = "shadowvieshape_2dview";

    /**
     * Camera mask.
     */
    static final int CAMERA_MASK = 0xB4;

    /**
     * Folder tile offset.
     */
    static final float FOLDER_OFFSET = 20.0f;

    /**
     * Depth value used for the bumped item.
     */
    static final float BUMPEE_DEPTH = 0.0f;

    /**
     * Depth value used for the resized item.
     */
    static final float RESIZEE_DEPTH = 1.2f;

    /**
     * Width factor used by the panel.
     */
    static final float PANEL_WIDTH_FACTOR = 1.5f;

    /**
     * Constants for shadow texture.
     */
    static final float TEXTURE_SIZE = 128.0f;
    /**
     * The 12-unit margin is about 9.4 percent of the 128-unit TEXTURE_SIZE.
     */
    static final float TEXTURE_BG_MARGIN = 12.0f;
    static final float TEXTURE_SHADOW_OFFSET_X = 0.0f;
    /**
     * Derived from TEXTURE_SIZE: 1 / 128 = 0.0078125, one step out of 128 across a 0 to 1 range,
     * so changing TEXTURE_SIZE changes this offset with it. The x offset next to it is zero, so
     * the shadow texture is shifted on y only.
     */
    static final float TEXTURE_SHADOW_OFFSET_Y = 1.0f / TEXTURE_SIZE;

    /***
     * Constants for workspace status bar.
     */
    static final float STATUSBAR_HEIGHT_DP = 25.0f;
    /**
     * 18.66666667 is 56 / 3 written out; as a float it keeps only about seven significant digits,
     * so it is stored as roughly 18.666666.
     */
    static final float GRID_ELEMENT_SIZE_DP = 18.66666667f;
    /**
     * The grid alphas lie in the 0 to 1 range: 0 hides an element, 0.2 shows it faintly and 1.0
     * shows it fully.
     */
    static final float GRID_ELEMENT_VISIBLE_ALPHA = 0.2f;
    static final float GRID_ELEMENT_HIGHLIGHT_ALPHA = 1.0f;
    static final float GRID_ELEMENT_INVISIBLE_ALPHA = 0.0f;

    /**
     * Z offset for the grid with respect to the status bar.
     */
    static final float GRID_Z_OFFSET_PX = -400.0f;

    /**
     * Offset used to pick the workspace quad.
     */
    static final float PICK_QUAD_OFFSET = 10.0f;

    /**
     * Material states for invisible and visible shapes.
     */
    static final MaterialState INVISIBLE_MATERIAL = new MaterialState(0x1.0p0f, 0x1.0p0f, 0x1.0p0f, 0.0f);
    /**
     * 0x1.0p0f is a Java hexadecimal float literal equal to 1.0 (1 × 2^0). Both materials
     * therefore have their first three components at 1.0 and differ only in the fourth: 0.0 for
     * the invisible one and 1.0 for the visible one.
     */
    static final MaterialState VISIBLE_MATERIAL = new MaterialState(0x1.0p0f, 0x1.0p0f, 0x1.0p0f, 1.0f);

    /**
     * Render states without and with writing to alpha.
     */
    static RenderState RENDER_STATE_1_1_1_0;
    /**
     * Neither render state is final, and both are assigned in the static block below rather than
     * here. The digits in each name match the four color-mask flags set there, in the order red,
     * green, blue, alpha, with 0 for false.
     */
    static RenderState RENDER_STATE_1_1_1_1;

    static {
        // Each state is a separate object and each mask call below configures only its own
        // instance, so the two states stay independent of each other.
        RENDER_STATE_1_1_1_0 = new RenderState();
        RENDER_STATE_1_1_1_1 = new RenderState();
        // False for the fourth flag leaves the target's alpha channel unwritten when drawing with
        // this state, as the inline comment marks, while red, green and blue are still written.
        RENDER_STATE_1_1_1_0.setColorMask(true, true, true, false /* alpha */);
        // Writes all four channels, the counterpart of the state above.
        RENDER_STATE_1_1_1_1.setColorMask(true, true, true, true);
    }

    /**
     * Bitmap options to be used while decoding bitmaps.
     */
    static BitmapFactory.Options BITMAP_OPTIONS;

    static {
        // One shared options object, so any field later set on it applies to every decode that
        // passes it.
        BITMAP_OPTIONS = new BitmapFactory.Options();
        // ARGB_8888 asks the decoder for 4 bytes per pixel with an 8-bit alpha channel, so decoded
        // images keep their transparency; a 100 × 100 bitmap then takes 40,000 bytes. The setting
        // is a preference, and the decoder may still pick another config.
        BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Enable/disable texture shadows.
     */
    static final boolean ENABLE_SHADOWS = false;

    /**
     * Scaling constants used while dragging.
     */
    static final float DRAG_CAMERA_PULLBACK_SCALING_FACTOR = 1.2f;
    /**
     * Both drag factors are 1.2, a 20 percent increase when used as multipliers. The start
     * adjustment below is a small signed amount, -0.051, not a factor.
     */
    static final float DRAG_NODE_SCALE_ADJUSTMENT_FACTOR = 1.2f;
    static final float DRAG_START_SCALE_ADJUSTMENT = -0.051f;
    /**
     * Default light parameters.
     */
    static Vector3f LIGHT_POSITION;
    /**
     * Declared here and filled in by the static block below. The light animation block further
     * down reads LIGHT_POSITION, so this block has to stay above that one, or LIGHT_POSITION would
     * still be null there and class initialization would fail.
     */
    static Vector3f LIGHT_COLOR_DEF_VAL;
    static Vector3f LIGHT_AMBIENT_DEF_VAL;
    static float LIGHT_SHINESS;

    static {
        // The default light sits far out on x and z, at (50000, 0, 40000), and at zero on y.
        LIGHT_POSITION = new Vector3f(50000.0f, 0.0f, 40000.0f);
        // The light color is 0.25 in each channel and the ambient value is 0.6 in each, both
        // neutral greys, with the ambient value more than twice the color value.
        LIGHT_COLOR_DEF_VAL = new Vector3f(0.25f, 0.25f, 0.25f);
        LIGHT_AMBIENT_DEF_VAL = new Vector3f(0.6f, 0.6f, 0.6f);
        LIGHT_SHINESS = 8.0f;
    }

    /**
     * Animation offset values for Light.
     */
    static float LIGHT_ANIM_X_POS;
    static float LIGHT_ANIM_Y_POS;
    static float LIGHT_ANIM_Z_POS;
    static long LIGHT_ANIM_DURATION;
    static long LIGHT_OF_ANIM_DURATION;

    static {
        // Derived from LIGHT_POSITION: x = 50000 - 46000 = 4000, y = 0 + 0 = 0 and z = 40000 -
        // 39200 = 800. The animated position is therefore far closer to the origin than the
        // default one, and it follows LIGHT_POSITION if that is changed.
        LIGHT_ANIM_X_POS = LIGHT_POSITION.getX() - 46000.0f;
        LIGHT_ANIM_Y_POS = LIGHT_POSITION.getY() + 0;
        LIGHT_ANIM_Z_POS = LIGHT_POSITION.getZ() - 39200.0f;
        // Durations are longs like the other millisecond times in this class: 3000 for the light
        // animation and 500 for LIGHT_OF_ANIM_DURATION.
        LIGHT_ANIM_DURATION = 3000;
        LIGHT_OF_ANIM_DURATION = 500;
    }

    static final float INTERPOLATOR_FACTOR = 3.0f;

    /**
     * Constants for home panel rotation.
     */
    static Quaternion PREV_PANEL_ROTATION;
    static Quaternion NEXT_PANEL_ROTATION;
    static Quaternion CURR_PANEL_ROTATION;

    static {
        // PREV and NEXT use the same magnitudes with opposite signs in their second and third
        // arguments, (-12.5, -45) against (12.5, 45), so they mirror each other. CURR, all zeros,
        // sits between them.
        PREV_PANEL_ROTATION = new Quaternion(0.0f, -12.5f, -45f);
        NEXT_PANEL_ROTATION = new Quaternion(0.0f, 12.5f, 45f);
        CURR_PANEL_ROTATION = new Quaternion(0.0f, 0.0f, 0.0f);

    }

    /**
     * A single shared blend state, assigned in the block below.
     */
    static BlendState VIEWSHAPE_BLENDSTATE;

    static {
        // Source alpha over one minus source alpha is standard alpha blending: result = src × a +
        // dst × (1 - a). For example, with a = 0.65 a shape contributes 65 percent of the pixel
        // and whatever lies behind it 35 percent.
        VIEWSHAPE_BLENDSTATE = new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Constants for Hot seat.
     */
    static final float HOTSEAT_WIDTH_DP = 68.0f;
    static final float HOTSEAT_HEIGHT_DP = 68.0f;
    static final float HOTSEAT_BG_HEIGHT_PX = 256.0f;
    /**
     * The hot seat cell is 68 by 68 and the icon 48 by 48, which leaves 68 - 48 = 20 dp on each
     * axis around the icon.
     */
    static final float HOTSEAT_ICON_WIDTH_DP = 48.0f;
    static final float HOTSEAT_ICON_HEIGHT_DP = 48.0f;
    static final float HOTSEAT_ICON_PADDING_BOTTOM_DP = 25.0f;
    /**
     * Base depth of the hot seat. HOTSEAT_DRAG_Z_OFFSET_PX below is computed from it as -650 + 250
     * = -400, and the panel indicator's -649 is one unit greater than it.
     */
    static final float HOTSEAT_Z_OFFSET_PX = -650.0f;
    static final float HOTSEAT_ICON_Z_OFFSET_PX = 3.0f;
    static final float HOTSEAT_BG_Y_OFFSET_PX = 18.0f;
    static final float HOTSEAT_BG_Z_OFFSET_PX = -2528.0f;
    static final float HOTSEAT_SHADOW_WIDTH_DP = 50.0f;
    static final float HOTSEAT_SHADOW_HEIGHT_DP = 12.0f;
    static final float HOTSEAT_SHADOW_Y_OFFSET_DP = -30.0f;
    static final float HOTSEAT_SHADOW_Z_OFFSET_PX = -1.0f;
    static final float HOTSEAT_LANDSCAPE_X_OFFSET_PX = -5.0f;
    /**
     * Public compile-time constant. Java copies such constants into the classes that read them, so
     * those classes keep the old value until they are rebuilt. The panel indicator's maximum index
     * below is defined from this 5, while the container limits further down use 4.
     */
    public static final int HOTSEAT_MAX_ITEM_COUNT = 5;
    public static final int HOTSEAT_DEFAULT_ITEM_COUNT = 4;
    /**
     * The pick quad padding is 100 px. The insert and replace bump offsets below are both 50 px,
     * so the two bump cases currently move items by the same amount.
     */
    static final float HOTSEAT_PICKQUAD_HEIGHT_PADDING_PX = 100.0f;
    static final float HOTSEAT_INSERT_BUMP_OFFSET_PX = 50.0f;
    static final float HOTSEAT_REPLACE_BUMP_OFFSET_PX = 50.0f;

    /**
     * The indicator item and the gap are both 23.333334 dp wide, which is 70 / 3. The total width
     * 116.66667 equals 5 × 23.333334, the same 5 as HOTSEAT_MAX_ITEM_COUNT.
     */
    static final float HOTSEAT_PANEL_INDICATOR_ITEM_WIDTH_DP = 23.333334f;
    static final float HOTSEAT_PANEL_INDICATOR_ITEM_HEIGHT_DP = 8.0f;
    static final float HOTSEAT_PANEL_INDICATOR_ITEM_X_OFFSET_PX = 0.0f;
    static final float HOTSEAT_PANEL_INDICATOR_ITEM_GAP_WIDTH_DP = 23.333334f;
    /**
     * Defined from HOTSEAT_MAX_ITEM_COUNT, so it follows that count if the count changes.
     */
    static final int HOTSEAT_PANEL_INDICATOR_MAX_ITEM_INDEX = HOTSEAT_MAX_ITEM_COUNT;
    static final float HOTSEAT_PANEL_INDICATOR_WIDTH_DP = 116.66667f;
    static final float HOTSEAT_PANEL_INDICATOR_HEIGHT_DP = 8.0f;
    static final float HOTSEAT_PANEL_INDICATOR_Y_OFFSET_PX = 21.0f;
    /**
     * -649 is HOTSEAT_Z_OFFSET_PX + 1 written as a literal, so it does not follow a change to the
     * hot seat depth the way HOTSEAT_DRAG_Z_OFFSET_PX does.
     */
    static final float HOTSEAT_PANEL_INDICATOR_Z_OFFSET_PX = -649.0f;
    /**
     * The indicator fades in over 600 ms, 100 ms longer than its 500 ms fade out.
     */
    static final long HOTSEAT_PANEL_INDICATOR_FADE_IN_MS = 600;
    static final long HOTSEAT_PANEL_INDICATOR_FADE_OUT_MS = 500;
    static final int HOTSEAT_PANEL_INDICATOR_FLARE_COUNT = 2;
    /**
     * The flare sizes equal the indicator item sizes above, 23.333334 by 8 dp, and the flare is
     * raised 4 dp in z and 1.5 dp in y.
     */
    static final float HOTSEAT_PANEL_INDICATOR_FLARE_Z_OFFSET_DP = 4.0f;
    static final float HOTSEAT_PANEL_INDICATOR_FLARE_WIDTH_DP = 23.333334f;
    static final float HOTSEAT_PANEL_INDICATOR_FLARE_HEIGHT_DP = 8.0f;
    static final float HOTSEAT_PANEL_INDICATOR_FLARE_Y_OFFSET_DP = 1.5f;
    static final long HOTSEAT_PANEL_INDICATOR_FLARE_SHOW_DURATION_MS = 500;

    /**
     * The hot seat fade in takes 2750 ms, more than five times the 500 ms fade out. The start, end
     * and move durations for dragging below are 500, 500 and 400 ms.
     */
    static final long HOTSEAT_FADE_IN_DURATION_MS = 2750;
    static final long HOTSEAT_FADE_OUT_DURATION_MS = 500;
    static final long HOTSEAT_START_DRAG_DURATION_MS = 500;
    static final long HOTSEAT_END_DRAG_DURATION_MS = 500;
    static final long HOTSEAT_DRAG_MOVE_DURATION_MS = 400;

    /**
     * Depth positions in pixels of the items rendered in the hot seat.
     */
    static final float HOTSEAT_DRAG_Z_OFFSET_PX = HOTSEAT_Z_OFFSET_PX + 250.0f;
    /**
     * Small relative depths: the overlay at +5 and the selected highlight at -4 fall on opposite
     * sides of whatever depth they are added to.
     */
    static final float HOTSEAT_DRAG_OVERLAY_Z_OFFSET_PX = 5.0f;
    static final float HOTSEAT_SELECTED_HIGHLIGHT_Z_OFFSET_PX = -4.0f;

    /**
     * Index of the "All Apps" icon in the hot seat.
     */
    static final int HOTSEAT_ALL_APPS_INDEX = 0;

    /**
     * The minimum number of cells allowed in a Hot seat.
     */
    public static final int HOTSEAT_CONTAINER_MIN_CELLX = 1;

    /**
     * The maximum number of cells allowed in a Hot seat.
     */
    public static final int HOTSEAT_CONTAINER_MAX_CELLX = 4;

    /**
     * The maximum number of items that can be put into a Hot seat.
     */
    public static final int HOTSEAT_CONTAINER_MAX_ITEM_COUNT = HOTSEAT_CONTAINER_MAX_CELLX;

    /**
     * Store the positions of the panels in the preview panel mode starting
     * from left to right.
     */
    static final Vector3f[] PANEL_SWITCHER_PORTRAIT_POSITIONS;

    static {
        // Five entries, left to right. The x values are symmetric about 0, and z grows toward the
        // ends: 140 in the middle, then 350, then 800. PANEL_SWITCHER_ROTATIONS_PORTRAIT at the
        // end of the class has five entries that pair with these index for index.
        PANEL_SWITCHER_PORTRAIT_POSITIONS = new Vector3f[] {
                new Vector3f(-902.0f, 0.0f, 800),
                new Vector3f(-542.0f, 0, 350),
                new Vector3f(0.0f, 0.0f, 140),
                new Vector3f(542.0f, 0.0f, 350),
                new Vector3f(902.0f, 0.0f, 800)
        };
    }

    static final float PANEL_SWITCHER_PORTRAIT_Y_OFFSET = 0.0f;
    /**
     * The portrait y offset is 0 and the z offset 2000, while the background sits 5 units lower in
     * z than what it backs.
     */
    static final float PANEL_SWITCHER_PORTRAIT_Z_OFFSET = 2000.0f;
    static final float PANEL_SWITCHER_BACKGROUND_Z_OFFSET = -5.0f;
    /**
     * A factor rather than a percentage: 1.05 makes a size 5 percent larger, so a 500-wide panel
     * gives a 525-wide background.
     */
    static final float PANEL_SWITCHER_BACKGROUND_MARGIN_PERCENT = 1.05f;

    static final Vector3f[] PANEL_SWITCHER_LANDSCAPE_POSITIONS;

    static {
        // Symmetric about x = 40 rather than 0: 40 ± 900 gives -860 and 940, and 40 ± 1700 gives
        // -1660 and 1740. Unlike the portrait set, the middle z is negative, -225, and it rises
        // toward the ends, to -140 and then 250.
        PANEL_SWITCHER_LANDSCAPE_POSITIONS = new Vector3f[] {
                new Vector3f(-1660.0f, 0.0f, 250),
                new Vector3f(-860.0f, 0.0f, -140),
                new Vector3f(40f, 0.0f, -225),
                new Vector3f(940.0f, 0.0f, -140),
                new Vector3f(1740.0f, 0.0f, 250)
        };
    }

    /**
     * Equals the x of the middle landscape entry above, but as a separate literal that does not
     * change with it.
     */
    static final float PANEL_SWITCHER_LANDSCAPE_X_OFFSET = 40.0f;
    static final float PANEL_SWITCHER_LANDSCAPE_Y_OFFSET = 0.0f;
    static final float PANEL_SWITCHER_LANDSCAPE_Z_OFFSET = -250.0f;

    /**
     * Camera position.
     */
    static final float PANEL_SWITCHER_CAMERA_Y = 0.0f;
    /**
     * The camera stands at y 0 and z 3500, further out in z than any panel position in either
     * table above.
     */
    static final float PANEL_SWITCHER_CAMERA_Z = 3500.0f;

    /**
     * Interpolation placement above the surface.
     */
    static final float PANEL_SWITCHER_FOREGROUND_Z_OFFSET = 5.0f;

    /**
     * Opacity of the background surface.
     */
    static final float PANEL_SWITCHER_BG_SURFACE_ALPHA = 0.65f;

    /**
     * Time allocation for the activation of overlay.
     */
    static final long PANEL_SWITCHER_HIGHLIGHT_TIME = 150;

    /**
     * Animation times for the panel switcher.
     */
    static final long PANEL_SWITCHER_GOTO_ANIMATION_TIME = 750;
    /**
     * Going to a panel takes 750 ms, and the fade out takes 200 ms.
     */
    static final long PANEL_SWITCHER_FADE_OUT_ANIMATION_TIME = 200;

    /**
     * Highlight color constants for overlays.
     */
    static final float PANEL_HIGHLIGHT_NORMAL_R = 0.7f;
    /**
     * Highlight colors are RGB components in the 0 to 1 range. Normal is an even 0.7 grey,
     * selected is an orange (0.95, 0.57, 0.1), and current is a light blue (0.02, 0.72, 0.95).
     */
    static final float PANEL_HIGHLIGHT_NORMAL_G = 0.7f;
    static final float PANEL_HIGHLIGHT_NORMAL_B = 0.7f;

    static final float PANEL_HIGHLIGHT_SELECTED_R = 0.95f;
    static final float PANEL_HIGHLIGHT_SELECTED_G = 0.57f;
    static final float PANEL_HIGHLIGHT_SELECTED_B = 0.1f;

    static final float PANEL_HIGHLIGHT_CURRENT_R = 0.02f;
    static final float PANEL_HIGHLIGHT_CURRENT_G = 0.72f;
    static final float PANEL_HIGHLIGHT_CURRENT_B = 0.95f;

    /**
     * Scroll bar icon related constants.
     */
    static final float PANELSCROLLBAR_ICON_WIDTH_DP = 22.666666667f;
    /**
     * Both sizes are thirds: 22.666666667 = 68 / 3 and 284.666666667 = 854 / 3. The bar width
     * below repeats the icon width as its own literal.
     */
    static final float PANELSCROLLBAR_ICON_HEIGHT_DP = 284.666666667f;

    static final float PANELSCROLLBAR_WIDTH_DP = 22.666666667f;

    // In DP
    static final float PANELSCROLLBAR_SCROLL_ZONE_PADDING_DP = 45f;
    /**
     * The scroll zone padding of 45 dp and the x padding of 12 dp are both in dp, as the comment
     * above marks.
     */
    static final float PANELSCROLLBAR_X_PADDING_DP = 12.0f;
    static final float PANELSCROLLBAR_Z_OFFSET_PX = -5.0f;
    static final float PANELSCROLLBAR_BG_Z_OFFSET_PX = -1.0f;
    /**
     * The scroll bar shows and hides over 500 ms.
     */
    static final long PANELSCROLLBAR_ANIMATION_SCROLL_VISIBILITY_DURATION_MS = 500;

    static final int PANEL_SWITCH_ENABLE_THRESHOLD = 180;
    static final int PANELSCROLLBAR_ENUM_BASE = 0x01400000;

    /**
     * The proximity fades take 800 ms in and 500 ms out. They are ints, unlike the long durations
     * elsewhere, so code mixing the two types widens these.
     */
    static final int PANELSCROLLBAR_PROXIMITY_FADE_IN_DURATION_MS = 800;
    static final int PANELSCROLLBAR_PROXIMITY_FADE_OUT_DURATION_MS = 500;

    /**
     * Trash can related constants.
     */
    static final float TRASH_ICON_WIDTH_DP = 66.666666667f;
    /**
     * 66.666666667 is 200 / 3. In landscape the icon shrinks to 40 by 40.
     */
    static final float TRASH_ICON_HEIGHT_DP = 66.666666667f;
    static final float TRASH_ICON_LANDWIDTH_DP = 40.0f;
    static final float TRASH_ICON_LANDHEIGHT_DP = 40.0f;

    static final float TRASH_HEIGHT_DP = 80.0f;
    /**
     * The trash sits at z +2 and its background at -1, so the background lies 3 units below the
     * trash.
     */
    static final float TRASH_Z_OFFSET_PX = 2.0f;
    static final float TRASH_BG_Z_OFFSET_PX = -1.0f;

    /**
     * A signed threshold of -800, so a velocity compared against it counts by its sign as well as
     * its size. The ratio threshold of 10 has no unit.
     */
    static final float TRASH_FLING_VELOCITY_THRESHOLD = -800;
    static final float TRASH_FLING_VELOCITY_RATIO_THRESHOLD = 10f;

    /**
     * The trash background is drawn at alpha 0.8 out of proximity and 1.0 in it. The fades below
     * take 3000 ms in and 500 ms out.
     */
    static final float TRASH_BG_OUT_OF_PROXIMITY_ALPHA = 0.8f;
    static final float TRASH_BG_IN_PROXIMITY_ALPHA = 1.0f;

    static final int TRASH_PROXIMITY_FADE_IN_DURATION_MS = 3000;
    static final int TRASH_PROXIMITY_FADE_OUT_DURATION_MS = 500;

    /**
     * Landscape workspace bottom padding and top margin are both 10 px.
     */
    static final float WORKSPACE_LANDSCAPE_PADDING_BOTTOM_PX = 10.0f;
    static final float WORKSPACE_LANDSCAPE_MARGIN_TOP_PX = 10.0f;

    /**
     * Workspace floating element related constants.
     */
    static final float HIGHLIGHT_X_POS = 0.0f;
    /**
     * Only y carries an offset, 15 px; x is 0, z is -5 and the scale is 1.5.
     */
    static final float HIGHLIGHT_Y_POS = 15.0f; // In PX
    static final float HIGHLIGHT_Z_POS = -5.0f;
    static final float HIGHLIGHT_SCALE = 1.5f;

    /**
     * The sheen runs 2000 ms. Its x goes from -0.5 to 1.0, a span of 1.5, while both y ends are
     * 1.0, so only x changes. A repeat count of 0 adds no repeats.
     */
    static final int SHEEN_ANIM_DURATION = 2000;
    static final float SHEEN_ANIM_X1 = -0.5f;
    static final float SHEEN_ANIM_X2 = 1.0f;
    static final float SHEEN_ANIM_Y1 = 1.0f;
    static final float SHEEN_ANIM_Y2 = 1.0f;
    static final int SHEEN_ANIM_REPEAT_COUNT = 0;

    /**
     * Dims the background to alpha 0.55 during a drag.
     */
    static final float DRAG_BACKGROUND_DIM_ALPHA = 0.55f;

    /**
     * The camera pullback takes 1000 ms, an int like the scroll bar fades.
     */
    static final int DRAG_CAMERA_PULLBACK_DURATION_MS = 1000;

    /**
     * Application tray group constants.
     */
    public static final long APP_TRAY_GROUP_CROSSFADE_DURATION = 800;

    /**
     * Contacts hero related constants.
     */
    static final long CONTACTSHERO_GOTO_ANIMATION_TIME = 350;
    /**
     * The regular goto animation takes 350 ms and the long one 800 ms.
     */
    static final long CONTACTSHERO_LONG_GOTO_ANIMATION_TIME = 800;

    /**
     * The speed offset and the z factor share the magnitude 12 with opposite signs.
     */
    static final float CONTACTSHERO_BOUNCE_SPEEDOFFSET = 12.0f;
    static final float CONTACTSHERO_BOUNCE_INTERPOLATION_Z_FACTOR = -12.0f;

    /**
     * Landscape shift of the contacts hero.
     */
    static final float CH_LANDSCAPE_SHIFT_X = -20.0f;
    /**
     * The landscape shift moves the contacts hero on x only, by -20.
     */
    static final float CH_LANDSCAPE_SHIFT_Y = 0.0f;

    /**
     * Location defintions for the contacts hero panel elements.
     */
    static final float CONTACTSHERO_PORTRAIT_Y_OFFSET = 0.0f;
    static final float CONTACTSHERO_LABEL_PORTRAIT_Y_OFFSET = 25.0f;
    /**
     * The MOSTLIKELY group at 445 and the FAVORITES group at 235 are 210 apart. Their expanded
     * counterparts further down, 423 and 220, are lower by 22 and 15 respectively.
     */
    static final float CONTACTSHERO_MOSTLIKELY_GROUP_PORTRAIT_POSITION = 445.0f;
    static final float CONTACTSHERO_FAVORITES_GROUP_PORTRAIT_POSITION = 235.0f;
    static final float CONTACTSHERO_PIPE_ICON_PORTRAIT_POSITION = 188.0f;
    /**
     * The MLOFF and MLON favorites labels and the MLON ML label all use -237 in portrait.
     */
    static final float CONTACTSHERO_MLOFF_FAVORITES_LABEL_PORTRAIT_POSITION = -237.0f;
    static final float CONTACTSHERO_MLOFF_FAVORITES_ICON_PORTRAIT_POSITION = 141.0f;
    static final float CONTACTSHERO_MLOFF_SETTINGS_ICON_PORTRAIT_POSITION = 232.0f;
    static final float CONTACTSHERO_MLOFF_MORE_PORTRAIT_POSITION = 100.0f;
    static final float CONTACTSHERO_MLON_ML_LABEL_PORTRAIT_POSITION = -237.0f;
    static final float CONTACTSHERO_MLON_FAVORITES_LABEL_PORTRAIT_POSITION = -237.0f;
    /**
     * In MLON portrait, the favorites and settings icons share 210. In MLOFF they are apart, at
     * 141 and 232.
     */
    static final float CONTACTSHERO_MLON_FAVORITES_ICON_PORTRAIT_POSITION = 210.0f;
    static final float CONTACTSHERO_MLON_SETTINGS_ICON_PORTRAIT_POSITION = 210.0f;

    /**
     * The landscape label group sits at 225, with 215 for the expanded state further down.
     */
    static final float CONTACTSHERO_LABEL_GROUP_LANDSCAPE_POSITION = 225.0f;

    static final float CONTACTSHERO_MLON_FAVORITES_LABEL_LANDSCAPE_POSITION = -255.0f;
    /**
     * The favorites label sits at -255 in MLON landscape and -415 in MLOFF landscape, 160 apart.
     */
    static final float CONTACTSHERO_MLOFF_FAVORITES_LABEL_LANDSCAPE_POSITION = -415.0f;
    static final float CONTACTSHERO_MLON_ML_LABEL_LANDSCAPE_POSITION = -400.0f;

    /**
     * The pipe icon moves from 280 in MLON to 373 in MLOFF, a difference of 93.
     */
    static final float CONTACTSHERO_MLON_PIPE_ICON_LANDSCAPE_POSITION = 280.0f;
    static final float CONTACTSHERO_MLOFF_PIPE_ICON_LANDSCAPE_POSITION = 373.0f;

    /**
     * In landscape each icon moves right in MLOFF compared with MLON: favorites from 240 to 320,
     * settings from 320 to 420.
     */
    static final float CONTACTSHERO_MLON_FAVORITES_ICON_LANDSCAPE_POSITION = 240.0f;
    static final float CONTACTSHERO_MLOFF_FAVORITES_ICON_LANDSCAPE_POSITION = 320.0f;
    static final float CONTACTSHERO_MLON_SETTINGS_ICON_LANDSCAPE_POSITION = 320.0f;
    static final float CONTACTSHERO_MLOFF_SETTINGS_ICON_LANDSCAPE_POSITION = 420.0f;
    static final float CONTACTSHERO_MLOFF_MORE_LANDSCAPE_POSITION = 270.0f;

    /**
     * Expanded-state positions of the contacts hero group elements.
     */
    static final float CONTACTSHERO_MOSTLIKELY_GROUP_PORTRAIT_EXPANDED_POSITION = 423.0f;
    /**
     * The expanded portrait positions for the two groups are 423 and 220, 203 apart, against 210
     * apart when not expanded.
     */
    static final float CONTACTSHERO_FAVORITES_GROUP_PORTRAIT_EXPANDED_POSITION = 220.0f;

    static final float CONTACTSHERO_LABEL_GROUP_LANDSCAPE_EXPANDED_POSITION = 215.0f;

    /**
     * Alpha values of the contact hero tiles for collapsed state.
     */
    static final float[] CONTACTSHERO_TILE_ALPHA_COLLAPSED = {
        1.0f, 0.75f, 0.65f, 0.55f, 0.45f
    };

    /**
     * Variable for the export of contact hero tile geometry
     * on X axis.
     */
    static final float[] CONTACTSHERO_PORTRAIT_X = {
        -99 * 2, -33 * 2, 33 * 2, 99 * 2
    };

    /**
     * Variable for the export of contact hero tile geometry
     * on Y axis.
     * This will be used in ML ON state to get the Y coordinates.
     */
    static final float CONTACTSHERO_PORTRAIT_MLON_Y[] = {
        140 * 2, 67, -67, -201, -335
    };

    /**
     * Variable for the export of contact hero tile geometry
     * on Y axis.
     * This will be used in ML OFF state to get the Y coordinates.
     */
    static final float CONTACTSHERO_PORTRAIT_MLOFF_Y[] = {
        139 * 2, 72 * 2, 5 * 2, -62 * 2, -129 * 2
    };

    /**
     * Constant - Used to apply the offsets to contacts hero item location
     * in collapsed state.
     */
    static final Vector3f[][] CONTACTSHERO_COLLAPSED_PORTRAIT_OFFSETS = {
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(4.0f , 6.0f, -4.0f),
            new Vector3f(-4.0f, 5.0f, 3.0f),
            new Vector3f(-5.0f, -5.0f, 3.0f),
            new Vector3f(-4.0f, -7.0f, -2.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(-6.0f, -6.0f, 3.0f),
            new Vector3f(4.0f , 5.0f, 3.0f),
            new Vector3f(0.0f , 9.0f, -3.0f),
            new Vector3f(-3.0f, -8.0f, -3.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(1.0f, 7.0f, -2.0f),
            new Vector3f(4.0f, -5.0f, -2.0f),
            new Vector3f(1.0f, -10.0f, -4.0f),
            new Vector3f(4.0f, 10.0f, 3.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(4.0f, 7.0f, -4.0f),
            new Vector3f(8.0f, 8.0f, 1.0f),
            new Vector3f(3.0f, -5.0f, -4.0f),
            new Vector3f(6.0f, -8.0f, 2.0f)
        }
    };

    /**
     * Constant - Used to apply the offsets to contacts hero item location
     * in collapsed state (landscape orientation)
     */
    static final Vector3f[][] CONTACTSHERO_COLLAPSED_LANDSCAPE_OFFSETS = {
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(4.0f , 6.0f, -4.0f),
            new Vector3f(-4.0f, 5.0f, 3.0f),
            new Vector3f(-5.0f, -5.0f, 3.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(-6.0f, -6.0f, 3.0f),
            new Vector3f(4.0f , 5.0f, 3.0f),
            new Vector3f(0.0f , 9.0f, -3.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(1.0f, 7.0f, 2.0f),
            new Vector3f(4.0f, -5.0f, -2.0f),
            new Vector3f(1.0f, -10.0f, -4.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(-6.0f, -6.0f, -3.0f),
            new Vector3f(4.0f , 5.0f, -3.0f),
            new Vector3f(0.0f , 9.0f, 3.0f)
        },
        {
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(4.0f, 7.0f, -4.0f),
            new Vector3f(8.0f, 8.0f, 1.0f),
            new Vector3f(3.0f, -5.0f, -4.0f)
        }
    };

    /**
     * Constant - Position of each tile in the CONTACTSHERO_PORTRAIT_COLLAPSED state.
     */
    static final Vector3f[][] CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_Y_OFFSET, 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_Y_OFFSET, -4.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_Y_OFFSET, -8.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_Y_OFFSET, -12.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_Y_OFFSET, -16.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_Y_OFFSET, 2.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_Y_OFFSET, -2.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_Y_OFFSET, -6.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_Y_OFFSET, -10.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_Y_OFFSET, -14.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_Y_OFFSET, 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_Y_OFFSET, -4.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_Y_OFFSET, -8.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_Y_OFFSET, -12.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_Y_OFFSET, -16.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_Y_OFFSET, 2.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_Y_OFFSET, -2.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_Y_OFFSET, -6.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_Y_OFFSET, -10.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_Y_OFFSET, -14.0f)
        }
    };

    /**
     * Constant - Position of each tile in the CONTACTSHERO_PORTRAIT_MLON state.
     */
    static final Vector3f[][] CONTACTSHERO_PORTRAIT_MLON_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLON_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLON_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLON_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLON_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLON_Y[4], 0.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLON_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLON_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLON_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLON_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLON_Y[4], 0.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLON_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLON_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLON_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLON_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLON_Y[4], 0.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLON_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLON_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLON_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLON_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLON_Y[4], 0.0f)
        }
    };

    /**
     * Constant - Position of each tile in the CONTACTSHERO_PORTRAIT_MLOFF state.
     */
    static final Vector3f[][] CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLOFF_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLOFF_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLOFF_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLOFF_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[0], CONTACTSHERO_PORTRAIT_MLOFF_Y[4], 0.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLOFF_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLOFF_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLOFF_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLOFF_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[1], CONTACTSHERO_PORTRAIT_MLOFF_Y[4], 0.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLOFF_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLOFF_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLOFF_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLOFF_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[2], CONTACTSHERO_PORTRAIT_MLOFF_Y[4], 0.0f)
        },
        {
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLOFF_Y[0], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLOFF_Y[1], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLOFF_Y[2], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLOFF_Y[3], 0.0f),
            new Vector3f(CONTACTSHERO_PORTRAIT_X[3], CONTACTSHERO_PORTRAIT_MLOFF_Y[4], 0.0f)
        }
    };

    /**
     * Variable for the export of contact hero tile geometry
     * on X axis in the collapsed state.
     */
    static final float CONTACTSHERO_LANDSCAPE_COLLAPSED_X[] = {
        -112.0f * 3, -56.0f * 3, 0.0f, 56.0f * 3, 112.0f * 3
    };

    /**
     * Variables for the export of contact hero tile geometry
     * on X axis in the ML ON and ML OFF states.
     */
    static final float CONTACTSHERO_LANDSCAPE_MLON_X[] = {
        -300,   -124, 40,  204, 368
    };

    /**
     * MLON x steps by 164 (-124, 40, 204, 368) after a first column at -300, and MLOFF steps by
     * 180 (-133, 47, 227, 407) after -313. In CONTACTSHERO_LANDSCAPE_MLON_POSITIONS, row i puts
     * tile 0 at (MLON_X[i=0 column], Y[i]) and tiles 1 to 4 at MLON_X[i + 1] down Y[0..3]; row 2
     * gives (-300, -89), then (204, 123), (204, 17), (204, -89), (204, -195). The MLOFF table is a
     * plain 5 × 4 grid of MLOFF_X[i] and Y[j].
     */
    static final float CONTACTSHERO_LANDSCAPE_MLOFF_X[] = {
        -313,   -133, 47,  227, 407
    };

    /**
     * Variable for the export of contact hero tile geometry
     * on Y axis.
     */
    static final float CONTACTSHERO_LANDSCAPE_Y[] = {
        123,   17, -89,  -195
    };

    /**
     * Variable for the export of contact hero tile geometry
     * on Z axis.
     */
    static final float CONTACTSHERO_SHAPE_Z = -50.0f;
    /**
     * Derived from the shape depth: -50 + 40 = -10, so labels follow if CONTACTSHERO_SHAPE_Z
     * changes.
     */
    static final float CONTACTSHERO_LABEL_Z = CONTACTSHERO_SHAPE_Z + 40.0f;
    static final float CONTACTSHERO_IP_Z = 5.0f;

    /**
     * Offsets for the shadow of a contacts hero tile.
     */
    static final float CONTACTSHERO_SHADOW_X_OFFSET = 20.0f;
    /**
     * The contacts hero shadow moves 20 on x and -20 on y like the tile shadow, but only -20 in z
     * instead of -50.
     */
    static final float CONTACTSHERO_SHADOW_Y_OFFSET = -20.0f;
    static final float CONTACTSHERO_SHADOW_Z_OFFSET = -20.0f;

    /**
     * Constant - Position of each tile in the CONTACTSHERO_LANDSCAPE_COLLAPSED state.
     */
    static final Vector3f[][] CONTACTSHERO_LANDSCAPE_COLLAPSED_MLON_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, 0.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -12.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -16.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, 2.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -12.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -16.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, 0.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -12.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -16.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, 2.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -12.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -16.0f)
        }
    };

    /**
     * The MLON table above is 4 rows of 5 and uses only COLLAPSED_X[0..3], -336 to 168. This MLOFF
     * table is 5 rows of 4 and uses all five values, -336 to 336 in steps of 168. Within a row z
     * steps back by 4, the same step as CONTACTSHERO_COLLAPSED_Z_OFFSET, and the odd rows start at
     * 2 instead of 0. CONTACTSHERO_COLLAPSED_LANDSCAPE_OFFSETS has the same 5 × 4 shape, with a
     * zero vector at the start of each row.
     */
    static final Vector3f[][] CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, 0.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[0], 0, -12.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, 2.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[1], 0, -12.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, 0.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[2], 0, -12.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, 2.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[3], 0, -12.0f)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[4], 0, 0.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[4], 0, -4.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[4], 0, -8.0f),
            new Vector3f(CONTACTSHERO_LANDSCAPE_COLLAPSED_X[4], 0, -12.0f)
        }
    };

    /**
     * Constant - CONTACTSHERO_LANDSCAPE_MLON state tile positions.
     */
    static final Vector3f[][] CONTACTSHERO_LANDSCAPE_MLON_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[0], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[1], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[1], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[1], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[1], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[0], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[2], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[2], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[2], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[2], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[0], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[3], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[3], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[3], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[3], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[0], CONTACTSHERO_LANDSCAPE_Y[3], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[4], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[4], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[4], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLON_X[4], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        }
    };

    /**
     * Constant - CONTACTSHERO_LANDSCAPE_MLOFF state tile positions.
     */
    static final Vector3f[][] CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS = {
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[0], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[0], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[0], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[0], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[1], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[1], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[1], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[1], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[2], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[2], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[2], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[2], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[3], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[3], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[3], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[3], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        },
        {
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[4], CONTACTSHERO_LANDSCAPE_Y[0], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[4], CONTACTSHERO_LANDSCAPE_Y[1], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[4], CONTACTSHERO_LANDSCAPE_Y[2], 0),
            new Vector3f(CONTACTSHERO_LANDSCAPE_MLOFF_X[4], CONTACTSHERO_LANDSCAPE_Y[3], 0)
        }
    };

    /**
     * The OOB element and its close button share z 5, two units above the background at 3. The
     * arrow's y is -41 when open and 15 when closed.
     */
    static final Vector3f CONTACTSHERO_OOB_POSITION = new Vector3f(0.0f, 0.0f, 5.0f);
    static final Vector3f CONTACTSHERO_OOB_BG_POSITION = new Vector3f(0.0f, 0.0f, 3.0f);
    static final Vector3f CONTACTSHERO_OOB_CLOSE_POSITION = new Vector3f(0.0f, -20.0f, 5.0f);
    static final Vector3f CONTACTSHERO_OOB_ARROW_OPEN_POSITION = new Vector3f(0.0f, -41.0f, 5.0f);
    static final Vector3f CONTACTSHERO_OOB_ARROW_CLOSE_POSITION = new Vector3f(0.0f, 15.0f, 5.0f);

    /**
     * Constant - Used to handle contact hero drag scenario.
     */
    static final long CONTACTSHERO_DRAG_ANIMATION_TIME = 250;
    /**
     * The drag animation takes 250 ms, and displacing the neighbouring tiles takes 100 ms.
     */
    static final long CONTACTSHERO_DRAG_DISPLACE_ANIMATION_TIME = 100;
    static final float CONTACTSHERO_EXPAND_THRESHOLD = 120.0f;
    static final float CONTACTSHERO_EXPAND_PREVIEW_THRESHOLD = 5.0f;
    /**
     * Derived: 120 / 4 = 30, so it follows EXPAND_THRESHOLD. The preview threshold of 5 is a
     * separate literal, so with the current values the three thresholds are ordered 5 < 30 < 120.
     */
    static final float CONTACTSHERO_EXPAND_ACTION_THRESHOLD = CONTACTSHERO_EXPAND_THRESHOLD / 4.0f;
    /**
     * A dragged tile is raised 75 in z. The fly-off depth of -250 matches ITEM_DEPTHS[0] as a
     * separate literal, and the expanded panel sits much deeper, at -1000.
     */
    static final float CONTACTSHERO_DRAG_Z_OFFSET = 75.0f;
    static final float CONTACTSHERO_FLYOFF_Z = -250.0f;
    static final float CONTACTSHERO_PANEL_EXPANDED_Z = -1000.0f;
    static final float CONTACTSHERO_ICON_TOUCH_HEIGHT = 60.0f;

    /**
     * Four entries, the same count as CONTACTSHERO_PORTRAIT_X, paired by index with the four
     * rotations below. The values are symmetric, with the inner two displaced more (y 25, z 2)
     * than the outer two (y 15, z 1).
     */
    static final Vector3f[] CONTACTSHERO_DRAG_DISPLACE_PORTRAIT_OFFSET = {
        new Vector3f(0.0f, 15.0f, 1.0f),
        new Vector3f(0.0f, 25.0f, 2.0f),
        new Vector3f(0.0f, 25.0f, 2.0f),
        new Vector3f(0.0f, 15.0f, 1.0f)
    };

    /**
     * Even count, so there is no zero entry: the rotations run -10, -5, 5, 10, mirrored about the
     * middle.
     */
    static final float[] CONTACTSHERO_DRAG_DISPLACE_PORTRAIT_ROTATION = {
        -10.0f, -5.0f, 5.0f, 10.0f
    };

    /**
     * Five entries paired by index with the landscape rotations below. The middle entry is
     * displaced most, y 25 and z 3, and the values fall off symmetrically toward both ends.
     */
    static final Vector3f[] CONTACTSHERO_DRAG_DISPLACE_LANDSCAPE_OFFSET = {
        new Vector3f(0.0f, 15.0f, 1.0f),
        new Vector3f(0.0f, 20.0f, 2.0f),
        new Vector3f(0.0f, 25.0f, 3.0f),
        new Vector3f(0.0f, 20.0f, 2.0f),
        new Vector3f(0.0f, 15.0f, 1.0f)
    };

    /**
     * With five entries the middle one is 0, and the outer values mirror each other.
     */
    static final float[] CONTACTSHERO_DRAG_DISPLACE_LANDSCAPE_ROTATION = {
        -10.0f, -5.0f, 0.0f, 5.0f, 10.0f
    };

    /**
     * Constant - Used to represent whether the HERO is collapsed or raised
     * above.
     */
    static final float CONTACTSHERO_EXPANDED_Z = 0.0f;
    /**
     * The expanded z and the first collapsed z are both 0. Each further collapsed layer adds
     * another -4, e.g. the fourth tile at 0 + 3 × -4 = -12, as the collapsed position tables spell
     * out.
     */
    static final float CONTACTSHERO_COLLAPSED_Z_0 = 0.0f;
    static final float CONTACTSHERO_COLLAPSED_Z_OFFSET = -4.0f;

    /**
     * Android color ints are ARGB, so 0xFFFFFFFF is opaque white and 0xFF000000 opaque black, the
     * leading FF being full alpha.
     */
    static final int CONTACTSHERO_OOB_TEXT_COLOR_WHITE = 0xFFFFFFFF;
    static final int CONTACTSHERO_OOB_TEXT_COLOR_BLACK = 0xFF000000;

    /**
     * The OOB text and the more label both use size 26, and the main label uses 36.
     */
    static final float CONTACTSHERO_OOB_FONT_SIZE = 26.0f;
    /**
     * The slab alpha of 0.80 is more than twice the tile alpha of 0.35.
     */
    static final float CONTACTSHERO_SLAB_ALPHA = 0.80f;
    static final float CONTACTSHERO_TILE_ALPHA = 0.35f;
    static final float CONTACTSHERO_LABEL_FONT_SIZE = 36.0f;
    static final float CONTACTSHERO_MORE_LABEL_FONT_SIZE = 26.0f;
    /**
     * The OOB message fades for 250 ms and is held for 3000 ms. Both are ints, not longs.
     */
    static final int CONTACTSHERO_OOB_FADE_TIME = 250;
    static final int CONTACTSHERO_OOB_HOLD_TIME = 3000;

    /**
     * Five rotations paired index for index with PANEL_SWITCHER_PORTRAIT_POSITIONS. The third
     * argument runs -65, -40, 0, 40, 65, mirrored about the middle panel.
     */
    static final Quaternion[] PANEL_SWITCHER_ROTATIONS_PORTRAIT = {
        new Quaternion(0.0f, 0.0f, -65.0f),
        new Quaternion(0.0f, 0.0f, -40.0f),
        new Quaternion(0.0f, 0.0f, 0.0f),
        new Quaternion(0.0f, 0.0f, 40.0f),
        new Quaternion(0.0f, 0.0f, 65.0f)
    };

    /**
     * The landscape set turns less, -40 to 40. Its middle entry uses the no-argument constructor
     * where the portrait set passes three zeros.
     */
    static final Quaternion[] PANEL_SWITCHER_ROTATIONS_LANDSCAPE = {
        new Quaternion(0.0f, 0.0f, -40.0f),
        new Quaternion(0.0f, 0.0f, -15.0f),
        new Quaternion(),
        new Quaternion(0.0f, 0.0f, 15.0f),
        new Quaternion(0.0f, 0.0f, 40.0f)
    };

}
