/*
 * Hosts one home-screen app widget and adds long-press detection and a vertical-fling shortcut on
 * top of normal widget touch handling. onInterceptTouchEvent posts a CheckForLongPress runnable on
 * ACTION_DOWN and removes it on ACTION_UP or ACTION_CANCEL; if the runnable performs a long click,
 * the next intercepted event is taken from the children. Each touch also goes to a GestureDetector
 * whose listener opens the favorites grid screen when one specific contacts widget is flung far
 * enough vertically. The orientation saved at each widget update lets callers ask through
 * checkConfig whether a new configuration changed it.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.config.FavoritesGridActivity;

public class LauncherAppWidgetHostView extends AppWidgetHostView {
    private static final String TAG = "LauncherAppWidgetHostView";
    /**
     * Created lazily by postCheckForLongClick and reused for every later press; stays null until
     * the first intercepted ACTION_DOWN, which is why each removal checks for null.
     */
    private CheckForLongPress mPendingCheckForLongPress;
    private LayoutInflater mInflater;
    /**
     * Set when the delayed check performed a long click; the next onInterceptTouchEvent returns
     * true once and clears it, so the children do not also treat that gesture as a tap.
     */
    private boolean mHasPerformedLongPress;
    private GestureListener mGestureListener;
    private GestureDetector mGestureDetector;
    /**
     * Orientation recorded at the last updateAppWidget; starts as portrait until the first update.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Runs once the long-press timeout has passed; acts only if the view is still attached, its
     * window has focus and the window attach count matches the one saved when posting, so a detach
     * and reattach in between cancels the press.
     */
    class CheckForLongPress implements Runnable {
        private int mOriginalWindowAttachCount;

        public void run() {
            if ((getParent() != null) && hasWindowFocus()
                    && (mOriginalWindowAttachCount == getWindowAttachCount()) && !mHasPerformedLongPress) {
                // The flag is set only when a long-click listener reported the click as handled.
                if (performLongClick()) {
                    mHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.d(TAG, "onFling(): veloY: " + velocityY);

            AppWidgetProviderInfo info = getAppWidgetInfo();
            // Only the exact contacts hero provider class reacts; for any other widget the fling
            // returns false and the gesture passes on.
            if (info.provider.getClassName()
                    .equals("com.motorola.blur.home.widgets.contacts.ContactsHeroWidgetProvider")) {

                Intent configActivity = new Intent(getContext(), FavoritesGridActivity.class);

                int appWidgetId = getAppWidgetId();
                configActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                float heightHero = getHeight();

                // Only vertical travel is compared and velocity is ignored: with a 400 px tall
                // view, the finger must move more than 60 px up or down.
                if (Math.abs(e1.getY() - e2.getY()) > heightHero * 0.15f) {
                    try {
                        getContext().startActivity(configActivity);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        if (Logger.isLoggable(TAG, Log.DEBUG))
                            Logger.d(TAG, "Activity FavoritesConfigActivity NOT found");
                    }
                }
            }

            return false;
        }
    }

    public LauncherAppWidgetHostView(Context context) {
        super(context);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(mGestureListener);
    }

    @Override
    protected View getErrorView() {
        return mInflater.inflate(R.layout.appwidget_error, this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those after an intercept, so fling tracking
        // keeps going.
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
        // Claiming ACTION_DOWN keeps the rest of the gesture coming to this view even when the
        // superclass does not handle it.
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        if (mHasPerformedLongPress) {
            intercept = true;
            mHasPerformedLongPress = false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    postCheckForLongClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mHasPerformedLongPress = false;
                    if (mPendingCheckForLongPress != null) {
                        removeCallbacks(mPendingCheckForLongPress);
                    }
                    break;
                default:
                    break;
            }
            // The gesture is also stolen from the children when the detector consumes an event,
            // which happens when onFling started the favorites screen.
            intercept = mGestureDetector.onTouchEvent(event);
        }
        return intercept;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /* Checkin Widget */
        if ((event.getAction() == MotionEvent.ACTION_UP)) {
            // Logged on every ACTION_UP passing through, whether or not anything was launched.
            HomeCheckin.logAccEventLaunchWidget(getAppWidgetInfo());
        }

        return super.dispatchTouchEvent(event);
    }

    private void postCheckForLongClick() {
        // Cleared before posting so a long press from an earlier gesture cannot block this one.
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mPendingCheckForLongPress.rememberWindowAttachCount();
        postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        mHasPerformedLongPress = false;
        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
    }

    @Override
    public int getDescendantFocusability() {
        // Child views of the widget never receive focus.
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }

    /**
     * True when the given configuration's orientation differs from the one saved at the last
     * widget update.
     */
    public boolean checkConfig(Configuration newConfig) {
        return (orientation != newConfig.orientation);
    }

    @Override
    public void updateAppWidget(RemoteViews views) {
        super.updateAppWidget(views);
        orientation = this.getContext().getResources().getConfiguration().orientation;
    }
}
