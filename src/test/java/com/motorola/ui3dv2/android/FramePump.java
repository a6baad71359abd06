/*
 * Drives an ActivityRenderTarget's renderer by hand for tests. start calls onSurfaceCreated, then
 * resize; resize calls onSurfaceChanged, then draws one frame. frames loops onDrawFrame, with a
 * clock advance and a main-looper idle around each call. Every step first goes through
 * awaitQueuedEvents. until repeats a caller's frame step with short sleeps until a condition
 * holds.
 */
package com.motorola.ui3dv2.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the display's part for an ActivityRenderTarget under Robolectric, where its GL thread
 * never gets a surface: on the main thread (which thereby becomes the commit thread) the target's
 * renderer is told that the surface exists and has the window's size, then draws frames. As on
 * the GL thread, the events queued on the surface (e.g. the doPause of onPause/destroy) are done
 * before each step; the GL thread still runs them.
 */
public final class FramePump {
    /** Milliseconds the clock moves on per frame. */
    public static final long FRAME_MS = 16;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private FramePump() {
    }

    /** Surface created, surface changed to width x height, then one frame. */
    public static void start(ActivityRenderTarget rt, int width, int height) {
        awaitQueuedEvents(rt);
        // The renderer is called with null GL arguments.
        rt.mRenderer.onSurfaceCreated(null, null);
        resize(rt, width, height);
    }

    /** The surface changes to width x height; then one frame. */
    public static void resize(ActivityRenderTarget rt, int width, int height) {
        awaitQueuedEvents(rt);
        rt.mRenderer.onSurfaceChanged(null, width, height);
        frames(rt, 1);
    }

    /** n frames: each moves the clock on by FRAME_MS, draws, then runs what the main looper has due. */
    public static void frames(ActivityRenderTarget rt, int n) {
        for (int i = 0; i < n; i++) {
            awaitQueuedEvents(rt);
            ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
            rt.mRenderer.onDrawFrame(null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs frame, and lets the other threads work, until the condition holds: the models load
     * and the automation asks on their own threads. Fails when it never holds.
     */
    public static void until(BooleanSupplier condition, Runnable frame) {
        // The condition is checked before each frame, so one that already holds runs no frame;
        // after 500 tries with 5 ms sleeps each, about 2.5 s plus the frames' own time, it fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            frame.run();
            try {
                // The sleep gives the other threads time to run between frames.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Queues a countdown on the surface and waits up to 5 seconds for it; since the GL thread runs
     * queued events in order, its running shows that everything queued before it has run.
     */
    private static void awaitQueuedEvents(ActivityRenderTarget rt) {
        CountDownLatch done = new CountDownLatch(1);
        rt.getGLSurface().queueEvent(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the GL thread does not run its queued events");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
