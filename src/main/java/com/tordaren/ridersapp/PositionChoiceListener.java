/*
 * Records the swap dialog's pick: it moves the dialog cursor to the tapped index and copies that
 * row's position and phone into the activity for ExchangePositionListener.
 */
package com.tordaren.ridersapp;

import android.content.DialogInterface;

class PositionChoiceListener implements DialogInterface.OnClickListener {
    final PositionClickListener clickListener;
    PositionChoiceListener(PositionClickListener outerClass){
        clickListener = outerClass;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index matches the cursor row because the dialog items come from this same cursor.
        clickListener.cursor.moveToPosition(which);
        clickListener.adapter.formation.selectedPosition = clickListener.cursor.getInt(clickListener.cursor.getColumnIndexOrThrow("rider_position"));
        clickListener.adapter.formation.selectedPhone = clickListener.cursor.getString(clickListener.cursor.getColumnIndexOrThrow("member_phone"));
    }
}
