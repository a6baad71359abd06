/*
 * Holds shared values for a push button's animation states: state codes, pixel offsets, scales and
 * durations. Any class that implements the interface can use them unqualified. The state codes sit
 * just above one base number, and the translation vectors are built from the offset constants.
 */
package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.vecmath.Vector3f;

public interface PushButtonAnimationConstants {
    public static final int ANIMATE_STATE_BASE = 537919488;
    /**
     * Fade out is base + 1 and fade in is base + 2, so the numeric order does not follow the order
     * of declaration.
     */
    public static final int ANIMATE_STATE_FADE_IN = ANIMATE_STATE_BASE + 2;
    public static final int ANIMATE_STATE_FADE_OUT = ANIMATE_STATE_BASE + 1;
    public static final int ANIMATE_STATE_DOWN = ANIMATE_STATE_BASE + 3;
    public static final int ANIMATE_STATE_UP = ANIMATE_STATE_BASE + 4;
    public static final int ANIMATE_STATE_FOCUSED = ANIMATE_STATE_BASE + 5;
    public static final int ANIMATE_STATE_UNFOCUSED = ANIMATE_STATE_BASE + 6;
    /**
     * The state codes therefore span base + 1 to base + 6.
     */
    public static final int ANIMATE_STATE_LAST = ANIMATE_STATE_UNFOCUSED;

    public static final float PUSHBUTTON_DOWN_Y_OFFSET_PX = 0.0f;
    public static final float PUSHBUTTON_FADE_OUT_Y_OFFSET_PX = 125.0f;
    public static final float PUSHBUTTON_FADE_OUT_Z_OFFSET_PX = -100;
    public static final float PUSHBUTTON_DOWN_Z_OFFSET_PX = -20;
    public static final float PUSHBUTTON_UP_SHADOW_SCALE = 1.0f;
    public static final float PUSHBUTTON_DOWN_SHADOW_SCALE = 0.1f;
    /**
     * All durations are in milliseconds; focus and unfocus below use 0.
     */
    public static final int   PUSHBUTTON_DOWN_DURATION_MS = 20;
    public static final int   PUSHBUTTON_UP_DURATION_MS = 500;
    public static final int   PUSHBUTTON_BUTTON_UP_DURATION_MS = 250;
    public static final int   PUSHBUTTON_SHADOW_UP_FADE_IN_DURATION_MS = 700;
    public static final int   PUSHBUTTON_SHADOW_UP_SCALE_DURATION_MS = 700;
    public static final int   PUSHBUTTON_FADE_OUT_DURATION_MS = 500;
    public static final int   PUSHBUTTON_FADE_IN_DURATION_MS = 600;
    public static final float PUSHBUTTON_NORMAL_SHADOW_SCALE = 1.0f;
    public static final float PUSHBUTTON_NORMAL_SHADOW_ALPHA = 1.0f;
    public static final float PUSHBUTTON_NORMAL_SCALE = 1.0f;
    public static final float PUSHBUTTON_SELECTED_HIGHLIGHT_DOWN_SCALE = 3.0f;
    public static final float PUSHBUTTON_SELECTED_HIGHLIGHT_UP_SCALE = 2.0f;
    public static final int   PUSHBUTTON_SELECTED_HIGHLIGHT_UP_SCALE_DURATION_MS = 1500;
    public static final float PUSHBUTTON_SELECTED_HIGHLIGHT_INVISIBLE_SCALE = 0.001f;
    public static final int   PUSHBUTTON_FOCUS_DURATION_MS = 0;
    public static final int   PUSHBUTTON_UNFOCUS_DURATION_MS = 0;

    /**
     * Each of these vectors is a single shared object. final fixes only the reference, and
     * Vector3f can be changed with set, so writing into one changes it for every user.
     */
    public static final Vector3f PUSHBUTTON_NORMAL_TRANSLATION
        = new Vector3f(0.0f, 0.0f, 0.0f);

    /**
     * Pressing moves the button 20 px back in Z, with no change in Y.
     */
    public static final Vector3f PUSHBUTTON_DOWN_TRANSLATION
        = new Vector3f(0.0f, PUSHBUTTON_DOWN_Y_OFFSET_PX, PUSHBUTTON_DOWN_Z_OFFSET_PX);

    public static final Vector3f PUSHBUTTON_UP_TRANSLATION
        = new Vector3f(0.0f, 0.0f, 0.0f);

    public static final Vector3f PUSHBUTTON_FADE_OUT_TRANSLATION
        = new Vector3f(0.0f, PUSHBUTTON_FADE_OUT_Y_OFFSET_PX, PUSHBUTTON_FADE_OUT_Z_OFFSET_PX);

    /**
     * The shadow moves a third as far: about 41.67 in Y and -33.33 in Z, from float division.
     */
    public static final Vector3f PUSHBUTTON_FADE_OUT_SHADOW_TRANSLATION
        = new Vector3f(0.0f, PUSHBUTTON_FADE_OUT_Y_OFFSET_PX/3, PUSHBUTTON_FADE_OUT_Z_OFFSET_PX/3);
}
