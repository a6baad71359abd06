/*
 * Hosts the home screen's panels as a horizontally paged ViewGroup whose visible motion happens in
 * a 3D world. Touch gestures and programmatic snaps drive an Android Scroller, and each
 * computeScroll step passes the offset through TouchBehavior to move the camera while
 * GotoAnimations tilt the panels. Setup runs in order: the constructor and initWorkspace pick the
 * default screen and scroller, initParams3d hands in the world, camera and light, initDimensions3d
 * sizes the panels, and initWorkspace3d builds the scene, pick quads and behaviors. Touches arrive
 * through the 3D pick manager or the normal view path, and both reach onInterceptTouchEvent and
 * onTouchEvent. A snap sets mNextScreen, and computeScroll promotes it to mCurrentScreen once the
 * scroller finishes.
 */
package com.motorola.blur.home;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragScroller;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.blur.home.ui3dv2.Transform3DData;
import com.motorola.blur.home.util.FeatureSet;
import com.motorola.blur.home.util.LightAnimation;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.util.PanelSwipeLightAnimation;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Light;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.utils.TouchDelegate3D;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.PickShape3D;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A horizontal pager of WorkspacePanelView panels rendered as a 3D scene. mScrollX is the 2D
 * offset (screen times panel width), while in 3D the panels sit 1.5 panel widths apart and the
 * camera follows the scroll. Touch state 0 is rest and 1 is scrolling.
 */
public class WorkspaceView extends ViewGroup implements DragScroller, View.OnTouchListener, TouchDelegate3D {
    /**
     * This is passed as a velocity, not a duration, when TouchBehavior.startScroll falls back to
     * snapToScreen. Being positive, it gives a duration of |delta| / 15 * 20, so 480 px becomes
     * 640 ms.
     */
    static final int DEFAULT_DURATION = 1500;
    /**
     * Velocity 0 makes snapToScreen keep its (screenDelta + 1) * 100 ms duration and skip the
     * light sweep, so a one-screen move takes 200 ms.
     */
    static final int DEFAULT_SNAP_VELOCITY = 0;
    /**
     * Value of mActivePointerId when no pointer is being tracked.
     */
    private static final int INVALID_POINTER = -1;
    /**
     * Value of mNextScreen and mMoveToThisScreen when no move is pending. It is also the 'none'
     * result of getScreenLeft, getScreenRight and getScreenForView.
     */
    protected static final int INVALID_SCREEN = -1;
    /**
     * Signs for mCurrSwipeDirection. The light sweep position is multiplied by this value, so the
     * two swipe directions mirror each other.
     */
    private static final int LEFT_SWIPE = -1;
    /**
     * A sentinel, not a speed: snapToScreen maps it to a 1 ms scroll, which is effectively a jump.
     */
    static final int MAX_SNAP_VELOCITY = -1;
    /**
     * Also passed as a velocity, by moveToDefaultScreen(). At 5000 the duration is |delta| / 50 *
     * 20 ms, so 480 px takes 192 ms.
     */
    static final int MOVE_DURATION = 5000;
    /**
     * Converts System.nanoTime values to seconds for the smoothing clock.
     */
    private static final float NANOTIME_DIV = 1.0E9f;
    public static final int ORIENTATION_HORIZONTAL = 1;
    public static final int ORIENTATION_VERTICAL = 0;
    private static final int RIGHT_SWIPE = 1;
    /**
     * Window size of the swipe-timing statistics. mScrollCount starts at this value, so the very
     * first sample resets the counters instead of counting a gap from time zero.
     */
    static final int SCROLL_AVG_COUNT = 100;
    /**
     * A negative time constant of about -0.0556 s, since ln 0.75 is about -0.288. exp(dt /
     * SMOOTHING_CONSTANT) equals 0.75 raised to dt / 0.016, so 16 ms of elapsed time yields 0.75
     * and 32 ms yields 0.5625.
     */
    private static final float SMOOTHING_CONSTANT = (float) (0.016 / Math.log(0.75));
    private static final float SMOOTHING_SPEED = 0.75f;
    /**
     * Threshold in pixels per second, because velocities come from computeCurrentVelocity(1000,
     * ...). A release faster than this snaps toward the neighbouring screen.
     */
    private static final int SNAP_VELOCITY = 500;
    private static final String TAG = "Launcher";
    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Static, so every instance shares it. It is set while a delayed panel-switcher toggle or
     * monopolizer deactivation is queued, and further requests are dropped until the posted
     * runnable clears it.
     */
    static boolean mToggleWaiting;
    protected boolean mAllowLongPress;
    Camera mCamera;
    Group mCameraGroup;
    protected int mCurrentScreen;
    protected DragController mDragController;
    private PickShape3D mDragShape;
    protected int mDrawerContentHeight;
    protected int mDrawerContentWidth;
    /**
     * Finger X at touch-down. onTouchEvent snaps as soon as the finger is more than half a panel
     * width away from this point.
     */
    private float mFirstScrollXPos;
    protected IconCache mIconCache;
    protected float mLastMotionX;
    protected float mLastMotionY;
    DirectionalLight mLight;
    private LightAnimation mLightOffAnimation;
    private OnLongClickListener mLongClickListener;
    private int mMaximumVelocity;
    private HotseatPanelIndicator3D mPanelIndicator;
    private PanelSwipeLightAnimation mPanelSwipeLightAnim;
    private PickShape3D mPickShape;
    private ActivityRenderTarget mRenderTarget;
    private WorkspaceInterpolator mScrollInterpolator;
    /**
     * Current scroll offset in pixels, with screen n resting at n * panel width. computeScroll,
     * scrollTo, initWorkspace and initDimensions3d write it.
     */
    int mScrollX;
    protected Scroller mScroller;
    /**
     * Time in seconds when mTouchX or mScrollX was last synced. computeScroll measures its
     * smoothing step from this time.
     */
    private float mSmoothingTime;
    private TouchBehavior mTouchBehavior;
    protected int mTouchSlop;
    /**
     * Scroll target set by finger moves. While in TOUCH_STATE_SCROLLING, computeScroll eases
     * mScrollX toward it.
     */
    private float mTouchX;
    private TrashCan mTrashCan;
    protected VelocityTracker mVelocityTracker;
    World3D mWorld;
    private final WallpaperManager mWallpaperManager;
    protected AlphaAnimation myAnimation;
    protected HomeActivity mLauncher;
    private final WorkspaceDragger mDragger;
    protected int mDefaultScreen;
    protected int mOrientationLauncherBar;
    /**
     * Created in the constructor, then destroyed and set to null on detach.
     */
    PanelSwitcher3D mPanelSwitcher;
    private WorkspacePanelView.PanelDimensions mPanelDimens;
    /**
     * True until the first onMeasure has placed the scroll on mCurrentScreen.
     */
    private boolean mFirstLayout;
    /**
     * Screen a snap is heading to, or INVALID_SCREEN when there is none. computeScroll copies it
     * into mCurrentScreen once the scroller has finished.
     */
    protected int mNextScreen;
    protected int mTouchState;
    /**
     * Reused buffer for getLocationOnScreen when a tap is forwarded to the wallpaper.
     */
    private final int[] mTempCell;
    /**
     * Pointer id whose movement drives the scroll. onSecondaryPointerUp hands it over to the other
     * pointer.
     */
    private int mActivePointerId;
    protected final Rect mDrawerBounds;
    protected final Rect mClipBounds;
    private boolean mIsLauncherBarShowing;
    private boolean mIsTrashCanShowing;
    protected boolean mWidgetsFaded;
    private boolean mSwipePerformanceDebug;
    private boolean mEnableWallpaperUpdate;
    /**
     * Screen requested through moveToThisScreen before the scene exists. initWorkspace3d jumps to
     * it if it differs from the default screen.
     */
    int mMoveToThisScreen;
    /**
     * Multiplier applied to every snap duration. For example, 0.5 turns a 200 ms snap into 100 ms.
     */
    private float mAnimationFactor;
    int mCurrSwipeDirection;
    /**
     * Notified by scrollLeft and scrollRight after each drag-scroll step.
     */
    ArrayList<ScrollListener> mScrollListeners;
    boolean mDelayPanelIndicator;
    /**
     * Swipe timing statistics, kept only when the ftr_swipe_performance feature is on. They hold
     * the time between scroll frames, the running sum, the frame count and the largest gap.
     */
    long mLastScroll;
    long mScrollSum;
    int mScrollCount;
    long mScrollMax;
    int mScrollMaxCount;

    /**
     * Per-frame behavior in the 3D world that turns 2D scroll offsets into camera motion and tilts
     * panels at the start of a snap. initialX is mScrollX at the moment initWorkspace3d creates
     * the behavior, so camera X stays at zero while the scroll equals that starting value.
     */
    public class TouchBehavior extends BehaviorImpl {
        private final Quaternion tiltRight = HomeConsts.PREV_PANEL_ROTATION;
        private final Quaternion tiltLeft = HomeConsts.NEXT_PANEL_ROTATION;
        private final Quaternion noTilt = HomeConsts.CURR_PANEL_ROTATION;
        private final int initialX = WorkspaceView.this.mScrollX;
        private float mX = 0.0f;
        /**
         * Set by stopScroll to keep commit from advancing the 2D scroll. enableScroll clears it.
         */
        private boolean mStopped = false;

        /**
         * Called by snapToScreen with the snap's duration. When a target is set, the current panel
         * takes the rotation that initWorkspace3d gives panels on its new side: PREV when moving
         * to a higher index, NEXT when moving to a lower one. The target panel rotates to face the
         * camera over the same duration. Each child's 3D animation is cast to the GotoAnimation
         * that initWorkspace3d installs.
         */
        public synchronized void startScroll(int duration) {
            GotoAnimation currentScreenAnimation = (GotoAnimation) ((WorkspacePanelView) WorkspaceView.this.getChildAt(WorkspaceView.this.mCurrentScreen)).get3dAnimation();
            if (WorkspaceView.this.mNextScreen != WorkspaceView.INVALID_SCREEN) {
                GotoAnimation nextScreenAnimation = (GotoAnimation) ((WorkspacePanelView) WorkspaceView.this.getChildAt(WorkspaceView.this.mNextScreen)).get3dAnimation();
                if (WorkspaceView.this.mNextScreen > WorkspaceView.this.mCurrentScreen) {
                    currentScreenAnimation.animateRotationTo(this.tiltRight, (long) duration);
                } else if (WorkspaceView.this.mNextScreen < WorkspaceView.this.mCurrentScreen) {
                    currentScreenAnimation.animateRotationTo(this.tiltLeft, (long) duration);
                }
                nextScreenAnimation.animateRotationTo(this.noTilt, (long) duration);
                // Re-arms the behavior for the next frame, so commit runs again and computeScroll
                // keeps stepping the scroller.
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            } else {
                // Nothing is pending, so the view settles back on mCurrentScreen. DEFAULT_DURATION
                // acts as a positive velocity here, giving |delta| / 15 * 20 ms.
                WorkspaceView.this.snapToScreen(WorkspaceView.this.mCurrentScreen, WorkspaceView.DEFAULT_DURATION, true);
            }
        }

