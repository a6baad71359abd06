/*
 * Runs a contacts widget inside a 3D scene graph: collapsed, it shows one row of contact tiles;
 * expanded, it shows a full grid with labels, help hints and drag-to-reorder. addViews and
 * refreshViews build tiles from ContactProvider data into mGroup under the widget's parent group,
 * and label groups under the camera group. Each tile carries an ExtraInfo whose indices point into
 * the shared mAnimationSet. Expanding and collapsing go through the monopoly arbitrator into
 * expand/collapse, which queue animateToLayoutSync on the render thread through a one-shot
 * behavior; animationsEnded then finishes the change. Touches reach per-shape listeners that feed
 * a GestureDetector and a SwipeDetector, which drive ExpandPreview, DragInfo and rearrange, while
 * mDeferRefresh and mRefreshNeeded hold back refreshViews until animations or previews finish.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import com.motorola.blur.home.dnd.NodeAnimation;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.util.MemoryTracker;
import com.motorola.blur.home.util.Utils3D;
import com.motorola.blur.home.widgets.contacts.ContactsHeroFavoritesDisplaySettingsActivity;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.PickManager;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.android.utils.ViewShape;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.animation.BackgroundColorAnimation;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.NinePatchShape;
import com.motorola.ui3dv2.utils.PickShape3D;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Displays and manages the contacts hero widget. The contact tiles are attached to
 * mGroup, which sits under the widget's parent group; touches outside the tiles are
 * picked up by the slab, which is attached to the camera group.
 */
public class ContactsHero3D extends Monopolizer implements OverlayProvider {
    private static final String TAG = "ContactsHero3D";
    /**
     * Distance along Z that both addOverlay variants add to each overlay's collapsed tile
     * position; it is static but not final, so it is shared by every instance.
     */
    private static float OVERLAY_Z_OFFSET = 2f;
    private static boolean DEBUG = HomeConfig.LOGD;
    /**
     * Scratch objects that are static and so shared by every instance: getShapeRect fills
     * mShapeCoords and the Rect it is given, and touchContact and calculateDropPosition read
     * mShapeRect right after filling it, so a value must be used before the next call refills it.
     */
    private static final RectF mShapeCoords = new RectF();
    private static final Rect mShapeRect = new Rect();
    private static final Vector3f mVector = new Vector3f();
    public static final int MAX_FAVORITES = 20;
    /**
     * Number of most-likely contacts requested from ContactProvider.getMostLikely when tiles are
     * built.
     */
    private static final int MAX_MOSTLIKELY = 4;
    private static final int NO_DROP = -1;
    private static final String SLAB_NAME = "contactshero-slab";
    /**
     * Key of the shared preference holding the out-of-box flag; updatePreferences and
     * savePreferences use the same literal directly, so the two must stay equal.
     */
    private static final String PREFERENCE_OUTOFBOX = "contactshero-oob";
    /**
     * Name of the user property that holds a tile's ContactInfo; getUserProperty calls throughout
     * use the literal, and a shape without it is treated as a blank or add tile.
     */
    private static final String CONTACT_INFO = "contactshero-info";
    private static final String EXTRA_INFO = "contactshero-extrainfo";
    private static final String GROUP_NAME = "contactshero-group";
    /**
     * Marks an animation index slot that has no animation; several methods write the literal -1
     * for the same meaning, so both must keep the same value.
     */
    private static final int NO_ANIMATION = -1;
    private WorkspaceView mWorkspaceView;
    private World3D mWorld;
    private HomeAppWidgetInfo mWidgetInfo;
    private Group mParent;
    /**
     * Measures and renders tile bitmaps (add and blank layouts) and supplies the tile size for
     * cached textures; refreshContactTile replaces it when the orientation changes.
     */
    private ContactTile mContactTile;
    /**
     * Full-screen invisible pick shape that exists only while expanded; it routes touches that
     * miss the tiles to the gesture and swipe detectors.
     */
    private Shape3D mSlabShape;
    /**
     * Group that holds every tile, overlay, insertion line and help shape; rebuilt by each refresh
     * and moved as a whole by the group goto animation.
     */
    private Group mGroup;
    private Group mFavoritesLabelGroup;
    private Group mMostLikelyLabelGroup;
    private Texture2DState mIPTexture;
    private Texture2DState mTileTexture;
    /**
     * Animation set holding one goto and one material animation per tile plus the group and label
     * animations; ExtraInfo and the m...AnimationIndex fields store positions in it, so the
     * indices are only valid for the set they were added to.
     */
    private AnimationSet3D mAnimationSet;
    private SwipeDetector mSwipeDetector = new SwipeDetector();
    private GestureDetector mGestureDetector;
    private Shape3D.OnTouchListener mDragListener;
    /**
     * Non-null only while a long-press drag is in progress; several touch paths refuse taps or
     * gestures while it is set.
     */
    private DragInfo mDragInfo;
    private Shape3D.OnTouchListener mContactTouchListener;
    private Shape3D.OnTouchListener mFavoritesTouchListener;
    private Shape3D.OnTouchListener mMostLikelyTouchListener;
    private Shape3D.OnTouchListener mSlabShapeListener;
    private Shape3D.OnTouchListener mBlankTouchListener;
    private Shape3D.OnTouchListener mAddTouchListener;
    /**
     * Non-null while a pull on the collapsed row is being previewed; it overrides
     * allowContactActions and holds back refreshes until destroyed.
     */
    private ExpandPreview mExpandPreview;
    /**
     * Latest drop target computed by InsertionPoint.show in a render commit and consumed by
     * DragInfo.drop; null means the current hover spot cannot accept the drop.
     */
    private DropPosition mDropPosition;
    private MemoryTracker mTracker = new MemoryTracker(TAG);
    private ActivityRenderTarget mRenderTarget;
    /**
     * Index of the goto animation that moves mGroup; animateToLayoutSync uses it to shift the
     * whole grid on expand and collapse.
     */
    private int mGroupAnimationIndex = NO_ANIMATION;
    /**
     * Logical expanded state; it is flipped at the start of expand/collapse, before the animation
     * runs, and every alpha and visibility choice reads it.
     */
    private boolean mExpanded = false;
    /**
     * While true, refreshViews only records mRefreshNeeded instead of rebuilding; set when layout
     * animations, drags or previews start and cleared by animationsEnded or ExpandPreview.destroy.
     */
    private boolean mDeferRefresh = false;
    /**
     * Records a refresh requested while deferred; animationsEnded or ExpandPreview.destroy run
     * refreshViews when they find it set.
     */
    private boolean mRefreshNeeded = false;
    private final int MAX_SPANX = 5;
    /**
     * One overlay shape per collapsed column; the array size caps the collapsed layout at
     * MAX_SPANX columns for the overlay methods.
     */
    private Shape3D mOverlays[] = new Shape3D[MAX_SPANX];
    /**
     * Set while an expand or collapse is switching direction; animationsEnded ignores ends
     * reported while it is set, and WidgetHider keeps its animation set alive.
     */
    private boolean mSwitchingAnimation = false;
    /**
     * While true the swipe detector ignores moves; set during drags and after a swipe has toggled
     * the state, cleared on down, up or cancel and when animations end.
     */
    private boolean mSuppressScroll = false;
    private AnimationSet3D.AnimationSet3DListener mAnimationEndListener;
    /**
     * Scaled touch slop in pixels from ViewConfiguration; ExpandPreview compares it against a pull
     * distance measured in 3D units from PickManager.convert2Dto3DY.
     */
    private int mTouchSlop;
    private BackgroundColorAnimation mBackgroundColorAnimation;
    private int mMostLikelyLabelGroupAnimationIndex = NO_ANIMATION;
    private int mFavoritesLabelGroupAnimationIndex = NO_ANIMATION;
    private int mMostLikelyLabelFadeAnimationIndex = NO_ANIMATION;
    private int mFavoritesLabelFadeAnimationIndex = NO_ANIMATION;
    private int mIconSettingsFadeAnimationIndex = NO_ANIMATION;
    private int mIconAddFavoriteFadeAnimationIndex = NO_ANIMATION;
    private int mIconPipeFadeAnimationIndex = NO_ANIMATION;
    private int mMoreLabelFadeAnimationIndex = NO_ANIMATION;
    /**
     * Tile positions for the collapsed row and the expanded grid; both are rebuilt together by
     * calculateContactPositions when the orientation or the most-likely flag changes.
     */
    private Layout mCollapsedLayout;
    private Layout mExpandedLayout;
    /**
     * Parent group's translation, captured in a render commit just before each layout animation;
     * expanding moves mGroup by minus its Y.
     */
    private Vector3f mWidgetTranslation = new Vector3f();
    private Shape3D mFavoritesPickShape;
    /**
     * Tile pushed out of the grid when a most-likely contact is inserted; it is removed and
     * destroyed when its own animation set ends.
     */
    private Shape3D mFlyoffShape;
    private AnimationSet3D mFlyoffAnimationSet;
    /**
     * Photo-loading task shared by one tile build; tiles queue photos on it while it is pending,
     * and its completion callback triggers refreshViews.
     */
    private ContactProvider.LoadPhotosTask mLoadPhotosTask;
    private AudioManager mAudioMgr;
    private Shape3D mFavoritesIconShape;
    private Shape3D mSettingsIconShape;
    private Shape3D mPipeIconShape;
    private Shape3D mFavoritesLabelShape;
    private Shape3D mMostLikelyLabelShape;
    private Shape3D mMoreLabelShape;
    private HelpAnimator mHelpFavoritesAnimator;
    private HelpAnimator mHelpOpenAnimator;
    private HelpAnimator mHelpCloseAnimator;
    private WidgetHider mWidgetHider;
    private boolean mMostLikelyShowPreference = false;
    private boolean mOutOfBoxPreference = true;
    /**
     * Tile shapes in display order; list position i is what animateToLayoutSync uses to place a
     * tile, so rearrange reorders this list to move tiles.
     */
    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();
    private boolean mSetup = false;
    /**
     * Set once by frustrumSet; addViews builds nothing until it is true.
     */
    private boolean mFrustrumSet = false;
    /**
     * Set under the instance lock by destroy; refreshViews and the delayed help start check it and
     * do nothing afterwards.
     */
    private boolean mIsDestroying = false;
    /**
     * True from the start of refreshViews until its batched commit runs; touchContact ignores taps
     * during that window because the shapes may be about to go away.
     */
    private boolean mIsRefreshing = false;

    /**
     * Strong deceleration used for the dragged tile and for the tiles that follow a pull preview.
     */
    private Interpolator mDecelerateInterpolator = new DecelerateInterpolator(5.0f);
    /**
     * Parabola used by ContactAnimation.compute to lift tiles along Z during a bounce.
     */
    private BounceInterpolator mBounceInterpolator = new BounceInterpolator();

    // animation
    private static final int ANIMATION_DURATION = 350;

    /**
     * Same user-property name as EXTRA_INFO, used by the layout and drop code; the rest of the
     * code uses the literal string, and all must match.
     */
    private static final String EXTRAINFO_PROP = "contactshero-extrainfo";

    /**
     * Expanded positions for the labels.
     */
    private static final float FAVORITES_EXPANDED_Y_LANDSCAPE = 215.0f;

    private static final float FAVORITES_EXPANDED_Y_PORTRAIT_NORMAL = 423.0f;

    /**
     * The LOW values are used when the most-likely preference is on and the NORMAL values when it
     * is off, and in landscape the single LANDSCAPE value is used; addLabelGroups and
     * animateToLayoutSync choose between them the same way.
     */
    private static final float FAVORITES_EXPANDED_Y_PORTRAIT_LOW = 220.0f;

    /**
     * Collapsed positions for the labels.
     */

    private static final float FAVORITES_COLLAPSED_Y_LANDSCAPE = 225.0f;

    private static final float FAVORITES_COLLAPSED_Y_PORTRAIT_NORMAL = 445.0f;

    private static final float FAVORITES_COLLAPSED_Y_PORTRAIT_LOW = 235.0f;

    /**
     * Result of drop hit-testing. mDropIndex is an index into mContactShapes, mDropAfter puts the
     * insertion line right of that tile instead of left, and mMoveRight records that the dragged
     * tile comes before the target in the list; DragInfo.drop combines the two flags to choose the
     * rearrange target.
     */
    static class DropPosition {

        DropPosition(int index, boolean after, boolean moveRight) {
            mDropIndex = index;
            mDropAfter = after;
            mMoveRight = moveRight;
        }
        int mDropIndex;
        boolean mDropAfter;
        boolean mMoveRight;
    };

    public ContactsHero3D(WorkspaceView view, HomeAppWidgetInfo info,
            HomeAppWidgetHostViewContactsHero3D remoteView, Group parent) {

        if (DEBUG) {
            Logger.d(TAG, "ContactsHero3D");
        }

        // The monopoly arbitrator later calls activate/deactivate to expand and collapse this
        // widget.
        view.getLauncher().getMonopolyArbitrator().registerMonopolizer(this);
        // Read before this instance joins the shared instance list, so the flag reflects the
        // workspace state set earlier rather than anything this instance does.
        boolean workspaceScrollSettled = view.getLauncher().getContactHeroInstances().isFrustrumSet();
        view.getLauncher().getContactHeroInstances().addInstance(this);
        mWorkspaceView = view;
        mWorld = view.getWorld();
        mWidgetInfo = info;
        mParent = parent;

        mContactTile = new ContactTile(mWorkspaceView.getContext());
        mRenderTarget = mWorkspaceView.getLauncher().getRenderTarget();
        // Layouts are built with the default most-likely flag before initialize; updatePreferences
        // inside initialize rebuilds them only if none exist or the orientation differs.
        calculateContactPositions();
        initialize();
        // Builds views right away only if the workspace has already settled and home is not
        // paused; otherwise nothing appears until frustrumSet is called, for example from
        // onResume.
        if (workspaceScrollSettled && !view.getLauncher().isHomePaused()) {
            frustrumSet();
        }

        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        mTouchSlop = config.getScaledTouchSlop();
    }

    private boolean isAnimating() {
        // True only between start and end of the tile animation set; the set must exist, which
        // holds between addViews and removeViews.
        return mAnimationSet.hasStarted() && !mAnimationSet.hasEnded();
    }

    private boolean allowContactActions() {
        // During a pull preview its own flag decides, which turns false once the finger has moved
        // past touch slop; otherwise taps are refused while tile animations are running.
        if (mExpandPreview != null) {
            return mExpandPreview.allowContactAction();
        } else {
            return !isAnimating();
        }
    }

