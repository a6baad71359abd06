/*
 * Runs the home screen. It builds a 3D world (a camera group with the hotseat, panel indicator and
 * drag grid) on a GL surface inside a drag layer over a 2D workspace. It fills that world from the
 * shared WorkspaceModel through the Callbacks methods, from startBinding to finishBindingItems.
 * Adding an item is a round trip: a long press or menu records the target cell and container, sets
 * mWaitingForResult and starts a picker; onActivityResult then routes the result by request code
 * to the AddItemStrategy chosen by that container. Pending-add fields, the current screen and open
 * folders survive recreation through onSaveInstanceState and restoreState.
 */
package com.motorola.blur.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.apps.AppsActivity;
import com.motorola.blur.apps.AppsList;
import com.motorola.blur.apps.AppsViewLaunchMode;
import com.motorola.blur.home.automation.AutomationEnviroment;
import com.motorola.blur.home.debug.DebugPreferencesActivity;
import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragLayer;
import com.motorola.blur.home.provider.DeviceSetup;
import com.motorola.blur.home.provider.LauncherSettings;
import com.motorola.blur.home.util.FeatureSet;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderTargetListener;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.utils.Utils;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.PerformanceCounters;
import com.motorola.ui3dv2.utils.Visitor;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as the click and long-click listener for shortcut views and the GL surface, as the
 * receiver of model binding callbacks and as an AppsList callback. Per-instance state lives in
 * fields, while several statics (model, folders, widget lists, current screen, hotseat dialog)
 * outlive any single instance in the process.
 */
