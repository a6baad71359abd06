/*
 * Holds the nodes being dragged in a 3D world and applies changes to its children through a
 * QueueBehavior that it registers with that world when constructed. Each async method wraps one
 * change in a Runnable and passes it to addTask. addTask hands the task to the behavior's execute
 * when commit is true and to its queue otherwise. update() forwards to the behavior. The static
 * createOverlay builds a stand-alone nine-patch shape that sits OVERLAY_Z_OFFSET in front of
 * whatever parent it is added to.
 */
package com.motorola.blur.home.dnd;

import android.graphics.Bitmap;

import com.motorola.blur.home.ui3dv2.QueueBehavior;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.NinePatchShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Provides a means of providing extra visualization for dragging items. The
 * dragged items are drawn as nodes in the 3d world, and changes to this group
 * are applied through a queue behavior added to that world.
 */
public class DragGroup extends Group {
    private static final String TAG = "Launcher:DragGroup";
    static final float OVERLAY_Z_OFFSET = 1.0f;

    public static final int MODE_COMMIT = 0x01;
    public static final int MODE_QUEUE = 0x02;

    /**
     * Create a nine-patch overlay placed slightly in front of its parent
     */
    public static Shape3D createOverlay(final World3D world, final Bitmap bm,
            float width, float height) {
        // Stretch insets are 0.3 of the bitmap size on each axis; for example, a 100x40 bitmap
        // gives insets of 30 by 12.
        float scalex = bm.getWidth(), scaley = bm.getHeight();
        float u = 0.3f, v = 0.3f;
        final Shape3D patch = new NinePatchShape(scalex * u, scaley * v,
                scalex, scaley, width, height, bm == null ? null
                        : new Texture2DState(new Es2BitmapTextureImage(bm)),
                RenderManager.AUTO_MASK);
        MaterialState mss = new MaterialState(1, 1, 1, 1);
        patch.setMaterial(mss, RenderManager.AUTO_MASK);
        patch.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
        patch.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.NINEPATCH_DEFAULT, world),
                RenderManager.AUTO_MASK);
        // Moves the patch forward along z so it draws in front of the parent's content.
        patch.setLocalTranslation(new Vector3f(0, 0, OVERLAY_Z_OFFSET));
        return patch;
    }

    World3D mWorld = null;
    QueueBehavior mUpdateBehavior = null;

    public DragGroup(final World3D world) {
        super();
        setName("DragGroup");
        mWorld = world;
        // Every new DragGroup adds its own behavior to the world, and all queued child changes go
        // through this one instance.
        mUpdateBehavior = new QueueBehavior();
        mWorld.addBehavior(mUpdateBehavior);
    }

    public void addChildAsync(final Node child, boolean commit) {
        addTask(new Runnable() {
            @Override
            public void run() {
                addChild(child);
            }
        }, commit);
    }

    public void removeChildAsync(final Node child, boolean commit) {
        addTask(new Runnable() {
            @Override
            public void run() {
                removeChild(child);
            }
        }, commit);
    }

    /**
     * Uses reparentTo rather than addChild, so the node moves here from whatever group currently
     * holds it.
     */
    public void reparentChild(final Node child, boolean commit) {
        addTask(new Runnable() {
            @Override
            public void run() {
                child.reparentTo(DragGroup.this);
            }
        }, commit);
    }

    /**
     * commit chooses between the behavior's execute and queue paths for the same Runnable.
     */
    public void addTask(Runnable fn, boolean commit) {
        if (commit) {
            mUpdateBehavior.execute(fn);
        } else {
            mUpdateBehavior.queue(fn);
        }
    }

    /**
     * Lets the owner drive the behavior directly, in addition to the world's own behavior
     * processing.
     */
    public void update() {
        mUpdateBehavior.update();
    }
}
