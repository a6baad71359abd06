package com.motorola.blur.home.widgets.contacts.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.motorola.blur.home.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BatchLoadedCache<K, V> {
    private static final String TAG = BatchLoadedCache.class.getSimpleName();

    protected boolean ready = true;
    protected Map<K, V> mKey2Value;

    private BatchLoadHandler mBatchLoadHandler;
    private Set<Handler> mOnCacheChangedListeners;

    private int mNumKeysCollectedBeforeBatchLoad;
    private long mMillisDelayBeforeBatchLoad;

    private static final int IO_TASK = 200;
    private static final int QUERY_TASK = 201;
    private static final int CLEAR_ALL_TASK = 202;
    private static final int CLEAR_TASK = 203;
    private static final int REMOVE_ALL_TASK = 204;

    public static final int CACHE_HAS_NEW_DATA = 1000;

    public BatchLoadedCache(int maxCacheSize, int numKeysCollectedBeforeBatchLoad,
            long millisDelayBeforeBatchLoad, Looper looper) {
        mKey2Value = Collections
                .synchronizedMap(new LeastRecentlyUsedCache<K, V>(maxCacheSize));
        mOnCacheChangedListeners = Collections.synchronizedSet(new HashSet<Handler>());

        mBatchLoadHandler = new BatchLoadHandler(looper);
        mNumKeysCollectedBeforeBatchLoad = numKeysCollectedBeforeBatchLoad;
        mMillisDelayBeforeBatchLoad = millisDelayBeforeBatchLoad;
    }

    /**
     * User requests notification when this cache's data changes.
     */
    public synchronized void addOnCacheChangedListener(Handler onCacheChangedListener) {
        // Only warns, and the listener is still added. Adding the same handler twice keeps one
        // entry.
        if (mOnCacheChangedListeners.size() > 10) {
            Logger.w(TAG,
                    "This cache's performance will suffer if it needs to notify an excessively high number of listeners. "
                            + "Consider reducing the number of listeners to this cache.");
        }
        mOnCacheChangedListeners.add(onCacheChangedListener);
    }

    /**
     * Remove a listener from being notified that the cache changed.
     */
    public synchronized void removeOnCacheChangedDataListener(Handler onCacheHasNewDataListener) {
        mOnCacheChangedListeners.remove(onCacheHasNewDataListener);
    }

    /**
     * Return the value associated with the user-defined key, null if key == null or if the value is
     * not in the cache. This method queues the key for batch loading if it's not in the cache. See
     * {@link #hasValue(Object)} to check whether a key is in a cache.
     */
    public synchronized V getValue(K key) {
        V value = null;
        if (key != null) {
            value = mKey2Value.get(key);

            // Not in cache.
            if (value == null) {
                // A key mapped to null counts as missing and is queued again on every call.
                // Duplicate keys are filtered later on the handler thread.
                sendRequestEnqueueKey(key);
            }
        }
        return value;
    }

    /**
     * Check whether the key is in the cache.
     */
    public synchronized boolean hasValue(K key) {
        return mKey2Value.containsKey(key);
    }

    /**
     * Clears cache, notifies listeners.
     */
    public synchronized void clear() {
        clear(true);
    }

    /**
     * @param notifyListenersOnClear Notify on clear iff true.
     */
    public synchronized void clear(boolean notifyListenersOnClear) {
        mKey2Value.clear();
        sendRequestClearAllKeys(notifyListenersOnClear);
    }

    /**
     * Call this method to place a key-value pair in the cache.
     */
    protected synchronized void setValue(K key, V value) {
        mKey2Value.put(key, value);
    }

    /**
     * Queue the key for batch loading.
     */
    protected void sendRequestEnqueueKey(K key) {
        final Message msg = mBatchLoadHandler.obtainMessage(IO_TASK, key);
        mBatchLoadHandler.sendMessage(msg);
    }

    /**
     * Clear the queued requests.
     */
    protected void sendRequestClearAllKeys(boolean notifyListeners) {
        // The queue is cleared later on the handler thread, but listeners are notified right away.
        mBatchLoadHandler.sendEmptyMessage(CLEAR_ALL_TASK);

        if (notifyListeners) {
            notifyListeners();
        }
    }

    private synchronized void notifyListeners() {
        for (Handler handler : mOnCacheChangedListeners) {
            // Listeners receive CACHE_HAS_NEW_DATA as the message what, with no payload.
            handler.sendEmptyMessage(CACHE_HAS_NEW_DATA);
        }
    }

    /**
     * Runs on the handler's looper with a non-empty set of keys not yet cached. A non-zero return
     * notifies listeners when ready is true.
     */
    public abstract int batchLoadValuesHook(Set<K> batchLoadKeys);

    private class BatchLoadHandler extends Handler {
        private LinkedList<K> mKeys;
        /**
         * Holds a time from uptimeMillis, so it must only be compared with that clock.
         */
        private long mBatchUploadTimeSinceEpoch;

        public BatchLoadHandler(Looper looper) {
            super(looper);
            mKeys = new LinkedList<K>();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == IO_TASK) {
                handleEnqueueKey(msg);
            } else if (msg.what == QUERY_TASK) {
                handleBatchLoad(mKeys);
            } else if (msg.what == CLEAR_ALL_TASK) {
                mKeys.clear();
            } else if (msg.what == CLEAR_TASK) {
                mKeys.remove(msg.obj);
            } else if (msg.what == REMOVE_ALL_TASK) {
                mKeys.removeAll((List<?>) msg.obj);
            }
        }

        private void handleEnqueueKey(Message msg) {
            // add key to queue for batch loading.
            @SuppressWarnings("unchecked")
            final K key = (K) msg.obj;

            if (key != null) {
                if (!mKeys.contains(key)) {
                    // Drops the oldest key only once the queue is larger than the threshold, so it
                    // can hold threshold + 1 keys. With a threshold of 20, the queue holds 21.
                    if (mKeys.size() > mNumKeysCollectedBeforeBatchLoad) {
                        mKeys.removeFirst();
                    }

                    mKeys.add(key);

                    mBatchUploadTimeSinceEpoch = SystemClock.uptimeMillis()
                            + mMillisDelayBeforeBatchLoad;

                    // dispatch a batch load request if there isn't a pending one.
                    if (!hasMessages(QUERY_TASK)) {
                        // Keeps at most one batch load pending, however many keys arrive.
                        sendEmptyMessageDelayed(QUERY_TASK, mMillisDelayBeforeBatchLoad);
                    }
                }
            }
        }

        private void handleBatchLoad(List<K> keys) {
            final long now = SystemClock.uptimeMillis();

            // Every newly queued key pushes this deadline forward, so the load waits until keys
            // stop arriving for the full delay. With a 500 ms delay, keys at 0 and 300 ms push the
            // deadline to 800 ms, and the check at 500 ms reschedules to 1000 ms.
            if (mBatchUploadTimeSinceEpoch > now) {
                sendEmptyMessageDelayed(QUERY_TASK, mMillisDelayBeforeBatchLoad);
            } else if (keys.size() != 0) {
                int numLoaded = 0;

                // cut down batch load request by filtering keys already in cache
                final HashSet<K> loadKeys = new HashSet<K>(keys.size());
                for (K key : keys) {
                    if (!hasValue(key)) {
                        loadKeys.add(key);
                    }
                }

                if (!loadKeys.isEmpty()) {
                    numLoaded = batchLoadValuesHook(loadKeys);
                }

                // While ready is false, the keys stay queued and listeners are not notified, so
                // the same keys are considered again on the next batch load.
                if (ready) {
                    keys.clear();

                    if (numLoaded != 0) {
                        notifyListeners();
                    }
                }
            }
        }
    }
}
