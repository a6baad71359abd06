/*
 * Wraps one Handler bound to the main Looper; WorkspaceModel posts its bind steps through it from
 * its worker thread.
 */
package com.motorola.blur.home;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted runnables on the main thread, in the order they were posted.
 */
public class DeferredHandler {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
