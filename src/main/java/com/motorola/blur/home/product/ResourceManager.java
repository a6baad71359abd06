package com.motorola.blur.home.product;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.List;

/**
 * The Resource Manager is host of a run-time resources look-up mechanism.
 * It enumerates a list of resource providers that might provide a resource.
 * The order of providers determines the lookup order: top item on the list has higher
 * priority than the low.
 * 
 * The Resource Manager should be extended to provide type specific lookups
 * The derived class must implement a fully prioritized list of resource providers
 * at the construction time. 
 */
public class ResourceManager {

    /**
     * Captured from the passed context so the manager holds the application context, not the
     * caller's.
     */
    protected Context mApplicationContext;
    /**
     * A derived class must assign this before any lookup. Index 0 has the highest priority, and
     * null entries are skipped.
     */
    protected ResourceProvider [] mResourceProviders;

    /**
     * Constructs the resource manager.
     * 
     * @param context - Launcher application context. Note that we capture the
     *                  application context as a member, not the context passed here.
     */
    public ResourceManager(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Finds package(s) that can answer requested intent.
     * 
     * @param intent - Intent for which provider(s) needs to be located.
     * @return list of resolved system activities that might supply requested data. 
     */
    protected List<ResolveInfo> findPackageForIntent(Intent intent) {
        PackageManager pm = mApplicationContext.getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.GET_META_DATA); 
    }

    /**
     * True if any non-null provider resolves the name to a nonzero id. Providers are not asked to
     * load the resource.
     */
    public boolean isResourceAvailable(String type, String name) {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null && p.isResourceAvailable(type, name))
    			return true;
    	}
        return false;
    }    
    
    /**
     * Every getter follows this pattern: providers are tried in priority order and a
     * NotFoundException moves on to the next one. Other exceptions propagate at once. If every
     * provider misses, the getter throws NotFoundException.
     */
    public String getString(String name) throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getString(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }

    public int getColor(String name) throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getColor(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }

    public Drawable getDrawable(String name) throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getDrawable(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }

    /**
     * Null stylable_out or attrs makes the first non-null provider throw IllegalArgumentException,
     * which is not caught here. stylable_out is filled only by the provider whose parser is
     * returned.
     */
    public XmlResourceParser getXml(String xmlResource, StyleableInfo stylable_out, 
                        String[] attrs) throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getXml(xmlResource, stylable_out, attrs);
    		    } catch(NotFoundException e) {}
    		}
    	}
    	
        throw new NotFoundException("Could not found the resource for " + xmlResource);
    }

    public InputStream openRawResource(String type, String name) throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.openRawResource(type, name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
    public String[] getStringArray(String name) throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getStringArray(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
    /**
     * A provider that resolves the id but whose decode yields null returns that null. No lower
     * provider is tried in that case.
     */
    public Bitmap getBitmapForDrawable(String name, BitmapFactory.Options options) 
            throws NotFoundException {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getBitmapForDrawable(name, options);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
    /**
     * NotFoundException is unchecked, so these getters throw it without declaring it.
     */
    public boolean getBoolean(String name) {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getBoolean(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
    public int getInteger(String name) {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getInteger(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
    public float getDimension(String name) {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.getDimension(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
    public TypedArray obtainTypedArray(String name) {
    	for(ResourceProvider p : mResourceProviders) {
    		if (p != null) {
    		    try {
    		    	return p.obtainTypedArray(name);
    		    } catch(NotFoundException e) {}
    		}
    	}
        throw new NotFoundException("Could not found the resource for " + name);
    }
}
