/*
 * Passes each update-shortcut broadcast to WorkspaceModel to update matching items from the
 * database and ignores any other action.
 */
package com.motorola.blur.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {

        if ("com.android.launcher.action.UPDATE_SHORTCUT".equals(data.getAction())) {
            WorkspaceModel.updateMultItemFromDatabase(context, data);
        }
    }
}
