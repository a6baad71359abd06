/*
 * Covers the tray's work outside groups, each test on a fresh AppsRig: launching and usage
 * counting, the sort orders, and the long-press app menu with its share chooser. It also covers
 * the Recent group, the market and task-manager buttons, type-to-search, the launch-mode reset and
 * the group picker activity. Outcomes are read from what the shadow application recorded, from the
 * usage table in the tray's database, and from the grid. Some tests install extra packages or
 * recent tasks before building the rig, because the tray reads them when it starts.
 */
package com.motorola.blur.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;
import com.motorola.blur.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The tray's jobs besides its groups: launch, sort, app menu, buttons, search. */
@RunWith(RobolectricTestRunner.class)
public class AppsTrayTest {
    /**
     * Shadow of the application, which records activities started and broadcasts sent.
     */
    private static ShadowApplication host() {
        return shadowOf(AppsRig.app());
    }

    /**
     * Reads the usage count straight from the database file, read only; a component with no row
     * counts as 0. Keys are package/class strings.
     */
    private static int usage(String component) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppsRig.app().getDatabasePath(AppsModel.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count FROM usage WHERE component=?",
                new String[] { component });
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        db.close();
        return count;
    }

    @Test
    public void listsTheLauncherAppsAndATapLaunchesOneAndCountsIt() {
        AppsRig tray = new AppsRig();
        assertEquals("All apps", tray.groupTitle());
        assertEquals(Arrays.asList("Calculator", "Camera", "Mail", "Maps", "Zebra"), tray.shown());
        // All five apps fit on screen, so each has a placed child in the grid.
        assertEquals(5, tray.grid.getChildCount());

        // A tap starts the app's activity and adds one to its usage row, while an untapped app has
        // no row and counts 0.
        tray.tap("Mail");
        Intent started = host().getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"),
                started.getComponent());
        assertEquals(1, usage("com.example.mail/com.example.mail.Main"));
        assertEquals(0, usage("com.example.maps/com.example.maps.Main"));
    }

    @Test
    public void sortDialogOrdersTheGroupByNameUseAndRecency() {
        AppsRig tray = new AppsRig();
        // Zebra gets two launches and Maps one, with Maps last, so most used and recently used
        // give different orders.
        tray.tap("Zebra");
        tray.tap("Zebra");
        tray.tap("Maps");

        // 100 is the Sort item's id in the options menu, and Name, row 0, is checked when the
        // dialog opens.
        shadowOf(tray.activity).clickMenuItem(100); // the Sort item
        assertEquals(0, AppsRig.dialog().getListView().getCheckedItemPosition()); // Name
        tray.choose("Most used");
        // Most used puts Zebra (2) before Maps (1), then the unused apps in name order.
        assertEquals(Arrays.asList("Zebra", "Maps", "Calculator", "Camera", "Mail"), tray.shown());

        shadowOf(tray.activity).clickMenuItem(100);
        tray.choose("Recently used");
        // Recently used puts the last launched app, Maps, first.
        assertEquals(Arrays.asList("Maps", "Zebra", "Calculator", "Camera", "Mail"), tray.shown());

        shadowOf(tray.activity).clickMenuItem(100);
        tray.choose("Name");
        assertEquals(Arrays.asList("Calculator", "Camera", "Mail", "Maps", "Zebra"), tray.shown());
        // The chosen sort is stored on All apps, index 0, and read back here by a new model.
        assertEquals(AppsModel.SORT_NAME,
                new AppsModel(AppsRig.app()).getGroups().get(0).getSort());
    }

    @Test
    public void appMenuAddsToHomeAndUninstalls() {
        AppsRig tray = new AppsRig();
        tray.press("Mail");
        assertEquals(Arrays.asList("Add to Home", "Share", "Add to group", "Uninstall"),
                AppsRig.rows(AppsRig.dialog().getListView().getAdapter()));
        tray.choose("Add to Home");
        // The newest broadcast is the last one recorded.
        Intent install = host().getBroadcastIntents().get(host().getBroadcastIntents().size() - 1);
        // The install broadcast carries the app's label, a shortcut intent to its component, and
        // itemType 0.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Mail", install.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.mail", shortcut.getComponent().getPackageName());
        assertEquals(0, install.getIntExtra("itemType", -1));

        tray.press("Mail");
        tray.choose("Uninstall");
        // Uninstall starts the platform delete activity with a package URI for the app.
        Intent uninstall = host().getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.mail"), uninstall.getData());
    }

    @Test
    public void systemAppsCanBeNeitherSharedNorUninstalled() {
        AppsRig tray = new AppsRig();
        // Camera is flagged system in AppsRig.APPS, so Share and Uninstall are left out.
        tray.press("Camera");
        assertEquals(Arrays.asList("Add to Home", "Add to group"),
                AppsRig.rows(AppsRig.dialog().getListView().getAdapter()));
    }

    @Test
    public void shareListsTheSendTargetsAndSendsTheShareText() {
        // Share targets are activities taking plain-text SEND, and they are installed before the
        // rig so the tray sees them.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        AppsRig.installApp("com.example.notes", "com.example.notes.Send", "Notes", false, send);
        AppsRig.installApp("com.example.twitter", "com.example.twitter.Post", "Tweeter", false,
                send);
        // Bluetooth is flagged system and does not appear among the share targets below.
        AppsRig.installApp("com.android.bluetooth", "com.android.bluetooth.Send", "Bluetooth",
                true, send);
        AppsRig tray = new AppsRig();

        tray.press("Mail");
        tray.choose("Share");
        assertEquals(Arrays.asList("Notes", "Tweeter"),
                AppsRig.rows(AppsRig.dialog().getListView().getAdapter()));
        // Choosing a target starts SEND aimed at that package, with a subject and body built from
        // the app's label and package name.
        tray.choose("Notes");
        Intent sent = host().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.notes", sent.getPackage());
        assertEquals("Check out Mail", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm using Mail.Get it here: com.example.mail",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Short-message apps get one text, subject first, and no subject extra.
        tray.press("Mail");
        tray.choose("Share");
        tray.choose("Tweeter");
        sent = host().getNextStartedActivity();
        assertNull(sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Check out Mail. Get it here: com.example.mail",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recentGroupListsTheRecentTasksAndRelaunchesThem() {
        // One recent task, for Maps, is set on the shadow activity manager before the tray starts.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName("com.example.maps", "com.example.maps.Main"));
        ActivityManager am = (ActivityManager) AppsRig.app().getSystemService(
                Context.ACTIVITY_SERVICE);
        shadowOf(am).setRecentTasks(Collections.singletonList(task));
        AppsRig tray = new AppsRig();

        tray.pickGroup("Recent");
        assertEquals("Recent", tray.groupTitle());
        assertEquals(Arrays.asList("Maps"), tray.shown());
        // The options menu is built and prepared by hand so the Sort item, id 100, can be checked
        // while Recent is shown.
        Menu menu = new MenuBuilder(tray.activity);
        tray.activity.onCreateOptionsMenu(menu);
        tray.activity.onPrepareOptionsMenu(menu);
        assertFalse("the task list keeps its order", menu.findItem(100).isEnabled());

        tray.tap("Maps");
        Intent started = host().getNextStartedActivity();
        assertEquals("com.example.maps", started.getComponent().getPackageName());
        // A relaunch from Recent carries the launched-from-history flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
    }

    @Test
    public void marketAndTaskManagerButtonsStartTheirApps() {
        AppsRig tray = new AppsRig();
        // With no store installed, the market button starts the fixed store component asserted
        // below.
        tray.click(R.id.apps_normal_market);
        assertEquals(new ComponentName("com.moto.mobile.appstore",
                "com.moto.mobile.appstore.activity.MainActivity"),
                host().getNextStartedActivity().getComponent());
        tray.click(R.id.apps_normal_taskmanager);
        assertEquals(new ComponentName("com.motorola.PerformanceManager",
                "com.motorola.PerformanceManager.PMAdvancedViewTab"),
                host().getNextStartedActivity().getComponent());
    }

    @Test
    public void marketButtonOpensTheInstalledStore() {
        // With the platform store installed as a launcher app, the market button starts it
        // instead.
        AppsRig.installApp("com.android.vending", "com.android.vending.AssetBrowserActivity",
                "Store", true, AppsRig.launcherFilter());
        AppsRig tray = new AppsRig();
        tray.click(R.id.apps_normal_market);
        assertEquals(new ComponentName("com.android.vending",
                "com.android.vending.AssetBrowserActivity"),
                host().getNextStartedActivity().getComponent());
    }

    @Test
    public void typingStartsTheSearchWithTheTypedText() {
        AppsRig tray = new AppsRig();
        // Down and up events for M and then A reach the activity as if typed.
        for (int key : new int[] { KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_A }) {
            tray.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            tray.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        tray.frames(1);
        // The first search started takes the keys typed so far.
        Intent search = null;
        // The queue is drained and the last started activity kept; if none started, search stays
        // null.
        for (Intent i; (i = host().getNextStartedActivity()) != null;) {
            search = i;
        }
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, search.getAction());
        // The query carries both letters in the order typed.
        assertEquals("ma", search.getStringExtra(SearchManager.QUERY));
        assertEquals(Uri.parse("qsb.corpus://apps"), search.getData());
    }

    @Test
    public void recentAppsKeyResetsTheLaunchModeToRecent() {
        AppsRig tray = new AppsRig();
        // This broadcast, with reason recentapps, is the one the platform sends for the
        // recent-apps key, and the tray answers by switching the launch mode to recent.
        tray.activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                .putExtra("reason", "recentapps"));
        tray.frames(1);
        assertEquals(AppsViewLaunchMode.LAUNCH_RECENT, AppsViewLaunchMode.getLaunchMode());
    }

    @Test
    public void groupPickerReturnsThePickedGroupsShortcut() {
        // The picker activity shows its dialog on setup, listing only the stored groups.
        GroupPickerActivity picker =
                Robolectric.buildActivity(GroupPickerActivity.class).setup().get();
        List<String> rows = AppsRig.rows(AppsRig.dialog().getListView().getAdapter());
        assertEquals(Arrays.asList("All apps", "Recent", "Downloaded"), rows);
        // Row 2, Downloaded, returns a view shortcut with group id 3 and the group's name, and the
        // activity finishes.
        shadowOf(AppsRig.dialog()).clickOnItem(2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Intent view = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("groups://com.motorola.blur.apps/3"), view.getData());
        assertEquals("Downloaded", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(picker.isFinishing());
    }
}
