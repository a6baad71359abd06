/*
 * Lazily created singleton that owns one background HandlerThread; post queues each Runnable on
 * that thread's looper, so tasks run one at a time in the order they were posted.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.os.Handler;
import android.os.HandlerThread;

public class AsyncHandler {

    private static final String TAG = AsyncHandler.class.getSimpleName();

    private static AsyncHandler sInstance;

    private final HandlerThread mHandlerThread = new HandlerThread(TAG);
    private final Handler mHandler;

    public static final AsyncHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncHandler();
        }
        return sInstance;
    }

    private AsyncHandler() {
        // The thread must be started before getLooper is called, because getLooper waits for the
        // started thread to prepare its looper.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

}
