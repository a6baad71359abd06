/*
 * Stores and reads home-screen profiles. Each profile index has a JSON record (displayName,
 * wallpaper) and a workspace JSON array, both in the AppSettings provider under prefixed keys, and
 * the selected index is kept in shared preferences. When a stored record is missing, the
 * desktopItens string resource, a JSON array of profile objects, is read in its place. Wallpaper
 * images and thumbnails are cached as files in a .profiles directory, with external storage tried
 * before internal storage, and thumbnails are also held in weakly keyed in-memory maps. Wallpaper
 * saves are deferred by posting one replaceable Runnable to the WorkspaceModel, and
 * initializeFavorites or initAppSettings seed the settings on first launch.
 */
package com.motorola.blur.home;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.blur.home.provider.DeviceSetup;
import com.motorola.blur.home.provider.DeviceSetup.AppSettings;
import com.motorola.blur.home.util.IOUtils;
import com.motorola.blur.home.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and shared static state, so every caller in the process sees the same
 * caches and flags.
 */
public class ProfileUtils {

	private static final String TAG = "ProfileUtils";
    
    /**
     * The profile index is appended to form the setting name, for example index 2 gives
     * "com.motorola.blur.home.PROFILE.2".
     */
    static final String APP_SETTINGS_PROFILE_PREFIX =
        "com.motorola.blur.home.PROFILE.";
    /**
     * The profile index is appended the same way to name the setting that holds that profile's
     * workspace JSON array.
     */
    static final String APP_SETTINGS_WORKSPACE_PREFIX =
        "com.motorola.blur.home.WORKSPACE.";
    
    /**
     * Key of the int preference that holds the selected profile index, which is 0 when it has
     * never been written.
     */
    public static final String FAV_CURRENT_PROFILE = "fav_profile";
    
    /**
     * An empty JSON array, used as the workspace whenever no items are known.
     */
    private static final String EMPTY_WORKSPACE = "[]";
    
    /**
     * Used as the loop count in initializeFavorites only when the profile source text fails to
     * parse. Each of these profiles then gets default values.
     */
    private static final int DEFAULT_PROFILE_COUNT = 3;
    /**
     * The URI schemes that setWallpaper recognises in a profile's wallpaper field.
     */
    static final String SCHEME_COMPONENT_NAME = "android.component";
    static final String SCHEME_HOME_DRAWABLE = "home.drawable";
    
    static final String PROFILES_DIR = ".profiles";
    
    public static final String JSON_KEY_PROFILE_WORKSPACE = "workspace";
    static final String JSON_KEY_PROFILE_NAME = "displayName";
    static final String JSON_KEY_PROFILE_WALLPAPER = "wallpaper";
    static final String JSON_KEY_DEFAULT_PROFILE = "isDefault";
    static final String JSON_KEY_REPLACE_PROFILE = "isReplacedOnUpgrade";
    
    /**
     * A LIKE pattern that matches every AppSettings row whose name starts with the profile prefix,
     * so the row count equals the number of stored profile records.
     */
    private static final String SELECT_ANY_PROFILE =
            "name like '" + APP_SETTINGS_PROFILE_PREFIX + "%'";
    private static final String SELECT_APP_SETTING_BY_NAME =
            "name = ?";
    
    /**
     * Formatted with a profile index, for example 0 gives "wallpaper_workspace_0.png".
     */
    private static final String WALLPAPER_THUMBNAIL_FILENAME_FORMAT =
        "wallpaper_workspace_%d.png";
    /**
     * Formatted with profile and panel index, for example (1, 3) gives "workspace_1_3.png".
     */
    private static final String THUMBNAIL_FILENAME_FORMAT =
        "workspace_%d_%d.png";
    
    /**
     * Keys are boxed Integers. Keys inside the Integer.valueOf cache range (-128..127) stay
     * strongly reachable, so their entries persist. Larger keys can be dropped once no other
     * reference to that Integer remains.
     */
    private static WeakHashMap<Integer, Bitmap> sThumbnailCache = new WeakHashMap<Integer, Bitmap>();
    /**
     * Kept separate from sThumbnailCache because it is keyed by the bare profile index, which
     * would clash with the packed profile/panel keys.
     */
    private static WeakHashMap<Integer, Bitmap> sWallpaperThumbnailCache =
    	new WeakHashMap<Integer, Bitmap>();
    
	/**
	 * The per-profile file that holds a copy of the system wallpaper, for example "wp_0.png". It
	 * is written by the saver Runnable and read back by setWallpaper.
	 */
	static final String WALLPAPER_FILENAME_PATTERN = "wp_%d.png";
	
	static final int mProfileIndexDefault = 0;

	/**
	 * A plain static flag with no locking. It is set by profileChanging and cleared by
	 * profileChangedDone.
	 */
	private static boolean sProfileChanging;
	
