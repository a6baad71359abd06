/*
 * Keeps one process-wide instance, made by create and cleared by destroy; static callers reach it
 * through getInstance or isContext3DValid. Graph edits are wrapped in Runnables and passed to
 * commit, which runs them at once on the commit thread or queues them as one-shot behaviours. View
 * drawing goes through lockCanvas and then unlockCanvasAndPost: a pooled bitmap sized like the
 * view is drawn into and then posted to its texture from commit. A replaced bitmap goes back to
 * the pool only after the texture has taken the new one.
 */
package com.motorola.widget3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.QuadGeometry;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.HashMap;

/**
 * The single link between the widget3d views and their 3D world: world, camera and render target,
 * the textures the views are drawn into, and every change of the scene graph. A change runs at
 * once on the commit thread and is otherwise queued as a one-shot behaviour for the next frame, so
 * changes keep their order and live nodes are only touched from commit.
 */
public class SceneManager {
    /**
     * Replaced by each create call; null before the first one and after the current instance is
     * destroyed.
     */
    private static SceneManager sInstance;

    private final World3D mWorld;
    private final ActivityRenderTarget mRenderTarget;
    private final Camera mCamera;
    private boolean mPaused;

    /**
     * Maps each quad to the view drawn on it, for getView lookups; it is only touched under its
     * own lock.
     */
    private final HashMap<Shape3D, View> mViews = new HashMap<Shape3D, View>();
    /** The bitmap each view texture shows (guarded by mBitmapPool). */
    private final HashMap<Es2BitmapTextureImage, BitmapPool.BitmapData> mBitmaps =
            new HashMap<Es2BitmapTextureImage, BitmapPool.BitmapData>();
    /** The bitmap each view texture still shows until its new one is posted (guarded by mBitmapPool). */
    private final HashMap<Es2BitmapTextureImage, BitmapPool.BitmapData> mRetired =
            new HashMap<Es2BitmapTextureImage, BitmapPool.BitmapData>();
    /**
     * Canvases handed out by lockCanvas and not yet posted, each with the texture it draws for;
     * guarded by itself.
     */
    private final HashMap<Canvas, Es2BitmapTextureImage> mLockedCanvases =
            new HashMap<Canvas, Es2BitmapTextureImage>();
    private final BitmapPool mBitmapPool = new BitmapPool(1024, 16 * 1024);

    private SceneManager(World3D world, ActivityRenderTarget renderTarget, Camera camera) {
        mWorld = world;
        mRenderTarget = renderTarget;
        mCamera = camera;
    }

    public static void create(World3D world, ActivityRenderTarget renderTarget, Camera camera) {
        sInstance = new SceneManager(world, renderTarget, camera);
    }

    public static SceneManager getInstance() {
        return sInstance;
    }

    /** True while a scene exists, is not paused and its surface has a size. */
    public static boolean isContext3DValid() {
        // The instance is read once into a local, so all three checks use the same one.
        SceneManager sm = sInstance;
        return sm != null && !sm.mPaused && sm.mRenderTarget.getWidth() > 0;
    }

    public World3D getWorld() {
        return mWorld;
    }

