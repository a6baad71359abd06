/*
 * Runs an overview mode in the 3D launcher scene: every workspace panel animates to a fixed spot
 * in a spread-out layout, and the user can tap one to jump to it or swipe down to close.
 * togglePanelSwitcher asks the monopoly arbitrator for control, and the activate and deactivate
 * overrides call show and hide. show builds, on first use, one AnimationSet3D holding the goto
 * animations of panels, widgets, backgrounds and the camera, plus per-panel shapes and a full-view
 * touch slab, then sets goals and starts the set from a one-shot world behavior. hide retargets
 * the same animations back to the normal layout. When the hide animation ends, cleanupAnimations
 * tears everything down and nulls the set, and any select or hide request that arrived
 * mid-animation is replayed from the set's end listener.
 */
package com.motorola.blur.home;

import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.Transform3DData;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.animation.BackgroundColorAnimation;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.animation.MaterialStateAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.PickShape3D;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Extends Monopolizer so showing and hiding go through the launcher's monopoly arbitrator;
 * isActive reports whether the switcher is showing.
 */
public class PanelSwitcher3D extends Monopolizer {

    /**
     * Created in initialize and set back to null by cleanupAnimations, so null means "not set up".
     * show uses this to decide whether to run initialize, and panelSelected and the one-shot
     * behavior check it as well.
     */
    private AnimationSet3D mAnimationSet;
    private final WorkspaceView mWorkspaceView;
    /**
     * A single decelerating curve is shared by every panel, group, widget and camera goto
     * animation while the switcher runs. cleanupAnimationState puts each panel's scroll
     * interpolator back afterwards.
     */
    private final Interpolator mAnimationInterpolator = new DecelerateInterpolator(4.0f);

    /**
     * One entry per capped panel count, built once. The early return in initPanelSwitcherLocations
     * keeps them for good, so they stay in the orientation seen on the first show.
     */
    private ArrayList<Transform3DData> mPanelSwitcherLocations;
    private ArrayList<PanelAnimationState> mPanelAnimations;
    /**
     * Index of each panel's own goto animation inside mAnimationSet, keyed by screen number.
     */
    private int[] mPanelAnimationIndices;
    private int mCameraGotoAnimationIndex;

    /**
     * -1 means no panel is highlighted.
     */
    private int mHighlightedPanel = -1;
    /**
     * True from the start of show until hide begins. Together with mPanelSwitcherIsHiding, this
     * drives every guard in show, hide and cleanupAnimations.
     */
    private boolean mPanelSwitcherShowing = false;

    /**
     * Loaded once and shared by the nine-patch background of every panel.
     */
    private Texture2DState mBgImageBase;
    /**
     * One listener shared by all foreground shapes. It is dropped when the last foreground leaves
     * mForegrounds, so it is rebuilt on the next show.
     */
    private Shape3D.OnTouchListener mForegroundTouchListener;
    /**
     * Animates the render target's clear color; it is attached to the world in initialize and
     * removed in cleanupAnimations.
     */
    BackgroundColorAnimation mBackgroundColorAnimation;

    /**
     * Foreground pick shapes currently in the scene. They are counted only to know when the shared
     * foreground listener can be released.
     */
    private final HashSet<Node> mForegrounds = new HashSet<Node>();
    /**
     * True from the moment hide starts until cleanupAnimations runs. Through it, a second hide
     * call is ignored and highlight changes are blocked during the fade-out.
     */
    private boolean mPanelSwitcherIsHiding = false;

    /**
     * Requests deferred because the animation set was still running. onAnimationEnd replays them,
     * and a pending panel selection takes precedence over a pending hide.
     */
    private boolean mShouldHideOnAnimationEnd = false;
    private int mSelectPanelOnAnimationEnd = -1;

    private final static String TAG = "PanelSwitcher3D";
    /**
     * Refreshed from HomeConfig.LOGD at every show, so logging before the first show stays off.
     */
    private static boolean DEBUG = false;

    /* package */ static final String SLAB_NAME = "panelswitcher-slab";

    /**
     * Large pick shape that catches touches landing on no panel; these drive swipe-down closing
     * and clear the highlight on move.
     */
    private Shape3D mSlabShape;
    private Shape3D.OnTouchListener mSlabShapeListener;
    private GestureDetector mGestureDetector;
    /**
     * Set on ACTION_DOWN on the slab and cleared on ACTION_UP or on any touch reaching a
     * foreground. A swipe-down therefore closes the switcher only when the gesture started on the
     * slab.
     */
    private boolean mTouchesCanSwipe = false;

    /**
     * Registration happens immediately, so every instance must later be passed through destroy to
     * leave the arbitrator's list.
     */
    public PanelSwitcher3D(WorkspaceView workspaceView) {
        workspaceView.getLauncher().getMonopolyArbitrator().registerMonopolizer(this);
        mWorkspaceView = workspaceView;
    }

    /**
     * Unregisters this from the monopoly arbitrator it registered with on construction.
     */
    public void destroy() {
        mWorkspaceView.getLauncher().getMonopolyArbitrator().unregisterMonopolizer(this);
    }

    /**
     * If the animation set has not been built, or is still running, the animations are forced to
     * finish and the panel is queued. The end listener then runs cleanupAnimations and calls this
     * method again with the queued panel. Otherwise the workspace jumps to the panel and hide
     * animates every panel back around it.
     */
    public void panelSelected(int panel) {
        if (mAnimationSet == null || !mAnimationSet.hasEnded()) {
            /* Force the animation to end and cleanup resources */
            if (mAnimationSet != null) {
                mAnimationSet.finishAnimations();
            }
            mSelectPanelOnAnimationEnd = panel;
            return;
        }
        if (DEBUG) Logger.d(TAG, "PanelSwitcher3d panelSelected = " + panel);
        mWorkspaceView.setCurrentScreen(panel);
        hide(panel);
    }

