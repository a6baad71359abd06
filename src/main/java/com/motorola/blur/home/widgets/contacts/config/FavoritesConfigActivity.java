/*
 * Shows a configuration screen that hosts a FavoritesListFragment in R.id.list_content. It starts
 * with RESULT_CANCELED and sets RESULT_OK only when the add-favorite button is pressed.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.motorola.blur.home.R;

public class FavoritesConfigActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set app launch result to cancel, if back is pressed
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.fav_config);
        Button appLaunchButton = (Button)findViewById(R.id.addfavorite);

        // The listener is attached only if the layout contains the button.
        if (appLaunchButton != null) {
            appLaunchButton.setOnClickListener(this);
        }

        final FragmentManager fragmentManager = getFragmentManager();

        // On recreation the fragment manager restores the earlier list fragment, so a new one is
        // added only when the container is empty; without this check a second list would be
        // stacked on top.
        if (fragmentManager.findFragmentById(R.id.list_content) == null) {
            FavoritesListFragment listFragment = new FavoritesListFragment();

            fragmentManager.beginTransaction()
                    .add(R.id.list_content, listFragment)
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Confirming replaces the RESULT_CANCELED set in onCreate with RESULT_OK, then finishes.
        case R.id.addfavorite:
            setResult(Activity.RESULT_OK);
            finish();
            break;
        default:
            break;
        }
    }
}
