/*
 * Keeps a stored ordering of favorite contacts in step with the contacts provider's starred
 * contacts, and tells the contacts widget when to redraw. Callers never touch the service
 * directly: the static helpers start it with an action intent, onStartCommand forwards each intent
 * to a handler on one background thread, and handleIntent dispatches by action, so every
 * reconcile, insert, delete and refresh runs one at a time on that thread. Two content observers
 * feed changes back in as further intents: contact changes trigger a favorites reconcile, and
 * config changes trigger a widget refresh. LookupCache holds the last seen data per lookup key, so
 * a reconcile can tell whether anything visible changed.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.Contacts;

import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.ContactsHeroWidgetProvider;
import com.motorola.blur.home.widgets.contacts.config.ContactUtils.LookupCache;
import com.motorola.blur.home.widgets.contacts.config.ContactUtils.LookupInfo;
import com.motorola.blur.home.widgets.contacts.config.FavoritesConfig.ContactOrder;
import com.motorola.blur.home.widgets.contacts.config.FavoritesConfig.ContactOrderInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesConfigService extends Service {

    /**
     * Turns any change under the contacts strequent URI into a favorites reconcile request; it
     * only starts the service, so the heavy work still runs on the service's background thread.
     */
    private static final class ContactsDataObserver extends BaseContentObserver {

        private static final String TAG = ContactsDataObserver.class.getSimpleName();

        private final Context mContext;

        public ContactsDataObserver(Context context, Handler handler) {
            super(TAG, handler);
            mContext = context;
        }

        @Override
        public void doOnContentChanged() {
            refreshFavorites(mContext);
        }
    }

    /**
     * Turns a change to the favorites config table into a widget refresh, which is how inserts and
     * deletes made by doRefreshFavorites reach the widget.
     */
    private static final class FavConfigDataObserver extends BaseContentObserver {

        private static final String TAG = FavConfigDataObserver.class.getSimpleName();

        private final Context mContext;

        public FavConfigDataObserver(Context context, Handler handler) {
            super(TAG, handler);
            mContext = context;
        }

        @Override
        public void doOnContentChanged() {
            refreshWidget(mContext);
        }
    }

    private static final String TAG = FavoritesConfigService.class.getSimpleName();

    /**
     * Shared by both observers for their callbacks; it is created with the looper of the thread
     * that first loads this class.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Guards the two observer fields, since registration runs from onCreate on the main thread and
     * from the background handler, and unregistration runs from onDestroy.
     */
    private final Object mLock = new Object();

    private Looper mServiceLooper;

    private ServiceHandler mServiceHandler;

    private ContactsDataObserver mContactsDataObserver;

    private FavConfigDataObserver mFavConfigDataObserver;

    @Override
    public void onCreate() {
        super.onCreate();

        // One background thread per service instance serializes all intent handling.
        HandlerThread thread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Registers the observers again when the service is recreated while widgets still exist,
        // without waiting for an init intent.
        if (ContactsHeroWidgetProvider.hasWidgets(getApplicationContext())) {
            registerDataObservers();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are not queued.
        if (intent != null && intent.getAction() != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = MSG_HANDLE_INTENT;
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterDataObservers();

        // Quitting the looper drops any still-queued messages, including a scheduled widget
        // refresh.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each static entry point builds an action intent and starts this service, so callers only
     * enqueue work and return.
     */
    public static final void init(Context context) {
        Intent i = new Intent(ACTION_INIT);
        startService(context, i);
    }

    public static final void onWidgetEnabled(Context context) {
        Intent i = new Intent(ACTION_WIDGET_ENABLED);
        startService(context, i);
    }

    public static final void onWidgetDisabled(Context context) {
        Intent i = new Intent(ACTION_WIDGET_DISABLED);
        startService(context, i);
    }

    /**
     * Package-visible so the editor activity can request a redraw.
     */
    static final void refreshWidget(Context context) {
        Intent i = new Intent(ACTION_REFRESH_WIDGET);
        startService(context, i);
    }

    private static final void refreshFavorites(Context context) {
        Intent i = new Intent(ACTION_REFRESH_FAVORITES);
        startService(context, i);
    }

    /**
     * Makes the intent explicit to this class, so only this service receives the action.
     */
    private static final void startService(Context context, Intent intent) {
        intent.setClass(context, FavoritesConfigService.class);
        context.startService(intent);
    }

    /**
     * Unlike doWidgetEnabled, this does nothing when no widget is placed and does not ask for a
     * redraw directly.
     */
    private void doInit() {
        if (ContactsHeroWidgetProvider.hasWidgets(getApplicationContext())) {
            registerDataObservers();
            doRefreshFavorites(false);
        }
    }

    /** Brings the favorites config in line with the current favorite contacts. */
    private void doRefreshFavorites(boolean isOnContentChanged) {
        // existingConfigs is consumed as the pass goes: each favorite's key is removed from it, so
        // what remains afterwards are config rows with no favorite behind them.
        Map<String, ContactOrderInfo> existingConfigs = ContactOrderInfo.getAll(getApplicationContext());
        Map<String, LookupInfo> existingFavorites = ContactUtils.getFavorites(getApplicationContext());

        boolean isChanged = false;
        boolean isDataChanged = false;

        // Traverse the favorites to see which ones are missing from the existing config.
        // If one is missing, but the contact is the same, then change the lookup key;
        // if it is a new contact, insert a new config entry.
        List<ContactOrderInfo> toInsert = new ArrayList<ContactOrderInfo>();
        Map<String, Uri> uriMap = new HashMap<String, Uri>();
        // A live view of existingConfigs' keys, so the inner search below only sees configs not
        // yet matched to a favorite.
        Set<String> favoritedLookupKeys = existingConfigs.keySet();

        out: for (Map.Entry<String, LookupInfo> entry : existingFavorites.entrySet()) {
            String lk = entry.getKey();

            ContactOrderInfo existing = existingConfigs.remove(lk);
            if (existing == null) {
                // If a config entry's lookup key resolves to the same contact id as this
                // favorite, just replace that config entry's lookup key with the new one
                Uri newLookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, entry.getValue().getContactId());
                Uri lookupUri, oldLookupUri;
                // uriMap ensures each remaining config key is resolved at most once per pass.
                // lookupContact yields a URI ending in the contact id, so equality with
                // newLookupUri means the same contact. Example: config key A was stored for
                // contact 7, the contact's key is now B, and favorite B has id 7; A resolves to
                // .../contacts/7, so the row is rekeyed from A to B instead of being deleted and
                // inserted.
                for (String llk : favoritedLookupKeys) {
                    if (uriMap.containsKey(llk)) {
                        lookupUri = uriMap.get(llk);
                    } else {
                        oldLookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, llk);
                        lookupUri = Contacts.lookupContact(getContentResolver(), oldLookupUri);
                        uriMap.put(llk, lookupUri);
                    }
                    if (newLookupUri.equals(lookupUri)) {
                        // it is the same contact
                        existingConfigs.remove(llk);
                        ContactOrderInfo.updateLookupKey(getContentResolver(), llk, lk);
                        // Leaves the key-view iteration right after removing from existingConfigs,
                        // so the view is never iterated past a change to its map.
                        continue out;
                    }
                }
                LookupInfo lookupInfo = entry.getValue();
                // New favorites carry their contact count so insert can sort them by frequency;
                // order keys are assigned there.
                toInsert.add(new ContactOrderInfo(lk, lookupInfo.getTimesContacted()));
            }
        }
        uriMap.clear();


        // Manage removal
        if (!existingConfigs.isEmpty()) {
            // Whatever is left had no favorite under its key and no favorite with the same contact
            // id, so those rows are deleted.
            isDataChanged = true;
            delete(existingConfigs, existingFavorites);
        }

        // LookupCache decides, for the size it would reach after the inserts, whether it should
        // still be used; when it says no, it is emptied and change detection falls back to always
        // refreshing.
        boolean useLookupCache = LookupCache.isUseCache(LookupCache.getSize() + toInsert.size());

        if (!useLookupCache) {
            LookupCache.clear();
        }

        // Manage insertion
        if (!toInsert.isEmpty()) {
            isDataChanged = true;
            insert(toInsert, existingFavorites, useLookupCache);
        }

        // insert removed the inserted keys from existingFavorites, so this compares only favorites
        // that already had a config row, and brings the cache up to date for them.
        if (useLookupCache) {
            if (checkUpdatedFavorites(existingFavorites)) {
                isChanged = true;
            }
        } else {
            // no way to find changed records, so just refresh !
            isChanged = true;
        }

        // Only content-change passes decide on a redraw; init and enable passes leave that to
        // their caller or to the config observer. Changed with table writes: the config observer
        // will refresh. Changed with only cached data differing: refresh now. Nothing detected: a
        // refresh is scheduled an hour out, with at most one pending.
        if (isOnContentChanged) {
            if (isChanged) {
                if (isDataChanged) {
                    // the config observer is going to inform the widget about the change
                    // hence doing the refresh explicitly is redundant
                } else {
                    doRefreshWidget();
                }
            } else {
                scheduleRefreshWidget();
            }
        }
    }

    /** Inserts the new configs in frequency order, after the current highest order key. */
    private void insert(List<ContactOrderInfo> toInsert, Map<String, LookupInfo> lookupMap, boolean addToCache) {
        // Order comes from sFrequencyOrderComparator; the loop then hands out consecutive order
        // keys after the current maximum, so new favorites go after existing ones. Example: with a
        // maximum of 4 and three new entries, they get 5, 6 and 7 in sorted order.
        Collections.sort(toInsert, ContactOrderInfo.sFrequencyOrderComparator);

        int startOrderKey = ContactOrderInfo.getMaxOrderKey(getContentResolver()) + 1;

        int len = toInsert.size();
        ContactOrderInfo info;
        boolean insertDone;
        String lookupKey;
        for (int i = 0; i < len; i++) {
            info = toInsert.get(i);
            info.setOrderKey(startOrderKey + i);
            insertDone = ContactOrderInfo.insert(getContentResolver(), info);
            lookupKey = info.getLookupKey();

            // Only rows actually inserted are cached; the key is dropped from lookupMap either
            // way, so checkUpdatedFavorites skips it.
            if (insertDone && addToCache) {
                LookupCache.put(lookupKey, lookupMap.get(lookupKey));
            }
            lookupMap.remove(lookupKey);
        }
    }

    private void delete(Map<String, ContactOrderInfo> toDelete, Map<String, LookupInfo> lookupMap) {
        String lookupKey;
        boolean deleteDone;
        for (ContactOrderInfo info : toDelete.values()) {

            lookupKey = info.getLookupKey();

            // The cache entry goes only if the row was really deleted.
            deleteDone = ContactOrderInfo.delete(getContentResolver(), info);
            if (deleteDone) {
                LookupCache.remove(lookupKey);
            }
            lookupMap.remove(lookupKey);
        }
    }

    private void doWidgetEnabled() {
        registerDataObservers();
        doRefreshFavorites(false);
        doRefreshWidget();
    }

    /**
     * Observers are removed first, so the deleteAll below is not turned into a refresh request;
     * then the config rows, the cache and any scheduled refresh are all cleared.
     */
    private void doWidgetDisabled() {
        unregisterDataObservers();

        ContactOrderInfo.deleteAll(getContentResolver());
        LookupCache.clear();
        cancelPendingRefreshWidget();
    }

    /**
     * Each observer is created and registered only while its field is null, so repeated calls from
     * onCreate, doInit and doWidgetEnabled never register twice.
     */
    private void registerDataObservers() {
        synchronized (mLock) {
            if (mContactsDataObserver == null) {
                /*
                 * Registering for strequent Uri rather than just favorite
                 * Uri since the former is aware of frequent.
                 */
                mContactsDataObserver = new ContactsDataObserver(getApplicationContext(), sHandler);
                // Passing true also reports changes to URIs below this base.
                getContentResolver().registerContentObserver(Contacts.CONTENT_STREQUENT_URI, true,
                        mContactsDataObserver);
            }

            if (mFavConfigDataObserver == null) {
                mFavConfigDataObserver = new FavConfigDataObserver(getApplicationContext(), sHandler);
                getContentResolver().registerContentObserver(ContactOrder.CONTENT_URI,
                        true,
                        mFavConfigDataObserver);
            }
        }
    }

    private void unregisterDataObservers() {
        synchronized (mLock) {
            if (mContactsDataObserver != null) {
                getContentResolver().unregisterContentObserver(mContactsDataObserver);
                mContactsDataObserver = null;
            }
            if (mFavConfigDataObserver != null) {
                getContentResolver().unregisterContentObserver(mFavConfigDataObserver);
                mFavConfigDataObserver = null;
            }
        }
    }

    /**
     * Returns true if any favorite is missing from the cache or differs from its cached copy, and
     * in the same pass stores the current value. The loop never stops at the first change, so the
     * whole cache is brought up to date for the next comparison.
     */
    private boolean checkUpdatedFavorites(Map<String, LookupInfo> map) {
        boolean isUpdated = false;
        Iterator<Map.Entry<String, LookupInfo>> itr = map.entrySet().iterator();
        Map.Entry<String, LookupInfo> entry;
        String lk;
        LookupInfo lookupInfo;

        while (itr.hasNext()) {
            entry = itr.next();
            lk = entry.getKey();
            lookupInfo = entry.getValue();

            LookupInfo lookupCacheInfo = LookupCache.get(lk);

            if (lookupCacheInfo == null || lookupInfo.isDataChanged(lookupCacheInfo)) {
                if (!isUpdated) {
                    isUpdated = true;
                }
                LookupCache.put(lk, lookupInfo);
            }
        }

        return isUpdated;
    }

    /**
     * Cancels any scheduled refresh first, since this one supersedes it.
     */
    private void doRefreshWidget() {
        cancelPendingRefreshWidget();
        ContactsHeroWidgetProvider.refreshViewData(getApplicationContext());
    }

    private static final String ACTION_INIT = "com.motorola.blur.home.widgets.contacts.INIT_ACTION";

    private static final String ACTION_WIDGET_ENABLED = "com.motorola.blur.home.widgets.contacts.WIDGET_ENABLED_ACTION";

    private static final String ACTION_WIDGET_DISABLED = "com.motorola.blur.home.widgets.contacts.WIDGET_DISABLED_ACTION";

    private static final String ACTION_REFRESH_WIDGET = "com.motorola.blur.home.widgets.contacts.REFRESH_WIDGET_ACTION";

    private static final String ACTION_REFRESH_FAVORITES = "com.motorola.blur.home.widgets.contacts.REFRESH_FAVORITES_ACTION";

    private static final int MSG_HANDLE_INTENT = 0;

    private static final int MSG_REFRESH_WIDGET = 1;

    /**
     * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
     */
    private static final long REFRESH_WIDGET_DELAY = 1 * 60 * 60 * 1000l;

    /**
     * Schedules only when none is pending, so repeated quiet passes do not keep pushing the
     * refresh later.
     */
    private void scheduleRefreshWidget() {
        if (!mServiceHandler.hasMessages(MSG_REFRESH_WIDGET)) {
            mServiceHandler.sendEmptyMessageDelayed(MSG_REFRESH_WIDGET, REFRESH_WIDGET_DELAY);
        }
    }

    private void cancelPendingRefreshWidget() {
        if (mServiceHandler.hasMessages(MSG_REFRESH_WIDGET)) {
            mServiceHandler.removeMessages(MSG_REFRESH_WIDGET);
        }
    }

    /**
     * Runs on the service's background looper; MSG_HANDLE_INTENT carries an action intent, and
     * MSG_REFRESH_WIDGET is the delayed refresh.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLE_INTENT:
                    handleIntent((Intent) msg.obj);
                    break;

                case MSG_REFRESH_WIDGET:
                    doRefreshWidget();
                    break;

                default:
                    Logger.w(TAG, "Unknown message: ", msg.what);
                    break;
            }
        }

        /**
         * Maps each action string to its worker method; unknown actions are only logged.
         */
        private void handleIntent(Intent intent) {
            if (intent == null) {
                Logger.w(TAG, "Cannot process invalid intent: ", intent);
                return;
            }

            String action = intent.getAction();
            if (ACTION_INIT.equals(action)) {
                doInit();

            } else if (ACTION_REFRESH_FAVORITES.equals(action)) {
                doRefreshFavorites(true);

            } else if (ACTION_WIDGET_ENABLED.equals(action)) {
                doWidgetEnabled();

            } else if (ACTION_WIDGET_DISABLED.equals(action)) {
                doWidgetDisabled();

            } else if (ACTION_REFRESH_WIDGET.equals(action)) {
                doRefreshWidget();

            } else {
                Logger.w(TAG, "Unknown intent: ", intent);
            }
        }

    }

}
