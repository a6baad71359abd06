/*
 * Tests the 2D contacts widget's favourites config from end to end. setUp installs the contacts
 * provider through ContactsRig and clears ContactUtils' lookup cache, so no test sees another
 * test's lookups. The host here does not run the service starts the code asks for, so runServices
 * delivers each recorded start to one FavoritesConfigService, built on first use, and drains
 * between starts. config() reads the ContactOrder table back as lookup:order strings. The activity
 * tests wait with ContactsRig.until for rows loaded off the main thread.
 */
package com.motorola.blur.home.widgets.contacts.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.motorola.blur.home.ContactsHeroDatabase;
import com.motorola.blur.home.R;
import com.motorola.blur.home.widgets.contacts.ContactsHeroWidgetProvider;
import com.motorola.blur.home.widgets.contacts.ContactsRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites config of the 2D contacts widget: its provider, the service that keeps it in
 * step with the starred contacts, the widget's views, and the screens that edit it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesConfigTest {
    private Application app;
    private ContentResolver cr;
    /**
     * Null until the first recorded start; kept so later starts reach the same service instance.
     */
    private ServiceController<FavoritesConfigService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = ContactsRig.install();
        ContactUtils.LookupCache.clear();
    }

    /**
     * Writes one config row straight to the provider, without going through the service.
     */
    private void order(String lookup, int order) {
        ContentValues v = new ContentValues();
        v.put("lookup", lookup);
        v.put("displayorder", order);
        cr.insert(FavoritesConfig.ContactOrder.CONTENT_URI, v);
    }

    /** Delivers the service starts the code asked for, as the host does, and waits for them. */
    private void runServices() {
        // Draining first lets queued work ask for its service starts before the loop reads them.
        ContactsRig.drain();
        Intent i;
        // Loops until no start is left, including starts asked for while an earlier one was
        // handled.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(FavoritesConfigService.class, i).create();
            }
            // Each delivery carries its own recorded intent, with no flags and start id 1.
            service.withIntent(i).startCommand(0, 1);
            ContactsRig.drain();
        }
    }

    /** The config rows as "lookup:order", in display order. */
    private List<String> config() {
        List<String> rows = new ArrayList<String>();
        // PROJECTION puts the lookup in column 1 and the display order in column 2; rows come back
        // sorted by display order.
        Cursor c = cr.query(FavoritesConfig.ContactOrder.CONTENT_URI,
                FavoritesConfig.ContactOrder.PROJECTION, null, null, "displayorder ASC");
        while (c.moveToNext()) {
            rows.add(c.getString(1) + ":" + c.getInt(2));
        }
        c.close();
        return rows;
    }

    @Test
    public void widgetShowsTheStarredContactsInConfigOrder() {
        // Ann is starred with 5 contacts, Bob starred with 9, and Cid is not starred, so only Bob
        // and Ann become favourites, Bob first.
        long ann = ContactsRig.add("Ann", true, 5);
        long bob = ContactsRig.add("Bob", true, 9);
        ContactsRig.add("Cid", false, 20);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(ContactsHeroWidgetProvider.class, R.layout.home_widget_contacts_0);
        // runServices delivers whatever service starts creating the widget asked for, then the
        // config and the widget view are checked.
        runServices();

        // New favourites are added most contacted first.
        assertEquals("[lk-Bob:1, lk-Ann:2]", config().toString());
        View widget = shadowOf(awm).getViewFor(id);
        assertEquals("Bob", ((TextView) widget.findViewById(R.id.contacts_widget_label1)).getText().toString());
        assertEquals("Ann", ((TextView) widget.findViewById(R.id.contacts_widget_label2)).getText().toString());
        // Two favourites fill slots 1 and 2, so slot 3 shows its plus view.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.contacts_widget_plus3).getVisibility());

        // Unstarring reaches the service through its observer; the widget follows.
        ContactsRig.star(ann, false);
        // The change passes through Throttle, so the clock is moved a full TIMEOUT_MS and services
        // are run, twice over, before checking.
        for (int i = 0; i < 2; i++) {
            ContactsRig.advance(Throttle.TIMEOUT_MS);
            runServices();
        }
        assertEquals("[lk-Bob:1]", config().toString());
        widget = shadowOf(awm).getViewFor(id);
        // With Ann gone, Bob keeps order 1 and the plus view moves to slot 2.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.contacts_widget_plus2).getVisibility());

        // With no favourite left the widget shows its empty layout.
        ContactsRig.star(bob, false);
        for (int i = 0; i < 2; i++) {
            ContactsRig.advance(Throttle.TIMEOUT_MS);
            runServices();
        }
        assertEquals("[]", config().toString());
        // The empty layout is recognised by its emptyview0 view being present.
        assertNotNull(shadowOf(awm).getViewFor(id).findViewById(R.id.contacts_widget_emptyview0));
    }

    @Test
    public void providerServesContactOrderRowsAndItems() {
        // Exercises the provider directly, through the directory URI and the item URI that insert
        // returns.
        Uri dir = FavoritesConfig.ContactOrder.CONTENT_URI;
        ContentValues v = new ContentValues();
        v.put("lookup", "lk-Ann");
        v.put("displayorder", 3);
        Uri item = cr.insert(dir, v);
        v.put("lookup", "lk-Bob");
        v.put("displayorder", 1);
        cr.insert(dir, v);
        // Rows come back by display order rather than insertion order: Bob (1) before Ann (3).
        assertEquals("[lk-Bob:1, lk-Ann:3]", config().toString());
        assertEquals("vnd.android.cursor.item/vnd.motorola.favoritesconfig-contactorder", cr.getType(item));

        v.clear();
        v.put("displayorder", 0);
        // An update through the item URI changes only that row and reports 1; the lookup stays
        // lk-Ann.
        assertEquals(1, cr.update(item, v, null, null));
        Cursor c = cr.query(item, FavoritesConfig.ContactOrder.PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("lk-Ann", c.getString(1));
        c.close();
        assertEquals(1, cr.delete(item, null, null));
        assertEquals("[lk-Bob:1]", config().toString());
        // Insert is accepted only on the directory URI; an item URI must throw
        // IllegalArgumentException.
        try {
            cr.insert(item, v);
            fail("an item URI takes no insert");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The names the list shows, top down. */
    private static String names(ListView list, int nameId) {
        StringBuilder b = new StringBuilder();
        // Reads only the children currently laid out, so the result covers the visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(nameId)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    private static int photoColor(View row) {
        // Reads pixel (0,0) of the row's picture; addPhoto colours every pixel, so this identifies
        // the photo.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.contact_picture)).getDrawable())
                .getBitmap().getPixel(0, 0);
    }

    @Test
    public void editorStarsTheContactsTheUserTicksAndSearches() {
        // Ann is unstarred with a red photo, Bob is starred and Abe is unstarred; the list shows
        // all three by name, Abe first.
        long ann = ContactsRig.add("Ann", false, 0);
        long bob = ContactsRig.add("Bob", true, 0);
        ContactsRig.add("Abe", false, 0);
        ContactsRig.addPhoto(ann, Color.RED);
        FavoritesEditorActivity editor = Robolectric.buildActivity(FavoritesEditorActivity.class,
                FavoritesEditorActivity.getLaunchIntent(app, 7)).setup().get();
        final ListView list = (ListView) editor.findViewById(android.R.id.list);
        // Rows load off the main thread, so the test waits through ContactsRig.until.
        ContactsRig.until("list", () -> list.getChildCount() == 3);
        assertEquals("Abe Ann Bob", names(list, R.id.display_name));
        // Ann's photo arrives from the photo loader's thread; the others keep the default.
        ContactsRig.until("photo", () -> photoColor(list.getChildAt(1)) == Color.RED);
        assertNotEquals(Color.RED, photoColor(list.getChildAt(0)));

        // Clicking Ann's and Bob's rows flips each star: Ann must become starred and Bob
        // unstarred.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        ContactsRig.until("stars written", () -> ContactsRig.isStarred(ann) && !ContactsRig.isStarred(bob));

        // onSearchRequested must return true; the query then goes into the SearchView held by the
        // options menu's search item.
        assertTrue(editor.onSearchRequested());
        SearchView search = (SearchView) shadowOf(editor).getOptionsMenu().findItem(R.id.search_menu).getActionView();
        search.setQuery("an", false);
        // The query "an" must leave a single row, Ann.
        ContactsRig.until("filtered", () -> list.getChildCount() == 1);
        assertEquals("Ann", names(list, R.id.display_name));

        // Done must finish the editor.
        editor.findViewById(R.id.done_button).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editorWithoutWidgetIdCloses() {
        assertTrue(Robolectric.buildActivity(FavoritesEditorActivity.class).setup().get().isFinishing());
    }

    @Test
    public void gridShowsTheConfigInOrderAndOpensContactsAndSettings() {
        long ann = ContactsRig.add("Ann", true, 0);
        ContactsRig.add("Bob", true, 0);
        // The order rows put Bob at 1 and Ann at 2, the reverse of insertion order, so the grid
        // has to follow the config.
        order("lk-Bob", 1);
        order("lk-Ann", 2);
        FavoritesGridActivity grid = Robolectric.buildActivity(FavoritesGridActivity.class,
                new Intent(app, FavoritesGridActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
                .setup().get();
        final GridView cells = (GridView) grid.findViewById(R.id.fav_grid);
        // The wait needs Ann's name bound in cell 1, not just the cell present, so a cell that is
        // not yet filled doesn't pass.
        ContactsRig.until("names", () -> cells.getChildCount() > 2
                && "Ann".equals(((TextView) cells.getChildAt(1).findViewById(R.id.favorites_item_name)).getText().toString()));
        assertEquals("Bob", ((TextView) cells.getChildAt(0).findViewById(R.id.favorites_item_name)).getText().toString());

        // Clicking cell 1 must start QuickContact with Ann's lookup URI, built from her id and
        // lk-Ann.
        cells.performItemClick(cells.getChildAt(1), 1, 0);
        Intent quick = shadowOf(grid).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(ann, "lk-Ann"), quick.getData());

        // The gear must open FavoritesConfigActivity.
        grid.findViewById(R.id.fav_grid_gear).performClick();
        assertEquals(FavoritesConfigActivity.class.getName(),
                shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configListReordersByDragAndStoresTheOrder() {
        for (String name : new String[] { "Ann", "Bob", "Cid" }) {
            ContactsRig.add(name, true, 0);
            // config().size() + 1 gives Ann order 1, Bob 2 and Cid 3 as each is added in turn.
            order("lk-" + name, config().size() + 1);
        }
        ActivityController<FavoritesConfigActivity> screen = Robolectric.buildActivity(FavoritesConfigActivity.class).setup();
        final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        ContactsRig.until("names", () -> list.getChildCount() == 3 && names(list, R.id.fav_row_text).equals("Ann Bob Cid"));

        View from = list.getChildAt(0);
        View to = list.getChildAt(2);
        // Every touch goes to the horizontal middle of the rows, 5 px below the top of the target
        // row.
        float x = from.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from.getTop() + 5, 0));
        // Holding for the long-press timeout plus 50 ms of looper time starts the drag before the
        // move arrives.
        ContactsRig.advance(ViewConfiguration.getLongPressTimeout() + 50);
        // Moves Ann's row onto the last row and releases there; the list must then read Bob Cid
        // Ann.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, to.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, to.getTop() + 5, 0));
        ContactsRig.drain();
        assertEquals("Bob Cid Ann", names(list, R.id.fav_row_text));

        // The stored order is checked only after pause and stop, and it comes back renumbered from
        // 0, where the seeded rows started at 1.
        screen.pause().stop();
        ContactsRig.drain();
        assertEquals("[lk-Bob:0, lk-Cid:1, lk-Ann:2]", config().toString());
    }

    @Test
    public void bothContactOrderDatabasesOpenSideBySide() {
        // The 2D config (version 2) and the 3D widget (version 1) each keep their own file.
        assertEquals(2, new FavoritesConfigProvider.FavoritesConfigDatabase(app).getWritableDatabase().getVersion());
        assertEquals(1, new ContactsHeroDatabase(app).getWritableDatabase().getVersion());
        // A fresh helper for the readable open must still report version 2 after the other
        // database was opened.
        assertEquals(2, new FavoritesConfigProvider.FavoritesConfigDatabase(app).getReadableDatabase().getVersion());
    }
}
