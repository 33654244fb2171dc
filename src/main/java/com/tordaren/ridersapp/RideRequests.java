/*
 * Shows the ride-join requests waiting in one group and lets the admin accept them, keeping a
 * local SQLite copy in step with a remote service. onCreate opens the database, finds the owner,
 * reads the group key from the launching intent and starts FetchRideRequestsTask. Its JSON reply
 * goes through saveRideRequests into the local ride table, and each request row waiting for admin
 * approval is listed through RideRequestsAdapter. Pressing accept posts the request through
 * UpdateRideAcceptTask, and a confirmed reply makes markRequestAccepted update the local rows.
 * Missing ride images are queued in a download table; loadNextProfileImage takes one row at a
 * time, and every finished or failed download deletes its row and calls it again until the queue
 * is empty.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity and its inner tasks share the database, adapter, progress dialog and download
 * fields below, so these must be set up in onCreate before any task runs.
 */
public class RideRequests extends AppCompatActivity {
    /**
     * Read from the first row of the owner table in onCreate, then replaced by the intent extras
     * when the caller is Detailed_Chats.
     */
    private String ownerPhone;
    private String ownerName;
    /**
     * Starts empty and is set only from the intent extras; it is used in the toolbar title and in
     * the accept JSON.
     */
    private String mainGroupName = "";
    /**
     * Set only from the intent extras; it is the filter for every query that lists the requests
     * waiting for approval.
     */
    private String mainGroupKey;
    private SQLiteDatabase database;
    /**
     * Holds the cursor from the most recent loadRideRequests call; when it has rows the adapter
     * built on it owns it, and otherwise it is closed at once.
     */
    private Cursor rideRequestsCursor = null;
    private ListView rideListView;
    /**
     * Built once by createProgressDialog; the fetch task, the accept button and the S3 download
     * chain show and cancel it.
     */
    private AlertDialog progressDialog = null;
    /**
     * Replaced on each reload; callers take its old cursor first and close that cursor only after
     * the new adapter is set on the list.
     */
    private RideRequestsAdapter adapter;
    /**
     * Written by loadNextProfileImage just before it starts the download thread, which reads it
     * back when it runs.
     */
    private String downloadUrl;
    AmazonS3 s3Client;
    List<String> s3ObjectKeys;
    TransferUtility transferUtility;
    /**
     * Lists every object key in the image bucket on a new thread, since the S3 listing calls block
     * on the network; any exception ends the thread without a message.
     */
    public void fetchFileFromS3(View view){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // a potentially time consuming task
                try {
                    // Gives this worker thread its own message queue, which Looper.loop below
                    // needs.
                    Looper.prepare();
                    String bucketName = decryptString(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName);
                    s3ObjectKeys = listS3ObjectKeys(bucketName, s3Client);

                    for (int i = 0; i < s3ObjectKeys.size(); i++){
                    }



                    // Keeps the thread alive to handle messages; nothing here quits the loop, so
                    // the thread does not end on its own.
                    Looper.loop();
                } catch (Exception e) {
                }
            }
        });
        thread.start();

    }
    /**
     * The steps run in a set order: the database opens first because the owner lookup and every
     * task read it, the S3 client exists before any download is queued, and the progress dialog is
     * built before the fetch task, whose onPostExecute cancels it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_requests);
        // MODE_PRIVATE keeps the database file private to this app.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // downloadProfileImage fetches through S3; the client is set up as in ChatFragment.
        s3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(this,
                decryptString(AppConstantsClass.GeneralConstants.awsIdentityPoolId), Regions.AP_SOUTH_1));
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
        // downloadProfileImage uses this utility, so it must exist before the download chain
        // starts.
        transferUtility = new TransferUtility(s3Client, this);

        String databaseQuery = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";
        Cursor ownerCursor = database.rawQuery(databaseQuery, null);
        // Only the first owner row is read; when the table is empty, ownerPhone and ownerName stay
        // null unless the extras supply them.
        if (ownerCursor.getCount() > 0) {
            ownerCursor.moveToFirst();
            final int phoneColumnId = ownerCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn());
            ownerPhone = ownerCursor.getString(phoneColumnId);

            final int ownerNameId = ownerCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn());
            ownerName = ownerCursor.getString(ownerNameId);
            ownerCursor.close();
        } else {
            ownerCursor.close();
        }

        Toolbar toolbar = findViewById(R.id.toolbar); // Attaching the layout of Toolbar
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Context.getColor(int) exists only from API 23, so older devices get a fixed colour
        // value.
        if (Build.VERSION.SDK_INT >= 23) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));

        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        // to set back button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        LayoutInflater inflter = getLayoutInflater();
        View actionBarView = inflter.inflate(R.layout.chat_action_bar_layout, null);


        ImageView callProgressbar1 = actionBarView.findViewById(R.id.chat_activity_actionbar_image1);

        TextView callerName1 = actionBarView.findViewById(R.id.chat_activity_actionbar_appName);

        // Context.getDrawable(int) needs API 21; older devices get a ColorDrawable built from a
        // fixed colour instead.
        if (Build.VERSION.SDK_INT >= 21) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));

        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // Clearing translucent status and letting the window draw the system bar background are
        // both needed before setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window11 = this.getWindow();
            window11.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window11.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window11.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        Bundle extras = getIntent().getExtras();
        // Only a launch from Detailed_Chats supplies the group key; on any other launch
        // mainGroupKey stays null.
        if (extras != null) {
            if (extras.getString("callingActivity").equalsIgnoreCase("Detailed_Chats")) {
                ownerPhone = extras.getString("keyMainActivityPhone");
                ownerName = extras.getString("keyOwnerName");
                mainGroupKey = extras.getString("keychatKey");
                mainGroupName = extras.getString("keyGroupName");
                getSupportActionBar().setTitle("Rides requests in " + mainGroupName);
            }
        }
        TextView txtRideRequests = findViewById(R.id.textView_rideRequests_1);
        rideListView = findViewById(R.id.listView_rideRequest_requests_1);
        // The dialog is shown before the task starts and comes down in the task's onPostExecute,
        // whatever the result.
        createProgressDialog();
        progressDialog.show();
        FetchRideRequestsTask ride_req_Task = new FetchRideRequestsTask();
        // The order key, then phone, must match the order in which doInBackground reads args.
        ride_req_Task.execute(mainGroupKey, ownerPhone);
    }

    /**
     * Runs after the server has confirmed an accept: it sets msg_enabled and admin_accepted to 1
     * on the member's local ride row, adds the member to the ride formation, and then queries the
     * requests again so that the accepted member drops out of the list.
     */
    private void markRequestAccepted(String member_phone, String ride_group_chatkey, String memberName, String rideGroupName) {

        String updateAccptQuery = "UPDATE ridersapp_group_ride_details_table_local SET msg_enabled = 1,admin_accepted = 1 WHERE phoneno = ? AND ride_group_chatkey = ?;";

        try {
            database.execSQL(updateAccptQuery, new Object[]{member_phone, ride_group_chatkey});
            insertRideFormationMember(member_phone, memberName, rideGroupName, ride_group_chatkey);
            // Same filter as loadRideRequests: rows of this main group whose admin_accepted is not
            // 1. Under SQL rules a NULL admin_accepted also fails this test, so such rows are not
            // listed.
            String tcheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE main_group_key = ? AND admin_accepted <> 1;";
            Cursor tc = null;
            try {
                tc = database.rawQuery(tcheckQuery, new String[]{String.valueOf(mainGroupKey)});
            } catch (SQLException sqle) {
            }

            // The old cursor is taken before the adapter is replaced, so that it can be closed
            // only after the list no longer uses it.
            Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
            // With no pending rows left the list is emptied and the new cursor is closed here,
            // since no adapter takes ownership of it.
            if (tc.getCount() > 0) {
                adapter = new RideRequestsAdapter(this, tc, 0);
                rideListView.setAdapter(adapter);
            } else {
                rideListView.setAdapter(null);
                tc.close();
            }
            // The identity check stops the cursor that the list now shows from being closed.
            if (oldCursor != null && oldCursor != tc) {
                oldCursor.close();
            }
        } catch (SQLException sqle) {
        }
    }

    /**
     * Parses jsonResult as an object and reads the array under key k. For ride requests each
     * element becomes a local row unless a row with the same phoneno and ride_group_chatkey
     * already exists. A missing field makes the JSON getters throw, and the outer catch then ends
     * the loop, so later elements are skipped. An empty array writes nothing.
     */
    private void saveRideRequests(String jsonResult, String k) {


        String getQuery;
        JSONArray jarray;
        try {

            JSONObject reader = new JSONObject(jsonResult);
            jarray = reader.getJSONArray(k);

            if (jarray.length() > 0) {
                boolean callDownloadNextImage = false;
                for (int m = 0; m < jarray.length(); m++) {
                    JSONObject jobj = jarray.getJSONObject(m);
                    if (k.equalsIgnoreCase("ridersapp_ride_requests")) {
                        String phoneno = jobj.getString("phoneno");
                        String user_name = jobj.getString("user_name");
                        // The numeric flags are read as long and cast to int to fit the integer
                        // columns.
                        int admin_ind = (int) jobj.getLong("admin_ind");
                        int msg_enabled = (int) jobj.getLong("msg_enabled");
                        int admin_accepted = jobj.getInt("admin_accepted");
                        String riding_bike = jobj.getString("riding_bike");
                        String ride_start_date = jobj.getString("ride_start_date");
                        String ride_start_time = jobj.getString("ride_start_time");
                        String ride_end_date = jobj.getString("ride_end_date");
                        String ride_end_time = jobj.getString("ride_end_time");
                        double ride_final_place_lat = jobj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = jobj.getDouble("ride_final_place_lng");
                        String ride_duration = jobj.getString("ride_duration");
                        double ride_distance = jobj.getDouble("ride_distance");
                        String ride_cost_per_person = jobj.getString("ride_cost_per_person");
                        String ride_itinerary = jobj.getString("ride_itinerary");
                        String ride_rules = jobj.getString("ride_rules");
                        String ride_inclusions = jobj.getString("ride_inclusions");
                        String ride_exclusions = jobj.getString("ride_exclusions");
                        String more_info = jobj.getString("more_info");
                        int riders_count = jobj.getInt("riders_count");
                        String main_group_name = jobj.getString("main_group_name");
                        String main_group_key = jobj.getString("main_group_key");
                        String ride_group_name = jobj.getString("ride_group_name");
                        String ride_group_chatkey = jobj.getString("ride_group_chatkey");
                        String date_time = jobj.getString("date_time");

                        String ride_group_image = jobj.getString("ride_group_image");
                        String main_group_image = jobj.getString("main_group_image");

                        // This lookup is what stops duplicates: its count decides below whether
                        // the request is inserted.
                        String checkQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        Cursor c = null;
                        try {
                            c = database.rawQuery(checkQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException sqle) {
                        }

                        File dir = Environment.getExternalStorageDirectory();
                        File dirFile = new File(dir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        File file;
                        String image1Name;
                        String image2Name;
                        String tordarenRideGrpImageFullName = "";
                        String tordarenMainGrpImageFullName = "";

                        // Only the part after the last slash is kept as the file name, and a URL
                        // with no slash keeps the whole string. For example, a value of
                        // a/b/ride7.png gives ride7.png, saved as ride7.png inside the
                        // TordaRenProfile folder.
                        image1Name = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        image2Name = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        tordarenRideGrpImageFullName = dirFile.getAbsoluteFile() + "/" + image1Name;
                        tordarenMainGrpImageFullName = dirFile.getAbsoluteFile() + "/" + image2Name;
                        file = new File(dirFile.getAbsoluteFile(), image1Name);

                        // Only the ride group image is checked on disk and queued; the main group
                        // image's local path is stored, but it is not queued here.
                        if (!file.exists()) {
                            // Insert image to be downloaded table

                            String insImgDownLoadQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES('',?);";
                            try {
                                // The remote URL goes into the queue, while the ride table further
                                // down receives only the local path.
                                database.execSQL(insImgDownLoadQuery, new Object[]{ride_group_image});
                            } catch (SQLException sqle) {
                            }
                            // The flag only records that something was queued; the download chain
                            // starts once, after the loop.
                            callDownloadNextImage = true;

                        }

                        // The count is read and the cursor closed before the insert, so the cursor
                        // is not held through the loop.
                        int existingCount = c.getCount();
                        c.close();
                        if (existingCount == 0) {
                            // There are 27 columns and 27 placeholders, and the arguments below
                            // must stay in the same order; the two image columns take the local
                            // file paths, not the remote URLs.
                            getQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time," +
                                    "ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image) VALUES(" +
                                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                            try {
                                database.execSQL(getQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted, riding_bike, ride_start_date, ride_start_time,
                                        ride_end_date, ride_end_time, ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance, ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions, more_info, riders_count, main_group_name, main_group_key, ride_group_name, ride_group_chatkey, tordarenRideGrpImageFullName, tordarenMainGrpImageFullName});
                                // The list is rebuilt after every inserted row. The download
                                // chain is started once, after all rows are processed.
                                loadRideRequests();

                            } catch (SQLException sqle) {
                            }
                        }
                    } else {
                        // For any other key no row is written; the list is just reloaded once for
                        // each element.
                        loadRideRequests();
                    }
                }
                // loadNextProfileImage reads the whole queue table, so it also handles rows queued
                // earlier that never finished.
                if (callDownloadNextImage) {
                    loadNextProfileImage();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the first row of the download queue and returns. URLs that contain a fixed host
     * substring are fetched over HTTP on a new thread, and all others are fetched from S3 by file
     * name. Each path deletes its row when done and calls this method again, so the queue drains
     * one image at a time. This method can be called from worker threads, so dialog changes go
     * through runOnUiThread.
     */
    private void loadNextProfileImage() {

        String getQuery = "SELECT * FROM ridersapp_profile_img_download_list_table;";

        Cursor c = database.rawQuery(getQuery, null);
        if (c.getCount() > 0) {
            // A new cursor starts before the first row, so one moveToNext lands on the first row.
            c.moveToNext();
            final int nid = c.getColumnIndexOrThrow("_id");
            final int id = c.getInt(nid);

            final int pid = c.getColumnIndexOrThrow("user_phone");
            final String phoneno = c.getString(pid);

            final int imgcol = c.getColumnIndexOrThrow("download_url");
            final String url = c.getString(imgcol);
            if (url.contains("imagehost.example")) {
                // The URL is stored in the field before the thread starts, and the thread reads
                // the field when it runs.
                downloadUrl = url;

                final int lastn = downloadUrl.lastIndexOf("/");
                final String fileName = downloadUrl.substring(lastn + 1);
                // The extension is the text after the last dot, for example jpg from ride7.jpg; a
                // name with no dot gives the whole name, which matches no format in
                // downloadAndSaveImage.
                final String extn = fileName.substring(fileName.lastIndexOf(".") + 1);
                c.close();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadAndSaveImage(downloadUrl, fileName, extn);
                    }
                });
                thread.start();
            } else {
                // Other images are fetched from S3

                final int filecol = url.lastIndexOf("/");
                final String filename = url.substring(filecol + 1);
                c.close();
                // The S3 transfer is asynchronous, so the dialog stays up until the queue is empty
                // and the else branch below cancels it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                // Only the file name is passed; downloadProfileImage rebuilds the S3 key under
                // ProfileImages/.
                downloadProfileImage(filename);


            }
        } else {
            // The queue is drained, so the dialog shown for the S3 downloads comes down.
            c.close();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
        }
    }

    /**
     * Queries this group's requests that are still waiting for approval and shows them. When there
     * are none, the new cursor is closed and the list keeps whatever adapter it had. The adapter
     * is built with the application context, so its inflater comes from that context.
     */
    private void loadRideRequests() {
        String tcheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE main_group_key = ? AND admin_accepted <> 1;";
        Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
        try {
            rideRequestsCursor = database.rawQuery(tcheckQuery, new String[]{String.valueOf(mainGroupKey)});
        } catch (SQLException sqle) {
        }
        if (rideRequestsCursor.getCount() > 0) {
            adapter = new RideRequestsAdapter(getApplicationContext(), rideRequestsCursor, 0);
            rideListView.setAdapter(adapter);
            // The old cursor is closed only after the new adapter is set, so the list never shows
            // a closed cursor.
            if (oldCursor != null && oldCursor != rideRequestsCursor) {
                oldCursor.close();
            }
        } else {
            rideRequestsCursor.close();
        }
    }

    /**
     * Posts the group key, owner phone and api value as a form-encoded body to a decrypted URL,
     * and returns the response body. A status other than 200, an empty body or any exception all
     * become the text connection_lost.
     */
    private class FetchRideRequestsTask extends AsyncTask<String, Void, String> {
        HttpsURLConnection connection = null;
        URL url = null;
        StringBuilder sb;

        @Override
        protected String doInBackground(String... args) {
            String gkey = args[0];
            String oPhone = args[1];
            String f = "";
            String api = AppConstantsClass.GeneralConstants.api1Url;
            String q = decryptString(AppConstantsClass.ServerQueries.newRideRequestCheckQuery);
            try {
                // URLEncoder.encode throws on a null value, so a null key or phone ends in the
                // catch below with connection_lost.
                String urlParameters = URLEncoder.encode("groupChatKey", "UTF-8") + "=" + URLEncoder.encode(gkey, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("userPhone", "UTF-8") + "=" + URLEncoder.encode(oPhone, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(api, "UTF-8");

                url = new URL(q);
                // The cast needs an https URL; any other scheme throws, which is caught as
                // connection_lost.
                connection = (HttpsURLConnection) url.openConnection();
                // Turning on output makes the connection send a POST with the body written below.
                connection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(urlParameters);

                wr.flush();
                wr.close();
                int statusCode = connection.getResponseCode();

                if (statusCode == 200) {
                    // read the output from the server
                    InputStreamReader in = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(in);
                    sb = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, so a reply of several lines is joined with
                    // no separator before it is parsed as JSON.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    if (!sb.toString().isEmpty()) {
                        f = sb.toString();
                    } else {
                        f = "connection_lost";
                    }
                } else {
                    f = "connection_lost";
                }
            } catch (Exception e) {
                f = "connection_lost";
            } finally {
                // Runs whether or not an exception occurred, so the connection is released on
                // every path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return f;
        }

        /**
         * Runs on the UI thread. No_ride_requests and connection_lost both show the rows already
         * cached; any other reply is treated as JSON and saved first.
         */
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            if (result.equalsIgnoreCase("No_ride_requests")) {
                loadRideRequests();
            } else if (result.equalsIgnoreCase("connection_lost")) {
                loadRideRequests();
            } else {
                saveRideRequests(result, "ridersapp_ride_requests");
                // Requests already cached are not inserted again, so the list is loaded here too.
                loadRideRequests();
            }
        }
    }

    /**
     * Binds each pending request row to a list item showing name, phone and ride group name, plus
     * an accept button that sends the whole row to the server.
     */
    private class RideRequestsAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        @Override
        public void bindView(View view, Context context, final Cursor c) {
            TextView rideRequest_Member_Name = view.findViewById(R.id.textView_rideRequests_listview_name);
            TextView rideRequest_Member_Phone = view.findViewById(R.id.textView_rideRequests_listview_phone);
            TextView rideRequest_Ride_Place = view.findViewById(R.id.textView_rideRequests_listview_ride_place);
            Button accept_btn = view.findViewById(R.id.button_rideRequests_listview_accept);

            String uname = c.getString(c.getColumnIndexOrThrow("user_name"));
            String memberPhone = c.getString(c.getColumnIndexOrThrow("phoneno"));
            String ridePlace = c.getString(c.getColumnIndexOrThrow("ride_group_name"));

            rideRequest_Member_Name.setText(uname);
            rideRequest_Member_Phone.setText(memberPhone);
            rideRequest_Ride_Place.setText(ridePlace);
            int pos = c.getPosition();

            accept_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.show();
                    // Moves the cursor back to this item's row before any reads, so the values
                    // sent belong to the item that was clicked.
                    c.moveToPosition(pos);
                    String memberName = c.getString(c.getColumnIndexOrThrow("user_name"));
                    String memberPhone = c.getString(c.getColumnIndexOrThrow("phoneno"));
                    String start_date = c.getString(c.getColumnIndexOrThrow("ride_start_date"));
                    String start_time = c.getString(c.getColumnIndexOrThrow("ride_start_time"));
                    String end_date = c.getString(c.getColumnIndexOrThrow("ride_end_date"));
                    String end_time = c.getString(c.getColumnIndexOrThrow("ride_end_time"));
                    String ride_duration = c.getString(c.getColumnIndexOrThrow("ride_duration"));
                    String cost_per_person = c.getString(c.getColumnIndexOrThrow("ride_cost_per_person"));
                    String itinerary = c.getString(c.getColumnIndexOrThrow("ride_itinerary"));
                    String rules = c.getString(c.getColumnIndexOrThrow("ride_rules"));
                    String inclusions = c.getString(c.getColumnIndexOrThrow("ride_inclusions"));
                    String exclusions = c.getString(c.getColumnIndexOrThrow("ride_exclusions"));
                    int riders_count = c.getInt(c.getColumnIndexOrThrow("riders_count"));
                    String rideGroupName = c.getString(c.getColumnIndexOrThrow("ride_group_name"));
                    String rideGroupChatKey = c.getString(c.getColumnIndexOrThrow("ride_group_chatkey"));
                    String rideGroupImage = c.getString(c.getColumnIndexOrThrow("ride_group_image"));
                    String mainGroupImage = c.getString(c.getColumnIndexOrThrow("main_group_image"));
                    // The server expects an array of request objects under
                    // ride_request_accept_state; a single accept sends an array of one element.
                    JSONArray rejectAcceptArray = new JSONArray();
                    JSONObject passedJSONObj;

                    // Only the file names are sent, taken after the last slash as in
                    // saveRideRequests.
                    String rideGroupImgName = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                    String mainGroupImgName = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);
                    int adminInd = 0;
                    int msgEnabled = 1; // To receive messages in ride group.
                    int adminAccepted = 1;

                    passedJSONObj = new JSONObject();
                    try {

                        passedJSONObj.put("fromPhoneno", ownerPhone);
                        passedJSONObj.put("fromName", ownerName);

                        passedJSONObj.put("phoneno", memberPhone);
                        passedJSONObj.put("name", memberName);
                        passedJSONObj.put("adminInd", adminInd);
                        passedJSONObj.put("msgEnabled", msgEnabled);
                        passedJSONObj.put("adminAccepted", adminAccepted);
                        passedJSONObj.put("startDate", start_date);
                        passedJSONObj.put("startTime", start_time);
                        passedJSONObj.put("endDate", end_date);
                        passedJSONObj.put("endTime", end_time);
                        passedJSONObj.put("duration", ride_duration);
                        passedJSONObj.put("cost_per_person", cost_per_person);
                        passedJSONObj.put("itinerary", itinerary);
                        passedJSONObj.put("rules", rules);
                        passedJSONObj.put("inclusions", inclusions);
                        passedJSONObj.put("exclusions", exclusions);
                        // Sends the stored riders_count plus one; for example, a stored value of 3
                        // is sent as 4.
                        passedJSONObj.put("ridersCount", riders_count + 1);
                        // The group name and key come from the activity's fields, which were set
                        // from the intent, not from the row.
                        passedJSONObj.put("mainGroupName", mainGroupName);
                        passedJSONObj.put("mainGroupKey", mainGroupKey);
                        passedJSONObj.put("rideGroupName", rideGroupName);
                        passedJSONObj.put("rideGroupChatKey", rideGroupChatKey);
                        passedJSONObj.put("rideGroupImage", rideGroupImgName);
                        passedJSONObj.put("mainGroupImage", mainGroupImgName);
                    } catch (JSONException e) {
                    }

                    rejectAcceptArray.put(passedJSONObj);
                    JSONObject passedObjFinal = new JSONObject();
                    try {
                        passedObjFinal.put("ride_request_accept_state", rejectAcceptArray);
                        UpdateRideAcceptTask acceptTask = new UpdateRideAcceptTask();
                        // The four strings after the JSON are read in this same order as args 1 to
                        // 4, and onPostExecute uses them for the local update.
                        acceptTask.execute(passedObjFinal.toString(), memberPhone, rideGroupChatKey, memberName, rideGroupName);
                    } catch (JSONException e) {
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.ride_requests_listview1_layout, parent, false);
        }

        /**
         * The inflater comes from the context passed in, which is the application context in
         * loadRideRequests and the activity in markRequestAccepted.
         */
        private RideRequestsAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Every position is its own view type, so ListView reuses a row view only at the same
         * position. Adapters are created only for non-empty cursors, which keeps this count at
         * least one, as ListView requires.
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
     * Posts the accept JSON and returns the reply body, or connection_lost when no body was read.
     * The member phone, chat key, name and group name are kept in fields so onPostExecute can
     * update the local rows.
     */
    private class UpdateRideAcceptTask extends AsyncTask<String, Void, String> {
        URL url = null;
        URLConnection urlConnection = null;
        String passedJSONString;
        StringBuilder sb;
        String memberPhone, rideChatKey, memberName, rideGroupName;

        @Override
        protected String doInBackground(String... args) {
            passedJSONString = args[0];
            String f = "";
            String api = AppConstantsClass.GeneralConstants.api1Url;
            String q = decryptString(AppConstantsClass.ServerQueries.acceptRejectNewRideRequestQuery);
            memberPhone = args[1];
            rideChatKey = args[2];
            memberName = args[3];
            rideGroupName = args[4];
            try {
                String urlParameters = URLEncoder.encode("passedJSONRideRequestUpdate", "UTF-8") + "=" + URLEncoder.encode(passedJSONString, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(api, "UTF-8");

                url = new URL(q);
                // The status code is not checked here; a failing request throws from
                // getInputStream, and the catch leaves sb null or empty.
                urlConnection = url.openConnection();
                urlConnection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(urlParameters);
                wr.flush();
                wr.close();
                // read the output from the server
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } catch (Exception e) {
            }
            // sb is still null when an exception came before it was created, so it is checked for
            // null before it is read.
            if (sb != null && !sb.toString().isEmpty()) {
                f = sb.toString();
            } else {
                f = "connection_lost";
            }
            return f;
        }

        /**
         * Only update_done changes local data; update_error and any other reply just show a toast,
         * and the request stays in the list.
         */
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            if (result.equalsIgnoreCase("update_done")) {
                // Mark the request accepted locally and refresh the pending list.
                markRequestAccepted(memberPhone, rideChatKey, memberName, rideGroupName);
            } else if (result.equalsIgnoreCase("update_error")) {
                Toast.makeText(getBaseContext(), "Update error, try again after some time", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Appends a member to the ride formation with an empty role and bike and an admin flag of 0.
     * The position is the current member count of the ride plus one, so with four members the new
     * one gets position 5. A member already in that ride gets no new row.
     */
    private void insertRideFormationMember(String member_phone, String member_name, String ride_group_name, String rideGroupChatKey) {
        String checkCountQuery = "SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = ?;";
        Cursor tCursor = null;
        String memberRole = "";
        int adminInd = 0;
        String memberBike = "";
        String memberBikeCC = "";
        try {
            tCursor = database.rawQuery(checkCountQuery, new String[]{String.valueOf(rideGroupChatKey)});
        } catch (SQLException sqle) {
        }
        // The new member is placed after the existing members
        int curPos = tCursor.getCount();
        // The count is taken before the duplicate check, but it is only used when a new row is
        // inserted.
        int rider_position = curPos + 1;
        tCursor.close();

        String checkQuery = "SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = ? AND member_phone = ?;";
        try {
            tCursor = database.rawQuery(checkQuery, new String[]{String.valueOf(rideGroupChatKey), String.valueOf(member_phone)});
        } catch (SQLException sqle) {
        }
        if (tCursor.getCount() == 0) {
            String getQuery = "INSERT INTO ridersapp_ride_formation_table (member_phone,member_name,member_role,admin_ind,member_bike,member_bike_cc,rider_position,ride_group_name,ride_chat_key)" +
                    " VALUES(?,?,?,?,?,?,?,?,?);";
            try {
                database.execSQL(getQuery, new Object[]{member_phone, member_name, memberRole, adminInd, memberBike, memberBikeCC, rider_position, ride_group_name, rideGroupChatKey});
            } catch (SQLException sqle) {
            }
        }

    }

    /**
     * Builds the dialog from a spinner layout and makes it non-cancelable, so the user can't
     * dismiss it; it closes only through the cancel calls in the tasks and the download chain.
     */
    private void createProgressDialog() {
        AlertDialog.Builder saveAlert = new AlertDialog.Builder(this);
        LayoutInflater saveInflater = getLayoutInflater();
        View dialogView1 = saveInflater.inflate(R.layout.progress_circle_general, null);
        saveAlert.setView(dialogView1);
        saveAlert.setCancelable(false);
        progressDialog = saveAlert.create();
    }


    /**
     * Runs on the worker thread started by loadNextProfileImage. It reads the image size first,
     * downsamples large images, and writes the image into the profile folder. On success or
     * failure it deletes the queue row that matches the URL exactly and continues the chain.
     */
    private void downloadAndSaveImage(final String imageUrl, final String filename, final String extn) {

        int inSampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bm = null;
        URL url;
        try {
            url = new URL(imageUrl);
            // The first pass sets inJustDecodeBounds, so only the dimensions are read into options
            // and no pixels are decoded.
            options.inJustDecodeBounds = true;
            UrlBitmap.decode(url, options);

            if (options.outWidth > 4000 || options.outHeight > 4000) {
                int halfHeight = options.outHeight / 2;
                int halfWidth = options.outWidth / 2;

                // The sample size doubles while both halves, divided by it, are still at least
                // 4000. For 16000x9000 the halves are 8000x4500: a size of 1 passes, so it becomes
                // 2, and at 2 the height gives 2250, so the loop stops with 2. For 9000x6000 the
                // height half is 3000, so the size stays 1.
                while ((halfHeight / inSampleSize) >= 4000 && (halfWidth / inSampleSize) >= 4000) {
                    inSampleSize *= 2;
                }

                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                bm = UrlBitmap.decode(url, options);

            } else {
                options.inJustDecodeBounds = false;
                bm = UrlBitmap.decode(url, options);

            }

        } catch (Exception e) {
        }
        File dir = Environment.getExternalStorageDirectory();
        File dirFile = new File(dir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
        // mkdirs creates any missing folders and does nothing if they already exist.
        dirFile.mkdirs();
        File file = new File(dirFile.getAbsoluteFile(), filename);
        if (file.exists()) {

        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);

            // Only jpg, jpeg and png are written, each at quality 100; with any other extension
            // nothing is written to the opened file, but the queue row is still deleted.
            if (extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("JPEG")) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            } else if (extn.equalsIgnoreCase("PNG")) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            }
            fOut.flush();
            fOut.close();

            // Remove the entry from the download list and fetch the next one.
            final String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try {
                database.execSQL(deleteQuery, new Object[]{imageUrl});
                // The next download starts from this same worker thread, which is why
                // loadNextProfileImage uses runOnUiThread for the dialog.
                loadNextProfileImage();
            } catch (SQLException sqle) {
            }

        } catch (Exception e) {
            // Any failure, including a bitmap that did not decode, closes the stream, deletes the
            // partial file and drops the row, so one bad image does not stall the queue.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ioe) {
                }
            }
            file.delete();
            final String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try {
                database.execSQL(deleteQuery, new Object[]{imageUrl});
                loadNextProfileImage();
            } catch (SQLException sqle){}
        }
    }

    /**
     * Decodes Base64 input and decrypts it with AES in CBC mode with PKCS5 padding, using the key
     * bytes and Base64 IV from AppConstantsClass. Any failure returns the text DecryptionError,
     * which callers then use as a URL or bucket name.
     */
    private String decryptString(String toDecrypt) {
        String show;
        String key = AppConstantsClass.VALUE1();
        String initialVector = AppConstantsClass.VALUE3();
        try {
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(initialVector, Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] decrypted = cipher.doFinal(Base64.decode(toDecrypt, Base64.NO_WRAP));
            // The String constructor with no charset uses the platform default charset.
            show = new String(decrypted);
        } catch (Exception ex) {
            show = "DecryptionError";
        }
        return show;
    }


    /**
     * Starts an asynchronous S3 download of ProfileImages/ plus the file name into the profile
     * folder. observeDownload later removes the queue row and moves the chain on; a failure to
     * start does the same here.
     */
    public void downloadProfileImage(final String filename ) {


        // The S3 key is always under the ProfileImages/ prefix, whatever path the queued URL had.
        final String key = "ProfileImages/" + filename;

        File dir = Environment.getExternalStorageDirectory();
        File dirFile = new File(dir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
        dirFile.mkdirs();
        File file = new File(dirFile.getAbsoluteFile(), filename);
        try {
            // A ride with no picture has no file name; its row is dropped here, since the
            // listener's delete matches on the file's name, which would be the folder's.
            if (filename.isEmpty()) {
                throw new IllegalArgumentException("No image name");
            }
            // The bucket name is decrypted on every call, and the transfer writes straight to the
            // target file.
            TransferObserver observer = transferUtility.download(decryptString(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                    key,
                    file);

            observeDownload(observer,file,"DOWNLOAD");

        } catch (Exception e) {
            // Matches rows whose URL ends with the file name, since the queue holds full URLs and
            // only the name is known here.
            final String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";

            try {
                database.execSQL(deleteQuery, new Object[]{"%" + filename});
                loadNextProfileImage();
            }catch (SQLException sqle){}

        }
    }


    /**
     * Returns every key in the bucket by following the truncated listings page by page. Each page
     * is a blocking network call, so this must run off the UI thread.
     */
    private List<String> listS3ObjectKeys(final String bucketName, AmazonS3 s3Client) {
        ObjectListing objectListing = s3Client.listObjects(bucketName);
        final List<String> keys = new ArrayList<>(objectListing.getObjectSummaries().size());
        for (S3ObjectSummary summary : objectListing.getObjectSummaries()) {
            keys.add(summary.getKey());
        }
        // A truncated listing means more keys remain; listNextBatchOfObjects fetches the next page
        // from the previous listing's marker.
        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects(objectListing);
            for (S3ObjectSummary summary : objectListing.getObjectSummaries()) {
                keys.add(summary.getKey());
            }
        }

        return keys;
    }

    /**
     * Attaches the listener that ends each S3 download step. With the DOWNLOAD action, both a
     * completed transfer and onError delete every queue row whose URL ends with the file's name
     * and start the next download.
     */
    public void observeDownload(final TransferObserver observer, final File file, final String action) {
        // Attach a listener to the observer to get state update and progress notifications
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                // These three states only show a toast; a FAILED state changes nothing in the
                // queue here, which is left to onError.
                if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
                    Toast.makeText(RideRequests.this.getApplicationContext(),"Check Network", Toast.LENGTH_LONG).show();
                }

                if (state == TransferState.COMPLETED) {
                    if (action.equalsIgnoreCase("DOWNLOAD")) {
                        final String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                        try {
                            // The suffix match uses the local file's name, which is the same name
                            // that downloadProfileImage cut from the queued URL.
                            database.execSQL(deleteQuery, new Object[]{"%" + file.getName()});
                            loadNextProfileImage();
                        }catch(SQLException sqle){}
                    }
                } else if (state == TransferState.IN_PROGRESS) {

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                if (action.equalsIgnoreCase("DOWNLOAD")) {
                    final String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                    try {
                        database.execSQL(deleteQuery, new Object[]{"%" + file.getName()});
                        loadNextProfileImage();
                    }catch(SQLException sqle){}
                }
            }
        });
    }
}
