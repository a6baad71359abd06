package com.motorola.ui3dv2.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility functions for the version of the android ui3dv2
 *
 */
public class Utils {

    /**
     * Create an android Bitmap, which is optimized for the current platform. A POT adjustment will always be done if necessary,
     * although the user may not know it in a easy way
     *
     * @param width
     * @param height
     * @return the created bitmap
     */
    public static Bitmap createBitmap(int width, int height) {
        Bitmap bm = null;
        
        // With NPOT support the bitmap has the requested size; otherwise each side goes through
        // GraphUtils.nearestPowerOf2, so callers must read the real size from the bitmap.
        if ( World3D.npotTexturesSupported() ) {
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            int widthPow2 = GraphUtils.nearestPowerOf2(width);
            int heightPow2 = GraphUtils.nearestPowerOf2(height);
    
            bm = Bitmap.createBitmap(widthPow2, heightPow2, Bitmap.Config.ARGB_8888);
        }
        
        return bm;
    }

    /**
     * Create an power of two Bitmap from a bitmap.
     *
     * @param texture The original bitmap.
     * @return the texture itself if already power of two, otherwise a power of two copy
     */
    public static Bitmap createPow2Bitmap(Bitmap texture) {
        // The texture should be the texture we want to use
        int texX = texture.getWidth();
        int texY = texture.getHeight();
        int texX2 = GraphUtils.nearestPowerOf2(texX);
        int texY2 = GraphUtils.nearestPowerOf2(texY);

		Bitmap ret;
		
        // A copy is made only if either side changes; the original is drawn at the top-left. When
        // no copy is needed the same object is returned, so recycling one recycles the other.
        if (texX != texX2 || texY != texY2) {
            ret = Bitmap.createBitmap(texX2, texY2, texture.getConfig());
            Canvas c = new Canvas(ret);
            c.drawBitmap(texture, 0, 0, new Paint());
        } else {
        	ret = texture;
        }
        
        return ret;
 
    }

    /**
     * Create a {@link GLSurfaceView} according to spec in {@link GL2JNIView}
     * @param context View context
     * @param isTranslucent if hardware surface is translucent or not
     * @param depthSize depth size
     * @param stencilSize stencil size
     * @return The GLSurfaceView
     */
    public static GLSurfaceView createGLSurfaceView(Context context, boolean isTranslucent, int depthSize, int stencilSize) {
        // The concrete type is GL2JNIView; updateGLSurfaceView casts to it.
        return new GL2JNIView(context, isTranslucent, depthSize, stencilSize);
    }

    /**
     * Create a {@link GLSurfaceView} according to spec in {@link GL2JNIView}
     * @param context View context
     * @return The GLSurfaceView
     */
    public static GLSurfaceView createGLSurfaceView(Context context) {
        // Defaults: opaque surface, 16-bit depth buffer, no stencil buffer.
        return createGLSurfaceView(context, false, 16, 0);
    }

    /**
     * Update this view according to hardware format required.
     * @param glSurfaceView
     * @param isHardwareAccelerated
     */
    public static void updateGLSurfaceView(GLSurfaceView glSurfaceView, boolean isHardwareAccelerated) {
        // Throws ClassCastException for any view not created by createGLSurfaceView.
        GL2JNIView glView = (GL2JNIView) glSurfaceView;
        glView.changeColorDepth(isHardwareAccelerated);
    }

    /**
     * Convert a 3D rectangle to a 2D rectangle
     *
     * @param currentCamera
     *            camera used for the projection
     * @param shape
     *            shape which contains the 3D rectangle
     * @param w
     *            width in 3D space
     * @param h
     *            height in 3D space
     * @param outRect
     *            result
     */
    public static void getRect2D(Camera currentCamera, Shape3D shape, float w, float h, RectF outRect) {
        // The rectangle is centered on the shape's origin in the z = 0 plane; only its top-left
        // and bottom-right corners are projected.
        float h2 = h / 2;
        float w2 = w / 2;
        Vector3f v1 = new Vector3f(-w2, h2, 0);
        Vector3f v2 = new Vector3f(w2, -h2, 0);

        Vector3f proj1 = new Vector3f();
        Vector3f proj2 = new Vector3f();

        shape.project(currentCamera, v1, proj1);
        shape.project(currentCamera, v2, proj2);

        // The corners are copied as projected and not reordered.
        outRect.left = proj1.getX();
        outRect.top = proj1.getY();

        outRect.right = proj2.getX();
        outRect.bottom = proj2.getY();
    }

    /**
     * Convert a 3D shape to a 2D rectangle. It should not be used for pickable, complex shapes (because the entire box bounds is used), but just for EditableNode that can
     * give a good estimate on the 2d rectangle
     *
     * @param shape
     *            to project to 2D
     * @param outRect
     *            result
     */
    public static void getRect2D(Camera currentCamera, QuadShape shape, RectF outRect) {
        getRect2D(currentCamera, shape, shape.getWidth(), shape.getHeight(), outRect);
    }

	/**
	 * Create a {@link ActivityRenderTarget} depending on the renderer type of the world
	 * @param world world that will be linked to the target
	 * @param glSurfaceView glSurfaceView that will be used for rendering
	 * @return An activity render target
	 */
	public static ActivityRenderTarget createActivityRenderTarget(World3D world, GLSurfaceView glSurfaceView) {
		ActivityRenderTarget target;
		// The target class is loaded by name; if that fails the result is null rather than an
		// exception.
		switch (world.getRendererType()) {
			case GLES1:
				target = instantiateActivityRenderTarget("com.motorola.ui3dv2.android.ActivityRenderTarget", world, glSurfaceView);
			break;

			case GLES2:
				target = instantiateActivityRenderTarget("com.motorola.ui3dv2.android.ActivityNativeRenderTarget", world, glSurfaceView);
			break;

			default:
				// Any other renderer type throws.
				throw new RuntimeException("Unrecognized RendererType " + world.getRendererType());
		}
		
		return target;
	}

	/**
	 * @param classname Name of the class that inherits from {@link ActivityRenderTarget} which has a constructor (Context, {@link World3D}, {@link GLSurfaceView})
	 * @param world world that will be linked to the target
	 * @param glSurfaceView glSurfaceView that will be used for rendering
     *
	 * @return if succeed, an instance of Render Target, null if fails
	 */
	private static ActivityRenderTarget instantiateActivityRenderTarget(String classname, World3D world, GLSurfaceView glSurfaceView) {
		try {
			Class<?> cl;
			cl = Class.forName(classname);

			// The class needs a public constructor taking exactly (Context, World3D,
			// GLSurfaceView).
			Constructor<?> c = cl.getConstructor(new Class[] {Context.class, World3D.class, GLSurfaceView.class});

			ActivityRenderTarget activityRenderTarget;
			activityRenderTarget = (ActivityRenderTarget)c.newInstance(new Object[] {world.getContext(), world, glSurfaceView});

			return activityRenderTarget;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// Reached only after one of the exceptions above, which are only printed.
		return null;
	}


    /**
     * Write a  bitmap into file as PNG.
     *
     * @param bmp
     *            Bitmap to write in the given file.
     * @param file
     *            File to write to. Overwritten if it exists.
     */
    public static void writeBitmap(Bitmap bmp, File file) {
        try {
            System.err.println("****************** writing "+file.toString());
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Helper function for creating debug images
     *
     * @param filename Name of the new file
     * @return The file in the external storage directory
     */
    public static File createSDcardFile(String filename) {

        // Only builds a path under external storage; no file is created.
        return new File(Environment.getExternalStorageDirectory(), filename);
    }

}
