/*
 * Ties a folder's list and title to its FolderInfo and forwards taps to HomeActivity. Inflation
 * finds the two child views. bind() then sets the info and title, and setContentAdapter() gives
 * the list its entries, in that order. The onOpen and onClose hooks do nothing here and are left
 * for subclasses such as LiveFolder.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An open folder: a view covering a whole panel that lists the folder's entries in its
 * R.id.folder_content list under its R.id.folder_title. Tapping an entry launches it; tapping
 * the title closes the folder and offers to rename it.
 */
public class Folder extends LinearLayout implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    protected AbsListView mContent;
    private TextView mTitle;
    protected HomeActivity mLauncher;
    protected FolderInfo mInfo;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a HomeActivity; inflating this view with any other context throws
        // ClassCastException.
        mLauncher = (HomeActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must exist in the inflated layout. Until this runs, mContent and mTitle are
        // null, so bind and setContentAdapter must come after inflation.
        mContent = (AbsListView) findViewById(R.id.folder_content);
        mContent.setOnItemClickListener(this);
        mTitle = (TextView) findViewById(R.id.folder_title);
        mTitle.setOnClickListener(this);
    }

    public void onClick(View v) {
        // The folder is closed before the rename dialog is shown, so the dialog does not appear
        // over the open folder.
        mLauncher.closeFolder(this);
        mLauncher.showRenameDialog(mInfo);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be ShortcutInfo, as ShortcutsAdapter supplies; LiveFolder
        // overrides this method because its items are cursor rows.
        final ShortcutInfo app = (ShortcutInfo) parent.getItemAtPosition(position);
        mLauncher.startActivitySafely(app.intent, app);
    }

    FolderInfo getInfo() {
        return mInfo;
    }

    void bind(FolderInfo info) {
        // mInfo stays null until bind, so getInfo and the title click depend on bind having run.
        mInfo = info;
        mTitle.setText(info.title);
    }

    void onOpen() {
    }

    void onClose() {
    }

    /**
     * Needs an adapter that is a BaseAdapter set through setContentAdapter; with no adapter set,
     * getAdapter returns null and the call throws.
     */
    void notifyDataSetChanged() {
        ((BaseAdapter) mContent.getAdapter()).notifyDataSetChanged();
    }

    void setContentAdapter(BaseAdapter adapter) {
        mContent.setAdapter(adapter);
    }
}
