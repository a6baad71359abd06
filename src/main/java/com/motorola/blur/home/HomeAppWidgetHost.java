/*
 * Creates the widget host views and keeps a map from widget id to view, so that all views can be
 * paused or resumed together. onCreateView resolves the resize info, picks a view class and
 * registers the view. If the host is paused at that moment, it pauses the new view at once to
 * match the others. The map and the paused flag are changed only under the map's lock.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.HashMap;

/**
 * Specific {@link AppWidgetHost} that creates our {@link HomeAppWidgetHostView} 
 * which correctly captures all long press events.  This ensures that users can 
 * always pick up and move widgets.
 */
public class HomeAppWidgetHost extends AppWidgetHost {
    private static final String TAG = "HomeAppWidgetHost";
    public static final boolean LOCAL_LOGD = false;

    /**
     * Views stay here until deleteAppWidgetId; a second view created for the same id replaces the
     * earlier entry.
     */
    final HashMap<Integer, HomeAppWidgetHostView> mWidgets = new HashMap<Integer, HomeAppWidgetHostView>();

    private boolean mWidgetsPaused = false;

    public HomeAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        // Uses the passed info as is when it already carries resize data, and otherwise asks
        // AppWidgetResizeManager for it.
        AppWidgetResizeProviderInfo info;
        if (appWidget instanceof AppWidgetResizeProviderInfo) {
            info = (AppWidgetResizeProviderInfo) appWidget;
        } else {
            info = AppWidgetResizeManager.getResizeInfo(context, appWidget);
        }
        HomeAppWidgetHostView widgetView;
        // Only the contacts hero provider gets the 3D subclass; other 3D widgets and all 2D
        // widgets get the base view class.
        if (HomeActivity.is3dWidget(info)) {
            if (info.provider.getClassName().equals(
                    "com.motorola.blur.home.widgets.contacts.ContactsHeroWidgetProvider")) {
                widgetView = new HomeAppWidgetHostViewContactsHero3D(context, info);
            } else {
                widgetView = new HomeAppWidgetHostView(context, info);
            }
        } else {
            widgetView = new HomeAppWidgetHostView(context, info);
        }

        synchronized(mWidgets) {
            mWidgets.put(appWidgetId, widgetView);
            if (mWidgetsPaused) {
                widgetView.pause();
            }
        }

        return widgetView;
    }
    /**
     * Drops the view from the map before the id is deleted, so later pause and resume calls no
     * longer reach it.
     */
    @Override
    public void deleteAppWidgetId(int appWidgetId) {
        synchronized(mWidgets) {
            mWidgets.remove(appWidgetId);
        }
        super.deleteAppWidgetId(appWidgetId);
    }

    public void pauseWidgets() {
        synchronized(mWidgets) {
            mWidgetsPaused = true;
            for (HomeAppWidgetHostView widget : mWidgets.values()) {
                widget.pause();
            }
        }
    }

    public void resumeWidgets() {
        synchronized(mWidgets) {
            mWidgetsPaused = false;
            for (HomeAppWidgetHostView widget : mWidgets.values()) {
                widget.resume();
            }
        }
    }
}
