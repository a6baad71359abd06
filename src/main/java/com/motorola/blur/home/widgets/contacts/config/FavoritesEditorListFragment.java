/*
 * Lists the contacts of the default directory, sorted by localized display name, each with a
 * checkbox that shows and sets its starred flag. A CursorLoader supplies the rows and reruns the
 * query whenever the search text changes. The adapter binds rows through a ViewHolder and writes
 * each checkbox change to the contacts provider on AsyncHandler, off the UI thread. Tapping a row
 * toggles its checkbox, which leads to the same write.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.app.ListFragment;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.util.ContactPhotoLoader;

public class FavoritesEditorListFragment extends ListFragment implements LoaderCallbacks<Cursor>,
        OnQueryTextListener {

    private static final String TAG = "FavsEditorListFragment";

    static final FavoritesEditorListFragment newInstance() {
        return new FavoritesEditorListFragment();
    }

    /**
     * bindView reads the cursor by position, so these columns must stay in this order.
     */
    private static final String[] sProjection = new String[] {
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME, // 1
            Contacts.PHOTO_ID, // 2
            Contacts.STARRED, // 3
    };

    /**
     * Null means no filter; onQueryTextChange turns empty text into null.
     */
    private String mSearchFilter;

    private MenuItem mSearchMenu;

    private SearchView mSearchView;

    private FavoritesEditorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_editor_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new FavoritesEditorAdapter(getActivity().getApplicationContext(), null);
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);

        // Loader id 0 is the only loader here; onQueryTextChange restarts it with the new filter.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorites_selection_list_menu, menu);

        mSearchMenu = menu.findItem(R.id.search_menu);

        if (mSearchMenu != null) {
            mSearchView = (SearchView) mSearchMenu.getActionView();
        }
        if (mSearchView != null) {
            mSearchView.setQueryHint(getText(R.string.search_hint));
            // Width cap in pixels for the expanded search box.
            mSearchView.setMaxWidth(1400);
            mSearchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops and empties the photo loader; the adapter is still null if the fragment is
        // destroyed before onActivityCreated.
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            Logger.w(TAG,
                    "List item click, missing tag for view at position: ", position, ", id: ", id);
            return;
        }

        // bindView makes the checkbox itself unclickable, so a row tap is how it gets toggled;
        // toggle fires onCheckedChanged, which writes the star.
        if (holder.checkedView != null) {
            holder.checkedView.toggle();
            Logger.d(TAG, "onListItemClick, position: ", position,
                    " toggled");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        // With a filter, the encoded text is appended to the filter URI and the provider does the
        // matching; otherwise all contacts are loaded. Example: typing ann queries
        // CONTENT_FILTER_URI/ann.
        if (mSearchFilter != null) {
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(mSearchFilter));
        } else {
            baseUri = Contacts.CONTENT_URI;
        }

        Uri lookupUri = baseUri.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                        String.valueOf(Directory.DEFAULT))
                .build();

        return new CursorLoader(getActivity(), lookupUri, sProjection, null, null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke restarts the query, and empty text drops back to the unfiltered list.
        mSearchFilter = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(0, null, this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only collapses the search box, since the list was already filtered while
        // typing.
        boolean handled = false;

        if (mSearchMenu != null) {
            mSearchMenu.collapseActionView();
            handled = true;
        }

        return handled;
    }

    void startSearch() {
        if (mSearchMenu != null) {
            mSearchMenu.expandActionView();
        }
    }

    /**
     * Binds rows and listens to every checkbox; the listener is detached while binding, so only
     * user changes trigger a write.
     */
    private static final class FavoritesEditorAdapter extends CursorAdapter
            implements OnCheckedChangeListener {

        private final Context mContext;

        private final ContactPhotoLoader mPhotoLoader;

        private final LayoutInflater mInflater;

        FavoritesEditorAdapter(Context context, Cursor c) {
            /*
             * The CursorLoader watches the data, so no flags are needed here
             */
            super(context, c, 0);

            mContext = context;
            mInflater = LayoutInflater.from(context);
            mPhotoLoader = new ContactPhotoLoader(mContext, R.drawable.vpl_default_avatar_buttons);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                Logger.w(TAG, "Cannot bind view, view holder is null");
                return;
            }

            if (holder.nameView != null) {
                CharSequence displayName = cursor.getString(1);
                // Empty names show a placeholder string.
                holder.nameView.setText(TextUtils.isEmpty(displayName) ? mContext.getText(R.string.display_no_name) : displayName);
            }

            if (holder.photoView != null) {
                mPhotoLoader.loadPhoto(holder.photoView, cursor.getLong(2));
            }

            // Non-focusable and non-clickable, so taps reach the list row rather than the
            // checkbox.
            if (holder.checkedView != null) {
                holder.checkedView.setFocusable(false);
                holder.checkedView.setFocusableInTouchMode(false);
                holder.checkedView.setClickable(false);

                // Rows are recycled, so the tag's contact id is rewritten on every bind to point
                // at the current row's contact.
                CheckBoxTag checkBoxTag = (CheckBoxTag) holder.checkedView.getTag();
                if (checkBoxTag != null) {
                    checkBoxTag.contactId = cursor.getLong(0);
                }

                // Detaching first stops setChecked from firing onCheckedChanged while a recycled
                // row is rebound, which would otherwise write the star state of one contact onto
                // another.
                holder.checkedView.setOnCheckedChangeListener(null);
                holder.checkedView.setChecked(cursor.getInt(3) == 0 ? false : true);
                holder.checkedView.setOnCheckedChangeListener(this);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.favorites_editor_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.display_name);
            holder.photoView = (ImageView) v.findViewById(R.id.contact_picture);
            holder.checkedView = (CheckBox) v.findViewById(R.id.checkbox);
            // Each checkbox gets its own tag once, when the row is created, and keeps it across
            // binds.
            if (holder.checkedView != null) {
                CheckBoxTag checkBoxTag = new CheckBoxTag();
                holder.checkedView.setTag(checkBoxTag);
            }
            v.setTag(holder);

            return v;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CheckBoxTag checkBoxTag = (CheckBoxTag) buttonView.getTag();
            if (checkBoxTag != null) {
                updateContactAsync(checkBoxTag.contactId, isChecked);
            }
        }

        void cleanup() {
            mPhotoLoader.stop();
            mPhotoLoader.clear();
        }

        /**
         * The write runs on AsyncHandler rather than the UI thread; contactId and isStarred are
         * fixed at click time.
         */
        private void updateContactAsync(final long contactId, final boolean isStarred) {
            Runnable updateStarred = new Runnable() {

                @Override
                public void run() {
                    updateContact(contactId, isStarred);
                }
            };

            AsyncHandler.getInstance().post(updateStarred);
        }

        /**
         * Sets the STARRED column of the contact with this _ID to 1 or 0. Example: checking
         * contact 42 runs an update setting STARRED to 1 where _ID is 42.
         */
        private void updateContact(long contactId, boolean isStarred) {
            ContentValues values = new ContentValues(1);
            values.put(Contacts.STARRED, isStarred ? 1 : 0);

            mContext.getContentResolver().update(Contacts.CONTENT_URI,
                    values,
                    Contacts._ID + "=?",
                    new String[] {
                        Long.toString(contactId)
                    });
        }

    }

    static class ViewHolder {
        TextView nameView;

        ImageView photoView;

        CheckBox checkedView;
    }

    /**
     * Holds the contact id of the row that a checkbox currently shows.
     */
    private static class CheckBoxTag {
        long contactId;
    }

}
