/*
 * Hosts one app widget view. It picks the layout for the widget's cell span, inflates the
 * provider's default layout, takes long presses so the widget can be picked up, and holds back
 * updates while paused. Resize support comes from the layout list in the resize provider info;
 * findSize returns the first layout whose span range holds the requested size. Touch interception
 * posts a delayed long-press check on down and cancels it on up or cancel; after the check fires,
 * the next event is intercepted. Updates that arrive while paused are dropped and replaced by an
 * update broadcast on resume. Each applied update marks the content for decomposition at the next
 * drawChild.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RemoteViews;

import com.motorola.blur.home.AppWidgetResizeManager.ResizeLayoutInfo;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.android.utils.OffscreenView;

import java.util.ArrayList;

public class HomeAppWidgetHostView extends AppWidgetHostView {
    private static final String TAG = "Launcher";

    private final LayoutInflater mInflater;
    private final AppWidgetResizeProviderInfo mInfo;
    /**
     * Only classes marked with RemoteViews.RemoteView may be inflated from the provider's layout.
     */
    private static final LayoutInflater.Filter sInflaterFilter = new LayoutInflater.Filter() {
        public boolean onLoadClass(Class clazz) {
            return clazz.isAnnotationPresent(RemoteViews.RemoteView.class);
        }
    };

    public HomeAppWidgetHostView(Context context, AppWidgetResizeProviderInfo info) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInfo = info;
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Attaching a HomeAppWidgetInfo to a resizable widget reports its span to HomeActivity
        // with measure set to true.
        if (tag != null && tag instanceof HomeAppWidgetInfo && supportsResizing()) {
            HomeAppWidgetInfo widgetInfo = (HomeAppWidgetInfo) tag;
            setSize(getContext(), widgetInfo.spanX, widgetInfo.spanY, true);
        }
    }

    public void setSize(Context context, int w, int h, boolean measure) {
        HomeActivity.notifyAppWidgetSize(context, getAppWidgetId(), mInfo, w, h, measure);
    }

    /**
     * True when at least one resize layout is listed; a null list counts as none.
     */
    public boolean supportsResizing() {
        int widgetCount = (mInfo.mLayouts == null) ? 0 : mInfo.mLayouts.size();
        return widgetCount > 0;
    }

    public boolean supportsSize(int w, int h) {
        return findSize(w, h) != null;
    }

    /**
     * Bounds are inclusive on both axes and the first match wins. With layouts 1-2x1-2 and
     * 2-4x1-4, a 2x2 request returns the first layout, and a 5x1 request returns null.
     */
    public ResizeLayoutInfo findSize(int w, int h) {
        final ArrayList<ResizeLayoutInfo> layouts = mInfo.mLayouts;
        final int count = layouts == null ? 0 : layouts.size();
        for (int i = 0; i < count; i++) {
            ResizeLayoutInfo layout = layouts.get(i);
            if (w >= layout.minSpanX && w <= layout.maxSpanX && h >= layout.minSpanY && h <= layout.maxSpanY) {
                return layout;
            }
        }
        return null;
    }

    @Override
    protected View getErrorView() {
        return mInflater.inflate(R.layout.appwidget_error, this, false);
    }

    /**
     * Starts from the provider's initialLayout. For a resizable widget with saved info, it
     * switches to the layout for the current span when that layout sets a positive initialLayout.
     * A null info, a missing package or any runtime error during inflation leaves defaultView
     * null, which falls back to the error view.
     */
    @Override
    protected View getDefaultView() {
        View defaultView = null;
        try {
            if (mInfo != null) {
                int layoutId = mInfo.initialLayout;
                if (supportsResizing()) {
                    int appWidgetId = getAppWidgetId();
                    // The cast requires this view to be created with a HomeActivity context.
                    HomeActivity launcher = (HomeActivity)getContext();
                    HomeAppWidgetInfo widgetInfo = launcher.getAppWidgetInfo(appWidgetId);
                    if (widgetInfo != null) {
                        ResizeLayoutInfo size = findSize(widgetInfo.spanX, widgetInfo.spanY);
                        if (size != null && size.initialLayout > 0) {
                            layoutId = size.initialLayout;
                        }
                    }
                }
                Context theirContext = getContext().createPackageContext(
                        mInfo.provider.getPackageName(), Context.CONTEXT_RESTRICTED);
                LayoutInflater inflater = (LayoutInflater) theirContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The filter is set on a clone, not on the inflater returned by the system
                // service.
                inflater = inflater.cloneInContext(theirContext);
                inflater.setFilter(sInflaterFilter);
                defaultView = inflater.inflate(layoutId, this, false);
            } else {
                Logger.w(TAG, "can't inflate defaultView because mInfo is missing");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, e, "Error inflating app widget ", mInfo);
        } catch (RuntimeException e) {
            Logger.w(TAG, e, "Error inflating app widget ", mInfo);
        }

        if (defaultView == null) {
            Logger.d(TAG, "getDefaultView couldn't find any view, so inflating error");
            defaultView = getErrorView();
        }

        return defaultView;
    }

    /**
     * A single runnable, created on the first touch and reposted for each later down.
     */
    private CheckForLongPress mPendingCheckForLongPress;

    /**
     * Set by the runnable when performLongClick succeeds; cleared on up, cancel, cancelLongPress
     * and each new down.
     */
    boolean mHasPerformedLongPress;

    /**
     * Down, move and up events are never taken here; returning false lets the children handle them
     * while the timer runs.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A long press already fired for this gesture, so take the event.
        if (mHasPerformedLongPress) {
            // Reset so that only the one next event is taken.
            mHasPerformedLongPress = false;
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                postCheckForLongClick();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mHasPerformedLongPress = false;
                if (mPendingCheckForLongPress != null) {
                    removeCallbacks(mPendingCheckForLongPress);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                break;
            }
        }
        return false;
    }

    /**
     * Acts only if the view is still attached and focused, is in the same window attachment as
     * when the check was posted, and no long press has happened yet. The attach count stops a
     * stale callback from acting after a detach and reattach.
     */
    class CheckForLongPress implements Runnable {
        private int mOriginalWindowAttachCount;

        public void run() {
            if ((getParent() != null) && hasWindowFocus()
                    && mOriginalWindowAttachCount == getWindowAttachCount()
                    && !mHasPerformedLongPress) {
                if (performLongClick()) {
                    mHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }

    private void postCheckForLongClick() {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        // Records the attach count at posting time, then schedules the check after the system
        // long-press timeout.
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

    /**
     * Adds the child without asking the parent for layout, then measures and lays itself out at
     * its current bounds, so new widget content shows right away.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addViewInLayout(child, index, params);

        forceLayout();
        // force a measure for widget content to be updated.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(),
                MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(),
                MeasureSpec.EXACTLY);

        measure(childWidthSpec, childHeightSpec);
        layout(getLeft(), getTop(), getRight(), getBottom());

        invalidate();
    }

    /**
     * For a component that WidgetDecompViewShape allows, readies the new content view for
     * decomposition; any other component gets only the default preparation.
     */
    protected void prepareView(View view) {
        super.prepareView(view);
        Logger.d(TAG, "Preparing widget");
        String componentName = WidgetDecompViewShape.allowedComponentName(this);
        if (!TextUtils.isEmpty(componentName)){
            WidgetDecompViewShape.prepareWidgetDecomposition(view, componentName);
        }
    }

    /**
     * Removes the view in layout, so the parent gets a redraw but no layout request.
     */
    public void removeView(View view) {
        removeViewInLayout(view);
        invalidate();
    }

    /**
     * Set by each applied update and consumed by the next drawChild.
     */
    private boolean mNeedToReDecompWidget = false;
    protected boolean mPaused = false;
    /**
     * Set when an update arrives while paused; resume then asks the provider for a new one.
     */
    protected boolean mPendingUpdate = false;

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        Logger.d(TAG, "Updating widget");
        // While paused, the RemoteViews are dropped, not stored.
        if (!mPaused) {
            super.updateAppWidget(remoteViews);
            mNeedToReDecompWidget = true;
        } else {
            Logger.d(TAG, "Rescheduling widget to be updated later");
            mPendingUpdate = true;
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Decomposition runs on the first draw after an update, not in updateAppWidget. When the
        // parent is an OffscreenView, its geometry is refreshed as well. The flag is cleared
        // whether or not the component is allowed.
        if (mNeedToReDecompWidget) {
            String componentName = WidgetDecompViewShape.allowedComponentName(this);
            if (!TextUtils.isEmpty(componentName)) {
                Logger.i(TAG, "Redecomping");
                WidgetDecompViewShape.prepareWidgetDecomposition(child, componentName);

                ViewParent parent = getParent();
                if (parent != null && parent instanceof OffscreenView) {
                    OffscreenView parentOffscreenView = (OffscreenView) parent;
                    parentOffscreenView.updateGeometry();
                }
            }
            mNeedToReDecompWidget = false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    public void onRemoveView(boolean deletePackage) {
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        // Sends APPWIDGET_UPDATE for this widget id straight to its provider component, so the
        // provider rebuilds the content that was skipped.
        if (mPendingUpdate) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    new int[] { getAppWidgetId() });
            intent.setComponent(getAppWidgetInfo().provider);
            getContext().sendBroadcast(intent);
        }
    }

}
