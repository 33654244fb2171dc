/*
 * Shows one rider's profile page: name and photo, the groups the rider owns, the groups the rider
 * only belongs to, and ride totals, then offers a button that opens a one-to-one chat with that
 * rider. The data comes from the server through a chain of POST requests. The profile response
 * triggers the groups request, whose response triggers the ride stats request, and the stats
 * response fills the stats views and closes the progress dialog. Every response passes through one
 * shared callback that hands the body to the parsers, which keep results in activity fields and in
 * the lists the two adapters display. The local SQLite database supplies the signed-in owner, the
 * distance unit setting and the existing chat key, while server URLs are decrypted just before
 * each request.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects launch extras riderPhone, callingActivity, receivedChatKey and keyMainGroupName; without
 * them these fields stay null, and back navigation depends on callingActivity.
 */
public class RiderDashboard extends AppCompatActivity {

    //Object references
    private SQLiteDatabase database;
    /**
     * Rider shown on this page, taken from the riderPhone extra; it is the rider parameter posted
     * with every server request and the phone matched in the chat key lookup.
     */
    private String riderPhone;
    /**
     * Filled from the first row of the local owner table and left null when that table is empty;
     * passed on to the chat screen and to the error logger.
     */
    private String ownerPhone;
    private String ownerName;
    private String riderName;
    private String riderProfileImagePath;
    /**
     * Decides where back navigation goes, and is handed back to the group members list so that
     * screen keeps its own caller.
     */
    private String callingActivity;
    /**
     * Read from the receivedChatKey extra and returned, with groupName, to the group members list
     * on back navigation.
     */
    private String groupKey;
    private String groupName;
    private TextView riderNameTextView;
    private TextView actionBarTitleTextView;
    /**
     * Shared by all requests: each send resets it to empty and each response overwrites it just
     * before parsing.
     */
    private String responseBody;

    /**
     * The adapter is built on this same list instance, so parseRiderGroups clears and refills it
     * in place; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<OwnedGroup>  ownedGroups;
    private OwnedGroupsAdapter ownedGroupsAdapter;
    private RecyclerView ownedGroupsRecyclerView;

    /**
     * Same in-place rule as ownedGroups, for groups the rider belongs to without owning.
     */
    private ArrayList<PartGroup>  partGroups;
    private PartGroupsAdapter partGroupsAdapter;
    private RecyclerView partGroupsRecyclerView;

    private TextView totalDistanceTextView;
    private TextView totalRidesTextView;
    private TextView rideDaysTextView;
    private TextView distanceUnitTextView;
    private TextView dayLabelTextView;

    /**
     * Running sums that parseRideStats adds to; as numeric fields they start at zero when the
     * activity is created.
     */
    private int totalDays;
    private int totalRides;
    private double totalDistance;

    /**
     * Each block starts hidden and shifted off its place in onCreate, and updateStatsViews
     * animates it back to zero offset when revealing it.
     */
    private LinearLayout totalRidesBlock;
    private LinearLayout distanceBlock;
    private LinearLayout rideDaysBlock;
    private LinearLayout ownedGroupsBlock;
    private LinearLayout partGroupsBlock;

    private ImageView riderImageView;
    private TextView sendMessageTextView;
    /**
     * Set by findChatKeyForRider right before the chat screen is opened, and holds NO_CHAT_KEY
     * when no one-to-one chat is found.
     */
    private String chatKey;
    /**
     * Created non-cancelable in onCreate and closed only by the cancel() calls in the parsers, the
     * error listener and updateStatsViews.
     */
    private AlertDialog progressDialog;

