/*
 * Every test builds one rig, and its constructor both installs apps in the shadow package manager
 * and launches the tray. Anything installed before construction, such as extra share targets or a
 * store, is therefore seen by the tray at start. The rig keeps the controller, activity, render
 * target, view and 3D grid as fields that tests reach into directly. Each user action ends by
 * pumping frames through FramePump, so the scene and its animations advance before tests assert.
 * Lookup helpers read row texts from adapters, letting tests name apps, groups and menu rows by
 * label instead of position.
 */
package com.motorola.blur.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.motorola.blur.home.HomeApplication;
import com.motorola.blur.home.R;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.FramePump;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.widget3d.AdapterView3D;
import com.motorola.widget3d.SceneManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app tray as its host does: a few launcher apps are installed in the package manager,
 * AppsActivity is built through the manifest's HomeApplication with the intent the home screen's
 * all-apps slot sends, the display's part is played through FramePump, and frames run until the
 * tray has bound the apps. Then it acts as the user: touches, clicks, dialog choices.
 */
class AppsRig {
    /** Package, label, and whether the app is a system app. */
    static final String[][] APPS = {
        { "com.example.zebra", "Zebra", "" },
        { "com.android.camera", "Camera", "system" },
        { "com.example.mail", "Mail", "" },
        { "com.android.calculator2", "Calculator", "system" },
        { "com.example.maps", "Maps", "" },
    };

    /**
     * Kept so tests can deliver new intents to the running activity.
     */
    final ActivityController<AppsActivity> controller;
    final AppsActivity activity;
    /**
     * The render target every frame is pumped into, read from the scene manager after setup.
     */
    final ActivityRenderTarget target;
    final AppsView view;
    /**
     * The 3D grid of the current group, whose count and items shown() reads.
     */
    final AdapterView3D grid;

