/*
 * Shows a group's details and member list from the local SQLite database, and lets a member leave
 * the group. onCreate reads the caller's extras, then looks in the members table for an owner row
 * for this phone; an owner coming back from UploadImage with a chosen image is sent straight on to
 * GroupOwnedDetails before any layout is set. Otherwise loadGroupDetails fills the fields from one
 * member row, loadMembers binds a cursor to the list, and the buttons are shown by role. Leaving
 * posts to the server in LeaveGroupTask and, on success, deletes the group's local rows and
 * restarts at the home screen. The database stays open for the activity's life and is closed, with
 * the members cursor, in onDestroy.
 */
package com.tordaren.ridersapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A group's details from the local tables (image, name, description, place, contact, start date
 * and members), and leaving the group. The group's owner also changes the image here: UploadImage
 * returns the chosen image to this screen, which hands it to GroupOwnedDetails.
 * Started by GroupPartOfDetails ("more info") and GroupOwnedDetails with callingActivity,
 * keyMainActivityPhone, keyOwnerName, keychatKey and keyGroupName; by UploadImage with
 * callingActivity "UploadImage", keyOwnerPhone, keyOwnerName, keychatKey, keyGroupName and
 * keyImagePath.
 */
public class ViewGroupDetails extends AppCompatActivity {

    /**
     * Opened in onCreate and used by every query here, including LeaveGroupTask's deletes; closed
     * in onDestroy.
     */
    private SQLiteDatabase database;
    /**
     * Decides which phone extra is read and where back goes.
     */
    private String callingActivity;
    private String userPhone, ownerName, groupChatKey, groupName;
    /**
     * True when the members table marks this phone as the group's owner; it picks the buttons, the
     * back target and the image forward.
     */
    private boolean groupOwner;
    /**
     * Kept open while the list adapter reads from it; closed in onDestroy.
     */
    private Cursor membersCursor;

    @Override
    protected void onDestroy() {
        // Null when onCreate forwarded to GroupOwnedDetails before loadMembers ran.
        if (membersCursor != null) {
            membersCursor.close();
        }
        database.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // GroupPartOfDetails stays open below this screen; the owner's screen and UploadImage
        // finished, so the group's screen is opened again.
        if ("GroupPartOfDetails".equalsIgnoreCase(callingActivity)) {
            finish();
            return;
        }
        // Only the chat key is passed; the reopened screen gets no phone or name extras from here.
        Intent intent = new Intent(ViewGroupDetails.this, groupOwner ? GroupOwnedDetails.class : GroupPartOfDetails.class);
        intent.putExtra("keychatKey", groupChatKey);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened before the early forward below, so the close in onDestroy has an open database on
        // every path.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        String imagePath = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            callingActivity = extras.getString("callingActivity");
            ownerName = extras.getString("keyOwnerName");
            groupChatKey = extras.getString("keychatKey");
            groupName = extras.getString("keyGroupName");
            // UploadImage returns the phone under keyOwnerPhone.
            if ("UploadImage".equalsIgnoreCase(callingActivity)) {
                userPhone = extras.getString("keyOwnerPhone");
                imagePath = extras.getString("keyImagePath");
            } else {
                userPhone = extras.getString("keyMainActivityPhone");
            }
        }

        // String.valueOf turns a missing extra into the text "null", so the bound argument is
        // never null, which rawQuery would reject; such a key matches no row and the user is
        // treated as a plain member.
        Cursor ownerCursor = database.rawQuery("SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND phoneno = ? AND group_owner_ind = 1;",
                new String[]{String.valueOf(groupChatKey), String.valueOf(userPhone)});
        groupOwner = ownerCursor.getCount() > 0;
        ownerCursor.close();

