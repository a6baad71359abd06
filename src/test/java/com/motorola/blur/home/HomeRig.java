/*
 * Starts HomeActivity through Robolectric and keeps the 3D scene and the window in step by pumping
 * GL frames and drawing the decor view. It turns user actions into injected touches and key
 * events, aiming them at screen points found by projecting shapes through the activity's camera.
 * Every touch, key, hold and menu action ends with frames, so the results show before the caller
 * checks them. The static sOpen allows one running rig per process, and building a new rig closes
 * the previous one. row() reads the favorites table straight from the provider, so tests can check
 * what was stored.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.motorola.blur.home.provider.DeviceSetup;
import com.motorola.blur.home.provider.LauncherSettings.Favorites;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.FramePump;
import com.motorola.ui3dv2.vecmath.Vector3f;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.setup.SetupProvider;

/**
 * Starts the home screen as its host does and plays the display's part: HomeActivity is built
 * through the manifest's HomeApplication, its render target gets a surface of the window's size,
 * and frames run until the workspace has loaded. Then it acts as the user: touches and keys.
 * close() ends the activity as the host does, which the next start in the process needs.
 */
class HomeRig {
    /** The options menu's Add item. */
    static final int MENU_ADD = 2;

    final ActivityController<HomeActivity> controller;
    final HomeActivity activity;
    final ActivityRenderTarget target;
    final WorkspaceView workspace;
    /**
     * Created once, at the decor's size on the first frame, and reused for every later draw.
     */
    private Canvas mScreen;
    /**
     * Set by down() and shared by every later event of the same gesture, as MotionEvent expects.
     */
    private long mDownTime;

    /** The rig whose activity still runs: a process holds one home screen at a time. */
    private static HomeRig sOpen;

    HomeRig() {
        // The previous rig's activity is ended before a new one starts, so only one home screen
        // runs at a time.
        if (sOpen != null) {
            sOpen.close();
        }
        // the outside provider the home screen reads: profiles and settings of the device setup
        Robolectric.setupContentProvider(SetupProvider.class, DeviceSetup.AUTHORITY);
        // The shown window gets the focus, as the window manager gives it.
        controller = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        target = activity.getRenderTarget();
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The render target gets a surface of the display's full pixel size.
        FramePump.start(target, dm.widthPixels, dm.heightPixels);
        workspace = activity.getWorkspace();
        sOpen = this;
        // Startup is done only once the workspace is unlocked and the camera frustum is set; 30
        // more frames then let the scene settle.
        until(() -> !activity.isWorkspaceLocked() && activity.isFrustumSet());
        frames(30);
    }

    /** Runs frames until the condition holds: the model loads on its own thread. */
    void until(BooleanSupplier condition) {
        // One frame is run per check until the condition holds.
        FramePump.until(condition, () -> frames(1));
    }

