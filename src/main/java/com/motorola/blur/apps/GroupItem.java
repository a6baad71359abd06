/*
 * Holds one group's id, stored name, type, sort and icon set, and turns them into what the UI
 * needs: the shown name, capability flags, the empty-grid message, icons from the icon arrays, and
 * view or shortcut intents. The type is fixed at construction and decides every capability;
 * AppsModel sets id, name, sort and icon set as it writes them to the database.
 */
package com.motorola.blur.apps;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.motorola.blur.home.R;

/**
 * One group of the apps tray: its id in the apps model, stored name, type, sort and icon set.
 * Names stored with the "localize_key_" prefix are shown localized.
 */
public class GroupItem {
    /** Group intents are VIEW intents on groups://com.motorola.blur.apps/<id>. */
    static final String GROUP_SCHEME = "groups";
    static final String GROUP_AUTHORITY = "com.motorola.blur.apps";

    /**
     * Zero or less until renameGroup stores the group and sets its row id.
     */
    private long mId;
    private String mName;
    /**
     * Final, so a group's capabilities never change.
     */
    private final int mType;
    private int mSort;
    /**
     * Index into both filter_icon_ids and grid_icon_ids.
     */
    private int mIconSet;

    GroupItem(long id, String name, int type, int sort, int iconSet) {
        mId = id;
        mName = name;
        mType = type;
        mSort = sort;
        mIconSet = iconSet;
    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    void setName(String name) {
        mName = name;
    }

    public CharSequence getName(Context context) {
        // Resolved on every call through AppsActivity with the context's resources, so the stored
        // name itself is never shown directly.
        return AppsActivity.localizeGroupName(mName, context.getResources());
    }

    public int getType() {
        return mType;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        mSort = sort;
    }

    public int getIconSet() {
        return mIconSet;
    }

    public void setIconSet(int iconSet) {
        mIconSet = iconSet;
    }

    /** Only the user's own groups can be renamed, given another icon or removed. */
    public boolean isEditable() {
        return mType == AppsModel.TYPE_USER;
    }

    /** Apps are added to and removed from the user's own groups only. */
    public boolean canManageApps() {
        return mType == AppsModel.TYPE_USER;
    }

    /** The recent tasks keep the order of the task list. */
    public boolean isSortable() {
        return mType != AppsModel.TYPE_RECENT;
    }

    public int getEmptyGridMessageId() {
        // User groups and TYPE_ALL fall to the generic empty message.
        switch (mType) {
        case AppsModel.TYPE_RECENT:
            return R.string.no_recent_tasks;
        case AppsModel.TYPE_DOWNLOADED:
            return R.string.no_downloaded_apps;
        default:
            return R.string.empty_group;
        }
    }

    public Drawable getFilterIcon(Context context) {
        TypedArray array = context.getResources().obtainTypedArray(R.array.filter_icon_ids);
        // The array is recycled right after the drawable is read, as TypedArray requires.
        Drawable icon = array.getDrawable(mIconSet);
        array.recycle();
        return icon;
    }

    public Drawable getGridIcon(Context context) {
        return context.getResources().getDrawable(getGridIconId(context));
    }

    int getGridIconId(Context context) {
        TypedArray array = context.getResources().obtainTypedArray(R.array.grid_icon_ids);
        // Returns 0 when the entry at mIconSet is not a resource.
        int id = array.getResourceId(mIconSet, 0);
        array.recycle();
        return id;
    }

    /** The intent that opens the tray on this group, as stored by a home screen shortcut. */
    public Intent createViewIntent() {
        Uri uri = new Uri.Builder().scheme(GROUP_SCHEME).authority(GROUP_AUTHORITY)
                .appendPath(String.valueOf(mId)).build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** The shortcut for this group: its view intent, name and grid icon. */
    public Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createViewIntent());
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getName(context).toString());
        // The icon goes as a resource reference rather than a bitmap, so it is loaded from this
        // package's resources when shown.
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, getGridIconId(context)));
        return intent;
    }
}
