/*
 * Hosts the app drawer: a 3D grid of installed apps filtered by the selected group, a picker of
 * groups that slides in, an edit bar for a group's name and icon, and several dialogs. The app
 * list arrives through the AppsList.Callback bind methods and is kept in mAppInfoList, sorted by
 * title with binary-search insertion. Requests to restore state wait in mRestoreState until the
 * first full bind, because groups and apps must exist before they can be selected. Current group,
 * picker mode, edit mode, current app and open dialog are saved as JSON in SharedPreferences by
 * saveInstanceState, then read back by processIntent and restoreInstanceState. Group changes go to
 * AppsModel and are broadcast to the launcher as shortcut modify or uninstall intents.
 */
package com.motorola.blur.apps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.HomeActivity;
import com.motorola.blur.home.HomeApplication;
import com.motorola.blur.home.R;
import com.motorola.blur.home.automation.AutomationEnviroment;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.animation.LightColorAnimation;
import com.motorola.widget3d.AdapterView3D;
import com.motorola.widget3d.GridLayout3D;
import com.motorola.widget3d.SceneManager;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsView extends FrameLayout implements View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView3D.OnItemClickListener,
        AdapterView3D.OnItemLongClickListener, View.OnKeyListener,
        DialogInterface.OnDismissListener, AppsList.Callback,
        Animation.AnimationListener, TextView.OnEditorActionListener {

    private static final String TASKMANAGER_PACKAGE = "com.motorola.PerformanceManager";
    private static final String TASKMANAGER_CLASS = "com.motorola.PerformanceManager.PMAdvancedViewTab";
    private static final String MARKET_PACKAGE = "com.android.vending";
    private static final String MARKET_CLASS = "com.android.vending.AssetBrowserActivity";
    private static final String MARKET_PACKAGE_MOTO = "com.moto.mobile.appstore";
    private static final String MARKET_CLASS_MOTO = "com.moto.mobile.appstore.activity.MainActivity";
    /**
     * Public limit on task count; nothing in this class reads it.
     */
    public static final int MAX_TASKS = 16;

    static final String TAG = "Launcher";

    /**
     * Name of the private SharedPreferences file that holds both the JSON view state and the
     * user-selected group id.
     */
    private static final String PREFS_FILE_STATE = "AppsView";

    private static final String KEY_STATE = "KEY_STATE";
    private static final String KEY_USER_SELECTED_GROUP_ID = "KEY_USER_SELECTED_GROUP_ID";

    /**
     * Keys of the JSON object written by saveInstanceState and read by restoreInstanceState;
     * dialogs may add their own keys to the same object.
     */
    private static final String SAVE_STATE_CURRENT_GROUP = "current_group";
    private static final String SAVE_STATE_PICKER = "picker";
    private static final String SAVE_STATE_EDIT_STATE = "edit_state";
    private static final String SAVE_STATE_EDIT_TEXT = "edit_text";
    private static final String SAVE_STATE_EDIT_ICON = "edit_icon";
    private static final String SAVE_STATE_CURRENT_APP = "current_app";
    private static final String SAVE_STATE_APPS_DIALOG = "apps_dialog";

    private static final String SAVE_STATE_DND_NEW_NAME = "dnd_new_name";
    static final String SAVE_STATE_SET_ICON_CURRENT = "set_icon_current";

    public static final String ACTION_APPS = "com.motorola.blur.apps.ACTION_APPS";

    private static final int MENU_SORT_GROUP = 100;
    private static final int MENU_SEARCH = 101;
    private static final int MENU_SETTINGS = 102;
    private static final int MENU_MANAGE = 103;

    /**
     * Dialog ids; getDialog maps each non-zero id to a lazily created dialog, and the saved state
     * stores the id of the dialog that was open.
     */
    static final int DIALOG_NONE = 0;
    static final int DIALOG_APP_MENU = 1;
    static final int DIALOG_GROUP_MENU = 2;
    static final int DIALOG_SELECT_APPS = 3;
    static final int DIALOG_CONFIRM_REMOVE = 4;
    static final int DIALOG_DUPLICATE_NAME = 5;
    static final int DIALOG_SORT_OPTIONS = 6;
    static final int DIALOG_SHARE_APP = 7;
    static final int DIALOG_SET_ICON = 8;

    /**
     * Picker modes held in mPicker: FILTER switches the shown group on selection, DROP adds
     * mCurrentApp to the chosen group.
     */
    static final int PICKER_HIDDEN = 0;
    static final int PICKER_FILTER = 1;
    static final int PICKER_DROP = 2; // only filtered groups

    /**
     * Edit modes held in mEditState: EDIT renames the current group, NEW creates an empty group,
     * ADD_TO_NEW creates one and then adds mCurrentApp to it once saved.
     */
    static final int EDIT_STATE_NONE = 0;
    static final int EDIT_STATE_EDIT = 1;
    static final int EDIT_STATE_NEW = 2;
    static final int EDIT_STATE_ADD_TO_NEW = 3;

    /**
     * Static, so it outlives this view: exitAppsView stores the edit mode here and processIntent
     * reads it to drop a stale edit state from the saved JSON before restoring.
     */
    private static int sEditState = EDIT_STATE_NONE;

    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    public static final String EXTRA_RESTORE_ALL = "EXTRA_RESTORE_ALL";
    public static final String EXTRA_RESTORE_GROUP = "EXTRA_RESTORE_GROUP";

    /**
     * Every id here must exist in the layout; onFinishInflate throws on the first missing one,
     * which skips wiring for all later ids and lists.
     */
    private static final int[] sClickIds = {
        R.id.apps_normal_group,
        R.id.apps_normal_market,
        R.id.apps_normal_taskmanager,
        R.id.apps_normal_select,
        R.id.apps_edit_icon,
        R.id.apps_edit_save,
        R.id.apps_edit_cancel,
        R.id.apps_edit_home,
        R.id.apps_edit_remove,
        R.id.apps_picker_add_group
    };

    private static final int[] sLongClickIds = {
        R.id.apps_normal_group,
    };

    private static final int[] sGridIds = {
        R.id.apps_main_grid,
        R.id.apps_picker_grid
    };

    private static final int[] sKeyIds = {
        R.id.apps_picker_add_group
    };

    /**
     * Orders apps by title using the default locale's Collator; mAppInfoList must stay sorted by
     * this comparator for the binary search in doBindAppsAdded to give correct insertion points.
     */
    public static final Comparator<ApplicationInfo> APP_NAME_COMPARATOR = new Comparator<ApplicationInfo>() {

        @Override
        public final int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
            return Collator.getInstance().compare(lhs.title.toString(), rhs.title.toString());
        }
    };

    /**
     * Set in bindAllApplications by scanning the app list; it chooses which store startMarket
     * launches and which icon getMarketDrawable returns.
     */
    boolean mGoogleMarketInstalled = false;
    /**
     * False while processIntent runs, so group changes made during restore are not written back as
     * the user's own choice in setCurrentGroupId.
     */
    private boolean mIntentProcessed = false;

    AppsActivity mActivity;
    int mEditState;
    int mPicker;

    /**
     * App chosen by the last long press or restored from saved state; the app menu, add-to-group,
     * remove, uninstall and share actions all act on it.
     */
    ApplicationInfo mCurrentApp;
    long mCurrentGroupId;

    /**
     * All installed apps, sorted by APP_NAME_COMPARATOR; guarded by this view's lock in
     * setRestoreState and bindAllApplications, where its size decides whether a restore can run
     * now.
     */
    ArrayList<ApplicationInfo> mAppInfoList;

    AppsModel mAppsModel;
    AppsAdapter mAppsAdapter;
    private GroupAdapter mGroupAdapter;

    private AdapterView3D mAppsGrid3D;
    private AppMenuDialog mAppMenuDialog;
    private GroupMenuDialog mGroupMenuDialog;
    private SelectAppsDialog mSelectAppsDialog;
    private ConfirmRemoveDialog mConfirmRemoveDialog;
    private DuplicateNameDialog mDuplicateNameDialog;
    private SortOptionsDialog mSortOptionsDialog;
    private ShareAppDialog mShareAppDialog;
    private SetIconDialog mSetIconDialog;
    /**
     * The AlertDialog currently shown through showDialog; a new one replaces it, and onDismiss
     * clears it.
     */
    private Dialog mDialog;
    /**
     * Dialog id to show once the current dialog is dismissed; 0 means none.
     */
    private int mNextDialogId;

    private boolean mShowing;

    /**
     * Light shared by the 3D scene and mAppsAdapter; mLightAnimation dims and restores its colour
     * when the group changes.
     */
    private DirectionalLight mLight;

    LightColorAnimation mLightAnimation;

    final LayoutInflater mInflater;

    /**
     * State waiting for the app list to load; set by setRestoreState when mAppInfoList is empty
     * and consumed once by bindAllApplications.
     */
    JSONObject mRestoreState;

    /**
     * Group being edited or created; non-null only while mEditState is not EDIT_STATE_NONE.
     */
    GroupItem mEditGroupItem;

    /**
     * The AppsDialog last shown; saveInstanceState saves its id and state, and onDismiss clears
     * it.
     */
    AppsDialog mAppsDialog;

    private Animation mShowPickerAnimation;
    private Animation mHidePickerAnimation;

    /**
     * The context must be an AppsActivity, because the cast fails for any other context.
     */
    public AppsView(Context context) {
        super(context);
        mActivity = (AppsActivity)context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    public AppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (AppsActivity)context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    public AppsView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is dropped; this delegates to the two-argument constructor.
        this(context, attrs);
    }

    /**
     * Builds the scene light and its colour animation, takes the shared apps model, creates the
     * adapters, registers for app list callbacks and starts loading apps. Loading happens after
     * the adapters exist, because the callbacks fill mAppInfoList and refresh mAppsAdapter.
     */
    private void init () {
        setSoundEffectsEnabled(false);

        mLight = new DirectionalLight(1.0f, 1.0f, 1.0f);
        mLight.setSpecCoef(0.0f);
        // Adds the light to the shared scene world so the grid's 3D items are lit by it; the
        // animation starts at full white and has to run in the same world.
        SceneManager.getInstance().getWorld().addGraph(mLight);
        mLightAnimation = new LightColorAnimation(mLight, 1.0f, 1.0f, 1.0f, 1.0f,
                1.0f, 1.0f);
        SceneManager.getInstance().getWorld().addBehavior(mLightAnimation);

        HomeApplication app = (HomeApplication)mActivity.getApplicationContext();

        mAppsModel = app.getAppsModel();
        mAppInfoList = new ArrayList<ApplicationInfo>();
        mAppsAdapter = new AppsAdapter(this, mLight);
        // Group adapter for the picker grid, inflating apps_picker_icon for each cell.
        mGroupAdapter = new GroupAdapter(mActivity, R.layout.apps_picker_icon,
                1);

        AppsList appsList = app.getAppsList();
        appsList.addCallback(this);

        // After a locale change, cached icons and titles may be stale, so the icon cache is
        // flushed and the list is loaded with a forced reload flag.
        if(checkForLocaleChange()) {
            // The Locale has changed.  Flush the cache and 
            // update the applist.
            app.getIconCache().flush();

            appsList.loadApps(true, this);
        } else {
            appsList.loadApps(false, this);
        }

        /*  Picker slide animations */
        mShowPickerAnimation = AnimationUtils.loadAnimation(mActivity,
                R.anim.apps_picker_show);
        mHidePickerAnimation = AnimationUtils.loadAnimation(mActivity,
                R.anim.apps_picker_hide);

        /*  We listen for these to hide/show the picker when necessary */
        mShowPickerAnimation.setAnimationListener(this);
        mHidePickerAnimation.setAnimationListener(this);
    }

    /**
     * Compares the current configuration locale with the string kept in the static
     * HomeApplication.sLocaleConfiguration and stores the new one. Returns true the first time
     * (nothing stored yet) and whenever the string differs; for example, a stored "en_US" against
     * a new "fr_FR" returns true and stores "fr_FR".
     */
    private boolean checkForLocaleChange() {
        boolean retval = false;
        Configuration newConfig = getResources().getConfiguration();

        HomeApplication app = (HomeApplication) 
            mActivity.getApplicationContext();

        String newLocale;

        // The shared configuration object is created on first use, so the stored locale starts out
        // null and the first check reports a change.
        if(HomeApplication.sLocaleConfiguration == null) {
            HomeApplication.sLocaleConfiguration = new HomeActivity.LocaleConfiguration();
        }

        String oldLocale = HomeApplication.sLocaleConfiguration.app_locale;
        newLocale = newConfig.locale.toString();
        if(oldLocale == null || !oldLocale.equals(newLocale)) {
            Log.v(TAG, "AppsActivity checkForLocaleChange = true");
            HomeApplication.sLocaleConfiguration.app_locale = newLocale;
            retval = true;
        } 

        return retval;
    }

    public void onAnimationStart(Animation animation) {
    }

    /*  Show or hide the picker view at the end of its slide animation. */
    public void onAnimationEnd(Animation animation) {
        // The picker root is made visible when its show animation ends, and gone when its hide
        // animation ends.
        if (animation == mShowPickerAnimation) {
            setVisibleIf(R.id.apps_picker_root, true);
        } else if (animation == mHidePickerAnimation) {
            setVisibleIf(R.id.apps_picker_root, false);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Inflates the grid layout from the stub (the automation variant when automation is enabled),
     * then wires the click, long-click, item and key listeners and the editor action. A missing
     * view throws NotFoundException, which is logged and ends the wiring at that point. Selecting
     * the first group always runs afterwards.
     */
    @Override
    protected void onFinishInflate() {
        try {
            ViewStub stub = (ViewStub) findViewById(R.id.apps_grid_stub);
            if (AutomationEnviroment.isEnabled()) {
                stub.setLayoutResource(R.layout.apps_grid_automation);
            }
            else {
                stub.setLayoutResource(R.layout.apps_grid);
            }
            stub.setVisibility(View.VISIBLE);

            for (int id : sClickIds) {
                View v = findViewById(id);
                if (v == null) {
                    throw new Resources.NotFoundException();
                }
                v.setOnClickListener(this);
            }

            for (int id : sLongClickIds) {
                View v = findViewById(id);
                if (v == null) {
                    throw new Resources.NotFoundException();
                }
                v.setOnLongClickListener(this);
            }

            for (int id : sGridIds) {
                View v = findViewById(id);
                if (v == null) {
                    throw new Resources.NotFoundException();
                }
                // The main grid is an AdapterView3D with a 3D grid layout and the apps adapter;
                // the picker grid is a plain GridView backed by the group adapter.
                if (id == R.id.apps_main_grid) {
                    AdapterView3D grid = (AdapterView3D) v;
                    grid.setOnItemClickListener(this);
                    grid.setOnItemLongClickListener(this);

                    grid.setAdapter(mAppsAdapter);

                    GridLayout3D layout = new GridLayout3D(grid);
                    grid.setLayout(layout);

                    mAppsGrid3D = grid;

                }
                else if (id == R.id.apps_picker_grid) {
                    GridView grid = (GridView) v;
                    grid.setOnItemClickListener(this);
                    grid.setOnItemLongClickListener(this);
                    grid.setAdapter(mGroupAdapter);
                }
            }

            for (int id : sKeyIds) {
                View v = findViewById(id);
                if (v == null) {
                    throw new Resources.NotFoundException();
                }

                v.setOnKeyListener(this);
            }

            // Hide the picker when touching the app grid.
            View grid = findViewById(R.id.apps_main_grid);
            // While the picker is open, every touch on the app grid is consumed so no app
            // launches; the picker hides on ACTION_UP. With the picker hidden, touches pass
            // through to the grid.
            grid.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (mPicker != PICKER_HIDDEN) {
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            setPicker(PICKER_HIDDEN);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            TextView edit = (TextView) findViewById(R.id.apps_edit_group);
            if (edit == null) {
                throw new Resources.NotFoundException();
            }

            // Pressing the IME action key while editing the group name arrives in onEditorAction
            // as IME_ACTION_GO and saves the group.
            edit.setOnEditorActionListener(this);
            // Use a specific label "Save" for the IME action
            edit.setImeActionLabel(mActivity.getString(R.string.save),
                    EditorInfo.IME_ACTION_GO);

        } catch (Resources.NotFoundException e) {
            Logger.e(TAG, "Can't find necessary layout elements for AppsView");
        }

        /* If we don't yet have a state yet, assume first group */
        setCurrentGroupIndex(0);
    }

    /**
     * Looks up the group by mCurrentGroupId; the result is null if that group is gone from the
     * adapter.
     */
    public GroupItem getCurrentGroupItem() {
        return mGroupAdapter.getGroupItemFromId(mCurrentGroupId);
    }

    /**
     * True for both edit modes that create a group, which are the modes where a placeholder group
     * was added to the adapter.
     */
    static boolean isNew(int editState) {
        return editState == EDIT_STATE_NEW || editState == EDIT_STATE_ADD_TO_NEW;
    }

    /**
     * Applies a launch intent: leaves any edit mode, then picks what to restore. ACTION_VIEW takes
     * a group id from the URI's last path segment. The restore extras take the saved JSON or a
     * group chosen by the launch mode. With neither, it falls back to the group of type 1. The
     * intent is then marked with EXTRA_RESTORE_ALL, so a later redelivery restores saved state.
     */
    void processIntent(Intent intent) {
        boolean animate = mActivity.isWindowAnimationEnabled();
        if(animate)
            mAppsGrid3D.startEntryAnimation();

        // Keeps setCurrentGroupId from persisting the group chosen during this restore as the
        // user's selection.
        mIntentProcessed = false;
        /* If the page was left in edit state, return to the normal state. */
        final String action = intent.getAction();
        // A non-none edit mode here means the view was left while editing; cancelling removes any
        // placeholder group before a new group is selected.
        if (mEditState != EDIT_STATE_NONE) {
            cancelEditGroup ();
            sEditState = EDIT_STATE_NONE;
        }

        if (action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String groupIdString = uri.getLastPathSegment();
                // The last path segment must be numeric; ids of zero or below are ignored and
                // leave the intent data in place.
                final long groupId = Long.parseLong(groupIdString);
                if (groupId > 0) {
                    // Clear the data from the intent once processed
                    intent.setData(null);

                    setRestoreGroupId(groupId);
                }
            }

        } else {
            boolean restoreAll = intent.getBooleanExtra(EXTRA_RESTORE_ALL, false);
            boolean restoreGroup = intent.getBooleanExtra(EXTRA_RESTORE_GROUP, false);    

            if (restoreAll || restoreGroup) {
                SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_FILE_STATE, Context.MODE_PRIVATE);
                String stateString = prefs.getString(KEY_STATE, null);

                // No saved state
                if (stateString == null || !restoreAll) {
                    intent.removeExtra(EXTRA_RESTORE_GROUP);

                    final long requestedGroupId = getUserSelectedGroupId();
                    if (mCurrentGroupId != requestedGroupId) {
                        setRestoreGroupId(requestedGroupId);
                    } else if (animate) {
                        GroupItem groupItem = getCurrentGroupItem();
                        if(groupItem == null)
                            return;
                        if (!(1 == groupItem.getType() || 2 == groupItem.getSort() || 3 == groupItem.getSort())) {
                            mAppsAdapter.notifyDataSetChanged();
                        }
                    }

                } else {
                    try {
                        JSONObject state = new JSONObject(stateString);

                        // Clear any saved edit state
                        if (sEditState != EDIT_STATE_NONE) {
                            state.put(SAVE_STATE_EDIT_STATE, EDIT_STATE_NONE);
                        }

                        // The launch mode decides the target: mode 0 restores group id 2, mode 2
                        // the group from the shortcut, mode 1 the user-selected group, and any
                        // other mode the whole saved state.
                        if (AppsViewLaunchMode.getLaunchMode() == 0) {
                            setRestoreGroupId(2L);

                        } else if (AppsViewLaunchMode.getLaunchMode() == 2) {
                            setRestoreGroupId(AppsViewLaunchMode.getGroupIdFromShortCut());

                        } else if (AppsViewLaunchMode.getLaunchMode() == 1) {
                            long groupId = getUserSelectedGroupId();
                            setRestoreGroupId(groupId);
                        } else {
                            setRestoreState (state);
                        }

                    } catch (Exception e) {
                        // Any failure while parsing or applying the saved state is logged, and the
                        // stored state string is overwritten.
                        Logger.w(TAG, e, "Unable to restore AppsView state");
                        saveStateString("");
                    }
                }
            } else {
                // With no restore extras, the first group of type 1 is shown, if the adapter has
                // one.
                GroupItem groupItem = mGroupAdapter.getGroupItemFromType(1);
                if (groupItem != null) {
                    setRestoreGroupId (groupItem.getId());
                }
            }
        }

        // Mark the intent so later launches restore the saved state
        intent.putExtra(EXTRA_RESTORE_ALL, true);

        mIntentProcessed = true;

        // The edit mode carried over by exitAppsView is used up, and the launch mode is reset so
        // the next launch does not reuse it.
        sEditState = EDIT_STATE_NONE;
        AppsViewLaunchMode.reSetLaunchMode();
        // Make sure we have focus.
        setFocusable(true);
        requestFocus();
    }

    /**
     * Writes the current group, picker mode, edit mode, current app and open dialog to one JSON
     * object and stores it as a string in preferences. In edit mode the typed name and the icon
     * index from the icon view's tag are also saved; the open dialog adds its own keys through
     * saveState.
     */
    void saveInstanceState() {
        try {
            JSONObject state = new JSONObject();
            state.put(SAVE_STATE_CURRENT_GROUP, mCurrentGroupId);
            state.put(SAVE_STATE_PICKER, mPicker);
            state.put(SAVE_STATE_EDIT_STATE, mEditState);

            if (mEditState != EDIT_STATE_NONE) {
                TextView edit = (TextView) findViewById(R.id.apps_edit_group);
                state.put(SAVE_STATE_EDIT_TEXT, edit.getText());

                ImageView icon = (ImageView) findViewById(R.id.apps_edit_icon);
                // The edit icon's tag always holds the Integer icon index set by setEditState or
                // setGroupIconSet.
                int iconSet = (Integer) icon.getTag();
                state.put(SAVE_STATE_EDIT_ICON, iconSet);
            }

            // The current app is stored as a flattened ComponentName and later matched back with
            // findAppByComponent.
            state.put(SAVE_STATE_CURRENT_APP, mCurrentApp == null ? null 
                    : mCurrentApp.intent.getComponent().flattenToString());

            if (mAppsDialog == null) {
                state.put(SAVE_STATE_APPS_DIALOG, DIALOG_NONE);

            } else {
                state.put(SAVE_STATE_APPS_DIALOG, mAppsDialog.getId());
                mAppsDialog.saveState(state);
            }

            String stateString = state.toString();
            saveStateString(stateString);

        } catch (JSONException e) {
            Logger.w(TAG, e, "Unable to save AppsView state");
        }
    }

    private void saveStateString(String stateString) {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_FILE_STATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_STATE, stateString);
        // commit writes synchronously, so the state is on disk when this returns.
        editor.commit();
    }

    private void setUserSelectedGroupId(long groupId) {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_FILE_STATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_USER_SELECTED_GROUP_ID, groupId);
        editor.commit();
    }

    private long getUserSelectedGroupId () {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_FILE_STATE, Context.MODE_PRIVATE);
        // Falls back to group id 1 when no selection has been stored.
        return prefs.getLong(KEY_USER_SELECTED_GROUP_ID, 1);
    }

    /**
     * Builds a state holding only the group id; restoring it also hides the picker, leaves edit
     * mode, keeps the current app and opens no dialog, since the other keys fall back to their
     * defaults.
     */
    public void setRestoreGroupId (long groupId) {
        try {
            JSONObject state = new JSONObject();
            state.put(SAVE_STATE_CURRENT_GROUP, groupId);
            setRestoreState(state);

        } catch (JSONException e) {
            Logger.e(TAG, e, "");
        }
    }

    /**
     * Applies state at once if apps are already loaded, otherwise parks it in mRestoreState for
     * bindAllApplications. The size check and the store share one lock with bindAllApplications,
     * so a state is either applied here or picked up there, and not lost in between.
     */
    void setRestoreState (JSONObject state) throws JSONException {
        boolean update = false;
        synchronized (this) {
            if (mAppInfoList.size() > 0) {
                update = true;
            } else {
                mRestoreState = state;
            }
        }

        if (update) {
            restoreInstanceState (state);
        }
    }

    /**
     * Applies a saved state in order: group, picker, edit mode with its text and icon, current
     * app, then the dialog. It stops after the group step when the saved group id is positive but
     * no longer exists; a missing id (-1) keeps the current group and restores the rest.
     */
    void restoreInstanceState(JSONObject state) throws JSONException {
        if (state == null) {
            return;
        }

        long currentGroupId = state.optLong(SAVE_STATE_CURRENT_GROUP, -1);
        if ((currentGroupId > 0) && !setCurrentGroupId(currentGroupId)) {
            // Don't restore state if the group no longer exists.
            return;
        }

        setPicker(state.optInt(SAVE_STATE_PICKER, PICKER_HIDDEN));

        // A saved plain EDIT mode is not resumed and becomes NONE; NEW and ADD_TO_NEW are
        // restored, so setEditState adds a fresh placeholder group before the saved text is put
        // back.
        if (EDIT_STATE_EDIT != state.optInt(SAVE_STATE_EDIT_STATE, EDIT_STATE_NONE)) {
            setEditState(state.optInt(SAVE_STATE_EDIT_STATE, EDIT_STATE_NONE));
        } else {
            setEditState(EDIT_STATE_NONE);
        }

        if (mEditState != EDIT_STATE_NONE) {
            TextView edit = (TextView) findViewById(R.id.apps_edit_group);
            edit.setText(state.optString(SAVE_STATE_EDIT_TEXT, ""));
            edit.requestFocus();

            // An icon index of -1 means none was saved, and the placeholder's own icon stays.
            int iconSet = state.optInt(SAVE_STATE_EDIT_ICON, -1);
            if (iconSet != -1) {
                setGroupIconSet(iconSet);
            }
        }

        String componentString = state.optString(SAVE_STATE_CURRENT_APP, null);
        if (componentString != null) {
            // The saved app is only restored if it is still installed; otherwise mCurrentApp keeps
            // its old value.
            int index = findAppByComponent(ComponentName.unflattenFromString(componentString));
            if (index >= 0) {
                mCurrentApp = mAppInfoList.get (index);
            }
        }

        // Restore the dialog if it was previously displayed
        int dialog = state.optInt(SAVE_STATE_APPS_DIALOG, DIALOG_NONE);
        if (dialog != DIALOG_NONE) {
            // The dialog reads its extra keys before being shown, so text such as the duplicate
            // name is in place when it appears.
            AppsDialog appsDialog = getDialog (dialog);
            if (appsDialog != null) {
                appsDialog.restoreState(state);

                // Display the dialog 
                appsDialog.show();
            }
        }
    }

    /**
     * Returns the view even when it was not found (null), so callers can chain on it.
     */
    private View setVisibleIf(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return v;
    }

    /**
     * Changing mode starts the show or hide slide; the final visibility is set in onAnimationEnd.
     * Switching between FILTER and DROP reruns the show animation and updates the adapter flags.
     * The same mode as now does nothing.
     */
    void setPicker(int picker) {
        if (picker != mPicker) {
            mPicker = picker;

            boolean visible = (picker != PICKER_HIDDEN);
            View pickerRoot = findViewById(R.id.apps_picker_root);
            if (visible) {
                pickerRoot.startAnimation(mShowPickerAnimation);

                // The add-group button and its divider are only offered while there are fewer than
                // 100 groups.
                visible = (mAppsModel.getNumGroups() < 100);
                setVisibleIf(R.id.apps_picker_add_group, visible);
                setVisibleIf(R.id.apps_picker_add_group_divider, visible);

                mGroupAdapter.setCurrentId(mCurrentGroupId);
                // In DROP mode the adapter is told to ignore special groups, so apps can only be
                // dropped onto ordinary ones.
                mGroupAdapter.setIgnoreSpecial(picker == PICKER_DROP);

                pickerRoot.requestFocus();

            } else {
                pickerRoot.startAnimation(mHidePickerAnimation);

                // Focus moves back to the group button so key navigation continues from the title
                // bar.
                findViewById(R.id.apps_normal_group).requestFocus();
            }
        }
    }

    /**
     * Selects the group at an adapter index; it returns false when the index has no item or the
     * item's id is not positive.
     */
    boolean setCurrentGroupIndex(int index) {
        GroupItem item = mGroupAdapter.getGroupItemFromIndex(index);
        boolean success = false;
        if (item != null) {
            final long groupId = item.getId();
            if (groupId > 0) {
                success = setCurrentGroupId(groupId);
            }
        }

        return success;
    }

    /**
     * Makes a group current: refreshes both adapters, shows the group's name and filter icon, and
     * shows the select-apps button only when the group allows managing apps. Returns false and
     * changes nothing for non-positive or unknown ids.
     */
    private boolean setCurrentGroupId(final long groupId) {
        GroupItem item = null;
        if (groupId > 0 ) {
            item = mGroupAdapter.getGroupItemFromId(groupId);
        }

        if (item == null) {
            Logger.w(TAG, "Illegal groupId ", groupId);
            return false;
        }

        mCurrentGroupId = groupId;
        mAppsAdapter.notifyGroupChanged();
        mGroupAdapter.notifyDataSetChanged();
        CharSequence text = item.getName(mActivity);
        TextView group = (TextView) findViewById(R.id.apps_normal_group);
        Drawable filter = item.getFilterIcon(mActivity);
        group.setCompoundDrawablesWithIntrinsicBounds(filter, null, null, null);
        group.setText(text);

        int manage = item.canManageApps() ? View.VISIBLE : View.GONE;
        View select = findViewById(R.id.apps_normal_select);
        View divider = findViewById(R.id.apps_normal_select_divider);
        select.setVisibility(manage);
        divider.setVisibility(manage);

        // Set the group to be restored by default if not jumping to
        // another group
        if (mRestoreState == null && mIntentProcessed) {
            setUserSelectedGroupId(groupId);
        }
        return true;
    }

    private void startMarket() {
        // Launches the Google market activity when it was found in the app list, else the
        // alternate store.
        if (mGoogleMarketInstalled){
            Intent market = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .setClassName(MARKET_PACKAGE, MARKET_CLASS);
            mActivity.startActivitySafely(market, TAG);
        }else{
            Intent moto_market = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .setClassName(MARKET_PACKAGE_MOTO, MARKET_CLASS_MOTO);
            mActivity.startActivitySafely(moto_market, TAG);
        }
    }

    private void startTaskManager() {
        Intent taskmanager = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .setClassName(TASKMANAGER_PACKAGE, TASKMANAGER_CLASS);
        mActivity.startActivitySafely(taskmanager, TAG);
    }

    /**
     * Switches between normal, edit and new-group modes. Entering a new-group mode adds an empty
     * placeholder group to the adapter. Plain edit binds to the current group unless a group is
     * already being edited. The name field, soft keyboard and icon preview are set up, then the
     * normal and edit bars, the grid and the overlay are shown or hidden.
     */
    void setEditState(int editState) {
        if (editState == mEditState) {
            return;
        }

        boolean editing = editState != EDIT_STATE_NONE;
        boolean newGroup = isNew(editState);

        InputMethodManager im = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (editing) {
            if (newGroup) {
                // The placeholder's name is empty, so saveGroup rejects it until the user types a
                // name.
                mEditGroupItem = mGroupAdapter.add("");

            } else if (mEditGroupItem == null) {
                // Save the current group for future reference
                mEditGroupItem = getCurrentGroupItem();
            }

            TextView edit = (TextView) findViewById(R.id.apps_edit_group);
            edit.setText(mEditGroupItem.getName(mActivity));
            edit.requestFocus();
            if (im != null) {
                im.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }

            // The group's icon set indexes the filter_icon_ids resource array; the index is also
            // kept as the view's tag so saving reads it back without the group.
            int index = mEditGroupItem.getIconSet();

            Resources res = getContext().getResources();
            ImageView icon = (ImageView) findViewById(R.id.apps_edit_icon);

            // Get the drawable resource with the given index.
            final int icon_ids = R.array.filter_icon_ids;
            TypedArray array = res.obtainTypedArray(icon_ids);
            Drawable drawable = array.getDrawable(index);
            icon.setImageDrawable(drawable);
            icon.setTag(new Integer(index));
        } else {
            // Leaving edit mode forgets the edited group, so the next plain edit binds to whatever
            // group is current then.
            mEditGroupItem = null;

            if (im != null) {
                im.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        // In new-group modes the grid is replaced by the no-grid view and the remove button is
        // hidden, because the placeholder has no apps and nothing stored to remove.
        setVisibleIf(R.id.apps_edit_remove_parent, !newGroup);
        setVisibleIf(R.id.apps_main_grid, !newGroup);
        setVisibleIf(R.id.apps_no_grid, newGroup);
        setVisibleIf(R.id.apps_normal_parent, !editing);
        setVisibleIf(R.id.apps_edit_parent, editing);
        setVisibleIf(R.id.apps_grid_overlay, editing);

        // Assigned last, so callers like cancelEditGroup can still read the old mode before
        // calling.
        mEditState = editState;
    }

    void startNewGroup() {
        // Opening a new group from the DROP picker remembers mCurrentApp, so saving the group also
        // adds that app to it.
        boolean addToNew = (mPicker == PICKER_DROP);
        setPicker(PICKER_HIDDEN);
        setEditState(addToNew ? EDIT_STATE_ADD_TO_NEW : EDIT_STATE_NEW);
    }

    /**
     * Non-editable groups show a toast with the group name in place of entering edit mode.
     */
    void startEditGroup() {
        GroupItem item = getCurrentGroupItem();
        if (item.isEditable()) {
            setEditState(EDIT_STATE_EDIT);
        } else {
            String toastString = mActivity.getResources().getString(
                    R.string.non_editable_group);
            final CharSequence name = item.getName(mActivity);
            CharSequence text = MessageFormat.format(toastString, name);
            Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (view.getId() == R.id.apps_edit_group) {
            switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                saveGroup(true);
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Validates the edited name before saving: an empty name shows a toast and returns false. When
     * asked, it checks for another group with the same trimmed name, but only if the name changed;
     * on a clash it opens DuplicateNameDialog, whose OK saves without checking. Returns true only
     * when doSaveGroup ran.
     */
    private boolean saveGroup(boolean checkDupName) {
        if (mEditGroupItem == null) {
            return false;
        }

        TextView edit = (TextView) findViewById(R.id.apps_edit_group);
        CharSequence text = edit.getText();
        if (TextUtils.isEmpty(text)) {
            Toast
                    .makeText(mActivity, R.string.empty_group_name,
                            Toast.LENGTH_SHORT).show();
            return false;
        }

        if (checkDupName) {
            CharSequence name = mEditGroupItem.getName(mActivity);
            if (name != null) {
                String newName = text.toString().trim();
                if (!newName.equals(name.toString())) {
                    name = mAppsModel.groupHasName(newName, mEditGroupItem);
                    if (name != null) {
                        DuplicateNameDialog dnd = getDuplicateNameDialog();
                        dnd.setNewName(name);
                        dnd.show();
                        return false;
                    }
                }
            }
        }

        doSaveGroup();
        return true;
    }

    /**
     * Saves the edited group: renames it in the model (taking back the id to select), stores the
     * icon from the edit view, broadcasts the shortcut update, adds mCurrentApp for ADD_TO_NEW,
     * re-sorts the picker and selects the group. Edit mode is left only after these steps, because
     * leaving it clears mEditGroupItem and the mode they depend on.
     */
    void doSaveGroup() {
        TextView edit = (TextView) findViewById(R.id.apps_edit_group);
        CharSequence text = edit.getText();

        String newName = text.toString().trim();   
        long gid = mAppsModel.renameGroup(mEditGroupItem, newName);
        ImageView icon = (ImageView) findViewById(R.id.apps_edit_icon);
        int iconSet = (Integer) icon.getTag();
        doSetGroupIconSet(mEditGroupItem, iconSet);

        broadcastGroupChanged(mEditGroupItem);

        // If we are editing & saving a new group we also need to add the
        // selected app.
        if (mEditState == EDIT_STATE_ADD_TO_NEW) {
            mAppsModel.addToGroup(mCurrentApp, gid);
        }

        mGroupAdapter.sort();

        setCurrentGroupId(gid);
        setEditState(EDIT_STATE_NONE);

        mAppsAdapter.notifyDataSetChanged();
    }

    /**
     * Tells launcher shortcuts for this group to update their intent, name and icon. The icon is
     * the resource in grid_icon_ids at the group's icon set index, or resource id 0 when that
     * entry has no resource.
     */
    private void broadcastGroupChanged(GroupItem item) {
        Resources resources = getContext().getResources(); 

        // Get the drawable resource with the given index.
        final int icon_ids = R.array.grid_icon_ids;
        TypedArray array = resources.obtainTypedArray(icon_ids);
        int index = item.getIconSet();
        int iconId = array.getResourceId(index, 0);

        Context context = mActivity;
        Intent.ShortcutIconResource newIconResource = 
            Intent.ShortcutIconResource.fromContext(context, iconId);

        // Notify that the group changed.
        Intent intentUpdate = new Intent("com.android.launcher.action.MODIFY_SHORTCUT");
        intentUpdate.putExtra(Intent.EXTRA_SHORTCUT_INTENT, item.createViewIntent());
        intentUpdate.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.getName(mActivity));
        intentUpdate.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, newIconResource);
        mActivity.sendBroadcast(intentUpdate);
    }

    /**
     * A placeholder created for a new group is removed before leaving edit mode; a renamed
     * existing group keeps its stored name because nothing was saved.
     */
    private void cancelEditGroup() {
        if (isNew(mEditState)) {
            mGroupAdapter.remove(mEditGroupItem);
        }
        setEditState(EDIT_STATE_NONE);
    }

    /**
     * The dialog starts on the unsaved icon while editing, otherwise on the current group's stored
     * icon set.
     */
    void showGroupIconPicker() {
        int index;
        if (mEditState != EDIT_STATE_NONE) {
            ImageView icon = (ImageView) findViewById(R.id.apps_edit_icon);
            index = (Integer) icon.getTag();
        } else {
            GroupItem item = getCurrentGroupItem();
            index = item.getIconSet();
        }

        SetIconDialog dialog = getSetIconDialog();
        dialog.setCurrentIconSet(index);
        dialog.show();
    }

    /**
     * Deletes the current group: it leaves the adapter first, so selecting index 0 afterwards
     * lands on a remaining group, then it is deleted from the model, a toast is shown and an
     * uninstall-shortcut broadcast removes its home shortcut.
     */
    void removeGroup() {
        GroupAdapter groupAdapter = mGroupAdapter;
        GroupItem item = getCurrentGroupItem();

        groupAdapter.remove(item);

        setCurrentGroupIndex(0);
        mAppsModel.removeGroup(item.getId());

        String toastString = mActivity.getResources().getString(
                R.string.remove_group_toast);
        final CharSequence name = item.getName(mActivity);
        CharSequence text = MessageFormat.format(toastString, name);
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();

        Intent intentDelete =
            new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intentDelete.putExtra(Intent.EXTRA_SHORTCUT_INTENT, item.createViewIntent());
        mActivity.sendBroadcast(intentDelete);

        setEditState(EDIT_STATE_NONE);
    }

    /**
     * The index comes from the picker grid after mapping to the unfiltered position; the picker
     * hides once mCurrentApp is added.
     */
    void addAppToGroup(int index) {
        GroupItem groupItem = mGroupAdapter.getGroupItemFromIndex(index);
        mAppsModel.addToGroup(mCurrentApp, groupItem.getId());

        String toastString = mActivity.getResources().getString(
                R.string.app_added_to_group);
        final String appName = mCurrentApp.title.toString();
        final CharSequence groupName = groupItem.getName(mActivity);
        CharSequence text = MessageFormat.format(toastString, 
                appName, groupName);
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();

        setPicker(PICKER_HIDDEN);
    }

    /**
     * Removes mCurrentApp from the shown group and refreshes the grid so it disappears from this
     * filter.
     */
    void removeAppFromGroup() {
        GroupItem groupItem = getCurrentGroupItem();
        final long groupId = groupItem.getId();

        mAppsModel.removeFromGroup(mCurrentApp, groupId);

        mAppsAdapter.notifyGroupChanged();
        String toastString = mActivity.getResources().getString(
                R.string.app_removed_from_group);
        final String appName = mCurrentApp.title.toString();
        CharSequence text = MessageFormat.format(toastString, appName);
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    void uninstallApp() {
        Uri packageURI = Uri.parse("package:"+mCurrentApp.componentName.getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        mActivity.startActivity(uninstallIntent);
    }

    /**
     * Asks the launcher to install a shortcut with the app's title, launch intent and cached icon;
     * onBackPressed then leaves the drawer, because neither the picker nor edit mode is active on
     * this path.
     */
    void addAppToWorkspace() {
        HomeApplication app = (HomeApplication) mActivity.getApplicationContext();
        Intent intentSrc = mCurrentApp.intent;
        Intent intent = new Intent(ACTION_INSTALL_SHORTCUT)
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, mCurrentApp.title)
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentSrc)
            .putExtra(Intent.EXTRA_SHORTCUT_ICON,
                    app.getIconCache().getIcon(intentSrc))
                    .putExtra("itemType", 0);

        mActivity.sendBroadcast(intent);
        onBackPressed();
    }

    /**
     * The group is captured before any save. In edit mode it is saved first without the
     * duplicate-name check, and the shortcut is only installed if that save succeeds.
     */
    void addGroupToWorkspace() {
        GroupItem item = getCurrentGroupItem();
        if (mEditState == EDIT_STATE_NONE || saveGroup(false)) {
            Intent intent = item.createIntent(mActivity)
                    .setAction(ACTION_INSTALL_SHORTCUT);
            mActivity.sendBroadcast(intent);
            onBackPressed();
        }
    }

    /**
     * Maps a dialog id to its dialog object, creating it on first use; DIALOG_NONE and unknown ids
     * give null.
     */
    AppsDialog getDialog (int dialog) {
        AppsDialog result = null;
        switch (dialog) {
        case DIALOG_NONE:
            break;
        case DIALOG_APP_MENU:
            result = getAppMenuDialog();
            break;
        case DIALOG_GROUP_MENU:
            result = getGroupMenuDialog();
            break;
        case DIALOG_SELECT_APPS:
            result = getSelectAppsDialog();
            break;
        case DIALOG_CONFIRM_REMOVE:
            result = getConfirmRemoveDialog();
            break;
        case DIALOG_DUPLICATE_NAME:
            result = getDuplicateNameDialog();
            break;
        case DIALOG_SORT_OPTIONS:
            result = getSortOptionsDialog();
            break;
        case DIALOG_SHARE_APP:
            result = getShareAppDialog();
            break;
        case DIALOG_SET_ICON:
            result = getSetIconDialog();
            break;
        }

        return result;
    }

    private AppMenuDialog getAppMenuDialog() {
        if (mAppMenuDialog == null) {
            mAppMenuDialog = new AppMenuDialog (this);
        }
        return mAppMenuDialog;
    }

    private GroupMenuDialog getGroupMenuDialog() {
        if (mGroupMenuDialog == null) {
            mGroupMenuDialog = new GroupMenuDialog(this);
        }
        return mGroupMenuDialog;
    }

    private SelectAppsDialog getSelectAppsDialog() {
        if (mSelectAppsDialog == null) {
            mSelectAppsDialog = new SelectAppsDialog(this);
        }
        return mSelectAppsDialog;
    }

    private ConfirmRemoveDialog getConfirmRemoveDialog() {
        if (mConfirmRemoveDialog == null) {
            mConfirmRemoveDialog = new ConfirmRemoveDialog();
        }
        return mConfirmRemoveDialog;
    }

    private DuplicateNameDialog getDuplicateNameDialog() {
        if (mDuplicateNameDialog == null) {
            mDuplicateNameDialog = new DuplicateNameDialog();
        }
        return mDuplicateNameDialog;
    }


    private SortOptionsDialog getSortOptionsDialog() {
        if (mSortOptionsDialog == null) {
            mSortOptionsDialog = new SortOptionsDialog();
        }
        return mSortOptionsDialog;
    }

    private ShareAppDialog getShareAppDialog() {
        if (mShareAppDialog == null) {
            mShareAppDialog = new ShareAppDialog(this);
        }
        return mShareAppDialog;
    }

    private SetIconDialog getSetIconDialog() {
        if (mSetIconDialog == null) {
            mSetIconDialog = new SetIconDialog(this);
        }
        return mSetIconDialog;
    }

    /**
     * Only one AlertDialog is kept: the previous one is dismissed before a new one is built, and
     * passing null just closes the current one, as onStop and onAnimationEnd do.
     */
    void showDialog(AlertDialog.Builder builder) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (builder != null) {
            mDialog = builder.show();
            mDialog.setOnDismissListener(this);
        }
    }

    /**
     * Records a dialog shown outside showDialog so closeSystemDialogs and showDialog can dismiss
     * it; null is ignored.
     */
    void setDialog(Dialog dialog) {
        if (dialog != null) {
            mDialog = dialog;
        }
    }

    /**
     * used when there are 2 dialogs to show one by one
     * @param type Dialog type to show next
     */
    void setNextDialog(int type) {
        mNextDialogId = type;
    }

    /**
     * Clears the tracked dialogs, then shows the queued follow-up dialog, if any, and resets the
     * queue so it shows once.
     */
    public void onDismiss(DialogInterface dialog) {
        if (mDialog == dialog) {
            mDialog = null;
        }
        mAppsDialog = null;            

        if (mNextDialogId != 0) {
            getDialog(mNextDialogId).show();
            // reset to zero
            mNextDialogId = 0;
        }
    }

    /**
     * Hides a dialog's button row and gives the button area the bottom popup background.
     */
    static void hideDialogButtons (Dialog dialog) {
        dialog.findViewById(R.id.apps_dialog_button_parent).setVisibility(
                View.GONE);

        View view = dialog.findViewById(R.id.apps_dialog_button_background);
        view.setBackgroundResource(R.drawable.popup_bottom_bright);

    }

    /**
     * MENU_SORT_GROUP serves as both item id and group id, so onPrepareOptionsMenu can show and
     * enable it through the group calls. The manage and settings items carry intents, which the
     * menu framework starts when onOptionsItemSelected returns false for them.
     */
    public static void onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_SORT_GROUP, MENU_SORT_GROUP, 0,
                R.string.menu_sort_group)
                .setIcon(android.R.drawable.ic_menu_sort_alphabetically);

        // Manage
        Intent manage = new Intent(Intent.ACTION_MAIN)
                .addCategory("com.android.settings.SHORTCUT")
                .setComponent(ComponentName
                        .unflattenFromString("com.android.settings/.ManageApplications"));
        menu.add(Menu.NONE, MENU_MANAGE, 0, R.string.menu_manage).setIcon(
                android.R.drawable.ic_menu_manage).setAlphabeticShortcut('M')
                .setIntent(manage);

        // Settings
        Intent settings = new Intent(Settings.ACTION_SETTINGS).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(
                android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
                'P').setIntent(settings);

        menu.add(Menu.NONE, MENU_SEARCH, 0, R.string.menu_search).setIcon(
                R.drawable.ic_menu_search).setAlphabeticShortcut('s');
    }

    /**
     * No menu is shown while editing a group. Sorting is offered only when asked and enabled only
     * for sortable groups.
     */
    public boolean onPrepareOptionsMenu(Menu menu, boolean visible) {
        if (mEditState != EDIT_STATE_NONE) {
            return false;
        }

        menu.setGroupVisible(MENU_SORT_GROUP, visible);
        if (visible) {
            GroupItem item = getCurrentGroupItem();
            menu.setGroupEnabled(MENU_SORT_GROUP, item.isSortable());
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case MENU_SORT_GROUP:
            getSortOptionsDialog().show();
            break;
        case MENU_SEARCH:
            onSearchRequested(null);
            break;
        default:
            result = false;
        }
        return result;
    }

    /**
     * Updates the in-memory group first so the grid re-sorts at once, then stores the order in the
     * model.
     */
    public void setGroupSort(int sort) {
        GroupItem item = getCurrentGroupItem();
        item.setSort(sort);

        mAppsAdapter.notifyGroupChanged();
        mAppsModel.setGroupSort(item.getId(), sort);
    }

    /**
     * While editing, only the preview icon and its tag change, and the choice is saved with the
     * group. Otherwise the current group's icon is stored at once, its shortcuts are updated and
     * the title bar icon is refreshed.
     */
    void setGroupIconSet(int iconSet) {
        if (mEditState != EDIT_STATE_NONE) {
            ImageView icon = (ImageView) findViewById(R.id.apps_edit_icon);

            // Get the drawable resource with the given index.
            Resources res = getContext().getResources();
            final int icon_ids = R.array.filter_icon_ids;
            TypedArray array = res.obtainTypedArray(icon_ids);
            Drawable drawable = array.getDrawable(iconSet);
            icon.setImageDrawable(drawable);
            icon.setTag(new Integer(iconSet));

        } else {
            /* Save group automatically. */
            GroupItem item = getCurrentGroupItem();
            doSetGroupIconSet(item, iconSet);

            broadcastGroupChanged(item);

            TextView group = (TextView) findViewById(R.id.apps_normal_group);
            Drawable filter = item.getFilterIcon(mActivity);
            group.setCompoundDrawablesWithIntrinsicBounds(filter, null, null,
                    null);
        }
    }

    private void doSetGroupIconSet(GroupItem item, int iconSet) {
        item.setIconSet(iconSet);
        mAppsModel.setGroupIconSet(item.getId(), iconSet);
    }

    /**
     * Button presses; most hide the picker before starting another action.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.apps_normal_group:
            // The group button toggles the filter picker; from DROP mode it opens FILTER rather
            // than closing.
            setPicker(mPicker == PICKER_FILTER ? PICKER_HIDDEN : PICKER_FILTER);
            break;
        case R.id.apps_normal_taskmanager:
            setPicker(PICKER_HIDDEN);
            startTaskManager();
            break;
        case R.id.apps_normal_market:
            setPicker(PICKER_HIDDEN);
            startMarket();
            break;
        case R.id.apps_normal_select:
            setPicker(PICKER_HIDDEN);
            getSelectAppsDialog().show();
            break;
        case R.id.apps_edit_icon:
            showGroupIconPicker();
            break;
        case R.id.apps_edit_save:
            saveGroup(true);
            break;
        case R.id.apps_edit_cancel:
            cancelEditGroup();
            break;
        case R.id.apps_edit_home:
            addGroupToWorkspace();
            break;
        case R.id.apps_edit_remove:
            getConfirmRemoveDialog().show();
            break;
        case R.id.apps_picker_add_group:
            startNewGroup();
            break;
        }
    }

    /**
     * Long press on the group title opens edit mode for editable groups and the group menu for the
     * rest.
     */
    public boolean onLongClick(View v) {
        boolean handled = true;

        switch (v.getId()) {
        case R.id.apps_normal_group:
            v.setPressed(false);
            setPicker(PICKER_HIDDEN);

            GroupItem item = getCurrentGroupItem();
            if (item.isEditable()) {
                startEditGroup();
            } else {
                getGroupMenuDialog().show();
            }
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    /**
     * Tapping an app while the picker is open only hides the picker; taps are ignored in edit
     * mode.
     */
    public void onItemClick(AdapterView3D parent, View v, int position, long id) {
        if (mPicker != PICKER_HIDDEN) {
            onBackPressed();

        } else if (mEditState == EDIT_STATE_NONE) {
            ApplicationInfo appInfo = (ApplicationInfo) parent
                    .getItemAtPosition(position);
            mActivity.startActivitySafely(appInfo.intent, appInfo, true);
        }
    }

    /**
     * Picker taps use the unfiltered position, because the adapter may hide special groups in DROP
     * mode.
     */
    public void onItemClick(AdapterView<?> parent, View v, final int pos,
            long id) {
        switch (parent.getId()) {
        case R.id.apps_picker_grid:
            final int filt_pos = mGroupAdapter.getUnfilteredPosition(pos);

            switch (mPicker) {
            case PICKER_FILTER:
                // Fade out, switch group, then fade back in.
                mLightAnimation.setStartOffset(0);
                mLightAnimation.animateTo(0.0f, 0.0f, 0.0f, 400);
                mLightAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation a) {
                        a.setAnimationListener(null);
                        setCurrentGroupIndex(filt_pos);

                        mLightAnimation.setStartOffset(50);
                        mLightAnimation.animateTo(1.0f, 1.0f, 1.0f, 400);
                    }
                    public void onAnimationStart(Animation a) {}
                    public void onAnimationRepeat(Animation a) {}
                });
                break;
            case PICKER_DROP:
                addAppToGroup(filt_pos);
                break;
            }
            setPicker(PICKER_HIDDEN);
            break;
        }
    }

    /**
     * Long presses are only handled in touch mode; the pressed app becomes mCurrentApp before the
     * app menu opens, since the menu acts on it.
     */
    public boolean onItemLongClick(AdapterView3D parent, View view,
            int position, long id) {
        if (!view.isInTouchMode()) {
            return false;
        }
        mCurrentApp = (ApplicationInfo) parent.getItemAtPosition(position);
        getAppMenuDialog().show();
        return true;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (!view.isInTouchMode()) {
            return false;
        }
        switch (parent.getId()) {
        case R.id.apps_picker_grid:
            setPicker(PICKER_HIDDEN);
            // The picker's item id is used as the group id, so the menu opens for the pressed
            // group, not the one shown.
            setCurrentGroupId(id);
            getGroupMenuDialog().show();
            break;
        }

        return true;
    }

    /**
     * On the add-group button, left and right are swallowed so focus stays put, and pressing up
     * closes the picker.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();

        switch (v.getId()) {
        case R.id.apps_picker_add_group:
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    setPicker(PICKER_HIDDEN);
                    return true;
                }
                break;
            }
            break;
        }

        return false;
    }

    /**
     * Back closes the picker first, then cancels an edit, and only in normal mode sends the task
     * to the background.
     */
    void onBackPressed() {
        if (mPicker != PICKER_HIDDEN) {
            setPicker(PICKER_HIDDEN);
            return;
        }

        switch (mEditState) {
        case EDIT_STATE_NONE:
            mActivity.moveTaskToBack(true);
            break;
        default:
            cancelEditGroup();
            break;
        }
    }

    public void onSearchRequested(String initialQuery) {
        Intent intent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        if (!TextUtils.isEmpty(initialQuery)) {
            intent.putExtra(SearchManager.QUERY, initialQuery);
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("qsb.corpus");
        uriBuilder.authority("apps");
        intent.setData(uriBuilder.build());

        mActivity.startActivity(intent);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        // Focus given to this view is passed on to the app grid.
        if (gainFocus) {
            View grid = findViewById(R.id.apps_main_grid);
            if (grid != null) {
                grid.requestFocus();
            }
        }
    }

    /**
     * Resets and refreshes the grid only for a group of type 1 or sorted with order 2 or 3; other
     * groups return early and stay where they were. Without animation it calls onAnimationEnd
     * directly, which does nothing here since mShowing is true.
     */
    void onStart(boolean animate) {
        GroupItem groupItem = getCurrentGroupItem();
        if(groupItem == null) 
            return;

        if (1 != groupItem.getType()
                && 2 != groupItem.getSort()
                && 3 != groupItem.getSort()) {
            return;
        }

        mAppsGrid3D.setFirstVisiblePosition(0);
        mAppsAdapter.notifyGroupChanged();
        mShowing = true;
        if (animate) {
            startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.all_apps_2d_fade_in));
        } else {
            onAnimationEnd();
        }
    }

    /**
     * Closes any dialog, fades out or finishes at once, and saves state so the next launch can
     * restore it.
     */
    void onStop(boolean animate) {
        cancelLongPress();
        showDialog(null);

        mShowing = false;
        if (animate) {
            startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.all_apps_2d_fade_out));
        } else {
            onAnimationEnd();
        }

        saveInstanceState();
    }

    /**
     * Runs when the view's fade ends; once hidden it closes any dialog opened during the fade.
     */
    @Override
    protected void onAnimationEnd() {
        if(!mShowing)
            showDialog(null);
    }

    public boolean isVisible() {
        return mShowing;
    }

    /**
     * Rebuilds the whole app list from scratch. The market check needs the filled list, and the
     * pending restore runs after the list is filled, because it looks up groups and apps.
     */
    public void bindAllApplications(ArrayList<ApplicationInfo> apps) {
        mAppInfoList.clear();

        doBindAppsAdded(apps, false);

        // reset google market exist flag
        mGoogleMarketInstalled = isMarketExist(MARKET_PACKAGE, MARKET_CLASS);
        // reset the market icon
        ImageView market = (ImageView) findViewById(R.id.apps_normal_market);
        Drawable marketIcon = getMarketDrawable();
        if(marketIcon != null)
            market.setImageDrawable(marketIcon);

        // Same lock as setRestoreState, so a state parked there while the list was empty is
        // applied once here and then cleared.
        synchronized (this) {
            if (mRestoreState != null) {
                try {
                    restoreInstanceState (mRestoreState);
                } catch (JSONException e) {
                    Logger.w(TAG, e, "Unable to restore state");
                }
                mRestoreState = null;
            }
        }

        notifyAppsChanged();
    }

    public void bindAppsAdded(ArrayList<ApplicationInfo> added, boolean isUpdate, boolean isMediaChanged) {
        doBindAppsAdded(added, isUpdate);
        notifyAppsChanged();
    }

    public void bindAppsRemoved(ArrayList<ApplicationInfo> removed, boolean isMediaChanged) {
        doBindAppsRemoved(removed);
        notifyAppsChanged();
    }

    /**
     * An update removes the old entries and adds the new ones, which re-sorts them if a title
     * changed and marks them as used in the model.
     */
    public void bindAppsUpdated(ArrayList<ApplicationInfo> modified) {
        doBindAppsRemoved(modified);
        doBindAppsAdded(modified, true);
        notifyAppsChanged();
    }

    /**
     * Inserts each app at its sorted place. A negative binarySearch result is -(insertion point) -
     * 1, so -3 becomes index 2; an equal title returns that element's index and the new app goes
     * just before it. With update set, each app is also marked used in the model.
     */
    private void doBindAppsAdded(ArrayList<ApplicationInfo> added, boolean update) {
        int idx;
        int N = added.size();
        if (N == 0) {
            return;
        }

        for (int i=0; i<N; i++) {
            ApplicationInfo item = added.get(i);
            idx = Collections.binarySearch(mAppInfoList, item, APP_NAME_COMPARATOR);
            if (idx < 0) {
                idx = -(idx+1);

            }
            mAppInfoList.add(idx, item);
            if (update) {
                mAppsModel.markAsUsed(item.intent);
            }
        }
    }

    /**
     * Removes by exact component match; an app not in the list is logged and skipped.
     */
    private void doBindAppsRemoved(ArrayList<ApplicationInfo> removed) {
        int idx;
        int N = removed.size();
        if (N == 0) {
            return;
        }

        for (int i=0; i<N; i++) {
            ApplicationInfo item = removed.get(i);
            idx = findAppByComponent(item.intent.getComponent());
            if (idx >= 0) {
                mAppInfoList.remove(idx);
            } else {
                Logger.w(TAG, "couldn't find a match for item \"" + item + "\"");
            }
        }

    }

    /**
     * Marks the model dirty, refreshes the grid and refreshes the select-apps dialog, creating it
     * if needed.
     */
    private void notifyAppsChanged() {
        mAppsModel.setDirty();
        mAppsAdapter.notifyGroupChanged();
        getSelectAppsDialog().notifyDataSetChanged();
    }

    boolean listContainsCurrentApp() {
        return findAppByComponent(mCurrentApp.intent.getComponent()) >= 0;
    }

    /**
     * Linear search for an exact component match; -1 when absent.
     */
    int findAppByComponent(ComponentName componentName) {
        return findAppByComponent (componentName, null);
    }

    /**
     * Scans for the component. When similar is given, other activities of the same package seen
     * before the match are appended, and the exact match goes to the front. For example, with list
     * [A/x, A/y, B/z], looking up A/y fills similar with [A/y, A/x] and returns 1.
     */
    int findAppByComponent(ComponentName componentName, ArrayList<ApplicationInfo> similar) {
        int N = mAppInfoList.size();
        for (int i = 0; i < N; i++) {
            ApplicationInfo x = mAppInfoList.get(i);
            if (x.intent.getComponent().getPackageName().equals(componentName.getPackageName())) {
                if (x.intent.getComponent().equals(componentName)) {
                    if (similar != null) {
                        similar.add(0, x);
                    }
                    return i;
                } else if (similar != null) {
                    similar.add(x);
                }
            }
        }
        return -1;
    }

    /*
     * lookup [packageName,className] in class scope
     * param packageName
     * param className
     * return true if [packageName,className] is exist
     */
    boolean isMarketExist(String packageName, String className) {
        boolean bRet = false;
        int appNum = mAppInfoList.size();
        if(appNum == 0)
            return bRet;

        for (int i = 0; i < appNum; i++) {
            ComponentName cName = mAppInfoList.get(i).componentName;
            if(cName.getPackageName().equals(packageName)  
                    && cName.getClassName().equals(className)) {
                bRet = true;
                Logger.d("AppsView", "google market exist");
                break;
            }
        }

        return bRet;
    }

    /**
     * Picks the store icon that matches the market startMarket will open.
     */
    Drawable getMarketDrawable() {
        Drawable marketDrawalbe;
        Resources res = mContext.getResources();
        if(mGoogleMarketInstalled)
            marketDrawalbe = res.getDrawable(R.drawable.ic_titlebar_marketplace);
        else
            marketDrawalbe = res.getDrawable(R.drawable.ic_titlebar_marketplace_moto);

        return marketDrawalbe;
    }

    /**
     * Asks before deleting the current group; OK removes it, and the text names the group.
     */
    class ConfirmRemoveDialog implements AppsDialog, DialogInterface.OnClickListener {
        public void show() {
            // Recorded as the open dialog so saveInstanceState can store it and restore reopens
            // it.
            mAppsDialog = this;

            GroupItem item = getCurrentGroupItem();

            Resources res = mActivity.getResources();
            showDialog(new AlertDialog.Builder(mActivity)
            .setTitle(R.string.remove)
            .setIcon(R.drawable.ic_dialog_alert)
            .setMessage(MessageFormat.format(res.getString(R.string.remove_group_confirm),
                    item.getName(mActivity)))
                    .setPositiveButton(R.string.remove, this)
                    .setNegativeButton(android.R.string.cancel, null)
            );
        }

        public void onClick(DialogInterface d, int which) {
            removeGroup();
            d.dismiss();
        }

        public int getId() {
            return DIALOG_CONFIRM_REMOVE;
        }

        public void restoreState(JSONObject state) throws JSONException {
            // Nothing else to restore
        }

        public void saveState(JSONObject state) throws JSONException {
            // Nothing else to save
        }
    }

    /**
     * Warns that the typed name is already used by another group; OK saves anyway through
     * doSaveGroup.
     */
    class DuplicateNameDialog implements AppsDialog, DialogInterface.OnClickListener {

        private CharSequence mNewName;
        /**
         * Set by saveGroup from the clashing group's name returned by the model, and shown in the
         * message.
         */
        public void setNewName (CharSequence newName) {
            mNewName = newName;
        }

        public void show() {
            mAppsDialog = this;

            Resources res = mActivity.getResources();
            showDialog(new AlertDialog.Builder(mActivity).setTitle(
                    R.string.duplicate_name_title).setIcon(
                    R.drawable.ic_dialog_alert).setMessage(
                            MessageFormat.format(res
                                    .getString(R.string.duplicate_name_message),
                                    mNewName)).setPositiveButton(
                                            android.R.string.ok, this)
                                            .setNegativeButton(android.R.string.cancel, null));
        }

        public void onClick(DialogInterface d, int which) {
            doSaveGroup();
            d.dismiss();
        }

        public int getId() {
            return DIALOG_DUPLICATE_NAME;
        }

        public void restoreState(JSONObject state) throws JSONException {
            // Restore the saved new name
            mNewName = state.optString (SAVE_STATE_DND_NEW_NAME, "");
        }

        public void saveState(JSONObject state) throws JSONException {
            // Save the new name for later
            state.put(SAVE_STATE_DND_NEW_NAME, mNewName);
        }
    }

    /**
     * Single-choice list of sort orders for the current group. Without default sort support, the
     * list starts at sort 1, so positions are offset by one: a group with sort 2 checks position
     * 1, and picking position 0 stores sort 1.
     */
    class SortOptionsDialog implements AppsDialog, DialogInterface.OnClickListener {

        public void show() {
            mAppsDialog = this;

            int checkedItem = 0;
            if (AppsModel.supportDefaultSort()){
                checkedItem = getCurrentGroupItem().getSort();
            }else{
                checkedItem = getCurrentGroupItem().getSort() - 1;
            }
            showDialog(new AlertDialog.Builder(mActivity)
            .setTitle(R.string.sort_group)
            .setSingleChoiceItems(R.array.apps_group_sort_options, checkedItem, this)
            .setNegativeButton(android.R.string.cancel, null));
        }

        public void onClick(DialogInterface d, int which) {
            if (AppsModel.supportDefaultSort()){
                setGroupSort(which);
            }else{
                setGroupSort(which+1);
            }
            d.dismiss();
        }

        public int getId() {
            return DIALOG_SORT_OPTIONS;
        }

        public void restoreState(JSONObject state) throws JSONException {
            // Nothing to restore
        }

        public void saveState(JSONObject state) throws JSONException {
            // Nothing to save
        }
    }

    /**
     * Dismisses the dialog tracked in mDialog, if any.
     */
    public void closeSystemDialogs() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Called when leaving the drawer: it hides the picker and keyboard and stores the edit mode in
     * sEditState, so the next processIntent drops it. With the "lock" extra the task also moves to
     * the background.
     */
    public void exitAppsView (String extra) {
        if (mPicker != PICKER_HIDDEN) {
            setPicker(PICKER_HIDDEN);
        }

        sEditState = mEditState;

        InputMethodManager im = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (null != extra && "lock".equals(extra)) {
            mActivity.moveTaskToBack(true);
        }
    }

    /**
     * A dialog that can be shown, report its id for saving, and write or read its extra keys in
     * the view's state JSON.
     */
    interface AppsDialog {
        public void show();
        public int getId();
        public void restoreState (JSONObject state) throws JSONException;
        public void saveState (JSONObject state) throws JSONException;
    }
}
