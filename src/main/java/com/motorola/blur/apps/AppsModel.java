/*
 * Keeps the apps tray's groups, each user group's members and each app's launch count and last
 * launch time, both in a SQLite database and in maps that the constructor fills from it. Every
 * public change writes the map and the database together under the object's lock, so the two
 * agree. getMatchingIndexes filters a name-sorted app list by a group's type or members, orders
 * the hits by the group's sort and caches the result. Launches, membership changes and setDirty
 * empty that cache, so callers must call setDirty whenever they replace the app list.
 */
package com.motorola.blur.apps;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.R;
import com.motorola.blur.home.util.FeatureSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The groups of the apps tray, the apps in each of the user's groups and how often and how lately
 * each app was launched. Kept in the SQLite database apps.db and in memory.
 */
public class AppsModel {
    /** Group types: the predefined groups, then the user's own. */
    static final int TYPE_ALL = 0;
    /**
     * In getMatchingIndexes the recent type falls to the default case and matches every app, like
     * TYPE_ALL.
     */
    static final int TYPE_RECENT = 1;
    static final int TYPE_DOWNLOADED = 2;
    /**
     * Only this type draws on the members table, and GroupItem allows editing and app changes for
     * it alone.
     */
    static final int TYPE_USER = 100;

    /** Sorts: the carrier's order, by name, most used first, most recently used first. */
    static final int SORT_DEFAULT = 0;
    /**
     * SORT_NAME skips sorting in getMatchingIndexes, since the app list it receives is already in
     * name order.
     */
    static final int SORT_NAME = 1;
    static final int SORT_MOST_USED = 2;
    static final int SORT_RECENTLY_USED = 3;

    /** Icon set of a new group: the first one after those of the predefined groups. */
    static final int DEFAULT_ICON_SET = 3;

    /**
     * File name handed to SQLiteOpenHelper; DatabaseHelper.onCreate builds the schema when this
     * file does not exist yet.
     */
    static final String DATABASE_NAME = "apps.db";
    private static final int DATABASE_VERSION = 1;

    /** The default sort is the carrier's order, offered when the carrier lists its apps. */
    private static boolean sSupportDefaultSort;

    /**
     * Used only to resolve shown group names in groupHasName.
     */
    private final Context mContext;
    /** Packages the carrier's order puts first, in that order. */
    private final List<String> mCarrierApps;
    /**
     * Opened writable once in the constructor and held for the object's life; every change below
     * writes straight to it.
     */
    private final SQLiteDatabase mDb;
    /**
     * Mirrors the groups table in _id order; renameGroup appends new groups at the end, so
     * creation order holds.
     */
    private final ArrayList<GroupItem> mGroups = new ArrayList<GroupItem>();
    /** Group id to the flattened components of its apps. */
    private final HashMap<Long, HashSet<String>> mMembers = new HashMap<Long, HashSet<String>>();
    /** Flattened component to {launch count, last launch time}. */
    private final HashMap<String, long[]> mUsage = new HashMap<String, long[]>();
    /** "id:sort" of a group to its matching indexes, valid until the apps or members change. */
    private final HashMap<String, ArrayList<Integer>> mMatches =
            new HashMap<String, ArrayList<Integer>>();

    /**
     * Reads the carrier list and feature flag, opens the database (which runs
     * DatabaseHelper.onCreate on first use) and loads the three tables into memory; the queries
     * need the database opened first.
     */
    public AppsModel(Context context) {
        mContext = context;
        // A fixed-size view, read only by rank through indexOf.
        mCarrierApps = Arrays.asList(
                context.getResources().getStringArray(R.array.carrier_app_list));
        // Static, so supportDefaultSort reports false until the first model has been built, and
        // then reflects the latest one.
        sSupportDefaultSort = FeatureSet.isFeatureEnabled(context,
                FeatureSet.FTR_CARRIER_SORT_ORDER, false);
        mDb = new DatabaseHelper(context).getWritableDatabase();

        // Ordered by _id, so the predefined groups load first and user groups follow in creation
        // order.
        Cursor c = mDb.query("groups", new String[] { "_id", "name", "type", "sort", "icon_set" },
                null, null, null, null, "_id");
        while (c.moveToNext()) {
            mGroups.add(new GroupItem(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3),
                    c.getInt(4)));
        }
        c.close();

