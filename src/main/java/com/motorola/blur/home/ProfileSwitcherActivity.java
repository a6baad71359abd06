/*
 * Shows up to three profile rows, each with a thumbnail and a name, and lets the user switch to a
 * profile or rename one. Tapping a row, or choosing Select in its context menu, calls
 * switchProfile. That method ignores repeat calls, shows a cancelable progress dialog, and waits
 * for the finished-switch broadcast. The activity finishes when that broadcast arrives, when the
 * dialog is canceled, or when the chosen profile is already current. Renaming uses two managed
 * dialogs that share mRenameIndex: the list dialog picks an index, and its OK opens the name
 * dialog, which writes to the model.
 */
package com.motorola.blur.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.blur.home.util.StringUtils;

public class ProfileSwitcherActivity extends Activity {

  /**
   * Sent just before a switch is started; the finished action below is the broadcast that closes
   * this screen.
   */
  static final String ACTION_ABOUT_TO_SWITCH = "com.motorola.blur.home.action.ABOUT_TO_SWITCH";
  static final String ACTION_FINISHED_SWITCH = "com.motorola.blur.home.action.FINISHED_SWITCH";

  private static final String TAG = "PrfSwitch";

  private static final int MENU_RENAME = Menu.FIRST;
  private static final int MENU_RENAME_LIST = Menu.FIRST + 1;
  private static final int MENU_SELECT = Menu.FIRST + 2;

  private static final int DIALOG_RENAME = 1;
  private static final int DIALOG_RENAME_LIST = DIALOG_RENAME + 1;

  /**
   * Used only as a handle for posting runnables to the UI thread's queue.
   */
  View mSwitcherView;

  ProgressDialog mProgressDialog;

  /** Currently long-pressed row in home profile switcher screen. */
  int mContextMenuRow;

  /**
   * Labels of the (at most 3) profile rows in our screen.
   */
  TextView[] mLabels;

  /** Which profile is currently selected */
  int mSelectedProfile;

  ProfilesModel mModel;
  /**
   * Profile index the rename dialog edits; set by the context menu, by a list tap, or reset to the
   * current profile when the list dialog is prepared.
   */
  private int mRenameIndex;
  /**
   * Set by the first switchProfile call and never cleared, so later taps on this instance are
   * ignored.
   */
  private boolean mSwitching;

  BroadcastReceiver mWallpaperSetReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read before setModel, because setModel uses it to mark the selected row.
    mSelectedProfile = ProfileUtils.getCurrentProfile(this);

