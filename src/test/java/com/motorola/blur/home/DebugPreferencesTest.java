/*
 * Opens the debug settings screen directly and finds the widget decomposition toggle by its key
 * rather than its position. It checks that the stored value starts true, that a click stores
 * false, and that the screen then finishes with the restart result code. DecompManager.onResume
 * runs before each test so the state matches a freshly started process.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.blur.home.debug.DebugPreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug settings screen, started by its explicit intent (this version's options menu adds no
 * item for it, though onOptionsItemSelected keeps its case).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPreferencesTest {
    @Before
    public void setUp() {
        // a new process: no home screen has destroyed the look and feel yet
        DecompManager.onResume();
    }

    @Test
    public void aToggleIsShownStoredAndAsksForARestart() {
        final DebugPreferencesActivity screen =
                Robolectric.buildActivity(DebugPreferencesActivity.class).setup().get();
        final ListView list = screen.getListView();
        final ListAdapter rows = list.getAdapter();
        int row = 0;
        while (!"enable_widgetdecomposition".equals(
                ((Preference) rows.getItem(row)).getKey())) {
            row++;
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen)
                .getBoolean("enable_widgetdecomposition", false));

        shadowOf(list).performItemClick(row);
        // Idling the main looper runs the work posted by the click, so the stored value and finish
        // are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Defaulting to true here means the assertion passes only if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen)
                .getBoolean("enable_widgetdecomposition", true));
        assertTrue(screen.isFinishing());
        assertEquals(DebugPreferencesActivity.ACTION_RESTART_HOME,
                shadowOf(screen).getResultCode());
    }
}
