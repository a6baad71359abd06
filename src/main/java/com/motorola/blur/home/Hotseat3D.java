/*
 * Builds a 3D strip of launcher shortcut slots in a World3D scene, lying along the bottom of the
 * screen in portrait and the right edge in landscape, with slot 0 always the all apps button. The
 * constructor sizes the strip from the screen, creates a background quad, and makes one
 * HotseatItem group per slot, each with its own icon quad, highlight, shadow, drag overlay, pick
 * plane, animation set and queue behaviour for scene changes. Touch and focus on an item's pick
 * plane set a shared touched item, and the release launches that slot's intent. As drop target and
 * drag listener, the strip lifts during application or shortcut drags, records the hovered slot in
 * mDragResult, and on drop replaces that slot and writes the change to the workspace database. The
 * constructor must run before set2DView, and setDragController before any drag callback, because
 * those use mItems and mDragController.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragListener;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.ItemPosition;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.ui3dv2.PushButtonAnimationConstants;
import com.motorola.blur.home.ui3dv2.PushButtonAnimationSet;
import com.motorola.blur.home.ui3dv2.QueueBehavior;
import com.motorola.blur.home.util.DefaultHotSeatLoaderHelper;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.BlendState.BlendFactor;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.Look11ShaderState.ShaderId;
import com.motorola.ui3dv2.utils.PickShape3D;
import com.motorola.ui3dv2.utils.PixelPerfectGroup;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

//============================================================================================
//	Hotseat3D
//
//  The 3D mirror of the 2D hotseat: a strip of shortcut items along the bottom of the
//  screen (portrait) or the right edge (landscape), with the all apps button first.
//  It also acts as drop target for applications and shortcuts.
//
//============================================================================================

public class Hotseat3D extends PixelPerfectGroup implements PushButtonAnimationConstants, DropTarget, DragListener {
    private static final String TAG = "Launcher:Hotseat";
    private static final boolean DEBUG = false;
    /**
     * Animation state that ItemAnimationSet.setGoal routes to setGoalDrag; every other state goes
     * to the push button base set.
     */
    public static final int ANIMATE_STATE_DRAG = 0x20100007;

    /**
     * When true, onUp also skips the click sound and the launch, so slots only animate.
     */
    static boolean HOTSEAT_DEBUGGING = false; // Only load first hotseat shortcut

    /**
     * Shared by every item animation set and by the background fade animation.
     */
    static Interpolator DEFAULT_INTERPOLATOR = new WorkspaceView.WorkspaceInterpolator(HomeConsts.INTERPOLATOR_FACTOR);

    //----------------------------------------------------------------------------------------
    //
    // HotseatItem
    //
    //  A single hotseat slot (icon, highlight, shadow and drag overlay)
    //
    //----------------------------------------------------------------------------------------
    class HotseatItem
    extends Group
    implements Shape3D.OnTouchListener, View.OnFocusChangeListener
    {
        /**
         * Icon quad; it also holds the slot's ShortcutInfo as a user property under
         * HOTSEAT_ITEM_SHORTCUT_TAG, which getShortcut and setShortcut read and write.
         */
        QuadShape mShape = null;
        /**
         * Created only in portrait, so it stays null in landscape and ItemAnimationSet receives
         * null for the shadow there.
         */
        QuadShape mShadow = null;
        /**
         * Additive highlight that starts at scale 0.001, so it is not seen until the animation set
         * grows it.
         */
        QuadShape mSelectedHighlight = null;
        /**
         * Null for slot 0, because canAllowDropAction forbids replacing the all apps button.
         */
        QuadShape mDragOverlay = null;
        /**
         * Touch target for the slot; in portrait it is taller than the item, so presses slightly
         * below the icon still hit it.
         */
        PickShape3D mPickShape = null;
        /**
         * Per-item task queue; its instance is also the lock that getShortcut and setShortcut
         * synchronize on.
         */
        ItemUpdateBehavior mUpdateBehavior = null;

        ItemAnimationSet mAnimation = null;

		/**
		 * Slot position along the strip; 0 is the all apps button, and insertItem renumbers the
		 * items that follow an insertion.
		 */
		int mIndex = -1;

        /**
         * Texture image the icon quad draws; the update task swaps its bitmap in place, so the
         * quad never has to be rebuilt when the shortcut changes.
         */
        Es2BitmapTextureImage mIconImage = null;

        boolean mIconImageDirty = false;

		/**
		 * mInitHotSeat is true for the default build from initHotseatItems and false for items
		 * created by insertItem; it chooses where the first icon comes from.
		 */
		public HotseatItem(int index, ShortcutInfo shortcut, boolean mInitHotSeat) {
			mIndex = index;

			setName("HotseatItem["+mIndex+"]");

            // A null shortcut becomes a synthetic all apps entry with cellX equal to this slot's
            // index and cellY -1, so getShortcut never returns null for such an item.
            if (shortcut == null) {
                // Hotseat is empty, replace with the all app button
                shortcut = new ShortcutInfo();
                shortcut.cellX = mIndex;
                shortcut.cellY = -1;
                shortcut.intent = new Intent("com.motorola.blur.apps.ACTION_APPS")
                .putExtra("EXTRA_RESTORE_GROUP", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shortcut.setIcon(BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.ic_launcher_all_apps, HomeConsts.BITMAP_OPTIONS));
            }

            // Runs after mIndex is set, because init uses the index for the icon choice, the
            // highlight depth and whether a drag overlay is built.
            init(shortcut, mInitHotSeat);
		}

        /**
         * Builds the item's children and behaviours. Slot 0 always gets the all apps drawable. For
         * a default build, slots 1 to 3 get bundled placeholder drawables and any other slot the
         * missing app drawable, so the real icon arrives only once bindItems calls setShortcut.
         * Items from insertItem load their icon at once through getValidShortcutIcon, which
         * returns the missing app drawable when the intent no longer resolves.
         */
        protected void init(ShortcutInfo shortcut, boolean mInitHotSeat) {
            Vector3f translation = new Vector3f();
            mIconImage = null;
            if (mIndex == 0) {
                mIconImage = new Es2BitmapTextureImage(BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.ic_launcher_all_apps, HomeConsts.BITMAP_OPTIONS));
            } else {
                if (!mInitHotSeat) {
                    mIconImage = new Es2BitmapTextureImage(getValidShortcutIcon(getContext(), mIconCache, shortcut));
                } else {
                    if (1 == mIndex) {
                        mIconImage = new Es2BitmapTextureImage(BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.ic_launcher_hotseat1, HomeConsts.BITMAP_OPTIONS));
                    } else if (2 == mIndex) {
                        mIconImage = new Es2BitmapTextureImage(BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.ic_launcher_hotseat2, HomeConsts.BITMAP_OPTIONS));
                    } else if (3 == mIndex) {
                        mIconImage = new Es2BitmapTextureImage(BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.ic_launcher_hotseat3, HomeConsts.BITMAP_OPTIONS));
                    } else {
                        mIconImage = new Es2BitmapTextureImage(BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.ic_launcher_app_missing, HomeConsts.BITMAP_OPTIONS));
                    }
                }
            }

            // Add pick plane
            float pickHeight = isPortrait() ? (mItemHeight + 100.0f) : mItemHeight;
            mPickShape = new PickShape3D(mItemWidth, pickHeight);
            mPickShape.setName("HotseatIcon.pick");
            mPickShape.setOnTouchListener(this);
            // With an item height of 80 the pick plane is 180 tall and centred at -50, so it spans
            // -140 to +40: its top matches the item's top edge at +40 and the extra 100 pixels lie
            // only below.
            if (isPortrait()) {
                translation.set(0.0f, -50.0f,0.0f);
                mPickShape.setLocalTranslation(translation);
            }
            addChild(mPickShape);

            // Add shape
            mShape = new QuadShape(mIconWidth, mIconWidth, mIconImage);
            mShape.setUserProperty(HOTSEAT_ITEM_SHORTCUT_TAG, shortcut);
            mShape.setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, 1.0f), RenderManager.AUTO_MASK);
            mShape.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mShape.setShader(Look11ShaderState.getShaderState(ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);
            mShape.setName("HotseatItemShape["+mIndex+"]");
            addChild(mShape);

            // Add the hotseat selection highlight
            mSelectedHighlight = new QuadShape(mIconWidth, mIconWidth, mSelectedHighlightImage);
            mSelectedHighlight.setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, 1.0f), RenderManager.AUTO_MASK);
            // GL_ONE and GL_ONE add the highlight's colour to what lies behind it, so it brightens
            // the icon instead of covering it.
            mSelectedHighlight.setBlend(new BlendState(BlendFactor.GL_ONE, BlendFactor.GL_ONE));
            mSelectedHighlight.setShader(Look11ShaderState.getShaderState(ShaderId.DEFAULT_ADD, mWorld), RenderManager.AUTO_MASK);
            mSelectedHighlight.setName("HotseatItemSelectedHighlight[" + mIndex + "]");
            // Even indices get one HOTSEAT_SELECTED_HIGHLIGHT_Z_OFFSET_PX and odd indices two,
            // both from a base of -20, so neighbouring highlights never share a depth.
            float translatedZ = -20.0f + (HomeConsts.HOTSEAT_SELECTED_HIGHLIGHT_Z_OFFSET_PX * ( (mIndex % 2) + 1));
            translation.set(0.0f,0.0f,translatedZ);
            mSelectedHighlight.setLocalTranslation(translation);
            mSelectedHighlight.setLocalScale(0.001f);
            addChild(mSelectedHighlight);

            // Add the shadow (portrait only)
            if (isPortrait()) {
                // Shadow size and vertical offset are given in dp and turned into pixels here,
                // while the depth offset is already in pixels.
                mShadow = new QuadShape(Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_SHADOW_WIDTH_DP), Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_SHADOW_HEIGHT_DP), mShadowImage);
                mShadow.setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, 1.0f), RenderManager.AUTO_MASK);
                mShadow.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
                mShadow.setShader(Look11ShaderState.getShaderState(ShaderId.DEFAULT, mWorld));
                translation.set(0.0f, Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_SHADOW_Y_OFFSET_DP), HomeConsts.HOTSEAT_SHADOW_Z_OFFSET_PX);
                mShadow.setLocalTranslation(translation);
                mShadow.setName("HotseatItemShadow["+mIndex+"]");
                mShadow.setRenderState(HomeConsts.RENDER_STATE_1_1_1_0);
                addChild(mShadow);
            }

            // Only slots that may be replaced get an overlay; for slot 0 mDragOverlay stays null
            // and the animation set skips overlay animation.
            if(canAllowDropAction(mIndex, DragController.DROP_ACTION_REPLACE))
            {
                // Add replacement overlay
                mDragOverlay = new QuadShape(mIconWidth, mIconWidth, mDragOverlayImage);
                // Alpha starts at 0 to match the start values of the overlay animation that
                // animateStartDrag fades up to 1.
                mDragOverlay.setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, 0.0f));
                mDragOverlay.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
                mDragOverlay.setShader(Look11ShaderState.getShaderState(ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);
                // Five pixels in front of the icon, so the overlay draws over it during a drag.
                translation.set(0.0f,0.0f,5.0f);
                mDragOverlay.setLocalTranslation(translation);
                mDragOverlay.setName("HotseatItemDragOverlay["+mIndex+"]");
                mDragOverlay.setVisible(false);
                addChild(mDragOverlay);
            }

            // Both behaviours are added to mWorld, like every other behaviour this class creates;
            // the item's queued tasks and animations are driven through it.
            mUpdateBehavior = new ItemUpdateBehavior();
            mWorld.addBehavior(mUpdateBehavior);

            // mShadow may be null here in landscape, and mDragOverlay is null for slot 0.
            mAnimation = new ItemAnimationSet(mWorld, mDragOverlay, mShape, mSelectedHighlight, mShadow);
            mAnimation.setInterpolator(DEFAULT_INTERPOLATOR);
            mWorld.addBehavior(mAnimation);
        }

        /**
         * Reads under the same lock as setShortcut, so a caller never sees a shortcut halfway
         * through replacement; returns null when no shortcut property was ever set.
         */
        ShortcutInfo getShortcut() {
            synchronized (mUpdateBehavior) {
                Object obj = mShape.getUserProperty(HOTSEAT_ITEM_SHORTCUT_TAG);
                if (obj == null) return null;
                return (ShortcutInfo) obj;
            }
        }

        /**
         * Stores the new shortcut at once, but the icon bitmap changes only later when the update
         * queue runs the reload task.
         */
        void setShortcut(ShortcutInfo shortcut) {
            synchronized (mUpdateBehavior) {
                mShape.setUserProperty(HOTSEAT_ITEM_SHORTCUT_TAG, shortcut);
                mIconImageDirty = true;
                mUpdateBehavior.updateIcon();
            }
        }

        /**
         * Slot 0 logs an error and keeps its shortcut. Other slots accept only item types 0 and 1
         * that are ApplicationInfo or ShortcutInfo instances; anything else makes
         * getValidShortcutForItem return null and this method throw IllegalArgumentException.
         */
        public void setItemInfo(ItemInfo item) {
            if (!canAllowDropAction(mIndex, DragController.DROP_ACTION_REPLACE)) {
                Logger.e(Hotseat3D.TAG, "setItemInfo called on immutable Hotseat Button!!");
            } else {
                ShortcutInfo shortcut = getValidShortcutForItem(item);
                if (shortcut == null) {
                    throw new IllegalArgumentException("setItemInfo tried to bind Hotseat to non application");
                } else {
                    setShortcut(shortcut);
                }
            }
        }

        //----------------------------------------------------------------------------------------
        //
        //  HotseatItem.onFocusChange()
        //
        //    Support keyboard & trackball control
        //
        //----------------------------------------------------------------------------------------
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus changes are ignored while the hotseat is disabled, including the focus
            // animation.
            if (Hotseat3D.this.mEnabled) {
                if (hasFocus) {
                    setTouchedItem(this);
                } else {
                    // Clears the touched item only if it is still this one, so losing focus does
                    // not undo a touch or focus that another item has already taken.
                    if (getTouchedItem() == this) {
                        setTouchedItem(null);
                    }
                }

                // focused / unfocused states
                mAnimation.animateTo(hasFocus ? ANIMATE_STATE_FOCUSED : ANIMATE_STATE_UNFOCUSED);
            }
        }

        /**
         * Ends a press. The release animation runs only when asked for and the item is still shown
         * pressed. A launch happens only while a touched item is set, and that item is cleared
         * first, so one press launches at most once; cancel clears the touched item without
         * launching.
         */
        protected void onUp(Shape3D shape, boolean showAnimation, boolean cancel) {
            if (showAnimation && mAnimation != null &&
                    mAnimation.getAnimateState() == ANIMATE_STATE_DOWN) {
                mAnimation.animateTo(ANIMATE_STATE_UP);
            }

            // If the event was intercepted... do nothing
            if (getTouchedItem() != null) {
                setTouchedItem(null);
                ShortcutInfo shortcut = getShortcut();
                if (!cancel && shortcut != null) {
                    Intent intent = shortcut.intent;

                    if (!HOTSEAT_DEBUGGING) {
                        // The audio manager is fetched once on the first launch and then reused.
                        if (mAudioMgr == null)
                            mAudioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                        mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                        // Source bounds come from the shortcut's cellX, not from mIndex, so they
                        // follow the slot recorded in the shortcut.
                        intent.setSourceBounds(getItemRect2D(shortcut.cellX, new Rect()));
                        mContext.startActivitySafely(intent, shortcut);
                    }
                }
            }
        }

        //----------------------------------------------------------------------------------------
        //
        //  HotseatItem.getItemRect2D
        //
        //   Provides the 2D rectangle for the given hotseat item, used as the source bounds
        //   of the launched activity.
        //
        //----------------------------------------------------------------------------------------
        protected Rect getItemRect2D(int index, Rect rect) {
            // Computes the slot's screen rectangle with a top-left origin. Portrait example,
            // 480x800 screen, mItemWidth 96, mItemHeight 80: index 0 gives left 384, top 680,
            // right 480, bottom 760, so slot 0 is rightmost. In landscape every slot shares the
            // right column and slot index times item height sets the top, so slot 0 is at the top.
            if (rect == null) rect = new Rect();
            if (isPortrait()) {
                rect.left = (int) (mScreenWidth - ((index + 1) * mItemWidth));
                rect.top = (int) (mScreenHeight - mItemHeight - 40.0f);
            } else {
                rect.left = (int) (mScreenWidth - mItemWidth);
                rect.top = (int) (index * mItemHeight);
            }
            rect.right = rect.left + (int) mItemWidth;
            rect.bottom = rect.top + (int) mItemHeight;
            return rect;
        }

        /**
         * Used when a release comes before any pressed state: press and launch at once, then
         * finish the visual release later.
         */
        protected void onDownUp() {
            onDown();

            // Release right away (launches the shortcut without the release animation)
            onUp(mShape, false, false);

            // Play the release animation shortly afterwards
            mContext.getHandler().postDelayed(new Runnable() {
                public void run() {
                    onUp(mShape, true, true);
                }
            }, 20L);
        }

        /**
         * Puts the item into the pressed animation and makes it the touched item, which onUp needs
         * before it will launch.
         */
        protected void onDown() {
            if (mAnimation != null) {
                mAnimation.animateTo(ANIMATE_STATE_DOWN);
            }
            setTouchedItem(this);
        }

        /**
         * Activates the item as a full press and release for callers that select it without a
         * touch stream.
         */
        public void onSelected(View v) {
            onDownUp();
        }

        //----------------------------------------------------------------------------------------
        //
        //  HotseatItem.onTouch()
        //
        //    Support touch control
        //
        //----------------------------------------------------------------------------------------
        @Override
        public void onTouch(Shape3D shape, MotionEvent3D event) {
            // Touches are ignored while the hotseat is disabled or hidden, or when the shape or
            // event is null.
            if (Hotseat3D.this.mEnabled && Hotseat3D.this.mVisible && shape != null && event != null) {
                switch (event.getAction()) {
                    case ACTION_DOWN:
                        // Down only records the touched item; the pressed animation comes later
                        // from Hotseat3D.onShowPress, which calls onDown.
                        setTouchedItem(this);
                        break;

                    case ACTION_UP:
                        switch (mAnimation.getAnimateState()) {
                            case ANIMATE_STATE_DOWN:
                                // Make sure the rise of the shape triggers
                                onUp(shape, true /*animate*/, event.getHitShape() == null);
                                break;
                            default:
                                // Not pressed yet, so do a down followed by an up
                                onDownUp();
                                break;
                        }
                        break;

                    case ACTION_CANCEL:
                        // A cancel suppresses the launch only when the event has no hit shape.
                        onUp(shape, true, event.getHitShape() == null);
                        break;

                    default:
                        break;
                }
            }
        }

        //------------------------------------------------------------------------------------
        //
        // ItemAnimationSet
        //
        //    Sets up the animation sets for the dock button
        //
        //------------------------------------------------------------------------------------
        class ItemAnimationSet
        extends PushButtonAnimationSet
        {
            /**
             * Moves and scales the whole item group, apart from the push button material
             * animations the base set drives.
             */
            GotoAnimation mGroupAnimation = null;
            /**
             * Added to this set when an overlay exists, so startNow drives the overlay fade
             * together with the button, highlight and shadow.
             */
            MaterialStateToAnimation mDragOverlayAnimation = null;
            Shape3D mDragOverlay = null;

            public ItemAnimationSet(World3D world, Shape3D dragOverlay, Shape3D button, Shape3D selectedHighlight, Shape3D shadow) {
                super(world, button, selectedHighlight, shadow);

                mGroupAnimation = new GotoAnimation(HotseatItem.this);
                Hotseat3D.this.mWorld.addBehavior(mGroupAnimation);

                if (dragOverlay != null) {
                    mDragOverlay = dragOverlay;
                    // Starts at alpha 0, matching the overlay's initial material.
                    mDragOverlayAnimation = new MaterialStateToAnimation(mDragOverlay.getMaterial(RenderManager.AUTO_MASK), 1.0f, 1.0f, 1.0f, 0.0f);
                    super.addAnimation(mDragOverlayAnimation);
                }
            }

            /**
             * Moves the whole item group to translation with a uniform scale over duration
             * milliseconds; updateItemPositions and hintDragAction use it to lay out or bump
             * slots.
             */
            public void animateTo(Vector3f translation, float scale, long duration) {
                mGroupAnimation.animateTo(translation, null, scale, 0, duration);
            }

            //------------------------------------------------------------------------------------
            //
            // ItemAnimationSet.animateStartDrag()
            //
            //    Animates the hotseat item when a drag is started.
            //
            //------------------------------------------------------------------------------------
            public void animateStartDrag(boolean dragging, long duration) {
                // dragging is true only when the hotseat accepts the drag. Then the overlay is
                // shown through the item's queue and fades to opaque while the shadow fades out.
                // In every case the button fades to half alpha, so, for instance, a drag the
                // hotseat does not take dims the icons without showing overlays.
                if (dragging) {
                    // Handle drag over overlay
                    if (mDragOverlay != null) {
                        HotseatItem.this.mUpdateBehavior.execute(new Runnable() {
                            public void run() {
                                mDragOverlay.setVisible(true);
                            }
                        });
                        AnimationSet3DHelper.setGoal(mDragOverlayAnimation, 1.0f, 1.0f, 1.0f, 1.0f, 0, duration);
                    }
                    // Fade out the shadow
                    AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1.0f, 1.0f, 1.0f, 0.0f, 0, duration);
                }

                // Fade button out
              AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1.0f, 1.0f, 1.0f, 0.5f, 0, duration);
              // Finished restart the animations
                startNow();
            }

            /**
             * Reverses animateStartDrag: the overlay is hidden through the queue and its alpha
             * goal returns to 0, while shadow and button return to full opacity.
             */
            public void animateEndDrag(long duration) {
                // remove drag overlay
                if (mDragOverlay != null) {
                    HotseatItem.this.mUpdateBehavior.execute(new Runnable() {
                        public void run() {
                            mDragOverlay.setVisible(false);
                        }
                    });
                    AnimationSet3DHelper.setGoal(mDragOverlayAnimation, 1.0f, 1.0f, 1.0f, 0.0f, 0, duration);
                }

                AnimationSet3DHelper.setGoal(mShadowMaterialAnimation, 1.0f, 1.0f, 1.0f, 1.0f, 0, duration);
              AnimationSet3DHelper.setGoal(mButtonMaterialAnimation, 1.0f, 1.0f, 1.0f, 1.0f, 0, duration);

              // Finished restart the animations
                startNow();
            }

            //
            // 3D Dock Item Animation Set derived methods
            //
            @Override
            public void setGoal(int animateState) {
                // Only ANIMATE_STATE_DRAG is handled here; every other state keeps the push button
                // behaviour of the base set.
                switch (animateState) {
                    case Hotseat3D.ANIMATE_STATE_DRAG: setGoalDrag(); break;
                    default: super.setGoal(animateState); break;
                }
            }
            /**
             * Sets no goals, so entering the drag state leaves the current goals as they are.
             */
            protected void setGoalDrag() {
                // empty
            }
        }

        class ItemUpdateBehavior
        extends QueueBehavior
        {
            /**
             * Requested touchability for the pick shape, applied only when mUpdateEnabledTask runs
             * on the queue.
             */
            boolean mEnabled = true;
            /**
             * Collapses reload requests: while one reload is queued, further updateIcon calls add
             * nothing, and the queued task reads the latest shortcut when it runs.
             */
            boolean mIconDirty = false;

            public void updateIcon() {
                synchronized (this) {
                    if (!mIconDirty) {
                        mIconDirty = true;
                        execute(mUpdateIconTask);
                    }
                }
            }

            /**
             * The flag is stored now, but the pick shape changes only when the queue runs the
             * task.
             */
            public void setEnabled(boolean enabled) {
                mEnabled = enabled;
                execute(mUpdateEnabledTask);
            }

            private final Runnable mUpdateIconTask = new Runnable() {
                public void run() {
                    // Swaps the bitmap on the existing image, so the quad keeps its texture; a
                    // shortcut whose intent no longer resolves shows the missing app drawable.
                    mIconImage.setBitmapByRef(getValidShortcutIcon(getContext(), mIconCache, getShortcut()), null);
                    synchronized (this) {
                        mIconDirty = false;
                    }
                }
            };

            private final Runnable mUpdateEnabledTask = new Runnable() {
                public void run() {
                    mPickShape.setTouchable(mEnabled);
                }
            };
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    //  DragResult
    //
    //--------------------------------------------------------------------------------------------
    static class DragResult
    {
        /**
         * -1 means no slot is targeted; onDragOver sets both fields, and onDragExit and onDrop
         * reset them.
         */
        public int mItemIndex = -1;
        public int mItemAction = DragController.DROP_ACTION_NONE;

        @Override
        public String toString() {
            return  "item["+mItemIndex+"] action=" + mItemAction;
        }
    }

	//----------------------------------------------------------------------------------------
	//
	// Hotseat
	//
	//----------------------------------------------------------------------------------------
    protected HomeActivity mContext = null;

    /**
     * Scene world that every behaviour and animation of this class is added to.
     */
    protected World3D mWorld = null;

    protected AudioManager mAudioMgr = null;

    /**
     * Background quad; its material is the one mBGAnimation fades, so the fade changes the
     * background's alpha.
     */
    protected QuadShape mBG = null;
    /**
     * Shadow, highlight and overlay textures are created once and shared by every item.
     */
    protected Texture2DState mShadowImage = null;
    protected Texture2DState mSelectedHighlightImage = null;
    protected Texture2DState mDragOverlayImage = null;

    //----------------------------------------------------------------------
    // keeps track of the screen size
    //----------------------------------------------------------------------
    protected float mScreenWidth = 0;
    protected float mScreenHeight = 0;

    //----------------------------------------------------------------------
    // our dimensions
    //----------------------------------------------------------------------
    protected float mWidth = 0;
    protected float mHeight = 0;

    //----------------------------------------------------------------------
    // Background dimensions (larger w/ shadow)
    //----------------------------------------------------------------------
    protected float mBGWidth = 0;
    protected float mBGHeight = 0;

    //----------------------------------------------------------------------
    // each hotseat item dimensions
    //----------------------------------------------------------------------
    protected float mItemWidth = 0;
    protected float mItemHeight = 0;

    //----------------------------------------------------------------------
    // each hotseat icon dimensions
    //----------------------------------------------------------------------
    protected float mIconWidth = 0;
    /**
     * Vertical offset given to every item in portrait by getItemPosition.
     */
    protected float mIconPaddingBottom = 0;

    //---------------------------------------------------------------------
    // position
    // portrait:  (x) centered, (y) bottom of the screen
    // landscape: (x) right edge of the screen, (y) centered
    //---------------------------------------------------------------------
    protected float mPositionX = 0.0f;
    protected float mPositionY = 0.0f;

    //---------------------------------------------------------------------
    // positions for the background texture
    //---------------------------------------------------------------------
    protected float mBGPositionX = 0.0f;
    protected float mBGPositionY = 0.0f;

    //---------------------------------------------------------------------
    // Container region - used for drag and drop
    //---------------------------------------------------------------------
    protected RectF mRectF = new RectF();
    protected RectF mTempRectF = new RectF();

    //---------------------------------------------------------------------
    // containers dock items
    //---------------------------------------------------------------------
    protected static ArrayList<HotseatItem> mItems = null;

    //----------------------------------------------------------------------
    // background animator
    //----------------------------------------------------------------------
    protected MaterialStateToAnimation mBGAnimation = null;

    //----------------------------------------------------------------------
    // Dock update behavior
    //----------------------------------------------------------------------
    protected QueueBehavior mUpdateBehavior = null;

    //----------------------------------------------------------------------
    // IconCache
    //----------------------------------------------------------------------
    protected IconCache mIconCache = null;

    //----------------------------------------------------------------------
    // 2D view matching
    //----------------------------------------------------------------------
    protected ViewGroup mHotseat2D = null;

    //----------------------------------------------------------------------
    // DragController
    //----------------------------------------------------------------------
    protected DragController mDragController = null;

    //----------------------------------------------------------------------
    // Drag result
    //----------------------------------------------------------------------
    protected DragResult mDragResult = new DragResult();

    //----------------------------------------------------------------------
    // misc
    //----------------------------------------------------------------------
    protected boolean mEnabled = true;
    protected boolean mVisible = true;
    /**
     * True only from onDragStart of an accepted application or shortcut drag until onDragEnd; it
     * gates hitTest, onDragEnter and onDragOver.
     */
    protected boolean mDragActive = false;
    /**
     * Last state given to animateTo, so repeated requests for the same state do nothing.
     */
    protected int mAnimateState = 0;
    /**
     * Item currently pressed or focused, shared by all items; onUp launches only while it is set.
     */
    protected HotseatItem mTouchedItem = null;

    //----------------------------------------------------------------------
    // constants
    //----------------------------------------------------------------------
    private static final String HOTSEAT_ITEM_SHORTCUT_TAG = "hs_shortcut";

	//--------------------------------------------------------------------------------------------
	// Hotseat.Hotseat()
	//--------------------------------------------------------------------------------------------
	public Hotseat3D(HomeActivity context, IconCache iconCache, World3D world, float screenWidth, float screenHeight) {
		// mContext must be set before init, because initDimensions and the items read resources
		// and the camera through it.
		super();

        //----------------------------------------------------------------------
        // remember our home activity context for communications back to
        // our main UI.
        //----------------------------------------------------------------------
        mContext = context;
        mIconCache = iconCache;

        //----------------------------------------------------------------------
        // initialize this component
        //----------------------------------------------------------------------
        init(world, screenWidth, screenHeight);
	}

    /**
     * Anything that is not an ItemInfo, null included, is rejected before its type is looked at.
     */
    public static boolean canAccept(Object dropInfo) {
        if (!(dropInfo instanceof ItemInfo)) {
            return false;
        }
        return canAcceptItem((ItemInfo) dropInfo);
    }

    /**
     * A null item throws NullPointerException here; canAccept screens null out first.
     */
    public static boolean canAcceptItem(ItemInfo item) {
        // only applications (0) and shortcuts (1)
        switch (item.itemType) {
            case 0:
            case 1:
            	return true;

            default:
                return false;
        }
	}

    /**
     * Treats the shortcut's cellX as its slot index, so long press is allowed on every slot but 0.
     */
    public static boolean canAllowLongPress(ShortcutInfo shortcutInfo) {
        return canAllowDropAction(shortcutInfo.cellX, DragController.DROP_ACTION_REPLACE);
    }

	// The all apps button (index 0) cannot be replaced
	public static boolean canAllowDropAction(int itemIndex, int dropAction) {
		// For example, (3, replace) gives true, (0, replace) gives false, and slot 0 with any
		// other action gives true.
		return ((dropAction != DragController.DROP_ACTION_REPLACE) || (itemIndex != 0));
	}

    /**
     * A shortcut counts as valid when it is not null and the package manager resolves its intent
     * to an activity.
     */
    static boolean validateShortcut(Context context, ShortcutInfo shortcut) {
        return shortcut != null &&
            context.getPackageManager().resolveActivity(shortcut.intent, 0) != null;
    }

    /**
     * Falls back to the missing app drawable when the shortcut is null or its intent no longer
     * resolves; otherwise the icon comes from the shortcut through the icon cache.
     */
    static Bitmap getValidShortcutIcon(Context context, IconCache iconCache, ShortcutInfo shortcut) {
        if (!validateShortcut(context, shortcut)) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_launcher_app_missing,
                    HomeConsts.BITMAP_OPTIONS);
        }

        int cellX = shortcut.cellX;
        return shortcut.getIcon(iconCache);
    }

	/**
	 * Item type is checked first, so an ApplicationInfo whose type is neither 0 nor 1 gives null.
	 * Applications are wrapped in a new ShortcutInfo on each call, while shortcuts are returned as
	 * the same object the caller passed.
	 */
	public static ShortcutInfo getValidShortcutForItem(ItemInfo itemInfo) {
		if (canAcceptItem(itemInfo)) {
			if (itemInfo instanceof ApplicationInfo) {
				itemInfo = new ShortcutInfo((ApplicationInfo)itemInfo);
				return (ShortcutInfo) itemInfo;
			}
			else if (itemInfo instanceof ShortcutInfo) {
				return (ShortcutInfo) itemInfo;
			}
		}
		return null;
	}

    /**
     * Slot 0 and any index outside 1 to 4 map to the all apps button id, so for example slots 5
     * and 6 would both get that id.
     */
    static int getValid2dViewId(int itemIndex) {
        switch (itemIndex) {
            case 1: return R.id.hotseat1;
            case 2: return R.id.hotseat2;
            case 3: return R.id.hotseat3;
            case 4: return R.id.hotseat4;
            case 0:
            default: return R.id.all_apps_button;
        }
    }
	
    //--------------------------------------------------------------------------------------------
    //
    //  Hotseat.init()
    //
    //    Initializes the Hotseat.
    //
    //--------------------------------------------------------------------------------------------
    void init(World3D world, float screenWidth, float screenHeight) {
        // The world must be set first: the update queue, the background animation and every item
        // register their behaviours with it.
        mWorld = world;

        // Textures are built only when still null, so they are kept if init runs again.
        if (mShadowImage == null) {
            mShadowImage = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.item_shadow, HomeConsts.BITMAP_OPTIONS));
        }

        if (mSelectedHighlightImage == null) {
            mSelectedHighlightImage = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.hs_selected, HomeConsts.BITMAP_OPTIONS));
        }

        if (mDragOverlayImage == null) {
            mDragOverlayImage = new Texture2DState(new Es2BitmapTextureImage(
                    R.drawable.ic_edit_add_icon, HomeConsts.BITMAP_OPTIONS));
        }

        mUpdateBehavior = new QueueBehavior();
        mWorld.addBehavior(mUpdateBehavior);

        //----------------------------------------------------------------------
        // make the dimensions for the hotseat
        //----------------------------------------------------------------------
        initDimensions(screenWidth, screenHeight);

        //----------------------------------------------------------------------
        // setup the background
        //----------------------------------------------------------------------
        Vector3f translation = new Vector3f();

        //----------------------------------------------------------------------
        // make the background for the hotseat
        //----------------------------------------------------------------------
        mBG = new QuadShape(mBGWidth, mBGHeight,  new Texture2DState(
                new Es2BitmapTextureImage(R.drawable.hs_bkgnd, HomeConsts.BITMAP_OPTIONS)));

        //----------------------------------------------------------------------
        // set the default properties for our background
        //----------------------------------------------------------------------
        MaterialState material = new MaterialState(1, 1, 1, 1);
        // The same material object is handed to mBGAnimation below, which is how the fade reaches
        // the background.
        mBG.setMaterial(material, RenderManager.AUTO_MASK);
        mBG.setBlend(new BlendState(
                BlendFactor.GL_SRC_ALPHA,
                BlendFactor.GL_ONE_MINUS_SRC_ALPHA));

        //---------------------------------------------------------------------
        // set the shader
        //---------------------------------------------------------------------
        mBG.setShader(Look11ShaderState.getShaderState(
                ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);

        //----------------------------------------------------------------------
        // create the animator for fading in/out the background
        //----------------------------------------------------------------------
        mBGAnimation = new MaterialStateToAnimation(material);
        mBGAnimation.setInterpolator(DEFAULT_INTERPOLATOR);
        mWorld.addBehavior(mBGAnimation);

        //----------------------------------------------------------------------
        // set the position of the background
        //----------------------------------------------------------------------
        translation.set(mBGPositionX,mBGPositionY, 0.0f);
        mBG.setLocalTranslation(translation);

        //----------------------------------------------------------------------
        // name the background
        //----------------------------------------------------------------------
        mBG.setName("HotSeatBG");

        //----------------------------------------------------------------------
        // add it as a child of this composite group
        //----------------------------------------------------------------------
        addChild(mBG);

        //----------------------------------------------------------------------
        // rotate the background in landscape mode
        //----------------------------------------------------------------------
        if (!isPortrait()) {
            // In landscape the background, sized as a horizontal strip, is turned by -90 degrees
            // to lie along the vertical strip.
            Quaternion rot = new Quaternion();
            rot.setFromMayaEuler(0, 0, -90);
            mBG.setLocalRotation(rot);
        }

        ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        // Default shortcuts supply the slots after the all apps button; the real shortcuts arrive
        // later through bindItems.
        shortcuts.addAll(DefaultHotSeatLoaderHelper.getDefaultHotSeatShortcuts(mContext));

        if (mItems == null) {
            mItems = new ArrayList<HotseatItem>();
        } else {
            mItems.clear();
        }

        initHotseatItems(mItems, shortcuts); 
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.initDimensions()
    //
    //   Calculates the dimensions for the hotseat.  The way it works is dependent on the orientation.
    //
    //--------------------------------------------------------------------------------------------
    private void initDimensions(float screenWidth, float screenHeight) {
        // Example, portrait 480x800: mWidth 480 and mPositionY -400 + mHeight/2. The container
        // region is the bottom band from y 800 - mHeight to 800 across the full width.
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;

        //----------------------------------------------------------------------
        // determine the size of the hotseat icons for both landscape and portrait
        // Portrait mode: horizontal strip driven with a fixed height
        //----------------------------------------------------------------------
        mWidth = screenWidth;                                           // make width fill entire screen
        mHeight = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_HEIGHT_DP);
        mIconWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_ICON_WIDTH_DP);

        mIconPaddingBottom = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_ICON_PADDING_BOTTOM_DP);

        mPositionX = 0.0f;
        mPositionY = -screenHeight / 2 + mHeight / 2;

        // Container region
        mRectF.left = 0;
        mRectF.top = mScreenHeight - mHeight;
        mRectF.right = mScreenWidth;
        mRectF.bottom = mScreenHeight;

        // x pos: center BG
        // y pos: align with the origin minus 1/2 of the containing shape
        mBGWidth = mWidth * 1.1f;
        mBGHeight = HomeConsts.HOTSEAT_BG_HEIGHT_PX;
        mBGPositionX = 0.0f;
        // Before the offset, the background's bottom edge sits at -mHeight/2, the strip's own
        // bottom, because its centre is raised by (mBGHeight - mHeight)/2.
        mBGPositionY = (mBGHeight - mHeight) / 2 + HomeConsts.HOTSEAT_BG_Y_OFFSET_PX;

        //----------------------------------------------------------------------
        // landscape mode: vertical strip driven with a fixed width
        //----------------------------------------------------------------------
        if (screenWidth > screenHeight) {
            // Example, landscape: a cell height of 100 and padding of 10 give mHeight (100 + 10) *
            // 4 = 440.
            Resources res = mContext.getResources();
            mWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_WIDTH_DP);
            mHeight = (res.getDimensionPixelSize(R.dimen.workspace_cell_height) +
                    res.getDimensionPixelSize(R.dimen.workspace_padding)) * 4;

            // x pos: against the right edge, with a slight gap (-5.0f) to the workspace
            // y pos: center screen
            mPositionX = screenWidth / 2 - mWidth / 2 + HomeConsts.HOTSEAT_LANDSCAPE_X_OFFSET_PX;
            mPositionY = (screenHeight - mHeight) / 2;

            // container region
            mRectF.left = mScreenWidth - mWidth / 2;
            mRectF.top = 0;
            mRectF.right = mScreenWidth;
            mRectF.bottom = mScreenHeight;

            // x pos: against the right edge
            // y pos: center screen
            mBGPositionX = screenWidth / 2 - mBGWidth / 2;
            mBGPositionY = 0.0f;
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.updateItemDimensions()
    //
    //   Updates the dimensions for an item.  This is used to accommodate items that are added or
    //   removed from the hotseat.
    //
    //--------------------------------------------------------------------------------------------
    private void updateItemDimensions(int itemCount) {
        // Size the items for at least 4 slots
        if (itemCount < 4) itemCount = 4;

        mItemWidth = mWidth / itemCount;
        mItemHeight = mHeight;

        if (!isPortrait()) {
            mItemWidth = mWidth;
            mItemHeight = mHeight / itemCount;
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.initHotseatItems()
    //
    //--------------------------------------------------------------------------------------------
    private void initHotseatItems(ArrayList<HotseatItem> items, ArrayList<ShortcutInfo> shortcuts) {
        // Item sizes must be known before the items are built, so the all apps button is counted
        // here as one extra shortcut.
        int index = 0;

        updateItemDimensions(shortcuts.size() + 1);

        //----------------------------------------------------------------------
        // Add the "all apps" button
        //----------------------------------------------------------------------
        items.add(new HotseatItem(index++, null, true));

        //----------------------------------------------------------------------
        // add the default shortcuts
        //----------------------------------------------------------------------
        for (ShortcutInfo shortcut : shortcuts) {
            items.add(new HotseatItem(index, shortcut, true));
            index++;

            // With HOTSEAT_DEBUGGING set, index reaches 2 after the first shortcut and the loop
            // stops.
            if (HOTSEAT_DEBUGGING && index > 1) {
                break;
            }
        }

        //----------------------------------------------------------------------
        // position the items for the given orientation
        //----------------------------------------------------------------------
        Vector3f translation = new Vector3f();

        ItemPosition itemPos = new ItemPosition();

        itemPos.mParentWorldZ = mContext.getCamera().getPixelPerfectZ();

        //---------------------------------------------------------------------
        // go through each item making sure they are in the right position
        // and add it to the items
        //---------------------------------------------------------------------
        for (HotseatItem item : mItems) {
            getItemPosition(item.mIndex, itemPos);

            translation.set(itemPos.mX, itemPos.mY, itemPos.mZ);

            item.setLocalTranslation(translation);

            addChild(item);
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.getItemPosition()
    //
    //   Based on the orientation, position the hotseat items.
    //
    //--------------------------------------------------------------------------------------------
    protected ItemPosition getItemPosition(int itemIndex, ItemPosition itemPos) {
        // Example, portrait, mWidth 480, mItemWidth 120: index 0 gives x 180, index 1 gives 60,
        // index 3 gives -180, so slots run right to left. In landscape with mHeight 440 and
        // mItemHeight 110, index 0 gives y 165, and higher indices go down.
        itemPos.mParentWorldZ = mContext.getCamera().getPixelPerfectZ();

        if (isPortrait()) {
            itemPos.mX = (-itemIndex * mItemWidth) + (mWidth / 2)- (mItemWidth / 2);
            itemPos.mY = mIconPaddingBottom;
        } else {
            itemPos.mX = 0;
            itemPos.mY = (-itemIndex * mItemHeight) + (mHeight / 2) - (mItemHeight / 2);
        }
        itemPos.mZ = 3.0f;
        return itemPos;
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.initPosition()
    //--------------------------------------------------------------------------------------------
    public void initPosition() {
        // The group is moved off the pixel-perfect depth by HOTSEAT_Z_OFFSET_PX, and position and
        // size are multiplied by zPos/ppZ. For example, with a pixel-perfect z of -2000 and an
        // offset of 100, zPos is -1900 and scale 0.95.
        float ppZ = mContext.getCamera().getPixelPerfectZ();
        
        final float zPos = ppZ + HomeConsts.HOTSEAT_Z_OFFSET_PX;
        final float scale = (zPos / ppZ);

        // Group and background transforms change on the update queue instead of in this call.
        mUpdateBehavior.execute(new Runnable() {
            public void run() {
                Vector3f translation = new Vector3f();
                translation.set(mPositionX * scale, mPositionY * scale, zPos);
                setLocalTranslation(translation);

                setLocalScale(scale);

                if (mBG != null) {
                    // the background sits further back (z = -2528)
                    float backScale = (ppZ + HomeConsts.HOTSEAT_BG_Z_OFFSET_PX) / ppZ;
                    // diffScale compares the background's depth with the group's; if it were 1,
                    // bgX would reduce to mBGPositionX and bgY to mBGPositionY plus
                    // HOTSEAT_BG_Y_OFFSET_PX.
                    float diffScale = ((zPos + HomeConsts.HOTSEAT_BG_Z_OFFSET_PX)/zPos);
                    float bgX = (mBGPositionX * diffScale) + ((diffScale - 1.0f) * mPositionX * scale);
                    float bgY = (mBGPositionY * diffScale) + ((diffScale - 1.0f) * mPositionY * scale) + (HomeConsts.HOTSEAT_BG_Y_OFFSET_PX * diffScale);
                    translation.set(bgX, bgY, HomeConsts.HOTSEAT_BG_Z_OFFSET_PX);
                    mBG.setLocalTranslation(translation);

                    mBG.setLocalScale(backScale);

                    Logger.d(TAG, "scale=", scale, " bgScale=", (ppZ + HomeConsts.HOTSEAT_BG_Z_OFFSET_PX),"/",
                            ppZ, "=", backScale,
                            " BGPos=", mBGPositionY, " scaledYpos=", bgY, " hotseatPos=", mPositionY);
                }
            }
        });

        // Runs at once, not through the queue, and animates every item into its slot.
        updateItemPositions();
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.updateItemPositions()
    //--------------------------------------------------------------------------------------------
    public void updateItemPositions() {
        // Slots are re-sized from the current item count, which counts as at least four, and every
        // item animates to its slot over 400 ms; drop and exit paths use this to undo drag hints.
        updateItemDimensions(mItems.size());

        ItemPosition itemPos = new ItemPosition();
        itemPos.mParentWorldZ = mContext.getCamera().getPixelPerfectZ();

        for (HotseatItem item : mItems) {
            getItemPosition(item.mIndex, itemPos);
            Vector3f translation = itemPos.getTranslation(new Vector3f());
            float scale = itemPos.getScale();
            item.mAnimation.animateTo(translation, scale, 400);
        }
    }

    //----------------------------------------------------------------------
    // PUBLIC METHODS
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------
    // Hotseat.getContext()
    //--------------------------------------------------------------------------------------------
    public Context getContext() {
        return mContext;
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.getHeight()
    //--------------------------------------------------------------------------------------------
    public float getHeight() {
        return mHeight;
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.getWidth()
    //--------------------------------------------------------------------------------------------
    public float getWidth() {
        return mWidth;
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.isPortrait()
    //--------------------------------------------------------------------------------------------
    public boolean isPortrait() {
        // A square screen counts as landscape here.
        return(mScreenHeight > mScreenWidth);
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.setIconCache(IconCache iconCache)
    //--------------------------------------------------------------------------------------------
    public void setIconCache(IconCache iconCache) {
        mIconCache = iconCache;
    }

    public ShortcutInfo getTouchedItemInfo() {
        // Null when nothing is touched.
        return mTouchedItem != null ? mTouchedItem.getShortcut() : null;
    }

    public HotseatItem getTouchedItem() {
        return mTouchedItem;
    }

    //----------------------------------------------------------------------
    // Hotseat.setTouchedItem()
    //----------------------------------------------------------------------
    protected void setTouchedItem(HotseatItem item) {
        mTouchedItem = item;
    }

    //----------------------------------------------------------------------
    // Hotseat.onShowPress()
    //----------------------------------------------------------------------
    public void onShowPress() {
        // Turns the recorded touch into the pressed animation; HotseatItem.onTouch only records
        // the touched item on down.
        if (mTouchedItem != null) {
            mTouchedItem.onDown();
        }
    }

    public void set2DView(View hotseat2d) {
        // The 2D container must be a ViewGroup because child views are found and added by index.
        if (!(hotseat2d instanceof ViewGroup)) {
            throw new IllegalArgumentException("Hotseat2d must be a container!");
        }
        mHotseat2D = (ViewGroup)hotseat2d;

        for (HotseatItem item : mItems) {
            bind2DChildView(item);
        }
    }

    protected void bind2DChildView(HotseatItem item) {
        // Child count is read before any view is added, so it is the count from before this
        // binding.
        int num_2d_views = mHotseat2D.getChildCount();
        int num_3d_views = mItems.size();

        int index = item.mIndex;
        HotseatItem2D child;

        if (item.mIndex < num_2d_views) {
            // In portrait children are taken in reverse, because 3D slot 0 is rightmost; with five
            // children, slot 0 binds child 4 and slot 4 binds child 0.
            if (isPortrait()) {
                child = (HotseatItem2D) mHotseat2D.getChildAt(num_2d_views - index - 1);
            } else {
                child = (HotseatItem2D) mHotseat2D.getChildAt(index);
            }
        } else {
            child = new HotseatItem2D(mContext, null);
            if (isPortrait()) {
                // A new portrait child goes in front, so the reverse mapping still holds: with six
                // children, slot 5 binds child 0.
                mHotseat2D.addView(child, 0);
            } else {
                mHotseat2D.addView(child);
            }
        }
        LinearLayout.LayoutParams lp;
        if (isPortrait()) {
            // Divides by the actual item count, without the minimum of four that
            // updateItemDimensions applies.
            lp = new LinearLayout.LayoutParams((int)mWidth / num_3d_views, (int)mHeight);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
        } else {
            lp = new LinearLayout.LayoutParams((int)mWidth, (int)mHeight / num_3d_views);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
        }
        child.setLayoutParams(lp);

        child.setId(getValid2dViewId(item.mIndex));
        // Links the 2D view to this 3D item, so both refer to the same slot.
        child.setProxy(item);
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.setDragController()
    //
    // Registers the hotseat as drop target and drag listener.
    //
    //--------------------------------------------------------------------------------------------
    public void setDragController(DragController dragController) {
        // Registers only when the controller differs from the current one, so passing the same
        // controller twice adds no second registration.
        if (dragController != mDragController) {
            mDragController = dragController;
            mDragController.addDropTarget(this, false);
            mDragController.addDragListener(this);
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.setEnabled()
    //
    // Enables or disables the items.  When disabled, the pick-planes don't respond to touches.
    //
    //--------------------------------------------------------------------------------------------
    public void setEnabled(boolean enabled) {
        // The flag changes at once; each pick shape follows when its item's queue runs.
        mEnabled = enabled;
        for (HotseatItem item : mItems) {
            item.mUpdateBehavior.setEnabled(enabled);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.revalidateItems()
    //--------------------------------------------------------------------------------------------
    public void revalidateItems() {
        // Items whose intent no longer resolves get their own shortcut set again, which queues an
        // icon reload showing the missing app drawable; valid items are left alone.
        for (HotseatItem item : mItems) {
            ShortcutInfo shortcutInfo = item.getShortcut();
            if (! validateShortcut(getContext(), shortcutInfo)) {
                item.setShortcut(shortcutInfo);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.bindItems()
    //
    //  Binds the given items to the hotseat slots matching their cellX (the all apps
    //  button at index 0 is skipped).
    //
    //--------------------------------------------------------------------------------------------
    public void bindItems(ArrayList<ItemInfo> currentHotseats) {
        // cellX picks the slot; slot 0 and indices beyond the list are skipped, and item types
        // other than applications and shortcuts make setItemInfo throw.
        for (ItemInfo info : currentHotseats) {
            if (info.cellX > 0 && info.cellX < mItems.size()) {
                HotseatItem item = mItems.get(info.cellX);
                item.setItemInfo(info);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.replaceItem()
    //--------------------------------------------------------------------------------------------
    public void replaceItem(ShortcutInfo sc, ItemInfo info) {
        // The old shortcut must be non-null and in container -200, the same container value the
        // database writes use; its cellX then chooses the slot.
        if (sc == null) {
            throw new IllegalArgumentException("Hotseat ReplaceItem old shortcut is NULL");
        }
        // -200 is the hotseat container
        if (sc.container != -200L) {
            throw new IllegalArgumentException("Hotseat ReplaceItem wrong shortcut container="+sc.container);
        }
        replaceItem(sc.cellX, info);
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.replaceItemByLongPress()
    //--------------------------------------------------------------------------------------------
    public void replaceItemByLongPress(ShortcutInfo sc, ItemInfo info) {
        // Same checks as replaceItem plus a range check on cellX; unlike replaceItem(HotseatItem,
        // ItemInfo), it does not re-animate the slots afterwards.
        if (sc == null) {
            throw new IllegalArgumentException("Hotseat ReplaceItem old shortcut is NULL");
        }
        if (sc.container != -200L) {
            throw new IllegalArgumentException("Hotseat ReplaceItem wrong shortcut container="+sc.container);
        }
        int index = sc.cellX;
        if (index < 0 || index >= mItems.size()) {
            throw new IllegalArgumentException("Hotseat Replace Item: Index out of range="+index);
        }
        HotseatItem item = mItems.get(index);

        ShortcutInfo sc2 = item.getShortcut();

        // The old database row is deleted only when the new item has a different id; with the same
        // id the row is kept and moved.
        if (sc2 != null && sc2.id != info.id) {
            // TODO: What to do if the item is not null but the ids are the same?
            WorkspaceModel.deleteItemFromDatabase(getContext(), sc2);
        }

        WorkspaceModel.addOrMoveItemInDatabase(getContext(), info, -200L, -1, sc2.cellX, -1);
        item.setItemInfo(info);
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.replaceItem(int index, ItemInfo item)
    //--------------------------------------------------------------------------------------------
    public void replaceItem(int index, ItemInfo item) {
        // Rejects negative indices and indices at or past the item count before any database work.
        if (index < 0 || index >= mItems.size()) {
            throw new IllegalArgumentException("Hotseat Replace Item: Index out of range="+index);
        }
        HotseatItem hsItem = mItems.get(index);

        replaceItem(hsItem, item);
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.replaceItem()
    //--------------------------------------------------------------------------------------------
    public void replaceItem(HotseatItem item, ItemInfo dropInfo) {
        // The database is written first, deleting the old row when ids differ and adding or moving
        // the new item into the old slot's cellX, and then the in-memory slot takes the item.
        ShortcutInfo item_shortcut = item.getShortcut();

        if (item_shortcut != null && item_shortcut.id != dropInfo.id) {
            // TODO: What to do if the item is not null but the ids are the same?
            WorkspaceModel.deleteItemFromDatabase(getContext(), item_shortcut);
        }

        WorkspaceModel.addOrMoveItemInDatabase(getContext(), dropInfo,
                -200L,
                -1,
                item_shortcut.cellX, -1);

        item.setItemInfo(dropInfo);

        // Puts every slot back in line, undoing any replace bump from the drag.
        updateItemPositions();
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.insertItem(int index, ItemInfo dropInfo)
    //--------------------------------------------------------------------------------------------
    public void insertItem(int index, ItemInfo dropInfo) {
        // Only applications and shortcuts may be inserted; anything else throws before any item or
        // database change.
        ShortcutInfo validShortcut = getValidShortcutForItem(dropInfo);
        if (validShortcut == null) {
            throw new IllegalArgumentException(" insertItem: Illegal ItemInfo: " + dropInfo);
        }
        
        // Built with mInitHotSeat false, so its icon loads at once from the shortcut.
        HotseatItem hsItem = new HotseatItem(index, validShortcut, false);

        // The new item goes after the given slot: with index 2 and five items it is placed at
        // position 3, and items 3 to 5 get indices 3, 4 and 5.
        ++index;
        if (index == mItems.size()) {
            mItems.add(hsItem);
        } else {
            mItems.add(index, hsItem);
        }

        // From the insertion point on, each item is renumbered, written to the database with cellX
        // equal to its new index, and rebound to its 2D view.
        for (int i = index; i < mItems.size(); ++i) {
            hsItem = mItems.get(i);
            hsItem.mIndex = i;
            ShortcutInfo info = hsItem.getShortcut();
            // Let's update the database!
            WorkspaceModel.addOrMoveItemInDatabase(getContext(), info,
                    -200L, -1, i, -1);
            bind2DChildView(hsItem);
        }

        final int insert_index = index;
        // The scene change is queued on the update behaviour instead of applied in this call.
        mUpdateBehavior.queue(new Runnable() {
            public void run() {
                addChild(mItems.get(insert_index));
            }
        });
        updateItemPositions();
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.removeItem(int index)
    //--------------------------------------------------------------------------------------------
    public void removeItem(int index) {
        updateItemPositions();
    }

    //----------------------------------------------------------------------
    // ANIMATION CLAUSES
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------
    //
    //  Hotseat.isVisible()
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isVisible() {
        // Reports the flag animateTo keeps, not the scene graph's visibility.
        return mVisible;
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.animateVisiblility
    //
    //   Shows/Hides the dock
    //
    //--------------------------------------------------------------------------------------------
    public void animateVisibility(boolean visible) {
        // Does nothing when the requested visibility is already current.
        if (mVisible != visible) {
            animateTo(visible ? ANIMATE_STATE_FADE_IN : ANIMATE_STATE_FADE_OUT);
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    //  Hotseat.animateTo()
    //
    //   Animates the hotseat between hidden and shown
    //
    //--------------------------------------------------------------------------------------------
    void animateTo(int animateState) {
        // Repeated requests for the current state are ignored. Fading out disables touches before
        // the fade starts, and fading in enables them after the background fade starts. Every item
        // also receives the state, and it is recorded last.
        if (animateState != mAnimateState) {
            switch (animateState) {
                case ANIMATE_STATE_FADE_OUT: // hidden
                    // turn off enabling prior to hiding
                    setEnabled(false);
                    mVisible = false; // Share state with parent

                    // Fade out the background.
                    if (mBGAnimation != null) {
                        mBGAnimation.animateTo(0.0f, 0.0f, 0.0f, 0.0f, HomeConsts.HOTSEAT_FADE_OUT_DURATION_MS);
                    }
                    break;
                case ANIMATE_STATE_FADE_IN: // shown
                    mVisible = true; // Share state with parent
                    // Fade in the background.
                    if (mBGAnimation != null) {
                        mBGAnimation.animateTo(1.0f, 1.0f, 1.0f, 1.0f, HomeConsts.HOTSEAT_FADE_IN_DURATION_MS);
                    }
                    setEnabled(true);
                    break;
            }

            //----------------------------------------------------------------------
            // update all the items
            //----------------------------------------------------------------------
            for (HotseatItem item : mItems) {
                item.mAnimation.animateTo(animateState);
            }

            mAnimateState = animateState;
        }
    }

    //----------------------------------------------------------------------
    // DRAG LISTENER AND DROP TARGET CLAUSES
    //----------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------
    //
    //   Hotseat.hitTest()
    //
    //   Determine if the hotseat accepts this part of the DragChange event.  Note: this is really
    //   only interesting when dropping is active.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean hitTest(DragController dragController, int x, int y) {
        // Only an accepted drag can hit; x and y are screen pixels checked against mRectF.
        return mDragActive ? mRectF.contains(x, y) : false;
    }

    //--------------------------------------------------------------------------------------------
    //
    //   Hotseat.onDragStart()
    //
    //   Sets the dragging state for the hotseat when a drag event has started (e.g. the user has
    //   stared dragging an item).
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // A non-ItemInfo drag object throws ClassCastException here.
        ItemInfo dragInfo = (ItemInfo) info;

        // Only take part in drags of applications and shortcuts that are not resizes
        if (canAccept(dragInfo) && !DragController.isResizeAction(mDragController.getDragAction())) {
            mDragActive = true;

            // move the dock to its drag depth
            mUpdateBehavior.execute(new Runnable() {
                public void run() {
                    // Uses HOTSEAT_DRAG_Z_OFFSET_PX in the same formula as initPosition, so the
                    // strip changes depth while the scaled position keeps it in place on screen;
                    // the background is not moved.
                    final float zPos = mContext.getCamera().getPixelPerfectZ() + HomeConsts.HOTSEAT_DRAG_Z_OFFSET_PX;
                    final float scale = zPos / mContext.getCamera().getPixelPerfectZ();
                    setLocalTranslation(new Vector3f(mPositionX * scale, mPositionY * scale, zPos));
                    setLocalScale(scale);
                }
            });
        }

        // Touches are disabled and items dimmed for every drag, accepted or not.
        setEnabled(false);

        for (HotseatItem item : mItems) {
            item.mAnimation.animateStartDrag(mDragActive, HomeConsts.HOTSEAT_START_DRAG_DURATION_MS);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.onDragEnd()
    //
    //   Sets the dragging state for the hotseat when a drag event has ended.  This is called
    // regardless of whether the drag over event has actually occurred.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDragEnd() {
        // Always re-enables touches and returns the group to the depth initPosition uses;
        // mDragResult is reset by onDragExit and onDrop instead.
        mDragActive = false;
        setEnabled(true);

        // animate the dock down to its origin (e.g. back where it was)
        mUpdateBehavior.execute(new Runnable() {
            public void run() {
                final float zPos = mContext.getCamera().getPixelPerfectZ() + HomeConsts.HOTSEAT_Z_OFFSET_PX;
                final float scale = zPos / mContext.getCamera().getPixelPerfectZ();
                setLocalTranslation(new Vector3f(mPositionX * scale, mPositionY * scale, zPos));
                setLocalScale(scale);
            }
        });

        for (HotseatItem item: mItems) {
            item.mAnimation.animateEndDrag(HomeConsts.HOTSEAT_END_DRAG_DURATION_MS);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.onDragEnter(DragSource source, int x, int y, Node node, Object dropInfo)
    //
    //   Called when a drag over has entered the dragging region.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDragEnter(DragSource source,int x, int y, Node node, Object dropInfo) {
        // WORKAROUND: Only enable when we host the drag
        if (mDragActive) {
            RectF dragRect = new RectF();

            mDragController.getDragRect2D(dragRect);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.calcDragAction
    //
    //   Calculates drag action based on x, y, and current state of the views
    //   (0 = none, 1 = replace; insertion yields none)
    //
    //--------------------------------------------------------------------------------------------
    protected int calcDragAction(HotseatItem item, int x, int y, RectF dragRect) {

        //------------------------------------------------------------------------------
        // Get the insert and replace ranges along the hotseat axis
        //------------------------------------------------------------------------------
        float pos_relative, pos_insert_min, pos_insert_max;
        // Portrait example, mWidth 480, mItemWidth 120, mIconWidth 72, slot 1 at x 60: the replace
        // band is [24, 96) and the insert band [-24, 24). A drag rect centred at screen x 320
        // gives 320 - 240 = 80, which is in the replace band, so slot 1 returns replace.
        float pos_replace_min, pos_replace_max;

        ItemPosition itemPos = new ItemPosition();
        getItemPosition(item.mIndex, itemPos);

        if (isPortrait()) {
            pos_insert_max = itemPos.mX - (mIconWidth / 2);
            pos_insert_min = itemPos.mX - mItemWidth + (mIconWidth / 2);

            pos_replace_min = pos_insert_max;
            pos_replace_max = itemPos.mX + (mIconWidth / 2);

            // The drag position is the centre of the drag rectangle, moved into the same centred
            // coordinates as getItemPosition.
            pos_relative = (dragRect.left + dragRect.right) / 2 - mWidth / 2;
        } else {
            pos_replace_max = itemPos.mY + (mIconWidth / 2);
            pos_replace_min = itemPos.mY - (mIconWidth / 2);

            pos_insert_max = pos_replace_min;
            pos_insert_min = itemPos.mY - mItemWidth - (mIconWidth / 2);

            // Landscape flips the y axis so that upward positions compare with the item's y.
            pos_relative = mHeight / 2 - (dragRect.top + dragRect.bottom) / 2;
        }

        // Ranges are half open and the insert band's top equals the replace band's bottom, so a
        // position on that boundary falls in the replace band.
        if (pos_relative >= pos_insert_min && pos_relative < pos_insert_max) {
            // insert region: insertion is not offered
            return DragController.DROP_ACTION_NONE;
        } else if (pos_relative >= pos_replace_min && pos_relative < pos_replace_max) {
            // replace region
            return canAllowDropAction(item.mIndex, DragController.DROP_ACTION_REPLACE) ? DragController.DROP_ACTION_REPLACE : DragController.DROP_ACTION_NONE;
        }
        return DragController.DROP_ACTION_NONE;
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.onDragOver(DragSource source, int x, int y, Node node, Object dropInfo)
    //
    //   Tracks which item the drag is over and hints the resulting drop action.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDragOver(DragSource source, int x, int y, Node node, Object dropInfo) {
        // WORKAROUND: Only enable when we host the drag
        if (mDragActive) {
            //--------------------------------------------------------------------------------------
            // Get the drag rect (2D)
            //--------------------------------------------------------------------------------------
            RectF dragRect = new RectF();
            // The drag rectangle is filled from the controller and gives the drag's position.
            mDragController.getDragRect2D(dragRect);

            int drag_action = DragController.DROP_ACTION_NONE;
            int drag_index = -1;

            // Check each item (NOTE: it may be preferable to create a list of matches and choose the
            // nearest one)
            for(HotseatItem item: mItems) {
                drag_action = calcDragAction(item, x, y, dragRect);
                if (drag_action != DragController.DROP_ACTION_NONE) {
                    drag_index = item.mIndex;
                    break;
                }
            }

            // reset the previous index
            if (mDragResult.mItemIndex != drag_index) {
                hintDragAction(mDragResult.mItemIndex, DragController.DROP_ACTION_NONE);
            }

            // hint the results of this known action and update the current drag result
            if (mDragResult.mItemIndex != drag_index || mDragResult.mItemAction != drag_action) {
                hintDragAction(drag_index, drag_action);

                mDragResult.mItemIndex = drag_index;
                mDragResult.mItemAction = drag_action;
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.hintDragAction(int itemIndex, int dragAction)
    //--------------------------------------------------------------------------------------------
    protected void hintDragAction(int itemIndex, int dragAction) {
        // Index -1 means no slot and leaves all items where they are.
        if (itemIndex != -1) {
            HotseatItem item = mItems.get(itemIndex);

            switch(dragAction) {
                case DragController.DROP_ACTION_NONE:
                {
                    //----------------------------------------------------------------------
                    // move the item back to its position for the current orientation
                    //----------------------------------------------------------------------
                    ItemPosition itemPos = new ItemPosition();
                    // Only this item returns to its slot, with its layout scale, over
                    // HOTSEAT_DRAG_MOVE_DURATION_MS.
                    Vector3f translation = getItemPosition(item.mIndex, itemPos).getTranslation(new Vector3f());
                    float itemScale = itemPos.getScale();
                    item.mAnimation.animateTo(translation, itemScale, HomeConsts.HOTSEAT_DRAG_MOVE_DURATION_MS);
                    break;
                }
                case DragController.DROP_ACTION_REPLACE:
                    //----------------------------------------------------------------------
                    // replace the current dock item with this item
                    //    temporarily move it out of line
                    //----------------------------------------------------------------------
                {
                    ItemPosition itemPos = new ItemPosition();
                    Vector3f translation = new Vector3f();

                    // Every item is laid out again at scale 1 and depth 0; only the target is
                    // bumped by HOTSEAT_REPLACE_BUMP_OFFSET_PX, up in portrait and left in
                    // landscape.
                    for (HotseatItem itemMove : mItems) {
                        getItemPosition(itemMove.mIndex, itemPos);
                        if (itemMove.mIndex == item.mIndex) {
                            // shift the replaced icon slightly out of line
                            if (isPortrait()) {
                                translation.set(itemPos.mX, itemPos.mY + HomeConsts.HOTSEAT_REPLACE_BUMP_OFFSET_PX, 0.0f);
                            } else {
                                translation.set(itemPos.mX - HomeConsts.HOTSEAT_REPLACE_BUMP_OFFSET_PX, itemPos.mY, 0.0f);
                            }
                        } else {
                            translation.set(itemPos.mX, itemPos.mY, 0.0f);
                        }
                        itemMove.mAnimation.animateTo(translation, 1.0f, HomeConsts.HOTSEAT_DRAG_MOVE_DURATION_MS);
                    }
                    break;
                } // end replace
                case DragController.DROP_ACTION_INSERT:
                    //----------------------------------------------------------------------
                    // support insertion into the hotseat
                    //    move the items apart around the insertion target, less with
                    //    growing distance
                    //----------------------------------------------------------------------
                    float adjustment_factor;

                    ItemPosition itemPos = new ItemPosition();
                    Vector3f translation = new Vector3f();

                    for (HotseatItem itemMove : mItems) {
                        getItemPosition(itemMove.mIndex, itemPos);

                        // The bump shrinks with distance from the target: for target 2, item 2
                        // moves by the full offset, items 1 and 3 by half, items 0 and 4 by a
                        // third.
                        adjustment_factor = 1.0f / (Math.abs(itemMove.mIndex - item.mIndex) + 1);

                        if (isPortrait()) {
                            // Items at or before the target move one way and later items the
                            // other, opening a gap beside the target.
                            if (itemMove.mIndex <= item.mIndex) {
                                translation.set(itemPos.mX + (HomeConsts.HOTSEAT_INSERT_BUMP_OFFSET_PX * adjustment_factor), itemPos.mY, 0.0f);
                            } else {
                                translation.set(itemPos.mX - (HomeConsts.HOTSEAT_INSERT_BUMP_OFFSET_PX * adjustment_factor), itemPos.mY, 0.0f);
                            }
                        } else {
                            if (itemMove.mIndex <= item.mIndex) {
                                translation.set(itemPos.mX, itemPos.mY + (HomeConsts.HOTSEAT_INSERT_BUMP_OFFSET_PX * adjustment_factor), 0.0f);
                            } else {
                                translation.set(itemPos.mX, itemPos.mY - (HomeConsts.HOTSEAT_INSERT_BUMP_OFFSET_PX * adjustment_factor), 0.0f);
                            }
                        }
                        itemMove.mAnimation.animateTo(translation, 1.0f, HomeConsts.HOTSEAT_DRAG_MOVE_DURATION_MS);
                    }
                    break;
                default:
                    break;
            } // end switch
        }
    }

    //--------------------------------------------------------------------------------------------
    // Hotseat.onDragExit(DragSource source, Node node, Object dropInfo, boolean dropping)
    //
    //   Called when the drag leaves the hotseat.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDragExit(DragSource source, Node node, Object dropInfo, boolean dropping) {
        // if not dropping, revert the animations back to their original state
        if (!dropping || mDragResult.mItemIndex == -1 || mDragResult.mItemAction == DragController.DROP_ACTION_NONE) {
            // Without a drop, or with no resolved slot and action, the slots are put back and the
            // result cleared; when a drop with a result follows, the result is kept for onDrop.
            updateItemPositions();
            mDragResult.mItemIndex = -1;
            mDragResult.mItemAction = DragController.DROP_ACTION_NONE;
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.allowScroll()
    //
    //   The hotseat never allows scrolling.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean allowScroll() {
        return false;
    }

    //--------------------------------------------------------------------------------------------
    //
    //   Hotseat.delegate(int x, int y)
    //
    //   Delegation for dragging is used for large drag & drop targets such as Workspace & Apps
    // view mode.  The hotseat handles drops itself.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public DropTarget delegate(int x, int y) {
        // The hotseat handles its own drops, so it names itself as the target.
        return this;
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.estimateDropLocation()
    //
    //   Not supported by the hotseat.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y, Node node, Object dragInfo, Rect recycle) {
        return null;
    }

    @Override
    public void getHitRect(Rect outRect) {
        // empty
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.acceptDrop(DragSource source, int x, int y, Node node, Object dropInfo)
    //
    //   Accepts the drop when an item and a drop action have been resolved.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean acceptDrop(DragSource source, int x, int y, Node node, Object dropInfo) {
        // x, y and dropInfo are not consulted; only the result from the last onDragOver decides.
        return mDragResult.mItemIndex > -1 && mDragResult.mItemAction != DragController.DROP_ACTION_NONE;
    }

    //--------------------------------------------------------------------------------------------
    //
    // Hotseat.onDrop(DragSource source, Node node, Object dragInfo)
    //
    //   Called when the item is dropped into the current target.
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public int onDrop(DragSource source, Node node, Object dragInfo) {
        // The action is read before the reset below, so the caller learns what the drop did.
        int drop_action = mDragResult.mItemAction;

        if (mDragResult.mItemIndex != -1) {
            HotseatItem item = mItems.get(mDragResult.mItemIndex);

            ItemInfo newItemInfo = (ItemInfo) dragInfo;
            switch (mDragResult.mItemAction) {
                case DragController.DROP_ACTION_REPLACE:
                    // Until HotSeatAlertDialog.isChecked returns true, a replace first shows the
                    // confirmation dialog with the new shortcut and source, and replaceItem is not
                    // called here.
                    if (!HotSeatAlertDialog.isChecked(mContext)) {
                        HomeActivity.getHotSeatAlertDialog().show(this, item, getValidShortcutForItem(newItemInfo), source);
                    } else {
                        replaceItem(item, newItemInfo);
                    }
                    break;
                case DragController.DROP_ACTION_INSERT:
                    insertItem(item.mIndex, newItemInfo);
                    break;
                case DragController.DROP_ACTION_REMOVE:
                    removeItem(item.mIndex);
                    break;
            }
        }

        // The result is cleared for every drop, so a later drop without a fresh onDragOver returns
        // none.
        mDragResult.mItemIndex = -1;
        mDragResult.mItemAction = DragController.DROP_ACTION_NONE;

        return drop_action;
    }

}