    public ActivityRenderTarget getRenderTarget() {
        return mRenderTarget;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public float getPixelPerfectZ() {
        return mCamera.getPixelPerfectZ();
    }

    public SurfaceView getSurfaceView() {
        return mRenderTarget.getGLSurface();
    }

    /** True when the 3D surface is drawn below the window, so views must leave it uncovered. */
    public boolean isSurfaceBelowWindow() {
        return !getSurfaceView().isZOrderedOnTop();
    }

    // ---- scene graph changes ----

    private void commit(final Runnable change) {
        // On the commit thread the change runs immediately, in order after changes already
        // applied; from any other thread it waits for the next frame's behaviours.
        if (mWorld.getRenderManager().isCommitThread()) {
            change.run();
        } else {
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                @Override
                public void commit(ArmingCondition reason) {
                    change.run();
                }
            });
        }
    }

    public void addNode(final Node node, final Group parent) {
        commit(new Runnable() {
            public void run() {
                // Adding a node that is already under parent does nothing; a node under another
                // group is taken out first, so it never has two parents.
                if (node.getParent() != parent) {
                    if (node.getParent() != null) {
                        node.getParent().removeChild(node);
                    }
                    parent.addChild(node);
                }
            }
        });
    }

    public void removeNode(final Node node) {
        commit(new Runnable() {
            public void run() {
                if (node.getParent() != null) {
                    node.getParent().removeChild(node);
                }
            }
        });
    }

    public void reparentTo(Node node, Group newParent) {
        addNode(node, newParent);
    }

    public void setTransform(final Node node, Transform3D transform) {
        // The transform is copied now, so edits the caller makes before the change commits do not
        // reach it.
        final Transform3D t = new Transform3D(transform);
        commit(new Runnable() {
            public void run() {
                node.setTransform(t);
            }
        });
    }

    public void setTranslation(final Node node, float x, float y, float z) {
        // The values are captured now, for the same reason.
        final Vector3f v = new Vector3f(x, y, z);
        commit(new Runnable() {
            public void run() {
                node.setLocalTranslation(v);
            }
        });
    }

    public void setTextureState(final Shape3D shape, final Texture2DState texture) {
        commit(new Runnable() {
            public void run() {
                shape.setTexture(texture);
            }
        });
    }

    public void setSize(final QuadShape shape, final float width, final float height) {
        commit(new Runnable() {
            public void run() {
                shape.setSize(width, height);
            }
        });
    }

    public void resizeGeometry(final QuadGeometry geometry, final float width, final float height) {
        commit(new Runnable() {
            public void run() {
                geometry.resize(width, height, 0.0f, 0.0f, 1.0f, 1.0f);
            }
        });
    }

    // ---- views drawn into textures ----

    /** A quad showing view's texture; touches on it go to parent. */
    public QuadShape createShape(View view, ViewGroup3D parent) {
        ViewGroup3D.LayoutParams lp = (ViewGroup3D.LayoutParams) view.getLayoutParams();
        // The texture is stored in the view's layout params, so later shapes for the same view
        // share one texture image.
        if (lp.texture == null) {
            lp.texture = createTexture(view);
        }
        // Each shape gets its own texture state over the shared image, with linear filtering for
        // both magnification and minification.
        Texture2DState texture = new Texture2DState(lp.texture);
        texture.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        texture.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        // The quad's size is the view's current pixel size.
        QuadShape shape = new QuadShape(view.getWidth(), view.getHeight(), texture);
        // Touches picked on the quad go to the parent view group.
        shape.setOnTouchListener(parent);
        synchronized (mViews) {
            mViews.put(shape, view);
        }
        return shape;
    }

    public View getView(Shape3D shape) {
        synchronized (mViews) {
            return mViews.get(shape);
        }
    }

    public Es2BitmapTextureImage createTexture(View view) {
        return new Es2BitmapTextureImage();
    }

    /**
     * A canvas on the bitmap of texture, sized like view and cleared, or null if there is none
     * now (no size or no memory); the caller then tries again later.
     */
    public Canvas lockCanvas(View view, Es2BitmapTextureImage texture, Rect dirty) {
        final int w = view.getWidth();
        final int h = view.getHeight();
        // A view with no size yet gets no canvas.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap;
        synchronized (mBitmapPool) {
            BitmapPool.BitmapData data = mBitmaps.get(texture);
            // A new bitmap is taken only when the texture has none or its size no longer matches
            // the view, as when the view grows from 100x50 to 120x50.
            if (data == null || data.bitmap.getWidth() != w || data.bitmap.getHeight() != h) {
                BitmapPool.BitmapData fresh = mBitmapPool.get(w, h, Bitmap.Config.ARGB_8888);
                // An empty pool leaves the current bitmap in place and returns null.
                if (fresh == null) {
                    return null;
                }
                mBitmaps.put(texture, fresh);
                if (data != null) {
                    // The texture may still show data, so data is retired until the next post. If
                    // a bitmap is already retired, the texture is still showing that one, and data
                    // goes straight back to the pool.
                    if (mRetired.get(texture) == null) {
                        mRetired.put(texture, data);
                    } else {
                        mBitmapPool.put(data);
                    }
                }
                data = fresh;
            }
            bitmap = data.bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        if (dirty != null) {
            // When a dirty rectangle is given, clearing and drawing stay inside it.
            canvas.clipRect(dirty);
        }
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        synchronized (mLockedCanvases) {
            mLockedCanvases.put(canvas, texture);
        }
        return canvas;
    }

    /** Hands the bitmap drawn through canvas to its texture on the next commit. */
    public void unlockCanvasAndPost(Canvas canvas) {
        final Es2BitmapTextureImage texture;
        synchronized (mLockedCanvases) {
            // Removing the entry means that posting the same canvas a second time does nothing.
            texture = mLockedCanvases.remove(canvas);
        }
        if (texture == null) {
            return;
        }
        commit(new Runnable() {
            public void run() {
                Bitmap bitmap;
                BitmapPool.BitmapData old;
                synchronized (mBitmapPool) {
                    BitmapPool.BitmapData data = mBitmaps.get(texture);
                    bitmap = data != null ? data.bitmap : null;
                    // The retired bitmap is only released when there is a current bitmap to take
                    // its place.
                    old = bitmap != null ? mRetired.remove(texture) : null;
                }
                if (bitmap != null) {
                    // The texture takes the bitmap by reference, so the bitmap must stay out of
                    // the pool while it is shown; that is why the old one is released only after
                    // this call.
                    texture.setBitmapByRef(bitmap, null);
                }
                if (old != null) {
                    releaseAfterPost(old);
                }
            }
        });
    }

    /** An old bitmap goes back to the pool only once its texture shows the new one. */
    private void releaseAfterPost(final BitmapPool.BitmapData old) {
        // Goes through commit; when called from the commit thread it runs at once, after
        // setBitmapByRef.
        commit(new Runnable() {
            public void run() {
                synchronized (mBitmapPool) {
                    mBitmapPool.put(old);
                }
            }
        });
    }

    /** Asks for a frame, so the changes posted so far are shown. */
    public void commit() {
        // Unlike commit(Runnable), this only requests a render; queued changes run with that
        // frame's behaviours.
        mWorld.requestRender();
    }

    // ---- input and life cycle ----

    /** Picks the scene with ev (in surface coordinates) and delivers it to the shape hit. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns the pick manager's result for the event.
        return mWorld.getPickManager().processEvent(mRenderTarget, ev);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public boolean isActivityPaused() {
        return mPaused;
    }

    public void destroy() {
        synchronized (mViews) {
            mViews.clear();
        }
        synchronized (mBitmapPool) {
            mBitmaps.clear();
            mRetired.clear();
            mBitmapPool.clear();
        }
        // Destroying an older instance does not clear a newer one made by create.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
