/*
 * Builds the long-press menu for the AppsView's current group and runs the chosen action. Each
 * show() rebuilds mIndexes, which maps a dialog row to a GROUP_MENU_ constant. That constant
 * indexes the parallel string and icon arrays when rows are drawn, and selects the AppsView call
 * when a row is clicked. It also registers itself as the AppsView's active dialog.
 */
package com.motorola.blur.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.blur.home.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class GroupMenuDialog extends BaseAdapter implements AppsView.AppsDialog,
        DialogInterface.OnClickListener {

    /**
     * Parallel to sGroupMenuIconIds: position N of both arrays belongs to the GROUP_MENU_ constant
     * with value N, so reordering one array needs the other and the constants to follow.
     */
    static final int sGroupMenuStringIds[] = new int[] {
        R.string.add_to_home,
        R.string.edit_group,
        R.string.edit_group_icon,
        R.string.remove_group,
    };

    static final int sGroupMenuIconIds[] = new int[] {
        R.drawable.ic_thb_add_to_home,
        R.drawable.ic_thb_edit,
        R.drawable.ic_thb_edit_icon,
        R.drawable.ic_thb_trash,
    };

    static final int GROUP_MENU_ADD_TO_HOME = 0;
    static final int GROUP_MENU_EDIT = 1;
    static final int GROUP_MENU_EDIT_ICON = 2;
    static final int GROUP_MENU_REMOVE = 3;

    private final AppsView mAppsView;
    private final ArrayList<Integer> mIndexes = new ArrayList<Integer>();

    GroupMenuDialog(AppsView app) {
        mAppsView = app;
    }

    public void show() {
        // Recorded as the active dialog before the builder is handed to showDialog.
        mAppsView.mAppsDialog = this;
        final Context c = mAppsView.mActivity;
        final GroupItem item = mAppsView.getCurrentGroupItem();
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(c)
                        .setTitle(item.getName(c))
                        .setIcon(item.getGridIcon(c))
                        .setAdapter(this, this);
        // Cleared on each show so rows from a previous group never linger; a non-editable group
        // gets only the add-to-home row.
        mIndexes.clear();
        mIndexes.add(GROUP_MENU_ADD_TO_HOME);
        if (item.isEditable()) {
            mIndexes.add(GROUP_MENU_EDIT);
            mIndexes.add(GROUP_MENU_EDIT_ICON);
            mIndexes.add(GROUP_MENU_REMOVE);
        }
        notifyDataSetChanged();
        mAppsView.showDialog(builder);
    }

    @Override
    public int getCount() {
        return mIndexes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the action constant, not the row, e.g. row 2 of an editable group gives
        // GROUP_MENU_EDIT_ICON (2).
        return mIndexes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            v = mAppsView.mInflater.inflate(R.layout.apps_dialog_list_item, parent, false);
        } else {
            v = convertView;
        }
        // Translates row to action so text and icon come from the matching slot in both arrays.
        final int index = mIndexes.get(position);
        final TextView tv = (TextView) v;
        tv.setText(sGroupMenuStringIds[index]);
        tv.setCompoundDrawablesWithIntrinsicBounds(sGroupMenuIconIds[index], 0, 0, 0);
        return tv;
    }

    public void onClick(DialogInterface dialog, int which) {
        // 'which' is a row position, so it goes through mIndexes; for a non-editable group row 0
        // is always add-to-home.
        switch (mIndexes.get(which)) {
            case GROUP_MENU_ADD_TO_HOME:
                mAppsView.addGroupToWorkspace();
                break;
            case GROUP_MENU_EDIT:
                mAppsView.startEditGroup();
                break;
            case GROUP_MENU_EDIT_ICON:
                mAppsView.showGroupIconPicker();
                break;
            case GROUP_MENU_REMOVE:
                // dialog id 4: remove group confirmation
                mAppsView.setNextDialog(4);
                break;
        }
        dialog.dismiss();
    }

    /**
     * Identifier this dialog reports through the AppsDialog interface.
     */
    public int getId() {
        return 2;
    }

    /**
     * Nothing is stored, since show() rebuilds the rows from the current group.
     */
    public void restoreState(JSONObject state) throws JSONException {

    }

    public void saveState(JSONObject state) throws JSONException {

    }

}
