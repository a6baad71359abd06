/*
 * Shows the shortcuts of a user folder and handles long presses on them. fromXml builds one from
 * its layout, and onFinishInflate sends long clicks from mContent to onItemLongClick. bind
 * installs a ShortcutsAdapter over the folder's contents, so it must run before entries can be
 * pressed. A long press opens a two-choice dialog. Either choice deletes the item from the
 * database and the adapter. The first choice also broadcasts an install-shortcut intent for the
 * item and then closes the folder.
 */
package com.motorola.blur.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

/**
 * Represents a set of icons chosen by the user or resulting from a drag and
 * drop operation.
 */
public class UserFolder extends Folder implements AdapterView.OnItemLongClickListener {
    public UserFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates user_folder without a parent and casts the root, so that layout's root view must be
     * a UserFolder or the cast throws ClassCastException.
     */
    static UserFolder fromXml(Context context) {
        return (UserFolder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The listener is hooked up only after the layout, and with it mContent, has been
        // inflated.
        mContent.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry is held in a final local so the dialog listener, which runs later, acts on the
        // item that was pressed.
        final ShortcutInfo info = (ShortcutInfo) parent.getItemAtPosition(position);

        // Offer to move the item to the home screen or to remove it from the folder.
        final Context context = getContext();
        // The order of entries matters: index 0 is the move choice and index 1 the remove choice,
        // matching the which == 0 test below.
        final CharSequence[] menuItems = {
                context.getString(R.string.move_to_home),
                context.getString(R.string.remove_from_folder)
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 'which' returns the index position clicked.
                // Either way the item leaves the folder.
                WorkspaceModel.deleteItemFromDatabase(context, info);
                final ShortcutsAdapter adapter = (ShortcutsAdapter) mContent.getAdapter();
                adapter.remove(info);

                // Move to home screen.
                if (which == 0) {
                    HomeApplication app =
                        (HomeApplication) context.getApplicationContext();
                    Intent shortcut = info.intent;
                    // For the move choice, the shortcut is handed on by broadcasting
                    // INSTALL_SHORTCUT with its title and launch intent; the folder copy is
                    // already gone from the database and the adapter by this point.
                    Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, info.title)
                        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);

                    // An icon resource is sent when the item has one; otherwise the bitmap taken
                    // from the application's icon cache is sent instead.
                    if (info.iconResource != null) {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, info.iconResource);
                    } else {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                                info.getIcon(app.getIconCache()));
                    }

                    context.sendBroadcast(intent);
                    // The folder is closed only for the move choice; after a plain removal it
                    // stays open.
                    mLauncher.closeFolder(UserFolder.this);
                }
            }
        };
        new AlertDialog.Builder(context).setTitle(info.title).setItems(menuItems, listener).show();
        // Returning true marks the long press as handled.
        return true;
    }

    @Override
    void bind(FolderInfo info) {
        super.bind(info);

        // The cast requires bind to be given a UserFolderInfo; the adapter is built over that
        // object's contents list.
        setContentAdapter(new ShortcutsAdapter(getContext(), ((UserFolderInfo) info).contents));
    }

    @Override
    void onOpen() {
        super.onOpen();
        requestFocus();
    }    
}
