/*
 * Drives a textured quad in an EngineRig through picking and animation. setUp places the quad and
 * registers a touch listener that copies the hit shape and texture coordinates into fields. It
 * then draws frames before any test runs. tap sends a down and an up event straight to the pick
 * manager and returns whether the down hit anything; it clears touched first, so a miss shows as
 * null.
 */
package com.motorola.ui3dv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.TranslationAnimation;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A textured 100x100 quad 60 px right of and 100 px above the screen centre covers screen x
 * 250..350, y 250..350 of the 480x800 target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineTest {
    private EngineRig rig;
    private QuadShape quad;
    private Shape3D touched;
    private final float[] uv = new float[2];

    @Before
    public void setUp() {
        rig = new EngineRig();
        quad = new QuadShape(100, 100, new Es2BitmapTextureImage(
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // With the plane's origin at screen (240, 400) and y up, a translation of (60, 100) puts
        // the quad's centre at screen (300, 300).
        quad.setLocalTranslation(new Vector3f(60, 100, 0));
        quad.setOnTouchListener((shape, ev) -> {
            touched = ev.getHitShape();
            ev.getUV(uv);
        });
        rig.plane.addChild(quad);
        rig.frame(16);
        // The frames are drawn here so the quad has been through a render before any test picks
        // it.
        rig.frame(16);
    }

    @After
    public void tearDown() {
        rig.destroy();
    }

    private boolean tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        touched = null;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        // Only the down event's result is returned; the up event is sent so the gesture is
        // complete.
        boolean hit = rig.world.getPickManager().processEvent(rig.target, down);
        rig.world.getPickManager().processEvent(rig.target, up);
        return hit;
    }

    @Test
    public void touchReachesQuadWithTextureCoordinates() {
        // Screen (275, 325) lies 25 px right of the quad's left edge at 250 and 75 px below its
        // top at 250, giving u = 25/100 = 0.25 and v = 75/100 = 0.75.
        assertTrue(tap(275, 325));
        assertSame(quad, touched);
        // u runs left to right and v top to bottom over the quad.
        assertEquals(0.25f, uv[0], 0.01f);
        assertEquals(0.75f, uv[1], 0.01f);

        // Screen x 400 is past the quad's right edge at 350, so nothing is hit and the listener
        // does not run.
        assertFalse(tap(400, 300));
        assertNull(touched);
    }

    @Test
    public void translationAnimationMovesQuadOverFrames() {
        // Moves the quad's local translation from (60, 100, 0) to (160, 100, 0), 100 px to the
        // right, over 1000 ms.
        TranslationAnimation move = new TranslationAnimation(quad, 60, 100, 0, 160, 100, 0);
        move.setDuration(1000);
        rig.world.addBehavior(move);
        Vector3f position = new Vector3f();
        float lastX = 60;
        for (int i = 0; i < 5; i++) {
            // Five 100 ms frames cover half the duration, so x must rise each frame without
            // reaching 160.
            rig.frame(100);
            float x = quad.getLocalTranslation(position).getX();
            assertTrue("frame " + i + " x " + x, x >= lastX && x < 160);
            lastX = x;
        }
        assertTrue(lastX > 60);
        // Eight more frames bring the clock to 1300 ms in all, past the 1000 ms duration, so the
        // animation has reached its end point.
        for (int i = 0; i < 8; i++) {
            rig.frame(100);
        }
        assertEquals(160, quad.getLocalTranslation(position).getX(), 0.001f);
        assertTrue(move.hasEnded());
        // The pick follows the quad to its new place (screen x 350..450).
        assertTrue(tap(425, 325));
        assertSame(quad, touched);
        // At x 160 the quad spans screen x 350..450, and 425 is 75 px in, so u is 0.75.
        assertEquals(0.75f, uv[0], 0.01f);
    }
}
