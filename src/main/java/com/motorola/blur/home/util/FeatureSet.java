/*
 * Answers whether a named feature is on. The carrier sort order feature depends only on whether
 * the carrier_app_list resource array has any entries. Every other feature reads its boolean from
 * the private "features" shared preferences, using the caller's default when the key is unset. If
 * that boolean comes out false, the feature is still on when a file named after it exists in the
 * feature directory on external storage.
 */
package com.motorola.blur.home.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.blur.home.R;

import java.io.File;

public class FeatureSet {

    public static final String FTR_FLING_TO_TRASH = "ftr_fling_to_trash";
    public static final String FTR_SWIPE_PERFORMANCE = "ftr_swipe_performance";
    public static final String FTR_FAST_ANIM_IN_PANEL_PREVIEWS = "ftr_fast_anim_in_panel_previews";

    //Enabling configurable hotseat
    public static final String FTR_CONFIGURABLE_HOTSEAT = "ftr_conf_hotseat";
    public static final String FTR_CARRIER_SORT_ORDER = "ftr_carrier_sort_order";

    public static final String FTR_FPS_IN_PANEL_PREVIEWS = "ftr_fps_in_panel_previews";
    public static final String FTR_PROFILES_IN_PANEL_PREVIEWS = "ftr_profiles_in_panel_previews";
    public static final String FTR_PANEL_PREVIEWS = "ftr_panel_previews";

    private static final boolean USE_FS = true;

    public static final String HOME_FEATURE_DIR = "/sdcard/home-features/";

    private static final String FEATURE_PREFS = "features";

    public static boolean isFeatureEnabled(Context ctx, String feature, boolean defaultValue) {
        boolean enabled;
        // This feature ignores both the stored preferences and defaultValue.
        if(feature.equals(FTR_CARRIER_SORT_ORDER)) {
            enabled = checkCarrierSortOrder(ctx);
        } else {
            SharedPreferences prefs = ctx.getSharedPreferences(FEATURE_PREFS, Context.MODE_PRIVATE);
            enabled = prefs.getBoolean(feature, defaultValue);
            // The file check runs only after a false result, so a file can turn a feature on but
            // never off. A stored true skips the file lookup entirely.
            if(!enabled && USE_FS) {
                File featureFile = new File(HOME_FEATURE_DIR, feature);
                enabled = featureFile.exists();
            }
        }

        return enabled;
    }

    private static boolean checkCarrierSortOrder(Context ctx) {
        boolean ftrEnabled = false;
        final String[] carrierList = ctx.getResources().getStringArray(R.array.carrier_app_list);
        int numApps = carrierList.length;
        // A resource array with zero entries leaves the feature off.
        if(numApps != 0) {
            ftrEnabled = true;
        }

        return ftrEnabled;
    }
}
