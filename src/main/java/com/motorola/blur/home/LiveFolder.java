/*
 * Fills the folder's list from its content provider's rows and launches from the row a user taps.
 * bind queries the provider for the id, name and intent columns and sets a CursorAdapter over the
 * result. A click either parses the row's intent column or builds an intent from the base intent
 * plus the row id. onClose swaps the cursor out of the adapter.
 */
package com.motorola.blur.home;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.LiveFolders;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.motorola.blur.home.util.Logger;

import java.net.URISyntaxException;

/**
 * An open live folder: it lists the rows that the folder's provider returns for its uri. Tapping
 * a row starts the row's intent, or else the folder's base intent on the row's id.
 */
public class LiveFolder extends Folder {
    public LiveFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static LiveFolder fromXml(Context context, FolderInfo folderInfo) {
        // Inflated with no parent, so the view's root layout params are not applied until it is
        // added.
        return (LiveFolder) LayoutInflater.from(context).inflate(R.layout.live_folder, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns its cursor already moved to the tapped row.
        final Cursor row = (Cursor) parent.getItemAtPosition(position);
        // Throws IllegalArgumentException if the provider did not return the INTENT column.
        final String uri = row.getString(row.getColumnIndexOrThrow(LiveFolders.INTENT));
        final LiveFolderInfo info = (LiveFolderInfo) mInfo;
        Intent intent = null;
        if (uri != null) {
            try {
                // A malformed intent is only logged, so the tap does nothing.
                intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                Logger.w(HomeActivity.TAG, "Bad live folder intent: ", uri);
            }
        } else if (info.baseIntent != null) {
            intent = new Intent(info.baseIntent);
            intent.setData(ContentUris.withAppendedId(info.baseIntent.getData(), id));
        }
        if (intent != null) {
            // No ShortcutInfo exists for a row, so none is passed.
            mLauncher.startActivitySafely(intent, null);
        }
    }

    @Override
    void bind(FolderInfo info) {
        super.bind(info);
        // Runs the query on the calling thread when bind is called; a null cursor gives the
        // adapter no rows.
        final Cursor cursor = getContext().getContentResolver().query(((LiveFolderInfo) info).uri,
                new String[] { LiveFolders._ID, LiveFolders.NAME, LiveFolders.INTENT },
                null, null, null);
        // Flags 0 means no auto-requery; the rows are those of this query until the cursor is
        // changed.
        setContentAdapter(new CursorAdapter(getContext(), cursor, 0) {
            @Override
            public View newView(Context context, Cursor c, ViewGroup parent) {
                // Each row gets the same boxed application view that user folders use.
                return LayoutInflater.from(context).inflate(R.layout.application_boxed, parent, false);
            }

            // Only the NAME column is shown; the text replaces whatever a recycled view held.
            @Override
            public void bindView(View view, Context context, Cursor c) {
                ((TextView) view).setText(c.getString(c.getColumnIndexOrThrow(LiveFolders.NAME)));
            }
        });
    }

    @Override
    void onClose() {
        // Then replaces the adapter's cursor with null; CursorAdapter.changeCursor closes the old
        // cursor, so rows are no longer read once the folder is closed.
        super.onClose();
        ((CursorAdapter) mContent.getAdapter()).changeCursor(null);
    }
}
