/*
 * Collects the form fields and the chosen contacts, then drives group creation as a chain of
 * asynchronous steps routed by onServerReply. The name check's reply starts
 * uploadImageAndCreateGroup. That method either calls createGroup directly or defers it until the
 * image upload's callback runs. The createGroup reply leads to saveGroupAndOpen. Fields set early
 * in the chain (member lists, chat key, creation date, image names) are read by later steps, so
 * readSelectedContacts must run before createGroup. The key and date must stay unchanged between
 * sending the group and storing it locally.
 */
package com.tordaren.ridersapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tordaren.imagecropper.CropImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates a group: name, description, place, members picked from the online contacts and an
 * optional image. The name is checked on the server first; the group is then created there and,
 * once the server answers "inserted", its member rows and a first chat line are stored locally.
 * Started with keyGroupType (registeredGroupType from the dashboard, chatGroupType from the chat
 * list); without it the group is a chat group.
 */
public class GetNewGroupDetails extends AppCompatActivity {

    /**
     * Opened in onCreate and used for the owner lookup, the contacts list and the local inserts.
     */
    private SQLiteDatabase database;
    /**
     * Taken from the first owner row. Both stay null when the owner table is empty.
     */
    private String ownerPhone, ownerName;
    /**
     * Set in onCreate, so it is never null. It picks the title, the back target and the screen
     * opened after creation.
     */
    private String groupType;
    /**
     * groupChatKey is set in uploadImageAndCreateGroup and createdDate in createGroup.
     * saveGroupAndOpen reuses both, so the local rows match what was sent.
     */
    private String groupName, groupDescription, groupPlace, groupChatKey, createdDate;
    // The picked image, copied into the external cache; null when none was picked.
    private String imagePath;
    // The image's file name on S3 and its local copy; "" when the group has no image.
    private String groupImageName = "";
    private String groupImageLocalPath = "";
    private ListView contactsList;
    /**
     * Held open for the adapter and for readSelectedContacts; it is closed in onDestroy.
     */
    private Cursor contactsCursor;
    private ImageView groupImageView;
    /**
     * Parallel lists: the same index gives one contact's phone and name.
     */
    private ArrayList<String> memberPhones, memberNames;