    /**
     * Adds the slab at most once per expansion, placed at twice the camera's pixel-perfect Z and
     * sized at twice the render target's width and height; removeSlab nulls the field so the next
     * expand builds a fresh one.
     */
    private void addSlab(Camera camera, Group cameraGroup, int width, int height) {
        if (mSlabShape == null) {
            if (DEBUG) {
                Logger.d(TAG, "addSlab w=" + width + " h=" + height);
            }
            Vector3f position = new Vector3f(0, 0, camera.getPixelPerfectZ() * 2);
            PickShape3D slab = new PickShape3D(width * 2, height * 2);
            slab.setLocalTranslation(position);
            mSlabShape = slab;
            slab.setName(SLAB_NAME);
            mSlabShapeListener = new Shape3D.OnTouchListener() {
                @Override
                public void onTouch(Shape3D shape, MotionEvent3D ev) {
                    // The gesture detector looks first so a long press can start a drag; only
                    // events it does not consume go to the swipe detector, which handles the
                    // pull-to-collapse gesture.
                    boolean consumed = mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent());
                    if (!consumed) {
                        mSwipeDetector.onTouchEvent((MotionEvent)ev.getNativeEvent());
                    }
                }
            };
            slab.setOnTouchListener(mSlabShapeListener);
            GraphUtils.addChild(mWorld, cameraGroup, slab);

            // The background-color behavior is created once and outlives the slab;
            // animateToLayoutSync fades it toward black at 0.8 alpha on expand and 0 on collapse,
            // and destroy removes it.
            if (mBackgroundColorAnimation == null) {
                mBackgroundColorAnimation = new BackgroundColorAnimation(mRenderTarget, 0, 0, 0, 0, 0, 0, 0, 0);
                mWorld.addBehavior(mBackgroundColorAnimation);
            }
        }
    }

    private void removeSlab(Group cameraGroup) {
        if (DEBUG) {
            Logger.d(TAG, "removeSlab");
        }

        // The listener is detached before the shape is destroyed, and both fields are nulled so a
        // repeated call does nothing and addSlab can rebuild later.
        if (mSlabShapeListener != null) {
            GraphUtils.removeShapeTouchListener(mWorkspaceView.getWorld(), mSlabShape, mSlabShapeListener);
            mSlabShapeListener = null;
        }

        if (mSlabShape != null) {
            GraphUtils.removeAndDestroyChild(mWorld, cameraGroup, mSlabShape);
            mSlabShape = null;
        }
    }

    private void calculateContactPositions() {
        // Rebuilds both layouts from the current orientation and most-likely flag; tiles already
        // in the scene keep the positions they were given from the old layouts.
        Configuration configuration = mWorkspaceView.getResources().getConfiguration();
        boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        mCollapsedLayout = new Layout(mWorkspaceView, mMostLikelyShowPreference, true, portrait);
        mExpandedLayout = new Layout(mWorkspaceView, mMostLikelyShowPreference, false, portrait);
    }

    public void destroy() {
        if (DEBUG) {
            Logger.d(TAG, "destroy");
        }

        HomeActivity launcher = mWorkspaceView.getLauncher();
        // Leaves the arbitrator and the instance list before any teardown, so no further
        // activate/deactivate or instance callbacks target this object.
        launcher.getMonopolyArbitrator().unregisterMonopolizer(this);
        launcher.getContactHeroInstances().removeInstance(this);
        // ContactProvider is a singleton, so this empties the texture cache for every instance;
        // newContactShape then renders textures again when it finds no cached entry.
        ContactProvider.getInstance().clearTextureCache();

        // Teardown runs under the instance lock and sets mIsDestroying first, so refreshViews,
        // which checks the flag while synchronized, cannot start a rebuild part way through.
        synchronized (this) {
            mIsDestroying = true;

            if (mAnimationSet != null) {
                // The listener is cleared before the set leaves the world, so its end no longer
                // reaches animationsEnded.
                mAnimationSet.setAnimationListener(null);
                mWorld.removeBehavior(mAnimationSet);
                mAnimationSet = null;
            }
            if (mWidgetHider != null) {
                mWidgetHider.destroy();
            }
            removeHelpAnimations();
            // A null list makes removeViews detach and destroy nodes immediately instead of
            // batching them.
            removeViews(null);
            removeSlab(mWorkspaceView.getCameraGroup());

            if (mBackgroundColorAnimation != null) {
                mWorkspaceView.getWorld().removeBehavior(mBackgroundColorAnimation);
                mBackgroundColorAnimation = null;
            }
        }
    }

    /**
     * Adds the "Most Likely" (portrait only, when shown) and "Favorites" label groups to the camera group.
     *
     * @param addList If non-null, then the objects are added to the list instead of added to the
     *            scene graph immediately.
     */
    private void addLabelGroups(ArrayList<AddRemoveObject> addList) {
        if (DEBUG) {
            Logger.d(TAG, "addLabelGroups");
        }
        // The label groups sit 10 units in front of pixel-perfect depth; the label builders scale
        // their shapes by (ppz - 10)/ppz to match.
        float pixelPerfectZ = mWorkspaceView.getCamera().getPixelPerfectZ();
        Vector3f position = new Vector3f();
        float z = pixelPerfectZ + -10f;
        // The most-likely group exists only in portrait with the preference on; otherwise its
        // index is reset so animateToLayoutSync skips it.
        if (mMostLikelyShowPreference && mExpandedLayout.isPortrait()) {
            mMostLikelyLabelGroup = new Group();
            mMostLikelyLabelGroup.setName("ContactsHero3D.mMostLikelyLabelGroup");
            // The goto animation is registered before the group is placed; animateToLayoutSync
            // sets its goal on each expand or collapse.
            mMostLikelyLabelGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mMostLikelyLabelGroup);

            if (mExpanded) {
                position.set(0, HomeConsts.CONTACTSHERO_MOSTLIKELY_GROUP_PORTRAIT_EXPANDED_POSITION, z);
            } else {
                position.set(0, HomeConsts.CONTACTSHERO_MOSTLIKELY_GROUP_PORTRAIT_POSITION, z);
            }
            mMostLikelyLabelGroup.setLocalTranslation(position);
            // Hidden while collapsed; expand shows the groups in a one-shot behavior and
            // animationsEnded hides them again after a collapse.
            mMostLikelyLabelGroup.setVisible(mExpanded);
            if (addList == null) {
                GraphUtils.addChild(mWorld, mWorkspaceView.getCameraGroup(), mMostLikelyLabelGroup);
            } else {
                addList.add(new AddRemoveObject(mWorkspaceView.getCameraGroup(), mMostLikelyLabelGroup));
            }
        } else {
            mMostLikelyLabelGroupAnimationIndex = NO_ANIMATION;
        }
        mFavoritesLabelGroup = new Group();
        mFavoritesLabelGroup.setName("ContactsHero3D.mFavoritesLabelGroup");
        mFavoritesLabelGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mFavoritesLabelGroup);

        // Example: expanded in portrait with the preference off gives y 423, and collapsed in
        // landscape gives y 225, both at depth z.
        if (mExpanded) {
            if (mExpandedLayout.isPortrait()) {
                if (mMostLikelyShowPreference) {
                    position.set(0, FAVORITES_EXPANDED_Y_PORTRAIT_LOW, z);
                } else {
                    position.set(0, FAVORITES_EXPANDED_Y_PORTRAIT_NORMAL, z);
                }
            } else {
                position.set(0, FAVORITES_EXPANDED_Y_LANDSCAPE, z);
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                if (mMostLikelyShowPreference) {
                    position.set(0, FAVORITES_COLLAPSED_Y_PORTRAIT_LOW, z);
                } else {
                    position.set(0, FAVORITES_COLLAPSED_Y_PORTRAIT_NORMAL, z);
                }
            } else {
                position.set(0, FAVORITES_COLLAPSED_Y_LANDSCAPE, z);
            }
        }
        mFavoritesLabelGroup.setLocalTranslation(position);
        // The favorites goto animation's goal is set to the starting position, so the goal matches
        // where the group already is.
        GotoAnimation goToAnimation = (GotoAnimation)mAnimationSet.getAnimation(mFavoritesLabelGroupAnimationIndex);
        goToAnimation.setGoal(position);
        mFavoritesLabelGroup.setVisible(mExpanded);
        // With a batch list the group is only queued here; refreshViews attaches it in the same
        // commit as the other new nodes.
        if (addList == null) {
            GraphUtils.addChild(mWorld, mWorkspaceView.getCameraGroup(), mFavoritesLabelGroup);
        } else {
            addList.add(new AddRemoveObject(mWorkspaceView.getCameraGroup(), mFavoritesLabelGroup));
        }
    }

    /**
     * Add views to the hero widget.
     *
     * @param context the context used to load the contacts
     * @param addList If non-null, then the objects are added to the list instead of added to the
     *            scene graph immediately.
     */
    private void addContactViews(Context context, ArrayList<AddRemoveObject> addList, WorkspacePanelView drawerPageGroup) {
        if (DEBUG) {
            Logger.d(TAG, "addContactViews");
        }
        // ContactView.refresh is called before and after the tile loop.
        ContactView.refresh();

        // Each build gets a fresh tile group; when built already expanded it is shifted by minus
        // the widget's stored Y, the same offset animateToLayoutSync gives it when expanding.
        mGroup = new Group();
        mGroup.setName(GROUP_NAME);
        if (mExpanded) {
            Vector3f position = new Vector3f(0, -mWidgetTranslation.getY(), 0);
            mGroup.setLocalTranslation(position);
        }

        if (addList == null) {
            GraphUtils.addChild(mWorld, mParent, mGroup);
        } else {
            addList.add(new AddRemoveObject(mParent, mGroup));
        }
        // The group's animation is added before any tile animation, so the tile animations come
        // after it in the set.
        mGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mGroup);

        // mParent must be an HSShadowedViewShape; touches on the widget's own view shape go to the
        // blank listener, which passes them to the workspace while collapsed.
        Shape3D viewShape = ((HSShadowedViewShape)mParent).getViewShape();
        GraphUtils.setShapeTouchListener(mWorld, viewShape, mBlankTouchListener);

        ArrayList<ContactProvider.ContactInfo> mostLikelyInfoArray = null;
        ContactProvider contactProvider = ContactProvider.getInstance();
        HomeActivity launcher = mWorkspaceView.getLauncher();
        // Starts the shared async contact load; the most-likely list is only read once favorites
        // are loaded and stays null otherwise.
        launcher.getContactHeroInstances().loadContactsAsync();
        if (mMostLikelyShowPreference && contactProvider.favoritesLoaded()) {
            mostLikelyInfoArray = contactProvider.getMostLikely(context, MAX_MOSTLIKELY);
        }

        ContactProvider.SimpleTimer timer = new ContactProvider.SimpleTimer(TAG);
        timer.start();
        // Favorites are requested up to the expanded layout's capacity even for a collapsed build;
        // only cells present in the layout being walked get a shape.
        List<ContactProvider.ContactInfo> favoritesInfoArray = contactProvider.getDisplayFavorites(context, mExpandedLayout.getMaxFavorites());
        timer.end();

        // A photo task is created only when there are favorites to show and none is pending; its
        // callback runs refreshViews so tiles are redrawn with photos.
        if (favoritesInfoArray.size() != 0 && mLoadPhotosTask == null) {
            ContactProvider.TaskComplete callback = new ContactProvider.TaskComplete() {

                @Override
                public void taskIsComplete(Object param) {
                    ContactProvider.LoadPhotosTask task = (ContactProvider.LoadPhotosTask)param;
                    if (DEBUG) {
                        Logger.d(TAG, "addContactViewsLoadPhotosTask taskIsComplete");
                    }
                    refreshViews();
                }
            };
            mLoadPhotosTask = contactProvider.getLoadPhotosTask(context, callback);
        }
        if (DEBUG) {
            int numMostLikely = mostLikelyInfoArray == null ? 0 : mostLikelyInfoArray.size();
            Logger.d(TAG, "addContactViews time=" + timer.elapsed() + " numMostLikely=" +
                    numMostLikely + " numFavorites=" + favoritesInfoArray.size());
        }
        Bitmap mostLikelyAddBitmap = null;
        Bitmap mostLikelyComingSoonBitmap = null;
        Bitmap blankBitmap = null;
        boolean addDrawn = false;

        // Walks the current layout's cells row by row; cell (x, y) maps to index y * columns + x,
        // so with 4 columns cell (1, 2) is index 9.
        Layout layout = mExpanded ? mExpandedLayout : mCollapsedLayout;
        long sumPhotoLoadTime = 0;
        for (int y = 0; y < layout.mRows; y++) {
            for (int x = 0; x < layout.mColumns; x++) {
                // The index uses mCollapsedLayout's column count; for it to match the cell order
                // in the layout being walked, both layouts need the same number of columns.
                int index = mCollapsedLayout.getContactIndex(x, y);
                ContactProvider.ContactInfo contactInfo = null;
                // With most-likely on, row 0 holds most-likely contacts and favorites start one
                // row down, so with 4 columns cell index 4 shows favorite 0 and index 5 shows
                // favorite 1.
                if (mMostLikelyShowPreference) {
                    if (y == 0) {
                        if ((mostLikelyInfoArray != null) && (index < mostLikelyInfoArray.size())) {
                            contactInfo = mostLikelyInfoArray.get(index);
                        }
                    } else {
                        if ((favoritesInfoArray != null) && ((index - layout.mColumns) < favoritesInfoArray.size())) {
                            contactInfo = favoritesInfoArray.get(index - layout.mColumns);
                        }
                    }
                } else {
                    // not displaying most likely
                    if ((favoritesInfoArray != null) && (index < favoritesInfoArray.size())) {
                        contactInfo = favoritesInfoArray.get(index);
                    }
                }

                Vector3f position = layout.getPosition(x, y);
                float angle = layout.getRotation(x, y);

                // Three outcomes per cell: a real contact tile; the add tile in the first empty
                // cell outside the most-likely row; a blank tile in every other empty cell.
                if (contactInfo != null) {
                    timer.start();
                    Shape3D shape = newContactShape(context, contactInfo, position, angle, mAnimationSet, index,
                            mContactTouchListener, x, y);
                    timer.end();
                    sumPhotoLoadTime += timer.elapsed();
                    mContactShapes.add(shape);
                } else if (!addDrawn) {
                    // An empty cell in the most-likely row sets addDrawn without drawing an add
                    // tile there.
                    if (y > 0 || !mMostLikelyShowPreference) {
                        Bitmap bitmap = mContactTile.drawToBitmap(R.layout.contact_tile_add);
                        if (DEBUG) {
                            Logger.d(TAG, "addContactViews add bitmap w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
                        }
                        Shape3D shape = addContactShape(index, bitmap, position, angle, mAddTouchListener, x, y, true, false);
                        // The bitmap is recycled once its texture image has been created, then
                        // handed to the memory tracker.
                        bitmap.recycle();
                        if (HomeConfig.LOGD) {
                            shape.setName("ContactsHero3D.add");
                        }
                        mTracker.add(bitmap);
                    }
                    addDrawn = true;
                } else {
                    if ((y == 0) && mMostLikelyShowPreference) {
                        // Blank bitmaps are drawn at most once per kind and build, then shared by
                        // every blank tile of that kind and not recycled here.
                        if (!mSetup) {
                            if (mostLikelyAddBitmap == null) {
                                mostLikelyAddBitmap = mContactTile.drawToBitmap(R.layout.contact_tile_blank);
                                mTracker.add(mostLikelyAddBitmap);
                            }
                            Shape3D shape = addContactShape(index, mostLikelyAddBitmap, position, angle, mBlankTouchListener, x, y, true, true);
                            if (HomeConfig.LOGD) {
                                shape.setName("ContactsHero3D.mostLikelyAdd");
                            }
                        } else  {
                            if (mostLikelyComingSoonBitmap == null) {
                                mostLikelyComingSoonBitmap = mContactTile.drawToBitmap(R.layout.contact_tile_blank);
                                mTracker.add(mostLikelyComingSoonBitmap);
                            }
                            Shape3D shape = addContactShape(index, mostLikelyComingSoonBitmap, position, angle, mBlankTouchListener, x, y, true, true);
                            if (HomeConfig.LOGD) {
                                shape.setName("ContactsHero3D.mostLikelyComingSoon");
                            }
                        }
                    } else {
                        if (blankBitmap == null) {
                            blankBitmap = mContactTile.drawToBitmap(R.layout.contact_tile_blank);
                            mTracker.add(blankBitmap);
                            if (DEBUG) {
                                Logger.d(TAG, "onTouch blank bitmap w=" + blankBitmap.getWidth() + " h=" + blankBitmap.getHeight());
                            }
                        }
                        // Plain blanks get no tile background and are flagged blank, so alphaValue
                        // gives them the collapsed alpha for their row.
                        Shape3D shape = addContactShape(index, blankBitmap, position, angle, mBlankTouchListener, x, y, false, true);
                        if (HomeConfig.LOGD) {
                            shape.setName("ContactsHero3D.blank");
                        }
                    }
                }
            }
        }

        // A task whose photos were already loaded during this build is dropped so the next refresh
        // can create a new one; a pending task is executed only now, after every tile has queued
        // its photo through addPhoto.
        if (mLoadPhotosTask != null) {
            if (mLoadPhotosTask.photosLoaded()) {
                mLoadPhotosTask = null;
            } else if (mLoadPhotosTask.getStatus() == AsyncTask.Status.PENDING) {
                mLoadPhotosTask.execute();
            }
        }
        ContactView.refresh();
        if (DEBUG) {
            Logger.d(TAG, "addContactViews photo load time=" + sumPhotoLoadTime);
        }

    }

    /**
     * Parabolic curve: 0 at both ends of the range, 1 at the midpoint.
     */
    private static class BounceInterpolator implements Interpolator {

        /**
         * mFactor is fixed at 1 by the constructor, so getInterpolation takes the 1 - v*v branch.
         */
        private final float mFactor;
        private final double mDoubleFactor;

        public BounceInterpolator() {
            mFactor = 1;
            mDoubleFactor = 2.0;
        }

        @Override
        public float getInterpolation(float value) {

            // Maps the 0..1 input onto -1..1 so the parabola is 0 at both ends and 1 in the
            // middle; input 0.25 gives v = -0.5 and result 0.75.
            value = 2.0f * (value - 0.5f);

            if (mFactor == 1) {
                return 1.0f - value * value;
            } else {

                return 1.0f - (float)Math.pow(value, mDoubleFactor);
            }
        }
    }

    /**
     * A parent/child pair queued for a batched scene edit; refreshViews applies all removals, then
     * all additions, in one behavior commit.
     */
    private class AddRemoveObject {
        Group mParent;
        Node mChild;

        AddRemoveObject(Group parent, Node child) {
            mParent = parent;
            mChild = child;
        }
    }

    /**
     * Helper to collect data about Shape3D used to support animations
     */
    private static class ExtraInfo {
        /** The shape index, used to position the tile. */
        int mShapeIndex;
        /** The index of the contact animation in the animation set. */
        int mAnimationIndex;
        /** The index of the material animation in the animation set. */
        int mMaterialAnimationIndex;
        /** The panel x location on the ContactsHero3D grid. */
        int mX;
        /** The panel y location on the ContactsHero3D grid. */
        int mY;
        /** A flag set for blank spaces on the ContactsHero3D grid. */
        boolean mIsBlank;
        /**
         *
         * @param index the shape index
         * @param contactAnimationHandle index of the contact animation
         * @param materialAnimationHandle index of the material animation
         * @param x used by touch listener
         * @param y used by touch listener
         * @param isBlank true if on a blank space
         */
        ExtraInfo(int index, int contactAnimationHandle, int materialAnimationHandle,
                int x, int y, boolean isBlank) {
            // Stored under the extra-info property on each tile; rearrange and Gridifier later
            // rewrite the shape index and grid cell in place when tiles move.
            mShapeIndex = index;
            mAnimationIndex = contactAnimationHandle;
            mMaterialAnimationIndex = materialAnimationHandle;
            mX = x;
            mY = y;
            mIsBlank = isBlank;
        }
    }

    private Shape3D addContactShape(int index, Bitmap bitmap, Vector3f translation,
            float twist, Shape3D.OnTouchListener onTouchListener, int x, int y, boolean withTile, boolean isBlank) {
        // Wraps the bitmap in a linear-filtered texture and delegates, using the bitmap's pixel
        // size as the quad size.
        Texture2DState texture = new Texture2DState(new Es2BitmapTextureImage(bitmap));
        texture.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        texture.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        return addContactShape(index, texture, bitmap.getWidth(), bitmap.getHeight(),
                translation, twist, onTouchListener, x, y, withTile, isBlank);
    }

    private Shape3D addContactShape(int index, Texture2DState texture,
            int width, int height,
            Vector3f translation, float twist, Shape3D.OnTouchListener onTouchListener,
            int x, int y, boolean withTile, boolean isBlank) {
        // Tiles use the shared tile background plus the given texture; plain blanks (withTile
        // false) use only the given texture.
        Shape3D shape = withTile ? newTextureShapeWithTile(texture, width, height, translation, twist) :
                newTextureShape(texture, width, height, translation, twist);
        if (onTouchListener != null) {
            shape.setOnTouchListener(onTouchListener);
        }

        // The first material component gets the tile alpha and the fourth the content alpha; the
        // material animation starts with goal (1, 1, 1, alpha) and animateToLayoutSync later
        // retargets both values.
        float alpha = alphaValue(y, mExpanded, isBlank);
        float tileAlpha = tileAlphaValue(y, mExpanded, isBlank);

        MaterialState material = new MaterialState(tileAlpha, 1.0f, 1.0f, alpha);
        shape.setMaterial(material, RenderManager.AUTO_MASK);
        int materialAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForMaterial(mAnimationSet,
                material, 1.0f, 1.0f, 1.0f, alpha);

        // The tile is attached to mGroup at once even during a batched refresh; in that case
        // mGroup is still detached and appears with all its tiles when the batch commits.
        GraphUtils.addChild(mWorld, mGroup, shape);
        // The goto animation index is stored in ExtraInfo so drag, bounce and layout code can look
        // up this tile's ContactAnimation.
        int animationIndex = addContactGotoAnimation(mAnimationSet, mWorld, mWorkspaceView.getCamera(), shape);

        ExtraInfo extraInfo = new ExtraInfo(index, animationIndex, materialAnimationIndex, x, y, isBlank);
        shape.setUserProperty("contactshero-extrainfo", extraInfo);
        // This overload adds the shape to mContactShapes itself, while newContactShape leaves that
        // to its caller.
        mContactShapes.add(shape);
        return shape;
    }

    private static float alphaValue(int y, boolean expanded, boolean isBlank) {
        // Content alpha: blanks use the expanded constant or the collapsed per-row entry; a real
        // contact is shown in row 0 or whenever expanded and hidden in lower rows while collapsed,
        // so a contact at y 1 gives 0 collapsed and 1 expanded. y indexes
        // CONTACTSHERO_TILE_ALPHA_COLLAPSED.
        float alpha;
        if (isBlank) {
            alpha = expanded ? HomeConsts.CONTACTSHERO_TILE_ALPHA
                    : HomeConsts.CONTACTSHERO_TILE_ALPHA_COLLAPSED[y];

        } else {
            alpha = (y > 0 && !expanded) ? 0.0f : 1.0f;
        }
        return alpha;
    }

    private static float tileAlphaValue(int y, boolean expanded, boolean isBlank) {
        // Tile-background value: blanks always get 1; real contacts get 1 when expanded and
        // otherwise the collapsed per-row entry, so lower rows of a collapsed grid shade by row.
        float alpha;
        if (isBlank) {
            alpha = 1.0f;
        } else {
            alpha = expanded ? 1.0f : HomeConsts.CONTACTSHERO_TILE_ALPHA_COLLAPSED[y];
        }
        return alpha;
    }

    private Shape3D newContactShape(Context context, ContactProvider.ContactInfo contact,
            Vector3f translation, float twist, AnimationSet3D animationSet,
            int index, Shape3D.OnTouchListener onTouchListener, int x, int y) {
        // Uses a cached texture for the contact's lookup key when present, otherwise renders a
        // ContactView with name and any loaded photo into a new texture. With a null animation
        // set, as on the rearrange path, no animations are registered, both indices stay -1, and
        // the shape is not attached; the caller attaches it and newAnimationSet builds its
        // animations.
        Shape3D shape;
        Texture2DState texture =
            ContactProvider.getInstance().getTextureForLookupKey(contact.getLookupKey());
        int width;
        int height;
        if (texture == null) {
            ContactView contactView = new ContactView(context);
            context.getContentResolver();
            contactView.setName(contact.mDisplayName);
            Bitmap bitmap = null;
            // If the task has not run yet, the contact is queued for loading and the tile is drawn
            // without a photo; the task's completion runs refreshViews, which draws it again.
            if (contact.hasBitmap() && mLoadPhotosTask != null) {
                if (mLoadPhotosTask.photosLoaded()) {
                    bitmap = mLoadPhotosTask.getPhoto(contact);
                } else if (mLoadPhotosTask.getStatus() == AsyncTask.Status.PENDING){
                    mLoadPhotosTask.addPhoto(contact);
                }
            }
            if (bitmap != null) {
                contactView.setPhotoBitmap(bitmap);
            }
            width = contactView.getWidth();
            height = contactView.getHeight();

            Bitmap contactBitmap = contactView.drawToBitmap(context);
            if (DEBUG) {
                Logger.d(TAG, "newContactShape bitmap w=" + contactBitmap.getWidth() + " h=" + contactBitmap.getHeight());
            }
            texture = new Texture2DState(new Es2BitmapTextureImage(contactBitmap));
            // tell Android the bitmap data is consumed in this step
            contactBitmap.recycle();
            texture.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
            texture.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
            if (mLoadPhotosTask != null && mLoadPhotosTask.photosLoaded()) {
                // only put the texture into the cache once the photos are loaded
                ContactProvider.getInstance().setTextureForLookupKey(
                        contact.getLookupKey(), texture);
            }
            contactView.cleanup();
            mTracker.add(contactBitmap);
        } else {
            // Cached textures are sized with the tile measurer, while new ones use the ContactView
            // size, so the two sizes are expected to agree.
            width = mContactTile.getWidth();
            height = mContactTile.getHeight();
        }
        shape = newTextureShapeWithTile(texture, width, height, translation, twist);

        float alpha = alphaValue(y, mExpanded, false);
        float tileAlpha = tileAlphaValue(y, mExpanded, false);
        MaterialState material = new MaterialState(tileAlpha, 1.0f, 1.0f, alpha);
        shape.setMaterial(material, RenderManager.AUTO_MASK);

        // The ContactInfo property is what makes a shape a real contact; drop targets, most-likely
        // tests and display order all treat its absence as a blank or add tile.
        shape.setUserProperty("contactshero-info", contact);
        shape.setName("contact id=" + contact.mContactId); // for debug purposes

        int contactAnimationIndex = -1;
        int materialAnimationIndex = -1;
        // Animations are registered only when a set is passed; the goto animation is added to
        // mAnimationSet and the material animation to the given set, which are the same object for
        // every caller that passes one.
        if (animationSet != null) {
            contactAnimationIndex = addContactGotoAnimation(mAnimationSet, mWorld, mWorkspaceView.getCamera(), shape);
            // add a material animation to the given animation set
            materialAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForMaterial(
                    animationSet, material, 1.0f, 1.0f, 1.0f, alpha);
        }

        ExtraInfo extraInfo = new ExtraInfo(index, contactAnimationIndex, materialAnimationIndex, x, y, false);
        shape.setUserProperty("contactshero-extrainfo", extraInfo);
        if (onTouchListener != null) {
            shape.setOnTouchListener(onTouchListener);
        }

        if (animationSet != null) {
            GraphUtils.addChild(mWorld, mGroup, shape);
        }
        return shape;
    }

    private QuadShape newTextureShape(Texture2DState texture, int width, int height,
            Vector3f translation, float twist) {
        // Single-texture quad with the default shader, shared blend state and the workspace light;
        // twist is a rotation about Z, applied only when non-zero.
        QuadShape viewShape = new QuadShape(width, height, texture);
        viewShape.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld));
        viewShape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
        viewShape.setLights(new LightState(mWorkspaceView.getLight()), RenderManager.AUTO_MASK);
        viewShape.setLocalTranslation(translation);
        if (twist != 0.0f) {
            Quaternion quat = new Quaternion();
            quat.setFromMayaEuler(0.0f, 0.0f, twist);
            viewShape.setLocalRotation(quat);
        }
        return viewShape;
    }

    private QuadShape newTextureShapeWithTile(Texture2DState texture, int width, int height,
            Vector3f translation, float twist) {
        // Two-texture quad: slot 0 holds the tile background, decoded once and cached in
        // mTileTexture for all tiles, slot 1 the contact image, drawn with the QUAD_PANELSWITCHER
        // shader.
        QuadShape viewShape = new QuadShape(width, height);
        if (mTileTexture == null) {
            mTileTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.contact_tile, HomeConsts.BITMAP_OPTIONS));
        }
        viewShape.setTexture(mTileTexture);
        viewShape.setTexture1(texture);
        viewShape.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.QUAD_PANELSWITCHER,
                        mWorkspaceView.getWorld()));
        viewShape.setLights(new LightState(mWorkspaceView.getLight()), RenderManager.AUTO_MASK);
        viewShape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
        viewShape.setLocalTranslation(translation);
        if (twist != 0.0f) {
            Quaternion quat = new Quaternion();
            quat.setFromMayaEuler(0.0f, 0.0f, twist);
            viewShape.setLocalRotation(quat);
        }
        return viewShape;
    }

    private QuadShape newBitmapShape(Bitmap bitmap, Vector3f translation) {
        // Wraps the bitmap in a linear-filtered texture and builds an untwisted quad of the
        // bitmap's pixel size.
        Texture2DState texture = new Texture2DState(new Es2BitmapTextureImage(bitmap));
        texture.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        texture.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        return newTextureShape(texture, bitmap.getWidth(), bitmap.getHeight(), translation, 0.0f);
    }

    private void getShapeRect(Shape3D shape, Rect rect) {
        // Projects the shape through the camera into view-relative pixel coordinates; quads supply
        // their own size, and any other shape is treated as nine-patch geometry and sized from its
        // buffers.
        if (shape instanceof QuadShape) {
            GraphUtils.getRect2D(mWorkspaceView.getCamera(), (QuadShape) shape, mShapeCoords);
            Utils3D.coordToRect(mShapeCoords, rect);
        } else {
            NinePatchGeometryBuffers buffers =
                (NinePatchGeometryBuffers) shape.getGeometryBuffers();

            // get the shape's world translation
            shape.getWorldTranslation(mVector);

            int width = (int) buffers.getWidth();
            int height = (int) buffers.getHeight();
            GraphUtils.getRect2D(mWorkspaceView.getCamera(), shape, width, height, mShapeCoords);
            Utils3D.coordToRect(mShapeCoords, rect);
        }
    }

    private synchronized void animationsEnded() {
        // Runs when the tile animation set ends. It clears scroll suppression and the refresh
        // deferral, then, unless the end belongs to a direction switch, either finishes a collapse
        // (hide labels, restore shadows, remove slab, show the open hint) or, when expanded with
        // no drag, shows the close hint; a deferred refresh runs last unless a pull preview is
        // active.
        if (DEBUG) {
            Logger.d(TAG, "animationsEnded expanded=" + mExpanded + " mWorld=" + mWorld +
                    " mSwitchingAnimation=" + mSwitchingAnimation);
        }
        // unsuppress the scroll now that the animation is ended
        mSuppressScroll = false;
        mDeferRefresh = false;
        if (mWorld == null) {
            return;
        }
        // The switch flag is set by animateToLayoutAsync and cleared one behavior pass after
        // animateToLayoutSync starts the set; ends seen while it is set do nothing here.
        if (mSwitchingAnimation == true) {
            // nothing to do while switching to or from expanded
        } else {
            if (!mExpanded) {
                // With a refresh pending the labels are left alone, since refreshViews rebuilds
                // the groups with visibility taken from mExpanded.
                if (!mRefreshNeeded) {
                    // set to invisible so we don't have to pass down the alpha
                    mWorld.addBehavior(
                            new GraphUtils.OneShotBehavior() {
                                // Captured when the behavior is queued, so the commit hides the
                                // groups that exist now even if a refresh replaces the fields
                                // before it runs.
                                final Node labelGroup = mMostLikelyLabelGroup;
                                final Node favoritesGroup = mFavoritesLabelGroup;

                                @Override
                                public void commit(ArmingCondition condition) {
                                    if (DEBUG) {
                                        Logger.d(TAG, "animationsEnded settings labels invisible");
                                    }
                                    if (labelGroup != null) {
                                        labelGroup.setVisible(false);
                                    }
                                    if (favoritesGroup != null) {
                                        favoritesGroup.setVisible(false);
                                    }

                                }
                            }
                    );
                }
                // Only the reference is dropped here; the hider's own end listener removes its
                // animation set once the collapse ends.
                mWidgetHider = null;
                // Tiles go back to plain 350 ms animations after the bounce used while switching.
                setNoBounceInterpolator();
                // slab handling
                ((WorkspacePanelView) mWorkspaceView.getChildAt(mWidgetInfo.screen)).setShadowsVisible(true);
                removeSlab(mWorkspaceView.getCameraGroup());
                // The open hint is shown again once the widget is back in its collapsed state.
                startOutOfBoxOpenAnimation();
            } else {
                if (mDragInfo == null) {
                    startOutOfBoxCloseAnimation();
                }
            }
            // The deferred refresh waits while a pull preview exists; ExpandPreview.destroy runs
            // it instead.
            if (mRefreshNeeded && mExpandPreview == null) {
                mRefreshNeeded = false;
                refreshViews();
            }
        }
    }

    private void touchContact(final Shape3D shape, final ContactProvider.ContactInfo contact) {
        // Taps are ignored while a refresh is batching, since the shape may be destroyed in the
        // pending commit. Otherwise the next behavior commit measures the tile's screen rect and
        // opens the platform QuickContact badge for the contact anchored to it.
        if (DEBUG) {
            Logger.d(TAG, "touchContact " + contact.getLookupKey() +
                    " mIsRefreshing=" + mIsRefreshing + " mIsDestroying=" + mIsDestroying);
        }
        synchronized (this) {
            if (mIsRefreshing) {
                return;
            }
        }
        // make rect
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition condition) {
                synchronized(ContactsHero3D.this) {
                    // The shared scratch rect is filled under the instance lock and then read
                    // straight away.
                    getShapeRect(shape, mShapeRect);
                }
                int[] location = {0, 0};
                mWorkspaceView.getLocationOnScreen(location);
                // getShapeRect yields view-relative pixels while QuickContact needs screen
                // coordinates, so the view's screen location is added: a tile at (10, 20) in a
                // view at (0, 50) gives a rect starting at (10, 70).
                mShapeRect.offset(location[0], location[1]);
                if (DEBUG) {
                    Logger.d(TAG, "touchContact " + contact.getLookupKey() +
                            " rect=" + mShapeRect.toShortString() + " loc=" + location[0] + ", " + location[1]);
                }
                // The lookup URI is built from both the contact ID and the lookup key.
                Uri lookupUri = ContactsContract.Contacts.getLookupUri(contact.mContactId, contact.getLookupKey());
                ContactsContract.QuickContact.showQuickContact(mWorkspaceView.getContext(), mShapeRect,
                        lookupUri, ContactsContract.QuickContact.MODE_SMALL, null
                );
            }
        });
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feeds events only to the gesture detector, so callers outside the scene can trigger the
        // long-press drag; returns whether the detector consumed the event.
        return mGestureDetector.onTouchEvent(ev);
    }

    private void removeViews(ArrayList<AddRemoveObject> removeList) {
        if (DEBUG) {
            Logger.d(TAG, "removeViews");
        }
        // Help shapes live inside mGroup, so they are destroyed before the group goes.
        removeHelpAnimations();
        if (mGroup != null) {
            // With a list, removal is queued for refreshViews' batch commit while the field is
            // cleared now, so later code already sees no group.
            if (removeList == null) {
                GraphUtils.removeAndDestroyChild(mWorld, mParent, mGroup);
            } else {
                removeList.add(new AddRemoveObject(mParent, mGroup));
            }
            mGroup = null;
        }
        removeLabels(removeList);
        // The animation set leaves the world immediately in both modes, so tile animations stop
        // before any batched removal runs.
        mWorld.removeBehavior(mAnimationSet);
        mAnimationSet = null;
        // Only the list is emptied; the shapes themselves go with mGroup.
        mContactShapes.clear();
    }

    private void addViews(ArrayList<AddRemoveObject> addList) {
        // Nothing is built until the frustum is set; frustrumSet calls this again once it is.
        if (mFrustrumSet) {
            if (DEBUG) {
                Logger.d(TAG, "addViews");
            }
            // A new set is created for each build, filled while tiles and labels are created, and
            // added to the world only after every animation has been added.
            mAnimationSet = new AnimationSet3D();
            mAnimationSet.setAnimationListener(mAnimationEndListener);
            Context context = mWorkspaceView.getContext();
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(mWidgetInfo.screen);
            addContactViews(context, addList, panelView);
            addLabels(context, addList);
            mWorld.addBehavior(mAnimationSet);
        }
    }

    private void addLabels(Context context, ArrayList<AddRemoveObject> addList) {
        if (DEBUG) {
            Logger.d(TAG, "addLabels");
        }
        // Groups must exist first because the label and icon builders attach their shapes to them.
        addLabelGroups(addList);
        addMostLikelyNodes(context, addList);
        addFavoritesNodes(context, addList);
    }

    private void removeLabels(ArrayList<AddRemoveObject> removeList) {
        if (DEBUG) {
            Logger.d(TAG, "removeLabels");
        }
        // Every label animation index is reset to -1 so nothing keeps an index from the discarded
        // animation set.
        if (mMostLikelyLabelGroup != null) {
            if (removeList == null) {
                GraphUtils.removeAndDestroyChild(mWorld,
                        mWorkspaceView.getCameraGroup(), mMostLikelyLabelGroup);
            } else {
                removeList.add(new AddRemoveObject(mWorkspaceView.getCameraGroup(), mMostLikelyLabelGroup));
            }
            mMostLikelyLabelGroup = null;
            mMostLikelyLabelGroupAnimationIndex = -1;
            mMostLikelyLabelFadeAnimationIndex = -1;
        }
        if (mFavoritesLabelGroup != null) {
            if (removeList == null) {
                GraphUtils.removeAndDestroyChild(mWorld,
                        mWorkspaceView.getCameraGroup(), mFavoritesLabelGroup);
            } else {
                removeList.add(new AddRemoveObject(mWorkspaceView.getCameraGroup(), mFavoritesLabelGroup));
            }
            mFavoritesLabelGroup = null;
            mFavoritesLabelGroupAnimationIndex = -1;
            mFavoritesLabelFadeAnimationIndex = -1;
            mIconAddFavoriteFadeAnimationIndex = -1;
        }
        mIconSettingsFadeAnimationIndex = -1;
        mIconPipeFadeAnimationIndex = -1;
        mMoreLabelFadeAnimationIndex = -1;
    }

    public synchronized void refreshViews() {
        // Synchronized rebuild entry, also reached from the photo task callback. It does nothing
        // once destroying, and while deferred it only records mRefreshNeeded for animationsEnded
        // or ExpandPreview.destroy to act on.
        if (mIsDestroying) {
            if (DEBUG) {
                Logger.d(TAG, "refreshViews mIsDestroying=true");
            }
            return;
        }
        if (mDeferRefresh) {
            if (DEBUG) {
                Logger.d(TAG, "refreshViews deferred");
            }
            mRefreshNeeded = true;
            return;
        }
        if (DEBUG) {
            Logger.d(TAG, "refreshViews start");
        }
        // Blocks contact taps until the batch commit below clears it.
        mIsRefreshing = true;
        final ArrayList<AddRemoveObject> removeList = new ArrayList<AddRemoveObject>();
        final ArrayList<AddRemoveObject> addList = new ArrayList<AddRemoveObject>();
        // Removal runs first because it clears mGroup and the label fields that addViews then
        // assigns again; the old and new nodes then swap in one commit, so the scene never shows a
        // half-built widget.
        removeViews(removeList);
        addViews(addList);
        // do the remove/add in one behavior
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition condition) {
                // Removals are applied before additions within the same commit, and each removed
                // node is destroyed.
                for (AddRemoveObject item : removeList) {
                    item.mParent.removeChild(item.mChild);
                    item.mChild.destroy();
                }
                for (AddRemoveObject item : addList) {
                    item.mParent.addChild(item.mChild);
                }
                synchronized(ContactsHero3D.this) {
                    mIsRefreshing = false;
                }
                // start the out of box animation once refreshing is done
                mWorld.getBehaviorManager().getHandler().post(
                        new Runnable() {
                    @Override
                    public void run() {
                        startOutOfBoxAnimation();
                    }
                });
                if (DEBUG) {
                    Logger.d(TAG, "refreshViews behavior done");
                }
            }
        });
        if (DEBUG) {
            Logger.d(TAG, "refreshViews end");
        }
    }

    public void frustrumSet() {
        // Acts only on the first call. It queues a commit that pushes the parent's ViewShape
        // children 50 units back, scales them to keep their apparent size and hides them, then
        // builds the 3D views and schedules the help hint.
        if (!mFrustrumSet) {
            mFrustrumSet = true;
            if (DEBUG) {
                Logger.d(TAG, "frustrumSet");
            }
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(ArmingCondition condition) {
                    // push the existing view shapes back, scale them to keep their size and hide them
                    int count = mParent.getNumChildren();
                    for (int i = 0; i < count; i++) {
                        Node child = mParent.getChild(i);
                        if (child instanceof ViewShape) {
                            Vector3f translation = new Vector3f();
                            child.getLocalTranslation(translation);
                            translation.addLocal(0.0f, 0.0f, -50.0f);
                            child.setLocalTranslation(translation);
                            float ppz = mWorkspaceView.getCamera().getPixelPerfectZ();
                            // Scale (ppz - 50)/ppz matches the 50-unit push; with ppz 500 it is
                            // 450/500 = 0.9.
                            float scale = (-50.0f + ppz)/ppz;
                            child.setLocalScale(scale);
                            child.setVisible(false);
                        }
                    }
                }
            });
            addViews(null);
            startOutOfBoxAnimation();
        }
    }

    private synchronized void initialize() {

        if (DEBUG) {
            Logger.d(TAG, "initialize");
        }

        // Preferences are read before anything else so the layouts match the stored flags.
        updatePreferences();

        mGestureDetector = new GestureDetector (
                mWorkspaceView.getContext(),new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (DEBUG) {
                            Logger.d(TAG, "onLongPress");
                        }
                        // A long press starts a drag only while expanded.
                        if (mExpanded) {
                            onContactLongPress(e);
                        }

                    }
                });

        // Shared end listener for every tile animation set this class creates; it is reattached
        // when sets are rebuilt or a preview returns.
        mAnimationEndListener = new AnimationSet3D.AnimationSet3DListener() {
            public void onAnimationEnd(AnimationSet3D animation) {
                animationsEnded();
            }
        };

        mBlankTouchListener = new Shape3D.OnTouchListener() {
            @Override
            public void onTouch(Shape3D shape, MotionEvent3D ev) {
                // Blank tiles and the widget body try both detectors first; if neither consumed
                // the event, no drag is active, actions are allowed and the widget is collapsed,
                // the event goes to the workspace's 3D intercept.
                if (!mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent()) &&
                        !mSwipeDetector.onTouchEvent((MotionEvent) ev.getNativeEvent())) {
                    if (mDragInfo == null) {
                        if (allowContactActions() && !mExpanded) {
                            mWorkspaceView.onInterceptTouchEvent3D(ev);
                        }
                    }
                }
            }
        };

        mContactTouchListener = new Shape3D.OnTouchListener() {
            @Override
            public void onTouch(Shape3D shape, MotionEvent3D ev) {
                // Contact tiles try both detectors first; while collapsed the workspace may
                // intercept, and if it does not, a finger lift with no drag opens QuickContact for
                // the tile.
                if (!mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent()) &&
                        !mSwipeDetector.onTouchEvent((MotionEvent) ev.getNativeEvent())) {
                    if (allowContactActions()) {
                        boolean handled = false;
                        if (!mExpanded) {
                            handled = mWorkspaceView.onInterceptTouchEvent3D(ev);
                        }
                        if (!handled) {
                            ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo) shape.getUserProperty("contactshero-info");
                            MotionEvent3D.ActionType action = ev.getAction();
                            switch (action) {
                                case ACTION_UP:
                                    if (mDragInfo == null) {
                                        touchContact(shape, contactInfo);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        };

        mAddTouchListener  = new Shape3D.OnTouchListener() {

            static final String ACTION_PICK_MULTIPLE_CONTACTS = "com.motorola.blur.contacts.ACTION_PICK_MULTIPLE_CONTACTS";
            static final String INTENTEXTRA_BOOLEAN_GET_IDS_ONLY = "INTENTEXTRA_BOOLEAN_GET_IDS_ONLY";
            static final String INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES = "INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES";

            @Override
            public void onTouch(Shape3D shape, MotionEvent3D ev) {

                // The add tile ignores everything during a drag and otherwise follows the contact
                // listener's path, opening the contact picker on finger lift.
                if (mDragInfo == null) {
                    if (!mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent()) &&
                            !mSwipeDetector.onTouchEvent((MotionEvent) ev.getNativeEvent())) {
                        if (allowContactActions()) {
                            boolean handled = false;
                            if (!mExpanded) {
                                handled = mWorkspaceView.onInterceptTouchEvent3D(ev);
                            }
                            if (!handled) {
                                MotionEvent3D.ActionType action = ev.getAction();
                                switch (action) {
                                case ACTION_UP:
                                    startAddFavoritesSettings();
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            private void startAddFavoritesSettings() {

                ContactProvider contactProvider = ContactProvider.getInstance();
                // Acts only when favorites are loaded and the provider is not updating: copies the
                // displayed favorite IDs into a long array passed under
                // INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES, plays a click and starts the picker
                // for result with request code 12.
                if (contactProvider.favoritesLoaded() && !contactProvider.isUpdating()) {
                    ArrayList<Long> favoritesIdList = contactProvider.getDisplayFavoritesIdArray(mWorkspaceView.getContext());
                    int numFavorites = favoritesIdList.size();
                    long[] favoritesArray = new long[numFavorites];
                    for (int i = 0; i < numFavorites; ++i) {
                        favoritesArray[i] = favoritesIdList.get(i).longValue();
                    }

                    if (mAudioMgr == null) {
                        mAudioMgr = (AudioManager) mWorkspaceView.getContext().getSystemService(Context.AUDIO_SERVICE);
                    }
                    mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    Intent intent = new Intent(ACTION_PICK_MULTIPLE_CONTACTS, ContactsContract.Contacts.CONTENT_URI);
                    intent.putExtra(INTENTEXTRA_BOOLEAN_GET_IDS_ONLY, true);
                    intent.putExtra(INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES, favoritesArray);
                    mWorkspaceView.getLauncher().startActivityForResultSafely(intent, 12);
                }

            }

        };

    }

    private void onContactLongPress(MotionEvent ev) {
        // Picks only among the tile shapes at the touch point; a drag starts only on a real
        // contact, not an add or blank tile, and only while favorites are loaded and the provider
        // is idle.
        Shape3D hoverShape = mWorld.getPickManager().getTouchTarget(
                mRenderTarget, (int) ev.getX(), (int) ev.getY(), mContactShapes);
        if (hoverShape != null) {
            ContactProvider contactProvider = ContactProvider.getInstance();
            if (contactProvider.favoritesLoaded() && !contactProvider.isUpdating()) {
                if (DEBUG) {
                    Logger.d(TAG, "onContactLongPress " + hoverShape);
                }
                ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo) hoverShape.getUserProperty("contactshero-info");
                if (contactInfo != null) {
                    mWorkspaceView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                    // The new DragInfo becomes the active drag and immediately animates the tile
                    // to the finger at drag depth.
                    mDragInfo = new DragInfo(hoverShape);
                    mDragInfo.moveDragShapeToEvent(ev);
                }
            }
        }
    }

    private void addMostLikelyNodes(Context context, ArrayList<AddRemoveObject> addList) {
        String mostLikely;
        float xPosition;
        Vector3f position = new Vector3f();
        float ppz = mWorkspaceView.getCamera().getPixelPerfectZ(); // "pixel perfect" Z size
        // Labels sit 10 units in front of pixel-perfect depth, so scaling by (ppz - 10)/ppz keeps
        // their on-screen size; ppz 500 gives 0.98.
        float labelScale = (ppz - 10.0f) / ppz;
        float alpha;
        Shape3D shape;
        Bitmap bitmap;

        // Alpha is 1 when built expanded and 0 when collapsed; the fade animations registered
        // below are retargeted on each expand or collapse.
        if (mExpanded) {
            alpha = 1.0f;
        } else {
            alpha = 0.0f;
        }

        if (mMostLikelyShowPreference) {
            // most likely label
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLON_ML_LABEL_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLON_ML_LABEL_LANDSCAPE_POSITION;
            }
            mostLikely = context.getResources().getString(R.string.contactshero_mostlikely_label);
            ContactView.BitmapText labelText = new ContactView.BitmapText(HomeConsts.CONTACTSHERO_LABEL_FONT_SIZE);
            bitmap = labelText.drawText(mostLikely);

            // The constant is the label's left edge; adding half the bitmap width centres the quad
            // on the label, then x is scaled like the label. Edge 20, width 100 and ppz 500 give
            // (20 + 50) * 0.98 = 68.6.
            xPosition += (bitmap.getWidth() / 2);
            xPosition = xPosition * labelScale;
            position.set(xPosition, 0, 0);
            shape = newBitmapShape(bitmap, position);

            bitmap.recycle();
            mMostLikelyLabelShape = shape;
            shape.setLocalScale(labelScale);
            shape.setName("ContactsHero3D.mMostLikelyLabelShape");
            shape.setMaterial(new MaterialState(1, 1, 1, alpha));
            mMostLikelyLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                    shape, 1, 1, 1, alpha);
            // Shapes go to the most-likely group when it exists and to the favorites group
            // otherwise.
            if (mMostLikelyLabelGroup != null) {
                if (addList == null) {
                    GraphUtils.addChild(mWorld, mMostLikelyLabelGroup, shape);
                } else {
                    addList.add(new AddRemoveObject(mMostLikelyLabelGroup, shape));
                }
            } else {
                if (addList == null) {
                    GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
                } else {
                    addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
                }
            }
            mTracker.add(bitmap);
        } else {
            mMostLikelyLabelFadeAnimationIndex = -1;
        }

        // settings icon node

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        Bitmap settingsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_ic_settings, options);

        if (mMostLikelyShowPreference) {
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLON_SETTINGS_ICON_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLON_SETTINGS_ICON_LANDSCAPE_POSITION;
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLOFF_SETTINGS_ICON_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLOFF_SETTINGS_ICON_LANDSCAPE_POSITION;
            }
        }

        // Icon positions are treated as centres and only scaled, with no half-width added.
        xPosition = xPosition * labelScale;
        position.set(xPosition, 0, 0);

        shape = newBitmapShape(settingsIcon, position);
        mSettingsIconShape = shape;
        shape.setLocalScale(labelScale);
        shape.setName("ContactsHero3D.mSettingsIconShape");
        shape.setMaterial(new MaterialState(1, 1, 1, alpha));
        mIconSettingsFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                shape, 1, 1, 1, alpha);
        mTracker.add(settingsIcon);
        // The settings listener is created once and reused by later rebuilds.
        if (mMostLikelyTouchListener == null) {
            mMostLikelyTouchListener = new Shape3D.OnTouchListener() {
                public void onTouch(Shape3D shape, MotionEvent3D ev) {
                    if (DEBUG) {
                        Logger.d(TAG, "onTouch settings");
                    }
                    MotionEvent3D.ActionType action = ev.getAction();
                    switch (action) {
                        // A down on the icon clears scroll suppression; the lift opens the display
                        // settings.
                        case ACTION_DOWN:
                            mSuppressScroll = false;
                            break;
                        case ACTION_UP:
                            startMostLikelySettings();
                            break;
                    }
                }

                private void startMostLikelySettings() {
                    // Acts only when favorites are loaded and the provider is idle: builds
                    // parallel arrays over every favorite from getFavorites(context, -1), holding
                    // lookup keys and whether each one is currently on a tile, and starts the
                    // display-settings activity with request code 13.
                    ContactProvider contactProvider = ContactProvider.getInstance();
                    if (contactProvider.favoritesLoaded() && !contactProvider.isUpdating()) {
                        Context context = mWorkspaceView.getContext();

                        if (mAudioMgr == null) {
                            mAudioMgr = (AudioManager) mWorkspaceView.getContext().getSystemService(Context.AUDIO_SERVICE);
                        }
                        mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                        Intent intent = new Intent(context, ContactsHeroFavoritesDisplaySettingsActivity.class);
                        ArrayList<ContactProvider.ContactInfo> favorites = contactProvider.getFavorites(context, -1);
                        HashSet<Long> displaying = getDisplayedContacts();
                        int count = favorites.size();
                        String[] lookupKeys = new String[count];
                        boolean[] isDisplayFavorite = new boolean[count];
                        for (int i = 0; i < count; i++) {
                            ContactProvider.ContactInfo info = favorites.get(i);
                            lookupKeys[i] = info.getLookupKey();
                            isDisplayFavorite[i] = displaying.contains(new Long(info.mContactId));
                        }
                        intent.putExtra("INTENTEXTRA_LOOKUP_KEYS", lookupKeys);
                        intent.putExtra("INTENTEXTRA_DISPLAY_FAVORITE", isDisplayFavorite);
                        mWorkspaceView.getLauncher().startActivityForResultSafely(intent, 13);
                    }
                }
            };
        }

        shape.setOnTouchListener(mMostLikelyTouchListener);
        // Touchable only while expanded; expand and collapse switch this through GraphUtils.
        mSettingsIconShape.setTouchable(mExpanded);
        if (mMostLikelyLabelGroup != null) {
            if (addList == null) {
                GraphUtils.addChild(mWorld, mMostLikelyLabelGroup, shape);
            } else {
                addList.add(new AddRemoveObject(mMostLikelyLabelGroup, shape));
            }
        } else {
            if (addList == null) {
                GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
            } else {
                addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
            }
        }
    }

    private HashSet<Long> getDisplayedContacts() {
        // Collects the contact IDs on the current tiles; blank and add tiles carry no ContactInfo
        // and are skipped, and duplicates collapse in the set.
        HashSet<Long> result = new HashSet<Long>();
            for (Shape3D d : mContactShapes) {
                ContactProvider.ContactInfo info = (ContactProvider.ContactInfo) d.getUserProperty("contactshero-info");
                if (info != null) {
                    result.add(info.mContactId);
                }
            }
        return result;
    }

    private void addFavoritesNodes(Context context,ArrayList<AddRemoveObject> addList) {
        Shape3D shape;
        float xPosition;
        float touchLeft, touchRight;
        String favorites = context.getResources().getString(R.string.contactshero_favorites_label);
        ContactView.BitmapText labelText = new ContactView.BitmapText(HomeConsts.CONTACTSHERO_LABEL_FONT_SIZE);
        Bitmap bitmap;
        Vector3f position = new Vector3f();
        float ppz = mWorkspaceView.getCamera().getPixelPerfectZ(); // "pixel perfect" Z size
        float labelScale = (ppz - 10.0f) / ppz;
        float alpha;

        // Builds the favorites label, its icon, the pipe separator unless in portrait with
        // most-likely on, an invisible pick area over the label, and the count label; each gets a
        // fade in mAnimationSet and starts at the alpha chosen from mExpanded.
        if (mMostLikelyShowPreference) {
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLON_FAVORITES_LABEL_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLON_FAVORITES_LABEL_LANDSCAPE_POSITION;
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLOFF_FAVORITES_LABEL_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLOFF_FAVORITES_LABEL_LANDSCAPE_POSITION;
            }
        }

        bitmap = labelText.drawText(favorites);
        // Same centring as the most-likely label: the left-edge constant plus half the bitmap
        // width, then scaled by labelScale.
        xPosition += (bitmap.getWidth() / 2);
        xPosition = xPosition * labelScale;
        position.set(xPosition, 0, 0);
        shape = newBitmapShape(bitmap, position);
        bitmap.recycle();
        mFavoritesLabelShape = shape;
        shape.setLocalScale(labelScale);
        shape.setName("ContactsHero3D.mFavoritesLabelShape");
        // Left end of the pick area: the label's scaled centre minus half its unscaled width.
        touchLeft = xPosition - (bitmap.getWidth() / 2);
        if ( mExpanded ) {
            alpha = 1.0f;
        } else {
            alpha = 0.0f;
        }
        shape.setMaterial(new MaterialState(1, 1, 1, alpha));
        mFavoritesLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                shape, 1, 1, 1, alpha);
        if (addList == null) {
            GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
        } else {
            addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
        }

        mTracker.add(bitmap);

        // favorites icon node

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_ic_favorites, options);

        if (mMostLikelyShowPreference) {
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLON_FAVORITES_ICON_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLON_FAVORITES_ICON_LANDSCAPE_POSITION;
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_MLOFF_FAVORITES_ICON_PORTRAIT_POSITION;
            } else {
                xPosition = HomeConsts.CONTACTSHERO_MLOFF_FAVORITES_ICON_LANDSCAPE_POSITION;
            }
        }

        xPosition = xPosition * labelScale;
        position.setX(xPosition);
        // Right end of the pick area: the icon's left side; it is replaced by the pipe's left side
        // when the pipe is built.
        touchRight = xPosition - (bitmap.getWidth() / 2);
        shape = newBitmapShape(bitmap, position);
        shape.setMaterial(new MaterialState(1, 1, 1, alpha));
        mIconAddFavoriteFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                shape, 1, 1, 1, alpha);
        mFavoritesIconShape = shape;
        shape.setLocalScale(labelScale);
        mFavoritesIconShape.setName("ContactsHero3D.mFavoritesIconShape");
        mTracker.add(bitmap);
        // Unlike the settings listener, this one is created again on every build.
        mFavoritesTouchListener  = new Shape3D.OnTouchListener() {
            public void onTouch(Shape3D shape, MotionEvent3D ev) {
                if (DEBUG) {
                    Logger.d(TAG, "onTouch favorites tab");
                }
                MotionEvent3D.ActionType action = ev.getAction();
                switch (action) {
                    case ACTION_DOWN:
                        mSuppressScroll = false;
                        break;
                    case ACTION_UP:
                        startFavoritesDisplaySettings();
                        break;
                }
            }

            private void startFavoritesDisplaySettings() {
                ContactProvider contactProvider = ContactProvider.getInstance();
                // Unlike the settings action, this one does not wait for favorites to load; it
                // only needs the provider idle, then starts a view intent with request code 14.
                if (!contactProvider.isUpdating()) {
                    if (mAudioMgr == null) {
                        mAudioMgr = (AudioManager) mWorkspaceView.getContext().getSystemService(Context.AUDIO_SERVICE);
                    }
                    mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setType("com.android.phone/favorites");
                    mWorkspaceView.getLauncher().startActivityForResultSafely(intent, 14);
                }
            }
        };
        shape.setOnTouchListener(mFavoritesTouchListener);
        mFavoritesIconShape.setTouchable(mExpanded);

        if (addList == null) {
            GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
        } else {
            addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
        }

        if ((mMostLikelyShowPreference && mExpandedLayout.isPortrait())) {
            // there's no separator in portrait mode when both icons are present
            mIconPipeFadeAnimationIndex = -1;
        } else {
            // pipe separator node

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_ic_pipe, options);

            if (mExpandedLayout.isPortrait()) {
                xPosition = HomeConsts.CONTACTSHERO_PIPE_ICON_PORTRAIT_POSITION;
            } else {
                if (mMostLikelyShowPreference) {
                    xPosition = HomeConsts.CONTACTSHERO_MLON_PIPE_ICON_LANDSCAPE_POSITION;
                } else {
                    xPosition = HomeConsts.CONTACTSHERO_MLOFF_PIPE_ICON_LANDSCAPE_POSITION;
                }
            }

            // The pipe keeps Y and Z from the shared position vector, which are 0.
            position.setX(xPosition);
            touchRight = xPosition - (bitmap.getWidth() / 2);
            shape = newBitmapShape(bitmap, position);
            shape.setMaterial(new MaterialState(1, 1, 1, alpha));
            mIconPipeFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                    shape, 1, 1, 1, alpha);
            mPipeIconShape = shape;
            shape.setLocalScale(labelScale);
            mPipeIconShape.setName("ContactsHero3D.mPipeIconShape");
            mTracker.add(bitmap);
            if (addList == null) {
                GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
            } else {
                addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
            }
        }
        // The pick area and the count label are attached directly even during a batched refresh;
        // the favorites group is still detached then and appears with them when the batch commits.
        addFavoritesTouchShape(touchLeft, touchRight);
        addMoreLabel(context);
    }

    /**
     * Adds an invisible shape that picks up touches on the favorites label.
     */
    private void addFavoritesTouchShape(float favoritesLabelLeft, float favoritesLabelRight) {
        // The pick area sits 20 units in front of the label group and is shrunk to match.
        float zDepth = -20.0f;
        float perspective = mWorkspaceView.getCamera().getPixelPerfectZ();
        // With label edges at 40 and 240 and ppz 500 the scale is 0.96, giving a 192 by 57.6 area
        // centred at x 140.
        float scale =  (perspective + zDepth) / perspective;
                float w = favoritesLabelRight - favoritesLabelLeft;
        float h = 60.0f;

        w *= scale;
        h *= scale;

        PickShape3D pickShape = new PickShape3D(w, h);

        Vector3f translation = new Vector3f((favoritesLabelLeft + favoritesLabelRight) /2.0f, 0.0f, zDepth);
        if (DEBUG) {
            Logger.d(TAG, "addFavoritesTouchShape left=" + favoritesLabelLeft + " right=" + favoritesLabelRight +
                    " translation=" + translation.toString() + " scale=" + scale);
        }
        pickShape.setName("ContactsHero3D.favoritesPickShape");
        pickShape.setLocalTranslation(translation);
        // With most-likely on the pick area opens display settings; otherwise it opens the
        // favorites screen.
        if (mMostLikelyShowPreference) {
            pickShape.setOnTouchListener(mMostLikelyTouchListener);
        } else {
            pickShape.setOnTouchListener(mFavoritesTouchListener);
        }
        // Touchable only while expanded, matching the icons.
        pickShape.setTouchable(mExpanded);

        mFavoritesPickShape = pickShape;

        GraphUtils.addChild(mWorkspaceView.getWorld(), mFavoritesLabelGroup, pickShape);
    }

    private void addMoreLabel(Context context) {
        ContactProvider provider = ContactProvider.getInstance();
        // Nothing is shown until favorites are loaded.
        if (! provider.favoritesLoaded())
        {
            return;
        }
        int favorites = provider.countFavorites(context);
        int displayFavorites = provider.countDisplayFavorites(context);
        int max = mExpandedLayout.getMaxFavorites();

        // Counts favorites that do not fit, floored at 0: 25 favorites, 18 marked for display and
        // room for 16 gives 25 - 16 = 9.
        int more = Math.max(favorites - Math.min(displayFavorites, max), 0);

        if (DEBUG) Logger.d(TAG, "addMoreLabel max=" + max + " numFavorites=" + favorites + " numDisplayFavorites=" + displayFavorites +
                " more=" + more);

        if (more <= 0) {
            mMoreLabelFadeAnimationIndex = -1;
            return;
        }

        ContactView.BitmapText bitmapText = new ContactView.BitmapText(HomeConsts.CONTACTSHERO_MORE_LABEL_FONT_SIZE);

        String labelString = context.getResources().getString(R.string.contactshero_more);
        Vector3f centerPos = new Vector3f();

        float zDepth = -10.0f;
        float perspective = mWorkspaceView.getCamera().getPixelPerfectZ();
        float scale =  (perspective + zDepth) / perspective;

        float alpha = mExpanded ? 1.0f : 0.0f;
        // Fixed anchor of 100 in portrait and 270 in landscape.
        float labelLeft = mExpandedLayout.isPortrait() ? 100.0f : 270.0f;

        Bitmap bm = bitmapText.drawText(String.format(labelString, more));
        // The quad is centred half a width left of the anchor, so its right edge sits at the
        // anchor before scaling; anchor 100, width 60 and ppz 500 give (100 - 30) * 0.98 = 68.6.
        float xo = (labelLeft - (bm.getWidth() / 2)) * scale;

        centerPos.set(xo, 0.0f, 0.0f);

        Shape3D s = newBitmapShape(bm, centerPos);
        bm.recycle();

        mMoreLabelShape = s;

        s.setLocalScale(scale);
        s.setName("ContactsHero3D.mMoreLabelShape");
        s.setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, alpha));

        mMoreLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet, s,
                1.0f, 1.0f, 1.0f, alpha);

        GraphUtils.addChild(mWorld, mFavoritesLabelGroup, s);
    }


    private void switchingAnimationDirection() {
        // Set before a layout change is queued, so animationsEnded ignores ends that belong to the
        // old direction.
        mSwitchingAnimation = true;
    }

    private void hasSwitchedAnimationDirection() {
        // Cleared in a later behavior commit, not at once.
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition cause) {
                mSwitchingAnimation = false;
            }
        });
    }

    private void setAnimationFadeGoal(AnimationSet3D animationSet, int index, boolean expanding) {
        // Retargets a material animation to fully opaque or fully transparent over
        // ANIMATION_DURATION; the index must point at a MaterialStateToAnimation, so callers skip
        // -1 slots.
        float c = expanding ? 1.0f : 0.0f;
        MaterialStateToAnimation animation = (MaterialStateToAnimation) animationSet.getAnimation(index);

        animation.setGoal(1.0f, 1.0f, 1.0f, c, 0, ANIMATION_DURATION);
    }

    private void setAnimationGotoGoal(AnimationSet3D animationSet, int index, Vector3f translation) {
        // Moves a node's goto animation to a translation over ANIMATION_DURATION with no start
        // delay.
        AnimationSet3DHelper.setGoal(animationSet, index, translation, 0L, ANIMATION_DURATION);
    }

    private synchronized void animateToLayoutAsync(final Layout layout) {
        // A real layout marks a direction switch; a null layout means tiles return to their
        // expanded slots by list order, as after a rearrange.
        if (DEBUG) Logger.d(TAG, "animateToLayoutAsync layout=" + (layout == null ? "null" : layout.mCollapsed));

        // Refreshes wait until animationsEnded clears this.
        mDeferRefresh = true;

        if (layout != null) {
            switchingAnimationDirection();
        }

        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition cause) {
                // First store the current widget position
                mParent.getLocalTranslation(mWidgetTranslation);
                animateToLayoutSync(layout);
            }
        });
        if (DEBUG) Logger.d(TAG, "animateToLayoutAsync end");
    }

    private synchronized void animateToLayoutSync(Layout layout) {
        if (DEBUG) Logger.d(TAG, "animateToLayoutSync start");

        // Must run on the render manager's commit thread.
        mWorld.getRenderManager().commitThreadCheck();

        boolean animateToCheckpoint = layout == null;

        if (! animateToCheckpoint) {
            // For a real layout it retargets label fades, the background dim, the tile group, the
            // label groups and the other widgets; every call then retargets each tile and starts
            // the set.
            boolean expanding = layout == mExpandedLayout;

            //********************************************************************//
            // Animate titles
            //********************************************************************//

            if (mMostLikelyLabelFadeAnimationIndex != -1) {
                // Optional fades are skipped at -1; the favorites label, settings icon and
                // favorites icon fades are retargeted without a check, so they are expected to
                // exist whenever views were built.
                setAnimationFadeGoal(mAnimationSet, mMostLikelyLabelFadeAnimationIndex, expanding);
            }
            setAnimationFadeGoal(mAnimationSet, mFavoritesLabelFadeAnimationIndex, expanding);
            setAnimationFadeGoal(mAnimationSet, mIconSettingsFadeAnimationIndex, expanding);
            setAnimationFadeGoal(mAnimationSet, mIconAddFavoriteFadeAnimationIndex, expanding);
            if (mIconPipeFadeAnimationIndex != -1) {
                setAnimationFadeGoal(mAnimationSet, mIconPipeFadeAnimationIndex, expanding);
            }
            if (mMoreLabelFadeAnimationIndex != -1) {
                setAnimationFadeGoal(mAnimationSet, mMoreLabelFadeAnimationIndex, expanding);
            }
            // The background dims to black at alpha 0.8 when expanding and clears to 0 when
            // collapsing.
            float baseAlpha = expanding ? 0.8f : 0.0f;
            mBackgroundColorAnimation.animateTo(0.0f, 0.0f, 0.0f, baseAlpha, ANIMATION_DURATION);

            Vector3f v = new Vector3f();
            float zDepth = -10.0f;
            float labelZ = mWorkspaceView.getCamera().getPixelPerfectZ() + zDepth;


            //********************************************************************//
            // Animate collapse and expand
            //********************************************************************//
            if (expanding) {
                if (DEBUG) Logger.d(TAG, "animateToLayout expanding y=" + mWidgetTranslation.getY());
                // The tile group moves by minus the widget's Y, the same offset addContactViews
                // applies when building expanded.
                v.set(0.0f, - mWidgetTranslation.getY(), 0.0f);
                AnimationSet3DHelper.setGoal(mAnimationSet, mGroupAnimationIndex, v, null,
                        0L, ANIMATION_DURATION);
                if (mMostLikelyLabelGroupAnimationIndex != -1) {
                    v.set(0.0f, HomeConsts.CONTACTSHERO_MOSTLIKELY_GROUP_PORTRAIT_EXPANDED_POSITION, labelZ);
                    setAnimationGotoGoal(mAnimationSet, mMostLikelyLabelGroupAnimationIndex, v);
                }
                if (mExpandedLayout.isPortrait()) {
                    if (mMostLikelyShowPreference) {
                        v.set(0.0f, FAVORITES_EXPANDED_Y_PORTRAIT_LOW, labelZ);
                    } else {
                        v.set(0.0f, FAVORITES_EXPANDED_Y_PORTRAIT_NORMAL, labelZ);
                    }
                } else {
                    v.set(0.0f, FAVORITES_EXPANDED_Y_LANDSCAPE, labelZ);
                }
                setAnimationGotoGoal(mAnimationSet, mFavoritesLabelGroupAnimationIndex, v);
                // expand creates mWidgetHider before it queues this animation; expanding pushes
                // the panel's other widgets back and fades them.
                mWidgetHider.moveWidgets(true, false);
            } else {
                v.set(0.0f, 0.0f, 0.0f);

                // Collapsing returns the tile group to the parent's origin at scale 1.
                AnimationSet3DHelper.setGoal(mAnimationSet, mGroupAnimationIndex, v, null, 1.0F, 0L, ANIMATION_DURATION);

                if (mMostLikelyLabelGroupAnimationIndex != -1) {
                    v.set(0.0f, HomeConsts.CONTACTSHERO_MOSTLIKELY_GROUP_PORTRAIT_POSITION, labelZ);
                    setAnimationGotoGoal(mAnimationSet, mMostLikelyLabelGroupAnimationIndex, v);
                }
                if (mExpandedLayout.isPortrait()) {
                    if (mMostLikelyShowPreference) {
                        v.set(0.0f, FAVORITES_COLLAPSED_Y_PORTRAIT_LOW, labelZ);
                    } else {
                        v.set(0.0f, FAVORITES_COLLAPSED_Y_PORTRAIT_NORMAL, labelZ);
                    }
                } else {
                    v.set(0.0f, FAVORITES_COLLAPSED_Y_LANDSCAPE, labelZ);
                }
                setAnimationGotoGoal(mAnimationSet, mFavoritesLabelGroupAnimationIndex, v);
                mWidgetHider.moveWidgets(false, false);
            }
        }


        //********************************************************************//
        // Animate contact shapes
        //********************************************************************//

        for (int i=0; i<mContactShapes.size(); i++) {
            Shape3D s = mContactShapes.get(i);

            ExtraInfo extraInfo = (ExtraInfo)s.getUserProperty(EXTRAINFO_PROP);
            ContactProvider.ContactInfo info = (ContactProvider.ContactInfo) s.getUserProperty("contactshero-info");

            Quaternion quaternion = new Quaternion();

            // Tiles use the long bounce duration by default; most-likely tiles and checkpoint
            // returns use the short ANIMATION_DURATION.
            long duration = HomeConsts.CONTACTSHERO_LONG_GOTO_ANIMATION_TIME;
            {
                if (info != null && isMostLikely(s, info)) {
                    duration = ANIMATION_DURATION;
                } else if (animateToCheckpoint){
                    duration = ANIMATION_DURATION;
                }
            }

            if (layout == null) {
                // A null layout becomes the expanded layout on the first pass, so tiles return to
                // their expanded slots after a rearrange.
                layout = mExpandedLayout;
            }

            //********************************************************************//
            // Animate shade of contact tile
            //********************************************************************//

            if (extraInfo.mMaterialAnimationIndex != -1) {
                // Alphas come from mExpanded, which expand and collapse flipped before queuing
                // this.
                float materialAlpha = alphaValue(extraInfo.mY, mExpanded, extraInfo.mIsBlank);
                float tntAlpha = tileAlphaValue(extraInfo.mY, mExpanded, extraInfo.mIsBlank);

                // Both material components are retargeted over 350 ms, the same value as
                // ANIMATION_DURATION.
                AnimationSet3DHelper.setGoal(mAnimationSet, extraInfo.mMaterialAnimationIndex, tntAlpha, 1.0F, 1.0F, materialAlpha, 0L, 350L);
            }

            // Placement uses list position i, not ExtraInfo.mShapeIndex, so the order of
            // mContactShapes decides where each tile goes; rearrange depends on this.
            Vector3f v = layout.getPosition(i);

            float rotation = layout.getRotation(i);
            quaternion.setFromMayaEuler(0.0F, 0.0F, rotation);
            // Tiles settle with no rotation offset beyond the layout's own Z twist, at scale 1.
            AnimationSet3DHelper.setGoal(mAnimationSet, extraInfo.mAnimationIndex, v, quaternion, 1.0F, 0L, duration);
        }
        mAnimationSet.startNow();

        if (! animateToCheckpoint) {
            // Only real layout switches clear the switch flag; checkpoint returns never set it.
            hasSwitchedAnimationDirection();
        }
        if (DEBUG) Logger.d(TAG, "animateToLayoutSync end");
    }




    private synchronized void expand() {
        if (DEBUG) Logger.d(TAG, "expand mExpanded="+mExpanded);

        // Does nothing if already expanded. Reached through activate once the arbitrator grants
        // the monopoly, or directly from the swipe detector while tiles are animating.
        if (mExpanded == true) {
            return;
        }

        mExpanded = true;

        if (mHelpOpenAnimator != null) {
            mHelpOpenAnimator.destroy();
            mHelpOpenAnimator = null;
        }

        // The contacts database is opened before the expanded grid can show or change favorites.
        ContactProvider.getInstance().openDatabase(mWorkspaceView.getContext());

        // Workspace touch, long click and the gesture layer are switched off so touches reach the
        // widget's shapes and the slab.
        mWorkspaceView.setTouchable(false);
        mWorkspaceView.setLongClickable(false);
        mWorkspaceView.getLauncher().setGestureLayerEnabled(false);

        WorkspacePanelView panelView = (WorkspacePanelView)mWorkspaceView.getChildAt(mWidgetInfo.screen);
        panelView.setShadowsVisible(false);

        if (mWidgetHider == null) {
            mWidgetHider = new WidgetHider(panelView, (HSShadowedViewShape)mParent, mWorkspaceView.getWorld());
        }

        ActivityRenderTarget target = mWorkspaceView.getLauncher().getRenderTarget();
        // The slab is sized from the render target so it can catch touches anywhere on screen.
        addSlab(mWorkspaceView.getCamera(), mWorkspaceView.getCameraGroup(), target.getWidth(), target.getHeight());

        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mSettingsIconShape, true);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mFavoritesIconShape, true);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mFavoritesPickShape, true);

        // Bounce is set before the goals so each tile's ContactAnimation uses its staggered speed.
        setBounceInterpolator();

        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition cause) {
                if (mMostLikelyLabelGroup != null) {
                    mMostLikelyLabelGroup.setVisible(true);
                }
                // Labels become visible in a commit, while their alpha still starts at 0 and fades
                // in with the layout animation.
                mFavoritesLabelGroup.setVisible(true);
            }
        });

        animateToLayoutAsync(mExpandedLayout);
        // The hotseat is hidden while expanded and shown again on collapse.
        mWorkspaceView.animateHotseatVisibility(false);
    }

    private synchronized void collapse() {
        if (DEBUG) Logger.d(TAG, "collapse mExpanded="+mExpanded);
        // Does nothing if already collapsed. The slab, labels and hider stay until animationsEnded
        // finishes the collapse.
        if (mExpanded == false) {
            return;
        }

        mExpanded = false;

        removeHelpAnimations();

        // The first collapse turns off the out-of-box flag and saves it, so the full pull-down
        // hint is not shown again.
        if (mOutOfBoxPreference) {
            mOutOfBoxPreference = false;
            savePreferences();
        }

        mWorkspaceView.setTouchable(true);
        mWorkspaceView.setLongClickable(true);
        mWorkspaceView.getLauncher().setGestureLayerEnabled(true);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mSettingsIconShape, false);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mFavoritesIconShape, false);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mFavoritesPickShape, false);
        setBounceInterpolator();
        animateToLayoutAsync(mCollapsedLayout);

        mWorkspaceView.animateHotseatVisibility(true);

        // Tells the Monopolizer base that this widget has let go.
        super.deactivated();
    }

    private boolean isDisplayFavorited(Shape3D s) {
        // Precondition: the shape carries ContactInfo; getDropIndex only calls this after
        // confirming it for the source.
        ContactProvider.ContactInfo info = (ContactProvider.ContactInfo)s.getUserProperty("contactshero-info");
        return info.mIsDisplayFavorite;
    }

    private boolean isMostLikely(Shape3D s, ContactProvider.ContactInfo info) {
        // True only for a contact flagged most likely, with the preference on, sitting in grid row
        // 0; the same contact copied into the favorites rows does not count.
        if (info != null && info.mMostLikely &&  mMostLikelyShowPreference) {
            ExtraInfo extraInfo = (ExtraInfo)s.getUserProperty(EXTRAINFO_PROP);
            if (extraInfo.mY == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Look in the contact shape array the position where the last shape was.
     */
    private int lastContactPosition() {
        // Returns -1 when no tile holds a real contact.
        int result = -1;

        for (int i=mContactShapes.size() - 1; i>=0; i--) {
            Shape3D dstShape = mContactShapes.get(i);
            ContactProvider.ContactInfo dstContactInfo = (ContactProvider.ContactInfo)dstShape.getUserProperty("contactshero-info");
            if (dstContactInfo != null) {
                result = i;
                break;
            }
        }

        return result;
    }

    private DropPosition calculateDropPosition(MotionEvent ev, Shape3D srcShape, Shape3D dstShape) {
        // A blank target means appending after the last contact. Otherwise the finger's X against
        // the target's screen centre decides: a target centred at 200 puts a finger at 180 before
        // it and one at 220 after it. mMoveRight is true when the dragged tile comes earlier in
        // the list.
        ExtraInfo srcExtraInfo = (ExtraInfo)srcShape.getUserProperty(EXTRAINFO_PROP);
        ExtraInfo dstExtraInfo = (ExtraInfo)dstShape.getUserProperty(EXTRAINFO_PROP);
        ContactProvider.ContactInfo dstContactInfo = (ContactProvider.ContactInfo)dstShape.getUserProperty("contactshero-info");

        DropPosition result;

        if (dstContactInfo == null) {
            result = new DropPosition(lastContactPosition(), true, true);
        } else {
            // Uses screen-space rects in view pixels, the same space as the MotionEvent
            // coordinates.
            getShapeRect(dstShape, mShapeRect);

            if (ev.getX() < mShapeRect.centerX()) {
                result = new DropPosition(dstExtraInfo.mShapeIndex, false, srcExtraInfo.mShapeIndex < dstExtraInfo.mShapeIndex);
            } else {
                result = new DropPosition(dstExtraInfo.mShapeIndex, true, srcExtraInfo.mShapeIndex < dstExtraInfo.mShapeIndex);
            }
            if (DEBUG) Logger.d(TAG, "calculateDropPosition x="+ev.getX() + " dropRect=" + mShapeRect.toString() +
                    " centerx="+mShapeRect.centerX() + " index=" + result.mDropIndex +
                    " after=" + result.mDropAfter);
        }

        return result;
    }

    /**
     * Calculates the drop position, or null if the drop is not allowed.
     */
    private DropPosition getDropIndex(MotionEvent ev, Shape3D srcShape, Shape3D dstShape) {

        // Outside every target, above the first tile drops before index 0 and below the last tile
        // drops after the last contact, while beside the grid is refused. Over a target, a blank
        // source, a most-likely target and a most-likely source already shown as a favorite are
        // all refused.
        DropPosition result;

        if (dstShape == null) {
            /*
                Dst shape is outside of the contacts area.
                See if the user has dropped in the top or in the bottom
             */
            Shape3D s = mContactShapes.get(0);
            // The first and last tiles in the list bound the grid vertically for this test.
            getShapeRect(s, mShapeRect);

            if (ev.getY() < mShapeRect.top) {
                result = new DropPosition(0, false, false);
            } else {
                Shape3D ls = mContactShapes.get(mContactShapes.size() - 1);
                getShapeRect(ls, mShapeRect);

                if (ev.getY() > mShapeRect.bottom) {
                    result = new DropPosition(lastContactPosition(), true, true);
                } else {
                    result = null;
                }
            }
        } else {
            ContactProvider.ContactInfo srcContactInfo = (ContactProvider.ContactInfo)srcShape.getUserProperty("contactshero-info");
            ContactProvider.ContactInfo dstContactInfo = (ContactProvider.ContactInfo)dstShape.getUserProperty("contactshero-info");

            if (srcContactInfo == null) {
                /*
                    Source is a place holder so you can't drop it.
                 */
                if (DEBUG) Logger.d(TAG, "canDrop false 1");
                result = null;
            } else if (dstContactInfo != null && isMostLikely(dstShape, dstContactInfo)) {
                /*
                    Destination is most likely.
                 */
                if (DEBUG) Logger.d(TAG, "canDrop false 2");
                result = null;
            } else if (isMostLikely(srcShape, srcContactInfo)){
                if (isDisplayFavorited(srcShape)) {
                    /*
                        A most likely contact that is already a display favorite can't be dropped.
                     */
                    if (DEBUG) Logger.d(TAG, "canDrop false 4");
                    result = null;
                } else {
                    if (dstContactInfo == null) {
                        /*
                            Most likely to blank.
                         */
                        if (DEBUG) Logger.d(TAG, "canDrop true 1");
                        result = new DropPosition(lastContactPosition(), true, true);
                    } else {
                        /*
                            Most likely to a contact.
                         */
                        if (DEBUG) Logger.d(TAG, "canDrop true 2");
                        result = calculateDropPosition(ev, srcShape, dstShape);
                    }
                }
            } else {
                result = calculateDropPosition(ev, srcShape, dstShape);
            }

        }

        return result;
    }
    /**
     * Steps of the help hint: HelpAnimator.nextAnimation performs the step for the current state
     * and advances it, and ENDED does nothing.
     */
    private enum HelpState {
        PULL_DOWN_TO_OPEN_FADEIN,
        PULL_DOWN_TO_OPEN_HOLD,
        PULL_DOWN_TO_OPEN_FADEOUT,
        ADD_CONTACT_TO_FAVORITES_FADEIN,
        ADD_CONTACT_TO_FAVORITES_FADEIN_EXPANDED,
        PULL_UP_TO_CLOSE,
        ENDED
    }
    
    private static class Gridifier {
        /**
         * Walks grid cells in row-major order from a starting cell, wrapping after the last
         * column, and writes the current cell into a shape's ExtraInfo; with 4 columns, next()
         * from (3, 1) gives (0, 2).
         */
        int mNextX;
        int mNextY;
        Layout mLayout;
        
        Gridifier(Layout layout, int firstX, int firstY) {
            mNextX = firstX;
            mNextY = firstY;
            mLayout = layout;
        }
        
        void next() {
            mNextX++;
            if (mNextX >= mLayout.mColumns) {
                mNextX = 0;
                mNextY++;
            }
        }
        
        int getX() {
            return mNextX;
        }

        int getY() {
            return mNextY;
        }
        
        void setGrid(Shape3D shape) {
            ExtraInfo extraInfo = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
            extraInfo.mX = getX();
            extraInfo.mY = getY();
        }
    }
    
    private AnimationSet3D newAnimationSet(ArrayList<Shape3D> newShapes) {
            
        // Builds a new tile animation set for the reordered shapes after a most-likely insert and
        // reassigns every index kept in fields and ExtraInfo, since indices from the old set no
        // longer apply.
        AnimationSet3D animationSet = new AnimationSet3D();
            
        mGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(animationSet, mGroup);
        if (mMostLikelyLabelGroup != null) {
            mMostLikelyLabelGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(animationSet, mMostLikelyLabelGroup);
        } else {
            mMostLikelyLabelGroupAnimationIndex = -1;
        }
        mFavoritesLabelGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(animationSet, mFavoritesLabelGroup);

        for (Shape3D shape3D : newShapes) {
            ExtraInfo extraInfo = (ExtraInfo)shape3D.getUserProperty("contactshero-extrainfo");
            // Material animations are only recreated for shapes that had one; rearrange sets the
            // new tile's index to 0 before this call so it passes this test.
            if (extraInfo.mMaterialAnimationIndex != -1) {
                extraInfo.mMaterialAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, shape3D);
            }
            extraInfo.mAnimationIndex = addContactGotoAnimation(animationSet, mWorld, mWorkspaceView.getCamera(), shape3D);
        }

        if (mMostLikelyShowPreference) {
            mMostLikelyLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mMostLikelyLabelShape);
        } else {
            mMostLikelyLabelFadeAnimationIndex = -1;
        }
        
        mIconSettingsFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mSettingsIconShape);
        mFavoritesLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mFavoritesLabelShape);
        mIconAddFavoriteFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mFavoritesIconShape);
        if (mMoreLabelShape != null) {
            mMoreLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mMoreLabelShape);
        } else {
            mMoreLabelFadeAnimationIndex = -1;
        }
        if (!mMostLikelyShowPreference) {
            mIconPipeFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mPipeIconShape);
        } else {
            mIconPipeFadeAnimationIndex = -1;
        }
        
        return animationSet;
    }
    
    private void setDisplayOrder(ArrayList<Shape3D> newShapes, int lastChangedIndex) {
        
        // Renumbers shape indices in list order and gives consecutive display orders to contacts
        // past the first row when most-likely is on, or in every row when it is off.
        int orderCount = 0;
        int shapeIndex = 0;
        boolean pastBlanks = !mMostLikelyShowPreference;
        for (Shape3D shape3D : newShapes) {
            ExtraInfo extraInfo = (ExtraInfo)shape3D.getUserProperty("contactshero-extrainfo");
            extraInfo.mShapeIndex = shapeIndex;
            if (pastBlanks) {
                ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo)shape3D.getUserProperty("contactshero-info");
                if (contactInfo != null) {
                    // A contact gets an order if it lies at or before lastChangedIndex or already
                    // had one; with contacts at 0..3, lastChangedIndex 1 and only index 3
                    // previously ordered, indices 0 and 1 get 0 and 1, index 2 is skipped and
                    // index 3 gets 2.
                    if (shapeIndex <= lastChangedIndex || contactInfo.getOrder() != -1) {
                        contactInfo.setOrder(orderCount);
                        orderCount++;
                    }
                }
            }
            shapeIndex++;
            if (shapeIndex >= mExpandedLayout.mColumns) {
                pastBlanks = true;
            }
        }
    }
    
    private boolean rearrange(Shape3D from, Shape3D to) {
        if(DEBUG) {
            Logger.d(TAG, "rearrange");
        }
        
        // Moves the dragged shape next to the target in mContactShapes, updates each moved shape's
        // grid cell, animates every tile to its new list position and saves the order. A
        // most-likely source is copied as a new tile after the target, pushing the last tile out;
        // any other source is moved within the list.
        ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo)from.getUserProperty("contactshero-info");
        ExtraInfo fromExtraInfo = (ExtraInfo)from.getUserProperty("contactshero-extrainfo");
        ExtraInfo toExtraInfo = (ExtraInfo)to.getUserProperty("contactshero-extrainfo");
        
        int newCount = mContactShapes.size();
        
        ArrayList<Shape3D> newShapes = new ArrayList<Shape3D>(newCount);
       
        int fromIndex = fromExtraInfo.mShapeIndex;
        int toIndex = toExtraInfo.mShapeIndex;
        
        int startIndex = Math.min(fromIndex, toIndex);
        
        int i;

        // Shapes before the lower of the two indices keep their places.
        for (i = 0; i < startIndex; i++) {
            newShapes.add(mContactShapes.get(i));
        }
        
        
        if (isMostLikely(from, contactInfo)) {
            
            // Most-likely path: shapes up to and including the target stay in place.
            for (; i <= toIndex; i++) {
                newShapes.add(mContactShapes.get(i));
            }
            
            Gridifier gridifier = new Gridifier(mExpandedLayout, toExtraInfo.mX, toExtraInfo.mY);
            gridifier.next();
            
            Vector3f position = new Vector3f();
            // The new tile is built with no animations at the origin; the layout animation started
            // at the end moves it into its slot.
            Shape3D childShape = newContactShape(mWorkspaceView.getContext(), contactInfo, position, 0.f, null, toIndex, mContactTouchListener, gridifier.getX(), gridifier.getY());
            GraphUtils.addChild(mWorld, mGroup, childShape);
            newShapes.add(childShape);
            
            // The contact is marked as a display favorite.
            contactInfo.mIsDisplayFavorite = true;
            
            ExtraInfo childShapeExtraInfo = (ExtraInfo)childShape.getUserProperty("contactshero-extrainfo");
            // 0 is not a real index here; it only tells newAnimationSet to create a material
            // animation for this tile.
            childShapeExtraInfo.mMaterialAnimationIndex = 0;
            
            gridifier.next();
            
            // The remaining shapes except the last move one cell forward; the last one is left out
            // of the new list.
            for (; i < newCount - 1; i++) {
                Shape3D childShape3D = mContactShapes.get(i);
                newShapes.add(childShape3D);                
                gridifier.setGrid(childShape3D);
                gridifier.next();
            }
  
            setDisplayOrder(newShapes, toIndex);
            
            // The last shape is pushed out of the grid and flies off the screen.
            int flyOffIndex = newCount - 1;
            
            // The pushed-out tile stops taking touches and gets its own set that moves it from its
            // final slot along CONTACTSHERO_FLYOFF_Z while fading to 0.
            mFlyoffShape = mContactShapes.get(flyOffIndex);
            GraphUtils.setShapeTouchable(mWorld, mFlyoffShape, false);
            mFlyoffAnimationSet = new AnimationSet3D();
            mFlyoffAnimationSet.setAnimationListener(new AnimationSet3D.AnimationSet3DListener() {

                @Override
                public void onAnimationEnd(AnimationSet3D animation) {

                    if(DEBUG) {
                        Logger.d(TAG, "flyoff onAnimationEnd");
                    }
                    
                    mWorld.removeBehavior(mFlyoffAnimationSet);
                    mFlyoffAnimationSet = null;
                    // When the fly-off ends, the shape is destroyed and the fields are cleared.
                    GraphUtils.removeAndDestroyChild(mWorld, mGroup, mFlyoffShape);
                    mFlyoffShape = null;
                }                
            });
            int flyoffGotoIndex = AnimationSet3DHelper.addGotoAnimation(mFlyoffAnimationSet, mFlyoffShape);
            int flyoffFadeIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mFlyoffAnimationSet, mFlyoffShape);
            Vector3f offScreen = new Vector3f();
            offScreen.set(mExpandedLayout.getPosition(flyOffIndex));
            offScreen.addLocal(0, 0, HomeConsts.CONTACTSHERO_FLYOFF_Z);
            setAnimationFadeGoal(mFlyoffAnimationSet, flyoffFadeIndex, false);
            setAnimationGotoGoal(mFlyoffAnimationSet, flyoffGotoIndex, offScreen);
            mWorld.addBehavior(mFlyoffAnimationSet);
            
            // The old tile set is replaced because the list and its indices changed.
            mWorld.removeBehavior(mAnimationSet);

            mAnimationSet = newAnimationSet(newShapes);
            mAnimationSet.setAnimationListener(mAnimationEndListener);
            mWorld.addBehavior(mAnimationSet);
        } else {
            Gridifier gridifier;

            // Plain move: the larger index is the last one whose order can change.
            int lastShiftIndex = Math.max(fromIndex, toIndex);
            
            // Moving forward: the shapes between source and target shift back one cell starting at
            // the source's cell, and the source takes the next cell. Moving index 1 to 3 in [A, B,
            // C, D, E] gives [A, C, D, B, E].
            if (fromIndex == startIndex) {
                i++;
                gridifier = new Gridifier(mExpandedLayout, fromExtraInfo.mX, fromExtraInfo.mY);
                for (; i <= toIndex; i++) {
                    Shape3D childShape3D = mContactShapes.get(i);
                    newShapes.add(childShape3D);
                    gridifier.setGrid(childShape3D);
                    gridifier.next();
                }
                newShapes.add(from);
                gridifier.setGrid(from);
                gridifier.next();
                
                for (; i < newCount; i++) {
                    Shape3D childShape3D = mContactShapes.get(i);
                    newShapes.add(childShape3D);
                    gridifier.setGrid(childShape3D);
                    gridifier.next();
                }
            } else {
                // Moving backward: the source takes the target's cell, the shapes from the target
                // up to the source shift forward one cell, and the source's old slot is skipped.
                // Moving index 3 to 1 in [A, B, C, D, E] gives [A, D, B, C, E].
                gridifier = new Gridifier(mExpandedLayout, toExtraInfo.mX, toExtraInfo.mY);
                newShapes.add(from);
                gridifier.setGrid(from);
                gridifier.next();
                
                for (; i < fromIndex; i++) {
                    Shape3D childShape3D = mContactShapes.get(i);
                    newShapes.add(childShape3D);
                    gridifier.setGrid(childShape3D);
                    gridifier.next();
                }
                
                i++;
                
                for (; i < newCount; i++) {
                    Shape3D childShape3D = mContactShapes.get(i);                
                    newShapes.add(childShape3D);
                    gridifier.setGrid(childShape3D);
                    gridifier.next();
                }
            }
            setDisplayOrder(newShapes, lastShiftIndex);
        }

        // The new order is installed before the layout animation, which places tiles by list
        // position.
        mContactShapes = newShapes;
        setNoBounceInterpolator();

        if (mFlyoffAnimationSet != null) {
            mFlyoffAnimationSet.startNow();
        }
        // The drag ends without returning the tile, since the layout animation moves it.
        mDragInfo.cleanupDrag();
        mDragInfo = null;

        // A null layout animates every tile to its expanded slot by list order.
        animateToLayoutAsync(null);
        updateDisplayFavoritesDb();
        return true;
    }
    
    private void updateDisplayFavoritesDb() {
        // Collects contacts in tile order, leaving out row-0 most-likely tiles, and hands them to
        // the provider for an async save.
        final ArrayList<ContactProvider.ContactInfo> contactInfoList = new ArrayList<ContactProvider.ContactInfo>();
        for (Shape3D shape3D : mContactShapes) {
            ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo)shape3D.getUserProperty("contactshero-info");
            if (contactInfo != null) {
                if (!isMostLikely(shape3D, contactInfo)) {
                    contactInfoList.add(contactInfo);
                }
            }
        }
        ContactProvider.getInstance().updateDisplayFavoritesFromContactInfoListAsync(mWorkspaceView.getContext(), contactInfoList);
    }

    /**
     * Linear interpolation between two positions.
     * 
     * @param startPos Start position.
     * @param endPos End position.
     * @param step Interpolation factor.
     * @return The interpolated position.
     */
    public static float lerp(final float startPos, final float endPos, final float step) {
        // lerp(0, 10, 0.25) gives 10 * 0.25 + 0 = 2.5.
        final float deltaPos = endPos - startPos;

        return deltaPos * step + startPos;
    }

    int addContactGotoAnimation(AnimationSet3D animationSet, World3D world3D, Camera camera, Shape3D shape) {
        // Each tile gets its own ContactAnimation; the returned index is its position in the given
        // set.
        ContactAnimation animation = new ContactAnimation(world3D, camera, shape);
        return animationSet.addAnimation(animation);
    }
    
    private void setNoBounceInterpolator() {
        // Switches every tile's animation to the plain path at 350 ms; mAnimationSet must exist
        // and every stored mAnimationIndex must be valid in it.
        for (int i = 0; i < mContactShapes.size(); i++) {
            Shape3D shape = mContactShapes.get(i);
            ExtraInfo eI = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
            ContactAnimation animation = (ContactAnimation)mAnimationSet.getAnimation(eI.mAnimationIndex);
            animation.setNotBouncing();
            animation.setDuration(350L);
        }
    }
    
    private void setBounceInterpolator() {
        for (int i = 0; i < mContactShapes.size(); i++) {
            // Staggers the bounce: i % 4 gives -0.1 for 0 and 3 and 0 for 1 and 2, then i/32 is
            // subtracted, so later tiles bounce more slowly; i = 5 gives -0.15625, and compute's
            // bounceSpeed becomes 1.5 - 0.15625.
            int x = i % 4;
            float interpolatorFactor = 0;
            switch (x) {
            case 0:
                interpolatorFactor = -0.1f;
                break;
            case 1:
                interpolatorFactor = 0.0f;
                break;
            case 2:
                interpolatorFactor = 0.0f;
                break;
            case 3:
                interpolatorFactor = -0.1f;
                break;
            }
            interpolatorFactor -= (i / 32.f);

            Shape3D shape = mContactShapes.get(i);
            ExtraInfo eI = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
            ContactProvider.ContactInfo cI = (ContactProvider.ContactInfo)shape.getUserProperty("contactshero-info");
            ContactAnimation animation = (ContactAnimation)mAnimationSet.getAnimation(eI.mAnimationIndex);
            // Most-likely tiles keep their current mode; every other tile gets the bounce and the
            // long duration.
            if (cI == null || !isMostLikely(shape, cI)) {
                animation.setBounceInterpolator(interpolatorFactor);
                animation.setDuration(HomeConsts.CONTACTSHERO_LONG_GOTO_ANIMATION_TIME);
            }
        }
    }
    
    public boolean updatePreferences() {
        // Reads the out-of-box flag and rebuilds layouts only if none exist or the orientation
        // changed; returns whether it rebuilt them.
        boolean layoutChanged = false;

        boolean isPortrait = mWorkspaceView.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        
        if (mCollapsedLayout == null || mCollapsedLayout.isPortrait() != isPortrait) {
            layoutChanged = true;
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mWorkspaceView.getContext());
        mOutOfBoxPreference = prefs.getBoolean("contactshero-oob", true);
        // Most-likely display is switched off here no matter what is stored; no other code assigns
        // it, so every branch guarded by it stays inactive.
        mMostLikelyShowPreference = false;
        
        if (layoutChanged) {
            calculateContactPositions();
        }
        
        return layoutChanged;
    }

    private void savePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mWorkspaceView.getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("contactshero-oob", mOutOfBoxPreference);
        // commit writes synchronously, so the flag is stored before collapse continues.
        edit.commit();
    }
    
    public void removeHelpAnimations() {
        // Each active hint is destroyed, which removes its shapes and behaviors, and its field is
        // cleared.
        if (mHelpOpenAnimator != null) {
            mHelpOpenAnimator.destroy();
            mHelpOpenAnimator = null;
        }
        if (mHelpFavoritesAnimator != null) {
            mHelpFavoritesAnimator.destroy();
            mHelpFavoritesAnimator = null;
        }
        if (mHelpCloseAnimator != null) {
            mHelpCloseAnimator.destroy();
            mHelpCloseAnimator = null;
        }
    }

    private void startOutOfBoxAnimation() {
        // Picks the hint 50 ms later on the behavior handler from the state at that moment;
        // skipped once destroy has begun.
        mWorld.getBehaviorManager().getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mIsDestroying) return;
                
                if (mExpanded) {
                    startOutOfBoxCloseAnimation();
                } else {
                    startOutOfBoxOpenAnimation();
                }
            }
            
        }, 50L);
    }
    
    private void startOutOfBoxOpenAnimation() {
        
        ContactProvider contactProvider = ContactProvider.getInstance();
        if (contactProvider.favoritesLoaded()) {
            removeHelpAnimations();
            if (mOutOfBoxPreference) {
                mHelpOpenAnimator = new HelpAnimator(mWorkspaceView.getContext());
                mHelpOpenAnimator.start();
            } else {
                int numDisplayFavorites = contactProvider.countDisplayFavorites(mWorkspaceView.getContext());
                if (numDisplayFavorites == 0) {
                    mHelpOpenAnimator = new HelpAnimator(mWorkspaceView.getContext(), HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN);
                    mHelpOpenAnimator.start();
                }
            }
        }
    }
    
    private void startOutOfBoxCloseAnimation() {

        ContactProvider contactProvider = ContactProvider.getInstance();
        if (contactProvider.favoritesLoaded()) {
            removeHelpAnimations();
            int numDisplayFavorites = contactProvider.countDisplayFavorites(mWorkspaceView.getContext());
            if (numDisplayFavorites == 0) {
                mHelpFavoritesAnimator = new HelpAnimator(mWorkspaceView.getContext(), HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN_EXPANDED);
                mHelpFavoritesAnimator.start();
            }
            if (mOutOfBoxPreference) {
                mHelpCloseAnimator = new HelpAnimator(mWorkspaceView.getContext(), HelpState.PULL_UP_TO_CLOSE);
                mHelpCloseAnimator.start();
            }
        }
    }
    
    public synchronized void onVisible(int screen) {
        if(DEBUG) {
            Logger.d(TAG, "onVisible screen=" + screen);
        }
        // Hints are cleared and running tile animations jump to their end before the hint
        // restarts, and only on this widget's screen when views exist.
        removeHelpAnimations();
        
        if (mAnimationSet != null) {
            mAnimationSet.finishAnimations();
        }

        if (screen == mWidgetInfo.screen && mGroup != null) {
            startOutOfBoxAnimation();
        }
    }
    
    public void toggleExpand() {
        // Collapsing is direct; expanding goes through requestMonopoly, which leads to activate
        // and then expand.
        if (mExpanded) {
            collapse();
        } else {
            getArbitrator().requestMonopoly(this, null);
        }
    }
    
    public int getMaxDisplayFavorites() {
        // Capacity of the expanded grid for favorites.
        return mExpandedLayout.getMaxFavorites();
    }

    @Override
    boolean isActive() {
        return mExpanded;
    }

    @Override
    void activate(Object options) {
        expand();
    }

    @Override
    void deactivate(Object options) {
        // Any pull preview is discarded before collapsing.
        if (mExpandPreview != null) {
            mExpandPreview.destroy();
        }
        collapse();
    }

    @Override
    String getName() {
        return "ContactsHero3D";
    }

    /**
     * Reads sizes from the first mColumns tiles, which must be QuadShapes, and fills at most
     * MAX_SPANX overlay slots; an existing overlay in a slot is removed first.
     */
    @Override
    public void addOverlay(World3D world, int color) {
        // One colored quad in front of each contact of the collapsed row.
        for (int i = 0; i < mCollapsedLayout.mColumns; i++) {
            Vector3f position = mCollapsedLayout.getPosition(i, 0);
            if (mOverlays[i] != null) {
                GraphUtils.removeChild(world, mGroup, mOverlays[i]);
            }
            QuadShape contactShape = (QuadShape)mContactShapes.get(i);
            mOverlays[i] = new QuadShape(contactShape.getWidth(), contactShape.getHeight(), null, 0.0f, 0.0f, 1.0f, 1.0f, color, color, color, color);
            MaterialState material = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mOverlays[i].setMaterial(material, RenderManager.AUTO_MASK);
            mOverlays[i].setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mOverlays[i].setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, world), RenderManager.AUTO_MASK);
            position.addLocal(0.0f, 0.0f, OVERLAY_Z_OFFSET);
            mOverlays[i].setLocalTranslation(position);
            GraphUtils.addChild(world, mGroup, mOverlays[i]);
        }
    }

    @Override
    public void addOverlay(World3D world, Texture2DState textureState, float marginX, float marginY, float textureWidth, float textureHeight) {
        // Nine-patch overlays sized to each tile, drawn with the NINEPATCH_DEFAULT shader and
        // source-alpha blending.
        for (int i = 0; i < mCollapsedLayout.mColumns; i++) {
            if (mOverlays[i] != null) {
                GraphUtils.removeChild(world, mGroup, mOverlays[i]);
            }
            QuadShape qshape = (QuadShape) mContactShapes.get(i);
            mOverlays[i] = new NinePatchShape(marginX, marginY, textureWidth, textureHeight,
                                                      qshape.getWidth(),
                                                      qshape.getHeight(),
                                                      textureState, RenderManager.AUTO_MASK);
            MaterialState material = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mOverlays[i].setMaterial(material, RenderManager.AUTO_MASK);
            mOverlays[i].setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mOverlays[i].setShader(Look11ShaderState.getShaderState (Look11ShaderState.ShaderId.NINEPATCH_DEFAULT, world), RenderManager.AUTO_MASK);
            // Pushes the overlay OVERLAY_Z_OFFSET along Z from the contact's collapsed position,
            // so it sits apart from the contact quads.
            Vector3f overlayPosition = new Vector3f(mCollapsedLayout.getPosition(i, 0));
            overlayPosition.addLocal(0.0f, 0.0f, OVERLAY_Z_OFFSET);
            mOverlays[i].setLocalTranslation(overlayPosition);
            GraphUtils.addChild(world, mGroup, mOverlays[i]);
        }
    }

    @Override
    public void removeOverlay(World3D world) {
        // Overlays are only removed while the tile group exists.
        if (mGroup != null) {
            for (int i = 0; i < mCollapsedLayout.mColumns; i++) {
                if (mOverlays[i] != null) {
                    GraphUtils.removeChild(world, mGroup, mOverlays[i]);
                }
                mOverlays[i] = null;
            }
        }
    }

    public void onResume() {
        // Builds views once the shared frustum flag is set; frustrumSet ignores repeat calls.
        boolean frustrumSet = mWorkspaceView.getLauncher().getContactHeroInstances().isFrustrumSet();
        if (frustrumSet){
            frustrumSet();
        }
    }

    public void refreshContactTile() {
        // A new measurer is created only when the orientation changed, so later tiles use sizes
        // for the current orientation.
        Context context = mWorkspaceView.getContext();
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation != mContactTile.getOrientation()) {
            mContactTile = new ContactTile(context);
        }
    }
    private class HelpAnimator {
        /**
         * Runs one help hint as a small state machine: start calls nextAnimation, the label's fade
         * end calls it again, and the HOLD step waits CONTACTSHERO_OOB_HOLD_TIME before advancing;
         * shapes go into mGroup and destroy removes them.
         */
        HelpState mState;
        Context mContext;
        Shape3D mArrowShape;
        Shape3D mLabelShape;
        Shape3D mBgShape;
        MaterialStateToAnimation mMaterialAnimation;
        MaterialStateToAnimation mMaterialIconAnimation;
        MaterialStateToAnimation mMaterialBgAnimation;
        int mNumFavorites = 0;
        boolean mFavoritesLoaded = false;

        HelpAnimator(Context context) {
            initialize(context, HelpState.PULL_DOWN_TO_OPEN_FADEIN);
        }

        HelpAnimator(Context context, HelpState state) {
            initialize(context, state);
        }

        private void initialize(Context context, HelpState state) {
            // The favorites count is taken once at creation; later changes do not affect this
            // hint.
            mContext = context;
            mState = state;
            ContactProvider cp = ContactProvider.getInstance();
            mFavoritesLoaded = cp.favoritesLoaded();
            if (mFavoritesLoaded) {
                mNumFavorites = cp.countDisplayFavorites(mWorkspaceView.getContext());
            }
        }

        synchronized void nextAnimation() {
            if (DEBUG) Logger.d(TAG, "HelpAnimator.nextAnimation " + mState);
            // Full sequence: FADEIN shows arrow, background and text; the text's fade-in end leads
            // to HOLD, which waits; FADEOUT fades text and arrow, and that fade's end runs the add
            // step, which drops the arrow and shows the add text only when there are no favorites;
            // the fade-in end after that reaches ENDED.
            switch (mState) {
                case PULL_DOWN_TO_OPEN_FADEIN:
                    {
                        addOpenArrowIcon();
                        fadeInBg();
                        int stringId = R.string.contactshero_oob_1;
                        setText(stringId);
                    }
                    mState = HelpState.PULL_DOWN_TO_OPEN_HOLD;
                    break;
                case PULL_DOWN_TO_OPEN_HOLD:
                    hold();
                    mState = HelpState.PULL_DOWN_TO_OPEN_FADEOUT;
                    break;
                case PULL_DOWN_TO_OPEN_FADEOUT:
                    fadeText();
                    fadeIcon();
                    // The background stays when there are no favorites, because the next step
                    // reuses it; fadeInBg does nothing while mBgShape exists.
                    if (mNumFavorites != 0) {
                        fadeOutBg();
                    }
                    mState = HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN;
                    break;
                case ADD_CONTACT_TO_FAVORITES_FADEIN:
                    removeArrowIcon();
                    if (mFavoritesLoaded && mNumFavorites == 0) {
                        int stringId = R.string.contactshero_oob_2;
                        setText(stringId);
                        fadeInBg();
                    }
                    mState = HelpState.ENDED;
                    break;
                case ADD_CONTACT_TO_FAVORITES_FADEIN_EXPANDED:
                    if (mFavoritesLoaded) {
                        int stringId = R.string.contactshero_oob_2;
                        setText(stringId);
                        fadeInBg();
                    }
                    mState = HelpState.ENDED;
                    break;
                case PULL_UP_TO_CLOSE:
                    addCloseArrowIcon();
                    int stringId = R.string.contactshero_oob_pulluptoclose;
                    setText(stringId);
                    mState = HelpState.ENDED;
                    break;
            }
        }

        void hold() {
            // Posted on the behavior handler; if the hint was destroyed meanwhile, the state is
            // ENDED and nextAnimation does nothing.
            mWorld.getBehaviorManager().getHandler().postDelayed(new Runnable() {
                public void run() {
                    nextAnimation();
                }
            }, HomeConsts.CONTACTSHERO_OOB_HOLD_TIME);
        }

        void setText(int stringId) {
            // Replaces the label with the new text, positioned by the current state from layout
            // constants and scaled for its depth; it starts transparent and fades in over 250 ms
            // in a later commit, and that fade's end advances the state machine. States without a
            // position throw.
            removeText();
            String string = mContext.getResources().getString(stringId);
            float cameraDistanceToQuad = mWorkspaceView.getCamera().getPixelPerfectZ();
            // Scale (z + ppz)/ppz keeps the text's pixel size at depth z.
            float gutScaleFactor = (HomeConsts.CONTACTSHERO_OOB_POSITION.getZ() + cameraDistanceToQuad) / cameraDistanceToQuad;
            int fg = HomeConsts.CONTACTSHERO_OOB_TEXT_COLOR_WHITE;
            int bg = HomeConsts.CONTACTSHERO_OOB_TEXT_COLOR_BLACK;
            Vector3f position;
            if (mState == HelpState.PULL_UP_TO_CLOSE) {
                Vector3f mlfTranslation;
                if (mExpandedLayout.isPortrait()) {
                    // The close hint sits at a fixed expanded grid cell's Y, and in landscape also
                    // its X, shifted by the close offset.
                    mlfTranslation = HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS[0][4];
                } else {
                    mlfTranslation = HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS[2][3];
                }
                position = new Vector3f(0.0f, mlfTranslation.getY(), 0.0f);
                if (!mExpandedLayout.isPortrait()) {
                    position.setX(mlfTranslation.getX());
                }

                position.addLocal(HomeConsts.CONTACTSHERO_OOB_CLOSE_POSITION);
            } else if (mState == HelpState.PULL_DOWN_TO_OPEN_FADEIN) {
                Vector3f collapsedTranslation = null;
                if (mExpandedLayout.isPortrait()) {
                    collapsedTranslation = HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS[2][0];
                } else {
                    collapsedTranslation = HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS[2][0];
                }
                position = new Vector3f(collapsedTranslation.getX(), collapsedTranslation.getY(), HomeConsts.CONTACTSHERO_OOB_POSITION.getZ());
            } else if (mState == HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN_EXPANDED) {
                Vector3f mlfTranslation;

                if (mExpandedLayout.isPortrait()) {
                    mlfTranslation = HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS[2][0];
                } else {
                    mlfTranslation = HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS[2][0];
                }

                position = new Vector3f(mlfTranslation.getX(), mlfTranslation.getY(), HomeConsts.CONTACTSHERO_OOB_POSITION.getZ());
            } else if (mState == HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN) {
                Vector3f mlfTranslation = null;
                if (mExpandedLayout.isPortrait()) {
                    mlfTranslation = HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS[2][0];
                } else {
                    mlfTranslation = HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS[2][0];
                }
                position = new Vector3f(mlfTranslation.getX(), 0.0f, HomeConsts.CONTACTSHERO_OOB_POSITION.getZ());
            } else {
                throw new IllegalStateException();
            }
            ContactView.BitmapText bitmapText = new ContactView.BitmapText(HomeConsts.CONTACTSHERO_OOB_FONT_SIZE, fg);
            bitmapText.setShadow(1.0f, 1.0f, 1.0f, bg);
            Bitmap bitmap = bitmapText.drawText(string);

            Shape3D shape = newBitmapShape(bitmap, position);
            bitmap.recycle();

            mLabelShape = shape;
            shape.setLocalScale(gutScaleFactor);
            shape.setName("ContactsHero3D.mHelpLabelShape");
            MaterialState material = new MaterialState(1, 1, 1, 0);
            shape.setMaterial(material);
            mMaterialAnimation = new MaterialStateToAnimation(material, 1, 1, 1, 0);
            mMaterialAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    if (DEBUG) Logger.d(TAG, "HelpAnimator.mMaterialAnimation.onAnimationEnd");
                    nextAnimation();
                }
            });
            // The fade runs as a world behavior and is removed together with the label in
            // removeText.
            mWorld.addBehavior(mMaterialAnimation);
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(ArmingCondition condition) {
                    synchronized (HelpAnimator.this) {
                        if (mBehaviorManager != null) {
                            if (mMaterialAnimation != null) {
                                mMaterialAnimation.animateTo(1, 1, 1, 1, 0, 250);
                            }
                        }
                    }
                }
            });
            // The label goes into mGroup, so removing the group also removes it.
            GraphUtils.addChild(mWorld, mGroup, shape);
        }

        void fadeInBg() {
            // Creates the dark base at most once per hint, positioned by state, and fades it in
            // like the label; other states throw.
            if (mBgShape == null) {
                float cameraDistanceToQuad = mWorkspaceView.getCamera().getPixelPerfectZ();
                float gutScaleFactor =   (HomeConsts.CONTACTSHERO_OOB_BG_POSITION.getZ() + cameraDistanceToQuad) / cameraDistanceToQuad;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.contact_oob_textbase, options);
                Vector3f position = new Vector3f();
                if (mState == HelpState.PULL_DOWN_TO_OPEN_FADEIN) {
                    Vector3f translation = mExpandedLayout.isPortrait() ?
                            HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS[2][0] :
                                HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS[2][0];
                    position.set(translation.getX(), translation.getY(), HomeConsts.CONTACTSHERO_OOB_BG_POSITION.getZ());
                } else if (mState == HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN_EXPANDED) {
                    Vector3f translation = mExpandedLayout.isPortrait() ?
                            HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS[2][0]:
                                HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS[2][0];
                    position.set(translation.getX(), translation.getY(), HomeConsts.CONTACTSHERO_OOB_BG_POSITION.getZ());
                } else if (mState == HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN) {
                    Vector3f translation = mExpandedLayout.isPortrait() ?
                            HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS[2][0] :
                                HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS[2][0];
                    position.set(translation.getX(), 0, 0);
                    position.addLocal(HomeConsts.CONTACTSHERO_OOB_BG_POSITION);
                } else {
                    throw new IllegalStateException("fadeInBg unhandled state=" + mState);
                }

                Shape3D shape = newBitmapShape(bitmap, position);
                mBgShape = shape;
                shape.setLocalScale(gutScaleFactor);
                shape.setName("ContactsHero3D.mHelpBgShape");
                MaterialState material = new MaterialState(1, 1, 1, 0);
                shape.setMaterial(material);
                mMaterialBgAnimation = new MaterialStateToAnimation(material, 1, 1, 1, 0);
                mWorld.addBehavior(mMaterialBgAnimation);
                mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                    @Override
                    public void commit(ArmingCondition condition) {
                        synchronized (HelpAnimator.this) {
                            if (mBehaviorManager != null) {
                                if (mMaterialBgAnimation != null) {
                                    mMaterialBgAnimation.animateTo(1, 1, 1, 1, 0, 250);
                                }
                            }
                        }
                    }
                });
                GraphUtils.addChild(mWorld, mGroup, shape);
            }
        }

        void fadeOutBg() {
            // The background is removed only after its fade-out ends.
            if (mMaterialBgAnimation != null) {
                mMaterialBgAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        removeBg();
                    }
                });
                mMaterialBgAnimation.animateTo(1, 1, 1, 0, 0, 250);
            }
        }

        synchronized void removeBg() {
            // Synchronized like destroy, since the fade-out end may call it from the animation's
            // callback.
            if (mBgShape != null) {
                GraphUtils.removeAndDestroyChild(mWorld, mGroup, mBgShape);
                mBgShape = null;
            }
            if (mMaterialBgAnimation != null) {
                mWorld.removeBehavior(mMaterialBgAnimation);
                mMaterialBgAnimation = null;
            }
        }

        void fadeText() {
            if (mMaterialAnimation != null) {
                mMaterialAnimation.animateTo(1, 1, 1, 0, 0, 250);
            }
        }

        void fadeIcon() {
            if (mMaterialIconAnimation != null) {
                mMaterialIconAnimation.animateTo(1, 1, 1, 0, 0, 250);
            }
        }

        void start() {
            if (DEBUG) Logger.d(TAG, "HelpAnimator.start");
            nextAnimation();
        }

        void removeText() {
            // Removes both the text shape and its fade behavior, so no stale fade end can advance
            // the state.
            if (mLabelShape != null) {
                GraphUtils.removeAndDestroyChild(mWorld, mGroup, mLabelShape);
                mLabelShape = null;
            }
            if (mMaterialAnimation != null) {
                if (DEBUG) Logger.d(TAG, "HelpAnimator.removeText removing animation");
                mWorld.removeBehavior(mMaterialAnimation);
                mMaterialAnimation = null;
            }
        }

        void addArrowIcon(int drawableId, Vector3f translation) {
            // Arrow icons use the same depth scale as the text and fade in over 250 ms in a later
            // commit.
            float cameraDistanceToQuad = mWorkspaceView.getCamera().getPixelPerfectZ();
            float gutScaleFactor = (HomeConsts.CONTACTSHERO_OOB_POSITION.getZ() + cameraDistanceToQuad) / cameraDistanceToQuad;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId, options);

            Shape3D shape = newBitmapShape(bitmap, translation);
            mArrowShape = shape;
            shape.setLocalScale(gutScaleFactor);
            shape.setName("ContactsHero3D.mHelpArrowShape");
            MaterialState material = new MaterialState(1, 1, 1, 0);
            shape.setMaterial(material);
            mMaterialIconAnimation = new MaterialStateToAnimation(material, 1, 1, 1, 0);
            mWorld.addBehavior(mMaterialIconAnimation);
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(ArmingCondition condition) {
                    synchronized (HelpAnimator.this) {
                        if (mBehaviorManager != null) {
                            if (mMaterialIconAnimation != null) {
                                mMaterialIconAnimation.animateTo(1, 1, 1, 1, 0, 250);
                            }
                        }
                    }
                }
            });
            GraphUtils.addChild(mWorld, mGroup, shape);
        }

        void addOpenArrowIcon() {
            // The open arrow uses a collapsed cell's X plus the open offset.
            Vector3f collapsedTranslation = mExpandedLayout.isPortrait() ? HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS[2][0] : HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS[2][0];
            Vector3f translation = new Vector3f(collapsedTranslation.getX(), 0.0f, 0.0f);
            translation.addLocal(HomeConsts.CONTACTSHERO_OOB_ARROW_OPEN_POSITION);

            addArrowIcon(R.drawable.contact_ic_arrow_open, translation);
        }

        void addCloseArrowIcon() {
            // The close arrow uses an expanded cell's Y, and in landscape its X, plus the close
            // offset.
            Vector3f mlfTranslation = mExpandedLayout.isPortrait() ? HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS[0][4] : HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS[2][3];
            Vector3f position = new Vector3f(0.0f, mlfTranslation.getY(), HomeConsts.CONTACTSHERO_OOB_ARROW_CLOSE_POSITION.getZ());
            if (!mExpandedLayout.isPortrait()) {
                position.setX(mlfTranslation.getX());
            }

            position.addLocal(HomeConsts.CONTACTSHERO_OOB_ARROW_CLOSE_POSITION);
            addArrowIcon(R.drawable.contact_ic_arrow_close, position);
        }

        void removeArrowIcon() {
            // Removes the arrow's fade behavior and shape if present.
            if (mMaterialIconAnimation != null) {
                mWorld.removeBehavior(mMaterialIconAnimation);
                mMaterialIconAnimation = null;
            }
            if (mArrowShape != null) {
                GraphUtils.removeAndDestroyChild(mWorld, mGroup, mArrowShape);
                mArrowShape = null;
            }
        }

        synchronized void destroy() {
            if (DEBUG) Logger.d(TAG, "HelpAnimator.destroy");
            // The state becomes ENDED first so pending callbacks and posted holds do nothing, then
            // all shapes and behaviors are removed.
            mState = HelpState.ENDED;
            removeText();
            removeArrowIcon();
            removeBg();
        }
    }

    /**
     * The animation responsible for dragging an item around.
     */
    private class ContactAnimation extends NodeAnimation {
        /** The z-position threshold to say that this animation has finished */
        private float mPPZThreshold;

        /** True if this animation has been initialized, false otherwise */
        private boolean mInitialized;

        /** Scratch variable used in the compute function */
        private Vector3f mCalculation = new Vector3f();

        /** Start time. */
        private long mStartTime;

        /** Previous time. */
        private long mPreviousTime;

        /**
         * Created only for the duration of a drag by initDrag and released by endDrag.
         */
        private VelocityTracker mVelocityTracker;
        private float mLastX;
        private float mLastY;
        private long mLastDragTime;

        /** True if this animation is currently bouncing */
        private boolean mBouncing = false;

        /**
         * This is set during compute and keeps track of whether the animation
         * should end or not. This is only used when bouncing.
         */
        private boolean mLastCompute = false;

        /**
         * Progress of the current Z bounce from 0 to 1; reset each time bouncing is enabled.
         */
        private float mBounceFactor;

        /**
         * Per-tile speed offset from setBounceInterpolator, added to the base bounce speed of 1.5.
         */
        private float mItemOffset;

        /**
         * Constructor of the class.
         * 
         * @param world The world that the animation is in
         * @param camera The camera that we're animating against
         * @param target The Shape3D that this animation will be attached to
         */
        ContactAnimation(World3D world, Camera camera, Shape3D target) {
            // The base animation works on the target shape's translation, rotation and scale
            // relative to the camera.
            super(world, camera, target);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doInitialize() {
            // Start and goal begin at the shape's current transform, so an animation with no goal
            // set leaves the tile where it is.
            mOriginalTranslation.set(mCurrentTranslation);
            mOriginalScale = mCurrentScale;
            mOriginalRotation.set(mCurrentRotation);
            mGoalTranslation.set(mCurrentTranslation);
            mGoalRotation.set(mCurrentRotation);

            // The pixel perfect scale is initialized one loop later from a
            // OneShotBehavior.
            mInitialized = true;
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                public void commit(ArmingCondition reason) {
                    ContactAnimation.this.initPPZScale();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isInitialized() {
            return mInitialized;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void checkDestroyed() {
        }

        private void initDrag() {
            // Drag velocity is tracked only between initDrag and endDrag.
            mVelocityTracker = VelocityTracker.obtain();
        }

        private void dragTo(final MotionEvent ev) {
            synchronized (this) {
                // Before initialization the drag step is queued on the inherited pending list and
                // replayed later.
                if (!isInitialized()) {
                    if (DEBUG) {
                        Logger.d(TAG, "ContactAnimation.dragTo not initialized");
                    }
                    mPendingList.add(new Runnable() {
                        public void run() {
                            ContactAnimation.this.dragTo(ev);
                        }
                    });
                    return;
                }
            }

            // A drag holds back refreshes and suppresses swipe scrolling.
            ContactsHero3D.this.mDeferRefresh = true;
            // scrolling is suppressed during the drag
            ContactsHero3D.this.mSuppressScroll = true;

            // throttle drag updates
            long time = AnimationUtils.currentAnimationTimeMillis();
            // Updates arriving within 10 ms of the last one are dropped.
            if (time - mLastDragTime < 10) {
                return;
            }
            mLastDragTime = time;

            // Screen pixels are converted to 3D plane units, then scaled by the inherited
            // mPPZScale for the tile's depth.
            float x = PickManager.convert2Dto3DX(ContactsHero3D.this.mRenderTarget, ev.getX());
            float y = PickManager.convert2Dto3DY(ContactsHero3D.this.mRenderTarget, ev.getY());

            // ignore moves of less than one unit in both directions
            if (Math.abs(x - mLastX) < 1 && Math.abs(y - mLastY) < 1) {
                return;
            }

            mLastX = x;
            mLastY = y;

            mVelocityTracker.addMovement(ev);
            // Velocity in pixels per second is passed with velocityScale 400 to the inherited
            // getRotation, which produces the goal rotation.
            mVelocityTracker.computeCurrentVelocity(1000);

            mTempTranslation.setX(mPPZScale * x);
            mTempTranslation.setY(mPPZScale * y);
            // the z does not change on a drag
            mTempTranslation.setZ(mGoalTranslation.getZ());

            float velocityScale = 400;
            getRotation(mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity(),
                    velocityScale, mTempRotation);

            // set the goal and the duration. the amount of rotation off of
            // the goal can be changed with the velocityScale parameter
            // above.
            setGoal(mTempTranslation, mTempRotation, mGoalScale);
            setStartOffset(0);
            // A short 25 ms step lets the tile keep up with frequent updates.
            setDuration(25);

            ContactsHero3D.this.mAnimationSet.startNow();
        }

        private void endDrag() {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        void setBounceInterpolator(float itemOffset) {
            mBouncing = true;
            mItemOffset = itemOffset;
            mBounceFactor = 0;
        }

        void setNotBouncing() {
            mBouncing = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void compute(float interpolatedTime) {
            // Bouncing ignores interpolatedTime except as an end signal: each frame moves the
            // fraction weight = 12 * dt * bounceSpeed toward the goal and adds a Z lift from the
            // parabola; with dt 0.016 and speed 1.5 the weight is 0.288 and mBounceFactor rises by
            // 0.048. Once X and Y are within 1 unit and Z within mPPZThreshold, the next frame
            // snaps to the goal and stops.
            if (mBouncing) {
                if (interpolatedTime >= 1.0f) {
                    mLastCompute = true;
                }

                // handle last compute
                if (mLastCompute) {
                    // finish up here.
                    mCurrentTranslation.set(mGoalTranslation);
                    mCurrentRotation.set(mGoalRotation);
                    mTransform.setTranslation(mCurrentTranslation);
                    mTransform.setRotation(mCurrentRotation);
                    cancel();
                    reset();
                    mLastCompute = false;
                    return;
                }

                if (hasEnded()) {
                    return;
                }

                // calculate elapsed time.
                long time = AnimationUtils.currentAnimationTimeMillis();
                float deltaTime = (time - mPreviousTime) / 1000.0f;
                mPreviousTime = time;

                // compute the bounce interpolation
                float bounceInterpolationValue = 0.0f;
                float bounceSpeed = 1.5f + mItemOffset;
                if (mBounceFactor < 1.0f) {
                    mBounceFactor += bounceSpeed * 2.0f * deltaTime;
                    if (mBounceFactor > 1.0f) {
                        mBounceFactor = 1.0f;
                    }
                    float gravityFactor = ContactsHero3D.this.mBounceInterpolator
                            .getInterpolation(mBounceFactor);
                    // Z lift is lerp(0, CONTACTSHERO_BOUNCE_INTERPOLATION_Z_FACTOR,
                    // parabola(mBounceFactor)), multiplied by 10 below.
                    bounceInterpolationValue = ContactsHero3D.lerp(0.0f, HomeConsts.CONTACTSHERO_BOUNCE_INTERPOLATION_Z_FACTOR, gravityFactor);
                }

                // This is just a convenient number 12 that affords something
                // quick but not instant.
                float weight = 12.0f * deltaTime * bounceSpeed;
                float maxRotation = 12.0f * deltaTime;

                synchronized (this) {

                    boolean last = true;

                    // handle translation
                    mStartTranslation.set(mCurrentTranslation);
                    mCurrentTranslation.lerp(mStartTranslation, mGoalTranslation, weight);
                    
                    // use bounce interpolation calculated above 
                    // use 10.0 to make the bounce height or fall depth
                    mCurrentTranslation.addLocal(0.0f, 0.0f, 10.0f * bounceInterpolationValue);
                    mTransform.setTranslation(mCurrentTranslation);

                    // subtract current translation against the goal
                    mCalculation.set(mGoalTranslation);
                    mCalculation.subtractLocal(mCurrentTranslation);

                    // xy threshold is hard coded to 1 pixel
                    if (Math.abs(mCalculation.getX()) > 1 || Math.abs(mCalculation.getY()) > 1
                            || Math.abs(mCalculation.getZ()) > mPPZThreshold) {
                        last = false;
                    }

                    // handle rotation
                    mStartRotation.set(mCurrentRotation);
                    mCurrentRotation.slerp(mCurrentRotation, mGoalRotation, maxRotation);
                    mTransform.setRotation(mCurrentRotation);

                    float dw = mCurrentRotation.getW() - mGoalRotation.getW();
                    float dx = mCurrentRotation.getX() - mGoalRotation.getX();
                    float dy = mCurrentRotation.getY() - mGoalRotation.getY();
                    float dz = mCurrentRotation.getZ() - mGoalRotation.getZ();

                    // threshold of 0.1 on the quaternion components
                    if (!last && dw > 0.1f || dx > 0.1f || dy > 0.1f || dz > 0.1f) {
                        last = false;
                    }

                    // if we are done then we go to the next iteration and it
                    // will finish
                    // out without the interpolation
                    if (last) {
                        mLastCompute = true;
                    }
                }
            } else {
                // Non-bouncing animations snap to the goal at the end before the base compute, so
                // no small offset remains.
                if (interpolatedTime >= 1.0f) {
                    mCurrentTranslation.set(mGoalTranslation);
                    mCurrentRotation.set(mGoalRotation);
                    mCurrentScale = mGoalScale;
                }
                super.compute(interpolatedTime);
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setStartTime(long startTimeMillis) {
            // Resets the frame-delta clock and the end flag; the Z threshold is 1% of the
            // pixel-perfect Z, so ppz 500 gives 5 units.
            mStartTime = startTimeMillis;
            mPreviousTime = startTimeMillis;
            mLastCompute = false;
            mPPZThreshold = Math.abs(mCamera.getPixelPerfectZ() * 0.01f);
            super.setStartTime(startTimeMillis);
        }
    }

    private class WidgetHider {
        /**
         * Moves the other widgets on the panel while this one is expanded: the hero's own root
         * goes to Z 0 at scale 1, every other cell is pushed back by CONTACTSHERO_PANEL_EXPANDED_Z
         * and faded to 0, and collapsing returns everything to the positions and scales captured
         * on first use.
         */
        private WorkspacePanelView mPanelView;
        private HSShadowedViewShape mWidgetRoot;
        private boolean mExpanding;
        private int[] mWidgetAnimationIndices;
        private int[] mWidgetMaterialAnimationIndices;
        private int[] mWidgetMaterialSleeveAnimationIndices;
        private AnimationSet3D mWidgetAnimationSet;
        private Vector3f[] mWidgetPositions;
        private float[] mWidgetScales;
        private World3D mWorld;

        WidgetHider(WorkspacePanelView panelView,
                HSShadowedViewShape widgetRoot,
                World3D world) {
            mPanelView = panelView;
            mWidgetRoot = widgetRoot;
            mWorld = world;
            initialize();
        }

        private synchronized void destroy() {
            if (DEBUG) {
                Logger.d(TAG, "WidgetHider.destroy");
            }
            // Also clears the outer mWidgetHider, so the next expand builds a new hider.
            mWorld.removeBehavior(mWidgetAnimationSet);
            mWidgetAnimationSet = null;
            mWidgetHider = null;
        }

        private void initialize() {
            // One goto animation per cell child; other widgets also get material animations for
            // body and sleeve, or for their view shape, with -1 where none exists.
            if (mWidgetAnimationSet == null) {
                Group g = mPanelView.getCellGroup();
                int numWidgets = g.getNumChildren();
                mWidgetAnimationSet = new AnimationSet3D();
                mWidgetAnimationSet
                        .setAnimationListener(new AnimationSet3D.AnimationSet3DListener() {
                            public void onAnimationEnd(AnimationSet3D animation) {
                                if (DEBUG) {
                                    Logger.d(TAG,
                                            "WidgetHider.onAnimationEnd mExpanding=" + mExpanding
                                                    + " switching=" + mSwitchingAnimation);
                                }
                                // keep the hider while expanded or while a switching animation runs
                                if (!mExpanding && !mSwitchingAnimation) {
                                    WidgetHider.this.destroy();
                                }
                            }
                        });
                mWidgetAnimationIndices = new int[numWidgets];
                mWidgetMaterialAnimationIndices = new int[numWidgets];
                mWidgetMaterialSleeveAnimationIndices = new int[numWidgets];

                for (int i = 0; i < numWidgets; i++) {
                    mWidgetMaterialAnimationIndices[i] = -1;
                    mWidgetMaterialSleeveAnimationIndices[i] = -1;
                }

                for (int i = 0; i < numWidgets; i++) {
                    Node n = g.getChild(i);
                    mWidgetAnimationIndices[i] = AnimationSet3DHelper.addGotoAnimation(
                            mWidgetAnimationSet, n);
                    MaterialState material;
                    if (n instanceof HSShadowedViewShape && n != mWidgetRoot) {
                        HSShadowedViewShape hs = (HSShadowedViewShape)n;
                        if (hs.getNode() instanceof WidgetDecompViewShape) {
                            WidgetDecompViewShape wd = (WidgetDecompViewShape)hs.getNode();
                            material = wd.getBodyShape().getMaterial(RenderManager.AUTO_MASK);
                            if (material != null) {
                                mWidgetMaterialAnimationIndices[i] = AnimationSet3DHelper
                                        .addMaterialAnimationForMaterial(
                                                mWidgetAnimationSet, material);
                            } else {
                                Logger.e(TAG, "WidgetHider.initialize failed to set a widget body material child=" + i);
                            }
                            material = wd.getSleeveShape().getMaterial(RenderManager.AUTO_MASK);
                            if (material != null) {
                                mWidgetMaterialSleeveAnimationIndices[i] = AnimationSet3DHelper
                                        .addMaterialAnimationForMaterial(mWidgetAnimationSet, material);
                            } else {
                                Logger.e(TAG, "WidgetHider.initialize failed to set a widget sleeve material child=" + i);
                            }
                        } else {
                            ViewShape s = hs.getViewShape();
                            material = s.getMaterial(RenderManager.AUTO_MASK);
                            if (material != null) {
                                mWidgetMaterialAnimationIndices[i] = AnimationSet3DHelper
                                        .addMaterialAnimationForMaterial(mWidgetAnimationSet, material);
                            } else {
                                Logger.e(TAG, "WidgetHider.initialize failed to set a widget material child=" + i);
                            }
                        }
                    }
                }
                mWorld.addBehavior(mWidgetAnimationSet);
            }
        }

        private synchronized void moveWidgets(boolean expanding, boolean immediate) {
            Logger.d(TAG, "WidgetHider.moveWidgets expanding=" + expanding);

            // check the thread of the world's render manager
            mWorld.getRenderManager().commitThreadCheck();

            Group g = mPanelView.getCellGroup();
            int numWidgets = g.getNumChildren();
            if (mWidgetPositions == null) {
                mWidgetPositions = new Vector3f[numWidgets];
                mWidgetScales = new float[numWidgets];
                for (int i = 0; i < numWidgets; i++) {
                    Node n = g.getChild(i);
                    mWidgetPositions[i] = new Vector3f();
                    n.getLocalTranslation(mWidgetPositions[i]);
                    mWidgetScales[i] = n.getLocalScale();
                }
            }
            // Immediate moves use 1 ms instead of the usual 350 ms.
            long animationTime = immediate ? 1 : 350;
            Vector3f translation = new Vector3f();
            float scale;
            float material;
            mExpanding = expanding;
            for (int i = 0; i < numWidgets; i++) {
                HSShadowedViewShape n = (HSShadowedViewShape)g.getChild(i);
                int animationIndex = mWidgetAnimationIndices[i];
                if (n == mWidgetRoot) {
                    if (expanding) {
                        translation.set(mWidgetPositions[i]);
                        translation.setZ(0.0f);
                        scale = 1.0f;
                    } else {
                        translation.set(mWidgetPositions[i]);
                        scale = mWidgetScales[i];
                    }
                } else {
                    int materialAnimationIndex = mWidgetMaterialAnimationIndices[i];
                    int sleeveIndex = mWidgetMaterialSleeveAnimationIndices[i];
                    if (expanding) {
                        translation.set(mWidgetPositions[i]);
                        translation.addLocal(0.0f, 0.0f, HomeConsts.CONTACTSHERO_PANEL_EXPANDED_Z);
                        scale = 1.0f;
                        material = 0.0f;
                    } else {
                        translation.set(mWidgetPositions[i]);
                        scale = mWidgetScales[i];
                        material = 1.0f;
                    }
                    if (materialAnimationIndex != -1) {
                        MaterialStateToAnimation m = (MaterialStateToAnimation)mWidgetAnimationSet
                                .getAnimation(materialAnimationIndex);
                        AnimationSet3DHelper.setGoal(m, 1.0f, 1.0f,
                                                     1.0f, material, 0, animationTime);
                    }
                    if (sleeveIndex != -1) {
                        MaterialStateToAnimation m = (MaterialStateToAnimation)mWidgetAnimationSet
                                .getAnimation(sleeveIndex);
                        AnimationSet3DHelper.setGoal(m, 1.0f, 1.0f,
                                                     1.0f, material, 0, animationTime);
                    }
                }
                AnimationSet3DHelper.setGoal(mWidgetAnimationSet, animationIndex,
                                             translation, null, scale, 0, animationTime);
            }
            mWidgetAnimationSet.startNow();
        }
    }

    private class DragInfo {
        /**
         * One long-press drag: it takes over the tile's touch listener, drives the tile's
         * ContactAnimation toward the finger, shows the insertion line and, on lift, rearranges or
         * returns the tile; the outer mDragInfo points at it until endDrag clears it.
         */
        private Animation.AnimationListener mDragAnimationCleanupListener;
        private InsertionPoint mInsertionPoint;
        private Shape3D mDragSource;
        private int mDragShapeIndex;
        private ContactAnimation mDragShapeAnimation;
        private boolean mDragging = false;
        private boolean mStartedMove = false;
        private float mDragShapeScale;
        private ArrayList<Shape3D> mDropTargets;

        DragInfo(Shape3D source) {
            mInsertionPoint = new InsertionPoint();
            mDragSource = source;
            // Bounce is switched off first so the dragged tile moves on the plain, decelerating
            // path.
            setNoBounceInterpolator();
            ExtraInfo info = (ExtraInfo)mDragSource.getUserProperty("contactshero-extrainfo");
            mDragShapeAnimation = (ContactAnimation)mAnimationSet.getAnimation(info.mAnimationIndex);
            mDragShapeAnimation.setInterpolator(mDecelerateInterpolator);
            mDragShapeAnimation.initDrag();
            mDragShapeIndex = info.mShapeIndex;
            float pixelPerfectZ = mWorkspaceView.getCamera().getPixelPerfectZ();
            float myZ = HomeConsts.CONTACTSHERO_DRAG_Z_OFFSET;
            // Scale for the drag depth, (ppz + offset)/ppz; ppz 500 with offset 50 gives 1.1.
            mDragShapeScale = (pixelPerfectZ + myZ) / pixelPerfectZ;
            if (DEBUG) Logger.d(TAG, "DragInfo() " + mDragShapeIndex);
        }

        private void destroy() {
            if (DEBUG) Logger.d(TAG, "DragInfo.destroy");
            // Removes the insertion line and puts the contact listener back on the source.
            mInsertionPoint.destroy();
            if (mDragShapeAnimation != null) {
                mDragShapeAnimation.endDrag();
                mDragShapeAnimation.setAnimationListener(null);
                mDragShapeAnimation = null;
            }
            if (mDragSource != null) {
                GraphUtils.removeShapeTouchListener(mWorld, mDragSource, mDragListener);
                GraphUtils.setShapeTouchListener(mWorld, mDragSource, mContactTouchListener);
                mDragSource = null;
                mDragListener = null;
            }
        }

        private void initDragListener() {
            // Created once and kept in the outer field; destroy clears it.
            if (mDragListener == null) {
                mDragListener = new Shape3D.OnTouchListener() {
                    Shape3D mLastShape;
                    @Override
                    public void onTouch(Shape3D shape, MotionEvent3D ev) {
                        if (shape != mLastShape) {
                            if (DEBUG) Logger.d(TAG, "mDragListener onTouch shape=" + shape);
                            mLastShape = shape;
                        }
                        switch (ev.getAction()) {
                            case ACTION_DOWN: {
                                if (shape != mDragSource) {
                                    /* if you touch a different shape, cancel */
                                    endDrag(true);
                                }
                                break;
                            }
                            case ACTION_MOVE: {
                                float x = ((MotionEvent)ev.getNativeEvent()).getX();
                                float y = ((MotionEvent)ev.getNativeEvent()).getY();
                                Shape3D hoverShape = mWorld.getPickManager().getTouchTarget(mRenderTarget,
                                            (int) x, (int) y, getDropTargets());
                                mInsertionPoint.show((MotionEvent)ev.getNativeEvent(), mDragSource, hoverShape);
                                // The first move only updates the insertion line; the tile starts
                                // following the finger from the second move.
                                if (!mStartedMove) {
                                    mStartedMove = true;
                                    /* delay live drag animation for a bit */
                                } else {
                                    mDragShapeAnimation.dragTo((MotionEvent)ev.getNativeEvent());
                                }
                                break;
                            }
                            case ACTION_UP: {
                                mSuppressScroll = false;
                                drop((MotionEvent)ev.getNativeEvent());
                                break;
                            }
                            case ACTION_CANCEL : {
                                /* clean up and animate out */
                                mSuppressScroll = false;
                                cancelDrag();
                                break;
                            }
                        }
                    }
                };
            }
        }

        private void endDrag(boolean returnDragShape) {
            if (DEBUG) Logger.d(TAG, "endDrag dragging=" + mDragging +
                        " return=" + returnDragShape + " info=" + mDragInfo);
            synchronized (ContactsHero3D.this) {
                // Returning the source defers refreshes and animates it back to its expanded slot,
                // found from its shape index.
                if (returnDragShape && mDragSource != null) {
                    ExtraInfo info = (ExtraInfo)mDragSource.getUserProperty("contactshero-extrainfo");
                    int index = info.mShapeIndex;
                    mDeferRefresh = true;
                    mDragShapeAnimation.setGoal(mExpandedLayout.getPosition(index), new Quaternion(), 1);
                    mAnimationSet.startNow();
                }
            }
            mDragging = false;
            mStartedMove = false;
            // Destroys whichever drag is current and clears the drop position.
            if (mDragInfo != null) {
                mDragInfo.destroy();
                mDragInfo = null;
            }
            mDropPosition = null;
        }

        public void cleanupDrag() {
            if (DEBUG) Logger.d(TAG, "cleanupDrag");
            // Destroys this drag, releases the pick manager's motion target and ends without
            // returning the tile.
            synchronized (ContactsHero3D.this) {
                destroy();
                mWorld.getPickManager().setMotionTarget(null);
                endDrag(false);
            }
        }

        private void moveDragShapeToEvent(MotionEvent ev) {
            // Lifts the tile to drag depth under the finger over 100 ms, then starts capturing
            // moves.
            float x = PickManager.convert2Dto3DX(mRenderTarget, ev.getX()) * mDragShapeScale;
            float y = PickManager.convert2Dto3DY(mRenderTarget, ev.getY()) * mDragShapeScale;
            if (DEBUG) Logger.d(TAG, "moveDragShapeToEvent x=" + x + " y=" + y);
            Vector3f trans = new Vector3f(x, y, HomeConsts.CONTACTSHERO_DRAG_Z_OFFSET);
            Quaternion rot = new Quaternion();
            mDragShapeAnimation.setGoal(trans, rot, 1);
            mDragShapeAnimation.setDuration(100);
            startDragMove(ev);
        }

        private void startDragMove(MotionEvent ev) {
            // A missing source ends the drag at once.
            if (mDragSource == null) {
                cleanupDrag();
                return;
            }
            initDragListener();
            mDragging = true;
            if (DEBUG) {
                ContactProvider.ContactInfo contactInfo
                        = (ContactProvider.ContactInfo)mDragSource.getUserProperty("contactshero-info");
                Logger.d(TAG, "startDragMove id=" + contactInfo.mContactId);
            }
            // Swaps listeners and makes the source the motion target, so all following moves reach
            // the drag listener. The cleanup listener is only stored here; cancelDrag installs it
            // so cleanup runs when the return animation ends.
            GraphUtils.removeShapeTouchListener(mWorld, mDragSource, mContactTouchListener);
            GraphUtils.setShapeTouchListener(mWorld, mDragSource, mDragListener);
            mDragAnimationCleanupListener = new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    if (DEBUG) Logger.d(TAG, "startDragMove onAnimationEnd");
                    if (mDragShapeAnimation != null) {
                        mDragShapeAnimation.setAnimationListener(null);
                    }
                    cleanupDrag();
                }
            };
            PickManager pickManager = mWorld.getPickManager();
            pickManager.setMotionTarget(mDragSource);
        }

        private ArrayList<Shape3D> getDropTargets() {
            // Built once per drag: blank tiles plus real contacts that are neither most-likely nor
            // the source.
            if (mDropTargets == null) {
                ArrayList<Shape3D> targets = new ArrayList<Shape3D>();
                for (Shape3D shape : mContactShapes) {
                    ContactProvider.ContactInfo info
                        = (ContactProvider.ContactInfo)shape.getUserProperty("contactshero-info");
                    if (info == null ||
                        (!isMostLikely(shape, info) && shape != mDragSource)) {
                        targets.add(shape);
                    }
                }
                mDropTargets = targets;
            }
            return mDropTargets;
        }

        protected void drop(MotionEvent ev) {
            // The contact listener is restored before the outcome is decided.
            GraphUtils.removeShapeTouchListener(mWorld, mDragSource, mDragListener);
            GraphUtils.setShapeTouchListener(mWorld, mDragSource, mContactTouchListener);
            boolean dropped = false;
            if (DEBUG) Logger.d(TAG, "drop ");
            if (mDropPosition != null) {
                if (DEBUG) Logger.d(TAG, "canDrop");
                Shape3D droppedShape;
                // Moving right, after i targets i and before i targets i - 1; moving left, after i
                // targets i + 1 and before i targets i. Dragging index 1 to just before index 4
                // targets index 3, so the source lands in slot 3.
                if (mDropPosition.mMoveRight) {
                    if (mDropPosition.mDropAfter) {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex);
                    } else {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex - 1);
                    }
                } else {
                    if (mDropPosition.mDropAfter) {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex + 1);
                    } else {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex);
                    }
                }
                // A target equal to the source means no move, and the drag is cancelled.
                if (droppedShape != mDragSource) {
                    rearrange(mDragSource, droppedShape);
                    dropped = true;
                }
            }
            if (!dropped) {
                cancelDrag();
            } else {
                endDrag(false);
            }
        }

        private void cancelDrag() {
            if (DEBUG) Logger.d(TAG, "cancelDrag");
            // The cleanup listener runs once the source's return animation ends.
            if (mDragShapeAnimation != null) {
                mDragShapeAnimation.setAnimationListener(mDragAnimationCleanupListener);
            }
            endDrag(true);
        }

    }

    private class ExpandPreview {
        /**
         * Tracks a vertical pull on the collapsed row: first-row tiles follow the finger with
         * offsets scaled by the pull fraction, and on lift the widget either opens, once the
         * fraction has reached the clamp, or springs back.
         */
        private int[] mExpandAnimationIndices;
        private ExtraInfo[] mShapeInfos;
        private Vector3f[] mPositions;
        private Quaternion[] mRotations;

        private boolean mCanOpen = false;
        private boolean mIsPreviewing = false;
        private boolean mAllowContactAction = true;
        private float mLastPercent = 0;
        private float mStartY;

        ExpandPreview(MotionEvent ev) {
            float startY = PickManager.convert2Dto3DY(mRenderTarget, ev.getY());
            mStartY = startY;

            int startRow = 0;
            // Covers the first mColumns tiles, and holds back refreshes until destroy.
            int endRow = mCollapsedLayout.mColumns - 1;

            /* initialize array */
            int numShapes = endRow - startRow + 1;
            mDeferRefresh = true;
            mExpandAnimationIndices = new int[numShapes];
            mShapeInfos = new ExtraInfo[numShapes];
            mPositions = new Vector3f[numShapes];
            mRotations = new Quaternion[numShapes];

            for (int row = startRow; row <= endRow; row++) {
                int i = row - startRow;
                Shape3D shape = mContactShapes.get(row);
                mPositions[i] = new Vector3f();
                mRotations[i] = new Quaternion();
                ExtraInfo info = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
                mShapeInfos[i] = info;
                GotoAnimation anim = (GotoAnimation)mAnimationSet.getAnimation(info.mAnimationIndex);
                mExpandAnimationIndices[i] = info.mAnimationIndex;
                // The preview tiles switch to the decelerating interpolator.
                anim.setInterpolator(mDecelerateInterpolator);
            }
        }

        void destroy() {
            if (DEBUG) Logger.d(TAG, "ExpandPreview destroy ");
            /* allow long press again */
            mWorkspaceView.setLongClickable(true);

            /* release animation indices */
            mExpandAnimationIndices = null;
            // Clears the outer reference and runs any refresh that was deferred during the pull.
            mExpandPreview = null;
            mDeferRefresh = false;
            if (mRefreshNeeded) {
                mRefreshNeeded = false;
                refreshViews();
            }
        }

        private int getDragAnimationIndex(int i) {
            return mExpandAnimationIndices[i];
        }

        private Vector3f getOriginalTranslation(int i) {
            return mCollapsedLayout.getPosition(mShapeInfos[i].mShapeIndex);
        }

        private float getOriginalScale(int i) {
            return 1;
        }

        void returnToOriginalPosition() {
            if (DEBUG) Logger.d(TAG, "ExpandPreview returnToOriginalPosition isPreviewing=" + isPreviewing());
            // If nothing moved it only cleans up; otherwise the tiles return in 100 ms and cleanup
            // runs when the set ends, after restoring the normal end listener.
            if (!isPreviewing()) {
                destroy();
            } else {
                int numShapes = mShapeInfos.length;
                Quaternion carTileRotate = new Quaternion();
                for (int i = 0;i < numShapes;i++) {
                    int animationIndex = getDragAnimationIndex(i);
                    GotoAnimation anim = (GotoAnimation)mAnimationSet.getAnimation(animationIndex);
                    anim.setGoal(getOriginalTranslation(i), carTileRotate, getOriginalScale(i));
                    anim.setDuration(100);
                }
                mAnimationSet.setAnimationListener(new AnimationSet3D.AnimationSet3DListener () {
                    public void onAnimationEnd(AnimationSet3D animation) {
                        if (DEBUG) Logger.d(TAG, "ExpandPreview onAnimationEnd ");
                        mAnimationSet.setAnimationListener(mAnimationEndListener);
                        destroy();
                    }
                });
                mAnimationSet.startNow();
            }
        }

        boolean isOverThreshold() {
            return mCanOpen;
        }

        boolean isPreviewing() {
            return mIsPreviewing;
        }

        boolean allowContactAction() {
            return mAllowContactAction;
        }

        private boolean expandToEvent(MotionEvent ev) {
            float y = PickManager.convert2Dto3DY(mRenderTarget, ev.getY());
            boolean didSomething;
            // Moves under 5 units keep contact actions allowed and do nothing else.
            if (Math.abs(y - mStartY) < 5) {
                /* if you havent moved, allow long press */
                mAllowContactAction = true;
                didSomething = false;
            } else {
                mIsPreviewing = true;
                // Past touch slop the pull counts as a drag, so taps and long clicks are refused.
                if (Math.abs(y - mStartY) > mTouchSlop) {
                    mAllowContactAction = false;
                } else {
                    mAllowContactAction = true;
                }
                // Pull fraction (y - startY)/120, clamped to -1..1, and reaching the clamp allows
                // opening: 60 units gives 0.5, while 150 gives 1.25, clamped to 1 with mCanOpen
                // true.
                float percentDrag = (y - mStartY) / 120;
                if (!mAllowContactAction) {
                    /* if you expand, you can't long click */
                    mWorkspaceView.setLongClickable(false);
                }
                if (percentDrag < -1) {
                    mCanOpen = true;
                    percentDrag = -1;
                } else if (percentDrag > 1) {
                    mCanOpen = true;
                    percentDrag = 1;
                } else {
                    mCanOpen = false;
                }
                // Changes under 0.03 in the fraction are ignored.
                if (Math.abs(mLastPercent - percentDrag) < 0.03f) {
                    /* do not do anything if you move by a very small amount */
                    didSomething = true;
                } else {
                    mLastPercent = percentDrag;
                    int numShapes = mShapeInfos.length;

                    boolean expandVertical = mExpandedLayout.isPortrait();
                    /*
                     * initialize the offsets for the animations
                     */
                    for (int i = 0;i < numShapes;i++) {
                        Vector3f[] CONTACTSHERO_DRAG_DISPLACE_OFFSET =
                            expandVertical ? HomeConsts.CONTACTSHERO_DRAG_DISPLACE_PORTRAIT_OFFSET
                                           : HomeConsts.CONTACTSHERO_DRAG_DISPLACE_LANDSCAPE_OFFSET;

                        float[] CONTACTSHERO_DRAG_DISPLACE_ROTATION =
                            expandVertical ? HomeConsts.CONTACTSHERO_DRAG_DISPLACE_PORTRAIT_ROTATION
                                           : HomeConsts.CONTACTSHERO_DRAG_DISPLACE_LANDSCAPE_ROTATION;

                        // Each tile goes to its collapsed position plus its displacement times the
                        // fraction, rotated by its displace angle times the fraction; at 0.5 each
                        // tile moves and turns half-way.
                        mPositions[i].set(CONTACTSHERO_DRAG_DISPLACE_OFFSET[i]);
                        mPositions[i].multiplyLocal(percentDrag);
                        mPositions[i].addLocal(mCollapsedLayout.getPosition(i));
                        mRotations[i].setFromEuler(CONTACTSHERO_DRAG_DISPLACE_ROTATION[i] * percentDrag, 0, 0);

                        GotoAnimation anim = (GotoAnimation)mAnimationSet.getAnimation(getDragAnimationIndex(i));
                        anim.setGoal(mPositions[i], mRotations[i]);
                        anim.setDuration(100);
                    }
                    mAnimationSet.startNow();
                    // Returns true only when the tiles moved and taps are refused.
                    didSomething = !mAllowContactAction;
                }
            }
            return didSomething;
        }

    }

    private class InsertionPoint {
        /**
         * I-beam insertion marker: created lazily in mGroup, scaled for a depth 5 units forward,
         * and placed in behavior commits half a tile width left or right of the drop tile.
         */
        private QuadShape mIBeamShape;
        private boolean mVisible = false;
        private Vector3f mPosition = new Vector3f();

        private float mTileWidth = mContactTile.getWidth();
        private float mScale;
        private float mWidth, mHeight;

        InsertionPoint() {
            float pixelPerfectZ = mWorkspaceView.getCamera().getPixelPerfectZ();
            mScale = (pixelPerfectZ + 5.0f) / pixelPerfectZ;
        }

        void show(final MotionEvent ev, final Shape3D srcShape, final Shape3D dragShape) {
            // The shape is created now, and the position is worked out in the next commit under
            // the instance lock.
            loadInsertionPointShape();
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(final ArmingCondition reason) {
                    synchronized (ContactsHero3D.this) {
                        if (mIBeamShape == null) {
                            return;
                        }

                        if (srcShape == dragShape) {
                            hide();
                            return;
                        }

                        // The drop position is stored for DragInfo.drop; a refused drop hides the
                        // marker.
                        mDropPosition = getDropIndex(ev, srcShape, dragShape);
                        if (mDropPosition == null) {
                            hide();
                            return;
                        }

                        if (!mVisible) {
                            if (DEBUG) {
                                Logger.d(TAG, "InsertionPoint.show");
                            }
                            mIBeamShape.setVisible(true);
                            mVisible = true;
                        }

                        Shape3D dropShape = mContactShapes.get(mDropPosition.mDropIndex);
                        // With no hovered shape, the marker goes at the source's own slot if the
                        // drop tile is the source, otherwise at the drop tile.
                        if (dragShape == null) {
                            if (srcShape == dropShape) {
                                if (DEBUG) {
                                    Logger.d(TAG, "InsertionPoint srcShape == targetShape");
                                }
                                ExtraInfo dragInfo = (ExtraInfo) srcShape.getUserProperty("contactshero-extrainfo");
                                mPosition.set(mExpandedLayout.getPosition(dragInfo.mShapeIndex));
                            } else {
                                dropShape.getLocalTranslation(mPosition);
                            }
                        } else {
                            ExtraInfo dragInfo = (ExtraInfo) dragShape.getUserProperty("contactshero-extrainfo");
                            ExtraInfo targetInfo = (ExtraInfo) dropShape.getUserProperty("contactshero-extrainfo");
                            ExtraInfo srcInfo = (ExtraInfo) srcShape.getUserProperty("contactshero-extrainfo");

                            if (srcInfo.mShapeIndex == mDropPosition.mDropIndex && mDropPosition.mDropIndex > 0) {
                                // keep the i-beam at the source's layout position
                                mPosition.set(mExpandedLayout.getPosition(srcInfo.mShapeIndex));
                            } else {
                                if (targetInfo.mY != dragInfo.mY) {
                                    // target is on another row: place the line after the shape under the finger
                                    if (!mDropPosition.mDropAfter) {
                                        mDropPosition.mDropIndex = dragInfo.mShapeIndex;
                                        mDropPosition.mDropAfter = true;
                                        dropShape = dragShape;
                                    }
                                    dropShape.getLocalTranslation(mPosition);
                                } else {
                                    dropShape.getLocalTranslation(mPosition);
                                }
                            }
                        }

                        // A tile at x 100 with width 80 puts the marker at 140 for after and 60
                        // for before, 5 units forward.
                        if (mDropPosition.mDropAfter) {
                            mPosition.addLocal(mTileWidth / 2, 0.0f, 5.0f);
                        } else {
                            mPosition.addLocal(-mTileWidth / 2, 0.0f, 5.0f);
                        }
                        mIBeamShape.setLocalTranslation(mPosition);
                    }
                }
            });
        }

        void hide() {
            // Hides in a commit, and only if the marker is shown.
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(final ArmingCondition reason) {
                    synchronized (ContactsHero3D.this) {
                        if (mVisible && mIBeamShape != null) {
                            if (DEBUG) {
                                Logger.d(TAG, "InsertionPoint.hide");
                            }
                            mIBeamShape.setVisible(false);
                            mVisible = false;
                        }
                    }
                }
            });
        }

        void destroy() {
            if (DEBUG) {
                Logger.d(TAG, "InsertionPoint.destroy");
            }

            // The shared I-beam texture field is also cleared, so the next drag decodes it again.
            synchronized (ContactsHero3D.this) {
                if (mIBeamShape != null) {
                    GraphUtils.removeAndDestroyChild(mWorld, mGroup, mIBeamShape);
                    mIBeamShape = null;
                }
                mIPTexture = null;
            }
        }

        private void loadIPTexture() {
            // Decodes the I-beam once and records its pixel size for the quad.
            if (mIPTexture == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inPurgeable = true;
                Bitmap bm = BitmapFactory.decodeResource(mWorkspaceView.getContext().getResources(), R.drawable.contact_ibeam, opts);
                mWidth = bm.getWidth();
                mHeight = bm.getHeight();
                mIPTexture = new Texture2DState(new Es2BitmapTextureImage(bm));
            }
        }

        private void loadInsertionPointShape() {
            // The marker starts hidden and is added to mGroup.
            if (mIBeamShape == null) {
                loadIPTexture();
                QuadShape shape = new QuadShape(mWidth, mHeight);
                shape.setTexture(mIPTexture);
                shape.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld));
                shape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
                shape.setLights(new LightState(mWorkspaceView.getLight()), RenderManager.AUTO_MASK);
                shape.setLocalScale(mScale);
                shape.setVisible(false);
                mIBeamShape = shape;
                GraphUtils.addChild(mWorld, mGroup, mIBeamShape);
            }
        }
    }

    private static class Layout {
        /**
         * Position tables indexed [x][y] from HomeConsts, chosen by orientation, collapsed state
         * and most-likely flag; columns are the length of the first dimension and rows of the
         * second. Only collapsed layouts have offsets, which add X and Y displacement and a Z
         * twist.
         */
        Vector3f[][] mPositions;
        Vector3f[][] mOffsets;
        int mColumns;
        int mRows;
        boolean mShowMostLikely;
        boolean mCollapsed;
        private boolean mPortrait;
        Vector3f mTemporaryPosition = new Vector3f();

        Layout(WorkspaceView view, boolean showMostLikely, boolean collapsed, boolean portrait) {
            mShowMostLikely = showMostLikely;
            mCollapsed = collapsed;
            mPortrait = portrait;

            if (portrait) {
                if (collapsed) {
                    mPositions = HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS;
                } else {
                    if (mShowMostLikely) {
                        mPositions = HomeConsts.CONTACTSHERO_PORTRAIT_MLON_POSITIONS;
                    } else {
                        mPositions = HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS;
                    }
                }
            } else {
                if (collapsed) {
                    if (mShowMostLikely) {
                        mPositions = HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLON_POSITIONS;
                    } else {
                        mPositions = HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS;
                    }
                } else {
                    if (mShowMostLikely) {
                        mPositions = HomeConsts.CONTACTSHERO_LANDSCAPE_MLON_POSITIONS;
                    } else {
                        mPositions = HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS;
                    }
                }
            }
            mRows = mPositions[0].length;
            mColumns = mPositions.length;
            if (collapsed) {
                if (portrait) {
                    mOffsets = HomeConsts.CONTACTSHERO_COLLAPSED_PORTRAIT_OFFSETS;
                } else {
                    mOffsets = HomeConsts.CONTACTSHERO_COLLAPSED_LANDSCAPE_OFFSETS;
                }
            }
        }

        float getRotation(int index) {
            return getRotation(getX(index), getY(index));
        }

        float getRotation(int x, int y) {
            // Layouts without offsets have no twist.
            return mOffsets != null ? mOffsets[x][y].getZ() : 0;
        }

        boolean isPortrait() {
            return mPortrait;
        }

        int getX(int index) {
            // Row-major: index 6 with 4 columns is (2, 1), and getContactIndex(2, 1) gives 6 back.
            return (index % mColumns);
        }

        int getY(int index) {
            return (index / mColumns);
        }

        int getContactIndex(int x, int y) {
            return (y * mColumns) + x;
        }

        Vector3f getPosition(int x, int y) {
            Vector3f position = null;
            // With offsets the result is the shared mTemporaryPosition, which the next call
            // overwrites, so callers keep a copy if they need it later.
            if (mOffsets != null) {
                mTemporaryPosition.set(mPositions[x][y]);
                mTemporaryPosition.addLocal(mOffsets[x][y].getX(), mOffsets[x][y].getY(), 0);
                position = mTemporaryPosition;
            } else {
                position = mPositions[x][y];
            }
            return position;
        }

        Vector3f getPosition(int index) {
            return getPosition(getX(index), getY(index));
        }

        int getMaxFavorites() {
        	// 4 columns by 3 rows gives 12 with most-likely off and 8 with it on, since row 0 is
        	// reserved.
        	return mShowMostLikely ? (mRows - 1) * (mColumns) : mRows * mColumns;
        }
    }

    private class SwipeDetector {
        /**
         * Handles raw touches from the slab and tile listeners. While another widget holds the
         * monopoly everything is ignored; collapsed, a down starts an ExpandPreview and moves
         * drive it; expanded, a mostly vertical move of more than 120 pixels collapses.
         */
        float mStartX;
        float mStartY;

        boolean onTouchEvent(final MotionEvent ev) {
            boolean consume = false;
            // Events are passed on unhandled when another widget holds the monopoly.
            if (mWorkspaceView.getLauncher().getMonopolyArbitrator().isMonopolized() && !isActive()) {
                return false;
            }

            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = ev.getX();
                    mStartY = ev.getY();
                    mSuppressScroll = false;
                    if (!mExpanded) {
                        mExpandPreview = new ExpandPreview(ev);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mSuppressScroll = false;
                    if (mExpandPreview != null) {
                        // Past the threshold the preview is dropped and the monopoly requested,
                        // which leads to expand; otherwise the tiles spring back and the lift is
                        // consumed only if the pull passed touch slop.
                        if (mExpandPreview.isOverThreshold()) {
                            mSuppressScroll = true;
                            mExpandPreview.destroy();
                            getArbitrator().requestMonopoly(ContactsHero3D.this, null);
                            consume = true;
                        } else {
                            consume = !mExpandPreview.allowContactAction();
                            mExpandPreview.returnToOriginalPosition();
                        }
                    } else if (mDragInfo != null) {
                        mDragInfo.cleanupDrag();
                        mDragInfo = null;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mSuppressScroll = false;
                    if (mExpandPreview != null) {
                        mExpandPreview.returnToOriginalPosition();
                        consume = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getX() - mStartX;
                    float dy = ev.getY() - mStartY;

                    // While a preview exists it handles every move, so the threshold test below
                    // runs when no preview exists, such as when expanded.
                    if (!mSuppressScroll && mDragInfo == null) {
                        if (mExpandPreview != null) {
                            return mExpandPreview.expandToEvent(ev);
                        }

                        /*
                         * Consume the event and toggle expanded state when y movement exceeds 40*3
                         * and we moved mostly vertical
                         */
                        if (Math.abs(dy) > 40*3 && Math.abs(dx / dy) <= (Math.sqrt(3) / 2)) {
                            // |dx/dy| at most sqrt(3)/2, about 0.866, keeps the move within about
                            // 41 degrees of vertical: dy 150 with dx 100 passes at 0.67, and dx
                            // 140 fails at 0.93.
                            synchronized (ContactsHero3D.this) {
                                mSuppressScroll = true;
                                if (!mExpanded) {
                                    if (mExpandPreview != null) {
                                        mExpandPreview.destroy();
                                    }
                                    // Collapsed -> expand
                                    if (isAnimating()) {
                                        // While tiles are still animating, expand is called
                                        // directly instead of through the arbitrator.
                                        expand();
                                    } else {
                                        getArbitrator().requestMonopoly(ContactsHero3D.this, null);
                                    }
                                } else {
                                    WorkspacePanelView panel = (WorkspacePanelView) mWorkspaceView.getChildAt(mWidgetInfo.screen);
                                    panel.setCellInfo((View) null);
                                    // Expanded -> collapse
                                    collapse();
                                }
                                consume = true;
                            }
                        }
                    }
                }
            }
            return consume;
        }
    }
}
