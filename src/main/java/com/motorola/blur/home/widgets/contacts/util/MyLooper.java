/*
 * Creates one HandlerThread at background priority on first request, shares it with every caller
 * of singleton and returns its Looper.
 */
package com.motorola.blur.home.widgets.contacts.util;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * The one background thread that the contacts caches and the photo loader do their provider
 * reads on. It starts on first use and lives as long as the process.
 */
public final class MyLooper {
    private static HandlerThread sThread;

    /**
     * Synchronized so that two first calls at the same time cannot start two threads; getLooper
     * waits until the new thread has prepared its looper.
     */
    public static synchronized Looper singleton() {
        if (sThread == null) {
            sThread = new HandlerThread("MyLooper", Process.THREAD_PRIORITY_BACKGROUND);
            sThread.start();
        }
        return sThread.getLooper();
    }

    private MyLooper() {
    }
}
