/*
 * Lets the user add contacts to an existing group chat. onCreate reads the owner and group from
 * the intent extras. loadContacts then reads the group's local member rows, lists the online-user
 * rows whose phone numbers are not among them, and wires up the list and the floating button. Each
 * check in the list rebuilds a pipe-separated selection; the button turns that selection into a
 * JSON array, and GroupUpdateTask posts it to a server address obtained through decrypt. On an
 * "inserted" reply the new members are written locally, and sendMessageAndOpenChat records an
 * announcement message and opens DetailedChats.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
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
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes state between onCreate, the list click handler, the button handler and GroupUpdateTask
 * through the fields below. Each stage reads what the previous stage left in them rather than
 * receiving it as an argument.
 */
public class EditChatGroup extends AppCompatActivity {

    private ListView contactsList;
    private TextView emptyText;
    private SQLiteDatabase db;
    private String ownerPhone;
    private String ownerName;
    private String chatKey;
    private String groupName;
    /**
     * Full image path taken from the extras; it is written into the local member rows, while
     * groupImageName goes to the server.
     */
    private String groupImage;
    private TextView nameText;
    private TextView phoneText;
    private ImageView photoImage;
    private ContactsAdapter cla;
    /**
     * Pipe-joined names of the checked contacts followed by the owner, rebuilt on every list
     * click; it runs parallel to selectedPhones.
     */
    private String selectedNames;
    /**
     * Holds the SQL placeholder list built in loadContacts, one "?" per existing member, such as
     * "?,?" for two members.
     */
    private StringBuffer outputBuffer;
    private String selectedPhones;
    private Cursor contactsCursor;
    private SparseBooleanArray sparseBooleanArray;
    private ArrayList<String> selected_itemsList;
    /**
     * Parallel arrays split from selectedPhones and selectedNames, so index i of each describes
     * the same person and the owner is the last entry; they stay null until the first list click.
     */
    private String[] memberPhones , memberNames;
    /**
     * Counts the owner as well, so two checked contacts give 3.
     */
    private int memberCount;
    private String createdDate,  groupType;
    private String address,  groupLocationName;
    private double addressLatitude, addressLongitude;
    private String groupEmail, groupContactName,  groupContactNo;
    private String groupDescription;
    /**
     * Last path segment of groupImage, for example "img.jpg" from "/a/b/img.jpg".
     */
    private String groupImageName;
    private int publicInd;
    /**
     * Collects the names of the members actually sent to the server, one per line, for the
     * announcement message built after an "inserted" reply.
     */
    private StringBuilder addedNames;

    @Override
    public void onBackPressed() {
        // Closes the screen directly without calling super, and the toolbar navigation click also
        // lands here, so both exits behave the same way.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_chat_group);

        // One database handle serves loadContacts, the adapter's cursor, the member inserts in
        // onPostExecute and the chat inserts in sendMessageAndOpenChat.
        db  = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }else{
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View customView = getLayoutInflater().inflate(R.layout.chat_action_bar_layout,null);
        ImageView back_btn = (ImageView)customView.findViewById(R.id.chat_activity_actionbar_image1);
        TextView callerNameTextview = (TextView)customView.findViewById(R.id.chat_activity_actionbar_appName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(this.getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(EditChatGroup.this,R.color.colorBlueTheme4Dark));
        }
        // Requires the starting intent to carry extras that include a callingActivity string;
        // without them the calls below throw.
        Bundle bundle = getIntent().getExtras();
        // The callers pass the same extras (GroupPartOfDetails' add rider as GroupOwnedDetails'). For
        // any other callingActivity value the group fields stay null.
        if(bundle.getString("callingActivity").equalsIgnoreCase("DetailedChats")) {
            this.ownerPhone = bundle.getString("keyMainActivityPhone");
            this.ownerName = bundle.getString("keyOwnerName");
            this.chatKey = bundle.getString("keychatKey");
            this.groupName = bundle.getString("keyGroupName");
            this.groupImage = bundle.getString("keyGroupImage");
            // lastIndexOf returns -1 when there is no slash, so substring(0) then keeps the whole
            // string as the name.
            int n = this.groupImage.lastIndexOf("/");
            this.groupImageName = this.groupImage.substring(n + 1);
        }
        if(bundle.getString("callingActivity").equalsIgnoreCase("GroupOwnedDetails") || bundle.getString("callingActivity").equalsIgnoreCase("GroupPartOfDetails")){
            this.ownerPhone = bundle.getString("keyMainActivityPhone");
            this.ownerName = bundle.getString("keyOwnerName");
            this.chatKey = bundle.getString("keychatKey");
            this.groupName = bundle.getString("keyGroupName");
            this.groupImage = bundle.getString("keyGroupImage");
            int n = this.groupImage.lastIndexOf("/");
            this.groupImageName = this.groupImage.substring(n + 1);
        }
        // Both views must be assigned before loadContacts, which fills one or the other depending
        // on whether any contacts remain.
        this.contactsList = (ListView)findViewById(R.id.editChatGroup_Listview);
        this.emptyText = (TextView)findViewById(R.id.editChatGroup_textview);
        loadContacts();
    }

