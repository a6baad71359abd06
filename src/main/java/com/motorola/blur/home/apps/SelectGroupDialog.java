/*
 * Shows a list dialog, backed by the page's group adapter, where the user picks a group for the
 * page's app. The clicked row position is passed to the page's addAppToGroup. show switches the
 * adapter to ignore special entries and registers this object as the page's current dialog.
 * dismiss switches that setting back, so the two calls belong together.
 */
package com.motorola.blur.home.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.blur.home.R;

class SelectGroupDialog implements AllAppsPage.AppsDialog, DialogInterface.OnClickListener {
    AllAppsPage.GroupAdapter mGroupAdapter;
    private final AllAppsPage mAllAppsPage;

    SelectGroupDialog(AllAppsPage allAppsPagedView, AllAppsPage.GroupAdapter groupAdapter) {
        this.mAllAppsPage = allAppsPagedView;
        this.mGroupAdapter = groupAdapter;
    }

    public void saveState(Bundle bundle) {
    }

    public void restoreState(Bundle bundle) {
    }

    public int getId() {
        return 0;
    }

    public void show() {
        // Set only while this dialog is up; dismiss resets it to false.
        this.mGroupAdapter.setIgnoreSpecial(true);
        Context context = this.mAllAppsPage.getContext();
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.select_apps).setAdapter(this.mGroupAdapter, this).create();
        // The page itself is the dismiss listener, so it is told when this dialog closes.
        alertDialog.setOnDismissListener(this.mAllAppsPage);
        this.mAllAppsPage.mAppsDialog = this;
        this.mAllAppsPage.showDialog(alertDialog);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // which is the clicked row's adapter position, handed over unchanged as the group choice.
        this.mAllAppsPage.addAppToGroup(which);
    }

    public void dismiss() {
        this.mGroupAdapter.setIgnoreSpecial(false);
    }
}
