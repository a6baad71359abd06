/*
 * Lists the activities that can take a plain-text ACTION_SEND and lets the user pick one to share
 * the app currently selected in the AppsView. The constructor queries PackageManager once, sorts
 * the targets by display label, drops excluded packages and builds one Item per target. show()
 * either raises a toast when nothing is left or hands an AlertDialog builder to the AppsView, with
 * this object as both the list adapter and the click listener. onClick reads mCurrentApp at click
 * time, writes the message extras into the chosen Item's intent and starts it. No dialog state is
 * saved or restored.
 */
package com.motorola.blur.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppDialog extends BaseAdapter implements AppsView.AppsDialog,
        DialogInterface.OnClickListener {
    private static final String TAG = "Launcher";
    private static final String MIME_TEXT = "text/plain";

    // Packages left out of the share list
    private static final HashSet<String> sBadApps = new HashSet<String>();
    static {
        sBadApps.add("com.android.bluetooth");
    }
    
    // Package name fragments of apps that get a single short text instead of subject and body
    private static final String[] sShortMessageHints = {
        ".conversations",
        "twitter",
        "tweet"
    };

    /**
     * Holds one entry per share target, in label order; it is filled only in the constructor, so
     * the list does not change while the dialog is open.
     */
    private final ArrayList<Item> mItemList;
    private final AppsView mAppsView;
    private final PackageManager mPm;

    public ShareAppDialog(AppsView appsView) {
        mAppsView = appsView;

        final Activity activity = mAppsView.mActivity;

        mPm = activity.getPackageManager();
        
        List<ResolveInfo> rList = mPm.queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType(MIME_TEXT), 0);
        // A null query result is treated as empty, which leaves mItemList empty so that show()
        // falls back to the toast.
        int rListSize = rList == null ? 0 : rList.size();
        if (rListSize > 1) {
            Collections.sort(rList, new ResolveInfo.DisplayNameComparator(mPm));
        }

        mItemList = new ArrayList<Item>(rListSize);
        
        for (int i = 0; i < rListSize; i++) {
            ResolveInfo ri = rList.get(i);
            final String packageName = ri.activityInfo.packageName;
            
            // Excluded packages are skipped before an Item is built, so getCount() can be smaller
            // than rListSize; the list capacity is only an upper bound.
            if (sBadApps.contains(packageName)) {
                continue;
            }
            
            boolean shortMessage = false;
            // Case-sensitive substring match on the package name; for example
            // "org.sample.mytweets" contains "tweet", so its Item gets the single-text form in
            // onClick.
            for (String hint : sShortMessageHints) {
                if (packageName.contains(hint)) {
                    shortMessage = true;
                    break;
                }
            }

            Item item = new Item();
            item.label = ri.loadLabel(mPm);
            item.icon = ri.loadIcon(mPm);
            // setPackage limits resolution to that package but names no component, so the system
            // resolves among that package's ACTION_SEND activities when the intent is started.
            item.intent = new Intent(Intent.ACTION_SEND)
                    .setType(MIME_TEXT).setPackage(packageName);
            item.shortMessage = shortMessage;

            mItemList.add(item);
        }
    }

    public void show() {
        final Activity activity = mAppsView.mActivity;
        
        // With no targets no dialog is built, and mAppsView.mAppsDialog keeps its previous value.
        if (getCount() == 0) {
            String text = activity.getString(R.string.no_way_to_share_app);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } else {
            mAppsView.mAppsDialog = this;
            mAppsView.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.share_via)
                .setIcon(R.drawable.ic_dialog_menu_generic)
                .setAdapter(this, this));
        }
    }

    @Override
    public int getId() {
        return 7;
    }

    @Override
    public void saveState(JSONObject state) throws JSONException {
    }

    @Override
    public void restoreState(JSONObject state) throws JSONException {
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast below requires the root of apps_dialog_list_item to be a TextView; a recycled
        // view is reused as is and only its text and icon are replaced.
        if (convertView == null) {
            convertView = mAppsView.mInflater.inflate(
                    R.layout.apps_dialog_list_item, null);
        }

        final Item item = (Item) getItem(position);

        final TextView view = (TextView) convertView;
        view.setText(item.label);
        // The icon goes on the left at its intrinsic size.
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

        return convertView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the adapter position, so it indexes mItemList directly.
        final Item item = (Item) getItem(which);
        // The Item's own intent is modified in place; on a later click putExtra replaces the same
        // keys rather than adding new ones.
        Intent intent = item.intent;
        
        final Activity activity = mAppsView.mActivity;
        final Resources res = activity.getResources();
        final ApplicationInfo currApp = mAppsView.mCurrentApp;
        
        final CharSequence title = currApp.title;
        final String pkg = currApp.componentName.getPackageName();
        
        // Each MessageFormat pattern gets one argument: the app title for the subject and the
        // package name for the message.
        final String subject = MessageFormat.format(res.getString(R.string.share_subject), title);
        final String msg = MessageFormat.format(res.getString(R.string.share_message_app), pkg);
        
        final StringBuffer contentText = new StringBuffer();
        // Short form: a single EXTRA_TEXT of the form "subject. msg" and no EXTRA_SUBJECT.
        if (item.shortMessage) {
            contentText.append(subject).append(". ").append(msg);
            intent.putExtra(Intent.EXTRA_TEXT, contentText.toString());
        } else {
            // desc stays null when the app declares no description (descriptionRes 0) or when any
            // lookup step throws; the exception is only logged and the body is built without it.
            String desc = null;
            try {
                PackageManager pm = activity.getPackageManager();
                android.content.pm.ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                if (info.descriptionRes != 0) {
                    desc = pm.getResourcesForApplication(info).getString(info.descriptionRes);
                }
            } catch (Exception e) {
                Logger.w(TAG, e, "No description for ", pkg);
            }

            // Long body order: share_message formatted with the title, then the description
            // followed by a blank line if there is one, then msg.
            contentText.append(MessageFormat.format(res.getString(R.string.share_message), title));

            if (!TextUtils.isEmpty(desc)) {
                contentText.append(desc).append("\n\n");
            }

            contentText.append(msg);

            intent.putExtra(Intent.EXTRA_TEXT, contentText.toString());
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        
        // The dialog is dismissed only after startActivity returns; if it throws, the dialog stays
        // open.
        activity.startActivity(intent);
        dialog.dismiss();
    }

    class Item {
        CharSequence label;
        Drawable icon;
        Intent intent;
        boolean shortMessage;
    }
}
