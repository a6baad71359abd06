/*
 * Robolectric tests of ProfileSwitcherActivity over a running HomeRig, with SetupProvider
 * registered under the DeviceSetup authority to hold the profiles and their stored app settings.
 * setUp clears ProfilesModel.sModel so each test loads the profiles afresh. Helpers read row
 * labels while skipping spacers, read stored names as JSON, and switch by clicking a row and
 * pumping frames until the switcher finishes. The last test checks how initializeFavorites picks
 * the profile list from a conditional setting.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.home.provider.DeviceSetup;
import com.motorola.blur.home.provider.DeviceSetup.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.setup.SetupProvider;

/**
 * The profile switcher, started by its explicit intent over the running home screen (this
 * version's options menu adds no item for it, though onOptionsItemSelected keeps its case), with
 * the profiles in the setup provider's stand-in; and where the profiles come from.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private HomeRig home;
    private ProfileSwitcherActivity switcher;
    /**
     * The application's resolver, used to read and write the setup provider's settings.
     */
    private ContentResolver cr;

    @Before
    public void setUp() {
        // Registered before any rig is built, so the home screen reads its profiles from it.
        Robolectric.setupContentProvider(SetupProvider.class, DeviceSetup.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // one ProfilesModel a process: each test is a new process
        ReflectionHelpers.setStaticField(ProfilesModel.class, "sModel", null);
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.close();
        }
    }

    /** The home screen runs, then the switcher is started by its explicit intent. */
    private void start() {
        home = new HomeRig();
        // setup takes the switcher through create, start and resume; the two frames that follow
        // let the home screen draw beneath it.
        switcher = Robolectric.buildActivity(ProfileSwitcherActivity.class).setup().get();
        home.frames(2);
    }

    /**
     * Rows and spacers alternate, so row n is child 2n: row 1 is child 2.
     */
    private String label(int row) {
        final ViewGroup rows = (ViewGroup) switcher.findViewById(R.id.profile_switcher_rows);
        // the rows have a spacer between each two
        return ((TextView) rows.getChildAt(2 * row).findViewById(R.id.switcher_row_label))
                .getText().toString();
    }

    /**
     * The profile's settings value is JSON whose displayName field holds the name shown.
     */
    private String storedName(int profile) throws Exception {
        return new JSONObject(AppSettings.getAppSettings(cr,
                ProfileUtils.appSettingsProfileKey(profile))).getString("displayName");
    }

    /** A tap on the profile's row; the home screen saves, reloads and ends the switch. */
    private void switchTo(int profile) {
        ((ViewGroup) switcher.findViewById(R.id.profile_switcher_rows)).getChildAt(2 * profile)
                .performClick();
        // The click must broadcast ABOUT_TO_SWITCH before the home screen saves and reloads.
        assertTrue(shadowOf(switcher.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> "com.motorola.blur.home.action.ABOUT_TO_SWITCH".equals(i.getAction())));
        // Each pass pumps one frame and sleeps 5 ms; after 300 passes without the switcher
        // finishing, the test fails.
        for (int i = 0; !switcher.isFinishing(); i++) {
            assertTrue("the switch never finished", i < 300);
            home.frames(1);
            sleep();
        }
        assertEquals(profile, ProfileUtils.getCurrentProfile(switcher));
    }

    @Test
    public void switchingSavesTheWorkspaceLeftAndSwitchingBackShowsItAgain() {
        home = new HomeRig();
        // the user adds a shortcut: menu, Add, Shortcuts, then the pickers' results
        final Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName("com.example.chess", "com.example.chess.Shortcut");
        // home.add(1) returns the intent that Add then Shortcuts started; answering it with the
        // creator starts the creator, whose result carries the shortcut's intent and name.
        home.result(home.add(1), creator);
        home.result(shadowOf(home.activity).getNextStartedActivity(), new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("chess://board")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Chess"));
        assertNotNull(home.item(2, "Chess"));
        switcher = Robolectric.buildActivity(ProfileSwitcherActivity.class).setup().get();
        // The three profiles seeded in the setup provider.
        assertEquals("Home Work Weekend", label(0) + " " + label(1) + " " + label(2));

        switchTo(1);
        // Leaving profile 0 stores its workspace, now holding Chess, under profile 0's workspace
        // key; profile 1's workspace has neither Chess nor the seeded Settings.
        assertTrue(AppSettings.getAppSettings(cr, ProfileUtils.appSettingsWorkspaceKey(0))
                .contains("\"Chess\""));
        assertNull(home.item(2, "Chess"));
        assertNull(home.item(2, "Settings"));

        switcher = Robolectric.buildActivity(ProfileSwitcherActivity.class).setup().get();
        switchTo(0);
        // The reload back to profile 0 ends after the switch, so the test waits for Chess to
        // appear.
        home.until(() -> home.item(2, "Chess") != null);
        assertNotNull(home.item(2, "Settings"));
    }

    @Test
    public void aProfileChosenAfterTheScreenTurnedIsSwitchedTo() {
        home = new HomeRig();
        // The controller is kept so it can deliver the configuration change.
        final ActivityController<ProfileSwitcherActivity> screen =
                Robolectric.buildActivity(ProfileSwitcherActivity.class).setup();
        switcher = screen.get();
        final Configuration turned = new Configuration(switcher.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // the switcher handles the turn itself and lays its rows out again
        screen.configurationChange(turned);
        switchTo(1);
    }

    @Test
    public void renameStoresTheNameAndRefusesAnEmptyOne() throws Exception {
        start();
        // Menu.FIRST opens the profile list; choosing item 1 (Work) and confirming opens the
        // rename dialog, prefilled with the current name.
        shadowOf(switcher).clickMenuItem(Menu.FIRST);
        final AlertDialog list = shownDialog();
        shadowOf(list).clickOnItem(1);
        click(list.getButton(DialogInterface.BUTTON_POSITIVE));

        final AlertDialog rename = shownDialog();
        final TextView name = (TextView) rename.findViewById(R.id.edit_profile_name);
        assertEquals("Work", name.getText().toString());
        name.setText("Office");
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Office", label(1));
        assertEquals("Office", storedName(1));
        assertEquals("Office", ProfileUtils.getProfileName(switcher, 1));

        // An empty name disables the positive button; clicking it anyway changes neither the label
        // nor the stored name.
        name.setText("");
        final Button apply = rename.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(apply.isEnabled());
        click(apply);
        assertEquals("Office", label(1));
        assertEquals("Office", storedName(1));

        // a name another profile has: read again in a new process, each keeps its own row
        name.setText("Home");
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        // Clearing the model makes the new switcher read the names from storage, where both
        // profiles keep "Home" in separate rows.
        ReflectionHelpers.setStaticField(ProfilesModel.class, "sModel", null);
        switcher = Robolectric.buildActivity(ProfileSwitcherActivity.class).setup().get();
        assertEquals("Home Home Weekend", label(0) + " " + label(1) + " " + label(2));
    }

    @Test
    public void signedInTheProfilesComeFromTheBranchTheActiveServicesPick() {
        final Context app = RuntimeEnvironment.getApplication();
        // Signing in means an account of the mother credentials type; a service with capability 9
        // is then stored and made active by its id.
        shadowOf(AccountManager.get(app)).addAccount(
                new Account("me", DeviceSetup.Accounts.MOTHER_USER_CREDS_TYPE));
        final ContentValues service = new ContentValues();
        service.put(DeviceSetup.Services.CAPABILITY, 9);
        final ContentValues active = new ContentValues();
        active.put(DeviceSetup.ActiveServices.SERVICE_ID,
                ContentUris.parseId(cr.insert(DeviceSetup.Services.CONTENT_URI, service)));
        cr.insert(DeviceSetup.ActiveServices.CONTENT_URI, active);
        // Profile 0's favourites setting is a condition that picks the "social" key when
        // capability 9 is active and "plain" otherwise; each key's value is a JSON list of
        // profiles.
        AppSettings.setAppSettings(cr, "com.motorola.blur.home.FAVORITES0",
                "IF (cap=9 & true) THEN {social} ELSE {plain}");
        AppSettings.setAppSettings(cr, "social", "[{\"displayName\":\"Social\"}]");
        AppSettings.setAppSettings(cr, "plain", "[{\"displayName\":\"Plain\"}]");

        ProfileUtils.initializeFavorites(app);

        // The active service picks "social", giving one profile, named Social.
        assertEquals(1, ProfileUtils.getProfileCount(app));
        assertEquals("Social", ProfileUtils.getProfileName(app, 0));
    }

    /**
     * The dialog the switcher showed last. Android prepares a shown dialog through
     * onPrepareDialog(id, dialog, args), which Robolectric's showDialog skips: called here.
     */
    private AlertDialog shownDialog() {
        // Looks the dialog up by the last id shown, then prepares it before returning.
        final int id = shadowOf(switcher).getLastShownDialogId();
        final AlertDialog dialog = (AlertDialog) shadowOf(switcher).getDialogById(id);
        switcher.onPrepareDialog(id, dialog, null);
        return dialog;
    }

    /** A tap on the button; the dialog hands it on through the main looper. */
    private static void click(Button button) {
        button.performClick();
        // Idling the main looper delivers the click that the dialog posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets real time pass between frames; an interruption fails the test.
     */
    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