        c = mDb.query("members", new String[] { "groups_id", "component" },
                null, null, null, null, null);
        while (c.moveToNext()) {
            // getMembers creates the set on the first row of a group id, so all rows of one group
            // gather into one set.
            getMembers(c.getLong(0)).add(c.getString(1));
        }
        c.close();

        c = mDb.query("usage", new String[] { "component", "count", "last_used" },
                null, null, null, null, null);
        while (c.moveToNext()) {
            // The time is in System.currentTimeMillis milliseconds, as markAsUsed writes it;
            // markAsUsed later changes these arrays in place.
            mUsage.put(c.getString(0), new long[] { c.getLong(1), c.getLong(2) });
        }
        c.close();
    }

    /** Without it the sort options start at the name sort. */
    public static boolean supportDefaultSort() {
        return sSupportDefaultSort;
    }

    /** A copy of the groups, in the order they were created. */
    synchronized ArrayList<GroupItem> getGroups() {
        // The copy lets GroupAdapter add, remove and sort its own list without touching the
        // model's list; new groups reach the model only through renameGroup.
        return new ArrayList<GroupItem>(mGroups);
    }

    public synchronized int getNumGroups() {
        return mGroups.size();
    }

    /** The app list changed, so the indexes found for it are stale. */
    public synchronized void setDirty() {
        // Only the cache is dropped; groups, members and usage stay, and the next
        // getMatchingIndexes call rebuilds each list on demand.
        mMatches.clear();
    }

    /**
     * Indexes into apps (sorted by name) of the apps in group g, in the order of the group's sort.
     */
    public synchronized ArrayList<Integer> getMatchingIndexes(ArrayList<ApplicationInfo> apps,
            GroupItem g) {
        // The key pairs id and sort, so changing a group's sort misses the cache without clearing
        // it; for example group 4 under SORT_MOST_USED is cached as "4:2".
        final String key = g.getId() + ":" + g.getSort();
        ArrayList<Integer> indexes = mMatches.get(key);
        if (indexes != null) {
            // The cached list itself is returned and shared with earlier callers, so callers must
            // not modify it.
            return indexes;
        }
        indexes = new ArrayList<Integer>();
        // Fetched once before the loop; for a non-user group it is an empty set created here and
        // never consulted.
        HashSet<String> members = getMembers(g.getId());
        final int N = apps.size();
        for (int i = 0; i < N; i++) {
            ApplicationInfo app = apps.get(i);
            boolean match;
            switch (g.getType()) {
            case TYPE_DOWNLOADED:
                match = !app.isSystem;
                break;
            case TYPE_USER:
                // Membership is by flattened component name, the same string addToGroup stores.
                match = members.contains(app.componentName.flattenToString());
                break;
            // TYPE_ALL, TYPE_RECENT and any other type match every app.
            default:
                match = true;
                break;
            }
            if (match) {
                indexes.add(i);
            }
        }

        final int sort = g.getSort();
        // Indexes are collected in ascending order, which is name order for a name-sorted list, so
        // SORT_NAME needs no further step.
        if (sort != SORT_NAME) {
            final ArrayList<ApplicationInfo> list = apps;
            // A stable sort, so apps that rank alike keep their name order.
            Collections.sort(indexes, new Comparator<Integer>() {
                public int compare(Integer lhs, Integer rhs) {
                    // Ranks are recomputed on each comparison from mUsage and mCarrierApps, both
                    // read under this method's lock.
                    long l = rank(list.get(lhs), sort);
                    long r = rank(list.get(rhs), sort);
                    // Compares the long ranks with explicit branches, since their difference would
                    // not fit the int result.
                    return l < r ? -1 : (l > r ? 1 : 0);
                }
            });
        }
        // Stays cached until setDirty, markAsUsed, addToGroup or removeFromGroup clears the map.
        mMatches.put(key, indexes);
        return indexes;
    }

    /** Counts a launch of the intent's component for the usage sorts. */
    public synchronized void markAsUsed(Intent launchIntent) {
        // Intents without an explicit component are not counted, since usage is keyed by
        // component.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        final String component = launchIntent.getComponent().flattenToString();
        long[] usage = mUsage.get(component);
        if (usage == null) {
            // A first launch starts from {0, 0}, so after the two updates below it holds {1, now}.
            usage = new long[2];
            mUsage.put(component, usage);
        }
        usage[0]++;
        usage[1] = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("component", component);
        values.put("count", usage[0]);
        values.put("last_used", usage[1]);
        // component is the usage table's primary key, so CONFLICT_REPLACE turns this insert into a
        // replacement of the row for an app already counted.
        mDb.insertWithOnConflict("usage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Launches change the usage sorts, so every cached ordering is dropped, name-sorted ones
        // included.
        mMatches.clear();
    }

    /**
     * Returns the shown name of another group that has this name (case ignored), or null.
     */
    public synchronized CharSequence groupHasName(String name, GroupItem exclude) {
        // Compares each group's shown, localized name, so a user name equal to a predefined
        // group's displayed name is reported too.
        for (GroupItem g : mGroups) {
            CharSequence groupName = g.getName(mContext);
            // Identity comparison skips only the group being renamed; a null exclude checks every
            // group.
            if (g != exclude && groupName.toString().equalsIgnoreCase(name)) {
                return groupName;
            }
        }
        return null;
    }

    /**
     * Names the group. A group without an id yet (a new one) is stored as a new group first.
     * Returns the group's id.
     */
    public synchronized long renameGroup(GroupItem g, String name) {
        g.setName(name);
        ContentValues values = new ContentValues();
        values.put("name", name);
        // GroupAdapter.add creates unsaved groups with id -1, so any id of zero or less takes the
        // insert path with all columns.
        if (g.getId() <= 0) {
            values.put("type", g.getType());
            values.put("sort", g.getSort());
            values.put("icon_set", g.getIconSet());
            // insert returns the new row id, which becomes the group's id before the group joins
            // mGroups.
            g.setId(mDb.insert("groups", null, values));
            mGroups.add(g);
        } else {
            // A stored group updates only its name column.
            updateGroup(g.getId(), values);
        }
        return g.getId();
    }

    public synchronized void setGroupIconSet(long groupId, int iconSet) {
        // The row is updated even when the id is not in memory; the cache is kept, since icons do
        // not affect matching.
        GroupItem g = findGroup(groupId);
        if (g != null) {
            g.setIconSet(iconSet);
        }
        ContentValues values = new ContentValues();
        values.put("icon_set", iconSet);
        updateGroup(groupId, values);
    }

    public synchronized void setGroupSort(long groupId, int sort) {
        GroupItem g = findGroup(groupId);
        if (g != null) {
            // A changed sort gives a new cache key, so the cache needs no clearing here.
            g.setSort(sort);
        }
        ContentValues values = new ContentValues();
        values.put("sort", sort);
        updateGroup(groupId, values);
    }

    public synchronized void removeGroup(long groupId) {
        // findGroup returns null for an unknown id, and removing null from a list without nulls
        // changes nothing.
        mGroups.remove(findGroup(groupId));
        mMembers.remove(groupId);
        final String[] args = new String[] { String.valueOf(groupId) };
        // The schema links members to groups only by the groups_id value, so the members are
        // deleted explicitly.
        mDb.delete("members", "groups_id=?", args);
        mDb.delete("groups", "_id=?", args);
    }

    public synchronized void addToGroup(ApplicationInfo app, long groupId) {
        final String component = app.componentName.flattenToString();
        // HashSet.add returns false for a component already in the group, which skips the insert
        // that the UNIQUE constraint would reject.
        if (getMembers(groupId).add(component)) {
            ContentValues values = new ContentValues();
            values.put("groups_id", groupId);
            values.put("component", component);
            mDb.insert("members", null, values);
            mMatches.clear();
        }
    }

    public synchronized void removeFromGroup(ApplicationInfo app, long groupId) {
        final String component = app.componentName.flattenToString();
        // Only a component that was present touches the database and the cache.
        if (getMembers(groupId).remove(component)) {
            mDb.delete("members", "groups_id=? AND component=?",
                    new String[] { String.valueOf(groupId), component });
            mMatches.clear();
        }
    }

    /**
     * Returns null for an id not in memory; the setters then update only the database.
     */
    private GroupItem findGroup(long groupId) {
        for (GroupItem g : mGroups) {
            if (g.getId() == groupId) {
                return g;
            }
        }
        return null;
    }

    private void updateGroup(long groupId, ContentValues values) {
        mDb.update("groups", values, "_id=?", new String[] { String.valueOf(groupId) });
    }

    /**
     * Never returns null: an absent group id gets an empty set stored for it, so later adds land
     * in the map.
     */
    private HashSet<String> getMembers(long groupId) {
        HashSet<String> members = mMembers.get(groupId);
        if (members == null) {
            members = new HashSet<String>();
            mMembers.put(groupId, members);
        }
        return members;
    }

    /** Lower ranks come first: carrier's apps in its order, most launches, latest launch. */
    private long rank(ApplicationInfo app, int sort) {
        // Carrier sort ranks by the package's position in the carrier list, e.g. the third listed
        // package ranks 2; unlisted packages rank Integer.MAX_VALUE, so they follow in name order
        // at the end.
        if (sort == SORT_DEFAULT) {
            int i = mCarrierApps.indexOf(app.componentName.getPackageName());
            return i < 0 ? Integer.MAX_VALUE : i;
        }
        long[] usage = mUsage.get(app.componentName.flattenToString());
        // Usage sorts negate the count or time so larger values rank lower and come first; an app
        // never launched ranks 0, after every launched app, e.g. counts 5 and 2 rank -5 and -2,
        // then the unlaunched apps at 0.
        return usage == null ? 0 : -usage[sort == SORT_MOST_USED ? 0 : 1];
    }

    /** Creates apps.db with the predefined groups: all apps (id 1), recent (2), downloaded (3). */
    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids of removed groups from being reused, so an id stored in a
            // group's view intent never points at a later group.
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "type INTEGER, sort INTEGER, icon_set INTEGER)");
            // No key to groups; the UNIQUE pair keeps one row per app per group.
            db.execSQL("CREATE TABLE members (groups_id INTEGER, component TEXT, "
                    + "UNIQUE (groups_id, component))");
            db.execSQL("CREATE TABLE usage (component TEXT PRIMARY KEY, count INTEGER, "
                    + "last_used INTEGER)");
            // Inserted in this order into a fresh table, so they take ids 1, 2 and 3; the stored
            // names are localization keys, not shown text.
            addGroup(db, "localize_key_all_apps", TYPE_ALL, 0);
            addGroup(db, "localize_key_recent", TYPE_RECENT, 1);
            addGroup(db, "localize_key_downloaded", TYPE_DOWNLOADED, 2);
        }

        private void addGroup(SQLiteDatabase db, String name, int type, int iconSet) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("type", type);
            // Every predefined group starts sorted by name.
            values.put("sort", SORT_NAME);
            values.put("icon_set", iconSet);
            db.insert("groups", null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