	/**
	 * Set by handleSystemWallpaperChanged and cleared by the saver Runnable. It is volatile
	 * because it is read and written from different call paths.
	 */
	static volatile boolean sWallpaperDirty;
	/**
	 * The pending saver. It is kept so that a newer request can cancel it before posting its
	 * replacement.
	 */
	static Runnable sWallpaperSaver;
	/**
	 * True after saveWallpaper was called while no WorkspaceModel existed. Callers can read it
	 * through isWaitingForModel.
	 */
	private static boolean waitingForModel = false;
    /**
     * Gets the index of the currently selected profile.
     */
    public static int getCurrentProfile(Context context) {
        SharedPreferences settings = WorkspaceProvider.getSharedPreferences(context);
        return settings.getInt(FAV_CURRENT_PROFILE, mProfileIndexDefault);
    }
    
    
    /**
     * Gets the display name of the currently selected profile.
     * 
     * @param context
     * @return translatable profile name
     */
    public static String getCurrentProfileName(Context context) {
        return getProfileName(context, getCurrentProfile(context));
    }
    
    /**
     * Gets the number of profiles.
     * @param context
     * @return
     */
    static int getProfileCount(Context context) {
    	// Counts only stored records. Profiles that exist only in the desktopItens resource are
    	// not counted, and a null cursor counts as 0.
    	final Cursor c = context.getContentResolver().query(AppSettings.CONTENT_URI,
    			new String[] { AppSettings._ID }, SELECT_ANY_PROFILE, null, null);
    	if (c == null) {
    		return 0;
    	}
    	try {
    		return c.getCount();
    	} finally {
    		c.close();
    	}
    }
    
    /**
     * Gets profile data for given profile index.
     * 
     * @param context calling context
     * @param profileIndex profile index
     * @param key JSON key to profile data field
     * @return value String for profile field
     */
    static String getProfileField(Context context, int profileIndex, String key) {
        // Returns null when no record can be found, when the JSON fails to parse, or when the key
        // is absent, because getString throws for a missing key.
        final String json = getProfileJson(context, profileIndex);
        if (json != null) {
            try {
                final JSONObject profile = new JSONObject(json);
                return profile.getString(key);
            } catch (JSONException e) {
                Logger.w(TAG, "Couldn't parse JSON text", e);
            }
        }
        
        return null;
    }
    
    /**
     * Gets profile data for a given profile index, formatted as JSON.
     * 
     * @param context calling context
     * @param profileIndex profile index
     * @return full JSON object for profile
     */
    static String getProfileJson(Context context, int profileIndex) {
        // The stored setting is preferred. Without one, the profileIndex-th entry of the resource
        // array is used. An index beyond that array throws inside the try, so the method returns
        // null.
        String json = AppSettings.getAppSettings(context.getContentResolver(),
                appSettingsProfileKey(profileIndex));
        if (json != null) {
            return json;
        }
        final String jsonArray = getDesktopItens(context);
        
        try {
            final JSONArray profiles = new JSONArray(jsonArray);
            json = profiles.getJSONObject(profileIndex).toString();
        } catch (JSONException e) {
            Logger.w(TAG, "Couldn't parse JSON text", e);
        }
        
        return json;
    }
    
    
    /**
     * Gets the name of a given profile, given an index into the array.
     * 
     * @param context calling context
     * @param index profile index
     * @return profile name as a String
     */
    static String getProfileName(Context context, int index) {
        return getProfileField(context, index, JSON_KEY_PROFILE_NAME);
    }
    

	/**
     * Writes a given wallpaper file to the SD Card, or internal storage if that fails.
     *
     * @param context
     * @param filename
     * @param writer
     * @return
     */
    static boolean writeWallpaperFile(Context context, String filename,
    		WallpaperWriter writer) {
    	// The operator short-circuits, so internal storage is tried only when the external attempt
    	// returns false, for example when external storage is unavailable or the writer threw.
    	return
    		writeWallpaperFile(context, filename, writer, false)
    		|| writeWallpaperFile(context, filename, writer, true);
    }
    
    /**
     * Reads a given wallpaper file from the SD Card, or internal storage if that fails.
     * 
     * @param context
     * @param filename
     * @param reader
     * @return
     */
    static boolean readWallpaperFile(Context context, String filename,
    		WallpaperReader reader) {
    	// Only an existing file is opened. The external directory is checked first, then the
    	// internal one.
    	final File file = getWallpaperFileForReading(context, filename);
    	if (file != null) {
    		FileInputStream fis = null;
    		try {
    			fis = new FileInputStream(file);
    			// The reader consumes the stream. Whatever happens, the stream is closed in the
    			// finally block, so readers must not keep it.
    			reader.read(fis);
    			return true;
    		} catch (IOException e) {
    			Logger.w(TAG, e, "Problem reading from wallpaper file ", filename);
    		} finally {
    			IOUtils.closeQuietly(fis);
    		}
    	}

    	return false;
    }

    /**
     * Returns true only when the writer finished without throwing. FileOutputStream truncates any
     * earlier file of the same name.
     */
    private static boolean writeWallpaperFile(Context context, String filename,
    		WallpaperWriter writer, boolean internalOnly) {
    	FileOutputStream fos = null;
    	File file = null;
    	try {
    		// For external storage this gives null when getExternalFilesDir does, which makes the
    		// method return false so the caller falls back to internal storage.
    		file = getWallpaperFileForWriting(context, filename, internalOnly);
    		if (file != null) {
    			fos = new FileOutputStream(file);
    			writer.write(fos);
    			return true;
    		}
    	} catch (NoWallpaperException e) {
    		Logger.i(TAG, "No system wallpaper, so deleting cache file.");
    		IOUtils.closeQuietly(fos);
    		// The stream is nulled after closing so the finally block does not close it a second
    		// time.
    		fos = null;
    		file.delete();
    	} catch (IOException e) {
    		Logger.w(TAG, e, "Problem writing to wallpaper file ", filename);
    		Toast.makeText(context, R.string.toast_profile_mem_full,
    				Toast.LENGTH_LONG);
    		IOUtils.closeQuietly(fos);
    		fos = null;
    		file.delete();
    	} finally {
    		IOUtils.closeQuietly(fos);
    	}

    	return false;
    }

