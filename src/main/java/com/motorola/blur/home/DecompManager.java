/*
 * Holds one process-wide, static choice of DecompTheme. Test12 is the default, and onResume
 * restores it. setCurrentLookAndFeel switches both the option and its theme. destroy clears both,
 * after which getCurrentTheme returns null until one of those two methods runs again.
 */
package com.motorola.blur.home;

public class DecompManager {

    /**
     * Each option carries one theme instance, created once when the enum initializes; ITERATE has
     * no theme.
     */
    public enum DecompOptions {
        Test12(new Test12_Theme()), 
        ITERATE(null);

        public DecompTheme mTheme;

        DecompOptions(DecompTheme theme) {
            mTheme = theme;
        }
    }
 
    private static DecompOptions mCurrent = DecompOptions.Test12;
    private static DecompTheme mCurrentTheme = mCurrent.mTheme;
    private static int mIterateIndex = 0;

    public static DecompTheme getCurrentTheme() {
        if (mCurrent == DecompOptions.ITERATE) {
            // The modulus leaves out the last value, so ITERATE must remain last. With two values
            // the modulus is 1, so index is always 0 and the theme is always Test12.
            int index = (mIterateIndex++);
            index %= DecompOptions.values().length - 1; // avoid iterating
                                                        // through this
                                                        // pseudo-item
            return DecompOptions.values()[index].mTheme;
        }
        return mCurrentTheme;
    }

    public static String getCurrentThemeName() {
        return mCurrent.name();
    }

    /**
     * Passing ITERATE stores a null theme, but getCurrentTheme does not read it in that case and
     * cycles instead.
     */
    public static void setCurrentLookAndFeel(DecompOptions current) {
        mCurrent = current;
        mCurrentTheme = current.mTheme;
    }

    /**
     * After this, getCurrentThemeName throws NullPointerException until onResume or
     * setCurrentLookAndFeel runs.
     */
    public static void destroy() {
        mCurrent = null;
        mCurrentTheme = null;
    }

    public static void onResume() {
        mCurrent = DecompOptions.Test12;
        mCurrentTheme = mCurrent.mTheme;
    }
}
