package com.motorola.blur.home.product;

import android.content.res.Resources;

/**
 * Base class for a resource provider supplying default values to host of a run-time
 * resource lookup.
 */

public abstract class DefaultResources extends ResourceProvider {

    /**
     * loadDefaults runs inside this constructor, after the id cache exists but before any subclass
     * field initializers, so overrides must not depend on subclass fields.
     */
    public DefaultResources(String packageName, Resources resources) {
        super(packageName, resources);
        
        // add default values
        loadDefaults();        
    }

    /**
     * Loads default value of resource. This function to be override by derived class
     * that provides default values for the resource
     */
    abstract protected void loadDefaults();

    /**
     * Pre-seeds the id cache so resolveResourceId returns resId for this type and name without
     * calling getIdentifier; adding the same pair again replaces the id.
     */
    protected void addDefaultResource(String type, String name, int resId) {
        mResIdCache.put(new ResIdCacheEntry(type, name), resId);
    }
    
}
