/*
 * Builds a headless engine fixture for tests. The constructor initialises the render manager,
 * sizes the offscreen target, and hangs the camera and a pixel-perfect group under one root graph,
 * all before any frame runs. Tests then call frame repeatedly; each call advances the Robolectric
 * clock, renders, and drains the main looper. Tests call destroy last, so the render manager is
 * paused before the world is torn down.
 */
package com.motorola.ui3dv2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.ui3dv2.utils.PixelPerfectGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A World3D drawn into the engine's FboRenderTarget (480x800) through one camera, with frames
 * driven on the main thread as the GL thread would: init, setSize, then renderFrame per frame.
 * Content goes into {@link #plane}, a PixelPerfectGroup (one unit is one pixel, origin at the
 * screen centre, y up).
 */
class EngineRig {
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    final World3D world = World3D.createWorld3D(RuntimeEnvironment.getApplication());
    final FboRenderTarget target = new FboRenderTarget(WIDTH, HEIGHT);
    /**
     * The mask ORs the opaque, transparent and pick-only bits, so nodes in any of these three sets
     * are seen through this camera.
     */
    final Camera camera = new Camera(target, RenderManager.OPAQUE_MASK | RenderManager.TRANSPARENT_MASK
            | RenderManager.PICK_ONLY_MASK);
    final Group plane;

    EngineRig() {
        world.getRenderManager().init(null);
        target.setSize(null, WIDTH, HEIGHT);
        plane = new PixelPerfectGroup(camera);
        Group root = new Group();
        root.addChild(camera);
        root.addChild(plane);
        world.addGraph(root);
    }

    /** One frame, after the clock moves on by ms; then the UI thread runs what was posted. */
    void frame(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        world.getRenderManager().renderFrame(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void destroy() {
        world.getRenderManager().doPause();
        world.destroy();
    }
}
