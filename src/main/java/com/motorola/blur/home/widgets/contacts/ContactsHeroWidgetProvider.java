/*
 * Renders a home-screen widget that shows up to five favorite contacts, in the order given by
 * FavoritesConfig.ContactOrder. Every refresh, whether from onEnabled, onUpdate or the static
 * refreshViewData, is queued by asyncFullRefresh onto the single AsyncHandler thread. There,
 * updateWidget queries the ordered rows, picks the five-slot layout or the empty layout, and has
 * populateViews fill each slot from ContactUtils lookup data. The finished RemoteViews are queued
 * again through asyncUpdate, behind any work already waiting, before they reach AppWidgetManager.
 * Flags in the "out_of_box" shared preferences decide which helper hints are shown.
 */
package com.motorola.blur.home.widgets.contacts;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.config.AsyncHandler;
import com.motorola.blur.home.widgets.contacts.config.ContactUtils;
import com.motorola.blur.home.widgets.contacts.config.FavoritesConfig;
import com.motorola.blur.home.widgets.contacts.config.FavoritesConfigService;
import com.motorola.blur.home.widgets.contacts.config.FavoritesEditorActivity;

import java.io.IOException;
import java.io.InputStream;

public class ContactsHeroWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "ContactsHeroWdgtPrvdr";

    /**
     * The six tables below are parallel and indexed by slot 0 to 4, and populateViews reads entry
     * i of every table for slot i. Each table must therefore hold exactly five ids in the same
     * slot order.
     */
    private static int[] WIDGET_THUMB_IDS = {
        R.id.contacts_widget_thumb1, R.id.contacts_widget_thumb2, R.id.contacts_widget_thumb3,
        R.id.contacts_widget_thumb4, R.id.contacts_widget_thumb5
    };

    private static int[] WIDGET_FRAME_IDS = {
        R.id.contacts_widget_frame1, R.id.contacts_widget_frame2, R.id.contacts_widget_frame3,
        R.id.contacts_widget_frame4, R.id.contacts_widget_frame5
    };

    private static int[] WIDGET_BACKGROUND_IDS = {
        R.id.contacts_widget_background1, R.id.contacts_widget_background2,
        R.id.contacts_widget_background3, R.id.contacts_widget_background4,
        R.id.contacts_widget_background5
    };

    private static int[] WIDGET_PLUS_IDS = {
        R.id.contacts_widget_plus1, R.id.contacts_widget_plus2, R.id.contacts_widget_plus3,
        R.id.contacts_widget_plus4, R.id.contacts_widget_plus5
    };

    private static int[] WIDGET_LABEL_IDS = {
        R.id.contacts_widget_label1, R.id.contacts_widget_label2, R.id.contacts_widget_label3,
        R.id.contacts_widget_label4, R.id.contacts_widget_label5
    };

    private static int[] WIDGET_CORNER_IDS = {
        R.id.contacts_widget_corner1, R.id.contacts_widget_corner2, R.id.contacts_widget_corner3,
        R.id.contacts_widget_corner4, R.id.contacts_widget_corner5
    };

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs after the framework reports that no instances of this provider remain, and passes
        // that event on to FavoritesConfigService.
        FavoritesConfigService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // onEnabled receives no ids, so the ids are looked up by this provider's component name.
        final int[] appWidgetIds = getAppWidgetIds(context, manager);

        // The refresh for every instance is queued before the config service is told that the
        // widget is enabled.
        onUpdate(context, manager, appWidgetIds);
        FavoritesConfigService.onWidgetEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // This loop only queues one task per instance, so super.onUpdate returns before any widget
        // is actually redrawn.
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            asyncFullRefresh(context, appWidgetManager, appWidgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Returns true when at least one instance of this provider is placed; a null or empty id array
     * counts as none.
     */
    public static final boolean hasWidgets(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = getAppWidgetIds(context, appWidgetManager);

        return appWidgetIds != null && appWidgetIds.length > 0;
    }

    /**
     * Public entry for callers outside the framework broadcasts that redraws every placed
     * instance.
     */
    public static final void refreshViewData(Context context) {
        performFullRefresh(context);
    }

    private static final void performFullRefresh(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = getAppWidgetIds(context, appWidgetManager);

        // Each instance gets its own task, and the tasks run one at a time in post order on the
        // background thread.
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            asyncFullRefresh(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Matches instances by this package name together with this exact class name.
     */
    private static final int[] getAppWidgetIds(Context context, AppWidgetManager manager) {
        return manager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                ContactsHeroWidgetProvider.class.getName()));
    }

    /**
     * Runs on the AsyncHandler thread and builds a complete RemoteViews from scratch, so nothing
     * from an earlier layout carries over.
     */
    private static final void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        final ContentResolver resolver = context.getContentResolver();
        // LIMIT 5 is carried inside the sort-order string so that at most five rows come back, one
        // per slot. With seven favorites, only the first five by displayorder are shown.
        final String sortOrder = "displayorder ASC LIMIT 5";

        RemoteViews views = null;
        Cursor mContacts = resolver.query(FavoritesConfig.ContactOrder.CONTENT_URI,
                FavoritesConfig.ContactOrder.PROJECTION, null, null, sortOrder);
        try {
            // A missing "swiped" or "tapped" key reads as 0 here, the same as an explicit 0.
            SharedPreferences settings = context.getSharedPreferences("out_of_box", Context.MODE_PRIVATE);
            // A null cursor and a cursor with zero rows both fall through to the empty layout.
            if (mContacts != null && mContacts.getCount() > 0) {
                views = new RemoteViews(context.getPackageName(), R.layout.home_widget_contacts_5);

                populateViews(appWidgetId, views, context, mContacts);

                // The "tapped" flag is set to 1 the first time a non-empty list is drawn; the
                // check avoids writing it again on every refresh.
                if (settings.getInt("tapped", 0) == 0) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("tapped", 1);
                    editor.apply();
                }

                if (settings.getInt("swiped", 0) == 0) {
                    views.setViewVisibility(R.id.contacts_widget_swiped_helper, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.contacts_widget_swiped_helper, View.GONE);
                }
            } else {
                // Empty layout: emptyview1 is hidden and emptyview0 opens the favorites editor.
                // Once "swiped" is nonzero, the editor helper replaces the swipe helper.
                views = new RemoteViews(context.getPackageName(), R.layout.home_widget_contacts_0);
                views.setViewVisibility(R.id.contacts_widget_emptyview1, View.GONE);
                views.setOnClickPendingIntent(R.id.contacts_widget_emptyview0, getFavsEditorPendingIntent
                        (context, appWidgetId));

                if (settings.getInt("swiped", 0) == 0) {
                    views.setViewVisibility(R.id.contacts_widget_swiped_helper, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.contacts_widget_swiped_helper, View.GONE);
                    views.setViewVisibility(R.id.contacts_widget_favsedit_helper, View.VISIBLE);
                 }
            }
        } finally {
            // The cursor is closed even if populateViews throws, and it is closed before the views
            // are pushed.
            if (mContacts != null) {
                mContacts.close();
            }
        }
        // This is set after the branch so that either layout gets the editor intent on its export
        // button.
        views.setOnClickPendingIntent(R.id.contacts_widget_export_btn, getFavsEditorPendingIntent
                (context, appWidgetId));
        // updateWidget already runs on the AsyncHandler thread, so this queues the push behind any
        // tasks waiting there instead of applying it at once.
        asyncUpdate(appWidgetManager, views, appWidgetId);
    }

    /**
     * For each of the five slots, everything but the background is hidden first, and then one of
     * three states is applied. A slot with a row shows a contact, the first slot past the last row
     * shows a plus tile, and any later slots show a blank tile. With three rows, slots 0 to 2 are
     * contacts, slot 3 is the plus tile and slot 4 is blank.
     */
    private static void populateViews(int appWidgetId, RemoteViews views, Context context,
            Cursor mContacts) {
        if (null != mContacts) {
            mContacts.moveToFirst();
            for (int i = 0; i < 5; i++) {
                views.setViewVisibility(WIDGET_THUMB_IDS[i], View.GONE);
                views.setViewVisibility(WIDGET_CORNER_IDS[i], View.GONE);
                views.setViewVisibility(WIDGET_LABEL_IDS[i], View.GONE);
                views.setViewVisibility(WIDGET_PLUS_IDS[i], View.GONE);
                views.setViewVisibility(WIDGET_BACKGROUND_IDS[i], View.VISIBLE);
                if (mContacts.moveToPosition(i)) {
                    // Column 1 of the ContactOrder row is read as the lookup key.
                    String lookupKey = mContacts.getString(1);
                    String label = null;
                    String imagePath = null;
                    long personId = -1;

                    // The shared LookupCache is tried first, and the provider is queried only on a
                    // miss. The query result is not stored back into the cache here.
                    ContactUtils.LookupInfo lookupInfo = ContactUtils.LookupCache.get(lookupKey);
                    if (lookupInfo == null) {
                        lookupInfo = ContactUtils.queryLookupInfo(context.getContentResolver(),
                                lookupKey);
                    }
                    if (lookupInfo != null) {
                        label = lookupInfo.getDisplayName();
                        imagePath = lookupInfo.getThumbnailUri();
                        personId = lookupInfo.getContactId();
                    } else {
                        // When the lookup fails, the slot is still drawn: label and image stay
                        // null, which gives the fallback name and default picture, and personId
                        // stays -1.
                        Logger.w(TAG, "Contact not found for lookup key: ", lookupKey);
                    }

                    if (TextUtils.isEmpty(label)) {
                        label = context.getResources().getString(R.string.widget_no_name);
                    }

                    views.setTextViewText(WIDGET_LABEL_IDS[i], label);
                    views.setViewVisibility(WIDGET_LABEL_IDS[i], View.VISIBLE);

                    views.setViewVisibility(WIDGET_CORNER_IDS[i], View.VISIBLE);

                    // The default picture is set first, so it stays when there is no thumbnail URI
                    // or when opening or decoding the image throws.
                    views.setImageViewResource(WIDGET_THUMB_IDS[i],
                            R.drawable.home_default_contact);
                    views.setViewVisibility(WIDGET_THUMB_IDS[i], View.VISIBLE);
                    if (null != imagePath) {
                        InputStream in = null;
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which
                            // halves the bitmap carried inside the RemoteViews.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;

                            in = context.getContentResolver().openInputStream(Uri.parse(imagePath));
                            Bitmap b = BitmapFactory.decodeStream(in, null, options);
                            views.setImageViewBitmap(WIDGET_THUMB_IDS[i], b);
                        } catch (Exception e) {
                            Logger.e(TAG, "populateViews exception ", e);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    Logger.e(TAG, "populateViews inputstream exception ", e);
                                }
                            }
                        }
                    }

                    Intent quickContactIntent = new Intent("com.android.contacts.action.QUICK_CONTACT");
                    quickContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    // A personId of -1 means that no lookup info was found, so the contact URI is
                    // built from the lookup key alone. Otherwise the contact id and lookup key are
                    // combined.
                    if (personId == -1) {
                        Uri makeLookupUri = Uri.withAppendedPath
                                (ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        quickContactIntent.setData(makeLookupUri);
                    } else {
                        Uri makeLookupUri = ContactsContract.Contacts.getLookupUri
                                (personId, lookupKey);
                        quickContactIntent.setData(makeLookupUri);
                    }
                    quickContactIntent.putExtra("mode", 1);
                    // Request code 0 is shared by all slots, but PendingIntent matching compares
                    // the intent data, so each slot's different contact URI yields its own
                    // PendingIntent rather than overwriting another slot's.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            quickContactIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(WIDGET_THUMB_IDS[i], pendingIntent);

                    views.setImageViewResource(WIDGET_BACKGROUND_IDS[i],
                            R.drawable.home_default_bg_widget);
                } else {
                    // moveToPosition(i) fails only when i is at least the row count, so i equal to
                    // the count is the first empty slot. With five rows no plus tile appears.
                    if (i == mContacts.getCount()) {
                        views.setViewVisibility(WIDGET_PLUS_IDS[i], View.VISIBLE);
                        views.setViewVisibility(WIDGET_LABEL_IDS[i], View.GONE);

                        views.setViewVisibility(WIDGET_CORNER_IDS[i], View.GONE);

                        views.setViewVisibility(WIDGET_BACKGROUND_IDS[i], View.VISIBLE);
                        views.setImageViewResource(WIDGET_BACKGROUND_IDS[i],
                                R.drawable.home_default_bg_widget_plus);
                        PendingIntent pendingIntent = getFavsEditorPendingIntent(context, appWidgetId);

                        // The editor intent goes on the whole frame, not on the thumb that contact
                        // slots use.
                        views.setOnClickPendingIntent(WIDGET_FRAME_IDS[i], pendingIntent);
                    } else {
                        views.setViewVisibility(WIDGET_PLUS_IDS[i], View.GONE);
                        views.setViewVisibility(WIDGET_LABEL_IDS[i], View.GONE);

                        views.setViewVisibility(WIDGET_CORNER_IDS[i], View.GONE);

                        // The later empty slots get no click intent, only the no-contact
                        // background.
                        views.setImageViewResource(WIDGET_BACKGROUND_IDS[i],
                                R.drawable.home_no_contact_bg_widget);
                    }
                }
            }
        }
    }

    /**
     * Returns immediately; the arguments are captured and updateWidget runs later on the
     * AsyncHandler thread.
     */
    public static void asyncFullRefresh(final Context context,
            final AppWidgetManager appWidgetManager, final int appWidgetId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        };
        AsyncHandler.getInstance().post(task);
    }

    /**
     * Defers the updateAppWidget call to the same single background thread, after whatever was
     * queued before it.
     */
    protected static void asyncUpdate(final AppWidgetManager appWidgetManager, final RemoteViews rv,
            final int appWidgetId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
        };

        AsyncHandler.getInstance().post(task);
    }

    /**
     * Shared by the empty view, the export button and the plus tile, each of which opens the
     * favorites editor for this widget id.
     */
    private static final PendingIntent getFavsEditorPendingIntent(final Context context,
            final int appWidgetId) {
        final Intent favsEditIntent = FavoritesEditorActivity.getLaunchIntent(context, appWidgetId);
        return PendingIntent.getActivity(context, 0, favsEditIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
