package com.tordaren.ridersapp;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Deletes the chosen vehicle, marks the remaining row with the highest _id as default, and reloads
 * the list.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {


    final VehicleDeleteClickListener deleteClickListener;

    ConfirmDeleteListener(VehicleDeleteClickListener deleteClickListener) {

        this.deleteClickListener = deleteClickListener;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The vehicle is taken from the adapter's list at the captured position, so that list must
        // still match the rows shown.
        String runSql = "DELETE FROM ridersapp_owner_vehicles_table WHERE _id = " + deleteClickListener.vehicleAdapter.vehicles.get(deleteClickListener.position).getId() + ";";
        try {
            deleteClickListener.fragment.database.execSQL(runSql);
        } catch (SQLException e) {

        }

        // After deletion pick top  record and make as owners default vehicle
        Cursor cursor_vehicle = deleteClickListener.fragment.database.rawQuery("SELECT * FROM ridersapp_owner_vehicles_table ORDER BY _id DESC ;",null);
        // The highest _id is marked whether or not the deleted vehicle was the default; the other
        // rows are cleared first, as the default button does, so one default remains.
        if (cursor_vehicle.getCount()>0) {
            cursor_vehicle.moveToFirst();
            int vehicleId = cursor_vehicle.getInt(cursor_vehicle.getColumnIndexOrThrow("_id"));
            cursor_vehicle.close();

            String runSql2 = "UPDATE ridersapp_owner_vehicles_table SET default_vehicle = 1 WHERE _id = " + vehicleId + ";";
            try {
                deleteClickListener.fragment.database.execSQL("UPDATE ridersapp_owner_vehicles_table SET default_vehicle = 0;");
                deleteClickListener.fragment.database.execSQL(runSql2);

                // Call function to load new vehicles
                deleteClickListener.fragment.loadVehicles();
            } catch (SQLException e) {

            }

        }
        else {
            cursor_vehicle.close();
            // With no vehicles left, reloading just empties the list.
            deleteClickListener.fragment.loadVehicles();
        }


    }

}
