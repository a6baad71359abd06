/*
 * Runs drag-and-drop of workspace items across the cell grid of the home screen panels. It moves
 * shortcuts, folders and widgets, and resizes widgets by dragging one or more edges. On each new
 * drop screen, onDragEnter builds a drop-result grid and a child-index grid for that panel.
 * buildBlockerMap then works out, for every candidate touch cell, which children would be pushed
 * aside and where they would go. onDragOver turns pixel motion into whole-cell offsets from the
 * entry point, animates pushed children through Bumpee behaviors and updates the highlighted
 * target. onDrop applies the recorded pushes and then moves or resizes the dragged view.
 * setDragController must run before any drag, and onDragStart and onDragEnter must run before
 * onDragOver, acceptDrop and onDrop.
 */
package com.motorola.blur.home;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragListener;
import com.motorola.blur.home.dnd.DragRect;
import com.motorola.blur.home.dnd.DragResizer;
import com.motorola.blur.home.dnd.DragScroller;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.blur.home.dnd.NodeAnimation;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.GraphUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves one WorkspaceView, acting both as the resizer that the drag controller
 * consults and as a listener for drag start and end.
 */
public class WorkspaceDragger implements DragResizer, DragListener {

    static final boolean DEBUG = true;
    static final String TAG = "Launcher";

    /**
     * Blocker action codes, also used as indexes into sAction by Blocker.toString, so the values
     * 0..3 must stay aligned with that array.
     */
    static final int ACTION_BLOCK = 0;
    static final int ACTION_RESIZE = 1;
    static final int ACTION_MOVE = 2;
    static final int ACTION_MOVE_PANEL = 3;
    static final String[] sAction = new String[] { "block", "resize", "move", "repanel" };

    /**
     * Sentinel values in the child-index grids; any non-negative value is the index of a panel
     * child. CHILD_INDEX_DROP marks, in the scratch grid only, cells the dragged item would
     * occupy.
     */
    private static final int CHILD_INDEX_EMPTY = -1;
    private static final int CHILD_INDEX_DROP = -2;

    /**
     * Per-cell codes in mDropResultGrid, keyed by the cell under the touch point: the cell is
     * free, is a folder that accepts the item, cannot hold the item, needs other items pushed
     * aside, or has a blocker that could not be relocated.
     */
    private static final int DROP_RESULT_EMPTY = 0;
    private static final int DROP_RESULT_FOLDER = 1;
    private static final int DROP_RESULT_INVALID = 2;
    private static final int DROP_RESULT_ADJUST = 3;
    private static final int DROP_RESULT_BLOCKED = 4;

    /**
     * Bumped items sink to a random depth between -14 and 0 so that overlapping pushed nodes do
     * not sit at exactly the same z.
     */
    static final float SMALL_DELTA_Z = 14.0f;
    /**
     * Each onDragOver moves the resize rectangle a quarter of the remaining distance toward the
     * cells it would snap to.
     */
    private final static int RESIZE_SNAP_DIVISOR = 4;

    HomeActivity mActivity;

    /**
     * Horizontal 3D shift per screen of difference, 1.5 panel widths, used when a bumped item is
     * shown on another screen.
     */
    float mPanelWidthGap;
    /**
     * Cell pitch in pixels (cell size plus gap), used to round pixel displacement into whole-cell
     * offsets.
     */
    int mCellWidthGap;
    int mCellHeightGap;

    /**
     * Drag pixel position, relative to the workspace, at the first enter of this drag; later
     * offsets are measured from it.
     */
    private int mEnterX;
    private int mEnterY;
    /**
     * Top-left cell of the dragged view at enter. estimateDropCell adds mLastDX and mLastDY to it.
     */
    private int mEnterViewX;
    private int mEnterViewY;
    /**
     * mDropScreen is the screen committed by onDrop. mOrigScreen is the item's starting screen, or
     * -1 when the item did not come from the workspace.
     */
    private int mDropScreen;
    private int mOrigScreen;
    private int mOrigSpanX;
    private int mOrigSpanY;
    /**
     * Latest cell, span and delta from onDragOver, used when the drop happens.
     */
    private int mLastSpanX;
    private int mLastSpanY;
    private int mLastDX;
    private int mLastDY;
    private int mLastViewX;
    private int mLastViewY;
    /**
     * Cell offset of the grabbed cell from the item's top-left. A value of -1 means not yet
     * established, which makes the next onDragEnter derive it from the touch point.
     */
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private int mOrigTouchX; // column where touch began
    private int mOrigTouchY; // row where touch began
    /**
     * Reused by estimateDropCell; it stays unchanged when the estimate falls outside the panel.
     */
    private int[] mTargetCell = null;

    WorkspaceView mWorkspace;

    /**
     * mTempRect is shared scratch space for onDragEnter, onDragOver and setTargetRect, so a rect
     * handed to the controller is overwritten by the next call.
     */
    Rect mTempRect = new Rect();
    Rect mDropRect = new Rect();
    Rect mGridRect = new Rect();
    /**
     * Created lazily on the first enter, at the panel's column and row counts. mTempIndexGrid is
     * the copy in which buildBlockerMap tries out relocations.
     */
    private CellGrid mChildIndexGrid;
    private CellGrid mDropResultGrid;
    private CellGrid mTempIndexGrid;

    /**
     * Keyed by row * cols + col of the touch cell; each value lists the children that must move
     * when dropping with the touch point there.
     */
    private HashMap<Integer, ArrayList<Blocker>> mBlockerMap = new HashMap<Integer, ArrayList<Blocker>>();
    /**
     * Screen index whose grids and blocker map are current. -1 means none, which makes onDrop
     * ignore the drop and acceptDrop refuse it.
     */
    private int mBlockerMapScreen = -1;
    /**
     * One animation behavior per child that may be pushed, created once per blocker map.
     */
    private HashMap<View, Bumpee> mBumpeeMap = new HashMap<View, Bumpee>();
    /**
     * Set by onDragEnter so that the next onDragOver updates state and bumps even when the cell
     * offset has not changed.
     */
    private boolean mNewDragEnter = false;

    protected WorkspacePanelView.CellInfo mDragInfo;
    protected View mOrigView;
    /**
     * Static scratch pair shared by cell lookup, screen location in toRawRect and the
     * nearest-block search in Blocker.canMove, so its contents last only until the next of those
     * calls.
     */
    static int[] mCellXY = new int[2];
    DragRect mDragRect = new DragRect();
    WorkspaceGrid3D mWorkspaceGrid = null;
    protected DragController mDragController;

    /**
     * The workspace's context must be a HomeActivity; the cast fails otherwise.
     */
    WorkspaceDragger(WorkspaceView w) {
        mWorkspace = w;
        mActivity = (HomeActivity)w.getContext();
    }

    WorkspacePanelView getPanelAt(int index) {
        return (WorkspacePanelView) mWorkspace.getChildAt(index);
    }

    /**
     * Convenience form that starts a plain move drag.
     */
    void startDrag(Node viewNode, WorkspacePanelView.CellInfo cellInfo) {
        startDrag(viewNode, cellInfo, DragController.DRAG_ACTION_MOVE);
    }

    /**
     * mDragInfo and mOrigView are recorded before the controller starts, so the listener callbacks
     * it triggers can read them; setDragController must have been called first.
     */
    void startDrag(Node viewNode, WorkspacePanelView.CellInfo cellInfo, int dragAction) {
        mDragInfo = cellInfo;
        mOrigView = cellInfo.cell;
        mDragController.startDrag(viewNode, this, mOrigView.getTag(), dragAction);
    }