    ProfilesModel model = ProfilesModel.getModel(this);
    setModel(model);
    // Only indexes below mLabels.length (at most 3) have a row, so renaming a profile beyond those
    // leaves the view unchanged.
    model.setOnChangeListener(new ProfilesModel.OnChangeListener() {
      public void onChange(int index) {
        if (index < mLabels.length) {
          mLabels[index].setText(mModel.getProfiles()[index].getName());
        }
      }
    });
    // Looked up after setModel, because setModel installs the content view.
    mSwitcherView = (ViewGroup) findViewById(R.id.profile_switcher_view);
  }

  /**
   * Rebuilds the whole content view from the model, so it is safe to call again after a
   * configuration change. Zero-size pad views with weight 1 go between rows to spread them evenly:
   * with three profiles the children are row0, pad, row1, pad, row2.
   */
  private void setModel(ProfilesModel model) {
    mModel = model;
    setContentView(R.layout.profile_switcher_view);
    ViewGroup rowParent = (ViewGroup) findViewById(R.id.profile_switcher_rows);

    Resources res = getResources();

    ColorStateList borderColors = res.getColorStateList(R.color.profile_switcher_thumbnail_border);
    int[] selectedState = new int[] { android.R.attr.state_selected};
    int[] normalState = new int[0];

    ProfilesModel.Profile[] profiles = model.getProfiles();
    int len = profiles.length;
    if (len > 3) {
      len = 3;
    }

    mLabels = new TextView[len];
    LayoutInflater inflater = getLayoutInflater();
    for (int row = 0; row < len; row++) {
      if (row != 0) {
        View pad = new View(this);
        pad.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        rowParent.addView(pad);
      }

      View rowView = inflater.inflate(R.layout.profile_switcher_row, null);
      rowParent.addView(rowView);
      // The row's id is its profile index; onCreateContextMenu reads it back to know which row was
      // long-pressed.
      rowView.setId(row);
      // A final copy of the loop index for the click listener to capture.
      final int fi = row;
      rowView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          switchProfile(fi);
        }
      });
      registerForContextMenu(rowView);
      boolean selected = (row == mSelectedProfile);
      rowView.setSelected(selected);
      ImageView iv = (ImageView) rowView.findViewById(R.id.switcher_row_image);
      iv.setImageBitmap(ProfileUtils.thumbnailForProfileIndex(this, row, 6));
      // Picks the border colour from the state list: the selected state or the empty state, with 0
      // as the fallback.
      iv.setBackgroundColor(borderColors.getColorForState(selected ? selectedState : normalState, 0));
      TextView tv = (TextView) rowView.findViewById(R.id.switcher_row_label);
      tv.setText(profiles[row].getName());
      tv.setSelected(selected);

      mLabels[row] = tv;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Posting defers the save until the view's message queue runs, after the resume has finished.
    mSwitcherView.post(new Runnable() {
      public void run() {
        WorkspaceModel homeModel = WorkspaceModel.getModel();
        homeModel.saveCurrentProfileInfo(getApplicationContext());
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The receiver exists only if a switch was started.
    if (mWallpaperSetReceiver != null) {
      unregisterReceiver(mWallpaperSetReceiver);
    }
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // setModel calls setContentView again, so mSwitcherView must be fetched anew from the new
    // hierarchy.
    setModel(mModel);
    mSwitcherView = findViewById(R.id.profile_switcher_view);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The row's id was set to its profile index in setModel.
    mContextMenuRow = v.getId();

    menu.setHeaderTitle(mModel.profile(mContextMenuRow).getName());
    menu.add(0, MENU_SELECT, 0, R.string.menu_profile_switcher_select);
    menu.add(0, MENU_RENAME, 0, R.string.menu_profile_switcher_rename);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_RENAME:
        // onPrepareDialog reads this index to fill in the name field.
        setRenameIndex(mContextMenuRow);
        showDialog(DIALOG_RENAME);
        return true;
      case MENU_SELECT:
        switchProfile(mContextMenuRow);
        return true;
    }
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, MENU_RENAME, 0, R.string.menu_profile_switcher_rename)
        .setAlphabeticShortcut('R');
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_RENAME:
        // Removing the dialog first makes onCreateDialog rebuild the list, so it shows the current
        // profile names instead of the cached ones.
        removeDialog(DIALOG_RENAME_LIST);
        showDialog(DIALOG_RENAME_LIST);
        return true;
    }
    return false;
  }

  /**
   * Make given profile current.
   *
   * @param profileIndex index of the profile to switch to
   */
  void switchProfile(int profileIndex) {
    // Only the first call proceeds; see mSwitching.
    if (!mSwitching) {
      mSwitching = true;
    }
    else {
      return;
    }
    final int currentProfile = mModel.getCurrentProfileIndex();
    if (currentProfile != profileIndex) {
      CharSequence title = getString(R.string.profile_switcher_busy_title);
      // Canceling the dialog closes the activity, but it does not withdraw the workspace switch
      // that has already been posted.
      mProgressDialog = ProgressDialog.show(this, "", title, true, true, new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });

      switchProfile(currentProfile, profileIndex);
    } else {
      // The profile is already current, so there is nothing to switch.
      finish();
    }
  }

  /**
   * The receiver is registered before the about-to-switch broadcast goes out. The workspace switch
   * is posted to run later on the UI thread, while the model's current index is updated at once.
   */
  private void switchProfile(final int fromProfile, final int toProfile) {
    // Finish once home reports that the switch is done
    mWallpaperSetReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        finish();
      }
    };
    registerReceiver(mWallpaperSetReceiver, new IntentFilter(ACTION_FINISHED_SWITCH));
    sendBroadcast(new Intent(ACTION_ABOUT_TO_SWITCH));
    mSwitcherView.post(new Runnable() {
      public void run() {
        WorkspaceModel homeModel = WorkspaceModel.getModel();
        homeModel.switchProfile(getApplicationContext(), toProfile);
      }
    });
    mModel.setCurrentProfileIndex(toProfile);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    // A null listener makes the button only dismiss the dialog.
    DialogInterface.OnClickListener cancel = null; // will simply cancel
    switch (id) {
      case DIALOG_RENAME: {
        View layout = inflater.inflate(R.layout.rename_profile, null);
        View headerLayout = inflater.inflate(R.layout.rename_profile_header, null);
        final TextView nameView = (TextView)layout.findViewById(R.id.edit_profile_name);
        builder
            .setCancelable(true)
            .setPositiveButton(R.string.btn_profile_dialog_apply, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                String newName = nameView.getText().toString();
                // An empty name is ignored, and the old name stays.
                if (StringUtils.isNotEmpty(newName)) {
                  int pressedIndex = getRenameIndex();
                  ProfilesModel.Profile profile = mModel.profile(pressedIndex);
                  profile.renameTo(newName);
                }
              }
            })
            .setNegativeButton(R.string.btn_profile_dialog_cancel, cancel)
            .setCustomTitle(headerLayout)
            .setView(layout);
        break;
      }
      case DIALOG_RENAME_LIST: {
        // The names are read when the dialog is built; onOptionsItemSelected removes the old
        // dialog first, so the list stays current.
        int profileCount = mModel.getProfileCount();
        String[] names = new String[profileCount];
        ProfilesModel.Profile[] profiles = mModel.getProfiles();
        for (int i = 0; i < profileCount; i++) {
          names[i] = profiles[i].getName();
        }
        builder
            .setCancelable(true)
            .setNegativeButton(R.string.btn_profile_dialog_cancel, cancel)
            .setPositiveButton(R.string.btn_profile_dialog_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showDialog(DIALOG_RENAME);
              }
            })
            .setTitle(R.string.title_choose_rename_profile)
            .setSingleChoiceItems(names, mSelectedProfile, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                setRenameIndex(which);
              }
            });
        break;
      }
    }
    dialog = builder.create();
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog, args);
    int renameIndex = getRenameIndex();
    ProfilesModel.Profile profile = mModel.profile(renameIndex);
    switch (id) {
      case DIALOG_RENAME: {
        final TextView nameView = (TextView)dialog.findViewById(R.id.edit_profile_name);
        String profileName = profile.getName();
        nameView.setText(profileName);
        // button1 is the dialog's positive (Apply) button.
        final View okButton = dialog.findViewById(android.R.id.button1);
        okButton.setEnabled(StringUtils.isNotEmpty(profileName));
        // Keeps Apply enabled only while the field is not empty, matching the check made when
        // Apply is pressed.
        TextWatcher watcher = new TextWatcher() {
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            okButton.setEnabled(StringUtils.isNotEmpty(nameView.getText()));
          }
          public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {
          }
          public void afterTextChanged(Editable s) {
          }
        };
        nameView.addTextChangedListener(watcher);
        break;
      }
      case DIALOG_RENAME_LIST: {
        AlertDialog ad = (AlertDialog)dialog;
        ad.getListView().setSelection(mSelectedProfile);
        // Resets the rename index so that pressing OK without tapping an item renames the current
        // profile.
        setRenameIndex(mSelectedProfile);
        break;
      }
    }
  }

  int getRenameIndex() {
    return mRenameIndex;
  }

  void setRenameIndex(int renameIndex) {
    mRenameIndex = renameIndex;
  }
}