    void close() {
        // Only the open rig ends its activity, and only once; a rig already replaced or closed
        // does nothing here, so tearDown after a newer rig has no effect.
        if (sOpen == this) {
            sOpen = null;
            // The activity is taken through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /**
     * n frames of the display: the GL frame, then the window drawn as the compositor draws it,
     * which renders the panels' views into their 3D shapes.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            FramePump.frames(target, 1);
            final View decor = activity.getWindow().getDecorView();
            if (mScreen == null) {
                mScreen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                        Bitmap.Config.ARGB_8888));
            }
            decor.draw(mScreen);
        }
    }

    /** The view of the item titled title on the panel, or null. */
    View item(int screen, String title) {
        final WorkspacePanelView panel = (WorkspacePanelView) workspace.getChildAt(screen);
        // Walks the panel's 2D children and matches the title of a folder or shortcut tag; other
        // tags are skipped and the first match wins.
        for (int i = 0; i < panel.getChildCount(); i++) {
            final View child = panel.get2dChildAt(i);
            final Object tag = child.getTag();
            final CharSequence text = tag instanceof FolderInfo ? ((FolderInfo) tag).title
                    : tag instanceof ShortcutInfo ? ((ShortcutInfo) tag).title : null;
            if (text != null && title.equals(text.toString())) {
                return child;
            }
        }
        return null;
    }

    /** Where the item's shape shows on the screen. */
    float[] pixelOf(View item) {
        return pixelOf(WorkspacePanelView.get2dLayoutParams(item).shape.getViewShape());
    }

    float[] pixelOf(Shape3D shape) {
        return pixelOf(shape, 0, 0);
    }

    /** Where a point of the shape, given from its centre in its own units, shows. */
    float[] pixelOf(Shape3D shape, float x, float y) {
        final Vector3f pixel = new Vector3f();
        // The test fails when the point cannot be projected through the camera.
        assertTrue(shape.project(activity.getCamera(), new Vector3f(x, y, 0), pixel));
        return new float[] { pixel.getX(), pixel.getY() };
    }

    /** Where the centre of a view inside the open folder shows. */
    float[] pixelIn(Folder open, View v) {
        // The view's bounds are moved into the folder's coordinates, then measured from the
        // folder's centre with y pointing up. For example, a 200×300 folder with v centred at
        // (50,100) gives (-50, 50) in the shape's units.
        final Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        open.offsetDescendantRectToMyCoords(v, r);
        return pixelOf(WorkspacePanelView.get2dLayoutParams(open).shape.getViewShape(),
                r.exactCenterX() - open.getWidth() / 2f, open.getHeight() / 2f - r.exactCenterY());
    }

    float[] hotseatPixel(int slot) {
        // The slot's pick shape, projected at its centre.
        return pixelOf(Hotseat3D.mItems.get(slot).mPickShape);
    }

    /** The pixel offset from one cell to another on a panel. */
    float[] cells(int fromX, int fromY, int toX, int toY) {
        final WorkspacePanelView.PanelDimensions dim = workspace.getPanelDimensions();
        // Difference of the cells' left and top edges. For example, from (2,1) to (3,0) gives one
        // column pitch in x and minus one row pitch in y.
        return new float[] { dim.calcCellLeft(toX) - dim.calcCellLeft(fromX),
                dim.calcCellTop(toY) - dim.calcCellTop(fromY) };
    }

    void down(float[] at) {
        // The window is put in touch mode before the down, as a real touch does.
        activity.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        mDownTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at);
    }

    void touch(int action, float[] at) {
        // Injected through UI automation, so the event goes to whichever window lies under the
        // point, a dialog included.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(mDownTime,
                SystemClock.uptimeMillis(), action, at[0], at[1], 0));
        frames(1);
    }

    /**
     * The finger lifts: the up goes to the home screen's window, which had the down, as Android
     * sends it, even where a dialog opened over that point meanwhile.
     */
    void lift(float[] at) {
        // Dispatched straight to the decor view, bypassing any window opened over the point.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(mDownTime,
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
        frames(1);
    }

    /** The finger stays down for ms. */
    void hold(long ms) {
        // Advancing the clock and idling the main looper runs the callbacks due by then, such as a
        // long-press timeout.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
        frames(1);
    }

    void tap(float[] at) {
        down(at);
        touch(MotionEvent.ACTION_UP, at);
        // Extra frames let the click's result show before the caller checks.
        frames(10);
    }

    /** The finger moves to "to" in steps. */
    void glide(float[] from, float[] to, int steps) {
        for (int i = 1; i <= steps; i++) {
            // Linear steps that end exactly on "to". For example, 5 steps from x 0 to 30 give 6,
            // 12, 18, 24, 30.
            touch(MotionEvent.ACTION_MOVE, new float[] { from[0] + (to[0] - from[0]) * i / steps,
                    from[1] + (to[1] - from[1]) * i / steps });
        }
    }

    /** The finger slides to "to" in steps, then lifts there. */
    void slide(float[] from, float[] to, int steps) {
        glide(from, to, steps);
        touch(MotionEvent.ACTION_UP, to);
    }

    /** Long-press at from, which starts a drag, then drag to "to" and drop there. */
    void drag(float[] from, float[] to) {
        // The 1000 ms hold fires the long press, 30 frames let the drag start, a 30-step slide
        // carries the item, and 60 frames let the drop settle.
        down(from);
        hold(1000);
        frames(30);
        slide(from, to, 30);
        frames(60);
    }

    /** Chooses the options menu's item id; false when the item is disabled. */
    boolean menu(int id) {
        // Returns whether the window handled the item.
        final boolean done = activity.getWindow().performPanelIdentifierAction(
                Window.FEATURE_OPTIONS_PANEL, id, 0);
        frames(5);
        return done;
    }

    /** Menu, Add, then the dialog's entry at position: what it starts. */
    Intent add(int position) {
        assertTrue(menu(MENU_ADD));
        // Clicks the entry at that position in the latest dialog, which the Add item is expected
        // to open.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        frames(5);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The host hands the started activity's result back. */
    void result(Intent started, Intent data) {
        // The result is always RESULT_OK, followed by 30 frames so the home screen can act on it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        frames(30);
    }

    void key(int keyCode) {
        // A full press: a down, then an up, then 5 frames.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(5);
    }

    /** The node named name in the graph under node, or null. */
    static Node named(Node node, String name) {
        if (name.equals(node.getName())) {
            return node;
        }
        // Depth-first in child order, returning the first match; a node that is not a Group ends
        // the loop at once.
        for (int i = 0; node instanceof Group && i < ((Group) node).getNumChildren(); i++) {
            final Node found = named(((Group) node).getChild(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The favorites row of the item titled title: container, screen, cellX, cellY; or null. */
    long[] row(String title) {
        // Matches rows by title only. With duplicate titles the cursor's first row is returned;
        // with none, null.
        final Cursor c = activity.getContentResolver().query(Favorites.CONTENT_URI,
                new String[] { "container", "screen", "cellX", "cellY" }, "title=?",
                new String[] { title }, null);
        try {
            return c.moveToFirst() ? new long[] { c.getLong(0), c.getLong(1), c.getLong(2),
                    c.getLong(3) } : null;
        } finally {
            // The cursor is closed in finally, so it is released even when a read throws.
            c.close();
        }
    }
}
