/*
 * Produces an automation dump of the workspace in which each panel and each element in it carries
 * a screen position. Panels are laid side by side from their widths, and the row is then shifted
 * so the current screen sits at this view's screen location. Element positions come from each
 * panel's collectViewPositions, keyed by hash strings, and any node whose hash matches a key gets
 * that position.
 */
package com.motorola.blur.home.automation;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.PtfViewDebug;
import android.view.View;

import com.motorola.automation.WidgetDebugInterface;
import com.motorola.automation.WidgetDebugNode;
import com.motorola.blur.home.WorkspacePanelView;
import com.motorola.blur.home.WorkspaceView;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkspaceViewAutomation extends WorkspaceView implements WidgetDebugInterface {
    public WorkspaceViewAutomation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkspaceViewAutomation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ArrayList<WidgetDebugNode> dumpCompositeView() {
        ArrayList<WidgetDebugNode> result = new ArrayList<WidgetDebugNode>();
        int childNum = getChildCount();
        int offset[] = new int[2];
        getLocationOnScreen(offset);

        // lay the panels out side by side from their widths instead of using getLeft

        Point[] panelsPos = new Point[childNum];
        int width = 0;
        for (int i = 0; i < childNum; i++) {
            View child = getChildAt(i);
            Point p = new Point(width, 0);
            panelsPos[i] = p;
            width += child.getWidth();
        }

        // mCurrentScreen must be a valid child index. For example, three panels 480 wide at x 0,
        // 480 and 960, with mCurrentScreen 1 and the view at screen x 0, give dx -480, so the
        // panels land at -480, 0 and 480.
        int dx = -panelsPos[mCurrentScreen].x + offset[0];
        int dy = -panelsPos[mCurrentScreen].y + offset[1];

        // shift all panels so that the current one sits at this view's on-screen location
        for (Point pos : panelsPos) {
            pos.offset(dx, dy);
        }

        for (int i = 0; i < childNum; i++) {
            // Every child is cast to WorkspacePanelView, so this view must hold only panels.
            WorkspacePanelView currentPanel = (WorkspacePanelView) getChildAt(i);
            ArrayList<WidgetDebugNode> retInfo = PtfViewDebug.generateHierarchyFromView(currentPanel);
            // get relative to this view-location for the panel-view-elements
            HashMap<String, int[]> viewPos = currentPanel.collectViewPositions(offset[0], offset[1]);
            int []viewPosPanel = {panelsPos[i].x, panelsPos[i].y};
            // The panel itself is keyed by its hash code in hex, so a node reporting the same
            // string gets the computed panel position.
            viewPos.put(Integer.toHexString(currentPanel.hashCode()), viewPosPanel);
            for (WidgetDebugNode node : retInfo) {
                // Nodes without an entry keep the values generateHierarchyFromView gave them.
                if (viewPos.containsKey(node.getHashCode())) {
                    int[] pos = viewPos.get(node.getHashCode());
                    node.setXPosition(Integer.toString(pos[0]));
                    node.setYPosition(Integer.toString(pos[1]));
                }
            }
            result.addAll(retInfo);
        }
        return result;
    }
}
