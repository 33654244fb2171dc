/*
 * OK-button handler for the swap dialog. It gives the rider picked in the dialog the clicked row's
 * position, gives the clicked rider the picked rider's old position, and rebuilds the list. It
 * relies on PositionChoiceListener having stored selectedPhone and selectedPosition first.
 */
package com.tordaren.ridersapp;

import android.content.DialogInterface;
import android.database.SQLException;
import android.widget.Toast;

class ExchangePositionListener implements DialogInterface.OnClickListener {
    final PositionClickListener clickListener;
    final String positionText;
    final String phone;
    /**
     * positionText and phone describe the row whose label was tapped.
     */
    ExchangePositionListener(PositionClickListener outerClass, String positionText, String phone){
        clickListener = outerClass;
        this.positionText = positionText;
        this.phone = phone;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shows the picked rider's phone, which is still null if no item was chosen.
        Toast.makeText(clickListener.adapter.formation.getBaseContext(), String.valueOf
                (clickListener.adapter.formation.selectedPhone), Toast.LENGTH_LONG).show();

        // Example: if clicked rider A is at 2 and picked rider B is at 5, the first update sets B
        // to 2 and the second sets A to 5.
        String updateChosenRiderPosition =
                "UPDATE ridersapp_ride_formation_table "
                        + "SET rider_position = " + positionText + " "
                        + "WHERE ride_chat_key=? "
                        + "AND member_phone = ?;";

        String updateRiderPosition =
                "UPDATE ridersapp_ride_formation_table "
                        + "SET rider_position = " + clickListener.adapter.formation.selectedPosition + " " + "WHERE ride_chat_key=? "
                        + "AND member_phone = ?;";

        try {
            clickListener.adapter.formation.database.execSQL
                    (updateChosenRiderPosition, new Object[]{clickListener.adapter.formation.rideChatKey,
                            clickListener.adapter.formation.selectedPhone});
            clickListener.adapter.formation.database.execSQL
                    (updateRiderPosition, new Object[]{clickListener.adapter.formation.rideChatKey, phone});

            // Update the listView
            clickListener.adapter.formation.refreshFormationList();

        } catch (SQLException e) {

        }
    }
}
