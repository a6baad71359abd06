package com.motorola.blur.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

/**
 * Contact-tile hero view: the insertion-point cursor used while reordering, the layout and
 * extra-info holders, and the swipe detector that decides whether a touch expands, collapses,
 * or drags.
 */
public class ContactsHero3D extends Monopolizer implements OverlayProvider {
    private static boolean DEBUG = HomeConfig.LOGD;

    private ContactTile mContactTile;

    private Group mGroup;

    private Texture2DState mIPTexture;
    private World3D mWorld;

    private WorkspaceView mWorkspaceView;

    private HomeAppWidgetInfo mWidgetInfo;

    private Layout mExpandedLayout;

    private DragInfo mDragInfo;
    private DropPosition mDropPosition;
    private ExpandPreview mExpandPreview;

    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();

    private boolean mExpanded = false;

    // Set once a gesture has triggered expand/collapse; blocks further scroll handling
    // until the next down event
    private boolean mSuppressScroll = false;

    private class InsertionPoint {
        private QuadShape mIBeamShape;
        private boolean mVisible = false;
        private Vector3f mPosition = new Vector3f();

        /**
         * Read once, when this object is constructed, so mContactTile must already be set.
         */
        private float mTileWidth = mContactTile.getWidth();
        private float mScale;
        private float mWidth, mHeight;

        InsertionPoint() {
            float pixelPerfectZ = mWorkspaceView.getCamera().getPixelPerfectZ();
            // Scale tied to the 5.0f z offset added to the i-beam in show(); keep the two in step.
            // For example, pixelPerfectZ 500 gives 505 / 500 = 1.01.
            mScale = (pixelPerfectZ + 5.0f) / pixelPerfectZ;
        }

