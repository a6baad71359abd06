/*
 * Draws a 3D hotseat page indicator: a background quad plus a set of flare quads, one of which
 * highlights the selected page by moving under its slot and fading in while the other fades out.
 * init sizes everything from dp values and places the panel for portrait or landscape. initShapes
 * then builds the quads, one material animation per quad in a shared AnimationSet3D, and a
 * QueueBehavior registered with the world. Transform changes are queued as Runnables on that
 * behavior rather than applied directly, so setCurrentScreen and initPosition only record values
 * and enqueue work. Visibility changes set new goals on the same animation set and restart it.
 */
package com.motorola.blur.home;

import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.ui3dv2.QueueBehavior;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class HotseatPanelIndicator3D extends Group
{

    private static final String TAG = "Launcher:HSPnllInd";
    private static boolean DEBUG = false;

    private static int FLARE_INDEX_START = 0;
    /**
     * Index of the background's animation in mVisibilityAnimation. The background's animation is
     * added after the flares', so this index reaches it when two flare animations come before it.
     */
    private static int BG_INDEX = FLARE_INDEX_START + 2;

    HomeActivity mContext = null;

    World3D mWorld = null;
    QuadShape mBG = null;
    QuadShape[] mFlare = null;
    MaterialState[] mFlareMaterial = null;
    AnimationSet3D mVisibilityAnimation = null;
    float mItemPositionX = 0.0f;
    QueueBehavior mUpdateBehavior = null;

    protected float mScreenWidth = 0.0f;
    protected float mWidth = 0.0f; //BG
    protected float mHeight = 0.0f;

    protected float mItemWidth = 0.0f; //Item

    protected float mItemHeight = 0.0f;
    protected float mItemGapWidth = 0.0f;
    protected float mFlareWidth = 0.0f; //Flare
    boolean mLandscape = false;

    protected float mPositionX = 0.0f; //Bottom left BG
    protected float mPositionY = 0.0f; //Bottom left BG

    protected float mFlareOffsetY = 0.0f;
    protected float mFlareOffsetZ = 0.0f;


    /**
     * -1 means no page is selected yet; initShapes uses that to select page 2 on the first build.
     */
    protected int mIndex = -1;
    /**
     * The current and previous flare indexes swap on each page change, so the flare that marked
     * the old page fades out while the other one moves and fades in.
     */
    protected int mCurrFlareIndex = FLARE_INDEX_START;
    protected int mPrevFlareIndex = FLARE_INDEX_START + 1;
    protected boolean mVisible = true;
    public HotseatPanelIndicator3D(HomeActivity context, World3D world, float screenWidth, float screenHeight)
    {
        mContext = context;
        init(world, screenWidth, screenHeight);
    }

    protected void init(World3D world, float screenWidth, float screenHeight)
    {
        mWorld = world;

        // Flare and BG size will be fixed based on individual logic.
        mWidth = Utilities.getPixelsForDP(mContext, 350.0f / 3.0f);
        mHeight = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_HEIGHT_DP);

        mItemWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_ITEM_WIDTH_DP);
        mItemHeight = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_ITEM_HEIGHT_DP);
        mItemGapWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_ITEM_GAP_WIDTH_DP);

        mFlareWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_WIDTH_DP);

        mFlareOffsetZ = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_Z_OFFSET_DP);
        mFlareOffsetY = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_Y_OFFSET_DP);

        initDimensions(screenWidth, screenHeight);
        // initShapes reads mLandscape, so initDimensions must run first.
        initShapes();
    }

    protected void initDimensions(float screenWidth, float screenHeight)
    {
        mScreenWidth = screenWidth;

        //Bottom Left
        mPositionX = 0.0f;
        // Sets the background centre half its height above the bottom screen edge, with y measured
        // from the screen centre. For example, screen height 800 and panel height 40 give -400 +
        // 20 plus the fixed offset.
        mPositionY = -screenHeight / 2.0f + mHeight / 2.0f + HomeConsts.HOTSEAT_PANEL_INDICATOR_Y_OFFSET_PX;

        // Any screen wider than it is tall counts as landscape; only then is the X position moved
        // left by half the hotseat width.
        if(screenWidth > screenHeight) {
            // Landscape
            mLandscape = true;
            float hotseatWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_WIDTH_DP);

            //Bottom Left
            mPositionX = -hotseatWidth / 2.0f;
        }
    }

    protected void initShapes()
    {
        // A new animation set is created on every call and added to the world below, while the
        // quads and their animations are built only while still null.
        mVisibilityAnimation = new AnimationSet3D();

        if (mFlare == null) {
            mFlare = new QuadShape[HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_COUNT];
            mFlareMaterial = new MaterialState[HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_COUNT];
            for (int i=0; i<HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_COUNT; i++){
                mFlare[i] = new QuadShape(mFlareWidth, Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_HEIGHT_DP),
                                          new Texture2DState(new Es2BitmapTextureImage(R.drawable.hs_pnl_highlight,
                                          HomeConsts.BITMAP_OPTIONS)));
                // Flares start fully transparent and become visible only through the goals set in
                // setCurrentScreen or animateVisibility.
                mFlareMaterial[i] = new MaterialState(1.0f, 1.0f, 1.0f, 0.0f);
                mFlare[i].setMaterial(mFlareMaterial[i]);
                mFlare[i].setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld));
                mFlare[i].setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
                mFlare[i].setRenderState(HomeConsts.RENDER_STATE_1_1_1_0);
                mFlare[i].setName("HotseatPanelIndicator3DSelectedItem");
                addChild(mFlare[i]);

                // Animation i is appended in the same order as flare i, so mCurrFlareIndex and
                // mPrevFlareIndex index both arrays.
                AnimationSet3DHelper.addMaterialAnimationForMaterial(mVisibilityAnimation, mFlareMaterial[i],
                                                                     1.0f, 1.0f, 1.0f, 0.0f);
                mVisibilityAnimation.getAnimation(i).setDuration(HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_SHOW_DURATION_MS);
            }
        }

        if (mBG == null) {
            mBG = new QuadShape(mWidth, mHeight, new Texture2DState(new Es2BitmapTextureImage(R.drawable.hs_pnl_bkgnd,
                                                                                              HomeConsts.BITMAP_OPTIONS)));
            mBG.setBlend(new com.motorola.ui3dv2.BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mBG.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld));
            mBG.setName("HotseatPanelIndicatorBG");
            mBG.setLocalTranslation(new Vector3f(0,0,0));
            // In landscape the background keeps its default render state.
            if (!mLandscape) {
                mBG.setRenderState(HomeConsts.RENDER_STATE_1_1_1_0);
            }

            // Unlike the flares, the background starts opaque.
            MaterialState material = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mBG.setMaterial(material);
            AnimationSet3DHelper.addMaterialAnimationForMaterial(mVisibilityAnimation, material, 1.0f, 1.0f, 1.0f, 1.0f);

            addChild(mBG);
        }

        mWorld.addBehavior(mVisibilityAnimation);
        // The queue behavior is created once and must exist before the setCurrentScreen call
        // below, which enqueues onto it.
        if (mUpdateBehavior == null) {
            mUpdateBehavior = new QueueBehavior();
            mWorld.addBehavior(mUpdateBehavior);
        }



        if (mIndex == -1) {
            setCurrentScreen(2);
        }
    }

    /**
     * Queues the depth and scale placement; it runs when the world processes mUpdateBehavior, not
     * during this call.
     */
    public void initPosition() {
        mUpdateBehavior.execute(mUpdatePositionTask);
    }

    /**
     * Reads mItemPositionX and mCurrFlareIndex when it runs, not when it is queued, so it places
     * whichever flare is current at that time.
     */
    private Runnable mUpdateSelectionTask = new Runnable() {
        @Override
        public void run() {
            float posX = mItemPositionX;

            mTransform.setTranslation(posX, mFlareOffsetY, mFlareOffsetZ);
            mFlare[mCurrFlareIndex].setTransform(mTransform);
        }
    };


    /**
     * Shared scratch transform reused by each selection update. The runnable above touches it only
     * when run, after field initialisation has finished.
     */
    private Transform3D mTransform = new Transform3D();


    private Runnable mUpdatePositionTask = new Runnable() {
        @Override
        public void run() {
            // Figure out adjusted scale
            float zPos = mContext.getCamera().getPixelPerfectZ() + HomeConsts.HOTSEAT_PANEL_INDICATOR_Z_OFFSET_PX;
            // Position and size are multiplied by the ratio of the target depth to the camera's
            // pixel-perfect depth. For example, a pixel-perfect Z of 1000 and an offset of 100
            // give a scale of 1.1.
            float scale = zPos / mContext.getCamera().getPixelPerfectZ();

            setLocalTranslation(new Vector3f(mPositionX * scale, mPositionY * scale, zPos));
            setLocalScale(scale);
        }
    };

    public void setCurrentScreen(int currentScreen) {

        // Selecting the same page again does nothing, so no animation is restarted.
        if (currentScreen == mIndex)
            return;

        // Pages outside 0 to 5 are logged and ignored; mIndex and the flares stay unchanged.
        if (currentScreen < 0) {
            Logger.e(TAG, "setCurrentScreen Invalid screen Id=", currentScreen);
        } else if (currentScreen > 5){
            Logger.e(TAG, "setCurrentScreen IndexOutOfBounds screen Id=", currentScreen);
        } else {
            mIndex = currentScreen;


            //Animate out the previous selection
            int tmpIndex = mCurrFlareIndex;
            mCurrFlareIndex = mPrevFlareIndex;
            mPrevFlareIndex = tmpIndex;

            // Left slot position relative to the background centre, plus one gap per page. For
            // example, background width 120, item width 20, gap 20 and page 2 give -50 + 40 = -10.
            mItemPositionX = -(mWidth - mItemWidth)/2.0f + mIndex * mItemGapWidth + 0.0f;

            mUpdateBehavior.execute(mUpdateSelectionTask);

            // Animate
            if (mVisibilityAnimation.hasStarted()) {
                mVisibilityAnimation.finishAnimations();
            }
             ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(mCurrFlareIndex)).setGoal(1.0f, 1.0f, 1.0f, 1.0f, 0, HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_SHOW_DURATION_MS);
            // The new flare fades in over the configured show time, while the old one fades out
            // over 500 ms.
            if (mPrevFlareIndex != mCurrFlareIndex) {
                ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(mPrevFlareIndex)).setGoal(1.0f, 1.0f, 1.0f, 0.0f, 0, 500);
            }
            mVisibilityAnimation.startNow();
        }
    }

    public boolean isPortrait() {
        return !mLandscape;
    }

    public int getCurrentScreen() {
        return mIndex;
    }

    /**
     * Unlike setCurrentScreen, this does not finish running animations before changing their
     * goals. The background fades over the caller's duration, while the flares use their fixed
     * times.
     */
    public void animateVisibility(boolean visible, long duration) {
        if(mVisible != visible) {
            mVisible = visible;
        }

        // Showing restores the background and the current flare and keeps the previous flare faded
        // out; hiding fades all three to alpha 0.
        if (visible) {
            ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(BG_INDEX)).setGoal(1.0f, 1.0f, 1.0f, 1.0f, 0, duration);
            Logger.d(TAG, "animateVisibility currentIndex=", mCurrFlareIndex, " prevIndex=", mPrevFlareIndex);
            ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(mCurrFlareIndex)).setGoal(1.0f, 1.0f, 1.0f, 1.0f, 0, HomeConsts.HOTSEAT_PANEL_INDICATOR_FLARE_SHOW_DURATION_MS);
            ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(mPrevFlareIndex)).setGoal(1.0f, 1.0f, 1.0f, 0.0f, 0, 500);
        } else {
            ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(BG_INDEX)).setGoal(1.0f, 1.0f, 1.0f, 0.0f, 0, duration);
            ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(mCurrFlareIndex)).setGoal(1.0f, 1.0f, 1.0f, 0.0f, 0, 500);
            ((MaterialStateToAnimation) mVisibilityAnimation.getAnimation(mPrevFlareIndex)).setGoal(1.0f, 1.0f, 1.0f, 0.0f, 0, 500);
        }

        mVisibilityAnimation.startNow();
    }


}
