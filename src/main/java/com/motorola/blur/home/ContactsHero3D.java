package com.motorola.blur.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.util.MemoryTracker;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.animation.BackgroundColorAnimation;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.PickShape3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays and manages the contacts hero widget. The contact tiles are attached to
 * mGroup, which sits under the widget's parent group; touches outside the tiles are
 * picked up by the slab, which is attached to the camera group.
 */
public class ContactsHero3D extends Monopolizer implements OverlayProvider {
    private static final String TAG = "ContactsHero3D";
    private static float OVERLAY_Z_OFFSET = 2f;
    private static boolean DEBUG = HomeConfig.LOGD;
    private static final RectF mShapeCoords = new RectF();
    private static final Rect mShapeRect = new Rect();
    private static final Vector3f mVector = new Vector3f();
    public static final int MAX_FAVORITES = 20;
    private static final int MAX_MOSTLIKELY = 4;
    private static final int NO_DROP = -1;
    private static final String SLAB_NAME = "contactshero-slab";
    private static final String PREFERENCE_OUTOFBOX = "contactshero-oob";
    private static final String CONTACT_INFO = "contactshero-info";
    private static final String EXTRA_INFO = "contactshero-extrainfo";
    private static final String GROUP_NAME = "contactshero-group";
    private static final int NO_ANIMATION = -1;
    private WorkspaceView mWorkspaceView;
    private World3D mWorld;
    private HomeAppWidgetInfo mWidgetInfo;
    private Group mParent;
    private ContactTile mContactTile;
    private Shape3D mSlabShape;
    private Group mGroup;
    private Group mFavoritesLabelGroup;
    private Group mMostLikelyLabelGroup;
    private Texture2DState mIPTexture;
    private Texture2DState mTileTexture;
    private AnimationSet3D mAnimationSet;
    private SwipeDetector mSwipeDetector = new SwipeDetector();
    private GestureDetector mGestureDetector;
    private Shape3D.OnTouchListener mDragListener;
    private DragInfo mDragInfo;
    private Shape3D.OnTouchListener mContactTouchListener;
    private Shape3D.OnTouchListener mFavoritesTouchListener;
    private Shape3D.OnTouchListener mMostLikelyTouchListener;
    private Shape3D.OnTouchListener mSlabShapeListener;
    private Shape3D.OnTouchListener mBlankTouchListener;
    private Shape3D.OnTouchListener mAddTouchListener;
    private ExpandPreview mExpandPreview;
    private DropPosition mDropPosition;
    private MemoryTracker mTracker = new MemoryTracker(TAG);
    private ActivityRenderTarget mRenderTarget;
    private int mGroupAnimationIndex = NO_ANIMATION;
    private boolean mExpanded = false;
    private boolean mDeferRefresh = false;
    private boolean mRefreshNeeded = false;
    private final int MAX_SPANX = 5;
    private Shape3D mOverlays[] = new Shape3D[MAX_SPANX];
    private boolean mSwitchingAnimation = false;
    private boolean mSuppressScroll = false;
    private AnimationSet3D.AnimationSet3DListener mAnimationEndListener;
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
    private Layout mCollapsedLayout;
    private Layout mExpandedLayout;
    private Vector3f mWidgetTranslation = new Vector3f();
    private Shape3D mFavoritesPickShape;
    private Shape3D mFlyoffShape;
    private AnimationSet3D mFlyoffAnimationSet;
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
    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();
    private boolean mSetup = false;
    private boolean mFrustrumSet = false;
    private boolean mIsDestroying = false;
    private boolean mIsRefreshing = false;

    private Interpolator mDecelerateInterpolator = new DecelerateInterpolator(5.0f);
    private BounceInterpolator mBounceInterpolator = new BounceInterpolator();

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

