/*
 * Shows a user's rides in a tabbed pager after syncing the ride list from a server into local
 * SQLite, then fetches missing group pictures one at a time. onCreate reads the owner's phone and
 * groups from the database, posts the groups' chat keys to a server query, and builds the tab
 * fragments according to which screen launched it. A successful answer is upserted into the local
 * ride table, and group images not yet on external storage are queued in a download-list table.
 * processNextDownload drains that queue row by row, and each finished or failed step deletes its
 * row and calls it again.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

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
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are filled in onCreate; the four fragment fields and selectedPage depend on the
 * launching intent's extras, and the pager only gets an adapter once the ride fetch answers or is
 * skipped.
 */
public class AllRidesActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Created in onCreate according to callingFrom; newFragment is only created, and only shown as
     * a tab, for the dashboard caller.
     */
    private OnGoingRidesFragment onGoingFragment;
    private UpcomingRidesFragment upcomingFragment;
    private NewRidesFragment newFragment;
    private PastRidesFragment pastFragment;

    /**
     * Launcher tag from the keyCallingFrom extra, compared case-insensitively with
     * UserDashboardFrag, GroupOwnedDetails and GroupPartOfDetails to choose the tabs, the subtitle
     * and the back behaviour.
     */
    private String callingFrom;
    private String mainGroupKey,groupName;

    /**
     * Non-cancelable spinner shown by loadRideGroups and cancelled on every path that goes on to
     * set up the pager.
     */
    private AlertDialog progressDialog;

    /**
     * Opened once in onCreate and used by every query here, including those run from the download
     * worker thread and from transfer callbacks.
     */
    private SQLiteDatabase database;
    /**
     * Phone number from the first row of the owner table; stays null if that table is empty.
     */
    private String ownerPhone;
    private String ridesResponse;

    /**
     * Tab to open once the adapter is set; stays 0 unless keyViewPage holds "0" to "3" (dashboard)
     * or "0" to "2" (group callers), matching the tab count each caller gets.
     */
    private int selectedPage;

    TransferUtility transferUtility;
    AmazonS3 s3Client;
    /**
     * Filled by fetchFileFromS3 from its background thread.
     */
    List<String> s3Keys;

    /**
     * Takes a View so it can serve as a layout click handler. Listing the bucket is a network
     * call, so it runs on a new thread; Looper.prepare gives that thread a message queue and
     * Looper.loop then keeps it inside that loop after the listing. Any exception, including a
     * failed listing, is swallowed.
     */
    public void fetchFileFromS3(View view) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    Looper.prepare();

                    s3Keys = listObjectKeys(decryptValue(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName), s3Client);

                    for (int h=0;h<s3Keys.size();h++){
                    }

                    Looper.loop();

                }catch (Exception e){

                }
            }
        }).start();

    }

    /**
     * The toolbar's navigation button routes here as well. From the dashboard a MainHomeActivity
     * is started before this activity finishes; from any other caller it only finishes.
     * callingFrom comes from the launching intent's extras.
     */
    @Override
    public void onBackPressed() {

        if (callingFrom.equalsIgnoreCase("UserDashboardFrag")){

            startActivity(new Intent(AllRidesActivity.this, MainHomeActivity.class));
            AllRidesActivity.this.finish();

        }else {

            AllRidesActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_rides);

        // Opened first because loadOwnerPhone and loadRideGroups below query it straight away.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // downloadProfileImage fetches through S3; the client is set up as in ChatFragment.
        s3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(this,
                decryptValue(AppConstantsClass.GeneralConstants.awsIdentityPoolId), Regions.AP_SOUTH_1));
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
        // Built on this client and context; downloadProfileImage starts its S3 downloads through
        // it.
        transferUtility = new TransferUtility(s3Client, this);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Context.getColor(int) exists from API 23; older devices get a fixed hex colour instead.
        if (Build.VERSION.SDK_INT>=23) {
            myToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }
        else{
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Context.getDrawable(int) needs API 21; before that a ColorDrawable of a fixed hex colour
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }

        // setStatusBarColor only takes effect when the translucent-status flag is cleared and the
        // window draws system bar backgrounds, so both flags are set first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = AllRidesActivity.this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(AllRidesActivity.this, R.color.colorBlueTheme4Dark));

        }

        // A custom title view replaces the default title: its image is hidden, and the subtitle
        // stays hidden until a group caller puts the group name in it.
        View view = getLayoutInflater().inflate(R.layout.chat_action_bar_layout,null);
        ((ImageView)view.findViewById(R.id.chat_activity_actionbar_image1)).setVisibility(View.GONE);
        TextView action_bar_title = view.findViewById(R.id.chat_activity_actionbar_appName);
        TextView action_bar_subtitle = view.findViewById(R.id.chat_activity_actionbar_subtitle);
        action_bar_subtitle.setVisibility(View.GONE);
        action_bar_title.setText("All Rides");
        action_bar_title.setTypeface(Typeface.DEFAULT_BOLD);
        action_bar_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,28.0f);

        Toolbar.LayoutParams params =new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);

        getSupportActionBar().setCustomView(view,params);

        // Built before loadRideGroups, which shows it immediately.
        AlertDialog.Builder builder22 = new AlertDialog.Builder(AllRidesActivity.this);
        builder22.setView(getLayoutInflater().inflate(R.layout.progress_circle_refresh_rides, null));
        builder22.setCancelable(false);
        progressDialog = builder22.create();

        // Must run before loadRideGroups, whose query filters groups by ownerPhone.
        loadOwnerPhone();

        // Runs before the extras, fragments and viewPager below are set; both of its outcomes
        // reach setupPagerAdapter only through main-thread callbacks (a Volley response or a
        // posted Runnable), which run after onCreate returns.
        loadRideGroups();

        Bundle extra2 = getIntent().getExtras();
        if(extra2 != null){

            // Holds the keyViewPage extra, the tab index as a string.
            String given_user_phone = extra2.getString("keyViewPage");
            callingFrom = extra2.getString("keyCallingFrom");
            mainGroupKey = extra2.getString("keyMainGroupKey");
            groupName = extra2.getString("keyGroupName");

            // Dashboard callers get four tabs, so indices "0" to "3" are honoured; any other value
            // leaves selectedPage at its default 0.
            if (callingFrom.equalsIgnoreCase("UserDashboardFrag")){

                if (given_user_phone.equalsIgnoreCase("0")){
                    selectedPage = 0;
                }
                if (given_user_phone.equalsIgnoreCase("1")){
                    selectedPage = 1;
                }
                if (given_user_phone.equalsIgnoreCase("2")){
                    selectedPage = 2;
                }
                if (given_user_phone.equalsIgnoreCase("3")){
                    selectedPage = 3;
                }
            }

            // Group callers get three tabs, with no New tab, so only "0" to "2" are mapped; a "3"
            // leaves selectedPage at 0.
            if (callingFrom.equalsIgnoreCase("GroupOwnedDetails")){

                action_bar_subtitle.setVisibility(View.VISIBLE);
                action_bar_subtitle.setText(groupName);

                if (given_user_phone.equalsIgnoreCase("0")){
                    selectedPage = 0;
                }
                if (given_user_phone.equalsIgnoreCase("1")){
                    selectedPage = 1;
                }
                if (given_user_phone.equalsIgnoreCase("2")){
                    selectedPage = 2;
                }
            }

            // Handled the same way as GroupOwnedDetails: the subtitle shows the group name and
            // pages 0 to 2 are mapped.
            if (callingFrom.equalsIgnoreCase("GroupPartOfDetails")){

                action_bar_subtitle.setVisibility(View.VISIBLE);
                action_bar_subtitle.setText(groupName);

                if (given_user_phone.equalsIgnoreCase("0")){
                    selectedPage = 0;
                }
                if (given_user_phone.equalsIgnoreCase("1")){
                    selectedPage = 1;
                }
                if (given_user_phone.equalsIgnoreCase("2")){
                    selectedPage = 2;
                }

            }

            // For the dashboard every fragment gets the group key "All", and the same Bundle is
            // passed to all four.
            if (callingFrom.equalsIgnoreCase("UserDashboardFrag")){

                Bundle bundle = new Bundle();
                bundle.putString("keyMainGroupKey","All");

                onGoingFragment = new OnGoingRidesFragment();
                onGoingFragment.setArguments(bundle);

                upcomingFragment = new UpcomingRidesFragment();
                upcomingFragment.setArguments(bundle);

                newFragment = new NewRidesFragment();
                newFragment.setArguments(bundle);

                pastFragment = new PastRidesFragment();
                pastFragment.setArguments(bundle);

            }

            // Group callers pass the launching group's key and skip newFragment, which
            // setupPagerAdapter also leaves out for them.
            if (callingFrom.equalsIgnoreCase("GroupOwnedDetails")){

                Bundle bundle = new Bundle();
                bundle.putString("keyMainGroupKey",mainGroupKey);

                onGoingFragment = new OnGoingRidesFragment();
                onGoingFragment.setArguments(bundle);

                upcomingFragment = new UpcomingRidesFragment();
                upcomingFragment.setArguments(bundle);

                pastFragment = new PastRidesFragment();
                pastFragment.setArguments(bundle);

            }

            if (callingFrom.equalsIgnoreCase("GroupPartOfDetails")){

                Bundle bundle = new Bundle();
                bundle.putString("keyMainGroupKey",mainGroupKey);

                onGoingFragment = new OnGoingRidesFragment();
                onGoingFragment.setArguments(bundle);

                upcomingFragment = new UpcomingRidesFragment();
                upcomingFragment.setArguments(bundle);

                pastFragment = new PastRidesFragment();
                pastFragment.setArguments(bundle);

            }
        }

        viewPager = findViewById(R.id.all_rides_view_pager);
        tabLayout = findViewById(R.id.all_rides_tab_layout);
        // setupWithViewPager takes tab titles from the adapter's getPageTitle; tabs only appear
        // once setupPagerAdapter assigns an adapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Posts the chat key list to URL and, whatever the outcome, cancels the spinner and builds the
     * pager on selectedPage. Each call builds its own RequestQueue with a disk cache under
     * getCacheDir of 1024 * 1024 * 20 = 20,971,520 bytes, and both listeners stop that queue once
     * its single request has answered. Volley delivers these callbacks on the main thread, which
     * is why they can touch viewPager and the dialog.
     */
    private void fetchRides(String groups,String URL) {

        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024 * 20);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue mRequestQueue = new RequestQueue(cache, network);

        Request<String> stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                mRequestQueue.stop();

                try {
                    ridesResponse = new String(response.getBytes("UTF-8"),"UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }

                // A body containing "No_Rides" leaves the database untouched; any other body goes
                // to saveRides, which stops quietly on malformed JSON, and then the image queue is
                // started.
                if (ridesResponse.contains("No_Rides")){

                    progressDialog.cancel();

                    setupPagerAdapter(viewPager);

                    viewPager.setCurrentItem(selectedPage);

                }else {

                    saveRides(ridesResponse, "key_main_group_rides");
                    // Starts draining the image queue saveRides has just added to; each later step
                    // is chained from its own completion callback.
                    processNextDownload();

                    progressDialog.cancel();

                    setupPagerAdapter(viewPager);

                    viewPager.setCurrentItem(selectedPage);
                }
            }
        }, new Response.ErrorListener() {
            // On a timeout or HTTP error nothing is saved, but the tabs are still built so the
            // screen is not left on the spinner.
            @Override
            public void onErrorResponse(VolleyError error) {

                mRequestQueue.stop();

                progressDialog.cancel();

                setupPagerAdapter(viewPager);

                viewPager.setCurrentItem(selectedPage);

            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                // groups is the list built by loadRideGroups, in the form ('k1','k2'); api carries
                // a constant from AppConstantsClass.
                params.put("passedMainGroupKey",groups);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        stringRequest.setShouldCache(true);
        // 5000 ms initial timeout, 2 retries, backoff multiplier 1: Volley adds timeout ×
        // multiplier after each failure, so the three attempts get 5000, 10000 and 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1));

        mRequestQueue.start();
        mRequestQueue.add(stringRequest);

    }

    /**
     * Parses the server JSON and upserts each ride into ridersapp_group_ride_details_table_local,
     * keyed by phoneno and ride_group_chatkey. Elements are only handled when read under
     * key_main_group_rides. A missing field or unparsable body throws into the outer catch, which
     * ends the loop there: rides already written stay, later ones are skipped.
     */
    private void saveRides(String response, String key) {

        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray ride_groups_member_array = jObj.getJSONArray(key);

            if (ride_groups_member_array.length() > 0){

                for (int i = 0; i < ride_groups_member_array.length(); i++) {

                    JSONObject ride_groups_member_obj = ride_groups_member_array.getJSONObject(i);

                    if (key.equalsIgnoreCase("key_main_group_rides")) {

                        String group_phoneno = ride_groups_member_obj.getString("phoneno");
                        String group_username = ride_groups_member_obj.getString("user_name");
                        // admin_ind and msg_enabled are read as long and narrowed to int for
                        // storage.
                        int group_admin_ind = (int) ride_groups_member_obj.getLong("admin_ind");
                        int group_msg_enabled = (int) ride_groups_member_obj.getLong("msg_enabled");
                        int group_admin_accepted = ride_groups_member_obj.getInt("admin_accepted");

                        String riding_bike = ride_groups_member_obj.getString("riding_bike");
                        String date = ride_groups_member_obj.getString("ride_start_date");
                        String start_time = ride_groups_member_obj.getString("ride_start_time");
                        String end_date = ride_groups_member_obj.getString("ride_end_date");
                        String end_time = ride_groups_member_obj.getString("ride_end_time");
                        double final_place_lat = ride_groups_member_obj.getDouble("ride_final_place_lat");
                        double final_place_lng = ride_groups_member_obj.getDouble("ride_final_place_lng");
                        String ride_duration = ride_groups_member_obj.getString("ride_duration");
                        double ride_distance = ride_groups_member_obj.getDouble("ride_distance");
                        String ride_cost_per_person = ride_groups_member_obj.getString("ride_cost_per_person");
                        String ride_itinerary = ride_groups_member_obj.getString("ride_itinerary");
                        String ride_rules = ride_groups_member_obj.getString("ride_rules");
                        String ride_inclusions = ride_groups_member_obj.getString("ride_inclusions");
                        String ride_exclusions = ride_groups_member_obj.getString("ride_exclusions");
                        String more_info = ride_groups_member_obj.getString("more_info");
                        int riders_count = ride_groups_member_obj.getInt("riders_count");
                        String ride_status = ride_groups_member_obj.getString("ride_status");
                        String ride_cancel_reason = ride_groups_member_obj.getString("ride_cancel_reason");
                        String ride_main_group = ride_groups_member_obj.getString("main_group_name");
                        String ride_main_key = ride_groups_member_obj.getString("main_group_key");
                        String group_name = ride_groups_member_obj.getString("ride_group_name");
                        String group_chatkey = ride_groups_member_obj.getString("ride_group_chatkey");
                        String date_time = ride_groups_member_obj.getString("date_time");
                        String group_image = ride_groups_member_obj.getString("ride_group_image");
                        String main_group_image = ride_groups_member_obj.getString("main_group_image");

                        // Only the last path segment is kept: "img/r1.png" gives "r1.png"; with no
                        // slash lastIndexOf returns -1 and the whole string is kept.
                        String myDir = group_image;
                        String group_image_name = myDir.substring(myDir.lastIndexOf("/") + 1);

                        String myDir2 = main_group_image;
                        String main_group_image_name = myDir2.substring(myDir2.lastIndexOf("/") + 1);

                        // Both images map to paths in the same profile folder on external storage;
                        // these local paths, not the server URLs, are what the ride table stores.
                        File file_group = Environment.getExternalStorageDirectory();
                        File folder_group = new File(file_group.getAbsoluteFile(), "/Wheelhub/Media/WheelhubImages/WheelhubProfile");
                        String group_image_path = folder_group.getAbsoluteFile()+ "/" + group_image_name;
                        String main_group_image_path = folder_group.getAbsoluteFile()+ "/" + main_group_image_name;

                        // Only the ride group image is checked on disk; a missing one queues its
                        // phone and full URL for processNextDownload. The main group image only
                        // gets its local path recorded.
                        File photo = new File(folder_group.getAbsoluteFile(), group_image_name);
                        if (!photo.exists()){

                            String insertQry = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try {
                                database.execSQL(insertQry, new Object[]{group_phoneno, group_image});
                            } catch (SQLException ignored) {
                            }
                        }

                        // Looks up an existing row for this phone and chat key to choose between
                        // INSERT and UPDATE.
                        String sql = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        Cursor cursor = null;
                        try {
                            cursor = database.rawQuery(sql, new String[]{group_phoneno, group_chatkey});
                        } catch (SQLException ignored) {
                        }

                        if (cursor.getCount() == 0) {

                            // 29 columns and 29 placeholders; the bind array below has to keep
                            // this exact order.
                            String ridersapp_group_members_table = "INSERT INTO ridersapp_group_ride_details_table_local (" +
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
                                    "ride_status," +
                                    "ride_cancel_reason," +
                                    "main_group_name," +
                                    "main_group_key," +
                                    "ride_group_name," +
                                    "ride_group_chatkey," +
                                    "ride_group_image," +
                                    "main_group_image) VALUES(" +
                                    "?,?,?,?,?,?,?,?,?,?," +
                                    "?,?,?,?,?,?,?,?,?,?," +
                                    "?,?,?,?,?,?,?,?,?);";
                            try {
                                database.execSQL(ridersapp_group_members_table, new Object[]{
                                        group_phoneno,
                                        group_username,
                                        group_admin_ind,
                                        group_msg_enabled,
                                        group_admin_accepted,
                                        riding_bike,
                                        date,
                                        start_time,
                                        end_date,
                                        end_time,
                                        final_place_lat,
                                        final_place_lng,
                                        ride_duration,
                                        ride_distance,
                                        ride_cost_per_person,
                                        ride_itinerary,
                                        ride_rules,
                                        ride_inclusions,
                                        ride_exclusions,
                                        more_info,
                                        riders_count,
                                        ride_status,
                                        ride_cancel_reason,
                                        ride_main_group,
                                        ride_main_key,
                                        group_name,
                                        group_chatkey,
                                        group_image_path,
                                        main_group_image_path});
                            } catch (SQLException ignored) {
                            }
                        }
                        else{

                            // Rewrites 23 fields and leaves phoneno, user_name, the main group
                            // name and key and the ride group name and chat key as first stored;
                            // the last two binds feed the WHERE clause.
                            String ridersapp_group_members_table = "UPDATE ridersapp_group_ride_details_table_local SET " +
                                    "admin_ind = ?," +
                                    "msg_enabled = ?," +
                                    "admin_accepted = ?," +
                                    "riding_bike = ?," +
                                    "ride_start_date = ?," +
                                    "ride_start_time = ?," +
                                    "ride_end_date = ?," +
                                    "ride_end_time = ?," +
                                    "ride_final_place_lat = ?," +
                                    "ride_final_place_lng = ?," +
                                    "ride_duration = ?," +
                                    "ride_distance = ?," +
                                    "ride_cost_per_person = ?," +
                                    "ride_itinerary = ?," +
                                    "ride_rules = ?," +
                                    "ride_inclusions = ?," +
                                    "ride_exclusions = ?," +
                                    "more_info = ?," +
                                    "riders_count = ?," +
                                    "ride_status = ?," +
                                    "ride_cancel_reason = ?," +
                                    "ride_group_image = ?," +
                                    "main_group_image = ? WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try {
                                database.execSQL(ridersapp_group_members_table, new Object[]{
                                        group_admin_ind,
                                        group_msg_enabled,
                                        group_admin_accepted,
                                        riding_bike,
                                        date,
                                        start_time,
                                        end_date,
                                        end_time,
                                        final_place_lat,
                                        final_place_lng,
                                        ride_duration,
                                        ride_distance,
                                        ride_cost_per_person,
                                        ride_itinerary,
                                        ride_rules,
                                        ride_inclusions,
                                        ride_exclusions,
                                        more_info,
                                        riders_count,
                                        ride_status,
                                        ride_cancel_reason,
                                        group_image_path,
                                        main_group_image_path,
                                        group_phoneno,
                                        group_chatkey});
                            } catch (SQLException ignored) {
                            }
                        }
                        // Closed inside the loop, so each pass opens and releases its own cursor.
                        cursor.close();
                    }
                }
            }

        }
        catch (Exception ignored){
        }
    }

    /**
     * Collects the chat keys of the owner's groups that have msg_enabled = 1 and the registered
     * group type, and hands them to fetchRides as a parenthesised, quoted list. The spinner is
     * shown first, and both branches lead to its cancel.
     */
    private void loadRideGroups() {

        progressDialog.show();

        String sql = "SELECT * FROM ridersapp_group_members_table_local WHERE phoneno = '"+ownerPhone+"' AND msg_enabled = 1 AND group_type = '"+ AppConstantsClass.GeneralConstants.registeredGroupType+"';";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0){

            StringBuilder stringBuilder = new StringBuilder();

            while(cursor.moveToNext()) {

                String group_name = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
                String group_chatkey = cursor.getString(cursor.getColumnIndexOrThrow("group_chatkey"));

                // The separator goes before every key, so only the leading comma has to be
                // replaced below.
                stringBuilder.append(",");
                stringBuilder.append("'").append(group_chatkey).append("'");

            }

            // Turns ",'a','b'" into "('a','b')"
            String myString_chatKeyList = stringBuilder.append(")").toString();
            // replaceFirst takes a regular expression; a comma has no special meaning there, so
            // only the first literal comma becomes "(".
            String  myString = myString_chatKeyList.replaceFirst(",", "(");

            // The endpoint is stored encrypted and decrypted on each call.
            fetchRides(myString,decryptValue(AppConstantsClass.ServerQueries.refreshGivenMainGroupRidesQuery));
        }
        else{
            // No group, so no request: the (empty) tabs are built as the answer would, once
            // onCreate has made the fragments and the pager.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    setupPagerAdapter(viewPager);
                    viewPager.setCurrentItem(selectedPage);
                }
            });
        }
        // Closed on both branches; the posted Runnable does not use the cursor.
        cursor.close();

    }

    /**
     * Reads the first row of the owner table and keeps only phoneno; the username and image path
     * reads are discarded, though getColumnIndexOrThrow still throws if either column is absent.
     */
    private void loadOwnerPhone() {

        String sql = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            ownerPhone = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
            cursor.getString(cursor.getColumnIndexOrThrow("username"));
            cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            cursor.close();
        }
        else{
            cursor.close();
        }
    }

    /**
     * Builds a fresh adapter on each call, adding tabs in display order On-Going, Upcoming, New
     * (dashboard only), Past; setCurrentItem counts in this order, so Past is index 3 for the
     * dashboard and 2 for group callers.
     */
    private void setupPagerAdapter(ViewPager viewPager) {

        AllRidesActivity.RidesPagerAdapter adapter = new RidesPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(onGoingFragment, "On-Going");
        adapter.addFragment(upcomingFragment, "Upcoming");

        if (callingFrom.equalsIgnoreCase("UserDashboardFrag")){
            adapter.addFragment(newFragment, "New");
        }

        adapter.addFragment(pastFragment, "Past");

        viewPager.setAdapter(adapter);
    }

    /**
     * Two parallel lists kept index-aligned by addFragment; getCount, getItem and getPageTitle all
     * read them by position. setupPagerAdapter adds every tab before calling setAdapter.
     */
    class RidesPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * Uses the FragmentManager-only constructor of FragmentPagerAdapter.
         */
        public RidesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        public void addFragment(Fragment fragment, String title) {

            fragments.add(fragment);
            titles.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Downloads ProfileImages/<name> from the decrypted images bucket into the local profile
     * folder through TransferUtility, and leaves the queue advance to observeTransfer. Any
     * exception, including the empty-name one thrown here, deletes the queued rows whose
     * download_url ends in this name and moves to the next row at once.
     */
    public void downloadProfileImage(String downloadURL){

        String key = "ProfileImages/" + downloadURL;

        File file = Environment.getExternalStorageDirectory();
        File folder = new File(file.getAbsoluteFile(), "/Wheelhub/Media/WheelhubImages/WheelhubProfile");
        // Creates the profile folder if it is missing before the transfer writes into it.
        folder.mkdirs();
        final File localFile = new File(folder.getAbsoluteFile(), downloadURL);

        try{
            // A ride with no picture has no file name; its row is dropped here, since the
            // listener's delete matches on the file's name, which would be the folder's.
            if (downloadURL.isEmpty()) {
                throw new IllegalArgumentException("No image name");
            }
            TransferObserver observer = transferUtility.download(
                    decryptValue(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),     /* The bucket to download from */
                    key,    /* The key for the object to download */
                    localFile        /* The file to download the object to */
            );
            observeTransfer(observer,localFile,"DOWNLOAD");

        }catch (Exception e){

            // A leading % lets the bare file name match the full URL stored by saveRides: name
            // "r1.png" removes a row holding "img/r1.png". An underscore in the name also matches
            // any single character under LIKE.
            String sql = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
            try {
                database.execSQL(sql, new Object[]{"%" + downloadURL});
                processNextDownload();
            } catch (SQLException ignored) {
            }

        }
    }

    /**
     * Runs on the worker thread started by processNextDownload. Decodes the image at bitmapUrl,
     * sampling very large ones down, writes it into the profile folder under downloadURL (a file
     * name), then deletes the queue row whose download_url equals bitmapUrl and moves on. The row
     * is deleted on both the success and the failure branch, so a broken image does not hold up
     * the queue.
     */
    private void downloadBitmap(String bitmapUrl, String downloadURL, String extension){

        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        try {

            URL url = new URL(bitmapUrl);

            // This pass fills only outWidth and outHeight, so the size can be checked without
            // building a bitmap.
            options.inJustDecodeBounds = true;
            UrlBitmap.decode(url, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // Only images over 4000 px on a side are sampled; all others decode at inSampleSize 1.
            if (imageWidth>4000||imageHeight>4000){

                final int halfHeight = imageHeight / 2;
                final int halfWidth = imageWidth / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width at or above 4000.
                int inSampleSize = 1;

                // Example: 9000×10000 gives halves 4500×5000; both are at least 4000 at 1, so
                // inSampleSize becomes 2, and 2250 < 4000 then ends the loop. A 5000×20000 image
                // has half width 2500, so the loop never runs and it stays 1.
                while (halfHeight / inSampleSize >= 4000 && halfWidth / inSampleSize >= 4000) {
                    inSampleSize *= 2;
                }

                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;

                bitmap = UrlBitmap.decode(url, options);

                String mid = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }
            else{

                options.inJustDecodeBounds = false;
                bitmap = UrlBitmap.decode(url, options);

                String mid = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }

        } catch (Exception ignored) {
        }

        File file_photo = Environment.getExternalStorageDirectory();
        File folder_photo = new File(file_photo.getAbsoluteFile(), "/Wheelhub/Media/WheelhubImages/WheelhubProfile");
        folder_photo.mkdirs();

        File photo = new File(folder_photo.getAbsoluteFile(), downloadURL);


        try (FileOutputStream out2 = new FileOutputStream(photo)) {

            // Only jpg/JPEG and PNG, in any case, are compressed, at quality 100; any other
            // extension leaves the created file empty. A null bitmap from a failed decode throws
            // here and lands in the catch below.
            if (extension.equalsIgnoreCase("jpg")||extension.equalsIgnoreCase("JPEG")){
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out2);
            }
            else if (extension.equalsIgnoreCase("PNG")){
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out2);
            }

            out2.flush();
            out2.close();

            // Matches the full URL the row was read with exactly, unlike the LIKE match used for
            // S3 rows.
            String sql = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try {
                database.execSQL(sql, new Object[]{bitmapUrl});
                processNextDownload();
            } catch (SQLException ignored) {
            }

        }
        catch (Exception i){

            // The failure path removes the row the same way, so the queue keeps moving.
            String sql = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try {
                database.execSQL(sql, new Object[]{bitmapUrl});
                processNextDownload();
            } catch (SQLException ignored) {
            }

        }

    }


    /**
     * Gathers every key in the bucket across pages: the first listing sizes the list, then
     * listNextBatchOfObjects is called while the listing reports truncation. These are network
     * calls, so it has to run off the main thread, as fetchFileFromS3 does.
     */
    private List<String> listObjectKeys(String bucketName,AmazonS3 s3Client) {

        ObjectListing objects = s3Client.listObjects(bucketName);
        List<String> keys = new ArrayList<String>(objects.getObjectSummaries().size());

        for (S3ObjectSummary summary: objects.getObjectSummaries()) {
            keys.add(summary.getKey());
        }

        while (objects.isTruncated()) {
            objects = s3Client.listNextBatchOfObjects(objects);
            for (S3ObjectSummary summary: objects.getObjectSummaries()) {
                keys.add(summary.getKey());
            }
        }

        return keys;
    }

    /**
     * URL handed to the worker thread started in processNextDownload.
     */
    private String pendingDownloadUrl;

    /**
     * Takes the first row of the download-list table and starts one download for it. URLs
     * containing the checked host are decoded directly by downloadBitmap on a new thread; any
     * other URL is cut to its file name and fetched from S3 by downloadProfileImage. Each path
     * deletes its row when done or failed and calls back here, so rows are handled one after
     * another until the table is empty.
     */
    private void processNextDownload(){

        String sql = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor.getCount() > 0) {

            // moveToNext from the initial position -1 lands on the first row.
            cursor.moveToNext();

            int profile_img_download_list_table_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String profile_img_download_list_table_user_phone = cursor.getString(cursor.getColumnIndexOrThrow("user_phone"));
            String profile_img_download_list_table_download_url = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));

            if (profile_img_download_list_table_download_url.contains("media-host.example")){

                pendingDownloadUrl = profile_img_download_list_table_download_url;

                int i = pendingDownloadUrl.lastIndexOf("/");
                final String fileName = pendingDownloadUrl.substring(i + 1);
                // Text after the last dot: "r1.png" gives "png"; a name with no dot comes back
                // whole, which matches neither format in downloadBitmap.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

                // Closed before the thread starts, since the values it needs are already read.
                cursor.close();

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        downloadBitmap(pendingDownloadUrl,fileName,extension);

                    }
                }).start();

            }
            else{

                cursor.close();

                int i = profile_img_download_list_table_download_url.lastIndexOf("/");
                String fileName = profile_img_download_list_table_download_url.substring(i + 1);

                downloadProfileImage(fileName);
            }
        }
        else{
            cursor.close();
        }
    }

    /**
     * Attaches the listener that advances the queue for S3 downloads. Only the COMPLETED state or
     * onError removes the row and calls processNextDownload; CANCELED, FAILED and
     * WAITING_FOR_NETWORK only show a toast.
     */
    public void observeTransfer(TransferObserver observer, File file, String requirement) {

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

                if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {

                    Toast.makeText(AllRidesActivity.this.getApplicationContext(),
                            "Check Network", Toast.LENGTH_LONG).show();

                }

                if(state == TransferState.COMPLETED) {

                    if (requirement.equalsIgnoreCase("DOWNLOAD")){

                        String sql = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                        try {
                            // file.getName() is the name passed to downloadProfileImage, so this
                            // LIKE matches the row the download came from.
                            database.execSQL(sql, new Object[]{"%" + file.getName()});
                            processNextDownload();
                        } catch (SQLException ignored) {
                        }
                    }

                }
                else if(state == TransferState.IN_PROGRESS){

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {

                // Acts only when requirement is "DOWNLOAD", the value downloadProfileImage passes.
                if (requirement.equalsIgnoreCase("DOWNLOAD")){

                    String sql = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                    try {
                        database.execSQL(sql, new Object[]{"%" + file.getName()});
                        processNextDownload();
                    } catch (SQLException ignored) {
                    }
                }
            }

        });
    }

    /**
     * Decrypts a Base64 (NO_WRAP) ciphertext with AES in CBC mode with PKCS5 padding. The key is
     * the UTF-8 bytes of AppConstantsClass.VALUE1() and the IV the Base64-decoded VALUE3(). Any
     * failure, such as bad Base64, a wrong key length or a padding error, returns the literal
     * "DecryptionError" instead of throwing, and callers use that text as their bucket name, pool
     * id or URL.
     */
    private String decryptValue(String encyptedString) {

        String value = "";

        byte[] iv = new byte[0];
        byte[] key = new byte[0];

        String value1 = AppConstantsClass.VALUE1();
        String value3 = AppConstantsClass.VALUE3();

        IvParameterSpec iv1;
        SecretKeySpec secretKeySpec;
        Cipher cipher;

        byte[] encrypted;
        byte[] decrypted = new byte[0];

        try{

            iv = Base64.decode(value3, Base64.NO_WRAP);
            iv1 = new IvParameterSpec(iv);

            key = value1.getBytes("UTF-8");

            secretKeySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv1);

            encrypted = Base64.decode(encyptedString, Base64.NO_WRAP);

            decrypted = cipher.doFinal(encrypted);

            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
            value = new String(decrypted);

        }catch (Exception ex){

            value = "DecryptionError";
        }

        return value.toString();
    }
}
