/*
 * Exercises everything that adds to or rearranges panel 2 of the home screen. This covers the Add
 * dialog and its disabled state, long presses on vacant cells, the shortcut, application, widget
 * and live-folder pickers, the trash, the resize frame, and user folders. Items arrive either
 * through the UI or written straight to the database with store. Each test then waits with
 * home.until for the item to appear and the workspace to unlock before acting on it. Picker
 * results go back through home.result as the host would receive them, and stored rows are read
 * through Favorites to confirm what was persisted.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.motorola.blur.apps.AppsActivity;
import com.motorola.blur.home.AppWidgetResizeManager.ResizeLayoutInfo;
import com.motorola.blur.home.provider.LauncherSettings.Favorites;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Adding to the home screen from the start (HomeRig), as the user does it: the menu's Add, its
 * dialog, the pickers' results as the host delivers them; then folders and live folders.
 * The seeded default panel 2 holds Apps, Settings and Camera in cells (0,0), (1,0) and (2,0).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAddTest {
    private HomeRig home;

    @After
    public void tearDown() {
        if (home != null) {
            home.close();
        }
    }

    private void store(ItemInfo item, long container, int cellX, int cellY) {
        // Always stores on screen 2. container is -100 for the desktop, or a folder's id for an
        // entry inside that folder.
        WorkspaceModel.addItemToDatabase(home.activity, item, container, 2, cellX, cellY, true);
    }

    private static ShortcutInfo shortcut(String title, Intent intent) {
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = 1;
        info.title = title;
        info.intent = intent;
        return info;
    }

    @Test
    public void addOffersTheDesktopsEntriesAndIsDisabledWithNoVacantCell() {
        home = new HomeRig();
        // menu reports whether Add was offered. It is true here and false once no cell on the
        // panel is vacant.
        assertTrue(home.menu(HomeRig.MENU_ADD));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        final ListAdapter entries = dialog.getListView().getAdapter();
        final StringBuilder offered = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) {
            offered.append(((AddAdapter.ListItem) entries.getItem(i)).text).append(';');
        }
        assertEquals("Widgets;Shortcuts;New folder;Wallpapers;", offered.toString());
        dialog.cancel();
        home.frames(5);

        // Fills cells 3 to 15 of the 4x4 grid: cell % 4 is x and cell / 4 is y, so cell 7 goes to
        // (3,1) and 15 to (3,3). Together with the seeded cells 0 to 2, all 16 are taken.
        for (int cell = 3; cell < 16; cell++) {
            store(shortcut("Filler " + cell, new Intent("fill")), -100L, cell % 4, cell / 4);
        }
        // Waits for the last filler and an unlocked workspace, so Add is judged on the full panel.
        home.until(() -> home.item(2, "Filler 15") != null && !home.activity.isWorkspaceLocked());
        assertFalse(home.menu(HomeRig.MENU_ADD));
    }

    @Test
    public void aLongPressOnEachVacantCellAsDrawnOpensAddForThatCell() {
        home = new HomeRig();
        final float[] apps = home.pixelOf(home.item(2, "Apps"));
        for (int cell = 3; cell < 16; cell++) {
            // Offset from cell (0,0) to the target cell, added to the pixel of Apps, which sits in
            // (0,0).
            final float[] by = home.cells(0, 0, cell % 4, cell / 4);
            final float[] at = { apps[0] + by[0], apps[1] + by[1] };
            home.down(at);
            home.hold(1000);
            home.lift(at);
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("cell " + cell, dialog.isShowing());
            final WorkspacePanelView.CellInfo target = home.activity.mAddItemCellInfo;
            // The pressed cell is recovered as y*4+x, the inverse of how cell was split.
            assertEquals("cell " + cell, cell, target.cellY * 4 + target.cellX);
            dialog.cancel();
            // Frames after cancelling let the dialog close before the next press.
            home.frames(10);
        }
    }

    @Test
    public void aPickedShortcutOrApplicationIsStoredAndShownInAVacantCell() {
        home = new HomeRig();
        // Entry 1 is Shortcuts, and its intent wraps the create-shortcut action in EXTRA_INTENT.
        final Intent pick = home.add(1);
        assertEquals(Intent.ACTION_CREATE_SHORTCUT,
                ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        final Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName("com.example.news", "com.example.news.Shortcut");
        // Returning a creator component makes the host start that activity. Its own result then
        // supplies the shortcut.
        home.result(pick, creator);
        assertEquals(creator.getComponent(),
                shadowOf(home.activity).getNextStartedActivity().getComponent());
        final Uri news = Uri.parse("http://news.example.com");
        home.result(creator, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, news))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "News"));
        home.until(() -> home.item(2, "News") != null);
        assertEquals(news, ((ShortcutInfo) home.item(2, "News").getTag()).intent.getData());
        final long[] row = home.row("News");
        // Throughout this file a row reads as container, screen, cellX, cellY.
        assertEquals(-100, row[0]);
        assertEquals(2, row[1]);
        // The seeded cells are (0,0) to (2,0), so any vacant cell has y > 0 or x == 3.
        assertTrue("not a seeded cell", row[3] > 0 || row[2] == 3);

        // The picker's "Applications" entry opens the application picker.
        home.result(home.add(1), new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Applications"));
        final Intent pickApp = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pickApp.getAction());
        final ComponentName apps = new ComponentName(home.activity, AppsActivity.class);
        home.result(pickApp, new Intent(Intent.ACTION_MAIN).setComponent(apps));
        home.until(() -> home.item(2, "Home") != null);
        assertEquals(apps, ((ShortcutInfo) home.item(2, "Home").getTag()).intent.getComponent());
        final long[] app = home.row("Home");
        assertEquals(-100, app[0]);
        // The second item takes a different vacant cell from the first.
        assertFalse(app[2] == row[2] && app[3] == row[3]);
    }

    private static AppWidgetProviderInfo provider(String name, String configure) {
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // Package "com.example." plus name, class ".W", and label name, so the picker lists it by
        // that text.
        info.provider = new ComponentName("com.example." + name, "com.example." + name + ".W");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = info.provider.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = name;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = info.provider.getPackageName();
        info.minWidth = 1;
        info.minHeight = 1;
        // Only a non-null configure gives the provider a configure component, which the host must
        // start before placing.
        if (configure != null) {
            info.configure = new ComponentName(info.provider.getPackageName(), configure);
        }
        AppWidgetManager widgets = AppWidgetManager.getInstance(
                RuntimeEnvironment.getApplication());
        shadowOf(widgets).addInstalledProvider(info);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        return info;
    }

    /** The widget's view on panel 2, or null. */
    private HomeAppWidgetHostView widget(int appWidgetId) {
        // Panel 2 is the workspace's child 2. Only its 2D children that are widget host views are
        // compared by id.
        final WorkspacePanelView panel = (WorkspacePanelView) home.workspace.getChildAt(2);
        for (int i = 0; i < panel.getChildCount(); i++) {
            final View child = panel.get2dChildAt(i);
            if (child instanceof HomeAppWidgetHostView
                    && ((HomeAppWidgetInfo) child.getTag()).appWidgetId == appWidgetId) {
                return (HomeAppWidgetHostView) child;
            }
        }
        return null;
    }

    /** The columns of the widget's stored row, or null. */
    private long[] widgetRow(int appWidgetId, String... columns) {
        final Cursor c = home.activity.getContentResolver().query(Favorites.CONTENT_URI,
                columns, "appWidgetId=?", new String[] { String.valueOf(appWidgetId) }, null);
        try {
            // No row gives null, which the tests use to assert that nothing is stored.
            if (!c.moveToFirst()) {
                return null;
            }
            final long[] values = new long[columns.length];
            for (int i = 0; i < values.length; i++) {
                // Every column is read as a long. The default columns hold integer values.
                values[i] = c.getLong(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    private long[] widgetRow(int appWidgetId) {
        // The default columns give {itemType, container, screen}, the form compared with {4, -100,
        // 2} below.
        return widgetRow(appWidgetId, "itemType", "container", "screen");
    }

    /** A widget of the provider, bound to the id, stored in cell (1,1) of panel 2 and shown. */
    private HomeAppWidgetHostView stored(int appWidgetId, AppWidgetProviderInfo provider) {
        // The id is bound in the widget manager before the row is stored, so a provider is already
        // known for it when the host shows the row.
        shadowOf(AppWidgetManager.getInstance(home.activity)).bindAppWidgetId(appWidgetId,
                provider.provider);
        store(new HomeAppWidgetInfo(appWidgetId, null), -100L, 1, 1);
        home.until(() -> widget(appWidgetId) != null && !home.activity.isWorkspaceLocked());
        // Extra frames before the widget's pixel is read by the caller.
        home.frames(30);
        return widget(appWidgetId);
    }

    @Test
    public void thePickedWidgetIsBoundConfiguredWhenItAsksStoredAndShown() {
        final AppWidgetProviderInfo clock = provider("Clock", null);
        final AppWidgetProviderInfo weather = provider("Weather", "com.example.Weather.Setup");
        home = new HomeRig();
        final HomeAppWidgetHost host = home.activity.getAppWidgetHost();

        // Fixes the next id the host allocates, so the checks can name it.
        shadowOf(host).setAppWidgetIdToAllocate(7);
        final Intent pick = home.add(0);
        assertEquals(AppWidgetPickActivity.class.getName(), pick.getComponent().getClassName());
        AppWidgetPickActivity picker = Robolectric.buildActivity(AppWidgetPickActivity.class, pick)
                .setup().get();
        // Both installed providers are listed by their labels.
        assertEquals("Clock", picker.getListAdapter().getItem(0).toString());
        assertEquals("Weather", picker.getListAdapter().getItem(1).toString());
        shadowOf(picker.getListView()).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        final AppWidgetManager widgets = AppWidgetManager.getInstance(home.activity);
        // Clicking in the picker already binds id 7 to Clock, before the host sees the result.
        assertEquals(clock.provider, widgets.getAppWidgetInfo(7).provider);
        home.result(pick, shadowOf(picker).getResultIntent());
        home.until(() -> widget(7) != null);
        assertArrayEquals(new long[] { 4, -100, 2 }, widgetRow(7));
        // The host keeps the same view object for the id as the one placed on the panel.
        assertSame(widget(7), host.mWidgets.get(7));

        // A provider that names a configure activity is placed once that activity is done.
        shadowOf(host).setAppWidgetIdToAllocate(8);
        final Intent pickAgain = home.add(0);
        picker = Robolectric.buildActivity(AppWidgetPickActivity.class, pickAgain).setup().get();
        shadowOf(picker.getListView()).performItemClick(1);
        home.result(pickAgain, shadowOf(picker).getResultIntent());
        // Weather names a configure activity, so the host starts it with id 8 instead of placing
        // the widget.
        final Intent configure = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(weather.configure, configure.getComponent());
        assertEquals(8, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // No row exists while configuration is pending.
        assertNull(widgetRow(8));
        home.result(configure, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        home.until(() -> widget(8) != null);
        assertArrayEquals(new long[] { 4, -100, 2 }, widgetRow(8));
    }

    @Test
    public void aWidgetDroppedOnTheTrashLosesItsRowAndItsId() {
        final AppWidgetProviderInfo clock = provider("Clock", null);
        home = new HomeRig();
        final float[] from = home.pixelOf(stored(5, clock));
        assertNotNull(home.activity.getAppWidgetHost().mWidgets.get(5));

        // The trash takes a drop once it is reached from over the panel: a steady drag upwards.
        home.down(from);
        home.hold(1000);
        home.frames(30);
        home.slide(from, new float[] { from[0], 2 }, 50);
        home.until(() -> widget(5) == null);
        // Both the row and the host's entry for id 5 are gone after the drop.
        assertNull(widgetRow(5));
        assertNull(home.activity.getAppWidgetHost().mWidgets.get(5));
    }

    @Test
    public void aMovedWidgetOffersItsResizeFrameAndTheNewSpanIsStored() {
        final AppWidgetProviderInfo clock = provider("Clock", null);
        // The resize layouts come from the provider's metadata in the attributes of the device's
        // blur.res package, which this machine lacks: they stand here as the device reads them.
        final HashMap<ComponentName, ArrayList<ResizeLayoutInfo>> layouts =
                new HashMap<ComponentName, ArrayList<ResizeLayoutInfo>>();
        layouts.put(clock.provider, new ArrayList<ResizeLayoutInfo>(
                List.of(new ResizeLayoutInfo(1, 1, 4, 4, 0))));
        // Replaces the static layout maps for this test. The layouts are reset to null in finally
        // so later tests read them afresh.
        ReflectionHelpers.setStaticField(AppWidgetResizeManager.class, "sWidgetLayouts", layouts);
        ReflectionHelpers.setStaticField(AppWidgetResizeManager.class, "sWidgetDescriptions",
                new HashMap<ComponentName, Integer>());
        try {
            home = new HomeRig();
            final float[] at = home.pixelOf(stored(5, clock));
            // Offset from cell (1,1) to (1,2), one row down, which matches cellX 1 and cellY 2 in
            // the final row.
            final float[] by = home.cells(1, 1, 1, 2);
            home.drag(at, new float[] { at[0] + by[0], at[1] + by[1] });

            // The frame stays up a while after the drop: its bottom right handle is dragged on.
            final float[] handle = home.pixelOf((Shape3D) HomeRig.named(
                    home.activity.mDragController.getDragNode(), "ResizeHandleBR"));
            // One cell right and one down from the handle, growing the 1x1 widget to 2x2.
            final float[] cell = home.cells(1, 2, 2, 3);
            home.down(handle);
            home.slide(handle, new float[] { handle[0] + cell[0], handle[1] + cell[1] }, 10);
            home.frames(60);
            // Expected cellX 1, cellY 2, spanX 2, spanY 2.
            assertArrayEquals(new long[] { 1, 2, 2, 2 },
                    widgetRow(5, "cellX", "cellY", "spanX", "spanY"));
        } finally {
            ReflectionHelpers.setStaticField(AppWidgetResizeManager.class, "sWidgetLayouts", null);
        }
    }

    /** Opens the folder of the icon titled title on panel 2. */
    private Folder open(String title) {
        // getOpenFolder is null if the tap did not open a folder.
        home.tap(home.pixelOf(home.item(2, title)));
        home.frames(30);
        return home.workspace.getOpenFolder();
    }

    @Test
    public void aNewFolderTakesADroppedItemAndLaunchesItWhenOpened() {
        home = new HomeRig();
        // A long press on the vacant cell (1,1) offers the same dialog for that cell.
        final float[] settings = home.pixelOf(home.item(2, "Settings"));
        // Settings sits at (1,0). The offset one row down reaches (1,1), which is vacant in the
        // seeded panel.
        final float[] down = home.cells(1, 0, 1, 1);
        final float[] vacant = { settings[0] + down[0], settings[1] + down[1] };
        home.down(vacant);
        home.hold(1000);
        home.touch(MotionEvent.ACTION_UP, vacant);
        // Item 2 is New folder, in the dialog order asserted in the first test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        home.frames(5);
        final Intent pick = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(LiveFolders.ACTION_CREATE_LIVE_FOLDER,
                ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A result named "New folder" yields a user folder titled "Folder" in the cell that was
        // long-pressed.
        home.result(pick, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "New folder"));
        home.until(() -> home.item(2, "Folder") != null && !home.activity.isWorkspaceLocked());
        home.frames(30);
        final View icon = home.item(2, "Folder");
        assertTrue(icon instanceof FolderIcon);
        // Stored on the desktop, panel 2, in cell (1,1), the pressed cell.
        assertArrayEquals(new long[] { -100, 2, 1, 1 }, home.row("Folder"));

        home.drag(settings, home.pixelOf(icon));
        // Dropping on the icon makes the folder's id the container of Settings and removes
        // Settings from the panel.
        assertEquals(((ItemInfo) home.item(2, "Folder").getTag()).id, home.row("Settings")[0]);
        assertNull(home.item(2, "Settings"));

        final Folder open = open("Folder");
        assertTrue(open instanceof UserFolder);
        final View entry = open.mContent.getChildAt(0);
        assertEquals("Settings", ((TextView) entry).getText().toString());
        // pixelIn maps a view inside the open folder to a screen pixel.
        home.tap(home.pixelIn(open, entry));
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                shadowOf(home.activity).getNextStartedActivity().getComponent());
    }

    /**
     * The host's managed dialogs as Android keeps them: a dialog is created (its content
     * installed) before onPrepareDialog, which Robolectric's own showDialog skips.
     */
    @Implements(Activity.class)
    public static class HostDialogs extends ShadowActivity {
        /**
         * The real activity behind this shadow. Calls through managed() reach its own code.
         */
        @RealObject
        private Activity mActivity;

        @ForType(Activity.class)
        interface Managed {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        private Managed managed() {
            return Reflector.reflector(Managed.class, mActivity);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            // The one-argument form forwards with null args, taking the same real path as the
            // two-argument form.
            managed().showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return managed().showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            managed().dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            managed().removeDialog(id);
        }
    }

    /** Taps the open folder's title, types name in the rename dialog and confirms it. */
    private void rename(String folder, String name) {
        final Folder open = open(folder);
        // The folder's title view is tapped to open the rename dialog.
        home.tap(home.pixelIn(open, open.findViewById(R.id.folder_title)));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.folder_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home.frames(30);
    }

    @Test
    @Config(shadows = HostDialogs.class)
    public void renamingAFolderStoresItsTitleAndAnEmptyNameKeepsIt() {
        // Runs with HostDialogs, so the rename dialog's content exists by the time it is prepared
        // and its name field can be found.
        home = new HomeRig();
        final UserFolderInfo games = new UserFolderInfo();
        games.title = "Games";
        store(games, -100L, 1, 1);
        home.until(() -> home.item(2, "Games") != null && !home.activity.isWorkspaceLocked());
        home.frames(30);

        rename("Games", "Arcade");
        home.until(() -> home.item(2, "Arcade") != null && !home.activity.isWorkspaceLocked());
        assertEquals("Arcade", ((TextView) home.item(2, "Arcade")).getText().toString());
        assertNotNull(home.row("Arcade"));
        assertNull(home.row("Games"));

        // An empty name changes nothing: the shown title and the stored row stay "Arcade".
        rename("Arcade", "");
        home.frames(30);
        assertNotNull(home.item(2, "Arcade"));
        assertNotNull(home.row("Arcade"));
    }

    @Test
    public void aFolderEntryMovesToTheHomeScreenOrLeavesTheFolder() {
        home = new HomeRig();
        final UserFolderInfo games = new UserFolderInfo();
        games.title = "Games";
        store(games, -100L, 1, 1);
        final Intent chess = new Intent(Intent.ACTION_VIEW, Uri.parse("chess://board"));
        // games must be stored first, because store assigns games.id, which is the container for
        // its entries.
        store(shortcut("Chess", chess), games.id, 0, 0);
        store(shortcut("Go", new Intent(Intent.ACTION_VIEW, Uri.parse("go://board"))), games.id,
                0, 0);
        home.until(() -> home.item(2, "Games") != null && !home.activity.isWorkspaceLocked());
        home.frames(30);

        final Folder open = open("Games");
        longPressEntry(open, "Go");
        // Item 1 removes the entry. Its row is deleted, and the folder's contents and view drop to
        // one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        home.frames(30);
        assertNull(home.row("Go"));
        assertEquals(1, ((UserFolderInfo) home.item(2, "Games").getTag()).contents.size());
        assertEquals(1, open.mContent.getChildCount());

        longPressEntry(open, "Chess");
        // Item 0 moves Chess to the home screen. The folder closes, and the move goes through an
        // install broadcast whose receiver starts a service.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        home.frames(30);
        assertNull(home.workspace.getOpenFolder());
        // The install broadcast's receiver asks for its service, which the host starts.
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!WorkspaceIntents.ACTION_INSTALL_SHORTCUT.equals(service.getAction()));
        Robolectric.buildService(WorkspaceIntents.Service.class, service).create()
                .startCommand(0, 1);
        // Done once Chess is stored in container -100.
        home.until(() -> home.row("Chess") != null && home.row("Chess")[0] == -100);
    }

    private void longPressEntry(Folder open, String title) {
        View entry = null;
        for (int i = 0; i < open.mContent.getChildCount(); i++) {
            final View child = open.mContent.getChildAt(i);
            if (title.equals(((TextView) child).getText().toString())) {
                entry = child;
            }
        }
        home.down(home.pixelIn(open, entry));
        // the list first marks the entry pressed, then waits for the long press
        home.hold(500);
        home.hold(1000);
    }

    /** A live folder's provider: its rows name an entry and the intent that opens it. */
    public static class Bookmarks extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Every query returns the same single row, with the intent as a URI string, whatever
            // the uri, projection or selection.
            final MatrixCursor rows = new MatrixCursor(new String[] { "_id", "name", "intent" });
            rows.addRow(new Object[] { 1, "News", new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://news.example.com")).toUri(0) });
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void anAddedLiveFolderOpensOnItsProvidersRowsAndARowLaunches() {
        // Registered under its authority before the rig starts, so the live folder's content URI
        // resolves to it.
        Robolectric.setupContentProvider(Bookmarks.class, "com.example.bookmarks");
        home = new HomeRig();
        // Entry 2 leads to the live-folder picker. The creator component returned below makes the
        // host start that activity.
        final Intent pick = home.add(2);
        final Intent creator = new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)
                .setClassName("com.example.bookmarks", "com.example.bookmarks.Folder");
        home.result(pick, creator);
        assertEquals(creator.getComponent(),
                shadowOf(home.activity).getNextStartedActivity().getComponent());
        // The data URI points at the Bookmarks provider, and the name becomes the icon's title.
        home.result(creator, new Intent()
                .setData(Uri.parse("content://com.example.bookmarks/live"))
                .putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, "Bookmarks"));

        final View icon = home.item(2, "Bookmarks");
        assertTrue(icon instanceof LiveFolderIcon);
        assertEquals(-100, home.row("Bookmarks")[0]);
        final Folder open = open("Bookmarks");
        assertTrue(open instanceof LiveFolder);
        final View entry = open.mContent.getChildAt(0);
        assertEquals("News", ((TextView) entry).getText().toString());
        // Tapping the row launches the intent parsed from its intent column.
        home.tap(home.pixelIn(open, entry));
        assertEquals(Uri.parse("http://news.example.com"),
                shadowOf(home.activity).getNextStartedActivity().getData());
    }
}
