/*
 * Hosts the favorites picker for one contacts widget. It reads the widget id from the launch
 * intent, places the list fragment once, finishes on Done, and routes the search key to the list's
 * search box. On its first opening it asks FavoritesConfigService to redraw the widget.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.app.Activity;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;

public class FavoritesEditorActivity extends Activity implements OnClickListener {

    private static final String TAG = "FavoritesEditorActvty";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries an id; getLaunchIntent supplies
     * one.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger.w(TAG, "Cannot show favorites editor. Invalid widget id: ",
                    mAppWidgetId);
            finish();
        }

        setContentView(R.layout.favorites_editor_activity);

        FragmentManager fm = getFragmentManager();
        FavoritesEditorListFragment list = (FavoritesEditorListFragment) fm.findFragmentById(R.id.favorites_selection_list);
        // After recreation the FragmentManager restores the fragment itself, so a new one is added
        // only when none is found; otherwise a second list would be stacked on the first.
        if (list == null) {
            list = FavoritesEditorListFragment.newInstance();
            fm.beginTransaction().add(R.id.favorites_selection_list, list)
                    .commit();
        }

        Button doneButton = (Button) findViewById(R.id.done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }

        // Refresh the widget the first time the editor is opened
        SharedPreferences settings = getSharedPreferences("out_of_box", Context.MODE_PRIVATE);
        // A missing preference reads as 0, so this redraw runs once per app data. The flag is
        // saved with apply, which writes in the background.
        if (settings.getInt("tapped", 0) == 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("tapped", 1);
            editor.apply();

            FavoritesConfigService.refreshWidget(getApplicationContext());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // Nothing to save here,
        // since changes are written to the contacts as they are made
        case R.id.done_button:
            finish();
            break;

        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean handled = false;
        // Opens the list's search box instead of the system search whenever the fragment is
        // present.
        FavoritesEditorListFragment fragment = (FavoritesEditorListFragment) getFragmentManager().findFragmentById(R.id.favorites_selection_list);
        if (fragment != null) {
            fragment.startSearch();
            handled = true;
        } else {
            handled = super.onSearchRequested();
        }

        return handled;
    }

    public static final Intent getLaunchIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, FavoritesEditorActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }

}
