/*
 * Keeps one process-wide list of profiles and the index of the current one. getModel builds the
 * single instance on first use, under the class lock. The constructor reads the stored profile
 * count, each name and the current index through ProfileUtils. When the count is zero it uses
 * three placeholder profiles instead. Profile.renameTo writes the new name back through the
 * model's context and then tells the single registered listener which index changed. Profiles are
 * reached by array position, which always equals their stored index.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class ProfilesModel {
    private static final String TAG = "ProfilesModel";

    static final int PROFILES_NUMBER = 3;

    public class Profile {
        private String mName;
        private final int mIndex;

        Profile(int index, String name) {
            mIndex = index;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getIndex() {
            return mIndex;
        }

        @Override
        public String toString() {
            return "Profile[" + getName() + "]";
        }

        /**
         * Sets the in-memory name first, then persists it as the "displayName" field, and only
         * then notifies the listener, so a listener that reads getName sees the new value; with no
         * listener set, the rename is silent.
         */
        public void renameTo(String newName) {
            mName = newName;
            ProfileUtils.updateProfileField(mContext, mIndex, "displayName", newName);
            if (mOnChangeListener != null) {
                mOnChangeListener.onChange(mIndex);
            }
        }
    }

    public interface OnChangeListener {
        void onChange(int profileIndex);
    }

    /**
     * Built once from whichever Context reaches getModel first; later contexts are ignored, and
     * all renames write through that first one.
     */
    private static ProfilesModel sModel = null;

    OnChangeListener mOnChangeListener;
    final Context mContext;
    private final Profile[] mProfiles;
    private int mCurrentProfile;

    OnChangeListener getOnChangeListener() {
        return mOnChangeListener;
    }

    void setOnChangeListener(OnChangeListener l) {
        mOnChangeListener = l;
    }

    /**
     * Synchronized on the class so two threads calling at once cannot each build a model.
     */
    public static final synchronized ProfilesModel getModel(Context context) {
        if (sModel == null) {
            sModel = new ProfilesModel(context);
        }
        return sModel;
    }

    public int getProfileCount() {
        return mProfiles.length;
    }

    public Profile[] getProfiles() {
        // Hands out the backing array itself, so a caller that replaces entries changes the model.
        return mProfiles;
    }

    public int getCurrentProfileIndex() {
        return mCurrentProfile;
    }

    public Profile getCurrentProfile() {
        // The current index comes from storage or setCurrentProfileIndex unchecked, so it must lie
        // in 0..getProfileCount()-1 or the array access throws.
        return mProfiles[mCurrentProfile];
    }

    public void setCurrentProfileIndex(int profile) {
        // Changes memory only: nothing is persisted and no listener is called.
        mCurrentProfile = profile;
    }

    public Profile profile(int i) {
        return mProfiles[i];
    }

    private ProfilesModel(Context context) {
        Profile[] profiles;
        int factoryProfiles = ProfileUtils.getProfileCount(context);
        // A count of zero means storage holds no profiles, so three placeholders with indices 0, 1
        // and 2 stand in.
        if (factoryProfiles == 0) {
            Log.w(TAG, "Couldn't find any profiles in app_setting: faking it.");
            profiles = new Profile[] {
                    new Profile(0, "Home Test"),
                    new Profile(1, "Work Test"),
                    new Profile(2, "Other Test"),
            };
        } else {
            ArrayList<Profile> list = new ArrayList<Profile>();
            for (int i = 0; i < factoryProfiles; i++) {
                String name = ProfileUtils.getProfileName(context, i);
                // Every stored profile keeps its place, even one whose name another has: the
                // array position is the stored index.
                list.add(new Profile(i, name));
            }
            profiles = list.toArray(new Profile[list.size()]);
        }
        mContext = context;
        mProfiles = profiles;
        // The stored current index is not compared with the number of profiles just built.
        mCurrentProfile = ProfileUtils.getCurrentProfile(context);
    }
}
