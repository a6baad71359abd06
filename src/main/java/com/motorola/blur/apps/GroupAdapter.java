/*
 * Presents a private copy of the model's groups in a list or grid, ordered by the comparator and
 * optionally narrowed to groups that accept apps. mGroups is the full sorted list; refresh
 * recomputes mFilter, the full-list indexes of the shown groups, and hands it to mShown, through
 * which getCount and getItem read. Every change to mGroups or the filter ends in refresh, so
 * positions stay consistent with the filter.
 */
package com.motorola.blur.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.blur.home.HomeApplication;
import com.motorola.blur.home.util.FilteredArrayList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The groups of the apps model as list items: the predefined groups first, then the user's groups
 * by name. Positions index the shown list; indexes (getGroupItemFromIndex) index the whole list,
 * which differ while the special groups are ignored.
 */
class GroupAdapter extends BaseAdapter {
    /** Kind 1 puts the filter icon above the name; others the grid icon before it. */
    static final int ICONS_FILTER = 1;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mLayoutId;
    private final int mIconKind;
    /**
     * A copy from AppsModel.getGroups, so adding or removing here does not change the model.
     */
    private final ArrayList<GroupItem> mGroups;
    private final FilteredArrayList<GroupItem> mShown = new FilteredArrayList<GroupItem>();
    /**
     * Null shows every group; otherwise it holds the full-list indexes of the shown groups,
     * rebuilt by refresh.
     */
    private ArrayList<Integer> mFilter;
    /**
     * Id of the group drawn selected; it starts at 0, which no stored group has, since stored ids
     * begin at 1 and unsaved ones are -1.
     */
    private long mCurrentId;

    /**
     * Predefined groups come before user groups; predefined ones keep id order, which is the order
     * onCreate inserted them, and user groups sort by shown name with the default locale's
     * Collator.
     */
    private final Comparator<GroupItem> mComparator = new Comparator<GroupItem>() {
        public int compare(GroupItem lhs, GroupItem rhs) {
            boolean lUser = lhs.getType() == AppsModel.TYPE_USER;
            boolean rUser = rhs.getType() == AppsModel.TYPE_USER;
            if (lUser != rUser) {
                // Returns 1 when only the left group is a user group, placing it after the
                // predefined one.
                return lUser ? 1 : -1;
            }
            if (!lUser) {
                return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() > rhs.getId() ? 1 : 0);
            }
            return Collator.getInstance().compare(lhs.getName(mContext).toString(),
                    rhs.getName(mContext).toString());
        }
    };

    GroupAdapter(Context context, int layoutId, int iconKind) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mIconKind = iconKind;
        HomeApplication app = (HomeApplication) context.getApplicationContext();
        mGroups = app.getAppsModel().getGroups();
        mShown.setArray(mGroups);
        // Sorts before first use, so positions follow the comparator's order from the start.
        sort();
    }

    /** Adds a group that is not stored yet, to be named and saved through the model. */
    GroupItem add(String name) {
        // Id -1 marks the group as unsaved; AppsModel.renameGroup inserts it and sets the real id
        // on this same object.
        GroupItem item = new GroupItem(-1, name, AppsModel.TYPE_USER, AppsModel.SORT_NAME,
                AppsModel.DEFAULT_ICON_SET);
        mGroups.add(item);
        // The new group stays at the end of the list until sort is called.
        refresh();
        return item;
    }

    void remove(GroupItem item) {
        mGroups.remove(item);
        refresh();
    }

    void sort() {
        Collections.sort(mGroups, mComparator);
        refresh();
    }

    /** Shows only the groups that apps can be added to. */
    void setIgnoreSpecial(boolean ignore) {
        if (ignore) {
            // An empty list is enough here; refresh fills it with the indexes of the groups whose
            // canManageApps is true.
            mFilter = new ArrayList<Integer>();
        } else {
            mFilter = null;
        }
        refresh();
    }

    int getUnfilteredPosition(int position) {
        // Maps a shown position to its index in mGroups, e.g. with groups [All, Recent,
        // Downloaded, Work] filtered, position 0 maps to index 3.
        return mFilter == null ? position : mFilter.get(position);
    }

    void setCurrentId(long id) {
        mCurrentId = id;
        notifyDataSetChanged();
    }

    GroupItem getGroupItemFromIndex(int index) {
        // An out-of-range index gives null rather than throwing.
        return (index >= 0 && index < mGroups.size()) ? mGroups.get(index) : null;
    }

    GroupItem getGroupItemFromId(long id) {
        for (GroupItem item : mGroups) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    GroupItem getGroupItemFromType(int type) {
        for (GroupItem item : mGroups) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Rebuilds the filter from scratch after every change, since indexes shift when groups are
     * added, removed or re-sorted.
     */
    private void refresh() {
        if (mFilter != null) {
            mFilter.clear();
            for (int i = 0; i < mGroups.size(); i++) {
                if (mGroups.get(i).canManageApps()) {
                    mFilter.add(i);
                }
            }
        }
        mShown.setFilter(mFilter);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mShown.size();
    }

    public GroupItem getItem(int position) {
        return mShown.get(position);
    }

    /** The id is the group's id. */
    public long getItemId(int position) {
        // An unsaved group reports -1 here.
        return getItem(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, parent, false);
        }
        // The cast requires the root of the item layout to be a TextView.
        TextView view = (TextView) convertView;
        GroupItem item = getItem(position);
        view.setText(item.getName(mContext));
        if (mIconKind == ICONS_FILTER) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.getFilterIcon(mContext),
                    null, null);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(item.getGridIcon(mContext), null,
                    null, null);
        }
        // Selection follows mCurrentId by group id, so it survives re-sorting and filtering.
        view.setSelected(item.getId() == mCurrentId);
        return view;
    }
}
