/*
 * Merges events into one delayed callback. onEvent posts mRunner only when no run is pending.
 * mRunner clears the flag before it calls the callback, so an event that arrives during the
 * callback schedules a fresh run.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.os.Handler;

/**
 * Folds a burst of events into one run of the callback on the handler: the first event
 * schedules the run TIMEOUT_MS later, and the events that come before it runs join it.
 */
class Throttle {
    static final int TIMEOUT_MS = 500;

    private final Runnable mCallback;
    private final Handler mHandler;
    /**
     * True from the post until mRunner starts; read and written only under this object's lock.
     */
    private boolean mScheduled;

    private final Runnable mRunner = new Runnable() {
        public void run() {
            synchronized (Throttle.this) {
                mScheduled = false;
            }
            mCallback.run();
        }
    };

    Throttle(String name, Runnable callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    synchronized void onEvent() {
        if (!mScheduled) {
            mScheduled = true;
            mHandler.postDelayed(mRunner, TIMEOUT_MS);
        }
    }
}
