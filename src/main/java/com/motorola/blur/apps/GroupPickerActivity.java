/*
 * Shows the group list as a dialog on creation, and finishes with the chosen group's intent as an
 * OK result, or with a canceled result if the dialog is backed out of.
 */
package com.motorola.blur.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.blur.home.R;

public class GroupPickerActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    private GroupAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mAdapter = new GroupAdapter(this, R.layout.apps_dialog_list_item, 2);
        new AlertDialog.Builder(this)
                .setAdapter(mAdapter, this)
                .setTitle(getTitle())
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked row index is turned back into its group through the same adapter the dialog
        // lists, and that group supplies the result intent.
        setResult(RESULT_OK, mAdapter.getGroupItemFromIndex(which).createIntent(this));
        dialog.dismiss();
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel returns no data, so the caller sees RESULT_CANCELED with a null intent.
        setResult(RESULT_CANCELED);
        dialog.dismiss();
        finish();
    }
}
