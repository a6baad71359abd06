/*
 * A TextView type kept by name so that layouts can use it as the root of an application or
 * shortcut icon; it adds nothing to TextView.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The icon of an application or shortcut on a workspace panel (root of R.layout.application).
 */
public class WorkspaceIcon extends TextView {
    /**
     * All three standard View constructors are kept, so the layout inflater can build it from code
     * or XML.
     */
    public WorkspaceIcon(Context context) {
        super(context);
    }

    public WorkspaceIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkspaceIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
