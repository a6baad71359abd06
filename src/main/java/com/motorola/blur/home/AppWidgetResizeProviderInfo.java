/*
 * Extends the platform AppWidgetProviderInfo with a list of resize layouts and a description
 * resource id; AppWidgetResizeManager.getResizeInfo creates it and fills both fields.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetProviderInfo;

import java.util.ArrayList;

/**
 * Launcher-specific extensions of AppWidgetProviderInfo
 */
public class AppWidgetResizeProviderInfo extends AppWidgetProviderInfo {
    public ArrayList<AppWidgetResizeManager.ResizeLayoutInfo> mLayouts;
    public int mDescription;

    /**
     * Only the fields listed below are copied; all other inherited fields keep their defaults.
     */
    public AppWidgetResizeProviderInfo(AppWidgetProviderInfo info) {
        mLayouts = new ArrayList<AppWidgetResizeManager.ResizeLayoutInfo>();

        provider = info.provider;
        minWidth = info.minWidth;
        minHeight = info.minHeight;
        updatePeriodMillis = info.updatePeriodMillis;
        initialLayout = info.initialLayout;
        configure = info.configure;
        label = info.label;
        icon = info.icon;
    }
}
