/*
 * Keeps a registry of Monopolizer objects and lets at most one of them be active at a time.
 * requestMonopoly makes a registered monopolizer active when none is active or it is already
 * active, then calls deactivate(null) on every other registered one. The active reference is
 * cleared when the monopolizer reports back through deactivated, when it is unregistered, or by
 * removeAll; forceDeactivate only asks it to deactivate. Changes to the active reference and
 * removals are guarded by a lock on the list.
 */
package com.motorola.blur.home;

import com.motorola.blur.home.util.Logger;

import java.util.ArrayList;

/**
 * This class is responsible for arbitrating a set of monopolies.
 *
 */
public class MonopolyArbitrator {

    private static final String TAG = "Launcher";
    static final int DEACTIVATE_DESTROY = 1;
    static final int DEACTIVATE_KEY_PRESSED = 0;
    /**
     * The list also serves as the lock object for the active reference.
     */
    private final ArrayList<Monopolizer> mMonopolizers = new ArrayList<Monopolizer>();
    private Monopolizer mActiveMonopolizer;

    public void registerMonopolizer(Monopolizer monopolizer) {
        // A null or already registered monopolizer makes this throw. Registering also binds the
        // monopolizer to this arbitrator, so its deactivated helper reports here.
        if (!mMonopolizers.contains(monopolizer) && monopolizer != null) {
            Logger.d(TAG, "MonopolyArbitrator registered " + monopolizer.getName());
            monopolizer.setArbitrator(this);
            mMonopolizers.add(monopolizer);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void unregisterMonopolizer(Monopolizer monopolizer) {
        synchronized(mMonopolizers) {
            mMonopolizers.remove(monopolizer);
            if (mActiveMonopolizer == monopolizer) {
                mActiveMonopolizer = null;
            }
        }
    }

    public void removeAll() {
        Logger.d(TAG, "MonopolyArbitrator removeAll");
        // The active monopolizer is asked to deactivate before the list is cleared, and the
        // reference is then cleared whether or not it reported back.
        forceDeactivate(null);
        synchronized(mMonopolizers) {
            mActiveMonopolizer = null;
            mMonopolizers.clear();
        }
    }

    public boolean isMonopolized() {
        return mActiveMonopolizer != null;
    }

    /**
     * Does not clear mActiveMonopolizer itself; that happens only if the monopolizer calls back
     * into deactivated.
     */
    public void forceDeactivate(Object options) {
        synchronized(mMonopolizers) {
            if (mActiveMonopolizer != null) {
                Logger.d(TAG, "MonopolyArbitrator forceDeactivate " +
                        mActiveMonopolizer.getName());
                mActiveMonopolizer.deactivate(options);
            }
        }
    }

    void deactivated(Monopolizer monopolizer) {
        if (monopolizer != null) {
            Logger.d(TAG, "MonopolyArbitrator deactivated " + monopolizer.getName());
        } else {
            throw new IllegalArgumentException();
        }

        synchronized(mMonopolizers) {
            // Reports from a monopolizer that is not the active one are ignored.
            if (monopolizer == mActiveMonopolizer) {
                mActiveMonopolizer = null;
            }
        }
    }

    public boolean requestMonopoly(Monopolizer monopolizer, Object options) {
        boolean canMonopolize = true;
        if (monopolizer != null) {
            // An unregistered requester is refused with false and a logged stack trace instead of
            // an exception; only null throws.
            if (!mMonopolizers.contains(monopolizer)) {
                Logger.d(TAG, "MonopolyArbitrator requestMonopoly for unregistered " +
                        monopolizer.getName() + " denied; this is a bad state");
                new Throwable().printStackTrace();
                canMonopolize = false;
            } else {
                synchronized (mMonopolizers) {
                    if (mActiveMonopolizer != null && mActiveMonopolizer != monopolizer) {
                        Logger.d(TAG, "MonopolyArbitrator requestMonopoly for " + monopolizer.getName() +
                                " denied, due to active " + mActiveMonopolizer.getName());
                        canMonopolize = false;
                    } else {
                        // A repeated request from the active monopolizer is still granted, and
                        // activate and the deactivation of the others run again.
                        if (mActiveMonopolizer == monopolizer) {
                            Logger.d(TAG, "MonopolyArbitrator requestMonopoly duplicated " +
                                    "request " + monopolizer.getName());
                        } else {
                            Logger.d(TAG, "MonopolyArbitrator requestMonopoly granted to " +
                                    monopolizer.getName());
                        }
                        mActiveMonopolizer = monopolizer;
                        mActiveMonopolizer.activate(options);
                        // The others are deactivated after the new one is activated, including
                        // ones that were never active.
                        for (Monopolizer other : mMonopolizers) {
                            if (other != mActiveMonopolizer) {
                                other.deactivate(null);
                            }
                        }
                    }
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
        return canMonopolize;
    }
}
