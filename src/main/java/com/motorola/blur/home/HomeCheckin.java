/*
 * Collects home-screen usage statistics and writes them as tagged text records to a check-in
 * content provider. Callers use static log methods, which do nothing until startChecking has
 * created the singleton, and it is created only when the configuration flag is on. Immediate
 * events are built at once and posted to a lazily started handler thread, which inserts them.
 * Accumulated events post a message whose handler updates a counter record kept in
 * SharedPreferences under a hash-derived key. After an accumulation is handled on a new day of
 * year, every stored record gets a header and is inserted, and the preferences are cleared, so
 * counters restart.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton kept in mInstance; the static entry points reach it only through peekInstance.
 */
public class HomeCheckin {
  
  private static final String CONTENT_PROVIDER = "com.motorola.android.server.checkin";
  
  /**
   * Records are inserted at this events URI, with the query parameter tagType=eventTags added in
   * logEvent.
   */
  private static final Uri CONTENT_URI = Uri
      .parse("content://" + CONTENT_PROVIDER + "/events");
  
  private static final String QUERY_EVENT_TAGS = "eventTags";
  private static final String QUERY_KEY = "tagType";
  
  /**
   * Record format: a record opens with [, holds name=value; pairs, and getValue closes it with ],
   * e.g. [ID=shareApp;ver=0.1;time=<ms>;pkg=<name>;].
   */
  private static final String DELIMITER = ";";
  private static final String ASSIGNMENT = "=";
  /**
   * Stored accumulation records carry $<id>; where the header goes, e.g. [$9;count=3;], and
   * setHeader swaps it for the ID, ver and time fields at flush.
   */
  private static final String MARKER = "$";
  
  private static final String START_SEGMENT = "[";
  private static final String END_SEGMENT = "]";
  
  private static final String VER     = "ver";
  private static final String NAME    = "name";
  private static final String PACKAGE = "pkg";
  private static final String PANEL   = "panel_id";
  private static final String COUNT   = "count";
  private static final String GROUP   = "grp";
  private static final String ID      = "ID";
  private static final String TIME    = "time";
  private static final String WORKSPACE    = "work";
  private static final String APPS_TRAY    = "tray";
  /**
   * These six names are also sent as the second token of customize-panel messages, and
   * accCustomizePanel increases the field named by that token, so they must match the field names
   * it adds to a new record.
   */
  private static final String WIDGET_ADD    = "w_add";
  private static final String WIDGET_REMOVE = "w_rm";
  private static final String WIDGET_MOVE   = "w_mv";
  private static final String SHORTCUT_ADD    = "s_add";
  private static final String SHORTCUT_REMOVE = "s_rm";
  private static final String SHORTCUT_MOVE   = "s_mv";
  
  private static final String VERSION = "0.1";
  
  /**
   * Event IDs that setHeader writes in place of the $<id>; marker, one for each accumulation id
   * that has a stored record.
   */
  private static final String ON_CUSTOMIZE_PANEL    = "accCustomizePanel";
  private static final String ON_LAUNCH_APP         = "accLaunchApp";
  private static final String ON_LAUNCH_WIDGET      = "accLaunchWidget";
  private static final String ON_PANEL_SWITCHER     = "accPanelSwitcher";
  private static final String ON_SWIPE_PANEL        = "accSwipePanel";
  private static final String ON_SHORTCUTS_PER_PANEL = "accShortcutPanel";
  private static final String ON_WIDGETS_PER_PANEL  = "accWidgetPanel";
  
  /**
   * Values for the ID field of records logged immediately; logMeanEventAddItem and
   * logMeanEventChangeHotSeat take their ID from the caller instead.
   */
  public static final String EVENT_ME_MARKET_BUTTON_PRESSED = "marketButton";
  public static final String EVENT_ME_APP_ADDED_TO_GROUP    = "appToGroup";
  public static final String EVENT_ME_GROUP_TO_WORKSPACE    = "groupToHome";
  public static final String EVENT_ME_CHANGE_HOTSEAT        = "changeHotseat";
  public static final String EVENT_ME_REMOVE_SHORTCUT       = "rmShortcut";
  public static final String EVENT_ME_REMOVE_WIDGET         = "rmWidget";
  public static final String EVENT_ME_UNINSTALL_APP         = "uninstallApp";
  public static final String EVENT_ME_ADD_SHORTCUT          = "addShortcut";
  public static final String EVENT_ME_ADD_WIDGET            = "addWidget";
  public static final String EVENT_ME_ADD_GROUP             = "addGroup";
  public static final String EVENT_ME_LAUNCH_APP            = "launchApp";
  public static final String EVENT_ME_LAUNCH_WIDGET         = "launchWidget";
  public static final String EVENT_ME_MOVE_ITEM             = "mvItem";
  public static final String EVENT_ME_LOAD_WALPAPER         = "loadWallpaper";
  public static final String EVENT_ME_PANEL_SWITCHER        = "panelSwitcher";
  public static final String EVENT_ME_SHARE_APP             = "shareApp";
  public static final String EVENT_ME_SELECT_APP_DIALOG     = "selectAppDialog";
  public static final String EVENT_ME_WIDGET_RESIZE         = "widgetResize";
  public static final String EVENT_ME_SWIPE_PANEL           = "swipePanel";
  
