/*
 * Maps contact lookup keys to display names and relies on BatchLoadedCache to gather keys and call
 * batchLoadValuesHook in batches. Only one instance exists, built on the first getInstance call.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.motorola.blur.home.R;
import com.motorola.blur.home.widgets.contacts.util.BatchLoadedCache;
import com.motorola.blur.home.widgets.contacts.util.MyLooper;

import java.util.Set;

public class ContactNameCache extends BatchLoadedCache<String, String> {

    private static ContactNameCache sInstance;

    private final Context mContext;

    private ContactNameCache(Context context, int maxCacheSize, int numKeysCollectedBeforeBatchLoad,
            long millisDelayBeforeBatchLoad, Looper looper) {
        super(maxCacheSize, numKeysCollectedBeforeBatchLoad, millisDelayBeforeBatchLoad, looper);

        mContext = context;
    }

    @Override
    public int batchLoadValuesHook(Set<String> lookupKeys) {
        for (String key : lookupKeys) {
            long contactId = -1;
            ContactUtils.LookupInfo lookupInfo = ContactUtils.LookupCache.get(key);
            if (lookupInfo != null) {
                contactId = lookupInfo.getContactId();
            }

            String displayName = null;
            if (contactId != -1) {
                displayName = ContactUtils.getDisplayName(mContext.getContentResolver(),
                        contactId, key);
            } else {
                displayName = ContactUtils.getDisplayName(mContext.getContentResolver(), key);
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = mContext.getString(R.string.widget_no_name);
            }

            setValue(key, displayName);
        }

        return lookupKeys.size();
    }

    static final ContactNameCache getInstance(Context context) {
        if (sInstance == null) {
            // The context from the first call is kept for good, and later calls ignore their
            // argument. The values 100, 7 and 50 go to maxCacheSize,
            // numKeysCollectedBeforeBatchLoad and millisDelayBeforeBatchLoad, and the looper comes
            // from MyLooper.singleton().
            sInstance = new ContactNameCache(context, 100, 7, 50, MyLooper.singleton());
        }
        return sInstance;
    }

}
