package android.view;

import com.motorola.automation.WidgetDebugNode;

import java.util.ArrayList;

/**
 * Stand-in for the vendor platform's view-debug class that its automation library uses (outside
 * code, not in the public Android API): it lists a view and all its descendants, depth first,
 * each as a node with its on-screen position and size.
 */
public class PtfViewDebug {
    public static ArrayList<WidgetDebugNode> generateHierarchyFromView(View view) {
        ArrayList<WidgetDebugNode> result = new ArrayList<WidgetDebugNode>();
        add(view, result);
        return result;
    }

    private static void add(View view, ArrayList<WidgetDebugNode> result) {
        WidgetDebugNode node = new WidgetDebugNode(Integer.toHexString(view.hashCode()));
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        node.setXPosition(Integer.toString(location[0]));
        node.setYPosition(Integer.toString(location[1]));
        node.setViewWidth(Integer.toString(view.getWidth()));
        node.setViewHeight(Integer.toString(view.getHeight()));
        result.add(node);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                add(group.getChildAt(i), result);
            }
        }
    }
}
