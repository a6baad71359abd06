/*
 * Drives the app tray's group features end to end through AppsRig, which builds a fresh
 * AppsActivity for every test. Each test checks up to three outcomes: what the tray shows, what
 * apps.db holds when read back by a new AppsModel, and which broadcasts the host recorded. A fresh
 * database starts with the three built-in groups All apps, Recent and Downloaded, with ids 1 to 3,
 * so a group the user creates becomes the fourth and its shortcut carries id 4. Dialog steps
 * always act on the latest AlertDialog and then pump frames, so the tray's animated changes settle
 * before anything is asserted.
 */
package com.motorola.blur.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.motorola.blur.home.R;
import com.motorola.blur.home.WorkspaceIntents;
import com.motorola.blur.home.provider.LauncherSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tray's groups: picking, creating, editing and filling them, and their shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class AppsGroupsTest {
    /**
     * The Robolectric shadow of the application records every broadcast sent and every activity or
     * service started, and the tests read these back.
     */
    private static ShadowApplication host() {
        return shadowOf(AppsRig.app());
    }

    /** The names of the groups stored in apps.db, read by a new model. */
    private static List<String> storedGroups() {
        // A new AppsModel opens the database again instead of asking the tray. The list therefore
        // proves what was written, not what the tray holds in memory, and it keeps the model's
        // order.
        List<String> names = new ArrayList<String>();
        for (GroupItem g : new AppsModel(AppsRig.app()).getGroups()) {
            names.add(g.getName(AppsRig.app()).toString());
        }
        return names;
    }

    /**
     * Scans all broadcasts in send order and keeps the last match, so an earlier broadcast with
     * the same action does not hide the newest one. It returns null when nothing matched, and
     * callers then fail with a NullPointerException.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : host().getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void pickingAGroupShowsItsApps() {
        AppsRig tray = new AppsRig();
        tray.pickGroup("Downloaded");
        assertEquals("Downloaded", tray.groupTitle());
        // Downloaded holds only the three apps installed without the system flag in AppsRig.APPS,
        // listed in name order.
        assertEquals(Arrays.asList("Mail", "Maps", "Zebra"), tray.shown());
    }

    @Test
    public void groupShortcutOpensTheTrayOnItsGroup() {
        AppsRig tray = new AppsRig();
        // The view intent reaches the running activity as a new intent, as a group shortcut would
        // deliver it. The id 3 at the end of its path names Downloaded, the same id the group
        // picker returns for that group.
        tray.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("groups://com.motorola.blur.apps/3")));
        // Five frames let the tray switch groups before the title is read.
        tray.frames(5);
        assertEquals("Downloaded", tray.groupTitle());
        assertEquals(Arrays.asList("Mail", "Maps", "Zebra"), tray.shown());
    }

    @Test
    public void createsANamedGroup() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        assertEquals("Work", tray.groupTitle());
        // A new group starts empty, so the grid has no items and the empty-grid view is shown in
        // their place.
        assertEquals(0, tray.grid.getCount());
        assertEquals(View.VISIBLE, tray.view.findViewById(R.id.apps_empty_grid).getVisibility());
        // The new group is stored after the three built-in ones.
        assertEquals(Arrays.asList("All apps", "Recent", "Downloaded", "Work"), storedGroups());
    }

    @Test
    public void renamesAGroup() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        // A long click on the group title opens the edit panel for the current group, here Work,
        // and its name field is then overwritten.
        tray.view.findViewById(R.id.apps_normal_group).performLongClick();
        tray.type("Games");
        tray.click(R.id.apps_edit_save);
        assertEquals("Games", tray.groupTitle());
        assertEquals(Arrays.asList("All apps", "Recent", "Downloaded", "Games"), storedGroups());
    }

    @Test
    public void changesTheGroupIcon() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        tray.view.findViewById(R.id.apps_normal_group).performLongClick();
        tray.click(R.id.apps_edit_icon);
        // The icon dialog opens with the default icon set checked. Picking row 5 stores icon set 5
        // on the group, which sits at index 3 in the model after the three built-in groups.
        assertEquals(AppsModel.DEFAULT_ICON_SET,
                AppsRig.dialog().getListView().getCheckedItemPosition());
        shadowOf(AppsRig.dialog()).clickOnItem(5);
        tray.click(R.id.apps_edit_save);

        assertEquals(5, new AppsModel(AppsRig.app()).getGroups().get(3).getIconSet());
        // Saving an edited group broadcasts a modify-shortcut intent, so a home-screen shortcut of
        // the group can take the new icon resource asserted below.
        Intent modify = lastBroadcast(WorkspaceIntents.ACTION_MODIFY_SHORTCUT);
        Intent.ShortcutIconResource icon =
                modify.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("android:drawable/ic_menu_myplaces", icon.resourceName);
    }

    @Test
    public void addsAnAppToAGroupFromTheAppMenu() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        // Apps are added from All apps, because Work is still empty.
        tray.pickGroup("All apps");
        tray.press("Mail");
        tray.choose("Add to group");
        // Only the user's groups take apps.
        GridView picker = (GridView) tray.view.findViewById(R.id.apps_picker_grid);
        assertEquals(Arrays.asList("Work"), AppsRig.rows(picker.getAdapter()));
        // Position 0 is the picker's only row, Work.
        picker.performItemClick(null, 0, picker.getItemIdAtPosition(0));
        assertEquals("Mail added to Work.", ShadowToast.getTextOfLatestToast());

        tray.pickGroup("Work");
        assertEquals(Arrays.asList("Mail"), tray.shown());
    }

    @Test
    public void selectsSeveralAppsForAGroup() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        tray.click(R.id.apps_normal_select);
        ListView list = (ListView) shadowOf(AppsRig.dialog()).getView();
        // Rows of the select dialog follow the name order of all apps: Calculator 0, Camera 1,
        // Mail 2, Maps 3, Zebra 4.
        list.setItemChecked(1, true); // Camera
        list.setItemChecked(4, true); // Zebra
        AppsRig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The frames let the grid rebuild after the dialog closes, before shown() is read.
        tray.frames(5);
        assertEquals(Arrays.asList("Camera", "Zebra"), tray.shown());

        // Reopened, it shows the members checked; unchecking one takes it out.
        tray.click(R.id.apps_normal_select);
        list = (ListView) shadowOf(AppsRig.dialog()).getView();
        assertTrue(list.isItemChecked(1) && list.isItemChecked(4));
        list.setItemChecked(1, false);
        AppsRig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tray.frames(5);
        assertEquals(Arrays.asList("Zebra"), tray.shown());
    }

    @Test
    public void removesAnAppFromAGroup() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        tray.click(R.id.apps_normal_select);
        ListView list = (ListView) shadowOf(AppsRig.dialog()).getView();
        // Mail and Maps are rows 2 and 3 of the name-ordered list.
        list.setItemChecked(2, true); // Mail
        list.setItemChecked(3, true); // Maps
        AppsRig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tray.frames(5);

        // The long press opens the app menu, which inside a user group offers Remove from group.
        tray.press("Mail");
        tray.choose("Remove from group");
        assertEquals(Arrays.asList("Maps"), tray.shown());
        assertEquals("Mail removed from this group.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesAGroupAfterTheConfirmDialog() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        tray.view.findViewById(R.id.apps_normal_group).performLongClick();
        // Remove first asks for confirmation, and only the positive button deletes the group.
        tray.click(R.id.apps_edit_remove);
        AppsRig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tray.frames(5);

        // After deletion the tray falls back to All apps and the database holds only the built-in
        // groups. The home screen is also asked to drop any shortcut with the deleted group's id
        // 4.
        assertEquals("All apps", tray.groupTitle());
        assertEquals("Group Work removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("All apps", "Recent", "Downloaded"), storedGroups());
        Intent uninstall = lastBroadcast(WorkspaceIntents.ACTION_UNINSTALL_SHORTCUT);
        Intent shortcut = uninstall.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Uri.parse("groups://com.motorola.blur.apps/4"), shortcut.getData());
    }

    @Test
    public void addsTheGroupToTheHomeScreen() throws Exception {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        tray.view.findViewById(R.id.apps_normal_group).performLongClick();
        // Home broadcasts an install-shortcut intent: its inner intent points at group id 4, and
        // its name is the group name.
        tray.click(R.id.apps_edit_home);

        Intent install = lastBroadcast(WorkspaceIntents.ACTION_INSTALL_SHORTCUT);
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Uri.parse("groups://com.motorola.blur.apps/4"), shortcut.getData());
        assertEquals("Work", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The home screen's receiver hands it to its service, which the host runs.
        Intent service;
        // The started-service queue may hold services started during setup, so it is drained until
        // the install-shortcut one appears. If that never happens, the queue returns null and the
        // loop fails on getAction.
        do {
            service = host().getNextStartedService();
        } while (!WorkspaceIntents.ACTION_INSTALL_SHORTCUT.equals(service.getAction()));
        // Robolectric only records started services, so this one is built and started by hand.
        // startCommand with flags 0 and start id 1 hands it the intent.
        Robolectric.buildService(WorkspaceIntents.Service.class, service).create()
                .startCommand(0, 1);
        // The favourite row may appear only later, so the provider is polled every 10 ms for at
        // most 200 tries, about two seconds. If no row appears, title stays null and the assertion
        // fails.
        String title = null;
        for (int i = 0; title == null && i < 200; i++) {
            Thread.sleep(10);
            // The row is found by matching the shortcut intent's toUri(0) string against the
            // intent column.
            Cursor c = AppsRig.app().getContentResolver().query(
                    LauncherSettings.Favorites.CONTENT_URI, new String[] { "title" },
                    "intent=?", new String[] { shortcut.toUri(0) }, null);
            if (c.moveToFirst()) {
                title = c.getString(0);
            }
            c.close();
        }
        assertEquals("Work", title);
    }

    @Test
    public void anEmptyNameIsNotSaved() {
        AppsRig tray = new AppsRig();
        // Saving with the name field left empty shows a toast and keeps the edit panel open. The
        // stored count stays at the three built-in groups.
        tray.click(R.id.apps_normal_group);
        tray.click(R.id.apps_picker_add_group);
        tray.click(R.id.apps_edit_save);
        assertEquals("Enter a group name.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tray.view.findViewById(R.id.apps_edit_parent).getVisibility());
        assertEquals(3, storedGroups().size());
    }

    @Test
    public void aNameAnotherGroupHasIsSavedOnlyWhenConfirmed() {
        AppsRig tray = new AppsRig();
        tray.createGroup("Work");
        tray.click(R.id.apps_normal_group);
        tray.click(R.id.apps_picker_add_group);
        // The duplicate check ignores case, so work matches the existing Work and raises a confirm
        // dialog instead of saving.
        tray.type("work");
        tray.click(R.id.apps_edit_save);
        assertEquals("A group named Work already exists.",
                shadowOf(AppsRig.dialog()).getMessage().toString());
        // Cancelling stores nothing, leaving four groups, and the panel still accepts a second
        // save.
        AppsRig.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tray.frames(5);
        assertEquals(4, storedGroups().size());

        tray.click(R.id.apps_edit_save);
        // Confirming stores a second group under the typed case, work, and selects it.
        AppsRig.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tray.frames(5);
        assertEquals(Arrays.asList("All apps", "Recent", "Downloaded", "Work", "work"),
                storedGroups());
        assertEquals("work", tray.groupTitle());
    }
}
