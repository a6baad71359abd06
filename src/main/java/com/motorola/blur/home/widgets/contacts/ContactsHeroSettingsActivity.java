/*
 * Settings screen for the contacts widget that loads its preferences from XML, keeps one "most
 * likely" checkbox in the default shared preferences, and opens the favorites display screen. The
 * favorites preference packs every favorite's lookup key and display flag into parallel arrays for
 * that screen, and onActivityResult records whether it came back with RESULT_OK. On back, this
 * screen returns RESULT_OK to its own caller only if such an update happened.
 */
package com.motorola.blur.home.widgets.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.motorola.blur.home.ContactProvider;
import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;

import java.util.ArrayList;

public class ContactsHeroSettingsActivity extends PreferenceActivity {

    public static final String TAG = "ContactsHeroSettingsActivity";

    public static final String PREFERENCE_MOSTLIKELY =
            "contactshero_preferences_mostlikely";

    /**
     * Set once any favorites edit returns RESULT_OK and never cleared while this instance lives,
     * so a later cancelled edit does not undo it.
     */
    private boolean mUpdated = false;

    /**
     * In-memory copy of the stored flag; loaded by updatePreferences and written back by
     * savePreferences.
     */
    private boolean mMostLikelyShowPreference;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, TAG + ".onCreate");
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.contactshero_settings);

        // Must run before the checkbox is set below so it shows the stored value, which is false
        // when nothing has been saved yet.
        updatePreferences();

        // The checkbox's own key differs from PREFERENCE_MOSTLIKELY, so its state is copied in
        // here and saved by hand on each click.
        CheckBoxPreference mostLikelyPreference = (CheckBoxPreference)findPreference("contactshero_settings_mostlikely");
        mostLikelyPreference.setChecked(mMostLikelyShowPreference);
        mostLikelyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                // Reads the checkbox's current state and stores it at once; returning true marks
                // the click as handled.
                mMostLikelyShowPreference = cb.isChecked();
                Logger.d(TAG, TAG + " most likely preference=" + mMostLikelyShowPreference);
                savePreferences();
                return true;
            }
        });

        Preference editFavorites = (Preference) findPreference("contactshero_settings_select");
        editFavorites.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Logger.d(TAG, TAG + " click");
                Context context = getBaseContext();
                Intent updateSettingsIntent =
                        new Intent(context, ContactsHeroFavoritesDisplaySettingsActivity.class);

                ContactProvider provider = ContactProvider.getInstance();
                ArrayList<ContactProvider.ContactInfo> favorites = provider.getFavorites(context, -1); // Show all favorites
                int numFavorites = favorites.size();
                // Both arrays are filled in the same order so index i of each describes one
                // favorite, the layout the display settings screen reads.
                String[] lookupKeys = new String[numFavorites];
                boolean[] displayFavorite = new boolean[numFavorites];
                for (int i = 0; i < numFavorites; i++) {
                    ContactProvider.ContactInfo contactInfo = favorites.get(i);
                    lookupKeys[i] = contactInfo.getLookupKey();
                    displayFavorite[i] = contactInfo.isDisplayFavorite();
                }
                updateSettingsIntent.putExtra(
                        ContactsHeroFavoritesDisplaySettingsActivity.INTENTEXTRA_LOOKUP_KEYS,
                        lookupKeys);

                updateSettingsIntent.putExtra(
                        ContactsHeroFavoritesDisplaySettingsActivity.INTENTEXTRA_DISPLAY_FAVORITE,
                        displayFavorite);

                // The request code lets onActivityResult recognise this result; any other code is
                // passed to the superclass.
                startActivityForResult(updateSettingsIntent,
                                ContactsHeroFavoritesDisplaySettingsActivity.REQUEST_UPDATE_SETTINGS);
                return true;
            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "ContactsHeroSettingsActivity"
                + "onActivityResult resultCode=" + resultCode);
        switch (requestCode) {
            case ContactsHeroFavoritesDisplaySettingsActivity.REQUEST_UPDATE_SETTINGS:
                if (resultCode == RESULT_OK) {
                    mUpdated = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        Intent result = new Intent();

        // The result carries no extras; the caller learns only whether favorites were changed.
        if (mUpdated) {
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result);
        }

        super.onBackPressed();
    }

    private void updatePreferences() {
        mMostLikelyShowPreference = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PREFERENCE_MOSTLIKELY, false);
    }

    /**
     * commit writes the value synchronously before returning.
     */
    private void savePreferences() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PREFERENCE_MOSTLIKELY, mMostLikelyShowPreference).commit();
    }
}
