/*
 * Connects an adapter, a 3D layout and child views through one cycle. A data, layout or size
 * change recycles outdated children and asks the layout to begin a pass. It then creates views and
 * nodes for every position the layout does not mark INVISIBLE, ends the pass and starts the
 * scroller. Nothing reaches the layout before ensureLayout has initialized it, which needs a width
 * and a valid 3D context; a first-position request made earlier is stored and replayed then.
 * Detached child views wait in a recycler and are offered back to the adapter's getView.
 */
package com.motorola.widget3d;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.vecmath.Transform3D;

import java.util.ArrayList;

/**
 * A ViewGroup3D that shows the items of an {@link Adapter3D} as nodes placed by a
 * {@link Layout3D}. Only the items the layout sees in its cache are child views (and nodes);
 * items leaving it are recycled for the ones coming in. Each child's LayoutParams carry its item
 * position and node. Touches and keys go to the layout's InputHandler, which reports item clicks.
 */
public class AdapterView3D extends ViewGroup3D {

    public interface OnItemClickListener {
        void onItemClick(AdapterView3D parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(AdapterView3D parent, View view, int position, long id);
    }

    private Adapter3D mAdapter;
    private Layout3D mLayout;
    /** The layout is initialized once the view has a size and the 3D scene is ready. */
    private boolean mLayoutReady;
    /**
     * -1 means no pending first-position request; it is set while the layout is not ready and
     * consumed by ensureLayout.
     */
    private int mPendingFirstPosition = -1;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Views taken off the layout, offered to the adapter for rebinding; bounded by the layout's
     * getRecyclerCacheSize.
     */
    private final ArrayList<View> mRecycler = new ArrayList<View>();
    /**
     * Reused by scrollBy so no transform is allocated per call.
     */
    private final Transform3D mTmpTransform = new Transform3D();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Every child is recycled, not just stale ones, so all positions are rebound from the
            // changed data.
            recycleItems(true);
            relayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    {
        // Takes focus (handed on by its parent) so the layout gets the keys.
        setFocusable(true);
    }

    public AdapterView3D(Context context) {
        super(context);
    }

    public AdapterView3D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView3D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        mOnItemLongClickListener = l;
    }

    public void setAdapter(Adapter3D adapter) {
        // The old adapter is unregistered first so its later changes no longer trigger relayouts
        // here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        recycleItems(true);
        // Recycled views came from the previous adapter, so they are dropped and never offered to
        // the new adapter's getView.
        mRecycler.clear();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        relayout();
    }

