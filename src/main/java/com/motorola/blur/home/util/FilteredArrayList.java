/*
 * Presents a backing list as an ArrayList, optionally seen through a list of indices. When a
 * filter is set, position idx maps to backing index mFilter[idx]; otherwise positions pass
 * straight through. With no backing list, size, contains and get all behave as if the list were
 * empty.
 */
package com.motorola.blur.home.util;

import java.util.ArrayList;

public class FilteredArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 173801792948L;

    private ArrayList<Integer> mFilter;
    private ArrayList<E> mArray;

    public void setFilter(ArrayList<Integer> filter) {
        mFilter = filter;
    }

    public void setArray(ArrayList<E> array) {
        mArray = array;
    }

    @Override
    public E get(int idx) {
        if(mArray == null) {
            return null;
        }
        if(mFilter != null) {
            // With filter [4, 1], get(0) returns backing element 4 and size() is 2.
            return mArray.get(mFilter.get(idx));
        }
        return mArray.get(idx);
    }

    @Override
    public int size() {
        if(mArray == null) {
            return 0;
        }
        if(mFilter != null) {
            return mFilter.size();
        }
        return mArray.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(Object obj) {
        if(mArray == null) {
            return false;
        }
        if(mFilter != null) {
            // Looks up only the first backing index that holds obj, then checks whether the filter
            // lists that index.
            int i = mArray.indexOf(obj);
            return mFilter.contains(i);
        }
        return mArray.contains(obj);
    }
    
    @Override
    public void clear() {
        // Drops both references instead of emptying them, so the caller's lists stay intact and
        // size() becomes 0.
        mArray = null;
        mFilter = null;
    }
}
