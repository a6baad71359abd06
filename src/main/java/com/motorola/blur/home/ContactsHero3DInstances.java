package com.motorola.blur.home;

import android.content.Context;

import com.motorola.blur.home.ContactProvider.TaskComplete;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.RenderTargetListener;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;

import java.util.ArrayList;

/**
 * ContactsHero3DInstances is a container that holds a dynamic collection of
 * ContactsHero3D instances.
 */
public class ContactsHero3DInstances {
	private static final String TAG = "ContactsHero3DInstances";

	// mWidgets
	//   List of live ContactsHero3D instances.
	private ArrayList<ContactsHero3D> mWidgets = new ArrayList<ContactsHero3D>();
	
	// mFrustrumSet
	//   Tracks if the frustrum has been set.
	private boolean mFrustrumSet = false;
	
	// DEBUG
	//   Debug flag.
	private boolean DEBUG = HomeConfig.LOGD;
	
	// mHomeActivity
	//   A HomeActivity reference.
	private HomeActivity mHomeActivity;
	
	public ContactsHero3DInstances(HomeActivity activity) {
		mHomeActivity = activity;
	}
	
	public void addInstance(ContactsHero3D widget) {
		// make sure we hold the object lock to synchronize this transaction
		synchronized (mWidgets) {
			mWidgets.add(widget);
		}
	}
	
	public void removeInstance(ContactsHero3D widget) {
		// make sure we hold the object lock to synchronize this transaction
		synchronized (mWidgets) {
			mWidgets.remove(widget);
		}
	}
	
	public int size() {
		synchronized (mWidgets) {
			return mWidgets.size();
		}
	}
	
	/**
	 * frustrumSet
	 * 
	 * When the frustrum has been set, we can update the 3D components of the widget.
	 */
	private void frustrumSet() {
		// make sure we hold the object lock to synchronize this transaction
		synchronized(mWidgets) {
			for (ContactsHero3D w : mWidgets) {
				w.frustrumSet();
			}
		}
	}
	
	/**
	 * isFrustrumSet
	 */
	public boolean isFrustrumSet() {
		return mFrustrumSet;
	}
	
	/**
	 * addFrustrumSetListener 
	 * 
	 * We need to be able to recognize when we can update the display
	 * at start up, so we need to know when the frustrum is set.
	 * 
	 * @param rt
	 * @param w
	 */
	public void addFrustrumSetListener(ActivityRenderTarget rt, final World3D w) {
		rt.addRenderTargetListener( new RenderTargetListener() {
			@Override
			public void resized(int width, int height) {
				Logger.d(TAG, "mRenderTarget.resized");
				// This locks the listener object, not the container, so it only serialises calls
				// into this one listener.
				synchronized (this) {
					if (!mFrustrumSet) { 
						// Only the first resize notifies widgets; later resizes are ignored.
						mFrustrumSet = true;
						// Posted so widgets update on the world's behavior handler thread, not
						// inside the render target callback.
						w.getBehaviorManager().getHandler().post( new Runnable() {
							@Override
							public void run() { frustrumSet(); }
						});
					}
				}
	        }
		});
	}
	
	/**
	 * updateWidgetSettings
	 * 
	 * This is called whenever the settings for the widgets have been modified, so
	 * we need to inform the widgets that they need to update themselves and then
	 * refresh the favorites.
	 * 
	 * @param ctx
	 */
	public void updateWidgetSettings(Context ctx, boolean purgeFavorites) {
		if (mWidgets != null) { 
			
			// make sure we hold the object lock to synchronize this transaction
			synchronized(mWidgets) {
				for (ContactsHero3D w : mWidgets) {
					// update the preferences for each of the widget instances
					w.updatePreferences();
				}
			}
			
			// Runs outside the lock; the completion callback takes the lock itself through
			// refreshWidgetViews.
			updateFavoritesAsync(ctx, purgeFavorites);
		}
	}
	