    public void setLayout(Layout3D layout) {
        recycleItems(true);
        mRecycler.clear();
        mLayout = layout;
        // Clearing readiness makes the next ensureLayout call initialize the new layout before it
        // is used.
        mLayoutReady = false;
        relayout();
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public Object getItemAtPosition(int position) {
        // Out-of-range positions return null without asking the adapter.
        return (position < 0 || position >= getCount()) ? null : mAdapter.getItem(position);
    }

    /** The node of the item at position, or null while it has none (outside the cache). */
    public Node getItemNode(int position) {
        View child = getChildForPosition(position);
        return child == null ? null : ((LayoutParams) child.getLayoutParams()).root;
    }

    /** The item position of view or of the item view holding it, -1 if it shows no item. */
    public int getPositionForView(View view) {
        View v = view;
        // Walks up until it reaches a direct child of this view. A text view inside an item view
        // resolves to that item's itemIndex; a view outside this one runs out of View parents and
        // gives -1.
        while (v != null && v.getParent() != this) {
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return v == null ? -1 : ((LayoutParams) v.getLayoutParams()).itemIndex;
    }

    public int getFirstVisiblePosition() {
        int first = -1;
        for (int i = 0; i < getChildCount(); i++) {
            int pos = ((LayoutParams) getChildAt(i).getLayoutParams()).itemIndex;
            // Only positions the layout reports as VISIBLE_SCREEN count, so cached but off-screen
            // children are skipped and -1 remains when none are on screen.
            if ((first == -1 || pos < first) && isOnScreen(pos)) {
                first = pos;
            }
        }
        return first;
    }

    public int getLastVisiblePosition() {
        int last = -1;
        for (int i = 0; i < getChildCount(); i++) {
            int pos = ((LayoutParams) getChildAt(i).getLayoutParams()).itemIndex;
            if (pos > last && isOnScreen(pos)) {
                last = pos;
            }
        }
        return last;
    }

    private boolean isOnScreen(int position) {
        return mLayout.getItemVisibility(position) == Layout3D.VISIBLE_SCREEN;
    }

    /** Scrolls the layout to the page of position. */
    public void setFirstVisiblePosition(int position) {
        // Before the layout is ready, the position is kept and applied later from ensureLayout.
        if (!ensureLayout()) {
            mPendingFirstPosition = position;
            return;
        }
        mPendingFirstPosition = -1;
        // When onLayoutBegin returns false, filling is skipped but the pass is still ended, so the
        // scroller runs.
        if (mLayout.onLayoutBegin(position, 0)) {
            fillItems();
        }
        endLayout();
    }

    /** Moves the content by (x, y, z) over durationMs. */
    public void scrollBy(float x, float y, float z, long durationMs) {
        if (!ensureLayout()) {
            return;
        }
        // The content moves by a pure translation, handed to the layout together with the
        // animation time.
        mTmpTransform.setIdentity();
        mTmpTransform.setTranslation(x, y, z);
        if (mLayout.onLayoutBegin(mTmpTransform, durationMs)) {
            fillItems();
        }
        endLayout();
    }

    public void startEntryAnimation() {
        // The scroller only starts when the layout reports a positive entry-animation result.
        if (mLayout != null && mLayout.setupEntryAnimation() > 0) {
            getScroller().startScrolling();
        }
    }

    /** Requests a layout pass; with fillItems the items are also placed again. */
    public void requestLayout(boolean fillItems) {
        // Without fillItems only the Android layout pass is requested; with it, the item pass of
        // relayout runs first.
        if (fillItems) {
            relayout();
        }
        requestLayout();
    }

    public void notifyOnItemClick(int position) {
        // The view passed can be null when the position has no child in the cache; the id comes
        // from the adapter.
        if (mOnItemClickListener != null && position >= 0 && position < getCount()) {
            mOnItemClickListener.onItemClick(this, getChildForPosition(position), position,
                    mAdapter.getItemId(position));
        }
    }

    public boolean notifyOnItemLongClick(int position) {
        if (mOnItemLongClickListener != null && position >= 0 && position < getCount()) {
            return mOnItemLongClickListener.onItemLongClick(this, getChildForPosition(position),
                    position, mAdapter.getItemId(position));
        }
        return false;
    }

    // ---- items ----

    private boolean ensureLayout() {
        // Initialization happens once per layout. Readiness is set before the pending position is
        // replayed, so the nested setFirstVisiblePosition call finds the layout ready and does not
        // come back here to initialize again.
        if (!mLayoutReady && mLayout != null && getWidth() > 0 && SceneManager.isContext3DValid()) {
            mLayout.initialize();
            mLayoutReady = true;
            if (mPendingFirstPosition != -1) {
                setFirstVisiblePosition(mPendingFirstPosition);
            }
        }
        return mLayoutReady;
    }

    private void relayout() {
        // Filling only happens when the layout begins a pass, but ending happens whenever the
        // layout is ready, even if the begin returned false.
        if (ensureLayout() && mLayout.onLayoutBegin()) {
            fillItems();
        }
        if (mLayoutReady) {
            endLayout();
        }
    }

    private void endLayout() {
        mLayout.onLayoutEnd();
        // Every ended pass starts the scroller, so the layout's new positions animate.
        getScroller().startScrolling();
    }

    private View getChildForPosition(int position) {
        // Linear search over the children; gives null for a position that has no view.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).itemIndex == position) {
                return child;
            }
        }
        return null;
    }

