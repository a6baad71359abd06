/*
 * Drop target that is shown only while an item is being moved, not resized. onDragStart finds the
 * workspace view once, shows the can at half alpha and remembers the dragged item. Entering the
 * can raises it to full alpha, leaving it drops back and forgets the item, and onDragEnd hides it
 * again. A drop, or a fast upward fling while an item is held, goes through the drag controller to
 * onDrop. onDrop removes the item from its container, its folder contents or widget id, and its
 * database row. inProximityOf records an overlapping screen rectangle that getHitRect uses to
 * enlarge the hit area while mInProximity is set.
 */
package com.motorola.blur.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragListener;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.ui3dv2.Node;

/**
 * The trash can used to delete applications from the home screen. The trash can
 * accepts Launcher items that can be moved/removed from the home screen.
 */
public class TrashCan extends FrameLayout implements DropTarget, DragListener {
    
    // Background alpha while a drag is in progress
    private static final int BACKGROUND_ALPHA_NORMAL = 128;
    /**
     * Fully opaque, used while the drag is over the can.
     */
    private static final int BACKGROUND_ALPHA_HIGHLIGHT = 255;

    /**
     * Upward flings have negative velocityY, in pixels per second, so only flings faster than 500
     * upward count.
     */
    private static final float FLING_TO_TRASH_VELOCITY_THRESHOLD = -500;

    protected DragController mDragController;
    private HomeActivity mLauncher;
    private WorkspaceView mWorkspace;

    private final Paint mTrashPaint;
    private boolean mScrollAninWidgetsEnabled = false;

    private Rect mTempRect = new Rect();
    private int[] mTempCoordinates = new int[2];
    
    // for proximity testing
    protected boolean mInProximity = false;
    protected Rect mProximityRect = new Rect();

    protected ItemInfo mDragInfo = null;
    protected boolean mTrashMode;

