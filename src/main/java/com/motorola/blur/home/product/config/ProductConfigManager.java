package com.motorola.blur.home.product.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.blur.home.product.ResourceManager;
import com.motorola.blur.home.product.ResourceProvider;

import java.util.List;

/**
 *  Implements a run-time resource lookup mechanism: resources are looked up first
 *  in a product config package, if one is installed, then in the home defaults.
 */
public class ProductConfigManager extends ResourceManager {

    // - META DATA key holding the schema version
    // of a product config package
    private static final String SCHEMA_VERSION = "schemaVersion";

    // - number of providers to look up resources in
    private static final int MAX_FALLBACK_LEVELS = 2;
    
    // - minimum schema version of document that we will consider
    private static final int MINIMUM_SCHEMA_VERSION = 1;
    
    // - index of the entry that holds product config in order
    private static final int PRODUCT_PACKAGE = 0;
    
    // - index of the entry that holds default product config in order
    private static final int HOME_DEFAULTS = 1;
    
    public ProductConfigManager(Context context) {
        super(context);

        // The product package at index 0 is searched before the home defaults at index 1, so it
        // overrides them.
        mResourceProviders = new ResourceProvider [MAX_FALLBACK_LEVELS];

        mResourceProviders[HOME_DEFAULTS] = new DefaultConfigResources(
                   mApplicationContext.getPackageName(), 
                   mApplicationContext.getResources()
               );

        String defaultPackage = findProductConfigPackage();
        // With no qualifying package the slot stays null, and every lookup falls back to the home
        // defaults.
        if (!TextUtils.isEmpty(defaultPackage)) {
            try {
                PackageManager pm = mApplicationContext.getPackageManager();
                mResourceProviders[PRODUCT_PACKAGE] = new ResourceProvider(
                        defaultPackage, 
                        pm.getResourcesForApplication(defaultPackage));
            } catch (NameNotFoundException e) {
                // The package can disappear between the query and this call; lookups then use only
                // the defaults.
                mResourceProviders[PRODUCT_PACKAGE] = null;
            }
        } else { // null entries are skipped by lookups
            mResourceProviders[PRODUCT_PACKAGE] = null;
        }
    }

    private String findProductConfigPackage() {
        Intent intent = new Intent(ProductConfigConstants.CONFIG_PROVIDER_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String selectedPackage = null;
        
        List<ResolveInfo> qres = findPackageForIntent(intent);

        // The first qualifying entry in the order returned by the query wins, and later candidates
        // are ignored.
        for (ResolveInfo info : qres) {

            if (info == null || info.activityInfo == null) {
                continue;
            }

            PackageManager pm = mApplicationContext.getPackageManager();

            String pn = info.activityInfo.packageName;

            // Missing metaData or a missing key counts as version 1. That meets the minimum, so
            // unversioned packages are accepted.
            int schemaVersion = 1;
            Bundle md = info.activityInfo.metaData;
            
            if (md != null) {
                schemaVersion = md.getInt(SCHEMA_VERSION, 1);
            } 

            // A package qualifies if it is signed with the same certificate as this app or is a
            // system app.
            boolean signed = pm.checkSignatures(pn, mApplicationContext.getPackageName()) 
                                                == PackageManager.SIGNATURE_MATCH;

            boolean system = false;
            if (info.activityInfo.applicationInfo != null) {
                system = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            }
            
            // Packages declaring a version below the minimum are skipped even when signed or
            // system.
            boolean documentOk = schemaVersion >= MINIMUM_SCHEMA_VERSION;
            
            if (documentOk && (signed || system)) {
                selectedPackage = pn;
                break;
            }
        }
        
        return selectedPackage;
    }
}
