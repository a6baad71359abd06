/*
 * Fills the contacts provider and runs the test's loopers. install registers ContactsProvider
 * under the contacts authority and must come first, because add, addPhoto, star and isStarred all
 * reach that authority through the application's resolver. advance moves the main looper's clock
 * and then drains every live looper. until repeats advance with short real sleeps until a
 * condition holds.
 */
package com.motorola.blur.home.widgets.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.contacts.ContactsProvider;

/**
 * The contacts the tests start from, in the contacts provider stand-in that the start registers
 * in place of the system's, and a wait for the work the code hands to its background threads.
 */
public final class ContactsRig {
    private ContactsRig() {
    }

    public static ContentResolver install() {
        // Called from a test's setUp; the resolver it returns is the same application resolver the
        // other helpers use.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact; its lookup key is "lk-" + name. */
    public static long add(String name, boolean starred, int timesContacted) {
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        // Two contacts with the same name would share a lookup key.
        v.put(Contacts.LOOKUP_KEY, "lk-" + name);
        v.put(Contacts.STARRED, starred ? 1 : 0);
        v.put(Contacts.TIMES_CONTACTED, timesContacted);
        // Returns the id parsed from the URI of the inserted row.
        return ContentUris.parseId(resolver().insert(Contacts.CONTENT_URI, v));
    }

    /** A one-colour 8x8 photo for the contact. */
    public static void addPhoto(long contactId, int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so pixel (0,0) of the stored photo shows which colour a
        // test gave it.
        b.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues v = new ContentValues();
        // The photo is a data row of the photo MIME type, tied to the contact id, with the PNG
        // bytes in Photo.PHOTO.
        v.put(Data.CONTACT_ID, contactId);
        v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        v.put(Photo.PHOTO, png.toByteArray());
        resolver().insert(Data.CONTENT_URI, v);
    }

    public static void star(long contactId, boolean starred) {
        ContentValues v = new ContentValues();
        v.put(Contacts.STARRED, starred ? 1 : 0);
        // Updates only the contact's own URI, so no other row changes.
        resolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), v, null, null);
    }

    public static boolean isStarred(long contactId) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        android.database.Cursor c = resolver().query(uri, new String[] { Contacts.STARRED }, null, null, null);
        try {
            // A missing contact reads as not starred instead of failing; the finally closes the
            // cursor on both paths.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    /** Runs what every looper, the main one and the code's background threads, has due now. */
    public static void drain() {
        // Four passes, because running one looper can post work to another. Each pass idles every
        // other looper whose thread is still alive, then the main one.
        for (int i = 0; i < 4; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
                    shadowOf(l).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the clock on until the condition holds: loaders also run on the host's thread pool. */
    public static void until(String what, BooleanSupplier condition) {
        // Each turn moves the looper clock by 10 ms and sleeps 5 ms of real time so pool threads
        // can run. It throws after 301 turns, about 3 s of looper time, naming what it waited for.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 300) {
                throw new AssertionError("never: " + what);
            }
            advance(10);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the clock run on by ms, then drains. */
    public static void advance(int ms) {
        // idleFor runs what falls due on the main looper over the period; drain then runs what
        // that posted to the other loopers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        drain();
    }

    private static ContentResolver resolver() {
        // Looked up again on every call, so the helpers keep no state between tests.
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
