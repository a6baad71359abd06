package com.motorola.blur.home.product;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Wrapper class holding information necessary to navigate within style
 * sets
 */
public class StyleableInfo {

    // the package where resources attributes are located.
    private String mPackageName;

    // attributes as they will be passed to TypedArrays
    // of traversing xml
    private int [] mAttrs;
    
    // used for getting the TypedValue from obtained styles
    // attrs are indexed by id and have string name for human-friendly
    // access to style
    private HashMap<String, Integer> mStylableMap;
    
    /*package*/ void fill(String packageName, TreeMap<Integer, String> attColl) {

        // now we need to fill structures with all information we might possibly need
        mPackageName = packageName;
        // Sized to the attribute count, so missing or duplicate names shrink it.
        mAttrs = new int[attColl.size()];
        mStylableMap = new HashMap<String, Integer>(attColl.size());

        Set<Map.Entry<Integer, String>> items = attColl.entrySet();

        int i = 0;
        // TreeMap iterates in ascending key order, so mAttrs comes out sorted. Each name maps to
        // its position in mAttrs, which is its index in a TypedArray obtained with these attrs.
        for (Map.Entry<Integer, String> e : items) {
            mAttrs[i] = e.getKey();
            mStylableMap.put(e.getValue(), i);
            i++;
        }
    }

    public String getPackage() {
        return mPackageName;
    }

    /**
     * Returns attribute ids, sorted ascending, to be used
     * for obtaining a TypedArray
     */
    public int[] getAttrs() {
        // Returns the internal array itself; changing it changes later lookups.
        return mAttrs;
    }
    
    /**
     * Returns styleable index
     * @param styleable name
     */
    public int getStyleable(String styleable) {
        // An unknown name, or a call before fill, unboxes null and throws NullPointerException.
        return mStylableMap.get(styleable);
    }
}
