/*
 * Turns the favorites cursor into grid cells: one cell per favorite row, then a single add cell,
 * then blank filler cells. The fillers pad the grid to a whole number of rows and to at least the
 * default cell count. Contact cells take their name and photo from lookup info found in
 * ContactUtils.LookupCache or the activity's GridLookupCache. Photos load through a
 * ContactPhotoLoader, which the owner must shut down by calling cleanup().
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.home.R;
import com.motorola.blur.home.widgets.contacts.util.ContactPhotoLoader;

public class FavoritesGridViewAdapter extends CursorAdapter {
	private final Context mContext;
    private final LayoutInflater mInflater;
	private ContactPhotoLoader mPhotoLoader;
    
	/**
	 * Stored in each contact cell's tag by newView, so bindView can skip findViewById.
	 */
	static private class ViewHolder {
        QuickContactBadge contactPhoto;
        TextView nameView;
    }
	
    public FavoritesGridViewAdapter(Context context, int appWidgetId) {
        // Starts with no cursor; the activity's loader supplies one through swapCursor.
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPhotoLoader = new ContactPhotoLoader(context, R.drawable.ic_contact_picture); 
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final int cursorCount = getCursorCount();
    	final View contentView;
        // Cursor rows go through CursorAdapter, which calls newView and bindView; the other cells
        // are inflated here and reused through convertView. Reuse works because getItemViewType
        // hands back only recycled views of the same type.
        if (position < cursorCount) {
            // first deal with a normal cursor row
            contentView = super.getView(position, convertView, parent);
        } else {
        	if (position == cursorCount) {
	            // use this view as the footer, unless none was provided
        		
	            if (convertView == null) {
	                convertView = mInflater.inflate(R.layout.fragment_contactitem, null);
	            }
	            contentView = convertView;
        	} else {
        		// use this view as a filler cell after the footer
        		if (convertView == null) {
	                convertView = mInflater.inflate(R.layout.fragment_favorite_null, null);
	            }
	            contentView = convertView;
        	}
        }
        return contentView;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder)view.getTag();
        if (holder != null) {
        	// Column 1 of the projection is the contact lookup key.
        	String lookupKey = cursor.getString(1);
        	ContactUtils.LookupInfo lookupInfo = getLookupInfo(lookupKey);
        	if (holder.nameView != null) {
                String contactName = "";
                // With no lookup info the name stays blank; with info but an empty name, the
                // not-found string is shown.
                if (lookupInfo != null) {
                    contactName = lookupInfo.getDisplayName();
                    if (TextUtils.isEmpty(contactName)) {
                        contactName = mContext.getResources().getString(R.string.widget_message_name_not_found);
                    }
                }
                holder.nameView.setText(contactName);
            }
        	if (holder.contactPhoto != null) {
        		long photoId = 0;
        		
        		Uri contactUri = null;
                // With no lookup info the photo id stays 0, but the badge still gets a URI built
                // from the lookup key so a tap can find the contact.
                if (lookupInfo != null) {
                	contactUri = ContactsContract.Contacts.getLookupUri(lookupInfo.getContactId(), lookupKey);
                	photoId = lookupInfo.getPhotoId();
                } else {
                	// No lookup info available, so make a contactUri using the lookup key alone
                	contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                }
                holder.contactPhoto.assignContactUri(contactUri);
                mPhotoLoader.loadPhoto(holder.contactPhoto, photoId);
        	}
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.fragment_favoritesgrid_item, null);
        
        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.favorites_item_name);
        holder.contactPhoto = (QuickContactBadge) view.findViewById(R.id.favorites_item_photo);
        if (holder.contactPhoto != null) {
        	// A long press on the badge shows a hint toast and returns true, which consumes the
        	// event.
        	holder.contactPhoto.setOnLongClickListener(new View.OnLongClickListener() {
        		@Override
        		public boolean onLongClick(View v) {
        			Toast.makeText(mContext, mContext.getResources().getString(R.string.longclick_message), Toast.LENGTH_LONG).show();
        			
        			return true;
                }
        	});
        }
        view.setTag(holder);
        return view;
    }
    
    // 0: contact cell, 1: footer cell, 2: filler cell
    @Override
    public int getItemViewType(int position) {
    	final int count = getCursorCount();
        return position < count ? 0 :
        	position == count ? 1 : 2;
    }
    
    @Override
    public int getViewTypeCount() {
        return 3;
    }
    
    @Override
    public Object getItem(int position) {
        final int count = getCursorCount();
        return position < count ? super.getItem(position) : null;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	// Contact cells and the add cell can be clicked; filler cells cannot.
    	return position < (getCursorCount() + 1);
    }
	
	private int getCursorCount() {
		return super.getCount();
	}
	
	@Override
    public int getCount() {
        final int count = getCursorCount();
        int countValue = count + 1;
    	int itemsDefault = mContext.getResources().getInteger(R.integer.grid_items_default);
    	int itemsPerRow = mContext.getResources().getInteger(R.integer.grid_items_per_row);
    	
        // With 8 default cells and 4 per row, 0 to 7 favorites give 8 cells. 10 favorites give
        // countValue 11, which rounds up to 12 cells: 10 contacts, the add cell and one filler. 11
        // favorites give exactly 12.
        if (count== 0 || countValue <= itemsDefault) {
        	return itemsDefault;
        } else if (countValue % itemsPerRow == 0) {
        	return (countValue / itemsPerRow) * itemsPerRow;
        } else {
        	return (countValue / itemsPerRow + 1) * itemsPerRow;
        }
    }
	
	/**
	 * Called from the activity's onDestroy to stop the photo loader and empty it.
	 */
	void cleanup() {
        mPhotoLoader.stop();
        mPhotoLoader.clear();
    }
	
	private ContactUtils.LookupInfo getLookupInfo(String lookupKey) {
		// The shared LookupCache is checked first and the grid cache is the fallback. A null
		// result leaves the cell unnamed until a cache change rebinds it.
		ContactUtils.LookupInfo lookupInfo = ContactUtils.LookupCache.get(lookupKey);
		if (lookupInfo == null) {
			lookupInfo = FavoritesGridActivity.GridLookupCache.getInstance(mContext.getApplicationContext()).getValue(lookupKey);
		}
		return lookupInfo;
	}
}