        /**
         * Maps a 2D scroll offset to camera X as (x - initialX) * PANEL_WIDTH_FACTOR. With width
         * 480, initialX 960 and a factor of 1.5, x = 1440 gives 720. That is the X
         * panelToCoordinate gives panel 3 when the default screen is 2.
         */
        public synchronized void moveTo(int x) {
            this.mX = (float) (x - this.initialX);
            this.mX *= HomeConsts.PANEL_WIDTH_FACTOR;
            WorkspaceView.this.mLauncher.getCameraGotoAnimation().moveToX(this.mX);
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        /**
         * Runs when the behavior fires and advances the 2D scroller through computeScroll unless
         * stop() was called. computeScroll calls moveTo while the scroller or finger smoothing is
         * still moving, and moveTo re-arms the behavior, so frames keep coming until the motion
         * ends.
         */
        public synchronized void commit(ArmingCondition reason) {
            if (!this.mStopped) {
                WorkspaceView.this.computeScroll();
            }
        }

        void stop() {
            this.mStopped = true;
        }

        void start() {
            this.mStopped = false;
        }
    }

    /**
     * Ease-out curve computed as 1 - (1 - t)^mFactor. With a factor of 2, t = 0.5 gives 0.75, so
     * most of the motion happens early. The Scroller and every panel's GotoAnimation use it, so
     * the 2D scroll and the 3D tilt share the same timing.
     */
    static class WorkspaceInterpolator implements Interpolator {
        private final float mFactor;

        public WorkspaceInterpolator(float f) {
            this.mFactor = f;
        }

        public float getInterpolation(float t) {
            return (float) (1.0d - Math.pow((double) (1.0f - t), (double) this.mFactor));
        }
    }

    static {
        mToggleWaiting = false;
    }

