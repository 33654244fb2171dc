/*
 * Lists the rides of one main group. onCreate takes the group key from the launching intent, shows
 * a progress dialog and starts a thread running fetchRides, which posts the key to the server,
 * merges the returned rides into ridersapp_group_ride_details_table_local, queues missing ride
 * images and then calls showRides on the UI thread to list the stored rows through
 * GroupRidesAdapter. Images are fetched one at a time: downloadPendingImage takes the first row of
 * ridersapp_profile_img_download_list_table, and each download path deletes that row when done or
 * failed and calls it again until the table is empty. Tapping a ride opens GroupRideRSVP with that
 * row's columns as extras.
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
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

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
import com.tordaren.ridersapp.AppConstantsClass.DatabaseNames;
import com.tordaren.ridersapp.AppConstantsClass.GeneralConstants;
import com.tordaren.ridersapp.AppConstantsClass.ServerQueries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupRidesOverview extends AppCompatActivity {

    private SQLiteDatabase database;
    /**
     * chatKey holds the main group key that both the server request and showRides filter on.
     * groupName defaults to empty and feeds the toolbar title and the RSVP extras. response keeps
     * the last server body, or No_Connection after an empty one.
     */
    private String userPhone, response, chatKey, groupName = "";
    private ListView ridesListView;
    /**
     * Cursor from the latest showRides query. The adapter binds rows from it and the item click
     * listener moves it to the tapped row, so the two must work on the same cursor.
     */
    private Cursor ridesCursor = null;
    private GroupRidesAdapter ridesAdapter;
    /**
     * connection and url are fields so that the finally block in fetchRides can disconnect
     * whatever connection was opened, even when an exception is thrown after openConnection.
     */
    private HttpsURLConnection connection;
    private URL url;
    /**
     * Created and shown in onCreate and not cancelable by the user, so it only closes when an
     * outcome of fetchRides cancels it through runOnUiThread.
     */
    private AlertDialog progressDialog = null;
    /**
     * Copied from the intent's mainGroupAdminIndicator and handed unchanged to GroupRideRSVP.
     * saveRidesFromJson declares a local of the same name for each ride's admin_ind, and that
     * local does not touch this field.
     */
    private int adminIndicator= 0;
    /**
     * Built in onCreate with Cognito credentials for the AP_SOUTH_1 region and shared by
     * transferUtility and listS3Keys.
     */
    AmazonS3 s3Client;
    TransferUtility transferUtility;
    /**
     * Filled by fetchFileFromS3 on its worker thread with the keys listed from the images bucket.
     */
    List<String> s3Keys;

    /**
     * Lists the images bucket on a new thread; the View parameter matches an onClick handler
     * signature and is not read. Looper.prepare gives the thread a message queue, and Looper.loop
     * then keeps the thread running that queue after the listing. Any exception, including a
     * failed listing, is dropped, and s3Keys then keeps its previous value.
     */
    public void fetchFileFromS3(View v)
    {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Looper.prepare();
                    // listS3Keys makes blocking network calls, which is why this runs off the UI
                    // thread.
                    s3Keys = listS3Keys(decrypt(GeneralConstants.awsS3ImagesBucketName),s3Client);
                    for(int i=0; i<s3Keys.size(); i++)
                    {
                    }
                    Looper.loop();
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * Order matters here. The database and S3 client are set up before anything can queue or fetch
     * images, chatKey is read from the extras before the fetch thread starts, and the progress
     * dialog exists before fetchRides can cancel it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_rides_overview);

        //opening database
        database = this.openOrCreateDatabase(DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // downloadProfileImage fetches through S3; the client is set up as in ChatFragment.
        s3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(this,
                decrypt(GeneralConstants.awsIdentityPoolId), Regions.AP_SOUTH_1));
        // transferUtility reuses this client for downloadProfileImage, with this activity as its
        // Context.
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
        transferUtility = new TransferUtility(s3Client, this);

        // Reads the registered owner's row. Only the first row is used, and its phone and name
        // stay local to the if block.
        String query = "SELECT * FROM " + DatabaseNames.getOwnerTableName() + ";";
        Cursor owner_cursor = database.rawQuery(query, null);

        // An empty owner table is not treated as an error, and the cursor is closed on both
        // branches.
        if (owner_cursor.getCount() > 0) {
            owner_cursor.moveToFirst();
            String ownerPhone = owner_cursor.getString(owner_cursor.getColumnIndexOrThrow(DatabaseNames.getOwnerPhoneNoColumn()));
            String userName = owner_cursor.getString(owner_cursor.getColumnIndexOrThrow(DatabaseNames.getOwnerUsernameColumn()));
            owner_cursor.close();
        } else {
            owner_cursor.close();
            //not found registered user in database
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Context.getColor(int) exists only from API 23, so the colorPrimary resource is used
        // there; older releases get a fixed white parsed from a hex string.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            myToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);


        LayoutInflater vi = getLayoutInflater();
        View v = vi.inflate(R.layout.chat_action_bar_layout, null);

        ImageView imageView_action_bar_profile_img = (ImageView) v.findViewById(R.id.chat_activity_actionbar_image1);

        TextView textView_appName = (TextView) v.findViewById(R.id.chat_activity_actionbar_appName);
        // Context.getDrawable(int) needs API 21; below that the action bar gets a ColorDrawable
        // parsed from a fixed hex color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // Status bar coloring needs API 21. The translucent flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added because setStatusBarColor has no effect
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        // When extras exist, callingActivity must be among them, since a missing value is null and
        // equalsIgnoreCase would then throw. Only the Detailed_Chats caller sets chatKey,
        // groupName and adminIndicator. For any other caller chatKey stays null, so
        // URLEncoder.encode throws inside fetchRides and that method ends in its catch branch.
        Bundle b = getIntent().getExtras();
        if (null != b) {
            String callingActivity = b.getString("callingActivity");
            if (callingActivity.equalsIgnoreCase("Detailed_Chats")) {
                String mainActivityPhone = b.getString("keyMainActivityPhone");
                String userName = b.getString("keyOwnerName");
                chatKey = b.getString("keychatKey");
                groupName = b.getString("keyGroupName");
                // Bundle.getInt returns 0 when the key is missing.
                adminIndicator =b.getInt("mainGroupAdminIndicator");

                getSupportActionBar().setTitle("Rides in " + groupName);
            }
        }

        ridesListView = (ListView) findViewById(R.id.listView_group_rides_overview);

        AlertDialog.Builder alertDialogBuilder01 = new AlertDialog.Builder(GroupRidesOverview.this);
        alertDialogBuilder01.setView(getLayoutInflater().inflate(R.layout.progress_circle_general,
                null));

        // show a non-cancelable progress dialog while the rides are fetched
        alertDialogBuilder01.setCancelable(false);
        progressDialog = alertDialogBuilder01.create();
        progressDialog.show();

        // Network and database work runs on this plain thread, and fetchRides switches back with
        // runOnUiThread for every UI change. chatKey is read when the thread runs, after the
        // extras above have set it.
        Thread fetchGroupsThread = new Thread(new Runnable() {
            public void run() {
                fetchRides(chatKey);
            }
        });
        fetchGroupsThread.start();

    }


    /**
     * Binds rows of ridesCursor to group_rides_overview_layout. Place, dates and duration are
     * shown as text, and the ride image is decoded from its local path with EXIF rotation and
     * downsampling.
     */
    private class GroupRidesAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        /**
         * The flags argument goes straight to CursorAdapter. showRides passes 0, so neither
         * auto-requery nor a content observer is registered.
         */
        private GroupRidesAdapter(Context context, Cursor cursor, int i) {
            super(context, cursor, i);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View rootView;
            // attachToRoot is false because the ListView adds the row itself. The parent is still
            // passed so that the layout params from the XML are applied.
            rootView = inflater.inflate(R.layout.group_rides_overview_layout, viewGroup, false);
            return rootView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView rideToPlace = view.findViewById(R.id.textView_group_rides_place);
            TextView rideStartDate = view.findViewById(R.id.textView_group_rides_startDate_value);
            TextView rideEndDate = view.findViewById(R.id.textView_group_rides_endDate_value);
            TextView rideDuration = view.findViewById(R.id.textView_group_rides_duration_value);
            ImageView rideOverviewImage = view.findViewById(R.id.imageView_rides_list_overview);

            // These column names must match those written by saveRidesFromJson, and
            // getColumnIndexOrThrow throws if the query lacks one. ride_group_image holds the
            // local file path stored at insert time, not the server URL.
            String ridePlace = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
            String startDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
            String endDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
            String duration = cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
            String overViewImage = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));


            rideToPlace.setText(ridePlace);
            rideStartDate.setText(startDate);
            rideEndDate.setText(endDate);
            rideDuration.setText(duration);

            // EXIF is read from the local file so that a photo stored sideways is shown upright by
            // rotating the ImageView, leaving the bitmap itself untouched. For example, ROTATE_90
            // gives setRotation(90). NORMAL, other values, a missing file or an empty path all
            // leave rotate at 0.
            int rotate = 0;
            if (overViewImage != null && !overViewImage.equalsIgnoreCase("")) {
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(overViewImage);
                } catch (IOException e) {
                    // unreadable EXIF data, the image is shown unrotated
                }
                int orientation = 0;
                if (exif != null) {
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:

                    default:
                        break;

                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds are read first, then inSampleSize halves the decode while half of it is
            // still at least as large as the screen.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(overViewImage, options);
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            options.inSampleSize = 1;
            // Example: a 4000x3000 file on a 1080x1920 screen. At 1, 2000 >= 1080, so the sample
            // size doubles to 2. At 2, 1000 < 1080 and 750 < 1920, so the loop stops and the
            // bitmap decodes at about 2000x1500. When the bounds can't be read, the out sizes are
            // not positive and the loop ends at 1.
            while (options.outWidth / (options.inSampleSize * 2) >= screenWidth
                    || options.outHeight / (options.inSampleSize * 2) >= screenHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;

            // The rotation is set on the view whether or not decoding succeeds, and a null bitmap
            // just clears the image.
            rideOverviewImage.setRotation(rotate);
            Bitmap bmp = BitmapFactory.decodeFile(overViewImage,options);
            rideOverviewImage.setImageBitmap(bmp);
        }

        /**
         * Every position reports its own view type, so ListView only reuses a row view for the
         * same position. showRides builds this adapter only when the cursor has rows, which keeps
         * the type count at one or more, as ListView requires.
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
     * Parses the server body as an object holding the array named by TAG, and merges each entry
     * into ridersapp_group_ride_details_table_local keyed by phoneno plus the entry's
     * ride_group_chatkey value. A new key inserts every column, with local file paths in place of
     * the two image URLs. An existing key only updates admin_ind, msg_enabled and admin_accepted.
     * Entries are processed only when TAG is key_main_group_rides. Any exception, such as a
     * missing JSON field, ends the loop through the outer catch, and rows written for earlier
     * entries remain.
     */
    private void saveRidesFromJson(String jsonObject, String TAG) {
        try {
            String phoneNo,userName,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime, rideDuration,cpp, itinerary,rules,inclusions,exclusions,moreInfo,groupName,groupOwnerPhoneNo,groupChatKey,groupLastMessage,datetime,ownerOverviewImage,overviewImage;
            double rideFinalLat, rideFinalLng,rideDistance;
            int adminIndicator, msgEnabled, adminAccepted, ridersCount;
              JSONObject obj= new JSONObject(jsonObject);
             JSONArray ridesList = obj.getJSONArray(TAG);
             if(ridesList.length()>0)
             {
                for (int e = 0; e < ridesList.length(); e++) {
                    JSONObject rides = ridesList.getJSONObject(e);
                    if(TAG.equalsIgnoreCase("key_main_group_rides"))
                    {
                        phoneNo = rides.getString("phoneno");
                        userName = rides.getString("user_name");

                        // admin_ind and msg_enabled are read as long and narrowed to int, so
                        // values beyond int range wrap.
                        adminIndicator = (int) rides.getLong("admin_ind");
                        msgEnabled = (int) rides.getLong("msg_enabled");
                        adminAccepted = rides.getInt("admin_accepted");
                        ridingBike = rides.getString("riding_bike");
                        rideStartDate = rides.getString("ride_start_date");
                        rideStartTime = rides.getString("ride_start_time");
                        rideEndDate = rides.getString("ride_end_date");
                        rideEndTime = rides.getString("ride_end_time");
                        rideFinalLat = rides.getDouble("ride_final_place_lat");
                        rideFinalLng = rides.getDouble("ride_final_place_lng");
                        rideDuration = rides.getString("ride_duration");
                        rideDistance = rides.getDouble("ride_distance");
                        cpp = rides.getString("ride_cost_per_person");
                        itinerary = rides.getString("ride_itinerary");
                        rules = rides.getString("ride_rules");
                        inclusions = rides.getString("ride_inclusions");
                        exclusions = rides.getString("ride_exclusions");
                        moreInfo = rides.getString("more_info");
                        ridersCount = rides.getInt("riders_count");
                        // Several locals hold a column other than their name: groupOwnerPhoneNo
                        // holds main_group_key, groupChatKey holds ride_group_name and
                        // groupLastMessage holds ride_group_chatkey. Each is written back to the
                        // column it was read from.
                        groupName = rides.getString("main_group_name");
                        groupOwnerPhoneNo = rides.getString("main_group_key");
                        groupChatKey = rides.getString("ride_group_name");
                        groupLastMessage = rides.getString("ride_group_chatkey");
                        datetime = rides.getString("date_time");
                        overviewImage = rides.getString("ride_group_image");
                        ownerOverviewImage = rides.getString("main_group_image");

                        // Images live under RideHub/Media/RideHubImages/RideHubProfile on external
                        // storage, the folder that saveImageFromUrl and downloadProfileImage write
                        // to. The file name is the URL's text after its last slash; for example, a
                        // URL ending in /rides/abc.jpg maps to .../RideHubProfile/abc.jpg.
                        File sdCardDir = Environment.getExternalStorageDirectory();
                        File altenateFilesDirectory = new File(sdCardDir.getAbsoluteFile(), "/RideHub/Media/RideHubImages/RideHubProfile");

                        String rideOverviewImageName = overviewImage.substring(overviewImage.lastIndexOf("/") + 1);
                        String ownerOverviewImageName = ownerOverviewImage.substring(ownerOverviewImage.lastIndexOf("/") + 1);
                        String profileViewImagePathLocal= altenateFilesDirectory.getAbsoluteFile() + "/" + rideOverviewImageName;
                        String groupViewImagePathLocal= altenateFilesDirectory.getAbsoluteFile() + "/" + ownerOverviewImageName;

                        // Only the ride image is queued when its file is missing; the main group
                        // image path is stored but not queued here. The queue row keeps the full
                        // server URL, which downloadPendingImage later splits into a name and an
                        // extension. A failed insert is ignored.
                        if (!(new File(altenateFilesDirectory.getAbsoluteFile(), rideOverviewImageName).exists())) {
                            String addToDownloadList = "INSERT INTO ridersapp_profile_img_download_list_table (" +
                                    "user_phone," +
                                    "download_url" +
                                    ") VALUES(" +
                                    "?," +
                                    "?" +
                                    ");";

                            try {
                                database.execSQL(addToDownloadList, new Object[]{String.valueOf(userPhone), overviewImage});
                            } catch (SQLException s) {
                            }
                        }

                        // The UPDATE below matches rows on the same pair of values as this lookup:
                        // phoneno and the entry's ride_group_chatkey.
                        String selectQuery = "SELECT * FROM " + "ridersapp_group_ride_details_table_local" +
                                " WHERE " +
                                "phoneno" +
                                " = ?" +
                                " AND " +
                                "ride_group_chatkey" +
                                " = ?" +
                                ";";
                        //opening database
                        Cursor entryExistsInDatabase = null;
                        try {
                            entryExistsInDatabase = database.rawQuery(selectQuery, new String[]{phoneNo, groupLastMessage});
                        } catch (SQLException s) {
                        }

                        if (entryExistsInDatabase.getCount() == 0) {
                            //ride is not already there in database.

                            String insertInRidesTable = "INSERT INTO ridersapp_group_ride_details_table_local (" +
                                    "phoneno," +
                                    "user_name," +
                                    "admin_ind," +
                                    "msg_enabled," +
                                    "admin_accepted," +
                                    "riding_bike," +
                                    "ride_start_date," +
                                    "ride_start_time," +
                                    "ride_end_date," +
                                    "ride_end_time," +
                                    "ride_final_place_lat," +
                                    "ride_final_place_lng," +
                                    "ride_duration," +
                                    "ride_distance," +
                                    "ride_cost_per_person," +
                                    "ride_itinerary," +
                                    "ride_rules," +
                                    "ride_inclusions," +
                                    "ride_exclusions," +
                                    "more_info," +
                                    "riders_count," +
                                    "main_group_name," +
                                    "main_group_key," +
                                    "ride_group_name," +
                                    "ride_group_chatkey," +
                                    "ride_group_image," +
                                    "main_group_image" +
                                    ") VALUES(" +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?," +
                                    "?" +
                                    ");";
                            try {
                                // The values must follow the column list above one to one. The two
                                // image columns get the local paths built earlier, not the URLs.
                                database.execSQL(insertInRidesTable, new Object[]{
                                        phoneNo,
                                        userName,
                                        adminIndicator,
                                        msgEnabled,
                                        adminAccepted,
                                        ridingBike,
                                        rideStartDate,
                                        rideStartTime,
                                        rideEndDate,
                                        rideEndTime,
                                        rideFinalLat,
                                        rideFinalLng,
                                        rideDuration,
                                        rideDistance,
                                        cpp,
                                        itinerary,
                                        rules,
                                        inclusions,
                                        exclusions,
                                        moreInfo,
                                        ridersCount,
                                        groupName,
                                        groupOwnerPhoneNo,
                                        groupChatKey,
                                        groupLastMessage,
                                        profileViewImagePathLocal,
                                        groupViewImagePathLocal});
                            } catch (SQLException s) {
                                //Insert ride Details in database can't be done.
                            }
                        } else {
                            //ride details are already in database, so update them.

                            String updateRideDetails = "UPDATE " + "ridersapp_group_ride_details_table_local" +
                                    " SET " +
                                    "admin_ind" + "=?," +
                                    "msg_enabled" + "=?," +
                                    "admin_accepted" + "=?" +
                                    " WHERE " +
                                    "ride_group_chatkey" + "=?" +
                                    " AND " +
                                    "phoneno" + "=?" +
                                    ";";
                            // For a known ride only the membership flags change; dates, itinerary
                            // and the other details keep their first stored values.
                            try {
                                database.execSQL(updateRideDetails, new Object[]{adminIndicator, msgEnabled, adminAccepted, groupLastMessage, phoneNo});
                            } catch (SQLException s) {

                            }
                        }

                        // Closed after both the insert and the update branch, before the next
                        // entry.
                        entryExistsInDatabase.close();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the first row of the download queue and starts its download. URLs containing the app
     * server's host string go to saveImageFromUrl on a new thread. Anything else is treated as an
     * S3 object named after the URL's last path segment and goes to downloadProfileImage. Each of
     * those deletes the row and calls back here, so rows are handled one after another until the
     * queue is empty. The cursor is closed before each download starts, since the chain reopens
     * one on every call.
     */
    private void downloadPendingImage() {
        String addToDownloadList = "SELECT * FROM " + "ridersapp_profile_img_download_list_table" +
                ";";
        //opening database
        Cursor entryExistsInDatabase = database.rawQuery(addToDownloadList, null);

        if (entryExistsInDatabase.getCount() > 0) {
            // moveToNext from the initial position -1 lands on the first row.
            entryExistsInDatabase.moveToNext();

            int _id;
            _id = entryExistsInDatabase.getInt(entryExistsInDatabase.getColumnIndexOrThrow("_id"));
            String listUserPhone = entryExistsInDatabase.getString(entryExistsInDatabase.getColumnIndexOrThrow("user_phone"));
            String imageDownloadUrl = entryExistsInDatabase.getString(entryExistsInDatabase.getColumnIndexOrThrow("download_url"));
            if (imageDownloadUrl.contains("media-host.example")) {
                //To be downloaded from app server
                downloadUrl = imageDownloadUrl;
                int imageNameStartIndex = downloadUrl.lastIndexOf("/");
                String fileName = downloadUrl.substring(imageNameStartIndex + 1);
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                entryExistsInDatabase.close();
                Thread downloadImageThread = new Thread(new Runnable() {
                    public void run() {
                        // saveImageFromUrl opens a network connection, so it runs on this separate
                        // thread.
                        saveImageFromUrl(downloadUrl, fileName, fileExtension);
                    }
                });
                downloadImageThread.start();
            } else {
                // Only the last path segment is kept, and downloadProfileImage prefixes it with
                // ProfileImages/ to form the S3 key.
                int imageNameStartIndex = imageDownloadUrl.lastIndexOf("/");
                String fileName = imageDownloadUrl.substring(imageNameStartIndex + 1);

                entryExistsInDatabase.close();
                downloadProfileImage(fileName);
            }
        } else {
            entryExistsInDatabase.close();
        }
    }


    /**
     * Runs on the fetch thread. It posts the group key as a form body, reads the whole response
     * and then takes one outcome. No_Rides cancels the dialog with a toast and lists nothing. Any
     * other non-empty body is merged by saveRidesFromJson, the image queue is started and the list
     * is shown. An empty body, a non-200 status or any exception lists the rides already stored,
     * with an error toast. The finally block disconnects on every outcome, including the early
     * return.
     */
    private void fetchRides (String chatKey){
        String requestUrl = decrypt(ServerQueries.refreshGivenMainGroupRidesQuery);
        try {
            String data;
            String postParam01 = "passedMainGroupKey";
            String paramValue01 = chatKey;
            // The body is passedMainGroupKey=<key>&api=<value>, each part URL-encoded as UTF-8;
            // for example, a key a b becomes a+b.
            data = URLEncoder.encode(postParam01, "UTF-8") + "=" + URLEncoder.encode(paramValue01, "UTF-8");
            data += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(GeneralConstants.api1Url, "UTF-8");
            url = new URL(requestUrl);
            connection = (HttpsURLConnection) url.openConnection();
            // setDoOutput(true) turns the request into a POST with a body. getResponseCode then
            // sends it and waits for the status.
            connection.setDoOutput(true);
            OutputStreamWriter streamWriter = new OutputStreamWriter(connection.getOutputStream());
            streamWriter.write(data);
            streamWriter.flush();
            streamWriter.close();
            final int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {

                InputStream streamReader = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(streamReader);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder responseBody = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body is joined without them.
                while ((line = bufferedReader.readLine()) != null) {
                    responseBody.append(line);
                }
                bufferedReader.close();

                if (!responseBody.toString().isEmpty()) {
                    response = responseBody.toString();

                    // The server signals an empty group with the plain text No_Rides, compared
                    // case-insensitively. showRides is not called on this path, so rows stored
                    // earlier are not listed.
                    if(response.equalsIgnoreCase("No_Rides"))
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                                Toast.makeText(getApplicationContext(), "No Rides in this group", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    } else {

                        // Both calls run on this worker thread before the UI post, so the rides
                        // are in the table before showRides queries it. downloadPendingImage
                        // starts its download without waiting for it, so images may arrive after
                        // the list appears.
                        saveRidesFromJson(response, "key_main_group_rides");
                        downloadPendingImage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                                showRides();
                            }
                        });
                    }
                } else {
                    // Only the empty-body case sets No_Connection; the other failure branches
                    // leave response as it was.
                    response = "No_Connection";

                    //dismiss progress bar here
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Toast.makeText(getApplicationContext(), "Could not get new rides", Toast.LENGTH_SHORT).show();
                            Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_SHORT).show();
                            showRides();
                        }
                    });

                }
            } else {
            // Any non-200 status lands here, and the stored rows are still listed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    Toast.makeText(getApplicationContext(), "Could not get new rides", Toast.LENGTH_SHORT).show();
                    Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_SHORT).show();
                    showRides();
                }
            });
        }
        } catch(Exception e){
        // Covers a bad URL, I/O errors and a null chatKey. UI work still goes through
        // runOnUiThread because this code runs on the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Could not get new rides", Toast.LENGTH_SHORT).show();
                Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_SHORT).show();
                showRides();
            }
        });
    } finally {
        // connection is null when the failure came before openConnection.
        if (connection != null) {
            connection.disconnect();
        }
    }
    }

    /**
     * Carries the URL from downloadPendingImage to its worker thread. Each call overwrites it, and
     * the queue chain starts the next download only after the current one has finished or failed.
     */
    private String downloadUrl;
    /**
     * Downloads the image at imageUrl, downsamples very large ones and writes it as JPEG or PNG,
     * by the given extension, into the RideHubProfile folder. It then deletes the URL from the
     * queue and calls downloadPendingImage for the next entry. A failed decode, a failed write or
     * a missing bitmap takes the catch path, which deletes the row the same way, so the chain does
     * not retry a failed image.
     */
    private void saveImageFromUrl (String imageUrl, String imageName, String imageExtension){
        int inSampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        Bitmap saveImage = null;
        try {
            URL imageUrlPath = new URL(imageUrl);

            // Decode image size
            options.inJustDecodeBounds = true;
            // The first call runs with inJustDecodeBounds set, so only outWidth and outHeight are
            // read. The second call uses the chosen inSampleSize.
            UrlBitmap.decode(imageUrlPath, options);

            int width_tmp = options.outWidth, height_tmp = options.outHeight;

            // Images wider or taller than 4000 pixels get a power-of-two scale, and the loop stops
            // as soon as either halved side divided by scale is under 4000. Example: 17000x17000
            // gives 8500, then 4250, then 2125 at scale 4, so inSampleSize is 4. For 9000x5000 the
            // loop stops at once because 2500 < 4000, leaving scale 1.
            if (width_tmp > 4000 || height_tmp > 4000) {
                int scale = 1;
                while (true) {
                    if ((height_tmp / 2) / scale < 4000 || (width_tmp / 2) / scale < 4000) {
                        break;
                    }
                    scale *= 2;
                }
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                saveImage = UrlBitmap.decode(imageUrlPath, options);
                String imageSize = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            } else {
                options.inJustDecodeBounds = false;
                saveImage = UrlBitmap.decode(imageUrlPath, options);
                String imageSize = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }

        } catch (Exception k) {
        }

        File sdCardPath = Environment.getExternalStorageDirectory();
        File saveFile = new File(sdCardPath.getAbsoluteFile(), "/RideHub/Media/RideHubImages/RideHubProfile");
        saveFile.mkdirs();

        File file = new File(saveFile.getAbsoluteFile(), imageName);
        try {
            // A null bitmap is turned into an IOException so that it takes the catch path below,
            // which still deletes the queue row.
            if (saveImage == null) {
                throw new IOException("Image could not be downloaded");
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                // jpg or jpeg is written as JPEG and png as PNG, both at quality 100, which PNG
                // ignores. Any other extension compresses nothing and leaves the new file empty.
                if (imageExtension.equalsIgnoreCase("jpg") || imageExtension.equalsIgnoreCase("JPEG")) {
                    saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } else if (imageExtension.equalsIgnoreCase("PNG")) {
                    saveImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                out.flush();
            } finally {
                out.close();
            }
            // Matches the exact URL that saveRidesFromJson queued, unlike the LIKE suffix match
            // used for S3 downloads.
            String deleteDownloadlist = "DELETE FROM " + "ridersapp_profile_img_download_list_table" +
                    " WHERE " +
                    "download_url" +
                    " = ?" +
                    ";";
            try {
                database.execSQL(deleteDownloadlist, new Object[]{imageUrl});
                // Continues the chain. An app-server URL next in the queue gets a new thread of
                // its own.
                downloadPendingImage();
            } catch (SQLException s) {
                //Deleting from Download list can't be done.

            }
        } catch (Exception exception) {
            //Expected to be executed when file downloading is not completed.
            String deleteDownloadlist = "DELETE FROM " + "ridersapp_profile_img_download_list_table" +
                    " WHERE " +
                    "download_url" +
                    " = ?" +
                    ";";
            try {
                database.execSQL(deleteDownloadlist, new Object[]{imageUrl});

                downloadPendingImage();
            } catch (SQLException s) {
                //Deleting from Download list can't be done.

            }
        }


    }



    /**
     * AES/CBC/PKCS5 decryption of a Base64 input. The key is the UTF-8 bytes of VALUE1 and the IV
     * is Base64-decoded from VALUE3. On any failure the literal
     * "DecryptionError" is returned and callers use it as-is.
     */
    private String decrypt (String inputString){
        String decryptedString = "DecryptionError";
        String secretKey = AppConstantsClass.VALUE1();
        String iV = AppConstantsClass.VALUE3();

        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(iV, Base64.NO_WRAP));

            // AES accepts only 16-, 24- or 32-byte keys, and CBC needs a 16-byte IV. The UTF-8
            // length of VALUE1 therefore sets the key size, and any other length fails in init and
            // falls back to the default.
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            byte[] decryptedInput = cipher.doFinal(Base64.decode(inputString, Base64.NO_WRAP));

            // new String without a charset uses the platform default, which on Android is UTF-8.
            decryptedString =new String(decryptedInput);

        } catch (Exception e) {
        }
        return decryptedString;
    }

    /**
     * Queries the stored rides of chatKey, one per ride_group_name with the newest start date
     * first, and binds them to the list with a tap handler. It must run on the UI thread because
     * it sets the adapter, which is why fetchRides posts it with runOnUiThread. With no rows the
     * adapter is not replaced, so the list keeps what it showed before.
     */
    private void showRides(){
        // GROUP BY keeps one row per ride_group_name, taken from an arbitrary row of that group,
        // and DISTINCT adds the name as an extra leading column. datetime() only orders correctly
        // when ride_start_date is text SQLite can parse, such as YYYY-MM-DD. Other text gives
        // NULL, and NULLs sort last in DESC.
        String selectionQuery = "SELECT " + "DISTINCT(ride_group_name)" + ", * FROM " + "ridersapp_group_ride_details_table_local" + " WHERE " + "main_group_key" + " = ?" +
                " GROUP BY ride_group_name" + //to take only one ride details from database if more thn one ride is there
                " ORDER BY datetime(ride_start_date) DESC " +
                ";";

        try {
            ridesCursor = database.rawQuery(selectionQuery, new String[]{String.valueOf(chatKey)});

        } catch (SQLException s) {

        }


        if (ridesCursor.getCount() > 0) {
            ridesAdapter = new GroupRidesAdapter(getApplicationContext(), ridesCursor, 0);

            ridesListView.setAdapter(ridesAdapter);

            ridesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The adapter was built on ridesCursor itself, so list position i is row i of
                    // this cursor. The cursor is moved before the reads below.
                    ridesCursor.moveToPosition(i);

                    String rideToPlace, rideStartDate,rideStartTime,rideEndDate,rideEndTime, rideDuration,cpp, itinerary,rules,inclusions,exclusions,moreInfo, rideStatus, rideCancelReason, rideName, rideChatKey, overviewImage, profileImage;
                    double rideFinalLat, rideFinalLng,rideDistance;
                    int ridersCount;
                     rideToPlace= ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_group_name"));
                    rideStartDate = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_start_date"));
                    rideStartTime = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_start_time"));
                    rideEndDate = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_end_date"));
                    rideEndTime = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_end_time"));
                    rideFinalLat = ridesCursor.getDouble(ridesCursor.getColumnIndexOrThrow("ride_final_place_lat"));
                    rideFinalLng = ridesCursor.getDouble(ridesCursor.getColumnIndexOrThrow("ride_final_place_lng"));
                    rideDuration = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_duration"));
                    rideDistance = ridesCursor.getDouble(ridesCursor.getColumnIndexOrThrow("ride_distance"));
                    cpp = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_cost_per_person"));
                    itinerary = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_itinerary"));
                    rules = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_rules"));
                    inclusions = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_inclusions"));
                    exclusions = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_exclusions"));
                    moreInfo = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("more_info"));
                    ridersCount = ridesCursor.getInt(ridesCursor.getColumnIndexOrThrow("riders_count"));
                     // ride_status and ride_cancel_reason are not set by saveRidesFromJson, but
                     // they must exist in the table or getColumnIndexOrThrow throws.
                     rideStatus = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_status"));
                     rideCancelReason = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_cancel_reason"));
                     rideName = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_group_name"));
                    rideChatKey = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                    overviewImage = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("ride_group_image"));
                     profileImage = ridesCursor.getString(ridesCursor.getColumnIndexOrThrow("main_group_image"));

                    // The main group's key and name travel with the tapped ride's own columns.
                    // adminIndicator is the value this activity got from its intent, not the ride
                    // row's admin_ind.
                    Intent intent = new Intent(getApplication(), GroupRideRSVP.class);
                    intent.putExtra("callingActivity", "GroupRidesOverview");
                    intent.putExtra("keychatKey", chatKey);
                    intent.putExtra("keyGroupName", groupName);

                    intent.putExtra("rideToPlace", rideToPlace);
                    intent.putExtra("rideStartDate", rideStartDate);
                    intent.putExtra("rideStartTime", rideStartTime);
                    intent.putExtra("rideEndDate", rideEndDate);
                    intent.putExtra("rideEndTime", rideEndTime);
                    intent.putExtra("rideLat", rideFinalLat);
                    intent.putExtra("rideLng", rideFinalLng);
                    intent.putExtra("rideDuration", rideDuration);
                    intent.putExtra("rideDistance", rideDistance);
                    intent.putExtra("rideCostPerPerson", cpp);
                    intent.putExtra("rideItinerary", itinerary);
                    intent.putExtra("rideRules", rules);
                    intent.putExtra("rideInclusions", inclusions);
                    intent.putExtra("rideExclusions", exclusions);
                    intent.putExtra("moreInfo", moreInfo);
                    intent.putExtra("rideNoOfRiders", ridersCount);
                    intent.putExtra("rideStatus", rideStatus);
                    intent.putExtra("rideCancelReason", rideCancelReason);
                    intent.putExtra("rideGroupName", rideName);
                    intent.putExtra("rideGroupChatKey", rideChatKey);
                    intent.putExtra("rideGroupImage", overviewImage);
                    intent.putExtra("mainGroupImage", profileImage);
                    intent.putExtra("mainGroupAdminIndicator",adminIndicator);

                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Collects every object key in the bucket. listObjects returns the first page, and while the
     * listing is truncated, listNextBatchOfObjects fetches the next page from the previous
     * listing. An empty bucket gives an empty list. The calls block on the network, so callers run
     * this off the UI thread.
     */
    private List<String> listS3Keys(String bucket, AmazonS3 s3) {
        List<String> keys = new ArrayList();
        ObjectListing result = s3.listObjects(bucket);
        List<S3ObjectSummary> objects = result.getObjectSummaries();
        for(S3ObjectSummary os: objects) {
            keys.add(os.getKey());
        }

        while (result.isTruncated()) {
            result = s3.listNextBatchOfObjects(result);
            objects = result.getObjectSummaries();
            for(S3ObjectSummary os: objects) {
                keys.add(os.getKey());
            }
        }
        return keys;
    }

    /**
     * Attaches a listener that settles one queue entry per S3 transfer. For a DOWNLOAD, both
     * COMPLETED and onError delete the queue rows whose download_url ends with the file's name,
     * then move on through downloadPendingImage. CANCELED, FAILED and WAITING_FOR_NETWORK show a
     * toast. Other request types get the toast but no queue change.
     */
    public void trackTransfer(TransferObserver observer, File file, String requestType) {
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if(state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {

                    // display alert/toast here.
                    Toast.makeText(getApplicationContext(), "Check Network", Toast.LENGTH_LONG).show();

                }
                if(state == TransferState.COMPLETED) {

                    if(requestType.equalsIgnoreCase("DOWNLOAD"))
                    {
                        String deleteDownloadlist = "DELETE FROM " + "ridersapp_profile_img_download_list_table" +
                                " WHERE " +
                                "download_url" +
                                " LIKE ?" +
                                ";";
                        try {
                            // LIKE with a leading % matches any stored URL that ends in this name,
                            // so the full URL is not needed, and several rows with that name are
                            // deleted at once. SQLite's LIKE ignores ASCII case, and an underscore
                            // or percent sign in the name also acts as a wildcard.
                            database.execSQL(deleteDownloadlist, new Object[]{"%" + file.getName()});
                            downloadPendingImage();
                        } catch (SQLException s) {
                            //Deleting from Download list can't be done.

                        }
                    }
                } else if(state == TransferState.IN_PROGRESS){
                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if (requestType.equalsIgnoreCase("DOWNLOAD")) {
                    String deleteDownloadlist = "DELETE FROM " + "ridersapp_profile_img_download_list_table" +
                            " WHERE " +
                            "download_url" +
                            " LIKE ?" +
                            ";";
                    try {
                        database.execSQL(deleteDownloadlist, new Object[]{"%" + file.getName()});
                        downloadPendingImage();
                    } catch (SQLException s) {
                        //Deleting from Download list can't be done.

                    }
                }
            }
        });
    }

    /**
     * Starts an S3 download of ProfileImages/<fileNameKey> from the images bucket into the
     * RideHubProfile folder, and lets trackTransfer settle the queue entry. For example,
     * fileNameKey abc.jpg fetches key ProfileImages/abc.jpg to .../RideHubProfile/abc.jpg. If
     * starting the transfer throws, the matching queue rows are deleted here by the same suffix
     * match and the chain moves on.
     */
    public void downloadProfileImage(String fileNameKey) {
        String targetFileName = "ProfileImages/" + fileNameKey;
        File sdCardDir = Environment.getExternalStorageDirectory();
        File altenateFilesDirectory = new File(sdCardDir.getAbsoluteFile(), "/RideHub/Media/RideHubImages/RideHubProfile");
        // The folder is created before the target File is built, so the transfer has a directory
        // to write into.
        altenateFilesDirectory.mkdirs();

        File file = new File(altenateFilesDirectory.getAbsoluteFile(), fileNameKey);
        TransferObserver observer = null;
        try {
            // A ride with no picture has no file name; its row is dropped here, since the
            // listener's delete matches on the file's name, which would be the folder's.
            if (fileNameKey.isEmpty()) {
                throw new IllegalArgumentException("No image name");
            }
            observer = transferUtility.download(
                    decrypt(GeneralConstants.awsS3ImagesBucketName),     /* The bucket to download from */
                    targetFileName,    /* The key for the object to download */
                    file        /* The file to download the object to */
            );
            trackTransfer(observer, file, "DOWNLOAD");
        } catch (Exception k) {
            String deleteDownloadlist = "DELETE FROM " + "ridersapp_profile_img_download_list_table" +
                    " WHERE " +
                    "download_url" +
                    " LIKE ?" +
                    ";";
            try {
                database.execSQL(deleteDownloadlist, new Object[]{"%" + fileNameKey});
                downloadPendingImage();
            } catch (SQLException s) {
                //Deleting from Download list can't be done.

            }

        }
    }

}