  // Id for receiving meaningful events
  private static final int EVENT_ME_WILDCARD_ID         = 0;
  
  // Id for receiving accumulations
  private static final int EVENT_ACC_SWIPE_PANEL_ID = 1;
  /**
   * These ids are also the number stored after the marker in saved records, so a record saved
   * under one mapping is given its header under whatever mapping exists at the next flush.
   */
  private static final int EVENT_ACC_CUSTOMIZE_PANEL_ID = 2;
  private static final int EVENT_ACC_WIDGETS_PER_PANEL_ID = 3;
  private static final int EVENT_ACC_SHORTCUTS_PER_PANEL_ID = 4;
  private static final int EVENT_ACC_LAUNCH_APP_ID = 5;
  private static final int EVENT_ACC_LAUNCH_APP_APPS_TRAY_ID = 6;
  private static final int EVENT_ACC_LAUNCH_APP_WORKSPACE_ID = 7;
  private static final int EVENT_ACC_LAUNCH_WIDGET_ID = 8;
  private static final int EVENT_ACC_PANEL_SWITCHER_ID = 9;
  
  /**
   * Preference key for the day of year of the last flush; it shares the file with the counter
   * records, so updateCheckinDb has to skip it and write it back after clearing.
   */
  private static final String LAST_UPDATE = "last_update";
  private static final String TAG_L1 = "MOT_HOME_STATS_L1";
  private static final String TAG_L2 = "MOT_HOME_STATS_L2";
  
  /**
   * Guards only the creation of mInstance in startChecking.
   */
  private static Object mLock = new Object();
  private static HomeCheckin mInstance;
  private static final String TAG = "HomeCheckin";
  
  private LauncherApplication mApp;
  /**
   * Day of year (1 to 366) of the last flush; 0 means it has not yet been read from preferences.
   */
  private int mLastInsertion;
  /**
   * Holds the counter records, keyed by the decimal hashCode of event name plus subject, and the
   * LAST_UPDATE entry.
   */
  private SharedPreferences mSharedPrefs;
  /**
   * Created and cleared together with mHandlerThread; null until the first log call and again
   * after stopHandler.
   */
  private CheckinHandler mHandler;
  private HandlerThread mHandlerThread;
  
  /**
   * Builds one record as text in mValue; mId matters only for accumulation records, where it
   * selects the header written at flush.
   */
  private class Event {
    StringBuilder mValue;
    String mTag;
    int mId;
    
    /**
     * Opens the record with [ and defaults to tag L2 and id 0.
     */
    Event() {
      mId = EVENT_ME_WILDCARD_ID;
      mValue = new StringBuilder(START_SEGMENT);
      mTag = TAG_L2;
    }
    
    /**
     * Accumulation record: writes $<id>; so the id survives storage, e.g. Event(9) gives [$9;.
     */
    Event(int id) {
      this();
      mValue.append(MARKER);
      mValue.append(id);
      mValue.append(DELIMITER);
    }

    /**
     * Immediate record: the header fields are written now, with the current time in ms, and mId
     * stays 0.
     */
    Event(String id) {
      this();
      Long time = new Long(System.currentTimeMillis());
      add(ID, id);
      add(VER, VERSION);
      add(TIME, time.toString());
    }

    /**
     * Same as the one-argument form, but the record is inserted under the given tag instead of L2.
     */
    Event(String id, String tag) {
      this(id);
      mTag = tag;
    }

