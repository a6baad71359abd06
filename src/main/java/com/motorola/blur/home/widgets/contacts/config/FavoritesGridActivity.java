/*
 * Shows the favorite contacts of one home-screen widget as a grid. A cursor loader reads the
 * favorites order table sorted by display order, and FavoritesGridViewAdapter draws the rows.
 * Names and photos come from a shared GridLookupCache that loads lookup info in batches on a
 * background looper; when the cache changes it messages mGridLookupHandler, which makes the
 * adapter rebind. Touches the grid does not scroll go to a gesture detector, and a fast vertical
 * fling closes the activity. A one-time pull-up hint uses flags in the out_of_box preferences, and
 * a separate thread suggests a wallpaper size at creation.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.motorola.blur.home.R;
import com.motorola.blur.home.Utilities;
import com.motorola.blur.home.WorkspaceView;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.util.BatchLoadedCache;
import com.motorola.blur.home.widgets.contacts.util.MyLooper;

import java.util.Set;

public class FavoritesGridActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
	private final static String TAG = FavoritesGridActivity.class.getSimpleName();
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id; the value is
	 * passed to the adapter and to the editor launch intent.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private FavoritesGridViewAdapter mAdapter;
    private GridView mGridView;
    private GestureDetector mMotionDetect;
    private SharedPreferences mSettings;
    protected static boolean SHOWING_ZERO = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is set to cancelled before anything else, so any early finish reports
		// cancellation to the caller.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger.w(TAG, "Cannot show favorites. Invalid widget id: ", Integer.valueOf(mAppWidgetId));
            finish();
        }
        setContentView(R.layout.fragment_favoritesgrid_view);
		
		// Construct an adapter for the activity window.
		mAdapter = new FavoritesGridViewAdapter(this, mAppWidgetId);
		mGridView = (GridView) findViewById(R.id.fav_grid);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// Loader id 0 is the only loader here; its callbacks below swap the cursor into the
		// adapter.
		getLoaderManager().initLoader(0, null, this);
		
		// Gesture Detection
		mMotionDetect = new GestureDetector(this, new ActivityCloseListener());
		
		// The out_of_box preferences hold two flags: swiped is set once the activity has been
		// opened, and upswipe is set once the pull-up hint has been shown or dismissed.
		mSettings = getSharedPreferences("out_of_box", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		
		// Shut off pull up box once the grid view can be scrolled
		mGridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Once the grid has content to scroll, the hint is dismissed for good and the
				// touch is left to the grid; otherwise the gesture detector gets it, so a fling
				// can close the activity.
				if(isGridViewScrollable())
					turnOffUpswipeBox(true);
				
				if(isGridViewScrollable())	// scrolling, let the grid handle the event
					return false;
				
				return mMotionDetect.onTouchEvent(event);
			}			
		});
		
		// Get changes to the lookup info cache
		GridLookupCache.getInstance(getApplicationContext()).addOnCacheChangedListener(mGridLookupHandler);
		
		// First time you get here - refresh the widget
		if (mSettings.getInt("swiped", 0) == 0) {
			editor.putInt("swiped", 1);
			editor.apply();
			
			FavoritesConfigService.refreshWidget(getApplicationContext());
		}
		setWallpaperDimension();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hides the hint again on return once it has already been shown or dismissed.
		if (mSettings.getInt("upswipe", 0) != 0)
			turnOffUpswipeBox(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.cleanup();
		}
		
		// Unregistering comes before clearing so the handler gets no messages for a destroyed
		// activity; clearing makes the next grid reload lookup info.
		GridLookupCache.getInstance(getApplicationContext()).removeOnCacheChangedDataListener(mGridLookupHandler);
		GridLookupCache.getInstance(getApplicationContext()).clear();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches outside the grid also reach the detector, so a fling anywhere on the window can
        // close it.
        return mMotionDetect.onTouchEvent(me);
    }
	
	/**
	 * Opens the favorites editor for this widget; if that activity is missing, the failure is only
	 * logged.
	 */
	public void plusClick(View view) {
        Logger.d(TAG, "PLUS CLICKING");
        Intent ccIntent = FavoritesEditorActivity.getLaunchIntent(this, mAppWidgetId);
        try {
            startActivity(ccIntent);
        } catch (ActivityNotFoundException e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Activity FavoritesConfigActivity NOT found");
            }
        }
    }
	
	/**
	 * Opens FavoritesConfigActivity with no widget id attached.
	 */
	public void gearClick(View view) {
        Logger.d(TAG, "GEAR CLICKING");
        Intent ccIntent = new Intent(this, FavoritesConfigActivity.class);
        try {
            startActivity(ccIntent);
        } catch (ActivityNotFoundException e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Activity FavoritesConfigActivity NOT found");
            }
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reads the same favorites order table as the list fragment, sorted by the displayorder
		// column.
		return new CursorLoader(this,
                FavoritesConfig.ContactOrder.CONTENT_URI,
                FavoritesConfig.ContactOrder.PROJECTION,
                null, null, 
                "displayorder ASC");
	}
	
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mAdapter != null){
            mAdapter.swapCursor(cursor);
        }
		
		// This count is the number of favorites, not grid cells; zero swaps the gear for the large
		// hint.
		int numFavs = cursor.getCount();
		initIconsAndHint(numFavs);
		
		// The adapter pads its count to at least grid_items_default cells, so the grid count
		// equals that default whenever the favorites plus the add cell fit in it. Only then is the
		// hint shown, and the upswipe flag is stored so it never shows again. With more favorites
		// the hint is hidden and the flag stored; once the flag is set, the hint is just hidden.
		if (mSettings.getInt("upswipe", 0) == 0) {
        	int itemsDefault = getResources().getInteger(R.integer.grid_items_default);
        	if (mGridView.getCount() <= itemsDefault) {
	            SharedPreferences.Editor editor = mSettings.edit();
	            turnOnUpswipeBox();
				editor.putInt("upswipe", 1);
				editor.apply();
        	} else {
        		turnOffUpswipeBox(true);
        	}
        } else {	// already shown once, just hide the pull-up box
        	turnOffUpswipeBox(false);
        }
	}
	
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
            // Releases the old cursor from the adapter when the loader's data is reset.
            mAdapter.swapCursor(null);
        }
	}
	
	private boolean isGridViewScrollable() {
		if (mGridView != null) {
			// Scrollable means the grid can move in either direction from where it is; before the
			// grid exists the answer is false.
			return (mGridView.canScrollVertically(-1) || mGridView.canScrollVertically(1));
		}
		return false;
	}
	
	// show the hint instead of the gear if there are 0 faves
	private void initIconsAndHint(int numFavs) {
		ImageView gear = (ImageView)findViewById(R.id.fav_grid_gear);
		ImageView hint = (ImageView)findViewById(R.id.hint_large);
		TextView hintText = (TextView)findViewById(R.id.hint_large_text);
		
		if (numFavs == 0) {
			gear.setVisibility(View.GONE);
			hint.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
		} else {
			gear.setVisibility(View.VISIBLE);
			hint.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When full is true, the upswipe flag is also stored so the hint stays hidden in later
	 * sessions; when false, only the views are hidden.
	 */
	private void turnOffUpswipeBox(boolean full) {	
		if (full) {
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putInt("upswipe", 1);
			editor.apply();
		}
		
		ImageView pullUpBox = (ImageView)findViewById(R.id.pull_up_box);
		TextView pullUpBoxText = (TextView)findViewById(R.id.pull_up_box_text);
		
		pullUpBox.setVisibility(View.GONE);
		pullUpBoxText.setVisibility(View.GONE);
	}
	
	private void turnOnUpswipeBox() {
		ImageView pullUpBox = (ImageView)findViewById(R.id.pull_up_box);
		TextView pullUpBoxText = (TextView)findViewById(R.id.pull_up_box_text);
		
		pullUpBox.setVisibility(View.VISIBLE);
		pullUpBoxText.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Types come from the adapter: 0 is a contact and 1 is the trailing add cell. Filler cells
		// are type 2, match no case and do nothing.
		int type = mAdapter.getItemViewType(position);
        switch (type) {
            case 0:	// contact cell
            	onClickQuickContact(view);
            	break;
            case 1:	// add-favorite cell
            	startActivity(FavoritesEditorActivity.getLaunchIntent(this, mAppWidgetId));
            	break;
        }
    }
	
	/**
	 * Passes the cell click to its badge, which acts on the contact URI assigned in bindView.
	 */
	private void onClickQuickContact(View view) {
        try {
        	QuickContactBadge contactPhoto = (QuickContactBadge) view.findViewById(R.id.favorites_item_photo);
        	contactPhoto.performClick();
        } catch (ClassCastException e) {
            // We got some type of view that we clearly weren't expecting
            Logger.w(TAG, "Expected QuickContactBadge view type at this id", e);
        }
    }
	
	/**
	 * Created while the activity is being constructed, so it uses that thread's looper and
	 * messages are handled on the main thread where the adapter may be touched.
	 */
	private final Handler mGridLookupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000 : {	// cache changed
                    if (mAdapter == null) {
                        Logger.w(TAG, "Cannot refresh grid view, adapter is null");
                    } else {
                    	// Rebinding the visible cells makes bindView call getLookupInfo again and
                    	// pick up newly loaded values.
                    	mAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };
    
	/**
	 * Cache keyed by contact lookup key; missing entries are filled in batches through
	 * batchLoadValuesHook on the looper given to the constructor.
	 */
	static final class GridLookupCache extends BatchLoadedCache<String, ContactUtils.LookupInfo> {
        private static GridLookupCache sInstance;
        private final Context mContext;

        public GridLookupCache(Context context,
                int maxCacheSize,
                int numKeysCollectedBeforeBatchLoad,
                long millisDelayBeforeBatchLoad,
                Looper handlerLooper) {
            super(maxCacheSize, 
                    numKeysCollectedBeforeBatchLoad, 
                    millisDelayBeforeBatchLoad, 
                    handlerLooper);
            mContext = context;
        }

        @Override
        public int batchLoadValuesHook(Set<String> keys) {
            // Each key gets its own content resolver query, and the result is stored under that
            // key; the returned count is always the number of keys asked for.
            for (String lookupKey : keys) {
            	ContactUtils.LookupInfo lookupInfo = ContactUtils.queryLookupInfo(mContext.getContentResolver(), lookupKey);
                setValue(lookupKey, lookupInfo);
            }
            return keys.size();
        }
        
        /**
         * Created lazily on first use, with maxCacheSize 50, numKeysCollectedBeforeBatchLoad 8 and
         * millisDelayBeforeBatchLoad 50 on MyLooper's singleton looper. The context passed first
         * is kept for all later queries, which is why callers pass the application context.
         */
        static GridLookupCache getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new GridLookupCache(context, 50, 8, 50, MyLooper.singleton());
            }
            return sInstance;
        }
	}
	
	class ActivityCloseListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling first dismisses the hint for good if that has not been recorded yet.
            if (mSettings.getInt("upswipe", 0) == 0) {
                turnOffUpswipeBox(true);
            }

            // Only a vertical speed above 450 pixels per second closes the activity; returning
            // false leaves the event unconsumed.
            if (Math.abs(velocityY) > 450) {
                finish();
            }
            return false;
        }
    }
	
	/*** Suggest the wallpaper dimensions on a background thread ***/
    protected void setWallpaperDimension() {
	    Display display = getWindowManager().getDefaultDisplay();
	    final int width;
	    final int height;
	    
	    // The navigation bar height is added to the reported display height, so the size covers
	    // the full panel.
	    int navBarHeight = (int) getResources().getDimension(
	            R.dimen.navigation_bar_height);
	    int fakedDisplayHeight = display.getHeight() + navBarHeight;        

        boolean largeScreen = getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        int maxDim = Math.max(display.getWidth(), fakedDisplayHeight);
        int minDim = Math.min(display.getWidth(), fakedDisplayHeight);
        // Large screens take their width from the workspace's travel ratio. Other screens get
        // twice the short side, but never less than the long side: a 480 by 800 display with a
        // 48-pixel bar gives maxDim 848 and minDim 480, so 960 by 848.
        if (largeScreen) {
            float ratio = WorkspaceView.wallpaperTravelToScreenWidthRatio(maxDim, minDim);
            width = (int)(maxDim * ratio);
            height = maxDim;
        } else {
        	width = Math.max((int)(minDim * 2.0f), maxDim);
        	height = maxDim;
        }

	    // The wallpaper call runs off the main thread; width and height are final so the thread
	    // can capture them.
	    Thread t = new Thread("FavoritesGridActivity.setWallpaperDimension") {
			@Override
			public void run() {
                WallpaperManager wp = WallpaperManager.getInstance(FavoritesGridActivity.this);
                Utilities.wpm_suggestDesiredDimensionsForWebtop(wp, width, height);
			}
		};
		t.start();
	}
}
