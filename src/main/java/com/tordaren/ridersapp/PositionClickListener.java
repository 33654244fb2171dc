/*
 * Handles a tap on a row's position label. It reads the clicked rider's phone and position and
 * queries the other riders in the same ride. It then shows the activity's shared builder as a
 * single-choice dialog over them. PositionChoiceListener records the pick and
 * ExchangePositionListener applies the swap on OK.
 */
package com.tordaren.ridersapp;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

class PositionClickListener implements View.OnClickListener {
    final EditRideFormation.RiderListAdapter adapter;
    /**
     * The adapter's cursor, shared by all rows, which is also the activity's formationCursor.
     */
    final Cursor rowCursor;
    final int rowPosition;
    /**
     * Holds the dialog's items and is closed on the next tap of this label.
     */
    Cursor cursor;

    PositionClickListener(EditRideFormation.RiderListAdapter outerClass, Cursor cursor, int rowPos){
        adapter = outerClass;
        this.rowCursor = cursor;
        rowPosition = rowPos;
    }

    @Override
    public void onClick(View v) {

        // Puts the shared cursor back on this row, because later binds moved it; the phone at the
        // next read comes from this row.
        rowCursor.moveToPosition(rowPosition);

        // Position that is clicked
        String positionText = ((TextView) v.findViewById(R.id.textView_rider_position)).getText().toString();

        String phone = adapter.formation.formationCursor.getString(adapter.formation.formationCursor.getColumnIndexOrThrow("member_phone"));

        // Leaves out the clicked position; with positions 1 to 4 and 3 clicked, the dialog lists
        // 1, 2 and 4.
        String selectPositionQuery = "SELECT * FROM ridersapp_ride_formation_table "
                + "WHERE ride_chat_key=? "
                + "AND rider_position<>" + positionText + " "
                + "ORDER BY rider_position ASC;";
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = adapter.formation.database.rawQuery(selectPositionQuery,
                new String[]{String.valueOf(adapter.formation.rideChatKey)});


        adapter.formation.positionDialogBuilder.setTitle("Exchange using available positions");

        // -1 leaves no item checked at first, and rider_position supplies each item's label.
        adapter.formation.positionDialogBuilder.setSingleChoiceItems(cursor, -1, "rider_position",new PositionChoiceListener(this));


        // Add the buttons
        adapter.formation.positionDialogBuilder.setPositiveButton("OK", new
                ExchangePositionListener(this,positionText,phone));

        // Cancel only dismisses; the dialog cursor stays open until the label is tapped again.
        adapter.formation.positionDialogBuilder.setNegativeButton("Cancel", null);

        // Create the AlertDialog
        AlertDialog myPositionDialog = adapter.formation.positionDialogBuilder.create();

        myPositionDialog.show();

    }

}
