package com.motorola.blur.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.animation.BackgroundColorAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.PickShape3D;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class ContactsHero3D extends Monopolizer implements OverlayProvider {


    private static boolean DEBUG = HomeConfig.LOGD;

    private static final String TAG = "ContactsHero3D";

    // animation
    private static final int ANIMATION_DURATION = 350;

    private static final String EXTRAINFO_PROP = "contactshero-extrainfo";

    /**
     * Expanded positions for the labels.
     */
    private static final float FAVORITES_EXPANDED_Y_LANDSCAPE = 215.0f;

    private static final float FAVORITES_EXPANDED_Y_PORTRAIT_NORMAL = 423.0f;

    private static final float FAVORITES_EXPANDED_Y_PORTRAIT_LOW = 220.0f;

    /**
     * Collapsed positions for the labels.
     */

    private static final float FAVORITES_COLLAPSED_Y_LANDSCAPE = 225.0f;

    private static final float FAVORITES_COLLAPSED_Y_PORTRAIT_NORMAL = 445.0f;

    private static final float FAVORITES_COLLAPSED_Y_PORTRAIT_LOW = 235.0f;
 
   /**
    * A shared scratch rectangle that getShapeRect overwrites. Its contents last only until the
    * next call.
    */
   private static final Rect mShapeRect = new Rect();

    private WorkspaceView mWorkspaceView;

    private HomeAppWidgetInfo mWidgetInfo;

    private Group mParent;

    private World3D mWorld;

    private AnimationSet3D mAnimationSet;


    private Group mFavoritesLabelGroup;
    private Shape3D mFavoritesIconShape;
    private Shape3D mFavoritesPickShape;
    private Shape3D.OnTouchListener mFavoritesTouchListener;
    private Shape3D.OnTouchListener mMostLikelyTouchListener;
    private Shape3D mSettingsIconShape;



    private BackgroundColorAnimation mBackgroundColorAnimation;

    private Group mMostLikelyLabelGroup;

    private Shape3D mMoreLabelShape;


    private Layout mExpandedLayout;
    private Layout mCollapsedLayout;
    private HelpAnimator mHelpOpenAnimator;

    /**
     * Keeps the index of the group animation information.
     */
    private int mGroupAnimationIndex = -1;

    /**
     * Amount to translate the widget.
     */
    private Vector3f mWidgetTranslation = new Vector3f();

    /**
     * The shapes currently displayed.
     */
    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();

    /**
     * Indicates whether contacts hero is expanded or not.
     */
    private boolean mExpanded = false;

    private WidgetHider mWidgetHider;

    /**
     * Avoid a refresh to the layout when animation changes.
     */
    private boolean mDeferRefresh = false;
    /**
     * True from a direction-change request until a later commit clears it.
     */
    private boolean mSwitchingAnimation = false;

    /**
     * Keeps the animation indexes for important bits.
     */
    private int mMostLikelyLabelGroupAnimationIndex = -1;
    private int mFavoritesLabelGroupAnimationIndex = -1;

    /**
     * Keeps the animation indexes for titles of most likely and favorites.
     */
    private int mMostLikelyLabelFadeAnimationIndex = -1;
    /**
     * Of these, only the most-likely, pipe and more indices are checked for -1 before use.
     */
    private int mFavoritesLabelFadeAnimationIndex = -1;
    private int mIconSettingsFadeAnimationIndex = -1;
    private int mIconAddFavoriteFadeAnimationIndex = -1;
    private int mIconPipeFadeAnimationIndex = -1;
    private int mMoreLabelFadeAnimationIndex = -1;

    /**
     * Whether to show most likely in front.
     */
    private boolean mMostLikelyShowPreference = false;
    private boolean mOutOfBoxPreference = true;

    /**
     * The target index, whether to insert after it, and whether the source moves toward higher
     * indices.
     */
    static class DropPosition {
        int mDropIndex;
        boolean mDropAfter;
        boolean mMoveRight;

        DropPosition(int dropIndex, boolean dropAfter, boolean moveRight) {
            mDropIndex = dropIndex;
            mDropAfter = dropAfter;
            mMoveRight = moveRight;
        }
    }

    /**
     * Adds an invisible shape that picks up touches on the favorites label.
     */
    private void addFavoritesTouchShape(float favoritesLabelLeft, float favoritesLabelRight) {
        float zDepth = -20.0f;
        float perspective = mWorkspaceView.getCamera().getPixelPerfectZ();
        // Width and height shrink by (perspective + zDepth) / perspective, so the pick area stays
        // matched to the label when it sits at zDepth. For example, perspective 1000 and zDepth
        // -20 give 0.98, and a 200-wide label gets a 196-wide pick shape.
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
        // When most likely is shown in front, touches on the favorites label go to the most-likely
        // listener.
        if (mMostLikelyShowPreference) {
            pickShape.setOnTouchListener(mMostLikelyTouchListener);
        } else {
            pickShape.setOnTouchListener(mFavoritesTouchListener);
        }
        // The shape is touchable only while expanded. expand and collapse toggle it later.
        pickShape.setTouchable(mExpanded);

        mFavoritesPickShape = pickShape;

        // The shape is parented to the label group so it moves with the label animations.
        GraphUtils.addChild(mWorkspaceView.getWorld(), mFavoritesLabelGroup, pickShape);
    }

    private void addMoreLabel(Context context) {
        ContactProvider provider = ContactProvider.getInstance();
        // Before favorites load, no label is built and the stored fade index is left as it was.
        if (! provider.favoritesLoaded())
        {
            return;
        }
        int favorites = provider.countFavorites(context);
        int displayFavorites = provider.countDisplayFavorites(context);
        int max = mExpandedLayout.getMaxFavorites();

        // Counts favorites that don't fit on screen: the total minus the number shown, which is
        // capped at the layout maximum, and never below zero. For example, 12 favorites, 9 display
        // favorites and a max of 8 give 4.
        int more = Math.max(favorites - Math.min(displayFavorites, max), 0);

        if (DEBUG) Logger.d(TAG, "addMoreLabel max=" + max + " numFavorites=" + favorites + " numDisplayFavorites=" + displayFavorites +
                " more=" + more);

        // Clearing the index makes animateToLayoutSync skip the fade for a label that was never
        // created.
        if (more <= 0) {
            mMoreLabelFadeAnimationIndex = -1;
            return;
        }

        ContactView.BitmapText bitmapText = new ContactView.BitmapText(24.0f + 2.0f);

        String labelString = context.getResources().getString(R.string.contactshero_more);
        Vector3f centerPos = new Vector3f();

        float zDepth = -10.0f;
        float perspective = mWorkspaceView.getCamera().getPixelPerfectZ();
        float scale =  (perspective + zDepth) / perspective;

        // The label starts at the alpha of the current state, so a label built while expanded
        // shows at once.
        float alpha = mExpanded ? 1.0f : 0.0f;
        float labelLeft = mExpandedLayout.isPortrait() ? 100.0f : 270.0f;

        Bitmap bm = bitmapText.drawText(String.format(labelString, more));
        // The label's centre is put at labelLeft, using integer half-width, then scaled. For
        // example, a width of 60, labelLeft 100 and scale 0.99 give 69.3.
        float xo = (labelLeft - (bm.getWidth() / 2)) * scale;

        centerPos.set(xo, 0.0f, 0.0f);

        Shape3D s = newBitmapShape(bm, centerPos);
        // The bitmap is recycled only after newBitmapShape has returned and is not touched again.
        bm.recycle();

        mMoreLabelShape = s;

        s.setLocalScale(scale);
        s.setName("ContactsHero3D.mMoreLabelShape");
        s.setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, alpha));

        mMoreLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet, s,
                1.0f, 1.0f, 1.0f, alpha);

        GraphUtils.addChild(mWorld, mFavoritesLabelGroup, s);
    }


    /**
     * Set at once when a new direction is requested. It stays true until the world's next commit
     * after the goals are set.
     */
    private void switchingAnimationDirection() {
        mSwitchingAnimation = true;
    }

    private void hasSwitchedAnimationDirection() {
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition cause) {
                mSwitchingAnimation = false;
            }
        });
    }

    private void setAnimationFadeGoal(AnimationSet3D animationSet, int index, boolean expanding) {
        float c = expanding ? 1.0f : 0.0f;
        MaterialStateToAnimation animation = (MaterialStateToAnimation) animationSet.getAnimation(index);

        // Fades use the same 350 ms as ANIMATION_DURATION.
        animation.setGoal(1.0f, 1.0f, 1.0f, c, 0, 350);
    }

    private void setAnimationGotoGoal(AnimationSet3D animationSet, int index, Vector3f translation) {
        AnimationSet3DHelper.setGoal(animationSet, index, translation, 0L, 350L);
    }

    /**
     * A null layout animates the contact tiles back to the expanded positions and leaves titles
     * and labels alone. A non-null layout is a direction change and retargets everything.
     */
    private synchronized void animateToLayoutAsync(final Layout layout) {
        if (DEBUG) Logger.d(TAG, "animateToLayoutAsync layout=" + (layout == null ? "null" : layout.mCollapsed));

        // Set before scheduling so the layout is not refreshed while new goals apply.
        mDeferRefresh = true;

        if (layout != null) {
            switchingAnimationDirection();
        }

        // The widget's current translation is read on the commit pass itself, just before the
        // goals are built. This is so the expand goal offsets from its real position.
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

        // animateToLayoutSync must only run from a world behavior, as animateToLayoutAsync does.
        mWorld.getRenderManager().commitThreadCheck();

        boolean animateToCheckpoint = layout == null;

        if (! animateToCheckpoint) {
            boolean expanding = layout == mExpandedLayout;

            //********************************************************************//
            // Animate titles
            //********************************************************************//

            if (mMostLikelyLabelFadeAnimationIndex != -1) {
                setAnimationFadeGoal(mAnimationSet, mMostLikelyLabelFadeAnimationIndex, expanding);
            }
            // These three indices are used without a -1 check, so their animations must exist
            // before any layout change.
            setAnimationFadeGoal(mAnimationSet, mFavoritesLabelFadeAnimationIndex, expanding);
            setAnimationFadeGoal(mAnimationSet, mIconSettingsFadeAnimationIndex, expanding);
            setAnimationFadeGoal(mAnimationSet, mIconAddFavoriteFadeAnimationIndex, expanding);
            if (mIconPipeFadeAnimationIndex != -1) {
                setAnimationFadeGoal(mAnimationSet, mIconPipeFadeAnimationIndex, expanding);
            }
            if (mMoreLabelFadeAnimationIndex != -1) {
                setAnimationFadeGoal(mAnimationSet, mMoreLabelFadeAnimationIndex, expanding);
            }
            // When expanded, the backdrop fades to black at 0.8 alpha. When collapsed, it fades to
            // fully clear.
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
                // Moving by minus the widget's Y cancels its offset. For example, Y = 120 gives
                // the goal (0, -120, 0).
                v.set(0.0f, - mWidgetTranslation.getY(), 0.0f);
                AnimationSet3DHelper.setGoal(mAnimationSet, mGroupAnimationIndex, v, null,
                        0L, 350L);
                if (mMostLikelyLabelGroupAnimationIndex != -1) {
                    // The most-likely label uses Y 423 when expanded and 445 when collapsed. These
                    // match the normal portrait favorites positions.
                    v.set(0.0f, 423.0f, labelZ);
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
                mWidgetHider.moveWidgets(true, false);
            } else {
                v.set(0.0f, 0.0f, 0.0f);

                AnimationSet3DHelper.setGoal(mAnimationSet, mGroupAnimationIndex, v, null, 1.0F, 0L, 350L);

                if (mMostLikelyLabelGroupAnimationIndex != -1) {
                    v.set(0.0f, 445.0f, labelZ);
                    setAnimationGotoGoal(mAnimationSet, mMostLikelyLabelGroupAnimationIndex, v);
                }
                // Orientation is taken from the expanded layout in both branches.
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

            // Every shape in mContactShapes must carry ExtraInfo; it is dereferenced without a
            // check.
            ExtraInfo extraInfo = (ExtraInfo)s.getUserProperty(EXTRAINFO_PROP);
            ContactProvider.ContactInfo info = (ContactProvider.ContactInfo) s.getUserProperty("contactshero-info");

            Quaternion quaternion = new Quaternion();

            // Tiles take 800 ms by default. Most-likely tiles and moves back to the checkpoint use
            // the shorter 350 ms.
            long duration = 800L;
            {
                if (info != null && isMostLikely(s, info)) {
                    duration = ANIMATION_DURATION;
                } else if (animateToCheckpoint){
                    duration = ANIMATION_DURATION;
                }
            }

            // A null layout is replaced on the first pass. animateToCheckpoint was captured
            // earlier, so it stays true.
            if (layout == null) {
                layout = mExpandedLayout;
            }

            //********************************************************************//
            // Animate shade of contact tile
            //********************************************************************//

            if (extraInfo.mMaterialAnimationIndex != -1) {
                // These alphas use mExpanded, which expand and collapse set before scheduling, so
                // they target the new state.
                float materialAlpha = alphaValue(extraInfo.mY, mExpanded, extraInfo.mIsBlank);
                float tntAlpha = tileAlphaValue(extraInfo.mY, mExpanded, extraInfo.mIsBlank);

                AnimationSet3DHelper.setGoal(mAnimationSet, extraInfo.mMaterialAnimationIndex, tntAlpha, 1.0F, 1.0F, materialAlpha, 0L, 350L);
            }

            Vector3f v = layout.getPosition(i);

            float rotation = layout.getRotation(i);
            // Tiles rotate about z only.
            quaternion.setFromMayaEuler(0.0F, 0.0F, rotation);
            AnimationSet3DHelper.setGoal(mAnimationSet, extraInfo.mAnimationIndex, v, quaternion, 1.0F, 0L, duration);
        }
        // All goals set in this pass start together.
        mAnimationSet.startNow();

        // Only a direction change raised mSwitchingAnimation, so only it schedules the clear.
        if (! animateToCheckpoint) {
            hasSwitchedAnimationDirection();
        }
        if (DEBUG) Logger.d(TAG, "animateToLayoutSync end");
    }




    private synchronized void expand() {
        if (DEBUG) Logger.d(TAG, "expand mExpanded="+mExpanded);

        if (mExpanded == true) {
            return;
        }

        // The flag is set before any work, so a repeated expand returns early.
        mExpanded = true;

        if (mHelpOpenAnimator != null) {
            mHelpOpenAnimator.destroy();
            mHelpOpenAnimator = null;
        }

        ContactProvider.getInstance().openDatabase(mWorkspaceView.getContext());

        mWorkspaceView.setTouchable(false);
        mWorkspaceView.setLongClickable(false);
        mWorkspaceView.getLauncher().setGestureLayerEnabled(false);

        // The widget's screen index must map to a WorkspacePanelView child.
        WorkspacePanelView panelView = (WorkspacePanelView)mWorkspaceView.getChildAt(mWidgetInfo.screen);
        panelView.setShadowsVisible(false);

        // Created once on first expand and reused afterwards.
        if (mWidgetHider == null) {
            mWidgetHider = new WidgetHider(panelView, (HSShadowedViewShape)mParent, mWorkspaceView.getWorld());
        }

        ActivityRenderTarget target = mWorkspaceView.getLauncher().getRenderTarget();
        addSlab(mWorkspaceView.getCamera(), mWorkspaceView.getCameraGroup(), target.getWidth(), target.getHeight());

        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mSettingsIconShape, true);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mFavoritesIconShape, true);
        GraphUtils.setShapeTouchable(mWorkspaceView.getWorld(), mFavoritesPickShape, true);

        setBounceInterpolator();

        // Label groups become visible on the commit pass. This behavior is added before the layout
        // animation's behavior.
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition cause) {
                if (mMostLikelyLabelGroup != null) {
                    mMostLikelyLabelGroup.setVisible(true);
                }
                mFavoritesLabelGroup.setVisible(true);
            }
        });

        animateToLayoutAsync(mExpandedLayout);
        mWorkspaceView.animateHotseatVisibility(false);
    }

    private synchronized void collapse() {
        if (DEBUG) Logger.d(TAG, "collapse mExpanded="+mExpanded);
        if (mExpanded == false) {
            return;
        }

        mExpanded = false;

        removeHelpAnimations();

        // The out-of-box state is cleared and saved on the first collapse only.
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

        // Called last, after the collapse animation is scheduled.
        super.deactivated();
    }

    private boolean isDisplayFavorited(Shape3D s) {
        ContactProvider.ContactInfo info = (ContactProvider.ContactInfo)s.getUserProperty("contactshero-info");
        // The caller must have checked that the shape has contact info. getDropIndex does this for
        // the source.
        return info.mIsDisplayFavorite;
    }

    private boolean isMostLikely(Shape3D s, ContactProvider.ContactInfo info) {
        if (info != null && info.mMostLikely &&  mMostLikelyShowPreference) {
            ExtraInfo extraInfo = (ExtraInfo)s.getUserProperty(EXTRAINFO_PROP);
            // A contact counts as most likely only in row 0, and only when most likely is shown in
            // front.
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
        // Shapes without contact info are blanks, so this finds the last real contact. It returns
        // -1 when there is none.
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
        ExtraInfo srcExtraInfo = (ExtraInfo)srcShape.getUserProperty(EXTRAINFO_PROP);
        ExtraInfo dstExtraInfo = (ExtraInfo)dstShape.getUserProperty(EXTRAINFO_PROP);
        ContactProvider.ContactInfo dstContactInfo = (ContactProvider.ContactInfo)dstShape.getUserProperty("contactshero-info");

        DropPosition result;

        // Dropping on a blank tile appends after the last real contact.
        if (dstContactInfo == null) {
            result = new DropPosition(lastContactPosition(), true, true);
        } else {
            getShapeRect(dstShape, mShapeRect);

            // Left of the target's centre drops before it, otherwise after it. moveRight is true
            // when the source sits at a lower index. For example, source 2, target 5 and a touch
            // right of centre give (5, after, moveRight).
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

        DropPosition result;

        // A drop outside every tile is placed by height alone. Above the first shape's top it goes
        // to index 0. Below the last shape's bottom it goes after the last real contact. Anywhere
        // in between it is refused. This needs at least one contact shape.
        if (dstShape == null) {
            /*
                Dst shape is outside of the contacts area.
                See if the user has dropped in the top or in the bottom
             */
            Shape3D s = mContactShapes.get(0);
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

            // Every non-null result must come from a source that has contact info.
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
     * This is stored on each contact shape under EXTRAINFO_PROP. mX and mY are grid cells, and mY
     * == 0 is the most-likely row. A material index of -1 means the tile has no shade animation.
     */
    private static class ExtraInfo {
        int mShapeIndex;
        int mAnimationIndex;
        int mMaterialAnimationIndex;
        int mX;
        int mY;
        boolean mIsBlank;

        ExtraInfo(int shapeIndex, int animationIndex, int materialAnimationIndex, int gridX, int gridY, boolean isblank) {
            mShapeIndex = shapeIndex;
            mAnimationIndex = animationIndex;
            mMaterialAnimationIndex = materialAnimationIndex;
            this.mX = gridX;
            this.mY = gridY;
            this.mIsBlank = isblank;
        }
    }
}
