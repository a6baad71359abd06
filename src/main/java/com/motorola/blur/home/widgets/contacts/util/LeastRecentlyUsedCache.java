/*
 * A LinkedHashMap kept in access order, whose removeEldestEntry hook trims it back to mMaxSize
 * after each put.
 */
package com.motorola.blur.home.widgets.contacts.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries: every get or put makes an entry the most recently
 * used, and a put past the limit drops the least recently used one.
 */
public class LeastRecentlyUsedCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int mMaxSize;

    public LeastRecentlyUsedCache(int maxSize) {
        // The true argument selects access order, so get moves an entry to the newest end; e.g.
        // with maxSize 2, putting a, b, reading a, then putting c drops b.
        super(16, 0.75f, true);
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mMaxSize;
    }
}
