package com.motorola.widget3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.FramePump;
import com.motorola.ui3dv2.android.utils.Utils;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of 200 items (an AdapterView3D with GridLayout3D) over the 3D surface, built as the tray
 * builds it: once the surface has its size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdapterView3DTest {
    private ActivityRenderTarget rt;
    private Camera camera;
    private FrameLayout frame;
    private AdapterView3D grid;
    private final Items items = new Items();
    private final List<Integer> clicks = new ArrayList<Integer>();
    private int page;

    /** Item views are TextViews; their nodes are the scene manager's quads. */
    private final List<String> drawn = new ArrayList<String>();

    private class Items extends BaseAdapter implements Adapter3D {
        int count = 200;

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return "item " + position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext()) {
                @Override
                public void draw(Canvas canvas) {
                    super.draw(canvas);
                    drawn.add(getText() + " " + canvas.getWidth() + "x" + canvas.getHeight());
                }
            };
            view.setText("item " + position);
            return view;
        }

        public Node getNode(int position, Node node, View view, ViewGroup3D parent) {
            return node != null ? node : SceneManager.getInstance().createShape(view, parent);
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        World3D world = World3D.createWorld3D(activity);
        rt = Utils.createActivityRenderTarget(world, Utils.createGLSurfaceView(activity, false, 16, 0));
        camera = new Camera(rt, 164);
        world.addGraph(camera);
        frame = new FrameLayout(activity);
        frame.addView(rt.getGLSurface());
        activity.setContentView(frame);
        SceneManager.create(world, rt, camera);
        shadowOf(Looper.getMainLooper()).idle();
        FramePump.start(rt, frame.getWidth(), frame.getHeight());

        grid = new AdapterView3D(activity);
        grid.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
        grid.setAdapter(items);
        grid.setLayout(new GridLayout3D(grid));
        frame.addView(grid);
        world.addGraph(grid.getNode());
        FramePump.frames(rt, 3);
        page = grid.getLastVisiblePosition() + 1;
    }

    /** Where the centre of item position shows on the surface. */
    private float[] screenPoint(int position) {
        Vector3f v = grid.getItemNode(position).getWorldTranslation(new Vector3f());
        float scale = camera.getPixelPerfectZ() / v.getZ();
        return new float[] { rt.getWidth() / 2f + v.getX() * scale, rt.getHeight() / 2f - v.getY() * scale };
    }

    private void tap(float[] p) {
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        FramePump.frames(rt, 1);
    }

    @Test
    public void itemsBecomeNodesAndTapClicksItem() {
        assertEquals(0, grid.getFirstVisiblePosition());
        assertTrue("rows x columns " + page, page >= 4);
        // The page on screen and the next one (in the layout's cache) have views and nodes.
        assertEquals(2 * page, grid.getChildCount());
        QuadShape node = (QuadShape) grid.getItemNode(5);
        assertSame(grid.getScroller(), node.getParent().getParent());
        assertSame(grid.getChildAt(5), SceneManager.getInstance().getView(node));
        assertNull(grid.getItemNode(2 * page));
        // The window's draw pass draws each item view into its texture's bitmap, at its size.
        grid.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(drawn.contains("item 5 " + (int) node.getWidth() + "x" + (int) node.getHeight()));
        assertEquals(2 * page, drawn.size());
        // Items of a row go left to right, one cell apart.
        float[] p0 = screenPoint(0);
        float[] p1 = screenPoint(1);
        assertEquals(p0[1], p1[1], 0.01f);
        assertEquals(node.getWidth(), p1[0] - p0[0], 1f);

        tap(screenPoint(5));
        assertEquals(List.of(5), clicks);
        // Below the rows the touch lands on the grid itself (its pick quad): no item, no click.
        tap(new float[] { p0[0], rt.getHeight() - 2 });
        assertEquals(List.of(5), clicks);
    }

    @Test
    public void scrollingAndDataChangesRecycleItems() {
        Node first = grid.getItemNode(0);
        grid.setFirstVisiblePosition(2 * page);
        FramePump.frames(rt, 40);
        assertEquals(2 * page, grid.getFirstVisiblePosition());
        assertNull(grid.getItemNode(0));
        assertNotNull(grid.getItemNode(3 * page));
        // The node of item 0, which left the cache, now shows one of the items that came in.
        int reusedFor = -1;
        for (int i = 2 * page; i < items.count; i++) {
            if (grid.getItemNode(i) == first) {
                reusedFor = i;
            }
        }
        assertTrue(reusedFor >= 2 * page);
        float[] p = screenPoint(2 * page + 5);
        tap(p);
        assertEquals(List.of(2 * page + 5), clicks);

        // As the tray does on a group change: back to the start, then the new data.
        grid.setFirstVisiblePosition(0);
        items.count = 3;
        items.notifyDataSetChanged();
        FramePump.frames(rt, 40);
        assertEquals(3, grid.getChildCount());
        assertNull(grid.getItemNode(5));
        // Item 5's place on the first page (where 2 * page + 5 showed) is empty now.
        tap(p);
        assertEquals(List.of(2 * page + 5), clicks);
        tap(screenPoint(1));
        assertEquals(List.of(2 * page + 5, 1), clicks);
    }

    /** A bitmap lent out when the pool is cleared counts until it comes back. */
    @Test
    public void thePoolKeepsToItsMaximumAfterAClear() {
        final BitmapPool pool = new BitmapPool(0, 10);
        final BitmapPool.BitmapData lent = pool.get(32, 32, Bitmap.Config.ARGB_8888);
        pool.clear();
        pool.put(lent);
        // 4 KB each: two fit under the 10 KB maximum, a third does not
        assertNotNull(pool.get(32, 32, Bitmap.Config.ARGB_8888));
        assertNotNull(pool.get(32, 32, Bitmap.Config.ARGB_8888));
        assertNull(pool.get(32, 32, Bitmap.Config.ARGB_8888));
    }
}
