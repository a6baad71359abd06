package com.motorola.blur.apps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.HomeApplication;
import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.RenderTargetListener;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.android.utils.GLSurfaceView;
import com.motorola.ui3dv2.android.utils.Utils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.widget3d.AdapterView3D;
import com.motorola.widget3d.SceneManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays the set of applications in a 3D grid. Launching one of
 * them sends the intent to start the application.
 */
public class AppsActivity extends Activity implements View.OnTouchListener
{
    //*************************************************************************
    //        constants
    //*************************************************************************
    static final public String TAG = "Launcher";
    private static final String LOCALIZE_PREFIX = "localize_key_";
    private static final int LOCALIZE_PREFIX_LEN = LOCALIZE_PREFIX.length();

    private Handler mHandler;
    private boolean mInitialized;
    // To handle the keys when panel is close while rendering 3d apps
    SpannableStringBuilder mEnteredKeys;
    private Runnable mInit3DRunnable;
    private boolean mNeedToOpenMenu;

    //*************************************************************************
    //        members
    //*************************************************************************
    private SceneManager mSceneManager;
    private ActivityRenderTarget mRenderTarget;
    private World3D mWorld3D;
    private GLSurfaceView mGlSurface;
    private AdapterView3D mAppsGrid;
    AppsView mAppsView;
    private FrameLayout mParentLayout;
    private Camera mCamera;

    //*************************************************************************
    //        constructors / finalizers
    //*************************************************************************
    public AppsActivity()
    {
        mEnteredKeys = null;
        mHandler = new Handler();
        mInitialized = false;
        mInit3DRunnable = null;
        mNeedToOpenMenu = false;
    }

