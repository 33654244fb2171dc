/*
 * Gives the group's owner the actions beyond a member's view: renaming, switching a member's admin
 * and messaging flags, removing a member, adding riders and setting the group image. onCreate lets
 * GroupPartOfDetails build the screen, then reads the group key and owner details and wires the
 * extra buttons; an image path in the extras starts an upload right away. Each change is posted by
 * ServerQueryTask, and only when the server's reply matches does onServerReply write it to the
 * local tables and reload. newImageName and newImageLocalPath carry an image from uploadGroupImage
 * to that reply, and the member lists carry the members dialog's rows to the actions dialog.
 */
package com.tordaren.ridersapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;


import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The owner's view of a group: GroupPartOfDetails (the member's view) plus what only the owner
 * does. Renaming and the members' flags and removal are in the bar's menu; the image comes back
 * from ViewGroupDetails (more info, then UploadImage) as keyImagePath. Adding members opens
 * EditChatGroup, and the members list and more info are opened as the owner's caller.
 * Started with keychatKey (the group's key), and keyImagePath for a new image.
 */
public class GroupOwnedDetails extends GroupPartOfDetails {

    /**
     * Opened in onCreate; every local read, and every write after a server reply, goes through it.
     */
    private SQLiteDatabase database;
    /**
     * Read from the owner table and sent with each server query as the sender.
     */
    private String userPhone, ownerName;
    /**
     * groupName and groupImage come from the group's owner row in loadGroup and are read again
     * after each change.
     */
    private String groupChatKey, groupName, groupImage;
    // Members other than the owner, as listed in the members dialog.
    private ArrayList<String> memberPhones, memberNames;
    /**
     * These lists run parallel to memberPhones and memberNames: index i of each list describes the
     * same member, as filled by showMembersDialog.
     */
    private ArrayList<Integer> memberAdminInds, memberMsgEnabled;
    // The S3 name and local copy of an image being set; written to the table once the server agrees.
    private String newImageName, newImageLocalPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GroupPartOfDetails builds the screen and everything a member sees and does.
        super.onCreate(savedInstanceState);

        // Opened after super.onCreate, which has already built the views this method looks up.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
        String imagePath = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupChatKey = extras.getString("keychatKey");
            // Present when ViewGroupDetails comes back with an image chosen in UploadImage.
            imagePath = extras.getString("keyImagePath");
        }
        loadOwnerDetails();
        // loadGroup needs groupChatKey, so it follows the extras above.
        loadGroup();

        findViewById(R.id.add_rider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fab's own listener closes the open menu.
                findViewById(R.id.fab).performClick();

                // This screen stays open below EditChatGroup, unlike with the other two buttons,
                // which finish it.
                Intent myIntent = new Intent(getBaseContext(), EditChatGroup.class);
                myIntent.putExtra("callingActivity", "GroupOwnedDetails");
                myIntent.putExtra("keychatKey", groupChatKey);
                myIntent.putExtra("keyOwnerName", ownerName);
                myIntent.putExtra("keyMainActivityPhone", userPhone);
                myIntent.putExtra("keyGroupName", groupName);
                myIntent.putExtra("keyGroupImage", groupImage);
                startActivity(myIntent);
            }
        });

        findViewById(R.id.more_grp_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewGroupDetails comes back here itself, so this screen finishes.
                Intent myIntent = new Intent(GroupOwnedDetails.this, ViewGroupDetails.class);
                myIntent.putExtra("callingActivity", "GroupOwnedDetails");
                myIntent.putExtra("keyMainActivityPhone", userPhone);
                myIntent.putExtra("keyOwnerName", ownerName);
                myIntent.putExtra("keychatKey", groupChatKey);
                myIntent.putExtra("keyGroupName", groupName);
                startActivity(myIntent);
                finish();
            }
        });

        findViewById(R.id.see_all_members_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GroupMembersList's back returns to GroupOwnedDetails for this caller.
                Intent intent = new Intent(GroupOwnedDetails.this, GroupMembersList.class);
                // GroupMembersList reads the group from keyMainGroupKey and keyMainGroupName.
                intent.putExtra("keyMainGroupKey", groupChatKey);
                intent.putExtra("keyMainGroupName", groupName);
                intent.putExtra("callingActivity", "GroupOwnedDetails");
                startActivity(intent);
                finish();
            }
        });

        // "NOT_SELECTED" means no image was chosen.
        if (imagePath != null && !imagePath.equalsIgnoreCase("NOT_SELECTED")) {
            // Runs after loadOwnerDetails so userPhone and ownerName are set for the server query
            // that the upload triggers.
            uploadGroupImage(imagePath);
        }
    }

    /**
     * AES/CBC with PKCS5 padding. The key is the UTF-8 bytes of VALUE1 and the IV is the
     * Base64-decoded VALUE3. Any failure returns "DecryptionError".
     */
    private String decrypt(String enc_string) {
        String v1 = AppConstantsClass.VALUE1();
        String v3 = AppConstantsClass.VALUE3();
        try {
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(v3, Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(v1.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // The input is Base64 without line wraps; the decrypted bytes become text in the
            // platform default charset.
            byte[] original = cipher.doFinal(Base64.decode(enc_string, Base64.NO_WRAP));
            return new String(original);
        } catch (Exception ex) {
        }
        return "DecryptionError";
    }

    /** The signed-in user from the owner table (GroupPartOfDetails keeps its copy private). */
    private void loadOwnerDetails() {
        // The first row of the owner table is taken as the signed-in user; with no rows userPhone
        // and ownerName stay null.
        Cursor cursor = database.rawQuery("SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            userPhone = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            ownerName = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
        }
        cursor.close();
    }

    /** The group's name and image from its owner row. */
    private void loadGroup() {
        // Only the row with group_owner_ind = 1 is read; String.valueOf binds a missing key as the
        // text "null".
        Cursor cursor = database.rawQuery("SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND group_owner_ind = 1;",
                new String[]{String.valueOf(groupChatKey)});
        // With no owner row, groupName and groupImage keep their previous values.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
            groupImage = cursor.getString(cursor.getColumnIndexOrThrow("group_image"));
        }
        cursor.close();
    }

    /** Reloads this screen's copy and GroupPartOfDetails' header after a change. */
    private void reloadGroup() {
        loadGroup();
        // loadGroup runs too, so the next rename dialog starts from the new name.
        loadGroupOwnerAndMembers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only this menu is added; the superclass's onCreateOptionsMenu is not called.
        getMenuInflater().inflate(R.menu.menu_group_owned_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.rename_group_menu) {
            showRenameDialog();
            return true;
        }
        if (item.getItemId() == R.id.group_members_menu) {
            showMembersDialog();
            return true;
        }
        // Any other item is left to GroupPartOfDetails.
        return super.onOptionsItemSelected(item);
    }

    private void showRenameDialog() {
        final EditText nameEditText = new EditText(this);
        // Prefilled with the current name from loadGroup.
        nameEditText.setText(groupName);
        new AlertDialog.Builder(this)
                .setTitle("Rename group")
                .setView(nameEditText)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = nameEditText.getText().toString().trim();
                        // An empty name is rejected here; the dialog closes either way, because
                        // the Save button dismisses it.
                        if (newName.isEmpty()) {
                            Toast.makeText(getBaseContext(), "Please enter group name", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The new name travels in the task's values, so onServerReply can store it
                        // once the server answers "update_done".
                        new ServerQueryTask("rename", newName).execute(AppConstantsClass.ServerQueries.updateGroupNameQuery,
                                "passedGroupChatKey", groupChatKey,
                                "passedGroupName", newName,
                                "passedSenderPhone", userPhone,
                                "passedSenderName", ownerName);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Lists the members other than the owner; a tap offers that member's actions. */
    private void showMembersDialog() {
        // Rebuilt on each open, so the actions dialog indexes rows from the latest query.
        memberPhones = new ArrayList<>();
        memberNames = new ArrayList<>();
        memberAdminInds = new ArrayList<>();
        memberMsgEnabled = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Excludes the signed-in user's own row and sorts by name; the dialog's positions equal
        // the list indexes.
        Cursor cursor = database.rawQuery("SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND phoneno <> ? ORDER BY user_name ASC;",
                new String[]{String.valueOf(groupChatKey), String.valueOf(userPhone)});
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            int adminInd = cursor.getInt(cursor.getColumnIndexOrThrow("admin_ind"));
            int msgEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("msg_enabled"));
            memberPhones.add(cursor.getString(cursor.getColumnIndexOrThrow("phoneno")));
            memberNames.add(name);
            memberAdminInds.add(adminInd);
            memberMsgEnabled.add(msgEnabled);
            // For example, an admin with msg_enabled 0 is listed as "Name (admin) (messaging
            // disabled)".
            labels.add(name + (adminInd == 1 ? " (admin)" : "") + (msgEnabled == 1 ? "" : " (messaging disabled)"));
        }
        cursor.close();
        // A group with no other members shows a toast instead of an empty dialog.
        if (labels.isEmpty()) {
            Toast.makeText(getBaseContext(), "No members to display", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Group members")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMemberActionsDialog(which);
                    }
                })
                .show();
    }

    private void showMemberActionsDialog(final int position) {
        // position is the tapped row of showMembersDialog and indexes the four lists it filled.
        final String memberPhone = memberPhones.get(position);
        final int adminInd = memberAdminInds.get(position);
        final int msgEnabled = memberMsgEnabled.get(position);
        // The second and third labels name the opposite of the current flag, so tapping one asks
        // to switch it.
        String[] actions = new String[]{
                "Remove from group",
                adminInd == 1 ? "Dismiss as admin" : "Make admin",
                msgEnabled == 1 ? "Disable messaging" : "Enable messaging"};
        new AlertDialog.Builder(this)
                .setTitle(memberNames.get(position))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The phone is the task's only value; onServerReply deletes the
                            // member's rows once the reply is "deleted".
                            new ServerQueryTask("removeMember", memberPhone).execute(AppConstantsClass.ServerQueries.adminDeletedUserFromGroupsQuery,
                                    "passedGroupChatKey", groupChatKey,
                                    "passedDeletedUserPhone", memberPhone,
                                    "passedSenderPhone", userPhone,
                                    "passedSenderName", ownerName);
                        } else {
                            // Both flags are sent, one of them switched.
                            int newAdminInd = which == 1 ? 1 - adminInd : adminInd;
                            // 1 - x flips a 0/1 flag; e.g. adminInd 0 and msgEnabled 1 with which
                            // 1 send admin 1 and messaging 1.
                            int newMsgEnabled = which == 2 ? 1 - msgEnabled : msgEnabled;
                            // The values are phone, admin flag and messaging flag, in the order
                            // onServerReply reads them.
                            new ServerQueryTask("memberFlags", memberPhone, String.valueOf(newAdminInd), String.valueOf(newMsgEnabled))
                                    .execute(AppConstantsClass.ServerQueries.updateGroupMemberFlagsQuery,
                                            "passedGroupChatKey", groupChatKey,
                                            "passedMemberPhone", memberPhone,
                                            "passedAdminInd", String.valueOf(newAdminInd),
                                            "passedMsgEnabled", String.valueOf(newMsgEnabled),
                                            "passedSenderPhone", userPhone,
                                            "passedSenderName", ownerName);
                        }
                    }
                })
                .show();
    }

    /**
     * Copies the image UploadImage chose into the profile images folder under a new name, uploads
     * it to S3 as "ProfileImages/<name>" (where every screen downloads group images from), and
     * then sends that name to the server.
     */
    private void uploadGroupImage(String imagePath) {
        // The chat key without any "+" characters is passed as the name's prefix; the name is set
        // before the upload starts because the Runnable reads it.
        newImageName = RideImageUpload.newImageName(String.valueOf(groupChatKey).replace("+", ""), imagePath);
        boolean started = RideImageUpload.saveAndUpload(getApplicationContext(),
                decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                decrypt(AppConstantsClass.GeneralConstants.awsIdentityPoolId), imagePath, newImageName, new Runnable() {
                    @Override
                    public void run() {
                        new ServerQueryTask("image").execute(AppConstantsClass.ServerQueries.updateGroupImagePathQuery,
                                "passedGroupChatKey", groupChatKey,
                                "passedImagePath", newImageName,
                                "passedSenderPhone", userPhone,
                                "passedSenderName", ownerName);
                    }
                });
        if (started) {
            // The local copy's path, not the S3 name, is what onServerReply later writes to
            // group_image and main_group_image.
            newImageLocalPath = RideImageUpload.localImageFile(newImageName).getPath();
        }
    }

    /**
     * Applies a change the server agreed to the local tables, as the push service does for the
     * other members (types 13, 18 and 4), and refreshes the header.
     */
    private void onServerReply(String action, String reply, String[] values) {
        try {
            // A rename touches three tables keyed by this group: the member rows, the rides whose
            // main group it is, and the chat list.
            if (action.equals("rename") && reply.equalsIgnoreCase("update_done")) {
                database.execSQL("UPDATE ridersapp_group_members_table_local SET group_name = ? WHERE group_chatkey = ?;",
                        new Object[]{values[0], groupChatKey});
                database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET main_group_name = ? WHERE main_group_key = ?;",
                        new Object[]{values[0], groupChatKey});
                database.execSQL("UPDATE ridersapp_chats_updates_table_local SET group_name = ? WHERE chat_key = ?;",
                        new Object[]{values[0], groupChatKey});
                Toast.makeText(getBaseContext(), "Group name updated", Toast.LENGTH_LONG).show();
            } else if (action.equals("image") && reply.equalsIgnoreCase("update_done")) {
                // Writes the local path kept by uploadGroupImage, while the server received the S3
                // name.
                database.execSQL("UPDATE ridersapp_group_members_table_local SET group_image = ? WHERE group_chatkey = ?;",
                        new Object[]{newImageLocalPath, groupChatKey});
                database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET main_group_image = ? WHERE main_group_key = ?;",
                        new Object[]{newImageLocalPath, groupChatKey});
                Toast.makeText(getBaseContext(), "Group image updated", Toast.LENGTH_LONG).show();
            } else if (action.equals("removeMember") && reply.equalsIgnoreCase("deleted")) {
                // Ride rows are deleted before the member row; both deletes are limited to this
                // group.
                database.execSQL("DELETE FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND main_group_key = ?;",
                        new Object[]{values[0], groupChatKey});
                database.execSQL("DELETE FROM ridersapp_group_members_table_local WHERE phoneno = ? AND group_chatkey = ?;",
                        new Object[]{values[0], groupChatKey});
                Toast.makeText(getBaseContext(), "Member removed", Toast.LENGTH_LONG).show();
            } else if (action.equals("memberFlags") && reply.equalsIgnoreCase("update_done")) {
                // values[0] is the phone and values[1] and values[2] are the new flags, as built
                // in showMemberActionsDialog.
                database.execSQL("UPDATE ridersapp_group_members_table_local SET admin_ind = ?, msg_enabled = ? WHERE phoneno = ? AND group_chatkey = ?;",
                        new Object[]{values[1], values[2], values[0], groupChatKey});
                Toast.makeText(getBaseContext(), "Changes Saved", Toast.LENGTH_LONG).show();
            } else if (reply.equalsIgnoreCase("connection_error")) {
                Toast.makeText(getBaseContext(), "Connection Error", Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(getBaseContext(), "Could not update the group", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (SQLException e) {
        }
        // Reached after a matched reply, even if one of its writes threw.
        reloadGroup();
    }

    /**
     * Posts the name/value pairs after the query (plus api) form-encoded to the decrypted query
     * URL. The reply, or "connection_error" on a non-200 status or any exception, goes to
     * onServerReply with the task's action and values.
     */
    private class ServerQueryTask extends AsyncTask<String, Void, String> {
        private final String action;
        private final String[] values;

        /**
         * action picks the branch in onServerReply, and values carry what that branch writes.
         */
        private ServerQueryTask(String action, String... values) {
            this.action = action;
            this.values = values;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the encrypted query URL, decrypted here off the main thread; the
            // remaining params are name/value pairs in order.
            return FormPost.post(decrypt(params[0]), Arrays.copyOfRange(params, 1, params.length));
        }

        @Override
        protected void onPostExecute(String reply) {
            // Runs on the main thread, where onServerReply writes the tables, shows toasts and
            // reloads the header.
            onServerReply(action, reply, values);
        }
    }
}
