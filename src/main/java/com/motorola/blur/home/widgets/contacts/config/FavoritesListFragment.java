/*
 * Shows the favorites as a list the user can reorder. A cursor loader over the favorites order
 * table fills an ArrayAdapter of row-id and lookup-key pairs. The TouchInterceptor list view
 * reports drops to the adapter, which moves the items in memory. Display names come from
 * ContactNameCache, whose change message makes the list redraw. When the fragment stops, each
 * item's current position is written back as its display order in one batch on AsyncHandler's
 * thread.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.view.TouchInterceptor;

import java.util.ArrayList;

public class FavoritesListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
	
    private FavInfoAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new FavInfoAdapter(getActivity());
        Logger.d("FavListFrag","onactcrate " +  mAdapter);
        // Each add, remove or insert then redraws the list, so a drop shows at once.
        mAdapter.setNotifyOnChange(true);
        setListAdapter(mAdapter);

        // Clear any lingering cached contact names
        ContactNameCache.getInstance(getActivity().getApplicationContext()).clear();
        
        // The handler is registered after the cache is cleared, so it only hears about names
        // loaded for this list; onDestroy removes it.
        ContactNameCache.getInstance(getActivity().getApplicationContext())
        	.addOnCacheChangedListener(mContactNameHandler);

        setListAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, this);

        try {
            // Only a TouchInterceptor can report drags and drops; any other ListView type leaves
            // the list fixed and is logged.
            TouchInterceptor listView = (TouchInterceptor) getListView();
            if (listView != null) {
                listView.setDragListener(mAdapter);
                listView.setDropListener(mAdapter);
            }
        } catch (ClassCastException e) {
            Logger.w("FavListFrag", "Encountered an unexpected ListView type", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            // Position i becomes the display order of row mRowId, so the order on screen is what
            // the next displayorder sort returns.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            final int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                FavInfo info = mAdapter.getItem(i);
                ops.add(FavoritesConfig.ContactOrderInfo.buildUpdateOp(info.mRowId, i));
            }

            if (ops.size() > 0) {
                // The application context is captured because the batch runs later on another
                // thread, possibly after the activity is gone.
                final Context appContext = getActivity().getApplicationContext();
                Runnable updateTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            appContext.getContentResolver().applyBatch(
                                    "com.motorola.blur.home.widgets.contacts.favoritesconfigprovider", ops);
                        } catch (Exception e) {
                            Logger.e("FavListFrag", "Unable to update the sort order of the favorites", e);
                        }
                    }
                };
                AsyncHandler.getInstance().post(updateTask);
            }
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	ContactNameCache.getInstance(getActivity().getApplicationContext())
    		.removeOnCacheChangedDataListener(mContactNameHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favoriteslist_fragment, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                FavoritesConfig.ContactOrder.CONTENT_URI,
                FavoritesConfig.ContactOrder.PROJECTION,
                null, null,
                "displayorder ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves the current list as it is.
        if ((data != null) && (data.getCount() != 0) && (mAdapter != null)) {
            if (mAdapter.getCount() > 0) {
                mAdapter.clear();
            }

            // Rewinds to before the first row so the loop reads every row, even if the cursor was
            // moved earlier.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                FavInfo newFav = new FavInfo();
                // Column 0 is the row id and column 1 the lookup key; a row missing either stops
                // the loop, and only the rows added before it stay in the list.
                newFav.mRowId = data.getLong(0);
                newFav.mLookupKey = data.getString(1);
                if (TextUtils.isEmpty(newFav.mLookupKey) || (newFav.mRowId <= 0)) {
                    Logger.w("FavListFrag", "Encountered a malformed Forecast database row. Giving up on all rows");
                    return;
                }

                mAdapter.add(newFav);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }
    
    private static final class FavInfoAdapter extends ArrayAdapter<FavInfo>
            implements TouchInterceptor.DragListener,
                    TouchInterceptor.DropListener {
    	/**
    	 * Shared by all instances and read from resources only once.
    	 */
    	private static int sItemHeight = 0;
    	
        public FavInfoAdapter(Context context) {
            super(context,
                    R.layout.favoriteslist_row,
                    R.id.fav_row_text);
            // 0 is a sentinel value, 0 is not a valid dimension.
            if (sItemHeight == 0) {
                sItemHeight = context.getResources()
                        .getDimensionPixelSize(R.dimen.favorites_list_item_height);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Each bind restores visibility and the standard row height, so a recycled row comes
            // back in its normal state whatever was done to it before.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            final ViewGroup.LayoutParams listItemLayoutParams = view.getLayoutParams();
            if ((listItemLayoutParams != null) && (listItemLayoutParams.height != sItemHeight)) {
                listItemLayoutParams.height = sItemHeight;
                view.setLayoutParams(listItemLayoutParams);
            }

            final TextView contactNameView = (TextView) view.findViewById(R.id.fav_row_text);
            final TextView contactNumber = (TextView) view.findViewById(R.id.card_location);
            final FavInfo info = getItem(position);
            
            if (contactNameView != null) {
            	// Rows are numbered from 1, and the number shows even while the name is still
            	// loading.
            	String listNumber = Integer.toString(position+1);
                String contactName = ContactNameCache.getInstance(getContext()).getValue(info.mLookupKey);
                
                StringBuilder displayString = new StringBuilder();
                if (!TextUtils.isEmpty(contactName)) {
                    displayString.append(contactName);
                }
                contactNameView.setText(displayString);
                contactNumber.setText(listNumber);
            }
            return view;
        }

        @Override
        public void drag(int from, int to) {
        }

        @Override
        public void drop(int from, int to) {
            // With items A B C D, drop(0, 2) removes A to leave B C D, then inserts it at 2 to
            // give B C A D.
            FavInfo changingObject = getItem(from);
            if (changingObject == null) {
                Logger.w("FavListFrag", "Unable to find ForecastInfo at position, " + from);
                return;
            }

            remove(changingObject);
            insert(changingObject, to);
        }
    }
    
    /**
     * Built on the thread that creates the fragment; a cache-changed message redraws the rows, so
     * names that have finished loading appear.
     */
    private final Handler mContactNameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000 : {	// cache changed
                    if (mAdapter == null) {
                        Logger.w("FavListFrag", "Cannot refresh list, adapter is null");
                    } else {
                    	mAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };
    
    /**
     * The row id is the table key used for the order update; the lookup key selects the contact
     * name.
     */
    private static class FavInfo {
        public long mRowId;
        public String mLookupKey;
    }
}