    @Override
    protected void onCreate(final Bundle savedState)
    {
        super.onCreate(savedState);

        Log.v(TAG, "AppsActivity onCreate");

        final Intent intent = getIntent();
        if (intent == null)
        {
            finish();
        }

        // Use the fade-in window animation for entry
        getWindow().setWindowAnimations(R.anim.all_apps_2d_fade_in);

        mEnteredKeys = new SpannableStringBuilder();
        Selection.setSelection(mEnteredKeys, 0);

        // Initialize the 3d view.  This also initializes the layout of all the apps.
        init3DView(intent);

        // Setup a broadcast reciever to close for home key and recents key
        final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mCloseSystemDialogsReceiver, filter);
    }

    //*************************************************************************
    //        private methods
    //*************************************************************************
    /**
     * Initialize 3d rendering components for AppsView.
     *
     * @param intent the launcher intent which started the AppsActivity; the intent is
     *               used to initialize the AppsView.
     */
    private void init3DView(final Intent intent)
    {
        // Initialize the 3D.
        mWorld3D = World3D.createWorld3D(this);
        mRenderTarget = Utils.createActivityRenderTarget(mWorld3D,
            Utils.createGLSurfaceView(this, false, 16, 0));
        mRenderTarget.setBackgroundColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Frames are drawn only when a redraw is requested, not continuously.
        mRenderTarget.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mRenderTarget.addRenderTargetListener(new RenderTargetListener() {
            @Override
            public void resized(final int width, final int height) {
                // Each resize cancels the still-pending init runnable, so a burst of resizes
                // builds the grid from the last size reported before the handler runs.
                if (mInit3DRunnable != null) {
                    mHandler.removeCallbacks(mInit3DRunnable);
                }
                mInit3DRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Build the grid only once, on the first resize
                        if (!mInitialized) {
                            displayGrid(width, height, intent);
                            mInitialized = true;
                        }
                    }
                };
                mHandler.post(mInit3DRunnable);
            }
        });
        mCamera = new Camera(mRenderTarget, 164);
        mWorld3D.addGraph(mCamera);
        mGlSurface = mRenderTarget.getGLSurface();
        mGlSurface.setPreserveEGLContextOnPause(false);
        mGlSurface.setOnTouchListener(this);

        mParentLayout = new FrameLayout(this);
        mParentLayout.addView(mGlSurface);
        setContentView(mParentLayout);
        // SceneManager is a singleton; getInstance() is only valid after create() with this world,
        // render target and camera.
        SceneManager.create(mWorld3D, mRenderTarget, mCamera);
        mSceneManager = SceneManager.getInstance();

    }

    private void displayGrid(int width, int height, Intent intent)
    {
        View contentView = LayoutInflater.from(this).inflate(R.layout.apps_view, null);
        View appsLayout = contentView.findViewById(R.id.apps_view);
        mAppsView = (AppsView) appsLayout;
        // onCreateOptionsMenu set this flag if the menu key came before the grid existed; the menu
        // is opened now so that press is not lost.
        if (mNeedToOpenMenu) {
            openOptionsMenu();
            mNeedToOpenMenu = false;
        }
        // The view is attached before processIntent and onStart, so both run against a view that
        // is already in the layout.
        mParentLayout.addView(mAppsView);
        mAppsView.processIntent(intent);
        mAppsView.onStart(false);
        mAppsGrid = (AdapterView3D) mAppsView.findViewById(R.id.apps_main_grid);
        // Start the entry animation if enabled
        if (isWindowAnimationEnabled()) {
            mAppsGrid.startEntryAnimation();
        }
        // The grid node is added after the entry animation starts, so its first rendered frame is
        // already animating.
        mWorld3D.addGraph(mAppsGrid.getNode());

        // Sized from the same surface dimensions the grid was built with.
        setupBackground(width, height);
    }

    private void setupBackground(int width, int height) {
        BitmapFactory.Options BitmapOptions = new BitmapFactory.Options();
        BitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Turning off scaling keeps outWidth/outHeight in raw image pixels rather than
        // density-scaled ones, which the tile factor below relies on.
        BitmapOptions.inScaled = false;
        // First pass reads only the size, without allocating pixels; the flag must be reset before
        // the texture decode, or it would get no pixels.
        BitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.apptray_background, BitmapOptions);
        int bWidth = BitmapOptions.outWidth;
        int bHeight = BitmapOptions.outHeight;
        BitmapOptions.inJustDecodeBounds = false;

        Texture2DState tstate = new Texture2DState(
                new Es2BitmapTextureImage(R.drawable.apptray_background, BitmapOptions));
        tstate.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        tstate.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        tstate.setWrap(Texture2DState.TextureWrap.GL_REPEAT, Texture2DState.TextureWrap.GL_REPEAT);
        // x s,y t,u v,rgba
        QuadShape shape = new QuadShape(width, height, tstate, 0f,0f,1f,1f, 255,255, -1,-1);

        // set up mode back to the standard use-alpha
        BlendState astate = new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                                           BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA);
        shape.setBlend(astate);
        shape.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld3D), RenderManager.AUTO_MASK);

        final float userOffset = -260.0f;
        float pixelPerfectZ = mCamera.getPixelPerfectZ();
        // The quad is pushed 260 units past the pixel-perfect depth and scaled by the depth ratio.
        // For example, a pixel-perfect Z of 1000 gives Z 740 and scale 0.74.
        final float userScale = (pixelPerfectZ + userOffset) / pixelPerfectZ;
        shape.setLocalTranslation(new Vector3f(0,0,pixelPerfectZ + userOffset));
        shape.setLocalScale(userScale);
        // Integer division truncates: a 480-pixel surface over a 100-pixel bitmap gives 4 tiles,
        // and a bitmap wider than the surface gives 0.
        tstate.setTileFactor(width / bWidth, height / bHeight);
        mWorld3D.addGraph(shape);
    }

    public boolean isWindowAnimationEnabled()
    {
        // A scale of 0 means animations are turned off; an absent setting counts as 1.0, so it
        // counts as enabled.
        return (Settings.System.getFloat(this.getContentResolver(),
            Settings.System.TRANSITION_ANIMATION_SCALE, 1.0f) > 0.0f);
    }

    //*************************************************************************
    //        overrides
    //*************************************************************************

    @Override
    protected void onStart() {
       super.onStart();
       if (mAppsView != null)
          mAppsView.onStart(false);
    }

    @Override
    protected void onStop() {
       super.onStop();
       if (mAppsView != null)
          mAppsView.onStop(false);
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
       // onPause already paused both; pausing again is skipped so each is paused once before
       // teardown.
       if (!mSceneManager.isActivityPaused()) {
          mSceneManager.pause();
          mRenderTarget.onPause();
       }
       mSceneManager.destroy();
       mSceneManager = null;
       mRenderTarget.destroy();
       mRenderTarget = null;
       mWorld3D.destroy();
       mWorld3D = null;
       // Keeps a queued grid build from running against the destroyed world.
       mHandler.removeCallbacks(mInit3DRunnable);
       unregisterReceiver(mCloseSystemDialogsReceiver);
       // The next localizeGroupName call rebuilds the map from resources.
       sGroupNameMap = null;
    }

    @Override
    protected void onPause() {
       super.onPause();
       mSceneManager.pause();
       mRenderTarget.onPause();
    }

    @Override
    protected void onResume() {
       super.onResume();
       mSceneManager.resume();
       // Children are invalidated and laid out again before rendering resumes.
       if (mAppsGrid != null) {
          mAppsGrid.invalidateChildren();
          mAppsGrid.requestLayout(true);
       }
       mRenderTarget.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // If this is the first time we're being launched, skip processing the intent.
        // It will be processed in displayGrid(...) when the first resize occurs.
        if ( mAppsView != null) {
            mAppsView.processIntent(intent);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        if (mAppsView != null)
        {
            AppsView.onCreateOptionsMenu(menu);
            return true;
        }
        // Need to open the options menu after the apps view has been initialized
        mNeedToOpenMenu = true;
        // Returning false keeps the menu from showing now; displayGrid opens it later.
        return false;
    }

    /**
    * {@inheritDoc}
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean result = super.onPrepareOptionsMenu(menu);

      if (mAppsView != null)
      {
         result = mAppsView.onPrepareOptionsMenu(menu, true);
      }

      return result;
   }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        return ((mAppsView != null) && mAppsView.onOptionsItemSelected(item))
            ? true
            : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The superclass gets the key first; a key it consumes never reaches the search buffer.
        if (super.onKeyDown(keyCode, event))
        {
            return true;
        }

        boolean handled = false;

        if (keyCode != KeyEvent.KEYCODE_ENTER)
        {
            // Attach custom input filter so we know when search has started. This is needed to
            // know whether to close out apps view when focus changes to the search box.
            mEnteredKeys.setSpan(mKeyWatcher, 0, mEnteredKeys.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Typed characters are inserted at the buffer's selection, which is why the selection
            // is kept at a valid position.
            if (TextKeyListener.getInstance().onKeyDown(mAppsView, mEnteredKeys, keyCode, event))
            {
                return true;
            }
        }

        return handled;
    }

    // Custom text watcher class to be notified when text first starts entered manually in the apps
    // view a.k.a 3d apps.
    private final TextWatcher mKeyWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int before,
            int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before,
            int after)
        {
        }

        public void afterTextChanged(Editable s)
        {
            if (mAppsView != null && mEnteredKeys != null)
            {
                // Fires only once the buffer holds text, not when it is emptied.
                if (mEnteredKeys.length() > 0)
                {
                    // Since a new dialog is showing now, wait for this KeyDown event to finish
                    // processing and run once this key event has been fully processed and is off of
                    // the stack.
                    mAppsView.getHandler().post(new Runnable()
                    {
                        public void run()
                        {
                            onSearchRequested();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void startSearch(final String initialQuery,
                            final boolean selectInitialQuery,
                            final Bundle appSearchData,
                            final boolean globalSearch) {
        // In case the entire search was typed in before this dialog was initialized, allow this to
        // search what has been typed so far.
        String query = initialQuery;
        // A null query means the call came from onSearchRequested. The buffered keys become the
        // query, and the buffer is emptied, stripped of the watcher span and given a valid cursor
        // again.
        if (query == null && mEnteredKeys != null)
        {
            query = mEnteredKeys.toString();
            mEnteredKeys.clear();
            mEnteredKeys.clearSpans();
            Selection.setSelection(mEnteredKeys, 0);
        }

        if (mAppsView != null) {
            mAppsView.onSearchRequested(query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Routes through startSearch with a null query so the buffered keys are used.
        startSearch(null, false, null, true);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed()
    {
        // The superclass is never called, so the activity does not finish on Back unless AppsView
        // makes it.
        if (mAppsView != null) {
            mAppsView.onBackPressed();
        }
    }

    //*************************************************************************
    //        public methods
    //*************************************************************************

    /**
     * Mark an application intent as being recently used
     */
    void markAsLaunched(final Intent intent)
    {
        final HomeApplication app = (HomeApplication) getApplication();
        app.getAppsModel().markAsUsed(intent);
    }

    /**
     * Launches the intent referred by the clicked shortcut.
     *
     * @param intent The intent of the shortcut, representing the application
     *               to launch.
     * @param tag Optional. If specified, error messages and debug messages will include this tag.
     */
    public void startActivitySafely(final Intent intent, final Object tag)
    {
      startActivitySafely(intent, tag, false);
    }

    /**
     * Launches the intent referred by the clicked shortcut.
     *
     * @param intent The intent of the shortcut, representing the application
     *               to launch.
     * @param tag Optional. If specified, error messages and debug messages will include this tag.
     * @param bForce Optional. If bForce is true, when the Intent is unable to launch, we'll try
     *               to launch the most similar Intent for Recent task.
     */
    public void startActivitySafely(final Intent intent,
                                    final Object tag,
                                    final boolean bForce)
    {
        // New-task flag, needed to start another app's activity as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean isLaunched = false;
        if ((intent != null) && (intent.getComponent() != null))
        {
            try
            {
                startActivity(intent);
                isLaunched = true;
                if ((intent.getComponent() != null) && (intent.getComponent().getPackageName() != null))
                {
                    String NoOrienAnimPkg = getResources().getString(R.string.no_orien_anim_pkg);
                    String intentPkg = intent.getComponent().getPackageName();

                    // This is a substring check on the resource string, so a package matches if it
                    // appears anywhere in it.
                    if (NoOrienAnimPkg != null && NoOrienAnimPkg.contains(intentPkg))
                    {
                        overridePendingTransition(0, 0);
                    }
                }
            }
            catch (final ActivityNotFoundException e)
            {
                Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();

                if (tag != null)
                {
                    Log.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
                }
            }
            catch (final SecurityException e)
            {
                GroupItem group = mAppsView.getCurrentGroupItem();
                // Recovery is only tried when the caller forces it and the current group has type
                // 1; otherwise a permission failure only shows the toast.
                if (bForce && group != null && group.getType() == 1)
                {
                    // Launch the most similar Intent if its items are under Recent Group
                    // This could avoid the case that the original Intent crashes the launch
                    isLaunched = false; // Which would be modified after similar Intent is found

                    // In this branch tag must be an ApplicationInfo; any other non-null type
                    // throws ClassCastException.
                    ApplicationInfo tapp = (ApplicationInfo) tag;
                    ApplicationInfo similarApp = null;
                    if ((tapp != null) && (tapp.intent != null))
                    {
                        ArrayList<ApplicationInfo> tl = new ArrayList<ApplicationInfo>();
                        // A -1 return together with a non-empty list is the case where candidates
                        // were collected.
                        if (mAppsView.findAppByComponent(tapp.intent.getComponent(), tl) == -1 &&
                            (tl != null) && (tl.size() > 0))
                        {
                            // NOTICE: The findApp process here is based on assumption of
                            // original findApp method (find until first matched item is found).
                            // If the findAppByComponent is extended to a new version,
                            // the new assumption of that version should be considered here.
                            for (int i = 0; i < tl.size(); i++)
                            {
                                ApplicationInfo x = tl.get(i);
                                if ((x != null) && (x.intent != null) && (x.intent.getComponent() != null))
                                {
                                    // The first valid candidate is taken as is; later ones replace
                                    // it only if they are MAIN/LAUNCHER intents whose short class
                                    // name is closer to the failed one.
                                    if (similarApp == null)
                                    {
                                        similarApp = x;
                                    }
                                    else if (x.intent.getAction() == Intent.ACTION_MAIN &&
                                             x.intent.getCategories().contains(Intent.CATEGORY_LAUNCHER) &&
                                             moreSimilar(x.intent.getComponent().getShortClassName(),
                                                         similarApp.intent.getComponent().getShortClassName(),
                                                         intent.getComponent().getShortClassName()))
                                    {
                                        similarApp = x;
                                    }
                                }
                            }
                            // the seemed to be most similar item hesitate from 2 possibilities below
                            // 1) if the representative has most common characters with the original Intent
                            // 2) if there's no characters in common, choose the first one that could be launched
                            isLaunched = true;
                            // Retried with bForce false, so a second SecurityException cannot
                            // recurse again.
                            startActivitySafely(similarApp.intent, tag, false);
                            Logger.w(TAG, "Forced Launch the most similar Intent for Recent task. tag = " + tag);
                        }
                    }
                    if (!isLaunched)
                    {
                        Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                        if (tag != null)
                        {
                            Logger.e(TAG, "Launcher does not have the permission to launch " + intent +
                                          ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                                          "or use the exported attribute for this activity. "
                                          + "tag=" + tag + " intent=" + intent, e);
                        }
                    }
                }
                else
                {
                    isLaunched = false;
                    Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                    if (tag != null)
                    {
                        Logger.e(TAG, "Launcher does not have the permission to launch " + intent +
                                      ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                                      "or use the exported attribute for this activity. "
                                      + "tag=" + tag + " intent=" + intent, e);
                    }
                }
            }

            if (isLaunched)
            {
                markAsLaunched(intent);
            }
        }
    }

    /**
     * Returns true if newString should replace oldString as the closer match to originalString.
     * When both grades are non-negative, the longer common prefix wins. Otherwise, the lower grade
     * wins, so an exact match (-1) beats any prefix. For example, against "MainActivity", new
     * "MainActivity" (-1) beats old "MailActivity" (3).
     */
    private boolean moreSimilar(String newString, String oldString, String originalString)
    {
        boolean bMoreSimilar = false;
        int newSimilarGrade = getSimilarGrade(newString, originalString);
        int oldSimilarGrade = getSimilarGrade(oldString, originalString);

        if (newSimilarGrade >= 0 && oldSimilarGrade >= 0)
        {
            if (newSimilarGrade > oldSimilarGrade)
                bMoreSimilar = true;
        }
        else
        {
            if (newSimilarGrade < oldSimilarGrade)
                bMoreSimilar = true;
        }
        return bMoreSimilar;
    }

    // Length of the common prefix; -1 if both strings are equal or both are null
    private int getSimilarGrade(String s1, String s2)
    {
        int grade = 0;

        if (s1 == null && s2 == null)
            grade = -1;
        else if (s1 == null || s2 == null)
            grade = 0;
        else
        {
            if (s1.equals(s2))
                grade = -1;
            else
            {
                // "MainActivity" against "MailActivity" grades 3.
                int sLength = Math.min(s1.length(), s2.length());

                for (int i = 0; i < sLength; i++)
                {
                    if (s1.charAt(i) == s2.charAt(i))
                        grade++;
                    else
                        break;
                }
            }
        }
        return grade;
    }


    static HashMap<String, String> sGroupNameMap;
    public static void clearGroupNameMap()
    {
        sGroupNameMap = null;
    }
    /**
     * name must not be null. Names without the prefix are returned unchanged; prefixed names are
     * looked up by the text after the prefix.
     */
    public static String localizeGroupName(String name, Resources res)
    {
        String result;
        if (name.startsWith(LOCALIZE_PREFIX))
        {
            // The map is built once from two parallel resource arrays and cached statically until
            // it is cleared.
            if (sGroupNameMap == null)
            {
                sGroupNameMap = new HashMap<String, String>();
                String[] groupNameKeys = res.getStringArray(R.array.apps_group_name_key);
                String[] currentGroupNames = res.getStringArray(R.array.apps_group_name);
                int keyLen = groupNameKeys.length;
                int currentLen = currentGroupNames.length;

                // When the lengths differ the map stays empty, so every later lookup misses until
                // the map is cleared.
                if (keyLen != currentLen)
                {
                    Logger.w(TAG, "Mismatch in localizable app group name arrays");
                }
                else
                {
                    for (int i = 0; i < keyLen; ++i)
                    {
                        sGroupNameMap.put(groupNameKeys[i].substring(LOCALIZE_PREFIX_LEN),
                            currentGroupNames[i]);
                    }
                }
            }

            // A miss returns the key without its prefix, for example "localize_key_games" gives
            // "games".
            result = name.substring(LOCALIZE_PREFIX_LEN);
            String localized = sGroupNameMap.get(result);
            if (localized == null)
            {
                Logger.w(TAG, "localizable app group not found: ", result);
            }
            else
            {
                result = localized;
            }
        }
        else
        {
            result = name;
        }

        return result;
    }

    /**
     * One of our child Views has been touched.  Pass this event to the World3D PickManager.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
       // Events arriving after onDestroy has cleared the render target are dropped.
       if (mRenderTarget != null)
       {
          mWorld3D.getPickManager().processEvent(mRenderTarget, event);
       }
       // Always true: every touch on the surface counts as consumed, even when dropped.
       return true;
    }

    //*************************************************************************
    //        inner classes
    //*************************************************************************
    // A BroadcastReceiver listening for any changed active windows.  If the Apps Activity
    // is no longer in focus (most likely because the user navigated to another window),
    // then we handle the apps case based on how the window changed.
    private final BroadcastReceiver mCloseSystemDialogsReceiver;
    {
        // Instance initializers run before the constructor body, so the receiver exists before
        // onCreate registers it.
        mCloseSystemDialogsReceiver = new CloseSystemDialogsIntentReceiver();
    }

    class CloseSystemDialogsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dialogs are closed for every broadcast, whatever its reason.
            if (mAppsView != null) {
                mAppsView.closeSystemDialogs();
            }

            // The reason extra may be absent; a null reason only closes dialogs.
            final String reason = intent.getStringExtra("reason");

            if (reason != null && ("homekey".equals(reason) ||
                                   "lock".equals(reason))) {
                // Exit the apps view on home key press or on lock button press.
                if (mAppsView != null) {
                    mAppsView.exitAppsView(reason);
                }
            } else if (reason != null && "recentapps".equals(reason)) {
                // Reset the launch mode when the recent apps are shown.
                android.net.Uri c = null;
                // Passes a null Uri.
                AppsViewLaunchMode.setLaunchMode(0, c);
            }
        }
    }
}
