/*
 * Shows a live folder on a panel and turns down every drop, since the folder's rows come from its
 * provider. Its fromXml sets the icon, title, tag and click listener but none of FolderIcon's
 * fields, so this icon relies on acceptDrop never saying yes.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.motorola.blur.home.dnd.DragSource;
import com.motorola.ui3dv2.Node;

/**
 * The icon of a live folder on a panel: its own icon, if it has one, over its title.
 * Tapping it opens the folder; it takes no drops.
 */
public class LiveFolderIcon extends FolderIcon {
    public LiveFolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static LiveFolderIcon fromXml(int resId, HomeActivity launcher, ViewGroup group,
            LiveFolderInfo folderInfo) {
        final LiveFolderIcon icon = (LiveFolderIcon) LayoutInflater.from(launcher).inflate(resId,
                group, false);
        // Without its own bitmap the icon keeps whatever top drawable the layout gives it.
        if (folderInfo.icon != null) {
            icon.setCompoundDrawablesWithIntrinsicBounds(null,
                    new FastBitmapDrawable(folderInfo.icon), null, null);
        }
        icon.setText(folderInfo.title);
        icon.setTag(folderInfo);
        // HomeActivity handles the tap, finding the folder through the tag.
        icon.setOnClickListener(launcher);
        return icon;
    }

    @Override
    public boolean acceptDrop(DragSource source, int touchx, int touchy, Node relativeNode,
            Object info) {
        // Refuses every drop, so onDrop is never reached for a live folder.
        return false;
    }
}