    /**
     * Replaces the first $...; run in mValue with the header, e.g. [$9;count=3;] becomes
     * [ID=accPanelSwitcher;ver=0.1;time=<ms>;count=3;]. Returns false and leaves mValue unchanged
     * for ids with no name.
     */
    boolean setHeader() {
      String id = "";
      switch (mId) {
        case EVENT_ACC_CUSTOMIZE_PANEL_ID:
          id = ON_CUSTOMIZE_PANEL;
          break;
        case EVENT_ACC_LAUNCH_APP_ID:
          id = ON_LAUNCH_APP;
          break;
        case EVENT_ACC_LAUNCH_WIDGET_ID:
          id = ON_LAUNCH_WIDGET;
          break;
        case EVENT_ACC_PANEL_SWITCHER_ID:
          id = ON_PANEL_SWITCHER;
          break;
        case EVENT_ACC_SWIPE_PANEL_ID:
          id = ON_SWIPE_PANEL;
          break;
        case EVENT_ACC_SHORTCUTS_PER_PANEL_ID:
          id = ON_SHORTCUTS_PER_PANEL;
          break;
        case EVENT_ACC_WIDGETS_PER_PANEL_ID:
          id = ON_WIDGETS_PER_PANEL;
          break;
        default:
          return false;
      }
      
      Long time = new Long(System.currentTimeMillis());
      String str = concat(ID,ASSIGNMENT,id,DELIMITER,VER,ASSIGNMENT,VERSION,DELIMITER,
          TIME,ASSIGNMENT,time.toString(),DELIMITER);
      // The marker and the first delimiter bound the header, because a stored record always starts
      // with [$<id>;.
      int start = mValue.indexOf(MARKER);
      int end = mValue.indexOf(DELIMITER) + 1;
      mValue.replace(start, end, str);
      return true;
    }
    
    /**
     * Closes the record with ] only once; a value reloaded from preferences already ends with ],
     * so calling again adds nothing.
     */
    String getValue() {
      if (!END_SEGMENT.equals(mValue.substring(mValue.length()-1,mValue.length()))) {
        mValue.append(END_SEGMENT);
      }
      return mValue.toString();
    }
    
    String getTag() {
      return mTag;
    }
    
    /**
     * Restores a stored record. The id is the digits between the first $ and the first ;, e.g. in
     * [$5;pkg=...] the indexes 2 to 3 give 5. A value without them throws, which the callers
     * catch.
     */
    void setEventFromValue(String event) {
      int start = event.indexOf(MARKER) + 1;
      int end = event.indexOf(DELIMITER);
      mId = Integer.parseInt(event.substring(start, end));
      mValue = new StringBuilder(event);
    }    
    
    void increase(String name) {
      operation(name, true, 1);
    }    
    
    /**
     * Lowers a counter by one, stopping at 0.
     */
    void dencrease(String name) {
      operation(name, false, 1);
    }
    
    /**
     * Finds the first name= in mValue and rewrites the digits up to the next ;. Example:
     * [$4;panel_id=2;count=3;] with dencrease(count) gives count=2, and at 0 the count stays 0.
     * The field must already be present with an integer value.
     */
    void operation(String name, boolean plus, int diff) {
      Integer number;
      StringBuilder sb = new StringBuilder();
      concat(sb, name,ASSIGNMENT);
      int start = mValue.indexOf(sb.toString()) + sb.length();
      int end = mValue.indexOf(DELIMITER,start);
      number = Integer.parseInt(mValue.substring(start,end));
      if(plus)
        number += diff;
      else
        number = (number - diff)>=0?(number - diff):0;
      mValue = mValue.replace(start, end, number.toString());
    }
    
    /**
     * Appends head=body; using the string form of both, e.g. add(COUNT, 1) appends count=1;.
     */
    void add(Object head, Object body) {
      concat(mValue, head,ASSIGNMENT,body,DELIMITER);
    }
    
    /**
     * Closes the record through getValue and inserts tag and value as one row; the insert runs on
     * the calling thread, which for queued events is the handler thread.
     */
    void logEvent(Context context) {
      ContentValues values = new ContentValues();
      values.put("tag", getTag());
      values.put("value", getValue()); 
      Uri.Builder builder = CONTENT_URI.buildUpon();
      builder.appendQueryParameter(QUERY_KEY, QUERY_EVENT_TAGS);
      context.getContentResolver().insert(builder.build(), values);
    }
  }