    /**
     * Places an external shortcut at the given cell of the given screen without a drag gesture.
     */
    public void addApplicationShortcut(ShortcutInfo info, WorkspacePanelView.CellInfo cellInfo,
            boolean insertAtFirst) {
        WorkspacePanelView layout = getPanelAt(cellInfo.screen);
        onDropExternalInCell(cellInfo.cellX, cellInfo.cellY, info, layout, insertAtFirst);
    }

    /**
     * Zeroing the deltas makes estimateDropCell return exactly (cellX, cellY) when that cell lies
     * inside the panel.
     */
    private void onDropExternalInCell(int cellX, int cellY, ShortcutInfo info, WorkspacePanelView layout, boolean insertAtFirst) {
        mEnterViewX = cellX;
        mEnterViewY = cellY;
        mLastDX = 0;
        mLastDY = 0;
        onDropExternal(info, layout, insertAtFirst);
    }

    /**
     * Builds a view for an item dropped from outside the workspace, adds it to the panel at
     * mEnterViewX and mEnterViewY, and stores its cell and the current screen in the model. Item
     * types other than 0, 1 and 2 throw IllegalStateException.
     */
    protected void onDropExternal(Object dragInfo, WorkspacePanelView layout, boolean insertAtFirst) {
        View view = null;
        ItemInfo info = (ItemInfo) dragInfo;
        switch (info.itemType) {
        case 0: // application
        case 1: // shortcut
            // An ApplicationInfo with container -1 is turned into a new ShortcutInfo before the
            // view is built, so the workspace gets its own item record.
            if (info.container == -1L && info instanceof ApplicationInfo) {
                // Make a shortcut copy of the application
                info = new ShortcutInfo((ApplicationInfo)info);
            }
            view = mActivity.createShortcut(R.layout.application,
                    layout, (ShortcutInfo)info);
            break;
        case 2: // user folder
            view = FolderIcon.fromXml(R.layout.folder_icon, mActivity,
                    layout, (UserFolderInfo)info);
            break;
        default:
            throw new IllegalStateException("Unknown item type: " + info.itemType);
        }
        WorkspacePanelView.LayoutParams lp = layout.generateLayoutParams(mEnterViewX, mEnterViewY,
                info.spanX, info.spanY);
        // Index 0 puts the new view before existing children; -1 appends it.
        layout.addView(view, insertAtFirst ? 0 : -1, lp);
        view.setHapticFeedbackEnabled(false);
        view.setOnLongClickListener(mWorkspace.getOnLongClickListener());
        // Views that are themselves drop targets, such as folder icons, are registered with the
        // drag controller.
        if (view instanceof DropTarget) {
            mDragController.addDropTarget((DropTarget)view, false);
        }
        // If the estimate lies outside the panel, the previous mTargetCell is reused.
        mTargetCell = estimateDropCell(layout, mTargetCell);
        layout.onDropChild(view, mTargetCell[0], mTargetCell[1]);
        WorkspaceModel.addOrMoveItemInDatabase(mActivity, info, -100L,
                mWorkspace.getCurrentScreen(), lp.cellX, lp.cellY);
    }

    /**
     * Commits a drop onto the screen whose blocker map is current. The touch cell is the grab cell
     * plus the last delta; for example, with 4 columns, grab cell (1,2) and delta (1,0) give cell
     * (2,2) and key 2*4+2 = 10.
     */
    public int onDrop(DragSource source, Node viewNode, Object dragInfo) {
        if (mBlockerMapScreen == -1) {
            Logger.w(TAG, "drop ignored because blocker screen invalid");
            return 0;
        }

        mDropScreen = mBlockerMapScreen;
        WorkspacePanelView dropLayout = (WorkspacePanelView)mWorkspace.getChildAt(mDropScreen);
        int cols = dropLayout.getCountX();
        int mx = mOrigTouchX + mLastDX;
        int my = mOrigTouchY + mLastDY;
        Integer index = Integer.valueOf(my * cols + mx);
        ArrayList<Blocker> blockerList = mBlockerMap.get(index);

        if (blockerList != null) {
            Blocker altNode = null;
            // Panel-move blockers are held back and run after every other blocker at that cell; if
            // several exist, only the last one is acted on.
            for (Blocker blocker : blockerList) {
                if (blocker.getAction() == ACTION_MOVE_PANEL) {
                    altNode = blocker;
                } else {
                    blocker.act();
                }
            }
            if (altNode != null) {
                altNode.act();
            }
        }

        View alteredView = mDragInfo.cell;

        // A resize applies the last computed cell and span. A move puts the view's top-left at the
        // touch cell minus the grab offset.
        if (DragController.isResizeAction(mDragController.getDragAction())) {
            resizeView(alteredView, mLastViewX, mLastViewY, mLastSpanX, mLastSpanY);
        } else if (mDragInfo != null && alteredView != null) {
            moveView(alteredView, mDropScreen, mx - mTouchOffsetX, my - mTouchOffsetY);
        }

        return 0;
    }

    /**
     * Turns workspace lighting on, updates the panel highlight for a shadowed drag node, and
     * records the item's starting screen and span. Non-ItemInfo payloads are treated as 1x1 items
     * with no origin screen.
     */
    @Override
    public void onDragStart(
            DragSource source, Object dragInfo, int dragAction) {

        mWorkspace.changeLightState(true);

        Node dragNode = mDragController.getDragNode();

        if (dragNode instanceof HSShadowedViewShape) {
            WorkspacePanelView panel = mWorkspace.getCurrentDropLayout();
            panel.updateHighLight((HSShadowedViewShape) dragNode, false);
        }

        if (dragInfo instanceof ItemInfo) {
            ItemInfo item = (ItemInfo)dragInfo;
            mOrigScreen = item.screen;
            mOrigSpanX = item.spanX;
            mOrigSpanY = item.spanY;
        } else {
            mOrigScreen = -1;
            mOrigSpanX = 1;
            mOrigSpanY = 1;
        }
        mDropScreen = -1;

        // A negative offset tells onDragEnter to recompute the grab cell from the next touch
        // point.
        mTouchOffsetX = -1; // don't assume first move comes from an established position
        mTouchOffsetY = -1;

    }

    @Override
    public void onDragEnd() {
        clearBlockerMap();
        mWorkspace.changeLightState(false);
    }