        // A chosen image goes to the owner's screen, which uploads it and sends it to the server.
        if (groupOwner && imagePath != null && !imagePath.equalsIgnoreCase("NOT_SELECTED")) {
            // "NOT_SELECTED" marks that no image was picked; the details are then shown as usual.
            // On this path the activity finishes, and onDestroy closes the database with no
            // members cursor open.
            Intent intent = new Intent(ViewGroupDetails.this, GroupOwnedDetails.class);
            intent.putExtra("keychatKey", groupChatKey);
            intent.putExtra("keyImagePath", imagePath);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_view_group_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // getColor(int) needs API 23; older versions get the colour parsed from the hex string
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle("Group Info");
        // The translucent flag is cleared and the bar-background flag set, because
        // setStatusBarColor only takes effect with the flags set this way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        // Details come first: loadGroupDetails replaces groupName from the database, and the exit
        // dialog and the leave toast use that value.
        loadGroupDetails();
        loadMembers();

        Button changeImageButton = findViewById(R.id.view_group_change_image_button);
        Button exitGroupButton = findViewById(R.id.view_group_exit_button);
        // The owner changes the image and does not leave; the members leave.
        if (groupOwner) {
            exitGroupButton.setVisibility(View.GONE);
        } else {
            changeImageButton.setVisibility(View.GONE);
        }

        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because this screen finishes here, the chosen image comes back as a new start of
                // this activity and is handled at the top of onCreate.
                Intent intent = new Intent(ViewGroupDetails.this, UploadImage.class);
                intent.putExtra("callingActivity", "ViewGroupDetails");
                intent.putExtra("keyMainActivityPhone", userPhone);
                intent.putExtra("keyOwnerName", ownerName);
                intent.putExtra("keychatKey", groupChatKey);
                intent.putExtra("keyGroupName", groupName);
                startActivity(intent);
                finish();
            }
        });

        exitGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ViewGroupDetails.this)
                        .setMessage("Exit group " + groupName + "?")
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs off the UI thread; the chat key and the phone become
                                // params[0] and params[1].
                                new LeaveGroupTask().execute(groupChatKey, userPhone);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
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
            byte[] original = cipher.doFinal(Base64.decode(enc_string, Base64.NO_WRAP));
            // new String uses the platform default charset, which is UTF-8 on Android.
            return new String(original);
        } catch (Exception ex) {
        }
        return "DecryptionError";
    }

    /** The group-wide columns, read from the owner's member row. */
    private void loadGroupDetails() {
        // Sorting by group_owner_ind DESC puts the owner row first; with no owner row, another
        // member's row is used and the "by" name is left off.
        Cursor cursor = database.rawQuery("SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? ORDER BY group_owner_ind DESC;",
                new String[]{String.valueOf(groupChatKey)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
            String groupImage = cursor.getString(cursor.getColumnIndexOrThrow("group_image"));
            String place = cursor.getString(cursor.getColumnIndexOrThrow("group_location_name"));
            String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            // Place and address are joined on two lines unless the address is empty or equal to
            // the place; an empty or null place shows the address alone.
            if (address != null && !address.isEmpty() && !address.equals(place)) {
                place = place == null || place.isEmpty() ? address : place + "\n" + address;
            }
            // String.valueOf turns a null contact name into the text "null"; the number and the
            // email each add a line only when non-empty, so a row with both gives three lines.
            String contact = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("group_contact_name")));
            String contactNo = cursor.getString(cursor.getColumnIndexOrThrow("group_contact_no"));
            String email = cursor.getString(cursor.getColumnIndexOrThrow("group_email"));
            if (contactNo != null && !contactNo.isEmpty()) {
                contact = contact + "\n" + contactNo;
            }
            if (email != null && !email.isEmpty()) {
                contact = contact + "\n" + email;
            }
            // A null created_date likewise shows as "null", with the owner's name added only when
            // the row read is the owner's.
            String started = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("created_date")));
            if (cursor.getInt(cursor.getColumnIndexOrThrow("group_owner_ind")) == 1) {
                started = started + " by " + cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            }

            ((TextView) findViewById(R.id.view_group_name_textView)).setText(groupName);
            ((TextView) findViewById(R.id.view_group_description_textView)).setText(cursor.getString(cursor.getColumnIndexOrThrow("group_description")));
            ((TextView) findViewById(R.id.view_group_place_textView)).setText(place);
            ((TextView) findViewById(R.id.view_group_contact_textView)).setText(contact);
            ((TextView) findViewById(R.id.view_group_started_textView)).setText(started);

            ImageView groupImageView = findViewById(R.id.view_group_image_imageView);
            // Clips the image to the view's outline, such as a rounded background shape.
            groupImageView.setClipToOutline(true);
            // A null or empty path passes a null model, for which Glide shows the placeholder
            // instead of loading a file.
            Glide.with(this)
                    .load(groupImage == null || groupImage.isEmpty() ? null : new File(groupImage))
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.placeholder))
                    .into(groupImageView);
        }
        cursor.close();
    }

    /** The members by name, each with their phone, and the count in the heading. */
    private void loadMembers() {
        // _id is selected because SimpleCursorAdapter needs that column; member_info is the phone
        // plus a role label, and an owner row never shows Admin because the first CASE branch
        // wins. The heading's count includes the owner.
        Cursor cursor = database.rawQuery("SELECT _id, user_name, phoneno || CASE WHEN group_owner_ind = 1 THEN '  Owner' "
                        + "WHEN admin_ind = 1 THEN '  Admin' ELSE '' END AS member_info "
                        + "FROM ridersapp_group_members_table_local WHERE group_chatkey = ? ORDER BY user_name ASC;",
                new String[]{String.valueOf(groupChatKey)});
        ((TextView) findViewById(R.id.view_group_members_textView)).setText(cursor.getCount() + " Members");
        ListView membersList = findViewById(R.id.view_group_members_listView);
        // The cursor is the adapter's data and must stay open; flags 0 means the adapter registers
        // no content observer and never requeries.
        membersCursor = cursor;
        membersList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"user_name", "member_info"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    /**
     * Leaves the group on the server (its push, type 10, tells the other members). On "deleted"
     * the group, its rides and its chat are removed here and the home screen opens.
     */
    private class LeaveGroupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread; FormPost.post gets the decrypted query string and two
            // form fields.
            return FormPost.post(decrypt(AppConstantsClass.ServerQueries.deleteUserFromGroupsQuery),
                    "passedGroupChatKey", params[0], "passedPhone", params[1]);
        }

        @Override
        protected void onPostExecute(String reply) {
            // Only "deleted" counts as success; "connection_error" and any other reply leave the
            // local rows untouched.
            if (reply.equalsIgnoreCase("deleted")) {
                try {
                    // The group's rides, its member rows and both chat tables' rows are deleted; a
                    // database error stops the remaining deletes but still leads to the toast and
                    // the home screen.
                    database.execSQL("DELETE FROM ridersapp_group_ride_details_table_local WHERE main_group_key = ?;", new Object[]{groupChatKey});
                    database.execSQL("DELETE FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;", new Object[]{groupChatKey});
                    database.execSQL("DELETE FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;", new Object[]{groupChatKey});
                    database.execSQL("DELETE FROM ridersapp_chats_detailed_table_local WHERE chat_key = ?;", new Object[]{groupChatKey});
                } catch (SQLException | IllegalStateException e) {
                }
                Toast.makeText(getBaseContext(), "You left " + groupName, Toast.LENGTH_LONG).show();
                // The group's screen below this one is closed too: the group is gone.
                Intent intent = new Intent(ViewGroupDetails.this, MainHomeActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so the home screen starts alone and
                // back cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (reply.equalsIgnoreCase("connection_error")) {
                Toast.makeText(getBaseContext(), "Connection Error", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), "Could not exit the group", Toast.LENGTH_LONG).show();
            }
        }
    }
}