  /**
   * Runs each queued log message on the handler thread; catching Throwable keeps one bad message
   * from ending the thread's message loop.
   */
  class CheckinHandler extends Handler {

    private CheckinHandler(Looper looper) {
      super(looper);
    }

    public void handleMessage(Message msg) {
      try {
        handleLogEvent(msg.what, msg.obj);
      } catch (Throwable t) {
        Log.e(TAG, "Fail handleMessage - Exception="+t);
        t.printStackTrace();
      }
    }
  }  

  /**
   * Opens a private preferences file named after this class.
   */
  private HomeCheckin(LauncherApplication app) {
    mApp = app;
    mSharedPrefs = app.getSharedPreferences(HomeCheckin.class.getName(), Context.MODE_PRIVATE);
  }
  
  /**
   * Reads the config flag on a new thread and creates the singleton if it is enabled; until then,
   * and whenever the flag is off, every static log method returns without doing anything.
   */
  public static void startChecking (final LauncherApplication app) {
    final Thread t = new Thread() {
      public void run() {
        boolean enabled = app.getConfigManager().getBoolean("home_checkin_enabled");
        if (enabled) {
          synchronized(mLock) {
            if(mInstance == null) {
              mInstance = new HomeCheckin(app);
            }
          }
        }
      }
    };    
    t.start();
  }
  
  /**
   * Stops the handler thread but keeps the instance; the next log call starts a new thread through
   * startHandler.
   */
  public static void stopCheckin () {
    HomeCheckin checkin = peekInstance();
    if(checkin != null) {
      checkin.stopHandler();
    }
  }
  
  private static HomeCheckin peekInstance() {
    return mInstance;
  }
  
  /**
   * Creates the thread and handler on first use; getLooper blocks until the started thread has its
   * looper.
   */
  private void startHandler() {
    if(mHandler == null) {
      mHandlerThread = new HandlerThread(HomeCheckin.class.getName());
      mHandlerThread.start();
      mHandler = new CheckinHandler(mHandlerThread.getLooper());
    } 
  }

  /**
   * quit drops messages still queued, so events posted but not yet handled are not inserted.
   */
  private void stopHandler() {
    if(mHandlerThread != null) {
      mHandlerThread.quit();
      mHandlerThread = null;
      mHandler = null;
    }
  }
  
  private Context getContext() {
    return mApp;
  }

  
  /**
   * 
   * @param event - Event built from an EVENT_ME_* name
   * @return - True if the message was queued
   */
  private boolean logMeanEvent(Event event) {
    startHandler();
    // what 0 routes the message to the branch that inserts the prebuilt record as it is.
    return mHandler.sendMessage(mHandler.obtainMessage(EVENT_ME_WILDCARD_ID,event));
  }

  /**
   * messageType is an EVENT_ACC_* id and object is its subject: a package-name String, a panel
   * Integer, a "panel;field" String, or null for the panel switcher.
   */
  private boolean logAccEvent(int messageType, Object object) {
    startHandler();
    return mHandler.sendMessage(mHandler.obtainMessage(messageType,object));
  }
  
  /**
   * Flushes at most once per day of year. On the first call mLastInsertion is loaded; a preference
   * never written gives 0, which differs from every day (1 to 366), so the first accumulation
   * flushes at once. Example: last flush on day 40, call on day 41, so it flushes and stores 41.
   */
  private void checkUpdateCheckinDb() {
    Calendar cal = Calendar.getInstance();
    int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
    
    if(mLastInsertion == 0) {
      mLastInsertion = mSharedPrefs.getInt(LAST_UPDATE, 0);
    }
    
    if(dayOfYear != mLastInsertion) {
      mLastInsertion = dayOfYear;
      updateCheckinDb();
    }
  }

  
  /**
   * Sends every stored counter record, then clears the file and writes back only the day, so all
   * counters start again from nothing.
   */
  private void updateCheckinDb() {
    String value;
    Map<String,?> storedValues = mSharedPrefs.getAll();
    Iterator<?> iterator = storedValues.values().iterator();
    Event event;

    while(iterator.hasNext()) {
      try {
        // The LAST_UPDATE entry is an Integer, so this cast throws and the catch skips it; records
        // that fail to parse are skipped the same way.
        value = (String) iterator.next();
        if(value != null) {
          event = new Event();
          event.setEventFromValue(value);
          event.setHeader();
          event.logEvent(mApp);
        }
      } catch (Throwable t) {
        //Safely try next
      }
    }
    
    // apply writes asynchronously, but later reads through mSharedPrefs see the cleared map at
    // once.
    SharedPreferences.Editor sharedPrefsEdit = mSharedPrefs.edit();
    sharedPrefsEdit.clear().putInt(LAST_UPDATE,mLastInsertion);
    sharedPrefsEdit.apply();
  }
  