    /**
     * Called when the drag moves onto a screen. A re-enter of the screen that is already prepared
     * only sends bumped items back to their own cells. Otherwise it computes the grab cell and
     * entry cell, marks invalid touch cells, fills the child-index grid, builds the blocker map
     * and shows the initial target.
     */
    public void onDragEnter(DragSource source, int dragPixelX, int dragPixelY, Node dragView, Object dragInfo) {

        mNewDragEnter = true;

        int dropScreen = mWorkspace.getCurrentDropScreen();
        if (dropScreen == mBlockerMapScreen) {
            // blocker map already built for this screen - bumped items start from their own cells
            for (Bumpee bumpee : mBumpeeMap.values()) {
                bumpee.moveToStartingCell();
            }
            return;
        }
        // A different screen invalidates every blocker and bumpee of the previous one.
        clearBlockerMap();

        int action = mDragController.getDragAction();
        boolean resizeDrag = DragController.isResizeAction(action);
        // Converts drag coordinates to be relative to the workspace, the same frame as mEnterX and
        // mEnterY.
        dragPixelX -= mWorkspace.getLeft();
        dragPixelY -= mWorkspace.getTop();

        WorkspacePanelView layout = getPanelAt(dropScreen);
        WorkspacePanelView.PanelDimensions dim = mWorkspace.getPanelDimensions();
        mCellWidthGap = dim.getCellWidth() + dim.getWidthGap();
        mCellHeightGap = dim.getCellHeight() + dim.getHeightGap();
        mPanelWidthGap = dim.getWidth() * 1.5f;

        int cols = dim.getCountX();
        int rows = dim.getCountY();
        int touchX;
        int touchY;

        // mGridRect spans the whole cell area and bounds the pixel resize rectangle in onDragOver.
        dim.cellToRect(0, 0, cols, rows, mGridRect);

        // On the first enter of a drag, the touch point fixes both the grab cell and the origin of
        // later pixel offsets.
        if (mTouchOffsetX < 0) {
            mEnterX = dragPixelX;
            mEnterY = dragPixelY;
            dim.pointToCellExact(dragPixelX, dragPixelY, mCellXY);

            // This is really a touch point -- adjust it to lie within the column that the user grabbed
            touchX = Math.max(0, Math.min(cols - 1, mCellXY[0]));
            touchY = Math.max(0, Math.min(rows - 1, mCellXY[1]));

            if (dragInfo instanceof ItemInfo) {
                ItemInfo info = (ItemInfo)dragInfo;
                if (info.cellX >= 0 && info.cellY >= 0) {
                    // Pulls the touch cell inside the item's own span. For example, an item at
                    // column 2 with span 2 touched at column 5 gives touch column 3 and grab
                    // offset 1.
                    touchX = Math.max(info.cellX, Math.min(info.cellX + info.spanX - 1, touchX));
                    touchY = Math.max(info.cellY, Math.min(info.cellY + info.spanY - 1, touchY));
                }
            }
            mOrigTouchX = touchX;
            mOrigTouchY = touchY;
            mTouchOffsetX = 0;
            mTouchOffsetY = 0;
            if (dragInfo instanceof ItemInfo) {
                ItemInfo info = (ItemInfo)dragInfo;
                mTouchOffsetX = Math.max(0, Math.min(info.spanX - 1, touchX - info.cellX));
                mTouchOffsetY = Math.max(0, Math.min(info.spanY - 1, touchY - info.cellY));
            }
        } else {
            // On a later enter, for example after a screen change, the touch cell comes from pixel
            // displacement since the first enter; with a pitch of 80, a shift of 130 pixels rounds
            // to 2 cells.
            int cellOffsetX = Math.round((float)(dragPixelX - mEnterX) / mCellWidthGap);
            int cellOffsetY = Math.round((float)(dragPixelY - mEnterY) / mCellHeightGap);
            touchX = Math.min(cols - 1, Math.max(0, mOrigTouchX + cellOffsetX));
            touchY = Math.min(rows - 1, Math.max(0, mOrigTouchY + cellOffsetY));
        }

        // Top-left cell the dragged view would occupy with the current touch cell.
        int viewX = touchX - mTouchOffsetX;
        int viewY = touchY - mTouchOffsetY;
        mEnterViewX = mLastViewX = viewX;
        mEnterViewY = mLastViewY = viewY;
        mLastSpanX = mOrigSpanX;
        mLastSpanY = mOrigSpanY;
        mLastDX = mLastDY = 0;
        Logger.d(TAG, "onDragEnter: action=", DragController.toActionString(action),
                ", screen=", dropScreen,
                ", pixel=", dragPixelX, ",", dragPixelY,
                ", viewCell=", viewX, ",", viewY);

        // Initialize drop result grid
        CellGrid dropMask = mDropResultGrid;
        if (dropMask == null) {
            dropMask = new CellGrid(cols, rows);
            mDropResultGrid = dropMask;
        }
        // The drop mask starts with every cell empty and is rebuilt on each new screen.
        dropMask.clear(DROP_RESULT_EMPTY);
        if (resizeDrag) {

            // resizing the top edge: rows below the bottom edge are invalid
            if ((action & DragController.DRAG_ACTION_TOP) != 0) {
                // For a top-edge resize the touch is anchored to the top row. Rows from the bottom
                // edge down become invalid; for example, viewY 1, span 2 and 4 rows leave row 3
                // invalid.
                touchY = viewY;
                mTouchOffsetY = 0;
                int top = viewY + mOrigSpanY;
                int span = rows - top;
                if (span >= 1) {
                    dropMask.set(0, top, cols, span, DROP_RESULT_INVALID);
                }
            }

            // resizing the left edge: columns right of the right edge are invalid
            if ((action & DragController.DRAG_ACTION_LEFT) != 0) {
                touchX = viewX;
                mTouchOffsetX = 0;
                int left = viewX + mOrigSpanX;
                int span = cols - left;
                if (span >= 1) {
                    dropMask.set(left, 0, span, rows, DROP_RESULT_INVALID);
                }
            }

            // resizing the bottom edge: rows above the top edge are invalid
            if ((action & DragController.DRAG_ACTION_BOTTOM) != 0) {
                // For a bottom-edge resize the grab offset becomes span - 1, so the touch cell is
                // the bottom row; rows above viewY are invalid.
                mTouchOffsetY = mOrigSpanY - 1;
                touchY = viewY + mTouchOffsetY;
                if (viewY > 0) {
                    dropMask.set(0, 0, cols, viewY, DROP_RESULT_INVALID);
                }
            }

            // resizing the right edge: columns left of the left edge are invalid
            if ((action & DragController.DRAG_ACTION_RIGHT) != 0) {
                // For a right-edge resize the grab offset is the last column of the span, and
                // columns left of viewX are invalid.
                mTouchOffsetX = mOrigSpanX - 1;
                touchX = viewX + mTouchOffsetX;
                if (viewX > 0) {
                    dropMask.set(0, 0, viewX, rows, DROP_RESULT_INVALID);
                }
            }
        } else {
            // For moves, a touch cell is invalid when the item would cross a panel edge with the
            // grab offset applied. For example, with 4 rows, span 2 and offset 1, row 0 is invalid
            // and rows 1 to 3 are valid, since 3 + 2 - 1 = 4 does not exceed 4.
            for (int y = 0; y < rows; y += 1) {
                boolean yBad = false;
                if (mTouchOffsetY > y || y + mOrigSpanY - mTouchOffsetY > rows) {
                    yBad = true;
                }

                for (int x = 0; x < cols; x += 1) {
                    boolean xBad = false;
                    if (yBad || mTouchOffsetX > x || x + mOrigSpanX - mTouchOffsetX > cols) {
                        xBad = true;
                    }
                    if (xBad) {
                        dropMask.set(x, y, DROP_RESULT_INVALID);
                    }
                }
            }
        }

        // Initialize reverse map
        CellGrid childIndexGrid;
        // On the item's own screen its own view is left out of the index grid, so it never blocks
        // itself.
        View ignoreView = null;
        if (dropScreen == mOrigScreen && mDragInfo != null) {
            ignoreView = mDragInfo.cell;
        }
        int childCount = layout.getChildCount();
        int maxCalc = childCount - (ignoreView == null ? 0 : 1);
        // Grids and blockers are built only for a resize or when other children exist; otherwise
        // the else branch just marks the screen as ready.
        if (resizeDrag || maxCalc > 0) {
            childIndexGrid = mChildIndexGrid;
            if (childIndexGrid == null) {
                childIndexGrid = new CellGrid(cols, rows);
                mChildIndexGrid = childIndexGrid;
                mTempIndexGrid = new CellGrid(cols, rows);
            }
            childIndexGrid.clear(CHILD_INDEX_EMPTY);

            for (int i = 0; i < childCount; i += 1) {
                View view = layout.get2dChildAt(i);
                if (view != ignoreView) {
                    ItemInfo item = (ItemInfo)view.getTag();
                    if (item == null) {
                        continue;
                    }
                    // A Folder child makes every cell invalid and stops the scan, so nothing can
                    // be dropped on this panel while it is present.
                    if (view instanceof Folder) {
                        dropMask.clear(DROP_RESULT_INVALID);
                        break;
                    }
                    int x = item.cellX;
                    int y = item.cellY;
                    int spanX = item.spanX;
                    int spanY = item.spanY;
                    // Each child's span is filled with its child index. buildBlockerMap reads
                    // these indexes back as bit positions.
                    childIndexGrid.set(x, y, spanX, spanY, i);
                    // In move drags, folder icons that accept this payload mark their top-left
                    // cell as a folder drop.
                    if (!resizeDrag && (view instanceof FolderIcon)) {
                        FolderIcon icon = (FolderIcon)view;
                        boolean acceptDrop = icon.acceptDrop(source, dragPixelX, dragPixelY, dragView, dragInfo);
                        if (acceptDrop) {
                            dropMask.set(x, y, DROP_RESULT_FOLDER);
                        }
                    }
                }
            }
            buildBlockerMap(layout, action);
            if (resizeDrag) {
                World3D world = mActivity.getWorld();
                // For a resize, the drag node is animated onto the 3D position of its current
                // cells.
                NodeAnimation moveAnim = new NodeAnimation(world, mActivity.getCamera(), dragView) {};

                world.addBehavior(moveAnim);
                moveAnim.animateTo(dim.calcX3d(mLastViewX, mLastSpanX),
                        dim.calcY3d(mLastViewY, mLastSpanY), 1.2f, 1f, false, 1L);
            }
        } else {
            // With nothing to block, no blocker map is needed, but the screen still counts as
            // prepared for acceptDrop and onDrop.
            mBlockerMapScreen = dropScreen;
        }

        // Items coming from outside the workspace are bumped at the entry cell at once.
        if (mOrigScreen == -1) {
            doBump(touchX, touchY, cols);
        }
        setTargetRect(touchX, touchY);

        // For a resize, the controller gets the on-screen rectangle of the current cells as the
        // starting resize frame.
        if (resizeDrag) {
            dim.cellToRect(mLastViewX, mLastViewY, mLastSpanX, mLastSpanY, mTempRect);
            toRawRect(mTempRect, mTempRect);
            mDragController.setResizeRect(mTempRect);
        }
    }

