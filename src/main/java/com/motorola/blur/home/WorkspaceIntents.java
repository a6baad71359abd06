/*
 * Handles the launcher's install, uninstall and modify shortcut broadcasts by editing the
 * favorites table. Receiver forwards a matching broadcast to Service. Service picks the runnable
 * for the action, hands it the context and extras through init, and runs it on a new thread.
 * Uninstall and modify act on rows whose stored intent string equals the shortcut intent in the
 * extras. Install looks for a free cell in a 4 by 4 grid, first on the chosen screen and then on
 * every other screen, and gives the placement to the workspace model. Results reach the user as
 * toasts posted back through a handler.
 */
package com.motorola.blur.home;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.blur.home.provider.LauncherSettings;
import com.motorola.blur.home.util.Logger;

public class WorkspaceIntents {
    private static final String TAG = "Launcher";

    /**
     * Receiver filters on these action strings, and Service maps each one to a runnable.
     */
    public static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String ACTION_UNINSTALL_SHORTCUT =
            "com.android.launcher.action.UNINSTALL_SHORTCUT";
    public static final String ACTION_MODIFY_SHORTCUT =
            "com.android.launcher.action.MODIFY_SHORTCUT";

    // Projection used to query for shortcut to modify or uninstall
    final static String[] sIntentProjection = new String[] {
        "_id",
        "title",
        "intent"
    };

    /**
     * Column indexes into sIntentProjection; they must follow its order.
     */
    final static int INTENT_PROJ_ID     = 0; // _ID
    final static int INTENT_PROJ_TITLE  = 1;
    final static int INTENT_PROJ_INTENT = 2;

    // Projection used to find an empty location on any screen
    final static String[] sLocationProjection = new String[] {
        "screen",
        "cellX",
        "cellY",
        "spanX",
        "spanY"
    };

    /**
     * Column indexes into sLocationProjection; LOC_PROJ_SCREEN is never read because the query
     * already filters by screen.
     */
    final static int LOC_PROJ_SCREEN    = 0; // SCREEN
    final static int LOC_PROJ_CELLX     = 1;
    final static int LOC_PROJ_CELLY     = 2;
    final static int LOC_PROJ_SPANX     = 3;
    final static int LOC_PROJ_SPANY     = 4;


    /**
     * Each selection has one placeholder, filled by the argument arrays built in queryIntent and
     * findEmptyCell.
     */
    final static String sWhereIntent = "intent=?";
    final static String sWhereScreen = "screen=?";

    /**
     * Base for the three shortcut jobs. init must run before run so that the context, extras and
     * handler are set. The fields are written on the calling thread and read on the worker thread
     * that Service starts afterwards.
     */
    static abstract class ShortcutRunnable implements Runnable {
        protected Context mContext;
        protected Bundle mExtras;
        /**
         * Receives the free cell chosen in findEmptyCell, and installShortcut reads it back; index
         * 0 is the column and index 1 the row.
         */
        protected final int[] mCoordinates = new int[2]; // x = 0, y = 1
        protected ShowDialogHandler mHandler;

        void init(Context context, Bundle extras) {
            mContext = context;
            mExtras = extras;
            // The handler is built on the thread that calls init, so its messages are handled
            // there. Service calls init from onStartCommand, which lets the worker thread post
            // toasts back to that thread.
            mHandler = new ShowDialogHandler();
            mHandler.setContext(context);
        }

        protected WorkspaceModel getModel() {
            HomeApplication app = (HomeApplication) mContext.getApplicationContext();
            return app.getModel();
        }


