/*
 * Shows the pending requests to join rides that the current user administers, and lets that user
 * accept or decline each one. onCreate opens the local SQLite database and reads the owner row,
 * then posts the owner's admin chat keys to a server with Volley. storeRideRequests inserts or
 * updates each returned request in the local ride details table and queues missing group images.
 * loadRideRequests then refills the shared rideRequests list from the table, and the adapter
 * displays it. Accept and decline post JSON through RideRequestUpdateTask; on "update_done" the
 * local row is updated and the list reloaded. Queued images download one at a time, over HTTPS or
 * from S3, and each finished or failed entry is deleted before downloadNextProfileImage runs
 * again.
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
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared by UI callbacks, Volley listeners, an AsyncTask and plain background
 * threads, and they all reach the same SQLite handle.
 */
public class RideRequestsAll extends AppCompatActivity {

    /**
     * Opened in onCreate before any other method runs. Every query here uses this handle,
     * including the ones run from image download threads and S3 transfer callbacks.
     */
    private SQLiteDatabase database;
    private RecyclerView recyclerView;
    /**
     * The adapter is given this same list instance. loadRideRequests clears and refills it in
     * place rather than replacing it, so notifyDataSetChanged works on the list the adapter
     * already holds.
     */
    private ArrayList<RideRequest> rideRequests;
    private RideRequestsAdapter adapter;
    /**
     * Set by the Volley response listener before it decides whether to store new requests or only
     * reload local ones.
     */
    private String response;
    /**
     * Shown just before the fetch starts and cancelled in both the success and the error listener.
     * It is built with setCancelable(false), so the back button cannot dismiss it while a request
     * is in flight.
     */
    private AlertDialog progressDialog;

    //current user details
    private String ownerPhone; //phone number of the current user
    /**
     * Sent as "fromName" in every accept or decline payload, next to ownerPhone as "fromPhoneno".
     * Both stay null if the owner table has no rows.
     */
    private String ownerName; //name of the current user
    /**
     * Read from the owner table's profile_image_path column by loadOwnerDetails.
     */
    private String profileImagePath;

    /**
     * Written by downloadNextProfileImage just before it starts the download thread. That thread
     * reads this field when it runs, not a local copy taken at start.
     */
    private String downloadUrl; //will hold the image url from where the image is to be downloaded
    /**
     * Used by listS3Keys, which pages through the object listing of the images bucket.
     */
    AmazonS3 s3Client;
    /**
     * Used by downloadProfileImage to start S3 downloads whose progress is reported through
     * attachTransferListener.
     */
    TransferUtility transferUtility;
    /**
     * Filled with every key found in the images bucket, across all listing pages, when
     * fetchFileFromS3 runs.
     */
    List<String> s3Keys;

    /**
     * Runs the S3 listing off the main thread, because the S3 client does network I/O. The bucket
     * name is passed through decrypt before use, and any exception on the thread is swallowed.
     */
    public void fetchFileFromS3(View view){
        Thread thread1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Looper.prepare must be called before Looper.loop; it gives this worker
                    // thread a message queue of its own.
                    Looper.prepare();
                    // listS3Keys follows truncated listings, so this holds the keys from every
                    // page, not only the first batch.
                    s3Keys = listS3Keys(decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName), s3Client); //list all s3 keys inside the bucket

                    for(int i=0;i<s3Keys.size(); i++){

                    }