    /**
     * Base64-decodes the IV and the ciphertext, uses the UTF-8 bytes of VALUE1 as the AES key, and
     * decrypts in CBC mode with PKCS5 padding. Any exception is swallowed, and the fixed fallback
     * text is returned in its place.
     */
    private String decrypt(String enc_string) {
        String v1 = AppConstantsClass.VALUE1();
        String v3 = AppConstantsClass.VALUE3();
        try {
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(v3, Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(
                    v1.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(Base64.decode(enc_string, Base64.NO_WRAP));

            return new String(original);
        } catch (Exception ex) {
        }
        // When the fallback reaches GroupUpdateTask, the URL constructor rejects it and the task
        // reports connection_error.
        return "DecryptionError";
    }

    /**
     * Binds one row per cursor row from the online-user table; the cursor must supply the
     * username, phoneno and profile_image_path columns.
     */
    private class ContactsAdapter extends CursorAdapter {
        private LayoutInflater cursorInflater;

        private ContactsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.cursorInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return this.cursorInflater.inflate(R.layout.new_chat_group_layout_file, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // getColumnIndexOrThrow throws if the cursor lacks one of these columns, rather than
            // returning -1.
            String other_user_name = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            String other_user_phoneNo = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
            String profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));

            // These activity fields are overwritten on every bind, so after a scroll they refer to
            // whichever row was bound last.
            EditChatGroup.this.nameText = (TextView) view.findViewById(R.id.listView_new_chat_group_Name);
            EditChatGroup.this.phoneText = (TextView) view.findViewById(R.id.listView_new_chat_group_Phone);
            EditChatGroup.this.photoImage = (ImageView) view.findViewById(R.id.imageView_contacts_new_grp);
            EditChatGroup.this.nameText.setText(other_user_name);
            EditChatGroup.this.phoneText.setText(other_user_phoneNo);
            // Maps the EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
            // ROTATE_270 gives 270; normal, flipped or missing tags leave 0.
            int rotation = 0;
            if (profileImagePath != null && !profileImagePath.equalsIgnoreCase("")) {
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(profileImagePath);
                } catch (IOException e) {
                }
                // If ExifInterface could not open the file, orientation stays UNDEFINED and
                // matches no case, so rotation remains 0.
                int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                if (ei != null) {
                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                }
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }

            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory rounds the sample size down to a power of two, so 3 decodes at half
            // size, and a 1200-pixel-wide photo is loaded 600 pixels wide.
            options.inSampleSize = 3;
            Bitmap profile_bmp = BitmapFactory.decodeFile(profileImagePath, options);
            // The rotation is applied to the ImageView rather than to the decoded bitmap, so the
            // bitmap keeps its stored orientation.
            EditChatGroup.this.photoImage.setRotation(rotation);
            EditChatGroup.this.photoImage.setClipToOutline(true);
            EditChatGroup.this.photoImage.setImageBitmap(profile_bmp);
            int position = cursor.getPosition();
        }

