/*
 * Builds the list for the add dialog from the tags HomeActivity allows, one ListItem per tag with
 * its label, and draws each as a TextView. The tag doubles as an index into LABELS, except tag 5,
 * whose text comes from HomeActivity.getSpecialWidgetName; getItem returns the ListItem so a click
 * handler can read its tag.
 */
package com.motorola.blur.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The entries of the "Add to Home" dialog. Each carries the action tag that
 * HomeActivity.processAddItemClick handles: 0 shortcut, 1 widget, 2 folder, 3 wallpaper, 4 and 5
 * widget pickers for the product's and the special widgets.
 */
public class AddAdapter extends BaseAdapter {
    /**
     * Indexed by tag: tags 1 and 4 share the widgets label, and there is no entry for tag 5.
     */
    private static final int[] LABELS = { R.string.group_shortcuts, R.string.group_widgets,
            R.string.group_folder, R.string.group_wallpapers, R.string.group_widgets };

    private final LayoutInflater mInflater;
    private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();

    public static class ListItem {
        public final CharSequence text;
        public final int actionTag;

        public ListItem(CharSequence text, int actionTag) {
            this.text = text;
            this.actionTag = actionTag;
        }
    }

    public AddAdapter(HomeActivity launcher) {
        mInflater = LayoutInflater.from(launcher);
    }

    /**
     * Offers the allowed tags in the order given.
     */
    public void loadAddItems(HomeActivity launcher, ArrayList<Integer> allowedTags) {
        // Clears first, so each call replaces the previous entries.
        mItems.clear();
        for (int tag : allowedTags) {
            // Tag 5 never indexes LABELS; a tag below 0 or above 5 throws
            // ArrayIndexOutOfBoundsException.
            final CharSequence text = tag == 5 ? launcher.getSpecialWidgetName()
                    : launcher.getText(LABELS[tag]);
            mItems.add(new ListItem(text, tag));
        }
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view; the root of add_list_item must be a TextView for the cast.
        final TextView textView = convertView != null ? (TextView) convertView
                : (TextView) mInflater.inflate(R.layout.add_list_item, parent, false);
        textView.setText(mItems.get(position).text);
        return textView;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
