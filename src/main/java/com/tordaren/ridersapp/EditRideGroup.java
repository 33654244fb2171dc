/*
 * Lists the device's stored online users who are not yet accepted members of one ride group, lets
 * the user tick some of them, and adds the ticked ones to that group. onCreate reads the group
 * identity from the launching intent, loadContacts fills the list from the local SQLite database,
 * and the floating button copies the group's ride details into one JSON object per ticked phone.
 * AddMembersTask posts that JSON to a server; on the reply "insert_done", saveMembersFromJson
 * writes the same JSON into the local member table, and insertChatAndOpen records a chat line and
 * opens the group chat screen. The database handle, selectedContacts and pendingMembersJson are
 * shared across these steps.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRideGroup extends AppCompatActivity {

    //DATABASE LOCAL Variable for database operations
    private SQLiteDatabase database;
    //PROGRESS DIALOG Variable for progress circle
    private AlertDialog progress;
    /**
     * Chat key of the ride group being edited, taken from the intent; every group query filters on
     * it, and it is passed on as keyRideChatKey when the chat screen opens.
     */
    private String chatKey;
    /**
     * Holds the placeholder text for the NOT IN clause, one "?" per accepted member; it is rebuilt
     * from scratch on each loadContacts call.
     */
    private StringBuffer memberPhonesBuffer;
    /**
     * Phone of the current user; it is posted to the server with the member list and stored as
     * user_phone in queued image download rows.
     */
    private String senderPhone;
    private String senderName;
    private String groupName;
    /**
     * Row views are reassigned on every bindView call, so outside bindView they point at whichever
     * row was bound last; they are only meaningful inside that method.
     */
    private TextView rowNameTextView,rowPhoneTextView,emptyMessageTextView;
    private ImageView rowProfileImageView;
    private CheckBox rowCheckBox;
    private ListView contactsListView;
    /**
     * Cursor behind the list adapter; the checkbox listener reads name and phone from it after
     * moving the adapter's cursor to the clicked row, which works because the adapter was built on
     * this same cursor.
     */
    private Cursor contactsCursor;
    private ContactsAdapter contactsAdapter;
    /**
     * Phone to name for every row whose box is currently ticked; keys are phones, so ticking the
     * same contact again keeps one entry, and only this map is read when the button is pressed.
     */
    private HashMap<String,String> selectedContacts;
    /**
     * Phone to name for rows whose box was last unticked; the listener keeps a phone in at most
     * one of the two maps at a time.
     */
    private HashMap<String,String> deselectedContacts;
    /**
     * The exact JSON text sent to the server, kept so onPostExecute can save the same members
     * locally once the server replies with success.
     */
    private String pendingMembersJson;
    /**
     * Set from the group row when the button is pressed, and later passed to the chat screen as
     * keyMainGroupName and keyMainGroupKey.
     */
    private String mainGroupName;
    private String mainGroupKey;

    //METHOD FOR BACK PRESSED TO BE SOFT
    @Override
    public void onBackPressed(){
        // Finishes directly instead of running the default back handling, so both the back key and
        // the toolbar arrow just close this screen.
        finish();
    }

    /**
     * Sets up toolbar and colours, reads the group identity from the intent, fills the contact
     * list, then wires the button that builds and sends the add-members request. The intent fields
     * must be read before loadContacts, since its queries filter on chatKey.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ride_group);

        //OPEN Database
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getColor(int) on a Context exists only from API 23, so older devices fall back to a
        // fixed white title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Custom action bar layout views
        View actionBarView = getLayoutInflater().inflate(R.layout.chat_action_bar_layout,null);

        ImageView profileImage = (ImageView) actionBarView.findViewById(R.id.chat_activity_actionbar_image1);
        TextView appNameTextView = (TextView) actionBarView.findViewById(R.id.chat_activity_actionbar_appName);
        //Change action bar background if android version is higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getDrawable(int) on the activity needs API 21; older devices get a plain
            // ColorDrawable built from a fixed hex colour instead.
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // setStatusBarColor exists from API 21 and only takes effect with the translucent flag
        // cleared and the system-bar-backgrounds flag set, which is why the two flag calls come
        // first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }

        //ON THE GO PROGRESS DIALOG
        createProgressDialog();

        //GET THE DATA FROM ACTIVITY THAT CALLED
        //Get the data by the means of bundle
        Bundle extras = getIntent().getExtras();
        // Precondition: the intent must carry extras with a callingActivity string. The four
        // fields are filled only when it equals "GroupRideDetailChats" ignoring case; any other
        // caller leaves them null.
        if (extras.getString("callingActivity").equalsIgnoreCase("GroupRideDetailChats")) {
            senderPhone = extras.getString("keyMainActivityPhone");
            senderName = extras.getString("keyOwnerName");
            chatKey = extras.getString("keychatKey");
            groupName = extras.getString("keyGroupName");
        }

        contactsListView = (ListView)findViewById(R.id.editRideGroup_Listview);
        emptyMessageTextView = (TextView)findViewById(R.id.editRideGroup_textview);
        final ArrayList<String> phoneList = new ArrayList<String>();
        selectedContacts = new HashMap<String, String>();
        deselectedContacts = new HashMap<String, String>();

        //Call function to fetch data
        loadContacts();

        // The button runs its whole sequence on the main thread up to the network call: show the
        // dialog, read the ride details, build the JSON, then hand it to AddMembersTask.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show a loading progress dialog
                progress.show();
                //JSON ARRAY FOR RIDE DETAILS TO SERVER
                JSONArray finalMembersArray = new JSONArray();

                //Query extract the values from db according to group
                String mRidersGroupFetchQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                // The table holds one row per member of the group, as saveMembersFromJson inserts
                // one per phone, and the ride details below are read from whichever row the cursor
                // returns first.
                Cursor mRideGroupCursor = database.rawQuery(mRidersGroupFetchQuery,new String[]{chatKey});
                //Variables for all details
                String startDate,startTime,endDate,endTime,duration,moreInfo,costPerPerson,rideItineray,rideRules,rideInclusion,rideExclusion,rideGroupName,rideGroupChatKey,rideGroupImage,mainGroupImage;
                int ridersCount;
                double rideLat,rideLng,rideDistance;

                // At least one row must exist for chatKey; every read below assumes the cursor
                // sits on a row.
                mRideGroupCursor.moveToFirst();

                startDate = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_start_date"));
                startTime = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_start_time"));
                endDate = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_end_date"));
                endTime = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_end_time"));
                duration = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_duration"));
                rideLat = mRideGroupCursor.getDouble(mRideGroupCursor.getColumnIndexOrThrow("ride_final_place_lat"));
                rideLng = mRideGroupCursor.getDouble(mRideGroupCursor.getColumnIndexOrThrow("ride_final_place_lng"));
                rideDistance = mRideGroupCursor.getDouble(mRideGroupCursor.getColumnIndexOrThrow("ride_distance"));
                costPerPerson = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_cost_per_person"));
                rideItineray = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_itinerary"));
                rideRules = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_rules"));
                rideInclusion = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_inclusions"));
                rideExclusion = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_exclusions"));
                moreInfo = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("more_info"));
                // Assigned to fields rather than locals, so insertChatAndOpen can later pass them
                // on to the chat screen.
                mainGroupName = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("main_group_name"));
                ridersCount = mRideGroupCursor.getInt(mRideGroupCursor.getColumnIndexOrThrow("riders_count"));
                mainGroupKey = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("main_group_key"));
                rideGroupName = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_group_name"));
                rideGroupChatKey = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                rideGroupImage = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("ride_group_image"));
                // The stored image values are full local paths, and the next two lines keep only
                // the text after the last "/", so "/a/b/ride1.jpg" becomes "ride1.jpg"; a value
                // with no "/" is kept whole, since lastIndexOf gives -1 and substring(0) returns
                // the full string.
                mainGroupImage = mRideGroupCursor.getString(mRideGroupCursor.getColumnIndexOrThrow("main_group_image"));
                //CHANGE IMAGE PATH TO IMAGE NAME
                rideGroupImage = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                //CHANGE IMAGE PATH TO IMAGE NAME
                mainGroupImage = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);


                // With nothing ticked, the dialog is closed and a toast asks for a selection; no
                // request is sent.
                if (!selectedContacts.isEmpty()){
                    //Phone numbers of the selected contacts
                    List<String> phoneKeyList = new ArrayList<>(selectedContacts.keySet());
                    //ASIGN NEW RIDER COUNT
                    int newRidersCount = ridersCount+phoneKeyList.size();
                    //ITERATE THROUGH HAHMAP KEYS AND ADD VALUES TO JSON
                    for (String selectedPhone: phoneKeyList){
                        //JSON OBJECT TO ADD TO ARRAY
                        JSONObject mJSONObject = new JSONObject();
                        // Every object carries the same ride details and the same ridersCount,
                        // which is the stored count plus the number of ticked phones, for example
                        // 4 stored and 2 ticked gives 6; only phoneno and name differ between
                        // members.
                        try {
                            // These key names must match the ones read back in
                            // saveMembersFromJson, since the same JSON text is parsed there after
                            // the server accepts it; renaming one key means changing both places.
                            mJSONObject.put("phoneno",selectedPhone);
                            mJSONObject.put("name",selectedContacts.get(selectedPhone));
                            // New members are written as non-admin, messaging on and already
                            // accepted, so once saved locally they match admin_accepted=1 and
                            // loadContacts leaves them out of the list next time.
                            mJSONObject.put("adminInd",0);
                            mJSONObject.put("msgEnabled",1);
                            mJSONObject.put("adminAccepted",1);
                            mJSONObject.put("ridingBike","");
                            mJSONObject.put("startDate",startDate);
                            mJSONObject.put("startTime",startTime);
                            mJSONObject.put("endDate",endDate);
                            mJSONObject.put("endTime",endTime);
                            mJSONObject.put("rideLat",rideLat);
                            mJSONObject.put("rideLng",rideLng);
                            mJSONObject.put("duration",duration);
                            mJSONObject.put("rideDistance",rideDistance);
                            mJSONObject.put("cost_per_person",costPerPerson);
                            mJSONObject.put("itinerary",rideItineray);
                            mJSONObject.put("rules",rideRules);
                            mJSONObject.put("inclusions",rideInclusion);
                            mJSONObject.put("exclusions",rideExclusion);
                            mJSONObject.put("moreInfo",moreInfo);
                            mJSONObject.put("ridersCount",newRidersCount);
                            mJSONObject.put("mainGroupName",mainGroupName);
                            mJSONObject.put("mainGroupKey",mainGroupKey);
                            mJSONObject.put("rideGroupName",rideGroupName);
                            mJSONObject.put("rideGroupChatKey",rideGroupChatKey);
                            mJSONObject.put("rideGroupImage",rideGroupImage);
                            mJSONObject.put("mainGroupImage",mainGroupImage);
                        } catch (JSONException e) {

                        }

                        //ADD TO JSONARRAY
                        finalMembersArray.put(mJSONObject);
                    }

                    //CREATE FINAL JSON FOR SERVER CONNECTION BY PUTTTING JSON ARRAY IN JSONOBJECT
                    JSONObject  finalGroupMembersJSON = new JSONObject();
                    try {
                        // The array key must equal the tag that onPostExecute passes to
                        // saveMembersFromJson, or the saved-member loop will skip every object.
                        finalGroupMembersJSON.put("add_new_ride_group_members",finalMembersArray);
                        pendingMembersJson = finalGroupMembersJSON.toString();
                        // The JSON is stored in pendingMembersJson before execute, so it is set by
                        // the time onPostExecute reads it; the dialog stays up until onPostExecute
                        // cancels it.
                        new AddMembersTask().execute(pendingMembersJson);
                    } catch (JSONException e) {

                    }
                }else{
                    // Hides the dialog shown at the start of this click, since no background task
                    // will cancel it on this path.
                    progress.cancel();
                    Toast.makeText(getBaseContext(),"Select at least one contact",Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Fills the list with rows of the online-user table whose phone is not among this group's
     * accepted members, sorted by user name ascending; when no rows remain, a message is shown and
     * no adapter is set.
     */
    private void loadContacts() {

        //Collect the phones of accepted members to leave them out of the contact list
        memberPhonesBuffer = new StringBuffer();
        ArrayList<String> memberPhones = new ArrayList<>();
        String cancelledMembersFetchQuery,finalQueryUserPhones = "";
        // Only rows with admin_accepted=1 count as members here, so their phones are the ones
        // excluded from the contact list.
        cancelledMembersFetchQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey=? AND admin_accepted=1;";
        Cursor removedMembersCursor = database.rawQuery(cancelledMembersFetchQuery,new String[]{chatKey});
        if (removedMembersCursor.getCount()>0){
            while (removedMembersCursor.moveToNext()){
                String phoneNo = removedMembersCursor.getString(removedMembersCursor.getColumnIndexOrThrow("phoneno"));
                // One "|?" is appended per member while its phone goes into memberPhones, so the
                // placeholder count always equals the number of bind arguments and their order
                // matches.
                memberPhonesBuffer.append("|?");
                memberPhones.add(String.valueOf(phoneNo));
            }
            // The placeholder text is closed with ")" and then rewritten: the first "|" becomes
            // "(" and the rest become ",", so three members give "|?|?|?)", then "(?|?|?)", then
            // "(?,?,?)".
            memberPhonesBuffer.append(")");
            //FILL FINAL QUERY PHONES
            finalQueryUserPhones = memberPhonesBuffer.toString().replaceFirst("\\|", "(").replaceAll("\\|", ",");
        }

        //Fetch the contacts that are not members yet
        String mRidersGroupFetchQuery = "SELECT * FROM " +AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName()+ " WHERE "+AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()+" NOT IN "+finalQueryUserPhones+" ORDER BY "+AppConstantsClass.DatabaseNames.getLocalUsernameColumn()+" ASC;";
        // The phones bind to the placeholders in the order they were added, keeping the values out
        // of the SQL text itself.
        contactsCursor = database.rawQuery(mRidersGroupFetchQuery,memberPhones.toArray(new String[0]));

        if (contactsCursor.getCount()>0){
            //Fill the list view
            contactsAdapter = new ContactsAdapter(getBaseContext(),contactsCursor,0);
            contactsListView.setAdapter(contactsAdapter);
        }else{
            emptyMessageTextView.setText("No Contacts to display");
        }
    }

    //Function to create on the go progress dialog
    private void createProgressDialog(){
        //progressbar to display while connecting
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by the back key or by touching outside it, so only the
        // progress.cancel() calls in this class hide it.
        alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.progress_circle_general, null));
        alertDialogBuilder.setCancelable(false);
        // Built once in onCreate and reused for every button press through show and cancel.
        progress = alertDialogBuilder.create();
    }

    //Method to save memebers from Json array
    private void saveMembersFromJson(String jsonResponse,String memberJsonArrayTag){

        //To account all additions, save as single chat
        StringBuilder memberNameString = new StringBuilder();
        // Declared outside the loop, so after it they hold the values of the last object processed
        // and feed insertChatAndOpen; memberNameString collects only the names actually inserted,
        // one per line. The chat line is sent with type 2, group flag 1 and the last member's full
        // ride image path.
        String rideGroupName = "",rideGroupChatKey = "",rideGroupImage = "";

        // Any JSONException, such as a missing key, ends the whole method: later members and the
        // chat message are skipped, while rows already inserted stay.
        try {
            //Parse the members JSON
            JSONObject mJSONObjectResponse = new JSONObject(jsonResponse);

            //Get the array of members
            JSONArray mJSONArray = mJSONObjectResponse.getJSONArray(memberJsonArrayTag);
            //Check if there are members
            if (mJSONArray.length()>0){
                // Each array element is one new member built by the button handler, so all of them
                // share the same ride details.
                for (int i=0;i<mJSONArray.length();i++){
                    //make json object from the array
                    JSONObject rideGroupObj = mJSONArray.getJSONObject(i);

                    // Only this tag is handled; objects under any other tag are skipped, but a
                    // non-empty array still reaches insertChatAndOpen after the loop.
                    if (memberJsonArrayTag.equalsIgnoreCase("add_new_ride_group_members")){
                        //grab the values from json Object
                        //String values
                        String rideGroupPhone,memberName,ridingSoloBike,startDate,startTime,endDate,endTime,duration,itinerary,rules,inclusions,exclusions,moreInfo,mainGroupName,mainGroupKey,rideGroupImageName,mainGroupImage;
                        //Number values
                        int adminInd,msgEnabled,adminAccepted,ridersCount;
                        //Double Values
                        double rideLat,rideLng,rideDistance;

                        // getString, getInt and getDouble throw JSONException when a key is
                        // missing or the wrong type, which ends processing as described above.
                        rideGroupPhone = rideGroupObj.getString("phoneno");
                        memberName = rideGroupObj.getString("name");
                        adminInd = rideGroupObj.getInt("adminInd");
                        msgEnabled = rideGroupObj.getInt("msgEnabled");
                        adminAccepted = rideGroupObj.getInt("adminAccepted");
                        ridingSoloBike = rideGroupObj.getString("ridingBike");
                        startDate = rideGroupObj.getString("startDate");
                        startTime = rideGroupObj.getString("startTime");
                        endDate = rideGroupObj.getString("endDate");
                        endTime = rideGroupObj.getString("endTime");
                        rideLat = rideGroupObj.getDouble("rideLat");
                        rideLng = rideGroupObj.getDouble("rideLng");
                        duration = rideGroupObj.getString("duration");
                        rideDistance = rideGroupObj.getDouble("rideDistance");
                        String costPerPerson = rideGroupObj.getString("cost_per_person");
                        itinerary = rideGroupObj.getString("itinerary");
                        rules = rideGroupObj.getString("rules");
                        inclusions = rideGroupObj.getString("inclusions");
                        exclusions = rideGroupObj.getString("exclusions");
                        moreInfo = rideGroupObj.getString("moreInfo");
                        ridersCount = rideGroupObj.getInt("ridersCount");
                        mainGroupName = rideGroupObj.getString("mainGroupName");
                        mainGroupKey = rideGroupObj.getString("mainGroupKey");
                        rideGroupName = rideGroupObj.getString("rideGroupName");
                        rideGroupChatKey = rideGroupObj.getString("rideGroupChatKey");
                        rideGroupImageName = rideGroupObj.getString("rideGroupImage");
                        mainGroupImage = rideGroupObj.getString("mainGroupImage");

                        //Local directory of the profile images
                        File storageDir = Environment.getExternalStorageDirectory();
                        // Both image values are turned back from file names into full paths under
                        // a fixed profile folder of external storage, so "ride1.jpg" becomes that
                        // folder path plus "/ride1.jpg"; this is the form stored in the table and
                        // stripped again by the button handler.
                        String profileDirPath = "/TordaRen/Media/TordaRenImages/TordaRenProfile";
                        File fileDir = new File(storageDir.getAbsoluteFile(), profileDirPath);
                        //Local image paths
                        rideGroupImage = fileDir.getAbsoluteFile()+"/"+rideGroupImageName;
                        mainGroupImage = fileDir.getAbsoluteFile()+"/"+mainGroupImage;

                        //Queue the ride group image for download if it is not stored yet
                        String mProfileName = rideGroupImageName;
                        //CHECK IF IMAGE EXISTS ALREADY
                        File tempFile = new File(fileDir.getAbsoluteFile(), mProfileName);
                        // The download row is queued only when the ride group image is not already
                        // on disk; the main group image is not checked.
                        if (tempFile.exists() == false) {
                            //Add member parts to get whole profile url
                            String rideMemberImgUrl = AppConstantsClass.ServerQueries.onlineProfileImagePathQuery;
                            // The base URL is kept encrypted in the constants class and the image
                            // URL is that base plus the file name; if decryption fails, the text
                            // "DecryptionError" becomes the base.
                            rideMemberImgUrl = decrypt(rideMemberImgUrl);
                            //Add to the profile image download list
                            String imgExistanceQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            //INSERT INTO TABLE
                            try {
                                // An SQLException on this insert is ignored, so a failed queue row
                                // does not stop the member from being saved.
                                database.execSQL(imgExistanceQuery,new Object[]{senderPhone,rideMemberImgUrl + mProfileName});
                            } catch (SQLException e) {

                            }
                        }

                        //VERIFY IF THIS PERSON IS PRESENT IN LOCAL DB AND DOES NOT EXIST UNIQUE
                        //Check existence of remote group chat key locally
                        String localRemoteExistenceCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        // This lookup keeps repeated saves from duplicating a member: a row with
                        // the same phone and chat key means no insert and no name in the chat
                        // message.
                        Cursor tempCheckCursor = null;
                        try {
                            tempCheckCursor = database.rawQuery(localRemoteExistenceCheckQuery, new String[]{rideGroupPhone,rideGroupChatKey});
                        } catch (SQLException e) {

                        }

                        // Only phones with no existing row for this chat key are inserted.
                        if (tempCheckCursor.getCount() == 0) {
                            //Save the values
                            String ridersFillQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                            try {
                                // One value per listed column, in the same order as the column
                                // list; the two image values are the full local paths built above.
                                database.execSQL(ridersFillQuery,new Object[]{rideGroupPhone,memberName,adminInd,msgEnabled,adminAccepted,ridingSoloBike,startDate,startTime,endDate,endTime,rideLat,rideLng,duration,rideDistance,costPerPerson,itinerary,rules,inclusions,exclusions,moreInfo,ridersCount,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatKey,rideGroupImage,mainGroupImage});
                                //ADD ALL USERNAMES TO FINAL STRING
                                memberNameString.append(memberName);
                                // The newline separates names so the chat message shows one added
                                // member per line.
                                memberNameString.append("\n");
                            } catch (SQLException e) {

                            }
                        }
                    }
                }

                //Add a chat message about the new members and open the group chat
                insertChatAndOpen(senderPhone,"","Added new member/members:\n"+memberNameString.toString(),"","","","",2,"",1,rideGroupName,rideGroupChatKey,rideGroupImage);

            }

        }catch (JSONException e){

        }

    }

    //Function to insert into chats update table and chats detailed chats
    private void insertChatAndOpen(String senderPhoneno,String senderName,String lastChat,String receiverPhone,String receiverName,String chatWithPhoneNo,String chatWithName,int messageType,String mediaPath,int groupChatIndicator,String groupName,String chatKey,String senderProfileImagePath){

        //Check if chat already exists
        String localChatCheckQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";

        // The updates table keeps one summary row per chat key: an existing row gets the new last
        // message, image and local time, otherwise a new row is inserted.
        Cursor existingChatCursor = database.rawQuery(localChatCheckQuery,new String[]{chatKey});
        if (existingChatCursor.getCount()>0){
            //Update Chat updates table since group already exists
            String programmedString = "UPDATE ridersapp_chats_updates_table_local SET last_Chat = ?,sender_profile_img = ?,chat_date_time = datetime('now', 'localtime') WHERE chat_key = ?;";
            try{
                database.execSQL(programmedString,new Object[]{lastChat,senderProfileImagePath,chatKey});
            }catch (SQLException e){

            }
        }else{
            // The insert fills every summary column, with the message type and group flag stored
            // as their string forms.
            String programmedString = "INSERT INTO ridersapp_chats_updates_table_local (sender_phoneno,sender_name,last_Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time,sender_profile_img) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,datetime('now', 'localtime'),?);";
            try{
                database.execSQL(programmedString,new Object[]{senderPhoneno,senderName,lastChat,receiverPhone,receiverName,chatWithPhoneNo,chatWithName,String.valueOf(messageType),mediaPath,String.valueOf(groupChatIndicator),groupName,chatKey,senderProfileImagePath});
            }catch (SQLException e){

            }

        }

        //Insert into detailed chat table
        String programmedString = "INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time,is_received,sender_profile_img) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,datetime('now', 'localtime'),2,?);";
        // The detailed table always gets a new row with is_received 2; the chat screen is opened
        // only if this insert succeeds, since starting it and finishing this screen share the same
        // try block.
        try{
            database.execSQL(programmedString,new Object[]{senderPhoneno,senderName,lastChat,receiverPhone,receiverName,chatWithPhoneNo,chatWithName,String.valueOf(messageType),mediaPath,String.valueOf(groupChatIndicator),groupName,chatKey,senderProfileImagePath});
            //Open a new Chats Activity
            Intent mIntent = new Intent(getApplicationContext(),GroupRideDetailChats.class);
            // The this. prefix matters below: the parameters senderName and chatKey shadow the
            // fields, and the caller passes an empty sender name, so the fields hold the values
            // the chat screen needs.
            mIntent.putExtra("keyMainActivityPhone",senderPhone);
            mIntent.putExtra("keyOwnerName",this.senderName);
            mIntent.putExtra("keyRideChatKey",this.chatKey);
            mIntent.putExtra("keyOtherPhone","");
            mIntent.putExtra("keyOtherName","");
            mIntent.putExtra("keyRideGroupName",this.groupName);
            mIntent.putExtra("keyMainGroupName",mainGroupName);
            mIntent.putExtra("keyMainGroupKey",mainGroupKey);
            // The chat screen is told it was called from "CreateNewRide", which selects how it
            // reads these extras.
            mIntent.putExtra("callingActivity","CreateNewRide");
            startActivity(mIntent);
            // Finishing here means pressing back in the chat screen does not return to this
            // selection list.
            finish();
        }catch (SQLException e){

        }
    }

    //Decrypt a Base64 AES/CBC encoded string
    private String decrypt(String data){
        //Key and IV from the constants class
        String keyValue = AppConstantsClass.VALUE1();
        // The IV comes from Base64-decoding VALUE3, while the key is the UTF-8 bytes of VALUE1
        // used directly as an AES key, so their lengths must suit AES with CBC.
        String keyValue3 = AppConstantsClass.VALUE3();

        try {
            //Cipher Instance
            byte[] ivByte = Base64.decode(keyValue3,Base64.NO_WRAP);
            IvParameterSpec ivSpecs = new IvParameterSpec(ivByte);
            SecretKeySpec skeyspec = new SecretKeySpec(keyValue.getBytes("UTF-8"), "AES");
            // PKCS5 padding is removed by doFinal, so the result has no trailing pad bytes.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec,ivSpecs);
            // The input must be Base64 without line wraps, matching the NO_WRAP flag.
            byte[] decryptString = cipher.doFinal(Base64.decode(data,Base64.NO_WRAP));
            // new String without a charset uses the platform default, which is UTF-8 on Android.
            return new String(decryptString);
        }catch(Exception e) {
            // Any failure, whether bad Base64, a wrong key length or bad padding, returns this
            // literal text instead of throwing, so callers receive it as if it were the decrypted
            // value.
            return "DecryptionError";
        }
    }

    //Task to send the new ride group members to the server
    private class AddMembersTask extends AsyncTask<String,Void,String> {

        //STRING BUILDER Variable from database response
        StringBuilder databaseResponse;
        //DATABASE SERVER URL Variable for server
        URL databaseServer;
        //URL CONNECTION Variable for server
        URLConnection urlConnection;

        /**
         * Runs off the main thread: sends the member JSON with the sender's phone and name, then
         * returns the server's reply or "connection_lost".
         */
        @Override
        protected String doInBackground(String... details){
            //JSONstring extract
            String passedJSONGroup = details[0];

            //Extract query from encrypted file
            String onlineConnectionStringEncrypted = AppConstantsClass.ServerQueries.addNewMemberRideGroupQuery;
            // The endpoint URL is stored encrypted and decrypted on each run.
            String onlineConnectionStringDecrypted = decrypt(onlineConnectionStringEncrypted);

            //Make connection and extract data
            try {

                // Builds a form-encoded body of four fields, each name and value URL-encoded in
                // UTF-8 and joined with "&".
                String data = URLEncoder.encode("passedJSONGroup", "UTF-8") + "=" +
                        URLEncoder.encode(passedJSONGroup, "UTF-8");
                //Also add main user phone
                data += "&" + URLEncoder.encode("passedSenderPhone", "UTF-8") + "=" +
                        URLEncoder.encode(senderPhone, "UTF-8");
                //Also add main user name
                data += "&" + URLEncoder.encode("passedSenderName", "UTF-8") + "=" +
                        URLEncoder.encode(senderName, "UTF-8");
                //Add api value
                data += "&" + URLEncoder.encode("api", "UTF-8") + "=" +
                        URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");

                // A "DecryptionError" URL or any network failure throws here or below and is
                // caught, leaving databaseResponse null.
                databaseServer = new URL(onlineConnectionStringDecrypted);
                urlConnection = databaseServer.openConnection();

                //Try uploading to server
                urlConnection.setDoOutput(true);
                // For an HTTP URL, setDoOutput(true) makes the request a POST carrying the body
                // written here.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(data);
                // The body must be flushed before getInputStream, which sends the request and
                // waits for the reply.
                wr.flush();
                BufferedReader databaseHttpInputBuffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String fetchLine;
                databaseResponse = new StringBuilder();
                // Lines are joined with no separator, so a reply of "insert_done" followed by a
                // newline compares equal to "insert_done".
                while ((fetchLine = databaseHttpInputBuffer.readLine()) != null) {
                    //Add each line from server to make single response
                    databaseResponse.append(fetchLine);
                }

            } catch (Exception e){

            }

            //Check to see if database response is empty if so return different tag else normal
            if (databaseResponse != null && !databaseResponse.toString().isEmpty()){
                //Return this response
                return databaseResponse.toString();
            }else{
                // Both a thrown exception and an empty reply end up here, so onPostExecute shows
                // the connection error toast for either.
                return "connection_lost";
            }
        }

        @Override
        protected void onPostExecute(String resultTag){
            // Runs on the main thread and closes the dialog before branching, so it is dismissed
            // whatever the outcome.
            progress.cancel();
            // The whole reply text is compared ignoring case; any text other than the two known
            // tags, including "connection_lost", falls to the connection error toast.
            if (resultTag.equalsIgnoreCase("insert_done")){
                //SAVE ALL MEMBERS IN THE GROUP
                saveMembersFromJson(pendingMembersJson,"add_new_ride_group_members");
            }else if (resultTag.equalsIgnoreCase("insert_error")){
                //SHOW MESSAGE OF INSERT ERROR
                Toast.makeText(getBaseContext(), "Insert error", Toast.LENGTH_SHORT).show();
            }else{
                //LOST CONNECTION MESSAGE
                Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }
        }
    }

    //CLASS FOR LISTVIEW WITH IMAGE AND NAME
    private class ContactsAdapter extends CursorAdapter {
        /**
         * Cached in the constructor so each row is inflated without looking up the service again.
         */
        private LayoutInflater listViewRowInflater;

        private ContactsAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);

            // The inflater comes from the context passed in, here the base context of the
            // activity.
            listViewRowInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Called only when no reusable view of this row's type exists; with one type per position,
         * each row keeps its own view.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            //Inflate Custom layout and return it
            return listViewRowInflater.inflate(R.layout.edit_ride_grp_listview_layout_file,parent,false);
        }

        /**
         * Fills a row from the cursor's current position and attaches a checkbox listener tied to
         * that position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor){

            //Set the views/items in the list view
            //Name
            final String nameColumn = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn()));
            //Phone number
            final String phoneNoColumn = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()));
            //profile image path
            final String profileImagePathColumn =  cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));

            //Initialize the structural views within the list view
            rowNameTextView = (TextView)view.findViewById(R.id.textView_edit_ride_name_list);
            // Looked up on each bind, since the same view can be bound again as the list
            // refreshes.
            rowPhoneTextView = (TextView)view.findViewById(R.id.textView_edit_ride_phone_list);
            rowProfileImageView = (ImageView)view.findViewById(R.id.imageView_contacts_edit_ride);
            rowCheckBox = view.findViewById(R.id.checkbox_edit_ride_grp);

            //Set the textviews with name and phone numbers
            rowNameTextView.setText(nameColumn);
            rowPhoneTextView.setText(phoneNoColumn);

            //Read the orientation of the image
            if (profileImagePathColumn != null && !profileImagePathColumn.equalsIgnoreCase("")) {
                ExifInterface exif = null;
                try{
                    exif = new ExifInterface(profileImagePathColumn);
                }catch (IOException e){

                }
                int orientation;
                if (exif != null) {
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } else {
                    orientation = 0;
                }
            }

            //Make image rounded
            rowProfileImageView.setClipToOutline(true);

            //Load the profile image with glide
            RequestOptions placeholderImage = new RequestOptions().centerCrop().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);
            // Glide loads the image path into the row, showing the placeholder drawable until the
            // load completes.
            Glide.with(EditRideGroup.this).load(profileImagePathColumn).apply(placeholderImage).into(rowProfileImageView);


            // The position is captured now because the shared cursor will have moved to other rows
            // by the time the box is clicked.
            final int position = cursor.getPosition();
            //CHECKBOXACTION CHECK WHETHER CHECKED OR NOT
            rowCheckBox.setOnClickListener(new View.OnClickListener() {
                String phone,name;
                @Override
                public void onClick(View mview) {
                    // Moving the adapter's cursor also moves contactsCursor, as both are the same
                    // object, so the reads below get this row.
                    cursor.moveToPosition(position);
                    //TRACK CHECKBOX CHECKED
                    CheckBox tempCheckbox = (CheckBox)mview.findViewById(R.id.checkbox_edit_ride_grp);
                    // A tick moves the phone into selectedContacts and an untick moves it into
                    // deselectedContacts, so each phone sits in at most one map.
                    if (tempCheckbox.isChecked()){
                        phone = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()));
                        name = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn()));
                        // put replaces any earlier entry for the phone, so ticking again after an
                        // untick leaves a single entry.
                        selectedContacts.put(phone,name);
                        deselectedContacts.remove(phone);
                    }else if(!tempCheckbox.isChecked()){
                        phone = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()));
                        name = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn()));
                        selectedContacts.remove(phone);
                        deselectedContacts.put(phone,name);
                    }
                }
            });
        }

        //Method to get view types according to position
        @Override
        public int getViewTypeCount(){
            // One view type per row means a recycled view is only ever reused for its own
            // position, so a ticked checkbox never shows up on another row when scrolling. The
            // count must be at least 1, which holds because the adapter is set only when the
            // cursor has rows.
            int totalTypes = 0;
            //Total types should be equal to number of rows
            totalTypes = getCount();

            return totalTypes;
        }

        @Override
        public int getItemViewType(int position){
            // Returning the position gives each row a distinct type from 0 to count minus 1,
            // within the range getViewTypeCount allows.
            return position;
        }

    }

}