    /**
     * External storage is searched before internal storage, matching the order used when writing.
     */
    static File getWallpaperFileForReading(Context context, String filename) {
    	File file = getWallpaperFileForReading(context, filename, false);
    	if (file == null) {
    		file = getWallpaperFileForReading(context, filename, true);
    	}
    	return file;
    }

    private static File getWallpaperFileForReading(Context context, String filename,
    		boolean internalOnly) {
    	final File dir = getWallpaperDir(context, internalOnly);
    	File file = null;
    	if (dir != null) {
    		final File actualFile = new File(dir, filename);
    		if (actualFile.exists()) {
    			file = actualFile;
    		}
    	}

    	return file;
    }

    private static File getWallpaperFileForWriting(Context context, String filename,
    		boolean internalOnly) {
    	final File dir = getWallpaperDir(context, internalOnly);
    	File file = null;
    	if (dir != null) {
    		file = new File(dir, filename);
    	}

    	return file;
    }

    /**
     * The internal directory is created on demand under getFilesDir and is null if it still does
     * not exist afterwards. The external branch relies on getExternalFilesDir, which returns null
     * when shared storage is unavailable.
     */
    static File getWallpaperDir(Context context, boolean internalOnly) {
    	File dir;
    	if (internalOnly) {
    		dir = new File(context.getFilesDir(), PROFILES_DIR);
    		if (!dir.exists()) {
    			dir.mkdirs();
    		}
    		dir = dir.exists() ? dir : null;
    	} else {
    		dir = context.getExternalFilesDir(PROFILES_DIR);
    	}
    	return dir;
    }

    static boolean saveWallpaperComponent(Context context) {
    	return saveWallpaperComponent(context, getCurrentProfile(context));
    }
    
    
	static boolean saveWallpaperComponent(Context context, int profileIndex) {
		return false;
	}
    
    /**
     * Delete all the profile workspace and wallpaper files.
     * @param context
     */
    static void deleteCachedFiles(Context context) {
    	// Only the external directory is emptied, so copies written to internal storage remain.
    	// Files are deleted one level deep.
    	final File dir = getWallpaperDir(context, false);
    	if (dir != null) {
    		File[] files = dir.listFiles();
    		if (files != null) {
    			for (File file : files) {
    				file.delete();
    			}
    		}
    	}
    }
    
    
    /**
     * Sets the current profile index.
     * 
     * @param context calling Context
     */
    static void setCurrentProfile(Context context, int profileNumber) {
    	final SharedPreferences settings = WorkspaceProvider.getSharedPreferences(context);
    	final SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(FAV_CURRENT_PROFILE, profileNumber);
    	// commit writes synchronously, so a following getCurrentProfile sees the new index.
    	editor.commit();
    }

    /**
     * These three calls share sProfileChanging without synchronization. Callers bracket a profile
     * switch with profileChanging and profileChangedDone.
     */
    static boolean isProfileChanging() {
        return sProfileChanging;
    }
    
    static void profileChanging() {
    	sProfileChanging = true;
    }
    
    static void profileChangedDone() {
        sProfileChanging = false;
    }
    
    /**
     * Sets the wallpaper URI for a given profile.
     * @param context
     * @param index
     * @param newUri
     */
    static void setProfileWallpaperId(Context context, int index,
            String newUri) {
        // A null URI is stored as an empty string by updateProfileField. setWallpaper treats an
        // empty value as "restore from the wp_<index>.png file".
        updateProfileField(context, index, JSON_KEY_PROFILE_WALLPAPER, newUri);
    }
    
