/*
 * Lists one row per entry of the filter icon array in a single-choice dialog, checked at
 * mCurrentIconSet, which the caller sets first through setCurrentIconSet. A click passes the row's
 * position, the icon set index, to AppsView.setGroupIconSet and closes the dialog. The chosen
 * index is saved to and restored from the view's JSON state, so a recreated dialog checks the same
 * row.
 */
package com.motorola.blur.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.motorola.blur.home.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers the group icon sets (their filter icons) with the current one checked; picking one hands
 * its index to AppsView.setGroupIconSet.
 */
class SetIconDialog extends BaseAdapter implements AppsView.AppsDialog,
        DialogInterface.OnClickListener {

    private final AppsView mAppsView;
    /**
     * Index into filter_icon_ids; 0 unless set before show or restored.
     */
    private int mCurrentIconSet;

    SetIconDialog(AppsView appsView) {
        mAppsView = appsView;
    }

    void setCurrentIconSet(int iconSet) {
        mCurrentIconSet = iconSet;
    }

    public void show() {
        mAppsView.mAppsDialog = this;
        // With an adapter, the dialog passes the clicked position as which, so positions must
        // match icon set indexes.
        mAppsView.showDialog(new AlertDialog.Builder(mAppsView.mActivity)
                .setTitle(R.string.edit_group_icon)
                .setSingleChoiceItems(this, mCurrentIconSet, this)
                .setNegativeButton(android.R.string.cancel, null));
    }

    public void onClick(DialogInterface dialog, int which) {
        // Kept so a later saveState records the new choice.
        mCurrentIconSet = which;
        mAppsView.setGroupIconSet(which);
        dialog.dismiss();
    }

    public int getCount() {
        // The count comes from the same array GroupItem reads icons from, so every position is a
        // valid icon set.
        TypedArray icons = mAppsView.getResources().obtainTypedArray(R.array.filter_icon_ids);
        int count = icons.length();
        icons.recycle();
        return count;
    }

    public Object getItem(int position) {
        // Rows are drawn by getView alone, so no item object is needed.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled ImageView when one is given.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(mAppsView.mActivity);
        }
        TypedArray icons = mAppsView.getResources().obtainTypedArray(R.array.filter_icon_ids);
        view.setImageDrawable(icons.getDrawable(position));
        icons.recycle();
        return view;
    }

    public int getId() {
        return AppsView.DIALOG_SET_ICON;
    }

    public void restoreState(JSONObject state) throws JSONException {
        // optInt keeps the current value when the key is absent.
        mCurrentIconSet = state.optInt(AppsView.SAVE_STATE_SET_ICON_CURRENT, mCurrentIconSet);
    }

    public void saveState(JSONObject state) throws JSONException {
        state.put(AppsView.SAVE_STATE_SET_ICON_CURRENT, mCurrentIconSet);
    }
}