    @Override
    public void onBackPressed() {

        // A caller named ContactFragment, in any letter case, returns to the home screen and tells
        // it which fragment to show. Any other caller rebuilds the group members list from the
        // group key, name and caller this screen received.
        if(callingActivity.equalsIgnoreCase("ContactFragment")){

            Intent in = new Intent(getBaseContext(), MainHomeActivity.class);
            in.putExtra("callNextFragment", "ContactFragment");
            startActivity(in);
            // Called right after startActivity so the slide animation applies to this switch.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            // Finishing removes the dashboard from the back stack, so it is not shown again after
            // the screen just started.
            finish();
        }
        else{
            Bundle GBasket = new Bundle();
            GBasket.putString("keyMainGroupKey", groupKey);
            GBasket.putString("keyMainGroupName", groupName);
            GBasket.putString("callingActivity", callingActivity);
            Intent intent = new Intent(this, GroupMembersList.class);
            intent.putExtras(GBasket);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rider_dashboard);

        // Opened first because loadOwnerFromDatabase, the chat key lookup and updateStatsViews all
        // query this handle.
        database = this.openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
        // The dialog has to exist before show() below and before any response callback tries to
        // cancel it.
        createProgressDialog();
        loadOwnerFromDatabase();

        Toolbar topToolBar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(topToolBar);
        // The toolbar's up arrow runs the same routing as the system back button.
        topToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Context.getColor(int) exists only from API 23, so older devices fall back to a fixed
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            topToolBar.setTitleTextColor(getColor(R.color.colorPrimary));}
        else{
            topToolBar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // getDrawable(int) on Context needs API 21, so older devices get an equivalent
        // ColorDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }
        else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // Colouring the status bar requires API 21, and the translucent flag must be cleared and
        // the draws-background flag set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }

        // Custom action bar view with its image and subtitle hidden and a centered title, which
        // parseRiderProfile later sets to the rider name.
        View view = getLayoutInflater().inflate(R.layout.view_group_action_bar, null);
        ImageView temp =(ImageView)view.findViewById(R.id.chat_activity_actionbar_image1);
        temp.setVisibility(View.GONE);
        actionBarTitleTextView = (TextView) view.findViewById(R.id.chat_activity_actionbar_appName);
        actionBarTitleTextView.setGravity(Gravity.CENTER);
        TextView subTitle = (TextView) view.findViewById(R.id.chat_activity_actionbar_subtitle);
        subTitle.setVisibility(View.GONE);
        getSupportActionBar().setCustomView(view);
        riderNameTextView = findViewById(R.id.textView_rider_name);
        // Kept hidden until the profile response supplies a name.
        riderNameTextView.setVisibility(View.GONE);

        Bundle b = getIntent().getExtras();

        if (b!= null){

            riderPhone = b.getString("riderPhone");
            callingActivity = b.getString("callingActivity");
            groupKey = b.getString("receivedChatKey");
            groupName = b.getString("keyMainGroupName");
        }

        // Stays up through the whole request chain until a parser, the error listener or
        // updateStatsViews cancels it.
        progressDialog.show();

        // The request goes out before the lists and stats views below are wired. Volley delivers
        // its response on the main thread after onCreate has returned, so those views exist by the
        // time any parser touches them.
        String url = decrypt(AppConstantsClass.ServerQueries.selectRiderProfileQuery);
        sendVolleyRequest("key_rider_profile", riderPhone, url);


        //OWNED GROUPS
        ownedGroups= new ArrayList<>();
        ownedGroupsRecyclerView = (RecyclerView) findViewById(R.id.rider_groups_recyclerView);
        LinearLayoutManager manager;
        // Both group lists scroll horizontally, one row each.
        manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        ownedGroupsRecyclerView.setLayoutManager(manager);
        ownedGroupsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        ownedGroupsAdapter = new OwnedGroupsAdapter(this, ownedGroups);
        ownedGroupsRecyclerView.setAdapter(ownedGroupsAdapter);


        //PART GROUPS
        partGroups= new ArrayList<>();
        partGroupsRecyclerView = (RecyclerView) findViewById(R.id.rider_part_groups_recyclerView);
        LinearLayoutManager manager2;
        manager2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        partGroupsRecyclerView.setLayoutManager(manager2);
        partGroupsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        partGroupsAdapter = new PartGroupsAdapter(this, partGroups);
        partGroupsRecyclerView.setAdapter(partGroupsAdapter);



        //statistics
        totalDistanceTextView = (TextView) findViewById(R.id.total_distance_travelled_textView);
        totalRidesTextView = (TextView) findViewById(R.id.total_rides_textView);
        rideDaysTextView = (TextView) findViewById(R.id.ride_days_textView);
        distanceUnitTextView = (TextView) findViewById(R.id.distance_unit_textView);
        dayLabelTextView = (TextView) findViewById(R.id.day_days_textView);
        riderImageView = (ImageView) findViewById(R.id.imageView_rider_details);

        totalRidesBlock = (LinearLayout) findViewById(R.id.total_rides_linearBlock);
        // Each block is moved 200 px away (up, left or right) and hidden, so that updateStatsViews
        // can slide it back in with its translation animation.
        totalRidesBlock.animate().translationY(-200);
        totalRidesBlock.setVisibility(View.GONE);
        distanceBlock = (LinearLayout) findViewById(R.id.dist_travelled_linearBlock);
        distanceBlock.animate().translationX(-200);
        distanceBlock.setVisibility(View.GONE);
        rideDaysBlock = (LinearLayout) findViewById(R.id.ride_days_linearBlock);
        rideDaysBlock.animate().translationX(200);
        rideDaysBlock.setVisibility(View.GONE);
        ownedGroupsBlock = (LinearLayout) findViewById(R.id.rider_owned_groups_linearLayout_block);
        ownedGroupsBlock.animate().translationX(-200);
        ownedGroupsBlock.setVisibility(View.GONE);
        partGroupsBlock = (LinearLayout) findViewById(R.id.rider_part_groups_linearLayout_block);
        partGroupsBlock.animate().translationX(-200);
        partGroupsBlock.setVisibility(View.GONE);

        sendMessageTextView = (TextView) findViewById(R.id.textView_send_message);
        // Hidden until updateStatsViews finishes, so the chat button only appears once all stats
        // have loaded.
        sendMessageTextView.setVisibility(View.GONE);

        sendMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Get chat key
                findChatKeyForRider(riderPhone);


                //Navigate to chat page
                Intent in = new Intent(RiderDashboard.this, DetailedChats.class);
                in.putExtra("keyMainActivityPhone", ownerPhone);
                in.putExtra("keyOwnerName", ownerName);
                in.putExtra("keyOtherPhone", riderPhone);
                in.putExtra("keyOtherName", riderName);
                in.putExtra("keychatKey",chatKey);
                in.putExtra("callingActivity", "Contact_Fragment");
                startActivity(in);
                // The dashboard closes when the chat opens, so leaving the chat does not come back
                // here.
                finish();

            }
        });

    }

    /**
     * Groups step of the chain: fills the two lists and starts the stats request.
     */
    private void parseRiderGroups(String riderGroups, String type){

        // No_Groups skips the list updates but still requests the stats, so a rider without groups
        // still gets a complete dashboard.
        if(riderGroups.equalsIgnoreCase("No_Groups")){

            String url2 = decrypt(AppConstantsClass.ServerQueries.selectRiderProfileDistDaysQuery);
            sendVolleyRequest("key_rider_profile_dist_days", riderPhone, url2);
        }
        else{

            if (type.equalsIgnoreCase("key_rider_groups")){
                try {

                    JSONObject obj = new JSONObject(riderGroups);
                    JSONArray array = obj.getJSONArray(type);
                    // Only a non-empty array clears and refills the lists and moves on to the
                    // stats request; an empty array leaves both lists unchanged and sends nothing
                    // further.
                    if(array.length()>0) {
                        partGroups.clear();
                        ownedGroups.clear();

                        for (int i = 0; i<array.length(); i++){

                            JSONObject objx = array.getJSONObject(i);
                            String groupName = objx.getString("group_name");
                            String groupImg = objx.getString("group_image");
                            // Flag 1 puts the group in the owned list and any other value puts it
                            // in the part-of list. Example: flags 1, 0 and 2 give one owned group
                            // and two part groups.
                            int isOwner = objx.getInt("group_owner_ind");
                            if (isOwner==1){
                                OwnedGroup temp = new OwnedGroup(groupName, groupImg);
                                ownedGroups.add(temp);
                            }
                            else{
                                PartGroup temp = new PartGroup(groupName, groupImg);
                                partGroups.add(temp);
                            }
                        }//end for

                        // Both adapters share these lists, so notifying them is what makes the
                        // refilled data appear.
                        ownedGroupsAdapter.notifyDataSetChanged();
                        partGroupsAdapter.notifyDataSetChanged();
                        String url2 = decrypt(AppConstantsClass.ServerQueries.selectRiderProfileDistDaysQuery);
                        sendVolleyRequest("key_rider_profile_dist_days", riderPhone, url2);
                    }
                }
                catch (Exception e) {
                    String err = e.toString();
                    new ErrorLogger(ownerPhone, "ERROR_LOCATION_26", "DetailedChats.java", "customJsonParsing()", err, "JSON_ERROR", "").log();
                }
            }
        }


    }

    /**
     * First step of the chain: sets the rider name and photo, then requests the rider's groups.
     */
    private void parseRiderProfile(String rider, String type){

        // No_Rider ends the chain here: the dialog closes, no further request is sent and the
        // stats blocks stay hidden.
        if(rider.equalsIgnoreCase("No_Rider")){
            progressDialog.cancel();
        }
        else{

            try {

                JSONObject obj = new JSONObject(rider);
                JSONArray array = obj.getJSONArray(type);
                if(array.length()>0) {
                    // Each row overwrites the name and image path, so with several rows the last
                    // one wins.
                    for (int i = 0; i<array.length(); i++) {

                        JSONObject objx = array.getJSONObject(i);
                        if (type.equalsIgnoreCase("key_rider_profile")) {
                            riderName = objx.getString("username");
                            riderProfileImagePath = objx.getString("profile_image_path");
                        }
                    }


                    riderNameTextView.setText(riderName);
                    riderNameTextView.setVisibility(View.VISIBLE);
                    actionBarTitleTextView.setText("Profile -" + riderName);

                    String imageUrl = riderProfileImagePath;
                    RequestOptions reqOptions = new RequestOptions().centerCrop().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);

                    riderImageView.setClipToOutline(true);
                    if(riderProfileImagePath.contains("cdn-host.example")){
                        if(riderProfileImagePath.contains("http://")){
                            imageUrl =riderProfileImagePath.replaceAll("http://", "https://");
                        }
                    }
                    else{
                        imageUrl = "https://" + "s3.ap-south-1.amazonaws.com" + "/" + riderProfileImagePath;
                    }

                    RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
                    // Glide first shows a copy at one tenth of the size while the full image
                    // loads.
                    requestBuilder.thumbnail(0.1f);
                    requestBuilder.load(imageUrl);
                    requestBuilder.apply(reqOptions).into(riderImageView);

                    // Sent only after a profile was parsed, which keeps the three requests in
                    // sequence.
                    String url2 = decrypt(AppConstantsClass.ServerQueries.selectRiderGroupsQuery);
                    sendVolleyRequest("key_rider_groups", riderPhone, url2);
                }
            }
            catch (Exception e) {
                String err = e.toString();
                new ErrorLogger(ownerPhone, "ERROR_LOCATION_26", "DetailedChats.java", "customJsonParsing()", err, "JSON_ERROR", "").log();
            }
        }
    }

    /**
     * Reads only the first row of the owner table. The returned empty string carries nothing, and
     * onCreate ignores it.
     */
    private String loadOwnerFromDatabase() {
        Cursor ownerInfo = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);
        if (ownerInfo.getCount() > 0) {
            ownerInfo.moveToNext();
            ownerPhone = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow("phoneno"));
            ownerName = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow("username"));
        }
        ownerInfo.close();
        return "";
    }

    private void createProgressDialog() {
        // Creating a progress dialog box
        AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(this);
        LayoutInflater inflater1 = getLayoutInflater();
        View dialogView1 = inflater1.inflate(R.layout.progress_circle_general, null);
        dialogBuilder1.setView(dialogView1);
        // Not cancelable, so back presses and outside taps cannot dismiss it while requests are
        // pending.
        dialogBuilder1.setCancelable(false);
        progressDialog = dialogBuilder1.create();
    }

    /**
     * Each call builds its own RequestQueue with a disk cache in the app cache directory, and
     * whichever callback fires stops that queue again.
     */
    private void sendVolleyRequest(final String type, final String riderPhone, String url){

        responseBody ="";

        // 20971520 bytes is 20 × 1024 × 1024, i.e. 20 MiB.
        int diskCacheSize = 20971520; //in bytes
        DiskBasedCache diskCache = new DiskBasedCache(getCacheDir(), diskCacheSize);

        BasicNetwork network = new BasicNetwork(new HurlStack());

        final RequestQueue requestQueue = new RequestQueue(diskCache, network);

        // 1 = POST
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The queue serves this single request, so it is stopped as soon as the answer
                // arrives.
                requestQueue.stop();
                try {
                    // Round trip through UTF-8 bytes. Every Java platform must support UTF-8, so
                    // the catch is not reached and responseBody ends up holding the response text.
                    responseBody = new String(response.getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                // Every response goes to the profile and groups parsers in turn, and only the
                // stats response goes to the stats parser. Each parser only acts on a
                // body that holds a JSON array under its own key, so the chain profile, then
                // groups, then stats moves forward one request at a time.
                parseRiderProfile(responseBody, "key_rider_profile");
                parseRiderGroups(responseBody, "key_rider_groups");
                if (type.equalsIgnoreCase("key_rider_profile_dist_days")) {
                    parseRideStats(responseBody, "key_rider_profile_dist_days");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failure at any step closes the dialog, shows a toast and ends the chain there,
                // so the later requests are never sent.
                requestQueue.stop();
                progressDialog.cancel();
                Toast.makeText(RiderDashboard.this, "Check connection", Toast.LENGTH_LONG).show();

                if(type.equalsIgnoreCase("key_rider_profile")){
                    error.toString();
                }
                if(type.equalsIgnoreCase("key_rider_profile_dist_days")){
                    error.toString();
                }
                if(type.equalsIgnoreCase("key_rider_groups")){
                    error.toString();
                }
            }

        }){
            @Override
            protected Map<String, String> getParams() {
                Map <String, String> params = new HashMap<>();

                if(type.equalsIgnoreCase("key_rider_profile")) {
                    params.put("riderPhone", riderPhone);
                    params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                }
                if(type.equalsIgnoreCase("key_rider_profile_dist_days")) {
                    params.put("riderPhone", riderPhone);
                    params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                }
                if(type.equalsIgnoreCase("key_rider_groups")) {
                    params.put("riderPhone", riderPhone);
                    params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                }
                return params;
            }
        };

        stringRequest.setShouldCache(true);
        // Timeout 5000 ms, 2 retries, multiplier 1.0. Volley adds timeout × multiplier on each
        // retry, so the three attempts time out after 5000, 10000 and 20000 ms before the error
        // listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                1.0f));

        // The queue's worker threads are started before the request is added to it.
        requestQueue.start();
        requestQueue.add(stringRequest);
    }

    /**
     * Last step of the chain: adds every returned ride into the running totals, then shows them.
     */
    private void parseRideStats(String rideStats, String type){

        // No_Rider still reveals the stats blocks, showing whatever the totals hold, which is zero
        // on a fresh screen.
        if(rideStats.equalsIgnoreCase("No_Rider")){
            progressDialog.cancel();
            updateStatsViews();
        }
        else{

            if (type.equalsIgnoreCase("key_rider_profile_dist_days")){
                try {

                    JSONObject obj = new JSONObject(rideStats);
                    JSONArray array = obj.getJSONArray(type);
                    // An empty array leaves the totals, the views and the dialog untouched.
                    if(array.length()>0) {

                        for (int i = 0; i<array.length(); i++) {

                            //check for ride days and distance
                            JSONObject objx = array.getJSONObject(i);
                            int dayCount = objx.getInt("ride_duration");
                            double distance = objx.getDouble("ride_distance");
                            int adminAccepted = objx.getInt("admin_accepted");
                            String rideStatus = objx.getString("ride_status");

                            // Only rides accepted by the admin and not in the cancelled status
                            // count as rides, but days and distance are summed over every row.
                            // Example: rows (1 day, 5000, accepted), (2, 8000, accepted,
                            // cancelled) and (1, 3000, not accepted) give 1 ride, 4 days and 16000
                            // distance.
                            if(adminAccepted==1 && !rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)){
                                totalRides++;
                            }

                            totalDays += dayCount;
                            totalDistance += distance;
                        }

                        updateStatsViews();
                    }
                }
                catch (Exception e) {
                    String err = e.toString();
                    new ErrorLogger(ownerPhone, "ERROR_LOCATION_26", "DetailedChats.java", "customJsonParsing()", err, "JSON_ERROR", "").log();
                }
            }
        }
    }

    /**
     * Finds the key of the one-to-one chat with the rider in the local chats table, looking first
     * at rows the rider sent and then at rows the rider received.
     */
    private void findChatKeyForRider(String riderPhone) {

        // Sentinel kept when neither query finds a row.
        chatKey = "NO_CHAT_KEY";

        String selectQuery = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE sender_phoneno = ? AND group_chat_ind = 0;";

        Cursor chatInfoCursor1 = null;
        try {
            // String.valueOf turns a null phone into the text "null", which is then bound as the
            // query value.
            chatInfoCursor1 = database.rawQuery(selectQuery, new String[]{String.valueOf(riderPhone)});
        }
        catch (SQLException e) {
        }

        if (chatInfoCursor1.getCount() > 0) {
            // When several messages match, the first row's chat_key is used.
            chatInfoCursor1.moveToFirst();

            //get the chat key
            chatKey = chatInfoCursor1.getString(chatInfoCursor1.getColumnIndexOrThrow("chat_key"));
        }
        else {
            String selectQuery2 = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE receiver_phone = ? AND group_chat_ind = 0;";
            // The first cursor is closed before the variable is reused for the second query.
            chatInfoCursor1.close();

            try {
                chatInfoCursor1 = database.rawQuery(selectQuery2, new String[]{String.valueOf(riderPhone)});
            }
            catch (SQLException e) {
            }

            if (chatInfoCursor1.getCount() > 0) {
                chatInfoCursor1.moveToFirst();

                chatKey = chatInfoCursor1.getString(chatInfoCursor1.getColumnIndexOrThrow("chat_key"));

            }
        }
        // Closes whichever cursor is current on both paths.
        chatInfoCursor1.close();
    }


    /**
     * Name and image path of one group the rider owns, fixed at construction.
     */
    private class OwnedGroup {

        private String groupName;
        private String groupImage;

        public OwnedGroup(String groupName, String groupImage) {

            this.groupName = groupName;
            this.groupImage = groupImage;
        }

        public String getGroupImage() {
            return groupImage;
        }

        public String getGroupName() {
            return groupName;
        }

    }

    /**
     * Callback for a tap on an owned group row, given the tapped view and its position.
     */
    public interface OnOwnedGroupClickListener {

        void onItemClick(View v, int pos);
    }

    /**
     * Holds the name and image views of one row and forwards taps on the whole row to its
     * listener.
     */
    private class OwnedGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //item UI components
        TextView nameTextView;
        ImageView imageView;
        OnOwnedGroupClickListener clickListener;

        public void setOnItemClickListener(OnOwnedGroupClickListener clickListener) {

            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {

            // getLayoutPosition gives the row's position as currently laid out.
            clickListener.onItemClick(v, getLayoutPosition());
        }

        private OwnedGroupViewHolder(View itemView) {

            // store the views of the group item layout
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.group_name_textView);
            imageView = (ImageView) itemView.findViewById(R.id.group_image_imageView);
            // Makes the whole row tappable, with onClick as the handler.
            itemView.setOnClickListener(this);

        }
    }

    /**
     * Binds the shared owned groups list to the horizontal owned groups list.
     */
    private class OwnedGroupsAdapter extends RecyclerView.Adapter<OwnedGroupViewHolder> {

        Context context;
        ArrayList<OwnedGroup> items;
        private OwnedGroupsAdapter(Context context, ArrayList<OwnedGroup> items) {

            this.context = context;
            this.items = items;
        }
        @Override
        public void onBindViewHolder(OwnedGroupViewHolder holder, int position) {

            String groupName = items.get(position).getGroupName();
            String imageStr = items.get(position).getGroupImage();

            holder.nameTextView.setText(groupName);
            // Same URL rule as the profile photo: https upgrade for the checked host, S3 key
            // otherwise.
            String imageUrl = imageStr;
            RequestOptions reqOptions = new RequestOptions().centerCrop().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);

            holder.imageView.setClipToOutline(true);
            if(imageStr.contains("cdn-host.example")){
                if(imageStr.contains("http://")){
                    imageUrl =imageStr.replaceAll("http://", "https://");
                }
            }
            else{
                imageUrl = "https://" + "s3.ap-south-1.amazonaws.com" + "/" + imageStr;
            }

            RequestBuilder<Bitmap> requestBuilder = Glide.with(RiderDashboard.this).asBitmap();
            requestBuilder.load(imageUrl);
            requestBuilder.thumbnail(0.1f);
            requestBuilder.apply(reqOptions).into(holder.imageView);

            // A listener is set on every bind so a bound row always has one when tapped; this
            // listener does nothing.
            holder.setOnItemClickListener(new OnOwnedGroupClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                }
            });

        }
        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public OwnedGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Owned and part-of rows use the same item layout.
            View view = LayoutInflater.from(context).inflate(R.layout.rider_profile_owned_part_grps_layout, parent,false);
            return new OwnedGroupViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {

            // Returning the position makes every row its own view type, so a recycled holder is
            // only reused at the same position.
            return position;
        }
    }

    /**
     * Name and image path of one group the rider belongs to without owning it, fixed at
     * construction.
     */
    private class PartGroup {

        private String groupName;
        private String groupImage;

        public PartGroup(String groupName, String groupImage) {

            this.groupName = groupName;
            this.groupImage = groupImage;
        }

        public String getGroupImage() {
            return groupImage;
        }

        public String getGroupName() {
            return groupName;
        }

    }

    /**
     * Callback for a tap on a part-of group row, given the tapped view and its position.
     */
    public interface OnPartGroupClickListener {

        void onItemClick(View v, int pos);
    }

    /**
     * Row holder for the part-of list; it works like the owned group holder.
     */
    private class PartGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //item UI components
        TextView nameTextView;
        ImageView imageView;
        OnPartGroupClickListener clickListener;

        public void setOnItemClickListener(OnPartGroupClickListener clickListener) {

            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {

            clickListener.onItemClick(v, getLayoutPosition());
        }

        private PartGroupViewHolder(View itemView) {

            // store the views of the group item layout
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.group_name_textView);
            imageView = (ImageView) itemView.findViewById(R.id.group_image_imageView);
            itemView.setOnClickListener(this);

        }
    }

    /**
     * Binds the shared part groups list to the horizontal part-of list, using the same layout and
     * image rules as the owned adapter.
     */
    private class PartGroupsAdapter extends RecyclerView.Adapter<PartGroupViewHolder> {

        Context context;
        ArrayList<PartGroup> items;
        private PartGroupsAdapter(Context context, ArrayList<PartGroup> items) {

            this.context = context;
            this.items = items;
        }
        @Override
        public void onBindViewHolder(PartGroupViewHolder holder, int position) {

            String gName = items.get(position).getGroupName();
            String imageStr = items.get(position).getGroupImage();

            holder.nameTextView.setText(gName);
            String imageUrl = imageStr;
            RequestOptions reqOptions = new RequestOptions().centerCrop().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);

            holder.imageView.setClipToOutline(true);
            if(imageStr.contains("cdn-host.example")){
                if(imageStr.contains("http://")){
                    imageUrl =imageStr.replaceAll("http://", "https://");
                }
            }
            else{
                // A path without the checked host is read as an object key on the regional S3
                // host.
                imageUrl = "https://" + "s3.ap-south-1.amazonaws.com" + "/" + imageStr;
            }

            RequestBuilder<Bitmap> requestBuilder = Glide.with(RiderDashboard.this).asBitmap();
            requestBuilder.thumbnail(0.1f);
            requestBuilder.load(imageUrl);
            requestBuilder.apply(reqOptions).into(holder.imageView);

            // Set on every bind so a tapped row always has a listener, even though this one does
            // nothing.
            holder.setOnItemClickListener(new OnPartGroupClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                }
            });

        }
        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public PartGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.rider_profile_owned_part_grps_layout, parent,false);
            return new PartGroupViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {

            // One view type per position, as in the owned adapter.
            return position;
        }
    }

    /**
     * Closes the dialog and reveals all dashboard blocks with the current totals, the two group
     * blocks a little later.
     */
    private void updateStatsViews() {

        progressDialog.cancel();

        // "#.##" keeps at most two decimals and drops trailing zeros, so 12500 becomes "12.5" KM.
        DecimalFormat df2 = new DecimalFormat("#.##");

        //Update the dashboard - ride stats
        //Check if the distance setting is miles
        Cursor settingsCursor = database.rawQuery("SELECT * FROM ridersapp_settings_table WHERE _id = 1;", null);
        if (settingsCursor.getCount() > 0) {
            settingsCursor.moveToFirst();
            int displayMiles = settingsCursor.getInt(settingsCursor.getColumnIndexOrThrow("distance_miles"));
            if (displayMiles == 1) {

                distanceUnitTextView.setText("Miles");
                // Dividing by 1609.344 (metres per mile) or by 1000 treats totalDistance as
                // metres: 25000 shows as 15.53 Miles or 25 KM.
                double miles = totalDistance/1609.344;
                totalDistanceTextView.setText(String.valueOf(df2.format(miles)));
                distanceBlock.animate().translationX(0);
                distanceBlock.setVisibility(View.VISIBLE);

            }
            else {

                distanceUnitTextView.setText("KM");
                double km = totalDistance/1000;
                totalDistanceTextView.setText(String.valueOf(df2.format(km)));
                distanceBlock.animate().translationX(0);
                distanceBlock.setVisibility(View.VISIBLE);
            }
        }
        else {

            distanceUnitTextView.setText("KM");
            double km = totalDistance/1000;
            totalDistanceTextView.setText(String.valueOf(df2.format(km)));
            distanceBlock.animate().translationX(0);
            distanceBlock.setVisibility(View.VISIBLE);

        }
        settingsCursor.close();
        totalRidesTextView.setText(String.valueOf(totalRides));
        totalRidesBlock.animate().translationY(0);
        totalRidesBlock.setVisibility(View.VISIBLE);

        // A total of 0 or 1 shows the count with the singular label. Only larger totals show the
        // count with "Days".
        if(totalDays<=1) {
            rideDaysTextView.setText(String.valueOf(totalDays));
            dayLabelTextView.setText("Day");
            rideDaysBlock.animate().translationX(0);
            rideDaysBlock.setVisibility(View.VISIBLE);
        }
        else {
            rideDaysTextView.setText(String.valueOf(totalDays));
            dayLabelTextView.setText("Days");
            rideDaysBlock.animate().translationX(0);
            rideDaysBlock.setVisibility(View.VISIBLE);
        }

        // The group blocks slide in 100 ms and 200 ms after the stats, giving a staggered reveal.
        int delay1 = 100; // milliseconds
        ownedGroupsBlock.postDelayed(new Runnable() {
            public void run() {

                ownedGroupsBlock.animate().translationX(0);
                ownedGroupsBlock.setVisibility(View.VISIBLE);
            }
        }, delay1);

        int delay2 = 200; // milliseconds
        partGroupsBlock.postDelayed(new Runnable() {
            public void run() {

                partGroupsBlock.animate().translationX(0);
                partGroupsBlock.setVisibility(View.VISIBLE);
            }
        }, delay2);

        // Shown last, so a chat can only be started once the whole chain has finished.
        sendMessageTextView.setVisibility(View.VISIBLE);

    }
    //Decryption function
    private String decrypt(String messageToDecrypt){

        //create SecretKey object
        String value = AppConstantsClass.VALUE1();
        // The key is the UTF-8 bytes of VALUE1 and the IV is VALUE3 decoded from Base64. AES needs
        // a 16, 24 or 32 byte key and CBC a 16 byte IV, otherwise cipher.init throws.
        String value2 = AppConstantsClass.VALUE3();
        byte[] ivDecode;
        IvParameterSpec iv;
        SecretKeySpec skeySpec;

        try {
            ivDecode = Base64.decode(value2, Base64.NO_WRAP);
            iv = new IvParameterSpec(ivDecode);
            skeySpec = new SecretKeySpec(value.getBytes("UTF-8"), "AES");
        }
        catch (Exception e) {
            // Any failure in either stage returns the text DecryptionError instead of throwing.
            return "DecryptionError";
        }

        //Create cipher object
        Cipher cipher;

        //Decrypt
        try {

            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // The input is Base64 without line breaks, and doFinal strips the PKCS5 padding after
            // decrypting.
            byte [] phoneBytes2 = cipher.doFinal(Base64.decode(messageToDecrypt, Base64.NO_WRAP));
            // new String uses the platform default charset, which is UTF-8 on Android.
            String phone = new String(phoneBytes2);

            return phone;
        }
        catch (Exception e) {
            return "DecryptionError";
        }
    }

}