        /**
         * Returns the favorites rows whose intent column equals the extra shortcut intent
         * serialized with toUri(0), or null when that extra is missing. The caller must close the
         * cursor. Matching is on the exact string, so every duplicate row is returned.
         */
        protected Cursor queryIntent() {
            Intent intent = mExtras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
            if (intent == null) return null;
            
            final String[] args = new String[] { intent.toUri(0) };
            return mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                    sIntentProjection, sWhereIntent, args, null);
        }
    }

    public static class ModifyRunnable extends ShortcutRunnable {
        public void run() {
            final ContentValues values = new ContentValues();

            final String name = mExtras.getString(Intent.EXTRA_SHORTCUT_NAME);
            final Intent.ShortcutIconResource icon = mExtras.getParcelable(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

            // Only fields present in the extras are put, so an absent or empty name keeps the
            // stored title and an absent icon keeps the stored icon resource.
            if (!TextUtils.isEmpty(name)) values.put("title", name);
            if (icon != null) values.put("iconResource",
                    icon.resourceName);

            // With no values there is nothing to write, so it only logs.
            if (values.size() == 0) {
                Logger.w(TAG, "Nothing to update in shortcut");
            } else {
                final ContentResolver resolver = mContext.getContentResolver();
                final Cursor c = queryIntent();

                if (c != null) {
                    try {
                        // Every row matching the intent is updated, so duplicate shortcuts all
                        // change. A failure on one row is swallowed and the loop moves on to the
                        // next.
                        while(c.moveToNext()) {
                            try {
                                final long id = c.getLong(INTENT_PROJ_ID);
                                final Uri uri = LauncherSettings.Favorites.getContentUri(id, false);
                                resolver.update(uri, values, null, null);

                                // Observers of the whole favorites URI are notified after each
                                // updated row.
                                resolver.notifyChange(LauncherSettings.Favorites.CONTENT_URI, null);
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    } finally {
                        // The cursor is closed even when the loop exits through an exception.
                        c.close();
                    }
                }
            }
        }
    }

    public static class UninstallRunnable extends ShortcutRunnable {
        public void run() {
            final ContentResolver resolver = mContext.getContentResolver();
            final Cursor c = queryIntent();

            if (c != null) {
                try {
                    // Deletes every matching row one at a time and notifies the favorites URI
                    // after each; a row that fails is skipped. A missing intent extra makes
                    // queryIntent return null, and then nothing happens.
                    while(c.moveToNext()) {
                        try {
                            final long id = c.getLong(INTENT_PROJ_ID);
                            final Uri uri = LauncherSettings.Favorites.getContentUri(id, false);
                            resolver.delete(uri, null, null);

                            resolver.notifyChange(LauncherSettings.Favorites.CONTENT_URI, null);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    public static class InstallRunnable extends ShortcutRunnable {
        public void run() {
            // Look if a screen and / or cellx,celly is specified
            int screen = mExtras.getInt("screen", -1);
            int cellX = -1;
            int cellY = -1;
            // If no screen specified, get the current one
            if (screen == -1) {
                WorkspaceModel model = getModel();
                // The screen comes from the model's callbacks when they are set; otherwise
                // HomeActivity.getScreen supplies it.
                if ((model != null) && (model.getCallbacks() != null)) {
                    screen = getModel().getCallbacks().getCurrentWorkspaceScreen();
                } else {
                    screen = HomeActivity.getScreen(mContext);
                }
            } else {
                // The screen was specified, get the x and y if present
                cellX = mExtras.getInt("cellX", -1);
                cellY = mExtras.getInt("cellY", -1);
                // Verify those are positive integers smaller than 4; invalidate them otherwise
                if (cellX <= 0 || cellX >= 4 || cellY <= 0 || cellY >= 4) {
                    cellX = -1;
                    cellY = -1;
                }
            }
            // First try to add the shortcut to the specified screen at the specified location,
            // or add the shortcut to the current screen (if no screen specified)
            boolean found = installShortcut(screen, cellX, cellY);

            // If not found, find a new empty location on any other screen, starting with the first one
            if (!found) {
                int screenCount = HomeActivity.getScreenCount(mContext);

                // Every other screen is tried from index 0 upward, skipping the one already tried.
                // For example, with 5 screens and screen 2 full, the order is 0, 1, 3, 4, and the
                // first free cell wins.
                for (int i = 0; !found && i < screenCount; i++) {
                    if (i != screen) {
                        found = installShortcut(i, -1, -1);
                        if (found) break;
                    }
                }
            }

            if (!found) {
                // Reached only when every screen was full or its query failed.
                mHandler.sendMessage(mHandler.obtainMessage(ShowDialogHandler.MSG_SHORTCUT_OUT_OF_SPACE));
            }
        }

        /**
         * Returns whether a free cell was found. On success it adds the shortcut through the model
         * at the cell left in mCoordinates and posts the installed message with the shortcut name.
         */
        private boolean installShortcut(int screen, int cellX, int cellY) {
            boolean found = findEmptyCell(screen, cellX, cellY);
            
            if (found) {
                final WorkspacePanelView.CellInfo cellInfo = new WorkspacePanelView.CellInfo();
                cellInfo.cellX = mCoordinates[0];
                cellInfo.cellY = mCoordinates[1];
                cellInfo.screen = screen;

                final Intent data = mExtras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);

                // An intent with no action gets ACTION_VIEW before the model adds the shortcut.
                if (data != null && data.getAction() == null) {
                    data.setAction(Intent.ACTION_VIEW);
                }

                getModel().addShortCutView(mContext, mExtras, cellInfo);
                final String name = mExtras.getString(Intent.EXTRA_SHORTCUT_NAME);
                mHandler.sendMessage(mHandler.obtainMessage(ShowDialogHandler.MSG_SHORTCUT_INSTALLED, name));
            }
            
            return found;
        }

        /**
         * Builds an occupancy map of a 4 by 4 grid from every favorite on the screen, then asks
         * CellGrid for the free 1 by 1 block nearest the requested cell, with mCoordinates as the
         * output. Any exception while reading rows, including a null cursor, makes the screen
         * count as full.
         */
        private boolean findEmptyCell(int screen, int cellX, int cellY) {
            final int[] counts = new int[] { 4, 4 };
            
            final boolean[][] occupied = new boolean[counts[0]][counts[1]];
            final ContentResolver resolver = mContext.getContentResolver();

            final String[] args = new String[] { String.valueOf(screen) };
            
            final Cursor c = resolver.query(LauncherSettings.Favorites.CONTENT_URI,
                    sLocationProjection, sWhereScreen, args, null);
            try {
                while(c.moveToNext()) {
                    int cx = c.getInt(LOC_PROJ_CELLX);
                    int cy = c.getInt(LOC_PROJ_CELLY);
                    int cw = c.getInt(LOC_PROJ_SPANX);
                    int ch = c.getInt(LOC_PROJ_SPANY);

                    // Marks each cell the item spans, clipped to the grid. For example, an item at
                    // column 2 with spanX 3 marks only columns 2 and 3, and an item starting at
                    // column 4 or beyond marks nothing.
                    for (int dx = cx; dx < cx + cw && dx < counts[0]; dx++) {
                        for (int dy = cy; dy < cy + ch && dy < counts[1]; dy++) {
                            occupied[dx][dy] = true;
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            final CellGrid grid = new CellGrid(counts[0], counts[1], occupied);

            // The -1 sentinel becomes 0, so an unspecified position searches outward from cell
            // 0,0.
            cellX = Math.max(0, cellX);
            cellY = Math.max(0, cellY);
            
            return grid.findNearestBlock(cellX, cellY, 1, 1, 0, mCoordinates);
        }
    }
    
    /**
     * Turns the two message codes into short toasts on the thread the handler was created on.
     * setContext must be called first, because both cases read mContext.
     */
    private static class ShowDialogHandler extends Handler {
        private static final int MSG_SHORTCUT_INSTALLED = 1;
        private static final int MSG_SHORTCUT_OUT_OF_SPACE = 2;
        Context mContext;

        private void setContext(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHORTCUT_INSTALLED:
                    // msg.obj carries the shortcut name posted by installShortcut and fills the
                    // installed string.
                    showToast(mContext.getString(R.string.shortcut_installed, (String) msg.obj));
                    break;
                case MSG_SHORTCUT_OUT_OF_SPACE:
                    showToast(mContext.getString(R.string.out_of_space));
            }
        }
        protected void showToast(String msg) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Started by Receiver. Each start creates a fresh runnable and thread, so several requests can
     * run at the same time. START_NOT_STICKY means the system does not restart the service after
     * killing it unless a new start arrives.
     */
    public static class Service extends android.app.Service {
        public int onStartCommand(Intent intent, int flags, int startId) {
            ShortcutRunnable runnable = null;

            final String action = intent.getAction();

            if (ACTION_INSTALL_SHORTCUT.equals(action)) {
                runnable = new InstallRunnable();
            } else if (ACTION_UNINSTALL_SHORTCUT.equals(action)) {
                runnable = new UninstallRunnable();
            } else if (ACTION_MODIFY_SHORTCUT.equals(action)) {
                runnable = new ModifyRunnable();
            }

            // Unknown actions start no thread.
            if (runnable != null) {
                runnable.init(this, intent.getExtras());
                Thread thread = new Thread(runnable);
                thread.start();
            }

            return START_NOT_STICKY;
        }

        /**
         * Binding is not supported; the service is only started.
         */
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public static class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_INSTALL_SHORTCUT.equals(action) ||
                    ACTION_UNINSTALL_SHORTCUT.equals(action) ||
                    ACTION_MODIFY_SHORTCUT.equals(action)) {
                // The broadcast is copied with its action and extras and redirected to Service, so
                // the work runs outside onReceive.
                context.startService(new Intent(intent).setClass(context, Service.class));
            } else {
                Logger.w(TAG, "Unknown action ", action);
            }
        }
    }
}
