/*
 * Declares shared string constants for the contacts widget: intent action names for broadcasts and
 * names used for preference storage. Classes implementing the interface see them unqualified, and
 * the interface has no behavior of its own.
 */
package com.motorola.blur.home.widgets.contacts.config;

public interface FavoritesConfigConstants {
    // Broadcast actions
    String ACTION_INIT = "com.motorola.blur.home.widgets.contacts.INIT_ACTION";
    String ACTION_REFRESH_WIDGET = "com.motorola.blur.home.widgets.contacts.REFRESH_WIDGET_ACTION";
    String ACTION_REFRESH_FAVORITES = "com.motorola.blur.home.widgets.contacts.REFRESH_FAVORITES_ACTION";
    String ACTION_WIDGET_ENABLED = "com.motorola.blur.home.widgets.contacts.WIDGET_ENABLED_ACTION";
    String ACTION_WIDGET_DISABLED = "com.motorola.blur.home.widgets.contacts.WIDGET_DISABLED_ACTION";

    // Preferences
    String PREF_OUT_OF_BOX = "out_of_box";
    String PREFKEY_TAPPED = "tapped";
    String PREFKEY_UPSWIPE = "upswipe";
    String PREFKEY_SWIPED = "swiped";
}
