/*
 * Shows every app in a multiple-choice list whose positions match AppsView's app list one for one,
 * pre-checked from the apps adapter's current membership. On OK it compares each check with that
 * membership and sends only the differences to AppsModel, then tells the adapter the group
 * changed. It registers itself as the view's current dialog before showing, and saves no state of
 * its own.
 */
package com.motorola.blur.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists all apps with a check mark on those of the current group. OK adds the newly checked apps
 * to the group and removes the unchecked ones.
 */
class SelectAppsDialog extends BaseAdapter implements AppsView.AppsDialog,
        DialogInterface.OnClickListener {

    private final AppsView mAppsView;
    /**
     * Created afresh on each show; onClick reads its checks, so it relies on show having run.
     */
    private ListView mList;

    SelectAppsDialog(AppsView appsView) {
        mAppsView = appsView;
    }

    public void show() {
        mAppsView.mAppsDialog = this;
        mList = new ListView(mAppsView.mActivity);
        // Multiple choice lets isItemChecked report each row independently.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(this);
        for (int i = 0; i < getCount(); i++) {
            // Checks are set after the adapter is attached; positions equal indexes in
            // mAppInfoList.
            mList.setItemChecked(i, mAppsView.mAppsAdapter.contains(getItem(i)));
        }
        mAppsView.showDialog(new AlertDialog.Builder(mAppsView.mActivity)
                .setTitle(R.string.select_apps)
                .setView(mList)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null));
    }

    public void onClick(DialogInterface dialog, int which) {
        // The group is read at click time, so it is whichever group AppsView shows when OK is
        // pressed.
        final long groupId = mAppsView.getCurrentGroupItem().getId();
        final ArrayList<ApplicationInfo> apps = mAppsView.mAppInfoList;
        final AppsAdapter adapter = mAppsView.mAppsAdapter;
        // The adapter keeps the group's old members until notifyGroupChanged below.
        for (int i = 0; i < apps.size(); i++) {
            boolean checked = mList.isItemChecked(i);
            boolean contained = adapter.contains(apps.get(i));
            // Unchanged rows touch neither the model nor the database.
            if (checked && !contained) {
                mAppsView.mAppsModel.addToGroup(apps.get(i), groupId);
            } else if (!checked && contained) {
                mAppsView.mAppsModel.removeFromGroup(apps.get(i), groupId);
            }
        }
        // Called once after the loop, so the adapter sees all additions and removals together.
        adapter.notifyGroupChanged();
        dialog.dismiss();
    }

    public int getCount() {
        return mAppsView.mAppInfoList.size();
    }

    public ApplicationInfo getItem(int position) {
        return mAppsView.mAppInfoList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform multiple-choice row has a checkable TextView at its root, which the
            // cast below relies on.
            convertView = mAppsView.mInflater.inflate(
                    android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).title);
        return convertView;
    }

    public int getId() {
        return AppsView.DIALOG_SELECT_APPS;
    }

    public void restoreState(JSONObject state) throws JSONException {
    }

    public void saveState(JSONObject state) throws JSONException {
    }
}
