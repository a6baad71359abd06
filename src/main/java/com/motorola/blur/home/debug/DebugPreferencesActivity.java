/*
 * Shows the debug preference screen and reports the user's choice back to whoever started it as
 * one of the ACTION_* result codes. onCreate inflates the preferences from XML and sets the
 * default result to ACTION_NONE. It then looks up the preferences it reacts to by key, fills the
 * look-and-feel list from DecompManager.DecompOptions and attaches the listeners. Each listener
 * replaces the result code and closes the screen. The list preferences defer finish() through a
 * Handler, while the plain click preferences finish at once.
 */
package com.motorola.blur.home.debug;

import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.motorola.blur.home.DecompManager;
import com.motorola.blur.home.R;

public class DebugPreferencesActivity extends PreferenceActivity {

    /**
     * Preference keys; any key passed to findPreference below must match an entry in
     * R.xml.debug_preferences, or the lookup returns null and setupListeners throws a
     * NullPointerException.
     */
    public static final String DEBUG_SHOW_FPS_METER_SETTING = "fps_meter";
    public static final String DEBUG_ACCEL_FACTOR_SETTING = "accell_factor";
    public static final String DEBUG_REFRESH_RATE_METERS_SETTING = "refresh_rate";
    public static final String DEBUG_SENSOR_SETTING = "sensor";
    public static final String DEBUG_SHOW_MEM_METER_SETTING = "mem_meter";
    public static final String DEBUG_FILL_SHORTCUT_ACTION = "fill_shortcuts";
    public static final String DEBUG_FILL_4x4_WIDGET_ACTION = "fill_4x4_widgets";
    public static final String DEBUG_FILL_1x1_WIDGET_ACTION = "fill_1x1_widgets";
    public static final String DEBUG_RESTART_HOME = "restart_home";
    public static final String DEBUG_ENABLE_ZERO_COPY_IMAGE = "enable_zero_copy_image";
    public static final String DEBUG_ENABLE_WIDGET_DECOMPOSITION = "enable_widgetdecomposition";
    public static final String DEBUG_PRESERVE_CONTEXT_ON_PAUSE = "preserve_cxt_onpause";
    public static final String DEBUG_DECOMP_LANDF = "decomp_landf";
    public static final String DEBUG_ENABLE_EXTRA_LOGGING = "enable_debug_logs";
    public static final String DEBUG_CLEAR_DB_ACTION = "clear_db";
    public static final String DEBUG_ENABLE_WALLPAPER_OFFSET = "wallpaper_offset_update";
    public static final String DEBUG_ENABLE_PERF_LOGGING = "enable_perf_logs";
    protected static final String TAG = "Launcher";

