/*
 * Loads contact photos in the background, with a shared LRU cache. loadPhoto runs on the main
 * thread and records the newest photo id for each view in mPending. A message to the MyLooper
 * handler reads and decodes the blob, caches it and posts mDeliver to the main thread. mDeliver
 * fills every pending view whose id is now cached. Because mPending keeps only the last id for
 * each view, a late photo from an earlier request is never set on a reused view.
 */
package com.motorola.blur.home.widgets.contacts.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows contact photos by photo id (the data row of the photo). A view gets the default image
 * at once; the photo is read on MyLooper and set on the main thread, unless the view has been
 * asked for another photo in the meantime. Loaded photos are kept by id, a missing one as null.
 */
public class ContactPhotoLoader implements Handler.Callback {
    /**
     * Up to 50 ids are kept, and ids cached as null for a missing photo count toward the limit.
     */
    private static final int MAX_CACHE_SIZE = 50;

    private final Context mContext;
    private final int mDefaultResourceId;
    /**
     * Synchronized because the loader thread writes while the main thread reads. containsKey is
     * used instead of get != null, so a cached null counts as known and is not queried again.
     */
    private final Map<Long, Bitmap> mCache = Collections
            .synchronizedMap(new LeastRecentlyUsedCache<Long, Bitmap>(MAX_CACHE_SIZE));
    // Touched on the main thread only.
    private final HashMap<ImageView, Long> mPending = new HashMap<ImageView, Long>();
    private final Handler mLoaderHandler = new Handler(MyLooper.singleton(), this);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDeliver = new Runnable() {
        public void run() {
            Iterator<Map.Entry<ImageView, Long>> it = mPending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ImageView, Long> entry = it.next();
                if (mCache.containsKey(entry.getValue())) {
                    setPhoto(entry.getKey(), mCache.get(entry.getValue()));
                    it.remove();
                }
            }
        }
    };

    public ContactPhotoLoader(Context context, int defaultResourceId) {
        mContext = context;
        mDefaultResourceId = defaultResourceId;
    }

    public void loadPhoto(ImageView view, long photoId) {
        // Any earlier request for this view is forgotten first, so only the newest id can ever be
        // delivered to it.
        mPending.remove(view);
        // Ids of zero or below mean there is no photo: the view gets the default image and no
        // query is made.
        if (photoId <= 0) {
            setPhoto(view, null);
        } else if (mCache.containsKey(photoId)) {
            setPhoto(view, mCache.get(photoId));
        } else {
            setPhoto(view, null);
            mPending.put(view, photoId);
            // Requests for the same id may queue more than once; handleMessage skips the query
            // once the id is cached.
            mLoaderHandler.obtainMessage(0, photoId).sendToTarget();
        }
    }

    /** Drops the requests not yet served. */
    public void stop() {
        mLoaderHandler.removeCallbacksAndMessages(null);
        // Removing mDeliver as well means a photo loaded just before stop stays cached but is set
        // on no view.
        mMainHandler.removeCallbacks(mDeliver);
        mPending.clear();
    }

    public void clear() {
        mCache.clear();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Long photoId = (Long) msg.obj;
        if (!mCache.containsKey(photoId)) {
            mCache.put(photoId, queryPhoto(photoId));
        }
        // Posted for every message, even a duplicate; views that were already filled have left
        // mPending, so nothing is set twice.
        mMainHandler.post(mDeliver);
        return true;
    }

    private Bitmap queryPhoto(long photoId) {
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
                new String[] { Photo.PHOTO }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            byte[] data = cursor.moveToFirst() ? cursor.getBlob(0) : null;
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            cursor.close();
        }
    }

    private void setPhoto(ImageView view, Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(mDefaultResourceId);
        }
    }
}
