/*
 * Resolves resource names to ids within one package and returns typed values from that package's
 * Resources. Each getter first calls resolveResourceId, which asks getIdentifier once for each
 * type and name pair and caches the id it gets, then passes that id to the matching Resources
 * call. ResourceManager walks several providers in turn and moves to the next one when a getter
 * throws NotFoundException. DefaultResources subclasses fill the cache at construction, so their
 * ids are returned without calling getIdentifier.
 */
package com.motorola.blur.home.product;

import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;

public class ResourceProvider {

    /**
     * Keys are type plus name; values are resolved ids. A value of 0 records a failed lookup, so a
     * missing resource is not searched for again. Ids put here in advance win over getIdentifier.
     */
    protected HashMap<ResIdCacheEntry, Integer> mResIdCache;
    protected String mPackageName;
    protected Resources mResources;

    public ResourceProvider(String packageName, Resources resources) {
        mPackageName = packageName;
        mResources = resources;
        mResIdCache = new HashMap<ResIdCacheEntry, Integer>();
    }

    /**
     * Resolve resource using the resources repository. Results are cached.
     *
     * @param type - type of resource to be looked up, see ResourceTypes for more
     *               information
     * @param path - name of the resource
     *               @see ResourceTypes
     * @return id for a resource as it appears in repository package, or 0
     *         in case of resource is not in package
     */
    protected int resolveResourceId(String type, String path) {

        ResIdCacheEntry cacheEntry = new ResIdCacheEntry(type,path);

        // getIdentifier runs only on a cache miss, and its result is stored even when it is 0.
        if (!mResIdCache.containsKey(cacheEntry)) {
            // getIdentifier takes the name first, then the type, then the package, and returns 0
            // when nothing matches.
            int resId = mResources.getIdentifier(path, type, mPackageName);
            mResIdCache.put(cacheEntry, resId);
        }

        // The key was stored just above if it was missing, so this lookup always finds a value to
        // unbox.
        return mResIdCache.get(cacheEntry);
    }

    public boolean isResourceAvailable(String type, String name) {
        int resId = resolveResourceId(type, name);
        return resId != 0;
    }

    public String getString(String resourceName) throws NotFoundException {
        int resId = resolveResourceId(ResourceTypes.STRING, resourceName);
        // An unresolved name gives id 0, and Resources throws NotFoundException for it;
        // ResourceManager catches that and tries its next provider.
        return mResources.getString(resId);
    }

    public Drawable getDrawable(String resourceName) throws NotFoundException {
        int resId = resolveResourceId(ResourceTypes.DRAWABLE, resourceName);
        return mResources.getDrawable(resId);
    }

    public int getColor(String resourceName) throws NotFoundException {
        int resId = resolveResourceId(ResourceTypes.COLOR, resourceName);
        return mResources.getColor(resId);
    }

    /**
     * Returns integer resource id for style
     */
    public int getStyleId(String resourceName) throws NotFoundException {
        // Unlike the value getters, a missing style gives 0 here rather than an exception.
        return resolveResourceId(ResourceTypes.STYLE, resourceName);
    }
    
    public XmlResourceParser getXml(String xmlResource, StyleableInfo stylable_out, 
            String[] attrs) throws NotFoundException {

        // These checks throw IllegalArgumentException, which ResourceManager does not catch, so a
        // null argument stops the whole lookup rather than falling through to the next provider.
        if (stylable_out == null) {
            throw new IllegalArgumentException("stylable_out cannot be null");
        }
        
        if (attrs == null) {
            throw new IllegalArgumentException("attrs cannot be null");
        }
        
        // attribute ids sorted ascending, mapped to their names
        TreeMap<Integer, String> attColl = new TreeMap<Integer, String>();

        int xmlid = resolveResourceId(ResourceTypes.XML, xmlResource);

        // The XML is opened before any attribute is resolved, so a missing XML resource fails
        // first.
        XmlResourceParser parser = mResources.getXml(xmlid);
        
        // The TreeMap keeps ids in ascending order. If "a" resolves to 0x7f010002 and "b" to
        // 0x7f010001, b comes first. Duplicate names, or several unresolved names that all map to
        // key 0, keep only the last one put.
        for (String a : attrs) {
            int resId = resolveResourceId(ResourceTypes.ATTR, a);
            attColl.put(resId, a);
        }

        // fill gives each attribute name its position in that ascending id order.
        stylable_out.fill(mPackageName, attColl);
        
        return parser;
    }

    /**
     * The caller supplies the type, for example ResourceTypes.RAW.
     */
    public InputStream openRawResource(String type, String name) throws NotFoundException {
        int resId = resolveResourceId(type, name);
        return mResources.openRawResource(resId);
    }

    public String[] getStringArray(String resourceName) throws NotFoundException {
        int resId = resolveResourceId(ResourceTypes.ARRAY, resourceName);
        return mResources.getStringArray(resId);
    }

    public Bitmap getBitmapForDrawable(String name, BitmapFactory.Options options)
            throws NotFoundException {

        int resId = resolveResourceId(ResourceTypes.DRAWABLE, name);
        // A miss is turned into NotFoundException so that ResourceManager falls through to its
        // next provider.
        if (resId == 0) {
            throw new NotFoundException("Could not found named resource " + name);
        }
        return BitmapFactory.decodeResource(mResources, resId, options);
    }

    public boolean getBoolean(String resourceName) {
        int resId = resolveResourceId(ResourceTypes.BOOL, resourceName);
        return mResources.getBoolean(resId);
    }

    public int getInteger(String resourceName) {
        int resId = resolveResourceId(ResourceTypes.INTEGER, resourceName);
        return mResources.getInteger(resId);

    }

    public float getDimension(String resourceName) {
        int resId = resolveResourceId(ResourceTypes.DIMENSION, resourceName);
        return mResources.getDimension(resId);
    }
    
    public TypedArray obtainTypedArray(String resourceName) {
        // This uses the same ARRAY type as getStringArray, so both share one cache entry for a
        // name.
        int resId = resolveResourceId(ResourceTypes.ARRAY, resourceName);
        return mResources.obtainTypedArray(resId);
    }
}