        /**
         * Every position gets its own view type, so a recycled view is only handed back to the
         * same position. This needs a count above zero, which holds because the adapter is created
         * only when the cursor has rows.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Reads the group's member rows to build both the exclusion list and the group details that
     * are later sent to the server and written locally. It then lists the remaining contacts
     * sorted by user name and installs the click and button handlers.
     */
    private void loadContacts() {
        this.outputBuffer = new StringBuffer();
        String memberPhonesArray = "";
        ArrayList<String> memberPhoneArgs = new ArrayList<String>();
        String phoneMembersQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey=?;";
        Cursor phoneMembersCursor = this.db.rawQuery(phoneMembersQuery, new String[]{this.chatKey});
        // Each member row adds one placeholder and one argument; members 111 and 222 give "(?,?)"
        // with the arguments [111, 222].
        if(phoneMembersCursor.getCount()> 0) {
            while (phoneMembersCursor.moveToNext()) {
                String isCurrentUserId = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("phoneno"));
                this.outputBuffer.append(this.outputBuffer.length() == 0 ? "?" : ",?");
                memberPhoneArgs.add(isCurrentUserId);
                // The group detail fields are reassigned on every row, so the values from the last
                // member row read are the ones kept.
                this.createdDate = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("created_date"));
                this.address = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("address"));
                this.groupLocationName = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("group_location_name"));
                this.addressLatitude = phoneMembersCursor.getDouble(phoneMembersCursor.getColumnIndexOrThrow("address_latitude"));
                this.addressLongitude = phoneMembersCursor.getDouble(phoneMembersCursor.getColumnIndexOrThrow("address_longitude"));
                this.groupEmail = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("group_email"));
                this.groupContactName = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("group_contact_name"));
                this.groupContactNo = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("group_contact_no"));
                this.groupDescription = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("group_description"));
                this.groupType = phoneMembersCursor.getString(phoneMembersCursor.getColumnIndexOrThrow("group_type"));
                this.publicInd = phoneMembersCursor.getInt(phoneMembersCursor.getColumnIndexOrThrow("public_ind"));
            }
            memberPhonesArray = "(" + this.outputBuffer.toString() + ")";
        }
        String[] columnstocopy = new String[]{AppConstantsClass.DatabaseNames.getLocalUsernameColumn(),AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()};
        // The placeholders and memberPhoneArgs are built in the same loop, so their counts always
        // match and the phone numbers bind as parameters rather than being pasted into the SQL
        // text.
        this.contactsCursor = this.db.rawQuery("SELECT * FROM " +AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName()+" WHERE "+AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()+" NOT IN "+memberPhonesArray+" ORDER BY "+AppConstantsClass.DatabaseNames.getLocalUsernameColumn()+" ASC;", memberPhoneArgs.toArray(new String[0]));
        // With no rows the adapter is never set, so the list stays empty and only the message text
        // is shown.
        if(this.contactsCursor.getCount()> 0) {
            this.cla = new ContactsAdapter(getBaseContext(), this.contactsCursor, 0);
            // Any number of rows can stay checked.
            this.contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            this.contactsList.setAdapter(this.cla);
        }
        else{
            this.emptyText.setText("No Contacts to display");
        }

        // Rebuilds the whole selection from the list's checked positions on every click instead of
        // adding or removing only the clicked row.
        this.contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                EditChatGroup.this.selectedPhones = "";
                EditChatGroup.this.selectedNames = "";
                EditChatGroup.this.memberCount = 0;
                EditChatGroup.this.selected_itemsList = new ArrayList();
                // The checked-positions array can keep entries whose value is false for rows that
                // were unchecked, which is why valueAt is tested before a row is read.
                EditChatGroup.this.sparseBooleanArray = EditChatGroup.this.contactsList.getCheckedItemPositions();
                for (int i = 0; i < EditChatGroup.this.sparseBooleanArray.size(); i++) {
                    int current_position = EditChatGroup.this.sparseBooleanArray.keyAt(i);
                    // child views are indexed from the first visible row, not from the adapter start
                    View row = EditChatGroup.this.contactsList.getChildAt(current_position - EditChatGroup.this.contactsList.getFirstVisiblePosition());
                    if (row != null) {
                        if (EditChatGroup.this.contactsList.isItemChecked(current_position)) {
                            // Highlights rows that are checked and clears rows that are not; rows
                            // scrolled out of view have no child and are skipped.
                            row.setBackgroundColor(-7829368);
                        } else if (!EditChatGroup.this.contactsList.isItemChecked(current_position)) {
                            row.setBackgroundColor(0);
                        }
                    }
                    if (EditChatGroup.this.sparseBooleanArray.valueAt(i)) {
                        // The adapter is backed by this same cursor, so a list position is also a
                        // cursor position, and moving to it reads the clicked contact.
                        EditChatGroup.this.contactsCursor.moveToPosition(current_position);
                        String phoneNo = EditChatGroup.this.contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()));
                        String userName = EditChatGroup.this.contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn()));
                        EditChatGroup.this.selectedPhones = EditChatGroup.this.selectedPhones + phoneNo + "|";
                        EditChatGroup.this.selectedNames = EditChatGroup.this.selectedNames + userName + "|";
                    }
                }
                // The owner is always appended last; checking 111 and 222 with owner 999 gives
                // "111|222|999|".
                EditChatGroup.this.selectedPhones = EditChatGroup.this.selectedPhones + ownerPhone+"|";
                EditChatGroup.this.selectedNames = EditChatGroup.this.selectedNames + ownerName+"|";
                // String.split drops the trailing empty piece, so "111|222|999|" becomes three
                // entries and memberCount is 3.
                EditChatGroup.this.memberPhones = EditChatGroup.this.selectedPhones.split("\\|");
                EditChatGroup.this.memberNames = EditChatGroup.this.selectedNames.split("\\|");
                EditChatGroup.this.memberCount = EditChatGroup.this.memberPhones.length;
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String grpName = EditChatGroup.this.groupName;
                String chatKey = EditChatGroup.this.chatKey;
                int i;
                JSONArray ridersapp_groups_table_array;
                ridersapp_groups_table_array = new JSONArray();
                addedNames = new StringBuilder();
                // memberPhones stays null until the list has been clicked at least once, which
                // leads to the same message as selecting nobody.
                if (EditChatGroup.this.memberPhones != null) {
                    // A length of 1 means only the owner was appended, so no contact is checked.
                    if (EditChatGroup.this.memberPhones.length == 1 || EditChatGroup.this.memberPhones.length == 0) {
                        Toast.makeText(EditChatGroup.this.getBaseContext(), "Select at least one contact", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Every index adds one object to the array. The owner's index, and any entry
                    // equal to ownerPhone, is put as an empty object, and its name is not added to
                    // addedNames.
                    for (i = 0; i < EditChatGroup.this.memberPhones.length; i++) {
                        JSONObject member = new JSONObject();
                        try {
                            if(!EditChatGroup.this.memberPhones[i].equalsIgnoreCase(ownerPhone)) {
                                member.put("phoneno", EditChatGroup.this.memberPhones[i]);
                                member.put("userName", EditChatGroup.this.memberNames[i]);
                                member.put("groupOwnerInd", 0);
                                member.put("createdDate", EditChatGroup.this.createdDate);
                                member.put("address", EditChatGroup.this.address);
                                member.put("groupLocationName", EditChatGroup.this.groupLocationName);
                                member.put("addressLatitude", 12.8580399);
                                member.put("addressLongitude", 77.5913142);
                                member.put("groupEmail", EditChatGroup.this.groupEmail);
                                member.put("groupContactName", EditChatGroup.this.groupContactName);
                                member.put("groupContactNo", EditChatGroup.this.groupContactNo);
                                member.put("groupPublicInd", EditChatGroup.this.publicInd);
                                member.put("groupDescription", EditChatGroup.this.groupDescription);
                                member.put("msgEnabled", 1);
                                member.put("adminInd", 0);
                                member.put("groupType", EditChatGroup.this.groupType);
                                member.put("groupName", grpName);
                                member.put("groupChatKey", chatKey);
                                member.put("groupImage", EditChatGroup.this.groupImageName);
                                // Only names sent as new members are collected, so the owner never
                                // appears in the announcement.
                                addedNames.append(EditChatGroup.this.memberNames[i]);
                                addedNames.append("\n");

                            }
                        } catch (JSONException e) {
                        }
                        ridersapp_groups_table_array.put(member);
                    }
                    JSONObject passedObj = new JSONObject();
                    try {
                        // The server receives the array under this key, wrapped in a single
                        // object.
                        passedObj.put("ridersapp_updated_members_table",ridersapp_groups_table_array);
                    } catch (JSONException e) {
                    }
                    GroupUpdateTask groupUpdateTask = new GroupUpdateTask();
                    String jsonString = passedObj.toString();
                    // execute runs doInBackground off the main thread, and onPostExecute later
                    // runs back on it with the server's reply.
                    groupUpdateTask.execute(jsonString);
                }
                else{
                    Toast.makeText(EditChatGroup.this.getBaseContext(), "Select at least one contact", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts the member JSON and the sender's details as a form body and returns either the
     * concatenated response text or connection_error.
     */
    private class GroupUpdateTask extends AsyncTask <String , Void , String>{

        URL ul;
        StringBuilder myresponse;
        HttpsURLConnection urlConnection;
        @Override
        protected String doInBackground(String... urls) {
            // The single argument is the JSON body, not an address; the address comes from
            // decrypting updateGroupQuery.
            String JSONmessage = urls[0];
            String urlToQuery = AppConstantsClass.ServerQueries.updateGroupQuery;
            String urlFinal = decrypt(urlToQuery);
            try
            {
                // Builds an application/x-www-form-urlencoded body with four fields, each name and
                // value URL-encoded as UTF-8.
                String data = URLEncoder.encode("passedJSONGroup", "UTF-8") + "="
                        + URLEncoder.encode(JSONmessage, "UTF-8");
                data += "&" + URLEncoder.encode("passedSenderPhone", "UTF-8") + "="
                        + URLEncoder.encode(ownerPhone, "UTF-8");
                data += "&" + URLEncoder.encode("passedSenderName", "UTF-8") + "="
                        + URLEncoder.encode(ownerName, "UTF-8");
                data += "&" + URLEncoder.encode("api", "UTF-8") + "="
                        + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                ul = new URL(urlFinal);
                // The cast requires the decrypted address to use https; any other scheme throws
                // here, and the catch turns that into connection_error.
                urlConnection = (HttpsURLConnection) ul.openConnection();
                urlConnection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(data);
                wr.flush();
                // Any status other than 200 is reported the same way as a network exception.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader in = new BufferedReader(isr);
                    String inputLine;
                    myresponse = new StringBuilder();
                    // readLine strips line breaks, so a reply of several lines is joined into one
                    // string; a single "inserted" line comes through unchanged.
                    while ((inputLine = in.readLine()) != null) {
                        myresponse.append(inputLine);
                    }
                } else {
                    return "connection_error";
                }
            }catch(Exception e){
                return "connection_error";
            }
            return myresponse.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // Only an "inserted" reply, compared ignoring case, updates the local data; any other
            // reply except connection_error is ignored without a message.
            if(s.equalsIgnoreCase("inserted")){
                // Reads memberPhones and memberNames from the activity when the reply arrives, so
                // it uses the selection as it stands at that moment.
                for (int i = 0; i < memberPhones.length; i++) {
                    // Skips the owner in the same way as the request loop, so the local rows match
                    // the members that were sent.
                    if(!memberPhones[i].equalsIgnoreCase(ownerPhone)) {
                        String InsertGroupQuery = "INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,created_date,address,group_location_name,address_latitude,address_longitude,group_email,group_contact_name,group_contact_no,public_ind,group_description,admin_ind,group_type,msg_enabled,group_name,group_chatkey,group_image) VALUES(?,?,0,?,?,?,?,?,?,?,?,?,?,0,?,1,?,?,?);";
                        try{
                            // Each row is inserted on its own, and an SQLException on one row is
                            // swallowed without stopping the others or the chat step below.
                            db.execSQL(InsertGroupQuery, new Object[]{memberPhones[i], memberNames[i], createdDate, address, groupLocationName, addressLatitude, addressLongitude, groupEmail, groupContactName, groupContactNo, publicInd, groupDescription, groupType, groupName, chatKey, groupImage});
                        }catch(SQLException ex){

                        }
                    }
                }
                // Records the announcement as message type 2 with the group flag 1 and the
                // receiver fields empty, then moves to the group chat.
                sendMessageAndOpenChat(ownerPhone, ownerName, "Added new members to group:\n"+addedNames.toString(), "", "", "", "",2, "", 1, groupName, chatKey);
            }
            else if(s.equalsIgnoreCase("connection_error")){
                Toast.makeText(EditChatGroup.this.getBaseContext(), "Connection Error", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Upserts the chat summary row for the key, always appends the message to the detailed chat
     * table, then opens DetailedChats for the group and closes this screen.
     */
    private void sendMessageAndOpenChat(String senderPhoneNo, String senderUserName, String message, String receiverNo, String receiverName, String chatWithPhoneNo, String chatWithName, int messageType, String mediaPath, int groupChatInd, String groupName, String chatKey) {
        String createLocalDetailedChatTableQuery;
        String createLocalChatUpdatesTableQuery;
        String query = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        Cursor c = db.rawQuery(query, new String[]{chatKey});
        // An existing summary row for the key only gets its last message and time refreshed;
        // otherwise a full row is inserted.
        if(c.getCount() >0){
            createLocalChatUpdatesTableQuery = "UPDATE ridersapp_chats_updates_table_local SET last_Chat = ?,chat_date_time = datetime('now', 'localtime') WHERE chat_key = ?;";
            try{
                db.execSQL(createLocalChatUpdatesTableQuery, new Object[]{message, chatKey});
            }catch(SQLException ex){
            }
        }else{
            createLocalChatUpdatesTableQuery = "INSERT INTO ridersapp_chats_updates_table_local (sender_phoneno,sender_name,last_Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name," +
                    "message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,datetime('now', 'localtime'));";
            try{
                db.execSQL(createLocalChatUpdatesTableQuery, new Object[]{senderPhoneNo, senderUserName, message, receiverNo, receiverName, chatWithPhoneNo, chatWithName, messageType, mediaPath, groupChatInd, groupName, chatKey});
            }catch(SQLException ex){
            }
        }

        // The detailed table gets one new row per call whatever happened to the summary row, and
        // an insert failure is swallowed.
        createLocalDetailedChatTableQuery = "INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name," +
                "message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,datetime('now', 'localtime'));";
        try{
            db.execSQL(createLocalDetailedChatTableQuery, new Object[]{senderPhoneNo, senderUserName, message, receiverNo, receiverName, chatWithPhoneNo, chatWithName, messageType, mediaPath, groupChatInd, groupName, chatKey});
        }catch(SQLException ex){
        }

        Intent intent = new Intent(getApplicationContext(), DetailedChats.class);
        intent.putExtra("keyMainActivityPhone", ownerPhone);
        intent.putExtra("keyOwnerName", ownerName);
        // The extra uses the activity's chatKey, not the parameter, which the only caller fills
        // with the same value.
        intent.putExtra("keychatKey", this.chatKey);
        intent.putExtra("keyOtherPhone", "");
        intent.putExtra("keyOtherName", "");
        intent.putExtra("keyGroupName",groupName);
        // Tells DetailedChats which screen started it.
        intent.putExtra("callingActivity","EditChatGroup");
        startActivity(intent);
        // Finishing here means that pressing back in the chat does not return to this selection
        // screen.
        finish();
    }

    }