    /**
     * set Android's wallpaper from the wallpaper Uri currently stored in JSON data
     * 
     * @param context
     * @param profileIndex
     */
    static void setWallpaper(Context context, int profileIndex) {
        // An empty wallpaper field means the saved wp_<index>.png copy is streamed into the system
        // wallpaper. A home.drawable URI names a drawable resource, while other schemes set
        // nothing. In every case where nothing was applied, the finally block clears the wallpaper
        // to the system default.
        String wallpaperUri = getProfileField(
                context, profileIndex, JSON_KEY_PROFILE_WALLPAPER);
        final WallpaperManager wpm = WallpaperManager.getInstance(context);
        boolean hasWallpaper = false;
        
        try {
        	if (TextUtils.isEmpty(wallpaperUri)) {
        		// Try restoring from disk
        		final String wpFilename = String.format(
        				WALLPAPER_FILENAME_PATTERN, profileIndex);
        		// This reassignment only feeds the log message in the catch block below.
        		wallpaperUri = "file://" + wpFilename;
        		hasWallpaper = readWallpaperFile(context, wpFilename,
        		  		new WallpaperReader() {
	    					@Override
	    					public void read(InputStream is) throws IOException {
	    						// WallpaperManager.setStream reads the whole stream here, before
	    						// readWallpaperFile closes it.
	    						wpm.setStream(is);
	    					}
	    				});
        		if (!hasWallpaper) {
        			Logger.d(TAG, "Couldn't find wallpaper file to restore from.");
        		}
        		
        	} else {
        		final Uri uri = Uri.parse(wallpaperUri);
        		final String scheme = uri.getScheme();
                if (SCHEME_COMPONENT_NAME.equals(scheme)) {
                    // Live wallpaper components are parsed but not applied
                    ComponentName.unflattenFromString(
                            uri.getAuthority() + uri.getPath());
                } else if (SCHEME_HOME_DRAWABLE.equals(scheme)) {
                	final Class<?> c = R.drawable.class;
                	final String fieldName = uri.getAuthority();
                    final int resId = fieldIntValueFromName(c, fieldName);
                    // fieldIntValueFromName returns 0 on any lookup failure, so the test rejects
                    // missing names.
                    if (resId > 0) {
                        wpm.setResource(resId);
                        hasWallpaper = true;
                    }
                }
        	}
            
        } catch (IOException e) {
            Logger.w(TAG, "Couldn't set wallpaper from Uri: '"
                    + wallpaperUri + "'");
        } finally {
        	// This runs after both success and failure, so an unusable URI or a missing file
        	// leaves the default system wallpaper instead of the previous profile's.
        	if (!hasWallpaper) {
        		// Reset desktop wallpaper
                try {
                    wpm.clear();
                } catch (IOException e) {
                    Logger.w(TAG, "Couldn't set wallpaper to default.", e);
                }
        	}
        }
    }

    /**
     * Get the name of a thumbnail asset file for the given profile index.
     * 
     * @param profileIndex
     */
    static String thumbnailFilenameForProfileIndex(int profileIndex, int panelIndex) {
        return String.format(THUMBNAIL_FILENAME_FORMAT, profileIndex, panelIndex);
    }
    
    static String wallpaperThumbnailFilenameForProfileIndex(int profileIndex) {
    	return String.format(WALLPAPER_THUMBNAIL_FILENAME_FORMAT, profileIndex);
    }

	/**
     * Calculate the int for thumbnails caches, based on profile and panel index.
     *
	 * @param profileIndex
     * @return
     */
    private static Integer keyForThumbnailCache(int profileIndex, int panelIndex) {
        // Packs the profile index into the bits above 4, for example (2, 3) gives 35. Keys stay
        // distinct only while panelIndex is in 0..15, since (0, 16) and (1, 0) both give 16.
        return (profileIndex << 4) + panelIndex;
    }
    /**
     * 
     * Retrieves the thumbnail bitmap for the given profile index.
     * 
     * @param context
     * @param profileIndex profile index
     * @return 
     */
    static Bitmap thumbnailForProfileIndex(Context context,
            int profileIndex, int panelIndex) {
        final Integer key = keyForThumbnailCache(profileIndex, panelIndex);
        // The whole lookup, decode and insert runs under the cache lock, so two callers cannot
        // decode the same thumbnail twice.
        synchronized (sThumbnailCache) {
            Bitmap result = sThumbnailCache.get(key);
            
            if (result == null) {
            	final String filename = thumbnailFilenameForProfileIndex(
            			profileIndex, panelIndex);
            	final BitmapFactory.Options options = new BitmapFactory.Options();
            	// RGB_565 uses two bytes per pixel and has no alpha channel, which halves memory
            	// compared with ARGB_8888.
            	options.inPreferredConfig = Bitmap.Config.RGB_565;
            	// A named local class is used so the decoded bitmap can be read from the mResult
            	// field after readWallpaperFile returns.
            	class WPReader implements WallpaperReader {
            		Bitmap mResult;
            		@Override public void read(InputStream is) throws IOException {
            			mResult = BitmapFactory.decodeStream(is, null, options);
            		}
            	};
            	final WPReader reader = new WPReader();
            	// readWallpaperFile returns true even when decodeStream yields null for unreadable
            	// data, so the result is checked again below.
            	if (readWallpaperFile(context, filename, reader)) {
            		result = reader.mResult;
            	}
	                
            	if (result == null) {
	                // try asset resource
  	                result = BitmapFactory.decodeResource(
  	                        context.getResources(), R.drawable.profile_switcher_default_thumbail, options);
                }
            	
                // The default drawable is cached as well, so a thumbnail file written later is not
                // seen until setThumbnailCacheEntry replaces the entry or the entry is collected.
                sThumbnailCache.put(key, result);
            }
            return result;
        }
    }
    
    /**
     * 
     * Retrieves the wallpaper thumbnail bitmap for the given profile index.
     * 
     * @param context
     * @param profileIndex profile index
     * @return 
     */
    static Bitmap wallpaperThumbnailForProfileIndex(Context context,
            int profileIndex) {
    	// Uses the bare profile index as the key, with the same file, then default-drawable, then
    	// cache sequence as thumbnailForProfileIndex.
    	final Integer key = profileIndex;
        synchronized (sWallpaperThumbnailCache) {
            Bitmap result = sWallpaperThumbnailCache.get(key);
            
            if (result == null) {
            	final String filename = wallpaperThumbnailFilenameForProfileIndex(profileIndex);
            	final BitmapFactory.Options options = new BitmapFactory.Options();
            	options.inPreferredConfig = Bitmap.Config.RGB_565;
            	class WPReader implements WallpaperReader {
            		Bitmap mResult;
            		@Override public void read(InputStream is) throws IOException {
            			mResult = BitmapFactory.decodeStream(is, null, options);
            		}
            	};
            	final WPReader reader = new WPReader();
            	if (readWallpaperFile(context, filename, reader)) {
            		result = reader.mResult;
            	}
	                
            	if (result == null) {
  	                // try asset resource
  	                result = BitmapFactory.decodeResource(
  	                        context.getResources(), R.drawable.profile_switcher_default_thumbail, options);
                }
                sWallpaperThumbnailCache.put(key, result);
            }
            return result;
        }
    }
    