    /**
     * The order of steps matters: mPanelDimens must exist before initWorkspace, which uses it to
     * place mScrollX on the default screen. The default screen is the middle one by integer
     * division, so both 5 and 4 screens give screen 2.
     */
    public WorkspaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mFirstLayout = true;
        this.mNextScreen = INVALID_SCREEN;
        this.mTouchState = TOUCH_STATE_REST;
        this.mTempCell = new int[2];
        this.mActivePointerId = INVALID_POINTER;
        this.mDrawerBounds = new Rect();
        this.mClipBounds = new Rect();
        this.mIsLauncherBarShowing = true;
        this.mIsTrashCanShowing = false;
        this.mWidgetsFaded = false;
        this.mSwipePerformanceDebug = false;
        this.mEnableWallpaperUpdate = true;
        this.mMoveToThisScreen = INVALID_SCREEN;
        this.mAnimationFactor = 1.0f;
        this.mCurrSwipeDirection = 0;
        this.mPanelDimens = null;
        this.mScrollListeners = new ArrayList<>();
        this.mDelayPanelIndicator = false;
        this.mLastScroll = 0;
        this.mScrollSum = 0;
        // Starts at SCROLL_AVG_COUNT, so the first debug sample in computeScroll resets the
        // statistics.
        this.mScrollCount = SCROLL_AVG_COUNT;
        this.mScrollMax = 0;
        this.mScrollMaxCount = 0;
        this.mLauncher = (HomeActivity) context;
        this.mWallpaperManager = WallpaperManager.getInstance(context);
        this.mDragger = new WorkspaceDragger(this);
        this.mDefaultScreen = HomeActivity.getScreenCount(context) / 2;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace, defStyle, 0);
        this.mOrientationLauncherBar = a.getInt(R.styleable.Workspace_launcherBarOrientation, ORIENTATION_HORIZONTAL);
        this.mPanelDimens = new WorkspacePanelView.PanelDimensions(context, a, this);
        a.recycle();
        setHapticFeedbackEnabled(false);
        initWorkspace();
        this.mSwipePerformanceDebug = FeatureSet.isFeatureEnabled(context, "ftr_swipe_performance", false);
        this.mPanelSwitcher = new PanelSwitcher3D(this);
    }

    public WorkspaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the Scroller with the workspace's ease-out interpolator and puts mScrollX on the
     * default screen, or at 0 when no panel dimensions exist yet. It also reads the touch slop and
     * the fling-velocity cap used by the touch handlers.
     */
    protected void initWorkspace() {
        Context context = getContext();
        this.mScrollInterpolator = new WorkspaceInterpolator(HomeConsts.INTERPOLATOR_FACTOR);
        this.mScroller = new Scroller(context, this.mScrollInterpolator);
        this.mCurrentScreen = this.mDefaultScreen;
        if (this.mPanelDimens != null) {
            this.mScrollX = this.mCurrentScreen * getPanelDimensions().getWidth();
        } else {
            this.mScrollX = 0;
        }
        // Publishes the starting screen through HomeActivity.setScreen, just as computeScroll does
        // after each completed snap.
        HomeActivity.setScreen(this.mCurrentScreen);
        this.mIconCache = ((HomeApplication) context.getApplicationContext()).getIconCache();
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        this.mTouchSlop = configuration.getScaledTouchSlop();
        this.mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Builds two invisible quads the size of a panel. mPickShape receives workspace touches, and
     * mDragShape gets the identical transform. Both sit quadDepth beyond the pixel-perfect plane
     * and are scaled by z / camZ, so they grow in proportion to that depth. For example, camZ 1000
     * and quadDepth 100 give scale 1.1, and the panel offsets are scaled by the same factor.
     */
    private void createPickShapes() {
        WorkspacePanelView.PanelDimensions panelDimens = getPanelDimensions();
        this.mPickShape = new PickShape3D(panelDimens.getWidth(), panelDimens.getHeight());
        this.mDragShape = new PickShape3D(panelDimens.getWidth(), panelDimens.getHeight());
        float quadDepth = HomeConsts.WORKSPACE_PICK_QUAD_DEPTH;
        float camZ = getCamera().getPixelPerfectZ();
        float z = camZ + quadDepth;
        float scale = z / camZ;
        Transform3D transf = new Transform3D();
        transf.setScale(scale);
        transf.setTranslation(panelDimens.getXOffset() * scale, panelDimens.getYOffset() * scale, camZ + quadDepth);
        this.mPickShape.setTransform(transf);
        this.mDragShape.setTransform(transf);
        this.mPickShape.setName("WorkspaceView.pick");
        // A touch on the pick quad first updates the drop panel's cell info. The native
        // MotionEvent is then replayed through the normal view touch path.
        this.mPickShape.setOnTouchListener(new Shape3D.OnTouchListener() {
            public void onTouch(Shape3D shape3D, MotionEvent3D event) {
                if (event != null) {
                    WorkspaceView.this.processCellTouch3D(event);
                    WorkspaceView.this.dispatchTouchEvent((MotionEvent) event.getNativeEvent());
                }
            }
        });
    }

    /**
     * Records which cell a touch starts on, using the panel the drop screen points at (the snap
     * target while a snap runs). A down on the pick quad itself is resolved from 2D coordinates,
     * and a down on any other shape uses that shape. An up clears the cell info. Other actions,
     * and any touch while the workspace is touch-locked, leave the cell info alone.
     */
    protected void processCellTouch3D(MotionEvent3D event) {
        WorkspacePanelView layout = getCurrentDropLayout();
        if (layout == null) {
            Logger.w(TAG, "processCellTouch3D getCurrentDropLayout is NULL! event is ignored");
        } else if (!this.mLauncher.isWorkspaceTouchLocked()) {
            switch (event.getAction()) {
                case ACTION_DOWN:
                    if (event.getHitShape() == this.mPickShape) {
                        MotionEvent me = (MotionEvent) event.getNativeEvent();
                        layout.setCellInfo(me.getX(), me.getY());
                        return;
                    }
                    layout.setCellInfo(event.getHitShape());
                    break;
                case ACTION_UP:
                    layout.setCellInfo((View) null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does the same as the pick quad's listener, then decides whether the workspace claims the
     * gesture. Once scrolling, or while something holds the monopoly arbitrator, the pick
     * manager's motion target becomes the pick quad, so the rest of the gesture is routed there.
     */
    public boolean onInterceptTouchEvent3D(MotionEvent3D event) {
        processCellTouch3D(event);
        dispatchTouchEvent((MotionEvent) event.getNativeEvent());
        boolean intercept = this.mTouchState != TOUCH_STATE_REST || getLauncher().getMonopolyArbitrator().isMonopolized();
        if (intercept) {
            event.getPickManager().setMotionTarget(this.mPickShape);
        }
        return intercept;
    }

    /**
     * Must run before initWorkspace3d, which uses mWorld, mCamera and mLight. It creates the
     * directional light from the default color, ambient and shininess constants, then passes the
     * world, light and camera to each panel added so far.
     */
    void initParams3d(World3D world, ActivityRenderTarget renderTarget, Camera camera, Group cameraGroup) {
        this.mWorld = world;
        this.mRenderTarget = renderTarget;
        this.mCamera = camera;
        this.mCameraGroup = cameraGroup;
        WorkspaceGraph3DHelper.createInstance(this.mWorld, this.mCamera);
        this.mLight = new DirectionalLight(HomeConsts.LIGHT_COLOR_DEF_VAL.getX(), HomeConsts.LIGHT_COLOR_DEF_VAL.getY(), HomeConsts.LIGHT_COLOR_DEF_VAL.getZ(), HomeConsts.LIGHT_AMBIENT_DEF_VAL.getX(), HomeConsts.LIGHT_AMBIENT_DEF_VAL.getY(), HomeConsts.LIGHT_AMBIENT_DEF_VAL.getZ(), HomeConsts.LIGHT_SHINESS);
        Transform3D t = new Transform3D();
        t.setTranslation(HomeConsts.LIGHT_POSITION);
        this.mLight.setTransform(t);
        for (int i = 0; i < getChildCount(); i++) {
            ((WorkspacePanelView) getChildAt(i)).initParams3d(world, this.mLight, this.mCamera);
        }
    }

    /**
     * Sizes the panel area from the display. Portrait subtracts the hotseat height and status bar
     * from the height; landscape subtracts the hotseat width from the width, and padding plus
     * status bar from the height. For example, a 480x800 portrait display with a 100 px hotseat
     * and a 38 px status bar gives a 480x662 panel. The offsets move the grid by half the hotseat
     * size plus the grid's own offset.
     */
    void initDimensions3d(int width, int height) {
        float workWidth = (float) width;
        float workHeight = (float) height;
        float xOffset;
        float yOffset;
        // Written into the shared statics, so getDisplayWidth and getDisplayHeight skip the
        // WindowManager lookup afterwards.
        WorkspacePanelView.PanelDimensions.DISPLAY_HEIGHT = height;
        WorkspacePanelView.PanelDimensions.DISPLAY_WIDTH = width;
        float statusBarHeight = Utilities.getPixelsForDP(getContext(), HomeConsts.STATUSBAR_HEIGHT_DP);
        if (height > width) {
            float hotseatHeight = Utilities.getPixelsForDP(getContext(), HomeConsts.HOTSEAT_HEIGHT_DP);
            workWidth = (float) width;
            workHeight = (((float) height) - hotseatHeight) - statusBarHeight;
            xOffset = this.mPanelDimens.calcGridXOffset();
            yOffset = hotseatHeight / 2.0f + this.mPanelDimens.calcGridYOffset();
        } else {
            float hotseatWidth = Utilities.getPixelsForDP(getContext(), HomeConsts.HOTSEAT_WIDTH_DP);
            // The landscape padding is 10 px plus 8 dp, and another 10 px is taken off the height
            // below.
            float wallpaperPadding = 10.0f + Utilities.getPixelsForDP(getContext(), 8.0f);
            workWidth = ((float) width) - hotseatWidth;
            workHeight = (((((float) height) - wallpaperPadding) - statusBarHeight) - 10.0f) - 0.0f;
            xOffset = (-hotseatWidth) / 2.0f + this.mPanelDimens.calcGridXOffset();
            yOffset = wallpaperPadding / 2.0f + this.mPanelDimens.calcGridYOffset();
        }
        this.mPanelDimens.setSize((int) workWidth, (int) workHeight);
        this.mPanelDimens.setXOffset(xOffset);
        this.mPanelDimens.setYOffset(yOffset);
        Logger.d(TAG, "initDimensions3d workspace=", Float.valueOf(workWidth), ",", Float.valueOf(workHeight), " PanelDimens=", this.mPanelDimens);
        // Recomputed because the panel width may have just changed.
        this.mScrollX = this.mCurrentScreen * getPanelDimensions().getWidth();
    }

    /**
     * Builds the scene after initParams3d and initDimensions3d. Each panel's 3D group is placed at
     * panelToCoordinate(i) on the pixel-perfect plane, tilted by its side relative to
     * mCurrentScreen, and given a GotoAnimation that shares the scroll interpolator. It then
     * registers TouchBehavior, which captures mScrollX now as its origin. Finally it routes GL
     * surface touches to onTouch, shifts the whole group by the panel offsets and adds both pick
     * quads under mCameraGroup.
     */
    void initWorkspace3d() {
        Group group = new Group();
        if (HomeConfig.LOGD) {
            group.setName("WorkspaceView.g");
        }
        Transform3D t = new Transform3D();
        t.setTranslation(HomeConsts.LIGHT_POSITION);
        this.mLight.setTransform(t);
        Group cellGroup = new Group();
        if (HomeConfig.LOGD) {
            cellGroup.setName("WorkspaceView.cg");
        }
        for (int i = 0; i < getChildCount(); i++) {
            WorkspacePanelView panelView = (WorkspacePanelView) getChildAt(i);
            Group cellLayout = panelView.getCellLayout3d();
            Vector3f location = new Vector3f((float) panelToCoordinate(i), 0.0f, this.mCamera.getPixelPerfectZ());
            // Panels after the current screen get NEXT_PANEL_ROTATION, panels before it get
            // PREV_PANEL_ROTATION, and the current one gets CURR_PANEL_ROTATION. With current
            // screen 2, panels 0 and 1 take PREV and panels 3 and 4 take NEXT.
            Quaternion rotation = i > this.mCurrentScreen ? HomeConsts.NEXT_PANEL_ROTATION : i < this.mCurrentScreen ? HomeConsts.PREV_PANEL_ROTATION : HomeConsts.CURR_PANEL_ROTATION;
            Transform3D t2 = new Transform3D();
            t2.setTranslation(location);
            t2.setRotation(rotation);
            cellLayout.setTransform(t2);
            cellGroup.addChild(cellLayout);
            GotoAnimation animation = new GotoAnimation(cellLayout);
            panelView.init3dAnimation(animation);
            panelView.get3dAnimation().setInterpolator(this.mScrollInterpolator);
        }
        this.mTouchBehavior = new TouchBehavior();
        this.mWorld.addBehavior(this.mTouchBehavior);
        group.addChild(cellGroup);
        this.mWorld.addGraph(this.mLight);
        this.mRenderTarget.getGLSurface().setOnTouchListener(this);
        Vector3f pos = new Vector3f(this.mPanelDimens.getXOffset(), this.mPanelDimens.getYOffset(), 0.0f);
        group.setLocalTranslation(pos);
        this.mWorld.addGraph(group);
        createPickShapes();
        GraphUtils.addChild(this.mWorld, this.mCameraGroup, this.mPickShape);
        GraphUtils.addChild(this.mWorld, this.mCameraGroup, this.mDragShape);
        // A screen requested through moveToThisScreen is applied after a short post. The default
        // screen needs no move, because initWorkspace already starts the scroll there.
        if (this.mMoveToThisScreen != INVALID_SCREEN && this.mMoveToThisScreen != this.mDefaultScreen) {
            delayedMoveToScreen(10);
        }
        // Starts the light-off fade, the state the light returns to after each swipe.
        changeLightState(false);
    }

    /**
     * Jumps to mMoveToThisScreen after the delay. Panel tilts are set with 1 ms rotations, the
     * indicator update is deferred through mDelayPanelIndicator, and MAX_SNAP_VELOCITY makes the
     * scroll itself take 1 ms.
     */
    private void delayedMoveToScreen(long delay) {
        postDelayed(new Runnable() {
            public void run() {
                WorkspaceView.this.adjustPanelRotationAngles();
                WorkspaceView.this.mDelayPanelIndicator = true;
                WorkspaceView.this.snapToScreen(WorkspaceView.this.mMoveToThisScreen, WorkspaceView.MAX_SNAP_VELOCITY, true);
                WorkspaceView.this.changeLightState(false);
            }
        }, delay);
    }

    /**
     * Panels past mMoveToThisScreen get NEXT_PANEL_ROTATION over 1 ms, which is effectively an
     * immediate set.
     */
    void adjustPanelRotationAngles() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            WorkspacePanelView view = (WorkspacePanelView) getChildAt(i);
            GotoAnimation animation = (GotoAnimation) view.get3dAnimation();
            if (i > this.mMoveToThisScreen) {
                animation.animateRotationTo(HomeConsts.NEXT_PANEL_ROTATION, 1);
            } else if (this.mNextScreen < this.mCurrentScreen) {
                animation.animateRotationTo(HomeConsts.PREV_PANEL_ROTATION, 1);
            }
        }
    }

    /**
     * Empties every panel of its 2D views and their 3D shapes; the panels themselves stay in
     * place.
     */
    public void removeViewsAndViewShapes() {
        int panelCount = getChildCount();
        for (int i = 0; i < panelCount; i++) {
            WorkspacePanelView view = (WorkspacePanelView) getChildAt(i);
            view.removeAllViewsInLayout();
            view.removeViewShapes();
        }
    }

    public void setWorkspaceGrid(WorkspaceGrid3D grid) {
        this.mDragger.setWorkspaceGrid(grid);
    }

    public Light getLight() {
        return this.mLight;
    }

    public Camera getCamera() {
        return this.mCamera;
    }

    public PickShape3D getPickShape() {
        return this.mPickShape;
    }

    public void setTouchable(boolean touchable) {
        GraphUtils.setShapeTouchable(this.mWorld, this.mPickShape, touchable);
    }

    public int getDefaultScreen() {
        return this.mDefaultScreen;
    }

    public Group getCameraGroup() {
        return this.mCameraGroup;
    }

    /**
     * Returns the 3D X of a panel measured from the default screen, which sits at 0. The spacing
     * is truncated to int before multiplying. Width 480 with a factor of 1.5 gives 720, so with
     * default screen 2, panel 0 is at -1440 and panel 4 at 1440.
     */
    public int panelToCoordinate(int panel) {
        return (panel - this.mDefaultScreen) * (int) (((float) getPanelDimensions().getWidth()) * HomeConsts.PANEL_WIDTH_FACTOR);
    }

    public final WorkspacePanelView.PanelDimensions getPanelDimensions() {
        return this.mPanelDimens;
    }

    /**
     * Fills retVal from the shared dimensions and returns that same object.
     */
    public WorkspacePanelView.PanelDimensions getPanelDimensions(WorkspacePanelView.PanelDimensions retVal) {
        this.mPanelDimens.getDimensions(retVal);
        return retVal;
    }

    /**
     * Lazily caches the display height in the shared static on first use, with 0 meaning not yet
     * known. initDimensions3d overwrites the value later.
     */
    int getDisplayHeight() {
        if (WorkspacePanelView.PanelDimensions.DISPLAY_HEIGHT == 0) {
            WorkspacePanelView.PanelDimensions.DISPLAY_HEIGHT = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }
        return WorkspacePanelView.PanelDimensions.DISPLAY_HEIGHT;
    }

    /**
     * Same lazy caching as getDisplayHeight, for the width.
     */
    int getDisplayWidth() {
        if (WorkspacePanelView.PanelDimensions.DISPLAY_WIDTH == 0) {
            WorkspacePanelView.PanelDimensions.DISPLAY_WIDTH = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        }
        return WorkspacePanelView.PanelDimensions.DISPLAY_WIDTH;
    }

    /**
     * Computes the same placement as initWorkspace3d for any target panel, default panel and
     * width, without the int truncation used in panelToCoordinate. With default 2, width 480 and
     * factor 1.5, panel 3 is at 720 and is tilted NEXT if it lies after targetPanel. The scale
     * passed is 1.
     */
    public Transform3DData getPanelLocation(int panel, int targetPanel, int defaultPanel, int panelWidth, Camera camera) {
        Vector3f position = new Vector3f(((float) (panel - defaultPanel)) * (((float) panelWidth) * HomeConsts.PANEL_WIDTH_FACTOR), 0.0f, camera.getPixelPerfectZ());
        Quaternion rotation = panel > targetPanel ? HomeConsts.NEXT_PANEL_ROTATION : panel < targetPanel ? HomeConsts.PREV_PANEL_ROTATION : HomeConsts.CURR_PANEL_ROTATION;
        return new Transform3DData(position, rotation, 1.0f);
    }

    PanelSwitcher3D getPanelSwitcher() {
        return this.mPanelSwitcher;
    }

    World3D getWorld() {
        return this.mWorld;
    }

    public HomeActivity getLauncher() {
        return this.mLauncher;
    }

    /**
     * Every addView overload rejects any child that is not a WorkspacePanelView, because the rest
     * of this class casts its children to that type.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof WorkspacePanelView) {
            super.addView(child, index, params);
            return;
        }
        throw new IllegalArgumentException("A Workspace can only have WorkspacePanelView children.");
    }

    public void addView(View child) {
        if (child instanceof WorkspacePanelView) {
            super.addView(child);
            return;
        }
        throw new IllegalArgumentException("A Workspace can only have WorkspacePanelView children.");
    }

    public void addView(View child, int index) {
        if (child instanceof WorkspacePanelView) {
            super.addView(child, index);
            return;
        }
        throw new IllegalArgumentException("A Workspace can only have WorkspacePanelView children.");
    }

    public void addView(View child, int width, int height) {
        if (child instanceof WorkspacePanelView) {
            super.addView(child, width, height);
            return;
        }
        throw new IllegalArgumentException("A Workspace can only have WorkspacePanelView children.");
    }

    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof WorkspacePanelView) {
            super.addView(child, params);
            return;
        }
        throw new IllegalArgumentException("A Workspace can only have WorkspacePanelView children.");
    }

    public void setTrashCan(TrashCan trashcan) {
        this.mTrashCan = trashcan;
    }

    /**
     * Registers this view as the controller's drag scroller and shares the controller with the
     * dragger. Call it before attaching the view, because onAttachedToWindow and addInScreen use
     * the controller.
     */
    public void setDragController(DragController dragController) {
        this.mDragController = dragController;
        this.mDragController.setDragScroller(this);
        this.mDragger.setDragController(dragController);
    }

    public WorkspaceDragger getDragger() {
        return this.mDragger;
    }

    HotseatPanelIndicator3D getPanelIndicator() {
        return this.mPanelIndicator;
    }

    /**
     * Syncs the new indicator with the current screen at once.
     */
    public void setPanelIndicator(HotseatPanelIndicator3D panelIndicator) {
        this.mPanelIndicator = panelIndicator;
        this.mPanelIndicator.setCurrentScreen(getCurrentScreen());
    }

    public int getOrientationLauncherBar() {
        return this.mOrientationLauncherBar;
    }

    public boolean isLauncherBarShowing() {
        return this.mIsLauncherBarShowing;
    }

    /**
     * Returns the neighbouring screen index, or INVALID_SCREEN at either end. With 5 screens,
     * screen 0 has no left neighbour and screen 4 has no right one.
     */
    int getScreenLeft() {
        return this.mCurrentScreen > 0 ? this.mCurrentScreen - 1 : INVALID_SCREEN;
    }

    int getScreenRight() {
        return this.mCurrentScreen < getChildCount() - 1 ? this.mCurrentScreen + 1 : INVALID_SCREEN;
    }

    /**
     * A Folder child on the current screen counts as open only when it spans the full 4x4 cells.
     * The first such folder is returned, or null when the current panel is missing or has none.
     */
    Folder getOpenFolder() {
        WorkspacePanelView currentScreen = (WorkspacePanelView) getChildAt(this.mCurrentScreen);
        int count = currentScreen == null ? 0 : currentScreen.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = currentScreen.get2dChildAt(i);
            if (child instanceof Folder) {
                WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(child);
                if (lp.cellHSpan == 4 && lp.cellVSpan == 4) {
                    return (Folder) child;
                }
            }
        }
        return null;
    }

    /**
     * Collects at most one such full-span folder per screen, in screen order.
     */
    ArrayList<Folder> getOpenFolders() {
        int screens = getChildCount();
        ArrayList<Folder> folders = new ArrayList(screens);
        for (int screen = 0; screen < screens; screen++) {
            WorkspacePanelView currentScreen = (WorkspacePanelView) getChildAt(screen);
            int count = currentScreen.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = currentScreen.get2dChildAt(i);
                if (child instanceof Folder) {
                    WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(child);
                    if (lp.cellHSpan == 4 && lp.cellVSpan == 4) {
                        folders.add((Folder) child);
                        break;
                    }
                }
            }
        }
        return folders;
    }

    /**
     * Closes every Folder child on every screen, whatever its span.
     */
    void closeAllFolders() {
        int screens = getChildCount();
        for (int screen = 0; screen < screens; screen++) {
            WorkspacePanelView currentScreen = (WorkspacePanelView) getChildAt(screen);
            int count = currentScreen.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = currentScreen.get2dChildAt(i);
                if (child instanceof Folder) {
                    closeFolder((Folder) child);
                }
            }
        }
    }

    /**
     * Marks the folder closed and removes its view and shape from the screen stored in its info.
     * It then unregisters the folder as a drop target if it is one, and lets it run onClose.
     */
    void closeFolder(Folder folder) {
        FolderInfo info = folder.getInfo();
        info.opened = false;
        WorkspacePanelView parent = (WorkspacePanelView) getChildAt(info.screen);
        parent.remove2dViewAndViewShape(folder);
        if (folder instanceof DropTarget) {
            this.mDragController.removeDropTarget((DropTarget) folder);
        }
        folder.onClose();
    }

    protected void setTouchState(int touchState) {
        this.mTouchState = touchState;
    }

    public boolean isDefaultScreenShowing() {
        return this.mCurrentScreen == this.mDefaultScreen;
    }

    public int getCurrentScreen() {
        return this.mCurrentScreen;
    }

    /**
     * Jumps without animation. The index is clamped first, so 7 with 5 screens becomes 4, then
     * scrollTo moves mScrollX and the camera directly.
     */
    public void setCurrentScreen(int currentScreen) {
        this.mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        scrollTo(this.mCurrentScreen * getPanelDimensions().getWidth(), 0);
        updateWallpaperOffset();
        setCurrentScreenInPanelIndicator(currentScreen);
        currentScreenChanged();
    }

    /**
     * Tells the launcher's contact hero instances which screen is now visible.
     */
    private void currentScreenChanged() {
        getLauncher().getContactHeroInstances().onVisible(this.mCurrentScreen);
    }

    /**
     * The indicator shows the pending snap target when there is one, otherwise mCurrentScreen.
     * When delayedMoveToScreen has set mDelayPanelIndicator, the update is posted after a delay
     * and the flag is cleared, so only that one update is deferred.
     */
    void setCurrentScreenInPanelIndicator(int currentScreen) {
        int screen = this.mNextScreen != INVALID_SCREEN ? this.mNextScreen : this.mCurrentScreen;
        if (this.mPanelIndicator != null) {
            if (this.mDelayPanelIndicator) {
                postDelayed(new Runnable() {
                    public void run() {
                        WorkspaceView.this.mPanelIndicator.setCurrentScreen(screen);
                    }
                }, 505L);
                this.mDelayPanelIndicator = false;
                return;
            }
            this.mPanelIndicator.setCurrentScreen(screen);
        }
    }

    void addInCurrentScreen(View child, int x, int y, int spanX, int spanY) {
        addInScreen(child, this.mCurrentScreen, x, y, spanX, spanY, false);
    }

    void addInCurrentScreen(View child, int x, int y, int spanX, int spanY, boolean insert) {
        addInScreen(child, this.mCurrentScreen, x, y, spanX, spanY, insert);
    }

    void addInScreen(View child, int screen, int x, int y, int spanX, int spanY) {
        addInScreen(child, screen, x, y, spanX, spanY, false);
    }

    /**
     * Out-of-range screens are logged and the child is dropped. Existing layout params are reused
     * with the new cell position and span and their shape cleared; otherwise the panel creates new
     * params. With insert the child goes first (index 0), without it at the end (-1).
     */
    void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean insert) {
        if (screen < 0 || screen >= getChildCount()) {
            Logger.e(TAG, "The screen must be >= 0 and < " + getChildCount() + " (was " + screen + "); skipping child");
            return;
        }
        WorkspacePanelView layout = (WorkspacePanelView) getChildAt(screen);
        WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(child);
        if (lp == null) {
            lp = layout.generateLayoutParams(x, y, spanX, spanY);
        } else {
            lp.shape = null;
            lp.cellX = x;
            lp.cellY = y;
            lp.cellHSpan = spanX;
            lp.cellVSpan = spanY;
        }
        layout.addView(child, insert ? 0 : -1, lp);
        // Folders keep their own long-press and haptic settings. Other items get the workspace
        // long-click listener, if one is set.
        if (!(child instanceof Folder)) {
            child.setHapticFeedbackEnabled(false);
            if (this.mLongClickListener != null) {
                Logger.d(TAG, "addInScreen: adding LongClickListener to child ", child);
                child.setOnLongClickListener(this.mLongClickListener);
            }
        }
        // Items that accept drops are registered with the drag controller.
        if (child instanceof DropTarget) {
            this.mDragController.addDropTarget((DropTarget) child, false);
        }
    }

    /**
     * Examines the current panel when no scroll is running, otherwise the clamped pending target.
     * It returns null when a scroll runs with no target. The panel fills the occupied grid; the
     * result stays invalid with cell -1,-1 when every cell is taken, and a found cell is reported
     * with a 1x1 span.
     */
    WorkspacePanelView.CellInfo findAllVacantCells() {
        WorkspacePanelView group = null;
        if (this.mScroller.isFinished()) {
            group = (WorkspacePanelView) getChildAt(this.mCurrentScreen);
        } else if (this.mNextScreen != INVALID_SCREEN) {
            group = (WorkspacePanelView) getChildAt(Math.max(0, Math.min(this.mNextScreen, getChildCount() - 1)));
        }
        if (group != null) {
            int[] dims = new int[2];
            int countX = group.getCountX();
            dims[0] = countX;
            int countY = group.getCountY();
            dims[1] = countY;
            // Creates a countX by countY boolean array through reflection, indexed [x][y].
            boolean[][] occupied = (boolean[][]) Array.newInstance(Boolean.TYPE, dims);
            group.findOccupiedCells(countX, countY, occupied, null);
            WorkspacePanelView.CellInfo vacant = new WorkspacePanelView.CellInfo();
            vacant.cellX = -1;
            vacant.cellY = -1;
            vacant.spanY = 0;
            vacant.spanX = 0;
            vacant.screen = this.mCurrentScreen;
            vacant.valid = false;
            for (int x = 0; x < countX; x++) {
                for (int y = 0; y < countY; y++) {
                    if (!occupied[x][y]) {
                        vacant.cellX = x;
                        vacant.cellY = y;
                        vacant.spanY = 1;
                        vacant.spanX = 1;
                        vacant.valid = true;
                        break;
                    }
                }
            }
            return vacant;
        } else {
            return null;
        }
    }

    /**
     * Stored for items that addInScreen adds later, and applied now to every panel.
     */
    public void setOnLongClickListener(OnLongClickListener l) {
        this.mLongClickListener = l;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setOnLongClickListener(l);
        }
    }

    public OnLongClickListener getOnLongClickListener() {
        return this.mLongClickListener;
    }

    /**
     * The wallpaper width as a multiple of the screen's long side, by HomeActivity's landscape
     * rule: at least WALLPAPER_MIN_SCALE_LANDSCAPE, and WALLPAPER_SCREENS_SPAN short sides.
     */
    public static float wallpaperTravelToScreenWidthRatio(int width, int height) {
        return Math.max(HomeActivity.WALLPAPER_MIN_SCALE_LANDSCAPE,
                (float) (height * HomeActivity.WALLPAPER_SCREENS_SPAN) / width);
    }

    /**
     * Posted to the launcher's handler, so the range is computed from the layout when the runnable
     * runs. The range is the total panel width minus this view's width: 5 panels of 480 px in a
     * 480 px view give 1920.
     */
    protected void updateWallpaperOffset() {
        if (this.mEnableWallpaperUpdate) {
            this.mLauncher.mHandler.post(new Runnable() {
                public void run() {
                    WorkspaceView.this.updateWallpaperOffset((WorkspaceView.this.getChildCount() * WorkspaceView.this.getWidth()) - (WorkspaceView.this.getRight() - WorkspaceView.this.getLeft()));
                }
            });
        }
    }

    /**
     * Sets wallpaper steps of 1 / (screens - 1), which is 0.25 for 5 screens. The offset is
     * mScrollX / scrollRange clamped to 0..1, so scroll 960 of 1920 gives 0.5. Without a window
     * token nothing is sent.
     */
    void updateWallpaperOffset(int scrollRange) {
        if (this.mEnableWallpaperUpdate) {
            IBinder token = getWindowToken();
            if (token != null) {
                this.mWallpaperManager.setWallpaperOffsetSteps(1.0f / (getChildCount() - 1), 0.0f);
                this.mWallpaperManager.setWallpaperOffsets(token, Math.max(0.0f, Math.min(((float) this.mScrollX) / ((float) scrollRange), 1.0f)), 0.0f);
            }
        }
    }

    /**
     * Sets both the finger target and the actual offset, so smoothing has nothing left to ease,
     * and restarts the smoothing clock. The camera follows unless the panel switcher is active.
     */
    public void scrollTo(int x, int y) {
        this.mTouchX = (float) x;
        this.mScrollX = x;
        this.mSmoothingTime = ((float) System.nanoTime()) / NANOTIME_DIV;
        if (!getPanelSwitcher().isActive() && this.mTouchBehavior != null) {
            this.mTouchBehavior.moveTo(x);
        }
    }

    /**
     * Freezes the per-frame scroll stepping in TouchBehavior.commit until enableScroll is called.
     */
    public void stopScroll() {
        if (this.mTouchBehavior != null) {
            this.mTouchBehavior.stop();
        }
    }

    public void enableScroll() {
        if (this.mTouchBehavior != null) {
            this.mTouchBehavior.start();
        }
    }

    /**
     * Advances the 2D scroll one step and mirrors it to the wallpaper and camera. Three cases are
     * checked in priority order. If the Scroller is animating, its position is copied. If it has
     * finished with a snap pending, the target becomes mCurrentScreen and is published. Otherwise,
     * during a finger drag, mScrollX eases toward mTouchX.
     */
    public void computeScroll() {
        if (this.mScroller.computeScrollOffset()) {
            this.mScrollX = this.mScroller.getCurrX();
            this.mTouchX = (float) this.mScrollX;
            this.mSmoothingTime = ((float) System.nanoTime()) / NANOTIME_DIV;
            updateWallpaperOffset();
            if (this.mTouchBehavior != null) {
                this.mTouchBehavior.moveTo(this.mScrollX);
            }
            // Debug timing records the gap since the previous frame, the running sum and the
            // largest gap. Everything is cleared every SCROLL_AVG_COUNT frames.
            if (this.mSwipePerformanceDebug) {
                long tsnow = SystemClock.uptimeMillis();
                long duration = tsnow - this.mLastScroll;
                if (duration > this.mScrollMax) {
                    this.mScrollMax = duration;
                    this.mScrollMaxCount = this.mScrollCount;
                }
                this.mScrollSum += duration;
                this.mScrollCount++;
                if (this.mScrollCount >= SCROLL_AVG_COUNT) {
                    this.mScrollSum = 0;
                    this.mScrollCount = 0;
                    this.mScrollMax = 0;
                    this.mScrollMaxCount = 0;
                }
                this.mLastScroll = tsnow;
            }
        } else if (this.mNextScreen != INVALID_SCREEN) {
            // The pending target is clamped to the current child count before it becomes current.
            this.mCurrentScreen = Math.max(0, Math.min(this.mNextScreen, getChildCount() - 1));
            HomeActivity.setScreen(this.mCurrentScreen);
            this.mNextScreen = INVALID_SCREEN;
            currentScreenChanged();
        } else if (this.mTouchState == TOUCH_STATE_SCROLLING) {
            // Eases by a fraction e of the remaining distance, where e = 0.75 ^ (dt / 0.016).
            // After 16 ms, with mTouchX 1000 and mScrollX 900, the offset moves 75 px to 975. The
            // result is truncated to int.
            float now = ((float) System.nanoTime()) / NANOTIME_DIV;
            float e = (float) Math.exp((double) ((now - this.mSmoothingTime) / SMOOTHING_CONSTANT));
            float dx = this.mTouchX - ((float) this.mScrollX);
            this.mScrollX = (int) (((float) this.mScrollX) + (dx * e));
            this.mSmoothingTime = now;
            // Differences of one pixel or less skip the wallpaper and camera updates.
            if (dx > 1.0f || dx < -1.0f) {
                updateWallpaperOffset();
                if (this.mTouchBehavior != null) {
                    this.mTouchBehavior.moveTo(this.mScrollX);
                }
            }
            if (this.mSwipePerformanceDebug) {
                this.mLastScroll = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Applies any pending scroll step at once and gives the drag controller the window token, so
     * setDragController must already have been called.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        computeScroll();
        this.mDragController.setWindowToken(getWindowToken());
    }

    /**
     * Destroys the switcher and sets it to null. togglePanelSwitcherDelayed and
     * isPanelSwitcherShowing check for null afterwards.
     */
    protected void onDetachedFromWindow() {
        this.mPanelSwitcher.destroy();
        this.mPanelSwitcher = null;
        super.onDetachedFromWindow();
    }

    /**
     * Ignores the parent's specs and measures this view and every panel at exactly the panel
     * dimensions. On the first pass, any running scroll is cancelled, the view jumps to
     * mCurrentScreen and the wallpaper offset is set against a range of (screens - 1) * width.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WorkspacePanelView.PanelDimensions panelDimens = getPanelDimensions();
        int width = panelDimens.getWidth();
        int height = panelDimens.getHeight();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (this.mFirstLayout) {
            setHorizontalScrollBarEnabled(false);
            this.mScroller.abortAnimation();
            scrollTo(this.mCurrentScreen * width, 0);
            setHorizontalScrollBarEnabled(true);
            updateWallpaperOffset((getChildCount() - 1) * width);
            this.mFirstLayout = false;
        }
    }

    /**
     * All panels are laid out at the same origin, because their horizontal placement comes from
     * the 3D transforms.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                child.layout(0, 0, childWidth, child.getMeasuredHeight());
            }
        }
    }

    /**
     * Returns false only when the child's panel is already current and settled. Otherwise it snaps
     * to that panel unless the workspace is locked, and returns true in both cases.
     */
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        int screen = indexOfChild(child);
        if (screen == this.mCurrentScreen && this.mScroller.isFinished()) {
            return false;
        }
        if (!this.mLauncher.isWorkspaceLocked()) {
            snapToScreen(screen);
        }
        return true;
    }

    /**
     * Focus goes to an open folder first, otherwise to the panel being snapped to, otherwise to
     * the current panel.
     */
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        Folder openFolder = getOpenFolder();
        if (openFolder != null) {
            return openFolder.requestFocus(direction, previouslyFocusedRect);
        }
        return getChildAt(this.mNextScreen != INVALID_SCREEN ? this.mNextScreen : this.mCurrentScreen).requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Left and right move one screen
     * while there is one in that direction, and up hands focus to the hotseat.
     */
    public boolean dispatchUnhandledMove(View focused, int direction) {
        int currentScreen = this.mCurrentScreen;
        if (direction == View.FOCUS_LEFT) {
            if (currentScreen > 0) {
                snapToScreen(currentScreen - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (currentScreen < getChildCount() - 1) {
                snapToScreen(currentScreen + 1);
                return true;
            }
        } else if (direction == View.FOCUS_UP) {
            this.mLauncher.setFocusToHotSeat();
            return true;
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    /**
     * With no open folder, offers the current panel's focusables plus those of the neighbour in
     * the requested direction, so focus can move across to it. An open folder takes all focus.
     */
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        Folder openFolder = getOpenFolder();
        if (openFolder == null) {
            int currentScreen = this.mCurrentScreen;
            getChildAt(currentScreen).addFocusables(views, direction);
            if (direction == View.FOCUS_LEFT) {
                if (currentScreen > 0) {
                    getChildAt(currentScreen - 1).addFocusables(views, direction);
                }
            } else if (direction == View.FOCUS_RIGHT && currentScreen < getChildCount() - 1) {
                getChildAt(currentScreen + 1).addFocusables(views, direction);
            }
        } else {
            openFolder.addFocusables(views, direction);
        }
    }

    /**
     * A touch-down is swallowed while the workspace is touch-locked. Other actions always reach
     * the normal dispatch, where the intercept and touch handlers check the lock again.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN || !this.mLauncher.isWorkspaceTouchLocked()) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    /**
     * Entry point for raw GL surface touches: the pick manager hit-tests the 3D scene and delivers
     * the event to shapes such as the pick quad. Returning false leaves the event unconsumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        this.mWorld.getPickManager().processEvent(this.mRenderTarget, event);
        return false;
    }

    /**
     * Decides when a gesture becomes a workspace scroll. A down records the start point and counts
     * as scrolling if a snap is still running, so the finger catches the moving workspace. A move
     * past touch slop that is more horizontal than vertical starts scrolling. Up and cancel reset
     * the state and may forward a tap to the wallpaper.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.mLauncher.isWorkspaceTouchLocked()) {
            return false;
        }
        boolean intercept = false;
        int action = ev.getAction();
        // Once scrolling, moves are claimed at once without feeding the velocity
        // tracker here, because onTouchEvent records them.
        if (action == MotionEvent.ACTION_MOVE && this.mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        // The tracker is created lazily, shared by both touch handlers, and recycled on up or
        // cancel.
        if (this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
        }
        this.mVelocityTracker.addMovement(ev);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX();
                float y = ev.getY();
                this.mLastMotionX = x;
                this.mLastMotionY = y;
                setAllowLongPress(true);
                this.mActivePointerId = ev.getPointerId(0);
                this.mFirstScrollXPos = x;
                setTouchState(this.mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release that was not a scroll and did not start on an occupied cell is sent to
                // the wallpaper as a tap. Its position is the view's on-screen origin plus the
                // pointer position.
                if (this.mTouchState != TOUCH_STATE_SCROLLING) {
                    WorkspacePanelView currentScreen = (WorkspacePanelView) getChildAt(this.mCurrentScreen);
                    if (!currentScreen.lastDownOnOccupiedCell()) {
                        getLocationOnScreen(this.mTempCell);
                        int index = ev.findPointerIndex(this.mActivePointerId);
                        if (index == -1) {
                            // pointer not found: leave the touch state untouched
                            break;
                        }
                        this.mWallpaperManager.sendWallpaperCommand(getWindowToken(), WallpaperManager.COMMAND_TAP, this.mTempCell[0] + ((int) ev.getX(index)), this.mTempCell[1] + ((int) ev.getY(index)), 0, null);
                    }
                }
                // Up and cancel end tracking: the state returns to rest, long press is disabled
                // and the velocity tracker is recycled.
                setTouchState(TOUCH_STATE_REST);
                setAllowLongPress(false);
                this.mActivePointerId = INVALID_POINTER;
                if (this.mVelocityTracker != null) {
                    this.mVelocityTracker.recycle();
                    this.mVelocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(this.mActivePointerId);
                if (pointerIndex != -1) {
                    float x = ev.getX(pointerIndex);
                    float y = ev.getY(pointerIndex);
                    int xDiff = (int) Math.abs(x - this.mLastMotionX);
                    int yDiff = (int) Math.abs(y - this.mLastMotionY);
                    boolean xMoved = xDiff > this.mTouchSlop;
                    boolean yMoved = yDiff > this.mTouchSlop;
                    if (xMoved || yMoved) {
                        // Only a mostly horizontal move starts a scroll, and seeding mTouchX with
                        // mScrollX keeps the first smoothing step from jumping. Any move past
                        // slop, even a vertical one, cancels long presses on the panel and on the
                        // GL surface.
                        if (xDiff > yDiff) {
                            setTouchState(TOUCH_STATE_SCROLLING);
                            this.mTouchX = (float) this.mScrollX;
                            this.mSmoothingTime = ((float) System.nanoTime()) / NANOTIME_DIV;
                        }
                        if (this.mAllowLongPress) {
                            setAllowLongPress(false);
                            getChildAt(this.mCurrentScreen).cancelLongPress();
                        }
                        this.mRenderTarget.getGLSurface().cancelLongPress();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }
        if (this.mTouchState != TOUCH_STATE_REST) {
            intercept = true;
        }
        return intercept;
    }

    /**
     * When the tracked pointer lifts, tracking passes to the other of the first two pointers:
     * index 1 if index 0 lifted, otherwise index 0. The velocity history is cleared so the switch
     * does not read as a fling.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & ev.getAction()) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (ev.getPointerId(pointerIndex) == this.mActivePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.mLastMotionX = ev.getX(newPointerIndex);
            this.mLastMotionY = ev.getY(newPointerIndex);
            this.mActivePointerId = ev.getPointerId(newPointerIndex);
            if (this.mVelocityTracker != null) {
                this.mVelocityTracker.clear();
            }
        }
    }

    /**
     * Returns true only when it had to bring the hotseat back. If the bar is already showing, it
     * returns false. If a monopolizer is active, that is deactivated instead and false is
     * returned.
     */
    public boolean goBackToNormal() {
        if (this.mIsLauncherBarShowing) {
            return false;
        }
        if (getLauncher().getMonopolyArbitrator().isMonopolized()) {
            getLauncher().getMonopolyArbitrator().forceDeactivate(null);
            return false;
        }
        animateHotseatVisibility(true);
        return true;
    }

    /**
     * Animates the hotseat and the panel indicator only on a real change of state. The indicator
     * uses separate fade-in and fade-out durations.
     */
    public void animateHotseatVisibility(boolean show) {
        Hotseat3D hotseat = this.mLauncher.getHotseat();
        if (show != this.mIsLauncherBarShowing) {
            if (hotseat != null) {
                hotseat.animateVisibility(show);
            }
            if (this.mPanelIndicator != null) {
                this.mPanelIndicator.animateVisibility(show, show ? HomeConsts.HOTSEAT_PANEL_INDICATOR_FADE_IN_MS : HomeConsts.HOTSEAT_PANEL_INDICATOR_FADE_OUT_MS);
            }
            this.mIsLauncherBarShowing = show;
        }
    }

    /**
     * The fullscreen flag is on while the trash can shows. Each
     * branch runs only on a real change of state, so repeated calls do nothing.
     */
    public void animateTrashCanVisibility(boolean visible) {
        if (this.mTrashCan != null) {
            Window window = this.mLauncher.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (visible && !this.mIsTrashCanShowing) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(attrs);
                this.mTrashCan.setClickable(true);
                this.mIsTrashCanShowing = true;
            } else if (!visible && this.mIsTrashCanShowing) {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(attrs);
                this.mTrashCan.setClickable(false);
                this.mIsTrashCanShowing = false;
            }
        }
    }

    /**
     * Walks up from the focused view through its parents and passes it on only if it lies inside
     * the current panel. It is dropped if the walk reaches this view or a non-View parent first.
     */
    public void focusableViewAvailable(View focused) {
        View current = getChildAt(this.mCurrentScreen);
        View v = focused;
        while (v != current) {
            if (v == this) {
                return;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                v = (View) parent;
            } else {
                return;
            }
        }
        super.focusableViewAvailable(focused);
    }

    /**
     * Carries out the scroll once the gesture is intercepted. Moves add finger deltas to mTouchX
     * for computeScroll to ease toward. A release, or a drag past half a panel, picks a screen
     * from position and velocity and snaps to it. The method always returns true, so the whole
     * gesture stays here.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.mLauncher.isWorkspaceTouchLocked()) {
            return false;
        }
        if (this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
        }
        this.mVelocityTracker.addMovement(ev);
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a snap stops it where it is.
                if (!this.mScroller.isFinished()) {
                    this.mScroller.abortAnimation();
                }
                this.mLastMotionX = ev.getX();
                this.mActivePointerId = ev.getPointerId(0);
                this.mFirstScrollXPos = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.mTouchState == TOUCH_STATE_SCROLLING) {
                    VelocityTracker velocityTracker = this.mVelocityTracker;
                    // Velocity in pixels per second, capped at the system's maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, this.mMaximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity(this.mActivePointerId);
                    int width = getPanelDimensions().getWidth();
                    // Nearest screen by rounding: width 480 and scroll 1100 give (1100 + 240) /
                    // 480 = 2, with scrolledPos 2.29.
                    int whichScreen = (this.mScrollX + (width / 2)) / width;
                    float scrolledPos = ((float) this.mScrollX) / ((float) width);
                    int bound;
                    // Positive velocity means the finger moved right, toward a lower screen. The
                    // target is the lesser of whichScreen and bound. For example, current 2 and
                    // scroll 900 give whichScreen 2, scrolledPos 1.875 and bound 1, so the view
                    // snaps to screen 1.
                    if (velocityX > SNAP_VELOCITY && this.mCurrentScreen > 0) {
                        bound = scrolledPos <= ((float) whichScreen) ? this.mCurrentScreen - 1 : this.mCurrentScreen;
                        snapToScreen(Math.min(whichScreen, bound), velocityX, true);
                    } else if (velocityX >= -SNAP_VELOCITY || this.mCurrentScreen >= getChildCount() - 1) {
                        snapToScreen(whichScreen, DEFAULT_SNAP_VELOCITY, true);
                    } else {
                        bound = scrolledPos >= ((float) whichScreen) ? this.mCurrentScreen + 1 : this.mCurrentScreen;
                        snapToScreen(Math.max(whichScreen, bound), -velocityX, true);
                    }
                    if (this.mVelocityTracker != null) {
                        this.mVelocityTracker.recycle();
                        this.mVelocityTracker = null;
                    }
                }
                setTouchState(TOUCH_STATE_REST);
                this.mActivePointerId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.mTouchState == TOUCH_STATE_SCROLLING) {
                    int pointerIndex = ev.findPointerIndex(this.mActivePointerId);
                    if (pointerIndex != -1) {
                        float x = ev.getX(pointerIndex);
                        float deltaX = this.mLastMotionX - x;
                        this.mLastMotionX = x;
                        // The finger moved right, so mTouchX decreases but never drops below 0.
                        if (deltaX < 0.0f) {
                            if (this.mTouchX > 0.0f) {
                                this.mTouchX += Math.max(-this.mTouchX, deltaX);
                                this.mSmoothingTime = ((float) System.nanoTime()) / NANOTIME_DIV;
                                if (this.mTouchBehavior != null) {
                                    this.mTouchBehavior.moveTo(this.mScrollX);
                                }
                            }
                        } else if (deltaX > 0.0f) {
                            // The finger moved left, so mTouchX grows until it reaches the last
                            // screen's offset, (screens - 1) * width. For 5 panels of 480 px that
                            // is 1920.
                            float availableToScroll = (((float) (getChildCount() * getPanelDimensions().getWidth())) - this.mTouchX) - ((float) getPanelDimensions().getWidth());
                            if (availableToScroll > 0.0f) {
                                this.mTouchX += Math.min(availableToScroll, deltaX);
                                this.mSmoothingTime = ((float) System.nanoTime()) / NANOTIME_DIV;
                                if (this.mTouchBehavior != null) {
                                    this.mTouchBehavior.moveTo(this.mScrollX);
                                }
                            }
                        } else {
                            awakenScrollBars();
                        }
                        // dragged further than half a panel: snap without waiting for the release
                        if (Math.abs(x - this.mFirstScrollXPos) > ((float) (getPanelDimensions().getWidth() / 2))) {
                            VelocityTracker velocityTracker = this.mVelocityTracker;
                            velocityTracker.computeCurrentVelocity(1000, this.mMaximumVelocity);
                            int velocityX = (int) velocityTracker.getXVelocity(this.mActivePointerId);
                            int width = getPanelDimensions().getWidth();
                            int whichScreen = (this.mScrollX + (width / 2)) / width;
                            if (velocityX > 0 && this.mCurrentScreen > 0) {
                                snapToScreen(this.mCurrentScreen - 1, velocityX, true);
                            } else if (velocityX >= 0 || this.mCurrentScreen >= getChildCount() - 1) {
                                snapToScreen(whichScreen, DEFAULT_SNAP_VELOCITY, true);
                            } else {
                                snapToScreen(this.mCurrentScreen + 1, -velocityX, true);
                            }
                            if (this.mVelocityTracker != null) {
                                this.mVelocityTracker.recycle();
                                this.mVelocityTracker = null;
                            }
                            // Returning to rest makes the remaining moves of this gesture do
                            // nothing until a new touch-down.
                            setTouchState(TOUCH_STATE_REST);
                            this.mActivePointerId = INVALID_POINTER;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps a ratio of the whole workspace to a position. The page is count * ratio truncated, so 5
     * screens at 0.5 give page 2. With recenterPage the view snaps there. Otherwise it jumps so
     * the ratio point sits mid-view: a total of 2400 at 0.5 gives 1200 - 240 = 960, clamped to
     * 0..1920.
     */
    public void scrollToRatio(float scrollRatio, boolean recenterPage, int velocityPxPerT) {
        int count = getChildCount();
        int scrollToPage = (int) (((float) count) * scrollRatio);
        if (this.mTouchState != TOUCH_STATE_SCROLLING) {
            setTouchState(TOUCH_STATE_SCROLLING);
        }
        this.mScroller.abortAnimation();
        if (recenterPage) {
            snapToScreen(scrollToPage, velocityPxPerT, true);
            return;
        }
        int workspaceWidth = getPanelDimensions().getWidth();
        int totalWidth = count * workspaceWidth;
        int max = ((int) (((float) totalWidth) * scrollRatio)) - (workspaceWidth / 2);
        max = Math.min(max, totalWidth - workspaceWidth);
        if (max < 0) {
            max = 0;
        }
        scrollTo(max, 0);
        updateWallpaperOffset();
        if (this.mTouchBehavior != null) {
            this.mTouchBehavior.moveTo(this.mScrollX);
        }
    }

    /**
     * The animated move uses velocity 0, for default timing and no light sweep. The unanimated
     * move uses MAX_SNAP_VELOCITY, which takes 1 ms. If the view has not been measured yet, the
     * move and the focus request are retried once after 50 ms.
     */
    void moveToDefaultScreen(boolean animate) {
        final boolean finalAnimate = animate;
        if (getMeasuredWidth() == 0) {
            postDelayed(new Runnable() {
                public void run() {
                    WorkspaceView.this.snapToScreen(WorkspaceView.this.mDefaultScreen, finalAnimate ? WorkspaceView.DEFAULT_SNAP_VELOCITY : WorkspaceView.MAX_SNAP_VELOCITY, false);
                    WorkspaceView.this.getChildAt(WorkspaceView.this.mDefaultScreen).requestFocus();
                }
            }, 50L);
            return;
        }
        snapToScreen(this.mDefaultScreen, animate ? DEFAULT_SNAP_VELOCITY : MAX_SNAP_VELOCITY, false);
        getChildAt(this.mDefaultScreen).requestFocus();
    }

    /**
     * Toggles only once no scroll is running. The static mToggleWaiting drops repeated requests
     * until the posted toggle runs, and the runnable checks whether the switcher was destroyed in
     * the meantime.
     */
    public void togglePanelSwitcherDelayed() {
        if (!mToggleWaiting) {
            if (this.mScroller.isFinished()) {
                mToggleWaiting = true;
                postDelayed(new Runnable() {
                    public void run() {
                        if (WorkspaceView.this.mPanelSwitcher != null) {
                            WorkspaceView.this.mPanelSwitcher.togglePanelSwitcher();
                        } else {
                            Logger.w(WorkspaceView.TAG, "togglePanelSwitcherDelayed panelSwitcher is null (probably onDetachFromWindow has been called)!");
                        }
                        WorkspaceView.mToggleWaiting = false;
                    }
                }, 50L);
            }
        }
    }

    /**
     * Shares mToggleWaiting with togglePanelSwitcherDelayed, so a pending toggle blocks a
     * deactivation request and the reverse.
     */
    public void deactivateMonopolizerDelayed() {
        if (!mToggleWaiting) {
            mToggleWaiting = true;
            postDelayed(new Runnable() {
                public void run() {
                    WorkspaceView.this.getLauncher().getMonopolyArbitrator().forceDeactivate(null);
                    WorkspaceView.mToggleWaiting = false;
                }
            }, 50L);
        }
    }

    public void snapToScreen(int whichScreen) {
        snapToScreen(whichScreen, DEFAULT_SNAP_VELOCITY, true);
    }

    /**
     * Snaps to the nearest screen using the same rounding as a release, (mScrollX + width / 2) /
     * width.
     */
    public void snapToDestination() {
        int whichScreen = (this.mScrollX + (getPanelDimensions().getWidth() / 2)) / getPanelDimensions().getWidth();
        snapToScreen(whichScreen);
    }

    /**
     * Central move routine. It clamps the target, records it in mNextScreen, clears focus held by
     * the current panel, restarts the Scroller from mScrollX and tilts the panels through
     * TouchBehavior. It then updates the indicator, notifies the launcher and starts the light
     * sweep or fade. computeScroll later makes the target current.
     */
    public void snapToScreen(int whichScreen, int velocity, boolean settle) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        this.mNextScreen = whichScreen;
        if (this.mNextScreen != this.mCurrentScreen) {
            changeLightState(true);
        }
        View focusedChild = getFocusedChild();
        if (!(focusedChild == null || whichScreen == this.mCurrentScreen || focusedChild != getChildAt(this.mCurrentScreen))) {
            focusedChild.clearFocus();
        }
        // Duration rules by velocity: 0 keeps (screenDelta + 1) * 100, so two screens take 300 ms
        // and a same-screen settle 200 ms. Positive values are raised to at least 750 and give
        // |delta| / (velocity / 100) * 20, so 480 px at 1000 px/s takes 960 ms. MAX_SNAP_VELOCITY
        // gives 1 ms, and other negatives give min(|delta|, width / 2) * 3 / 2.
        int screenDelta = Math.max(1, Math.abs(whichScreen - this.mCurrentScreen));
        int newX = mPanelDimens.getWidth() * whichScreen;
        int delta = newX - this.mScrollX;
        int duration = (screenDelta + 1) * 100;
        if (!this.mScroller.isFinished()) {
            this.mScroller.abortAnimation();
        }
        boolean sheenAnim = true;
        if (velocity == 0) {
            sheenAnim = false;
        } else if (velocity > 0) {
            // The floor of 750 keeps velocity / 100 at 7 or more, so the integer division below
            // never divides by zero.
            if (velocity < 750) {
                velocity = 750;
            }
            duration = (Math.abs(delta) / (velocity / 100)) * 20;
        } else if (velocity == MAX_SNAP_VELOCITY) {
            duration = 1;
        } else {
            duration = (Math.min(Math.abs(delta), getWidth() / 2) * 3) / 2;
        }
        duration = (int) (((float) duration) * this.mAnimationFactor);
        this.mScroller.startScroll(this.mScrollX, 0, delta, 0, duration);
        if (this.mTouchBehavior != null) {
            this.mTouchBehavior.startScroll(duration);
        }
        setCurrentScreenInPanelIndicator(whichScreen);
        this.mLauncher.notifyScreenChanged(whichScreen);
        // Light effects are skipped while the home activity is paused. A non-zero velocity that
        // changes screens sweeps the light in the swipe direction, and velocity 0 fades it off.
        if (!this.mLauncher.isHomePaused()) {
            if (sheenAnim) {
                if (this.mCurrentScreen != this.mNextScreen) {
                    this.mCurrSwipeDirection = this.mCurrentScreen <= this.mNextScreen ? RIGHT_SWIPE : LEFT_SWIPE;
                    applyPanelSwipeLightAnimation();
                }
            } else {
                changeLightState(false);
            }
        }
    }

    /**
     * Sweeps the light from (lx, ly) to the mirrored (-lx, -ly) at a fixed depth in front of the
     * pixel-perfect plane; the swipe direction sign flips the path. A running sweep is cancelled
     * with its listener detached first, so its end callback does not fade the light early. The one
     * animation object is created on first use and added to the world as a behavior, and the light
     * fades off when the new sweep ends.
     */
    private void applyPanelSwipeLightAnimation() {
        float lx = HomeConsts.LIGHT_ANIM_X_POS * ((float) this.mCurrSwipeDirection);
        float ly = HomeConsts.LIGHT_ANIM_Y_POS * ((float) this.mCurrSwipeDirection);
        float lz = this.mCamera.getPixelPerfectZ() + HomeConsts.LIGHT_ANIM_Z_POS;
        if (this.mPanelSwipeLightAnim != null && this.mPanelSwipeLightAnim.hasStarted()) {
            this.mPanelSwipeLightAnim.setAnimationListener(null);
            this.mPanelSwipeLightAnim.cancel();
            this.mPanelSwipeLightAnim.reset();
        }
        if (this.mPanelSwipeLightAnim == null) {
            this.mPanelSwipeLightAnim = new PanelSwipeLightAnimation(this.mLight);
            this.mPanelSwipeLightAnim.setInterpolator(new DecelerateInterpolator());
            this.mPanelSwipeLightAnim.setRepeatMode(Animation.RESTART);
            this.mPanelSwipeLightAnim.setRepeatCount(0);
            this.mWorld.addBehavior(this.mPanelSwipeLightAnim);
        }
        this.mPanelSwipeLightAnim.animateLight(lx, ly, lz, -lx, -ly, lz, HomeConsts.LIGHT_ANIM_DURATION);
        this.mPanelSwipeLightAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                WorkspaceView.this.changeLightState(false);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Turning the light on fades over 1000 ms; turning it off uses LIGHT_OF_ANIM_DURATION.
     */
    void changeLightState(boolean on) {
        long duration;
        if (on) {
            duration = 1000L;
        } else {
            duration = HomeConsts.LIGHT_OF_ANIM_DURATION;
        }
        changeLightState(on, duration);
    }

    /**
     * Animates the light between its default color and ambient and the off state, which is color
     * 0,0,0 and ambient 1,1,1. With no world, or while home is paused, any running fade is only
     * cancelled. A fade that is already running is replaced by one starting from its current
     * color, so reversing mid-fade does not jump. The animation object is created once and kept in
     * the world.
     */
    void changeLightState(boolean on, long duration) {
        if (this.mWorld == null || this.mLauncher.isHomePaused()) {
            if (this.mLightOffAnimation != null && this.mLightOffAnimation.hasStarted()) {
                this.mLightOffAnimation.cancel();
                this.mLightOffAnimation.reset();
            }
        } else {
            if (this.mLightOffAnimation == null) {
                this.mLightOffAnimation = new LightAnimation(this.mLight);
                this.mWorld.addBehavior(this.mLightOffAnimation);
                this.mLightOffAnimation.setRepeatCount(0);
                this.mLightOffAnimation.setRepeatMode(Animation.REVERSE);
            }
            Vector3f colorStart = new Vector3f();
            Vector3f colorEnd = new Vector3f();
            Vector3f ambientStart = new Vector3f();
            Vector3f ambientEnd = new Vector3f();
            if (this.mLightOffAnimation.hasStarted()) {
                if (on) {
                    colorStart = this.mLightOffAnimation.getCurrentColorValue();
                    colorEnd.set(HomeConsts.LIGHT_COLOR_DEF_VAL);
                    ambientStart.set(HomeConsts.LIGHT_AMBIENT_DEF_VAL);
                    ambientEnd = this.mLightOffAnimation.getCurrentAmbientColorValue();
                } else {
                    colorStart = this.mLightOffAnimation.getCurrentColorValue();
                    colorEnd.set(0.0f, 0.0f, 0.0f);
                    ambientStart = this.mLightOffAnimation.getCurrentAmbientColorValue();
                    ambientEnd.set(1.0f, 1.0f, 1.0f);
                }
                this.mLightOffAnimation.cancel();
                this.mLightOffAnimation.reset();
            } else if (on) {
                colorStart.set(0.0f, 0.0f, 0.0f);
                colorEnd.set(HomeConsts.LIGHT_COLOR_DEF_VAL);
                ambientStart.set(1.0f, 1.0f, 1.0f);
                ambientEnd.set(HomeConsts.LIGHT_AMBIENT_DEF_VAL);
            } else {
                colorStart.set(HomeConsts.LIGHT_COLOR_DEF_VAL);
                colorEnd.set(0.0f, 0.0f, 0.0f);
                ambientStart.set(HomeConsts.LIGHT_AMBIENT_DEF_VAL);
                ambientEnd.set(1.0f, 1.0f, 1.0f);
            }
            this.mLightOffAnimation.animateLight(colorStart, colorEnd, ambientStart, ambientEnd, duration);
        }
    }

    /**
     * Starts a drag only in touch mode. The cell's screen is set to the current one and the drag
     * starts from its 3D shape. Children without workspace layout params are ignored.
     */
    public void startDrag(WorkspacePanelView.CellInfo cellInfo) {
        View child = cellInfo.cell;
        if (child.isInTouchMode()) {
            cellInfo.screen = this.mCurrentScreen;
            WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(child);
            if (lp != null) {
                this.mDragger.startDrag(lp.shape, cellInfo);
            }
        }
    }

    public void addApplicationShortcut(ShortcutInfo info, WorkspacePanelView.CellInfo target, boolean insertAtFirst) {
        this.mDragger.addApplicationShortcut(info, target, insertAtFirst);
    }

    /**
     * While a snap runs, the drop screen is its target, so drops and cell touches apply to the
     * panel being moved to.
     */
    int getCurrentDropScreen() {
        return this.mScroller.isFinished() ? this.mCurrentScreen : this.mNextScreen;
    }

    protected WorkspacePanelView getCurrentDropLayout() {
        return (WorkspacePanelView) getChildAt(getCurrentDropScreen());
    }

    /**
     * Hit-tests drags against the workspace pick quad.
     */
    public boolean hitTest(DragController dragController, int x, int y) {
        return dragController.hitTestTarget(this.mPickShape, x, y);
    }

    public boolean allowScroll() {
        return true;
    }

    /**
     * This DropTarget method and the ones below pass straight through to the WorkspaceDragger,
     * some with fewer arguments.
     */
    public DropTarget delegate(int x, int y) {
        return this.mDragger.delegate(x, y);
    }

    public boolean acceptDrop(DragSource source, int x, int y, Node node, Object dragInfo) {
        return this.mDragger.acceptDrop(source);
    }

    /**
     * No estimate is made: the caller's rectangle comes back unchanged.
     */
    public Rect estimateDropLocation(DragSource source, int x, int y, Node node, Object dragInfo, Rect recycle) {
        return recycle;
    }

    public void onDragEnter(DragSource source, int x, int y, Node node, Object dragInfo) {
        this.mDragger.onDragEnter(source, x, y, node, dragInfo);
    }

    public void onDragOver(DragSource source, int x, int y, Node node, Object dragInfo) {
        this.mDragger.onDragOver(x, y);
    }

    public void onDragExit(DragSource source, Node node, Object dragInfo, boolean dropping) {
        this.mDragger.onDragExit(dropping);
    }

    public int onDrop(DragSource source, Node node, Object dragInfo) {
        return this.mDragger.onDrop(source, node, dragInfo);
    }

    public void addScrollListener(ScrollListener listener) {
        this.mScrollListeners.add(listener);
    }

    /**
     * Judged from the pending target while a snap runs, so repeated scroll requests step from
     * where the workspace is heading.
     */
    public boolean canScrollLeft() {
        return (this.mNextScreen != INVALID_SCREEN ? this.mNextScreen : this.mCurrentScreen) > 0;
    }

    public boolean canScrollRight() {
        return (this.mNextScreen != INVALID_SCREEN ? this.mNextScreen : this.mCurrentScreen) < getChildCount() - 1;
    }

    /**
     * Steps one screen back from the drop screen, then tells each listener the old and new index,
     * for example 3 to 2.
     */
    public void scrollLeft() {
        int curScreen = getCurrentDropScreen();
        if (curScreen > 0) {
            snapToScreen(curScreen - 1);
            for (ScrollListener listener : this.mScrollListeners) {
                listener.onScroll(this, curScreen, curScreen - 1);
            }
        }
    }

    public void scrollRight() {
        int curScreen = getCurrentDropScreen();
        if (curScreen < getChildCount() - 1) {
            snapToScreen(curScreen + 1);
            for (ScrollListener listener : this.mScrollListeners) {
                listener.onScroll(this, curScreen, curScreen + 1);
            }
        }
    }

    /**
     * Finds the screen whose panel is the view's direct parent. Deeper descendants and null give
     * INVALID_SCREEN.
     */
    public int getScreenForView(View v) {
        int result = INVALID_SCREEN;
        if (v != null) {
            ViewParent vp = v.getParent();
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                if (vp == getChildAt(i)) {
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * Searches the full-span 4x4 folders on all screens for one whose info is the tag object
     * itself, compared by identity.
     */
    public Folder getFolderForTag(Object tag) {
        int screenCount = getChildCount();
        for (int screen = 0; screen < screenCount; screen++) {
            WorkspacePanelView currentScreen = (WorkspacePanelView) getChildAt(screen);
            int count = currentScreen.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = currentScreen.get2dChildAt(i);
                WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(child);
                if (lp.cellHSpan == 4 && lp.cellVSpan == 4 && (child instanceof Folder)) {
                    Folder f = (Folder) child;
                    if (f.getInfo() == tag) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first child on any screen whose tag is the same object as tag, or null if there
     * is none.
     */
    public View getViewForTag(Object tag) {
        int screenCount = getChildCount();
        for (int screen = 0; screen < screenCount; screen++) {
            WorkspacePanelView currentScreen = (WorkspacePanelView) getChildAt(screen);
            int count = currentScreen.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = currentScreen.get2dChildAt(i);
                if (child.getTag() == tag) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Long press is refused while a monopolizer holds the arbitrator, whatever mAllowLongPress
     * says.
     */
    public boolean allowLongPress() {
        if (getLauncher().getMonopolyArbitrator().isMonopolized()) {
            return false;
        }
        return this.mAllowLongPress;
    }

    public void setAllowLongPress(boolean allowLongPress) {
        this.mAllowLongPress = allowLongPress;
    }

    /**
     * Removes from every screen the items belonging to the given apps' packages and deletes them
     * from the database. Shortcuts and user folder contents match on their component's package,
     * live folders on their content provider's package, and widgets on their provider's package.
     * Views are collected per panel and removed after the scan, so the child indexes being
     * iterated stay valid.
     */
    void removeItems(ArrayList<ApplicationInfo> apps) {
        int count = getChildCount();
        PackageManager manager = getContext().getPackageManager();
        AppWidgetManager widgets = AppWidgetManager.getInstance(getContext());
        HashSet<String> packageNames = new HashSet();
        int appCount = apps.size();
        for (int i = 0; i < appCount; i++) {
            packageNames.add(((ApplicationInfo) apps.get(i)).componentName.getPackageName());
        }
        for (int i = 0; i < count; i++) {
            ArrayList<View> items = new ArrayList();
            items.clear();
            WorkspacePanelView layout = (WorkspacePanelView) getChildAt(i);
            int childCount = layout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View view = layout.get2dChildAt(j);
                Object tag = view.getTag();
                if (tag instanceof ShortcutInfo) {
                    ShortcutInfo info = (ShortcutInfo) tag;
                    Intent intent = info.intent;
                    ComponentName name = intent.getComponent();
                    // Only ACTION_MAIN intents with an explicit component are matched against the
                    // package set.
                    if (Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
                        for (String packageName : packageNames) {
                            if (packageName.equals(name.getPackageName())) {
                                WorkspaceModel.deleteItemFromDatabase(this.mLauncher, info);
                                items.add(view);
                            }
                        }
                    }
                } else if (tag instanceof UserFolderInfo) {
                    UserFolderInfo info = (UserFolderInfo) tag;
                    ArrayList<ShortcutInfo> appInfos = info.contents;
                    ArrayList<ShortcutInfo> toRemove = new ArrayList(1);
                    int contentsCount = appInfos.size();
                    boolean removed = false;
                    for (int k = 0; k < contentsCount; k++) {
                        ShortcutInfo appInfo = (ShortcutInfo) appInfos.get(k);
                        Intent intent = appInfo.intent;
                        ComponentName name = intent.getComponent();
                        if (Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
                            for (String packageName : packageNames) {
                                if (packageName.equals(name.getPackageName())) {
                                    toRemove.add(appInfo);
                                    WorkspaceModel.deleteItemFromDatabase(this.mLauncher, appInfo);
                                    removed = true;
                                }
                            }
                        }
                    }
                    // Folder contents are edited in place and the folder view itself stays; an
                    // open folder is told its data changed.
                    appInfos.removeAll(toRemove);
                    if (removed) {
                        Folder folder = getOpenFolder();
                        if (folder != null) {
                            folder.notifyDataSetChanged();
                        }
                    }
                } else if (tag instanceof LiveFolderInfo) {
                    LiveFolderInfo info = (LiveFolderInfo) tag;
                    Uri uri = info.uri;
                    ProviderInfo providerInfo = manager.resolveContentProvider(uri.getAuthority(), 0);
                    if (providerInfo != null) {
                        for (String packageName : packageNames) {
                            if (packageName.equals(providerInfo.packageName)) {
                                WorkspaceModel.deleteItemFromDatabase(this.mLauncher, info);
                                items.add(view);
                            }
                        }
                    }
                } else if (tag instanceof HomeAppWidgetInfo) {
                    HomeAppWidgetInfo info = (HomeAppWidgetInfo) tag;
                    AppWidgetProviderInfo provider = widgets.getAppWidgetInfo(info.appWidgetId);
                    if (provider != null) {
                        for (String packageName : packageNames) {
                            if (packageName.equals(provider.provider.getPackageName())) {
                                WorkspaceModel.deleteItemFromDatabase(this.mLauncher, info);
                                items.add(view);
                            }
                        }
                    }
                }
            }
            childCount = items.size();
            for (int j = 0; j < childCount; j++) {
                View item = (View) items.get(j);
                layout.remove2dViewAndViewShape(item);
                if (item instanceof DropTarget) {
                    this.mDragController.removeDropTarget((DropTarget) item);
                }
            }
            // Layout and redraw are requested only for panels that lost items.
            if (childCount > 0) {
                layout.requestLayout();
                layout.invalidate();
            }
        }
    }

    /**
     * Refreshes the icons of app shortcuts (itemType 0 with an ACTION_MAIN intent) whose component
     * matches an updated app. The icon is reloaded from the icon cache and set as the TextView's
     * top drawable.
     */
    void updateShortcuts(ArrayList<ApplicationInfo> apps) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            WorkspacePanelView layout = (WorkspacePanelView) getChildAt(i);
            int childCount = layout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View view = layout.get2dChildAt(j);
                Object tag = view.getTag();
                if (tag instanceof ShortcutInfo) {
                    ShortcutInfo info = (ShortcutInfo) tag;
                    Intent intent = info.intent;
                    ComponentName name = intent.getComponent();
                    if (info.itemType == 0 && Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
                        int appCount = apps.size();
                        for (int k = 0; k < appCount; k++) {
                            if (((ApplicationInfo) apps.get(k)).componentName.equals(name)) {
                                info.setIcon(this.mIconCache.getIcon(info.intent));
                                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(info.getIcon(this.mIconCache)), null, null);
                            }
                        }
                    }
                }
            }
        }
    }

    boolean isLiveWallpaper() {
        return true;
    }

    public Interpolator getScrollInterpolator() {
        return this.mScrollInterpolator;
    }

    /**
     * Only records the screen; initWorkspace3d applies it when the scene is built.
     */
    public void moveToThisScreen(int newScreen) {
        this.mMoveToThisScreen = newScreen;
    }

    /**
     * When this is false, both updateWallpaperOffset methods do nothing.
     */
    public void enableWallpaperUpdate(boolean enableWallpaperUpdate) {
        this.mEnableWallpaperUpdate = enableWallpaperUpdate;
    }

    public void setAnimationFactor(float factor) {
        this.mAnimationFactor = factor;
    }

    public boolean isPanelSwitcherShowing() {
        return this.mPanelSwitcher != null ? this.mPanelSwitcher.isActive() : false;
    }

    /**
     * Moves toward the default screen by issuing one snap per step, with MOVE_DURATION as the
     * velocity. mCurrentScreen does not change until computeScroll runs, so the calls target
     * current ± 1, ± 2 and so on, each aborting the last. From screen 4 to default 2 it snaps to 3
     * and then to 2, leaving one 960 px scroll of 384 ms. On the default screen nothing happens.
     */
    public void moveToDefaultScreen() {
        int i;
        if (this.mCurrentScreen > this.mDefaultScreen) {
            i = this.mCurrentScreen - this.mDefaultScreen;
            for (int iter = 0; iter < i; iter++) {
                snapToScreen(this.mCurrentScreen - (iter + 1), MOVE_DURATION, true);
            }
            return;
        }
        i = this.mDefaultScreen - this.mCurrentScreen;
        for (int iter = 0; iter < i; iter++) {
            snapToScreen(this.mCurrentScreen + (iter + 1), MOVE_DURATION, true);
        }
    }
}
