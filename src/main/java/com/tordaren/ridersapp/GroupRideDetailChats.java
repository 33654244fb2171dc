package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

/**
 * A ride group's chat (a chat key holding ">"). It is DetailedChats with the ride's member table
 * (ridersapp_group_ride_details_table_local), the ride extras, and the ride's screens in the menu:
 * the ride group's info (ViewGroupRideDetails), RideFormation and, for an admin, EditRideGroup.
 */
public class GroupRideDetailChats extends DetailedChats {

    private static final int MENU_RIDE_INFO = 11;
    private static final int MENU_RIDE_FORMATION = 12;
    private static final int MENU_ADD_RIDERS = 13;

    @Override
    protected String screenName() {
        return "GroupRideDetailChats";
    }

    /**
     * ChatFragment, the dashboard, CreateNewRide, EditRideGroup and ReceivedContentForShare send
     * keyRideChatKey and keyRideGroupName; UploadImage, UploadVideoActivity and
     * VideoTrimmerMainActivity send the same values back as keychatKey and keyGroupName.
     */
    @Override
    protected void readExtras(Bundle extras) {
        super.readExtras(extras);
        if (extras.getString("keyRideChatKey") != null) {
            chatKey = extras.getString("keyRideChatKey");
        }
        if (extras.getString("keyRideGroupName") != null) {
            groupName = extras.getString("keyRideGroupName");
        }
    }

    @Override
    protected String chatTitle() {
        return "Ride to " + groupName;
    }

    @Override
    protected String memberTable() {
        return "ridersapp_group_ride_details_table_local";
    }

    @Override
    protected String memberKeyColumn() {
        return "ride_group_chatkey";
    }

    @Override
    protected String memberImageColumn() {
        return "ride_group_image";
    }

    @Override
    protected String memberGroupNameColumn() {
        return "ride_group_name";
    }

    @Override
    protected boolean isGroupChat() {
        return true;
    }

    @Override
    protected void addMenuItems(Menu menu) {
        menu.add(Menu.NONE, MENU_RIDE_INFO, Menu.NONE, R.string.chats_menu_ride_info);
        menu.add(Menu.NONE, MENU_RIDE_FORMATION, Menu.NONE, R.string.chats_menu_ride_formation);
        if (adminInd == 1) {
            menu.add(Menu.NONE, MENU_ADD_RIDERS, Menu.NONE, R.string.chats_menu_add_riders);
        }
    }

    @Override
    protected boolean openMenuScreen(int itemId) {
        if (itemId == MENU_RIDE_FORMATION) {
            // RideFormation reads these only when callingActivity is "GroupRideDetailChats":
            // keychatKey / keyGroupName are the ride's main group, the ride's own are keyRideGroup*
            String mainGroupKey = "", mainGroupName = "";
            Cursor cursor = database.rawQuery("SELECT main_group_key, main_group_name FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;",
                    new String[]{chatKey});
            if (cursor.moveToFirst()) {
                mainGroupKey = cursor.getString(0);
                mainGroupName = cursor.getString(1);
            }
            cursor.close();
            Intent intent = new Intent(getBaseContext(), RideFormation.class);
            intent.putExtra("callingActivity", "GroupRideDetailChats");
            intent.putExtra("keyMainActivityPhone", ownerPhone);
            intent.putExtra("keyOwnerName", ownerName);
            intent.putExtra("keychatKey", mainGroupKey);
            intent.putExtra("keyGroupName", mainGroupName);
            intent.putExtra("keyRideGroupName", groupName);
            intent.putExtra("keyRideGroupChatKey", chatKey);
            startActivity(intent);
            return true;
        }
        if (itemId == MENU_ADD_RIDERS || itemId == MENU_RIDE_INFO) {
            // EditRideGroup reads keychatKey as the ride's chat key and keyGroupName as its name
            Intent intent = new Intent(getBaseContext(), itemId == MENU_ADD_RIDERS ? EditRideGroup.class : ViewGroupRideDetails.class);
            intent.putExtra("callingActivity", "GroupRideDetailChats");
            intent.putExtra("keyMainActivityPhone", ownerPhone);
            intent.putExtra("keyOwnerName", ownerName);
            intent.putExtra("keychatKey", chatKey);
            intent.putExtra("keyGroupName", groupName);
            startActivity(intent);
            return true;
        }
        return super.openMenuScreen(itemId);
    }
}
