package com.motorola.ui3dv2.android.utils.cxdloader;

/**
 * A named run of vertices in a CXD file: offset and length count vertices.
 */
public class LoaderGroup {
    public String name;
    public int offset;
    public int length;
}
