/*
 * Puts an Android widget view into an offscreen view, renders it into one texture, and shows it in
 * a 3D scene as two shapes, a body and a sleeve, that split the widget image along one axis.
 * Before display, the static prepareWidgetDecomposition makes chosen backgrounds in the widget
 * tree transparent, tags candidate views with increasing integers and records the count per app
 * name. When a new image size arrives, ImageUpdate.commitSize searches those tags for the sleeve
 * view, derives orientation and sleeve ratio, and sizes and places both shapes with matching
 * texture coordinates; toggle widgets take a separate path through ToggleWidgetDecomposer. Touches
 * on either shape are mapped from texture coordinates back to widget pixels and passed to the real
 * view, and overlays add blended shapes in front of whichever shapes are visible.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.IOManager;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.PickManager;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.utils.ImageUpdateAbstract;
import com.motorola.ui3dv2.android.utils.OffscreenView;
import com.motorola.ui3dv2.android.utils.TouchDelegate3D;
import com.motorola.ui3dv2.android.utils.ViewRenderListener;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.NinePatchShape;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * A scene group whose two children share the widget texture; the body and sleeve differ only in
 * geometry size, texture coordinate range, translation and theme textures.
 */
public class WidgetDecompViewShape extends Group
        implements ViewRenderListener, Shape3D.OnTouchListener, OverlayProvider {

    private static final String TAG = "WidgetDecompViewShape";

    /**
     * Shows the part of the widget image outside the sleeve; in the toggle path and when no sleeve
     * is found it covers the whole widget.
     */
    private Shape3D mBody;

    /**
     * Shows the sleeve strip of the widget image; it is hidden whenever the sleeve ratio is 0 or
     * the toggle sleeve has no size.
     */
    private Shape3D mSleeve;

    /**
     * Hosts the widget off screen; its first child is the widget itself, which commitSize, onTouch
     * and the lookup helpers read through getChildAt(0).
     */
    private OffscreenView mOffscreenView;

    /**
     * Turns rendered bitmaps into the texture shared by both shapes; it is registered with the
     * world only while the group is live.
     */
    private ImageUpdate mImageUpdate;

    /**
     * The two values accepted by setWidgetOrientation; horizontal puts the sleeve on the left,
     * vertical puts it on top.
     */
    public static final int HORIZONTAL = 1;

    public static final int VERTICAL = 2;

    /**
     * Optional; when it intercepts an event, onTouch turns that event into a cancel before
     * forwarding it to the widget.
     */
    private TouchDelegate3D mTouchDelegate3D = null;

    /**
     * Set only when setWidgetOrientation receives a direction that differs from the current one;
     * commitSize consumes it to swap sleeve and body textures and then clears it.
     */
    private boolean mOrientationChanged = false;

    /**
     * Starts as VERTICAL so it matches the TOP textures that init assigns.
     */
    private int mOrientation = VERTICAL;

    /**
     * Fraction of widget width (horizontal) or height (vertical) given to the sleeve, within (0,
     * 1]; 0 means no sleeve is drawn.
     */
    private float mSleeveRatio = 0.0f;

    /**
     * Cleared when the last sleeve search found no candidate, so commitSize switches the body to
     * body-only textures.
     */
    private boolean mSleeveFound = true;

    /**
     * Set when a sleeve is found while the ratio is still 0, forcing the next layout to reload
     * textures even if the orientation did not change.
     */
    private boolean mForceSleeveAvailLayout = false;

    /**
     * Compared against the widget provider's package to pick the search-specific body textures.
     */
    private static final String SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";
    
    
    /**
     * Static, so the decomposition preference is read once for all instances in the process.
     */
    private static boolean mPrefChecked = false;
    
    /**
     * Supplies the shader, textures and vertex color tables; init reads it, so it must be set
     * before init runs.
     */
    private DecompTheme mTheme = null;

    /**
     * Vertex colors are written once per instance, on the first commitSize that gets past the
     * zero-size check.
     */
    boolean isColorSet;

    /**
     * Works out body and sleeve geometry for toggle widgets from the view tagged "sleeve", which
     * removeBackgroundToggle marks during preparation.
     */
    static class ToggleWidgetDecomposer {
        /**
         * Resource id names looked up inside the toggle widget package to find the views to make
         * transparent.
         */
        private static final String BODY_ID_STRING = "widget";

        private static final String SLEEVE_TAG = "sleeve";

        private static final String SLEEVE_ID_STRING = "imagebg";

        private static final String STATUSTEX_ID_STRING = "statusText";

        public static final String TOGGLEWIDGETS_PACKAGE = "com.motorola.togglewidgets";

        /**
         * Resolved ids are cached in static fields, so the lookup happens once per process for
         * every toggle widget.
         */
        private static int bodyId;

        private static int sleeveId;

        private static int textId;

        /**
         * Guards the one-time id lookup in removeBackgroundToggle.
         */
        private static boolean idsRetrieved = false;
        
        private static final String RESOURCE_TYPE_ID = "id";

        /*
         * Position, size and s,t,u,v texture coordinates of a
         * decomposed shape.
         */

        class ShapeInfo {
            /**
             * Translation of the shape's center relative to the group's center, in pixels; y grows
             * upward.
             */
            float x, y, z;

            /**
             * Texture window: s,t is the top-left and u,v the bottom-right corner, scaled by the
             * full image's u and v.
             */
            float s, t, u, v;

            /**
             * Size of the shape in pixels.
             */
            int width, height;
        }

        /**
         * Both infos stay null when the widget has no view tagged as the sleeve.
         */
        private ShapeInfo bodyInfo = null;

        private ShapeInfo sleeveInfo = null;

        /**
         * True when the sleeve, after offsets are accumulated, starts below the widget's top edge.
         */
        private boolean portMode = true;

        ShapeInfo getBodyInfo() {
            return bodyInfo;
        }

        ShapeInfo getSleeveInfo() {
            return sleeveInfo;
        }

        boolean isPortraitMode() {
            return portMode;
        }

        /**
         * Computes both infos in one pass from the laid-out view tree; s,t,u,v are the texture
         * window of the whole widget image and viewWidth/viewHeight its size in pixels.
         */
        ToggleWidgetDecomposer(OffscreenView offscreenView, int viewWidth, int viewHeight,
                float s, float t, float u, float v) {
            View widget = offscreenView.getChildAt(0);
            // Finds the sleeve by the tag removeBackgroundToggle set, not by id.
            View sleeve = widget.findViewWithTag(SLEEVE_TAG);
            if (sleeve != null) {
                int sleeveLeft = sleeve.getLeft();
                int sleeveTop = sleeve.getTop();
                ViewParent parent = sleeve.getParent();
                // Walks up to the offscreen view to turn the sleeve's parent-relative position
                // into widget coordinates; left adds every ancestor's left, e.g. left 5 inside a
                // parent at 10 gives 15, while top takes an ancestor's top only while it is still
                // 0 and adds a fixed 2 per ancestor once it exceeds 70.
                while ((parent != null) && (parent != offscreenView)) {
                    View parentView = (View) parent;
                    sleeveLeft += parentView.getLeft();
                    if (sleeveTop == 0)
                        sleeveTop += parentView.getTop();
                    else if (sleeveTop > 70)
                        sleeveTop += 2;
                    parent = parentView.getParent();
                }
                // Right and bottom are fixed here, before the landscape adjustments below, so the
                // texture window's right and bottom edges keep the unadjusted values.
                int sleeveRight = sleeveLeft + sleeve.getWidth();
                int sleeveBottom = sleeveTop + sleeve.getHeight();
                // A sleeve at top 0 is treated as landscape, which switches on the fixed
                // corrections below and the extra y offset in commitSize.
                portMode = (sleeveTop > 0);

                // body is always the full widget size
                bodyInfo = new ShapeInfo();
                bodyInfo.width = viewWidth;
                bodyInfo.height = viewHeight;
                bodyInfo.s = s;
                bodyInfo.t = t;
                bodyInfo.u = u;
                bodyInfo.v = v;
                bodyInfo.x = 0.0f;
                bodyInfo.y = 0.0f;
                bodyInfo.z = 0.0f;

                // sleeve follows the tagged sleeve image, with fixed
                // offsets applied in landscape layouts
                sleeveInfo = new ShapeInfo();
                sleeveInfo.width = sleeve.getWidth();
                int sleeveHeight = sleeve.getHeight();
                // In landscape the sleeve top is forced to 3, its height reduced by 13, and a left
                // edge beyond 30 moved back by 10; these change only the window start and the
                // shape height.
                if (!portMode) {
                    sleeveTop = 3;
                    sleeveHeight -= 13;
                    if ( sleeveLeft > 30 ) sleeveLeft -= 10;
                } 
                sleeveInfo.height = sleeveHeight; 
                // Pixel edges become texture coordinates as a fraction of the view scaled by the
                // full window, e.g. left 50 in a 200-wide view with u 1.0 gives s 0.25.
                sleeveInfo.s = (float) sleeveLeft / viewWidth * u;
                sleeveInfo.t = (float) sleeveTop / viewHeight * v;
                sleeveInfo.u = (float) sleeveRight / viewWidth * u;
                sleeveInfo.v = (float) sleeveBottom / viewHeight * v;
                // Centers are measured from the view center; with width 200, sleeve width 50 and
                // left 50, x is -(100 - 25) + 50 = -25, which is the sleeve's center at pixel 75
                // minus 100; integer division applies to both halves.
                sleeveInfo.x = -((viewWidth / 2) - (sleeve.getWidth() / 2)) + sleeveLeft;
                // Uses the unadjusted sleeve height; with height 100, sleeve height 20 and top 10,
                // y is 50 - 10 - 10 = 30, the sleeve center 20 pixels down from the top, measured
                // upward from the center.
                sleeveInfo.y = (viewHeight / 2) - (sleeve.getHeight() / 2) - sleeveTop;
                // Puts the sleeve one unit in front of the body, which sits at z 0.
                sleeveInfo.z = 1.0f;
            }
        }

        /**
         * Prepares a toggle widget: hides the body background and sleeve image by setting alpha 0
         * so the views keep their size and layout, tags the sleeve for the decomposer and makes
         * the status text opaque black.
         */
        static void removeBackgroundToggle(View view) {
            if (!idsRetrieved) {
                // getIdentifier returns 0 for a name the toggle package does not define, and that
                // 0 is cached along with the others.
                Resources res = view.getContext().getResources();
                bodyId = res.getIdentifier(BODY_ID_STRING, RESOURCE_TYPE_ID , TOGGLEWIDGETS_PACKAGE);
                sleeveId = res.getIdentifier(SLEEVE_ID_STRING, RESOURCE_TYPE_ID, TOGGLEWIDGETS_PACKAGE);
                textId = res.getIdentifier(STATUSTEX_ID_STRING, RESOURCE_TYPE_ID, TOGGLEWIDGETS_PACKAGE);

                Logger.i(TAG, String.format("body: %d sleeve: %d text:%d ", bodyId, sleeveId,textId));
                idsRetrieved = true;
            }
            
            View body = view.findViewById(bodyId);
            if (body != null) {
                Drawable bg = body.getBackground();
                if (bg != null) {
                    bg.setAlpha(0);
                    body.setBackgroundDrawable(bg);
                }
            }

            ImageView sleeve = (ImageView)view.findViewById(sleeveId);
            if (sleeve != null) {
                Drawable bg = sleeve.getDrawable();
                if (bg != null) {
                    bg.setAlpha(0);
                    sleeve.setImageDrawable(bg);
                }
                // The tag, not the id, is what the decomposer searches for.
                sleeve.setTag(SLEEVE_TAG);
            }

            TextView text = (TextView)view.findViewById(textId);
            if (text != null) {
                text.setTextColor(0xff000000);
            }
        }
    }

    /**
     * This function will create a new WidgetDecompViewShape object
     * 
     * @param context
     * @param view
     * @param theme
     */
    public WidgetDecompViewShape(Context context, View view , DecompTheme theme) {
        // The group is built before init adds the two shapes as children.
        super(2);
        // Must come before init, which reads the theme's shader and textures.
        mTheme = theme;
        
        
        init(context, view);
    }

    /**
     * This function will create a new WidgetDecompViewShape object
     * 
     * @param context
     * @param view
     * @param parent
     * @param theme
     */
    public WidgetDecompViewShape(Context context, View view, FrameLayout parent , DecompTheme theme) {
    	// Runs the full setup first, so mOffscreenView exists before it is attached to the given
    	// frame layout.
    	this(context, view, theme);
        // Attaching the offscreen view to a real layout is left to the caller when the other
        // constructor is used.
        parent.addView(mOffscreenView);
    }

    private void init(Context context, View view) {
    	// Runs for a null view too; only the name is set in that case and no shapes or offscreen
    	// view are created.
    	setName("WidgetDecompViewShapewShape");
        if (view == null) {
        	Logger.e(TAG, "View is NULL !");
        } else {
            mBody = new Shape3D();
            mSleeve = new Shape3D();
            
            mBody.setName("Body");
            mSleeve.setName("Sleeve");

            mImageUpdate = new ImageUpdate();
            // Both shapes use the sleeve shader; they differ in the textures set next.
            mSleeve.setShader(mTheme.mSleeveShaderState);
            mBody.setShader(mTheme.mSleeveShaderState);
            // TOP-position textures match the default VERTICAL orientation; commitSize replaces
            // them when the orientation or sleeve availability changes.
            mSleeve.setTexture(mTheme.getBackgroundSleeveTexture(DecompTheme.SleevePosition.TOP));
            mSleeve.setTexture2(mTheme.getSleeveMaskTexture(DecompTheme.SleevePosition.TOP));
            mSleeve.setTexture3(mTheme.getPlastoSheenTexture(DecompTheme.SleevePosition.TOP));
            mBody.setTexture(mTheme.getBackgroundBodyTexture(DecompTheme.SleevePosition.TOP));
            mBody.setTexture2(mTheme.getBodyMaskTexture(DecompTheme.SleevePosition.TOP));
            mBody.setTexture3(mTheme.getBodySheenTexture(DecompTheme.SleevePosition.TOP));
            
            // Each shape gets its own white, opaque material instance.
            MaterialState mat11 = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mSleeve.setMaterial(mat11, RenderManager.AUTO_MASK);
            MaterialState mat12 = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
            mBody.setMaterial(mat12, RenderManager.AUTO_MASK);

            // Passing ImageUpdate here links the offscreen view's rendered images to the texture
            // both shapes sample.
            mOffscreenView = new OffscreenView(context, mImageUpdate);
            // Copying the widget's layout params lets the offscreen view size itself like the
            // widget; done before addView.
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            if (layout != null) {
                mOffscreenView.setLayoutParams(layout);
            }
            mOffscreenView.addView(view);
            // Registers viewRendered and viewResized, which forward bitmaps and sizes to
            // ImageUpdate.
            mOffscreenView.addViewRenderListener(this);

            mBody.setOnTouchListener(this);
            mSleeve.setOnTouchListener(this);

            // The group stays hidden until commitTexture runs, so no empty shapes appear before
            // the first texture.
            setVisible(false);

            // Now add the new shapes
            addChild(mSleeve);
            addChild(mBody);
            
            
            
            // Makes the next commitSize write the vertex colors.
            isColorSet = false;
        }
    }

    public Shape3D getBodyShape() {
        return mBody;
    }

    public Shape3D getSleeveShape() {
        return mSleeve;
    }

    /**
     * Reads the size from the nine-patch geometry buffers; returns 0 before any buffers exist, and
     * the cast requires nine-patch buffers, which is what the setters below install.
     */
    public float getBodyWidth() {
        float width = 0;

        NinePatchGeometryBuffers buffers = (NinePatchGeometryBuffers)mBody
                .getGeometryBuffers();
        if (buffers != null) {
            width = buffers.getWidth();
        }

        return width;
    }

    public float getBodyHeight() {
        float height = 0;

        NinePatchGeometryBuffers buffers = (NinePatchGeometryBuffers)mBody
                .getGeometryBuffers();
        if (buffers != null) {
            height = buffers.getHeight();
        }

        return height;
    }

    /**
     * Same as the body getters, for the sleeve; addOverlay uses these to size its overlays.
     */
    public float getSleeveWidth() {
        float width = 0;

        NinePatchGeometryBuffers buffers = (NinePatchGeometryBuffers)mSleeve
                .getGeometryBuffers();
        if (buffers != null) {
            width = buffers.getWidth();
        }

        return width;
    }

    public float getSleeveHeight() {
        float height = 0;

        NinePatchGeometryBuffers buffers = (NinePatchGeometryBuffers)mSleeve
                .getGeometryBuffers();
        if (buffers != null) {
            height = buffers.getHeight();
        }

        return height;
    }

    /**
     * Rejects anything but HORIZONTAL or VERTICAL, and only a real change sets mOrientationChanged
     * so unchanged layouts skip the texture swap.
     */
    public void setWidgetOrientation(int direction) {
        if (direction != HORIZONTAL && direction != VERTICAL) {
            throw new IllegalArgumentException(
                    "Widget direction must be either horizontal or vertical");
        } else {
            if (mOrientation != direction)
                mOrientationChanged = true;
            mOrientation = direction;
        }
    }

    /**
     * Values outside (0, 1] become 0, meaning no sleeve; e.g. 1.5 becomes 0 while 0.3 is kept.
     */
    public void setSleeveRatio(float ratio) {
        if (ratio <= 0.0f || ratio > 1.0f)
            ratio = 0.0f;

        Logger.d(TAG, "OFF SetSleeveRatio: " + ratio);
        mSleeveRatio = ratio;
    }

    /**
     * Links ImageUpdate to the world's render loop while live and unlinks it when taken out of the
     * scene.
     */
    @Override
    protected void setLive(boolean live, GL10 gl, World3D world) {
        super.setLive(live, gl, world);
        if (live) {
            world.getRenderManager().addRenderListener(mImageUpdate);
            world.addBehavior(mImageUpdate);
            // In the zero-copy image mode, invalidating the offscreen view makes it draw, which
            // produces the first bitmap and texture.
            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                mImageUpdate.handleSetLive(true);
                // Trigger an initial texture creation.
                mOffscreenView.postInvalidate();
            }
        } else if (world != null) {
            world.removeBehavior(mImageUpdate);
            world.getRenderManager().removeRenderListener(mImageUpdate);
            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                mImageUpdate.handleSetLive(false);
                // Reset texture states in case view is removed.
                mBody.setTexture1(null);
                mSleeve.setTexture1(null);
            }
        }
    }

    @Override
    public void destroy() {
        // The flag from the base class makes a second destroy do nothing.
        if (!mIsDestroyed) {
            // Listeners are detached before the offscreen view is destroyed, so no touch or render
            // callback reaches a destroyed group.
            mBody.removeOnTouchListener(this);
            mSleeve.removeOnTouchListener(this);

            mOffscreenView.removeViewRenderListener(this);
            mOffscreenView.destroy();

            super.destroy();
        }
    }

    /**
     * Only hands the bitmap over; the texture is committed later through commitTexture.
     */
    public void viewRendered(View view, Bitmap bitmap, Rect rect) {
        mImageUpdate.setBitmap(bitmap);
    }

    /**
     * ImageUpdate allocates the image for the new size; shape layout happens in commitSize.
     */
    public void viewResized(View view, int width, int height) {
        mImageUpdate.createImage(width, height);
    }

    /**
     * Texture coordinates of the widget image as reported by ImageUpdate.
     */
    public float[] getOrigTexCoords() {
        return mImageUpdate.getOrigTexCoords();
    }

    public OffscreenView getOffscreenView() {
        return mOffscreenView;
    }

    /**
     * No state beyond the group's is written; read mirrors this.
     */
    @Override
    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        super.write(out, ioManager);
    }

    @Override
    public void read(DataInputStream in, IOManager ioManager) throws IOException {
        super.read(in, ioManager);
    }

    /**
     * Connects the offscreen rendering to the two shapes; mTextureState, mViewWidth, mViewHeight
     * and mS, mT, mU, mV come from ImageUpdateAbstract.
     */
    class ImageUpdate extends ImageUpdateAbstract {

        @Override
        protected void commitTexture() {
            Logger.i(TAG, "setTexture");
            mBody.setTexture1(mTextureState);
            mSleeve.setTexture1(mTextureState);
            mTextureState.shadowOffset(0.0f, 0.0078125f);
            WidgetDecompViewShape.this.setVisible(true);
        }

        /**
         * Lays out body and sleeve for the current view size: sets vertex colors once, then takes
         * the toggle path or the tag-search path, and finally picks textures for orientation and
         * sleeve availability.
         */
        @Override
        protected void commitSize() {
            View widget = mOffscreenView.getChildAt(0);
            
            // A widget not laid out yet leaves the shapes untouched for this pass.
            if ((widget.getHeight() == 0) || (widget.getWidth() == 0)) {
            	Logger.d(TAG, "Widget height or widget is zero so return");
            	return;
            }
            
            Logger.i(TAG, "Resizing");

            Transform3D sleeveTranslation = new Transform3D();
            Transform3D bodyTranslation = new Transform3D();

            NinePatchGeometryBuffers bodyBuffer = (NinePatchGeometryBuffers)mBody
                    .getGeometryBuffers();
            NinePatchGeometryBuffers sleeveBuffer = (NinePatchGeometryBuffers)mSleeve
                    .getGeometryBuffers();
                       
           
            
            // Colors depend on the app name, which allowedComponentName derives from the provider;
            // unknown apps keep the theme's default sleeve colors.
            if(!isColorSet) {
            	
            	
            	

                String appName = allowedComponentName(widget);
                int[][] sleeve_array = mTheme.defaultSleeveColors;
                if (appName.equals(APP_MESSAGE)) {
                    sleeve_array = mTheme.getSleeveColors(DecompTheme.Widget.MESSAGE);
                } else if (appName.equals(APP_CALENDAR)) {
                    sleeve_array = mTheme.getSleeveColors(DecompTheme.Widget.CALENDAR);
                } else if (appName.equals(APP_STATUS)) {
                    sleeve_array = mTheme.getSleeveColors(DecompTheme.Widget.STATUS);
                } else if (appName.equals(APP_TASKS)) {
                    sleeve_array = mTheme.getSleeveColors(DecompTheme.Widget.TASKS);
                } else if (appName.equals(APP_FRIENDFEED)) {
                    sleeve_array = mTheme.getSleeveColors(DecompTheme.Widget.FRIEND_FEED);
                }else if (appName.equals(APP_TOGGLE)) {
                    // Toggle widgets get colors from their provider class name rather than the
                    // package.
                    sleeve_array = getToggleWidgetAppName(widget);
                }
                // Writes 16 vertex colors per shape, so each theme table needs at least 16 rows of
                // four values; both buffers are committed only after every vertex is set.
                for (int i = 0; i < 16; i++) {
                    sleeveBuffer.setVertexColorRGB(i, sleeve_array[i][0], sleeve_array[i][1], sleeve_array[i][2], sleeve_array[i][3]);
                    bodyBuffer.setVertexColorRGB(i, mTheme.defaultBodyColors[i][0], mTheme.defaultBodyColors[i][1], mTheme.defaultBodyColors[i][2], mTheme.defaultBodyColors[i][3]);
                }
                bodyBuffer.commitVertexColors();
                sleeveBuffer.commitVertexColors();
                isColorSet = true;
            }

            String pkg = getWidgetPackage();
            // Toggle widgets are laid out from the tagged sleeve's position instead of the tag
            // search and ratio.
            if (pkg.equals(ToggleWidgetDecomposer.TOGGLEWIDGETS_PACKAGE)) {
                ToggleWidgetDecomposer decomposer = 
                    new ToggleWidgetDecomposer(mOffscreenView, mViewWidth, mViewHeight, mS, mT, mU, mV);

                ToggleWidgetDecomposer.ShapeInfo bodyInfo = decomposer.getBodyInfo(); 
                ToggleWidgetDecomposer.ShapeInfo sleeveInfo = decomposer.getSleeveInfo();
                boolean portMode = decomposer.isPortraitMode();
                   
                if ((bodyInfo != null) || (sleeveInfo != null)) {
                    // If we cant find the sleeve associated with the toggle widget 
                    // we want to draw the image as usual.

                    if ((bodyInfo.width > 0.0f) && (bodyInfo.height > 0.0f)) {
                        bodyBuffer.setSize(bodyInfo.width, bodyInfo.height, bodyInfo.s, bodyInfo.t, bodyInfo.u, bodyInfo.v);
                        bodyTranslation.setTranslation(bodyInfo.x, bodyInfo.y, bodyInfo.z);
                        mBody.setTransform(bodyTranslation);
                        mBody.setVisible(true);
                    } else {
                        mBody.setVisible(false);
                    }

                    if ((sleeveInfo.width > 0.0f) && (sleeveInfo.height > 0.0f)) {
                        sleeveBuffer.setSize(sleeveInfo.width, sleeveInfo.height, sleeveInfo.s, sleeveInfo.t, sleeveInfo.u, sleeveInfo.v);
                        // Landscape toggle sleeves are raised a further 8 units.
                        int yOffset = portMode ? 0 : 8;
                        sleeveTranslation.setTranslation(sleeveInfo.x, sleeveInfo.y + yOffset, sleeveInfo.z);
                        mSleeve.setTransform(sleeveTranslation);
                        mSleeve.setVisible(true);
                    } else {
                        mSleeve.setVisible(false);
                    }

                    // The toggle body covers the whole widget, so it gets body-only textures.
                    mBody.setTexture(mTheme.getBackgroundBodyOnlyTexture());
                    mBody.setTexture2(mTheme.getBodyOnlyMaskTexture());
                } else {
                    mSleeve.setVisible(false);
                    mBody.setVisible(true);
                    // Without toggle infos the body shows the whole image with texture coordinates
                    // 0 to 1.
                    bodyBuffer.setSize(mViewWidth, mViewHeight, 0.0f, 0.0f, 1.0f, 1.0f);
                }
            } else {
                // Sets mOrientation, mSleeveRatio and mSleeveFound; a NullPointerException inside
                // it, such as from an app name with no recorded tag count, ends this layout pass
                // without changing the shapes.
                try {
                    findOrientationAndSleeveRatio();
                } catch (NullPointerException e) {
                    return;
                }

                // Body and sleeve split the widget: with ratio 0.25 the sleeve gets a quarter and
                // the body three quarters.
                float bodyRatio = (1.0f - mSleeveRatio);
                
                switch (mOrientation) {

                // Sleeve on the left: with width 300 and ratio 0.3 the sleeve is 90 wide at x
                // -(300 * 0.7) / 2 = -105 and the body 210 wide at x 90 / 2 = 45, so they meet at
                // pixel 90.
                case HORIZONTAL:
                    if (mSleeveRatio > 0.0f) {
                        // The theme is told the sleeve's size before the buffers are resized.
                        mTheme.viewResized(mSleeve, mBody, mViewWidth * mSleeveRatio,
                                mViewHeight);
                        mSleeve.setVisible(true);
                        // The sleeve window runs from mS to mU times the ratio, the left part of
                        // the image.
                        sleeveBuffer.setSize(mViewWidth * mSleeveRatio,
                                mViewHeight, mS, mT, mU * mSleeveRatio, mV);
                        sleeveTranslation.setTranslation(
                                -(mViewWidth * bodyRatio) / 2.0f - DEBUG_GAP, 0.0f, 0.0f);
                        mSleeve.setTransform(sleeveTranslation);
                    } else {
                        mSleeve.setVisible(false);
                    }

                    if (bodyRatio > 0.0f) {
                        // The body window starts where the sleeve's ends, at ratio times mU.
                        bodyBuffer.setSize(mViewWidth * bodyRatio,
                                mViewHeight, mSleeveRatio * mU, mT, mU, mV);
                        mBody.setVisible(true);
                        bodyTranslation.setTranslation(
                                (mViewWidth * mSleeveRatio) / 2.0f + DEBUG_GAP, 0.0f, 0.0f);
                        mBody.setTransform(bodyTranslation);
                    } else {
                        mBody.setVisible(false);
                    }
                    String debugString = " Horizontal: mViewWidth: " + mViewWidth
                            + " mViewHeight: " + mViewHeight + " mSleeveRatio: "
                            + mSleeveRatio + "bodyRatio :" + bodyRatio + " mS: " + mS
                            + " mT: " + mT + " mU: " + mU + " mV: " + mV;

                    Logger.d(TAG, debugString);
                    break;
                // Sleeve on top: with height 200 and ratio 0.25 the sleeve is 50 high at y (200 *
                // 0.75) / 2 = 75 and the body 150 high at y -(200 * 0.25) / 2 = -25; DEBUG_GAP of
                // 0 makes them touch.
                case VERTICAL:
                    if (mSleeveRatio > 0.0f) {
                        mTheme.viewResized(mSleeve, mBody, mViewWidth,
                                mViewHeight * mSleeveRatio);
                        mSleeve.setVisible(true);
                        sleeveBuffer.setSize(mViewWidth,
                                mViewHeight * mSleeveRatio, mS, mT, mU, mV * mSleeveRatio);
                        sleeveTranslation.setTranslation(0.0f, (mViewHeight * bodyRatio) / 2.0f
                                + DEBUG_GAP, 0.0f);
                        mSleeve.setTransform(sleeveTranslation);
                    } else {
                        mSleeve.setVisible(false);
                    }

                    if (bodyRatio > 0.0f) {
                        bodyBuffer.setSize(mViewWidth, mViewHeight * bodyRatio, mS,
                                (mSleeveRatio * mV), mU, mV);
                        mBody.setVisible(true);
                        bodyTranslation.setTranslation(0.0f,
                                -(mViewHeight * mSleeveRatio) / 2.0f - DEBUG_GAP, 0.0f);
                        debugString = "Vertical" + "mViewWidth: " + mViewWidth
                                + " mViewHeight: " + mViewHeight + " mSleeveRatio: "
                                + mSleeveRatio + "bodyRatio :" + bodyRatio + " mS: " + mS
                                + " mT: " + mT + " mU: " + mU + " mV: " + mV;
                        Logger.d(TAG, debugString);

                        mBody.setTransform(bodyTranslation);
                    } else {
                        mBody.setVisible(false);
                    }
                    break;
                default:
                    break;
                }

                // Textures are swapped only when the orientation changed or a sleeve appeared
                // while the ratio was 0; vertical takes TOP textures, horizontal LEFT.
                if (mOrientationChanged || mForceSleeveAvailLayout) {
                    DecompTheme.SleevePosition position;
                    if (mOrientation == VERTICAL) {
                        position = DecompTheme.SleevePosition.TOP;
                    } else {
                        position = DecompTheme.SleevePosition.LEFT;
                    }
                    mSleeve.setTexture(mTheme.getBackgroundSleeveTexture(position));
                    mSleeve.setTexture2(mTheme.getSleeveMaskTexture(position));
                    // The search widget keeps its own body textures whatever the orientation.
                    if(pkg.equals(SEARCH_PACKAGE)){
                    	mBody.setTexture(mTheme.getSearchBodyTexture());
                    	mBody.setTexture2(mTheme.getSearchBodyMaskTexture());
                    }else{
                    mBody.setTexture(mTheme.getBackgroundBodyTexture(position));
                    mBody.setTexture2(mTheme.getBodyMaskTexture(position));
                    }
                    // Both flags are cleared so later layouts with the same state skip the swap.
                    mOrientationChanged = false;
                    mForceSleeveAvailLayout = false;
                }
                
                // With no sleeve the body spans the whole widget, so it takes body-only textures,
                // overriding any set just above.
                if(!mSleeveFound){
                	  if(pkg.equals(SEARCH_PACKAGE)){
                	    	mBody.setTexture(mTheme.getSearchBodyTexture());
                	    	mBody.setTexture2(mTheme.getSearchBodyMaskTexture());
                	    }else{
                	mBody.setTexture(mTheme.getBackgroundBodyOnlyTexture());
                    mBody.setTexture2(mTheme.getBodyOnlyMaskTexture());
                	    }
                	
                }
            } // end else (if not a toggle widget)
        }
        
        /**
         * Returns the provider package of the hosted widget, or null when there is no child or the
         * child is not an AppWidgetHostView.
         */
        private String getWidgetPackage(){
        	
        	 String pkg = null;

        	 if (mOffscreenView.getChildCount() > 0) {
                 View widget = mOffscreenView.getChildAt(0);
                  if (widget instanceof AppWidgetHostView) {
                     AppWidgetHostView awView = (AppWidgetHostView) widget;
                     pkg =
                     awView.getAppWidgetInfo().provider.getPackageName();
                      Logger.d(TAG, "package found is " + pkg);
                 }
        	 }
        	 
        	 
        	 return pkg;
        }

        /**
         * Searches the tags set by prepareWidgetDecomposition for the sleeve and derives
         * orientation and ratio from how its size compares with the widget's.
         */
        private void findOrientationAndSleeveRatio() {
            View widget = null;
            View sleeve = null;

            if (mOffscreenView.getChildCount() > 0) {
                widget = mOffscreenView.getChildAt(0);
                
                
                Logger.d(TAG, "widget " + widget.getId() + " name: " + widget.toString() + "  height: " + widget.getHeight() + " width: " + widget.getWidth() + "mPos: " + mPos);
                      
                // A widget not laid out yet keeps the previous orientation and ratio.
                if ((widget.getHeight() == 0) || (widget.getWidth() == 0)) {
                	Logger.d(TAG, "Widget height or widget is zero so return");
                    return;
                }

                String appName = allowedComponentName(widget);
                // The count recorded for this app name bounds the tag search, checking tags 0 to
                // count - 1.
                int totalItems = mTotalTagItems.get(appName);
                Logger.d(TAG, "app : " + appName + " has total items: " + totalItems);

                for (int i = 0; i < totalItems; i++) {
                    // Tags were set as boxed integers, and findViewWithTag compares with equals,
                    // so the boxed loop index matches them.
                    View v = widget.findViewWithTag(i);
                    if (v == null)
                        continue;

                    Logger.d(TAG, "v " + v.getId() + " name: " + v.toString() + " height: " + v.getHeight() + " width: " + v.getWidth() + " Top: " + v.getTop() + " Bottom: " + v.getBottom() + " Left: " + v.getLeft() + " Right: " + v.getRight());

                    // getLeft and getTop are relative to the view's parent, so this keeps views
                    // within 40 pixels of their parent's top-left corner.
                    if (v.getLeft() < THRESHOLD_LIMIT && v.getTop() < THRESHOLD_LIMIT) {

                        if (v.getWidth() == 0 || v.getHeight() == 0) {
                            Logger.d(TAG, "view height or width 0 so continue");
                            continue;
                        }

                        // Only tagged views smaller than the widget can be the sleeve
                        if (v.getWidth() < widget.getWidth() || v.getHeight() < widget.getHeight()) {
                            
                            // For calendar and clock both branches take v, so the scan goes on and
                            // the last qualifying tag wins; the branches differ only in the log
                            // text, and other apps stop at the first qualifying tag.
                            if(appName.equals(APP_CALENDAR) || appName.equals(APP_CLOCK) ){
                                if ((sleeve != null) && ((v.getHeight() <= sleeve.getHeight()) && (v.getWidth() <= sleeve.getWidth()))) {
                                    sleeve = v;
                                    Logger.d(TAG, "New Sleeve candidate found id: " + v.getId());
                                }else{
                                    sleeve = v;
                                    Logger.d(TAG, "Sleeve candidate found id: " + v.getId());
                                }
                            }else{
                                sleeve = v;
                                Logger.d(TAG, "Sleeve found id: " + v.getId() + " name: " + v.toString());
                                break;
                            }    
                        }
                    }
                }

                // With no sleeve the layout falls back to vertical with ratio 0, so commitSize
                // hides the sleeve and shows the whole image as body.
                if (sleeve == null) {
                    Logger.d(TAG, "Sleeve not found return");
                    setWidgetOrientation(VERTICAL);
                    setSleeveRatio(0.0f);
                    mSleeveFound = false;
                    return;
                } 
                
                mSleeveFound = true;
                // A ratio of 0 here means the previous layout had no sleeve, so textures must be
                // reloaded even if the orientation stays the same.
                if (mSleeveRatio == 0.0f) {
                    mForceSleeveAvailLayout = true;
                }

                // The dimension the sleeve shares more closely with the widget decides the axis:
                // widget 300x100 with sleeve 80x100 gives differences 0 and 220, so horizontal
                // with ratio 80 / 300, about 0.27; a tie goes to vertical.
                int heightDifference = Math.abs(widget.getHeight()
                        - sleeve.getHeight());
                int widthDifference = Math.abs(widget.getWidth()
                        - sleeve.getWidth());

                if (heightDifference < widthDifference) {
                    // Horizontal
                    setWidgetOrientation(HORIZONTAL);
                    setSleeveRatio((float)sleeve.getWidth() / widget.getWidth());
                } else {
                    setWidgetOrientation(VERTICAL);
                    setSleeveRatio((float)sleeve.getHeight() / widget.getHeight());
                }
            }
        }

    }

    public void setTouchDelegate3D(TouchDelegate3D delegate) {
        mTouchDelegate3D = delegate;
    }

    /**
     * Forwards a touch on either shape to the real widget, using the hit point's texture
     * coordinates as the widget position.
     */
    public void onTouch(Shape3D clickedShape, MotionEvent3D e) {
        MotionEvent3D.ActionType action = e.getAction();

        if (action == MotionEvent3D.ActionType.ACTION_DOWN) {
            // On press the touched shape becomes the motion target for the pick manager.
            PickManager pickManager = e.getPickManager();
            pickManager.setMotionTarget(clickedShape);
        }

        boolean cancel = false;
        if (mTouchDelegate3D != null) {
            cancel = mTouchDelegate3D.onInterceptTouchEvent3D(e);
        }

        // The native event is changed in place and its location is restored after dispatch.
        MotionEvent event = (MotionEvent)e.getNativeEvent();

        // Cancel intercepted events and releases outside of any shape
        if (cancel || (event.getAction() == MotionEvent.ACTION_UP && e.getHitShape() == null)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }

        float origX = event.getX();
        float origY = event.getY();

        View widget = mOffscreenView.getChildAt(0);
        // Texture coordinates times widget size give widget pixels, e.g. u 0.5 on a 200-wide
        // widget gives x 100; both shapes use the whole image's coordinates, so either maps to the
        // right spot.
        event.setLocation(e.getU() * widget.getWidth(), e.getV() * widget.getHeight());
        mOffscreenView.getChildAt(0).dispatchTouchEvent(event);
        event.setLocation(origX, origY);
    }

    /**
     * Applies to both shapes so they stay consistent; the three setters below follow the same
     * pattern.
     */
    public void setBlend(BlendState blend) {
        mBody.setBlend(blend);
        mSleeve.setBlend(blend);
    }

    public void setLights(LightState lightState, int mask) {
        mBody.setLights(lightState, mask);
        mSleeve.setLights(lightState, mask);
    }

    public void setTexture(Texture2DState texture) {
        mBody.setTexture(texture);
        mSleeve.setTexture(texture);
    }

    /**
     * getSleeveWidth and getSleeveHeight cast these buffers back, so they must be nine-patch
     * buffers.
     */
    public void setSleeveGeometryBuffers(
            NinePatchGeometryBuffers newGeometryBuffers) {
        mSleeve.setGeometryBuffers(newGeometryBuffers);
    }

    public void setBodyGeometryBuffers(
            NinePatchGeometryBuffers newGeometryBuffers) {
        mBody.setGeometryBuffers(newGeometryBuffers);
    }

    /**
     * App names are the last dot-separated part of an entry in ALLOWED_PACKAGES; commitSize and
     * prepareWidgetDecomposition compare against them.
     */
    public static final String APP_TASKS = "tasks";

    public static final String APP_CALENDAR = "calendar";

    public static final String APP_CLOCK = "clock";

    public static final String APP_STATUS = "status";

    public static final String APP_FRIENDFEED = "friendfeed";

    public static final String APP_EMAIL = "email";

    public static final String APP_NEWS = "news";

    public static final String APP_SEARCH = "googlequicksearchbox";

    public static final String APP_TOGGLE = "togglewidgets";

    /**
     * The toggle names are compared with the provider class name's last segment in
     * getToggleWidgetAppName.
     */
    public static final String APP_BLUETOOTH_TOGGLE = "BluetoothToggle";

    public static final String APP_WIFI_TOGGLE = "WifiToggle";

    public static final String APP_AIRPLANE_TOGGLE = "AirplaneModeToggle";

    public static final String APP_GPS_TOGGLE = "GpsToggle";

    public static final String APP_MESSAGE  =   "message";

    public static final String APP_PICTURE_FRAME   =   "gallery";

    /**
     * Matched with contains against the flattened provider component, first match winning; the
     * last dot segment of the matching entry becomes the app name, e.g. an entry ending in
     * ".clock" yields "clock".
     */
    private static String[] ALLOWED_PACKAGES =
    {"com.motorola.blur.home.message",
     "com.motorola.blur.news",
     "com.motorola.blur.home.status",
     "com.motorola.blur.weather",
     "com.motorola.blur.friendfeed",
     "com.motorola.blur.home.clock",
     "com.motorola.im.widget",
     "com.motorola.messenger",
     "com.motorola.togglewidgets",
     "com.motorola.gallery",
     "com.motorola.blur.tasks",
     "com.motorola.blur.email", 
     "com.aloqa.me.client_modules.android_sl2",
     "com.google.android.googlequicksearchbox",
     };

    /**
     * Loaded once from the default shared preferences by allowedComponentName; when false no
     * widget gets an app name.
     */
    private static boolean mWidgetCompositionEnable = true;

    private static final String PROTIPS_PACKAGE = "com.android.protips";



    /**
     *  Number of tagged views per app name, filled in by
     *  prepareWidgetDecomposition. The tagged views are the candidates
     *  searched for the sleeve.
     */

    private static final HashMap<String, Integer> mTotalTagItems = 
                                    new HashMap<String, Integer> ();

    /**
     * Pixel bound on a candidate's left and top within its parent in the sleeve search.
     */
    private static final int THRESHOLD_LIMIT = 40;

    /** Gap between the body and sleeve shapes. */
    private static final float DEBUG_GAP = 0.00f;

    /**
     * Resource type used to look up the search plate id.
     */
    private static final String RESOURCE_TYPE_ID = "id";

    /**
     * Tag counter: reset at the start of each prepare call, raised once per tagged view and stored
     * as that app's count; it is written only inside the lock.
     */
    static volatile int mPos = 0;

    /**
     * Serializes prepare calls, so the counter and the count map are not mixed between widgets.
     */
    static volatile Object lock = new Object();

    /**
     * Prepares a widget tree before display: each app name selects which backgrounds become
     * transparent and which views get tags, then the number of tags is stored for the later sleeve
     * search.
     */
    public static void prepareWidgetDecomposition(View view, String widgetPackageName) {
        synchronized (lock) {
            mPos = 0;
            // For clock: layout backgrounds hidden and tagged, stretched images hidden and tagged;
            // image backgrounds and text views are left alone.
            if (widgetPackageName.equals(APP_CLOCK)) {
                removeBackgrounds(view, true, true, false, false, true, false, true, false, true);
            } else if (widgetPackageName.equals(APP_PICTURE_FRAME)) {
                removeBackgrounds(view, true, true, true, true, true, false, 
                        false, false, false);
            } else if (widgetPackageName.equals(APP_TOGGLE)) {
                // The toggle and search paths do not tag, so their stored count is 0.
                ToggleWidgetDecomposer.removeBackgroundToggle(view);
            } else if (widgetPackageName.equals(APP_CALENDAR)) {
                removeBackgrounds(view, true, true, false, false, true, false, true, true, true);
            } else if (widgetPackageName.equals(APP_TASKS)) {
                // Tasks keeps its text colors
                removeBackgrounds(view, true, false, false, false, false, false, true, true, true);
            } else if (widgetPackageName.equals(APP_NEWS)) {
                removeBackgrounds(view, true, true, false, false, true, false, true, false, true);
            } else  if(widgetPackageName.equals(APP_SEARCH)){
               removeSearchBackgrounds(view);
            } else {
                removeBackgrounds(view, true, true, false, false, true, false, false, false, false);
            }
            // E.g. three tagged views store 3, and the search checks tags 0, 1 and 2.
            mTotalTagItems.put(widgetPackageName, mPos);
        }
    }

    // Makes background drawables in the view hierarchy transparent and tags
    // the affected views with increasing positions.
    private static void removeBackgrounds(View view, boolean removeLOBackground, boolean addLayoutTag, 
			boolean removeImBackground, boolean addImgBgTag, boolean changeTextviewColor, boolean addTextviewTag , 
			boolean removeImageSrc, boolean removeTextviewBg, boolean addImgSrcTag) {
        // Layouts are handled before their children, so tags follow a depth-first pre-order and an
        // outer layout gets a lower tag than its children, which the search checks first.
        if (view instanceof ViewGroup) {
            ViewGroup layoutView = (ViewGroup) view;

            // Only a layout that has a background gets tagged, so plain containers take no tag
            // number.
            if (removeLOBackground) {
                Drawable bg = layoutView.getBackground();
                if (bg != null) {
                    bg.setAlpha(0);
                    Logger.d(TAG, " layout Background removed : " + layoutView.getId());
                    if (addLayoutTag) {
                        layoutView.setTag(mPos);
                        Logger.d(TAG, "Group : " + layoutView.getId() + " has tag: " + mPos);
                        mPos++;
                    }
                }
            }
            
            // Children of list views are not traversed
            
            if(view instanceof AbsListView){
                return;
            }

            // Children get the same flags, so one call applies one policy to the whole tree.
            int count = layoutView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = layoutView.getChildAt(i);
                removeBackgrounds(child, removeLOBackground, addLayoutTag, removeImBackground, addImgBgTag, changeTextviewColor, addTextviewTag, removeImageSrc, removeTextviewBg, addImgSrcTag);
            }
        } else if (view instanceof ImageView) {
            // ImageView and TextView branches are exclusive because neither class extends the
            // other.
            ImageView imageView = (ImageView) view;
            if (removeImBackground) {
                Drawable bg = imageView.getBackground();
                if (bg != null) {
                    bg.setAlpha(0);
                    imageView.setBackgroundDrawable(bg);
                    Logger.d(TAG, " image Background removed : " + imageView.getId());
                    if (addImgBgTag) {
                        imageView.setTag(mPos);
                        Logger.d(TAG, "image" + imageView.getId() + " has tag: " + mPos);
                        mPos++;
                    }
                }
            }
            
            if (removeImageSrc) {
                // Only images stretched with FIT_XY lose their source drawable; other scale types
                // keep it.
                if (imageView.getScaleType() == ImageView.ScaleType.FIT_XY) {
                    Drawable bg = imageView.getDrawable();
                    if (bg != null) {
                        bg.setAlpha(0);
                        imageView.setImageDrawable(bg);
                        Logger.d(TAG, " image src removed : " + imageView.getId());
                        if(addImgSrcTag) {
                            imageView.setTag(mPos);
                            Logger.d(TAG, "image" + imageView.getId() + " has tag: " + mPos);
                            mPos++;
                        }
                    }
                }
            }
        } else if (view instanceof TextView) {
            // Here the color flag only gates text view tagging; no text color is changed in this
            // method.
            if (changeTextviewColor) {

                TextView tv = (TextView) view;
                if (addTextviewTag) {
                    tv.setTag(mPos);
                    Logger.d(TAG, "textview" + tv.getId() + " has tag: " + mPos);
                    mPos++;
                }
            }

            // Independent of the color flag, so text backgrounds can be hidden without tagging.
            if (removeTextviewBg) {
                Drawable bg = view.getBackground();
                if (bg != null) {
                    bg.setAlpha(0);
                    view.setBackgroundDrawable(bg);

                    Logger.d(TAG, "Textview Background removed : " + view.getId());
                }
            }
        }
    }
    
    //Check for Google Search App
    private static void removeSearchBackgrounds(View view){
        
        //remove background
        Context currentContext = view.getContext();
        // getIdentifier returns 0 when the search package does not define this id.
        Resources webView = currentContext.getResources();
        
        int id = webView.getIdentifier("search_plate", RESOURCE_TYPE_ID, SEARCH_PACKAGE);
        View widget = view.findViewById(id);
        
        
        if(widget !=null){
            // Alpha 0 hides the plate while keeping its space in the layout.
            Drawable bg = widget.getBackground();
            if(bg!=null){
             bg.setAlpha(0);
             widget.setBackgroundDrawable(bg);
            }
        }
        
        //change text color to black
        changeTextColors(view, 0xFF000000);
    }
    
    /**
     * Sets the color on every text view in the tree; unlike removeBackgrounds it also descends
     * into list views.
     */
    private static void changeTextColors(View view , int color){
        if(view instanceof ViewGroup){
            ViewGroup layoutView = (ViewGroup) view;

            int count = layoutView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = layoutView.getChildAt(i);
                changeTextColors(child,color);
            }
        }else if(view instanceof TextView){
            TextView text = (TextView)view;
            text.setTextColor(color);
        }
    }

    /**
     * Despite its name, returns a sleeve color table: the default one, or the one for the toggle
     * whose provider class name ends in the matching suffix.
     */
    private int[][] getToggleWidgetAppName(View view) {
        int[][] val = mTheme.defaultSleeveColors;
        // Safe to cast because the caller reaches here only after allowedComponentName matched,
        // which requires an AppWidgetHostView.
        AppWidgetHostView widget = (AppWidgetHostView) view;
        ComponentName x = widget.getAppWidgetInfo().provider;
        String appName = x.flattenToString();
        // The flattened form is package/class, so the text after the last dot is the simple class
        // name, e.g. one ending in ".WifiToggle" yields "WifiToggle".
        int firstIndex = appName.lastIndexOf(".");
        if (firstIndex > 0) {
            appName = appName.substring(firstIndex + 1, appName.length());
            Logger.d(TAG, "appName: " + appName);
            if (appName.equals(APP_AIRPLANE_TOGGLE)) {
                val = mTheme.getSleeveColors(DecompTheme.Widget.AIRPLANE);
            } else if (appName.equals(APP_BLUETOOTH_TOGGLE)) {
                val = mTheme.getSleeveColors(DecompTheme.Widget.BLUETOOTH);
            } else if (appName.equals(APP_GPS_TOGGLE)) {
                val = mTheme.getSleeveColors(DecompTheme.Widget.GPS);
            } else if (appName.equals(APP_WIFI_TOGGLE)) {
                val = mTheme.getSleeveColors(DecompTheme.Widget.WIFI);
            }
        }
        return val;
    }

    // Check if we allow decomposition of Gestalts based on Gestalt Package
    // Names
    public static String allowedComponentName(View view) {
           
    	// The preference defaults to true and is read once; mPrefChecked is never cleared in this
    	// class, so later changes are not picked up in this process.
    	if(!mPrefChecked){
    	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            mWidgetCompositionEnable = settings.getBoolean(
                    "enable_widgetdecomposition",
                    true);
            mPrefChecked = true;
    	}
        
         
        String widgetPackageName = null;

        // Disabled decomposition makes every widget return null.
        if(!mWidgetCompositionEnable) {
            Logger.d(TAG, "decomposition option disable so return");
            return null;
        }

        if (view instanceof AppWidgetHostView) {
            AppWidgetHostView awView = (AppWidgetHostView) view;
            String pkgName = awView.getAppWidgetInfo().provider.flattenToString();

            for (int i = 0, size = ALLOWED_PACKAGES.length; i < size; i++) {
                // Substring matching lets a provider in a subpackage of an entry match; the first
                // entry contained in the name wins.
                if (pkgName.contains(ALLOWED_PACKAGES[i])) {
                    int firstIndex = ALLOWED_PACKAGES[i].lastIndexOf(".");
                    widgetPackageName = ALLOWED_PACKAGES[i].substring(firstIndex + 1,
                            ALLOWED_PACKAGES[i].length());
                    Logger.d(TAG, "APP NAME:" + widgetPackageName);
                    break;
                }
            }
        }

        return widgetPackageName;
    }
    
    /**
     * Overlays sit 2 units in front of their shape's z so they draw over it.
     */
    static final float BODY_OVERLAY_Z_OFFSET = 2.0f;
    
    static final float SLEEVE_OVERLAY_Z_OFFSET = 2.0f;

    /**
     * Current overlays; each addOverlay removes them from the scene before creating new ones.
     */
    private Shape3D mOverlayBody = null;
    
    private Shape3D mOverlaySleeve = null;

    /**
     * Covers each visible shape with an untextured quad of the given color and the shape's size,
     * alpha blended and moved forward by the z offset; hidden shapes get no overlay.
     */
    public void addOverlay(World3D world, int color) {
        if (mOverlayBody != null) GraphUtils.removeChild(world, this, mOverlayBody);
        if (mOverlaySleeve != null) GraphUtils.removeChild(world, this, mOverlaySleeve);
        
        // Scratch objects shared by both shapes, refilled from each shape's transform before use.
        Transform3D transform = new  Transform3D();
        Vector3f translation = new Vector3f();
        
        // One material instance is shared by both overlays.
        MaterialState mat = new MaterialState(1.0f,1.0f,1.0f,1.0f);
                
        if (mBody.isVisible()) {
            mOverlayBody = new QuadShape(getBodyWidth(), getBodyHeight(), null, 0.0f, 0.0f, 1.0f, 1.0f, 
                    color, color, color, color); 
            
            mOverlayBody.setMaterial(mat, RenderManager.AUTO_MASK);
            mOverlayBody.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, 
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            
            mOverlayBody.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, world) 
                    , RenderManager.AUTO_MASK);
            
            mBody.getTransform(transform);
            // Only the translation is copied, so the overlay follows the shape's position but not
            // any rotation or scale.
            transform.getTranslation(translation);
            
            mOverlayBody.setLocalTranslation(
                    new Vector3f(translation.getX(), translation.getY(), translation.getZ() + BODY_OVERLAY_Z_OFFSET));
            
            GraphUtils.addChild(world, this, mOverlayBody);
        }
        
        if (mSleeve.isVisible()) {
            mOverlaySleeve = new QuadShape(getSleeveWidth(), getSleeveHeight(), null, 0.0f, 0.0f, 1.0f, 1.0f, 
                    color, color, color, color);  
            
            mOverlaySleeve.setMaterial(mat, RenderManager.AUTO_MASK);
            mOverlaySleeve.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, 
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));     
            
            mOverlaySleeve.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, world) 
                    , RenderManager.AUTO_MASK);
            
            mSleeve.getTransform(transform);
            transform.getTranslation(translation);
            
            mOverlaySleeve.setLocalTranslation(
                    new Vector3f(translation.getX(), translation.getY(), translation.getZ() + SLEEVE_OVERLAY_Z_OFFSET));
            
            GraphUtils.addChild(world, this, mOverlaySleeve);
        }
    }
    
    /**
     * Same as the color overlay, but builds nine-patch shapes from the given texture and the adj,
     * sweep, width and height values, sized to each visible shape.
     */
    public void addOverlay(World3D world, 
            Texture2DState textureState, float adj, float sweep, float width, float height) {
        if (mOverlayBody != null) GraphUtils.removeChild(world, this, mOverlayBody);
        if (mOverlaySleeve != null) GraphUtils.removeChild(world, this, mOverlaySleeve);
        
        Transform3D transform = new  Transform3D();
        Vector3f translation = new Vector3f();
        
        MaterialState mat = new MaterialState(1.0f,1.0f,1.0f,1.0f);
                
        if (mBody.isVisible()) {
            mOverlayBody = new NinePatchShape(adj, sweep, width, height, getBodyWidth(), getBodyHeight(), 
                    textureState, RenderManager.AUTO_MASK);

            mOverlayBody.setMaterial(mat, RenderManager.AUTO_MASK);
            mOverlayBody.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, 
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            
            // Uses the nine-patch shader because these overlays are textured.
            mOverlayBody.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NINEPATCH_DEFAULT, world) 
                    , RenderManager.AUTO_MASK);
            
            mBody.getTransform(transform);
            transform.getTranslation(translation);
            
            mOverlayBody.setLocalTranslation(
                    new Vector3f(translation.getX(), translation.getY(), translation.getZ() + BODY_OVERLAY_Z_OFFSET));
            
            GraphUtils.addChild(world, this, mOverlayBody);
        }
        
        if (mSleeve.isVisible()) {
            mOverlaySleeve = new NinePatchShape(adj, sweep, width, height, getSleeveWidth(), getSleeveHeight(), 
                    textureState, RenderManager.AUTO_MASK);

            mOverlaySleeve.setMaterial(mat, RenderManager.AUTO_MASK);
            mOverlaySleeve.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, 
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            
            mOverlaySleeve.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NINEPATCH_DEFAULT, world) 
                    , RenderManager.AUTO_MASK);
            
            mSleeve.getTransform(transform);
            transform.getTranslation(translation);
            
            mOverlaySleeve.setLocalTranslation(
                    new Vector3f(translation.getX(), translation.getY(), translation.getZ() + SLEEVE_OVERLAY_Z_OFFSET));
            
            GraphUtils.addChild(world, this, mOverlaySleeve);
        }
    }
    
    /**
     * Removes both overlays and clears the fields, so a later addOverlay has nothing to remove.
     */
    public void removeOverlay(World3D world) {
        if (mOverlayBody != null) GraphUtils.removeChild(world, this, mOverlayBody);
        if (mOverlaySleeve != null) GraphUtils.removeChild(world, this, mOverlaySleeve);
        
        mOverlayBody = null;
        mOverlaySleeve = null;
    }
}