    /**
     * Chooses the drop target for a drag point. The workspace is returned unless the touch cell is
     * marked as a folder drop; then the folder icon there is returned, or null if that child is
     * not a FolderIcon.
     */
    public DropTarget delegate(int dragPixelX, int dragPixelY) {
        WorkspacePanelView.PanelDimensions dim = mWorkspace.getPanelDimensions();

        dragPixelX -= mWorkspace.getLeft();
        dragPixelY -= mWorkspace.getTop();

        // The touch cell is derived the same way as in onDragOver: offset from the entry pixel,
        // rounded to cells, added to the grab cell and clamped to the panel.
        dragPixelX -= mEnterX;
        dragPixelY -= mEnterY;
        int cellOffsetX = Math.round((float)dragPixelX / mCellWidthGap);
        int cellOffsetY = Math.round((float)dragPixelY / mCellHeightGap);
        int newTouchX = mOrigTouchX + cellOffsetX;
        int newTouchY = mOrigTouchY + cellOffsetY;
        int cols = dim.getCountX();
        int rows = dim.getCountY();
        int lastTouchX = Math.min(cols - 1, Math.max(0, newTouchX));
        int lastTouchY = Math.min(rows - 1, Math.max(0, newTouchY));

        DropTarget target = mWorkspace;
        if (mDropResultGrid != null && mChildIndexGrid != null && mDropResultGrid.get(lastTouchX, lastTouchY) == DROP_RESULT_FOLDER) {
            WorkspacePanelView panel = mWorkspace.getCurrentDropLayout();
            int childIndex = mChildIndexGrid.get(lastTouchX, lastTouchY);
            View child = panel.get2dChildAt(childIndex);
            if (child instanceof FolderIcon) {
                target = (FolderIcon)child;
            } else {
                target = null;
            }
        }
        return target;
    }

    /**
     * Tracks the finger during a drag. It converts pixel displacement into a clamped touch cell
     * and, for resizes, new spans and a pixel resize frame. When the cell changes, or on the first
     * call after an enter, it records the result, bumps blockers and moves the highlight.
     */
    public void onDragOver(int dragPixelX, int dragPixelY) {
        int left = (dragPixelX - mWorkspace.getLeft());
        int top = (dragPixelY - mWorkspace.getTop());
        int pixelOffsetX = left - mEnterX;
        int pixelOffsetY = top - mEnterY;
        WorkspacePanelView.PanelDimensions dim = mWorkspace.getPanelDimensions();
        int cols = dim.getCountX();
        int rows = dim.getCountY();
        // Math.round picks the nearest cell; for example, with a pitch of 80, a shift of -50
        // pixels becomes round(-0.625) = -1.
        int cellOffsetX = Math.round((float)pixelOffsetX / mCellWidthGap);
        int cellOffsetY = Math.round((float)pixelOffsetY / mCellHeightGap);
        int lastTouchX = Math.min(cols - 1, Math.max(0, mOrigTouchX + cellOffsetX));
        int lastTouchY = Math.min(rows - 1, Math.max(0, mOrigTouchY + cellOffsetY));

        // These deltas are relative to the grab cell after clamping, so they never point outside
        // the panel.
        int lastDX = lastTouchX - mOrigTouchX;
        int lastDY = lastTouchY - mOrigTouchY;
        int viewX = lastTouchX - mTouchOffsetX;
        int viewY = lastTouchY - mTouchOffsetY;
        int newSpanX = mLastSpanX;
        int newSpanY = mLastSpanY;

        int action = mDragController.getDragAction();
        boolean resizeDrag = DragController.isResizeAction(action);
        if (resizeDrag) {
            // The pixel frame starts from the item's cells at enter and each dragged edge follows
            // the raw finger offset.
            dim.cellToRect(mEnterViewX, mEnterViewY, mOrigSpanX, mOrigSpanY, mTempRect);
            int minWidth = dim.getCellWidth();
            int minHeight = dim.getCellHeight();

            // top edge
            if ((action & DragController.DRAG_ACTION_TOP) != 0) {
                // Dragging the top edge down shrinks the span, which is kept at least 1; for
                // example, span 3 dragged down 3 cells becomes span 1 with lastDY corrected to 2.
                newSpanY = mOrigSpanY - lastDY;
                if (newSpanY < 1) {
                    newSpanY = 1;
                    lastDY = mOrigSpanY - newSpanY;
                }
                viewY = mEnterViewY + lastDY;
                // The top edge stays within the grid and at least one cell height above the bottom
                // edge.
                mTempRect.top = Math.min(mTempRect.bottom - minHeight, Math.max(mGridRect.top,
                        mTempRect.top + pixelOffsetY));
            }

            // left edge
            if ((action & DragController.DRAG_ACTION_LEFT) != 0) {
                newSpanX = mOrigSpanX - lastDX;
                if (newSpanX < 1) {
                    newSpanX = 1;
                    lastDX = mOrigSpanX - newSpanX;
                }
                viewX = mEnterViewX + lastDX;
                mTempRect.left = Math.min(mTempRect.right - minWidth, Math.max(mGridRect.left,
                        mTempRect.left + pixelOffsetX));
            }

            // bottom edge
            if ((action & DragController.DRAG_ACTION_BOTTOM) != 0) {
                newSpanY = mOrigSpanY + lastDY;
                if (newSpanY < 1) {
                    newSpanY = 1;
                    lastDY = newSpanY - mOrigSpanY;
                } else if (mEnterViewY + newSpanY > rows) {
                    newSpanY = rows - mEnterViewY;
                    lastDY = newSpanY - mOrigSpanY;
                }
                viewY = mEnterViewY;
                mTempRect.bottom = Math.max(mTempRect.top + minHeight, Math.min(mGridRect.bottom,
                        mTempRect.bottom + pixelOffsetY));
            }

            // right edge
            if ((action & DragController.DRAG_ACTION_RIGHT) != 0) {
                newSpanX = mOrigSpanX + lastDX;
                if (newSpanX < 1) {
                    newSpanX = 1;
                    lastDX = newSpanX - mOrigSpanX;
                } else if (mEnterViewX + newSpanX > cols) {
                    newSpanX = cols - mEnterViewX;
                    lastDX = newSpanX - mOrigSpanX;
                }
                viewX = mEnterViewX;
                mTempRect.right = Math.max(mTempRect.left + minWidth, Math.min(mGridRect.right,
                        mTempRect.right + pixelOffsetX));
            }

            // Pull the resize rect part of the way toward the grid cells it covers.
            dim.cellToRect(viewX, viewY, newSpanX, newSpanY, mDropRect);
            mTempRect.left += (mDropRect.left - mTempRect.left) / RESIZE_SNAP_DIVISOR;
            mTempRect.top += (mDropRect.top - mTempRect.top) / RESIZE_SNAP_DIVISOR;
            mTempRect.right += (mDropRect.right - mTempRect.right) / RESIZE_SNAP_DIVISOR;
            mTempRect.bottom += (mDropRect.bottom - mTempRect.bottom) / RESIZE_SNAP_DIVISOR;
            toRawRect(mTempRect, mTempRect);
            mDragController.setResizeRect(mTempRect);
        }
        // State is updated only on a change in cell delta, so pixel movement within a cell redraws
        // the resize frame but does not re-bump.
        boolean moved = lastDX != mLastDX || lastDY != mLastDY;
        if (mNewDragEnter || moved) {
            mLastDX = lastDX;
            mLastDY = lastDY;
            mLastViewX = viewX;
            mLastViewY = viewY;
            mLastSpanX = newSpanX;
            mLastSpanY = newSpanY;

            Logger.d(TAG, "onDragOver: xy=(", left, ",", top, ") cell=", viewX, ",", viewY,
                    ", span=", newSpanX, ",", newSpanY, ", dxy=", lastDX, ",", lastDY,
                    ", dxyPixels=", pixelOffsetX, ",", pixelOffsetY, " resizing=", resizeDrag);

            doBump(lastTouchX, lastTouchY, cols);
            // The highlight uses the grab cell plus the corrected deltas, which after span
            // clamping can differ from the raw touch cell.
            setTargetRect(
                    Math.min(cols - 1, Math.max(mOrigTouchX + lastDX, 0)),
                    Math.min(rows - 1, Math.max(mOrigTouchY + lastDY, 0)));
        }
        mNewDragEnter = false;
    }

