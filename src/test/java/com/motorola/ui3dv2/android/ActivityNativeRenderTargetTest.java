/*
 * Tests a World3D shown through the activity render target under Robolectric, with FramePump
 * standing in for the display by creating, sizing and drawing the surface on the main thread.
 * setUp builds the world, the target, a camera and an untextured 100x100 quad in one root graph,
 * then sets the surface as the content view. Each test starts the pump and taps through the pick
 * manager. The tests then check resizing, picking and teardown.
 */
package com.motorola.ui3dv2.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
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
import java.util.Arrays;
import java.util.List;

/**
 * A plain Activity shows a World3D through the render target its activities build
 * (Utils.createActivityRenderTarget on a GL2JNIView), with a camera and a 100x100 quad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityNativeRenderTargetTest {
    private World3D world;
    private ActivityRenderTarget rt;
    private Camera camera;
    private QuadShape quad;
    private Shape3D touched;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        world = World3D.createWorld3D(activity);
        rt = Utils.createActivityRenderTarget(world, Utils.createGLSurfaceView(activity, false, 16, 0));
        rt.setRenderMode(ActivityRenderTarget.RENDERTARGET_MODE_ON_DEMAND);
        camera = new Camera(rt, 164);
        quad = new QuadShape(100, 100);
        quad.setOnTouchListener((shape, ev) -> touched = ev.getHitShape());
        Group root = new Group();
        root.addChild(camera);
        root.addChild(quad);
        world.addGraph(root);
        activity.setContentView(rt.getGLSurface());
    }

    private static float ppz(int maxSide) {
        // Depth at which one unit is one pixel for a surface whose larger side is maxSide: half
        // the side over the tangent of half of 56.18 degrees, negated to match the camera's
        // negative pixel-perfect z. For 800 this is about -400 / 0.5337 ≈ -749.5.
        return (float) -(maxSide / 2.0 / Math.tan(Math.toRadians(56.18 / 2)));
    }

    private boolean tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        touched = null;
        boolean hit = world.getPickManager().processEvent(rt,
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        world.getPickManager().processEvent(rt, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return hit;
    }

    @Test
    public void rendererDrawsSceneAndResizesCamera() {
        assertTrue(rt instanceof ActivityNativeRenderTarget);
        List<String> sizes = new ArrayList<String>();
        rt.addRenderTargetListener((w, h) -> sizes.add(w + "x" + h));
        // Before the surface exists, canRender is false; FramePump.start is what makes it true.
        assertFalse(world.canRender());

        // start creates the surface, sizes it to 480x800 and draws one frame, so the listener has
        // seen exactly one size.
        FramePump.start(rt, 480, 800);
        assertTrue(world.canRender());
        assertEquals(Arrays.asList("480x800"), sizes);
        // The camera's pixel-perfect depth follows the larger side of the surface, 800 here.
        assertEquals(ppz(800), camera.getPixelPerfectZ(), 0.01f);

        // At the pixel-perfect depth the quad covers the screen centre, 190..290 x 350..450.
        quad.setLocalTranslation(new Vector3f(0, 0, camera.getPixelPerfectZ()));
        FramePump.frames(rt, 1);
        // (280, 440) lies inside the quad's 190..290 by 350..450 span, while (300, 400) is 10 px
        // past its right edge.
        assertTrue(tap(280, 440));
        assertSame(quad, touched);
        assertFalse(tap(300, 400));

        // A larger surface moves the pixel-perfect depth back, so the quad left at the old depth
        // now shows 125 px wide around the new centre (300, 500).
        FramePump.resize(rt, 600, 1000);
        assertEquals(Arrays.asList("480x800", "600x1000"), sizes);
        assertEquals(ppz(1000), camera.getPixelPerfectZ(), 0.01f);
        // Left at about -749.5 while the pixel-perfect depth is now about -936.9, the quad scales
        // by 1000/800 = 1.25 and spans x 237.5..362.5 around 300, so 358 is inside and 367
        // outside.
        assertTrue(tap(358, 500));
        assertSame(quad, touched);
        assertFalse(tap(367, 500));
    }

    @Test(timeout = 10000)
    public void destroyReleasesGraphOnGlThread() {
        FramePump.start(rt, 480, 800);
        // At the pixel-perfect depth the quad's centre is the screen centre (240, 400), which the
        // tap below hits.
        quad.setLocalTranslation(new Vector3f(0, 0, camera.getPixelPerfectZ()));
        FramePump.frames(rt, 1);
        assertTrue(tap(240, 400));
        assertTrue(rt.getGLSurface().getPreserveEGLContextOnPause());
        rt.onPause();
        rt.destroy();
        // World3D.destroy waits until the GL thread has run the doPause that destroy queued,
        // which takes the graph out of picking.
        world.destroy();
        // After destroy, the same centre tap that hit before no longer reaches the quad.
        assertFalse(tap(240, 400));
    }
}
