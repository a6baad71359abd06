package com.motorola.automation;

/**
 * Stand-in for the vendor automation library's node (outside code, not available): one view
 * of a dumped hierarchy, named by its hash code in hex, with its on-screen position and size
 * as the library's strings.
 */
public class WidgetDebugNode {
    private final String mHashCode;
    private String mX;
    private String mY;
    private String mWidth;
    private String mHeight;

    public WidgetDebugNode(String hashCode) {
        mHashCode = hashCode;
    }

    public String getHashCode() {
        return mHashCode;
    }

    public String getXPosition() {
        return mX;
    }

    public void setXPosition(String x) {
        mX = x;
    }

    public String getYPosition() {
        return mY;
    }

    public void setYPosition(String y) {
        mY = y;
    }

    public String getViewWidth() {
        return mWidth;
    }

    public void setViewWidth(String width) {
        mWidth = width;
    }

    public String getViewHeight() {
        return mHeight;
    }

    public void setViewHeight(String height) {
        mHeight = height;
    }
}
