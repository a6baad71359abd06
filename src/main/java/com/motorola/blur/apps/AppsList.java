/*
 * Keeps the list of launchable activities (data) together with the changes gathered since the last
 * notification (added, removed, modified). It rebuilds them on LoaderThreads, which run one after
 * another: each new thread joins the previous one, and a full load also stops it. Package
 * broadcasts arrive in onReceive, which maps them to load modes. When a load changes the data,
 * notifyCallbacks swaps out the pending change lists and posts bind calls through mHandler, either
 * to one given callback or to each weakly held registered callback. Broadcasts are ignored until a
 * full load has filled data.
 */
package com.motorola.blur.apps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.DeferredHandler;
import com.motorola.blur.home.HomeActivity;
import com.motorola.blur.home.HomeApplication;
import com.motorola.blur.home.IconCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the list of all applications for the all apps group.
 */
public class AppsList extends BroadcastReceiver {
    static final String TAG = "Launcher";

    /**
     * Load modes given to startLoader and LoaderThread; MODE_NONE is passed only when existing
     * data is rebound without any load.
     */
    final static int MODE_ALL = 0;
    final static int MODE_ADD = 1;
    final static int MODE_REMOVE = 2;
    final static int MODE_UPDATE = 3;
    final static int MODE_AVAILABLE = 4;
    final static int MODE_UNAVAILABLE = 5;
    final static int MODE_NONE = -1;
    
    /**
     * Every bind call and the garbage-collection request after a full load are posted through this
     * handler, not run directly on the loader thread.
     */
    final DeferredHandler mHandler = new DeferredHandler();

