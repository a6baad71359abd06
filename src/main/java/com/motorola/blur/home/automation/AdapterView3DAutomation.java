/*
 * Exposes the visible children of a 3D adapter view to an automation dump, each with its on-screen
 * rectangle. collectViewPos runs on the scene graph through a synchronous one-shot behavior and
 * projects each child's root quad through the scene camera into a 2D rectangle. dumpCompositeView
 * then shifts these rectangles by the GL surface's screen position and writes them into the debug
 * node built for each visible child.
 */
package com.motorola.blur.home.automation;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.PtfViewDebug;
import android.view.View;

import com.motorola.automation.WidgetDebugInterface;
import com.motorola.automation.WidgetDebugNode;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.android.utils.GLSurfaceView;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.widget3d.AdapterView3D;
import com.motorola.widget3d.ViewGroup3D;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterView3DAutomation extends AdapterView3D implements WidgetDebugInterface {

    public AdapterView3DAutomation(Context context) {
        super(context);
    }
    
    public AdapterView3DAutomation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView3DAutomation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns child-to-rectangle pairs in GL surface coordinates. Children without layout params
     * or a root are left out, and the map stays empty when mWorld is null. The camera is read
     * before the behavior runs and is then used inside doCommit.
     */
    private HashMap<View, RectF> collectViewPos() {
        final HashMap<View, RectF> result = new HashMap<View, RectF>();
        final Camera camera = mSceneManager.getCamera();

        if (mWorld != null) {
            GraphUtils.runSynchronousBehavior(mWorld, new GraphUtils.OneShotSynchronousBehavior() {
                @Override
                public void doCommit(ArmingCondition reason) {
                    int childNum = getChildCount();
                    for (int i = 0; i < childNum; i ++) {
                        View view = getChildAt(i);

                        if (view != null) {
                            ViewGroup3D.LayoutParams lp = (ViewGroup3D.LayoutParams) view.getLayoutParams();
                            RectF pos = new RectF();
                            if (lp != null && lp.root != null) {
                                // lp.root is cast to QuadShape, so every child's root must be one.
                                GraphUtils.getRect2D(camera, (QuadShape)lp.root, pos);
                                result.put(view, pos);
                            }
                        }
                    }
                }
            }, 30000);

        }

        return result;
    }

    @Override
    public ArrayList<WidgetDebugNode> dumpCompositeView() {
        final ArrayList<WidgetDebugNode> result = new ArrayList<WidgetDebugNode>();
        HashMap<View, RectF> viewPos = collectViewPos();
        int[] surfacePos = new int[2];
        final GLSurfaceView surface =
            mSceneManager.getRenderTarget().getGLSurface();

        // on-screen position of the GL surface, added to each child's rectangle
        surface.getLocationOnScreen(surfacePos);

        // Attached children whose adapter position lies outside the first and last visible
        // positions are skipped.
        final int startIndex = getFirstVisiblePosition();
        final int endIndex = getLastVisiblePosition();
        final int childNum = getChildCount();

        for (int i=0; i<childNum; ++i) {
            final View child = getChildAt(i);
            if (child != null) {
                final int curIndex = getPositionForView(child);
                if (startIndex <= curIndex && curIndex <= endIndex) {
                    RectF childPos = viewPos.get(child);
                    if (childPos != null) {
                        // Moves the surface-relative rectangle into screen coordinates; the RectF
                        // stored in the map is changed in place.
                        childPos.offset(surfacePos[0], surfacePos[1]);
                        ArrayList<WidgetDebugNode> list = PtfViewDebug.generateHierarchyFromView(getChildAt(i));
                        // Each child must produce exactly one node, since the position is written
                        // only to the first. A child that yields a subtree stops the dump with an
                        // exception.
                        if (list.size() != 1) {
                            throw new RuntimeException("Unexpected view group inside AdapterView3DAutomation");
                        }
                        WidgetDebugNode node = list.get(0);
                        node.setXPosition(Integer.toString((int)childPos.left));
                        node.setYPosition(Integer.toString((int)childPos.top));
                        // abs keeps the size non-negative whatever order the projected corners
                        // come in, and the int cast drops the fraction.
                        node.setViewWidth(Integer.toString((int)Math.abs(childPos.right - childPos.left)));
                        node.setViewHeight(Integer.toString((int)Math.abs(childPos.bottom - childPos.top)));
                        result.addAll(list);
                    }
                }
            }
        }
        return result;
    }
}
