/*
 * Base for widget host views that also build 3D content: initialize stores the workspace and
 * widget info, and each subclass adds its content to a given group in create3dView.
 */
package com.motorola.blur.home;

import android.content.Context;

import com.motorola.ui3dv2.Group;

public abstract class HomeAppWidgetHostView3D extends HomeAppWidgetHostView {
    WorkspaceView mWorkspace;
    HomeAppWidgetInfo mWidgetInfo;

    public HomeAppWidgetHostView3D(Context context, AppWidgetResizeProviderInfo info) {
        super(context, info);
    }

    public void initialize(WorkspaceView workspace, HomeAppWidgetInfo info) {
        mWorkspace = workspace;
        mWidgetInfo = info;
    }

    abstract public void create3dView(Group group);
}