        void show(final MotionEvent ev, final Shape3D srcShape, final Shape3D dragShape) {
            loadInsertionPointShape();
            // Work is deferred to a one-shot behavior; ev and the shapes are captured as passed.
            // State is checked under the outer lock because destroy() may clear mIBeamShape before
            // commit runs.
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

                        mDropPosition = getDropIndex(ev, srcShape, dragShape);
                        if (mDropPosition == null) {
                            hide();
                            return;
                        }

                        if (!mVisible) {
                            if (DEBUG) {
                                Logger.d("ContactsHero3D", "InsertionPoint.show");
                            }
                            mIBeamShape.setVisible(true);
                            mVisible = true;
                        }

                        // mDropIndex must be a valid index into mContactShapes.
                        Shape3D dropShape = mContactShapes.get(mDropPosition.mDropIndex);
                        if (dragShape == null) {
                            // Hovering over the source itself uses the source's layout slot rather
                            // than the shape's current translation.
                            if (srcShape == dropShape) {
                                if (DEBUG) {
                                    Logger.d("ContactsHero3D", "InsertionPoint srcShape == targetShape");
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

                            // Dropping back onto the source's own slot (index above 0) keeps the
                            // i-beam there.
                            if (srcInfo.mShapeIndex == mDropPosition.mDropIndex && mDropPosition.mDropIndex > 0) {
                                // keep the i-beam at the source's layout position
                                mPosition.set(mExpandedLayout.getPosition(srcInfo.mShapeIndex));
                            } else {
                                // When the target is on another row and the drop was "before",
                                // mDropPosition is rewritten to "after the dragged-over shape", so
                                // the stored drop result matches where the i-beam is drawn.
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

                        // Moves half a tile width to the chosen edge and 5 units toward z. For
                        // example, tile width 100 gives x +/-50.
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

        /**
         * Deferred like show(), so visibility is only changed inside commit().
         */
        void hide() {
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(final ArmingCondition reason) {
                    synchronized (ContactsHero3D.this) {
                        if (mVisible && mIBeamShape != null) {
                            if (DEBUG) {
                                Logger.d("ContactsHero3D", "InsertionPoint.hide");
                            }
                            mIBeamShape.setVisible(false);
                            mVisible = false;
                        }
                    }
                }
            });
        }

        /**
         * Runs immediately, not as a behavior. Pending show/hide commits then see a null
         * mIBeamShape and do nothing. Clearing mIPTexture makes the next show() decode the bitmap
         * again.
         */
        void destroy() {
            if (DEBUG) {
                Logger.d("ContactsHero3D", "InsertionPoint.destroy");
            }

            synchronized (ContactsHero3D.this) {
                if (mIBeamShape != null) {
                    GraphUtils.removeAndDestroyChild(mWorld, mGroup, mIBeamShape);
                    mIBeamShape = null;
                }
                mIPTexture = null;
            }
        }

        /**
         * mWidth and mHeight are set only here, so the quad takes the bitmap's pixel size.
         */
        private void loadIPTexture() {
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

        /**
         * Created once and hidden; show()'s commit makes it visible.
         */
        private void loadInsertionPointShape() {
            if (mIBeamShape == null) {
                loadIPTexture();
                QuadShape shape = new QuadShape(mWidth, mHeight);
                shape.setTexture(mIPTexture);
                shape.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld));
                shape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
                shape.setLights(new LightState(mWorkspaceView.getLight()), 36);
                shape.setLocalScale(mScale);
                shape.setVisible(false);
                mIBeamShape = shape;
                GraphUtils.addChild(mWorld, mGroup, mIBeamShape);
            }
        }
    }

    /**
     * Attached to each contact shape as the "contactshero-extrainfo" user property.
     */
    private static class ExtraInfo {
        int mShapeIndex;
        int mAnimationIndex;
        int mMaterialAnimationIndex;
        int mX;
        int mY;
        boolean mIsBlank = false;

        ExtraInfo(int shapeIndex, int animIndex, int materialIndex, int x, int y, boolean isBlank) {
            mShapeIndex = shapeIndex;
            mAnimationIndex = animIndex;
            mMaterialAnimationIndex = materialIndex;
            mX = x;
            mY = y;
            mIsBlank = isBlank;
        }
    }

    /**
     * Positions are indexed [column][row], and every column is assumed to have the length of
     * column 0. Indexes are row-major. For example, with 4 columns, index 6 is x 2, y 1.
     */
    private static class Layout {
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
            // Offsets exist only for collapsed layouts; otherwise getRotation returns 0 and
            // positions come unmodified.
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
            return mOffsets != null ? mOffsets[x][y].getZ() : 0;
        }

        boolean isPortrait() {
            return mPortrait;
        }

        int getX(int index) {
            return (index % mColumns);
        }

        int getY(int index) {
            return (index / mColumns);
        }

        int getContactIndex(int x, int y) {
            return (y * mColumns) + x;
        }

        /**
         * With offsets this returns the shared mTemporaryPosition, which the next call overwrites,
         * so copy it before calling again. Without offsets it returns the HomeConsts array element
         * itself, which must not be modified.
         */
        Vector3f getPosition(int x, int y) {
            Vector3f position = null;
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

        /**
         * Showing most-likely reserves one row. For example, 4 x 4 gives 12 instead of 16.
         */
        int getMaxFavorites() {
        	return mShowMostLikely ? (mRows - 1) * (mColumns) : mRows * mColumns;
        }
    }

    private class SwipeDetector {
        float mStartX;
        float mStartY;

        boolean onTouchEvent(final MotionEvent ev) {
            boolean consume = false;
            // While another monopolizer holds the arbitrator, touches are passed through
            // untouched.
            if (mWorkspaceView.getLauncher().getMonopolyArbitrator().isMonopolized() && !isActive()) {
                return false;
            }

            // Compared unmasked, so ACTION_POINTER_* events match no case and are not consumed.
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = ev.getX();
                    mStartY = ev.getY();
                    mSuppressScroll = false;
                    // The preview is created only while collapsed, and each down replaces it.
                    if (!mExpanded) {
                        mExpandPreview = new ExpandPreview(ev);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mSuppressScroll = false;
                    if (mExpandPreview != null) {
                        // Past the threshold the release expands through the arbitrator and
                        // consumes the event.
                        if (mExpandPreview.isOverThreshold()) {
                            mSuppressScroll = true;
                            mExpandPreview.destroy();
                            getArbitrator().requestMonopoly(ContactsHero3D.this, null);
                            consume = true;
                        } else {
                            // Below the threshold the tile springs back; the event is consumed
                            // unless a contact action is allowed.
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

                    if (!mSuppressScroll && mDragInfo == null) {
                        if (mExpandPreview != null) {
                            // While a preview exists, moves drive the preview, and its result is
                            // returned directly.
                            return mExpandPreview.expandToEvent(ev);
                        }

                        /*
                         * Consume the event and toggle expanded state when y movement exceeds 40*3
                         * and we moved mostly vertical
                         */
                        if (Math.abs(dy) > 40*3 && Math.abs(dx / dy) <= (Math.sqrt(3) / 2)) {
                            synchronized (ContactsHero3D.this) {
                                mSuppressScroll = true;
                                if (!mExpanded) {
                                    if (mExpandPreview != null) {
                                        mExpandPreview.destroy();
                                    }
                                    // Collapsed -> expand
                                    if (isAnimating()) {
                                        expand();
                                    } else {
                                        getArbitrator().requestMonopoly(ContactsHero3D.this, null);
                                    }
                                } else {
                                    // mWidgetInfo.screen selects the workspace panel whose cell
                                    // info is cleared before collapsing.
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