    /**
     * Sends every bumpee home unless the touch cell is an adjust cell; bumpees listed for that
     * cell instead go to the positions their blockers recorded. The key uses the same row * cols +
     * col form as buildBlockerMap.
     */
    private void doBump(int lastTouchX, int lastTouchY, int cols) {
        ArrayList<Bumpee> returnList = new ArrayList<Bumpee>(mBumpeeMap.values()); // defaults to return
        int result = mDropResultGrid.get(lastTouchX, lastTouchY);
        if (result == DROP_RESULT_ADJUST) {
            Integer index = Integer.valueOf(lastTouchY * cols + lastTouchX);
            ArrayList<Blocker> blockerList = mBlockerMap.get(index);
            if (blockerList != null) {
                for (Blocker blocker : blockerList) {
                    View view = blocker.getView();
                    Bumpee bumpee = mBumpeeMap.get(view);
                    bumpee.moveTo(blocker);
                    returnList.remove(bumpee);
                }
            }
        }
        for (Bumpee bumpee : returnList) {
            bumpee.moveToStartingCell();
        }
    }

    /**
     * When the drag leaves without a drop, bumpees are forced back to their own cells. The grid
     * highlight and target rect are cleared; setWorkspaceGrid must have been called before any
     * drag exits.
     */
    public void onDragExit(boolean dropped) {
        if (DEBUG) {
            Logger.d(TAG, "onDragExit dropping=", dropped);
        }

        for (Bumpee bumpee : mBumpeeMap.values()) {
            bumpee.endBump(!dropped);
        }

        mWorkspaceGrid.setHighlight(0, 0, 0, 0, false);
        mDragController.setTargetRect(DragController.DROP_MODE_NONE, null);
    }

