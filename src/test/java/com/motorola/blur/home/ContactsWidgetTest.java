/*
 * Drives the contacts widget from adding it to editing it. The widget's provider is registered
 * with the widget manager, and the widget is added through the options menu, the Add dialog and
 * the widget picker. What the 3D scene shows is read by walking its shapes and projecting each one
 * to a pixel. Each test seeds contacts in ContactsRig before the home screen is built, and the
 * ContactProvider singleton is destroyed first so nothing loaded by an earlier test is reused.
 * Frames are pumped in step with ContactsRig.advance, and results of started activities are handed
 * back with receiveResult, in the order a user's session would produce them.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.blur.home.widgets.contacts.ContactsHeroFavoritesDisplaySettingsActivity;
import com.motorola.blur.home.widgets.contacts.ContactsHeroSettingsActivity;
import com.motorola.blur.home.widgets.contacts.ContactsHeroWidgetProvider;
import com.motorola.blur.home.widgets.contacts.ContactsRig;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * The 3D contacts widget on the home screen, added as the user adds it, with the contacts
 * provider stand-in in place of the system's.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsWidgetTest {
    private Application app;
    private HomeRig home;

    @Before
    public void setUp() throws Exception {
        // Must run before the widget exists, or the widget could pick up contacts and loading
        // state cached by a previous test.
        ContactProvider.destroyInstance();
        app = RuntimeEnvironment.getApplication();
        ContactsRig.install();
        // The host's widget service lists the provider the manifest declares.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, ContactsHeroWidgetProvider.class);
        // Uses the receiver info the package manager holds, including its metadata, so the picker
        // and host see the provider as the manifest declares it.
        info.providerInfo = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        float density = app.getResources().getDisplayMetrics().density;
        // The minimum size is given in dp and scaled by density. At density 1.0 it is 288 by 72
        // pixels; at 1.5 it is 432 by 108.
        info.minWidth = (int) (288 * density);
        info.minHeight = (int) (72 * density);
        info.initialLayout = R.layout.home_widget_contacts_0;
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).addInstalledProvider(info);
        // Lets the host bind the picked widget id directly, without a bind-permission step.
        shadowOf(awm).setAllowedToBindAppWidgets(true);
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.close();
        }
    }

    /** Menu, Add, the widget picker, the contacts widget: as the user adds it. */
    private static void addWidget(HomeRig home) {
        HomeActivity a = home.activity;
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // Create and prepare run first so the menu holds its items in their current state before
        // one is selected.
        a.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = add.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The entry is chosen by its actionTag, not its position. The loop does not stop, so
            // every entry with that tag is clicked.
            if (((AddAdapter.ListItem) items.getItem(i)).actionTag == 1) {
                shadowOf(add).clickOnItem(i);
            }
        }
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Built from the exact intent the home activity started, so the picker sees the extras the
        // host put there.
        ActivityController<AppWidgetPickActivity> picking = Robolectric.buildActivity(AppWidgetPickActivity.class, pick.intent).setup();
        AppWidgetPickActivity picker = picking.get();
        // Position 0 is expected to be the provider installed in setUp.
        shadowOf(picker.getListView()).performItemClick(0);
        picking.pause().stop().destroy();
        // Returns the picker's result code and intent to the home activity as the answer to its
        // original request.
        shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Gives the home screen frames to place the new widget before the tests look for its
        // shapes.
        home.frames(10);
    }

    /** Shapes in the scene whose name starts with prefix, top-down. */
    private static void find(Node node, String prefix, List<Shape3D> out) {
        // Walks depth-first. Groups are only descended into and never matched, so only Shape3D
        // leaves whose name starts with the prefix are collected.
        if (node instanceof Group) {
            for (int i = 0; i < ((Group) node).getNumChildren(); i++) {
                find(((Group) node).getChild(i), prefix, out);
            }
        } else if (node instanceof Shape3D && node.getName() != null && node.getName().startsWith(prefix)) {
            out.add((Shape3D) node);
        }
    }

    private static Shape3D shape(HomeRig home, String name) {
        List<Shape3D> found = new ArrayList<Shape3D>();
        for (Node g : home.activity.getWorld().getGraphs()) {
            find(g, name, found);
        }
        // Throws when nothing matches. Because matching is by prefix, "contact id=1" also matches
        // "contact id=12", and the first found in tree order is returned.
        return found.get(0);
    }

    /** The contacts the tiles show, in reading order on the screen. */
    private static String tiles(HomeRig home) {
        List<Shape3D> found = new ArrayList<Shape3D>();
        for (Node g : home.activity.getWorld().getGraphs()) {
            find(g, "contact id=", found);
        }
        TreeMap<Float, String> shown = new TreeMap<Float, String>();
        for (Shape3D s : found) {
            float[] at = home.pixelOf(s);
            // The key sorts by row, then by column. y is rounded to 20-pixel bands and weighted by
            // 10000, then x is added. A tile at (150, 401) gets 20*10000+150 = 200150 and one at
            // (30, 419) gets 21*10000+30 = 210030, so the first reads earlier despite its larger
            // x. Tiles landing on the same key overwrite each other.
            shown.put(Math.round(at[1] / 20) * 10000f + at[0],
                    ((ContactProvider.ContactInfo) s.getUserProperty("contactshero-info")).mDisplayName);
        }
        // TreeMap yields values in ascending key order, which is reading order, joined with single
        // spaces.
        return String.join(" ", shown.values());
    }

    /** The saved display order of the widget, as "lookup:order" rows. */
    private static String savedOrder() {
        Cursor c = new ContactsHeroDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT lookup, displayorder FROM contactorder ORDER BY displayorder", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
        }
        c.close();
        // trim drops the space after the last row. With no rows the result is an empty string.
        return b.toString().trim();
    }

    private static void pump(HomeRig home, int n) {
        for (int i = 0; i < n; i++) {
            // Each frame is paired with a ContactsRig.advance(20), so rendering and the rig step
            // together.
            home.frames(1);
            ContactsRig.advance(20);
        }
    }

    /** As a user would, waits until the widget's provider is no longer updating. */
    private static void settle(HomeRig home) {
        // A fixed run of frames first, then polling one frame at a time until the provider stops
        // updating, then 20 more frames so the result reaches the scene.
        pump(home, 60);
        ContactsRig.until("the provider done updating", () -> {
            pump(home, 1);
            return !ContactProvider.getInstance().isUpdating();
        });
        pump(home, 20);
    }

    /** A vertical swipe of dy pixels from "from", in ten moves. */
    private static void swipe(HomeRig home, float[] from, float dy) {
        home.down(from);
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps: with dy = 200 the moves land at +20, +40 and so on up to +200, and
            // the up event is at the final point.
            home.touch(MotionEvent.ACTION_MOVE, new float[] { from[0], from[1] + dy * i / 10 });
        }
        home.touch(MotionEvent.ACTION_UP, new float[] { from[0], from[1] + dy });
    }

    /** The home screen with the contacts widget added and its contacts loaded. */
    private HomeRig homeWithWidget() {
        // Assigned to the field so tearDown closes it even when an assertion fails later.
        home = new HomeRig();
        addWidget(home);
        // Favourites load asynchronously, so frames are pumped until the provider reports them
        // loaded.
        ContactsRig.until("favourites loaded", () -> {
            home.frames(1);
            return ContactProvider.getInstance().favoritesLoaded();
        });
        // Extra frames after loading let the tiles reach their final positions before pixels are
        // read.
        pump(home, 20);
        return home;
    }

    @Test
    public void widgetShowsStarredContactsInSavedOrderAndTapOpensTheContact() {
        // Dee is not starred and is expected to appear in no tile.
        ContactsRig.add("Ann", true, 0);
        long bob = ContactsRig.add("Bob", true, 0);
        ContactsRig.add("Cid", true, 0);
        ContactsRig.add("Dee", false, 0);
        // The saved order is written straight into the widget's table before the home screen
        // starts. displayorder runs 0, 1, 2 for Cid, Ann, Bob, so the tiles must follow it rather
        // than the insertion order. Lookup keys use the "lk-" plus name form that the asserts
        // below rely on.
        SQLiteDatabase db = new ContactsHeroDatabase(app).getWritableDatabase();
        String[] saved = { "lk-Cid", "lk-Ann", "lk-Bob" };
        for (int i = 0; i < saved.length; i++) {
            ContentValues v = new ContentValues();
            v.put("lookup", saved[i]);
            v.put("displayorder", i);
            db.insert("contactorder", null, v);
        }
        db.close();
        homeWithWidget();
        assertEquals("Cid Ann Bob", tiles(home));

        // Taps the projected centre of Bob's shape, found by its contact id.
        home.tap(home.pixelOf(shape(home, "contact id=" + bob)));
        Intent quick = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        // The quick-contact data is the lookup URI built from Bob's id and his lookup key.
        assertEquals(ContactsContract.Contacts.getLookupUri(bob, "lk-Bob"), quick.getData());
    }

    @Test
    public void swipeExpandsAndCollapsesAndDraggingReordersAndStores() {
        long ann = ContactsRig.add("Ann", true, 0);
        ContactsRig.add("Bob", true, 0);
        long cid = ContactsRig.add("Cid", true, 0);
        homeWithWidget();
        // Kept to check the expanded state after each swipe.
        ContactsHero3DInstances widget = home.activity.getContactHeroInstances();
        float[] annAt = home.pixelOf(shape(home, "contact id=" + ann));
        // A 200-pixel downward swipe starting on a tile expands the widget.
        swipe(home, annAt, 200);
        pump(home, 60);
        assertTrue(widget.isActive());

        float[] from = home.pixelOf(shape(home, "contact id=" + ann));
        float[] to = home.pixelOf(shape(home, "contact id=" + cid));
        assertEquals("Ann Bob Cid", tiles(home));
        home.down(from);
        // The hold makes a long press, so the moves that follow drag the tile instead of swiping.
        home.hold(1000);
        pump(home, 10);
        for (int i = 1; i <= 10; i++) {
            // Ten linear steps from Ann's tile to Cid's, both measured before the press.
            home.touch(MotionEvent.ACTION_MOVE, new float[] { from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10 });
        }
        home.touch(MotionEvent.ACTION_UP, to);
        pump(home, 60);
        assertEquals("Bob Cid Ann", tiles(home));
        // After the drag, the order is written back with displayorder renumbered from 0.
        assertEquals("lk-Bob:0 lk-Cid:1 lk-Ann:2", savedOrder());

        // An upward swipe collapses the widget, and the reordered tiles stay as they were.
        swipe(home, home.pixelOf(shape(home, "contact id=" + ann)), -200);
        pump(home, 60);
        assertFalse(widget.isActive());
        assertEquals("Bob Cid Ann", tiles(home));
    }

    @Test
    public void settingsFavouritesAndAddFlowsUpdateTheTiles() {
        long ann = ContactsRig.add("Ann", true, 0);
        long bob = ContactsRig.add("Bob", true, 0);
        long cid = ContactsRig.add("Cid", true, 0);
        long dee = ContactsRig.add("Dee", false, 0);
        homeWithWidget();
        // The widget is expanded and settled before its icons are tapped.
        swipe(home, home.pixelOf(shape(home, "contact id=" + ann)), 200);
        settle(home);

        // 13: the settings icon opens the display choice; Ann is no longer shown.
        home.tap(home.pixelOf(shape(home, "ContactsHero3D.mSettingsIconShape")));
        ShadowActivity.IntentForResult request = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_CONTACTSHERO_SETTINGS, request.requestCode);
        ActivityController<ContactsHeroFavoritesDisplaySettingsActivity> choice = Robolectric.buildActivity(
                ContactsHeroFavoritesDisplaySettingsActivity.class, request.intent).setup();
        ListView rows = choice.get().getListView();
        // Starts at 1, so child 0 is never treated as a contact row. Ann's row is clicked to
        // change its shown state.
        for (int i = 1; i < rows.getChildCount(); i++) {
            if ("Ann".equals(((CheckedTextView) rows.getChildAt(i)).getText().toString())) {
                shadowOf(rows).performItemClick(i);
            }
        }
        // Back finishes the choice screen with its result, which is then delivered to the home
        // activity for the settings request.
        choice.get().onBackPressed();
        choice.pause().stop().destroy();
        shadowOf(home.activity).receiveResult(request.intent, shadowOf(choice.get()).getResultCode(),
                shadowOf(choice.get()).getResultIntent());
        settle(home);
        assertEquals("Bob Cid", tiles(home));

        // 14: the favourites icon opens the phone's favourites, where Dee is starred.
        home.tap(home.pixelOf(shape(home, "ContactsHero3D.mFavoritesIconShape")));
        request = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_CONTACTSHERO_FAVORITES, request.requestCode);
        // Dee is starred while the favourites screen is notionally open, so the widget only picks
        // her up once the result comes back.
        ContactsRig.star(dee, true);
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle(home);
        assertEquals("Bob Cid Dee", tiles(home));

        // 12: the add tile opens the contact picker; Bob and Dee are chosen.
        home.tap(home.pixelOf(shape(home, "ContactsHero3D.add")));
        request = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_CONTACTSHERO_PICK_MULTIPLE_CONTACTS, request.requestCode);
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES", new long[] { bob, dee }));
        settle(home);
        assertEquals("Bob Dee", tiles(home));
        assertFalse(ContactsRig.isStarred(cid));
    }

    @Test
    public void secondWidgetIsRefusedWithTheToast() {
        homeWithWidget();
        // A second add on a home screen that already holds the widget.
        addWidget(home);
        assertEquals(app.getString(R.string.contactshero_only_one), ShadowToast.getTextOfLatestToast());
        // The refusal leaves exactly one widget instance.
        assertEquals(1, home.activity.getContactHeroInstances().size());
    }

    @Test
    public void settingsScreensKeepTheChoicesAndReportThem() {
        ContactsRig.add("Bob", true, 0);
        ContactsRig.add("Ann", true, 0);
        homeWithWidget();
        ActivityController<ContactsHeroSettingsActivity> settings =
                Robolectric.buildActivity(ContactsHeroSettingsActivity.class).setup();
        ListView items = settings.get().getListView();
        // Item 0 toggles the most-likely preference. The stored value is checked, then a freshly
        // built settings screen is checked to show it as ticked.
        shadowOf(items).performItemClick(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(ContactsHeroSettingsActivity.PREFERENCE_MOSTLIKELY, false));
        assertTrue(((CheckBoxPreference) Robolectric.buildActivity(ContactsHeroSettingsActivity.class).setup().get()
                .findPreference("contactshero_settings_mostlikely")).isChecked());

        // "Select" lists every favourite by name with its shown state.
        shadowOf(items).performItemClick(1);
        ShadowActivity.IntentForResult select = shadowOf(settings.get()).getNextStartedActivityForResult();
        // The lookup keys arrive in name order: Ann before Bob, although Bob was added first.
        assertEquals("[lk-Ann, lk-Bob]", Arrays.toString(select.intent.getStringArrayExtra(
                ContactsHeroFavoritesDisplaySettingsActivity.INTENTEXTRA_LOOKUP_KEYS)));
        ContactsHeroFavoritesDisplaySettingsActivity display = Robolectric.buildActivity(
                ContactsHeroFavoritesDisplaySettingsActivity.class, select.intent).setup().get();
        ListView rows = display.getListView();
        // Child 2 is Bob, because child 0 is not a contact row and child 1 is Ann.
        assertEquals("Bob", ((CheckedTextView) rows.getChildAt(2)).getText().toString());
        shadowOf(rows).performItemClick(2);
        display.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        // Clicking Bob's row unticks him, and Back reports his key as a favourite to remove.
        assertEquals("[lk-Bob]", Arrays.toString(shadowOf(display).getResultIntent().getStringArrayExtra(
                ContactsHeroFavoritesDisplaySettingsActivity.INTENTEXTRA_REMOVEFAVORITEKEYS)));

        // Delivers the display screen's result to settings before its Back, so settings finishes
        // with RESULT_OK.
        shadowOf(settings.get()).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(display).getResultIntent());
        settings.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
    }

    @Test
    public void displayChoiceRefusesMoreThanTwentyWithTheFullMessage() {
        // i runs from 10 to 30: 21 starred contacts, one more than twenty. Two-digit names keep
        // the name order the same as the numeric order.
        for (int i = 10; i < 31; i++) {
            ContactsRig.add("C" + i, true, 0);
        }
        homeWithWidget();
        ContactsHeroSettingsActivity settings = Robolectric.buildActivity(ContactsHeroSettingsActivity.class).setup().get();
        shadowOf(settings.getListView()).performItemClick(1);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        boolean[] shown = pick.getBooleanArrayExtra(ContactsHeroFavoritesDisplaySettingsActivity.INTENTEXTRA_DISPLAY_FAVORITE);
        ContactsHeroFavoritesDisplaySettingsActivity display = Robolectric.buildActivity(
                ContactsHeroFavoritesDisplaySettingsActivity.class, pick).setup().get();
        int hidden = 0;
        // Index of the first favourite that is not shown. With 21 favourites, at least one is
        // expected to be unticked.
        while (shown[hidden]) {
            hidden++;
        }
        ListView rows = display.getListView();
        // The +1 skips the list's first row, which is not a contact. Selecting and idling the
        // looper lays the row out so it can be reached as a child.
        rows.setSelection(hidden + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Child indexes count from the first visible position, not from the top of the list.
        View row = rows.getChildAt(hidden + 1 - rows.getFirstVisiblePosition());
        rows.performItemClick(row, hidden + 1, 0);
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.contactshero_widget_full), shadowOf(full).getTitle().toString());
        // The refused row stays unticked after the full dialog appears.
        assertFalse(((CheckedTextView) row).isChecked());
    }
}