    /* package */ void initPanelSwitcherLocations() {
        // Computed once; later calls keep the first result even if orientation has changed.
        if (mPanelSwitcherLocations != null) {
            return;
        }

        mPanelSwitcherLocations = new ArrayList<Transform3DData>();

        // Capped to the position table length, so the tables below are never indexed past their
        // end.
        int count = workspaceChildCount();
        final boolean portrait = mWorkspaceView.getResources().getConfiguration().orientation ==
                                      Configuration.ORIENTATION_PORTRAIT;

        final Vector3f[] locations;
        if (portrait) {
            locations = HomeConsts.PANEL_SWITCHER_PORTRAIT_POSITIONS;
        } else {
            locations = HomeConsts.PANEL_SWITCHER_LANDSCAPE_POSITIONS;
        }

        final Vector3f translation = new Vector3f();
        Quaternion rotation;
        final float scale = 1.0f;

        // Each location is the camera's pixel-perfect depth plus the per-screen table offset. For
        // example, with a pixel-perfect Z of 1000 and a table entry of (-200, 300, -500), the
        // panel sits at (-200, 300, 500), turned by the matching rotation from the orientation's
        // table.
        for (int screen = 0; screen < count; screen++) {
            if (DEBUG) Logger.d(TAG, "setting up panel location screen=" + screen + " count=" +
                    count);
            translation.set(0f, 0f, mWorkspaceView.getCamera().getPixelPerfectZ());
            translation.addLocal(locations[screen]);

            rotation = portrait
                    ? HomeConsts.PANEL_SWITCHER_ROTATIONS_PORTRAIT[screen]
                            : HomeConsts.PANEL_SWITCHER_ROTATIONS_LANDSCAPE[screen];
            mPanelSwitcherLocations.add(new Transform3DData(translation, rotation, scale));
        }
    }

    /**
     * Lazy and one-time, so repeated initialize calls after cleanup reuse the same texture.
     */
    private void initResources() {
        if (mBgImageBase == null) {
            Es2BitmapTextureImage textureImage = new Es2BitmapTextureImage(
                    R.drawable.panelbg_bottom,
                    HomeConsts.BITMAP_OPTIONS);
            mBgImageBase = new Texture2DState(textureImage);
        }
    }

    /**
     * The portrait table length caps both orientations. Panels past it get no switcher location,
     * animation state or goal, and stay where the workspace put them.
     */
    private int workspaceChildCount() {
        int childCount = mWorkspaceView.getChildCount();
        return Math.min(childCount, HomeConsts.PANEL_SWITCHER_PORTRAIT_POSITIONS.length);
    }

    /**
     * Order matters: the animation set must exist before initPanelAnimations, whose
     * PanelAnimationState constructors add goto animations to it. initResources must run first
     * too, because the backgrounds use mBgImageBase.
     */
    private void initialize() {
        // make the surface untouchable so 3D picking doesn't get triggered
        mWorkspaceView.setTouchable(false);

        // also turn off longclicking home icons (2D)
        mWorkspaceView.setLongClickable(false);

        // setup the animations
        mAnimationSet = new AnimationSet3D();
        mAnimationSet.setAnimationListener(new AnimationSet3D.AnimationSet3DListener() {
            @Override
            public void onAnimationEnd(AnimationSet3D animation) {
                /* Quickly hide the panel switcher. */
                cleanupAnimations();
                if (mSelectPanelOnAnimationEnd >= 0) {
                    // The pending index is cleared after the call, because panelSelected may
                    // itself read or re-queue it.
                    panelSelected(mSelectPanelOnAnimationEnd);
                    mSelectPanelOnAnimationEnd = -1;
                } else if (mShouldHideOnAnimationEnd) {
                    hide(-1);
                    mShouldHideOnAnimationEnd = false;
                }
            }
        });

        // precalculate panel positions
        initPanelSwitcherLocations();

        // precalculate resources
        initResources();

        initPanelAnimations();

        ActivityRenderTarget renderTarget = mWorkspaceView.getLauncher().getRenderTarget();
        // The slab is sized from the render target so it spans the whole view.
        addSlab(mWorkspaceView.getCamera(), mWorkspaceView.getCameraGroup(), renderTarget.getWidth(), renderTarget.getHeight());

        // Only onScroll acts. onDown returns false, so ACTION_DOWN is never consumed and always
        // reaches the slab listener's switch that arms mTouchesCanSwipe.
        mGestureDetector = new GestureDetector(mWorkspaceView.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Swipes count only for gestures that began on the slab; a touch on a panel
                // foreground clears this flag.
                if (!mTouchesCanSwipe) {
                    return false;
                }
                /* This must be a "swipe down" that is mostly vertical. */
                if ((distanceY < 0 && distanceX == 0)
                        || (distanceY < 0
                                && Math.abs(distanceX / distanceY) <= Math.sqrt(3.0) / 2.0)) {
                    if (DEBUG) Logger.d(TAG, "PanelSwitcher3D swipe down");
                    // Android reports distanceY as the last Y minus the current Y, so a negative
                    // value means the finger moved down. The ratio test accepts moves within about
                    // 41 degrees of vertical: dx=8, dy=-10 gives 0.8 and closes, while dx=9,
                    // dy=-10 gives 0.9 and is ignored.
                    hide(-1);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });

        // Each panel's existing goto animation is given the shared interpolator and added to the
        // set, and the returned index is kept for setting goals. The launcher's camera animation
        // is added the same way.
        int childCount = workspaceChildCount();
        mPanelAnimationIndices = new int[childCount];

        for (int screen = 0; screen < childCount; screen++) {
            mPanelAnimations.get(screen).setInterpolator();
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(screen);
            GotoAnimation panelAnimState = (GotoAnimation)panelView.get3dAnimation();
            mPanelAnimationIndices[screen] = mAnimationSet.addAnimation(panelAnimState);
        }
        HomeActivity launcher = mWorkspaceView.getLauncher();
        GotoAnimation cameraAnimation = launcher.getCameraGotoAnimation();
        cameraAnimation.setInterpolator(mAnimationInterpolator);
        mCameraGotoAnimationIndex = mAnimationSet.addAnimation(launcher.getCameraGotoAnimation());

        // Starts fully transparent black; show and hide change only the alpha through
        // animateSurfaceBackground.
        mBackgroundColorAnimation = new BackgroundColorAnimation(
                mWorkspaceView.getLauncher().mRenderTarget,
                0, 0, 0, 0,
                0, 0, 0, 0
        );
        mWorkspaceView.getWorld().addBehavior(mBackgroundColorAnimation);
    }

