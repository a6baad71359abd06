/*
 * Offers an app-sharing menu of installed activities that accept plain-text SEND intents, minus an
 * exclusion set, sorted by display name. The constructor builds the item list once. The class then
 * acts as both list adapter and click listener for the dialog that show opens. A click composes a
 * subject and body naming the page's current app and a store link to its package, then launches
 * the chosen item's package-bound intent.
 */
package com.motorola.blur.home.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.HomeCheckin;
import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ShareAppDialog extends BaseAdapter implements AllAppsPage.AppsDialog, DialogInterface.OnClickListener {
    /**
     * The shared app's package name is appended to this prefix to form the store link in the
     * message.
     */
    public static final String MARKET_SEARCH_PREFIX = "http://market.android.com/details?id=";
    private static final String MIME_TEXT = "text/plain";
    private static final String TAG = "Launcher";
    /**
     * Packages never offered as share targets, matched by exact package name.
     */
    private static final HashSet<String> sBadApps = new HashSet<>();
    /**
     * Package-name substrings that mark a target as short-message, which receives a compact
     * one-line text.
     */
    private static final String[] sShortMessageHints = {".conversations", "twitter", "tweet"};
    private final AllAppsPage mAllAppsPage;
    private final ArrayList<Item> mItemList;
    private final PackageManager mPm;

    static {
        sBadApps.add("com.android.bluetooth");
    }

    public ShareAppDialog(AllAppsPage allAppsPagedView) {
        List<ResolveInfo> activities;
        this.mAllAppsPage = allAppsPagedView;
        this.mPm = this.mAllAppsPage.getContext().getPackageManager();
        int count = 0;
        List<ResolveInfo> resolved = this.mPm.queryIntentActivities(new Intent("android.intent.action.SEND").setType("text/plain"), 0);
        // A null query result leaves count at 0, so no items are built and show reports that
        // nothing can share.
        if (resolved != null) {
            count = resolved.size();
        }
        if (count > 1) {
            activities = resolved;
            Collections.sort(activities, new ResolveInfo.DisplayNameComparator(this.mPm));
        } else {
            activities = resolved;
        }
        this.mItemList = new ArrayList<>(count);
        // Builds one Item per resolved activity unless its package is excluded; e.g. a package
        // containing "twitter" matches the second hint and is flagged shortMessage.
        for (int i = 0; i < count; i++) {
            ResolveInfo resolveInfo = activities.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            if (!sBadApps.contains(packageName)) {
                boolean shortMessage = false;
                String[] hints = sShortMessageHints;
                int length = hints.length;
                int hintIndex = 0;
                while (true) {
                    if (hintIndex >= length) {
                        break;
                    } else if (packageName.contains(hints[hintIndex])) {
                        shortMessage = true;
                        break;
                    } else {
                        hintIndex++;
                    }
                }
                Item item = new Item();
                item.label = resolveInfo.loadLabel(this.mPm);
                item.icon = resolveInfo.loadIcon(this.mPm);
                // setPackage restricts resolution of this SEND intent to the target's own package.
                item.intent = new Intent("android.intent.action.SEND").setType("text/plain").setPackage(packageName);
                item.shortMessage = shortMessage;
                this.mItemList.add(item);
            }
        }
    }

    public void saveState(Bundle bundle) {
    }

    public void restoreState(Bundle bundle) {
    }

    public int getId() {
        return 6;
    }

    public void show() {
        Context context = this.mAllAppsPage.getContext();
        // With no targets a short toast replaces the dialog, and the page's current dialog is left
        // unchanged.
        if (getCount() == 0) {
            Toast.makeText(context, context.getString(R.string.no_way_to_share_app), 0).show();
            return;
        }
        this.mAllAppsPage.mAppsDialog = this;
        this.mAllAppsPage.showDialog(new AlertDialog.Builder(context).setTitle(R.string.share_via).setIcon(R.drawable.ic_dialog_menu_generic).setAdapter(this, this).create());
    }

    public int getCount() {
        return this.mItemList.size();
    }

    public Object getItem(int position) {
        return this.mItemList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled row is reused as-is; its root is cast to TextView below, so the layout
            // must be one.
            view = this.mAllAppsPage.mInflater.inflate(R.layout.all_apps_dialog_share_app_menu_item, null);
        }
        Item item = (Item) getItem(position);
        TextView textView = (TextView) view;
        textView.setText(item.label);
        // The icon is drawn left of the label at its intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        return view;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        Item item = (Item) getItem(which);
        Intent intent = item.intent;
        Resources resources = this.mAllAppsPage.getContext().getResources();
        // The shared content describes the app currently selected on the page, not the target app.
        ApplicationInfo applicationInfo = this.mAllAppsPage.mCurrentApp;
        CharSequence appName = applicationInfo.title;
        String packageName = applicationInfo.componentName.getPackageName();
        String subject = MessageFormat.format(resources.getString(R.string.share_subject), appName);
        String message = MessageFormat.format(resources.getString(R.string.share_message_app), new StringBuilder().append(MARKET_SEARCH_PREFIX).append(packageName).toString());
        StringBuffer stringBuffer = new StringBuffer();
        // Short-message targets get "subject. message" in the text only, with no subject extra.
        if (item.shortMessage) {
            stringBuffer.append(subject).append(". ").append(message);
            intent.putExtra("android.intent.extra.TEXT", stringBuffer.toString());
        } else {
            String description = null;
            try {
                // A descriptionRes of 0 means the app declares no description; any lookup failure
                // is logged and the text is built without one.
                int descriptionRes = this.mAllAppsPage.getContext().getPackageManager().getApplicationInfo(packageName, 0).descriptionRes;
                if (descriptionRes != 0) {
                    description = this.mPm.getResourcesForApplication(packageName).getString(descriptionRes);
                }
            } catch (Exception e) {
                Logger.w(TAG, e, "No description for ", packageName);
            }
            // Long form: an intro naming the app, then the description plus a blank line if
            // present, then the store-link message, with the subject sent as its own extra.
            stringBuffer.append(MessageFormat.format(resources.getString(R.string.share_message), appName));
            if (!TextUtils.isEmpty(description)) {
                stringBuffer.append(description).append("\n\n");
            }
            stringBuffer.append(message);
            intent.putExtra("android.intent.extra.TEXT", stringBuffer.toString());
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        // The dialog is dismissed after the target activity starts, and the share is then logged
        // to check-in.
        this.mAllAppsPage.startActivity(intent);
        dialogInterface.dismiss();
        HomeCheckin.logMeanEventShareApp(applicationInfo);
    }

    public void dismiss() {
    }

    /**
     * One share target: label and icon for its row, a package-bound SEND intent, and whether it
     * takes the short text form.
     */
    class Item {
        Drawable icon;
        Intent intent;
        CharSequence label;
        boolean shortMessage;
    }
}