    protected OnGestureListener mOnGestureListener = new OnGestureListener();
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // mDragInfo is non-null only during a move drag that has not yet left the can.
            // Example: -800 drops, -300 does not.
            if (velocityY < FLING_TO_TRASH_VELOCITY_THRESHOLD && mDragInfo != null) {
                return mDragController.doDrop(TrashCan.this);
            }
            return false;
        }
    }

    public TrashCan(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrashCan(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mTrashPaint = new Paint();
        int color = context.getResources().getColor(R.color.delete_color_filter);
        // SRC_ATOP tints only the pixels already drawn, keeping their alpha.
        mTrashPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        mTrashPaint.setFilterBitmap(true);
        mTrashPaint.setDither(false);

        mScrollAninWidgetsEnabled = false;
    }

    @Override
    public boolean allowScroll() {
        return false;
    }

    public boolean hitTest(DragController controller, int x, int y) {
        return controller.hitTestTarget(this, x, y);
    }
    
    public DropTarget delegate(int x, int y) {
        return this;
    }
    
    public boolean acceptDrop(DragSource source, int x, int y, Node node, Object dragInfo) {
        // Every item is accepted; what happens to it depends on deleteItem.
        return true;
    }
    
    public Rect estimateDropLocation(DragSource source, int x, int y, Node node,
            Object dragInfo, Rect recycle) {
        return null;
     }    
    
    public int onDrop(DragSource source, Node node, Object dragInfo) {
        // dragInfo must be an ItemInfo, or the cast throws.
        final ItemInfo item = (ItemInfo) dragInfo;
        deleteItem(source, item);
        return 3;
    }

    public void onDragEnter(DragSource source, int x, int y, Node node, Object dragInfo) {       
        // Resize drags never set trash mode, so they leave the background alone.
        if (mTrashMode) {
            setBackgroundAlpha(BACKGROUND_ALPHA_HIGHLIGHT);
        }
    }

    public boolean inProximityOf(Rect r) {
        int trash_height;
        // Calls the superclass so the proximity enlargement in the override below does not affect
        // the size test.
        super.getHitRect(mTempRect);
        trash_height = mTempRect.height();

        // r must be in screen coordinates, since mTempRect is shifted onto the screen to match it.
        toRawRect(mTempRect, mTempRect);
        
        // intersect shrinks mTempRect to the overlap, so the heights below are overlap heights.
        if (mTempRect.intersect(r)) {
            // Passes if the overlap covers 90% of the can's height or 25% of r's height. Example:
            // can 100 high, r 200 high: an overlap of 90 passes on the first test, 50 passes on
            // the second, and 40 fails both.
            if (mTempRect.height() >= (int) (0.9F * trash_height) ||
                    mTempRect.height() >= (int) (0.25F * r.height())) {
                // Kept for getHitRect.
                mProximityRect.set(r);
                return true;
            }
        }
        return false;
    }

    public void onDragOver(DragSource source, int x, int y, Node node, Object dragInfo) {

    }

    public void onDragExit(DragSource source, Node node, Object dragInfo, boolean dropping) {
        if (mTrashMode) {
            setBackgroundAlpha(BACKGROUND_ALPHA_NORMAL);
        }
        // Clearing the item means a later fling can no longer drop it here.
        mDragInfo = null;
    } 

    public void onDragStart(DragSource source, Object info, int dragAction) {
        if (mWorkspace == null) {
            // The context must be the Activity holding the workspace, or the cast throws; the
            // lookup happens only once.
            Activity activity = (Activity) getContext();
            if (activity != null) {
                mWorkspace = (WorkspaceView) activity.findViewById(R.id.workspace);
            }
        }  
        ItemInfo itemInfo = (ItemInfo) info;      
        if (itemInfo != null) {
            // Resize drags neither show the can nor record the item.
            mTrashMode = !DragController.isResizeAction(dragAction);
            if (mTrashMode) {
                mWorkspace.animateTrashCanVisibility(true);
                setVisibility(VISIBLE);
                setBackgroundAlpha(BACKGROUND_ALPHA_NORMAL);
                mDragInfo = itemInfo;
            }
        }
    }

    public void onDragEnd() {
        // The workspace animation only runs if onDragStart showed the can; the reset below always
        // runs.
        if (mTrashMode) {
            mWorkspace.animateTrashCanVisibility(false);
        }
        mTrashMode = false;
        setVisibility(GONE);
        mInProximity = false;
        mDragInfo = null;
    } 

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        
        if (mInProximity) {
            // Adds the stored rectangle's bottom coordinate, not its height, to the bottom edge.
            outRect.bottom += mProximityRect.bottom;
        }
    }

    /**
     *  Basest implementation of a GestureListener interface
     * @return OnGestureListener vertical fling to Trash (flings up)
     */
    public GestureDetector.OnGestureListener getOnGestureListener() {
        return mOnGestureListener;
    }

    void setLauncher(HomeActivity launcher) {
        mLauncher = launcher;
    }

    void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    void setBackgroundAlpha(int alpha) {
        // The view must have a background drawable; alpha runs 0..255, and the invalidate makes
        // the change show.
        getBackground().setAlpha(alpha);
        invalidate();
    }

    /**
     * Deletes an item from the workspace or a folder.
     * 
     * @param item item to delete
     */
    void deleteItem(DragSource source, ItemInfo item) {
        // Items whose container is -1 are left untouched. Container -100 items are removed through
        // the launcher. Items in any other container are taken out of the source folder when the
        // source is a UserFolder.
        if (item.container != -1L) {
            if (item.container == -100L) {
                mLauncher.removeItem(item);
            } else {
                if (source != null && source instanceof UserFolder) {
                    UserFolder userFolder = (UserFolder) source;
                    UserFolderInfo userFolderInfo = (UserFolderInfo) userFolder.getInfo();
                    userFolderInfo.remove((ShortcutInfo) item);
                }
            }
            if (item instanceof UserFolderInfo) {
                final UserFolderInfo userFolderInfo = (UserFolderInfo) item;
                // A folder's contents are deleted from the database before the folder itself is
                // removed.
                WorkspaceModel.deleteUserFolderContentsFromDatabase(mLauncher, userFolderInfo);
                mLauncher.removeFolder(userFolderInfo);
            } else if (item instanceof HomeAppWidgetInfo) {
                final HomeAppWidgetInfo homeAppWidgetInfo = (HomeAppWidgetInfo) item;
                final HomeAppWidgetHost appWidgetHost = mLauncher.getAppWidgetHost();
                // With no widget host the id is not released, but the item's database row is still
                // deleted below.
                if (appWidgetHost != null) {
                    appWidgetHost.deleteAppWidgetId(homeAppWidgetInfo.appWidgetId);
                }
            }
            WorkspaceModel.deleteItemFromDatabase(mLauncher, item);
        }
    }

    /**
     * Works in place when both arguments are the same Rect, as inProximityOf passes them.
     */
    private void toRawRect(Rect localRect, Rect absRect) {
        // Fills the shared temp array with this view's left and top on screen.
        getLocationOnScreen(mTempCoordinates);
        if (localRect != absRect) {
            absRect.set(localRect);
        }
        absRect.offset(mTempCoordinates[0], mTempCoordinates[1]);
    }
}