    /** Recycles the items that left the layout's cache or the data, or all of them. */
    private void recycleItems(boolean all) {
        final int count = getCount();
        // Iterates backwards because removing a child shifts the indices of the ones after it.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A child goes when all is set, when its position is past the new item count, or when
            // the layout no longer keeps that position.
            if (all || lp.itemIndex >= count
                    || mLayout.getItemVisibility(lp.itemIndex) == Layout3D.INVISIBLE) {
                if (mLayout != null && lp.root != null) {
                    // The layout drops the item's node before the view is detached.
                    mLayout.removeItem(lp.itemIndex, lp.root);
                }
                removeViewInLayout(child);
                // -1 marks the view as showing no item until it is bound again.
                lp.itemIndex = -1;
                int max = mLayout == null ? -1 : mLayout.getRecyclerCacheSize();
                // A negative limit means no limit; with a limit of 4 and 4 views already waiting,
                // the view is dropped instead of kept.
                if (max < 0 || mRecycler.size() < max) {
                    mRecycler.add(child);
                }
            }
        }
    }

    private void fillItems() {
        if (mAdapter == null) {
            return;
        }
        // Stale children are recycled first, so their views can be reused for the positions added
        // below.
        recycleItems(false);
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            // Every position not INVISIBLE and lacking a child gets one, so the children follow
            // the layout's cache rather than just the screen.
            if (mLayout.getItemVisibility(i) != Layout3D.INVISIBLE && getChildForPosition(i) == null) {
                addItem(i);
            }
        }
        // New and rebound item views are drawn into their textures on the next draw.
        invalidate();
    }

    private void addItem(int position) {
        // Takes the most recently recycled view.
        View recycled = mRecycler.isEmpty() ? null : mRecycler.remove(mRecycler.size() - 1);
        View view = mAdapter.getView(position, recycled, this);
        // The old node is passed on only when the adapter handed back the same recycled view,
        // since that node belongs to that view.
        Node oldNode = (recycled != null && view == recycled)
                ? ((LayoutParams) recycled.getLayoutParams()).root : null;
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(generateDefaultLayoutParams());
        }
        // addViewInLayout attaches the view without requesting another layout pass.
        addViewInLayout(view, -1, view.getLayoutParams(), true);
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // The position lives in the layout params, which getChildForPosition and
        // getPositionForView search.
        lp.itemIndex = position;
        measureItem(view, position);
        // The view is laid out at the origin at its measured size; its place in the scene comes
        // from its node in the layout.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        lp.root = mAdapter.getNode(position, oldNode, view, this);
        // A node the adapter reused is updated in place; any other node is added to the layout as
        // new.
        if (oldNode != null && lp.root == oldNode) {
            mLayout.updateReusedItem(position, lp.root);
        } else {
            mLayout.addItem(position, lp.root);
        }
    }

    private void measureItem(View child, int position) {
        // Both sides are EXACTLY the layout's requested size, cut to whole pixels, so 120.7
        // becomes 120.
        child.measure(MeasureSpec.makeMeasureSpec((int) mLayout.getReqWidth(position), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) mLayout.getReqHeight(position), MeasureSpec.EXACTLY));
    }

    // ---- hooks of the view ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view takes the size its parent offers, and its children are measured again at the
        // layout's sizes on every pass.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureItem(child, ((LayoutParams) child.getLayoutParams()).itemIndex);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onResize only reaches a layout that is already initialized. The relayout below may be
        // the call that first initializes it, once the width is positive.
        if (mLayoutReady) {
            mLayout.onResize(w, h, oldw, oldh);
        }
        relayout();
    }

    @Override
    protected void onChildResize(View child, int w, int h, int oldw, int oldh) {
        mLayout.onItemResize(((LayoutParams) child.getLayoutParams()).itemIndex, w, h, oldw, oldh);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The layout sees events meant for the touched child together with that child's item
        // position, and intercepts once it claims the gesture.
        return mLayoutReady && mLayout.onInterceptTouchEvent(ev, mTouchTarget, getPositionForView(mTouchTarget));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mLayoutReady && mLayout.onTouchEvent(ev, mTouchTarget, getPositionForView(mTouchTarget));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the layout does not consume fall through to the normal view handling.
        return (mLayoutReady && mLayout.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (mLayoutReady && mLayout.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus changes reach the layout only after it has been initialized.
        if (mLayoutReady) {
            mLayout.onFocusChanged(gainFocus, direction);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mLayoutReady) {
            mLayout.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
