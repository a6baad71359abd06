/*
 * Lists a user folder's ShortcutInfo entries, drawing each as a FastBitmapDrawable over its title.
 * Icons come through ShortcutInfo.getIcon and the application's shared IconCache. Views are built
 * from R.layout.application_boxed and reused when the list offers one back.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The entries of a user folder, each shown as its icon over its title. The adapter works on the
 * folder's own contents list, so removing an entry removes it from the folder.
 */
public class ShortcutsAdapter extends ArrayAdapter<ShortcutInfo> {
    private final LayoutInflater mInflater;
    private final IconCache mIconCache;

    public ShortcutsAdapter(Context context, ArrayList<ShortcutInfo> apps) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // default one.
        super(context, 0, apps);
        mInflater = LayoutInflater.from(context);
        // The application context must be a HomeApplication, or this cast throws.
        mIconCache = ((HomeApplication) context.getApplicationContext()).getIconCache();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShortcutInfo info = getItem(position);
        // A recycled view is reused as it is; its drawable and text are both reset below.
        final TextView favorite = convertView != null ? (TextView) convertView
                : (TextView) mInflater.inflate(R.layout.application_boxed, parent, false);
        // getIcon fills the item's icon from the cache on first display and keeps it.
        favorite.setCompoundDrawablesWithIntrinsicBounds(null,
                new FastBitmapDrawable(info.getIcon(mIconCache)), null, null);
        favorite.setText(info.title);
        return favorite;
    }
}
