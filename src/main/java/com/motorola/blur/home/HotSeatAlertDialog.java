/*
 * Asks the user to confirm replacing a hotseat item with a dragged shortcut, and applies the
 * choice. show stores the hotseat, item, replacement and drag source, then opens the dialog. The
 * button and cancel listeners read those fields later, so show must run before any of them fire. A
 * "don't ask again" style checkbox is saved to shared preferences on every click, and isChecked
 * reads it back.
 */
package com.motorola.blur.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.motorola.blur.home.dnd.DragSource;

public class HotSeatAlertDialog {

	private final static String TAG = "HotSeatAlertDialog";

	/**
	 * Shared-preferences key for the checkbox state, read by isChecked with false as the default.
	 */
	private final static String HOT_SEAT_ALERT_DIALOG_CHECKED = "hot.seat.checked";

	private Context mContext;

	private TextView mTextView;
	private CheckBox mCheckBox;
	private AlertDialog mAlertDialog;
	private Hotseat3D mHotSeat;
	private DragSource mDragSource;
	private ShortcutInfo mToReplace;
	private Hotseat3D.HotseatItem mHotseatItem;

	/*
	 * Saves the checkbox state as HOT_SEAT_ALERT_DIALOG_CHECKED in the shared
	 * preferences.
	 */
	private View.OnClickListener mCheckBoxlistener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			WorkspaceProvider.setSharedBoolean(mContext,
					HOT_SEAT_ALERT_DIALOG_CHECKED, cb.isChecked());
		}
	};

	/**
	 * Positive completes the drop and replaces the item. Negative only resets the drag hint at the
	 * item's index. Both then clear the stored references.
	 */
	private DialogInterface.OnClickListener mButtonsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					/* Processes the drop */
					if (mDragSource != null)
						mDragSource.onDropCompleted(mHotSeat, true);
					mHotSeat.replaceItem(mHotseatItem, mToReplace);
					clean();
				} catch (NullPointerException npe) {
					Log.e(TAG, "Problem to find items to replace: " + npe);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// hintDragAction with 0 resets the hint at the target slot, so the hotseat no
				// longer shows the pending drop.
				mHotSeat.hintDragAction(mHotseatItem.mIndex, 0);
				clean();
				break;
			}
		}
	};

	public HotSeatAlertDialog(Context context) {
		mContext = context;
	}

	public void show(Hotseat3D hotseat, Hotseat3D.HotseatItem hotseatItem,
			ShortcutInfo toReplace, DragSource dragSource) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setPositiveButton(
				R.string.add_to_hot_seat_dialog_positive_button,
				mButtonsListener);
		dialogBuilder.setNegativeButton(
				R.string.add_to_hot_seat_dialog_negative_button,
				mButtonsListener);

		dialogBuilder
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling resets the hint like the negative button but leaves the
						// stored references in place.
						mHotSeat.hintDragAction(mHotseatItem.mIndex, 0);
					}
				});

		ScrollView sv = (ScrollView) View.inflate(mContext,
				R.layout.add_to_hot_seat_dialog, null);

		mCheckBox = (CheckBox) sv
				.findViewById(R.id.add_to_hot_seat_dialog_checkbox);
		mCheckBox.setOnClickListener(mCheckBoxlistener);
		// The box always starts unchecked, whatever value is stored, and its preference is written
		// only when the user clicks it.
		mCheckBox.setChecked(false);

		// populate the fields
		mHotSeat = hotseat;
		mDragSource = dragSource;
		mToReplace = toReplace;
		mHotseatItem = hotseatItem;
		// Both titles are required: a null title on either item throws here before the dialog is
		// built.
		String currenItemTitle = hotseatItem.getShortcut().title.toString();
		String toReplaceItemTile = toReplace.title.toString();

		Resources res = mContext.getResources();
		String message = res.getString(
				R.string.add_to_hot_seat_dialog_message, currenItemTitle,
				toReplaceItemTile);

		mTextView = (TextView) sv.findViewById(R.id.add_to_hot_seat_dialog_message);
		mTextView.setText(message);

		dialogBuilder.setTitle(R.string.menu_item_add_item_hot_seat);
		dialogBuilder.setView(sv);
		mAlertDialog = dialogBuilder.create();
		mAlertDialog.show();

	}

	public void dismiss() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		// Clearing the reference makes a second dismiss call do nothing.
		mAlertDialog = null;
	}

	public static boolean isChecked(Context context) {
		return WorkspaceProvider.getSharedPreferences(context).getBoolean(
				HOT_SEAT_ALERT_DIALOG_CHECKED, false);
	}

	private void clean() {
		// mHotseatItem is left set, so the cancel listener can still read its index.
		mHotSeat = null;
		mDragSource = null;
		mToReplace = null;
	}
}