        view.getLauncher().getMonopolyArbitrator().registerMonopolizer(this);
        // Captured before this instance is added to the shared instance list, so it reflects only
        // the heroes that already exist.
        boolean workspaceScrollSettled = view.getLauncher().getContactHeroInstances().isFrustrumSet();
        view.getLauncher().getContactHeroInstances().addInstance(this);
        mWorkspaceView = view;
        mWorld = view.getWorld();
        mWidgetInfo = info;
        mParent = parent;

        mContactTile = new ContactTile(mWorkspaceView.getContext());
        mRenderTarget = mWorkspaceView.getLauncher().getRenderTarget();
        calculateContactPositions();
        initialize();
        // The frustum is applied right away only when the workspace scroll has settled and home is
        // not paused; otherwise frustrumSet() is not called from here.
        if (workspaceScrollSettled && !view.getLauncher().isHomePaused()) {
            frustrumSet();
        }

        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        mTouchSlop = config.getScaledTouchSlop();
    }

    /**
     * Requires mAnimationSet to be non-null; destroy() clears it, so this must not run after
     * destroy().
     */
    private boolean isAnimating() {
        return mAnimationSet.hasStarted() && !mAnimationSet.hasEnded();
    }

    /**
     * An active expand preview decides on its own; otherwise contact actions are refused while the
     * animation set is running.
     */
    private boolean allowContactActions() {
        if (mExpandPreview != null) {
            return mExpandPreview.allowContactAction();
        } else {
            return !isAnimating();
        }
    }

    /**
     * Does nothing if the slab already exists. The pick shape is twice the given width and height
     * and sits at twice the pixel-perfect Z, so it lies behind the tiles and catches touches that
     * miss them.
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
                    // The gesture detector sees every event first; the swipe detector only gets
                    // events the gesture detector did not consume.
                    boolean consumed = mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent());
                    if (!consumed) {
                        mSwipeDetector.onTouchEvent((MotionEvent)ev.getNativeEvent());
                    }
                }
            };
            slab.setOnTouchListener(mSlabShapeListener);
            GraphUtils.addChild(mWorld, cameraGroup, slab);

            // Created only once and kept in the world even when the slab is removed; destroy() is
            // what removes it.
            if (mBackgroundColorAnimation == null) {
                mBackgroundColorAnimation = new BackgroundColorAnimation(mRenderTarget, 0, 0, 0, 0, 0, 0, 0, 0);
                mWorld.addBehavior(mBackgroundColorAnimation);
            }
        }
    }

    /**
     * Each member is nulled after removal, so repeated calls are no-ops.
     */
    private void removeSlab(Group cameraGroup) {
        if (DEBUG) {
            Logger.d(TAG, "removeSlab");
        }

        // The listener is detached while mSlabShape is still set, because detaching needs the
        // shape; destroying the shape first would leave nothing to detach from.
        if (mSlabShapeListener != null) {
            GraphUtils.removeShapeTouchListener(mWorkspaceView.getWorld(), mSlabShape, mSlabShapeListener);
            mSlabShapeListener = null;
        }

        if (mSlabShape != null) {
            GraphUtils.removeAndDestroyChild(mWorld, cameraGroup, mSlabShape);
            mSlabShape = null;
        }
    }

    /**
     * Both layouts depend on the current orientation and mMostLikelyShowPreference, so they must
     * be rebuilt whenever either changes.
     */
    private void calculateContactPositions() {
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
        launcher.getMonopolyArbitrator().unregisterMonopolizer(this);
        launcher.getContactHeroInstances().removeInstance(this);
        ContactProvider.getInstance().clearTextureCache();

        // mIsDestroying is set under this object's lock, so any code that synchronizes on this
        // instance sees it before the teardown below.
        synchronized (this) {
            mIsDestroying = true;

            if (mAnimationSet != null) {
                // The listener is cleared before the set is dropped, so no later animation
                // callback reaches a destroyed hero.
                mAnimationSet.setAnimationListener(null);
                mAnimationSet = null;
            }
            if (mWidgetHider != null) {
                mWidgetHider.destroy();
            }
            removeHelpAnimations();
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
        float pixelPerfectZ = mWorkspaceView.getCamera().getPixelPerfectZ();
        Vector3f position = new Vector3f();
        float z = pixelPerfectZ + -10f;
        if (mMostLikelyShowPreference && mExpandedLayout.isPortrait()) {
            mMostLikelyLabelGroup = new Group();
            mMostLikelyLabelGroup.setName("ContactsHero3D.mMostLikelyLabelGroup");
            mMostLikelyLabelGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mMostLikelyLabelGroup);

            if (mExpanded) {
                position.set(0, 423f, z);
            } else {
                position.set(0, 445f, z);
            }
            mMostLikelyLabelGroup.setLocalTranslation(position);
            mMostLikelyLabelGroup.setVisible(mExpanded);
            if (addList == null) {
                GraphUtils.addChild(mWorld, mWorkspaceView.getCameraGroup(), mMostLikelyLabelGroup);
            } else {
                addList.add(new AddRemoveObject(mWorkspaceView.getCameraGroup(), mMostLikelyLabelGroup));
            }
        } else {
            // Reset so later code can tell there is no most likely label animation to drive.
            mMostLikelyLabelGroupAnimationIndex = NO_ANIMATION;
        }
        mFavoritesLabelGroup = new Group();
        mFavoritesLabelGroup.setName("ContactsHero3D.mFavoritesLabelGroup");
        mFavoritesLabelGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mFavoritesLabelGroup);

        if (mExpanded) {
            if (mExpandedLayout.isPortrait()) {
                if (mMostLikelyShowPreference) {
                    position.set(0, 220f, z);
                } else {
                    position.set(0, 423f, z);
                }
            } else {
                position.set(0, 215f, z);
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                if (mMostLikelyShowPreference) {
                    position.set(0, 235f, z);
                } else {
                    position.set(0, 445f, z);
                }
            } else {
                position.set(0, 225f, z);
            }
        }
        mFavoritesLabelGroup.setLocalTranslation(position);
        // The favorites goto animation starts with its goal at the current position, so running it
        // before a new goal is set does not move the group.
        GotoAnimation goToAnimation = (GotoAnimation)mAnimationSet.getAnimation(mFavoritesLabelGroupAnimationIndex);
        goToAnimation.setGoal(position);
        mFavoritesLabelGroup.setVisible(mExpanded);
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
        ContactView.refresh();

        mGroup = new Group();
        mGroup.setName(GROUP_NAME);
        // While expanded, the group is shifted by the negated widget Y translation. For example, a
        // widget at Y 120 puts the group at Y -120 relative to mParent.
        if (mExpanded) {
            Vector3f position = new Vector3f(0, -mWidgetTranslation.getY(), 0);
            mGroup.setLocalTranslation(position);
        }

        if (addList == null) {
            GraphUtils.addChild(mWorld, mParent, mGroup);
        } else {
            addList.add(new AddRemoveObject(mParent, mGroup));
        }
        mGroupAnimationIndex = AnimationSet3DHelper.addGotoAnimation(mAnimationSet, mGroup);

        // mParent must be an HSShadowedViewShape, or this cast throws. Taps on the widget's
        // background go to the blank-tile listener.
        Shape3D viewShape = ((HSShadowedViewShape)mParent).getViewShape();
        GraphUtils.setShapeTouchListener(mWorld, viewShape, mBlankTouchListener);

        ArrayList<ContactProvider.ContactInfo> mostLikelyInfoArray = null;
        ContactProvider contactProvider = ContactProvider.getInstance();
        HomeActivity launcher = mWorkspaceView.getLauncher();
        launcher.getContactHeroInstances().loadContactsAsync();
        // Most likely contacts are fetched only once favorites have loaded; until then the list
        // stays null and row 0 gets placeholder tiles.
        if (mMostLikelyShowPreference && contactProvider.favoritesLoaded()) {
            mostLikelyInfoArray = contactProvider.getMostLikely(context, MAX_MOSTLIKELY);
        }

        ContactProvider.SimpleTimer timer = new ContactProvider.SimpleTimer(TAG);
        timer.start();
        List<ContactProvider.ContactInfo> favoritesInfoArray = contactProvider.getDisplayFavorites(context, mExpandedLayout.getMaxFavorites());
        timer.end();

        // A photo task is created only when there are favorites and no task is held yet. Its
        // callback rebuilds the views once the photos arrive.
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

        Layout layout = mExpanded ? mExpandedLayout : mCollapsedLayout;
        long sumPhotoLoadTime = 0;
        for (int y = 0; y < layout.mRows; y++) {
            for (int x = 0; x < layout.mColumns; x++) {
                // The index always comes from the collapsed layout, even when the expanded layout
                // supplies the positions.
                int index = mCollapsedLayout.getContactIndex(x, y);
                ContactProvider.ContactInfo contactInfo = null;
                if (mMostLikelyShowPreference) {
                    if (y == 0) {
                        if ((mostLikelyInfoArray != null) && (index < mostLikelyInfoArray.size())) {
                            contactInfo = mostLikelyInfoArray.get(index);
                        }
                    } else {
                        // Row 0 uses the first mColumns indices, so favorites are offset by the
                        // column count. With 4 columns, index 5 maps to favorite 1.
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

                if (contactInfo != null) {
                    timer.start();
                    Shape3D shape = newContactShape(context, contactInfo, position, angle, mAnimationSet, index,
                            mContactTouchListener, x, y);
                    timer.end();
                    sumPhotoLoadTime += timer.elapsed();
                    mContactShapes.add(shape);
                } else if (!addDrawn) {
                    if (y > 0 || !mMostLikelyShowPreference) {
                        Bitmap bitmap = mContactTile.drawToBitmap(R.layout.contact_tile_add);
                        if (DEBUG) {
                            Logger.d(TAG, "addContactViews add bitmap w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
                        }
                        Shape3D shape = addContactShape(index, bitmap, position, angle, mAddTouchListener, x, y, true, false);
                        bitmap.recycle();
                        if (HomeConfig.LOGD) {
                            shape.setName("ContactsHero3D.add");
                        }
                        mTracker.add(bitmap);
                    }
                    addDrawn = true;
                } else {
                    // Placeholder bitmaps are drawn at most once per call and shared by every
                    // blank cell of the same kind.
                    if ((y == 0) && mMostLikelyShowPreference) {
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
                        Shape3D shape = addContactShape(index, blankBitmap, position, angle, mBlankTouchListener, x, y, false, true);
                        if (HomeConfig.LOGD) {
                            shape.setName("ContactsHero3D.blank");
                        }
                    }
                }
            }
        }

        // A task whose photos are already loaded is dropped. A pending one is started. A running
        // one is left alone, since an AsyncTask can be executed only once.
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

        private final float mFactor;
        private final double mDoubleFactor;

        public BounceInterpolator() {
            mFactor = 1;
            mDoubleFactor = 2.0;
        }

        @Override
        public float getInterpolation(float value) {

            value = 2.0f * (value - 0.5f);

            // The constructor fixes mFactor at 1, so only this branch runs.
            if (mFactor == 1) {
                return 1.0f - value * value;
            } else {

                return 1.0f - (float)Math.pow(value, mDoubleFactor);
            }
        }
    }

    /**
     * Pairs a child with the group it belongs under, so that attaching it to the scene graph can
     * be deferred when an add list is passed.
     */
    private class AddRemoveObject {
        Group mParent;
        Node mChild;

        AddRemoveObject(Group parent, Node child) {
            mParent = parent;
            mChild = child;
        }
    }
}
