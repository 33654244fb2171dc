/*
 * Handles the Cancel button of the vehicle delete dialog by cancelling the dialog held on the
 * garage fragment, leaving the vehicle table untouched.
 */
package com.tordaren.ridersapp;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {


    final VehicleDeleteClickListener deleteClickListener;

    CancelDeleteListener(VehicleDeleteClickListener deleteClickListener) {

        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        deleteClickListener.fragment.optionsDialog.cancel();
    }

}
