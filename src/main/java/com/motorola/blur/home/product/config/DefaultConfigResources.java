/*
 * Gives fixed home-package resource ids for chosen product config names. This provider is the
 * fallback behind any installed product config package.
 */
package com.motorola.blur.home.product.config;

import android.content.res.Resources;

import com.motorola.blur.home.R;
import com.motorola.blur.home.product.DefaultResources;
import com.motorola.blur.home.product.ResourceTypes;

public class DefaultConfigResources extends DefaultResources {

    public DefaultConfigResources(String packageName, Resources resources) {
        super(packageName, resources);
    }

    /**
     * The DefaultResources constructor calls this before this class's constructor body runs, so it
     * must not depend on fields of this class. Names not added here are resolved by getIdentifier
     * in the home package.
     */
    @Override
    public void loadDefaults() {

        // populate all default resources here. default resources must
        // be only the ones that are considered when looked up
        
        addDefaultResource(ResourceTypes.ARRAY, ProductConfigs.WALLPAPERS,
                R.array.wallpapers);

        addDefaultResource(ResourceTypes.ARRAY, ProductConfigs.EXTRA_WALLPAPERS,
                R.array.extra_wallpapers);

        addDefaultResource(ResourceTypes.XML, ProductConfigs.DEFAULT_WORKSPACE,
                R.xml.default_workspace);

        addDefaultResource(ResourceTypes.BOOL, ProductConfigs.HOME_CHECKIN_ENABLED,
                R.bool.home_checkin_enabled);

        addDefaultResource(ResourceTypes.BOOL, ProductConfigs.USE_WORD_WRAPPING_IN_HOTSEAT,
                R.bool.use_word_wrapping_in_hotseat);

    }

}