	/**
	 * updateFavoritesAsync
	 * 
	 * Update the list of favorites asynchronously. We will NOT get back the new list of favorites,
	 * but rather we get a simple notification that list was changed.
	 *  
	 * @param ctx
	 */
	public void updateFavoritesAsync(Context ctx, final boolean forceRefresh) {
		// initialize the task
        TaskComplete refreshWidgetsTask = new TaskComplete() {
			@Override
			public void taskIsComplete(Object submission) {
				// Check the result to see if we need to refresh the widgets.
				final Boolean changed = (Boolean)submission;
				// A forced refresh redraws even when the provider reports no change or returns
				// null.
				if (forceRefresh || (changed != null && changed.booleanValue())) {
					refreshWidgetViews();
				}
			}
		};
		
		// start the task.
        ContactProvider.getInstance().updateFavoritesAsync(ctx, refreshWidgetsTask, forceRefresh);
	}
	
	/**
	 * setFavoritesAsync
	 * 
	 * Set the new favorites and notify our owner when we are done.
	 * 
	 * @param ctx
	 * @param newFavorites
	 */
	public void setFavoritesAsync(Context ctx, long[] newFavorites) {
		// initialize the task
        TaskComplete refreshWidgetsTask = new TaskComplete() {
			@Override
			public void taskIsComplete(Object submission) {
				// Check the result to see if we need to refresh the widgets.
				final Integer res = (Integer)submission;
				// A positive count means something changed; null or zero leaves the views as they
				// are.
				if (res != null && res.intValue() > 0) {
					refreshWidgetViews();
				}
			}
		};
		
		// start the task.
        ContactProvider.getInstance().setFavoritesAsync(ctx, newFavorites, refreshWidgetsTask);
	}

	/**
	 * addRemoveDisplayFavoritesAsync
	 * 
	 * Adjust our list of displayed items, and then notify our listener when it finishes.
	 * 
	 * @param ctx
	 * @param addFavoritesKeys
	 * @param removeFavoritesKeys
	 */
	public void addRemoveDisplayFavoritesAsync(Context ctx, String[] addFavoritesKeys, String[] removeFavoritesKeys) {
		// initialize the task
        TaskComplete refreshWidgetsTask = new TaskComplete() {
			@Override
			public void taskIsComplete(Object submission) {
				// Check the result to see if we need to refresh the widgets.
				final Integer res = (Integer)submission;
				if (res != null && res.intValue() > 0) {
					refreshWidgetViews();
				}
			}
		};
		
		// start the task.
        ContactProvider.getInstance().addRemoveDisplayFavoritesAsync(ctx, refreshWidgetsTask, 
        		addFavoritesKeys, removeFavoritesKeys);
	}
	
	/**
	 * loadContactsAsync
	 * 
	 * Load the contacts for this desktop if needed.
	 */
	public void loadContactsAsync() {
		final ContactProvider cp = ContactProvider.getInstance();
		
		// If favorites are already loaded nothing runs and no callback fires.
		if (!cp.favoritesLoaded()) {				
			if (DEBUG) Logger.d(TAG, "addContactViews no favorites, launching load task");

			// create the task to add the contact views
			TaskComplete initialLoadComplete = new TaskComplete() {
				@Override
				public void taskIsComplete(Object listResultIsNotUsed) {
					if (DEBUG) Logger.d(TAG, "addContactViews taskIsComplete");
					// We have the results - let's refresh the contacts.					
					refreshWidgetViews();
				}
			};

			// load the contacts
			cp.initialLoadFavoritesAsync(mHomeActivity, initialLoadComplete);
		}
	}
	
	/**
	 * refreshWidgetViews 
	 * 
	 * Informs all widgets that their views must be refreshed and the UX should be updated
	 * to reflect these new views.
	 */
	public void refreshWidgetViews() {
		// make sure we hold the object lock to synchronize this transaction
		synchronized(mWidgets) {
			for (ContactsHero3D w : mWidgets) {
				w.refreshViews();
			}
		}
	}
	
	/**
	 * onVisible
	 * @param screen
	 */
	public void onVisible(int screen) {
		synchronized(mWidgets) {
			for (ContactsHero3D w : mWidgets) {
				w.onVisible(screen);
			}
		}
	}
	
	/**
	 * isActive
	 * 
	 * @return true, if any of the widgets are active
	 */
	public boolean isActive() {
		synchronized(mWidgets) {
			for (ContactsHero3D w : mWidgets) {
				// Stops at the first active widget.
				if (w.isActive()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void onResume() {
		// make sure we hold the object lock to synchronize this transaction
		synchronized(mWidgets) {
			for (ContactsHero3D w : mWidgets) {
				w.onResume();
			}
		}
		
	}
	
}
