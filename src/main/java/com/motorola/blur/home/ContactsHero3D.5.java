package com.motorola.blur.home;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class ContactsHero3D extends Monopolizer implements OverlayProvider {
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
        int mNextX;
        int mNextY;
        Layout mLayout;
        
        Gridifier(Layout layout, int firstX, int firstY) {
            mNextX = firstX;
            mNextY = firstY;
            mLayout = layout;
        }
        
        /**
         * This walks the grid row by row. With 4 columns, (3,0) is followed by (0,1).
         */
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
        
        /**
         * The shape must carry an ExtraInfo, or this throws.
         */
        void setGrid(Shape3D shape) {
            ExtraInfo extraInfo = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
            extraInfo.mX = getX();
            extraInfo.mY = getY();
        }
    }

    /**
     * This is kept on each shape under "contactshero-extrainfo". mX and mY are its cell in the
     * expanded grid.
     */
    private static class ExtraInfo {
        int mShapeIndex;
        int mAnimationIndex;
        int mMaterialAnimationIndex;
        int mX;
        int mY;
        boolean mIsBlank;
        
        ExtraInfo(int shapeIndex, int animationIndex, int materialAnimationIndex, int x, int y, boolean isBlank) {
            mShapeIndex = shapeIndex;
            mAnimationIndex = animationIndex;
            mMaterialAnimationIndex = materialAnimationIndex;
            mX = x;
            mY = y;
            mIsBlank = isBlank;
        }
    }
    
    /**
     * This builds one animation set for the whole widget and saves each animation's index in a
     * field or in the shape's ExtraInfo. -1 means the element has no animation. It has to be
     * rebuilt whenever the shape list changes.
     */
    private AnimationSet3D newAnimationSet(ArrayList<Shape3D> newShapes) {
            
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
            // -1 means the shape gets no fade animation. Any other value is replaced with the
            // index the animation gets in the new set.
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
        // Only one of these fades: the pipe icon when most-likely is hidden, or the most-likely
        // label when it is shown.
        if (!mMostLikelyShowPreference) {
            mIconPipeFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(animationSet, mPipeIconShape);
        } else {
            mIconPipeFadeAnimationIndex = -1;
        }
        
        return animationSet;
    }
    
    private void setDisplayOrder(ArrayList<Shape3D> newShapes, int lastChangedIndex) {
        
        int orderCount = 0;
        int shapeIndex = 0;
        // When most-likely is not shown, every shape gets an order. Otherwise the first row of the
        // expanded layout is skipped. With 4 columns, shapes 0 to 3 are skipped and order 0 goes
        // to shape 4.
        boolean pastBlanks = !mMostLikelyShowPreference;
        for (Shape3D shape3D : newShapes) {
            ExtraInfo extraInfo = (ExtraInfo)shape3D.getUserProperty("contactshero-extrainfo");
            // mShapeIndex must match the position in the list, because rearrange reads it as the
            // list index.
            extraInfo.mShapeIndex = shapeIndex;
            if (pastBlanks) {
                ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo)shape3D.getUserProperty("contactshero-info");
                if (contactInfo != null) {
                    // Numbers are given only to contacts in the changed range or ones that already
                    // had an order, so unordered contacts after the range keep -1.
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
            Logger.d("ContactsHero3D", "rearrange");
        }
        
        ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo)from.getUserProperty("contactshero-info");
        ExtraInfo fromExtraInfo = (ExtraInfo)from.getUserProperty("contactshero-extrainfo");
        ExtraInfo toExtraInfo = (ExtraInfo)to.getUserProperty("contactshero-extrainfo");
        
        int newCount = mContactShapes.size();
        
        ArrayList<Shape3D> newShapes = new ArrayList<Shape3D>(newCount);
       
        int fromIndex = fromExtraInfo.mShapeIndex;
        int toIndex = toExtraInfo.mShapeIndex;
        
        int startIndex = Math.min(fromIndex, toIndex);
        
        int i;

        for (i = 0; i < startIndex; i++) {
            newShapes.add(mContactShapes.get(i));
        }
        
        
        // When the dragged shape is a most-likely contact it stays where it is. A new favorite
        // shape for the same contact goes in right after the target, every later shape moves one
        // cell on, and the last shape is pushed out of the grid.
        if (isMostLikely(from, contactInfo)) {
            
            for (; i <= toIndex; i++) {
                newShapes.add(mContactShapes.get(i));
            }
            
            Gridifier gridifier = new Gridifier(mExpandedLayout, toExtraInfo.mX, toExtraInfo.mY);
            // The grid walk starts at the target's cell and moves one step, so the copy lands in
            // the cell just after the target.
            gridifier.next();
            
            Vector3f position = new Vector3f();
            Shape3D childShape = newContactShape(mWorkspaceView.getContext(), contactInfo, position, 0.f, null, toIndex, mContactTouchListener, gridifier.getX(), gridifier.getY());
            GraphUtils.addChild(mWorld, mGroup, childShape);
            newShapes.add(childShape);
            
            contactInfo.mIsDisplayFavorite = true;
            
            ExtraInfo childShapeExtraInfo = (ExtraInfo)childShape.getUserProperty("contactshero-extrainfo");
            // Any value other than -1 makes newAnimationSet give this new shape a fade animation
            // and store that index in its place.
            childShapeExtraInfo.mMaterialAnimationIndex = 0;
            
            // This steps past the copy's cell before the shapes after it are moved along.
            gridifier.next();
            
            // This stops one short of the end, so the list keeps newCount entries and the former
            // last shape is left out of it.
            for (; i < newCount - 1; i++) {
                Shape3D childShape3D = mContactShapes.get(i);
                newShapes.add(childShape3D);                
                gridifier.setGrid(childShape3D);
                gridifier.next();
            }
  
            setDisplayOrder(newShapes, toIndex);
            
            // The last shape is pushed out of the grid and flies off the screen.
            int flyOffIndex = newCount - 1;
            
            mFlyoffShape = mContactShapes.get(flyOffIndex);
            // Touch is turned off so the shape being pushed out can't be dragged again while it
            // animates away.
            GraphUtils.setShapeTouchable(mWorld, mFlyoffShape, false);
            mFlyoffAnimationSet = new AnimationSet3D();
            mFlyoffAnimationSet.setAnimationListener(new AnimationSet3D.AnimationSet3DListener() {

                @Override
                public void onAnimationEnd(AnimationSet3D animation) {

                    if(DEBUG) {
                        Logger.d("ContactsHero3D", "flyoff onAnimationEnd");
                    }
                    
                    // When the fly-off ends it removes its own behavior and destroys the shape.
                    mWorld.removeBehavior(mFlyoffAnimationSet);
                    mFlyoffAnimationSet = null;
                    GraphUtils.removeAndDestroyChild(mWorld, mGroup, mFlyoffShape);
                    mFlyoffShape = null;
                }                
            });
            int flyoffGotoIndex = AnimationSet3DHelper.addGotoAnimation(mFlyoffAnimationSet, mFlyoffShape);
            int flyoffFadeIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mFlyoffAnimationSet, mFlyoffShape);
            Vector3f offScreen = new Vector3f();
            // The shape leaves from the last grid cell, moving 250 units back along z while it
            // fades out.
            offScreen.set(mExpandedLayout.getPosition(flyOffIndex));
            offScreen.addLocal(0, 0, -250.f);
            setAnimationFadeGoal(mFlyoffAnimationSet, flyoffFadeIndex, false);
            setAnimationGotoGoal(mFlyoffAnimationSet, flyoffGotoIndex, offScreen);
            mWorld.addBehavior(mFlyoffAnimationSet);
            
            // The old set goes because the shape list changes and the stored per-shape animation
            // indices would no longer match it.
            mWorld.removeBehavior(mAnimationSet);

            mAnimationSet = newAnimationSet(newShapes);
            mAnimationSet.setAnimationListener(mAnimationEndListener);
            mWorld.addBehavior(mAnimationSet);
        } else {
            Gridifier gridifier;

            // Every shape up to the larger of the two indices may have moved, so they all get a
            // display order.
            int lastShiftIndex = Math.max(fromIndex, toIndex);
            
            // Moving forward: from's slot is skipped, the shapes up to the target each move back
            // one cell starting at from's cell, and from takes the cell the target had.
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
                // Moving backward: from takes the target's cell, the shapes from the target up to
                // from move one cell on, and from's old slot is skipped. When fromIndex equals
                // toIndex the other branch runs and the order stays the same.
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
                
                // This skips from's old position, since from was already added at the front.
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

        mContactShapes = newShapes;
        setNoBounceInterpolator();

        // The fly-off starts only after the list is swapped, and only when a most-likely contact
        // was dropped.
        if (mFlyoffAnimationSet != null) {
            mFlyoffAnimationSet.startNow();
        }
        mDragInfo.cleanupDrag();
        // rearrange needs an active drag. The drag info is cleared here, so a second call without
        // a new drag would throw.
        mDragInfo = null;

        animateToLayoutAsync(null);
        updateDisplayFavoritesDb();
        return true;
    }
    
    private void updateDisplayFavoritesDb() {
        // Blank shapes and most-likely contacts are left out, so the list holds only favorites, in
        // grid order.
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
        final float deltaPos = endPos - startPos;

        // For example, lerp(10, 20, 0.25) gives 12.5. A step outside 0..1 goes past the ends.
        return deltaPos * step + startPos;
    }

    int addContactGotoAnimation(AnimationSet3D animationSet, World3D world3D, Camera camera, Shape3D shape) {
        ContactAnimation animation = new ContactAnimation(world3D, camera, shape);
        return animationSet.addAnimation(animation);
    }
    
    private void setNoBounceInterpolator() {
        for (int i = 0; i < mContactShapes.size(); i++) {
            Shape3D shape = mContactShapes.get(i);
            ExtraInfo eI = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
            // Every shape's mAnimationIndex must point into the current mAnimationSet.
            ContactAnimation animation = (ContactAnimation)mAnimationSet.getAnimation(eI.mAnimationIndex);
            animation.setNotBouncing();
            animation.setDuration(350L);
        }
    }
    
    private void setBounceInterpolator() {
        for (int i = 0; i < mContactShapes.size(); i++) {
            // Columns are taken as index mod 4. The outer two get -0.1 and the inner two get 0,
            // then i/32 is taken off. For i=4 that is -0.1-0.125=-0.225, and for i=5 it is
            // -0.15625.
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
            // Most-likely shapes keep their current animation settings. Blank shapes with no
            // contact info still bounce.
            if (cI == null || !isMostLikely(shape, cI)) {
                animation.setBounceInterpolator(interpolatorFactor);
                animation.setDuration(800L);
            }
        }
    }
    
    public boolean updatePreferences() {
        boolean layoutChanged = false;

        boolean isPortrait = mWorkspaceView.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        
        // The layout counts as changed when none exists yet or the orientation flipped, and only
        // then are the positions worked out again.
        if (mCollapsedLayout == null || mCollapsedLayout.isPortrait() != isPortrait) {
            layoutChanged = true;
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mWorkspaceView.getContext());
        mOutOfBoxPreference = prefs.getBoolean("contactshero-oob", true);
        // This is forced to false on every call, whatever was stored.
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
        // commit writes the value synchronously before it returns.
        edit.commit();
    }
    
    public void removeHelpAnimations() {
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
        // The delay runs on the behavior manager's handler, so the widget may be destroyed before
        // it fires. mIsDestroying guards that.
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
        // No help is shown until favorites are loaded. The old animators are removed first so only
        // one of each runs.
        if (contactProvider.favoritesLoaded()) {
            removeHelpAnimations();
            if (mOutOfBoxPreference) {
                mHelpOpenAnimator = new HelpAnimator(mWorkspaceView.getContext());
                mHelpOpenAnimator.start();
            } else {
                // After the out-of-box help is done, help appears again only when there are no
                // display favorites, starting at the add-to-favorites stage.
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
            Logger.d("ContactsHero3D", "onVisible screen=" + screen);
        }
        removeHelpAnimations();
        
        if (mAnimationSet != null) {
            mAnimationSet.finishAnimations();
        }

        // Help restarts only when this widget's own screen becomes visible and its group exists.
        if (screen == mWidgetInfo.screen && mGroup != null) {
            startOutOfBoxAnimation();
        }
    }
    
    public void toggleExpand() {
        if (mExpanded) {
            collapse();
        } else {
            // Expansion is requested from the arbitrator instead of calling expand directly.
            getArbitrator().requestMonopoly(this, null);
        }
    }
    
    public int getMaxDisplayFavorites() {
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
        if (mExpandPreview != null) {
            mExpandPreview.destroy();
        }
        collapse();
    }

    @Override
    String getName() {
        return "ContactsHero3D";
    }

    @Override
    public void addOverlay(World3D world, int color) {
        // One colored quad in front of each contact of the collapsed row.
        for (int i = 0; i < mCollapsedLayout.mColumns; i++) {
            Vector3f position = mCollapsedLayout.getPosition(i, 0);
            if (mOverlays[i] != null) {
                // Any earlier overlay for this column is replaced, so calling this again doesn't
                // stack quads.
                GraphUtils.removeChild(world, mGroup, mOverlays[i]);
            }
            QuadShape contactShape = (QuadShape)mContactShapes.get(i);
            mOverlays[i] = new QuadShape(contactShape.getWidth(), contactShape.getHeight(), null, 0.0f, 0.0f, 1.0f, 1.0f, color, color, color, color);
            MaterialState material = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mOverlays[i].setMaterial(material, 36);
            mOverlays[i].setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mOverlays[i].setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, world), 36);
            // This places the overlay OVERLAY_Z_OFFSET (2) units along z from the contact's
            // collapsed position.
            position.addLocal(0.0f, 0.0f, OVERLAY_Z_OFFSET);
            mOverlays[i].setLocalTranslation(position);
            GraphUtils.addChild(world, mGroup, mOverlays[i]);
        }
    }

    private static boolean DEBUG = HomeConfig.LOGD;
    private static float OVERLAY_Z_OFFSET = 2.f;
    private int mGroupAnimationIndex = -1;
    private boolean mExpanded = false;
    
    private World3D mWorld;
    private WorkspaceView mWorkspaceView;
    private Group mGroup;
    private HomeAppWidgetInfo mWidgetInfo;
    private int mMostLikelyLabelGroupAnimationIndex = -1;
    private int mFavoritesLabelGroupAnimationIndex = -1;
    private int mMostLikelyLabelFadeAnimationIndex = -1;
    private int mFavoritesLabelFadeAnimationIndex = -1;
    private int mIconSettingsFadeAnimationIndex = -1;
    private int mIconAddFavoriteFadeAnimationIndex = -1;
    private int mIconPipeFadeAnimationIndex = -1;
    private int mMoreLabelFadeAnimationIndex = -1;
    private Shape3D mFavoritesLabelShape;
    private Shape3D mFavoritesIconShape;
    private Shape3D mSettingsIconShape;
    private Shape3D mPipeIconShape;
    private Shape3D mMoreLabelShape;  
    private Shape3D mMostLikelyLabelShape;
    private Group mMostLikelyLabelGroup;
    private Group mFavoritesLabelGroup;     
    private boolean mMostLikelyShowPreference = false;
    private boolean mOutOfBoxPreference = true;

    private Shape3D[] mOverlays;
    private Layout mExpandedLayout;
    private Layout mCollapsedLayout;
    
    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();
    private Shape3D mFlyoffShape;
    
    private HelpAnimator mHelpOpenAnimator;
    private HelpAnimator mHelpFavoritesAnimator;
    private HelpAnimator mHelpCloseAnimator;
    private AnimationSet3D mFlyoffAnimationSet;
    private AnimationSet3D mAnimationSet;
    private AnimationSet3D.AnimationSet3DListener mAnimationEndListener;
    private Shape3D.OnTouchListener mContactTouchListener;
    private DragInfo mDragInfo;
    private ExpandPreview mExpandPreview;
    private boolean mIsDestroying;
}