  /**
   * This is the only caller of the acc methods, and it runs on the single handler thread, so each
   * read, update and write of a counter record finishes before the next one starts.
   */
  private void handleLogEvent (int messageType, Object object) {
    switch (messageType) {
      case EVENT_ME_WILDCARD_ID :
        Event event = (Event) object;
        event.logEvent(mApp);
        break;
      case EVENT_ACC_SWIPE_PANEL_ID:
        accSwipePanel(object);
        // Checked after the update, so on a new day the record just changed is part of the flush.
        checkUpdateCheckinDb();
        break;
      case EVENT_ACC_CUSTOMIZE_PANEL_ID:
        // One "panel;field" message feeds up to three records: the per-panel action counts, then
        // the widget count, or, when the token is not a widget add or remove, the shortcut count.
        // E.g. 2;s_rm raises s_rm for panel 2 and lowers its shortcut count; 2;w_mv changes only
        // the first record.
        accCustomizePanel(object);
        if (false == accWidgetPerPanel(object))
          accShortcutPerPanel(object);
        checkUpdateCheckinDb();
        break;
      case EVENT_ACC_LAUNCH_WIDGET_ID:
        accLaunchWidget(object);
        checkUpdateCheckinDb();
        break;      
      // Messages with this id are dropped; it is the stored id of launch-app records, whose
      // messages arrive as id 6 or 7.
      case EVENT_ACC_LAUNCH_APP_ID: 
        //Ignore
        break;
      case EVENT_ACC_LAUNCH_APP_APPS_TRAY_ID:
        accLaunchApp(true, object);
        checkUpdateCheckinDb();
        break;
      case EVENT_ACC_LAUNCH_APP_WORKSPACE_ID:
        accLaunchApp(false, object);
        checkUpdateCheckinDb();
        break;
      case EVENT_ACC_PANEL_SWITCHER_ID:
        accPanelSwitcher();
        checkUpdateCheckinDb();
        break;
    }
  }
  
