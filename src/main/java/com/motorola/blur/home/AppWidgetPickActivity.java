/*
 * Shows the labels of installed widget providers, or only those in
 * HomeActivity.sSpecialWidgetList, and binds the tapped one to the widget id from the launching
 * intent. mProviders and the label list are filled in the same loop, so a list position picks its
 * provider directly. Every exit returns the widget id, with RESULT_OK only after a successful
 * bind.
 */
package com.motorola.blur.home;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed app widget providers for ACTION_APPWIDGET_PICK. The chosen provider is
 * bound to the widget id that HomeActivity allocated and passed in EXTRA_APPWIDGET_ID, which goes
 * back with RESULT_OK. With EXTRA_PICK_SPECIAL_WIDGET only the special widgets are listed.
 */
public class AppWidgetPickActivity extends ListActivity {
    private AppWidgetManager mAppWidgetManager;
    private int mAppWidgetId;
    private final List<AppWidgetProviderInfo> mProviders = new ArrayList<AppWidgetProviderInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        final Intent intent = getIntent();
        // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        final boolean special = intent.getBooleanExtra(HomeActivity.EXTRA_PICK_SPECIAL_WIDGET,
                false);

        final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (AppWidgetProviderInfo info : mAppWidgetManager.getInstalledProviders()) {
            // In special mode only providers whose component is in the special list are kept;
            // otherwise all are kept.
            if (!special || HomeActivity.sSpecialWidgetList.contains(info.provider)) {
                mProviders.add(info);
                labels.add(info.loadLabel(getPackageManager()));
            }
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_list_item_1, labels));
        // Set before any choice, so back or a failed bind returns RESULT_CANCELED with the id
        // still attached.
        setResult(RESULT_CANCELED, resultIntent());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // bindAppWidgetIdIfAllowed returns false when this app may not bind widgets, and the
        // result then stays canceled.
        if (mAppWidgetManager.bindAppWidgetIdIfAllowed(mAppWidgetId,
                mProviders.get(position).provider)) {
            setResult(RESULT_OK, resultIntent());
        }
        // Finishes on every tap, bound or not.
        finish();
    }

    private Intent resultIntent() {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    }
}
