/*
 * Shows an Android View as a textured quad in the 3D scene. The view lives inside an
 * OffscreenView, which reports each rendered bitmap and each resize back through the
 * ViewRenderListener callbacks. These go to the inner ImageUpdate, which resizes the quad and
 * installs the texture; while the shape is live, ImageUpdate is registered with the world as both
 * render listener and behavior. Touches that land on the quad are turned from their U,V hit
 * position into view pixels and dispatched to the wrapped view.
 */
package com.motorola.ui3dv2.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.motorola.ui3dv2.IOManager;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.QuadShape;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * This shape renders any given view.
 */
public class ViewShape extends QuadShape implements ViewRenderListener, Shape3D.OnTouchListener {

    /**
     * Lays out and draws the wrapped view off screen; its child at index 0 is the view added in
     * init, which onTouch relies on.
     */
    protected OffscreenView mOffscreenView;

    protected ImageUpdate mImageUpdate;
    
    /**
     * Constructor that renders the given view.
     */
    public ViewShape(Context context, View view)
    {
        init(context, view);
    }

    /**
     * Constructor that renders the given view. This version of the constructor
     * allows another view to be provided which will serve as the "parent"
     * one for the ViewShape offscreen view.
     * 
     * @param context
     * @param view
     * @param parentView
     */
    public ViewShape(Context context, View view, FrameLayout parentView) {
        this(context, view);
        // Attaching the offscreen container to a real layout puts it in that view hierarchy; this
        // runs after init has created mOffscreenView.
        parentView.addView(mOffscreenView);
    }

    private void init(final Context context, final View view) {
        setName("ViewShape");
        
        // With no view, the shape keeps only its name: no material, image updater or offscreen
        // view is created, so mOffscreenView and mImageUpdate stay null.
        if (view == null) {
            Log.e("ViewShape", "View is NULL !");
            return;
        }

        MaterialState mat = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
        setMaterial(mat, RenderManager.AUTO_MASK);
        
        mImageUpdate = new ImageUpdate();

        mOffscreenView = new OffscreenView(context, mImageUpdate);

        // copy the resource layout paramter to use for offscreen view
        ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
        if (layoutParam != null) {
            mOffscreenView.setLayoutParams(layoutParam);
        }

        mOffscreenView.addView(view);
        mOffscreenView.addViewRenderListener(this);
        this.setOnTouchListener(this);
        // The shape stays hidden until commitTexture installs a texture and makes it visible.
        this.setVisible(false);
    }
    
    @Override
    protected void setLive(boolean isLive, GL10 gl, World3D wld) {
        super.setLive(isLive, gl, wld); 
        if (isLive) {
            // While live, ImageUpdate is both a render listener and a world behavior; the else
            // branch removes both, in reverse order, and only when a world is given.
            wld.getRenderManager().addRenderListener(mImageUpdate);
            wld.addBehavior(mImageUpdate);
            
            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                mImageUpdate.handleSetLive(isLive);
                // Asks the offscreen view to redraw so a fresh bitmap arrives after
                // mImageUpdate.handleSetLive(true).
                mOffscreenView.postInvalidate();
            }
        } else if (wld != null) {
            wld.removeBehavior(mImageUpdate);
            wld.getRenderManager().removeRenderListener(mImageUpdate);

            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                mImageUpdate.handleSetLive(isLive);
                // With zero-copy images the texture is dropped when the shape leaves the world.
                this.setTexture(null);
            }
          }        
    }
    
    public void destroy() {
        this.removeOnTouchListener(this);
        mOffscreenView.removeViewRenderListener(this);
        mOffscreenView.destroy();
        super.destroy();
    }

    @Override
    public void viewRendered(View v, Bitmap bmp, Rect dirtyRect) {
        mImageUpdate.setBitmap(bmp);
    }

    public void viewResized(final View v, final int wid, final int hgt) 
    {
        // A new view size makes ImageUpdate create a matching image; the quad itself is resized
        // through commitSize.
        mImageUpdate.createImage(wid, hgt);
    }

    /**
     * Returns the original array of texture coordinates of the image.
     */
    public float[] getOrigTexCoords() {
        return mImageUpdate.getOrigTexCoords();
    }

    /**
     * OffscreenView accessor
     * 
     * @return OffscreenView instance
     */
    public OffscreenView getOffscreenView() {
        return mOffscreenView;
    }
    
    @Override
    public void write(DataOutputStream dos, IOManager ioMan) throws IOException {
        super.write(dos, ioMan);
    }
    
    @Override
    public void read(DataInputStream dis, IOManager ioMan) throws IOException {
        super.read(dis, ioMan);
    }
    
    private TouchDelegate3D mTouchDelegate3D = null;
    
    public void setTouchDelegate3D(TouchDelegate3D delegate) {
        mTouchDelegate3D = delegate;
    }
        
    public void onTouch(Shape3D shape, MotionEvent3D event) 
    {
        boolean intercept = false;
        
        if(mTouchDelegate3D != null) {
            intercept = mTouchDelegate3D.onInterceptTouchEvent3D(event);
        }
        
        MotionEvent motionEvent = (MotionEvent) event.getNativeEvent();
        if (intercept || 
                (motionEvent.getAction() == MotionEvent.ACTION_UP &&
                event.getHitShape() == null)) {
            // An ACTION_UP that hit no shape is never passed to the views,
            // and an event intercepted by the touch delegate is cancelled.
            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
        }
        
        float oldX = motionEvent.getX();
        float oldY = motionEvent.getY();
        
        // Maps the hit point's U,V into view pixels: with U 0.25 and a width of 200, the event's x
        // becomes 50.
        float newX = event.getU() * getWidth(); 
        float newY = event.getV() * getHeight();
        
        motionEvent.setLocation( newX, newY );
        // send event to the first child of the offscreen view
        mOffscreenView.getChildAt(0).dispatchTouchEvent(motionEvent);
        // The native event belongs to the caller, so its location is put back after dispatch; an
        // action changed to ACTION_CANCEL is not restored.
        motionEvent.setLocation( oldX, oldY );
    }
    
    class ImageUpdate extends ImageUpdateAbstract {
    
        @Override
        protected void commitSize() {
            // Passes the view size and the S,T,U,V values kept by ImageUpdateAbstract to the quad.
            ViewShape.this.setSize(mViewWidth, mViewHeight, mS, mT, mU, mV);
        }

        @Override
        protected void commitTexture() {
            ViewShape.this.setTexture(mTextureState);
            ViewShape.this.setVisible(true);
        }
    }
}
