/*
 * Robolectric tests that drive the home screen through a HomeRig the way a user would: taps,
 * drags, long presses, keys, menu picks and new home intents. Each test then checks the views, the
 * static Hotseat3D.mItems list, the started intents and the stored rows. Each test builds its own
 * rig in the field home, and tearDown closes it. Two shadows count SearchManager searches and
 * StatusBarManager expansions in static fields, and CountedWrites counts provider inserts and
 * updates; the tests reset these counts after the rig is built, so that work done while the rig
 * starts is not counted.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.blur.apps.AppsActivity;
import com.motorola.blur.home.provider.LauncherSettings;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.utils.GraphUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The home screen's jobs, each from the start as the host gives it (HomeRig), acting as the user.
 * The seeded workspace holds Apps, Settings and Camera in cells (0,0), (1,0) and (2,0) of the
 * default panel 2, and Phone, Contacts and Messaging in hotseat slots 1 to 3.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The rig of the running test; it stays null until a test builds one, so tearDown only closes
     * a rig that exists.
     */
    private HomeRig home;

    @After
    public void tearDown() {
        if (home != null) {
            home.close();
        }
    }

    /**
     * True only when the item's 3D shape hangs directly under its panel's 3D cell layout, is
     * visible, and the item's tag puts it on the given screen; a view that is merely present in
     * the 2D tree is not enough.
     */
    private static boolean shown(View item, int screen) {
        final Node shape = WorkspacePanelView.get2dLayoutParams(item).shape;
        // Assumes the item's grandparent is a WorkspacePanelView; for any other item the cast
        // throws.
        final WorkspacePanelView panel = (WorkspacePanelView) item.getParent().getParent();
        return shape.getParent() == panel.getCellLayout3d() && shape.isVisible()
                && ((ItemInfo) item.getTag()).screen == screen;
    }

    @Test
    public void theSeededWorkspaceShowsOnItsPanelsHotseatAndFolders() {
        home = new HomeRig();
        for (String title : new String[] { "Apps", "Settings", "Camera" }) {
            assertTrue(title, shown(home.item(2, title), 2));
        }
        // Slots 1 to 3 hold the seeded shortcuts, while slot 0 is the all-apps slot tapped in the
        // next test.
        assertEquals("Phone", Hotseat3D.mItems.get(1).getShortcut().title.toString());
        assertEquals("Contacts", Hotseat3D.mItems.get(2).getShortcut().title.toString());
        assertEquals("Messaging", Hotseat3D.mItems.get(3).getShortcut().title.toString());
        // An identity check that the item is attached to the activity's hotseat view, not only
        // listed in mItems.
        assertTrue(Hotseat3D.mItems.get(3).getParent() == home.activity.mHotseat);

        // A folder stored later is bound by the reload that the change starts.
        final UserFolderInfo folder = new UserFolderInfo();
        folder.title = "Games";
        // Container -100 is the one that desktop rows carry as their first value; the folder goes
        // on screen 1, cell (3,3).
        WorkspaceModel.addItemToDatabase(home.activity, folder, -100L, 1, 3, 3, false);
        final ShortcutInfo chess = new ShortcutInfo();
        chess.itemType = 1;
        chess.title = "Chess";
        chess.intent = new Intent(Intent.ACTION_VIEW).setClassName("com.example", "Chess");
        // The shortcut's container is folder.id, which the folder's insert just set, so the folder
        // must be stored first.
        WorkspaceModel.addItemToDatabase(home.activity, chess, folder.id, 0, 0, 0, true);
        // Binding follows asynchronously from the database change, so the test waits for the icon
        // and for the workspace to unlock; the 30 frames let its 3D shape attach before shown is
        // checked.
        home.until(() -> home.item(1, "Games") != null && !home.activity.isWorkspaceLocked());
        home.frames(30);
        final View icon = home.item(1, "Games");
        assertTrue(icon instanceof FolderIcon);
        assertTrue(shown(icon, 1));
        assertEquals("Chess", ((UserFolderInfo) icon.getTag()).contents.get(0).title.toString());
    }

    @Test
    public void tappingAnItemLaunchesItsIntentAndTheAllAppsSlotOpensTheTray() {
        home = new HomeRig();
        final View settings = home.item(2, "Settings");
        home.tap(home.pixelOf(settings));
        final Intent launched = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(((ShortcutInfo) settings.getTag()).intent.getComponent(),
                launched.getComponent());

        // Slot 0 launches the apps tray action rather than a stored shortcut.
        home.tap(home.hotseatPixel(0));
        assertEquals("com.motorola.blur.apps.ACTION_APPS",
                shadowOf(home.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dragMovesAnItemBumpsTheOneInTheWayAndTheRowsFollow() {
        home = new HomeRig();
        drag("Camera", 2, 0, 2, 1);
        // A row reads container, screen, cellX, cellY, so Camera now sits on desktop panel 2 at
        // cell (2,1).
        assertArrayEquals(new long[] { -100, 2, 2, 1 }, home.row("Camera"));
        // up into the top row, which lies under the trash's drop zone
        drag("Camera", 2, 1, 3, 0);
        assertArrayEquals(new long[] { -100, 2, 3, 0 }, home.row("Camera"));

        // Cell (3,0) is taken by Camera, so Apps takes it and Camera is pushed to some other cell,
        // and Camera's stored row must follow that cell rather than keep (3,0).
        drag("Apps", 0, 0, 3, 0);
        assertArrayEquals(new long[] { -100, 2, 3, 0 }, home.row("Apps"));
        final ItemInfo camera = (ItemInfo) home.item(2, "Camera").getTag();
        assertFalse(camera.cellX == 3 && camera.cellY == 0);
        assertArrayEquals(new long[] { -100, 2, camera.cellX, camera.cellY },
                home.row("Camera"));
    }

    /**
     * Starts from the item's pixel and moves by the pixel offset that home.cells gives between the
     * two cells, so fromX and fromY must be the item's actual cell or the drop lands elsewhere.
     */
    private void drag(String title, int fromX, int fromY, int toX, int toY) {
        final float[] from = home.pixelOf(home.item(2, title));
        final float[] by = home.cells(fromX, fromY, toX, toY);
        home.drag(from, new float[] { from[0] + by[0], from[1] + by[1] });
    }

    @Test
    public void droppingAnItemOnTheTrashDeletesIt() {
        home = new HomeRig();
        final float[] from = home.pixelOf(home.item(2, "Camera"));
        // y = 2 is the top edge of the surface, where the trash's drop zone lies; x stays the
        // same.
        home.drag(from, new float[] { from[0], 2 });
        // The delete completes after the drop rather than at once, hence the wait.
        home.until(() -> home.item(2, "Camera") == null);
        assertNull(home.row("Camera"));
        // Only the dropped item's row goes; its neighbour's stays.
        assertNotNull(home.row("Settings"));
    }

    @Test
    public void homeLeftBetweenALongPressAndTheNextFramePutsTheItemBack() {
        home = new HomeRig();
        final float[] from = home.pixelOf(home.item(2, "Camera"));
        // A press with no release: advancing the clock 1000 ms and idling the main looper fires
        // the long press.
        home.down(from);
        // the long press starts the drag, and home leaves the foreground before a frame begins it
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();
        // Pause and resume run before any frame has begun the drag; the 90 frames that follow must
        // settle the item back to its start pixel, within 1 pixel.
        home.controller.pause();
        home.controller.resume();
        home.frames(90);
        assertArrayEquals(from, home.pixelOf(home.item(2, "Camera")), 1);
    }

    @Test
    public void theDragGridLaidOutAgainHoldsOneMarkerACorner() {
        home = new HomeRig();
        final DragGrid3D drag = home.activity.mDragGrid;
        final WorkspaceGrid3D grid = drag.mWorkspaceGrid;
        // The one-shot behaviour runs init inside the world's next frame, laying the grid out a
        // second time over the markers of the first.
        home.activity.mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition condition) {
                grid.init(home.activity.mWorld, drag.mPanelDimens, 0, 0);
            }
        });
        home.frames(1);
        // One marker per grid corner, for example 4 columns and 4 rows give 5 × 5 = 25; a second
        // layout that added to the first would double the count.
        assertEquals((grid.mCols + 1) * (grid.mRows + 1), grid.getNumChildren());
    }

    @Test
    public void droppingOnAHotseatSlotReplacesItAfterTheConfirmation() {
        home = new HomeRig();
        // Slot 2 holds Contacts, so the drop asks for confirmation first; accepting stores
        // Settings with container -200 and slot 2 and removes Contacts' row.
        home.drag(home.pixelOf(home.item(2, "Settings")), home.hotseatPixel(2));
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home.frames(30);
        assertEquals("Settings", Hotseat3D.mItems.get(2).getShortcut().title.toString());
        assertEquals(-200, home.row("Settings")[0]);
        assertEquals(2, home.row("Settings")[2]);
        assertNull(home.row("Contacts"));
    }

    @Test
    public void longPressOnAHotseatSlotPicksTheAppThatTakesIt() {
        home = new HomeRig();
        final float[] slot = home.hotseatPixel(1);
        // Press, hold 1000 ms, then release on slot 1 to open the activity picker.
        home.down(slot);
        home.hold(1000);
        home.touch(MotionEvent.ACTION_UP, slot);
        final Intent pick = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());

        final ComponentName apps = new ComponentName(home.activity, AppsActivity.class);
        // The picker's result names the apps activity, which replaces Phone in slot 1.
        shadowOf(home.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent(Intent.ACTION_MAIN).setComponent(apps));
        home.frames(30);
        assertEquals(apps, Hotseat3D.mItems.get(1).getShortcut().intent.getComponent());
        // The new shortcut's title comes from the picked activity, so its row is looked up through
        // the slot rather than by a literal.
        assertEquals(-200, home.row(Hotseat3D.mItems.get(1).getShortcut().title.toString())[0]);
        assertNull(home.row("Phone"));
    }

    @Test
    public void aFlingScrollsToTheNextPanelAndHomeGoesBackThenOpensTheSwitcher() {
        home = new HomeRig();
        // A 240-pixel leftward slide in 4 steps is a fling that moves from default panel 2 to
        // panel 3.
        home.down(new float[] { 280, 300 });
        home.slide(new float[] { 280, 300 }, new float[] { 40, 300 }, 4);
        home.frames(60);
        assertEquals(3, home.workspace.getCurrentScreen());

        // Away from the default panel, a home intent scrolls back to panel 2 without opening the
        // switcher; a second one on panel 2, after 100 ms, opens it.
        home.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        home.frames(60);
        assertEquals(2, home.workspace.getCurrentScreen());
        assertFalse(home.workspace.getPanelSwitcher().isActive());

        home.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        home.hold(100);
        home.frames(60);
        assertTrue(home.workspace.getPanelSwitcher().isActive());
        // Left moves the switcher's selection from panel 2 to panel 1, and centre chooses it.
        home.key(KeyEvent.KEYCODE_DPAD_LEFT);
        home.key(KeyEvent.KEYCODE_DPAD_CENTER);
        home.frames(60);
        assertEquals(1, home.workspace.getCurrentScreen());
        assertFalse(home.workspace.getPanelSwitcher().isActive());
    }

    @Test
    public void aTapOnAPanelsPictureInTheSwitcherMovesToThatPanel() {
        home = new HomeRig();
        home.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        home.hold(100);
        home.frames(60);
        assertTrue(home.workspace.getPanelSwitcher().isActive());
        // the pictures' groups hang beside the panels' cell groups, in panel order
        final Group panels = (Group) ((WorkspacePanelView) home.workspace.getChildAt(1))
                .getCellGroup().getParent();
        final List<Node> pictures = new ArrayList<Node>();
        for (int i = 0; i < panels.getNumChildren(); i++) {
            if ("panelswitcher-group".equals(panels.getChild(i).getName())) {
                pictures.add(HomeRig.named(panels.getChild(i), "panelswitcher-foreground"));
            }
        }
        // One picture per panel, so index 1 is panel 1.
        assertEquals(5, pictures.size());
        home.tap(home.pixelOf((Shape3D) pictures.get(1)));
        home.frames(60);
        assertEquals(1, home.workspace.getCurrentScreen());
        assertFalse(home.workspace.getPanelSwitcher().isActive());
    }

    /** Records the searches that the home screen starts. */
    @Implements(SearchManager.class)
    public static class Searches {
        /**
         * Static, so the test reads what the shadow instance recorded; tests clear it before use.
         */
        static final List<String> sQueries = new ArrayList<String>();

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery,
                ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
            // Only the initial query is kept; the other arguments are ignored.
            sQueries.add(initialQuery);
        }
    }

    /** Records that the notifications panel was expanded. */
    @Implements(StatusBarManager.class)
    public static class StatusBar {
        /**
         * Counts expansions; tests set it to 0 before checking.
         */
        static int sExpanded;

        @Implementation
        protected void expandNotificationsPanel() {
            sExpanded++;
        }
    }

    @Test
    @Config(shadows = Searches.class)
    public void typingOnTheHomeScreenStartsASearchWithTheTypedText() {
        home = new HomeRig();
        // Cleared after the rig starts, so only the typed keys' searches count; the first key
        // alone starts the search with "p".
        Searches.sQueries.clear();
        home.key(KeyEvent.KEYCODE_P);
        home.key(KeyEvent.KEYCODE_I);
        assertTrue(Searches.sQueries.contains("p"));
    }

    /**
     * Asserts the item was handled and returns the next started activity, which is null for items
     * that start none, as 4 and 5 do.
     */
    private Intent menu(int id) {
        assertTrue(home.menu(id));
        return shadowOf(home.activity).getNextStartedActivity();
    }

    @Test
    @Config(shadows = { Searches.class, StatusBar.class })
    public void eachOptionsMenuItemStartsWhatItsCodeStarts() {
        home = new HomeRig();
        // Item 3 wraps ACTION_SET_WALLPAPER in a chooser; 5 expands the notifications panel; 6
        // opens settings; 8 names the manage-applications component; 4 searches through
        // SearchManager.
        final Intent wallpaper = menu(3);
        assertEquals(Intent.ACTION_CHOOSER, wallpaper.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) wallpaper.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        StatusBar.sExpanded = 0;
        assertNull(menu(5));
        assertEquals(1, StatusBar.sExpanded);
        assertEquals(Settings.ACTION_SETTINGS, menu(6).getAction());
        assertEquals("com.android.settings/.ManageApplications",
                menu(8).getComponent().flattenToShortString());
        Searches.sQueries.clear();
        assertNull(menu(4));
        assertEquals(1, Searches.sQueries.size());
    }

    /** The home screen's own provider, counting the writes that reach it. */
    public static class CountedWrites extends WorkspaceProvider {
        /**
         * Shared by every instance of the provider; the test zeroes it after the rig has seeded
         * the workspace.
         */
        static int sWrites;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            sWrites++;
            return super.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            sWrites++;
            return super.update(uri, values, selection, args);
        }
    }

    @Test
    public void aDragThatEndsOnItsOwnCellIsRefusedAndRewritesNothing() {
        // Registered before the rig is built, so every write the home screen makes goes through
        // the counting subclass.
        Robolectric.setupContentProvider(CountedWrites.class, LauncherSettings.AUTHORITY);
        home = new HomeRig();
        final long[] before = home.row("Settings");
        CountedWrites.sWrites = 0;
        final float[] at = home.pixelOf(home.item(2, "Settings"));
        home.down(at);
        home.hold(1000);
        home.frames(30);
        final float[] away = { at[0] + 30, at[1] + 20 };
        // Out by (30, 20) pixels and back, so the drop ends on the item's own cell; neither the
        // row nor the write count may change.
        home.glide(at, away, 5);
        home.slide(away, at, 5);
        home.frames(60);
        assertArrayEquals(before, home.row("Settings"));
        assertEquals(0, CountedWrites.sWrites);
    }
}
