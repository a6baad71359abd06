/*
 * Lets the user pick which favorite contacts are shown, up to a limit of 20, and reports the
 * changes back to the caller. onCreate builds one FavoritesData per lookup key from parallel
 * intent extras, or reuses the list kept across a configuration change, and counts how many
 * entries start checked. Row clicks flip an entry's mChecked flag and keep mNumSelected and the
 * title counter in step. onBackPressed turns the entries whose changed() reports true into add and
 * remove key arrays for the result.
 */
package com.motorola.blur.home.widgets.contacts;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.home.ContactProvider;
import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactsHeroFavoritesDisplaySettingsActivity extends ListActivity {

    public static final int REQUEST_UPDATE_SETTINGS = 1;

    public static final String INTENTEXTRA_LOOKUP_KEYS = "INTENTEXTRA_LOOKUP_KEYS";
    public static final String INTENTEXTRA_DISPLAY_FAVORITE = "INTENTEXTRA_DISPLAY_FAVORITE";
    public static final String INTENTEXTRA_ADDFAVORITEKEYS = "INTENTEXTRA_ADDFAVORITEKEYS";
    public static final String INTENTEXTRA_REMOVEFAVORITEKEYS = "INTENTEXTRA_REMOVEFAVORITEKEYS";

    private static final String TAG = "ContactsHeroFavoritesDisplaySettingsActivity";

    /**
     * Upper bound shown in the title counter; the click handler checks against the same value, 20,
     * written as a literal.
     */
    private static final int MAX_FAVORITES = 20;

    private ContactProvider mProvider;

    private TextView mTitleRight;

    /**
     * Shared by the adapter, the click handler and onBackPressed; each list row below the header
     * maps to one index here.
     */
    private ArrayList<ContactProvider.FavoritesData> mFavoritesData;
    /**
     * Count of entries currently checked; it starts at zero and is rebuilt in onCreate from
     * whichever list is used.
     */
    private int mNumSelected;
    
    /**
     * Fills the counter format with the selected count and the limit, e.g. 3 and 20, and shows it
     * in the custom title; mTitleRight must already be set.
     */
    private void setSelectedCount() {
        String format = getResources().getString(R.string.contactshero_favorites_display_settings_counter);
        String t = String.format(format, mNumSelected, MAX_FAVORITES);
        mTitleRight.setText(t);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the live list, with its unsaved check states, to the next instance after a
        // configuration change such as rotation, where onCreate picks it up.
        return mFavoritesData;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");

        mProvider = ContactProvider.getInstance();

        // A restored list takes priority over the intent so edits made before the configuration
        // change are kept; the selected count is then recomputed from it.
        Object data = getLastNonConfigurationInstance();
        if (data != null && data instanceof ArrayList<?>) {
            
            mFavoritesData = (ArrayList<ContactProvider.FavoritesData>) data;
            
            for (ContactProvider.FavoritesData favoritesData : mFavoritesData) {
                if (favoritesData.isChecked()) {
                    mNumSelected++;
                }
            }
        } else {

            Intent intent = getIntent();

            // The two arrays are parallel: displayFavorite[i] is the start state for
            // lookupKeys[i], so it must be at least as long as lookupKeys.
            String [] lookupKeys = intent.getStringArrayExtra(INTENTEXTRA_LOOKUP_KEYS);
            boolean [] displayFavorite = intent.getBooleanArrayExtra(INTENTEXTRA_DISPLAY_FAVORITE);

            mFavoritesData = new ArrayList<ContactProvider.FavoritesData>(lookupKeys.length);
            ContactProvider.FavoritesData favoritesData;
            for (int i = 0; i < lookupKeys.length; i++) {
                String key = lookupKeys[i];
                // Each display name is fetched once here through the provider, so drawing a row
                // needs no further lookup.
                favoritesData = new ContactProvider.FavoritesData(key,
                        mProvider.getDisplayName(this, key), displayFavorite[i]);
                mFavoritesData.add(favoritesData);

                if (favoritesData.isChecked()) {
                    mNumSelected++;
                }
            }
        }

        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, and its layout can
        // only be set after it; the counter view exists only once that title layout is in place.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.contactshero_favorites_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contactshero_favorites_customtitle);

        mTitleRight = (TextView) findViewById(R.id.contactshero_favorites_customtitle_counter);
        setSelectedCount();

        ListView listView = getListView();

        View headerView =
                getLayoutInflater().inflate(R.layout.contactshero_favorites_description, null);
        // The description header takes list position 0, which is why the click handler shifts
        // positions down by one.
        listView.addHeaderView(headerView);

        setListAdapter(new FavoritesDataAdapter(this, R.layout.contactshero_favorites_item, mFavoritesData));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the header are not CheckedTextView rows and are ignored.
                if (view instanceof CheckedTextView) {
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    // The new state is the opposite of what the row shows now; the row is only
                    // updated below if the change is accepted.
                    boolean checked = !checkedTextView.isChecked();
                    Logger.d(TAG, "onClick checked=" + checked);
                    // Skip the header view
                    position--;
                    // Only checking is blocked at the limit; unchecking is always allowed, so a
                    // user at 20 can still remove entries. The dialog only explains and leaves all
                    // state unchanged.
                    if (checked && mNumSelected >= 20) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContactsHeroFavoritesDisplaySettingsActivity.this);
                        builder.setMessage(getResources().getString(R.string.contactshero_widget_full_text))
                        .setTitle((getResources().getString(R.string.contactshero_widget_full)))
                        .setPositiveButton(getResources().getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                            AlertDialog alert = builder.create();
                            alert.show();
                    } else {
                        if (checked) {
                            mNumSelected++;
                        } else {
                            mNumSelected--;
                        }
                        setSelectedCount();
                        checkedTextView.setChecked(checked);
                        // The flag is written straight into the shared entry so both the adapter
                        // and onBackPressed see it; the count and counter were adjusted just
                        // above.
                        mFavoritesData.get(position).mChecked = checked;
                    }
                }
            }
        });

    }

    /**
     * Copies the list into a new array of equal length, keeping order; an empty list gives an
     * empty array.
     */
    static String[] toStringArray(List<String> c) {
        String[] r = new String[c.size()];
        for (int i = 0; i < c.size(); i++) {
            r[i] = c.get(i);
        }
        return r;
    }

    @Override
    public void onBackPressed() {

        // The result is set before super.onBackPressed finishes the activity, which is what lets
        // it reach the caller.
        Intent result = new Intent();

        ArrayList<String> addFavoriteKeys = new ArrayList<String>();
        ArrayList<String> removeFavoriteKeys = new ArrayList<String>();
        // Only entries whose changed() reports true are reported: e.g. contact A newly checked and
        // B newly unchecked give add [A] and remove [B].
        for (ContactProvider.FavoritesData favoritesData : mFavoritesData) {
            if (favoritesData.changed()) {
                if (favoritesData.mChecked) {
                    addFavoriteKeys.add(favoritesData.mLookupKey);
                } else {
                    removeFavoriteKeys.add(favoritesData.mLookupKey);
                }
            }
        }

        // If anything changed, both arrays are sent even when one is empty; with no change the
        // caller gets RESULT_CANCELED and no key extras.
        if (addFavoriteKeys.size() > 0 || removeFavoriteKeys.size() > 0) {
            result.putExtra(INTENTEXTRA_ADDFAVORITEKEYS, toStringArray(addFavoriteKeys));
            result.putExtra(INTENTEXTRA_REMOVEFAVORITEKEYS, toStringArray(removeFavoriteKeys));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result);
        }

        super.onBackPressed();
    }

    /**
     * Draws each entry as a CheckedTextView with its name and current mChecked flag, reusing a
     * recycled row view when one is given.
     */
    class FavoritesDataAdapter extends ArrayAdapter<ContactProvider.FavoritesData> {

        private ArrayList<ContactProvider.FavoritesData> items;

        public FavoritesDataAdapter(Context context, int textViewResourceId,
                ArrayList<ContactProvider.FavoritesData> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                // The row's root view is cast to CheckedTextView below, so this item layout must
                // have one as its root.
                v = layoutInflater.inflate(R.layout.contactshero_favorites_item, null);
            }
            ContactProvider.FavoritesData item = items.get(position);
            if (item != null) {
                CheckedTextView checkedTextView = (CheckedTextView) v;
                if (checkedTextView != null) {
                    ContactProvider.FavoritesData favoritesData = items.get(position);
                    checkedTextView.setText(favoritesData.mName);
                    checkedTextView.setChecked(favoritesData.mChecked);
                }
            }
            return v;
        }
    }

}