public class HomeActivity extends Activity implements View.OnClickListener,
        View.OnLongClickListener, WorkspaceModel.Callbacks,
        AppsList.Callback {

    /**
     * Bundle keys for runtime state, written in onSaveInstanceState and read in onCreate and
     * restoreState. The pending-add keys are written only while mWaitingForResult is true.
     */
    private static final String RUNTIME_STATE_CURRENT_SCREEN = "launcher.current_screen";
    private static final String RUNTIME_STATE_PENDING_ADD_SCREEN = "launcher.add_screen";
    private static final String RUNTIME_STATE_PENDING_ADD_CELL_X = "launcher.add_cellX";
    private static final String RUNTIME_STATE_PENDING_ADD_CELL_Y = "launcher.add_cellY";
    private static final String RUNTIME_STATE_PENDING_ADD_SPAN_X = "launcher.add_spanX";
    private static final String RUNTIME_STATE_PENDING_ADD_SPAN_Y = "launcher.add_spanY";
    private static final String RUNTIME_STATE_PENDING_ADD_CONTAINER = "launcher.add_container";
    private static final String RUNTIME_STATE_PENDING_FOLDER_RENAME = "launcher.rename_folder";
    private static final String RUNTIME_STATE_PENDING_FOLDER_RENAME_ID = "launcher.rename_folder_id";
    private static final String RUNTIME_STATE_USER_FOLDERS = "launcher.user_folder";
    /**
     * Holds the hotseat index of a pending hotseat add; restoreState reads a missing key as -1 and
     * then restores nothing for the hotseat.
     */
    public static final String RUNTIME_STATE_PENDING_HOTSEAT_INDEX = "launcher.hotseat_index";

    public static final String TAG = "Launcher";
    static final boolean PROFILE_STARTUP = false;
    static final boolean DEBUG_WIDGETS = false;
    static final boolean DEBUG_USER_INTERFACE = false;
    static final boolean DEBUG_TOUCH = false;
    private static final boolean DEVELOPMENT_MODE = false;

    /**
     * Host id passed to the HomeAppWidgetHost constructor in onCreate.
     */
    public static final int APPWIDGET_HOST_ID = 1024;

    /**
     * Menu item ids start at Menu.FIRST + 1, and each later id adds one. MENU_GROUP_ADD groups the
     * Add item so that onPrepareOptionsMenu and finishBindingItems can enable or disable it as a
     * group.
     */
    private static final int MENU_GROUP_ADD = 1;
    private static final int MENU_ADD = Menu.FIRST + 1;
    private static final int MENU_WALLPAPER_SETTINGS = MENU_ADD + 1;
    private static final int MENU_SEARCH = MENU_WALLPAPER_SETTINGS + 1;
    private static final int MENU_NOTIFICATIONS = MENU_SEARCH + 1;
    private static final int MENU_SETTINGS = MENU_NOTIFICATIONS + 1;
    private static final int MENU_PROFILES = MENU_SETTINGS + 1;
    private static final int MENU_MANAGE_APPS = MENU_PROFILES + 1;
    private static final int MENU_DEBUG_SETTINGS = MENU_MANAGE_APPS + 1;
    private static final int MENU_DUMP_SCENE_GRAPH = MENU_DEBUG_SETTINGS + 1;

    private static final int MENU_GROUP_WALLPAPER = MENU_GROUP_ADD + 1;

    /**
     * Request codes for startActivityForResult, which onActivityResult switches on; any code of 0
     * or more also sets mWaitingForResult in the startActivityForResult override.
     */
    private static final int REQUEST_CREATE_SHORTCUT = 1;
    private static final int REQUEST_CREATE_LIVE_FOLDER = 4;
    private static final int REQUEST_CREATE_APPWIDGET = 5;
    private static final int REQUEST_PICK_APPLICATION = 6;
    private static final int REQUEST_PICK_SHORTCUT = 7;
    private static final int REQUEST_PICK_LIVE_FOLDER = 8;
    protected static final int REQUEST_PICK_APPWIDGET = 9;
    private static final int REQUEST_PICK_WALLPAPER = 10;
    private static final int REQUEST_DEBUG_ACTION = 11;
    /**
     * SharedPreferences key in the "HomeActivity" file that holds the special widget name. When it
     * is missing or empty, onCreate falls back to R.string.special_widgets.
     */
    private static final String FLEX_SPECIAL_WIDGET_NAME = "special_widget_name";

    /**
     * Request codes for the contacts widget flows. onActivityResult checks them before the
     * add-item codes and acts on them only with RESULT_OK.
     */
    public static final int REQUEST_CONTACTSHERO_PICK_MULTIPLE_CONTACTS = 12;
    public static final int REQUEST_CONTACTSHERO_SETTINGS = 13;
    public static final int REQUEST_CONTACTSHERO_FAVORITES = 14;

    /**
     * Extra keys that startAppWidgetPicker sets to true on the pick intent, for action tags 4 and
     * 5 in processAddItemClick.
     */
    static final String EXTRA_PICK_MOTO_WIDGET = "EXTRA_PICK_MOTO_WIDGET";
    static final String EXTRA_PICK_SPECIAL_WIDGET = "EXTRA_PICK_SPECIAL_WIDGET";

    /**
     * Private file name used by readConfiguration and writeConfiguration for the locale, mcc and
     * mnc record.
     */
    private static final String PREFERENCES = "launcher.preferences";
    static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

    /**
     * Dialog ids for showDialog and onCreateDialog; closeSystemDialogs tries to dismiss both.
     */
    static final int DIALOG_CREATE_SHORTCUT = 1;
    static final int DIALOG_RENAME_FOLDER = 2;
    /**
     * Screen id passed to saveThumbnailFile when saveThumbnail writes a full thumbnail.
     */
    static final int EXTRA_PANEL=6;

    /**
     * Broadcast sent on every onResume.
     */
    static final String ACTION_FINISH_CARD = "com.motorola.blur.home.ACTION_FINISH_CARD";

    /**
     * Action that onNewIntent answers by starting a global search.
     */
    private static final String ACTION_GOOGLE_SEARCH =
        "com.motorola.blur.home.ACTION_GOOGLE_SEARCH";

    /**
     * Selection and projection the locale-change thread uses to read the widget ids of favorites
     * rows whose itemType is 4.
     */
    static final String sWhereAppWidget = "itemType=4";

    static final String[] sAppWidgetIdProjection = { "appWidgetId" };

    // QuickConnect
    private static final String MIRROR_PUBLIC_STATE =
        "com.motorola.intent.action.mirrormodestate";
    /**
     * Extra read by HomeBroadcastReceiver: 1 switches to sensor orientation, 0 to no-sensor, and
     * other values are ignored.
     */
    private static final String MIRROR_STATE = "mirror";
    /**
     * Delay in milliseconds before onStart asks the widget host to start listening.
     */
    private static final int START_LISTENING_WIDGETS_DELAY = 750;


    /**
     * Container of the pending add. getAddItemStrategy maps -200 to the hotseat strategy and every
     * other value, including the -100 used for the desktop, to the desktop strategy.
     */
    private int mAddItemContainer;
    private IconCache mIconCache;
    /**
     * Guards sScreen in getScreen and setScreen.
     */
    private static final Object sLock = new Object();
    /**
     * Grid size findSlot uses to build its occupancy matrix and CellGrid, whatever size a panel
     * reports.
     */
    public static final int NUMBER_CELLS_X = 4;
    public static final int NUMBER_CELLS_Y = 4;

    private LayoutInflater mInflater;

    protected HomeAppWidgetHost mAppWidgetHost;
    private AppWidgetManager mAppWidgetManager;

    private InfoTextUpdater mInfoUpdater;

    /**
     * Registered in onCreate and unregistered in onDestroy when non-null.
     */
    private HomeBroadcastReceiver mBroadcastReceiver;
    /**
     * Registered only after a screen-off, by handleWallpaperOffset, and removed again in onResume
     * or at the next screen-off.
     */
    private BroadcastReceiver mDisplayOffBroadcastReceiver;
    private BroadcastReceiver mProfileSwitchReceiver;
    private WallpaperObserver mWallpaperReceiver;
    private final BroadcastReceiver mCloseSystemDialogsReceiver =
            new CloseSystemDialogsIntentReceiver();
    private final ContentObserver mWidgetObserver = new AppWidgetResetObserver();

    /**
     * Static, so the dialog outlives a single instance. setupViews creates it only when it is
     * null, and onDestroy dismisses it and sets it back to null.
     */
    private static HotSeatAlertDialog sHotSeatAlertDialog;

    /**
     * Created in init3DView and added to mWorld as a behavior; it moves mCameraGroup and
     * everything under it.
     */
    CameraGotoAnimation mCameraGotoAnimation = null;

    // buffer where we write the default key events
    SpannableStringBuilder mDefaultKeySsb = null;

    /**
     * Means no screen. getScreen recomputes sScreen while it holds this value, and onPause
     * broadcasts it.
     */
    protected static final int INVALID_SCREEN = -1;
    /**
     * Factor for the suggested wallpaper width in portrait; for example, a 480 px wide display
     * yields 960.
     */
    protected static final int WALLPAPER_SCREENS_SPAN = 2;
    /**
     * Minimum landscape wallpaper width factor; for example, 854 px gives (int)(854 × 1.1) = 939.
     */
    protected static final float WALLPAPER_MIN_SCALE_LANDSCAPE = 1.1f;

    static final int SCREEN_COUNT = 5;
    static final int HOTSEAT_COUNT = 3;

    /**
     * Preference key and the values, matched case-insensitively, that setHomeOrientation reads
     * from this activity's private preferences.
     */
    private static final String sHomeOrientationPref = "home_orientation";
    private static final String sHomeOrientationLandscape = "landscape";
    private static final String sHomeOrientationPortrait = "portrait";
    private static final String sHomeOrientationSquare = "square";

    /**
     * Screen index taken from a saved state. getCurrentWorkspaceScreen hands it out once and then
     * clears the flag.
     */
    private boolean mRestoredCurrentScreen = false;
    private int mRestoredCurrentScreenId = -1;

    /**
     * Created lazily by dumpSceneGraph.
     */
    static Visitor sVisitor;

    /**
     * Process-wide current screen shared through getScreen and setScreen. It starts invalid, so
     * the first getScreen picks the middle screen.
     */
    private static int sScreen = INVALID_SCREEN;
    /**
     * True from creation until finishBindingItems. While it is true the workspace counts as
     * locked, long presses return false and flings are ignored.
     */
    boolean mWorkspaceLoading = true;
    /**
     * Set while a picker or dialog is pending. It feeds isWorkspaceLocked and decides whether
     * pending-add state is saved.
     */
    boolean mWaitingForResult;
    /**
     * Becomes true once the first resize has run the deferred 3D setup; fling handling waits for
     * it.
     */
    private boolean mFrustumSet = false;
    /**
     * Makes the first onResume after creation skip the wallpaper and contacts widget refresh.
     */
    private boolean mIsLaunching = true;
    /**
     * Set by restoreState when a pending add, rename or hotseat add was restored. It keeps
     * onCreate from starting the loader and keeps the completion paths from building views, until
     * onResume starts the load.
     */
    boolean mRestoring;
    /**
     * Read only by isWorkspaceTouchLocked while mWorkspaceLoading is true. finishBindingItems sets
     * it and finishBindingIcons clears it.
     */
    private boolean mTouchLockedWhileLoading;
    /**
     * The open options menu, set in onPrepareOptionsMenu and cleared in onOptionsMenuClosed, so
     * that finishBindingItems can re-enable the Add group while it is showing.
     */
    private Menu mMenu;
    /**
     * Vacant-cell info from the last menu preparation; addItems uses it as the add target.
     */
    private WorkspacePanelView.CellInfo mMenuAddInfo;

    /**
     * Target cell of the pending add. findSlot's callers and the strategies overwrite its screen,
     * cell and span in place.
     */
    protected WorkspacePanelView.CellInfo mAddItemCellInfo;
    final AddDesktopItemStrategy mAddDesktopStrategy = new AddDesktopItemStrategy();
    private final AddHotSeatItemStrategy mAddHotSeatStrategy = new AddHotSeatItemStrategy();
    /**
     * Hotseat item that a pending hotseat add will replace; its cellX holds the hotseat index.
     */
    ShortcutInfo mHotseatAddItemInfo;
    /**
     * Folder being renamed; RenameFolder.cleanup sets it back to null.
     */
    FolderInfo mFolderInfo;
    AddAdapter mAddAdapter;
    /**
     * Orientation constant chosen by setHomeOrientation and written to the app settings by init.
     */
    private static int sHomeLockedOrientation = 0;

    /**
     * Shared model from HomeApplication. It is static; each onCreate reassigns it and registers
     * the new instance as the callbacks.
     */
    protected static WorkspaceModel mModel;

    DragLayer mDragLayer;
    protected DragController mDragController;
    protected WorkspaceView mWorkspace;
    ProfileView mProfileView;
    ProfilesSwitcherView mProfilesSwitcherView;
    TextView mInfoText;
    PopupWindow mPreviewWindow;

    /**
     * Ids of the folders that were open at save time. bindCurrentScreen reopens the first one on
     * the current screen, and bindOthersScreens reopens those on other screens.
     */
    private long[] mUserFolders;

    /**
     * Static copy of the last long press on an empty cell. restoreState uses it as the add target
     * when only a rename or a hotseat index was saved.
     */
    static WorkspacePanelView.CellInfo mRestoreCellInfo = new WorkspacePanelView.CellInfo();

    // BEGIN 3D related

    ActivityRenderTarget mRenderTarget;
    /**
     * Scene objects created in init3DView. The camera, hotseat, panel indicator and drag grid are
     * all children of mCameraGroup, so moving the group moves them together.
     */
    World3D mWorld;
    Group mCameraGroup;
    Camera mCamera;

    Hotseat3D mHotseat;
    HotseatPanelIndicator3D mHsPanelIndicator;
    DragGrid3D mDragGrid;

    // END 3D related

    private boolean mPanelPreviewsEnabled = true;
    /**
     * Feature flags read in checkEnabledFeatures; panel previews default to on and profile
     * previews to off.
     */
    private boolean mPanelPreviewsProfilesEnabled = false;

    protected final Handler mHandler = new Handler();

    /**
     * Items this instance has bound to workspace views. It is cleared in startBinding and
     * onDestroy and scanned by getAppWidgetInfo.
     */
    protected ArrayList<ItemInfo> mDesktopItems = new ArrayList<ItemInfo>();
    /**
     * Static map of folders by id. bindFolders replaces its contents, and rename and folder
     * reopening look folders up in it.
     */
    static HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();

    /**
     * Process-wide flag: the first finishBindingItems marks the model dirty, and later calls save
     * it.
     */
    private static boolean mBeforeFirstBinding = true;

    public MonopolyArbitrator getMonopolyArbitrator() {
        return mArbitrator;
    }

    private MonopolyArbitrator mArbitrator;

    public ContactsHero3DInstances getContactHeroInstances() {
        return mContactsHeroInstances;
    }
    /**
     * Contacts widget instances owned by this activity, updated from activity results and on
     * resume.
     */
    private final ContactsHero3DInstances mContactsHeroInstances = new ContactsHero3DInstances(this);
    /**
     * Pending delayed startListening posted by onStart. onStop removes it, and onStart removes it
     * before posting a new one.
     */
    private Runnable mStartListening = null;

    /**
     * Filled once per process from the receivers of ACTION_SPECIAL_WIDGET, and refreshed when apps
     * are added, updated or removed.
     */
    static ArrayList<ComponentName> sSpecialWidgetList;
    private static String sSpecialWidgetName;

    /**
     * Span that onKeyDown attaches to mDefaultKeySsb. Once the buffer holds typed text it posts
     * onSearchRequested, which moves the text into the search UI and clears the buffer.
     */
    private final TextWatcher mChangeWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        public void afterTextChanged(Editable arg0) {

            // Posting lets the key event finish first. When startSearch clears the buffer, this
            // watcher fires again with an empty buffer, and the length check ignores that call.
            if (mDefaultKeySsb != null && mDefaultKeySsb.length() > 0) {
                mWorkspace.getHandler().post(new Runnable() {

                    public void run() {
                        onSearchRequested();
                    }

                });
            }
        }

    };

    /**
     * Membership test against sWidget3dList, which onCreate builds from the receivers of
     * ACTION_BLUR_3D_WIDGET.
     */
    public static boolean is3dWidget(AppWidgetProviderInfo appWidgetInfo) {
        return sWidget3dList.contains(appWidgetInfo.provider);
    }

    /**
     * Camera-group animation that keeps its target translation in mTranslation, so a per-axis move
     * changes one coordinate and keeps the other two. initialize seeds the target from the group's
     * current translation.
     */
    public static class CameraGotoAnimation extends GotoAnimation {

        static final long MOVE_DURATION_MS = 0;
        private final Vector3f mTranslation = new Vector3f();

        CameraGotoAnimation(Group target) {
            super(target);
        }

        @Override
        public void initialize(ArmingControl armingControl) {
            super.initialize(armingControl);
            this.mTarget.getLocalTranslation(mTranslation);
        }

        public final Vector3f getTranslation() {
            return mTranslation;
        }

        /**
         * Zero-duration move.
         */
        public void moveToX(float xPos) {
            animateToX(xPos, 0L);
        }

        public void animateToX(float xPos, long duration) {
            animateToX(xPos, 0L, duration);
        }

        public void animateToX(float xPos, final long startOffset,
                final long duration) {

            // Only the X path skips a target that has not changed; the Y and Z paths always
            // restart the animation.
            if (mTranslation.getX() != xPos) {
                mTranslation.setX(xPos);
                this.animateTo(mTranslation, null, 1f, startOffset, duration);
            }
        }

        public void moveToY(float yPos) {
            animateToY(yPos, 0L);
        }

        public void animateToY(float yPos, long duration) {
            animateToY(yPos, 0L, duration);
        }

        public void animateToY(float yPos, final long startOffset,
                final long duration) {
            mTranslation.setY(yPos);
            this.animateTo(mTranslation, null, 1f, startOffset, duration);
        }

        /**
         * Unlike moveToX and moveToY, this move uses a 10 ms duration.
         */
        public void moveToZ(float zPos) {
            animateToZ(zPos, 10L);
        }

        public void animateToZ(float zPos, long duration) {
            animateToZ(zPos, 0L, duration);
        }

        public void animateToZ(float zPos, final long startOffset,
                final long duration) {
            mTranslation.setZ(zPos);
            this.animateTo(mTranslation, null, 1f, startOffset, duration);
        }

        public void animateTo(Vector3f translation, long duration) {
            this.animateTo(translation, null, 1f, 0L, duration);
        }

        /**
         * Every move ends here. Scale must be 1, and the target is kept in mTranslation so the
         * next per-axis call starts from the last target.
         */
        @Override
        public void animateTo(Vector3f translation, Quaternion rotation,
                float scale, long startOffset, long duration) {
            if (scale != 1f) {
                throw new IllegalArgumentException(
                        "Illegal scale for CameraGroup (must be 1f):" + scale);
            }

            // protect mTranslation from changes
            if (translation != mTranslation) {
                // The copy is skipped when the caller passed mTranslation itself, as the per-axis
                // methods do.
                mTranslation.set(translation);
            }

            // The base class always receives mTranslation, never the caller's vector.
            super.animateTo(mTranslation, rotation, 1f, startOffset, duration);
        }
    }

    public ActivityRenderTarget getRenderTarget() {
        return mRenderTarget;
    }

    /**
     * Order matters here. init3DView builds the world, camera and drag grid before setContentView
     * and setupViews, because setupViews wires the workspace to them. restoreState runs after
     * setupViews because it moves mWorkspace.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "HomeActivity.onCreate");
        // read the home orientation from the saved preferences or the display
        setHomeOrientation();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // initialize monopoly arbitrator
        mArbitrator = new MonopolyArbitrator();

        super.onCreate(savedInstanceState);

        HomeApplication application = (HomeApplication)getApplication();

        // Registers this instance as the model's callbacks before the loader is started below.
        mModel = application.getModel();
        mModel.setCallbacks(this);
        application.getAppsList().addCallback(this);

        mIconCache = application.getIconCache();

        mInflater = getLayoutInflater();

        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // Widget host used to allocate, create and delete widget views in this activity.
        mAppWidgetHost = new HomeAppWidgetHost(this, APPWIDGET_HOST_ID);

        // A locale change forces the apps list to reload and, further down, marks the workspace
        // dirty before loading.
        boolean forceLoadApps = checkForLocaleChange();

        application.getAppsList().loadApps(forceLoadApps, null);

        setWallpaperDimension();

        // Keeps the saved screen so that getCurrentWorkspaceScreen returns it once.
        if (savedInstanceState != null) {
            int currentScreen = savedInstanceState.getInt(RUNTIME_STATE_CURRENT_SCREEN,
                    -1);
            if (currentScreen != -1) {
                mRestoredCurrentScreenId = currentScreen;
                mRestoredCurrentScreen = true;
            }
        }

        init3DView();

        setContentView(R.layout.launcher);

        checkEnabledFeatures();

        // now init the 2d and 3d layouts
        setupViews();

        // setup the content listeners for rereads
        registerContentObservers();

        restoreState(savedInstanceState);

        // When restoreState found pending work, loading waits for onResume. onActivityResult,
        // which Android delivers before onResume, can then write the item to the database, and the
        // later load shows it.
        if (!mRestoring) {
            if (forceLoadApps) {
                mModel.setWorkspaceDirty();
            }
            mModel.startLoader(this, true);
        }

        // Buffer for keys typed on the home screen; onKeyDown fills it and startSearch drains it.
        mDefaultKeySsb = new SpannableStringBuilder();
        Selection.setSelection(mDefaultKeySsb, 0);

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mCloseSystemDialogsReceiver, filter);

        // The special and 3D widget lists are static, so each is built once per process and later
        // instances reuse it.
        if (sSpecialWidgetList == null) {
            SharedPreferences sp = getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
            if (sp != null) {
                sSpecialWidgetName = sp.getString(FLEX_SPECIAL_WIDGET_NAME, null);
            }

            // Fallback when the preference is missing or empty.
            if (TextUtils.isEmpty(sSpecialWidgetName)) {
                sSpecialWidgetName = getString(R.string.special_widgets);
            }

            sSpecialWidgetList = new ArrayList<ComponentName>(5);
            findSpecialWidgets();
        }

        // only find the 3d widgets if the list is yet null
        if( sWidget3dList == null ){
        	sWidget3dList = new ArrayList<ComponentName>(5);
        	find3dWidgets();
        }

        // Register for switch profile broadcasts
        mProfileSwitchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Always reset to the default home screen.
                moveToDefaultScreen(false);
                View homeScreenView =
                        mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
                homeScreenView.invalidate();
            }
        };
        registerReceiver(mProfileSwitchReceiver,
                new IntentFilter("com.motorola.blur.home.action.ABOUT_TO_SWITCH"));

        // Register for mirror mode and screen off broadcasts
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(MIRROR_PUBLIC_STATE);
        filter1.addAction(Intent.ACTION_SCREEN_OFF);
        mBroadcastReceiver = new HomeBroadcastReceiver();
        registerReceiver(mBroadcastReceiver, filter1);

        // Listen for wallpaper changes
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        mWallpaperReceiver = new WallpaperObserver();
        registerReceiver(mWallpaperReceiver, wallpaperFilter);

        IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filterScreenOff.addAction(Intent.ACTION_SCREEN_OFF);

        WorkspaceProvider.checkFavorites(this);

        mInfoText = (TextView)findViewById(R.id.infotext);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Builds the scene: the world, a GL render target, and a camera group holding the camera,
     * hotseat, panel indicator and drag grid, plus the camera animation. Work that needs the real
     * surface size (3D workspace setup, positions, drag grid shapes at the pixel-perfect Z) waits
     * for the first resize.
     */
    private void init3DView() {

        mWorld = World3D.createWorld3D(this);

        // with GLSurfaceView
        mRenderTarget = Utils.createActivityRenderTarget(mWorld,
                Utils.createGLSurfaceView(this, HomeConsts.SURFACE_TRANSLUCENT, HomeConsts.SURFACE_DEPTH, HomeConsts.SURFACE_STENCIL));

        mRenderTarget.setBackgroundColor(HomeConsts.SURFACE_RED_VAL, HomeConsts.SURFACE_GREEN_VAL, HomeConsts.SURFACE_BLUE_VAL, HomeConsts.SURFACE_ALPHA_VAL);
        mRenderTarget.setRenderMode(HomeConsts.SURFACE_RENDER_MODE);

        mCameraGroup = new Group();
        mCamera = new Camera(mRenderTarget, HomeConsts.CAMERA_MASK);

        mCameraGroup.addChild(mCamera);

        // set camera frustum explicitly: Zmin 50.f, Zmax 10000.f, fov 56.18
        mCamera.setFrustum(50.f, 10000.f, 56.18f);

        // Display size is used to size the 3D children before the surface has been measured.
        Display disp = getWindowManager().getDefaultDisplay();
        int wWidth = disp.getWidth();
        int wHeight = disp.getHeight();

        // after the world is created and after the display is measured
        mHotseat = new Hotseat3D(this, mIconCache, mWorld,
                wWidth, wHeight);
        mCameraGroup.addChild(mHotseat);

        mHsPanelIndicator = new HotseatPanelIndicator3D(this, mWorld,wWidth, wHeight );
        mCameraGroup.addChild(mHsPanelIndicator);

        mDragGrid = new DragGrid3D(this, mWorld, mCamera, wWidth, wHeight);
        mCameraGroup.addChild(mDragGrid);

        // create camera animation
        mCameraGotoAnimation = new CameraGotoAnimation(mCameraGroup);

        // add camera graph to world
        mWorld.addGraph(mCameraGroup);

        // add camera goto animation
        mWorld.addBehavior(mCameraGotoAnimation);

        // finish the 3D setup once the render target got its first size
        mRenderTarget.addRenderTargetListener(new RenderTargetListener() {

            // Makes the deferred setup run on the first resize only; later resizes just log.
            private boolean initialized = false;

            public void resized(int width, int height) {
                Logger.d(TAG,"resized: width: " + width + " height:" + height);
                if( !initialized ){
                    // Posted to mHandler so the setup runs on the UI thread, where mWorkspace and
                    // mDragController, both created later by setupViews, are used.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mWorkspace.initWorkspace3d();
                            mHotseat.initPosition();


                            mHsPanelIndicator.initPosition();
                            // requires camera.getPixelPerfectZ()
                            mDragGrid.initShapes(mWorkspace, mCamera.getPixelPerfectZ());
                            mDragGrid.initPosition();

                            // assign the drag controller
                            mDragGrid.setDragController( mDragController );
                            mHotseat.setDragController(mDragController);
                            if ((mWorkspace != null)) {
                                mWorkspace.setWorkspaceGrid(mDragGrid.mWorkspaceGrid);
                            }

                            // Tells the graph-update behavior the frustum is ready, then records
                            // it so that isFrustumSet checks such as fling handling pass.
                            WorkspaceGraph3DHelper.getInstance().getUpdateGraphBehavior().frustumSet();
                            mFrustumSet = true;

                        }
                    });
                    initialized = true;
                }
            }

        });

        mContactsHeroInstances.addFrustrumSetListener(mRenderTarget, mWorld);
    }

    /**
     * Reads the two preview features through FeatureSet, each with its default.
     */
    private void checkEnabledFeatures() {
        mPanelPreviewsEnabled = FeatureSet.isFeatureEnabled(this,
                "ftr_panel_previews", true);

        mPanelPreviewsProfilesEnabled = FeatureSet.isFeatureEnabled(
                this, "ftr_profiles_in_panel_previews",
                false);
    }

    /**
     * Compares the current locale with the one kept in the static
     * HomeApplication.sLocaleConfiguration. The first call in a process records the locale and
     * reports no change. Later calls that see a different locale flush the icon cache, notify
     * widgets on a background thread and return true.
     */
    protected boolean checkForLocaleChange() {
        final Configuration configuration = getResources().getConfiguration();

        final HomeApplication app = (HomeApplication)getApplicationContext();

        if (HomeApplication.sLocaleConfiguration == null) {
            HomeApplication.sLocaleConfiguration = new LocaleConfiguration();
        }

        final String previousLocale = HomeApplication.sLocaleConfiguration.locale;
        final String locale = configuration.locale.toString();

        final boolean localeChanged;
        // No earlier locale in this process, so there is nothing to compare and the locale counts
        // as unchanged.
        if (previousLocale == null) {
            localeChanged = false;
            HomeApplication.sLocaleConfiguration.locale = locale;
            HomeApplication.sLocaleConfiguration.app_locale = locale;
        } else {
            localeChanged = !locale.equals(previousLocale);
            if (localeChanged) {
                Log.v(TAG, "HomeActivity checkForLocaleChange = true");
                HomeApplication.sLocaleConfiguration.locale = locale;
                HomeApplication.sLocaleConfiguration.app_locale = locale;
                mIconCache.flush();
                
                
                final Activity activity = this;                
                // Runs off the UI thread because it queries the package manager and the favorites
                // provider.
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        PackageManager pm = activity.getPackageManager();
                        Intent intent = new Intent("com.motorola.blur.home.ACTION_WIDGET_LOCALE_CHANGED");
                        // Components that declare a receiver for the widget locale-change action.
                        List<ResolveInfo> localeReceivers =
                                pm.queryBroadcastReceivers(intent, 0);
                        HashSet<ComponentName> localeProviders =
                                new HashSet<ComponentName>();
                        final int N = localeReceivers.size();
                        for (int i = 0; i < N; i++) {
                            ResolveInfo ri = localeReceivers.get(i);
                            ActivityInfo ai = ri.activityInfo;
                            localeProviders.add(new
                                    ComponentName(ai.packageName, ai.name));
                        }
                        AppWidgetManager widgetManager =
                                AppWidgetManager.getInstance(activity);
                        HashSet<ComponentName> providers =
                                new HashSet<ComponentName>();
                        // Only providers that have a widget placed on the home screen and listen
                        // for the action are notified. A provider with three placed widgets enters
                        // the set once and receives one broadcast.
                        Cursor c = getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                                sAppWidgetIdProjection, sWhereAppWidget, null, null);
                        try {
                            while (c != null && c.moveToNext()) {
                                int appWidgetId = c.getInt(0);
                                AppWidgetProviderInfo awpi =
                                        widgetManager.getAppWidgetInfo(appWidgetId);
                                // Skips ids the widget manager no longer knows.
                                if (awpi == null) {
                                    continue;
                                }
                                ComponentName provider = awpi.provider;
                                if (localeProviders.contains(provider)) {
                                    providers.add(provider);
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                        for (ComponentName provider : providers) {
                            // A new intent for each provider, so every broadcast is explicitly
                            // addressed to one component.
                            intent = new Intent("com.motorola.blur.home.ACTION_WIDGET_LOCALE_CHANGED");
                            intent.setComponent(provider);
                            sendBroadcast(intent);
                        }
                    }

                });
                t.start();
            }
        }

        return localeChanged;
    }

    /**
     * Reads the locale string, then mcc and mnc as ints, from the private PREFERENCES file. A
     * missing file or a read error is ignored, and fields not yet read keep their current values.
     */
    private static void readConfiguration(Context context, LocaleConfiguration configuration) {

        DataInputStream in = null;
        try {
            in = new DataInputStream(context.openFileInput(PREFERENCES));
            configuration.locale = in.readUTF();
            configuration.mcc = in.readInt();
            configuration.mnc = in.readInt();
        } catch (FileNotFoundException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Writes the same three fields in the order readConfiguration expects. On a write error the
     * file is deleted, so a later read finds no file rather than a partial record.
     */
    private static void writeConfiguration(Context context, LocaleConfiguration configuration) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(context.openFileOutput(PREFERENCES, MODE_PRIVATE));
            out.writeUTF(configuration.locale);
            out.writeInt(configuration.mcc);
            out.writeInt(configuration.mnc);
            out.flush();
        } catch (FileNotFoundException e) {
            // Ignore
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            context.getFileStreamPath(PREFERENCES).delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    public String getSpecialWidgetName() {
        return sSpecialWidgetName;
    }


    /**
     * The count comes from resources, not from SCREEN_COUNT.
     */
    public static int getScreenCount(Context context) {
        return context.getResources().getInteger(R.integer.screen_count);
    }

    /**
     * Defaults lazily to the middle screen; with a count of 5, 5 / 2 = 2.
     */
    public static int getScreen(Context context) {
        synchronized (sLock) {
            if (sScreen == INVALID_SCREEN) {
                sScreen = getScreenCount(context) / 2;
            }
            return sScreen;
        }
    }

    public static void setScreen(int screen) {
        synchronized (sLock) {
            sScreen = screen;
        }
    }

    Hotseat3D getHotseat() {
        return mHotseat;
    }

    World3D getWorld() {
        return mWorld;
    }

    Camera getCamera() {
        return mCamera;
    }

    Group getCameraGroup() {
        return mCameraGroup;
    }

    CameraGotoAnimation getCameraGotoAnimation() {
        return mCameraGotoAnimation;
    }

    Handler getHandler() {
        return mHandler;
    }

    /**
     * Suggests a wallpaper size from the display. Portrait asks for two screens of width, so
     * 480×854 gives 960×854; landscape goes through suggestWallpaperDimensionsForLandscape.
     */
    protected void setWallpaperDimension() {

        final Display display = getWindowManager().getDefaultDisplay();

        final int width = display.getWidth();
        final int height = display.getHeight();

        if (width > height) {
            suggestWallpaperDimensionsForLandscape(width, height);
        } else {
            suggestWallpaperDimensions(width * WALLPAPER_SCREENS_SPAN, height);
        }
    }

    /**
     * Takes the larger of 1.1 × width and 2 × height; for example, 854×480 gives max(939, 960) =
     * 960 wide and 480 high.
     */
    private void suggestWallpaperDimensionsForLandscape(int width, int height) {
        /**
         * If in landscape mode, make sure the width is at least WALLPAPER_MIN_SCALE_LANDSCAPE
         * times longer ...
         */
        final int suggested1 = (int) (width * WALLPAPER_MIN_SCALE_LANDSCAPE);
        // ... and two times the height.
        final int suggested2 = height * WALLPAPER_SCREENS_SPAN;
        final int suggestedWidth = suggested1 > suggested2 ? suggested1 : suggested2;

        suggestWallpaperDimensions(suggestedWidth, height);
    }

    /**
     * The WallpaperManager call runs on a new thread; overlapping calls have no set order between
     * them.
     */
    private void suggestWallpaperDimensions(final int width, final int height) {
        final WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
        new Thread(new Runnable() {

            public void run() {
                wpm.suggestDesiredDimensions(width, height);
            }

        }).start();
    }

    /**
     * A saved "home_orientation" preference wins, and an unrecognised saved value leaves
     * sHomeLockedOrientation unchanged. Without a preference the display's current shape decides:
     * 854×480 gives landscape, and equal sides give square.
     */
    private void setHomeOrientation() {
        String orientationStr = getPreferences(Context.MODE_PRIVATE).getString(sHomeOrientationPref, null);
        if( orientationStr != null ){
            if( sHomeOrientationLandscape.equalsIgnoreCase(orientationStr) ){
                sHomeLockedOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
            else if( sHomeOrientationPortrait.equalsIgnoreCase(orientationStr) ){
                sHomeLockedOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
            else if( sHomeOrientationSquare.equalsIgnoreCase(orientationStr) ){
                sHomeLockedOrientation = Configuration.ORIENTATION_SQUARE;
            }
        }
        else{
            final Display display = getWindowManager().getDefaultDisplay();

            final int width = display.getWidth();
            final int height = display.getHeight();

            if( width > height ){
                sHomeLockedOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
            else if( height > width ){
                sHomeLockedOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
            else{
                sHomeLockedOrientation = Configuration.ORIENTATION_SQUARE;
            }
        }
    }

    /**
     * A selected-id array in the result replaces the favorites asynchronously; with no data or no
     * array, the widget settings are reread instead.
     */
    private void updateContactFavorites(Intent data) {
        long[] ids = null;
        if (data != null) {
            ids = (long[])data.getExtras().get("INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES");
        }
        if (ids != null) {
            mContactsHeroInstances.setFavoritesAsync(this, ids);
        } else {
            mContactsHeroInstances.updateWidgetSettings(this, true);
        }
    }

    /**
     * Passes the add and remove key arrays from the settings result to the contacts instances for
     * asynchronous handling.
     */
    private void updateContactDisplayFavorites(Intent data) {
        String[] addIds = data.getExtras().getStringArray(
                "INTENTEXTRA_ADDFAVORITEKEYS");
        String[] removeIds = data.getExtras().getStringArray(
                "INTENTEXTRA_REMOVEFAVORITEKEYS");
        mContactsHeroInstances.addRemoveDisplayFavoritesAsync(this, addIds,
                removeIds);
    }

    /**
     * Clears mWaitingForResult first, so the workspace unlocks whatever the outcome. Contacts
     * results need only RESULT_OK; add-item results also need a pending desktop cell or hotseat
     * item. A cancelled widget pick or configure step frees its id, and the debug request is
     * handled for any result code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        mWaitingForResult = false;

        // Chosen from mAddItemContainer: the hotseat strategy for -200, the desktop strategy
        // otherwise.
        final AddItemStrategy strategy = getAddItemStrategy();

        if (resultCode == RESULT_OK && requestCode == REQUEST_CONTACTSHERO_PICK_MULTIPLE_CONTACTS) {
            updateContactFavorites(data);
        } else if (resultCode == RESULT_OK
                && requestCode == REQUEST_CONTACTSHERO_SETTINGS) {
            updateContactDisplayFavorites(data);
        } else if (resultCode == RESULT_OK
                && requestCode == REQUEST_CONTACTSHERO_FAVORITES) {
            updateContactFavorites(null);
        } else if (resultCode == RESULT_OK && (mAddItemCellInfo != null || mHotseatAddItemInfo != null)) {

            switch (requestCode) {
                // The widget is configured, or needs no configuration, so it is placed in the cell
                // that calculateWidgetSpan chose.
                case REQUEST_CREATE_APPWIDGET:
                    completeAddAppWidget(data, mAddItemCellInfo);
                    break;
                // A widget was picked: it is sized first, and its configure activity is started
                // when it has one.
                case REQUEST_PICK_APPWIDGET:
                    addAppWidget(data);
                    break;
                // Either the shortcut picker's Applications entry or an external shortcut creator;
                // processShortcut tells them apart.
                case REQUEST_PICK_SHORTCUT:
                    processShortcut(data);
                    break;
                // A shortcut creator returned, so the info is built from its extras and handed to
                // the strategy.
                case REQUEST_CREATE_SHORTCUT: {
                    final ShortcutInfo shortInfo = retrieveInfoForAddShortcut(data);
                    strategy.completeAddShortcut(shortInfo);
                    break;
                }
                // Either the built-in Folder entry or an external live-folder creator.
                case REQUEST_PICK_LIVE_FOLDER:
                    addLiveFolder(data);
                    break;
                case REQUEST_CREATE_LIVE_FOLDER: {
                    final LiveFolderInfo folderInfo = retrieveInfoForAddLiveFolder(this, data);
                    strategy.completeAddLiveFolder(folderInfo);
                    break;
                }
                // The returned intent's component becomes the shortcut target. The info is null
                // when the model cannot resolve it.
                case REQUEST_PICK_APPLICATION: {
                    final ShortcutInfo appInfo = retrieveInfoForAddApplication(this, data);
                    strategy.completeAddApplication(appInfo);
                    break;
                }

            }
        } else if ((requestCode == REQUEST_PICK_APPWIDGET || requestCode == REQUEST_CREATE_APPWIDGET)
                && resultCode == RESULT_CANCELED && data != null) {
            // Clean up the appWidgetId if we canceled
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // An id of -1 means the extra was missing, so there is nothing to delete.
            if (appWidgetId != -1) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        } else if (requestCode == REQUEST_DEBUG_ACTION) {
            // Debug results are acted on after a delay; see handleDebugAction.
            handleDebugAction(resultCode);
        }

    }

    /**
     * Resumes rendering, shows the drag layer that onPause hid, runs a load deferred by a restore
     * and announces the current screen. The wallpaper and contacts refresh is skipped on the first
     * resume after creation.
     */
    @Override
    protected void onResume() {
        Logger.d(TAG, "HomeActivity.onResume");
        super.onResume();
        // keep the GL surface on top of the other views
        mRenderTarget.getGLSurface().setZOrderOnTop(true);
        DecompManager.onResume();
        mPaused = false;

        mRenderTarget.onResume();

        mDragLayer.setVisibility(View.VISIBLE);

        // Starts the load that onCreate deferred. Loading is set to true first, so the workspace
        // stays locked until finishBindingItems.
        if (mRestoring) {
            mWorkspaceLoading = true;
            mModel.startLoader(this, true);
            mRestoring = false;
        }

        sendBroadcast(new Intent(ACTION_FINISH_CARD));

        notifyScreenChanged(mWorkspace.getCurrentScreen());

        // we set the current wallpaper
        if (!mIsLaunching) {
            ProfileUtils.saveWallpaperComponent(this);
            updateWallpaperThumbnailCache(this);
        }

        // update contactshero widget settings (not on the first resume after launch)
        if (!mIsLaunching) {
            mContactsHeroInstances.updateWidgetSettings(this, false);
            mContactsHeroInstances.onResume();
            mContactsHeroInstances.onVisible(mWorkspace.getCurrentScreen());
        }

        mIsLaunching = false;
        // The configuration receiver installed at screen-off is removed once the home screen is
        // back in front.
        if (mDisplayOffBroadcastReceiver != null) {
            unregisterReceiver(mDisplayOffBroadcastReceiver);
            mDisplayOffBroadcastReceiver = null;
        }
        setFocusToHotSeat();
    }

    /**
     * Gives focus to the all-apps button when the layout has one.
     */
    public void setFocusToHotSeat() {
        final View app_apps_button = findViewById(R.id.all_apps_button);
        if (app_apps_button != null) {
            app_apps_button.requestFocus();
        }
    }

    @Override
    protected void onRestart() {
        Logger.d(TAG, "HomeActivity.onRestart");
        super.onRestart();
        mHotseat.revalidateItems();
    }

    /**
     * notifies the interested party on the screen change
     */
    public void notifyScreenChanged(int screen){
        // The screen index travels in the "screen" extra.
        final Intent intent = new Intent("com.motorola.blur.home.ACTION_HOME_SCREEN_CHANGED").putExtra("screen", screen);
        sendBroadcast(intent);
    }

    /**
     * Marks the activity paused first, so onLongClick ignores presses from here on. Any drag in
     * progress is ended and rendering is paused.
     */
    @Override
    protected void onPause() {
        Logger.d(TAG, "HomeActivity.onPause");
        mPaused = true;
        super.onPause();
        if (mDragController != null) {
            mDragController.endDrag(true);
        }
        mDragLayer.setVisibility(View.INVISIBLE);

        mRenderTarget.onPause();

        // INVALID_SCREEN tells listeners that no home screen is visible.
        notifyScreenChanged(INVALID_SCREEN);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
    }

    /**
     * Stops the loader when the activity is about to be recreated; the returned Boolean.TRUE
     * carries no data.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        mModel.stopLoader();
        return Boolean.TRUE;
    }

    /**
     * Lets onKeyDown route unhandled keys into the search buffer; it returns true here.
     */
    protected boolean acceptFilter() {
        return true;
    }

    /**
     * Moves the highlight across panel ids 0 to 4 with left and right, and selects the panel with
     * center or enter. Back and menu first force-deactivate the monopolizer. Back is then
     * consumed, while menu falls through and is reported as unhandled.
     */
    private boolean handleKeyInPanelSwitcher(final int keyCode, KeyEvent event) {
        boolean handled = false;

        mDragLayer.clearFocus();

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_MENU)) {
            // if backkey is pressed invalidate and show old screen
            getMonopolyArbitrator().forceDeactivate(null);
            if(keyCode == KeyEvent.KEYCODE_BACK){
                return true;
            }
        }

        final PanelSwitcher3D panelSwitcher =
                mWorkspace.getPanelSwitcher();
        int id = panelSwitcher.getHighlightedPanel();

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = true;
                // Clamped at the ends: left at 0 stays at 0, and right at 4 stays at 4.
                id = id > 0 ? id - 1 : id;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                final int maxId = 4;
                id = id < maxId ? id + 1 : id;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                handled = true;
                break;
        }

        // The highlight is updated for every handled key; only center and enter also select the
        // panel.
        if (handled) {

            panelSwitcher.setHighlightedPanel(id);
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER) {

                panelSwitcher.panelSelected(id);
            }
        }

        return handled;
    }

    /**
     * Keys are consumed without further action while the panel switcher is active or when
     * goBackToNormal takes them. Otherwise the framework gets the first try. Unhandled keys other
     * than enter are then typed into mDefaultKeySsb, whose watcher opens search.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean noError = false;
        final PanelSwitcher3D panelSwitcher =
                mWorkspace.getPanelSwitcher();

        if (panelSwitcher.isActive()) {
            noError = true;
        } else if (mWorkspace.goBackToNormal()) {
            noError = true;
        } else {

            noError = super.onKeyDown(keyCode, event);

            // Only process items not handled; typed keys go to the search buffer
            if (!noError && acceptFilter() && keyCode != KeyEvent.KEYCODE_ENTER) {
                // The watcher is reattached over the whole buffer every time, because
                // clearTypedText removes all spans.
                mDefaultKeySsb.setSpan(mChangeWatcher, 0,
                        mDefaultKeySsb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                final boolean gotKey = TextKeyListener.getInstance().onKeyDown(mWorkspace, mDefaultKeySsb, keyCode, event);
                if (gotKey) {
                    return true;
                }
            }
            // A long-pressed menu key is reported as handled.
            if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
                noError = true;
            }
        }

        return noError;
    }

    private String getTypedText() {
        return mDefaultKeySsb.toString();
    }

    /**
     * Empties the buffer, drops the watcher span and puts the cursor back at 0, so the next key
     * starts a new query.
     */
    private void clearTypedText() {
        mDefaultKeySsb.clear();
        mDefaultKeySsb.clearSpans();
        Selection.setSelection(mDefaultKeySsb, 0);
    }

    /**
     * Rebuilds pending work from a saved Bundle: the current screen, the open folder ids, and any
     * add, folder rename or hotseat add that was awaiting a result. Each pending case sets
     * mRestoring, which moves loading to onResume.
     */
    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        final int currentScreen =
                savedState.getInt(RUNTIME_STATE_CURRENT_SCREEN, -1);
        // A missing key reads as -1, so only a saved screen moves the workspace.
        if (currentScreen != -1) {
            mWorkspace.moveToThisScreen(currentScreen);
        }

        mUserFolders = savedState.getLongArray(RUNTIME_STATE_USER_FOLDERS);

        final int addScreen = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SCREEN, -1);
        // A saved add screen means a desktop add was pending; its cell and span are restored with
        // it.
        if (addScreen != -1) {
            mAddItemCellInfo = new WorkspacePanelView.CellInfo();
            final WorkspacePanelView.CellInfo addItemCellInfo = mAddItemCellInfo;
            addItemCellInfo.valid = true;
            addItemCellInfo.screen = addScreen;
            addItemCellInfo.cellX = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CELL_X);
            addItemCellInfo.cellY = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CELL_Y);
            addItemCellInfo.spanX = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SPAN_X);
            addItemCellInfo.spanY = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SPAN_Y);
            mAddItemContainer = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CONTAINER);
            mRestoring = true;
        }

        final boolean renameFolder = savedState.getBoolean(RUNTIME_STATE_PENDING_FOLDER_RENAME,
                false);

        if (renameFolder) {
            final long id = savedState.getLong(RUNTIME_STATE_PENDING_FOLDER_RENAME_ID);
            mAddItemContainer = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CONTAINER);
            mFolderInfo = mModel.getFolderById(this, mFolders, id);
            // A rename or hotseat add saves no cell, so the static mRestoreCellInfo from the last
            // empty-cell long press becomes the target and is marked valid.
            if (mAddItemCellInfo == null) {
                mAddItemCellInfo = new WorkspacePanelView.CellInfo();
                mAddItemCellInfo = mRestoreCellInfo;
                mAddItemCellInfo.valid = true;
            }

            mRestoring = true;
        }

        final int hotseat_index = savedState.getInt(RUNTIME_STATE_PENDING_HOTSEAT_INDEX, -1);

        // A saved hotseat index means a hotseat replace was pending. Only the index and the
        // container are rebuilt, not the rest of the original item.
        if (hotseat_index != -1) {
            if (mHotseatAddItemInfo == null) {
                mHotseatAddItemInfo = new ShortcutInfo();
            }
            mHotseatAddItemInfo.cellX = hotseat_index;
            // hotseat container
            mHotseatAddItemInfo.container = -200L;
            mAddItemContainer = savedState.getInt(RUNTIME_STATE_PENDING_ADD_CONTAINER);
            if (mAddItemCellInfo == null) {
                mAddItemCellInfo = new WorkspacePanelView.CellInfo();
                mAddItemCellInfo = mRestoreCellInfo;
                mAddItemCellInfo.valid = true;
            }

            mRestoring = true;
        }
    }

    protected void moveToDefaultScreen(boolean animate) {
        mWorkspace.moveToDefaultScreen(animate);
    }

    /**
     * Creates the drag controller, inflates the workspace stub (the automation layout when
     * AutomationEnviroment is enabled) and wires the workspace, hotseat, indicator and drag grid
     * together. It must run after init3DView, because it uses mWorld, mCamera, mRenderTarget,
     * mHotseat and mDragGrid.
     */
    protected void setupViews() {
        mDragController = new DragController(this, mWorld, mCamera, mRenderTarget);

        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mDragLayer.setDragController(mDragController);

        final ViewStub stub = (ViewStub)findViewById(R.id.stubWorkspace);

        final boolean enableAutomation = AutomationEnviroment.isEnabled();

        final int resource = enableAutomation ?
            R.layout.workspace_automation : R.layout.workspace;

        stub.setLayoutResource(resource);

        stub.setVisibility(View.VISIBLE);

        final Display d = getWindowManager().getDefaultDisplay(); 

        mWorkspace = (WorkspaceView) mDragLayer.findViewById(R.id.workspace);
        mWorkspace.initParams3d(mWorld, mRenderTarget, mCamera, mCameraGroup);
        mWorkspace.initDimensions3d(d.getWidth(), d.getHeight());
        mWorkspace.setHapticFeedbackEnabled(false);
        mWorkspace.setDragController(mDragController);
        // the DragGrid is only created when the World3D is initialized.
        // It is wired to the workspace later, as soon as the frustrum is set
        mWorkspace.setWorkspaceGrid(mDragGrid.mWorkspaceGrid);
        // The workspace is both the drag controller's move target and one of its drop targets.
        mDragController.setMoveTarget(mWorkspace);
        mDragController.addDropTarget(mWorkspace, false);

        final View hotseat2d = findViewById(R.id.hotseat);
        mHotseat.set2DView(hotseat2d);
        mWorkspace.setPanelIndicator(mHsPanelIndicator);

        if( sHotSeatAlertDialog == null ){
            sHotSeatAlertDialog = new HotSeatAlertDialog(this);
        }
        // The GL surface joins the drag layer after the workspace; onResume keeps it on top with
        // setZOrderOnTop.
        mDragLayer.addView(mRenderTarget.getGLSurface());
        // need to make the GL surface long clickable to make the GL surface's reaction on long click
        mRenderTarget.getGLSurface().setOnLongClickListener(this);
        mWorkspace.setLongClickable(true);

        // Flings on the gesture layer are measured against the 2D hotseat view's position.
        final GestureLayer gestureLayer = (GestureLayer)findViewById(R.id.gesture_layer);
        gestureLayer.setGestureListener(new FlingHotSeatDetector(hotseat2d));
    }

    public static HotSeatAlertDialog getHotSeatAlertDialog(){
        return sHotSeatAlertDialog;
    }

    public void setGestureLayerEnabled(boolean enabled){
        final GestureLayer gestureLayer = (GestureLayer)findViewById(R.id.gesture_layer);

        gestureLayer.setEnabled(enabled);
    }


    /**
     * Turns a fling toward the workspace that starts past the hotseat's edge into a panel-switcher
     * toggle. In portrait that is upward from below the hotseat top; in landscape, leftward from
     * right of its left edge.
     */
    class FlingHotSeatDetector extends GestureDetector.SimpleOnGestureListener {

        View mHotseat2D;

        public FlingHotSeatDetector(View hotseat) {
            mHotseat2D = hotseat;
        }

        @Override
        public void onShowPress(MotionEvent e) {// handle tap down event
            if( mHotseat != null ){ mHotseat.onShowPress(); }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            boolean flingHandled = false;

            // Ignored until binding has finished and the 3D frustum is set.
            if( !mWorkspaceLoading && isFrustumSet() ){
                // Landscape is inferred from the 3D hotseat being taller than it is wide.
                boolean isLandscape = mHotseat.getHeight() > mHotseat.getWidth();

                // The threshold is the hotseat's left edge in landscape and its top edge in
                // portrait.
                int startThreshold = isLandscape ? mHotseat2D.getLeft() : mHotseat2D.getTop();

                // a fling starting on the hotseat towards the workspace toggles the panel switcher
                boolean portraitFling = !isLandscape
                        && e1.getY() > startThreshold
                        && e1.getY() - e2.getY() > HomeConsts.PANEL_SWITCH_ENABLE_THRESHOLD
                        && Math.abs(velocityY) > (1.0 * Math
                                .abs(velocityX));

                // The landscape test mirrors the portrait one on the X axis.
                boolean landscapeFling = isLandscape
                        && e1.getX() > startThreshold
                        && e1.getX() - e2.getX() > HomeConsts.PANEL_SWITCH_ENABLE_THRESHOLD
                        && Math.abs(velocityX) > (1.0 * Math
                                .abs(velocityY));

                // Example: in portrait, a fling from y=800 to y=600 with a hotseat top at 700
                // toggles the switcher when 200 px exceeds PANEL_SWITCH_ENABLE_THRESHOLD and the
                // vertical speed beats the horizontal.
                if (portraitFling || landscapeFling) {
                    mWorkspace.togglePanelSwitcherDelayed();
                    flingHandled = true;
                }
            }

            return flingHandled;
        }
    }

    /**
     * Uses the current screen's panel as the layout parent; the view is inflated without being
     * attached to it.
     */
    View createShortcut(ShortcutInfo info) {
        return createShortcut(R.layout.application,
                (ViewGroup) mWorkspace.getChildAt(mWorkspace
                        .getCurrentScreen()), info);
    }

    /**
     * Builds a TextView with the item's icon above its title, tags it with the info and sends its
     * clicks to onClick, which launches info.intent.
     */
    View createShortcut(int layoutResId, ViewGroup parent,
            ShortcutInfo info) {
        final TextView favorite = (TextView) mInflater.inflate(
                layoutResId, parent, false);

        final Drawable topDrawable = new FastBitmapDrawable(info
                .getIcon(mIconCache));
        favorite.setCompoundDrawablesWithIntrinsicBounds(null,
                topDrawable, null, null);
        favorite.setText(info.title);
        favorite.setTag(info);
        favorite.setOnClickListener(this);
        return favorite;
    }

    /**
     * Resolves the picked activity to a ShortcutInfo, points it at the component with new-task and
     * reset-if-needed flags and sets its container to -1. When the model finds nothing, it logs
     * and returns null.
     */
    ShortcutInfo retrieveInfoForAddApplication(Context context, Intent data) {
        ShortcutInfo info = mModel.getShortcutInfo(context.getPackageManager(), data, context);
        if (info != null) {
            info.setActivity(data.getComponent(),
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            info.container = -1L;
        } else {
            Logger.e(TAG, "Couldn't find ActivityInfo for selected application: " + data);
        }
        return info;
    }

    private ShortcutInfo retrieveInfoForAddShortcut(Intent data) {
        return mModel.infoFromShortcutIntent(this, data.getExtras());
    }

    /**
     * Finishes placing a widget at cellInfo. A second contacts hero widget is refused with a
     * toast. Otherwise a HomeAppWidgetInfo is written to the database on the desktop container
     * and, unless restoring, the host view is created, 3D widgets are initialized and the view is
     * added to the screen. While restoring, only the database row is written.
     */
    private void completeAddAppWidget(Intent data, WorkspacePanelView.CellInfo cellInfo) {
        Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final String itemData = extras.getString("itemData");
        AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        // 3D widgets come back as a HomeAppWidgetHostView3D that needs initialize before it is
        // placed.
        boolean is3dWidget = sWidget3dList.contains(appWidget.provider);
        
        // Only one contacts hero widget is allowed at a time.
        if (is3dWidget &&
                appWidget.provider.getClassName().equals(
                "com.motorola.blur.home.widgets.contacts.ContactsHeroWidgetProvider")
                && mContactsHeroInstances.size() > 0) {
            Toast.makeText(this, R.string.contactshero_only_one, Toast.LENGTH_SHORT)
                    .show();
        } else {

            int[] xy = new int[2];
            xy[0] = cellInfo.cellX;
            xy[1] = cellInfo.cellY;

            // we need to use HomeAppWidgetInfo in case it is an widget with itemData,
            // i.e. a special widget
            final HomeAppWidgetInfo launcherInfo = new HomeAppWidgetInfo(appWidgetId,
                    itemData);
            launcherInfo.spanX = cellInfo.spanX;
            launcherInfo.spanY = cellInfo.spanY;

            // Make sure that the screen is the one that was selected or just
            // go with the current one
            int screen = cellInfo.screen;
            // A negative screen in the cell info falls back to the current screen.
            if (screen < 0) {
                screen = mWorkspace.getCurrentScreen();
            }

            // desktop container
            WorkspaceModel.addItemToDatabase(this, launcherInfo,
                    -100L,
                    screen, xy[0], xy[1], false);

            if (!mRestoring) {
                    mDesktopItems.add(launcherInfo);
                    launcherInfo.hostView = mAppWidgetHost.createView(this, appWidgetId,
                            appWidget);
                    launcherInfo.hostView.setAppWidget(appWidgetId, appWidget);
                    launcherInfo.hostView.setTag(launcherInfo);
                    // The provider gets ACTION_WIDGET_ADDED with EXTRA_NEW_WIDGET true here;
                    // bindWidgets sends false for widgets loaded from the database.
                    notifyAppWidgetCreated(appWidgetId, appWidget, true);

                    if (is3dWidget) {
                        Logger.d(TAG, "binding widget " + appWidget.provider);
                        final HomeAppWidgetHostView3D view3d =
                                (HomeAppWidgetHostView3D) launcherInfo.hostView;
                        view3d.initialize(mWorkspace, launcherInfo);
                    }

                    mWorkspace.addInScreen(launcherInfo.hostView, screen, xy[0], xy[1],
                            launcherInfo.spanX, launcherInfo.spanY, isWorkspaceLocked());
            }
        }
    }

    /**
     * Explicit broadcast to the widget's own provider component.
     */
    protected void notifyAppWidgetCreated(int appWidgetId, AppWidgetProviderInfo appWidget,
            boolean newWidget) {
        final Intent intent = new Intent("com.motorola.blur.home.ACTION_WIDGET_ADDED");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.motorola.blur.home.EXTRA_NEW_WIDGET", newWidget);
        intent.setComponent(appWidget.provider);
        sendBroadcast(intent);
    }

    /**
     * Sends the chosen span to the provider. calculateWidgetSpan calls it after picking a size,
     * which may be smaller than the widget asked for.
     */
    public static void notifyAppWidgetSize(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget, int spanX, int spanY, boolean newWidget) {
        final Intent intent = new Intent("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("spanX", spanX);
        intent.putExtra("spanY", spanY);
        intent.putExtra("com.motorola.blur.home.EXTRA_NEW_WIDGET", newWidget);
        intent.setComponent(appWidget.provider);
        context.sendBroadcast(intent);
    }


    /**
     * Rebuilds the static list from every receiver of ACTION_SPECIAL_WIDGET. Clearing it first
     * means a removed package drops out at the next refresh.
     */
    private void findSpecialWidgets() {

        sSpecialWidgetList.clear();
        final PackageManager pm = getPackageManager();
        Intent intent = new Intent("com.motorola.blur.home.ACTION_SPECIAL_WIDGET");

        List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(intent,
                PackageManager.GET_META_DATA);
        for (ResolveInfo ri : receiverList) {
            ActivityInfo ai = ri.activityInfo;
            sSpecialWidgetList.add(new ComponentName(ai.packageName, ai.name));
        }
    }


    /**
     * Built once per process in onCreate; unlike the special list, no package change refreshes it.
     */
    static ArrayList<ComponentName> sWidget3dList;


    /**
     * Same scan as findSpecialWidgets, for receivers of ACTION_BLUR_3D_WIDGET.
     */
    private void find3dWidgets() {

        sWidget3dList.clear();
        final PackageManager pm = getPackageManager();
        Intent intent = new Intent("com.motorola.blur.home.ACTION_BLUR_3D_WIDGET");

        List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(intent,
                PackageManager.GET_META_DATA);
        for (ResolveInfo ri : receiverList) {
            ActivityInfo ai = ri.activityInfo;
            sWidget3dList.add(new ComponentName(ai.packageName, ai.name));
        }
    }


    /**
     * @param appWidgetId - to be set in the HomeAppWidgetInfo
     * @return found HomeAppWidgetInfo, null if not present
     */
    public HomeAppWidgetInfo getAppWidgetInfo(int appWidgetId) {
        // brute force search
        for (ItemInfo ii : mDesktopItems) {
            // Linear scan that returns the first match; only HomeAppWidgetInfo entries are
            // compared.
            if (ii instanceof HomeAppWidgetInfo) {
                HomeAppWidgetInfo appWidgetInfo = (HomeAppWidgetInfo) ii;
                if (appWidgetInfo.appWidgetId == appWidgetId) {
                    return appWidgetInfo;
                }
            }
            // Skip over unknown instances
        }
        return null;
    }

    /**
     * Drops the item from the bound list and unbinds it with true, where unbindDesktopItems passes
     * false.
     */
    public void removeItem(ItemInfo itemInfo) {
        mDesktopItems.remove(itemInfo);
        itemInfo.unbind(true);
    }

    public HomeAppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    /**
     * Runs for ACTION_CLOSE_SYSTEM_DIALOGS and from onNewIntent. Clearing mWaitingForResult also
     * unlocks the workspace and keeps pending-add state from being saved.
     */
    public void closeSystemDialogs() {
        getWindow().closeAllPanels();

        try {
            dismissDialog(DIALOG_CREATE_SHORTCUT);
            // Unlock the workspace if the dialog was showing
        } catch (Exception e) {
            // An exception is thrown if the dialog is not visible, which is fine
        }

        try {
            dismissDialog(DIALOG_RENAME_FOLDER);
            // Unlock the workspace if the dialog was showing
        } catch (Exception e) {
            // An exception is thrown if the dialog is not visible, which is fine
        }

        // Reset the state of being in the middle of an activity results call.
        mWaitingForResult = false;
    }

    /**
     * Handles home pressed while this activity is running. It closes dialogs, then either
     * deactivates an active contacts monopolizer, moves to the default screen or toggles the panel
     * switcher. A global-search action starts search instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            // also will cancel mWaitingForResult.
            closeSystemDialogs();

            // Without FLAG_ACTIVITY_BROUGHT_TO_FRONT the activity was already in front, so the
            // press happened on the home screen itself.
            final boolean alreadyOnHome =
                    ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                            != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            if (alreadyOnHome &&  mContactsHeroInstances != null
                && mContactsHeroInstances.isActive()) {
                mWorkspace.deactivateMonopolizerDelayed();

            } else if (alreadyOnHome && mPanelPreviewsEnabled
                    && hasWindowFocus() && !mWorkspaceLoading) {

                // Away from the default screen, the first press moves there. A press on the
                // default screen, or while the switcher is showing, toggles the switcher.
                boolean movedToDefaultScreen = false;
                if (!mWorkspace.isDefaultScreenShowing()) {
                    // If we are not on the default screen we move to it first
                    if (!mWorkspace.isPanelSwitcherShowing()) {
                        mWorkspace.moveToDefaultScreen();
                        movedToDefaultScreen = true;
                    }
                }
                if (!movedToDefaultScreen) {
                    mWorkspace.togglePanelSwitcherDelayed();
                }
            }

            // close the keyboard
            final View v = getWindow().peekDecorView();
            if (v != null && v.getWindowToken() != null) {
                final InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            if( mDragController != null ){
                mDragController.stopTimer();
            }
            // Announces the home press to other components.
            sendBroadcast( new Intent( "com.motorola.blur.HOME_STARTED" ) );
        } else if (ACTION_GOOGLE_SEARCH.equals(action)) {
            // Calls the base Activity.startSearch directly, bypassing this class's override, so
            // the typed-key buffer is neither used nor cleared.
            super.startSearch(null, false, null, true);
        }
    }

    /**
     * Restoration is done in onCreate through restoreState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Always saves the current screen and any open folder ids. The pending add, rename or hotseat
     * add is saved only while mWaitingForResult is true, so restoreState can finish it after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        closeOptionsMenu();
        super.onSaveInstanceState(outState);
        outState.putInt(RUNTIME_STATE_CURRENT_SCREEN, mWorkspace.getCurrentScreen());

        final ArrayList<Folder> folders = mWorkspace.getOpenFolders();
        if (folders.size() > 0) {
            final int count = folders.size();
            final long[] ids = new long[count];
            for (int i = 0; i < count; i++) {
                final FolderInfo info = folders.get(i).getInfo();
                ids[i] = info.id;
            }
            outState.putLongArray(RUNTIME_STATE_USER_FOLDERS, ids);
        }

        // Only a valid cell with a pending result is saved; a cell left over from an earlier add
        // is not.
        if (mAddItemCellInfo != null && mAddItemCellInfo.valid && mWaitingForResult) {
            final WorkspacePanelView.CellInfo addItemCellInfo = mAddItemCellInfo;
            outState.putInt(RUNTIME_STATE_PENDING_ADD_SCREEN, addItemCellInfo.screen);
            outState.putInt(RUNTIME_STATE_PENDING_ADD_CELL_X, addItemCellInfo.cellX);
            outState.putInt(RUNTIME_STATE_PENDING_ADD_CELL_Y, addItemCellInfo.cellY);
            outState.putInt(RUNTIME_STATE_PENDING_ADD_SPAN_X, addItemCellInfo.spanX);
            outState.putInt(RUNTIME_STATE_PENDING_ADD_SPAN_Y, addItemCellInfo.spanY);
            outState.putInt(RUNTIME_STATE_PENDING_ADD_CONTAINER, mAddItemContainer);
        }

        if (mFolderInfo != null && mWaitingForResult) {
            outState.putBoolean(RUNTIME_STATE_PENDING_FOLDER_RENAME, true);
            outState.putInt(RUNTIME_STATE_PENDING_ADD_CONTAINER, mAddItemContainer);
            outState.putLong(RUNTIME_STATE_PENDING_FOLDER_RENAME_ID, mFolderInfo.id);
        }

        // Saves the hotseat index that restoreState turns back into mHotseatAddItemInfo.
        if (mHotseatAddItemInfo != null & mWaitingForResult) {
            outState.putInt(RUNTIME_STATE_PENDING_ADD_CONTAINER, mAddItemContainer);
            outState.putInt(RUNTIME_STATE_PENDING_HOTSEAT_INDEX, mHotseatAddItemInfo.cellX);
        }


    }

    /**
     * Reverses onCreate: it stops the widget host, loader and key listener, unbinds items,
     * unregisters observers and receivers and clears the static folders. It then destroys the 3D
     * objects and the static hotseat dialog.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "HomeActivity.onDestroy");
        super.onDestroy();
        AppsActivity.clearGroupNameMap();
        // A NullPointerException from stopListening is logged instead of breaking destruction.
        try {
            mAppWidgetHost.stopListening();
        } catch (NullPointerException ex) {
            Logger.w(TAG, "problem while stopping AppWidgetHost during Launcher destruction", ex);
        }
        TextKeyListener.getInstance().release();

        mModel.stopLoader();
        unbindDesktopItems();

        getContentResolver().unregisterContentObserver(mWidgetObserver);
        unregisterReceiver(mCloseSystemDialogsReceiver);

        // mFolders is static, so it is cleared here instead of being left to the next instance.
        mFolders.clear();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mProfileSwitchReceiver != null) {
            unregisterReceiver(mProfileSwitchReceiver);
        }

        if (mWallpaperReceiver != null) {
            unregisterReceiver(mWallpaperReceiver);
        }

        if (mDisplayOffBroadcastReceiver != null) {
            unregisterReceiver(mDisplayOffBroadcastReceiver);
        }

        WorkspaceGraph3DHelper.destroyInstance();

        mRenderTarget.destroy();
        DecompManager.destroy();
        mWorld.destroy();

        mWorld = null;
        mRenderTarget = null;

        if (sHotSeatAlertDialog != null) {
            sHotSeatAlertDialog.dismiss();
            sHotSeatAlertDialog = null;
        }
    }

    /**
     * Marks a pending result for any request code of 0 or more. Negative codes start the activity
     * without a result and leave the flag alone.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (requestCode >= 0) {
            mWaitingForResult = true;
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * With no query given, the typed-key buffer becomes the query and is cleared; typing "cal" on
     * the home screen opens search prefilled with "cal".
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
            boolean globalSearch) {
        // Check if there is a query in the text field
        if(initialQuery == null) {
            initialQuery = getTypedText();
            clearTypedText();
        }
        // get SearchManager
        SearchManager searchManager =
                (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // start the search
        searchManager.startSearch(initialQuery, selectInitialQuery, getComponentName(),
                appSearchData, globalSearch);
    }

    /**
     * Adds Add, Wallpaper, Notifications, Settings, Manage apps and Search. Settings and Manage
     * apps carry intents, which the framework launches when onOptionsItemSelected falls through to
     * super.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(MENU_GROUP_ADD, MENU_ADD, 0, R.string.menu_add)
        .setIcon(android.R.drawable.ic_menu_add)
        .setAlphabeticShortcut('A');

        menu.add(MENU_GROUP_WALLPAPER, MENU_WALLPAPER_SETTINGS, 0, R.string.menu_wallpaper)
        .setIcon(R.drawable.ic_menu_wallpaper)
        .setAlphabeticShortcut('W');

        // notifications
        menu.add(0, MENU_NOTIFICATIONS, 0, R.string.menu_notifications)
        .setIcon(R.drawable.ic_menu_notifications)
        .setAlphabeticShortcut('N');

        // Settings
        Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings)
        .setIcon(android.R.drawable.ic_menu_preferences)
        .setAlphabeticShortcut('P')
        .setIntent(settings);

        // Manage Applications
        Intent manage = new Intent(Intent.ACTION_MAIN)
        .addCategory("com.android.settings.SHORTCUT")
        .setComponent(ComponentName.unflattenFromString(
                "com.android.settings/.ManageApplications"));
        manage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        menu.add(0, MENU_MANAGE_APPS, 0, R.string.menu_manage)
        .setIcon(android.R.drawable.ic_menu_manage)
        .setAlphabeticShortcut('M')
        .setIntent(manage);

        // Search
        menu.add(0, MENU_SEARCH, 0, R.string.menu_search)
        .setIcon(R.drawable.ic_menu_search)
        .setAlphabeticShortcut('s');

        return true;
    }

    /**
     * Opening the menu first ends any monopolizer and drag. The Add group is enabled only when the
     * workspace is unlocked and a vacant cell exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMonopolyArbitrator().forceDeactivate(null);
        // close drag
        if (mDragController != null) {
            mDragController.onBackPressed();
        }

        super.onPrepareOptionsMenu(menu);
        mMenu = menu;

        mMenuAddInfo = mWorkspace.findAllVacantCells();
        menu.setGroupEnabled(MENU_GROUP_ADD, !isWorkspaceLocked()
                && mMenuAddInfo != null && mMenuAddInfo.valid);

        return true;
    }

    /**
     * Handled items return true; the profile, debug and dump items fall through to super after
     * their action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                closeAllFolders();
                addItems();
                return true;
            case MENU_WALLPAPER_SETTINGS:
                startWallpaper();
                return true;
            case MENU_SEARCH:
                onSearchRequested();
                return true;
            case MENU_NOTIFICATIONS:
                showNotifications();
                return true;
            case MENU_PROFILES:
                updateProfileThumbnail(ProfileUtils.getCurrentProfile(this));
                break;
            case MENU_DEBUG_SETTINGS:
                final Intent intent = new Intent(this, DebugPreferencesActivity.class);
                startActivityForResult(intent, REQUEST_DEBUG_ACTION);
                break;
            case MENU_DUMP_SCENE_GRAPH:
            	dumpSceneGraph();
            	break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prints each graph in the world to standard output from a one-shot behavior added to the
     * world, so the walk happens when the world commits behaviors rather than at the call.
     */
    public void dumpSceneGraph() {
    	if(sVisitor == null) {
	    	sVisitor = new Visitor();
    	}
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
			
			@Override
			public void commit(ArmingCondition condition) {
		        List<Node> theList = mWorld.getGraphs();
		        for (Node node : theList) {
					System.out.println("-----------------------------------");
	            	Visitor.printGraph(mCamera, node);
		        }
			}
		});

    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        mMenu = null;
    }

    @Override
    public boolean onSearchRequested() {
        startSearch(null, false, null, true);
        return true;
    }

    /**
     * Locked while loading or while a picker or dialog is pending.
     */
    public boolean isWorkspaceLocked() {
        return mWorkspaceLoading || mWaitingForResult;
    }

    /**
     * While loading, the touch lock follows mTouchLockedWhileLoading; otherwise it equals
     * isWorkspaceLocked.
     */
    public boolean isWorkspaceTouchLocked() {
        return mWorkspaceLoading ? mTouchLockedWhileLoading : isWorkspaceLocked();
    }

    /**
     * Menu path: opens the add dialog for the vacant cell found when the menu was prepared, on the
     * desktop container, then logs memory use.
     */
    private void addItems() {
        closeAllFolders();

        // desktop container
        showAddDialog(mMenuAddInfo, -100);
        printMemoryInfo();
    }

    /**
     * Handles the widget picker result. It sizes the widget into mAddItemCellInfo, then either
     * launches the widget's configure activity or completes the add at once by calling
     * onActivityResult with REQUEST_CREATE_APPWIDGET.
     */
    void addAppWidget(Intent data) {
        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        // Stops when the widget has no provider info or no free spot; calculateWidgetSpan has
        // already freed the id when space ran out.
        if (appWidget == null || !calculateWidgetSpan(appWidgetId, appWidget)) {
            return;
        }


        if (appWidget.configure != null) {
            // Launch over to configure widget, if needed
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidget.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            startActivityForResultSafely(intent, REQUEST_CREATE_APPWIDGET);
        } else {
            // Otherwise just add it
            onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
        }
    }

    /**
     * Checks if there is a free spot that covers the span requested by the widget,
     * or else a smaller span allowed by its resize layouts.
     * @param appWidgetId the widget id, deleted when no spot is found
     * @param appWidget the widget provider info
     * @return false if there is no free spot available, or true otherwise.
     */
    protected boolean calculateWidgetSpan(int appWidgetId, AppWidgetProviderInfo appWidget) {
        final WorkspacePanelView.CellInfo cellInfo = mAddItemCellInfo;
        // The panel dimensions turn the widget's minimum size in pixels into a cell span.
        final int[] spans = mWorkspace.getPanelDimensions().rectToCell(appWidget.minWidth, appWidget.minHeight);
        boolean found = true;

        int[] xy = new int[2];

        cellInfo.spanX = spans[0];
        cellInfo.spanY = spans[1];
        xy[0] = cellInfo.cellX;
        xy[1] = cellInfo.cellY;

        // Try finding open space on Launcher screen
        found = findSlot(cellInfo, xy, cellInfo.spanX, cellInfo.spanY);

        if (!found) {
            // Try finding alternate widget size

            final AppWidgetResizeProviderInfo info =
                    AppWidgetResizeManager.getResizeInfo(this, appWidget);

            // The resize info lists layouts with minimum and maximum spans; a widget with none
            // leaves N at 0 and is rejected.
            final ArrayList<AppWidgetResizeManager.ResizeLayoutInfo> layouts = info.mLayouts;
            final int N = (layouts == null) ? 0 : layouts.size();

            if (N > 0) {
                final int origSpanX = spans[0];
                final int origSpanY = spans[1];
                int bestSpanX = 0;
                int bestSpanY = 0;
                int bestCellX = -1;
                int bestCellY = -1;
                int maxArea = 0;

                for (int i = 0; i < N; i++) {
                    AppWidgetResizeManager.ResizeLayoutInfo resInfo = layouts.get(i);
                    int maxSpanX = resInfo.maxSpanX;
                    int maxSpanY = resInfo.maxSpanY;

                    // Every smaller span the layouts allow is tried, and the largest area that
                    // fits wins, with ties kept by the first found. Example: a 4×2 request with
                    // only a 2×2 hole and a layout of 1..4 × 1..2 rejects 3×2 and 4×1 and keeps
                    // 2×2, area 4.
                    for (int spanX = resInfo.minSpanX; spanX <= maxSpanX; ++spanX) {
                        for (int spanY = resInfo.minSpanY; spanY <= maxSpanY; ++spanY) {
                            if (spanX >= origSpanX && spanY >= origSpanY) {
                                // Skip: We have already tried this layout.
                                continue;
                            }
                            // findSlot overwrites xy, so a winning position is copied out at once.
                            if (findSlot(cellInfo, xy, spanX, spanY)) {
                                int area = spanX * spanY;
                                if (area > maxArea) {
                                    maxArea = area;
                                    bestSpanX = spanX;
                                    bestSpanY = spanY;
                                    bestCellX = xy[0];
                                    bestCellY = xy[1];
                                }
                            }
                        }
                    }
                }

                // maxArea stays 0 when nothing fits.
                if (maxArea > 0) {
                    found = true;
                    xy[0] = bestCellX;
                    xy[1] = bestCellY;
                    cellInfo.spanX = bestSpanX;
                    cellInfo.spanY = bestSpanY;
                }
            }

            if (!found) {
                Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
                // When nothing fits, the user is told and the allocated widget id is released.
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }

        // The cell is written back even when no spot was found.
        cellInfo.cellX = xy[0];
        cellInfo.cellY = xy[1];

        if (found) {
            notifyAppWidgetSize(this, appWidgetId, appWidget, cellInfo.spanX,
                    cellInfo.spanY, true);
        }

        return found;
    }

    /**
     * The shortcut picker lists an extra Applications entry, added in pickShortcut. Choosing it
     * opens the application picker; anything else is an external creator intent, started for a
     * result.
     */
    void processShortcut(Intent intent) {
        // Handle case where user selected "Applications"
        String applicationName = getResources().getString(R.string.group_applications);

        String shortcutName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

        if (applicationName != null && applicationName.equals(shortcutName)) {
            pickApplication();
        } else {
            startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
        }
    }

    /**
     * Starts the system activity picker over launcher activities, with a title only when one is
     * given.
     */
    private void pickApplication(String title) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);

        if(!TextUtils.isEmpty(title)) {
            pickIntent.putExtra(Intent.EXTRA_TITLE, title);
        }

        startActivityForResult(pickIntent, REQUEST_PICK_APPLICATION);
    }

    private void pickApplication() {
        pickApplication(null);
    }

    /**
     * Same pattern for live folders: the built-in Folder entry makes a user folder directly, and
     * anything else starts the creator.
     */
    void addLiveFolder(Intent intent) {
        // Handle case where user selected "Folder"
        String folderName = getResources().getString(R.string.group_folder);

        String shortcutName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

        if (folderName != null && folderName.equals(shortcutName)) {
            addFolder();
        } else {
            startActivityForResult(intent, REQUEST_CREATE_LIVE_FOLDER);
        }
    }

    /**
     * Creates an empty user folder, titled from resources, in the free 1×1 cell nearest the
     * pending cell on the current screen. Nothing happens when no cell is free.
     */
    void addFolder() {
        UserFolderInfo folderInfo = new UserFolderInfo();
        folderInfo.title = getText(R.string.folder_name);

        final WorkspacePanelView.CellInfo cellInfo = mAddItemCellInfo;
        cellInfo.screen = mWorkspace.getCurrentScreen();
        if (findSingleSlot(cellInfo)) {
            // desktop container
            WorkspaceModel.addItemToDatabase(this, folderInfo,
                    -100L,
                    mWorkspace.getCurrentScreen(),
                    cellInfo.cellX, cellInfo.cellY, false);
            // Registered by id so that changeFolderName and folder reopening can find it.
            mFolders.put(folderInfo.id, folderInfo);

            final FolderIcon newFolder =
                    FolderIcon.fromXml(R.layout.folder_icon, this,
                            (ViewGroup) mWorkspace.getChildAt(mWorkspace
                                    .getCurrentScreen()), folderInfo);
            mWorkspace.addInCurrentScreen(newFolder,
                    cellInfo.cellX, cellInfo.cellY,
                    1, 1, isWorkspaceLocked());
        }
    }

    void removeFolder(FolderInfo folder) {
        mFolders.remove(folder.id);
    }

    /**
     * Builds a LiveFolderInfo from the creator's result extras. An icon resource from another
     * package is loaded through that package's resources; any failure falls back to the default
     * folder icon. The display mode defaults to grid.
     */
    private static LiveFolderInfo retrieveInfoForAddLiveFolder(
            Context context, Intent data) {
        final Intent baseIntent = data
                .getParcelableExtra(android.provider.LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT);
        final String name = data.getStringExtra(android.provider.LiveFolders.EXTRA_LIVE_FOLDER_NAME);

        Drawable icon = null;
        Intent.ShortcutIconResource iconResource = null;

        final Parcelable extra = data
                .getParcelableExtra(android.provider.LiveFolders.EXTRA_LIVE_FOLDER_ICON);
        if (extra != null && extra instanceof Intent.ShortcutIconResource) {
            try {
                iconResource = (Intent.ShortcutIconResource) extra;
                final PackageManager packageManager = context.getPackageManager();
                final Resources resources =
                        packageManager.getResourcesForApplication(iconResource.packageName);
                final int id =
                        resources.getIdentifier(iconResource.resourceName, null, null);
                icon = resources.getDrawable(id);
            } catch (Exception e) {
                Logger.w(TAG, "Could not load live folder icon: " + extra);
            }
        }

        if (icon == null) {
            icon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
        }

        final LiveFolderInfo info = new LiveFolderInfo();
        info.icon = Utilities.createIconBitmap(icon, context);
        info.title = name;
        info.iconResource = iconResource;
        info.uri = data.getData();
        info.baseIntent = baseIntent;
        info.displayMode = data.getIntExtra(android.provider.LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE,
                android.provider.LiveFolders.DISPLAY_MODE_GRID);

        return info;
    }

    /**
     * Looks for a free 1×1 cell near cellInfo's cell; cellX and cellY are overwritten only on
     * success.
     */
    boolean findSingleSlot(WorkspacePanelView.CellInfo cellInfo) {
        final int[] xy = new int[2];
        boolean found = false;
        if (findSlot(cellInfo, xy, 1, 1)) {
            cellInfo.cellX = xy[0];
            cellInfo.cellY = xy[1];
            found = true;
        }

        return found;
    }

    /**
     * Builds a 4×4 occupancy grid for cellInfo's screen and asks CellGrid for the nearest free
     * block of the given span. The search starts from the cell position clamped to 0, so a cell of
     * (-1, 2) searches from (0, 2), and the result lands in xy.
     */
    protected boolean findSlot(WorkspacePanelView.CellInfo cellInfo, int[] xy,
            int spanX, int spanY) {
        final WorkspacePanelView layout =
                (WorkspacePanelView) mWorkspace.getChildAt(cellInfo.screen);

        final boolean[][] occupied = new boolean[NUMBER_CELLS_X][NUMBER_CELLS_Y];
        layout.findOccupiedCells(NUMBER_CELLS_X, NUMBER_CELLS_Y, occupied, null);

        final CellGrid cellGrid = new CellGrid(NUMBER_CELLS_X, NUMBER_CELLS_Y,
                occupied);

        final int oldX = Math.max(0, cellInfo.cellX);
        final int oldY = Math.max(0, cellInfo.cellY);
        return cellGrid.findNearestBlock(oldX, oldY, spanX, spanY, 0, xy);
    }

    /**
     * Uses reflection on the status bar service to expand the notification panel; any failure,
     * including a missing method, is ignored.
     */
    private void showNotifications() {
        try {
            final Object service = getSystemService("statusbar");
            if (service != null) {
                final Method expand = service.getClass().getMethod("expandNotificationsPanel");
                if (expand != null) {
                    expand.invoke(service);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a chooser over the wallpaper pickers.
     */
    private void startWallpaper() {
        final Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
        Intent chooser = Intent.createChooser(pickWallpaper,
                getText(R.string.chooser_wallpaper));
        startActivityForResult(chooser, REQUEST_PICK_WALLPAPER);
    }

    /**
     * Observes the widget reset URI and its descendants; each change restarts widget listening
     * through onAppWidgetReset.
     */
    private void registerContentObservers() {
        final ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(WorkspaceProvider.CONTENT_APPWIDGET_RESET_URI,
                true, mWidgetObserver);
    }

    /**
     * Home key presses are swallowed in both directions. Other key releases go to the panel
     * switcher while it is active; keys it does not handle continue to the framework.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                default:
                    // If we are in panel switcher mode handle keys
                    if (mWorkspace.getPanelSwitcher().isActive() == true){
                        if(handleKeyInPanelSwitcher(keyCode, event)){
                            return true;
                        }
                    }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back first force-deactivates any monopolizer, then gives the drag controller a chance to
     * take the press; open folders are closed only when it does not.
     */
    @Override
    public void onBackPressed() {
        getMonopolyArbitrator().forceDeactivate(null);
        if (mDragController == null ||
                !mDragController.onBackPressed()) {
            closeAllFolders();
        }
    }

    private void closeAllFolders() {
        mWorkspace.closeAllFolders();
    }

    void closeFolder(Folder folder) {
        mWorkspace.closeFolder(folder);
    }

    void onAppWidgetReset() {
        mAppWidgetHost.startListening();
    }

    /**
     * Unbinds every bound item, then empties the list; startBinding calls it before a rebind.
     */
    private void unbindDesktopItems() {
        for (ItemInfo item : mDesktopItems) {
            item.unbind(false);
        }
        mDesktopItems.clear();
    }

    /**
     * A click on a shortcut launches its intent with the view's on-screen bounds as source bounds;
     * a click on a folder opens or closes it.
     */
    public void onClick(View v) {
        Object tag = v.getTag();

        if (tag instanceof ShortcutInfo) {
            final Intent intent = ((ShortcutInfo) tag).intent;
            final int[] pos = new int[2];
            v.getLocationOnScreen(pos);

            // Example: a 100×120 view at screen position (40, 300) gives source bounds (40, 300,
            // 140, 420).
            intent.setSourceBounds(new Rect(pos[0], pos[1],
                    pos[0] + v.getWidth(), pos[1] + v.getHeight()));

            startActivitySafely(intent, tag);
        } else if (tag instanceof FolderInfo) {
            handleFolderClick((FolderInfo) tag);
        }
    }

    /**
     * Launches with FLAG_ACTIVITY_NEW_TASK, records the launch as used and adjusts transitions.
     * Packages listed in no_orien_anim_pkg and launches of the apps view get no animation. A
     * missing activity or a permission failure shows a toast instead of throwing.
     */
    public void startActivitySafely(Intent intent, Object tag) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            if (intent.getComponent() != null && intent.getComponent().getPackageName() != null) {
                String NoOrienAnimPkg = getResources().getString(R.string.no_orien_anim_pkg);
                String intentPkg = intent.getComponent().getPackageName();
                // Matched as a substring of the no_orien_anim_pkg resource string.
                if (  (NoOrienAnimPkg != null ) && (NoOrienAnimPkg.contains(intentPkg)  ) ) {
                    overridePendingTransition(0, 0);
                }
            }
            markAsLaunched(intent);
            String action = intent.getAction();
            // Launch mode 1 for the apps action; mode 2, with the URI, for a view intent whose URI
            // names the apps package.
            if (action != null && action.equals("com.motorola.blur.apps.ACTION_APPS")) {
                AppsViewLaunchMode.setLaunchMode(1, null);
                overridePendingTransition(0, 0);
            } else if (action != null && action.equals(Intent.ACTION_VIEW)) {
                final Uri uri = intent.getData();
                if (uri != null && uri.toString() != null &&
                        uri.toString().contains("com.motorola.blur.apps")) {
                    // it is group launch intent
                    AppsViewLaunchMode.setLaunchMode(2, uri);
                    overridePendingTransition(0, 0);
                }

            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            if (tag != null)
                Logger.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            if (tag != null) {
                Logger.e(TAG, "Launcher does not have the permission to launch ",
                        intent, ". Make sure to create a MAIN intent-filter for the "
                        + "corresponding activity ", "or use the exported attribute for "
                        + "this activity. ", " intent=", intent, e);
            }
        }
    }

    /**
     * Same failure handling as startActivitySafely, without the transition or usage tracking.
     */
    public void startActivityForResultSafely(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }

    void markAsLaunched(Intent intent) {
        HomeApplication app = (HomeApplication)getApplication();
        app.getAppsModel().markAsUsed(intent);
    }

    /**
     * A closed folder opens after the others close. An open folder is closed; if it was on another
     * screen than the current one, all folders close and it reopens. A folder marked open with no
     * view found just reopens.
     */
    private void handleFolderClick(FolderInfo folderInfo) {
        if (!folderInfo.opened) {
            closeAllFolders();
            openFolder(folderInfo);
        } else {
            final Folder openFolder = mWorkspace.getFolderForTag(folderInfo);
            if (openFolder != null) {
                final int folderScreen = mWorkspace.getScreenForView(openFolder);
                mWorkspace.closeFolder(openFolder);
                if (folderScreen != mWorkspace.getCurrentScreen()) {
                    // Close any folder open on the current screen
                    closeAllFolders();
                    openFolder(folderInfo);
                }
            } else {
                closeAllFolders();
                openFolder(folderInfo);
            }
        }
    }

    /**
     * Inflates the view for the folder type, binds it, marks it open and adds it at cell (0, 0)
     * with a 4×4 span, covering the grid. Hotseat folders open on the current screen, and others
     * on their own screen; other FolderInfo types are ignored.
     */
    private void openFolder(FolderInfo folderInfo) {
        Folder openFolder;

        if (folderInfo instanceof UserFolderInfo) {
            openFolder = UserFolder.fromXml(this);
        } else if (folderInfo instanceof LiveFolderInfo) {
            openFolder = LiveFolder.fromXml(this, folderInfo);
        } else {
            return;
        }

        openFolder.bind(folderInfo);
        folderInfo.opened = true;
        // folders in the hotseat open on the current screen
        final int screen = folderInfo.container == -200L
                ? mWorkspace.getCurrentScreen() : folderInfo.screen;
        mWorkspace.addInScreen(openFolder, screen, 0, 0, 4, 4);
        openFolder.onOpen();
    }

    /**
     * Long press on the GL surface or the workspace. A hotseat item opens the hotseat application
     * picker, an empty valid cell opens the add dialog and an item starts a drag. While loading it
     * returns false so the press falls through; when paused or with no target it is consumed.
     */
    public boolean onLongClick(View v) {
        if (mWorkspaceLoading || !mWorkspace.isLongClickable())
            return false;

        // To ensure that we have a drop handler, we make sure we use the
        // currently visible layout as a drop handler (to avoid a case where the currenly visible is
        // not the same as the drop handler)
        final View panelView = mWorkspace.getCurrentDropLayout();
        final WorkspacePanelView.CellInfo cellInfo =
                (WorkspacePanelView.CellInfo)panelView.getTag();
        ShortcutInfo hotseatInfo = mHotseat.getTouchedItemInfo();
        // A hotseat item that Hotseat3D does not allow to be long-pressed counts as no hotseat
        // hit.
        if (hotseatInfo != null && !Hotseat3D.canAllowLongPress(hotseatInfo)) {
            hotseatInfo = null;
        }
        if (mPaused || (cellInfo == null && hotseatInfo == null)) {
            return true;
        } else if(hotseatInfo != null){
            mWorkspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            showHotseatAddDialog(hotseatInfo);
            // Clearing the touched item keeps the next long press from reusing it.
            mHotseat.setTouchedItem(null);
            return true;
        }

        // When the workspace disallows long presses the press is consumed with no action; the add
        // path below clears the flag before opening its dialog.
        if (!mWorkspace.allowLongPress()) {
            return true;
        } else {
            if (cellInfo.cell == null) {
                if (cellInfo.valid) {
                    // User long pressed on empty space

                    mRestoreCellInfo.cell = cellInfo.cell;
                    mRestoreCellInfo.cellX = cellInfo.cellX;
                    mRestoreCellInfo.cellY = cellInfo.cellY;
                    mRestoreCellInfo.screen = cellInfo.screen;
                    mRestoreCellInfo.valid = cellInfo.valid;
                    mRestoreCellInfo.spanX = cellInfo.spanX;
                    mRestoreCellInfo.spanY = cellInfo.spanY;

                    // backup cell info, because when you invoke onLongClick,
                    // the CellInfo mLongClickCellInfo gets reset by
                    // derived onLongClick
                    mWorkspace.setAllowLongPress(false);
                    mWorkspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                    // desktop container
                    showAddDialog(cellInfo, -100);
                }
            } else {
                // Presses on an open folder view do nothing.
                if (!(cellInfo.cell instanceof Folder)) {
                    // User long pressed on an item
                    closeAllFolders();
                    mWorkspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                    mWorkspace.startDrag(cellInfo);
                }
            }
        }
        return true;
    }

    WorkspaceView getWorkspace() {
        return mWorkspace;
    }

    /**
     * The completion steps and add-dialog content that differ between desktop and hotseat targets.
     * getAddItemStrategy picks one from mAddItemContainer, and both onPrepareDialog and
     * onActivityResult use it.
     */
    private interface AddItemStrategy {

        void completeAddShortcut(ShortcutInfo info);
        void completeAddApplication(ShortcutInfo info);
        void completeAddLiveFolder(LiveFolderInfo info);
        ArrayList<Integer> getAllowedItems();
        int getDialogTitleResId();
    }

    /**
     * Every completion replaces the pending hotseat item with the new one. The dialog offers tags
     * 0 and 2, which processAddItemClick maps to the shortcut and live-folder pickers.
     */
    class AddHotSeatItemStrategy implements AddItemStrategy {

        public ArrayList<Integer> getAllowedItems() {
            final ArrayList<Integer> items = new ArrayList<Integer>();
            items.add(0);
            items.add(2);
            return items;
        }

        public int getDialogTitleResId() {
            return R.string.menu_item_add_item_hot_seat;
        }

        public void completeAddApplication(ShortcutInfo info) {
            completeInternal(info);
        }

        public void completeAddLiveFolder(LiveFolderInfo info) {
            completeInternal(info);
        }

        public void completeAddShortcut(ShortcutInfo info) {
            completeInternal(info);
        }

        private void completeInternal(ItemInfo item) {
            mHotseat.replaceItemByLongPress(mHotseatAddItemInfo, item);
        }
    }

    /**
     * Places the new item in the free 1×1 cell nearest mAddItemCellInfo on the current screen.
     * Dialog tags 1, 0, 2 and 3 are widget, shortcut, live folder and wallpaper in
     * processAddItemClick.
     */
    class AddDesktopItemStrategy implements AddItemStrategy {

        public ArrayList<Integer> getAllowedItems() {
            final ArrayList<Integer> items = new ArrayList<Integer>();
            items.add(1);
            items.add(0);
            items.add(2);
            items.add(3);
            return items;
        }

        public int getDialogTitleResId() {
            return R.string.menu_item_add_item_home_screen;
        }

        public void completeAddApplication(ShortcutInfo info) {
            mAddItemCellInfo.screen = mWorkspace.getCurrentScreen();
            // Nothing is added when no cell is free or the application could not be resolved.
            if (findSingleSlot(mAddItemCellInfo) && info != null) {
                mWorkspace.addApplicationShortcut(info, mAddItemCellInfo,
                        isWorkspaceLocked());
            }
        }

        public void completeAddLiveFolder(LiveFolderInfo info) {
            mAddItemCellInfo.screen = mWorkspace.getCurrentScreen();
            if (findSingleSlot(mAddItemCellInfo)) {
                // desktop container
                WorkspaceModel.addItemToDatabase(HomeActivity.this, info, -100L,
                        mAddItemCellInfo.screen, mAddItemCellInfo.cellX,
                        mAddItemCellInfo.cellY, false);
                mFolders.put(info.id, info);

                // While restoring, only the database row is written, and the coming load builds
                // the view.
                if (!mRestoring) {
                    final View view = LiveFolderIcon.fromXml(R.layout.live_folder_icon,
                            HomeActivity.this,
                            (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()),
                            info);
                    mWorkspace.addInCurrentScreen(view, mAddItemCellInfo.cellX,
                            mAddItemCellInfo.cellY, 1, 1, isWorkspaceLocked());
                }
            }
        }

        public void completeAddShortcut(ShortcutInfo info) {
            mAddItemCellInfo.screen = mWorkspace.getCurrentScreen();
            if (findSingleSlot(mAddItemCellInfo)) {
                // desktop container
                WorkspaceModel.addItemToDatabase(HomeActivity.this, info, -100L,
                        mAddItemCellInfo.screen, mAddItemCellInfo.cellX,
                        mAddItemCellInfo.cellY, false);

                // The view is inflated with createShortcut into the current screen's panel, the
                // same screen the slot was searched on.
                if (!mRestoring && info != null) {
                    final View view = createShortcut(info);
                    mWorkspace.addInCurrentScreen(view, mAddItemCellInfo.cellX,
                            mAddItemCellInfo.cellY, 1, 1, isWorkspaceLocked());
                }
            }
        }
    }

    /**
     * Each dialog is built once. onPrepareDialog refreshes it before every showing, and
     * removeDialog in the bindApps callbacks forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CREATE_SHORTCUT:
            dialog = new CreateShortcut().createDialog();
            break;
        case DIALOG_RENAME_FOLDER:
            dialog = new RenameFolder().createDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_CREATE_SHORTCUT:
                AddItemStrategy addItemStrategy = getAddItemStrategy();
                dialog.setTitle(addItemStrategy.getDialogTitleResId());
                mAddAdapter.loadAddItems(this, addItemStrategy.getAllowedItems());
                break;
            case DIALOG_RENAME_FOLDER:
                if (mFolderInfo != null) {
                    EditText input = (EditText) dialog.findViewById(R.id.folder_name);
                    final CharSequence text = mFolderInfo.title;
                    input.setText(text);
                    input.setSelection(0, text.length());
                }
                break;
        }
    }

    /**
     * Marks a result as pending so the workspace locks and the folder id is saved across
     * recreation.
     */
    void showRenameDialog(FolderInfo info) {
        mFolderInfo = info;
        mWaitingForResult = true;
        showDialog(DIALOG_RENAME_FOLDER);
    }

    /**
     * Stores the target cell and container that the later picker result will use.
     */
    private void showAddDialog(WorkspacePanelView.CellInfo cellInfo, int container) {
        mAddItemCellInfo = cellInfo;
        mAddItemContainer = container;
        mWaitingForResult = true;
        showDialog(DIALOG_CREATE_SHORTCUT);
    }

    /**
     * Hotseat adds skip the add dialog and go straight to the application picker; the result
     * reaches the hotseat strategy through the container value set here.
     */
    private void showHotseatAddDialog(ShortcutInfo info){
        mHotseatAddItemInfo = info;
        // hotseat container
        mAddItemContainer = -200;
        mWaitingForResult = true;
        pickApplication(getString(R.string.menu_item_add_item_hot_seat));
    }

    /**
     * Shortcut picker over ACTION_CREATE_SHORTCUT activities with one extra entry, Applications,
     * whose name processShortcut recognises.
     */
    private void pickShortcut() {
        final Bundle bundle = new Bundle();

        final ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add(getString(R.string.group_applications));
        bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

        final ArrayList<Intent.ShortcutIconResource> shortcutIcons =
                new ArrayList<Intent.ShortcutIconResource>();
        shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher_application));
        bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);

        final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_shortcut));
        pickIntent.putExtras(bundle);
        startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
    }

    void showAllApps(boolean animated) {
        final Intent intent = new Intent("com.motorola.blur.apps.ACTION_APPS").putExtra("EXTRA_RESTORE_GROUP", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /**
     * Maps an add-dialog action tag to a picker: 0 shortcut, 1 any widget, 2 live folder, 3
     * wallpaper, 4 and 5 widget pickers flagged with EXTRA_PICK_MOTO_WIDGET or
     * EXTRA_PICK_SPECIAL_WIDGET. Other values do nothing.
     */
    public void processAddItemClick(int which){
        final Resources res = getResources();
        switch (which) {
            case 0:
                pickShortcut();
                break;
            case 1:
                startAppWidgetPicker(null);
                break;
            case 2: {
                final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(android.provider.LiveFolders.ACTION_CREATE_LIVE_FOLDER));
                pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_live_folder));

                // desktop container
                if (mAddItemContainer == -100) {

                    // Only desktop adds get the built-in Folder entry; the hotseat's live-folder
                    // picker lists external creators only.
                    final Bundle bundle = new Bundle();

                    final ArrayList<String> shortcutNames = new ArrayList<String>();
                    shortcutNames.add(res.getString(R.string.group_folder));
                    bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME,
                            shortcutNames);

                    final ArrayList<Intent.ShortcutIconResource> shortcutIcons =
                            new ArrayList<Intent.ShortcutIconResource>();
                    shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this,
                            R.drawable.ic_launcher_folder));
                    bundle.putParcelableArrayList(
                            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            shortcutIcons);

                    pickIntent.putExtras(bundle);
                }

                startActivityForResult(pickIntent, REQUEST_PICK_LIVE_FOLDER);
                break;
            }
            case 3:
                startWallpaper();
                break;
            case 4:
                startAppWidgetPicker(EXTRA_PICK_MOTO_WIDGET);
                break;
            case 5:
                startAppWidgetPicker(EXTRA_PICK_SPECIAL_WIDGET);
                break;
        }
    }

    /**
     * Allocates a widget id before picking; onActivityResult deletes it again if the pick is
     * cancelled.
     */
    private void startAppWidgetPicker(String motoWidget) {
        final int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        final Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        pickIntent.setClass(HomeActivity.this, AppWidgetPickActivity.class);
        if (motoWidget != null) pickIntent.putExtra(motoWidget, true);
        startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
    }

    /**
     * Returns the restored screen once, then the workspace's current screen; 2 is returned before
     * the workspace exists.
     */
    public int getCurrentWorkspaceScreen() {
        if (mRestoredCurrentScreen && mRestoredCurrentScreenId != -1) {
            mRestoredCurrentScreen = false;
            return mRestoredCurrentScreenId;
        } else if (mWorkspace != null) {
            return mWorkspace.getCurrentScreen();
        } else {
            return 2;
        }
    }

    /**
     * Locale and network codes; mcc and mnc stay -1 until read.
     */
    public static class LocaleConfiguration {
        public String locale;
        public String app_locale;
        public int mcc = -1;
        public int mnc = -1;
    }

    /**
     * Stores the locked orientation constant, as a string, in the app settings under
     * "home_orientation".
     */
    public void init(){

        Integer homeLockedOrientation = sHomeLockedOrientation;

        DeviceSetup.AppSettings.setAppSettings(getContentResolver(), "home_orientation", homeLockedOrientation.toString());
    }

    public void finishBindingIcons() {
        mTouchLockedWhileLoading = false;
    }

    /**
     * First step of a rebind. Drag is disabled until finishBindingItems, all bound items and views
     * are removed and adds queued in the 3D graph helper are dropped.
     */
    public void startBinding() {
        if (mDragController != null) {
            mDragController.setDragAllowed(false);
        }
        // Clear the workspace because it's going to be rebound
        unbindDesktopItems();

        mWorkspace.removeViewsAndViewShapes();
        if (WorkspaceGraph3DHelper.getInstance() != null
                && WorkspaceGraph3DHelper.getInstance()
                        .getUpdateGraphBehavior() != null) {
            WorkspaceGraph3DHelper.getInstance().getUpdateGraphBehavior()
                    .clearPendingAddList();
        }

        mDesktopItems.clear();
    }

    public void bindHotSeats(ArrayList<ItemInfo> dockItems) {
        mHotseat.bindItems(dockItems);
    }

    /**
     * Creates views for items start to end - 1 and adds each at its saved screen and cell as 1×1;
     * unknown item types are skipped. The current screen's panel is only the inflation parent for
     * the icons; items still land on their own screens.
     */
    public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end) {
        final WorkspacePanelView panelView = (WorkspacePanelView)
                mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
        View view = null;
        try{
            for (int i = start; i < end; i++) {
                final ItemInfo item = shortcuts.get(i);
                switch (item.itemType) {
                case 0: // application
                case 1: // shortcut
                    view = createShortcut((ShortcutInfo) item);
                    break;
                case 2: // user folder
                    view = FolderIcon.fromXml(R.layout.folder_icon, this,
                            panelView, (UserFolderInfo) item);
                    break;
                case 3: // live folder
                    view = LiveFolderIcon.fromXml(R.layout.live_folder_icon, this,
                            panelView, (LiveFolderInfo) item);
                    break;
                default:
                    view = null;
                }
    
                if( view != null ){
                    mDesktopItems.add(item);
                    mWorkspace.addInScreen(view, item.screen, item.cellX, item.cellY, 1, 1, false);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // stop binding at the end of the list
        }
    }

    /**
     * Replaces the static folder map's contents with the model's map.
     */
    public void bindFolders(HashMap<Long, FolderInfo> folders) {
        mFolders.clear();
        mFolders.putAll(folders);
    }

    /**
     * Binds this screen's widgets, reopens at most one saved open folder that lives on the current
     * screen, then focuses any open folder.
     */
    public void bindCurrentScreen( final ArrayList<HomeAppWidgetInfo> appWidgets) {
        bindWidgets(appWidgets);

        if (mUserFolders != null) {
            final int currentScreen = mWorkspace.getCurrentScreen();
            for (long id : mUserFolders) {
                FolderInfo info = mFolders.get(id);
                if (info != null && info.screen == currentScreen) {
                    openFolder(info);
                    break;
                }
            }
        }

        // we check if there is an opened folder and give it a focus
        final Folder openedFolderOnCurrentScreen = mWorkspace.getOpenFolder();
        if (openedFolderOnCurrentScreen != null) {
            openedFolderOnCurrentScreen.requestFocus();
        }
    }



    /**
     * Binds the remaining widgets and reopens every saved open folder that lives off the current
     * screen.
     */
    public void bindOthersScreens( ArrayList<HomeAppWidgetInfo> appWidgets) {
        bindWidgets(appWidgets);

        if (mUserFolders != null) {
            final int currentScreen = mWorkspace.getCurrentScreen();
            for (long id : mUserFolders) {
                FolderInfo info = mFolders.get(id);
                if (info != null && info.screen != currentScreen) {
                    openFolder(info);
                }
            }
        }
    }

    /**
     * Posted with runOnUiThread, so the slot search, database write and view creation run on the
     * UI thread whatever thread calls. The shortcut goes in the free 1×1 cell nearest cell on
     * cell.screen.
     */
    @Override
    public void addShortcutInPanel(final ShortcutInfo info, final WorkspacePanelView.CellInfo cell) {

        // do strictly on the Ui Thread
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (HomeActivity.this.findSingleSlot(cell)) {

                    // desktop container
                    WorkspaceModel.addItemToDatabase(HomeActivity.this, info,
                            -100L,
                            cell.screen,
                            cell.cellX, cell.cellY, false);

                    if (!mRestoring && info != null) {
                        View view  = createShortcut(info);
                        mWorkspace.addInScreen(view, cell.screen,
                                cell.cellX, cell.cellY, 1,1, isWorkspaceLocked());
                    }
                }
            }
        });

    }


    /**
     * For each saved widget whose provider info is known, it records the widget, creates the host
     * view and notifies the provider with EXTRA_NEW_WIDGET false. It then initializes 3D widgets
     * and adds the view at its saved position and span. Widgets the manager no longer knows are
     * logged and skipped, so they stay out of mDesktopItems.
     */
    private void bindWidgets(final ArrayList<HomeAppWidgetInfo> appWidgets) {
        WorkspaceView workspace = mWorkspace;
        AppWidgetProviderInfo appWidgetInfo = null;
        for (final HomeAppWidgetInfo widget : appWidgets) {
            final int appWidgetId = widget.appWidgetId;
            appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo == null) {
                Logger.w(TAG, "Skip createView for appWidget with null info, id=", appWidgetId);
                continue;
            }
            mDesktopItems.add(widget);
            widget.hostView = mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
            widget.hostView.setAppWidget(appWidgetId, appWidgetInfo);
            widget.hostView.setTag(widget);
            notifyAppWidgetCreated(appWidgetId, appWidgetInfo, false);

            boolean is3dWidget = sWidget3dList.contains(appWidgetInfo.provider);

            if (is3dWidget) {
                final HomeAppWidgetHostView3D view3d = (HomeAppWidgetHostView3D)widget.hostView;
                view3d.initialize( workspace, widget );
            }


            workspace.addInScreen(widget.hostView, widget.screen, widget.cellX,
                    widget.cellY, widget.spanX, widget.spanY, false);
        }
    }

    /**
     * Once binding has finished, widget listening restarts 750 ms after each start, and any
     * earlier pending start is removed so only one is queued. During the first load,
     * finishBindingItems starts listening instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!mWorkspaceLoading) {
            // start listening for widget updates after a short delay
            if( mStartListening != null ){
                mHandler.removeCallbacks( mStartListening );
            }

            mStartListening = new Runnable(){

                public void run() {
                    mAppWidgetHost.startListening();
                }

            };

            mHandler.postDelayed( mStartListening, START_LISTENING_WIDGETS_DELAY );
        }
    }

    /**
     * Cancels a pending start and stops receiving widget updates while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if( mStartListening != null ){
                mHandler.removeCallbacks( mStartListening );
            }
            mAppWidgetHost.stopListening();
        } catch (NullPointerException ex) {
            Logger.w(TAG, "problem while stopping AppWidgetHost during Launcher destruction", ex);
        }
    }

    /**
     * Last step of a bind. It unlocks the workspace, allows drag again and starts widget
     * listening, then marks the model dirty on the first bind in the process or saves it on later
     * ones. A profile switch in progress is announced as finished, and an open menu gets its Add
     * group re-evaluated.
     */
    public void finishBindingItems() {
        mWorkspaceLoading = false;
        mTouchLockedWhileLoading = true;
        if (mDragController != null) {
            mDragController.setDragAllowed(true);
        }
        mAppWidgetHost.startListening();
        if (mBeforeFirstBinding) {
            mBeforeFirstBinding = false;
            mModel.setDirty(this);
        } else {
            mModel.saveModel(this);
        }

        if (ProfileUtils.isProfileChanging()) {
            sendBroadcast(new Intent("com.motorola.blur.home.action.FINISHED_SWITCH"));
            if (mPanelPreviewsProfilesEnabled) {
                int screenId = mProfileView.getScreenId();
                updateWallpaperThumbnailCache(getApplicationContext());
                mProfileView.hide(screenId);
            }
            ProfileUtils.profileChangedDone();
        }
        if (mMenu != null) {
            mMenuAddInfo = mWorkspace.findAllVacantCells();
            mMenu.setGroupEnabled(MENU_GROUP_ADD,
                    mMenuAddInfo != null && mMenuAddInfo.valid);
        }
    }

    public void bindAllApplications(ArrayList<ApplicationInfo> apps) {

    }

    /**
     * A package change not on external media drops the cached add dialog, so its entries are
     * rebuilt, and refreshes the special widget list.
     */
    public void bindAppsAdded(ArrayList<ApplicationInfo> apps, boolean install, boolean onMedia) {
        if (!onMedia) {
            removeDialog(DIALOG_CREATE_SHORTCUT);
            findSpecialWidgets(); // refresh special widgets
        }
    }

    public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
        removeDialog(DIALOG_CREATE_SHORTCUT);
        mWorkspace.updateShortcuts(apps);
        findSpecialWidgets(); // refresh special widgets
    }

    /**
     * Items of removed apps leave the workspace only when the removal is not from external media.
     */
    public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean onMedia) {
        if (!onMedia) {
            removeDialog(DIALOG_CREATE_SHORTCUT);
            mWorkspace.removeItems(apps);
            findSpecialWidgets(); // refresh special widgets
        }
    }

    /**
     * Save model changes and refresh the model
     */
    public void saveModelNow() {
        // Reloads the workspace from storage before saving it.
        mModel.forceLoadWorkspace(HomeActivity.this);
        mModel.saveModelNow(HomeActivity.this);
    }


    /**
     * Updates the thumbnail (wallpaper and middle screen) stored for the
     * profile identified by profileIndex.
     */
    public void updateProfileThumbnail(int profileIndex) {
        saveThumbnail(profileIndex, true);
    }

    /**
     * Renders a small RGB_565 thumbnail: the wallpaper first and, for a full thumbnail, the middle
     * workspace child on top. It is saved as a panel thumbnail or as a wallpaper-only thumbnail,
     * and a workspace not yet laid out, with zero size, is skipped.
     */
    void saveThumbnail(int profileIndex, boolean fullThumbnail) {
        final ViewGroup root = mWorkspace;
        final int screenWidth = root.getWidth();
        final int screenHeight = root.getHeight();
        if (screenWidth == 0 || screenHeight == 0) {
            Logger.w(TAG, "Returning from saveThumbnail() because view is 0 size.");
            return;
        }
        // Example: a 480×800 portrait workspace with a 200 px thumbnail dimension gives a scale of
        // 0.25 and a 120×200 bitmap.
        final float scale = calculateWallpaperScale(screenWidth, screenHeight);
        final boolean isLandscape = screenWidth > screenHeight;
        final int thumbnailWidth;
        final int thumbnailHeight;
        // Landscape swaps the sides, so the bitmap is portrait-shaped in both orientations.
        if (isLandscape) {
            thumbnailWidth = Math.round(screenHeight * scale);
            thumbnailHeight = Math.round(screenWidth * scale);
        } else {
            thumbnailWidth = Math.round(screenWidth * scale);
            thumbnailHeight = Math.round(screenHeight * scale);
        }

        Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight,
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        drawWallpaper(canvas, scale);
        if (fullThumbnail) {
            int countWorkspace = root.getChildCount();
            // Draws the middle child, such as child 2 of 5, not necessarily the screen on display.
            int currentScreen = countWorkspace / 2;
            View toDraw = root.getChildAt(currentScreen);
            if (isLandscape) {
                // In landscape the content shrinks further, to half of thumbnailHeight /
                // screenHeight overall. Example: 800×480 with a 200 px thumbnail gives scale 0.25,
                // a 120×200 bitmap and a content scale of about 0.208.
                final float proportion = (float) thumbnailHeight / screenHeight;
                final float widthExtraScale = (float) (proportion * (1d /2));
                final float contentScale = widthExtraScale / scale;
                canvas.scale(contentScale, contentScale);
                drawView(canvas, toDraw, contentScale * scale);
            } else {
                drawView(canvas, toDraw, scale);
            }
            saveThumbnailFile(bitmap, profileIndex, EXTRA_PANEL);
        } else {
            saveWallpaperThumbnailFile(bitmap, profileIndex);
        }
    }

    /**
     * Fits the longer side to the thumbnail dimension.
     */
    private float calculateWallpaperScale(int width, int height) {
        final int thumbnailSize = getResources()
                .getDimensionPixelSize(R.dimen.workspace_thumbnail_height);
        final float scale;
        if (width < height) {
            scale = (float) thumbnailSize / height;
        } else {
            scale = (float) thumbnailSize / width;
        }
        return scale;
    }

    /**
     * The canvas is already scaled, so the target size is the canvas size divided by scale. The
     * wallpaper fills the full height and is centred horizontally; a 960×800 wallpaper on a
     * 480×800 target gets bounds (-240, 0, 720, 800). Without a wallpaper a default image is
     * stretched to fill, and out-of-memory errors leave the area undrawn.
     */
    private void drawWallpaper(Canvas c, float scale) {
        Drawable wallpaper = null;
        try {
            wallpaper = ProfileUtils.getWallpaperBitmap(this);
        } catch (OutOfMemoryError e) {
            Logger.w(TAG, "OOM: Couldn't get wallpaper drawable, out of memory.");
        }
        int targetWidth = Math.round(c.getWidth() / scale);
        int targetHeight = Math.round(c.getHeight() / scale);
        if (wallpaper != null) {
            int wallpaperHeight = targetHeight;
            int wallpaperWidth = wallpaperHeight * wallpaper.getIntrinsicWidth()
                    / wallpaper.getIntrinsicHeight();
            wallpaper.setBounds((targetWidth - wallpaperWidth) / 2, 0,
                    (targetWidth + wallpaperWidth) / 2, targetHeight);
            wallpaper.draw(c);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                Bitmap defaultBitmap = BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.profile_switcher_default_thumbail, opts);
                BitmapDrawable defaultDrawable =
                        new BitmapDrawable(getResources(), defaultBitmap);
                defaultDrawable.setBounds(0, 0, targetWidth, targetHeight);
                defaultDrawable.draw(c);
            } catch (OutOfMemoryError e) {
                Logger.w(TAG, "Couldn't create default thumbnail", e);
            }
        }
    }

    /**
     * Draws the view's drawing cache centred in the scaled canvas, or the view itself when there
     * is no cache; the earlier cache setting is restored afterwards.
     */
    private void drawView(Canvas c, View view, float scale) {
        view.destroyDrawingCache();
        boolean enabled = view.isDrawingCacheEnabled();
        view.setDrawingCacheEnabled(true);
        try {
            Bitmap cache = view.getDrawingCache();
            if (cache != null) {
                final float deltaX = (float)
                        (c.getWidth() / scale - cache.getWidth()) / 2;
                final float deltaY = (float)
                        (c.getHeight() / scale - cache.getHeight()) / 2;
                c.drawBitmap(cache, deltaX, deltaY, null);
            } else {
                view.draw(c);
            }
        } finally {
            view.setDrawingCacheEnabled(enabled);
        }
    }

    /**
     * Writes the bitmap as PNG through ProfileUtils and also stores it in the in-memory thumbnail
     * cache for that profile and screen.
     */
    private void saveThumbnailFile(final Bitmap bitmap, int profileIndex, int screenId) {
        String thumbnailFilename =
                ProfileUtils.thumbnailFilenameForProfileIndex(profileIndex, screenId);
        ProfileUtils.writeWallpaperFile(this, thumbnailFilename,
                new ProfileUtils.WallpaperWriter() {
            public void write(OutputStream wallpaperOut) throws IOException {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, wallpaperOut);
            }
        });
        ProfileUtils.setThumbnailCacheEntry(profileIndex, screenId, bitmap);
    }

    /**
     * Same as saveThumbnailFile, for the wallpaper-only thumbnail and its cache.
     */
    private void saveWallpaperThumbnailFile(final Bitmap bitmap, int profileIndex) {
        String thumbnailFilename =
                ProfileUtils.wallpaperThumbnailFilenameForProfileIndex(profileIndex);

        ProfileUtils.writeWallpaperFile(this, thumbnailFilename,
                new ProfileUtils.WallpaperWriter() {
            public void write(OutputStream wallpaperOut) throws IOException {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, wallpaperOut);
            }
        });
        ProfileUtils.setWallpaperThumbnailCacheEntry(profileIndex, bitmap);
    }

    public void dumpState() {
        Logger.d(TAG, "BEGIN launcher2 dump state for launcher " + this);
        Logger.d(TAG, "mWorkspaceLoading=" + mWorkspaceLoading);
        Logger.d(TAG, "mRestoring=" + mRestoring);
        Logger.d(TAG, "mWaitingForResult=" + mWaitingForResult);
        Logger.d(TAG, "mDesktopItems.size=" + mDesktopItems.size());
        Logger.d(TAG, "mFolders.size=" + mFolders.size());
        mModel.dumpState();
        Logger.d(TAG, "END launcher2 dump state");
    }

    public boolean isPreviewsEnabled() {
        return mPanelPreviewsEnabled;
    }

    public boolean isFrustumSet() {
        return mFrustumSet;
    }

    void updateWallpaperThumbnailCache(Context context) { }

    /**
     * -200 is the only value that selects the hotseat strategy.
     */
    private AddItemStrategy getAddItemStrategy(){
        AddItemStrategy strategy;
        switch (mAddItemContainer) {
            case -200: // hotseat container
                strategy = mAddHotSeatStrategy;
                break;
            default:
                strategy = mAddDesktopStrategy;
        }

        return strategy;
    }

    /**
     * Mirror-mode changes switch between sensor and no-sensor orientation, with other states
     * ignored; screen-off makes handleWallpaperOffset suggest the wallpaper size again.
     */
    private class HomeBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(MIRROR_PUBLIC_STATE)) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    final int conn = extras.getInt(MIRROR_STATE);
                    if (conn == 1) {
                        Logger.i(TAG, "MirrorMode Enabled");
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else if (conn == 0) {
                        Logger.i(TAG, "MirrorMode Disabled");
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                } else {
                    Logger.i(TAG, "Intent MIRROR_PUBLIC_STATE has no extra MIRROR_STATE: does nothing.");
                }
            }
            else if( action.equals( Intent.ACTION_SCREEN_OFF ) ){
                handleWallpaperOffset(context, action);
            }
        }
    }

    /**
     * Switches the window pixel format between opaque and translucent.
     */
    public void setWindowOpaque(boolean opaque) {
        final Window window = getWindow();
        WindowManager.LayoutParams wParams = window.getAttributes();
        wParams.format = opaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        window.setAttributes(wParams);

    }

    /**
     * Starts true and flips in onResume and onPause; onLongClick and isHomePaused read it.
     */
    private boolean mPaused = true;

    public boolean isHomePaused() {
        return mPaused;
    }

    /**
     * Logs Dalvik, native and other memory figures, plus native heap and allocation counters.
     */
    public void printMemoryInfo(){
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        String memInfoText = String.format("dalvikPrivateDirty:%d; dalvikPss:%d ;dalvikSharedDirty:%d; nativePrivateDirty:%d; nativePss:%d; nativeSharedDirty:%d; otherPrivateDirty:%d; otherPss:%d; otherSharedDirty:%d; \n",
                memInfo.dalvikPrivateDirty,memInfo.dalvikPss,memInfo.dalvikSharedDirty,memInfo.nativePrivateDirty,memInfo.nativePss,memInfo.nativeSharedDirty,memInfo.otherPrivateDirty,memInfo.otherPss,memInfo.otherSharedDirty);

        Logger.i(TAG,"memoryInfo: "+memInfoText);

        Logger.i(TAG,"Heap : "+Debug.getNativeHeapSize() +" allocated: "+ Debug.getNativeHeapAllocatedSize() + " free: " + Debug.getNativeHeapFreeSize());
        Logger.i(TAG,"Thread : "+Debug.getThreadAllocSize() +" Count: "+ Debug.getThreadAllocCount()+ " External alloc size: " + Debug.getThreadExternalAllocSize() + "External alloc count: "+ Debug.getThreadExternalAllocCount());
        Logger.i(TAG,"Global : "+Debug.getGlobalAllocSize() +" count: "+Debug.getGlobalAllocCount() + " ExternalSize: " + Debug.getGlobalExternalAllocSize() + " external count: " + Debug.getGlobalExternalAllocCount() + " External Free size: "+ Debug.getGlobalExternalFreedSize() + " External free count : "+ Debug.getGlobalExternalFreedCount());
    }

    /**
     * Runs, 500 ms later, the action the debug screen chose by result code. 2 clears the favorites
     * table and kills the process, 3 fills screens with shortcuts, 4 and 5 fill screens with 4×4
     * or 1×1 widgets, and 6 kills the process.
     */
    private void handleDebugAction(final int resultCode) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                switch (resultCode) {
                case 2:
                    debugClearDB();
                    break;
                case 3:
                    debugFillWithShortcuts();
                    break;
                case 4:
                    debugFillWithWidgets(4,
                            "com.motorola.blur.quickcontact",
                            "com.motorola.blur.quickcontact.QuickContactWidget");
                    break;
                case 5:
                    debugFillWithWidgets(1,
                            "com.motorola.togglewidgets",
                            "com.motorola.togglewidgets.AirplaneModeToggle");
                    break;
                case 6:
                    debugRestartHome();
                    break;
                }
            }
        }, 500L);
    }

    /**
     * Deletes every favorites row in one transaction, then kills the process, so the next start
     * reads the emptied table.
     */
    void debugClearDB() {
        SQLiteDatabase db = openOrCreateDatabase("launcher.db", 0, null);
        db.beginTransaction();
        db.execSQL("DELETE FROM favorites;");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    void debugRestartHome() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Binds one new widget id to the component, then places that same id at every position where a
     * size×size block fits, for the number of screens set in preferences. Size 4 gives one
     * position per screen, and size 1 gives 16.
     */
    void debugFillWithWidgets(int size, String packageName, String className) {
        ComponentName cn = new ComponentName(packageName, className);

        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        mAppWidgetManager.bindAppWidgetId(appWidgetId, cn);

        WorkspacePanelView.CellInfo cellInfo = new WorkspacePanelView.CellInfo();
        Intent data = new Intent();
        data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen count comes from a preference string defaulting to "1"; a non-numeric value
        // throws NumberFormatException.
        int screenNums = Integer.parseInt(preferences.getString(
                size == 4 ? "fill_4x4_widgets" : "fill_1x1_widgets", "1"));

        int screen, cellX, cellY;
        for (screen = 0; screen < screenNums; ++screen) {
            mWorkspace.setCurrentScreen( screen );
            for (cellX = 0; cellX < (4 - size + 1); ++cellX) {
                for (cellY = 0; cellY < (4 - size + 1); ++cellY) {
                    cellInfo.cell = null;
                    cellInfo.cellX = cellX;
                    cellInfo.cellY = cellY;
                    cellInfo.screen = screen;
                    cellInfo.spanX = size;
                    cellInfo.spanY = size;
                    cellInfo.valid = true;

                    completeAddAppWidget(data, cellInfo);
                }
            }
        }
        mWorkspace.setCurrentScreen( mWorkspace.getDefaultScreen() );
    }

    /**
     * Adds 16 mock shortcuts per screen for the configured number of screens. completeAddShortcut
     * replaces the screen with the current one, which the loop has just set, and each add searches
     * from cell (0, 0).
     */
    void debugFillWithShortcuts() {
        if (mAddItemCellInfo == null) {
            mAddItemCellInfo = new WorkspacePanelView.CellInfo();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int screenNums = Integer.parseInt(preferences.getString("fill_shortcuts", "1"));

        for (int i = 0; i < screenNums; ++i) {
            mWorkspace.setCurrentScreen( i );
            for (int j = 0; j < 16; ++j) {
                ShortcutInfo si = createMockShortCut(i);
                mAddItemCellInfo.cell = null;
                mAddItemCellInfo.cellX = 0;
                mAddItemCellInfo.cellY = 0;
                mAddItemCellInfo.screen = 0;
                mAddItemCellInfo.spanX = 1;
                mAddItemCellInfo.spanY = 1;
                mAddItemCellInfo.valid = true;
                mAddDesktopStrategy.completeAddShortcut(si);
            }
        }
        mWorkspace.snapToScreen(mWorkspace.getCurrentScreen());
    }

    /**
     * A 1×1 desktop application item titled "Debug" that launches a fixed alarm clock activity.
     */
    private ShortcutInfo createMockShortCut(int screen) {
        ShortcutInfo item = new ShortcutInfo();
        item.cellX = 0;
        item.cellY = 0;
        item.screen = screen;
        item.spanX = 1;
        item.spanY = 1;
        item.title = "Debug";
        item.customIcon = false;

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.motorola.blur.alarmclock",
                "com.motorola.blur.alarmclock.AlarmClock");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        item.intent = intent;
        // desktop container, application item
        item.container = -100L;
        item.itemType = 0;

        return item;
    }

    /**
     * On screen-off it installs a configuration receiver, replacing any earlier one, so a rotation
     * while the screen is off also triggers a new suggestion. In every case it then suggests a
     * wallpaper size for the current configuration; onResume removes that receiver.
     */
    private void handleWallpaperOffset( final Context context,
            final String action ){

        if( action.equals( Intent.ACTION_SCREEN_OFF) ){
            if( mDisplayOffBroadcastReceiver != null ){
                try{
                    context.unregisterReceiver( mDisplayOffBroadcastReceiver );
                }
                catch( IllegalArgumentException iae ){
                    Logger.e( TAG, "Exception=" + iae );
                }
                finally{
                    mDisplayOffBroadcastReceiver = null;
                    Logger.d( TAG, "mDisplayOffBroadcastReceiver != null in screen off" );
                }
            }

            mDisplayOffBroadcastReceiver = new BroadcastReceiver(){

                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // Calls back in with the configuration action, which skips the receiver setup
                    // and only recomputes the size.
                    if( action.equals( Intent.ACTION_CONFIGURATION_CHANGED ) ){
                        handleWallpaperOffset( context, action );
                    }
                }

            };

            final IntentFilter displayConfigFilter = new IntentFilter();
            displayConfigFilter.addAction( Intent.ACTION_CONFIGURATION_CHANGED );
            context.registerReceiver( mDisplayOffBroadcastReceiver, displayConfigFilter );
        }

        final Configuration configuration = getResources().getConfiguration();
        final Display display = getWindowManager().getDefaultDisplay();

        final int width = display.getWidth();
        final int height = display.getHeight();

        if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ){

            if( configuration.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES ){
                // landscape with the hard keyboard hidden: use the swapped display dimensions
                suggestWallpaperDimensions( height * WALLPAPER_SCREENS_SPAN, width );
            }
            else{
                suggestWallpaperDimensionsForLandscape( width, height );
            }
        }
        else{
            suggestWallpaperDimensions( width * WALLPAPER_SCREENS_SPAN , height );
        }
    }

    /**
     * Thread that posts memory and FPS text to mInfoText every mRefreshRate milliseconds until
     * stopUpdater or an interrupt.
     */
    private class InfoTextUpdater extends Thread {
        boolean mShallShowMemInfo;
        boolean mShallShowFPS;
        private final int mRefreshRate;
        private boolean mShallRun;

        public InfoTextUpdater(boolean showMemInfo, boolean showFPS,
                int refreshRate) {
            super("InfoTextUpdater");
            this.mShallRun = true;
            this.mShallShowMemInfo = showMemInfo;
            this.mShallShowFPS = showFPS;
            this.mRefreshRate = refreshRate;
        }

        public void stopUpdater() {
            mShallRun = false;
        }

        @Override
        public void run() {

            while (mShallRun) {
                mHandler.post(new Runnable() {

                    public void run() {
                        StringBuffer infoText = new StringBuffer();
                        if (InfoTextUpdater.this.mShallShowMemInfo)
                            infoText.append(generateMemInfo()).append(" ");

                        if (InfoTextUpdater.this.mShallShowFPS)
                        {
                            infoText.append("FPS:"+PerformanceCounters.getLastReportedFPS());
                        }

                        mInfoText.setText(infoText);
                    }
                });

                try {
                    sleep(mRefreshRate);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop after the current post.
                    mShallRun = false;
                }
            }
        }

        /**
         * Generates a string with memory information.
         *
         * @return formated string
         */
        String generateMemInfo() {
            Debug.MemoryInfo memData = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memData);
            final String result = String.format("dPss:%d nPss:%d",
                    memData.dalvikPss,
                    memData.nativePss);
            return result;
        }

    }

    /**
     * On a wallpaper change it refreshes the thumbnail cache during a profile switch with a static
     * wallpaper, and always redraws the current screen.
     */
    class WallpaperObserver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final WorkspaceView workspace = mWorkspace;
            if (ProfileUtils.isProfileChanging() && !workspace.isLiveWallpaper()) {
                updateWallpaperThumbnailCache(context);
            }
            workspace.getChildAt(workspace.getCurrentScreen()).invalidate();
        }
    }

    /**
     * Its Handler is created with the activity on the main thread, so onChange is delivered there.
     */
    private class AppWidgetResetObserver extends ContentObserver {

        public AppWidgetResetObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onAppWidgetReset();
        }
    }

    class CloseSystemDialogsIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            closeSystemDialogs();
        }
    }

    /**
     * Controls the add dialog. mWaitingForResult is set when it shows and cleared on cancel, or on
     * a dismiss not caused by a choice. mClicked lets onDismiss tell a choice from a plain
     * dismissal, so the flag stays set for the picker.
     */
    class CreateShortcut implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
            DialogInterface.OnShowListener {

        private boolean mClicked;

        Dialog createDialog() {
            // Each dialog gets a new adapter; onPrepareDialog loads its entries for the current
            // strategy.
            mAddAdapter = new AddAdapter(HomeActivity.this);

            final AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle(getString(R.string.menu_item_add_item_home_screen));
            builder.setAdapter(mAddAdapter, this);
            builder.setInverseBackgroundForced(true);

            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
            dialog.setOnShowListener(this);

            return dialog;
        }

        public void onCancel(DialogInterface dialog) {
            mWaitingForResult = false;
            ((AlertDialog) dialog).getListView().setSelectionAfterHeaderView();
            cleanup();
        }

        /**
         * Snaps back to the current screen whatever the outcome.
         */
        public void onDismiss(DialogInterface dialog) {
            if (!mClicked) {
                mWaitingForResult = false;
            }
            mClicked = false;
            mWorkspace.snapToScreen(mWorkspace.getCurrentScreen());
        }

        private void cleanup() {
            try {
                dismissDialog(DIALOG_CREATE_SHORTCUT);
            } catch (Exception e) {
                // An exception is thrown if the dialog is not visible, which is fine
            }
        }

        /**
         * Dismisses the dialog first, then starts the picker for the chosen entry's action tag.
         */
        public void onClick(DialogInterface dialog, int which) {
            ((AlertDialog) dialog).getListView().setSelectionAfterHeaderView();
            cleanup();

            final AddAdapter.ListItem item = (AddAdapter.ListItem) mAddAdapter.getItem(which);
            processAddItemClick(item.actionTag);
            mClicked = true;
        }

        public void onShow(DialogInterface dialog) {
            mWaitingForResult = true;
        }
    }

    /**
     * Rename dialog. Its positive button writes the new title, and the cancel and negative paths,
     * as well as changeFolderName itself, end in cleanup, which dismisses the dialog and clears
     * mFolderInfo and mWaitingForResult.
     */
    class RenameFolder {
        EditText mInput;

        Dialog createDialog() {
            final View layout = View.inflate(HomeActivity.this, R.layout.rename_folder, null);
            mInput = (EditText) layout.findViewById(R.id.folder_name);

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setIcon(0);
            builder.setTitle(getString(R.string.rename_folder_title));
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cleanup();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cleanup();
                        }
                    });
            builder.setPositiveButton(getString(R.string.rename_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            changeFolderName();
                        }
                    });
            builder.setView(layout);

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface d) {
                    mWaitingForResult = true;
                    mInput.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mInput, 0);
                }
            });

            return dialog;
        }

        /**
         * An empty name changes nothing. Otherwise the folder is fetched again from mFolders by
         * id, renamed and written to the database. The icon is updated in place, or the workspace
         * is reloaded when loading is in progress or no icon view is found.
         */
        void changeFolderName() {
            final String name = mInput.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                // Make sure we have the right folder info
                mFolderInfo = mFolders.get(mFolderInfo.id);
                mFolderInfo.title = name;
                WorkspaceModel.updateItemInDatabase(HomeActivity.this, mFolderInfo);

                if (mWorkspaceLoading) {
                    mModel.startLoader(HomeActivity.this, false);
                } else {
                    final FolderIcon folderIcon = (FolderIcon)
                            mWorkspace.getViewForTag(mFolderInfo);
                    if (folderIcon != null) {
                        folderIcon.setText(name);
                        folderIcon.requestLayout();
                        mWorkspace.requestLayout();
                    } else {
                        mWorkspaceLoading = true;
                        mModel.startLoader(HomeActivity.this, false);
                    }
                }
            }
            cleanup();
        }

        void cleanup() {
            dismissDialog(DIALOG_RENAME_FOLDER);
            mWaitingForResult = false;
            mFolderInfo = null;
        }

        public void onDismiss(DialogInterface dialog) {
            mWaitingForResult = false;
        }
    }

}
