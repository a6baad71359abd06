package com.motorola.blur.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.NinePatchShape;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

/**
 * Contacts Hero.
 *
 */
public class ContactsHero3D  extends Monopolizer implements OverlayProvider {
    static private boolean DEBUG = HomeConfig.LOGD;

    private WorkspaceView mWorkspaceView;
    private ContactTile mContactTile;
    private World3D mWorld;
    private Group mGroup;
    private Shape3D[] mOverlays;

    private Layout mExpandedLayout;
    private Layout mCollapsedLayout;

    private static float OVERLAY_Z_OFFSET = 2.0f;

    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();

    @Override
    public void addOverlay(World3D world, Texture2DState textureState, float marginX, float marginY, float textureWidth, float textureHeight) {
        // Assumes mOverlays and mContactShapes both hold at least mColumns entries, and that each
        // contact shape is a QuadShape.
        for (int i = 0; i < mCollapsedLayout.mColumns; i++) {
            // Replaces any overlay left from an earlier call, so repeated calls do not stack quads
            // in mGroup.
            if (mOverlays[i] != null) {
                GraphUtils.removeChild(world, mGroup, mOverlays[i]);
            }
            QuadShape qshape = (QuadShape) mContactShapes.get(i);
            // The overlay is sized to match the contact quad it covers.
            mOverlays[i] = new NinePatchShape(marginX, marginY, textureWidth, textureHeight,
                                                      qshape.getWidth(),
                                                      qshape.getHeight(),
                                                      textureState, 36);
            MaterialState material = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mOverlays[i].setMaterial(material, 36);
            // Standard alpha blending, so the nine-patch's transparent parts show the contact
            // beneath.
            mOverlays[i].setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mOverlays[i].setShader(Look11ShaderState.getShaderState (Look11ShaderState.ShaderId.NINEPATCH_DEFAULT, world), 36);
            // Pushes the overlay OVERLAY_Z_OFFSET along Z from the group origin, so it sits apart
            // from the contact quads.
            mOverlays[i].setLocalTranslation(new Vector3f(0.0f, 0.0f, OVERLAY_Z_OFFSET));
            GraphUtils.addChild(world, mGroup, mOverlays[i]);
        }
    }

    @Override
    public void removeOverlay(World3D world) {
        // With no group there is nothing to detach, and the slots are left as they are.
        if (mGroup != null) {
            for (int i = 0; i < mCollapsedLayout.mColumns; i++) {
                if (mOverlays[i] != null) {
                    GraphUtils.removeChild(world, mGroup, mOverlays[i]);
                }
                // Cleared even when already null, so a later addOverlay starts from empty slots.
                mOverlays[i] = null;
            }
        }
    }

    public void onResume() {
        // The frustum state is kept on the launcher's shared instances, so it is reapplied here
        // after resume.
        boolean frustrumSet = mWorkspaceView.getLauncher().getContactHeroInstances().isFrustrumSet();
        if (frustrumSet){
            frustrumSet();
        }
    }

    public void refreshContactTile() {
        Context context = mWorkspaceView.getContext();
        int orientation = context.getResources().getConfiguration().orientation;
        // The tile is rebuilt only when the orientation changed; otherwise the existing tile is
        // kept.
        if (orientation != mContactTile.getOrientation()) {
            mContactTile = new ContactTile(context);
        }
    }

    private enum HelpState {
        PULL_DOWN_TO_OPEN_FADEIN,
        PULL_DOWN_TO_OPEN_HOLD,
        PULL_DOWN_TO_OPEN_FADEOUT,
        ADD_CONTACT_TO_FAVORITES_FADEIN,
        ADD_CONTACT_TO_FAVORITES_FADEIN_EXPANDED,
        PULL_UP_TO_CLOSE,
        ENDED,
    }
    private class HelpAnimator {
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
            mContext = context;
            mState = state;
            ContactProvider cp = ContactProvider.getInstance();
            // The favourite count is read only when favourites are loaded. Otherwise it stays 0,
            // and the favourites prompt is skipped by the mFavoritesLoaded checks.
            mFavoritesLoaded = cp.favoritesLoaded();
            if (mFavoritesLoaded) {
                mNumFavorites = cp.countDisplayFavorites(mWorkspaceView.getContext());
            }
        }

