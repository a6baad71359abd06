/*
 * Finds broadcast receivers for the ACTION_BLUR_WIDGET action, parses each one's
 * appwidget-provider XML meta-data for a description and for extra appwidget-layout elements that
 * give span ranges and an initial layout, and caches the results in two static maps. The first
 * call to isBlurWidget or getResizeInfo fills the cache through loadBlurWidgetList, which creates
 * both maps and calls loadLayouts for each receiver. The attribute ids used for parsing are looked
 * up by name in the blur.res package through TagIds and kept in sTagIds. getResizeInfo combines
 * the platform AppWidgetProviderInfo with the cached entries into an AppWidgetResizeProviderInfo.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.motorola.blur.home.util.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppWidgetResizeManager {
    static final String TAG = "Launcher";

    /**
     * Maps a provider to its valid layouts, or to null when its XML had none; a provider gets a
     * key only if parsing reaches the end of loadLayouts.
     */
    private static HashMap<ComponentName,ArrayList<ResizeLayoutInfo>> sWidgetLayouts = null;
    /**
     * Description resource id per provider, 0 when the attribute is missing; it is stored before
     * the layouts are read, so a later parse failure can leave a description without a layouts
     * entry.
     */
    private static HashMap<ComponentName,Integer> sWidgetDescriptions = null;

    static TagIds sTagIds;

    public static class ResizeLayoutInfo {
        ResizeLayoutInfo() {
        }

        ResizeLayoutInfo(int minSpanX, int minSpanY, int maxSpanX, int maxSpanY, int initialLayout) {
            this.minSpanX = minSpanX;
            this.minSpanY = minSpanY;
            this.maxSpanX = maxSpanX;
            this.maxSpanY = maxSpanY;
            this.initialLayout = initialLayout;
        }

        /**
         * Example: min 2x1 with max 4x2 passes; a missing attribute reads as 0 and fails, as does
         * a max below its min.
         */
        public boolean isValid() {
            return minSpanX > 0 && minSpanY > 0 &&
                   maxSpanX >= minSpanX && maxSpanY >= minSpanY;
        }

        public int minSpanX;
        public int minSpanY;
        public int maxSpanX;
        public int maxSpanY;
        public int initialLayout;
    }

    public static boolean isBlurWidget(Context context, ComponentName provider) {
        if (sWidgetLayouts == null) {
            loadBlurWidgetList(context);
        }
        // Uses containsKey, so a provider stored with a null layout list still counts.
        return sWidgetLayouts.containsKey(provider);
    }

    public static AppWidgetResizeProviderInfo getResizeInfo(Context context, AppWidgetProviderInfo awpi) {
        if (sWidgetLayouts == null) {
            loadBlurWidgetList(context);
        }

        // Reconstruct information from the appwidget provider info, plus our resize extensions
        AppWidgetResizeProviderInfo result = new AppWidgetResizeProviderInfo(awpi);
        ComponentName name = awpi.provider;
        // Replaces the constructor's empty list with the cached list object itself, which may be
        // null.
        result.mLayouts = sWidgetLayouts.get(name);

        Integer descriptionId = sWidgetDescriptions.get(name);
        result.mDescription = (descriptionId == null) ? 0 : descriptionId.intValue();

        return result;
    }

    private static void loadBlurWidgetList(Context context) {
        final PackageManager pm = context.getPackageManager();
        Intent i = new Intent("com.motorola.blur.home.ACTION_BLUR_WIDGET");
        List<ResolveInfo> list = pm.queryBroadcastReceivers(i, PackageManager.GET_META_DATA);

        // Both maps are created before the loop, so loadLayouts can write into them.
        sWidgetLayouts = new HashMap<ComponentName, ArrayList<ResizeLayoutInfo>>();
        sWidgetDescriptions = new HashMap<ComponentName, Integer>();
        final int N = list.size();
        for (int j = 0; j < N; j++) {
            // Fill in a ComponentName for the widget
            ResolveInfo ri = list.get(j);
            ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);

            // Go get the widget information, adding it to the sWidgetLayouts map as needed
            loadLayouts(context, cn);
        }
    }

    public static void loadLayouts(Context context, ComponentName cn) {
        XmlResourceParser parser = null;
        try {
            PackageManager pm = context.getPackageManager();
            // An unknown receiver makes getReceiverInfo throw NameNotFoundException, which the
            // catch below logs.
            parser = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA).
                    loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            if (parser == null) {
                Logger.w(TAG, "No ", AppWidgetManager.META_DATA_APPWIDGET_PROVIDER,
                        " meta-data for ", cn);
                return;
            }

            AttributeSet attrs = Xml.asAttributeSet(parser);

            int type;
            // Skips to the first start tag, which must be appwidget-provider.
            while ((type=parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            String nodeName = parser.getName();
            if (!"appwidget-provider".equals(nodeName)) {
                Logger.w(TAG, "Meta-data does not start with appwidget-provider tag for",
                        " AppWidget provider '", cn.getShortClassName(), '\'');
                return;
            }

            TagIds tagIds = TagIds.getTagIds(pm);
            String resPackage = cn.getPackageName();
            // Resources come from the widget's own package, because its XML attributes and
            // resource ids belong to that package.
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(resPackage, 0);
            final Resources res = pm.getResourcesForApplication(ai);

            // The one-element id array means index 0 of the TypedArray is the description
            // attribute.
            TypedArray sa = res.obtainAttributes(attrs, tagIds.mAppWidgetProvider);
            int description = sa.getResourceId(tagIds.mAppWidgetProvider_description, 0);
            sWidgetDescriptions.put(cn, description);
            sa.recycle();

            ArrayList<ResizeLayoutInfo> layouts = null;
            // Scans the rest of the document flat: every appwidget-layout start tag counts at any
            // nesting depth, and other tags are ignored.
            while (true) {
                type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("appwidget-layout")) {
                    ResizeLayoutInfo info = new ResizeLayoutInfo();

                    // attrs tracks the parser's current element, so these reads come from this
                    // appwidget-layout tag.
                    sa = res.obtainAttributes(attrs, tagIds.mAppWidgetLayout);
                    info.minSpanX = sa.getInt(tagIds.mAppWidgetLayout_minSpanX, 0);
                    info.minSpanY = sa.getInt(tagIds.mAppWidgetLayout_minSpanY, 0);
                    info.maxSpanX = sa.getInt(tagIds.mAppWidgetLayout_maxSpanX, 0);
                    info.maxSpanY = sa.getInt(tagIds.mAppWidgetLayout_maxSpanY, 0);
                    info.initialLayout = sa.getResourceId(tagIds.mAppWidgetLayout_sizeInitialLayout, 0);
                    sa.recycle();

                    // Invalid ranges are dropped silently; layouts is created only for the first
                    // valid one.
                    if (info.isValid()) {
                        if (layouts == null) {
                            layouts = new ArrayList<ResizeLayoutInfo>();
                        }
                        layouts.add(info);
                    }
                }
            }
            // Stored even when null, which marks the provider as known but without resize layouts.
            sWidgetLayouts.put(cn, layouts);
        } catch (Exception e) {
            Logger.w(TAG, e, "XML parsing failed for AppWidget provider ",
                    cn.getShortClassName());
        } finally {
            // The parser is closed on every path once it has been opened, including the early
            // returns.
            if (parser != null) parser.close();
        }
    }

    static class TagIds {
        private static final String sBlurResPackage = "blur.res";
        private static final String sDir = "attr";

        int mAppWidgetProvider_description;
        int[] mAppWidgetProvider;

        /**
         * Builds the shared instance on first use; if blur.res is missing, NameNotFoundException
         * reaches the caller, and loadLayouts logs it.
         */
        static TagIds getTagIds(PackageManager pm) throws PackageManager.NameNotFoundException {
            if (sTagIds == null) {
                sTagIds = new TagIds(pm);
            }
            return sTagIds;
        }

        int mAppWidgetLayout_minSpanX;
        int mAppWidgetLayout_maxSpanX;
        int mAppWidgetLayout_minSpanY;
        int mAppWidgetLayout_maxSpanY;
        int mAppWidgetLayout_sizeInitialLayout;
        int[] mAppWidgetLayout;

        private TagIds(PackageManager pm) throws PackageManager.NameNotFoundException {
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(sBlurResPackage, 0);
            Resources r = pm.getResourcesForApplication(ai);

            // Each index constant must match the position of its id in the array below; for
            // example mAppWidgetLayout_minSpanY is 2 and minSpanY is the third entry.
            mAppWidgetProvider_description = 0;
            mAppWidgetProvider = new int[] {
                    r.getIdentifier("description", sDir, sBlurResPackage)
            };

            mAppWidgetLayout_minSpanX = 0;
            mAppWidgetLayout_maxSpanX = 1;
            mAppWidgetLayout_minSpanY = 2;
            mAppWidgetLayout_maxSpanY = 3;
            mAppWidgetLayout_sizeInitialLayout = 4;
            mAppWidgetLayout = new int[] {
                    r.getIdentifier("minSpanX", sDir, sBlurResPackage),
                    r.getIdentifier("maxSpanX", sDir, sBlurResPackage),
                    r.getIdentifier("minSpanY", sDir, sBlurResPackage),
                    r.getIdentifier("maxSpanY", sDir, sBlurResPackage),
                    r.getIdentifier("sizeInitialLayout", sDir, sBlurResPackage)
            };
        }
    }

}