    /**
     * Result codes sent back through setResult; they start at 1, so none equals RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int ACTION_NONE = 1;
    public static final int ACTION_CLEAR_DB = 2;
    public static final int ACTION_FILL_SHORTCUTS = 3;
    public static final int ACTION_FILL_4x4_WIDGETS = 4;
    public static final int ACTION_FILL_1x1_WIDGETS = 5;
    public static final int ACTION_RESTART_HOME = 6;


    private Preference mClearDBPref;
    private ListPreference mFillShortcuts;
    private ListPreference mFill4x4Widgets;
    private ListPreference mFill1x1Widgets;
    private Preference mRestartHomePref;
    private Preference mZeroCopyImagePref;
    private Preference mEnableWidgetDecompositionPref;
    private ListPreference mDecompLookAndFeelPref;
    private Preference mEnablePerfLogging;
    private Preference mPreserveContextOnPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.debug_preferences);
        // Default result, so leaving with Back reports ACTION_NONE unless a listener overwrote it
        // first.
        setResult(ACTION_NONE);
		mClearDBPref = findPreference(DEBUG_CLEAR_DB_ACTION);
		// These casts need the XML entries to be ListPreference elements, or onCreate throws
		// ClassCastException.
		mFillShortcuts = (ListPreference) findPreference(DEBUG_FILL_SHORTCUT_ACTION);
		mFill4x4Widgets = (ListPreference) findPreference(DEBUG_FILL_4x4_WIDGET_ACTION);
        mFill1x1Widgets = (ListPreference) findPreference(DEBUG_FILL_1x1_WIDGET_ACTION);
        mRestartHomePref = findPreference(DEBUG_RESTART_HOME);
        mZeroCopyImagePref = findPreference(DEBUG_ENABLE_ZERO_COPY_IMAGE);
        mEnableWidgetDecompositionPref = findPreference(DEBUG_ENABLE_WIDGET_DECOMPOSITION);
        mDecompLookAndFeelPref = (ListPreference) findPreference(DEBUG_DECOMP_LANDF);
        mEnablePerfLogging = findPreference(DEBUG_ENABLE_PERF_LOGGING);
        mPreserveContextOnPause = findPreference(DEBUG_PRESERVE_CONTEXT_ON_PAUSE);
        // Builds one list entry per enum constant, in declaration order, using its toString()
        // text.
        DecompManager.DecompOptions[] decompOpts = DecompManager.DecompOptions.values();
        String[] decompOptStrs = new String[decompOpts.length];

        for (int i = 0; i < decompOptStrs.length; i++){
            decompOptStrs[i] = decompOpts[i].toString();
        }

        // Entries and entry values are the same strings, so the value stored for this list is the
        // chosen constant's toString() text.
        mDecompLookAndFeelPref.setEntries(decompOptStrs);
        mDecompLookAndFeelPref.setEntryValues(decompOptStrs);
        // The default only applies when no value is stored yet for this key.
        mDecompLookAndFeelPref.setDefaultValue(DecompManager.getCurrentThemeName());

        // Must run after every field above is assigned, because each listener is attached to one
        // of them.
        setupListeners();
	}

    /**
     * Wires every looked-up preference to a listener that records a result code and then finishes
     * the activity.
     */
    private void setupListeners() {
        mClearDBPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A click overwrites the ACTION_NONE set in onCreate before the screen closes.
                setResult(ACTION_CLEAR_DB);
                finish();
                return true;
            }
        });

        mFillShortcuts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The result is set right away, but finish() is posted. This lets the callback
                // return true first, so the new list value is accepted and stored before the
                // activity closes.
                setResult(ACTION_FILL_SHORTCUTS);
                // new Handler() binds to the looper of the calling thread, here the one delivering
                // preference callbacks, so finish() runs later on that same thread.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                return true;
            }
        });

        mFill1x1Widgets.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setResult(ACTION_FILL_1x1_WIDGETS);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                return true;
            }
        });

        mFill4x4Widgets.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setResult(ACTION_FILL_4x4_WIDGETS);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                return true;
            }
        });
        
        // Click listeners run after the preference's own click handling. Returning true marks the
        // click as handled.
        mRestartHomePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(ACTION_RESTART_HOME);
                finish();
                return true;
            }
        });

        // Clicking this preference, like the three that follow and the look-and-feel list, reports
        // ACTION_RESTART_HOME rather than a code of its own.
        mZeroCopyImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(ACTION_RESTART_HOME);
                finish();
                return true;
            }
        });

        mEnablePerfLogging.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(ACTION_RESTART_HOME);
                finish();
                return true;
            }
        });

        mPreserveContextOnPause.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(ACTION_RESTART_HOME);
                finish();
                return true;
            }
        });

        mEnableWidgetDecompositionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(ACTION_RESTART_HOME);
                finish();
                return true;
            }
        });

        // A new look-and-feel choice asks the caller for a home restart, using the same deferred
        // finish() as the fill lists.
        mDecompLookAndFeelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setResult(ACTION_RESTART_HOME);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the same code a second time just before finishing, so the result
                        // stays ACTION_RESTART_HOME when the posted task runs.
                        setResult(ACTION_RESTART_HOME);
                        finish();
                    }
                });

                return true;
            }
        });
    }
}
