package com.motorola.blur.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.util.MemoryTracker;
import com.motorola.blur.home.util.Utils3D;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.android.utils.ViewShape;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class ContactsHero3D extends Monopolizer implements OverlayProvider {
    private static boolean DEBUG = HomeConfig.LOGD;

    private HomeAppWidgetInfo mWidgetInfo;
    private WorkspaceView mWorkspaceView;
    private World3D mWorld;
    private Group mParent;
    private ContactTile mContactTile;
    private Texture2DState mTileTexture;
    private ContactProvider.LoadPhotosTask mLoadPhotosTask;

    private MemoryTracker mTracker = new MemoryTracker("ContactsHero3D");

    private boolean mExpanded = false;

    /**
     * Defer changes to the group until the animation is stopped
     */
    private boolean mDeferRefresh = false;
    private boolean mRefreshNeeded = false;
    private boolean mSwitchingAnimation = false;

    private boolean mSuppressScroll = false;

    /**
     * This group contains all the contact shapes
     */
    private Group mGroup;

    /**
     * Label group for the most likely section
     */
    private Group mMostLikelyLabelGroup;

    /**
     * -1 means no animation for this label group is registered in the current set.
     */
    private int mMostLikelyLabelGroupAnimationIndex = -1;

    /**
     * Label group for the favorites section
     */
    private Group mFavoritesLabelGroup;

    private int mFavoritesLabelGroupAnimationIndex = -1;
    private int mMostLikelyLabelFadeAnimationIndex = -1;
    private int mFavoritesLabelFadeAnimationIndex = -1;

    private int mIconSettingsFadeAnimationIndex = -1;
    private int mIconAddFavoriteFadeAnimationIndex = -1;
    private int mIconPipeFadeAnimationIndex = -1;
    private int mMoreLabelFadeAnimationIndex = -1;

    // Maintain a list of shapes so that their state can be manipulated
    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();

    private AnimationSet3D.AnimationSet3DListener mAnimationEndListener;
    private AnimationSet3D mAnimationSet;

    private DragInfo mDragInfo;
    private ExpandPreview mExpandPreview;

    private WidgetHider mWidgetHider;

    private boolean mFrustrumSet = false;

    private boolean mIsRefreshing;
    private boolean mIsDestroying;

    private GestureDetector mGestureDetector;

    /**
     * These scratch objects are static, so every instance shares them. They are reused instead of
     * allocating one per touch.
     */
    private static final Vector3f mVector = new Vector3f();
    private static final RectF mShapeCoords = new RectF();
    private static final Rect mShapeRect = new Rect();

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
        // Linear filtering is used both ways, so the bitmap stays smooth when the quad is drawn
        // larger or smaller than its pixel size.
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
        Shape3D shape = withTile ? newTextureShapeWithTile(texture, width, height, translation, twist) :
                newTextureShape(texture, width, height, translation, twist);
        if (onTouchListener != null) {
            shape.setOnTouchListener(onTouchListener);
        }

        float alpha = alphaValue(y, mExpanded, isBlank);
        float tileAlpha = tileAlphaValue(y, mExpanded, isBlank);

        // The first value is the tile alpha and the last is the content alpha. The material
        // animation below is registered with 1.0 for the first three values and the current alpha
        // as the last.
        MaterialState material = new MaterialState(tileAlpha, 1.0f, 1.0f, alpha);
        shape.setMaterial(material, 36);
        int materialAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForMaterial(mAnimationSet,
                material, 1.0f, 1.0f, 1.0f, alpha);

        GraphUtils.addChild(mWorld, mGroup, shape);
        int animationIndex = addContactGotoAnimation(mAnimationSet, mWorld, mWorkspaceView.getCamera(), shape);

        ExtraInfo extraInfo = new ExtraInfo(index, animationIndex, materialAnimationIndex, x, y, isBlank);
        // newContactShape uses the same key, so both kinds of shape carry ExtraInfo under one
        // name.
        shape.setUserProperty("contactshero-extrainfo", extraInfo);
        mContactShapes.add(shape);
        return shape;
    }

    /**
     * y must be a valid index into CONTACTSHERO_TILE_ALPHA_COLLAPSED. When collapsed, only row 0
     * of real contacts is shown: y=0 gives 1.0 and y=2 gives 0.0. When expanded, contacts get 1.0
     * and blanks get 0.35.
     */
    private static float alphaValue(int y, boolean expanded, boolean isBlank) {
        float alpha;
        if (isBlank) {
            alpha = expanded ? 0.35f
                    : HomeConsts.CONTACTSHERO_TILE_ALPHA_COLLAPSED[y];

        } else {
            alpha = (y > 0 && !expanded) ? 0.0f : 1.0f;
        }
        return alpha;
    }

    /**
     * A blank tile always keeps full tile alpha. A real contact uses the per-row table only while
     * collapsed.
     */
    private static float tileAlphaValue(int y, boolean expanded, boolean isBlank) {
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
        Shape3D shape;
        Texture2DState texture =
            ContactProvider.getInstance().getTextureForLookupKey(contact.getLookupKey());
        int width;
        int height;
        // On a cache miss, the contact is rendered through a ContactView. On a hit, the cached
        // texture is sized to the contact tile instead.
        if (texture == null) {
            ContactView contactView = new ContactView(context);
            context.getContentResolver();
            contactView.setName(contact.mDisplayName);
            Bitmap bitmap = null;
            // A photo is used only once the load task has finished. If the task has not started
            // yet, the contact is queued so its photo is included in the load. While the task is
            // running, the contact is drawn without a photo.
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
                Logger.d("ContactsHero3D", "newContactShape bitmap w=" + contactBitmap.getWidth() + " h=" + contactBitmap.getHeight());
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
            width = mContactTile.getWidth();
            height = mContactTile.getHeight();
        }
        shape = newTextureShapeWithTile(texture, width, height, translation, twist);

        float alpha = alphaValue(y, mExpanded, false);
        float tileAlpha = tileAlphaValue(y, mExpanded, false);
        MaterialState material = new MaterialState(tileAlpha, 1.0f, 1.0f, alpha);
        shape.setMaterial(material, 36);

        shape.setUserProperty("contactshero-info", contact);
        shape.setName("contact id=" + contact.mContactId); // for debug purposes

        // Without an animation set, both indices stay -1 and the shape is not attached to mGroup.
        // The caller then has to place it in the graph.
        int contactAnimationIndex = -1;
        int materialAnimationIndex = -1;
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
        QuadShape viewShape = new QuadShape(width, height, texture);
        viewShape.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld));
        viewShape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
        viewShape.setLights(new LightState(mWorkspaceView.getLight()), 36);
        viewShape.setLocalTranslation(translation);
        // A zero twist leaves the rotation unset; any other twist rotates only about the z axis.
        if (twist != 0.0f) {
            Quaternion quat = new Quaternion();
            quat.setFromMayaEuler(0.0f, 0.0f, twist);
            viewShape.setLocalRotation(quat);
        }
        return viewShape;
    }

    private QuadShape newTextureShapeWithTile(Texture2DState texture, int width, int height,
            Vector3f translation, float twist) {
        QuadShape viewShape = new QuadShape(width, height);
        // The tile texture is created once and shared by every tiled shape.
        if (mTileTexture == null) {
            mTileTexture = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.contact_tile, HomeConsts.BITMAP_OPTIONS));
        }
        // Texture unit 0 holds the tile and unit 1 holds the contact image; the QUAD_PANELSWITCHER
        // shader draws from both.
        viewShape.setTexture(mTileTexture);
        viewShape.setTexture1(texture);
        viewShape.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.QUAD_PANELSWITCHER,
                        mWorkspaceView.getWorld()));
        viewShape.setLights(new LightState(mWorkspaceView.getLight()), 36);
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
        Texture2DState texture = new Texture2DState(new Es2BitmapTextureImage(bitmap));
        texture.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        texture.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        return newTextureShape(texture, bitmap.getWidth(), bitmap.getHeight(), translation, 0.0f);
    }

    /**
     * Pairs a parent with a child so an addition or removal can be applied later inside a single
     * behavior.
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
     * Any shape that is not a QuadShape must have NinePatchGeometryBuffers; otherwise the cast
     * throws ClassCastException.
     */
    private void getShapeRect(Shape3D shape, Rect rect) {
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

    /**
     * This uses the same lock as refreshViews, so the refresh flags are never read and changed
     * concurrently.
     */
    private synchronized void animationsEnded() {
        if (DEBUG) {
            Logger.d("ContactsHero3D", "animationsEnded expanded=" + mExpanded + " mWorld=" + mWorld +
                    " mSwitchingAnimation=" + mSwitchingAnimation);
        }
        // unsuppress the scroll now that the animation is ended
        mSuppressScroll = false;
        // This is cleared before mRefreshNeeded is checked below, so the refreshViews call at the
        // end is not deferred a second time.
        mDeferRefresh = false;
        // The flags above are reset even when there is no world, so a later refresh is not left
        // deferred.
        if (mWorld == null) {
            return;
        }
        if (mSwitchingAnimation == true) {
            // nothing to do while switching to or from expanded
        } else {
            if (!mExpanded) {
                // The labels are hidden only when no refresh is pending; a pending refresh
                // replaces the label groups anyway.
                if (!mRefreshNeeded) {
                    // set to invisible so we don't have to pass down the alpha
                    mWorld.addBehavior(
                            new GraphUtils.OneShotBehavior() {
                                // The groups are captured when the behavior is created. The nodes
                                // hidden at commit are the ones present now, even if the fields
                                // are replaced before then.
                                final Node labelGroup = mMostLikelyLabelGroup;
                                final Node favoritesGroup = mFavoritesLabelGroup;

                                @Override
                                public void commit(ArmingCondition condition) {
                                    if (DEBUG) {
                                        Logger.d("ContactsHero3D", "animationsEnded settings labels invisible");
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
                mWidgetHider = null;
                setNoBounceInterpolator();
                // slab handling
                ((WorkspacePanelView) mWorkspaceView.getChildAt(mWidgetInfo.screen)).setShadowsVisible(true);
                removeSlab(mWorkspaceView.getCameraGroup());
                startOutOfBoxOpenAnimation();
            } else {
                // The close animation is not started while a drag is in progress.
                if (mDragInfo == null) {
                    startOutOfBoxCloseAnimation();
                }
            }
            // A refresh recorded during the animation waits while an expand preview exists.
            // mRefreshNeeded stays set until then.
            if (mRefreshNeeded && mExpandPreview == null) {
                mRefreshNeeded = false;
                refreshViews();
            }
        }
    }

    private void touchContact(final Shape3D shape, final ContactProvider.ContactInfo contact) {
        if (DEBUG) {
            Logger.d("ContactsHero3D", "touchContact " + contact.getLookupKey() +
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
                    getShapeRect(shape, mShapeRect);
                }
                // The projected rect is relative to the workspace view. showQuickContact expects
                // screen coordinates, so the view's screen position is added. For example, a view
                // at (0, 75) moves a rect with top 10 to top 85.
                int[] location = {0, 0};
                mWorkspaceView.getLocationOnScreen(location);
                mShapeRect.offset(location[0], location[1]);
                if (DEBUG) {
                    Logger.d("ContactsHero3D", "touchContact " + contact.getLookupKey() +
                            " rect=" + mShapeRect.toShortString() + " loc=" + location[0] + ", " + location[1]);
                }
                Uri lookupUri = ContactsContract.Contacts.getLookupUri(contact.mContactId, contact.getLookupKey());
                ContactsContract.QuickContact.showQuickContact(mWorkspaceView.getContext(), mShapeRect,
                        lookupUri, ContactsContract.QuickContact.MODE_SMALL, null
                );
            }
        });
    }

    /**
     * Every event goes to the gesture detector, so mGestureDetector must be set before touches
     * arrive.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mGestureDetector.onTouchEvent(ev);
    }

    private void removeViews(ArrayList<AddRemoveObject> removeList) {
        if (DEBUG) {
            Logger.d("ContactsHero3D", "removeViews");
        }
        removeHelpAnimations();
        if (mGroup != null) {
            // A null list means the group is removed and destroyed at once. Otherwise the removal
            // is queued for the caller's batch. The field is cleared either way so the next
            // addViews builds a fresh group.
            if (removeList == null) {
                GraphUtils.removeAndDestroyChild(mWorld, mParent, mGroup);
            } else {
                removeList.add(new AddRemoveObject(mParent, mGroup));
            }
            mGroup = null;
        }
        removeLabels(removeList);
        // Dropping the animation set makes every stored animation index stale. The shape list is
        // cleared with it.
        mWorld.removeBehavior(mAnimationSet);
        mAnimationSet = null;
        mContactShapes.clear();
    }

    private void addViews(ArrayList<AddRemoveObject> addList) {
        // Nothing is built until the frustum is set; frustrumSet calls this again once the flag is
        // true.
        if (mFrustrumSet) {
            if (DEBUG) {
                Logger.d("ContactsHero3D", "addViews");
            }
            mAnimationSet = new AnimationSet3D();
            // A new set is created for each rebuild, so the end listener has to be attached to
            // each one.
            mAnimationSet.setAnimationListener(mAnimationEndListener);
            Context context = mWorkspaceView.getContext();
            WorkspacePanelView panelView = (WorkspacePanelView) mWorkspaceView.getChildAt(mWidgetInfo.screen);
            addContactViews(context, addList, panelView);
            addLabels(context, addList);
            // The set is added to the world only after all contact and label animations are
            // registered in it.
            mWorld.addBehavior(mAnimationSet);
        }
    }

    private void addLabels(Context context, ArrayList<AddRemoveObject> addList) {
        if (DEBUG) {
            Logger.d("ContactsHero3D", "addLabels");
        }
        addLabelGroups(addList);
        addMostLikelyNodes(context, addList);
        addFavoritesNodes(context, addList);
    }

    private void removeLabels(ArrayList<AddRemoveObject> removeList) {
        if (DEBUG) {
            Logger.d("ContactsHero3D", "removeLabels");
        }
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
            // The add-favorite icon fade belongs to the favorites label group and is reset with
            // it.
            mIconAddFavoriteFadeAnimationIndex = -1;
        }
        // These indices are reset even when neither label group existed.
        mIconSettingsFadeAnimationIndex = -1;
        mIconPipeFadeAnimationIndex = -1;
        mMoreLabelFadeAnimationIndex = -1;
    }

    public synchronized void refreshViews() {
        if (mIsDestroying) {
            if (DEBUG) {
                Logger.d("ContactsHero3D", "refreshViews mIsDestroying=true");
            }
            return;
        }
        // While an animation is running, the request is only recorded. animationsEnded replays it
        // once the animation stops and no expand preview is open.
        if (mDeferRefresh) {
            if (DEBUG) {
                Logger.d("ContactsHero3D", "refreshViews deferred");
            }
            mRefreshNeeded = true;
            return;
        }
        if (DEBUG) {
            Logger.d("ContactsHero3D", "refreshViews start");
        }
        // This stays true until the batched behavior commits. touchContact ignores touches during
        // that time, because the touched shape may already be queued for removal.
        mIsRefreshing = true;
        final ArrayList<AddRemoveObject> removeList = new ArrayList<AddRemoveObject>();
        final ArrayList<AddRemoveObject> addList = new ArrayList<AddRemoveObject>();
        removeViews(removeList);
        addViews(addList);
        // do the remove/add in one behavior
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition condition) {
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
                    Logger.d("ContactsHero3D", "refreshViews behavior done");
                }
            }
        });
        if (DEBUG) {
            Logger.d("ContactsHero3D", "refreshViews end");
        }
    }

    /**
     * This runs only once. Repeated calls do nothing after the flag is set.
     */
    public void frustrumSet() {
        if (!mFrustrumSet) {
            mFrustrumSet = true;
            if (DEBUG) {
                Logger.d("ContactsHero3D", "frustrumSet");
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
                            // Each ViewShape is moved 50 units along -z and scaled by (ppz - 50) /
                            // ppz, then hidden. For example, a pixel-perfect z of 500 gives a
                            // scale of 450 / 500 = 0.9.
                            translation.addLocal(0.0f, 0.0f, -50.0f);
                            child.setLocalTranslation(translation);
                            float ppz = mWorkspaceView.getCamera().getPixelPerfectZ();
                            float scale = (-50.0f + ppz)/ppz;
                            child.setLocalScale(scale);
                            child.setVisible(false);
                        }
                    }
                }
            });
            // The flag is already set at this point, so addViews now builds the contact and label
            // groups.
            addViews(null);
            startOutOfBoxAnimation();
        }
    }
}
