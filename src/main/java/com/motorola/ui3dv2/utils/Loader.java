/*
 * Rebuilds a node tree from a DataInputStream, depth first, while printing an indented trace of
 * each node's class and name to standard output. Each record holds a UTF class name, a UTF node
 * name and 16 floats. A group record then carries a child count followed by that many child
 * records.
 */
package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.InterleavedGeometryBuffers;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.vecmath.Transform3D;

import java.io.DataInputStream;
import java.io.IOException;

public class Loader {
    
    /**
     * Current nesting depth, shared by all calls. readGroup raises it around its children so each
     * depth adds four spaces; for example, a grandchild prints eight.
     */
    private static int mLevel = 0;
    
    public static Node readNode(DataInputStream in) throws IOException {
        String classname = in.readUTF ();
        String nodename = in.readUTF ();
        float [] matrix = new float [16];
        for (int i = 0; i < matrix.length; i++) {
            matrix [i] = in.readFloat ();
        }
 
        System.out.println ();
        for (int i = 0; i < mLevel; i++) {
            System.out.print ("    ");
        }
        System.out.print (classname + "  " + nodename);

        Node node;
        // Only these two class names are accepted; any other throws a RuntimeException, abandoning
        // the whole read.
        if (classname.equals ("com.moto.tool.scenegraph.MotoGroup")) {
            node = new Group();
            readGroup (in, (Group) node);
        } else if (classname.equals ("com.moto.tool.scenegraph.MotoMesh")) {
            node = new Shape3D();
            readMesh (in, (Shape3D) node);
        } else {
            throw new RuntimeException ("Unrecognised node class " + classname);
        }
        Transform3D t3d = new Transform3D ();
        node.setTransform (t3d);
        node.setName (nodename);
        
        System.out.println ();    
        return node;
    }
    
    private static void readGroup(DataInputStream in, Group node) throws IOException {
        // Read int giving the number of children the group has
        int childCount = in.readInt();
        mLevel++;
        for (int i = 0; i < childCount; i++) {
            node.addChild(readNode(in));
        }
        mLevel--;
    }
    
    private static void readMesh(DataInputStream in, Shape3D node) throws IOException {
        int vertexCount = in.readInt();
        float[] v = new float [vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            v [i] = in.readFloat ();
        }
        new InterleavedGeometryBuffers ();
        throw new RuntimeException ("NOT IMPLEMTNED");
    }


}
