/*
 * A named model made of consecutive vertex groups, looked up by index or by name.
 */
package com.motorola.ui3dv2.android.utils.cxdloader;

public class Model extends LoaderGroup {
    
    LoaderGroup loaderGroups[ ];
    
    public int getGroupCount() {
        return loaderGroups.length;
    }
    
    
    /**
     * Searches from the end, so with duplicate names the last matching group wins; null if none
     * matches.
     */
    public LoaderGroup getGroup(String groupName) {
        for(int i=loaderGroups.length-1; i>=0; i--) {
            LoaderGroup group = loaderGroups[i];
            if(group.name.equals(groupName)) return group;
        }
        return null;
    }
    
    public LoaderGroup getGroup(int i) {
        return loaderGroups[i];
    }
}
