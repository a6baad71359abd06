/*
 * Builds default hotseat shortcuts from the desktop profile JSON supplied by ProfileUtils. A
 * profile is picked by index from a JSON array, and its "workspace" entries whose container is
 * -200 are collected. Each entry becomes a ShortcutInfo that launches a component, and the results
 * are keyed by cellX. fillMissingHotSeats uses these defaults only to fill an empty hotseat list,
 * while getDefaultHotSeatShortcuts always reads profile 0. Parse failures give null or empty
 * results rather than exceptions.
 */
package com.motorola.blur.home.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.home.ItemInfo;
import com.motorola.blur.home.ProfileUtils;
import com.motorola.blur.home.ShortcutInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHotSeatLoaderHelper {
    public static final int CONTAINER_HOTSEAT_MAXITEMS = 3;
    private static final String TAG = "Launcher/DefaultHotseat";
    
    /**
     * Returns null when the data fails to parse as a JSON array or numProfile is outside
     * 0..length-1 (for example index 2 of a two-element array), so callers must check for null.
     */
    private static JSONObject extractProfileData(Context context, int numProfile) {
        String desktopData = ProfileUtils.getDesktopItens(context);
        JSONObject json = null;
        try {
            JSONArray jsonArray = new JSONArray(desktopData);
            if (numProfile >= 0 && numProfile < jsonArray.length()) {
                json = jsonArray.getJSONObject(numProfile);
            }
        } catch (JSONException e) {
        }
        return json;
    }
    
    /**
     * A missing "workspace" array or a bad entry ends the scan and returns whatever was collected
     * so far. Entries without a "container" key default to -100 and are skipped.
     */
    private static ArrayList<JSONObject> extractHotSeatJSONs(JSONObject json) {
        ArrayList<JSONObject> hotseats = new ArrayList<JSONObject>();
        try {
            JSONArray workspaceArray = json.getJSONArray("workspace");
            int len = workspaceArray.length();
            for (int i = 0, count = 0; i < len; ++i) {
                JSONObject item = workspaceArray.getJSONObject(i);
                long container = item.optLong("container", -100);
                // -200 marks an item as belonging to the hotseat container
                if (container == -200L) {
                    hotseats.add(item);
                    ++count;
                    // Collection stops at the fourth hotseat entry, so at most four are returned
                    // even if the workspace lists more.
                    if (count >= 4) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }
        return hotseats;
    }
    
    /**
     * unflattenFromString gives null when the string has no '/' separator, which leaves the intent
     * with no component.
     */
    private static Intent buildIntent(final String jsonIntent) {
        ComponentName name = ComponentName.unflattenFromString(jsonIntent);
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }
    
    private static ShortcutInfo convertJSON2Shortcut(JSONObject item) {
        ShortcutInfo info = new ShortcutInfo();
        // A missing key aborts the remaining assignments, yet the partly filled shortcut is still
        // returned; only the fields set before the failure hold JSON values.
        try {
            info.id = -1;
            info.cellX = item.getInt("cellX");
            info.cellY = item.getInt("cellY");
            info.screen = item.getInt("screen");
            info.spanX = item.getInt("spanX");
            info.spanY = item.getInt("spanY");
            info.title = item.getString("title");
            info.customIcon = false;
            info.intent = buildIntent(item.getString("intent"));
        } catch (JSONException e) {
            Log.e(TAG, "Problem converting JSON to ShortcutInfo", e);
        }
        // Set after the try block so that even a partly parsed shortcut is marked as a hotseat
        // item.
        info.container = -200L;
        info.itemType = 0;
        return info;
    }
    
    private static HashMap<Integer, ShortcutInfo> retrieveDefaultHotseats(Context context, int numProfile) {
        HashMap<Integer, ShortcutInfo> shortcuts = new HashMap<Integer, ShortcutInfo>();
        JSONObject json = extractProfileData(context, numProfile);
        if (json != null) {
            ArrayList<JSONObject> hotseats = extractHotSeatJSONs(json);
            for (JSONObject item: hotseats) {
                ShortcutInfo info = convertJSON2Shortcut(item);
                // Entries sharing a cellX overwrite each other, so the later one in workspace
                // order wins. A shortcut that failed before cellX was read keeps whatever cellX a
                // new ShortcutInfo starts with.
                shortcuts.put(info.cellX, info);
            }
        }
        return shortcuts;
    }
    
    public static void fillMissingHotSeats(Context context, int numProfile, ArrayList<ItemInfo> hotseatItems) {
        // Defaults are added only when the caller's list is empty; a partly filled hotseat is left
        // unchanged.
        if (hotseatItems.size() == 0) {
            HashMap<Integer, ShortcutInfo> defaultHotseats = retrieveDefaultHotseats(context, numProfile);
            if (defaultHotseats.size() > 4) {
                throw new RuntimeException("Default hotseat configuration is corrupt:" + defaultHotseats.size());
            }
            hotseatItems.addAll(defaultHotseats.values());
        }
    }

    /**
     * Returns the values view of a freshly built map, so callers get the profile-0 defaults in
     * hash order rather than sorted by cellX.
     */
    public static Collection<ShortcutInfo> getDefaultHotSeatShortcuts(Context context) {
        HashMap<Integer, ShortcutInfo> hotseatMap = retrieveDefaultHotseats(context, 0);
        return hotseatMap.values();
    }
}