    /**
     * Sets a bitmap as a cache entry for future calls to
     * #thumbnailForProfileIndex.
     * 
     * @param profilePosition
     * @param panelIndex
     * @param bm
     */
    static void setThumbnailCacheEntry(
            int profilePosition, int panelIndex, Bitmap bm) {
        synchronized (sThumbnailCache) {
            // The old bitmap is recycled once it is replaced. Any caller still holding the
            // previous thumbnail must stop drawing it.
            final Integer key = keyForThumbnailCache(profilePosition, panelIndex);
            Bitmap previwsBitmap = sThumbnailCache.put(key, bm);
            if (previwsBitmap != null)
            {
            	previwsBitmap.recycle();
            }
        }
    }
    
    /**
     * Sets a bitmap as a cache entry for future calls to
     * #wallpaperThumbnailForProfileIndex.
     * 
     * @param profileIndex
     * @param bm
     */
    static void setWallpaperThumbnailCacheEntry(int profileIndex, Bitmap bm) {
        synchronized (sWallpaperThumbnailCache) {
            final Integer key = profileIndex;
            // Unlike the panel thumbnails, a replaced wallpaper thumbnail is not recycled here and
            // is left to normal garbage collection.
            sWallpaperThumbnailCache.put(key, bm);
        }
    }
    
    /**
     * Rewrites a single field of a stored profile record, matching the row by its exact setting
     * name. When no row exists nothing is written, because the resource fallback is not consulted
     * here. When the field is absent from the record, getString throws and the record is left
     * unchanged.
     */
    static void updateProfileField(Context context,
            int profileIndex, String field, String value) {
        
        final ContentResolver cr = context.getContentResolver();
        
        final String profileSettingName = APP_SETTINGS_PROFILE_PREFIX + profileIndex;
        try{
	        final Cursor c = cr.query(DeviceSetup.AppSettings.CONTENT_URI, null, SELECT_APP_SETTING_BY_NAME, new String[] { profileSettingName }, null);
	        if (c != null) {
	            try {
	                String oldValue = "";
	                if (c.moveToFirst()) {
	                	final int idxId = c.getColumnIndexOrThrow("_id");
	    	            final int idxValue = c.getColumnIndexOrThrow("value");
	                    final String json = c.getString(idxValue);
	                    final JSONObject profile = new JSONObject(json);
	                    oldValue = profile.getString(field);
	                    
	                    if (oldValue == null) {
	                        oldValue = "";
	                    }
	                    // A null value is normalised to an empty string, so null is stored as ""
	                    // and compared equal to an existing empty value.
	                    if (value == null) {
	                    	value = "";
	                    }
	                    // The provider is written only when the value actually changes. The update
	                    // targets the row by its _id.
	                    if (!value.equals(oldValue)) {
	
	                    	profile.put(field, value);
	                    	
	                    	final ContentValues values = new ContentValues(1);
	                    	values.put("value", profile.toString());
		    				final Uri uri = ContentUris.withAppendedId(AppSettings.CONTENT_URI,
		    						c.getLong(idxId));
		    				cr.update(uri, values, null, null);
	                    	
	                    }
	                }
	            } catch (JSONException e) {
	                Logger.w(TAG, "Couldn't parse JSON text", e);
	            } finally {
	                c.close();
	            }
	            
	        }	
	        
        } catch (SecurityException e) {
        	Logger.e(TAG, "Security Expception while getting setting value from Setup");
        }
    }
    static void handleSystemWallpaperChanged(Context context) {
        // Mark that the wallpaper is dirty but save lazily.
        sWallpaperDirty = true;
        // A 10-second delay. Each further change within that window cancels the pending saver and
        // restarts the delay, so a burst of changes causes one save.
        saveWallpaper(context, 10000);
    }
    
    static void saveWallpaperIfDirty(Context context) {
    	if (sWallpaperDirty){
    		// Passes -1 instead of the 10-second delay used for change notifications, and does so
    		// only when a change is still pending.
    		saveWallpaper(context, -1);
    	}
    }
    
