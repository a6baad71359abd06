package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.motorola.blur.home.provider.LauncherSettings.Favorites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The other version's UPDATE_SHORTCUT broadcast, sent as an app sends it, to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class UpdateShortcutReceiverTest {
    @Test
    public void theBroadcastRenamesTheStoredShortcut() {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = 1;
        info.title = "Old";
        info.intent = target;
        WorkspaceModel.addItemToDatabase(app, info, -100L, 0, 0, 0, false);

        app.sendBroadcast(new Intent("com.android.launcher.action.UPDATE_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "New"));
        shadowOf(Looper.getMainLooper()).idle();

        final ContentResolver cr = app.getContentResolver();
        final Cursor c = cr.query(Favorites.CONTENT_URI, new String[] { "title" }, null, null, null);
        c.moveToFirst();
        assertEquals("New", c.getString(0));
        c.close();
    }
}
