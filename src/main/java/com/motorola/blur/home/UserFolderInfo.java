/*
 * Holds the shortcuts of a user folder in a list and carries them into database values, JSON and a
 * Parcel. add and remove change the list directly. onAddToDatabase and onSaveValues add the title,
 * and in JSON also the id, to what the superclass writes. The Parcel form writes the title, then a
 * count, then each item, and readFromParcel reads them back in that same order and replaces the
 * list.
 */
package com.motorola.blur.home;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a folder containing shortcuts or apps.
 */
public class UserFolderInfo extends FolderInfo implements Parcelable {
    /**
     * Public and mutable; readFromParcel swaps in a new list, so code that kept the old reference
     * does not see items read from a parcel.
     */
    public ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    UserFolderInfo() {
        itemType = 2;
    }

    /**
     * Add an app or shortcut
     */
    public void add(ShortcutInfo item) {
        contents.add(item);
    }

    /**
     * Remove an app or shortcut
     */
    public void remove(ShortcutInfo item) {
        contents.remove(item);
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("title", title.toString());
    }

    @Override
    public void onSaveValues(JSONObject values) throws JSONException {
        super.onSaveValues(values);
        // A null title is stored as an empty string, so the "title" key is present either way.
        if (title != null) {
            values.put("title", title.toString());
        } else {
            values.put("title", "");
        }
        values.put("_id", id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here (title, count, then items) is the order readFromParcel reads, so
        // a change to one needs the same change in the other.
        dest.writeString(title.toString());
        int numApps = contents.size();
        dest.writeInt(numApps);
        for (int i = 0; i < numApps; i++) {
            dest.writeParcelable(contents.get(i), 0);
        }
    }

    public void readFromParcel(Parcel source) {
        // The class's own loader is passed to readParcelable so the nested ShortcutInfo items can
        // be recreated.
        ClassLoader classLoader = getClass().getClassLoader();
        this.title = source.readString();
        int numApps = source.readInt();
        contents = new ArrayList<ShortcutInfo>(numApps);
        for (int i = 0; i < numApps; i++) {
            contents.add((ShortcutInfo) source.readParcelable(classLoader));
        }
    }

    public static final Creator<UserFolderInfo> CREATOR =
            new Parcelable.Creator<UserFolderInfo>() {
        @Override
        public UserFolderInfo createFromParcel(Parcel parcel) {
            return new UserFolderInfo(parcel);
        }

        @Override
        public UserFolderInfo[] newArray(int size) {
            return new UserFolderInfo[size];
        }
    };

    UserFolderInfo(Parcel parcel) {
        // this() runs first, so itemType is set before the fields are filled from the parcel.
        this();
        readFromParcel(parcel);
    }
}