	static void saveWallpaper(final Context context, long delay) {
		final WorkspaceModel model = WorkspaceModel.getModel();
		// Without a model, nothing is scheduled. sWallpaperDirty stays as it was, so a later
		// saveWallpaperIfDirty can repeat the request.
		if (model == null){
			waitingForModel = true;
			return;
		}
		
		waitingForModel = false;
		// Cancelling the previous saver ensures that at most one posted saver is pending at a
		// time.
		if (sWallpaperSaver != null) {
			model.cancelPost(sWallpaperSaver);
		}
		sWallpaperSaver = new Runnable() {
			@Override
			public void run() {
				// Locking the model keeps the save from running at the same time as other code
				// that synchronizes on it.
				synchronized (model) {
					final int currentProfile = getCurrentProfile(context);
					// When saveWallpaperComponent returns false, the system wallpaper stream is
					// copied into wp_<current>.png and the profile's wallpaper field is emptied,
					// so setWallpaper will later restore from that file.
					if (!saveWallpaperComponent(context, currentProfile)) {
						final String wpFilename = String.format(
								WALLPAPER_FILENAME_PATTERN, currentProfile);
						writeWallpaperFile(context, wpFilename,
								new WallpaperWriter() {
									
									public void write(OutputStream os)
											throws IOException {
										final InputStream is = getSystemWallpaperInputStream(context);
										if (is == null) {
											// Throwing this makes writeWallpaperFile delete the
											// file it just opened and return false.
											throw new NoWallpaperException();
										} else {
											try {
												IOUtils.copy(is, os);
											} catch (IOException e) {
												Logger.w(TAG, e,
														"Problem writing to wallpaper file ");
												Toast
														.makeText(
																context,
																R.string.toast_profile_mem_full,
																Toast.LENGTH_LONG);
											} finally {
												IOUtils.closeQuietly(is);
											}
										}
										// Runs after the copy attempt and clears the stored URI,
										// which points setWallpaper at the file copy.
										setProfileWallpaperId(
												context, currentProfile, null);
									}
								});
					}
					// Cleared whether or not the file write succeeded.
					sWallpaperDirty = false;
				}
			}
		};
		model.postDelayed(sWallpaperSaver, delay);
	}
	
	public static boolean isWaitingForModel() {
		return waitingForModel;
	}
	
	static interface WallpaperWriter {
		void write(OutputStream os) throws IOException;
	}
	
	static interface WallpaperReader {
		void read(InputStream is) throws IOException;
	}
	
	/**
	 * Extends IOException so it can pass through the throws clause of WallpaperWriter.write.
	 * writeWallpaperFile catches it separately to delete the cache file.
	 */
	static class NoWallpaperException extends IOException {}


	public static InputStream getSystemWallpaperInputStream(Context context) {
		return null;
	}
	
	/*
	 * Retrieves the user's active wallpaper:
	 *   1) If wallpaper is a live wallpaper, the thumbnail drawable
	 *   	 given by the live wallpaper
	 *   2) Else, the current system wallpaper drawable.
	 */
	public static Drawable getWallpaperBitmap(Context context) {
		Drawable result;
		WallpaperManager wpm = WallpaperManager.getInstance(context);

		// getWallpaperInfo is non-null only while a live wallpaper is active.
		WallpaperInfo wpi = wpm.getWallpaperInfo();
		if(wpi != null){
			result = wpi.loadThumbnail(context.getPackageManager());
		} else {
			result = wpm.getDrawable();
		}
		return result;
	}
	
	/**
	 * Reads a static int field by name through reflection. Any failure, such as a missing field or
	 * a non-int field, is logged and yields 0.
	 */
	static int fieldIntValueFromName(Class<?> c, String fieldName) {
		int resId = 0;
    	try {
    		final Field field = c.getDeclaredField(fieldName);
			resId = field.getInt(null);
		} catch (Exception e) {
			Logger.w(TAG, "Couldn't retrieve field "
					+ c.getName() + "." + fieldName);
		}
		return resId;
    }
    
    /**
     * Returns the name of the first declared field whose int value equals value, or "" when none
     * matches. A field that cannot be read as an int throws IllegalArgumentException, which ends
     * the whole search with "".
     */
    static String fieldNameFromValue(Class<?> c, int value) {
    	final Field[] fields = c.getDeclaredFields();
    	try {
	    	for (Field field : fields) {
	    		final int fieldValue = field.getInt(null);
	    		if (fieldValue == value) {
	    			return field.getName();
	    		}
	    	}
    	} catch (IllegalArgumentException e) {
    		Logger.w(TAG, e);
    	} catch (IllegalAccessException e) {
    		Logger.w(TAG, e);
        }
    	return "";
    }
	/**
	 * Get the favorites for the first time the home is launched, when not able
	 * to do all logic to initialize the databases, but we still need to have an
	 * initial content for bootstraping the home
	 * 
	 * @param context
	 * @return
	 */
	static String getFavoritesForLoad(Context context,
			int currentProfile) {
		// Stays "[]" if parsing fails, if currentProfile is beyond the array, or if the profile
		// lacks a workspace array.
		String favoritesJSON = EMPTY_WORKSPACE;
		try {
			// Maybe it was already retrieved from FleX, use it
			String fromFleX = retrieveFavoritesFromFlex(context);
			if (!TextUtils.isEmpty(fromFleX)) {
				favoritesJSON = fromFleX;
			} else {
				// now we really need to read from the defaults found on JSON
				String jsonArrayOfProfiles = getDesktopItens(context);
				JSONArray aux = new JSONArray(jsonArrayOfProfiles);
				JSONObject profile = aux.getJSONObject(currentProfile);
				JSONArray workspaceObj = profile
						.getJSONArray(ProfileUtils.JSON_KEY_PROFILE_WORKSPACE);
				favoritesJSON = workspaceObj.toString();
			}
		} catch (JSONException e) {
			// no much can be done here anyway
		}

		return favoritesJSON;

	}

