/*
 * Sets up shared home-screen state: a config manager, an icon cache and a workspace model that is
 * registered for package, external-storage, locale, configuration and search broadcasts. Any
 * change under the favorites content URI marks the workspace dirty and restarts its loader. The
 * apps model is built lazily, with a first attempt on a background thread started in onCreate.
 * Per-profile "favorites loaded" flags are kept in shared preferences with an in-memory cache, and
 * onTerminate undoes the receiver and observer registration.
 */
package com.motorola.blur.home;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.blur.apps.AppsModel;
import com.motorola.blur.home.product.config.ProductConfigManager;
import com.motorola.blur.home.provider.LauncherSettings;
import com.motorola.blur.home.widgets.contacts.config.FavoritesConfigService;

import java.lang.ref.WeakReference;

public class LauncherApplication extends Application {

    public WorkspaceModel mModel;
    public IconCache mIconCache;
    private ProductConfigManager mConfigManager;
    /**
     * Weak, so this object does not keep the provider alive; getLauncherProvider returns null once
     * it is collected and needs setLauncherProvider to have run first.
     */
    WeakReference<WorkspaceProvider> mLauncherProvider;

    private AppsModel mAppsModel;

    /**
     * One cached flag per profile, so profile must be 0 or 1; a value only becomes true and is
     * then never read back from preferences.
     */
    private boolean[] mLoadedFavorites = new boolean[] {
            false, false
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mConfigManager = new ProductConfigManager(this);
        // The icon cache is built before the model because the model's constructor takes it.
        mIconCache = new IconCache(this);
        mModel = new WorkspaceModel(this, mIconCache);

        // Register intent receivers
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // The package broadcasts only match a filter with the "package" data scheme, which is why
        // they are kept apart from the scheme-less actions below.
        filter.addDataScheme("package");
        registerReceiver(mModel, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mModel, filter);
        filter = new IntentFilter();
        filter.addAction(SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED);
        registerReceiver(mModel, filter);
        filter = new IntentFilter();
        filter.addAction(SearchManager.INTENT_ACTION_SEARCHABLES_CHANGED);
        registerReceiver(mModel, filter);

        // Register observer to spot changes to the favorites table and notify loaders to reload.
        ContentResolver resolver = getContentResolver();
        // True means changes to any descendant URI of the favorites table also notify the
        // observer.
        resolver.registerContentObserver(LauncherSettings.Favorites.CONTENT_URI, true, mFavoritesObserver);

        // Load the apps model in a separate thread
        new Thread() {
            @Override
            public void run() {
                try {
                    // getAppsModel is synchronized, so a caller on another thread waits for this
                    // build instead of creating a second model.
                    getAppsModel();
                } catch (Exception e) {
                    // On failure the field stays null and the next getAppsModel call tries again.
                    Log.w("LauncherApplication", "Exception when getting apps model " + e);
                }
            }
        }.start();

        FavoritesConfigService.init(this);

        HomeCheckin.startChecking(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // One call removes all four registrations of mModel made in onCreate.
        unregisterReceiver(mModel);

        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(mFavoritesObserver);

        // Stop logging
        HomeCheckin.stopCheckin();
    }

    WorkspaceModel setLauncher(HomeActivity launcher) {
        // The activity becomes the model's callback target, and the same model is returned for its
        // use.
        mModel.setCallbacks(launcher);
        return mModel;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    WorkspaceModel getModel() {
        return mModel;
    }

    void setLauncherProvider(WorkspaceProvider provider) {
        mLauncherProvider = new WeakReference<WorkspaceProvider>(provider);
    }

    WorkspaceProvider getLauncherProvider() {
        return mLauncherProvider.get();
    }

    public boolean isScreenLarge() {
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * 1 for large or xlarge screen layouts, otherwise 0.
     */
    public int getDisplaySize() {
        if (isScreenLarge()) {
            return 1;
        } else
            return 0;
    }

    public static boolean isScreenLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public float getScreenDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public synchronized AppsModel getAppsModel() {
        if (mAppsModel == null) {
            mAppsModel = new AppsModel(this);
        }

        return mAppsModel;
    }

    /**
     * Product config file
     */
    public ProductConfigManager getConfigManager() {
        return mConfigManager;
    }

    /**
     * The Handler binds to the thread that creates the application, so onChange runs there.
     */
    private final ContentObserver mFavoritesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mModel.setWorkspaceDirty();
            mModel.startLoader(LauncherApplication.this, false);
        };
    };

    /**
     * For profile 0 the older "favpress" flag counts first; otherwise the cache is checked and,
     * while false, the default preferences are re-read, e.g. profile 1 reads
     * "preferences.favorite.loaded1".
     */
    public boolean isFavoriteLoaded(int profile) {
        boolean isLoaded = false;

        // The old stuff.
        if (profile == 0) {
            if (areOldFavoritesLoaded(this)) {
                isLoaded = true;
            }
        }

        // The new stuff.
        // mLoadedFavorites[profile] acts as a 1st level cache.
        if (isLoaded == false) {
            if (mLoadedFavorites[profile] == false) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                mLoadedFavorites[profile] = prefs.getBoolean(
                        "preferences.favorite.loaded" + profile, false);
            }

            isLoaded = mLoadedFavorites[profile];
        }

        return isLoaded;
    }

    private String favLoadedSharePrefKeyForProfile() {
        // Always the profile 0 key, since only profile 0 consults the older flag.
        return "fav_loaded.0";
    }

    private boolean areOldFavoritesLoaded(Context context) {
        return getSharedPreferences(context).getBoolean(favLoadedSharePrefKeyForProfile(), false);
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("favpress", Context.MODE_PRIVATE);
    }

    public void setFavoriteLoaded(int profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preferences.favorite.loaded" + profile, true);
        // commit writes synchronously before the cache is updated, so the cached true always
        // matches stored data.
        editor.commit();

        mLoadedFavorites[profile] = true;
    }
}