    public static interface Callback {
        public void bindAllApplications(ArrayList<ApplicationInfo> apps);
        public void bindAppsAdded(ArrayList<ApplicationInfo> apps, boolean needUpdate, boolean resumeOnWait);
        public void bindAppsUpdated(ArrayList<ApplicationInfo> apps);
        public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean removeAll);
    }

    /**
     * The full current list. The three lists below collect changes until notifyCallbacks replaces
     * them with new empty lists.
     */
    public ArrayList<ApplicationInfo> data =
        new ArrayList<ApplicationInfo>();
    public ArrayList<ApplicationInfo> added =
        new ArrayList<ApplicationInfo>();
    public ArrayList<ApplicationInfo> removed =
        new ArrayList<ApplicationInfo>();
    public ArrayList<ApplicationInfo> modified =
        new ArrayList<ApplicationInfo>();

    /**
     * Registered callbacks are held weakly; references whose callback has been collected are
     * removed in notifyCallbacks.
     */
    ArrayList<WeakReference<Callback>> mCallbacks = new ArrayList<WeakReference<Callback>>();
    private LoaderThread mLoaderThread;

    HomeApplication mApp;
    /**
     * Guards changes to data and the change lists against the swap in notifyCallbacks.
     */
    Object mLock = new Object();
    IconCache mIconCache;

    public AppsList(HomeApplication app, IconCache iconcache) {
        mApp = app;
        mIconCache = iconcache;
    }

    /**
     * Without reload, if data is already filled, the existing list is rebound at once and no
     * thread starts.
     */
    public void loadApps(boolean reload, Callback bindCallback) {
        startLoader(MODE_ALL, null, reload, bindCallback, null);
    }

    /**
     * Receives notifications when applications are added/removed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG + ".AppsList", "onReceive(), intent=" + intent);
        Log.d(TAG + ".AppsList", "onReceive(), data.size()=" + data.size());
        // Every broadcast is dropped while data is empty, including after a full load that found
        // no apps.
        if (data.size() == 0) {
            // can't update if we don't have all apps there.
            return;
        }

        final String action = intent.getAction();
        if (action == null)
            return;

        String[] packages;
        boolean replacing;

        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            // The package name is the scheme-specific part of the package data URI, for example
            // "package:com.example" gives "com.example".
            packages = new String[]{ intent.getData().getSchemeSpecificPart()};
            startLoader(MODE_UPDATE, packages, false, null, null);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // a replaced package is handled when it is added again
            replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if( !replacing){
                packages = new String[]{ intent.getData().getSchemeSpecificPart()};
                startLoader(MODE_REMOVE, packages, false, null, null);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            packages = new String[]{ intent.getData().getSchemeSpecificPart()} ;
            // A reinstall that replaces an existing package is handled as an update, not an add.
            replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if( !replacing){
                startLoader(MODE_ADD, packages, false, null, null);
            } 
            
            else{
                startLoader(MODE_UPDATE, packages, false, null, null);
            }
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            // Availability changes carry a list of packages instead of a URI. The HomeActivity
            // callback, if one is registered, is passed as the exclude argument.
            packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packages != null) {
                Callback callback = findHomeActivityCallBack();
                startLoader(MODE_AVAILABLE, packages, false, null, callback);
            }
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            packages = intent.getStringArrayExtra(
                    Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packages != null) {
                Callback callback = findHomeActivityCallBack();
                startLoader(MODE_UNAVAILABLE, packages, false, null, callback);
            }
        }
       
    }

    /**
     * Synchronized so that loader threads are created and chained in call order; the new thread
     * gets the previous one to wait for.
     */
    private synchronized void startLoader(int mode, String[] packages, boolean reload,
                Callback bindCallback, Callback excludeCallback) {
        // MODE_ALL without reload and with data present binds the current data on the calling
        // thread through notifyCallbacks, marked as a reload.
        if (mode == MODE_ALL && !reload && data.size() != 0) {
            notifyCallbacks(bindCallback, excludeCallback, true, MODE_NONE);
        } else {
            mLoaderThread = new LoaderThread(mLoaderThread, mode, packages, bindCallback,
                    excludeCallback);
            mLoaderThread.start();
        }
    }

    /**
     * With a given bindCallback, only that callback is notified, once. Otherwise every live
     * registered callback is notified, from newest to oldest. reload posts bindAllApplications
     * with the live data list; otherwise each non-empty change list is posted to its own bind
     * method.
     */
    void notifyCallbacks(Callback bindCallback, Callback excludeCallback, 
            boolean reload, final int mode) {
        // Drop the callbacks that have been garbage collected, unless a single callback is given
        int N = mCallbacks.size();
        // Walks backward, so removing an entry does not skip the next one; the cleanup runs only
        // when no single callback is given.
        while (--N >= 0 && bindCallback == null) {
            WeakReference<Callback> developerCb = mCallbacks.get(N);
            Callback cb = developerCb.get();
            if (cb == null) {
                mCallbacks.remove(developerCb);
            }
        }

        // Keeps the current change lists, then installs empty ones under mLock. Posted runnables
        // see only the old lists, and later loader writes go to the new ones: an app added after
        // this point appears in the next notification.
        final ArrayList<ApplicationInfo> finalData = data;
        final ArrayList<ApplicationInfo> oldAdded = added;
        final ArrayList<ApplicationInfo> oldRemoved = removed;
        final ArrayList<ApplicationInfo> oldModified = modified;
        synchronized (mLock) {
            added = new ArrayList<ApplicationInfo>();
            removed = new ArrayList<ApplicationInfo>();
            modified = new ArrayList<ApplicationInfo>();
        }

        // The second condition keeps the loop running once for a given bindCallback even when
        // nothing is registered; the check at the bottom ends it after that single pass.
        for (int i = mCallbacks.size() - 1; i >= 0 || bindCallback != null; --i) {
            final Callback cb;
            if (bindCallback != null) {
                cb = bindCallback;
            } else {
                WeakReference<Callback> weakCb = mCallbacks.get(i);
                cb = weakCb.get();
                if (cb == null) continue;
            }
            if (reload) {
                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.bindAllApplications(finalData);
                    }
                });
            } else {
                if (oldAdded.size() > 0) {
                    mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.bindAppsAdded(oldAdded, true, mode == MODE_AVAILABLE);
                        }
                    });
                }
                // Cached icons of removed apps are dropped before the removal is posted; this runs
                // again for each callback notified.
                if (oldRemoved.size() > 0) {
                    for(ApplicationInfo info : oldRemoved) {
                      mIconCache.remove(info.intent.getComponent());
                    }
                    mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The remove-all flag is true only for apps that became
                                // unavailable; likewise the add call's last flag is true only for
                                // apps that became available.
                                cb.bindAppsRemoved(oldRemoved, mode == MODE_UNAVAILABLE);
                        }
                    });     
                }
                if (oldModified.size() > 0) {
                    mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.bindAppsUpdated(oldModified);
                        }
                    });
                }
            }
            // a single given callback is notified only once
            if (bindCallback == cb)
                break;
        }
    }


    /**
     * One load job. It first waits for the previous job's thread, then applies its mode to data
     * and the change lists. It notifies callbacks only if something changed, and it checks
     * mStopped between steps so a newer full load can cut it short.
     */
    class LoaderThread extends Thread {
        private Thread mWaitThread;
        private boolean mStopped;
        private int mMode;
        private String[] mPackages; 
        // the only callback to bind to instead of all registered ones
        private Callback mOnlyCallback = null;
        private Callback mExcludeCallback = null;

        public LoaderThread(LoaderThread waitThread, int mode, 
                String[] packages, Callback bindCallback, Callback excludeCallback) {
            // Only a full load stops the job before it; other modes just wait for it to finish.
            if(waitThread != null && mode == MODE_ALL){//MODE_ALL shall interrupt other job.
                waitThread.stopLocked();
            }
            mWaitThread = waitThread;

            mMode = mode;
            mPackages = packages; 
            mOnlyCallback = bindCallback;
            mExcludeCallback = excludeCallback;
        }

        /**
         * Sets the stop flag under this thread's monitor; the loops in this class check it and
         * return false, so a stopped job never notifies.
         */
        public void stopLocked() {
            synchronized (LoaderThread.this) {
                mStopped = true;
                notify();
            }
        }

        @Override
        public void run() {
            // Wait for the currently running thread to finish
            if (mWaitThread != null) {
                // Retries the join until it succeeds, so an interrupt cannot make this job overlap
                // the previous one.
                boolean done = false;
                while (!done) {
                    try {
                        mWaitThread.join();
                        done = true;
                    } catch (InterruptedException ie) {
                        // Ignore
                    }
                }
                mWaitThread = null;
            }
            // A full load notifies with reload true, which rebinds the whole list instead of
            // posting changes.
            boolean isChanged = false;//whether loading job changes the package list data.
            Log.d(TAG,"AppsList load mMode =" + mMode);
            switch(mMode) {
                case MODE_ALL:
                    isChanged = loadAll();//if return false, no need to notify callbacks.
                    break;
                case MODE_ADD:
                case MODE_AVAILABLE:
                    isChanged = addPackage(mPackages);
                    break;
                case MODE_REMOVE:
                case MODE_UNAVAILABLE:
                    isChanged = removePackage(mPackages);
                    break;
                case MODE_UPDATE:
                    isChanged = updatePackage(mPackages);
                    break;
            }
            if (isChanged) {
                notifyCallbacks(mOnlyCallback, mExcludeCallback, mMode == MODE_ALL, mMode);
            }
            // The garbage-collection request is posted after every full-load job, whether or not
            // the load succeeded.
            if(mMode == MODE_ALL){//System.gc when finish load all app list
                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        Log.d(TAG, "System.gc when finish load all app list ");
                            System.gc();
                    }
                });

            }

        }

        /**
         * Clears data and every change list first; a stop or an empty query then returns false,
         * leaving data empty or partly filled and unannounced.
         */
        private boolean loadAll() {
            synchronized(mLock) {
                data.clear();
                added.clear();
                removed.clear();
                modified.clear();
            }
            
            final PackageManager packageManager = mApp.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
            if (mStopped || apps == null) {
                return false;
            }
            final int N = apps.size();

            if(N == 0){
                return false;
            }

            for (int i=0; i<N; i++) {
                if (mStopped) {
                    return false;
                }
                final ResolveInfo resolveInfo = apps.get(i);
                add(new ApplicationInfo(resolveInfo, mIconCache));
            }
            return true;
        }

        /**
         * add skips activities already in data, so repeated add broadcasts do not duplicate
         * entries.
         */
        public boolean addPackage(String[] packages) {
            final List<ResolveInfo> matches = findActivitiesForPackages(packages);
            if (mStopped || matches == null || matches.size() == 0) {
                return false;
            }

            for (ResolveInfo info : matches) {
                 if (mStopped) {
                    return false;
                }
                add(new ApplicationInfo(info, mIconCache));
            }
            return true;
        }

        /**
         * Walks data backward so that removing index i does not shift entries not yet visited;
         * each removal is recorded in removed and its cached icon dropped.
         */
        public boolean removePackage(final String[] packages) {
            if (packages == null || packages.length == 0) {
                return false;
            }
            boolean isChanged = false;
            for (int i = data.size()-1; i >= 0; --i) {
                 if (mStopped) {
                    return false;
                }
                final ApplicationInfo applicationInfo = data.get(i);
                final ComponentName component = applicationInfo.intent.getComponent();
                for (String pkg : packages) {
                    if (pkg.equals(component.getPackageName())) {
                        synchronized(mLock) {
                            removed.add(applicationInfo);
                            data.remove(i);
                        }                
                        // Ensure that we replace Icons later
                        mIconCache.remove(component);
                        isChanged = true;
                    }
                }
            }
            return isChanged;
        }


        /**
         * Runs in two passes. First it removes the apps of the given packages whose activity is no
         * longer among the launcher matches. Then, for each match, it adds the activity if it is
         * missing, or refreshes its title and icon and records it as modified.
         */
        public boolean updatePackage(final String[] packages) {
            final List<ResolveInfo> matches = findActivitiesForPackages(packages);
            if (mStopped) {
                return false;
            }
            boolean isChanged = false;
            for (int i = data.size()-1; i >= 0; --i) {
                 if (mStopped) {
                    return false;
                }
                final ApplicationInfo applicationInfo = data.get(i);
                final ComponentName component = applicationInfo.intent.getComponent();
                for (String pkg : packages) {
                    if (pkg.equals(component.getPackageName())) {
                        if (!findActivity(matches, component)) {
                            synchronized(mLock) {
                                removed.add(applicationInfo);
                                data.remove(i);
                            }
                            // ensure we pick up the new Icons
                            mIconCache.remove(component);
                            isChanged = true;
                        }
                    }
                }
            }
            
            final int N = matches == null ? 0 : matches.size();
            for (int i=0; i<N; i++){
                if (mStopped) {
                    return false;
                }
                final ResolveInfo info = matches.get(i);
                final String pkgName = info.activityInfo.applicationInfo.packageName;
                final String clsName = info.activityInfo.name;
                ApplicationInfo match = null;
                // Scans all of data, so if several entries share the component, the last one
                // becomes the match.
                for (ApplicationInfo appInfo : data) {
                    final ComponentName component = appInfo.intent.getComponent();
                    if (pkgName.equals(component.getPackageName())
                        && clsName.equals(component.getClassName())) {
                        match = appInfo;
                    }
                }
                if (match == null) {
                    add(new ApplicationInfo(info, mIconCache));
                    isChanged = true;
                } else {
                    // Drops the cached icon first so getTitleAndIcon loads the current one rather
                    // than the cached one.
                    mIconCache.remove(match.componentName);
                    mIconCache.getTitleAndIcon(match, info);
                    synchronized(mLock){
                        isChanged = true;
                        modified.add(match);
                    }
                }
            }          
            return isChanged;
        }


  
        /**
         * Matches on full component name equality; used by add to reject duplicates.
         */
        private boolean findActivity(ArrayList<ApplicationInfo> apps, ComponentName component) {
            if (apps != null) {
                final int N = apps.size();
                for (int i = 0; i < N; i++) {
                    final ApplicationInfo info = apps.get(i);
                    if (info.componentName.equals(component)) {
                        return true;
                    }
                }
            }
            return false;
        }



        /**
         * Compares class names only, so an activity with the same class name in another package in
         * the list also counts as found.
         */
        private boolean findActivity(List<ResolveInfo> apps, ComponentName component) {
            if (apps == null || component == null) {
                return false;
            }

            final String className = component.getClassName();
            for (ResolveInfo info : apps) {
                final ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo.name.equals(className)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Returns null when no packages are given or no launcher activity exists; otherwise
         * returns the launcher activities of the given packages, possibly none. The break adds
         * each activity at most once even if a package is named twice.
         */
        private List<ResolveInfo> findActivitiesForPackages(final String[] packages) {
            if (packages == null || packages.length == 0) {
                return null;
            }
            final PackageManager packageManager = mApp.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
            if (apps == null || apps.size() == 0) {
                return null;
            }
            final List<ResolveInfo> matches = new ArrayList<ResolveInfo>();

            // Keep the launcher activities that belong to one of the given packages
            final int count = apps.size();
            for (int i = 0; i < count; ++i) {
                ResolveInfo info = apps.get(i);
                final ActivityInfo info2 = info.activityInfo;
                for (String pkg : packages) {
                    if (pkg.equals(info2.packageName)) {
                        matches.add(info);
                        break;
                    }
                }
            }
            return matches;
        }

        /**
         * Appends to data and added together under mLock, so a notification snapshot never sees
         * one without the other.
         */
        private void add(ApplicationInfo application) {
            if (!findActivity(data, application.componentName)) {
                synchronized (mLock) {
                    data.add(application);
                    added.add(application);
                }
            }
        }
    }

    /**
     * Ignores a callback already registered (same object); references whose callback was collected
     * are not cleared here.
     */
    public void addCallback(Callback callback) {
        int N = mCallbacks.size();
        while (--N >= 0) {
            Callback cb = mCallbacks.get(N).get();
            if (cb == callback) {
                return;
            }
        }
        mCallbacks.add(new WeakReference<Callback> (callback));        
    }

    /**
     * Searches from the most recently registered callback and returns the first live one that is a
     * HomeActivity, or null.
     */
    private Callback findHomeActivityCallBack() {
        Callback callback = null; 
        int N = mCallbacks.size();
        while (--N >= 0) {
            callback = mCallbacks.get(N).get();
            if (callback instanceof HomeActivity) {
                  return callback;
            }
        }
        return null;
    }
}
