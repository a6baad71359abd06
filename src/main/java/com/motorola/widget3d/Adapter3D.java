package com.motorola.widget3d;

import android.view.View;
import android.widget.Adapter;

import com.motorola.ui3dv2.Node;

/**
 * Interface for adapter objects that serve as the data provider objects for 
 * AdapterView3D.  
 * Adapter view objects calls the methods provided by adapter to get a 
 * corresponding 3D node to draw an item a specific index.  
 * The 2D View returned by Adapter object is also used to handle a few touch events. 
 * No 2D views are ever drawn on screen  
 * 
 * @see AdapterView3D
 * @see Adapter
 */
public interface Adapter3D extends Adapter {
    /**
     * Return a node that displays the data at the specified position in the data set.
     * 
     * @param position The position of the item within the adapter's data set of the item whose view we want. 
     * @param parentGroup The raw scene graph node - this is either an QuadGroup 
     * or the recycled node that was returned by this method 
     * for the same position that went through recycler queue. 
     * If not null, can be used as a place holder to add the node returned by  
     *  this method.
     * @param view If not null, a view asociated with parentGroup, if any.
     * @param parent The parent that this view will eventually be attached to.
     * @return Node to add to the parent ViewGroup3D node.
     */
    public Node getNode(int position, Node parentGroup, View view, ViewGroup3D parent);
}
