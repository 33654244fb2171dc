/*
 * Opens a confirmation dialog that can't be dismissed by back or an outside tap when a vehicle's
 * delete button is pressed. It keeps the fragment, adapter and row position so the Delete and
 * Cancel handlers can reach the database, the vehicle list and the dialog.
 */
package com.tordaren.ridersapp;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class VehicleDeleteClickListener implements View.OnClickListener {

    final OwnerGarageFragment fragment;
    /**
     * Bind-time row index; the Delete handler reads the vehicle's _id at this index.
     */
    final int position;
    final OwnerGarageFragment.VehicleAdapter vehicleAdapter;

    VehicleDeleteClickListener(OwnerGarageFragment ownerGarageFragment, OwnerGarageFragment.VehicleAdapter vehicleAdapter, int position) {
        this.fragment = ownerGarageFragment;
        this.vehicleAdapter = vehicleAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

            // Clicked the button to delete a vehicle
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setCancelable(false);
        builder.setMessage("Please confirm to delete vehicle");

        builder.setPositiveButton("Delete", new ConfirmDeleteListener(this));
        builder.setNegativeButton("Cancel", new CancelDeleteListener(this));

        // Stored on the fragment so the Cancel handler can close this dialog.
        fragment.optionsDialog = builder.create();
        fragment.optionsDialog.show();
        };

}