                    // Looper.loop blocks and processes messages until the looper is quit, so the
                    // thread stays alive after the listing finishes.
                    Looper.loop();
                }
                catch(Exception e){}
            }
        });
        thread1.start();
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar arrow both start MainHomeActivity and finish this one, rather than
        // popping whatever is on the back stack.
        Intent i = new Intent(this, MainHomeActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_requests_all);

        //open local database
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // Sets ownerPhone, ownerName and profileImagePath. ownerPhone is the bound parameter in
        // the admin-ride queries of getGroupChatKeys and loadRideRequests.
        loadOwnerDetails();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The navigation arrow is routed through onBackPressed, so both exits go to
        // MainHomeActivity the same way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //change toolbar title color
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Context.getColor(int) exists only from API 23, so older devices get a fixed white
            // title instead.
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }else{
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //change toolbar background
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable(int) needs API 21; below that the bar gets a ColorDrawable
            // parsed from a fixed hex value.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }else{
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }

        //set the status bar color
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor exists from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set
            // and the translucent flag cleared, or the colour is not drawn.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(RideRequestsAll.this, R.color.colorBlueTheme4Dark));
        }

        //inflate the custom action bar with chat title
        //set the custom layout here
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because setCustomView supplies its own LayoutParams below.
        // The default title is turned off above, so this view is the only title shown.
        View customTitleView = inflater.inflate(R.layout.chat_action_bar_layout, null);

        ImageView image1 = (ImageView)customTitleView.findViewById(R.id.chat_activity_actionbar_image1);
        // The shared action bar layout has an image slot that this screen leaves hidden.
        image1.setVisibility(View.GONE); //hide this image view

        TextView title = (TextView)customTitleView.findViewById(R.id.chat_activity_actionbar_appName);
        TextView subTitle = (TextView)customTitleView.findViewById(R.id.chat_activity_actionbar_subtitle);
        // Only the main title line is used here, so the subtitle line is hidden.
        subTitle.setVisibility(View.GONE);
        title.setText("All Rides Requests"); //set the activity specific title here

        // MATCH_PARENT in both directions lets the custom title view fill the toolbar's width and
        // height.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        // This replaces the title area that was hidden by setDisplayShowTitleEnabled(false) above.
        getSupportActionBar().setCustomView(customTitleView, params);

        //initiate progress dialog
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        //get the layout inflater
        LayoutInflater inflater1 = this.getLayoutInflater();
        // The dialog body is only the progress layout; it has no buttons, so the code must dismiss
        // it.
        builder.setView((View)inflater1.inflate(R.layout.progress_circle_general, null));
        // Because the dialog cannot be cancelled, only the Volley callbacks in fetchRideRequests
        // close it.
        builder.setCancelable(false); //disable back button support
        progressDialog = builder.create();

        //initialize the requests arraylist
        rideRequests = new ArrayList<>();

        // A vertical, non-reversed linear list, with one row per pending request.
        recyclerView = (RecyclerView)findViewById(R.id.ride_requests_recyclerView);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(RideRequestsAll.this
                ,LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Item change animations run for 250 ms. The same animator instance is set on the
        // RecyclerView again just below.
        itemAnimator.setChangeDuration(250);

        recyclerView.setItemAnimator(itemAnimator);

        // The adapter shares the rideRequests list, so later refills by loadRideRequests show up
        // after notifyDataSetChanged.
        adapter = new RideRequestsAdapter(this, rideRequests);
        recyclerView.setAdapter(adapter);

        //fetch the ride requests
        progressDialog.show();
        // Posts with groupChatKey "All", the "(...)" key list from getGroupChatKeys and the
        // decrypted endpoint URL. Every outcome cancels the progress dialog and either stores new
        // data or reloads local rows.
        fetchRideRequests("All", getGroupChatKeys(), decrypt(AppConstantsClass.ServerQueries.newRideRequestCheckQuery));
    }

    /**
     * Parses {topTag: [ ... ]} and acts only on elements when topTag is "ridersapp_ride_requests".
     * Each element is matched to a local row by phoneno and ride_group_chatkey, then inserted or
     * updated. Local file paths are stored for both images, not the server URLs. loadRideRequests
     * runs once after the loop, and only if the array was non-empty. A missing key or bad value
     * throws, and the outer catch silently drops the rest of the batch and skips the reload.
     */
    private void storeRideRequests(String serverResponse, String topTag){
        try {
            // getJSONArray throws JSONException if topTag is absent. That exception is caught by
            // the method's outer catch, so no reload follows.
            JSONArray jsonArray = new JSONObject(serverResponse).getJSONArray(topTag);

            if (jsonArray.length() > 0) {

                String phoneno;
                String userName;
                int adminInd;
                int msgEnabled;
                int adminAccepted;
                String ridingBike;
                String startDate;
                String startTime;
                String endDate;
                String endTime;
                double finalPlaceLatitude;
                double finalPlaceLongitude;
                String rideDuration;
                double rideDistance;
                String costPerPerson;
                String itinerary;
                String rules;
                String inclusions;
                String exclusions;
                String moreInfo;
                int ridersCount;
                String rideStatus;
                String rideCancelReason;
                String dateTime;
                String mainGroupName;
                String mainGroupKey;
                String rideGroupName;
                String rideGroupChatKey;
                String rideGroupImage;
                String mainGroupImage;

                Cursor cursor = null;

                String queryString = "";

                File androidInternalStorageDir;
                File profileImagesDir;
                String fullProfileImagePathMain;
                String fullProfileImagePathRide;
                String profileImageNameRide;
                String profileImageNameMain;
                // Declared outside the loop, so once any element queues an image, every later
                // element that is inserted also calls downloadNextProfileImage.
                boolean imageInQueue = false;

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object = jsonArray.getJSONObject(i);
                    //store this object in local database
                    if (topTag.equalsIgnoreCase("ridersapp_ride_requests")) {

                        phoneno = object.getString("phoneno");
                        userName = object.getString("user_name");
                        // admin_ind and msg_enabled are read as long and narrowed to int before
                        // being bound into the SQL.
                        adminInd = (int) object.getLong("admin_ind");
                        msgEnabled = (int) object.getLong("msg_enabled");
                        adminAccepted = object.getInt("admin_accepted");
                        ridingBike = object.getString("riding_bike");
                        startDate = object.getString("ride_start_date");
                        startTime = object.getString("ride_start_time");
                        endDate = object.getString("ride_end_date");
                        endTime = object.getString("ride_end_time");
                        finalPlaceLatitude = object.getDouble("ride_final_place_lat");
                        finalPlaceLongitude = object.getDouble("ride_final_place_lng");
                        rideDuration = object.getString("ride_duration");
                        rideDistance = object.getDouble("ride_distance");
                        costPerPerson = object.getString("ride_cost_per_person");
                        itinerary = object.getString("ride_itinerary");
                        rules = object.getString("ride_rules");
                        inclusions = object.getString("ride_inclusions");
                        exclusions = object.getString("ride_exclusions");
                        moreInfo = object.getString("more_info");
                        ridersCount = object.getInt("riders_count");
                        rideStatus = object.getString("ride_status");
                        rideCancelReason = object.getString("ride_cancel_reason");
                        mainGroupName = object.getString("main_group_name");
                        mainGroupKey = object.getString("main_group_key");
                        rideGroupName = object.getString("ride_group_name");
                        rideGroupChatKey = object.getString("ride_group_chatkey");
                        dateTime = object.getString("date_time");
                        rideGroupImage = object.getString("ride_group_image");
                        mainGroupImage = object.getString("main_group_image");

                        // phoneno plus ride_group_chatkey identifies one request row: one
                        // requester for one ride group.
                        queryString = "SELECT * FROM ridersapp_group_ride_details_table_local"
                                + " WHERE phoneno = ?"
                                + " AND ride_group_chatkey = ?;";

                        try {
                            // A failed query leaves cursor null rather than throwing out of the
                            // loop.
                            cursor = database.rawQuery(queryString, new String[]{phoneno, rideGroupChatKey});
                        } catch (SQLException e) {
                            cursor = null;
                        }

                        // Images go under a fixed folder in external storage. downloadImage and
                        // downloadProfileImage write to the same folder.
                        androidInternalStorageDir = Environment.getExternalStorageDirectory();
                        profileImagesDir = new File(androidInternalStorageDir.getAbsoluteFile(), "/TrailApp/Media/TrailAppImages/TrailAppProfile");
                        // Keeps the text after the last slash. For example "x/y/pic.jpg" gives
                        // "pic.jpg". With no slash, lastIndexOf returns -1 and the whole string is
                        // kept.
                        profileImageNameRide = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                        profileImageNameMain = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);
                        // These full local paths are what the insert and update store in
                        // ride_group_image and main_group_image, in place of the server URLs.
                        fullProfileImagePathRide = profileImagesDir.getAbsoluteFile() + "/" + profileImageNameRide;
                        fullProfileImagePathMain = profileImagesDir.getAbsoluteFile() + "/" + profileImageNameMain;

                        // Only the ride group image's file is checked. The main group image is
                        // never added to the download queue here.
                        File storePath =  new File(profileImagesDir.getAbsoluteFile(), profileImageNameRide);
                        if (!storePath.exists()) {

                            // Remembers that the queue got a new entry, so the insert branch below
                            // knows to start downloading.
                            imageInQueue = true;

                            //insert this image in the queue
                            queryString
                                    = "INSERT INTO ridersapp_profile_img_download_list_table"
                                    + " (user_phone,download_url)"
                                    + " VALUES('',?);";
                            try{
                                // Queues the full server URL with an empty user_phone. Later
                                // deletions match on this URL exactly or by its file-name suffix.
                                database.execSQL(queryString, new Object[]{rideGroupImage});
                            }
                            catch(SQLException e){

                            }
                        }

                        // No matching row means the request is new, so it is inserted; otherwise
                        // the existing row is refreshed.
                        if (cursor.getCount() == 0) {
                            //add it
                            queryString
                                    = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,"
                                    + "ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,"
                                    + "ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,"
                                    + "main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image) VALUES("
                                    + "?,?,?,?,?,?,?,?,"
                                    + "?,?,?,?,?,?,?,"
                                    + "?,?,?,?,?,?,?,?,?,"
                                    + "?,?,?,?,?);";

                            try {
                                // 29 columns and 29 bound values, in the same order. The last two
                                // values are the local image paths, not the URLs from the server.
                                database.execSQL(queryString, new Object[]{
                                        phoneno, userName, adminInd, msgEnabled, adminAccepted, ridingBike, startDate, startTime,
                                        endDate, endTime, finalPlaceLatitude, finalPlaceLongitude, rideDuration, rideDistance, costPerPerson,
                                        itinerary, rules, inclusions, exclusions, moreInfo, ridersCount, rideStatus, rideCancelReason, mainGroupName,
                                        mainGroupKey, rideGroupName, rideGroupChatKey, fullProfileImagePathRide, fullProfileImagePathMain});

                                //this means this ride request message is new, download profile images of the user
                                if(imageInQueue){
                                    //start downloading the images
                                    downloadNextProfileImage();
                                }
                            } catch (SQLException e) {

                            }
                        }
                        else{
                            // The update leaves user_name, the group names and main_group_key as
                            // stored. phoneno and ride_group_chatkey serve only as the match key.
                            queryString = "UPDATE ridersapp_group_ride_details_table_local"
                                    + " SET admin_ind = ?,msg_enabled = ?,admin_accepted = ?,riding_bike = ?,ride_start_date = ?"
                                    + ",ride_start_time = ?,ride_end_date = ?,ride_end_time = ?,ride_final_place_lat = ?"
                                    + ",ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?"
                                    + ",ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?"
                                    + ",ride_exclusions = ?,more_info = ?,riders_count = ?"
                                    + ",ride_status = ?,ride_cancel_reason = ?"
                                    + ",ride_group_image = ?,main_group_image = ? "
                                    + "WHERE phoneno = ? AND ride_group_chatkey = ?;";

                            try{
                                // Values are bound in the order of the SET list, followed by the
                                // two WHERE keys.
                                database.execSQL(queryString, new Object[]{
                                        adminInd, msgEnabled, adminAccepted, ridingBike, startDate,
                                        startTime, endDate, endTime, finalPlaceLatitude,
                                        finalPlaceLongitude, rideDuration, rideDistance,
                                        costPerPerson, itinerary, rules, inclusions,
                                        exclusions, moreInfo, ridersCount,
                                        rideStatus, rideCancelReason,
                                        fullProfileImagePathRide, fullProfileImagePathMain,
                                        phoneno, rideGroupChatKey});
                            }
                            catch(SQLException e){

                            }
                        }

                    }

                }//end of for loop

                //load all ride requests
                loadRideRequests();
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Takes the first row of the download queue and dispatches it. URLs containing the fixed host
     * substring are fetched directly over HTTPS on a new thread; all others are treated as S3
     * objects named by their last path segment. Each path ends by deleting its entry and calling
     * this method again, so the queue drains one image at a time. An empty queue ends the chain.
     */
    private void downloadNextProfileImage(){
        String queryString = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor.getCount() > 0) {
            String fileName;
            String fileExtension;
            // Moving from before-first lands on the first queued row; only that row is handled in
            // each call.
            cursor.moveToNext();

            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String userPhone = cursor.getString(cursor.getColumnIndexOrThrow("user_phone"));
            String downUrl = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
            // The substring test picks the download route. Matching URLs go to downloadImage; all
            // others go to S3.
            if (downUrl.contains("media-host.example")) {
                this.downloadUrl = downUrl; //store the downloadUrl contents to a global variable
                int slashIndex = this.downloadUrl.lastIndexOf("/");
                // For example ".../a/photo.png" gives the file name "photo.png" and the extension
                // "png". A name with no dot yields the whole name as its extension.
                fileName = this.downloadUrl.substring(slashIndex + 1); //filename
                fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);

                //close the db cursor here
                cursor.close();

                //start another thread for downloading this image
                Thread downloadImageThread = new Thread(new Runnable() {
                    // downloadImage opens HTTPS connections, which Android does not allow on the
                    // main thread, so it runs on this separate thread.
                    @Override
                    public void run() {
                        downloadImage(downloadUrl, fileName, fileExtension);
                    }
                });

                //start the thread
                downloadImageThread.start();
            }
            else{
                //download from amazon
                String awsfileName = downUrl.substring(downUrl.lastIndexOf("/") + 1); //filename
                // Only the file name is passed on; downloadProfileImage builds the S3 key as
                // "ProfileImages/" plus this name.
                downloadProfileImage(awsfileName);
            }
        }
    }

    /**
     * Reads only the first row of the owner table into the owner fields, and always returns an
     * empty string. If the table is empty, the fields keep their previous values, which are null
     * on first load.
     */
    private String loadOwnerDetails(){
        String queryString = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            this.ownerPhone = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
            this.ownerName = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            this.profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            if(this.profileImagePath != null){
                int slashIndex = this.profileImagePath.lastIndexOf("/");
                String filename = profileImagePath.substring(slashIndex + 1);
            }
        }

        cursor.close();

        return "";
    }

    /**
     * Binds each RideRequest to a row showing the requester's photo and name, the ride place, and
     * accept and decline buttons. Both buttons post their decision through RideRequestUpdateTask.
     */
    private class RideRequestsAdapter extends RecyclerView.Adapter<RideRequestViewHolder> {

        Context context;
        ArrayList<RideRequest> rideRequests;

        //creating the view layer
        @Override
        public RideRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for correct layout params, but not attached to it, because
            // RecyclerView attaches item views itself.
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.ride_requstes_all_layout, parent, false);
            return new RideRequestViewHolder(itemView);
        }

        //every position gets its own view type
        @Override
        public int getItemViewType(int position) {
            // RecyclerView only reuses a holder for the same view type, so a holder is never
            // rebound to a different row. The hidden buttons and visible spinner set by a click
            // therefore stay with that row.
            return position;
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count changes as soon as loadRideRequests refills it.
            return rideRequests.size();
        }

        /**
         * Looks up the requester's photo path in the online user table by phone number and loads
         * it with Glide. It then fills the text views and hides the spinner. The click handlers
         * capture this position and read the request from the list when clicked.
         */
        @Override
        public void onBindViewHolder(RideRequestViewHolder holder, final int position) {

            final String name = rideRequests.get(position).userName;
            final String phoneno = rideRequests.get(position).phoneNo;
            final String rideGroupName = rideRequests.get(position).rideGroupName;

            //get the image
            String queryString = "SELECT * FROM Ridersapp_LocalOnlineUserTable"
                    + " WHERE phoneno = ?;";
            // The path stays an empty string when the requester has no row in the online user
            // table.
            Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(phoneno)});
            String profileImagePath = "";

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            }

            //load the requester image
            RequestOptions requestOptions;
            // Clips the image to its view's outline, so a rounded background shape also rounds the
            // photo.
            holder.requesterImage.setClipToOutline(true);
            // Centre-cropped to fill the view. Both original and transformed images are kept in
            // Glide's disk cache, and a placeholder shows while loading.
            requestOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide.with(RideRequestsAll.this)
                    .load(profileImagePath)
                    .apply(requestOptions)
                    .into(holder.requesterImage);

            // Both labels are built by string concatenation from the list entry, not from string
            // resources.
            holder.nameTextView.setText("Request from " + name);
            holder.ridePlaceTextView.setText("Ride to " + rideGroupName);
            // Reset at every bind; the spinner is shown only after a button press.
            holder.progressBar.setVisibility(View.GONE);

            // Rows route clicks through this listener, but the listener does nothing yet.
            holder.setListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    //do something on item click
                }
            });

            // Hides both buttons and shows the spinner, then sends an accept with adminInd 0,
            // msgEnabled 1 and adminAccepted 1. The local table changes only after the server
            // answers "update_done".
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    // Fields are read again from the list at click time, using the position
                    // captured when the row was bound.
                    final String name = rideRequests.get(position).userName;
                    final String phoneno = rideRequests.get(position).phoneNo;
                    final int adminInd = 0;
                    final int msgEnabled = 1;
                    final int adminAccepted = 1;
                    final String startDate = rideRequests.get(position).startDate;
                    final String startTime = rideRequests.get(position).startTime;
                    final String endDate = rideRequests.get(position).endDate;
                    final String endTime = rideRequests.get(position).endTime;
                    final String duration = rideRequests.get(position).duration;
                    final String costPerPerson = rideRequests.get(position).costPerPerson;
                    final String itinerary = rideRequests.get(position).itinerary;
                    final String rules = rideRequests.get(position).rules;
                    final String inclusions = rideRequests.get(position).inclusions;
                    final String exclusions = rideRequests.get(position).exclusions;
                    final int ridersCount = rideRequests.get(position).ridersCount;
                    final String rideGroupName = rideRequests.get(position).rideGroupName;
                    final String rideGroupChatKey = rideRequests.get(position).rideGroupChatKey;
                    final String rideGroupImage = rideRequests.get(position).rideGroupImage;
                    final String mainGroupImage = rideRequests.get(position).mainGroupImage;
                    final String mainGroupName = rideRequests.get(position).mainGroupName;
                    final String mainGroupKey = rideRequests.get(position).mainGroupKey;

                    //JSONObject containing update state details
                    JSONObject jsonObject;
                    JSONObject containerObject;
                    JSONArray jsonArray = new JSONArray();

                    //get the image name from the url
                    int slashIndex = rideGroupImage.lastIndexOf("/");
                    String actualRideImagePath = rideGroupImage.substring(slashIndex + 1);

                    int slashIndex1 = mainGroupImage.lastIndexOf("/");
                    String actualMainImagePath = mainGroupImage.substring(slashIndex1 + 1);

                    //create JSONobject
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("fromPhoneno", ownerPhone);
                        jsonObject.put("fromName", ownerName);
                        jsonObject.put("phoneno", phoneno);
                        jsonObject.put("name", name);
                        jsonObject.put("adminInd", adminInd);
                        jsonObject.put("msgEnabled", msgEnabled);
                        jsonObject.put("adminAccepted", adminAccepted);
                        jsonObject.put("startDate", startDate);
                        jsonObject.put("startTime", startTime);
                        jsonObject.put("endDate", endDate);
                        jsonObject.put("endTime", endTime);
                        jsonObject.put("duration", duration);
                        jsonObject.put("cost_per_person", costPerPerson);
                        jsonObject.put("itinerary", itinerary);
                        jsonObject.put("rules", rules);
                        jsonObject.put("inclusions", inclusions);
                        jsonObject.put("exclusions", exclusions);
                        // Sends the stored count plus one. For example, a stored riders_count of 3
                        // is sent as 4.
                        jsonObject.put("ridersCount", ridersCount+1);
                        jsonObject.put("mainGroupName", mainGroupName);
                        jsonObject.put("mainGroupKey", mainGroupKey);
                        jsonObject.put("rideGroupName", rideGroupName);
                        jsonObject.put("rideGroupChatKey", rideGroupChatKey);
                        jsonObject.put("rideGroupImage", actualRideImagePath);
                        jsonObject.put("mainGroupImage", actualMainImagePath);
                    } catch (JSONException e) {

                    }

                    //put this json object in jsonArray
                    jsonArray.put(jsonObject);

                    //put this jsonArray in containerObject using key ride_request_accept_state
                    containerObject = new JSONObject();
                    try {
                        // The body is {"ride_request_accept_state": [ {...} ]}, an array with this
                        // one request in it.
                        containerObject.put("ride_request_accept_state", jsonArray);

                        // The task's arguments are, in order: the payload, the requester phone,
                        // the chat key, msg_enabled and admin_accepted. doInBackground reads them
                        // by index. Accept passes "1" and "1".
                        String updateString1 = containerObject.toString();

                        //make a http connection passing this updateString1 as main string
                        new RideRequestUpdateTask().execute(updateString1, phoneno, rideGroupChatKey, String.valueOf(1), String.valueOf(1));

                    } catch (JSONException e) {

                    }
                }
            });

            // Same flow as accept, but with msgEnabled 0 and adminAccepted 2. The payload is
            // otherwise the same, including the ridersCount + 1 value.
            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    String name = rideRequests.get(position).userName;
                    String phoneno = rideRequests.get(position).phoneNo;
                    int adminInd = 0;
                    int msgEnabled = 0;
                    int adminAccepted = 2;
                    String startDate = rideRequests.get(position).startDate;
                    String startTime = rideRequests.get(position).startTime;
                    String endDate = rideRequests.get(position).endDate;
                    String endTime = rideRequests.get(position).endTime;
                    String duration = rideRequests.get(position).duration;
                    String costPerPerson = rideRequests.get(position).costPerPerson;
                    String itinerary = rideRequests.get(position).itinerary;
                    String rules = rideRequests.get(position).rules;
                    String inclusions = rideRequests.get(position).inclusions;
                    String exclusions = rideRequests.get(position).exclusions;
                    int ridersCount = rideRequests.get(position).ridersCount;
                    String rideGroupName = rideRequests.get(position).rideGroupName;
                    String rideGroupChatKey = rideRequests.get(position).rideGroupChatKey;
                    String rideGroupImage = rideRequests.get(position).rideGroupImage;
                    String mainGroupImage = rideRequests.get(position).mainGroupImage;
                    String mainGroupName = rideRequests.get(position).mainGroupName;
                    String mainGroupKey = rideRequests.get(position).mainGroupKey;

                    //JSONObject containing update state details
                    JSONObject jsonObject;
                    JSONObject containerObject;
                    JSONArray jsonArray = new JSONArray();

                    //get the image name from the url
                    int slashIndex = rideGroupImage.lastIndexOf("/");
                    String actualRideImagePath = rideGroupImage.substring(slashIndex + 1);

                    int slashIndex1 = mainGroupImage.lastIndexOf("/");
                    String actualMainImagePath = mainGroupImage.substring(slashIndex1 + 1);

                    //create JSONobject
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("fromPhoneno", ownerPhone);
                        jsonObject.put("fromName", ownerName);
                        jsonObject.put("phoneno", phoneno);
                        jsonObject.put("name", name);
                        jsonObject.put("adminInd", adminInd);
                        jsonObject.put("msgEnabled", msgEnabled);
                        jsonObject.put("adminAccepted", adminAccepted);
                        jsonObject.put("startDate", startDate);
                        jsonObject.put("startTime", startTime);
                        jsonObject.put("endDate", endDate);
                        jsonObject.put("endTime", endTime);
                        jsonObject.put("duration", duration);
                        jsonObject.put("cost_per_person", costPerPerson);
                        jsonObject.put("itinerary", itinerary);
                        jsonObject.put("rules", rules);
                        jsonObject.put("inclusions", inclusions);
                        jsonObject.put("exclusions", exclusions);
                        jsonObject.put("ridersCount", ridersCount+1);
                        jsonObject.put("mainGroupName", mainGroupName);
                        jsonObject.put("mainGroupKey", mainGroupKey);
                        jsonObject.put("rideGroupName", rideGroupName);
                        jsonObject.put("rideGroupChatKey", rideGroupChatKey);
                        jsonObject.put("rideGroupImage", actualRideImagePath);
                        jsonObject.put("mainGroupImage", actualMainImagePath);
                    } catch (JSONException e) {

                    }

                    //put this json object in jsonArray
                    jsonArray.put(jsonObject);

                    //put this jsonArray in containerObject using key ride_request_accept_state
                    containerObject = new JSONObject();
                    try {
                        containerObject.put("ride_request_accept_state", jsonArray);

                        // Decline passes "0" and "2", so on success the local row gets msg_enabled
                        // 0 and admin_accepted 2, and it drops out of the pending list.
                        String updateString1 = containerObject.toString();

                        //make a http connection passing this updateString1 as main string
                        new RideRequestUpdateTask().execute(updateString1, phoneno, rideGroupChatKey, String.valueOf(0), String.valueOf(2));

                    } catch (JSONException e) {

                    }
                }
            });
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // Adds nothing to the superclass behaviour.
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Keeps the activity's own list reference rather than a copy, so the adapter sees every
         * refill.
         */
        private RideRequestsAdapter(Context context, ArrayList<RideRequest> rideRequests) {
            this.context = context;
            this.rideRequests = rideRequests;
        }
    }

    /**
     * Holds the row's views and makes the whole row clickable. Row clicks are forwarded to the
     * listener installed in onBindViewHolder, along with the row's layout position.
     */
    private class RideRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener listener;
        TextView nameTextView;
        TextView ridePlaceTextView;
        ImageView requesterImage;
        Button acceptButton;
        Button declineButton;
        ProgressBar progressBar;

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // The listener is set in onBindViewHolder before the row is shown, so it is present by
            // the time a click arrives. getLayoutPosition gives the row's position in the latest
            // layout pass.
            listener.onItemClick(v, getLayoutPosition());
        }

        private RideRequestViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.textView_rideRequests_listview_name);
            ridePlaceTextView = itemView.findViewById(R.id.textView_rideRequests_listview_ride_place);
            requesterImage = itemView.findViewById(R.id.requester_img);
            acceptButton = itemView.findViewById(R.id.button_rideRequests_listview_accept);
            declineButton = itemView.findViewById(R.id.button_rideRequests_listview_decline);
            progressBar = itemView.findViewById(R.id.ride_request_progressBar);

            // The whole row is clickable. Clicks on the accept and decline buttons go to their own
            // handlers instead.
            itemView.setOnClickListener(this);
        }
    }

    /**
     * Runs two queries. The first collects chat keys of rides the owner administers (admin_ind 1)
     * that start today or later; the second selects rows with admin_accepted 0 in those rides. The
     * results replace the list contents. When nothing is pending, or no keys exist, or the query
     * fails, it opens MainHomeActivity and finishes instead. This covers a decision that removes
     * the last request.
     */
    private void loadRideRequests(){

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date today = new Date(calendar.getTimeInMillis());
        // Dates are compared as strings in SQL. Zero-padded yyyy-MM-dd text sorts in date order,
        // for example "2024-03-09" < "2024-03-10", as long as the stored dates use the same
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = formatter.format(today);

        // Cleared before the queries, so a screen with no results ends with an empty list before
        // it leaves.
        rideRequests.clear();

        //get set of all group chatkeys in the local database where current user is the ride admin
        String queryString = "SELECT * FROM ridersapp_group_ride_details_table_local"
                + " WHERE phoneno = ? AND ride_start_date >= ? AND admin_ind = 1;";
        // Binds ownerPhone through String.valueOf, so a null owner phone becomes the text "null"
        // rather than a null argument.
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(ownerPhone), todayDate});
        ArrayList<String> chatKeys = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                String groupChatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));

                // Adds a comma before every "?" except the first. Three keys give "?,?,?", one per
                // value in chatKeys.
                if(placeholders.length() > 0){
                    placeholders.append(",");
                }
                placeholders.append("?");
                chatKeys.add(String.valueOf(groupChatKey));
            }
        }

        //load from local database
        queryString = "";
        cursor = null;
        // With no keys the cursor stays null, so the else branch below leaves the screen.
        if(!chatKeys.isEmpty()){
            queryString =  "SELECT * FROM ridersapp_group_ride_details_table_local WHERE admin_accepted = 0 AND ride_group_chatkey IN ("+placeholders.toString()+");";
            try{
                // The placeholder count and the array length always match, because each loop pass
                // above adds one of each.
                cursor = database.rawQuery(queryString, chatKeys.toArray(new String[0]));
            }
            catch(SQLException e){

            }
        }

        //check whether some requests have been returned by the search query, if returned then display
        if(cursor != null && cursor.getCount() > 0){

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String phoneno = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
                String startDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_time"));
                String duration = cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
                String costPerPerson = cursor.getString(cursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor.getString(cursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor.getString(cursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_exclusions"));
                int ridersCount = cursor.getInt(cursor.getColumnIndexOrThrow("riders_count"));
                String rideGroupName = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupChatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = cursor.getString(cursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor.getString(cursor.getColumnIndexOrThrow("main_group_key"));

                // The argument order must match the RideRequest constructor, where ridersCount
                // comes after mainGroupImage, followed by mainGroupName and mainGroupKey.
                rideRequests.add(new RideRequest(name, phoneno, startDate, startTime, endDate, endTime, duration, costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName, rideGroupChatKey, rideGroupImage, mainGroupImage, ridersCount, mainGroupName, mainGroupKey));
            }

            // The list was changed in place, so a full data-set change notice redraws every row.
            adapter.notifyDataSetChanged();
        }
        else{
            // Leaving here also ends the screen right after accepting or declining the last
            // pending request.
            Intent i = new Intent(this, MainHomeActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Builds an SQL-style literal list of every ride the owner administers, with no date filter.
     * For keys a and b the loop gives ",'a','b'", the closing bracket makes ",'a','b')", and
     * replaceFirst turns the first comma into "(", giving "('a','b')". With no rows it returns "".
     */
    public String getGroupChatKeys(){

        String queryString = "SELECT * FROM ridersapp_group_ride_details_table_local"
                + " WHERE phoneno = ? AND admin_ind = 1;";

        // The same owner and admin_ind = 1 filter as loadRideRequests, but without the start-date
        // condition.
        Cursor cursor = database.rawQuery(queryString, new String[]{String.valueOf(ownerPhone)});
        String chatKeySet = "";
        if(cursor.getCount() > 0){
            StringBuilder textList = new StringBuilder();
            while (cursor.moveToNext()) {
                String chatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));

                textList.append(",");
                textList.append("'");
                textList.append(chatKey);
                textList.append("'");
            }
            textList.append(")");
            String text = textList.toString();
            // replaceFirst takes a regex, but "," has no special meaning in one, so only the
            // leading comma added by the first loop pass is replaced.
            chatKeySet = text.replaceFirst(",", "(");
        }

        return chatKeySet;
    }

    /**
     * Decodes in two passes, each on a fresh HTTPS connection, because a stream can be read only
     * once. The first pass reads only the size; the second decodes with a power-of-two
     * inSampleSize when a side exceeds 4000. The bitmap is written to the profile folder under the
     * same file name, then the queue entry is deleted by its exact URL and the next download
     * starts. Failures take the same delete-and-continue path.
     */
    private void downloadImage(String url, String fileName, String fileExtension){
        String url1 = url;
        String actualFileName = fileName; //fileName extracted from the imageUrl

        //ImageOptions to initialize the width and height of the downloaded image
        BitmapFactory.Options imageOptions =  new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution unless the size check below raises it.
        imageOptions.inSampleSize = 1;

        //the downloaded bitmap
        Bitmap bitmapImage = null;

        try {
            //First retrieve the width and height by using inJustDecodeBounds = true option
            URL requestedUrl1 = new URL(url1);
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
            // returns no bitmap.
            imageOptions.inJustDecodeBounds = true;
            InputStream inputStream1 = ((HttpsURLConnection) requestedUrl1.openConnection()).getInputStream();
            BitmapFactory.decodeStream(inputStream1, null, imageOptions);

            //get the width and height
            int width = imageOptions.outWidth;
            int height = imageOptions.outHeight;

            //check if the image is too big
            if( width > 4000 || height > 4000) {
                //if image too big, reduce the resolution by making the inSampleSize greater
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Doubles the sample size while both halves, divided by it, are still at least
                // 4000. For 9000x9000 the halves are 4500, so the size becomes 2 and the loop
                // stops at 2250. For 8000x3000 the half height is 1500, so the size stays 1.
                while ((halfHeight / imageOptions.inSampleSize) >= 4000 && (halfWidth / imageOptions.inSampleSize) >= 4000) {
                    imageOptions.inSampleSize *= 2;
                }

                //now retrieve the image with the set inSampleSize
                imageOptions.inJustDecodeBounds = false;
                inputStream1 = ((HttpsURLConnection) requestedUrl1.openConnection()).getInputStream();
                bitmapImage = BitmapFactory.decodeStream(inputStream1, null, imageOptions);

                //the final retrieved image dimension
                String message = String.valueOf(imageOptions.outWidth) + " " + String.valueOf(imageOptions.outHeight);
            }
            else{
                //image is completely fine
                //retrieve the image with the default inSampleSize
                imageOptions.inJustDecodeBounds = false;
                inputStream1 = ((HttpsURLConnection) requestedUrl1.openConnection()).getInputStream();
                bitmapImage = BitmapFactory.decodeStream(inputStream1, null, imageOptions);
                String message = String.valueOf(imageOptions.outWidth) + " " + String.valueOf(imageOptions.outHeight);
            }
        } catch (Exception e) {
            //error retrieving the image from the server
        }

        //store the downloaded image now in the app folders
        //create the folder name
        File androidInternalStorageDir = Environment.getExternalStorageDirectory();
        File profileImagesDir = new File(androidInternalStorageDir.getAbsoluteFile(), "/TrailApp/Media/TrailAppImages/TrailAppProfile");
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists.
        profileImagesDir.mkdirs();

        File checkFile = new File(profileImagesDir.getAbsoluteFile(), actualFileName);

        try {
            FileOutputStream outputStream = new FileOutputStream(checkFile);

            // Only jpg, jpeg and png are re-encoded, at quality 100. Other extensions leave the
            // newly created file empty. A null bitmap from a failed download throws here and lands
            // in the catch below.
            if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("JPEG")) {
                //save the downloaded image
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            else if (fileExtension.equalsIgnoreCase("PNG")) {
                //save the downloaded image
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            outputStream.flush();
            outputStream.close();

            String queryString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try{
                // Deletes by exact URL, which is the value queued in storeRideRequests. The next
                // image then starts from this background thread, and the HTTPS route hands it to
                // yet another new thread.
                database.execSQL(queryString, new Object[]{url});

                //call for downloading the next image
                downloadNextProfileImage(); //this function will in turn end up calling recursively
            }
            catch (SQLException e){

            }
        }
        catch(Exception fileCreateException){
            //file processing error
            String queryString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try{
                // The entry is removed even on failure, so one bad image cannot stall the queue.
                database.execSQL(queryString, new Object[]{url});

                //call for downloading the next image
                downloadNextProfileImage(); //this function will in turn end up calling recursively
            }
            catch (SQLException e){

            }
        }
    }

    /**
     * Builds its own Volley queue, with a 20 MiB disk cache (20971520 = 20 x 1024 x 1024 bytes)
     * and an HttpURLConnection stack. It sends a form POST with groupChatKey, groupChatKeyList and
     * api. Both listeners stop the queue and cancel the progress dialog.
     */
    private void fetchRideRequests(final String groupChatKey, final String groupChatKeyList, final String url1){
        String url = url1;

        //initialize the volley library
        //initialize the cache
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(),20971520);
        //set up the network with the HTTP stack
        BasicNetwork http = new BasicNetwork(new HurlStack());
        //initialize the requestQueue
        final RequestQueue requestQueue =  new RequestQueue(cache,http);

        //response listener
        Response.Listener<String> responseListener =  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stopping the queue ends the dispatcher threads this single request started.
                requestQueue.stop();
                //get the response
                try {
                    // Encoding to UTF-8 and decoding straight back yields the same Java string.
                    RideRequestsAll.this.response =  new String(response.getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }

                //dismiss the progress bar
                progressDialog.cancel();

                // A response containing "No_ride_requests" skips storing and only shows what is
                // already in the local table.
                if(RideRequestsAll.this.response.contains("No_ride_requests")){
                    loadRideRequests();
                }
                else {
                    // Any other response is parsed as JSON under the "ridersapp_ride_requests"
                    // key.
                    storeRideRequests(RideRequestsAll.this.response, "ridersapp_ride_requests");
                }
            }
        };

        Response.ErrorListener errorListener =  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                //remove the progress bar
                progressDialog.cancel();
                // Network failures fall back to the local table, so requests stored on an earlier
                // visit still appear.
                loadRideRequests();
            }
        };

        Request<String> request =  new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =  new HashMap<String, String>();
                // These are sent as form fields, because StringRequest encodes the map from
                // getParams as the POST body.
                params.put("groupChatKey", groupChatKey);
                params.put("groupChatKeyList", groupChatKeyList);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };

        //cache the response
        request.setShouldCache(true);
        // Each try waits up to 5000 ms, with 2 retries and a backoff multiplier of 1.0, so every
        // retry keeps the same 5 second timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5*1000, 2, 1.0F));

        // Starting the queue launches its cache and network dispatcher threads; the request added
        // next is served by them.
        requestQueue.start();

        //start the request
        requestQueue.add(request);

    }

    //the function that will accept encrypted text and return decrypted text
    private String decrypt(String decryptStringMain){
        // Decrypts Base64 (NO_WRAP) ciphertext with AES in CBC mode and PKCS5 padding. The key is
        // the raw UTF-8 bytes of VALUE1, so it must be 16, 24 or 32 bytes long. The IV comes from
        // Base64-decoding VALUE3 and must be 16 bytes. Any failure returns the literal
        // "DecryptionError".
        String keyString = AppConstantsClass.VALUE1();
        String ivString = AppConstantsClass.VALUE3();
        String output;

        try {
            //decrypt the encrypted string now
            byte[] ivParamsRaw = Base64.decode(ivString, Base64.NO_WRAP);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivParamsRaw);
            SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            byte[] encodedBytes=null;
            encodedBytes = cipher.doFinal(Base64.decode(decryptStringMain, Base64.NO_WRAP));
            // The String constructor uses the platform default charset, which is UTF-8 on Android.
            String decodeString = new String(encodedBytes);
            output = decodeString;
        } catch (Exception e) {
            output = "DecryptionError";
        }
        return output;
    }

    /**
     * Writes the accepted or declined state to the local row for this requester and ride, then
     * reloads the list. Rows whose admin_accepted is no longer 0 drop out of the list on reload.
     */
    private void updateRideRequestStatus(final String phoneNo, final String chatKey, final String msgEnabled, final String adminaccepted){

        String queryString;
        // The two values are run through Integer.parseInt before being put into the SQL text, so
        // only integers reach it. The callers shown here pass "1"/"1" or "0"/"2".
        queryString = "UPDATE ridersapp_group_ride_details_table_local"+
                " SET msg_enabled = "+ Integer.parseInt(msgEnabled)+",admin_accepted = "+Integer.parseInt(adminaccepted)+" WHERE phoneno = ? AND ride_group_chatkey = ?;";
        try {
            database.execSQL(queryString, new Object[]{phoneNo, chatKey});
            loadRideRequests();
        }
        catch(SQLException e){

        }
    }

    /**
     * Posts one accept or decline payload over HTTPS in the background. onPostExecute runs on the
     * UI thread, so it can update the database, reload the list or show a toast. The phone, chat
     * key and state values are kept in fields so the local update can use them once the server
     * confirms.
     */
    private class RideRequestUpdateTask extends AsyncTask<String, Void, String> {

        //global variables for this class
        StringBuilder responseBuffer;
        URL url;
        HttpsURLConnection conn;
        String phoneNo; //will need this in case the operation was a success, to update the contents of local database
        String groupChatKey;
        String msgEnabled;
        String adminAccepted;

        //keys and value pairs of a jsonobject that has one json array containing json objects as its elements
        @Override
        protected String doInBackground(String... params) {
            //get string 1
            String string1 = params[0];
            // Argument order is payload, phone, chat key, msg_enabled, admin_accepted; both button
            // handlers build their execute calls in this order.
            groupChatKey = params[2];
            phoneNo = params[1];
            msgEnabled = params[3];
            adminAccepted = params[4];

            try {
                //encode url and parameters
                String encoded_string1 = URLEncoder.encode("passedJSONRideRequestUpdate", "UTF-8") + "=" + URLEncoder.encode(string1, "UTF-8");
                String final_encoded_string = encoded_string1+"&"+(URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));

                url = new URL(decrypt(AppConstantsClass.ServerQueries.acceptRejectNewRideRequestQuery));
                conn = (HttpsURLConnection) url.openConnection();
                // setDoOutput(true) makes HttpURLConnection send the body, and it then uses POST.
                conn.setDoOutput(true);

                //create the output stream object for sending the data to the server
                OutputStreamWriter outputStream = new OutputStreamWriter(conn.getOutputStream());
                outputStream.write(final_encoded_string);
                outputStream.flush();

                // Asking for the response code sends the request if it has not been sent yet, and
                // waits for the status line.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());

                    //create the buffered reader object
                    BufferedReader bufferedReader = new BufferedReader(in);

                    responseBuffer = new StringBuilder();

                    String line;
                    // readLine strips line breaks, so a multi-line reply is joined into one string
                    // before onPostExecute compares it.
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                } else {
                    responseBuffer.append("Connection_error");
                }
            } catch (Exception e) {

            }

            //return the response stored in responseBuffer
            try {
                // If responseBuffer was never created, toString throws here and the catch returns
                // "Connection_error" instead.
                return responseBuffer.toString();
            } catch (Exception e){
                return  "Connection_error";
            }
        }

        /**
         * Compared without regard to case. "update_done" applies the change locally,
         * "update_error" shows a short retry toast, and anything else, including
         * "Connection_error", shows a long connection toast.
         */
        @Override
        protected void onPostExecute(String passedJSONResponse) {
            //response from post and check for specific responses
            if(passedJSONResponse.equalsIgnoreCase("update_done")){
                updateRideRequestStatus(phoneNo, groupChatKey, msgEnabled, adminAccepted);
            }
            else if(passedJSONResponse.equalsIgnoreCase("update_error")){
                Toast.makeText(getBaseContext(), "Update error, try again after some time" , Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Collects every object key in the bucket. S3 returns listings in pages, and isTruncated
     * signals that more remain, so listNextBatchOfObjects continues from the previous listing
     * until the last page.
     */
    private List<String> listS3Keys(String bucketName, AmazonS3 s3Client) {
        ObjectListing objectListing = s3Client.listObjects(bucketName);

        // Sized from the first page only; the list grows as later pages are added.
        List<String> keys = new ArrayList<>(objectListing.getObjectSummaries().size());

        for (S3ObjectSummary summary : objectListing.getObjectSummaries())
            keys.add(summary.getKey());

        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects (objectListing);

            for (S3ObjectSummary summary : objectListing.getObjectSummaries())
                keys.add(summary.getKey());
        }

        return keys;
    }

    /**
     * For DOWNLOAD transfers, both an error and a COMPLETED state delete the queue rows whose URL
     * ends with the file's name, then start the next download. Cancelled, failed and
     * network-waiting states only show a toast.
     */
    public void attachTransferListener(TransferObserver observer, final File file, final String transferType) {

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception e) {
                if(transferType.equalsIgnoreCase("DOWNLOAD")){
                    //remove the failed image from the download queue
                    String queryString = "DELETE FROM ridersapp_profile_img_download_list_table"+
                            " WHERE download_url LIKE ?;";
                    try{
                        // The pattern "%" + name matches URLs that end in the name; "abc.jpg"
                        // matches ".../abc.jpg". A "%" or "_" inside the name also acts as a
                        // wildcard, and SQLite's LIKE ignores ASCII case.
                        database.execSQL(queryString, new Object[]{"%"+file.getName()});

                        //call for downloading the next image
                        downloadNextProfileImage(); //this function will in turn end up calling recursively
                    }
                    catch (SQLException d){

                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                // These states only show a toast. Queue cleanup for a failure happens in onError
                // above.
                if(state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK){
                    //prompt user that there is a network issue
                    Toast.makeText(getApplicationContext(), "Check Network", Toast.LENGTH_LONG).show();
                }
                if (state == TransferState.COMPLETED) {
                    if(transferType.equalsIgnoreCase("DOWNLOAD")){
                        String queryString = "DELETE FROM ridersapp_profile_img_download_list_table"+
                                " WHERE download_url LIKE ?;";
                        try{
                            // This is the same suffix match as onError, so one queue row is
                            // removed whichever way the transfer ends.
                            database.execSQL(queryString, new Object[]{"%"+file.getName()});

                            //call for downloading the next image
                            downloadNextProfileImage(); //this function will in turn end up calling recursively
                        }
                        catch (SQLException d){

                        }
                    }
                }
                else if(state == TransferState.IN_PROGRESS){
                    //do nothing for now
                }
            }
        });
    }

    /**
     * Downloads the S3 object keyed "ProfileImages/<fileName>" into the profile folder under the
     * same name; the variable named bucket holds that key. If starting the transfer throws, the
     * queue entry is removed and the next download begins at once.
     */
    public void downloadProfileImage(String fileName){
        String bucket = "ProfileImages/"+fileName;
        File androidInternalStorageDir = Environment.getExternalStorageDirectory();
        final File profileImagesDir = new File(androidInternalStorageDir.getAbsoluteFile(), "/TrailApp/Media/TrailAppImages/TrailAppProfile");

        //check if the directory has been created
        if(profileImagesDir.exists() == false){
            //create the directory
            profileImagesDir.mkdirs();
        }

        final File file = new File(profileImagesDir.getAbsoluteFile(), fileName);

        try {
            TransferObserver transferObserver =
                    transferUtility.download(decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName), bucket, file);//bucket here is the key and file is the file name

            // The listener attached here handles completion, errors and the step to the next
            // queued download.
            attachTransferListener(transferObserver, file, "DOWNLOAD");
        }
        catch (final Exception e1) {
            //remove the failed image from the download queue
            String queryString = "DELETE FROM ridersapp_profile_img_download_list_table"+
                    " WHERE download_url LIKE ?;";
            try{
                // This is the same suffix match the transfer listener uses, so the failed file's
                // row is removed either way.
                database.execSQL(queryString, new Object[]{"%"+fileName});

                //call for downloading the next image
                downloadNextProfileImage(); //this function will in turn end up calling recursively
            }
            catch (SQLException d){

            }
        }
    }

    /**
     * A callback for row clicks; the holder passes the clicked view and its layout position.
     */
    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }

    /**
     * Holds the values of one pending request that the row shows and that accept or decline send
     * back. The constructor's argument order differs from the field declarations, since
     * ridersCount comes before mainGroupName and mainGroupKey.
     */
    private class RideRequest {
        private String userName, phoneNo, startDate, startTime, endDate, endTime, duration, costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName, rideGroupChatKey, rideGroupImage, mainGroupImage;
        private int ridersCount;
        private String mainGroupName, mainGroupKey;

        public RideRequest(String userName, String phoneNo, String startDate, String startTime, String endDate, String endTime, String duration, String costPerPerson, String itinerary, String rules, String inclusions, String exclusions,  String rideGroupName, String rideGroupChatKey, String rideGroupImage, String mainGroupImage, int ridersCount, String mainGroupName, String mainGroupKey) {
            this.userName = userName;
            this.phoneNo = phoneNo;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.rideGroupName = rideGroupName;
            this.rideGroupChatKey = rideGroupChatKey;
            // Holds the local file path stored by storeRideRequests. Accept and decline send only
            // the name after its last slash.
            this.rideGroupImage = rideGroupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;

            this.mainGroupName = mainGroupName;
            this.mainGroupKey = mainGroupKey;
        }
    }
}
