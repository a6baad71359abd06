/*
 * Builds and runs the long-press menu for the app currently selected on the all-apps page. show()
 * scales the app icon for the title, picks which entries apply and hands the built AlertDialog to
 * the page. The same object is both the list adapter and the click listener. mIndexes, filled by
 * show(), maps each list row to a menu constant, which getView turns into a label and onClick
 * turns into an action. A click either calls a page action directly or asks the page to open a
 * follow-up dialog.
 */
package com.motorola.blur.home.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.R;

import java.util.ArrayList;

class AppMenuDialog extends BaseAdapter implements AllAppsPage.AppsDialog, DialogInterface.OnClickListener {
    /**
     * Menu constants in display order. A row position indexes this list, and each stored value in
     * turn indexes sAppMenuStringIds.
     */
    final ArrayList<Integer> mIndexes = new ArrayList<Integer>();
    private final AllAppsPage mAllAppsPage;
    
    static final int APP_MENU_ADD_TO_HOME = 0;
    static final int APP_MENU_SHARE = 1;
    static final int APP_MENU_ADD_TO_GROUP = 2;
    static final int APP_MENU_REMOVE_FROM_GROUP = 3;
    static final int APP_MENU_UNINSTALL = 4;
    static final int APP_MENU_DISABLE_APP = 5;
    static final int APP_MENU_APP_INFO = 6;
    /**
     * Each APP_MENU_ constant is its own index here, so this array's order must match the constant
     * values.
     */
    static final int[] sAppMenuStringIds = new int[] {
            R.string.add_to_home,
            R.string.share,
            R.string.add_to_group,
            R.string.remove_from_group,
            R.string.uninstall,
            R.string.disable,
            R.string.info_target_label
    };
    
    AppMenuDialog(AllAppsPage appsView) {
        mAllAppsPage = appsView;
    }
    
    public void show() {
        ApplicationInfo appInfo = mAllAppsPage.mCurrentApp;
        // With no selected app there is nothing to show, and the page's current dialog is left
        // unchanged.
        if (appInfo == null) {
            return;
        }

        // Registers this menu as the page's active dialog before it is shown.
        mAllAppsPage.mAppsDialog = this;

        Drawable icon;
        
        final Bitmap origBitmap = appInfo.iconBitmap;
        final Resources resources = mAllAppsPage.getContext().getResources();
        final int originalWidth = origBitmap.getWidth();
        final int desiredWidth = resources.getDimensionPixelSize(R.dimen.apps_title_icon_size);
        // For example, a 96 px icon and a 48 px desired size give a factor of 0.5.
        final float scaleFactor = desiredWidth / (float) originalWidth;

        final Matrix transform = new Matrix();
        transform.setScale(scaleFactor, scaleFactor);
        // The width is used for both sides, so the source region is a square taken from the
        // top-left corner.
        icon = new BitmapDrawable(resources, Bitmap.createBitmap(appInfo.iconBitmap, 0, 0,
                originalWidth, originalWidth, transform, true));

        final Context context = mAllAppsPage.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(appInfo.title).setIcon(icon)
                .setAdapter(this, this)
                .setNegativeButton(android.R.string.cancel, this);
        
        mIndexes.clear();
        // Non-system apps count as installed, and only they get the share and uninstall entries.
        boolean isAppInstalled = !appInfo.isSystem;
        
        // For example, a user app whose item type is not 7 gets share, uninstall and info. A
        // system app of the same type gets only info.
        if (isAppInstalled) {
            mIndexes.add(APP_MENU_SHARE);
        }
        // Items of type 7 get neither uninstall nor app info entries
        if (appInfo.itemType != 7) {
            if (isAppInstalled) {
                mIndexes.add(APP_MENU_UNINSTALL);
            }
            mIndexes.add(APP_MENU_APP_INFO);
        }
        
        // The adapter is reused on every show, so the list is refreshed after the indexes are
        // rebuilt.
        notifyDataSetChanged();

        mAllAppsPage.showDialog(builder.create());
    }

    public void dismiss() {
    }

    public int getCount() {
        return mIndexes.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        // Returns the menu constant for the row rather than the row position.
        return mIndexes.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // The cast below requires this layout's root view to be a TextView.
            view = mAllAppsPage.mInflater.inflate(R.layout.all_apps_dialog_share_app_menu_item, parent, false);
        } else {
            view = convertView;
        }

        int index = mIndexes.get(position);
        ((TextView) view).setText(sAppMenuStringIds[index]);
        
        return view;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The cancel button reports BUTTON_NEGATIVE. A tap on a list row reports that row's
        // position, which maps through mIndexes.
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            final int index = mIndexes.get(which);
            switch (index) {
                case APP_MENU_SHARE:
                    mAllAppsPage.setNextDialog(6);
                    break;
                case APP_MENU_ADD_TO_GROUP:
                    mAllAppsPage.setNextDialog(9);
                    break;
                case APP_MENU_ADD_TO_HOME:
                    mAllAppsPage.addAppToWorkspace();
                    break;
                case APP_MENU_REMOVE_FROM_GROUP:
                    mAllAppsPage.removeAppFromGroup();
                    break;
                case APP_MENU_UNINSTALL:
                    mAllAppsPage.uninstallApp();
                    break;
                case APP_MENU_DISABLE_APP:
                    mAllAppsPage.setNextDialog(8);
                    break;
                case APP_MENU_APP_INFO:
                    mAllAppsPage.startApplicationDetailsActivity();
                    break;
            }
        }
        // The dialog is dismissed after every click, including cancel.
        dialog.dismiss();
    }

    public int getId() {
        // This fixed id is the value this dialog reports through the AppsDialog interface.
        return 1;
    }
    
    /**
     * Nothing is saved, because show() rebuilds mIndexes from the current app each time.
     */
    public void saveState(Bundle state) {
    }

    public void restoreState(Bundle state) {
    }
}