  /**
   * One record for all switches, keyed by the hash of the event name alone; the first switch
   * stores [$9;count=1;] and each later one adds 1.
   */
  private void accPanelSwitcher() {
    Event event;
    String jsonValue;
    
    String key = Integer.toString(ON_PANEL_SWITCHER.hashCode());
    String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_PANEL_SWITCHER_ID);
      event.add(COUNT, 1);
    } else {
      event = new Event();
      event.setEventFromValue(value);
      event.increase(COUNT);
    }      
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
  }

  /**
   * One record per widget package, keyed by the hash of accLaunchWidget followed by the package
   * name.
   */
  private void accLaunchWidget(Object object) {
    Event event;
    String jsonValue;
    String pkg = (String) object;
    
    String key = Integer.toString(concat(ON_LAUNCH_WIDGET,pkg).hashCode());
    String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_LAUNCH_WIDGET_ID);
      event.add(PACKAGE, pkg);
      event.add(COUNT, 1);
    } else {
      event = new Event();
      event.setEventFromValue(value);
      event.increase(COUNT);
    }      
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
  }
  
  /**
   * One record per app package with separate tray and workspace counts; a new record starts both
   * at 0 and then the matching one is increased, so a first tray launch stores tray=1;work=0;.
   */
  private void accLaunchApp(boolean fromTray, Object object) {
    Event event;
    String jsonValue;
    final String pkg = (String)object;
    
    final String key = Integer.toString(concat(ON_LAUNCH_APP, pkg).hashCode());
    final String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_LAUNCH_APP_ID);
      event.add(PACKAGE, pkg);
      event.add(APPS_TRAY, 0);
      event.add(WORKSPACE, 0);
    } else {
      event = new Event();
      event.setEventFromValue(value);
    }
    
    if(fromTray) {
      event.increase(APPS_TRAY);
    } else {
      event.increase(WORKSPACE);
    }
  
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
  }
  
  /**
   * One record per panel number; object must be an Integer, as posted by logAccEventSwipePanel.
   */
  private void accSwipePanel(Object object) {
    Event event;
    String jsonValue;
    
    Integer panelNumber = (Integer) object;  
    
    String key = Integer.toString(concat(ON_SWIPE_PANEL, panelNumber).hashCode());
    String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_SWIPE_PANEL_ID);
      event.add(PANEL, panelNumber);
      event.add(COUNT, 1);
    } else {
      event = new Event();
      event.setEventFromValue(value);
      event.increase(COUNT);
    }      
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
  }

  /**
   * object is "panel;field": tokens[0] selects the panel record and tokens[1] must be one of the
   * six field names added below, since that field is increased by name. A message without a ;
   * throws on tokens[1], and the error is logged in handleMessage.
   */
  private void accCustomizePanel(Object object) {
    Event event;
    String jsonValue;
    
    String msg = (String)object;
    String tokens[] = msg.split(DELIMITER);
    
    String key = Integer.toString(concat(ON_CUSTOMIZE_PANEL, tokens[0]).hashCode());
    String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_CUSTOMIZE_PANEL_ID);
      event.add(PANEL, tokens[0]);
      event.add(WIDGET_ADD, 0);
      event.add(WIDGET_REMOVE, 0);
      event.add(WIDGET_MOVE, 0);
      event.add(SHORTCUT_ADD, 0);
      event.add(SHORTCUT_REMOVE, 0);
      event.add(SHORTCUT_MOVE, 0);
    } else {
      event = new Event();
      event.setEventFromValue(value);
    }      
    
    event.increase(tokens[1]);
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
  }
  
  /**
   * Net widget count for a panel: w_add adds 1 and w_rm subtracts 1, stopping at 0. Any other
   * token returns false before saving, which tells handleLogEvent to try the shortcut count.
   */
  private boolean accWidgetPerPanel(Object object) {
    Event event;
    String jsonValue;
    
    String msg = (String)object;
    String tokens[] = msg.split(DELIMITER);
    
    String key = Integer.toString(concat(ON_WIDGETS_PER_PANEL, tokens[0]).hashCode());
    String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_WIDGETS_PER_PANEL_ID);
      event.add(PANEL, tokens[0]);
      event.add(COUNT, 0);
    } else {
      event = new Event();
      event.setEventFromValue(value);
    }      
     
    if (tokens[1].equals(WIDGET_ADD)) {
      event.increase(COUNT);
    } else if (tokens[1].equals(WIDGET_REMOVE)) {
      event.dencrease(COUNT);
    } else {
      return false;
    }
    
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
    
    return true;
  }
  
  /**
   * Same as the widget count, for s_add and s_rm; handleLogEvent ignores its result.
   */
  private boolean accShortcutPerPanel(Object object) {
    Event event;
    String jsonValue;
    
    String msg = (String)object;
    String tokens[] = msg.split(DELIMITER);
    
    String key = Integer.toString(concat(ON_SHORTCUTS_PER_PANEL, tokens[0]).hashCode());
    String value = mSharedPrefs.getString(key, null);
    if(value == null) {
      event = new Event(EVENT_ACC_SHORTCUTS_PER_PANEL_ID);
      event.add(PANEL, tokens[0]);
      event.add(COUNT, 0);
    } else {
      event = new Event();
      event.setEventFromValue(value);
    }      
     
    if (tokens[1].equals(SHORTCUT_ADD)) {
      event.increase(COUNT);
    } else if (tokens[1].equals(SHORTCUT_REMOVE)) {
      event.dencrease(COUNT);
    } else {
      return false;
    }
    
    jsonValue = event.getValue();
    
    SharedPreferences.Editor editor = mSharedPrefs.edit();
    editor.putString(key, jsonValue);
    editor.apply();
    
    return true;
  }
  
  
  /**
   * Appends the string form of each argument to sb and returns sb; null args leave sb unchanged.
   */
  private static StringBuilder concat(StringBuilder sb, Object... args) {
    if(args == null || sb == null)
      return sb;
    
    for (int i = 0; i < args.length; i++)
      sb.append(args[i]);
    
    return sb;
  }
  
  /**
   * Joins the arguments into a new String, e.g. concat(2, ";", "w_add") gives 2;w_add; also builds
   * preference keys before they are hashed.
   */
  private static String concat(Object... args) {
    StringBuilder sb = new StringBuilder();
    
    if(args == null || sb == null)
      return sb.toString();
    
    for (int i = 0; i < args.length; i++)
      sb.append(args[i]);
    
    return sb.toString();
  }  

  // Meaningful Events
  public static void logMeanEventMarketButtonPressed() {
    // Every static log method follows this pattern: do nothing without an instance, build the
    // record or post the message on the calling thread, and log any failure instead of rethrowing
    // it.
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        // Event is an inner class, so it needs the outer instance, hence checkin.new.
        Event e = checkin.new Event(EVENT_ME_MARKET_BUTTON_PRESSED);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - market button pressed - Exception="+t);
      t.printStackTrace();
    }
  }
  
  public static void logMeanEventUninstall(String appPackage) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_UNINSTALL_APP);
        e.add(PACKAGE, appPackage);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - unistall app - Exception="+t);
      t.printStackTrace();
    }
  }

  public static void logMeanEventShareApp(ApplicationInfo app) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_SHARE_APP);
        // app.componentName must be set, or the resulting exception is logged and no event is
        // sent.
        e.add(PACKAGE, app.componentName.getPackageName());
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - share app - Exception="+t);
      t.printStackTrace();
    }  
  }

  public static void logMeanEventAppAddedToGroup(CharSequence group, ApplicationInfo app) {  
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_APP_ADDED_TO_GROUP);
        // The group name is written before the package.
        e.add(GROUP, group);
        e.add(PACKAGE, app.componentName.getPackageName());
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - app added to group - Exception="+t);
      t.printStackTrace();
    }  
  }

  public static void logMeanEventAddGroup(CharSequence group) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_ADD_GROUP);
        e.add(GROUP, group);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - add group - Exception="+t);
      t.printStackTrace();
    }  
  }

  public static void logMeanEventGroupToWorkspace(CharSequence group) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_GROUP_TO_WORKSPACE);
        e.add(GROUP, group);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - group to workspace - Exception="+t);
      t.printStackTrace();
    }  
  }

  public static void logMeanEventSelectAppDialog() {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_SELECT_APP_DIALOG);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - unistall app - Exception="+t);
      t.printStackTrace();
    }
  }

  /**
   * view must be a LauncherAppWidgetHostView with WorkspacePanelView layout params; spanX and
   * spanY are the size before the resize and the params hold the new cell spans, e.g.
   * old_size=2x2;new_size=4x2;.
   */
  static void logMeanEventWidgetResize(View view, int spanX, int spanY) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_WIDGET_RESIZE);
        LauncherAppWidgetHostView v = (LauncherAppWidgetHostView)view;
        WorkspacePanelView.LayoutParams lp = (WorkspacePanelView.LayoutParams)view.getLayoutParams();
        e.add(NAME, v.getAppWidgetInfo().label);
        e.add("old_size", ""+spanX+"x"+spanY);
        e.add("new_size", ""+lp.cellHSpan+"x"+lp.cellVSpan);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - widget resize - Exception="+t);
      t.printStackTrace();
    }
  }

  /**
   * Sends the move record, then counts a w_mv or s_mv on the item's screen; if info is not an
   * ItemInfo, the cast throws after the first record is already queued.
   */
  static void logMeanEventMoveItem(Object info) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(EVENT_ME_MOVE_ITEM);
        boolean isWidget = info instanceof HomeAppWidgetInfo;
        if (isWidget) {
          e.add("item", "widget");
        }
        else {
          e.add("item", "shortcut");
        }
        checkin.logMeanEvent(e);
        if (isWidget) {
          checkin.logAccEvent(EVENT_ACC_CUSTOMIZE_PANEL_ID,
              concat(((ItemInfo)info).screen, DELIMITER, WIDGET_MOVE));
        } else {
          checkin.logAccEvent(EVENT_ACC_CUSTOMIZE_PANEL_ID,
              concat(((ItemInfo)info).screen, DELIMITER, SHORTCUT_MOVE));
        }
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - move item - Exception="+t);
      t.printStackTrace();
    }
  }

  /**
   * typeOfItem becomes the ID; any value other than EVENT_ME_ADD_WIDGET is counted as a shortcut
   * add on the panel.
   */
  static void logMeanEventAddItem(String typeOfItem, String pkg, int panel) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = checkin.new Event(typeOfItem);
        e.add(NAME, pkg);
        e.add(PANEL, panel);
        checkin.logMeanEvent(e);
        if(EVENT_ME_ADD_WIDGET.equals(typeOfItem)) {
          checkin.logAccEvent(EVENT_ACC_CUSTOMIZE_PANEL_ID,
              concat(panel,DELIMITER,WIDGET_ADD));
        } else {
          checkin.logAccEvent(EVENT_ACC_CUSTOMIZE_PANEL_ID,
              concat(panel,DELIMITER,SHORTCUT_ADD));  
        }
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - add widget/shortcut/folder Exception="+t);
      t.printStackTrace();
    }      
  }

  /**
   * name is used as the package subject of the launch record; the tray flag picks id 6 or 7.
   */
  public static void logAccEventLaunchApp(String name, boolean fromAppsTray) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        if(fromAppsTray) {
          checkin.logAccEvent(EVENT_ACC_LAUNCH_APP_APPS_TRAY_ID, name);
        } else {
          checkin.logAccEvent(EVENT_ACC_LAUNCH_APP_WORKSPACE_ID, name);
        }
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - launch app - Exception="+t);
      t.printStackTrace();
    }
  }

  static void logMeanEventPanelSwitcher() {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        // Posts only an accumulation, with no subject, for accPanelSwitcher.
        checkin.logAccEvent(EVENT_ACC_PANEL_SWITCHER_ID, null);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - panel switcherp - Exception="+t);
      t.printStackTrace();
    }
  }

  static void logMeanEventChangeHotSeat(String typeOfItem, String packageName) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        // typeOfItem is used unchanged as the record ID.
        Event e = checkin.new Event(typeOfItem);
        e.add(PACKAGE, packageName);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - hotseat changed - Exception="+t);
      t.printStackTrace();
    }       
  }

  /**
   * Folders are reported as a shortcut removal with their title, and other ItemInfo types send
   * nothing. The panel and the customize-panel count are added only when a record was built.
   */
  static void logMeanEventDeleteItem(ItemInfo info, int panel) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        Event e = null;
        boolean isWidget = false;
        if (info instanceof HomeAppWidgetInfo) {
          isWidget = true;
          HomeAppWidgetInfo lawi = (HomeAppWidgetInfo)info;
          e = checkin.new Event(EVENT_ME_REMOVE_WIDGET);
          e.add(NAME, lawi.hostView.getAppWidgetInfo().label);
        }
        else if (info instanceof ShortcutInfo) {
          ShortcutInfo si = (ShortcutInfo)info;
          e = checkin.new Event(EVENT_ME_REMOVE_SHORTCUT);
          e.add(NAME, si.title);
        }
        else if (info instanceof FolderInfo) {
          FolderInfo fi = (FolderInfo)info;
          e = checkin.new Event(EVENT_ME_REMOVE_SHORTCUT);
          e.add(NAME, fi.title);
        }
        
        if(e != null) {
          e.add(PANEL, panel);
          checkin.logMeanEvent(e);
          if (isWidget) {
            checkin.logAccEvent(EVENT_ACC_CUSTOMIZE_PANEL_ID,
                concat(panel,DELIMITER,WIDGET_REMOVE));
          } else {
            checkin.logAccEvent(EVENT_ACC_CUSTOMIZE_PANEL_ID,
                concat(panel,DELIMITER,SHORTCUT_REMOVE));
          }
        }
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - delete - Exception="+t);
      t.printStackTrace();
    } 

  }

  static void logMeanEventWallpaper(final String name) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        // The wallpaper name is the only field after the header.
        Event e = checkin.new Event(EVENT_ME_LOAD_WALPAPER);
        e.add(NAME,name);
        checkin.logMeanEvent(e);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - pre-loaded wallpaper - Exception="+t);
      t.printStackTrace();
    }
  }

  static void logAccEventLaunchWidget(AppWidgetProviderInfo provInfo) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        // Counts launches by the provider's package name; provider must be set.
        checkin.logAccEvent(EVENT_ACC_LAUNCH_WIDGET_ID, provInfo.provider.getPackageName());
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - launch widget - Exception="+t);
      t.printStackTrace();
    }
  }
  
  static void logAccEventSwipePanel(int panel) {
    try {
      HomeCheckin checkin = HomeCheckin.peekInstance();
      if (checkin != null) {
        // panel is boxed to an Integer, which accSwipePanel casts back.
        checkin.logAccEvent(EVENT_ACC_SWIPE_PANEL_ID, panel);
      }
    } catch (Throwable t) {
      Log.e(TAG, "Fail to log event - swipe panel - Exception="+t);
      t.printStackTrace();
    }
  }  
}