        synchronized void nextAnimation() {
            if (DEBUG) Logger.d("ContactsHero3D", "HelpAnimator.nextAnimation " + mState);
            // Each case runs the step for the current state and then advances mState. ENDED and
            // PULL_DOWN_TO_OPEN_HOLD's successor are reached by callbacks, so a late call in ENDED
            // matches no case and does nothing.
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
                // Reached when the hold runnable fires. The background stays when there are no
                // favorites (or they are not loaded), so the next state can reuse it; fadeInBg
                // does nothing while mBgShape is set.
                case PULL_DOWN_TO_OPEN_FADEOUT:
                    fadeText();
                    fadeIcon();
                    if (mNumFavorites != 0) {
                        fadeOutBg();
                    }
                    mState = HelpState.ADD_CONTACT_TO_FAVORITES_FADEIN;
                    break;
                // Reached from the label's fade-out ending, because the text animation's listener
                // still calls nextAnimation. The arrow is removed outright here, not faded.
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
                    // Unlike the collapsed case, the prompt shows whatever the favourite count is,
                    // as long as favourites are loaded.
                    if (mFavoritesLoaded) {
                        int stringId = R.string.contactshero_oob_2;
                        setText(stringId);
                        fadeInBg();
                    }
                    mState = HelpState.ENDED;
                    break;
                case PULL_UP_TO_CLOSE:
                    addCloseArrowIcon();
                    // The label fade-in ends in state ENDED, so nothing follows this step.
                    int stringId = R.string.contactshero_oob_pulluptoclose;
                    setText(stringId);
                    mState = HelpState.ENDED;
                    break;
            }
        }

        void hold() {
            // Posts on the behavior manager's handler, so the next step runs on the same thread as
            // the animation callbacks, 3000 ms later.
            mWorld.getBehaviorManager().getHandler().postDelayed(new Runnable() {
                public void run() {
                    nextAnimation();
                }
            }, 3000);
        }

        /**
         * Position is chosen from mState, so callers must call this before advancing the state.
         * Any state without a branch below throws IllegalStateException.
         */
        void setText(int stringId) {
            // Drops the previous label and its animation first, so its end listener cannot advance
            // the state a second time.
            removeText();
            String string = mContext.getResources().getString(stringId);
            float cameraDistanceToQuad = mWorkspaceView.getCamera().getPixelPerfectZ();
            // Scales the quad so it keeps its pixel size at the help Z offset. For example, a
            // pixel-perfect Z of 500 and an offset Z of 50 give (50 + 500) / 500 = 1.1.
            float gutScaleFactor = (HomeConsts.CONTACTSHERO_OOB_POSITION.getZ() + cameraDistanceToQuad) / cameraDistanceToQuad;
            int fg = 0xFFFFFFFF;
            int bg = 0xFF000000;
            Vector3f position;
            if (mState == HelpState.PULL_UP_TO_CLOSE) {
                Vector3f mlfTranslation;
                if (mExpandedLayout.isPortrait()) {
                    mlfTranslation = HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS[0][4];
                } else {
                    mlfTranslation = HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS[2][3];
                }
                // In portrait the label is centred on X, and only Y comes from the layout slot. In
                // landscape the slot's X is kept as well.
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
            ContactView.BitmapText bitmapText = new ContactView.BitmapText(26.0f, fg);
            bitmapText.setShadow(1.0f, 1.0f, 1.0f, bg);
            Bitmap bitmap = bitmapText.drawText(string);

            Shape3D shape = newBitmapShape(bitmap, position);
            // The bitmap is not used after the shape is built.
            bitmap.recycle();

            mLabelShape = shape;
            shape.setLocalScale(gutScaleFactor);
            shape.setName("ContactsHero3D.mHelpLabelShape");
            // Alpha starts at 0, so the label is invisible until the fade-in runs.
            MaterialState material = new MaterialState(1, 1, 1, 0);
            shape.setMaterial(material);
            mMaterialAnimation = new MaterialStateToAnimation(material, 1, 1, 1, 0);
            mMaterialAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                // The end of every fade on this label, in or out, advances the state machine.
                public void onAnimationEnd(Animation animation) {
                    if (DEBUG) Logger.d("ContactsHero3D", "HelpAnimator.mMaterialAnimation.onAnimationEnd");
                    nextAnimation();
                }
            });
            mWorld.addBehavior(mMaterialAnimation);
            // Starts the fade-in from the behavior pass rather than directly. The check on
            // mBehaviorManager and mMaterialAnimation skips it if the behavior is detached, or if
            // destroy or removeText cleared the animation first.
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(ArmingCondition condition) {
                    // Locks the animator, so this cannot interleave with nextAnimation, removeBg
                    // or destroy.
                    synchronized (HelpAnimator.this) {
                        if (mBehaviorManager != null) {
                            if (mMaterialAnimation != null) {
                                mMaterialAnimation.animateTo(1, 1, 1, 1, 0, 250);
                            }
                        }
                    }
                }
            });
            GraphUtils.addChild(mWorld, mGroup, shape);
        }

        void fadeInBg() {
            // Only one background exists at a time. A second call while it is shown keeps the
            // existing quad and position.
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
                    // Only X comes from the layout slot. Y and Z come wholly from
                    // CONTACTSHERO_OOB_BG_POSITION.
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
            if (mMaterialBgAnimation != null) {
                // Replaces any earlier listener, so the quad is removed and destroyed only once
                // the fade to alpha 0 finishes.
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

        /**
         * Synchronized because it runs from an animation-end callback as well as from destroy.
         */
        synchronized void removeBg() {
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
            if (DEBUG) Logger.d("ContactsHero3D", "HelpAnimator.start");
            nextAnimation();
        }

        void removeText() {
            if (mLabelShape != null) {
                GraphUtils.removeAndDestroyChild(mWorld, mGroup, mLabelShape);
                mLabelShape = null;
            }
            if (mMaterialAnimation != null) {
                if (DEBUG) Logger.d("ContactsHero3D", "HelpAnimator.removeText removing animation");
                mWorld.removeBehavior(mMaterialAnimation);
                mMaterialAnimation = null;
            }
        }

        void addArrowIcon(int drawableId, Vector3f translation) {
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
            Vector3f collapsedTranslation = mExpandedLayout.isPortrait() ? HomeConsts.CONTACTSHERO_PORTRAIT_COLLAPSED_POSITIONS[2][0] : HomeConsts.CONTACTSHERO_LANDSCAPE_COLLAPSED_MLOFF_POSITIONS[2][0];
            // X comes from the collapsed slot at [2][0], and Y and Z come from the open-arrow
            // offset.
            Vector3f translation = new Vector3f(collapsedTranslation.getX(), 0.0f, 0.0f);
            translation.addLocal(HomeConsts.CONTACTSHERO_OOB_ARROW_OPEN_POSITION);

            addArrowIcon(R.drawable.contact_ic_arrow_open, translation);
        }

        void addCloseArrowIcon() {
            Vector3f mlfTranslation = mExpandedLayout.isPortrait() ? HomeConsts.CONTACTSHERO_PORTRAIT_MLOFF_POSITIONS[0][4] : HomeConsts.CONTACTSHERO_LANDSCAPE_MLOFF_POSITIONS[2][3];
            // Z is taken from the close-arrow offset here, and the same offset is added again
            // below.
            Vector3f position = new Vector3f(0.0f, mlfTranslation.getY(), HomeConsts.CONTACTSHERO_OOB_ARROW_CLOSE_POSITION.getZ());
            if (!mExpandedLayout.isPortrait()) {
                position.setX(mlfTranslation.getX());
            }

            position.addLocal(HomeConsts.CONTACTSHERO_OOB_ARROW_CLOSE_POSITION);
            addArrowIcon(R.drawable.contact_ic_arrow_close, position);
        }

        void removeArrowIcon() {
            // The behavior is removed before the shape, so the animation no longer drives a
            // destroyed shape's material.
            if (mMaterialIconAnimation != null) {
                mWorld.removeBehavior(mMaterialIconAnimation);
                mMaterialIconAnimation = null;
            }
            if (mArrowShape != null) {
                GraphUtils.removeAndDestroyChild(mWorld, mGroup, mArrowShape);
                mArrowShape = null;
            }
        }

        /**
         * Sets ENDED before tearing down, so a pending hold runnable or animation-end callback
         * hits no case in nextAnimation.
         */
        synchronized void destroy() {
            if (DEBUG) Logger.d("ContactsHero3D", "HelpAnimator.destroy");
            mState = HelpState.ENDED;
            removeText();
            removeArrowIcon();
            removeBg();
        }
    }

    /**
     * Maps 0 to 0, 0.5 to 1 and 1 to 0 as 1 - (2x - 1)^2. For example, an input of 0.25 gives 1 -
     * 0.25 = 0.75.
     */
    private static class BounceInterpolator implements Interpolator {
        private final float mFactor;
        private final double mDoubleFactor;

        public BounceInterpolator() {
            mFactor = 1.0f;
            mDoubleFactor = 2.0;
        }

        @Override
        public float getInterpolation(float input) {
            float v = input - 0.5f;
            v = 2 * v;
            // The constructor always sets mFactor to 1.0, so only the squared form runs.
            return mFactor == 1.0 ? 1.0f - (v*v) :
                1.0f - (float)Math.pow((double)v, mDoubleFactor);
        }
    }

}
