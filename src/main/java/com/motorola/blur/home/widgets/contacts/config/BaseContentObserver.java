/*
 * Forwards every content change notification, including changes the observer itself caused, to a
 * Throttle built with the same handler. The Throttle holds a runnable that calls the subclass's
 * doOnContentChanged.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.database.ContentObserver;
import android.os.Handler;

public abstract class BaseContentObserver extends ContentObserver {
    private final Throttle mThrottle;

    public BaseContentObserver(String name, Handler handler) {
        super(handler);

        mThrottle = new Throttle(name, new ContentChangeNotifier(), handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // onChange is final, so subclasses can react only through doOnContentChanged, which the
        // Throttle's runnable calls rather than this method.
        mThrottle.onEvent();
    }

    public abstract void doOnContentChanged();

    private final class ContentChangeNotifier implements Runnable {
        public void run() {
            doOnContentChanged();
        }
    }
}