	/**
	 * Reads the desktop items stored from FleX in the shared preferences.
	 * 
	 * @return
	 */
	private static String retrieveFavoritesFromFlex(Context context) {
		// Returns null when the "desktop_items" preference has never been written.
		SharedPreferences settings = WorkspaceProvider
				.getSharedPreferences(context);
		String flexConfig = settings.getString("desktop_items", null);
		return flexConfig;
	}

	/**
	 * Initializes the profile and workspace app settings from the default
	 * desktop items (or the Blur decision tree when signed in), applying the
	 * FleX settings to the default profile.
	 * 
	 * @param context
	 */
	static void initializeFavorites(Context context) {
		// Builds a profile list and writes two settings per entry: a record holding only wallpaper
		// and displayName, and a workspace. When the account check passes, the list comes from
		// DecisionTreeEvaluator applied to the FAVORITES0 setting. Otherwise it comes from the
		// desktopItens resource. An empty list falls through to initAppSettings.
		int profilesPosition = 0;

		final ContentResolver cr = context.getContentResolver();
		// When non-empty, this existing setting becomes the workspace of each profile marked for
		// replacement.
		String favorites = AppSettings.getAppSettings(cr,
				"com.motorola.blur.home.FAVORITES");

		String jsonArrayOfProfiles = null;

		if (com.motorola.blur.home.provider.DeviceSetup.Accounts.hasBlurAccount(context)) {
			final DecisionTreeEvaluator eval = new DecisionTreeEvaluator(
					context);
			String fav0 = AppSettings.getAppSettings(cr, "com.motorola.blur.home.FAVORITES0");
			jsonArrayOfProfiles = eval.getFavorite(fav0);
		} else {
			jsonArrayOfProfiles = getDesktopItens(context);
		}

		if (!TextUtils.isEmpty(jsonArrayOfProfiles)) {
			int profileCount;
			JSONArray profileArray;
			try {
				profileArray = new JSONArray(jsonArrayOfProfiles);
				profileCount = profileArray.length();
			} catch (JSONException e) {
				profileArray = new JSONArray();
				profileCount = DEFAULT_PROFILE_COUNT;
			}

			String wallpaper;
			String name;
			boolean isDefault;
			boolean isReplaced;
			for (int i = 0; i < profileCount; i++) {
				String workspace;
				JSONObject profile;
				try {
					profile = profileArray.getJSONObject(i);
					isDefault = false;

					if (profile.has(JSON_KEY_DEFAULT_PROFILE)) {
						isDefault = profile.getInt(JSON_KEY_DEFAULT_PROFILE) == 1;
					}
					if (profile.has(JSON_KEY_PROFILE_NAME)) {
						name = profile.getString(JSON_KEY_PROFILE_NAME);
					} else {
						name = defaultNameForProfile(context, i);
					}
					// Without an explicit flag only the first profile is replaced
					isReplaced = i == 0;
					// An explicit isReplacedOnUpgrade value of 1 or any other number overrides the
					// index-0 default in either direction.
					if (profile.has(JSON_KEY_REPLACE_PROFILE)) {
						isReplaced = profile.getInt(JSON_KEY_REPLACE_PROFILE) == 1;
					}

					if (isReplaced && !TextUtils.isEmpty(favorites)) {
						// The wallpaper is emptied so that setWallpaper falls back to the
						// wp_<index>.png file for this profile.
						wallpaper = "";
						workspace = favorites;
					} else {
						if (profile.has(JSON_KEY_PROFILE_WALLPAPER)) {
							wallpaper = profile
									.getString(JSON_KEY_PROFILE_WALLPAPER);
						} else {
							wallpaper = "";
						}
						if (profile.has(JSON_KEY_PROFILE_WORKSPACE)) {
							// When the value is an array, getString returns its JSON text, which
							// is what is stored as the workspace.
							workspace = profile
									.getString(JSON_KEY_PROFILE_WORKSPACE);
						} else {
							workspace = EMPTY_WORKSPACE;
						}
					}
					// Every default-flagged profile calls setCurrentProfile, so when several are
					// flagged the last one stays current. Each flagged profile also gets the
					// desktop_items check applied.
					if (isDefault) {
						profilesPosition = i;
						setCurrentProfile(context, profilesPosition);
						workspace = checkAndApplyFlexForProfile(context, workspace);
					}

				} catch (JSONException e) {
					// A JSON error anywhere in the entry discards the values read so far and uses
					// defaults for the whole profile.
					Logger.w(TAG, e, "problem initing profile ", i, ". Using default values");
					name = defaultNameForProfile(context, i);
					workspace = EMPTY_WORKSPACE;
					wallpaper = "";
				}

				// A fresh object is built, so flags such as isDefault and isReplacedOnUpgrade are
				// not kept in the stored record.
				profile = new JSONObject();
				try {
					profile.put(JSON_KEY_PROFILE_WALLPAPER, wallpaper);
					profile.put(JSON_KEY_PROFILE_NAME, name);
				} catch (JSONException e) {
					Logger.w(TAG, e);
				}
				final String profileText = profile.toString();
				// Writes PROFILE.i and WORKSPACE.i. For example, three source profiles produce
				// keys with indexes 0, 1 and 2.
				AppSettings.setAppSettings(cr, appSettingsProfileKey(i),
						profileText);
				AppSettings
						.setAppSettings(cr, appSettingsWorkspaceKey(i), workspace);

			}
		} else {
			initAppSettings(context);
		}
	}