    @Override
    public void onBackPressed() {
        // Both callers finished their host, so back reopens it: the chat list for a chat group,
        // the dashboard otherwise.
        Intent intent = new Intent(GetNewGroupDetails.this, MainHomeActivity.class);
        // A chat group goes back to the chat fragment. Any other type opens MainHomeActivity with
        // no extra.
        if (groupType.equalsIgnoreCase(AppConstantsClass.GeneralConstants.chatGroupType)) {
            intent.putExtra("callNextFragment", "ChatFragment");
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_new_group_details);

        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // The default is set first, so a missing extra, or one that is null, keeps the chat type.
        groupType = AppConstantsClass.GeneralConstants.chatGroupType;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("keyGroupType") != null) {
            groupType = extras.getString("keyGroupType");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Context.getColor needs API 23. Older devices get a literal white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Any type other than registeredGroupType gets the chat title.
        getSupportActionBar().setTitle(groupType.equalsIgnoreCase(AppConstantsClass.GeneralConstants.registeredGroupType)
                ? "New Group" : "New Chat Group");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        // Must run before loadContacts, because the contacts query excludes ownerPhone.
        loadOwnerDetails();

        groupImageView = findViewById(R.id.new_group_image_imageView);
        groupImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back to onActivityResult.
                CropImage.startPickImageActivity(GetNewGroupDetails.this);
            }
        });

        contactsList = findViewById(R.id.new_group_contacts_listView);
        loadContacts();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the name is required. The description and place may be empty after
                // trimming.
                groupName = ((EditText) findViewById(R.id.new_group_name_editText)).getText().toString().trim();
                groupDescription = ((EditText) findViewById(R.id.new_group_description_editText)).getText().toString().trim();
                groupPlace = ((EditText) findViewById(R.id.new_group_place_editText)).getText().toString().trim();
                if (groupName.isEmpty()) {
                    Toast.makeText(getBaseContext(), "Please enter group name", Toast.LENGTH_LONG).show();
                    return;
                }
                // The selection is read now, before the asynchronous name check. Choosing no
                // contacts is allowed and creates a group with just the owner.
                readSelectedContacts();
                // The name is checked first; the group is created only when it is free.
                new ServerQueryTask("checkGroupName").execute(AppConstantsClass.ServerQueries.checkGroupNameUsageQuery,
                        "passedGroupName", groupName,
                        "passedGroupType", groupType);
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
        // Callers pass this string on unchanged. Used as a query URL, it makes FormPost fail to
        // parse it and reply "connection_error".
        return "DecryptionError";
    }

    private void loadOwnerDetails() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";", null);
        // Only the first row is read. With no rows, ownerPhone and ownerName stay null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ownerPhone = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            ownerName = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
        }
        cursor.close();
    }

    /**
     * Lists the online contacts other than the owner, by name. Tapping a row selects or deselects
     * it; the selection is read when the group is created.
     */
    private void loadContacts() {
        contactsCursor = database.rawQuery("SELECT * FROM " + AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName()
                + " WHERE " + AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn() + " <> ? ORDER BY "
                + AppConstantsClass.DatabaseNames.getLocalUsernameColumn() + " ASC;", new String[]{String.valueOf(ownerPhone)});
        // In multiple-choice mode the ListView toggles the checked state before calling the click
        // listener. isItemChecked therefore already shows the new state.
        contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactsList.setAdapter(new ContactsAdapter(this, contactsCursor, 0));
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setBackgroundColor(contactsList.isItemChecked(position) ? Color.GRAY : Color.TRANSPARENT);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor that the adapter still holds.
        if (contactsCursor != null) {
            contactsCursor.close();
        }
        super.onDestroy();
    }

    private void readSelectedContacts() {
        memberPhones = new ArrayList<>();
        memberNames = new ArrayList<>();
        // The array keeps an entry for every position ever tapped, with false for ones tapped off.
        // Tapping rows 2, 5 and then 2 again leaves {2:false, 5:true}, giving one member.
        SparseBooleanArray checked = contactsList.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                // Checked list positions match cursor rows, because the adapter binds list row i
                // from cursor row i.
                contactsCursor.moveToPosition(checked.keyAt(i));
                memberPhones.add(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn())));
                memberNames.add(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn())));
            }
        }
    }

    /**
     * Binds one contact per row: name, phone and a circular profile photo.
     */
    private class ContactsAdapter extends CursorAdapter {
        private final LayoutInflater cursorInflater;

        private ContactsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            cursorInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return cursorInflater.inflate(R.layout.new_chat_group_layout_file, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.listView_new_chat_group_Name)).setText(cursor.getString(cursor.getColumnIndexOrThrow("username")));
            ((TextView) view.findViewById(R.id.listView_new_chat_group_Phone)).setText(cursor.getString(cursor.getColumnIndexOrThrow("phoneno")));
            String profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            ImageView photoImage = view.findViewById(R.id.imageView_contacts_new_grp);
            photoImage.setClipToOutline(true);
            // A null path gives Glide a null model. With no fallback or error drawable set, the
            // placeholder is shown.
            Glide.with(GetNewGroupDetails.this)
                    .load(profileImagePath == null ? null : new File(profileImagePath))
                    .apply(new RequestOptions().circleCrop().placeholder(R.drawable.placeholder))
                    .into(photoImage);
            // A reused row keeps the highlight of its own position only.
            view.setBackgroundColor(contactsList.isItemChecked(cursor.getPosition()) ? Color.GRAY : Color.TRANSPARENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's content Uri is copied into the external cache so it can be uploaded as a file.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri pickedImage = data.getData();
            try {
                ContentResolver cr = getContentResolver();
                // Only a GIF keeps its extension. PNG, JPEG or an unknown type all become ".jpg",
                // so image/png is saved as "rider_<millis>.jpg".
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(pickedImage));
                File imageFile = new File(getExternalCacheDir(), "rider_" + System.currentTimeMillis()
                        + ("gif".equalsIgnoreCase(ext) ? ".gif" : ".jpg"));
                copyStream(cr.openInputStream(pickedImage), imageFile);
                // Set only after the copy succeeds, so a failed pick keeps any image chosen
                // earlier.
                imagePath = imageFile.getPath();
                Glide.with(this).load(imageFile)
                        .apply(new RequestOptions().centerCrop().placeholder(R.drawable.placeholder))
                        .into(groupImageView);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Not selected", Toast.LENGTH_LONG).show();
            }
        } else {
            // A cancelled pick also shows this toast and leaves any earlier imagePath unchanged.
            Toast.makeText(getApplicationContext(), "Not selected", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the stream into target, creating its folder if needed. Both streams are closed, and
     * the input is closed even when the output file cannot be opened.
     */
    private static void copyStream(InputStream in, File target) throws IOException {
        File folder = target.getAbsoluteFile().getParentFile();
        if (folder != null) {
            // The result of mkdirs is not checked. If the folder is still missing,
            // FileOutputStream throws and the caller's catch shows the toast.
            folder.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int read;
                // read returns -1 at end of stream. Only the bytes actually read are written each
                // time.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * With a picked image, copies it into the profile images folder under the name it gets on S3
     * ("ProfileImages/<name>", where every screen downloads group images from) and uploads it; the
     * group is created once the upload completes. Without one the group is created at once.
     */
    private void uploadImageAndCreateGroup() {
        // With owner "+4712" at time 1000, the key is "4712_1000".
        groupChatKey = String.valueOf(ownerPhone).replace("+", "") + "_" + System.currentTimeMillis();
        if (imagePath == null) {
            createGroup();
            return;
        }
        // The extension comes from the cache copy, so "…/rider_99.jpg" becomes "4712_1000.jpg".
        groupImageName = groupChatKey + imagePath.substring(imagePath.lastIndexOf("."));
        // The Runnable is how createGroup runs after the upload. groupImageLocalPath is set only
        // when saveAndUpload returns true. Otherwise the local rows store "" while groupImageName
        // still holds the S3 name.
        boolean started = RideImageUpload.saveAndUpload(getApplicationContext(),
                decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                decrypt(AppConstantsClass.GeneralConstants.awsIdentityPoolId), imagePath, groupImageName, new Runnable() {
                    @Override
                    public void run() {
                        createGroup();
                    }
                });
        if (started) {
            groupImageLocalPath = RideImageUpload.localImageFile(groupImageName).getPath();
        }
    }

    /**
     * Sends the group with one entry per member, the owner first (owner and admin), in the keys
     * EditChatGroup sends for added members.
     */
    private void createGroup() {
        // The date uses the device's time zone. It goes into both the JSON and the local rows.
        createdDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray members = new JSONArray();
        try {
            // Flag 1 marks the owner and 0 marks every chosen contact. memberJson writes the same
            // flag to both groupOwnerInd and adminInd.
            members.put(memberJson(ownerPhone, ownerName, 1));
            for (int i = 0; i < memberPhones.size(); i++) {
                members.put(memberJson(memberPhones.get(i), memberNames.get(i), 0));
            }
            JSONObject passedObj = new JSONObject();
            // The array is wrapped under the table's name, and the whole object is sent as one
            // string field.
            passedObj.put("ridersapp_groups_table", members);
            new ServerQueryTask("createGroup").execute(AppConstantsClass.ServerQueries.createNewGroupQuery,
                    "passedJSONGroup", passedObj.toString(),
                    "passedSenderPhone", ownerPhone,
                    "passedSenderName", ownerName);
        } catch (JSONException e) {
        }
    }

    /**
     * Every entry repeats the group-wide fields. Only the phone, the name and the owner/admin flag
     * differ between members.
     */
    private JSONObject memberJson(String phone, String name, int ownerInd) throws JSONException {
        JSONObject member = new JSONObject();
        member.put("phoneno", phone);
        member.put("userName", name);
        member.put("groupOwnerInd", ownerInd);
        member.put("createdDate", createdDate);
        member.put("address", groupPlace);
        member.put("groupLocationName", groupPlace);
        // The coordinates, public flag, empty e-mail and enabled messages are fixed values.
        // saveGroupAndOpen stores the same constants locally.
        member.put("addressLatitude", 0.0);
        member.put("addressLongitude", 0.0);
        member.put("groupEmail", "");
        member.put("groupContactName", ownerName);
        member.put("groupContactNo", ownerPhone);
        member.put("groupPublicInd", 0);
        member.put("groupDescription", groupDescription);
        member.put("msgEnabled", 1);
        member.put("adminInd", ownerInd);
        member.put("groupType", groupType);
        member.put("groupName", groupName);
        member.put("groupChatKey", groupChatKey);
        member.put("groupImage", groupImageName);
        return member;
    }

    private void onServerReply(String action, String reply) {
        // "GROUP_NAME_USED" is handled for either action, so a name taken between the check and
        // creation still shows this toast.
        if (reply.equalsIgnoreCase("GROUP_NAME_USED")) {
            Toast.makeText(getBaseContext(), "Group name already in use, please choose another", Toast.LENGTH_LONG).show();
        } else if (action.equals("checkGroupName") && reply.equalsIgnoreCase("GROUP_NAME_AVAILABLE")) {
            uploadImageAndCreateGroup();
        } else if (action.equals("createGroup") && reply.equalsIgnoreCase("inserted")) {
            saveGroupAndOpen();
        } else {
            Toast.makeText(getBaseContext(), "Connection Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores a member row per member as EditChatGroup does (the owner's with group_owner_ind and
     * admin_ind 1), adds the first line of the group's chat, and opens the group: a registered
     * group in GroupOwnedDetails, a chat group in its chat.
     */
    private void saveGroupAndOpen() {
        // Fixed columns are written as literals here, matching memberJson. The member-specific
        // columns are bound per row.
        String insertQuery = "INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,created_date,address,"
                + "group_location_name,address_latitude,address_longitude,group_email,group_contact_name,group_contact_no,public_ind,"
                + "group_description,admin_ind,group_type,msg_enabled,group_name,group_chatkey,group_image) "
                + "VALUES(?,?,?,?,?,?,0,0,'',?,?,0,?,?,?,1,?,?,?);";
        // Copies are used, so putting the owner at index 0 leaves memberPhones holding only the
        // chosen contacts.
        ArrayList<String> phones = new ArrayList<>(memberPhones);
        ArrayList<String> names = new ArrayList<>(memberNames);
        phones.add(0, ownerPhone);
        names.add(0, ownerName);
        for (int i = 0; i < phones.size(); i++) {
            int ownerInd = i == 0 ? 1 : 0;
            // Each row has its own try, so one failed insert does not stop the remaining members.
            try {
                // The local rows get the local image path, not the S3 name that was sent to the
                // server.
                database.execSQL(insertQuery, new Object[]{phones.get(i), names.get(i), ownerInd, createdDate, groupPlace, groupPlace,
                        ownerName, ownerPhone, groupDescription, ownerInd, groupType, groupName, groupChatKey, groupImageLocalPath});
            } catch (SQLException e) {
            }
        }

        // The timestamp is UTC, to the millisecond, in "yyyy-MM-dd HH:mm:ss.SSS" form.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String chatDateTime = utcFormat.format(new Date());
        String message = "Group " + groupName + " created";
        try {
            // The summary table and the detailed table get the same message, chat key and time, so
            // the chat list entry and the first message match.
            database.execSQL("INSERT INTO ridersapp_chats_updates_table_local (sender_phoneno,sender_name,last_Chat,unread_count,"
                            + "unread_img_count,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path,"
                            + "group_chat_ind,group_name,chat_key,chat_date_time,msg_notifications,sender_profile_img) "
                            + "VALUES(?,?,?,0,0,'','','','',2,'',1,?,?,?,1,?);",
                    new Object[]{ownerPhone, ownerName, message, groupName, groupChatKey, chatDateTime, groupImageLocalPath});
            database.execSQL("INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone,"
                            + "receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name,chat_key,"
                            + "chat_date_time,is_received) VALUES(?,?,?,'','','','',2,'',1,?,?,?,1);",
                    new Object[]{ownerPhone, ownerName, message, groupName, groupChatKey, chatDateTime});
        } catch (SQLException e) {
        }

        Intent intent;
        // Only a registered group opens GroupOwnedDetails. Any other type opens the new group's
        // chat.
        if (groupType.equalsIgnoreCase(AppConstantsClass.GeneralConstants.registeredGroupType)) {
            intent = new Intent(getApplicationContext(), GroupOwnedDetails.class);
            intent.putExtra("keychatKey", groupChatKey);
        } else {
            intent = new Intent(getApplicationContext(), DetailedChats.class);
            intent.putExtra("keyMainActivityPhone", ownerPhone);
            intent.putExtra("keyOwnerName", ownerName);
            intent.putExtra("keychatKey", groupChatKey);
            intent.putExtra("keyOtherPhone", "");
            intent.putExtra("keyOtherName", "");
            intent.putExtra("keyGroupName", groupName);
            intent.putExtra("callingActivity", "GetNewGroupDetails");
        }
        startActivity(intent);
        // This screen is finished, so back from the opened screen does not return to the completed
        // form.
        finish();
    }

    /**
     * Posts the name/value pairs after the query (plus api) form-encoded to the decrypted query
     * URL. The reply, or "connection_error" on a non-200 status or any exception, goes to
     * onServerReply with the task's action.
     */
    private class ServerQueryTask extends AsyncTask<String, Void, String> {
        /**
         * Names the step ("checkGroupName" or "createGroup") that onServerReply uses to route the
         * reply.
         */
        private final String action;

        private ServerQueryTask(String action) {
            this.action = action;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the encrypted query URL. The remaining parameters are the name/value
            // pairs.
            return FormPost.post(decrypt(params[0]), Arrays.copyOfRange(params, 1, params.length));
        }

        @Override
        protected void onPostExecute(String reply) {
            // Runs on the main thread, where onServerReply shows toasts, starts the next task or
            // opens the next screen.
            onServerReply(action, reply);
        }
    }
}
