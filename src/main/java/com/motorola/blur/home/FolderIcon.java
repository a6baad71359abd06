/*
 * Takes items dropped onto a user folder's icon and files them into that folder's contents and
 * database rows. fromXml inflates the icon and wires its text, tag, click listener, folder info
 * and launcher; drops fail without those last two. Drag callbacks come through delegate, because
 * hitTest never claims a touch itself. onDrop turns an application into a shortcut copy, adds it
 * to the UserFolderInfo and stores it under the folder's id.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.ui3dv2.Node;

/**
 * The icon of a user folder on a panel. Tapping it opens the folder; an application or shortcut
 * dropped on it joins the folder. The workspace hands it the drop through delegate(), so it is
 * never hit on its own.
 */
public class FolderIcon extends TextView implements DropTarget {
    private HomeActivity mLauncher;
    private UserFolderInfo mInfo;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static FolderIcon fromXml(int resId, HomeActivity launcher, ViewGroup group,
            UserFolderInfo folderInfo) {
        // attachToRoot is false, so the icon is returned unattached and the caller adds it to the
        // panel itself.
        final FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(resId, group,
                false);
        icon.setText(folderInfo.title);
        icon.setTag(folderInfo);
        // Taps go to HomeActivity, which can identify the folder from the tag set just above.
        icon.setOnClickListener(launcher);
        icon.mInfo = folderInfo;
        icon.mLauncher = launcher;
        return icon;
    }

    public boolean allowScroll() {
        return true;
    }

    public boolean hitTest(DragController controller, int touchx, int touchy) {
        // Never claims a touch by its own bounds; the drag system reaches this icon only through
        // whoever delegates to it.
        return false;
    }

    /**
     * The icon handles its own drop, so it names itself as the target.
     */
    public DropTarget delegate(int touchx, int touchy) {
        return this;
    }

    public boolean acceptDrop(DragSource source, int touchx, int touchy, Node relativeNode,
            Object info) {
        // Only applications and shortcuts are taken, and not one already in this folder. Example:
        // a shortcut whose container equals mInfo.id is refused, while one from the desktop
        // (container -100) is accepted.
        return (info instanceof ShortcutInfo || info instanceof ApplicationInfo)
                && ((ItemInfo) info).container != mInfo.id;
    }

    public Rect estimateDropLocation(DragSource source, int touchx, int touchy,
            Node relativeTranslation, Object info, Rect resultRect) {
        // No drop outline is offered, since the item goes into the folder and not onto a cell.
        return null;
    }

    public int onDrop(DragSource source, Node relativeNode, Object info) {
        // An ApplicationInfo becomes a new ShortcutInfo copy with id -1, while a ShortcutInfo is
        // moved as the same object.
        final ShortcutInfo item = info instanceof ApplicationInfo
                ? new ShortcutInfo((ApplicationInfo) info) : (ShortcutInfo) info;
        mInfo.add(item);
        // Container is the folder's row id, with screen and cell 0. An item with id -1 or
        // container -1 is inserted; otherwise its row is moved.
        WorkspaceModel.addOrMoveItemInDatabase(mLauncher, item, mInfo.id, 0, 0, 0);
        return DragController.DROP_ACTION_INSERT;
    }

    public void onDragEnter(DragSource source, int touchx, int touchy, Node relativeNode,
            Object info) {
    }

    public void onDragOver(DragSource source, int touchx, int touchy, Node relativeNode,
            Object info) {
    }

    public void onDragExit(DragSource source, Node relativeNode, Object info, boolean drop) {
    }
}
