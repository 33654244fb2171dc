package com.tordaren.ridersapp;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ride dashboard screen. It pulls ride lists from the server, mirrors them into the local table
 * ridersapp_group_ride_details_table_local, and refreshes its lists from that table. The lists are
 * also refreshed when the fetch fails or returns nothing, so earlier saved rides still show.
 */
public class RideDashboardFragment extends Fragment {

    private String cancelReason;
    private LinearLayout loadingLayout;
    private String bookingTime;
    private SQLiteDatabase database;
    private String userPhone;
    private String ownerName;
    private String chatId;
    private String workingStatus;
    private StringBuilder chatKeysBuilder;
    private String onlineStatus;
    private int pageSize;
    private double distanceTravelled;
    private Switch toggleSwitch;
    private int retryCount = 0;

    /**
     * Click callback for list rows, reporting the tapped view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Upserts each ride in the array under PassedGroupKey, matching on phoneno plus
     * ride_group_chatkey. Rows are written only when the key is "ridersapp_ride_requests". With
     * any other key the array is read but nothing is stored.
     */
    private void saveRideRequests(String response, String PassedGroupKey) {

        // A missing key or wrong type anywhere throws JSONException and ends the whole batch.
        // Rides already written stay, and loadRides is skipped.
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray(PassedGroupKey);
            // An empty array writes nothing, but loadRides still runs below.
            if (jsonArray.length() > 0) {
                JSONObject jsonObj;
                String phoneNo,userName,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,
                        rideDuration,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,
                        moreInfo,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,
                        rideGroupImage,mainGroupImage,rideGroupImagePath,mainGroupImagePath;
                // admin_ind and msg_enabled are read as long and cast to int, so values beyond int
                // range wrap.
                double rideDistance,ridingLat, ridingLng;int adminInd,msgEnabled, adminAccepted,ridersCount;
                Cursor cursor = null;

                // Set once any ride's group image is missing, and never cleared within the call.
                boolean downloadImages = false;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);

                    if (PassedGroupKey.equalsIgnoreCase("ridersapp_ride_requests")){

//                      --------- Retrieving data from the JSON object -------------------
                        phoneNo = jsonObj.getString("phoneno");
                        userName = jsonObj.getString("user_name");
                        adminInd = (int) jsonObj.getLong("admin_ind");
                        msgEnabled = (int) jsonObj.getLong("msg_enabled");
                        adminAccepted = jsonObj.getInt("admin_accepted");
                        ridingBike = jsonObj.getString("riding_bike");
                        rideStartDate = jsonObj.getString("ride_start_date");
                        rideStartTime = jsonObj.getString("ride_start_time");
                        rideEndDate = jsonObj.getString("ride_end_date");
                        rideEndTime = jsonObj.getString("ride_end_time");
                        ridingLat = jsonObj.getDouble("ride_final_place_lat");
                        ridingLng = jsonObj.getDouble("ride_final_place_lng");
                        rideDuration = jsonObj.getString("ride_duration");
                        rideDistance = jsonObj.getDouble("ride_distance");
                        rideCostPerPerson = jsonObj.getString("ride_cost_per_person");
                        rideItinerary = jsonObj.getString("ride_itinerary");
                        rideRules = jsonObj.getString("ride_rules");
                        rideInclusions = jsonObj.getString("ride_inclusions");
                        rideExclusions = jsonObj.getString("ride_exclusions");
                        moreInfo = jsonObj.getString("more_info");
                        ridersCount = jsonObj.getInt("riders_count");
                        rideStatus = jsonObj.getString("ride_status");
                        rideCancelReason = jsonObj.getString("ride_cancel_reason");
                        mainGroupName = jsonObj.getString("main_group_name");
                        mainGroupKey = jsonObj.getString("main_group_key");
                        rideGroupName = jsonObj.getString("ride_group_name");
                        rideGroupChatkey = jsonObj.getString("ride_group_chatkey");
                        // The value is discarded. getString still throws when "date_time" is
                        // absent, so a ride without it aborts the batch.
                        jsonObj.getString("date_time");
                        rideGroupImage = jsonObj.getString("ride_group_image");
                        mainGroupImage = jsonObj.getString("main_group_image");

                        String groupRidesDetailsLocalTableQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        try{
                            cursor = database.rawQuery(groupRidesDetailsLocalTableQuery,new String[]{phoneNo,rideGroupChatkey});
                        }catch (SQLException sqlException){
                            cursor = null;
                        }

//                        ----------- Local paths of the group images; missing ones are queued for download ----------
                        File mediaStorageDirectory;
                        File fileDirectory = Environment.getExternalStorageDirectory();
                        mediaStorageDirectory = new File(fileDirectory.getAbsoluteFile(),"/TrailPack/Media/TrailPackImages/TrailPackProfile");
                        // The file name is the text after the last "/". For "img/g1.png" that
                        // gives "g1.png". With no "/" in the string, lastIndexOf is -1 and the
                        // whole string is used.
                        String groupImageName = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                        String mainGroupImageName = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);
                        // The local path is stored in the table, not the server URL. Readers of
                        // ride_group_image must expect a file path.
                        rideGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+groupImageName;
                        mainGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+mainGroupImageName;

                        // Only the ride group image is checked and queued. The main group image
                        // path is stored, but it is never queued here.
                        File file = new File(mediaStorageDirectory.getAbsoluteFile(), groupImageName);
                        boolean exists = file.exists();
                        if (!exists){
                            // Queued with an empty user_phone, unlike the main group path, which
                            // records the ride's phone number.
                            String addGroupImages = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES('',?);";
                            try{
                                database.execSQL(addGroupImages,new Object[]{rideGroupImage});
                            }catch (SQLException sqlException){
                            }
                            downloadImages = true;
                        }

//                        Checking group ride details already present in the local database or not
                        if (cursor.getCount() == 0){
                            String groupRidesDetailsLocalLiteQueryOne = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)"+" VALUES(?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?);";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryOne,new Object[]{phoneNo,userName,adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,rideGroupImagePath,mainGroupImagePath});
                                // Because downloadImages stays true, every later new ride in the
                                // same batch starts the download again.
                                if (downloadImages){
                                    downloadNextProfileImage();
                                }
                            }catch (SQLException sqlException){
                            }
                        }else{
                            // user_name, main_group_name, main_group_key and ride_group_name are
                            // not in the SET list. Once inserted, these keep their first values.
                            String groupRidesDetailsLocalLiteQueryThree = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?,msg_enabled = ?,admin_accepted = ?,riding_bike = ?,ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?,ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?,ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?,ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?,ride_group_image = ?,main_group_image = ? WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryThree,new Object[]{adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,rideGroupImagePath,mainGroupImagePath,phoneNo,rideGroupChatkey});
                            }catch (SQLException sqlException){
                            }
                        }
                        // Closed on every iteration, since the loop opens a new cursor per ride.
                        cursor.close();
                    }
                }
            }
        }catch (Exception e){
            return;
        }
        // Failures from the list reload are swallowed so they cannot reach the caller.
        try {
            loadRides();
        }catch (Exception e){
        }
    }

    /**
     * Same upsert as saveRideRequests, for the key "key_main_group_rides". Here the lists refresh
     * once and downloads start once, after all rides are written. An empty array skips the refresh
     * entirely.
     */
    private void saveMainGroupRides(String response, String PassedGroupKey) {

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray(PassedGroupKey);
            if (jsonArray.length() > 0) {
                JSONObject jsonObj;
                String phoneNo,userName,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,
                        rideDuration,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,
                        moreInfo,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,
                        rideGroupImage,mainGroupImage,rideGroupImagePath,mainGroupImagePath;
                double rideDistance,ridingLat, ridingLng;int adminInd,msgEnabled, adminAccepted,ridersCount;
                Cursor cursor = null;

                boolean downloadImages = false;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);

                    if (PassedGroupKey.equalsIgnoreCase("key_main_group_rides")){

//                      --------- Retrieving data from the JSON object -------------------
                        phoneNo = jsonObj.getString("phoneno");
                        userName = jsonObj.getString("user_name");
                        adminInd = (int) jsonObj.getLong("admin_ind");
                        msgEnabled = (int) jsonObj.getLong("msg_enabled");
                        adminAccepted = jsonObj.getInt("admin_accepted");
                        ridingBike = jsonObj.getString("riding_bike");
                        rideStartDate = jsonObj.getString("ride_start_date");
                        rideStartTime = jsonObj.getString("ride_start_time");
                        rideEndDate = jsonObj.getString("ride_end_date");
                        rideEndTime = jsonObj.getString("ride_end_time");
                        ridingLat = jsonObj.getDouble("ride_final_place_lat");
                        ridingLng = jsonObj.getDouble("ride_final_place_lng");
                        rideDuration = jsonObj.getString("ride_duration");
                        rideDistance = jsonObj.getDouble("ride_distance");
                        rideCostPerPerson = jsonObj.getString("ride_cost_per_person");
                        rideItinerary = jsonObj.getString("ride_itinerary");
                        rideRules = jsonObj.getString("ride_rules");
                        rideInclusions = jsonObj.getString("ride_inclusions");
                        rideExclusions = jsonObj.getString("ride_exclusions");
                        moreInfo = jsonObj.getString("more_info");
                        ridersCount = jsonObj.getInt("riders_count");
                        rideStatus = jsonObj.getString("ride_status");
                        rideCancelReason = jsonObj.getString("ride_cancel_reason");
                        mainGroupName = jsonObj.getString("main_group_name");
                        mainGroupKey = jsonObj.getString("main_group_key");
                        rideGroupName = jsonObj.getString("ride_group_name");
                        rideGroupChatkey = jsonObj.getString("ride_group_chatkey");
                        // Required-field check only: the value is unused, but a missing key aborts
                        // the batch.
                        jsonObj.getString("date_time");
                        rideGroupImage = jsonObj.getString("ride_group_image");
                        mainGroupImage = jsonObj.getString("main_group_image");

//                        ----------- Local paths of the group images; missing ones are queued for download ----------
                        File mediaStorageDirectory;
                        File fileDirectory = Environment.getExternalStorageDirectory();
                        mediaStorageDirectory = new File(fileDirectory.getAbsoluteFile(),"/TrailPack/Media/TrailPackImages/TrailPackProfile");
                        String groupImageName = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                        String mainGroupImageName = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);
                        rideGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+groupImageName;
                        mainGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+mainGroupImageName;

                        File file = new File(mediaStorageDirectory.getAbsoluteFile(), groupImageName);
                        boolean exists = file.exists();
                        if (!exists){
                            // Here the queued entry records the ride's phone number as user_phone.
                            String addGroupImages = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try{
                                database.execSQL(addGroupImages,new Object[]{phoneNo,rideGroupImage});
                            }catch (SQLException sqlException){
                            }
                            downloadImages = true;
                        }

//                        Checking group ride details already present in the local database or not
                        String groupRidesDetailsLocalTableQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        try{
                            cursor = database.rawQuery(groupRidesDetailsLocalTableQuery,new String[]{phoneNo,rideGroupChatkey});
                        }catch (SQLException sqlException){
                            cursor = null;
                        }
                        if (cursor.getCount() == 0){
                            String groupRidesDetailsLocalLiteQueryOne = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)"+" VALUES(?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?);";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryOne,new Object[]{phoneNo,userName,adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,rideGroupImagePath,mainGroupImagePath});
                            }catch (SQLException sqlException){
                            }
                        }else{
                            String groupRidesDetailsLocalLiteQueryThree = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?,msg_enabled = ?,admin_accepted = ?,riding_bike = ?,ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?,ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?,ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?,ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?,ride_group_image = ?,main_group_image = ? WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryThree,new Object[]{adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,rideGroupImagePath,mainGroupImagePath,phoneNo,rideGroupChatkey});
                            }catch (SQLException sqlException){
                            }
                        }
                        cursor.close();
                    }
                }
                // Runs after the loop, so every list reads the fully updated table.
                loadOngoingRides();
                loadUpcomingRides();
                loadPastRides();
                loadAvailableRides();
                // Reset to empty each time, so processChatUpdate always receives "" from here.
                chatKeysBuilder = new StringBuilder();
                processChatUpdate(chatKeysBuilder.toString());

                // Download any images queued above
                if (downloadImages) {
                    downloadNextProfileImage();
                }
            }
        }catch (Exception e){
            String errorMessage = e.toString();
            new ErrorLogger(userPhone,"ERROR_LOCATION_26","DetailedChats.java","customJsonParsing()",errorMessage,"JSON_ERROR","").log();
        }
    }

    /**
     * POSTs the main group key and the API constant to url. On success the rides are saved through
     * saveMainGroupRides. On "No_Rides" or a network error, only the local lists are reloaded.
     */
    private void fetchRides(String passedMainGroupKey,String url) {

        // bookingTime holds the response body here. It is cleared first, so a failed re-encode
        // leaves "" rather than an earlier response.
        bookingTime = "";
        final c.a.a.w.r stack = null;
        stack.a(getActivity());
        Request<String> request;RequestQueue rideQueue;

        // Each call builds its own queue with a 20 MB disk cache: 1024 * 1024 * 20 = 20,971,520
        // bytes.
        rideQueue = new RequestQueue(new DiskBasedCache(getActivity().getCacheDir(),1024 * 1024 * 20),new BasicNetwork(new HurlStack()));

        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Encoding to UTF-8 and decoding back returns the same text. UTF-8 is always
                    // available on the platform, so the catch is not reached.
                    bookingTime = new String(response.getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                // A substring match: any body containing "No_Rides" is treated as an empty result,
                // even if it also holds JSON.
                if (bookingTime.contains("No_Rides")){
                    // The layout slides 2000 px down over 1500 ms, but it is hidden after 500 ms,
                    // so the slide is cut short.
                    loadingLayout.animate().translationY(2000f).setDuration(1500);
                    loadingLayout.postDelayed(new Runnable() {
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                    loadOngoingRides();
                    loadUpcomingRides();
                    loadPastRides();
                    loadAvailableRides();
                    chatKeysBuilder = new StringBuilder();
                    processChatUpdate(chatKeysBuilder.toString());
                }else{
                    // Saved before the loading layout is hidden. A parse failure is logged inside
                    // saveMainGroupRides and the layout still hides.
                    saveMainGroupRides(bookingTime,"key_main_group_rides");
                    loadingLayout.animate().translationY(2000f).setDuration(1500);
                    loadingLayout.postDelayed(new Runnable() {
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingLayout.animate().translationY(2000f).setDuration(1500);
                loadingLayout.postDelayed(new Runnable() {
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, 500);
                loadOngoingRides();
                loadUpcomingRides();
                loadPastRides();
                loadAvailableRides();
                chatKeysBuilder = new StringBuilder();
                processChatUpdate(chatKeysBuilder.toString());
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("passedMainGroupKey",passedMainGroupKey);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        request.setShouldCache(true);
        // The timeout starts at 5000 ms, with 2 retries and a backoff multiplier of 1. Volley adds
        // timeout × multiplier on each retry, so the attempts wait 5 s, 10 s and 20 s, about 35 s
        // in the worst case.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,2,1));
        // The queue is started before the request is added, so dispatching begins as soon as it is
        // queued.
        rideQueue.start();
        rideQueue.add(request);
    }

}
