package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Walks a scene graph depth first, parents before children.
 */
public class Visitor {

    public interface VisitorAction {
        void doAction(Node node);
    }

    public static void visit(Node node, VisitorAction action) {
        action.doAction(node);
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.getNumChildren(); i++) {
                visit(group.getChild(i), action);
            }
        }
    }

    /**
     * Prints one line per node, indented by depth, with its world translation and, for a shape,
     * where its origin lands on the screen. Must run on the commit thread.
     */
    public static void printGraph(Camera camera, Node root) {
        printNode(camera, root, "");
    }

    private static void printNode(Camera camera, Node node, String indent) {
        StringBuilder line = new StringBuilder(indent).append(node)
                .append(" at ").append(node.getWorldTranslation(new Vector3f()));
        Vector3f screen = new Vector3f();
        if (node instanceof Shape3D && ((Shape3D) node).project(camera, new Vector3f(), screen)) {
            line.append(" screen ").append(screen);
        }
        if (!node.isVisible()) {
            line.append(" hidden");
        }
        System.out.println(line);
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.getNumChildren(); i++) {
                printNode(camera, group.getChild(i), indent + "  ");
            }
        }
    }
}