    AppsRig() {
        for (String[] app : APPS) {
            // The third column is empty for user apps, so any non-empty value marks a system app.
            // Each app's activity class is its package plus .Main, the component the launch tests
            // expect.
            installApp(app[0], app[0] + ".Main", app[1], app[2].length() > 0, launcherFilter());
        }
        // The home screen's all-apps slot: its intent, and the launch mode it sets.
        Intent intent = new Intent(AppsView.ACTION_APPS)
                .putExtra(AppsView.EXTRA_RESTORE_GROUP, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The launch mode is set through a static call before every build, so a mode changed by an
        // earlier test does not carry over.
        AppsViewLaunchMode.setLaunchMode(AppsViewLaunchMode.LAUNCH_MAINKEY, null);
        // setup() runs the activity's create, start and resume steps with the intent above.
        controller = Robolectric.buildActivity(AppsActivity.class, intent).setup();
        activity = controller.get();
        target = SceneManager.getInstance().getRenderTarget();
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // FramePump renders at the display's pixel size.
        FramePump.start(target, dm.widthPixels, dm.heightPixels);
        // Frames are pumped one at a time until the tray's view exists and its app list is filled,
        // because the apps are bound after setup returns.
        FramePump.until(() -> activity.mAppsView != null && !activity.mAppsView.mAppInfoList.isEmpty(),
                () -> frames(1));
        view = activity.mAppsView;
        grid = (AdapterView3D) view.findViewById(R.id.apps_main_grid);
        // Thirty more frames let the grid place its items, so tests see a settled layout.
        frames(30);
    }

    /**
     * MAIN plus LAUNCHER is what makes an installed activity appear in the tray; share targets get
     * a SEND filter instead and stay out of the grid.
     */
    static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /**
     * Installs a package with one exported activity into Robolectric's package manager. The label
     * is set as a non-localized label on both the application and the activity, and the system
     * flag decides what the app menu offers.
     */
    static void installApp(String pkg, String cls, String label, boolean system,
            IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        // The checked exception from adding the filter becomes a test failure.
        try {
            pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The runtime application is cast to HomeApplication, the class the rig builds the tray
     * through.
     */
    static HomeApplication app() {
        return (HomeApplication) RuntimeEnvironment.getApplication();
    }

    void frames(int n) {
        FramePump.frames(target, n);
    }

    /** A finger on the centre of the grid item at position, held for holdMs, then lifted. */
    void touchItem(int position, long holdMs) {
        // Projects the item node's local origin through the scene camera into window pixels, and
        // asserts that the projection succeeded.
        QuadShape shape = (QuadShape) grid.getItemNode(position);
        Vector3f pixel = new Vector3f();
        assertTrue(shape.project(SceneManager.getInstance().getCamera(), new Vector3f(0, 0, 0),
                pixel));
        // A finger on the screen puts the window in touch mode, as the window manager does.
        activity.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        // Down and up share the same down time, as in one real gesture.
        long down = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down,
                MotionEvent.ACTION_DOWN, pixel.getX(), pixel.getY(), 0));
        // For a hold, the clock is advanced and the main looper idled, so delayed long-press
        // callbacks run before the finger lifts. A hold of 0 gives a plain tap.
        if (holdMs > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(holdMs));
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, pixel.getX(), pixel.getY(), 0));
        // One frame lets the scene react to the touch.
        frames(1);
    }

    void tap(String title) {
        // The grid position is the title's index in shown(), which follows the grid's own order.
        touchItem(shown().indexOf(title), 0);
    }

    /** Long-presses the app, which opens the app menu. */
    void press(String title) {
        // A 1000 ms hold is what the tests use as a long press.
        touchItem(shown().indexOf(title), 1000);
    }

    void click(int id) {
        view.findViewById(id).performClick();
        // Twenty frames after each click let panels and animations settle.
        frames(20);
    }

    /** Opens the group picker and picks the group, then waits for the light to fade back in. */
    void pickGroup(String name) {
        // The picker is opened only when hidden, so a picker that is already open is left as it
        // is.
        if (view.mPicker == AppsView.PICKER_HIDDEN) {
            click(R.id.apps_normal_group);
        }
        GridView picker = (GridView) view.findViewById(R.id.apps_picker_grid);
        int position = indexOf(picker.getAdapter(), name);
        // The adapter's own row view is built and passed with the position and id, as a real tap
        // would supply them.
        picker.performItemClick(picker.getAdapter().getView(position, null, picker), position,
                picker.getItemIdAtPosition(position));
        // Eighty frames cover the fade after a group is picked.
        frames(80);
    }

    /** Opens the picker, starts a new group, names it and saves it. */
    void createGroup(String name) {
        click(R.id.apps_normal_group);
        click(R.id.apps_picker_add_group);
        type(name);
        click(R.id.apps_edit_save);
    }

    /**
     * Sets the edit panel's name field directly, without key events.
     */
    void type(String text) {
        ((EditText) view.findViewById(R.id.apps_edit_group)).setText(text);
    }

    static AlertDialog dialog() {
        // Robolectric keeps the latest AlertDialog shown, so each call sees the newest dialog,
        // which is not necessarily one still open.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the row of the dialog's list that shows text. */
    void choose(String text) {
        AlertDialog dialog = dialog();
        // The row is found by its text, clicked through the dialog's list, and five frames then
        // let the tray act on it.
        shadowOf(dialog).clickOnItem(indexOf(dialog.getListView().getAdapter(), text));
        frames(5);
    }

    /** The texts of the rows of a list adapter. */
    static List<String> rows(Adapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter and must be a TextView, or the cast
            // fails.
            rows.add(((TextView) adapter.getView(i, null, null)).getText().toString());
        }
        return rows;
    }

    static int indexOf(Adapter adapter, String text) {
        // An absent text fails here with the available rows listed, so callers never go on with
        // -1.
        int index = rows(adapter).indexOf(text);
        assertTrue(text + " not in " + rows(adapter), index >= 0);
        return index;
    }

    /** The title of the group the tray shows. */
    String groupTitle() {
        // The title is the text of the group button, the same view whose long click opens the edit
        // panel.
        return ((TextView) view.findViewById(R.id.apps_normal_group)).getText().toString();
    }

    /** The titles of the apps in the grid, in its order. */
    List<String> shown() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Grid items are the home package's ApplicationInfo type, not the platform class
            // imported above, and their title is a CharSequence.
            titles.add(((com.motorola.blur.home.ApplicationInfo) grid.getItemAtPosition(i)).title
                    .toString());
        }
        return titles;
    }
}