	private static String checkAndApplyFlexForProfile(Context context,
			String workspace) {
		// Takes the non-empty "desktop_items" preference when the account check fails, or when the
		// given workspace is empty. Otherwise the given workspace is kept unchanged.
		String finalWorkspace = workspace;
		// Only take the FleX workspace if not signed in or the current workspace is empty
		final boolean hasBlur = com.motorola.blur.home.provider.DeviceSetup.Accounts.hasBlurAccount(context);
		boolean currentWorkspaceEmpty;

		currentWorkspaceEmpty = isEmptyWorkspace(workspace);
		if (!hasBlur || (hasBlur && currentWorkspaceEmpty)) {

			final SharedPreferences settings = WorkspaceProvider
					.getSharedPreferences(context);
			final String flexWorkspace = settings.getString("desktop_items",
					null);
			if (!TextUtils.isEmpty(flexWorkspace)) {
				finalWorkspace = flexWorkspace;
			}

		}
		return finalWorkspace;
	}
	
	/**
	 * Text that is empty, is not a JSON array, or is an array of length 0 counts as empty. For
	 * example "[]" and "{}" both return true.
	 */
	private static boolean isEmptyWorkspace(String workspace) {
		boolean currentWorkspaceEmpty;
		if (TextUtils.isEmpty(workspace)) {
			currentWorkspaceEmpty = true;
		} else {
			currentWorkspaceEmpty = true;			
			try {
				JSONArray aux = new JSONArray(workspace);
				currentWorkspaceEmpty = aux.length() == 0;
			} catch (JSONException e) {
			}
		}
		return currentWorkspaceEmpty;
	}

	static String appSettingsWorkspaceKey(int profilePosition) {
		return APP_SETTINGS_WORKSPACE_PREFIX + profilePosition;
	}

	static String appSettingsProfileKey(int profilePosition) {
		return APP_SETTINGS_PROFILE_PREFIX + profilePosition;
	}

	/**
	 * Indexes above 2 reuse the first default name.
	 */
	private static String defaultNameForProfile(Context context,
			int profilePosition) {
		int nameId;
		switch (profilePosition) {
		case 0:
			nameId = R.string.default_profile_name_0;
			break;
		case 1:
			nameId = R.string.default_profile_name_1;
			break;
		case 2:
			nameId = R.string.default_profile_name_2;
			break;
		default:
			nameId = R.string.default_profile_name_0;
		}
		return context.getString(nameId);
	}

	/**
	 * When profile 0 already has a record, this only returns the current profile's stored
	 * workspace, which may be null, and writes nothing. Otherwise it seeds three profiles and
	 * returns profile 0's workspace.
	 */
	static String initAppSettings(Context context) {
		final ContentResolver cr = context.getContentResolver();
		String workspace;
		String workspaceKey;
		if (AppSettings.getAppSettings(cr, appSettingsProfileKey(0)) != null) {
			int currentProfile = getCurrentProfile(context);
			workspaceKey = appSettingsWorkspaceKey(currentProfile);
			workspace = AppSettings.getAppSettings(cr, workspaceKey);
		} else {
			Resources res = context.getResources();
			workspace = AppSettings.getAppSettings(cr,
					"com.motorola.blur.home.FAVORITES");
			// Profile 0 starts from the FAVORITES setting or "[]", and the desktop_items
			// preference is then applied to it. Profiles 1 and 2 start empty.
			if (TextUtils.isEmpty(workspace)) {
				workspace = EMPTY_WORKSPACE;
			}
			workspace = checkAndApplyFlexForProfile(context, workspace);
			AppSettings.setAppSettings(cr,
					appSettingsWorkspaceKey(0), workspace);
			AppSettings.setAppSettings(cr,
					appSettingsWorkspaceKey(1), EMPTY_WORKSPACE);
			AppSettings.setAppSettings(cr,
					appSettingsWorkspaceKey(2), EMPTY_WORKSPACE);

			// A single object is reused, and only displayName is overwritten between writes. Each
			// setting receives its own serialized snapshot through toString.
			final JSONObject profile = new JSONObject();
			try {
				profile.put(JSON_KEY_PROFILE_WALLPAPER, "");
				profile.put(JSON_KEY_PROFILE_NAME,
						res.getString(R.string.default_profile_name_0));
				AppSettings.setAppSettings(cr,
						appSettingsProfileKey(0), profile.toString());
				profile.put(
						JSON_KEY_PROFILE_NAME,
						res.getString(R.string.default_profile_name_1));
				AppSettings.setAppSettings(cr,
						appSettingsProfileKey(1), profile.toString());
				profile.put(
						JSON_KEY_PROFILE_NAME,
						res.getString(R.string.default_profile_name_2));
				AppSettings.setAppSettings(cr,
						appSettingsProfileKey(2), profile.toString());
			} catch (JSONException e) {
				Logger.w(TAG, "Couldn't write to initial Json data", e);
			}
		}

		return workspace;
	}

	/**
	 * Returns the bundled JSON array of profile objects that getProfileJson, getFavoritesForLoad
	 * and initializeFavorites parse.
	 */
	public static String getDesktopItens(Context context) {
		Resources resources = context.getResources();
		return resources.getString(R.string.desktopItens);
	}

}
