/*
 * Builds and runs the action menu shown for the app held in the apps view's current-app field, as
 * an AlertDialog that uses this object as both its list adapter and its click listener. show()
 * either backs out of an active picker or scales the app icon for the title, picks the actions
 * that apply, and hands the builder to the view. The chosen action codes live in mIndexes, which
 * getCount, getItemId, getView and onClick all read to map a row position to an action.
 */
package com.motorola.blur.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class AppMenuDialog extends BaseAdapter implements DialogInterface.OnClickListener,
        AppsView.AppsDialog {

    /**
     * Action codes double as indexes into sAppMenuStringIds and sAppMenuIconIds, so all three must
     * keep the same order.
     */
    static final int APP_MENU_ADD_TO_HOME = 0;
    static final int APP_MENU_SHARE = 1;
    static final int APP_MENU_ADD_TO_GROUP = 2;
    static final int APP_MENU_REMOVE_FROM_GROUP = 3;
    static final int APP_MENU_UNINSTALL = 4;
    static final int APP_MENU_VIEW = 5;

    static final int[] sAppMenuStringIds = new int[] {
        R.string.add_to_home,
        R.string.share,
        R.string.add_to_group,
        R.string.remove_from_group,
        R.string.uninstall,
        R.string.open,
    };

    static final int[] sAppMenuIconIds = new int[] {
        R.drawable.ic_thb_add_to_home,
        R.drawable.ic_thb_share,
        R.drawable.ic_thb_add_to_group,
        R.drawable.ic_thb_remove_from_group,
        R.drawable.ic_thb_trash,
        R.drawable.ic_launcher_shortcut,
    };

    /**
     * Action codes of the visible rows in display order; show() clears and refills it before each
     * display.
     */
    final ArrayList<Integer> mIndexes = new ArrayList<Integer>();

    private final AppsView mAppsView;

    AppMenuDialog(AppsView v) {
        mAppsView = v;
    }

    public void show() {
        // A nonzero picker means another selection mode is active, so the back action runs in
        // place of opening the menu.
        if (mAppsView.mPicker != 0) {
            mAppsView.onBackPressed();
        } else {
            // Registers this menu as the view's current dialog before it is built and shown.
            mAppsView.mAppsDialog = this;
            final ApplicationInfo app = mAppsView.mCurrentApp;
            final Bitmap srcIcon = app.iconBitmap;
            Resources res = mAppsView.mActivity.getResources();
            
            final int originalWidth = srcIcon.getWidth();
            final int iconSize = (int)res.getDimensionPixelSize(R.dimen.apps_title_icon_size);
        
            // For example, a 96-pixel-wide icon and a 48-pixel title size give a scale of 0.5.
            final float scale = (float)iconSize / originalWidth;
        
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
        
            // Width is used for both sides, so a square region of the source width is scaled to
            // iconSize.
            Bitmap bitmap = Bitmap.createBitmap(app.iconBitmap,
                0, 0, originalWidth, originalWidth, matrix, true);
            BitmapDrawable icon = new BitmapDrawable(res, bitmap);
       
            Context context = mAppsView.mActivity;
            AlertDialog.Builder builder =
                new AlertDialog.Builder(context).setTitle(app.title).setIcon(icon)
                    .setAdapter(this, this);

            boolean onView = false;
            GroupItem group = mAppsView.getCurrentGroupItem();
            final int groupType = group.getType();
            // For a group of type 1, an app missing from the list gets only the open action.
            if (groupType == 1) {
                onView = !mAppsView.listContainsCurrentApp();
            }

            mIndexes.clear();
            if (onView) {
                mIndexes.add(APP_MENU_VIEW);
            } else {
                // System apps get neither share nor uninstall; add-to-home and add-to-group are
                // always offered.
                boolean allowUninstall = !app.isSystem;

                mIndexes.add(APP_MENU_ADD_TO_HOME);
                if (allowUninstall)
                    mIndexes.add(APP_MENU_SHARE);
                mIndexes.add(APP_MENU_ADD_TO_GROUP);
                if (group.canManageApps())
                    mIndexes.add(APP_MENU_REMOVE_FROM_GROUP);
                if (allowUninstall)
                    mIndexes.add(APP_MENU_UNINSTALL);
            }
            // Tells the dialog's list that the rows changed, since the same adapter instance is
            // reused across calls.
            notifyDataSetChanged();
            mAppsView.showDialog(builder);
        }
    }

    public int getCount() {
        return mIndexes.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        // Returns the action code, not the position, as the row id.
        return (long) mIndexes.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = mAppsView.mInflater.inflate(R.layout.apps_dialog_list_item, parent, false);
        } else {
            view = convertView;
        }
        int index = mIndexes.get(position);
        // The inflated item layout's root is used directly as the TextView, with the icon drawn to
        // the left of the label.
        TextView text = (TextView) view;
        text.setText(sAppMenuStringIds[index]);
        text.setCompoundDrawablesWithIntrinsicBounds(sAppMenuIconIds[index], 0, 0, 0);
        return text;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is a row position, mapped to an action through mIndexes, so the list must not
        // change while the dialog is open.
        switch (mIndexes.get(which)) {
            case APP_MENU_ADD_TO_HOME:
                mAppsView.addAppToWorkspace();
                break;
            case APP_MENU_SHARE:
                mAppsView.setNextDialog(7);
                break;
            case APP_MENU_ADD_TO_GROUP:
                mAppsView.setPicker(2);
                break;
            case APP_MENU_REMOVE_FROM_GROUP:
                mAppsView.removeAppFromGroup();
                break;
            case APP_MENU_UNINSTALL:
                mAppsView.uninstallApp();
                break;
            case APP_MENU_VIEW:
                mAppsView.mActivity.startActivitySafely(mAppsView.mCurrentApp.intent,
                        mAppsView.mCurrentApp);
                break;
        }
        // Every choice closes the menu, including those that go on to open a picker or another
        // dialog.
        dialog.dismiss();
    }

    /**
     * Fixed id that identifies this menu among the view's dialogs.
     */
    public int getId() {
        return 1;
    }

    public void restoreState(JSONObject saved) throws JSONException {
    }

    public void saveState(JSONObject bundle) throws JSONException {
    }
}
