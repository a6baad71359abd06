/*
 * Exercises the workspace data layer through the real HomeApplication and its content provider,
 * without starting an activity. rows() turns each favorites row into one space-separated string,
 * so whole placements compare as text. Items are stored directly through storeShortcut, or arrive
 * by broadcast; some receivers only record a start of WorkspaceIntents.Service, which the test
 * then runs itself. Because some of that work finishes on other threads, waitFor idles the main
 * looper until the expected rows appear.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.motorola.blur.home.provider.LauncherSettings.Favorites;
import com.motorola.ui3dv2.android.FramePump;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's data through HomeApplication as the manifest starts it: first-run seeding,
 * shortcut install and uninstall broadcasts, package removal and the model's database helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceModelTest {
	private HomeApplication app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		// The cast holds because the manifest names HomeApplication as the application class.
		app = (HomeApplication) RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	/** The rows matching the selection, each as "title container screen cellX cellY spanX spanY". */
	private List<String> rows(String selection, String... args) {
		// The projection order fixes the string layout: a shortcut in container -100 on screen 2
		// at cell (1,0) with a 1x1 span reads "App -100 2 1 0 1 1".
		final List<String> rows = new ArrayList<String>();
		final Cursor c = cr.query(Favorites.CONTENT_URI, new String[] { "title", "container",
				"screen", "cellX", "cellY", "spanX", "spanY" }, selection, args, null);
		// A null selection returns every row; the cursor is closed after reading, so no call
		// leaves one open.
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2) + " " + c.getInt(3)
					+ " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getInt(6));
		}
		c.close();
		return rows;
	}

	/** Idles the main looper until the condition holds (real time: work runs on other threads). */
	private void waitFor(java.util.function.BooleanSupplier condition) {
		FramePump.until(condition, () -> shadowOf(Looper.getMainLooper()).idle());
	}

	private ShortcutInfo storeShortcut(String title, Intent intent, int screen, int x, int y) {
		final ShortcutInfo info = new ShortcutInfo();
		// itemType is set to 1 here, while the seeded rows carry 0.
		info.itemType = 1;
		info.title = title;
		info.intent = intent;
		// addItemToDatabase gives info its row id, which the _id lookups and folder moves below
		// depend on.
		WorkspaceModel.addItemToDatabase(app, info, -100L, screen, x, y, false);
		return info;
	}

	@Test
	public void firstRunSeedsFavoritesFromTheDefaultProfileOnce() throws Exception {
		// The expected seed comes from the app's own desktopItens string: the last profile with
		// isDefault 1 wins, so flags 0,1,1 pick index 2, and index 0 is used when none is marked.
		final JSONArray profiles = new JSONArray(app.getString(R.string.desktopItens));
		int current = 0;
		for (int i = 0; i < profiles.length(); i++) {
			current = profiles.getJSONObject(i).optInt("isDefault") == 1 ? i : current;
		}
		final JSONArray workspace = profiles.getJSONObject(current).getJSONArray("workspace");

		// Run twice, yet the row count must still equal the default workspace's length, so a
		// second call must add nothing.
		WorkspaceProvider.checkFavorites(app);
		WorkspaceProvider.checkFavorites(app);

		assertEquals(workspace.length(), rows(null).size());
		final org.json.JSONObject first = workspace.getJSONObject(0);
		final Cursor c = cr.query(Favorites.CONTENT_URI, new String[] { "intent", "itemType" },
				"title=?", new String[] { first.getString("title") }, null);
		assertTrue(c.moveToFirst());
		// The stored intent is a URI string; parsed back, its component must match the seed's
		// intent text, with action MAIN and itemType 0.
		final Intent intent = Intent.parseUri(c.getString(0), 0);
		assertEquals(first.getString("intent"), intent.getComponent().flattenToString());
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals(0, c.getInt(1));
		c.close();
		// Seeded rows sit in container -100 with a 1x1 span, at the seed's own screen and cell.
		assertEquals(first.getString("title") + " -100 " + first.getInt("screen") + " "
				+ first.getInt("cellX") + " " + first.getInt("cellY") + " 1 1",
				rows("title=?", first.getString("title")).get(0));
	}

	@Test
	public void installShortcutBroadcastStoresItInAFreeCellAndUninstallRemovesIt() {
		final int screen = HomeActivity.getScreen(app);
		// The occupant takes cell (0,0) on the current screen, so the installed shortcut must find
		// another cell on that same screen.
		storeShortcut("Occupant", new Intent("occupy"), screen, 0, 0);
		final Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));

		app.sendBroadcast(new Intent(WorkspaceIntents.ACTION_INSTALL_SHORTCUT)
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example"));
		// Idling delivers the broadcast; the receiver only records a service start, which
		// startRecordedService then runs.
		shadowOf(Looper.getMainLooper()).idle();
		startRecordedService();
		// The row is written off the main thread, so the test polls instead of asserting at once.
		waitFor(() -> rows("title=?", "Example").size() == 1);

		final String[] row = rows("title=?", "Example").get(0).split(" ");
		assertEquals("-100", row[1]);
		assertEquals(String.valueOf(screen), row[2]);
		// Only the cell pair is checked, so any free cell other than (0,0) passes.
		assertNotEquals("0 0", row[3] + " " + row[4]);

		app.sendBroadcast(new Intent(WorkspaceIntents.ACTION_UNINSTALL_SHORTCUT)
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target));
		shadowOf(Looper.getMainLooper()).idle();
		startRecordedService();
		waitFor(() -> rows("title=?", "Example").isEmpty());
		// Uninstall matches by the shortcut intent, so the occupant, which has a different intent,
		// stays.
		assertEquals(1, rows("title=?", "Occupant").size());
	}

	/** The receiver only asks for the service; here it is started as the system would. */
	private void startRecordedService() {
		// Takes the oldest recorded start, checks that it names WorkspaceIntents.Service, and then
		// runs it.
		final Intent service = shadowOf(app).getNextStartedService();
		assertEquals(WorkspaceIntents.Service.class.getName(),
				service.getComponent().getClassName());
		// startCommand(0, 1) delivers the recorded intent with no flags and start id 1, as a
		// single start from the system would.
		Robolectric.buildService(WorkspaceIntents.Service.class, service).create()
				.startCommand(0, 1);
	}

	@Test
	public void packageRemovedBroadcastDropsThatPackagesItems() {
		final Intent gone = new Intent(Intent.ACTION_MAIN)
				.setClassName("com.example.gone", "com.example.gone.Main");
		final Intent kept = new Intent(Intent.ACTION_MAIN)
				.setClassName("com.example.kept", "com.example.kept.Main");
		// Both go on screen 1 in different cells and differ only in their package.
		storeShortcut("Gone", gone, 1, 0, 0);
		storeShortcut("Kept", kept, 1, 1, 0);

		// The first removal carries EXTRA_REPLACING; the test requires only that after both
		// broadcasts Gone's row is deleted and Kept's remains.
		final Intent replaced = new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:com.example.gone")).putExtra(Intent.EXTRA_REPLACING, true);
		app.sendBroadcast(replaced);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:com.example.gone")));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> rows("title=?", "Gone").isEmpty());

		assertEquals(1, rows("title=?", "Kept").size());
	}

	@Test
	public void databaseHelpersMoveResizeAndDeleteRows() {
		final ShortcutInfo info = storeShortcut("App", new Intent("app"), 0, 0, 0);
		// The row must have an id other than -1, since the _id lookups below rely on it.
		assertNotEquals(-1L, info.id);

		// The expected string shows container -200, screen -1 and cell (2,-1) stored just as
		// passed, with the span still 1x1.
		WorkspaceModel.addOrMoveItemInDatabase(app, info, -200L, -1, 2, -1);
		assertEquals("[App -200 -1 2 -1 1 1]", rows("_id=?", "" + info.id).toString());
		// resize with (1, 1, 2, 3) writes cell (1,1) and span 2x3 and leaves container and screen
		// as they were.
		WorkspaceModel.resizeItemInDatabase(app, info, 1, 1, 2, 3);
		assertEquals("[App -200 -1 1 1 2 3]", rows("_id=?", "" + info.id).toString());

		// an item that isn't stored yet is added
		final ShortcutInfo fresh = new ShortcutInfo();
		fresh.intent = new Intent("fresh");
		fresh.title = "Fresh";
		// The insert keeps the given container, screen 3 and cell (2,2), and gives the item a 1x1
		// span.
		WorkspaceModel.addOrMoveItemInDatabase(app, fresh, -100L, 3, 2, 2);
		assertEquals("[Fresh -100 3 2 2 1 1]", rows("title=?", "Fresh").toString());

		final UserFolderInfo folder = new UserFolderInfo();
		folder.title = "Folder";
		// The folder is stored first, so folder.id exists as the container for the two items moved
		// into it.
		WorkspaceModel.addItemToDatabase(app, folder, -100L, 0, 3, 3, false);
		WorkspaceModel.addOrMoveItemInDatabase(app, info, folder.id, -1, 0, 0);
		WorkspaceModel.addOrMoveItemInDatabase(app, fresh, folder.id, -1, 1, 0);
		folder.title = "Renamed";
		// The new title is written here; the single-row check after the contents delete shows it.
		WorkspaceModel.updateItemInDatabase(app, folder);

		// Deleting the contents removes both moved items but not the folder row, so exactly one
		// row, Renamed, is left.
		WorkspaceModel.deleteUserFolderContentsFromDatabase(app, folder);
		assertEquals("[Renamed -100 0 3 3 1 1]", rows(null).toString());
		WorkspaceModel.deleteItemFromDatabase(app, folder);
		assertTrue(rows(null).isEmpty());
	}

	@Test
	public void updateShortcutBroadcastRenamesEveryStoredCopy() {
		// Two copies share the target intent on different screens; the third row has a different
		// intent.
		final Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));
		storeShortcut("Old", target, 0, 0, 0);
		storeShortcut("Old", target, 1, 0, 0);
		storeShortcut("Other", new Intent("other"), 2, 0, 0);

		app.sendBroadcast(new Intent("com.android.launcher.action.UPDATE_SHORTCUT")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "New"));
		// No service start is delivered here, unlike install and uninstall: idling the main looper
		// alone must finish the rename.
		shadowOf(Looper.getMainLooper()).idle();

		// Every row holding the matching intent is renamed, and the unrelated row keeps its title.
		assertEquals(2, rows("title=?", "New").size());
		assertEquals(1, rows("title=?", "Other").size());
	}

	@Test
	public void onlyNotifyingChangesReachObservers() {
		final ShortcutInfo info = storeShortcut("App", new Intent("app"), 0, 0, 0);
		final int[] changes = new int[1];
		// With descendants included, item URIs under the favorites URI also reach this observer;
		// each onChange adds one to changes[0].
		cr.registerContentObserver(Favorites.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});

		// A move through WorkspaceModel must not notify, so after idling the count is still 0.
		WorkspaceModel.addOrMoveItemInDatabase(app, info, -100L, 1, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, changes[0]);

		final android.content.ContentValues values = new android.content.ContentValues();
		values.put("title", "Changed");
		// With the second argument true, the update through this item URI must reach the observer
		// exactly once.
		cr.update(Favorites.getContentUri(info.id, true), values, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changes[0]);
		// Confirms that the update really wrote the title, so the count of 1 is not left over from
		// a no-op.
		assertFalse(rows("title=?", "Changed").isEmpty());
	}
}
