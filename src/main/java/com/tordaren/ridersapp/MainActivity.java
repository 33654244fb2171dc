/*
 * Startup gate for the app: it asks Firebase for an instance token and keeps it in a one-row local
 * table. It opens the private SQLite database and makes sure all nine runtime permissions are
 * granted, asking for them otherwise. Once they are granted, it creates every local table and then
 * decides where to go. With no stored owner row it opens Registration. With a stored row and a
 * network connection, it posts the owner phone and app version to a server address decrypted from
 * a constant, then reads the pipe-separated reply to show a device-change, blocked-account or
 * forced-update dialog, or to open MainHomeActivity. The database handle, the owner phone and the
 * parsed reply values are fields shared by these steps.
 */
package com.tordaren.ridersapp;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends AppCompatActivity {

    /**
     * Single handle opened in onCreate and used by every table, query and insert helper below,
     * including the token callback.
     */
    private SQLiteDatabase database;
    /**
     * Owner phone read by loadLocalUser; it is sent as user_phone and compared with the phone in
     * the server reply. It stays null until an owner row is found.
     */
    private String userPhone;
    /**
     * The initial "no_response" value matters: if the reply cannot be copied into serverResponse,
     * the marker check then treats the attempt as a network failure. serverPhone and
     * requiredVersion hold the first and fourth reply fields.
     */
    private String serverResponse = "no_response",serverPhone, requiredVersion;
    /**
     * Flags parsed from the reply, where 1 means set. They keep their previous values when a later
     * reply has fewer fields, because the parse stops at the first missing index.
     */
    private int accountBlocked=0, updateRequired=0;
    /**
     * Holds the most recently built dialog, so each Cancel handler can cancel the dialog that is
     * currently showing.
     */
    private AlertDialog alertDialog = null;
    /**
     * Anchor view for every snackbar shown by showErrorSnackbar.
     */
    private ConstraintLayout rootLayout;



    /**
     * Entry point: it registers the token listener, opens the database and then either continues
     * straight to table creation and navigation or requests permissions, with the result arriving
     * in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The success listener is delivered on the main thread and bound to this activity, so it
        // runs only after onCreate has returned and the database field has been assigned.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                String newToken = instanceIdResult.getToken();
                // The token can arrive before createTables runs, for example while the permission
                // prompt is still open, so the registration table is created here as well.
                // createRegistrationTable always returns true, so the save always follows.
                if (createRegistrationTable())
                {
                    // Replaces any stored token with this one and marks it as not yet sent to the
                    // server.
                    saveRegistrationToken(newToken);
                }
            }
        });


        //Open or create the local database
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
        // Looked up once here because the snackbars need a parent view and can appear on any later
        // retry.
        rootLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);

        //Check for permissions
        if (ContextCompat.checkSelfPermission(this, READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, INTERNET) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED   ){

            //We have all permissions, let's go ahead and navigate further
            if (createTables())
            {
                // Reached only when every guarded CREATE statement succeeded. If any failed, the
                // activity stays on its layout and takes no further step.
                navigateOnStart();
            }
        }
        else
        {
            // Request code 123 is the one matched in onRequestPermissionsResult. The array order
            // fixes which grantResults index belongs to which permission, from 0 for READ_CONTACTS
            // to 8 for READ_PHONE_STATE.
            ActivityCompat.requestPermissions(this,new String[]{READ_CONTACTS, WRITE_CONTACTS,READ_CALENDAR, WRITE_CALENDAR
                            , READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE,INTERNET,CAMERA,READ_PHONE_STATE}, 123);
        }



    }


    //permission handling
// will get called once the user answers the permissions screen
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Called with the user's answers. Only request code 123 is handled, and any other code is
        // ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123: {
                // All nine entries must be granted. If the interaction was interrupted, the array
                // is empty, the length check short-circuits to false, and the else branch closes
                // the app.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED
                        && grantResults[4] == PackageManager.PERMISSION_GRANTED
                        && grantResults[5] == PackageManager.PERMISSION_GRANTED
                        && grantResults[6] == PackageManager.PERMISSION_GRANTED
                        && grantResults[7] == PackageManager.PERMISSION_GRANTED
                        && grantResults[8] == PackageManager.PERMISSION_GRANTED) {

                    // This is the same continuation as the already-granted path in onCreate: build
                    // the tables, then navigate only if every table was created.
                    if (createTables())
                    {
                        navigateOnStart();
                    }


                } else {
                    // Any single denial ends the activity. On the next launch, onCreate finds
                    // permissions missing and asks again.
                    Toast.makeText(getBaseContext(), "Permissions NOT Granted, closing the app", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            break;

        }
    }

    //End of handling permissions section





    private boolean loadLocalUser() {

        // Returns true when the owner table has at least one row and copies that row's phone into
        // userPhone. Only the first row is read, and an empty table returns false, which sends the
        // user to registration.
        boolean userAvailable = true;

        String query = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";
        // SELECT * is needed because the phone column is looked up by the name that
        // AppConstantsClass also uses when it creates the table.
        Cursor result = database.rawQuery(query, null);

        if (result.getCount() > 0) {

            // A new cursor is positioned before the first row, so it must be moved before any
            // getString call.
            result.moveToFirst();

            // getColumnIndexOrThrow raises IllegalArgumentException if the owner table lacks the
            // configured phone column, rather than returning -1.
            String owner_phoneno = result.getString(result
                    .getColumnIndexOrThrow(AppConstantsClass.DatabaseNames
                            .getOwnerPhoneNoColumn()));
            userPhone = owner_phoneno;

            result.getString(result
                    .getColumnIndexOrThrow("phone_imei"));


        } else {
            userAvailable = false;
        }

        // Closed on both branches, since the cursor is not used after this method returns.
        result.close();
        return userAvailable;
    }

    /**
     * Validates this install against the server, but only when a connection is reported. Otherwise
     * it shows a Retry snackbar whose action runs navigateOnStart again from the top.
     */
    private void checkAppStatus() {

        //Check with server , if required parameters for the app are correct (apikey:appVersion:userPhone)
        ConnectionChecker checker = new ConnectionChecker(getApplicationContext());
        if (checker.isConnected()) {

            // The server address is kept in encrypted, Base64 form and only turned into plain text
            // here, just before the request is sent.
            String websiteUrl = AppConstantsClass.ServerQueries.checkPhoneImeiMatchQuery;
            String decoded =decryptPayload(websiteUrl);
            requestServer(decoded);
        } else {
            //Display alert no network connection
            showErrorSnackbar("No network connection.","retry_network");
        }
    }




    /**
     * Creates the token table if it is absent and ignores any SQLException. It always returns
     * true, so the caller's check never blocks the save.
     */
    private boolean createRegistrationTable()
    {
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS ridersapp_local_registration_table (ridersapp_registration_token VARCHAR(500),updated_to_server INTEGER);");
        } catch (SQLException e) {


        }

        return true;

    }

    /**
     * Creates every local table with IF NOT EXISTS, so running it on each launch changes nothing
     * once the tables exist. Each guarded statement has its own try, so one failure does not skip
     * the rest; any failure makes the method return false, which stops navigation. The owner-table
     * CREATE is not inside a try, so an SQLException from it propagates out of this method instead
     * of setting the flag.
     */
    private boolean createTables()
    {
        boolean tablesCreated=true;


        //Local access registration table
        try {
            // Same statement as createRegistrationTable, so whichever runs first creates the table
            // and the other does nothing.
            database.execSQL("CREATE TABLE IF NOT EXISTS ridersapp_local_registration_table (ridersapp_registration_token VARCHAR(500),updated_to_server INTEGER);");
        } catch (SQLException e) {

            tablesCreated = false;
        }
        //Local debug table
        try {
            // Table with a sync_status column per error row; its rows are written elsewhere.
            database.execSQL("CREATE TABLE IF NOT EXISTS ridersapp_error_debug_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_name VARCHAR(100),method_name VARCHAR(100),error TEXT,error_type TEXT,sql_statement TEXT,sync_status INTEGER,sync_key VARCHAR);");
        } catch (SQLException e) {

            tablesCreated = false;
        }
        //Create owner account table, if not exists
        String sql_create_statement = "CREATE TABLE IF NOT EXISTS "
                + AppConstantsClass.DatabaseNames.getOwnerTableName() + " (" +
                AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn() + " VARCHAR(30),country_code VARCHAR(10),phoneno_without_code VARCHAR(30)," + AppConstantsClass.DatabaseNames.getOwnerUsernameColumn() +
                " VARCHAR(30),profile_image_path VARCHAR(300),message_count INTEGER,coins INTEGER,distance_travelled DOUBLE,registered_date TEXT,last_recharge_date TEXT,expiry_date TEXT," +
                "phone_imei VARCHAR(100),installed_app_version VARCHAR(45),user_referral_code VARCHAR(30),user_upi_code VARCHAR(200));";

        // Table and column names come from AppConstantsClass, and loadLocalUser reads the phone
        // column through the same getter, so the two stay in step.
        database.execSQL(sql_create_statement);

        //Create online local only users table, if not exists
        sql_create_statement = "CREATE TABLE IF NOT EXISTS "
                + AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName() + " (" +
                AppConstantsClass.DatabaseNames.getIdColumn() + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn() + " VARCHAR(20)," +
                AppConstantsClass.DatabaseNames.getLocalUsernameColumn() + " VARCHAR(20),is_phone_contact INTEGER,profile_image_path VARCHAR(300));";
        try {
            // Table of other users; the _id and phone and username column names also come from
            // AppConstantsClass.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Local location update list table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_location_updates_table_local ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "sender_phoneno VARCHAR(20)," +
                "sender_name VARCHAR(100)," +
                "last_lat_lng VARCHAR(100)," +
                "unread_count INTEGER," +
                "receiver_phone VARCHAR(20)," +
                "receiver_name VARCHAR(100)," +
                "chat_with_phone VARCHAR(20)," +
                "chat_with_name VARCHAR(100),"+
                "group_chat_ind INTEGER,"+
                "group_name VARCHAR(200),"+
                "chat_key VARCHAR(300),"+
                "online_chat_id INTEGER,"+
                "chat_date_time TEXT," +
                "msg_notifications INTEGER,"+
                "encrypt_key_version VARCHAR(100),"+
                "share_req_end_time TEXT,"+
                "sender_profile_img VARCHAR(300));";

        try {
            // One row per location-sharing conversation, keyed by chat_key, with an unread counter
            // and a sharing end time.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Local chats update list table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_chats_updates_table_local ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "sender_phoneno VARCHAR(20)," +
                "sender_name VARCHAR(100)," +
                "last_Chat TEXT," +
                "unread_count INTEGER," +
                "unread_img_count INTEGER,"+
                "receiver_phone VARCHAR(20)," +
                "receiver_name VARCHAR(100)," +
                "chat_with_phone VARCHAR(20)," +
                "chat_with_name VARCHAR(100),"+
                "message_type INTEGER,"+
                "media_path VARCHAR(200),"+
                "group_chat_ind INTEGER,"+
                "group_name VARCHAR(200),"+
                "chat_key VARCHAR(300),"+
                "online_chat_id INTEGER,"+
                "chat_date_time TEXT," +
                "msg_notifications INTEGER,"+
                "encrypt_key_version VARCHAR(100),"+
                "sender_profile_img VARCHAR(300));";
        try {
            // Summary list of conversations: the last message and unread counts for each chat_key.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Local detailed table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_chats_detailed_table_local ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "sender_phoneno VARCHAR(20)," +
                "sender_name VARCHAR(100)," +
                "Chat TEXT," +
                "receiver_phone VARCHAR(20)," +
                "receiver_name VARCHAR(100)," +
                "chat_with_phone VARCHAR(20)," +
                "chat_with_name VARCHAR(100)," +
                "message_type INTEGER," +
                "media_path VARCHAR(300)," +
                "media_uploaded VARCHAR(20)," +
                "group_chat_ind INTEGER,"+
                "group_name VARCHAR(200),"+
                "chat_key VARCHAR(300)," +
                "online_chat_id INTEGER," +
                "chat_date_time TEXT," +
                "is_received INTEGER,"+
                "encrypt_key_version VARCHAR(100),"+
                "sender_profile_img VARCHAR(300),"+
                "replying_to_user VARCHAR(100),"+
                "replying_to_msg TEXT,"+
                "replying_to_ind INTEGER,"+
                "sender_msg_rpl_offset VARCHAR(50),"+
                "chat_delivered_date_time TEXT,"+
                "chat_read_date_time TEXT"+ ");";
        try {
            // Per-message history, including delivery and read times and reply-to details.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Local group members table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_group_members_table_local ("+
        "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "phoneno VARCHAR(20)," +
                "user_name VARCHAR(300)," +
                "group_owner_ind INTEGER,"+
                "created_date TEXT,"+
                "address TEXT," +
                "group_location_name VARCHAR(100),"+
                "address_latitude DOUBLE," +
                "address_longitude DOUBLE," +
                "group_email VARCHAR(100)," +
                "group_contact_name VARCHAR(200)," +
                "group_contact_no VARCHAR(20),"+
                "public_ind INTEGER,"+
                "group_description TEXT,"+
                "group_type VARCHAR(40)," +
                "admin_ind INTEGER," +
                "msg_enabled INTEGER," +
                "group_name VARCHAR(200),"+
                "group_chatkey VARCHAR(300)," +
                "group_image VARCHAR(300));";
        try {
            // Group membership and group profile details; admin_ind and msg_enabled are integer
            // flags.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Group ride details table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_group_ride_details_table_local ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "phoneno VARCHAR(20)," +
                "user_name VARCHAR(100)," +
                "admin_ind INTEGER," +
                "msg_enabled INTEGER," +
                "admin_accepted INTEGER," +
                "riding_bike VARCHAR(100),"+
                "ride_start_date VARCHAR(20)," +
                "ride_start_time VARCHAR(20)," +
                "ride_end_date VARCHAR(20)," +
                "ride_end_time VARCHAR(20)," +
                "ride_final_place_lat DOUBLE,"+
                "ride_final_place_lng DOUBLE,"+
                "ride_duration VARCHAR(20),"+
                "ride_distance DOUBLE,"+
                "ride_cost_per_person VARCHAR(20),"+
                "ride_itinerary TEXT," +
                "ride_rules TEXT,"+
                "ride_inclusions TEXT,"+
                "ride_exclusions TEXT," +
                "more_info TEXT,"+
                "riders_count INTEGER,"+
                "ride_status VARCHAR(20),"+
                "ride_cancel_reason TEXT," +
                "meeting_point_one VARCHAR(50),"+
                "meeting_point_two VARCHAR(50),"+
                "meeting_point_three VARCHAR(50),"+
                "meeting_point_four VARCHAR(50),"+
                "meeting_point_five VARCHAR(50),"+
                "main_group_name VARCHAR(200),"+
                "main_group_key VARCHAR(300)," +
                "ride_group_name VARCHAR(200)," +
                "ride_group_chatkey VARCHAR(300)," +
                "ride_group_image VARCHAR(300),"+
                "main_group_image VARCHAR(300));";

        try {
            // Ride event details for a group, with up to five meeting points and the links to both
            // the ride group and the main group.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }
        //Local control table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_control_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "app_status INTEGER,"+
                "curr_active_chat_key VARCHAR(50));";

        try {
            // Small control table holding an app status value and the currently active chat key.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Profile image download list
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_profile_img_download_list_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "user_phone VARCHAR(30),"+
                "download_url VARCHAR(300));";

        try {
            // Queue of profile images still to download, one row per phone and URL.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Local delivery status table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_delivery_status_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "online_chat_id INTEGER,"+
                "receiver_phone VARCHAR(50),"+
                "receiver_name VARCHAR(100),"+
                "message TEXT,"+
                "chat_date_time TEXT,"+
                "chat_key VARCHAR(300),"+
                "message_status VARCHAR(15),"+
                "messages_sent_count INTEGER);";

        try {
            // Per-message delivery tracking, with a status text and a sent counter.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Ride formation table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_ride_formation_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "member_phone VARCHAR(50),"+
                "member_name VARCHAR(100),"+
                "member_role VARCHAR(50),"+
                "admin_ind INTEGER,"+
                "member_bike VARCHAR(50),"+
                "member_bike_cc INTEGER,"+
                "rider_position INTEGER,"+
                "ride_group_name VARCHAR(300),"+
                "ride_chat_key VARCHAR(300));";

        try {
            // Riders in a ride group with their role, bike and position in the formation.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //App settings table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_settings_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "image_mobile_net INTEGER,"+
                "image_wifi_net INTEGER,"+
                "image_roaming INTEGER,"+
                "read_receipts INTEGER,"+
                "distance_miles INTEGER);";

        try {
            database.execSQL(sql_create_statement);
            // Runs right after the settings CREATE, on every launch. insertDefaultSettings adds
            // row 1 only when it is missing, so user changes are not overwritten. The three
            // arguments set image_mobile_net, image_wifi_net and read_receipts to 1, while
            // image_roaming and distance_miles stay NULL. An SQLException from the insert also
            // sets tablesCreated to false.
            insertDefaultSettings(1,1,1);

        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Notification details storage table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_notification_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "notification_id INTEGER,"+
                "from_user_phone VARCHAR(50),"+
                "from_user_name VARCHAR(100),"+
                "message TEXT,"+
                "message_type INTEGER,"+
                "group_ind INTEGER,"+
                "group_name VARCHAR(250),"+
                "chat_key VARCHAR(300));";

        try {
            // Stores data for each shown notification: sender, message type, group and chat key.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Image upload list table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_image_upload_list_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "media_path VARCHAR(300),"+
                "message VARCHAR(200),"+
                "other_phone VARCHAR(50),"+
                "other_name VARCHAR(100),"+
                "group_name VARCHAR(250),"+
                "chat_key VARCHAR(300));";

        try {
            // Queue of images still to upload, with the chat they belong to.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Owner vehicles table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_owner_vehicles_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "vehicle_make VARCHAR(100),"+
                "vehicle_model VARCHAR(100),"+
                "default_vehicle INTEGER,"+
                "capacity_cc INTEGER,"+
                "model_year INTEGER,"+
                "purchase_date VARCHAR(20),"+
                "distance_ridden DOUBLE,"+
                "model_photo_one VARCHAR(300),"+
                "model_photo_two VARCHAR(300),"+
                "model_photo_three VARCHAR(300),"+
                "model_photo_four VARCHAR(300));";

        try {
            // The owner's vehicles; default_vehicle is an integer flag, with up to four photo
            // paths each.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }

        //Encryption key table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_encrypt_key_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "encrypt_key VARCHAR(200),"+
                "encrypt_key_version VARCHAR(100),"+
                "active_key_ind INTEGER,"+
                "iv_separator VARCHAR(100));";

        try {
            // Encryption keys with their versions. active_key_ind marks the key in use, and
            // iv_separator is stored with each key.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Distance record table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_distance_travelled_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "owner_phone VARCHAR(50),"+
                "owner_name VARCHAR(100),"+
                "distance_travelled DOUBLE,"+
                "average_speed DOUBLE,"+
                "top_speed DOUBLE,"+
                "record_start_latlng VARCHAR(100),"+
                "record_stop_latlng VARCHAR(100),"+
                "record_start_datetime TEXT,"+
                "record_stop_datetime TEXT,"+
                "used_vehicle VARCHAR(100),"+
                "used_vehicle_type VARCHAR(100),"+
                "ride_group_name VARCHAR(250),"+
                "ride_group_chat_key VARCHAR(300),"+
                "main_group_name VARCHAR(250),"+
                "main_group_chat_key VARCHAR(300));";

        try {
            // One row per recorded ride, with distance, speeds, start and stop points and times,
            // and group links.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Day level distance record table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_distance_travelled_day_level_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "owner_phone VARCHAR(50),"+
                "owner_name VARCHAR(100),"+
                "distance_travelled DOUBLE,"+
                "average_speed DOUBLE,"+
                "top_speed DOUBLE,"+
                "record_start_latlng VARCHAR(100),"+
                "record_stop_latlng VARCHAR(100),"+
                "record_date TEXT,"+
                "record_start_datetime TEXT,"+
                "record_stop_datetime TEXT,"+
                "used_vehicle VARCHAR(100),"+
                "used_vehicle_type VARCHAR(100),"+
                "ride_group_name VARCHAR(250),"+
                "ride_group_chat_key VARCHAR(300),"+
                "main_group_name VARCHAR(250),"+
                "main_group_chat_key VARCHAR(300));";

        try {
            // Same shape as the ride record table plus record_date, holding per-day records.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Distance control table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_distance_travelled_ctrl_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "owner_phone VARCHAR(50),"+
                "ride_group_name VARCHAR(250),"+
                "ride_group_chat_key VARCHAR(300));";

        try {
            // Links the owner to the ride group currently being recorded.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Transaction table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_transaction_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "phone_no VARCHAR(50),"+
                "user_name VARCHAR(100),"+
                "user_email_id VARCHAR(200),"+
                "transaction_no TEXT,"+
                "tordaren_ref TEXT,"+
                "transaction_amount DOUBLE,"+
                "transaction_type VARCHAR(50),"+
                "transaction_status VARCHAR(20),"+
                "transaction_failure_reason TEXT,"+
                "transaction_discount_amount DOUBLE,"+
                "transaction_discount_percentage DOUBLE,"+
                "transaction_offer_applied_ind INTEGER,"+
                "transaction_offer_type TEXT,"+
                "transaction_offer_code TEXT,"+
                "transaction_date_time VARCHAR(100),"+
                "sync_status INTEGER);";

        try {
            // Payment transaction log with amounts, offer details and a sync_status flag.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //App inbox notification table
        sql_create_statement = "CREATE TABLE IF NOT EXISTS ridersapp_in_app_notifications_table ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "notification_desc TEXT,"+
                "notification_type VARCHAR(30),"+
                "notification_read_status VARCHAR(10),"+
                "notification_date TEXT,"+
                "notification_date_time TEXT);";

        try {
            // Messages for the in-app inbox, with a read status text.
            database.execSQL(sql_create_statement);
        } catch (SQLException e) {

            tablesCreated = false;
        }


        //Add newer columns to owner table, fails silently if they already exist
        try
        {
            // Each ALTER has its own try, so one failing does not skip the other. Failures here
            // do not change tablesCreated.
            sql_create_statement = "ALTER TABLE ridersapp_owner_table_local ADD COLUMN user_referral_code VARCHAR(45);";
            // On a fresh install the owner table was just created with these columns, so the ALTER
            // raises a duplicate-column SQLException, which is ignored. SQLite does not enforce
            // VARCHAR lengths, so 45 here against 30 in the CREATE makes no difference.
            database.execSQL(sql_create_statement);
        }
        catch (SQLException sqle)
        {

        }
        try
        {
            sql_create_statement = "ALTER TABLE ridersapp_owner_table_local ADD COLUMN user_upi_code VARCHAR(200);";
            // Same pattern for the UPI column: it is added to older owner tables and ignored when
            // already present.
            database.execSQL(sql_create_statement);
        }
        catch (SQLException sqle)
        {

        }




        // False if any guarded CREATE or the default-settings insert failed. The ALTER results
        // never affect this value.
        return tablesCreated;
    }

    /**
     * Chooses the first screen. It is called after tables are ready and again from the Retry
     * snackbar, so each retry re-reads the owner row before contacting the server.
     */
    private void navigateOnStart() {

        if (loadLocalUser()) //If user details exist on local db
        {


            //Check if app is up to date (applies only to version and phone, which are needed to be valid for further processing).
            checkAppStatus(); //undertakes server validation if connection is available

        }
        else
            { //User doesn't exist, must register
            // Without a stored owner row there is nothing to validate, so the user must register
            // first.
            Intent registrationActivity = new Intent(this, Registration.class);
            startActivity(registrationActivity);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            // Finishing here removes this screen from the back stack, so Back from Registration
            // does not return to it.
            finish();

        }
    }
    /**
     * Sends one POST to serverApiUrl on a RequestQueue built for this call alone. Both the success
     * and error listeners stop that queue, so each call serves exactly one request. The success
     * branch decides the next screen from marker text or from the pipe-separated fields of the
     * reply.
     */
    private void requestServer(final String serverApiUrl) {
        Cache cache;
        Network network;
        RequestQueue queue;
        cache = new DiskBasedCache(getCacheDir(), 20971520); // 20MB cap
        network = new BasicNetwork(new HurlStack());
        // A new queue on each call means repeated Retry taps each start their own queue, sharing
        // only the disk cache directory.
        queue = new RequestQueue(cache, network);

        // Volley sends the map from getParams below as a form-encoded POST body.
        Request<String> request = new StringRequest(Request.Method.POST, serverApiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stopped first, because this queue will not carry another request.
                queue.stop();
                try {
                    // Encoding to UTF-8 bytes and decoding back yields an equal string. UTF-8 is a
                    // standard charset that Java always supports, so the catch is only there for
                    // the checked exception.
                    serverResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }

                // Markers are substring checks in a fixed order. A reply containing "no_response"
                // anywhere is handled as a network failure before the other markers are looked at.
                if (serverResponse.contains("no_response"))
                {
                    showErrorSnackbar("No network connection.","retry_network");
                }
                else if (serverResponse.contains("incorrect_api")) {
                    // The "Update" type makes the snackbar action open the store listing.
                    showErrorSnackbar("Please update app.","Update");
                }
                else if (serverResponse.contains("NO_PHONE_NO")) {

                    //New device login must verify number
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            MainActivity.this);



                    // Not cancelable, so Back and outside taps cannot dismiss it; the user must
                    // pick Verify or Cancel.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder
                            .setMessage("Looks like you have changed device, please verify number again.");

                    alertDialogBuilder
                            .setPositiveButton("Verify",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    //Go to registration screen

                                    Intent home=new Intent(MainActivity.this,Registration.class);
                                    startActivity(home);
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    finish();
                                }
                            });

                    alertDialogBuilder
                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    // alertDialog was assigned just before show, so this cancels
                                    // the dialog being answered before the activity closes.
                                    alertDialog.cancel();
                                    finish();
                                }
                            });

                    alertDialog = alertDialogBuilder.create();

                    alertDialog.show();

                }
                else
                    {


                   // Any reply without a marker is read as phone|blocked|updateRequired|version.
                   // For example, "5550100|0|1|2.5" gives serverPhone "5550100", accountBlocked 0,
                   // updateRequired 1 and requiredVersion "2.5".
                   serverPhone=serverResponse.split("\\|")[0].trim(); //trimming to avoid any unexpected spaces


                    try
                    {
                        // Only a missing field is caught. With "5550100|0", accountBlocked becomes
                        // 0, reading index 2 throws, and updateRequired and requiredVersion keep
                        // their earlier values. A non-numeric field throws NumberFormatException,
                        // which is not caught here.
                        accountBlocked=Integer.parseInt(serverResponse.split("\\|")[1]);
                        updateRequired=Integer.parseInt(serverResponse.split("\\|")[2]);
                        requiredVersion=serverResponse.split("\\|")[3]; //Required version for the app if force update is recommended
                    }
                    catch (ArrayIndexOutOfBoundsException aie)
                    {
                    }


                    // The phone is checked first, so a mismatch wins over the blocked and update
                    // flags. The comparison ignores case, and a null userPhone always counts as a
                    // mismatch.
                    if (!serverPhone.equalsIgnoreCase(userPhone))
                        {
                        //New device login must verify number
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                MainActivity.this);



                        // Same non-cancelable verify dialog as the NO_PHONE_NO marker branch.
                        alertDialogBuilder
                                .setCancelable(false);
                        alertDialogBuilder
                                .setMessage("Looks like you have changed device, please verify number again.");

                        alertDialogBuilder
                                .setPositiveButton("Verify",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int id) {
                                        //Go to registration screen

                                        Intent home=new Intent(getBaseContext(),Registration.class);
                                        // Opens Registration and finishes, so the user re-verifies
                                        // the number on the new device.
                                        startActivity(home);
                                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        finish();
                                    }
                                });

                        alertDialogBuilder
                                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int id) {
                                        alertDialog.cancel();
                                        finish();
                                    }
                                });

                        alertDialog = alertDialogBuilder.create();

                        alertDialog.show();
                    }
                    else
                            if (accountBlocked==1)
                            {
                                //Account is blocked, ask user to contact support
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                        MainActivity.this);



                                // The blocked state is checked only when the phones match, and it
                                // stops the app from reaching the home screen.
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder
                                        .setMessage("Your account is blocked, please contact support.");

                                alertDialogBuilder
                                        .setPositiveButton("Send Mail",new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,int id) {


                                                try {
                                                    // The time in milliseconds makes each support mail
                                                    // subject distinct.
                                                    String topic = "App Blocked Issue-"+System.currentTimeMillis();

                                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppConstantsClass.GeneralConstants.supportEmail});
                                                    intent.putExtra(Intent.EXTRA_SUBJECT, topic);
                                                    startActivity(intent);
                                                    // The activity finishes only after a mail app has
                                                    // started. If none exists, the toast shows and the
                                                    // activity stays open.
                                                    finish();
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(MainActivity.this, "There are no email app installed on your device.", Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        });

                                alertDialogBuilder
                                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,int id) {
                                                alertDialog.cancel();
                                                finish();
                                            }
                                        });

                                alertDialog = alertDialogBuilder.create();

                                alertDialog.show();
                            }
                            else
                                {
                                    // A forced update applies only when the flag is 1, and it is
                                    // decided by exact string equality with the built-in version,
                                    // not by ordering. With requiredVersion "2.5", version "2.5"
                                    // goes home, while "2.4" and "2.6" both get the update dialog.
                                    if (updateRequired==1)
                                    {
                                        if (requiredVersion.equalsIgnoreCase(AppConstantsClass.GeneralConstants.appVersion))
                                        {

                                            //App is up to date, continue
                                            Intent home=new Intent(getBaseContext(),MainHomeActivity.class);
                                            // Versions match, so continue to the main screen and
                                            // drop this one from the back stack.
                                            startActivity(home);
                                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            finish();
                                        }
                                        else
                                            {
                                            //Forced update required
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    MainActivity.this);



                                            // Not cancelable, so the user must choose Update or
                                            // Cancel, and both end the activity.
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder
                                                    .setMessage("For security reasons, please update the app to latest version");

                                            alertDialogBuilder
                                                    .setPositiveButton("Update",new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,int id) {

                                                            // Opens the app's store listing in whatever app
                                                            // handles the link, then closes this screen.
                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tordaren.ridersapp"));
                                                             startActivity(browserIntent);
                                                            finish();
                                                        }
                                                    });

                                            alertDialogBuilder
                                                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,int id) {
                                                            alertDialog.cancel();
                                                            finish();
                                                        }
                                                    });

                                            alertDialog = alertDialogBuilder.create();

                                            alertDialog.show();
                                        }

                                    }
                            else
                            {
                                //App is up to date, continue
                                Intent home=new Intent(getBaseContext(),MainHomeActivity.class);
                                // No forced update is flagged, so the app proceeds directly to the
                                // main screen.
                                startActivity(home);
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                finish();
                            }
                                }



            }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached after the retry policy is exhausted or on an HTTP error. The queue is
                // stopped and the user gets the same Retry snackbar as an offline start.
                queue.stop();
                showErrorSnackbar("No network connection.","retry_network");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields sent with the POST: the owner phone, the built-in app version and an
                // API value, all read when the request is sent.
                Map<String, String> params = new HashMap<String, String>();
                //Pass users phone number as distinct id.
                params.put("user_phone", userPhone);
                params.put("user_app_version", AppConstantsClass.GeneralConstants.appVersion);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };

        request.setShouldCache(true); // redundant when used with default settings
        // Gives up to 3 attempts with an initial timeout of 5000 ms. With the default backoff
        // multiplier of 1, each timeout adds itself, so the attempts wait 5000, 10000 and then
        // 20000 ms, up to 35 seconds in all.
        request.setRetryPolicy(
                new DefaultRetryPolicy(5000,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue's dispatchers start here, and the request is queued right after.
        queue.start();
        queue.add(request);




    }

    /**
     * Inserts the default settings row only when no row with _id 1 exists, so repeated calls leave
     * existing settings unchanged. The three ints are concatenated straight into the VALUES list.
     */
    private void insertDefaultSettings(int image_mobile_net,int image_wifi_net,int read_receipts)
    {
        Cursor cursor=null;
        //Check if settings default has been inserted
        //check if id 1 exists, if not, insert defaults
        //if exists, no action is needed


        String sql_statement = "SELECT * FROM ridersapp_settings_table WHERE _id = 1;";
        cursor = database.rawQuery(sql_statement, null);


        // An empty result means there is no settings row yet. The first insert on an empty
        // AUTOINCREMENT table gets _id 1, so later calls find it.
        if (cursor.getCount()==0)
        {
            //settings default insert
            sql_statement = "INSERT INTO ridersapp_settings_table" +
                    " (image_mobile_net,image_wifi_net,read_receipts)" +
                    " VALUES (" + image_mobile_net + "," + image_wifi_net + "," + read_receipts + ");";

            database.execSQL(sql_statement);
        }
        cursor.close();

        }

    /**
     * Keeps at most one token row: all rows are deleted, then the new token is inserted with
     * updated_to_server 0 to mark it as not yet sent. The DELETE is not inside a try, so an
     * SQLException from it propagates to the token listener.
     */
    private void saveRegistrationToken(String registrationToken)
    {
        String sql_statement;

        sql_statement = "DELETE FROM ridersapp_local_registration_table;";
        database.execSQL(sql_statement);

        //Now, re-insert the new token

        sql_statement =
                "INSERT INTO ridersapp_local_registration_table" +
                        " (ridersapp_registration_token,updated_to_server)" +
                        " VALUES(?,0);";

        try {
            // The token is passed as a bound argument rather than concatenated into the SQL text;
            // an insert failure is ignored.
            database.execSQL(sql_statement, new Object[]{registrationToken});
        } catch (SQLException e) {

        }

    }

    /**
     * Returns the plain text of a Base64 AES/CBC/PKCS5 ciphertext, using a key and IV from
     * AppConstantsClass. Any failure, such as a bad key length, bad Base64 or bad padding, returns
     * the literal "DecryptionError" instead of throwing, and the result variable holds the
     * decrypted text despite its name.
     */
    private String decryptPayload(String serverApiUrl)
    {
        String encryptedText;
        String secretKey = AppConstantsClass.VALUE1();
        String iv = AppConstantsClass.VALUE3();
        try {

            // The IV string is Base64-decoded, and AES-CBC needs it to be 16 bytes or init throws.
            IvParameterSpec iv_spec = new IvParameterSpec(android.util.Base64.decode(iv, android.util.Base64.NO_WRAP));
            // The key is the UTF-8 bytes of the string, so AES needs that string to encode to 16,
            // 24 or 32 bytes.
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv_spec);
            // The input is Base64 without line breaks, matching the NO_WRAP flag.
            byte[] temp = android.util.Base64.decode(serverApiUrl, android.util.Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(temp);

            // Decodes with the platform default charset, which is UTF-8 on Android.
            encryptedText=new String(decrypted);
        } catch (Exception e) {
            encryptedText=  "DecryptionError";
        }

        return encryptedText;

    }

    /**
     * Shows an indefinite snackbar whose action depends on type, matched without regard to case.
     * "retry_network" retries startup, "Update" opens the store listing, and any other type shows
     * nothing. The two checks are independent ifs.
     */
    private void showErrorSnackbar(String errorMessage,String type)
    {
        Snackbar snackbar;

        if (type.equalsIgnoreCase("retry_network"))
        {
             snackbar= Snackbar
                    .make(rootLayout, errorMessage, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // Re-runs the whole startup check, re-reading the owner row and
                            // re-testing the connection before a new request is sent.
                            navigateOnStart();
                        }
                    });

            snackbar.show();
        }

        if (type.equalsIgnoreCase("Update"))
        {


             snackbar=
                    Snackbar
                    .make(rootLayout, errorMessage, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Update", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Same store link as the forced-update dialog; this screen closes
                            // after the link opens.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tordaren.ridersapp"));
                            startActivity(browserIntent);
                            finish();
                        }
                    });

           snackbar.show();
        }
    }

}