    /**
     * Synchronized with hide, cleanupAnimations and the one-shot commit, which all read and change
     * the same flags and the set. A repeat call while showing is ignored, and stale deferred
     * requests from an earlier cycle are cleared first.
     */
    private synchronized void show() {
        if (mPanelSwitcherShowing)
            return;
        mSelectPanelOnAnimationEnd = -1;
        mShouldHideOnAnimationEnd = false;

        DEBUG = HomeConfig.LOGD;
        if (DEBUG) Logger.d(TAG, "PanelSwitcher3d show");
        final int count = workspaceChildCount();

        if (mAnimationSet == null) {
            initialize();
        }

        /*
         * Do nothing while an animation is still in progress.
         */
        if (mAnimationSet.hasStarted() && !mAnimationSet.hasEnded()) {
            // Returning here leaves mPanelSwitcherShowing false, so a later show call can try
            // again once the set has ended.
            if (DEBUG) Logger.d(TAG, "Anim not ended so return from show");
            return;
        }

        // Flags are set only after the guard, so a show rejected mid-animation changes no state.
        mPanelSwitcherShowing = true;
		mPanelSwitcherIsHiding = false;

        // The current screen gets the "current" background tint and the initial highlight index.
        int currentScreen =  mWorkspaceView.getCurrentScreen();

        for (int screen = 0; screen < count; screen++) {
            final WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(screen);
            final PanelAnimationState animationState = mPanelAnimations.get(screen);
            panelView.setShadowsVisible(false);
            Transform3DData location = mPanelSwitcherLocations.get(screen);
            animationState.mIsHiding = false;
            // Fades the background in to alpha 1 over 750 ms, tinted with the current color for
            // the active screen and the normal color for the others.
            animationState.animateBackgroundFade(screen == currentScreen, true);
            animationState.animateBackgroundTo(location);
            // Moves the panel to its precomputed switcher location with no delay over
            // PANEL_SWITCHER_GOTO_ANIMATION_TIME. animateBackgroundTo gives its group the same
            // goal, so the background travels with it.
            AnimationSet3DHelper.setGoal(mAnimationSet,
                    mPanelAnimationIndices[screen],
                    location.getTranslation(), location.getRotation(), location.getScale(), 0, HomeConsts.PANEL_SWITCHER_GOTO_ANIMATION_TIME);

            /*
             * Gather up all the homescreen items (including folders), remember their panel
             * positions and set their animation goals. This is done inside a OneShotBehavior,
             * which then starts the animation set.
             */
            final Group cellGroup = panelView.getCellGroup();
            // The widget count comes from the indices built when this state was constructed, not
            // from the cell group now. The position and scale arrays are rebuilt on every show to
            // hold the values hide restores.
            final int numWidgets = animationState.mWidgetAnimationIndices.length;
            final Vector3f translation = new Vector3f();
            if (DEBUG) Logger.d(TAG, "PanelSwitcher3D.show panel = " + screen + " numWidgets = " + numWidgets);
            animationState.mWidgetPositions = new Vector3f[numWidgets];
            animationState.mWidgetScales = new float[numWidgets];

            /*
             * Move the camera back so that all panels are visible.
             */
            AnimationSet3DHelper.setGoal(mAnimationSet, mCameraGotoAnimationIndex, new Vector3f(
                    mWorkspaceView.panelToCoordinate(mWorkspaceView.getDefaultScreen()), HomeConsts.PANEL_SWITCHER_CAMERA_Y, HomeConsts.PANEL_SWITCHER_CAMERA_Z),
                    0, HomeConsts.PANEL_SWITCHER_GOTO_ANIMATION_TIME);

            // The goals for the widgets are set inside a one-shot world behavior, and the camera
            // goal set just above moves to the default screen's x at fixed Y and Z. The behavior
            // reads each widget's panel position, saves it for hide, sets the widget goal and then
            // adds and starts the set. The null check covers a cleanup that ran before the
            // behavior fired.
            mWorkspaceView.getWorld().addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(ArmingCondition reason) {
                    synchronized (PanelSwitcher3D.this) {
                        if (mAnimationSet == null) return;
                        // Child i is paired with animation index i, so the cell group's child
                        // order must match the order used in initWidgetAnimations.
                        for (int i = 0; i < numWidgets; i++) {
                            final Node node = cellGroup.getChild(i);
                            WorkspacePanelView.PanelPosition pos = WorkspacePanelView.getPositionOf(node);

                            animationState.mWidgetPositions[i] = pos.getPanelTranslation();
                            animationState.mWidgetScales[i] = pos.getPanelScale();
                            // The goal is the widget's panel-local x and y at z 0 and scale 1,
                            // with zero as the last argument where the panels pass
                            // PANEL_SWITCHER_GOTO_ANIMATION_TIME.
                            translation.set(pos.mX, pos.mY, 0);

                            /*
                             * Folders are hidden while the panel switcher is showing.
                             */
                            if (pos.mZ == HomeConsts.FOLDER_DEPTH) {
                                // Folders are recognized by a depth equal to FOLDER_DEPTH; hide
                                // queues a one-shot behavior to make them visible again.
                                node.setVisible(false);
                            }

                            final int widgetAnimationIndex = animationState.mWidgetAnimationIndices[i];
                            AnimationSet3DHelper.setGoal(mAnimationSet, widgetAnimationIndex,
                                    translation, null, 1f, 0, 0);
                        }
                        mWorkspaceView.getWorld().addBehavior(mAnimationSet);
                        mAnimationSet.startNow();
                    }
                }
            });

        }
        // Set directly, with no call to setPanelHighlight, so no highlight animation plays; the
        // background fade has already given this panel the current tint.
        mHighlightedPanel = currentScreen;

        /*
         * Fade in the background.
         */
        animateSurfaceBackground(false);

        /*
         * Change the light state and hide the hotseat.
         */
        mWorkspaceView.changeLightState(false, 750);
        // The lights change over 750 ms, matching the background fade-in time.
        mWorkspaceView.animateHotseatVisibility(false);
    }

    /**
     * Ignored unless showing and not already hiding. If the set is still running, it is finished
     * and the hide is deferred; the end listener then calls hide(-1), so a screen passed to this
     * call is not kept for the retry.
     */
    private synchronized void hide(int screen) {
        if (!mPanelSwitcherShowing || mPanelSwitcherIsHiding) {
            return;
        }

        if (mAnimationSet.hasStarted() && !mAnimationSet.hasEnded()) {
            if (DEBUG) Logger.d(TAG, "Anim ended so return from hide");
            mAnimationSet.finishAnimations();

            mShouldHideOnAnimationEnd = true;
            return;
        }

        if (DEBUG) Logger.d(TAG, "PanelSwitcher3d hide count = " + mAnimationSet.size());
        mPanelSwitcherShowing = false;
        mPanelSwitcherIsHiding = true;

        // A negative screen means return to whatever screen the workspace is on now.
        int currentScreen = screen >= 0 ? screen : mWorkspaceView.getCurrentScreen();

        // The camera returns to the target panel's x coordinate with Y and Z both 0.
        AnimationSet3DHelper.setGoal(mAnimationSet, mCameraGotoAnimationIndex, new Vector3f(
                mWorkspaceView.panelToCoordinate(currentScreen), 0, 0), 0, HomeConsts.PANEL_SWITCHER_GOTO_ANIMATION_TIME);

        final int count = workspaceChildCount();
        for (int screenIndex = 0; screenIndex < count; screenIndex++) {
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(screenIndex);
            PanelAnimationState animationState = mPanelAnimations.get(screenIndex);
            // The panel's normal-layout transform relative to the target screen; every panel, its
            // background group and its widgets are sent back to these places.
            Transform3DData location =
                    mWorkspaceView.getPanelLocation(screenIndex, currentScreen, mWorkspaceView.getDefaultScreen(),
                            mWorkspaceView.getWidth(), mWorkspaceView.getCamera());

            panelView.setShadowsVisible(true);

            AnimationSet3DHelper.setGoal(mAnimationSet,
                    mPanelAnimationIndices[screenIndex], location.getTranslation(),
                    location.getRotation(),
                    location.getScale(), 0, HomeConsts.PANEL_SWITCHER_GOTO_ANIMATION_TIME);
            // Marks this state for teardown; cleanupAnimationState skips states without this flag.
            animationState.mIsHiding = true;
            // The fade-out goes to alpha 0 over 200 ms.
            animationState.animateBackgroundFade(screenIndex == currentScreen, false);

            // background to sit behind strip
            Vector3f backTranslation = location.getTranslation();
            // With shadowScale 50 and padding 250, a panel at z = -1000 gives backZ = (-50 ×
            // -1250) / -1000 = -62.5, so the new z is -1000 - 250 - 62.5 - 1 = -1313.5.
            float shadowScale = 50;
            float paddingSize = 250;
            float backZ = (-shadowScale * (location.getTranslation().getZ() - paddingSize)) /
                           location.getTranslation().getZ();
            backTranslation.setZ(location.getTranslation().getZ() - paddingSize + backZ - 1);
            animationState.animateBackgroundTo(location);

            // Widgets go back to the positions and scales saved by show's one-shot behavior,
            // indexed the same way as the indices.
            int numWidgets = animationState.mWidgetAnimationIndices.length;

            final Group cellGroup = panelView.getCellGroup();

            for (int i = 0; i < numWidgets; i++) {
                final Node node = cellGroup.getChild(i);
                WorkspacePanelView.PanelPosition pos = WorkspacePanelView.getPositionOf(node);

                // Visibility is restored from a world behavior and under this object's lock, the
                // same way show hid the folder.
                if (pos.mZ == HomeConsts.FOLDER_DEPTH) {
                    mWorkspaceView.getWorld().addBehavior(new GraphUtils.OneShotBehavior() {
                        @Override
                        public void commit(ArmingCondition reason) {
                            synchronized (PanelSwitcher3D.this) {
                                node.setVisible(true);
                            }
                        }
                    });
                }

                final int widgetAnimationIndex = animationState.mWidgetAnimationIndices[i];
                AnimationSet3DHelper.setGoal(mAnimationSet, widgetAnimationIndex,
                                animationState.mWidgetPositions[i], null,
                                animationState.mWidgetScales[i], 0, HomeConsts.PANEL_SWITCHER_GOTO_ANIMATION_TIME);
            }
        }

        // No addBehavior call here: the set was added to the world by show's one-shot behaviors
        // and stays there until cleanupAnimations.
        mAnimationSet.startNow();

        // The background alpha returns to 0 over 750 ms while the hotseat comes back.
        animateSurfaceBackground(true);
        mWorkspaceView.animateHotseatVisibility(true);
    }

    @Override
    public boolean isActive() {
        return mPanelSwitcherShowing;
    }

    /**
     * Built only when no slab exists; removeSlab nulls the field so the next initialize builds a
     * new one. The slab sits at six times the pixel-perfect depth and is six times the render
     * target size, so by perspective it covers the view. For example, a 1080×1920 target gives a
     * 6480×11520 shape.
     */
    private void addSlab(Camera camera, Group cameraGroup, int targetWidth, int targetHeight) {
        if (mSlabShape == null) {
            float depth = camera.getPixelPerfectZ() * 6;
            Vector3f translation = new Vector3f(0, 0, depth);
            mSlabShape = new PickShape3D(targetWidth * 6, targetHeight * 6);
            mSlabShape.setName(SLAB_NAME);
            mSlabShape.setLocalTranslation(translation);
            mSlabShapeListener = new Shape3D.OnTouchListener() {
                @Override
				public void onTouch(Shape3D shape, MotionEvent3D ev)
                {
                    // The gesture detector sees every event first. The action switch runs only
                    // when the detector did not consume the event: ACTION_DOWN arms swiping,
                    // ACTION_MOVE clears any panel highlight while the finger is off the panels,
                    // and ACTION_UP disarms swiping.
                    if (mGestureDetector == null
                        || !mGestureDetector.onTouchEvent((android.view.MotionEvent)ev.getNativeEvent()))
                    {
                        switch (ev.getAction()) {
                            case ACTION_DOWN:
                                mTouchesCanSwipe = true;
                                break;
                            case ACTION_MOVE:
                                setHighlightedPanel(-1);
                                break;
                            case ACTION_UP:
                                mTouchesCanSwipe = false;
                                break;
                        }
                    }
                }
            };
            mSlabShape.setOnTouchListener(mSlabShapeListener);
            GraphUtils.addChild(mWorkspaceView.getWorld(), cameraGroup, mSlabShape);
        }
    }

    /**
     * The touch listener is detached before the shape is destroyed, and both fields are nulled so
     * addSlab rebuilds them on the next show.
     */
    private void removeSlab(Group cameraGroup) {
        GraphUtils.removeShapeTouchListener(mWorkspaceView.getWorld(), mSlabShape, mSlabShapeListener);
        mSlabShapeListener = null;
        GraphUtils.removeAndDestroyChild(mWorkspaceView.getWorld(), cameraGroup, mSlabShape);
        mSlabShape = null;
    }

    /**
     * Runs from the set's end listener and acts only after a hide. It destroys every panel state
     * and drops the list, so initPanelAnimations rebuilds them with the current widgets next time.
     * It also restores touch and long-click, removes the slab and the set, and adds each panel's
     * and the camera's goto animation back to the world on their own.
     */
    private synchronized void cleanupAnimations() {
        if (mPanelSwitcherIsHiding) {
            if (DEBUG) Logger.d(TAG, "PanelSwitcher3d: cleanupAnimationState");

            mPanelSwitcherIsHiding = false;
            for (PanelAnimationState animationState : mPanelAnimations) {
                animationState.cleanupAnimationState();
            }
            // Nulling the list makes setPanelHighlight return false until the next show rebuilds
            // it.
            mPanelAnimations.clear();
            mPanelAnimations = null;

            mWorkspaceView.getWorld().removeBehavior(mBackgroundColorAnimation);
            mWorkspaceView.setTouchable(true);
            mWorkspaceView.setLongClickable(true);

            removeSlab(mWorkspaceView.getCameraGroup());

            mGestureDetector = null;

            mWorkspaceView.getWorld().removeBehavior(mAnimationSet);

            int childCount = workspaceChildCount();

            for (int screen = 0; screen < childCount; screen++) {
                WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(screen);
                GotoAnimation panelAnimState = (GotoAnimation)panelView.get3dAnimation();
                mWorkspaceView.getWorld().addBehavior(panelAnimState); // reset the animation
            }
            mWorkspaceView.getWorld().addBehavior(mWorkspaceView.getLauncher().getCameraGotoAnimation());


            // A null set makes the next show run initialize again, rebuilding every animation and
            // shape.
            mAnimationSet = null;
            super.deactivated();
        }
    }

    /**
     * The color stays black and only the alpha moves: to PANEL_SWITCHER_BG_SURFACE_ALPHA over 200
     * ms on show, and to 0 over 750 ms on hide.
     */
    private void animateSurfaceBackground(boolean isHiding) {
        final float alpha = isHiding ? 0.0f : HomeConsts.PANEL_SWITCHER_BG_SURFACE_ALPHA;
        mBackgroundColorAnimation.animateTo(
                0.0f, 0.0f, 0.0f, alpha,
                isHiding ? 750 : 200
        );
    }

    /**
     * Needs mAnimationSet and mBgImageBase to exist already. The background size is the panel size
     * times the margin factor, truncated to int; for example, a 480-pixel panel with a factor of
     * 1.1 gives 528.
     */
    private void initPanelAnimations() {
        if (mPanelAnimations != null) {
            return;
        }

        int screens = workspaceChildCount();

        final int panelWidthPlusPadding =
                (int)((float)mWorkspaceView.getPanelDimensions().getWidth() * HomeConsts.PANEL_SWITCHER_BACKGROUND_MARGIN_PERCENT);
        final int panelHeightPlusPadding =
                (int)((float)mWorkspaceView.getPanelDimensions().getHeight() * HomeConsts.PANEL_SWITCHER_BACKGROUND_MARGIN_PERCENT);

        mPanelAnimations = new ArrayList<PanelAnimationState>(screens);
        for (int screen = 0; screen < screens; screen++) {
            PanelAnimationState animationState = new PanelAnimationState(screen,
                    panelWidthPlusPadding,
                    panelHeightPlusPadding);
            mPanelAnimations.add(animationState);
        }
    }

    /**
     * The old highlight is cleared before the new one is set. If clearing fails because the panel
     * states are gone, the method returns and the field keeps its value. Passing -1 only clears.
     * For example, with 2 highlighted and 3 passed in, panel 2 fades back to its normal or current
     * tint, panel 3 takes the selected tint, and the field becomes 3.
     */
    public synchronized void setHighlightedPanel(int panel) {
        if (mHighlightedPanel != panel) {
            if (mHighlightedPanel != -1) {
                if (setPanelHighlight(mHighlightedPanel, false)) {
                    mHighlightedPanel = -1;
                } else {
                    return;
                }
            }
            if (panel != -1 && setPanelHighlight(panel, true)) {
                mHighlightedPanel = panel;
            }
        }
    }

    public int getHighlightedPanel() {
        return mHighlightedPanel;
    }

    /**
     * Returns false when the panel states do not exist, which is before the first show or after
     * cleanup. The index is not range-checked, so it must be below the number of states.
     */
    private boolean setPanelHighlight(int panel, boolean is) {
        if (mPanelAnimations == null) {
            return false;
        }
        PanelAnimationState state = mPanelAnimations.get(panel);
        state.animateHighlight(is, panel == mWorkspaceView.getCurrentScreen());
        return true;
    }

    /**
     * When showing, the arbitrator is asked to force deactivation with null params, which
     * deactivate turns into hide(-1).
     */
    public void togglePanelSwitcher() {
        if (isActive()) {
            getArbitrator().forceDeactivate(null);
        } else {
            getArbitrator().requestMonopoly(this, null);
        }
    }

    @Override
    /* package */ void activate(Object params) {
        show();
    }

    @Override
    /* package */ void deactivate(Object params) {
        // params, when given, is the Integer screen to return to; null maps to -1, meaning the
        // current screen.
        hide(params != null ? (Integer)params : -1);
    }

    @Override
    /* package */ String getName() {
        return "PanelSwitcher3D";
    }

    /**
     * Per-panel scene parts and animation bookkeeping: a group holding a nine-patch background and
     * a pickable foreground, the group's goto animation, one goto animation per widget, and the
     * widget positions and scales saved for the return trip.
     */
    private class PanelAnimationState {

        static final String BACKGROUND_NAME = "panelswitcher-background";
        static final String FOREGROUND_NAME = "panelswitcher-foreground";
        static final String PANEL_GROUP_NAME = "panelswitcher-group";
        static final String PANEL_SELECTION = "panelSelection";

        int mPanelIndex;
        Group mSwitcherGroup;
        Shape3D mBackgroundShape;
        Shape3D mForegroundShape;
        boolean mIsHiding = false;

        MaterialState mBackgroundMaterial;

        MaterialStateAnimation mBackgroundMaterialStateAnimation;
        int mGroupAnimationIndex;
        int[] mWidgetAnimationIndices;
        Vector3f[] mWidgetPositions;
        float[] mWidgetScales;

        /**
         * The group and its shapes are built first, then the widget animations; both add
         * animations to the outer mAnimationSet, so it must already exist.
         */
        PanelAnimationState(int screen, int panelWidthPlusPadding, int panelHeightPlusPadding) {
            mPanelIndex = screen;
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(screen);
            addBackgroundAndForeground(panelView, panelWidthPlusPadding, panelHeightPlusPadding,
                    new PanelSwitcherSelection(PanelSwitcher3D.this, screen), 1.0f);
            initWidgetAnimations();
        }

        /**
         * Gives the panel's own goto animation the shared decelerating curve;
         * cleanupAnimationState puts the workspace scroll interpolator back.
         */
        void setInterpolator() {
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(mPanelIndex);
            GotoAnimation panelAnimState = (GotoAnimation)panelView.get3dAnimation();
            panelAnimState.setInterpolator(mAnimationInterpolator);
        }

        /**
         * Only states marked by hide are torn down, and the material animation is removed from the
         * world together with the shapes.
         */
        private void cleanupAnimationState() {
            if (!mIsHiding) {
                return;
            }
            if (DEBUG) Logger.d(TAG, "PanelSwitcher3D cleanupAnimationState " + mPanelIndex);
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(mPanelIndex);
            GotoAnimation panelAnimState = (GotoAnimation)panelView.get3dAnimation();
            panelAnimState.setInterpolator(mWorkspaceView.getScrollInterpolator());
            removeBackgroundAndForeground(panelView);
            mWorkspaceView.getWorld().removeBehavior(mBackgroundMaterialStateAnimation);
        }

        /**
         * The group is given the same goal, delay and time as the panel, so the background and
         * foreground stay aligned with it.
         */
        private void animateBackgroundTo(Transform3DData loc) {
            AnimationSet3DHelper.setGoal(mAnimationSet, mGroupAnimationIndex,
                    loc.getTranslation(),
                    loc.getRotation(),
                    loc.getScale(),
                    0,
                    HomeConsts.PANEL_SWITCHER_GOTO_ANIMATION_TIME);
        }

        /**
         * One goto animation for each child the cell group holds right now, each using the shared
         * curve; index i in the array always refers to child i.
         */
        private void initWidgetAnimations() {
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(mPanelIndex);
            final Group cellGroup = panelView.getCellGroup();
            int numWidgets = cellGroup.getNumChildren();
            if (DEBUG) Logger.d(TAG, "initWidgetAnimations panel=" + mPanelIndex +
                                " numWidgets =" + numWidgets);
            mWidgetAnimationIndices = new int[numWidgets];
            for (int i = 0; i < numWidgets; i++) {
                final Node n = cellGroup.getChild(i);
                mWidgetAnimationIndices[i] =
                         AnimationSet3DHelper.addGotoAnimation(mAnimationSet, n);
                GotoAnimation widgetAnim = (GotoAnimation) mAnimationSet
                        .getAnimation(mWidgetAnimationIndices[i]);
                widgetAnim.setInterpolator(mAnimationInterpolator);
            }
        }

        /**
         * The group starts at the panel's normal-layout transform, so the show animation moves it
         * from where the panel already is. It is attached under the cell group's parent, next to
         * the panel's cells.
         */
        private void addBackgroundAndForeground(final WorkspacePanelView panelView,
                int panelWidthPlusPadding, int panelHeightPlusPadding,
                final PanelSwitcherSelection panelSwitcherSelection, float color) {
            mSwitcherGroup = new Group();
            mSwitcherGroup.setName(PANEL_GROUP_NAME);

            Transform3DData loc = mWorkspaceView.getPanelLocation(panelSwitcherSelection.mPanelIndex,
                        mWorkspaceView.getCurrentScreen(), mWorkspaceView.getDefaultScreen(),
                        mWorkspaceView.getWidth(), mWorkspaceView.getCamera());

            Transform3D trans = new Transform3D();
            trans.setTranslation(loc.getTranslation());
            trans.setRotation(loc.getRotation());
            mSwitcherGroup.setTransform(trans);
            GraphUtils.addChild(mWorkspaceView.getWorld(), panelView.getCellGroup().getParent(), mSwitcherGroup);
            mGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mSwitcherGroup);

            GotoAnimation animation = (GotoAnimation)mAnimationSet.getAnimation(mGroupAnimationIndex);
            animation.setInterpolator(mAnimationInterpolator);

            NinePatchGeometryBuffers npgb = new NinePatchGeometryBuffers(11, 11, 128, 128, 0, 0, 1, 1);

            // The nine-patch is stretched to the padded panel size computed in
            // initPanelAnimations.
            npgb.setSize(panelWidthPlusPadding, panelHeightPlusPadding, 0, 0, 1, 1);
            Shape3D bgShape = new Shape3D();
            bgShape.setGeometryBuffers(npgb, HomeConsts.SHADOW_MASK);
            bgShape.setTexture(mBgImageBase, HomeConsts.SHADOW_MASK);
            mBackgroundShape = bgShape;

            mBackgroundShape.setShader(
                    Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NINEPATCH_DEFAULT,
                    mWorkspaceView.getWorld()),
                    HomeConsts.SHADOW_MASK);

            mBackgroundShape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE, HomeConsts.SHADOW_MASK);
            mBackgroundShape.setLights(new LightState(mWorkspaceView.getLight()), HomeConsts.SHADOW_MASK);

            // Alpha starts at 0, so the background stays invisible until animateBackgroundFade
            // raises it.
            mBackgroundMaterial = new MaterialState(color, color, color, 0.0f);
            mBackgroundShape.setMaterial(mBackgroundMaterial, HomeConsts.SHADOW_MASK);

            mBackgroundMaterialStateAnimation = new MaterialStateAnimation(mBackgroundMaterial,
                    color, color, color, 0,
                    color, color, color, 0);

            // The background is placed 5 units along negative z and the foreground 5 units along
            // positive z inside the group, keeping the two shapes 10 units apart.
            Vector3f locVector = new Vector3f();
            locVector.set(0, 0, -0.1f * 50);
            mBackgroundShape.setName(BACKGROUND_NAME);
            mBackgroundShape.setLocalTranslation(locVector);
            GraphUtils.addChild(mWorkspaceView.getWorld(), mSwitcherGroup, mBackgroundShape);

            locVector.set(0, 0, 0.1f * 50);
            // The foreground matches the panel view's size, so its touches cover the panel
            // exactly.
            PickShape3D foregroundShape = new PickShape3D(panelView.getWidth(), panelView.getHeight());
            mForegroundShape = foregroundShape;
            mForegroundShape.setName(FOREGROUND_NAME);
            // The shared listener reads this property to know which panel a touch hit.
            mForegroundShape.setUserProperty(PANEL_SELECTION, panelSwitcherSelection);
            mForegroundShape.setLocalTranslation(locVector);
            if (mForegroundTouchListener == null) {
                mForegroundTouchListener = new Shape3D.OnTouchListener() {
                    @Override
                    public void onTouch(Shape3D shape, MotionEvent3D ev) {
                        PanelSwitcherSelection panelSwitcherSelection = (PanelSwitcherSelection)
                                shape.getUserProperty(PANEL_SELECTION);
                        switch (ev.getAction()) {
                            // ACTION_DOWN clears the motion target, ACTION_MOVE highlights this
                            // panel, and ACTION_UP selects it through panelSelected. Every event,
                            // whatever the action, disarms the slab's swipe.
                            case ACTION_DOWN:
                                // Don't become the motion target.
                                ev.getPickManager().setMotionTarget(null);
                                break;
                            case ACTION_MOVE:
                                setHighlightedPanel(panelSwitcherSelection.mPanelIndex);
                                break;
                            case ACTION_UP:
                                panelSwitcherSelection.onTouch(shape, ev);
                                break;
                            default:
                        }
                        mTouchesCanSwipe = false;
                    }

                };
            }
            // Tracked so removeBackgroundAndForeground can tell when the shared listener has no
            // users left.
            mForegrounds.add(foregroundShape);
            mForegroundShape.setOnTouchListener(mForegroundTouchListener);
            GraphUtils.addChild(mWorkspaceView.getWorld(), mSwitcherGroup, mForegroundShape);

            // The material animation must be in the world for the fade and highlight calls to have
            // any visible effect.
            mWorkspaceView.getWorld().addBehavior(mBackgroundMaterialStateAnimation);
        }

        /**
         * Each part is null-checked, so a repeat call does nothing. The group is removed last,
         * from the same parent it was added to.
         */
        private void removeBackgroundAndForeground(final WorkspacePanelView panelView) {
            if (mBackgroundShape != null) {
                GraphUtils.removeAndDestroyChild(mWorkspaceView.getWorld(), mSwitcherGroup, mBackgroundShape);
                mBackgroundShape = null;
            }
            if (mForegroundShape != null) {
                mForegrounds.remove(mForegroundShape);
                GraphUtils.removeShapeTouchListener(mWorkspaceView.getWorld(), mForegroundShape,
                        mForegroundTouchListener);
                GraphUtils.removeAndDestroyChild(mWorkspaceView.getWorld(), mSwitcherGroup, mForegroundShape);
                if (mForegrounds.size() == 0) {
                    mForegroundTouchListener = null;
                }
                mForegroundShape = null;
            }
            if (mSwitcherGroup != null) {
                GraphUtils.removeAndDestroyChild(mWorkspaceView.getWorld(), panelView.getCellGroup().getParent(), mSwitcherGroup);
                mSwitcherGroup = null;
            }
        }

        /**
         * Tint is the current color for the active screen and the normal color otherwise. Showing
         * goes to alpha 1 over 750 ms and hiding to alpha 0 over 200 ms. Nothing happens once the
         * background shape has been removed.
         */
        private void animateBackgroundFade(boolean isSelectedScreen, boolean isShowing) {

            float currentRed = HomeConsts.PANEL_HIGHLIGHT_NORMAL_R;
            float currentGreen = HomeConsts.PANEL_HIGHLIGHT_NORMAL_G;
            float currentBlue = HomeConsts.PANEL_HIGHLIGHT_NORMAL_B;

            if (isSelectedScreen) {
                currentRed = HomeConsts.PANEL_HIGHLIGHT_CURRENT_R;
                currentGreen = HomeConsts.PANEL_HIGHLIGHT_CURRENT_G;
                currentBlue = HomeConsts.PANEL_HIGHLIGHT_CURRENT_B;
            }

            if (mBackgroundShape != null) {
                mBackgroundMaterialStateAnimation.animateTo(
                        currentRed, currentGreen, currentBlue, isShowing ? 1.0f : 0.0f,
                        isShowing ? 750 : 200
                );
            }
        }

        /**
         * Precedence is selected, then current screen, then normal. Alpha is always 1 and the time
         * is PANEL_SWITCHER_HIGHLIGHT_TIME. Skipping during a hide keeps this from overriding the
         * fade-out.
         */
        private void animateHighlight(boolean isSelected, boolean isSelectedScreen) {
            /*
             * Highlight changes are ignored while the panel switcher is hiding.
             */
            if (mPanelSwitcherIsHiding) return;

            float currentRed = 0.0f;
            float currentGreen = 0.0f;
            float currentBlue = 0.0f;

            if (isSelected) {
                currentRed = HomeConsts.PANEL_HIGHLIGHT_SELECTED_R;
                currentGreen = HomeConsts.PANEL_HIGHLIGHT_SELECTED_G;
                currentBlue = HomeConsts.PANEL_HIGHLIGHT_SELECTED_B;
            } else if (isSelectedScreen) {
                currentRed = HomeConsts.PANEL_HIGHLIGHT_CURRENT_R;
                currentGreen = HomeConsts.PANEL_HIGHLIGHT_CURRENT_G;
                currentBlue = HomeConsts.PANEL_HIGHLIGHT_CURRENT_B;
            } else {
                currentRed = HomeConsts.PANEL_HIGHLIGHT_NORMAL_R;
                currentGreen = HomeConsts.PANEL_HIGHLIGHT_NORMAL_G;
                currentBlue = HomeConsts.PANEL_HIGHLIGHT_NORMAL_B;
            }

            /* Animate this panel's selection color. */
            mBackgroundMaterialStateAnimation.animateTo(
                    currentRed,
                    currentGreen,
                    currentBlue,
                    1.0f,
                    HomeConsts.PANEL_SWITCHER_HIGHLIGHT_TIME
            );
        }
    }

    /**
     * Links a panel index to its switcher and is stored as a user property on that panel's
     * foreground shape. onTouch ignores its shape and event arguments and only calls panelSelected
     * with the stored index.
     */
    static class PanelSwitcherSelection {
        private int mPanelIndex;
        private PanelSwitcher3D mPanelSwitcher;

        PanelSwitcherSelection(PanelSwitcher3D panelSwitcher, int panelIndex) {
            mPanelIndex = panelIndex;
            mPanelSwitcher = panelSwitcher;
        }

        public void onTouch(Shape3D shape, MotionEvent3D ev) {
            mPanelSwitcher.panelSelected(mPanelIndex);
        }

    }
}