    /**
     * Refuses a drop when no screen is prepared, or when the workspace's own item returns unmoved
     * to its own screen. It also refuses when the touch cell is off the panel or marked invalid or
     * blocked; empty, folder and adjust cells are accepted.
     */
    public boolean acceptDrop(DragSource source) {
        int dropIndex = mBlockerMapScreen;
        if (dropIndex == -1) {
            return false;
        }

        int dx = mLastDX;
        int dy = mLastDY;
        if (source == this && dx == 0 && dy == 0 && mOrigScreen == dropIndex) {
            return false;
        }
        WorkspacePanelView dropLayout = (WorkspacePanelView) mWorkspace.getChildAt(dropIndex);
        int cols = dropLayout.getCountX();
        int rows = dropLayout.getCountY();
        int cellX = mOrigTouchX + dx;
        int cellY = mOrigTouchY + dy;
        if (cellX < 0 || cellX >= cols || cellY < 0 || cellY >= rows) {
            return false;
        }

        CellGrid dropResultGrid = mDropResultGrid;
        if (dropResultGrid != null) {
            int dropResult = dropResultGrid.get(cellX, cellY);
            switch (dropResult) {
            case DROP_RESULT_INVALID:
            case DROP_RESULT_BLOCKED:
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the entry cell plus the last delta when it lies inside the panel; otherwise xy is
     * returned untouched, which may be null.
     */
    protected int[] estimateDropCell(WorkspacePanelView layout, int[] xy) {
        int left = mEnterViewX;
        int top = mEnterViewY;
        int x = left + mLastDX;
        int y = top + mLastDY;
        if (x >= 0 && x < layout.getCountX() && y >= 0 && y < layout.getCountY()) {
            if (xy == null) {
                xy = new int[2];
            }
            xy[0] = x;
            xy[1] = y;
        }
        return xy;
    }

    /**
     * Maps the touch cell's drop result to a highlight: the item's own frame, valid or invalid, or
     * a single valid cell for a folder drop.
     */
    private void setTargetRect(int x, int y) {
        int dropResult = mDropResultGrid.get(x, y);
        switch (dropResult) {
        case DROP_RESULT_INVALID:
        case DROP_RESULT_BLOCKED:
            setTargetRect(DragController.DROP_MODE_INVALID, mLastViewX, mLastViewY, mLastSpanX, mLastSpanY);
            break;
        case DROP_RESULT_EMPTY:
        case DROP_RESULT_ADJUST:
            setTargetRect(DragController.DROP_MODE_VALID, mLastViewX, mLastViewY, mLastSpanX, mLastSpanY);
            break;
        case DROP_RESULT_FOLDER:
            setTargetRect(DragController.DROP_MODE_VALID, x, y, 1, 1);
            break;
        }
    }

    public void setWorkspaceGrid(WorkspaceGrid3D grid) {
        mWorkspaceGrid = grid;
    }

    /**
     * Highlights cells on the 3D grid and passes the controller their on-screen rectangle.
     * DROP_MODE_NONE passes a null rect and turns the grid highlight off.
     */
    private void setTargetRect(int dropMode, int cellX, int cellY, int spanX, int spanY) {
        Rect rect = null;
        if (dropMode != DragController.DROP_MODE_NONE) {
            WorkspacePanelView.PanelDimensions dim = mWorkspace.getPanelDimensions();
            rect = mTempRect;
            dim.cellToRect(cellX, cellY, spanX, spanY, rect);
            toRawRect(rect, mTempRect);
        }
        if (mWorkspaceGrid != null) {
            mWorkspaceGrid.setHighlight(cellX, cellY, spanX, spanY, dropMode != DragController.DROP_MODE_NONE);
        }
        mDragController.setTargetRect(dropMode, rect);
    }

    /**
     * Offsets a workspace-relative rectangle by the workspace's position on screen. It works in
     * place when in and out are the same Rect, and it overwrites mCellXY.
     */
    private void toRawRect(Rect in, Rect out) {
        mWorkspace.getLocationOnScreen(mCellXY);
        if (in != out) {
            out.set(in);
        }
        out.offset(mCellXY[0], mCellXY[1]);
    }

    /**
     * Must run before any drag: startDrag and every callback use mDragController, and registering
     * here is what delivers onDragStart and onDragEnd.
     */
    @Override
    public void setDragController(DragController dragger) {
        mDragController = dragger;
        dragger.addDragListener(this);
    }

    public DragScroller getDragScroller() {
        return mWorkspace;
    }

    /**
     * Records the item's pixel rectangle in panel coordinates so the drag controller can map
     * gesture points to the item's 2D frame. Items without a cell (-1) are sized by span and
     * centered on their node's panel position.
     */
    @Override
    public void onDragMotionStarting(Node dragNode, Object dragInfo,
            float origTouchX, float origTouchY) {
        if (!(dragInfo instanceof ItemInfo)) {
            return;
        }
        ItemInfo itemInfo = (ItemInfo)dragInfo;
        WorkspacePanelView.PanelDimensions dim = mWorkspace.getPanelDimensions();
        float cellLeft = dim.calcCellLeft(itemInfo.cellX);
        float cellTop = dim.calcCellTop(itemInfo.cellY);
        if (itemInfo.cellX == -1 || itemInfo.cellY == -1) {
            WorkspacePanelView.PanelPosition pos = WorkspacePanelView.getPositionOf(dragNode);
            // Centered horizontally at the node's x plus half the panel width. Vertically it is
            // half the panel height minus the node's y, less half the item height.
            cellLeft = pos.mX + dim.getWidth() / 2 - dim.calcCellWidth(itemInfo.spanX) / 2;
            cellTop = dim.getHeight() / 2 - dim.calcCellHeight(itemInfo.spanY) / 2 -  pos.mY;
        }
        float cellRight = cellLeft + dim.calcCellWidth(itemInfo.spanX);
        float cellBottom = cellTop + dim.calcCellHeight(itemInfo.spanY);
        mDragRect.set(origTouchX, origTouchY, cellLeft, cellTop, cellRight, cellBottom);
        // On the screen the cells start after the panel's start paddings (LayoutParams.setup).
        mDragRect.offset(dim.getLeftPadding(), dim.getTopPadding());
    }

    @Override
    public RectF getDragRect2DAt(float gestureX, float gestureY,
            RectF view2dRect) {
        return mDragRect.getRect2DAt(gestureX, gestureY, view2dRect);
    }

    /**
     * Finishes a drag. A successful drop onto another target, such as a folder, removes the
     * original view from its panel. A failed drop of an outside item removes the view that was
     * added for it; a failed workspace drag snaps back to its starting screen. Every per-drag
     * field is then reset.
     */
    @Override
    public void onDropCompleted(DropTarget target, boolean success) {
        if (success) {
            if (target != mWorkspace) {
                if (mDragInfo != null) {
                    WorkspacePanelView layout = getPanelAt(mDragInfo.screen);
                    Object savedTag = mDragInfo.cell.getTag();
                    // The cell's tag holds the drag node only while removeView runs, and the item
                    // info is then put back.
                    mDragInfo.cell.setTag(mDragController.getDragNode());
                    layout.removeView(mDragInfo.cell);
                    mDragInfo.cell.setTag(savedTag);
                    if (mDragInfo.cell instanceof DropTarget) {
                        mDragController.removeDropTarget((DropTarget)mDragInfo.cell);
                    }
                }
            }
            if (mDropScreen != -1) {
                mWorkspace.snapToScreen(mDropScreen);
            }
        } else {
            boolean newDrag = mOrigScreen == -1;
            if (newDrag) {
                WorkspacePanelView layout = getPanelAt(mDragInfo.screen);
                mDragInfo.cell.setTag(mDragController.getDragNode());
                layout.removeView(mDragInfo.cell);
            } else {
                if (mOrigScreen != mDropScreen) {
                    mWorkspace.snapToScreen(mOrigScreen);
                }
            }
        }

        // Touch offsets return to -1 so the next drag recomputes its grab cell.
        mDragInfo = null;
        mOrigScreen = -1;
        mDropScreen = -1;
        mLastDX = mLastDY = 0;
        mTouchOffsetX = -1;
        mTouchOffsetY = -1;
    }

    /**
     * Resizing is offered only inside the workspace and only for a widget host view that reports
     * it supports resizing.
     */
    @Override
    public boolean allowResize(Node viewNode, DropTarget target) {
        boolean editable = (target == mWorkspace) && (mOrigView instanceof HomeAppWidgetHostView)
                && ((HomeAppWidgetHostView)mOrigView).supportsResizing();
        return editable;
    }

    @Override
    public void onStartTimer(Node dragNode) {
        showNode(dragNode, true);
    }

    @Override
    public void onTimerTouch(MotionEvent ev) {
    }

    /**
     * Resolves the cell for the node on the current drop panel and restarts the drag with the new
     * action. If no cell is found the drag ends; resize drags dim the node to half opacity.
     */
    @Override
    public void onRestartDrag(Node viewNode, Object dragInfo, int dragAction) {
        WorkspacePanelView panel = mWorkspace.getCurrentDropLayout();
        WorkspacePanelView.CellInfo cell = panel.setCellInfo(WorkspacePanelView.get2dView(viewNode));
        if (cell == null) {
            mDragController.endDrag(true);
        } else {
            startDrag(viewNode, cell, dragAction);
            if (DragController.isResizeAction(dragAction)) {
                showNode(viewNode, false);
            }
        }
    }

    /**
     * The node is made opaque again only while a 3D world exists.
     */
    @Override
    public void onEndTimer(final Node viewNode) {
        if (mActivity.getWorld() != null) {
            showNode(viewNode, true);
        }
    }

    /**
     * Schedules a one-shot world behavior that sets a white material, alpha 1 or 0.5, on every
     * Shape3D under the node's group tree. The change happens when the behavior commits, not
     * during this call.
     */
    private void showNode(final Node viewNode, final boolean show) {
        if (!(viewNode instanceof HSShadowedViewShape)) {
            return;
        }
        final HSShadowedViewShape svs = (HSShadowedViewShape)viewNode;
        mActivity.getWorld().addBehavior(new GraphUtils.OneShotBehavior() {
            MaterialState ms = new MaterialState(1f, 1f, 1f, show ? 1f : 0.5f);

            @Override
            public void commit(ArmingCondition reason) {
                setNodeVisible(svs.getNode());
            }

            private void setNodeVisible(Node n) {
                if (n instanceof Shape3D) {
                    Shape3D shape = (Shape3D)n;
                    shape.setMaterial(ms);
                } else if (n instanceof Group) {
                    Group group = (Group) n;
                    int count = group.getNumChildren();
                    for (int i = 0; i < count; i += 1) {
                        setNodeVisible(group.getChild(i));
                    }
                }
            }
        });
    }

    /**
     * Applies a new cell and span to a widget. It updates layout params, refreshes the node's
     * panel position property, stores the size in the model and tells the widget host its new
     * span. The view must be a HomeAppWidgetHostView or the last cast fails.
     */
    public void resizeView(View view, int newCellX, int newCellY, int newSpanX, int newSpanY) {
        ItemInfo info = (ItemInfo)view.getTag();
        WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(view);
        lp.cellX = newCellX;
        lp.cellY = newCellY;
        lp.cellHSpan = newSpanX;
        lp.cellVSpan = newSpanY;

        view.requestLayout();

        Node node = lp.shape;
        if (node != null) {
            WorkspacePanelView panel = getPanelAt(info.screen);
            WorkspacePanelView.PanelPosition world_pos = panel.getPanelChildPosition(lp, view);
            node.setUserProperty("PROP_PANEL_POS", world_pos);
        }

        WorkspaceModel.resizeItemInDatabase(mActivity, info, newCellX, newCellY, newSpanX, newSpanY);
        HomeAppWidgetHostView appWidgetHostView = (HomeAppWidgetHostView)view;
        appWidgetHostView.setSize(mActivity, newSpanX, newSpanY, false);
    }

    /**
     * Moves a view to a cell on a screen, reparenting view and shape when the screen changes, and
     * stores the new position in the model. An item screen of -1 falls back to the screen of the
     * current drag.
     */
    public void moveView(View view, int newScreen, int cellX, int cellY) {
        ItemInfo info = (ItemInfo)view.getTag();
        int screen = info.screen;
        if (screen == -1) {
            screen = mDragInfo.screen;
        }

        WorkspacePanelView newLayout = getPanelAt(newScreen);
        WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(view);
        lp.cellX = cellX;
        lp.cellY = cellY;
        if (newScreen != screen) {
            WorkspacePanelView oldLayout = getPanelAt(screen);
            newLayout.reparentViewAndShape(view, oldLayout);
        }
        newLayout.onDropChild(view, cellX, cellY);
        WorkspaceModel.addOrMoveItemInDatabase(mActivity, info, -100L,
                newScreen, cellX, cellY);
    }

    /**
     * Forgets bumpees and blockers and marks no screen as prepared, so the next onDragEnter
     * rebuilds everything.
     */
    void clearBlockerMap() {
        mBumpeeMap.clear();
        mBlockerMap.clear();
        mBlockerMapScreen = -1;
    }

    /**
     * For each candidate touch cell, finds the children overlapping the area the dragged item
     * would take and tries to relocate them in a scratch grid. The cell is marked adjust or
     * blocked accordingly, and the blockers are stored under the cell's key. It reads the drop
     * mask and index grid prepared by onDragEnter.
     */
    private void buildBlockerMap(WorkspacePanelView layout, int action) {
        int viewX = mEnterViewX;
        int viewY = mEnterViewY;
        int viewSpanX = mOrigSpanX;
        int viewSpanY = mOrigSpanY;
        int screen = mWorkspace.indexOfChild(layout);

        if (screen == mBlockerMapScreen) {
            return;
        }

        mBlockerMapScreen = screen;

        CellGrid dropGrid = mDropResultGrid;
        CellGrid indexGrid = mChildIndexGrid;
        CellGrid tempGrid = mTempIndexGrid;
        int cols = layout.getCountX();
        int rows = layout.getCountY();

        boolean resizeDrag = DragController.isResizeAction(action);
        // For resize drags the dragged cell must be a widget host view, since its supported sizes
        // are checked below.
        HomeAppWidgetHostView appWidget = resizeDrag ? (HomeAppWidgetHostView) mDragInfo.cell : null;

        HashMap<Integer, ArrayList<Blocker>> blockerMap = mBlockerMap;
        blockerMap.clear();
        ArrayList<Blocker> blockers = new ArrayList<Blocker>();

        for (int col = 0; col < cols; col += 1) {
            for (int row = 0; row < rows; row += 1) {
                int dropResult = dropGrid.get(col, row);
                // Invalid cells are skipped; in move drags so are folder cells, because dropping
                // there goes into the folder.
                if (dropResult == DROP_RESULT_INVALID || (!resizeDrag && dropResult == DROP_RESULT_FOLDER)) {
                    continue;
                }
                boolean valid = true;
                int left = viewX;
                int top = viewY;
                int spanX = viewSpanX;
                int spanY = viewSpanY;
                // Resizing moves only the dragged edges. For example, with the right edge, viewX 1
                // and column 3, spanX = 3 - 1 + 1 = 3; with the top edge, viewY 2, span 2 and row
                // 1, top = 1 and spanY = 3.
                if (resizeDrag) {
                    // top edge
                    if ((action & DragController.DRAG_ACTION_TOP) != 0) {
                        top = row;
                        spanY -= (top - viewY);
                    }
                    // left edge
                    if ((action & DragController.DRAG_ACTION_LEFT) != 0) {
                        left = col;
                        spanX -= (left - viewX);
                    }
                    // bottom edge
                    if ((action & DragController.DRAG_ACTION_BOTTOM) != 0) {
                        spanY = row - top + 1;
                    }
                    // right edge
                    if ((action & DragController.DRAG_ACTION_RIGHT) != 0) {
                        spanX = col - left + 1;
                    }
                    valid = appWidget.supportsSize(spanX, spanY);
                } else {
                    left = col - mTouchOffsetX;
                    top = row - mTouchOffsetY;
                }
                if (!valid) {
                    dropGrid.set(col, row, DROP_RESULT_INVALID);
                    continue;
                }
                // Bit i is set when child i covers any cell of the area, so only the first 64
                // children can be found as blockers.
                long bits = indexGrid.getValueBits(left, top, spanX, spanY);
                if (bits == 0L) {
                    continue;
                }

                for (int i = 0; i < 64; i += 1) {
                    long bitFlag = 1L << i;
                    if (0L == (bits & bitFlag)) {
                        continue;
                    }
                    View child = layout.get2dChildAt(i);
                    Blocker blocker = new Blocker(child, i);
                    blockers.add(blocker);
                    // Each overlapping child gets one Bumpee, added to the world once and started
                    // at its own cell.
                    Bumpee bumpee = mBumpeeMap.get(child);
                    if (bumpee == null) {
                        WorkspacePanelView.LayoutParams lp = WorkspacePanelView.get2dLayoutParams(child);
                        Node shape = lp.shape;
                        bumpee = new Bumpee(child, shape);
                        mActivity.getWorld().addBehavior(bumpee);
                        bumpee.moveToStartingCell();
                        mBumpeeMap.put(child, bumpee);
                    }
                }
                // The scratch grid starts as the real layout with the dragged item's area
                // reserved, so blockers cannot move into it.
                tempGrid.copy(indexGrid);
                tempGrid.set(left, top, spanX, spanY, CHILD_INDEX_DROP);
                boolean foundPanelMove = false;
                for (Blocker blocker : blockers) {
                    // Each blocker's cells are emptied before it looks for a new spot. A
                    // successful move claims cells in the scratch grid, so later blockers cannot
                    // take them.
                    int count = tempGrid.replace(blocker.getChildIndex(), CHILD_INDEX_EMPTY);
                    if (blocker.canMove(tempGrid)) {
                        dropGrid.set(col, row, DROP_RESULT_ADJUST);
                        continue;
                    }
                    if (count > 0 && blocker.canResize(tempGrid)) {
                        dropGrid.set(col, row, DROP_RESULT_ADJUST);
                        continue;
                    }
                    // Because canMoveToNewScreen and canResize both return false here, any blocker
                    // that cannot move makes the cell blocked and discards its list.
                    if (foundPanelMove || !blocker.canMoveToNewScreen()) {
                        dropGrid.set(col, row, DROP_RESULT_BLOCKED);
                        blockers.clear();
                        break;
                    }
                    dropGrid.set(col, row, DROP_RESULT_ADJUST);
                    foundPanelMove = true;
                }
                // Only cells with relocatable blockers keep a list; an empty list is reused for
                // the next cell.
                if (!blockers.isEmpty()) {
                    Integer index = Integer.valueOf(col + row * cols);
                    blockerMap.put(index, blockers);
                    blockers = new ArrayList<Blocker>();
                }
            }
        }
    }

    /**
     * A child that would overlap the dragged item, together with the action and destination chosen
     * for it in buildBlockerMap; act() carries them out on drop.
     */
    private class Blocker {
        int mNewCellX;
        int mNewCellY;
        int mNewScreen;
        int mNewSpanX;
        int mNewSpanY;

        private View mView;
        private int mChildIndex;
        int mAction;

        public Blocker(View blockerView, int childIndex) {
            mView = blockerView;
            mChildIndex = childIndex;
            mAction = WorkspaceDragger.ACTION_BLOCK;
        }

        public View getView() {
            return mView;
        }

        public int getChildIndex() {
            return mChildIndex;
        }

        public int getAction() {
            return mAction;
        }

        @Override
        public String toString() {
            return "Blocker [" + mView.getClass().getSimpleName() + ", action=" + sAction[mAction] + "]";
        }

        public boolean canResize(CellGrid tempGrid) {
            return false;
        }

        /**
         * Searches the scratch grid for the nearest free block of the child's size, starting from
         * its current cell. On success it records the destination and claims it with the child's
         * index. The result goes through the shared mCellXY.
         */
        public boolean canMove(CellGrid tempGrid) {
            View view = mView;
            ItemInfo item = (ItemInfo)view.getTag();
            int left = item.cellX;
            int top = item.cellY;
            int spanX = item.spanX;
            int spanY = item.spanY;
            int[] xy = mCellXY;
            boolean found = tempGrid.findNearestBlock(left, top, spanX, spanY, -1, xy);
            if (found) {
                mAction = ACTION_MOVE;
                mNewScreen = item.screen;
                mNewCellX = xy[0];
                mNewCellY = xy[1];
                mNewSpanX = spanX;
                mNewSpanY = spanY;
                tempGrid.set(mNewCellX, mNewCellY, spanX, spanY, mChildIndex);
            }
            return found;
        }

        public boolean canMoveToNewScreen() {
            return false;
        }

        /**
         * ACTION_MOVE uses the current drop screen, ACTION_MOVE_PANEL the recorded screen;
         * ACTION_BLOCK does nothing. The workspace is redrawn in every case.
         */
        public void act() {
            switch (mAction) {
                case ACTION_RESIZE:
                    resizeView(mView, mNewCellX, mNewCellY, mNewSpanX, mNewSpanY);
                    break;
                case ACTION_MOVE:
                    moveView(mView, mWorkspace.getCurrentDropScreen(), mNewCellX, mNewCellY);
                    break;
                case ACTION_MOVE_PANEL:
                    moveView(mView, mNewScreen, mNewCellX, mNewCellY);
                    break;
                default:
                    break;
            }
            mWorkspace.invalidate();
        }
    }

    /**
     * Animates one pushed child's 3D node to candidate cells during a drag and back to a resting
     * place when the drag ends. The view itself changes only when a Blocker acts.
     */
    private class Bumpee extends NodeAnimation {

        private int mCurrCellX;
        private int mCurrCellY;
        private int mCurrScreen;
        private float mCurrX;
        private float mCurrY;
        private float mOrigX;
        private float mOrigY;
        private float mBumpZ;
        private ItemInfo mInfo;
        private int mOriginalScreen;
        /**
         * Carries the parent world position and z of the node's starting place, so a restore can
         * rebuild a full panel translation from only a new x and y.
         */
        private WorkspacePanelView.PanelPosition mPanelPosition = new WorkspacePanelView.PanelPosition();
        /**
         * Makes the first moveToCell animate even when the cell matches the starting one.
         */
        private boolean mMoveInitialized = false;

        Bumpee(View view, Node node) {
            super(mActivity.getWorld(), mActivity.getCamera(), node);
            mInfo = (ItemInfo)view.getTag();
            mOriginalScreen = mInfo.screen;
            mCurrCellX = mInfo.cellX;
            mCurrCellY = mInfo.cellY;
            mBumpZ = 0f;
            mBumpZ -= Math.random() * SMALL_DELTA_Z;
            WorkspacePanelView.PanelPosition origPos = WorkspacePanelView.getPositionOf(node);
            mPanelPosition.mParentWorldX = origPos.mParentWorldX;
            mPanelPosition.mParentWorldY = origPos.mParentWorldY;
            mPanelPosition.mParentWorldZ = origPos.mParentWorldZ;
            mPanelPosition.mZ = origPos.mZ;
        }

        /**
         * Takes the current transform as the original one and aims the goal at the start
         * translation.
         */
        @Override
        public void doInitialize() {
            mOriginalTranslation.set(mCurrentTranslation);
            mOriginalScale = mCurrentScale;
            mOriginalRotation.set(mCurrentRotation);
            mGoalTranslation.set(mStartTranslation);
        }

        /**
         * Counts as initialized once a behavior manager has been attached.
         */
        @Override
        public boolean isInitialized() {
            return mBehaviorManager != null;
        }

        /**
         * Animates to a cell's 3D position, skipping repeats of the current cell unless this is
         * the first move or a restore. Another screen shifts x by 1.5 panel widths per screen; for
         * example, screen 3 seen from screen 2 with width 480 adds 720. A restore returns to panel
         * depth, rotation and scale; otherwise the node sinks to its bump depth.
         */
        private void moveToCell(int newScreen, int newCellX, int newCellY, boolean restore) {
            if (mCurrScreen != newScreen || mCurrCellX != newCellX || mCurrCellY != newCellY
                    || !mMoveInitialized || restore) {
                mMoveInitialized = true;
                mCurrScreen = newScreen;
                mCurrCellX = newCellX;
                mCurrCellY = newCellY;
                mCurrX = mWorkspace.getPanelDimensions().calcX3d(newCellX, mInfo.spanX);
                mCurrY = mWorkspace.getPanelDimensions().calcY3d(newCellY, mInfo.spanY);

                if (newScreen != mOriginalScreen) {
                    mCurrX += (newScreen - mOriginalScreen) * mPanelWidthGap;
                }
                if (restore) {
                    mPanelPosition.mX = mCurrX;
                    mPanelPosition.mY = mCurrY;
                    mPanelPosition.getPanelTranslation(mTempTranslation);
                    animateTo(mTempTranslation, ZERO_ROTATION, mPanelPosition.getScale(), 400L);
                } else {
                    animateTo(mCurrX, mCurrY, mBumpZ, 1f, false, 400L);
                }
            }
        }

        public void moveTo(Blocker blocker) {
            moveToCell(blocker.mNewScreen, blocker.mNewCellX, blocker.mNewCellY, false);
        }

        /**
         * Also records the starting cell's 3D position, which endBump compares against.
         */
        public void moveToStartingCell() {
            moveToCell(mInfo.screen, mInfo.cellX, mInfo.cellY, false);
            mOrigX = mCurrX;
            mOrigY = mCurrY;
        }

        /**
         * Forced ends always return home. Otherwise, on the original screen, a bumpee still at its
         * starting position returns home and one that was pushed settles in its current cell;
         * bumpees shown on another screen are left as they are.
         */
        public void endBump(boolean force) {
            if (force) {
                moveToCell(mInfo.screen, mInfo.cellX, mInfo.cellY, true);
            } else if (mCurrScreen == mOriginalScreen) {
                if (mCurrX == mOrigX && mCurrY == mOrigY) {
                    moveToCell(mInfo.screen, mInfo.cellX, mInfo.cellY, true);
                } else {
                    moveToCell(mInfo.screen, mCurrCellX, mCurrCellY, true);
                }
            }
        }

        /**
         * Reports the item and the start and goal translations, printing null for any that are
         * missing.
         */
        @Override
        public String toString() {
            return (mInfo == null ? "null" : mInfo.toString())
                + " from " + (mStartTranslation == null ? "null" : mStartTranslation)
                + " to " + (mGoalTranslation == null ? "null" : mGoalTranslation);
        }
    }
}
