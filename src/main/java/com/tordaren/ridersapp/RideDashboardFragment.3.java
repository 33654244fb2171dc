package com.tordaren.ridersapp;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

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
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Dashboard fragment listing the rider's available, ongoing and past group rides.
public class RideDashboardFragment extends Fragment {
    private SQLiteDatabase database;
    private String userPhone, profileImageUrl, senderProfileImg, ownerName;
    private ArrayList<AvailableRideItem> newRides;
    private AvailableRidesAdapter newRidesAdapter;

    private ArrayList<RideData> cancelledItems;
    private RideAdapter cancelledAdapter;
    private LinearLayout ongoingRidesBlock, completedLayout, cancelledLayout;
    private TextView newAvailableRidesText, driverNameView, pastRidesCountView, fareView;
    // Load and display available rides for the user.
    private void loadAvailableRides() {
        cancelledLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelledLayout.animate().translationX(0);
                cancelledLayout.setVisibility(View.VISIBLE);
            }
        }, 600);
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        Date currentLocalTime = new Date(cc.getTimeInMillis());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf1.format(currentLocalTime);
        newRides.clear();
        Cursor cursor1 = null;
        String selectFromGroupRideDetailsTableQuery2 = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local WHERE phoneno <> ? AND "
                + "ride_start_date > ? GROUP BY ride_group_name ORDER BY "
                + "datetime(ride_start_date" + ") ASC" + ";";
        try {
            cursor1 = database.rawQuery(selectFromGroupRideDetailsTableQuery2, new String[]{String.valueOf(userPhone), date});
        } catch (SQLException ignored) {
        }

        if (cursor1 != null && cursor1.getCount() > 0) {
            int cnt = 0;
            // At most three rides are shown; the count only grows for rides that are added.
            while (cursor1.moveToNext() && cnt != 3) {
                String rideGroupName = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_name"));
                String startDate = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_end_time"));
                String duration = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_duration"));
                double finalPlaceLat = cursor1.getDouble(cursor1.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = cursor1.getDouble(cursor1.getColumnIndexOrThrow("ride_final_place_lng"));
                double distance = cursor1.getDouble(cursor1.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_exclusions"));
                String perRiderRideMoreInfo = cursor1.getString(cursor1.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursor1.getInt(cursor1.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_status"));
                String cancelReason = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName1 = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupchatKey = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImg = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImg = cursor1.getString(cursor1.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor1.getString(cursor1.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor1.getString(cursor1.getColumnIndexOrThrow("main_group_key"));
                // Skip rides the user has already joined.
                String selectFromGroupRideDetailsTableQuery3 = "SELECT * FROM "
                        + "ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?"
                        + " AND phoneno = ?" + ";";
                Cursor cursor6 = database.rawQuery(selectFromGroupRideDetailsTableQuery3,
                        new String[]{String.valueOf(rideGroupchatKey), String.valueOf(userPhone)});
                if (cursor6.getCount() == 0) {
                    if (rideStatus != null) {
                        if (!rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
                            AvailableRideItem rideItem = new AvailableRideItem(rideGroupName, startDate, startTime, endDate, endTime, duration,
                                    costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg, ridersCount, mainGroupName,
                                    perRiderRideMoreInfo, distance, rideStatus, cancelReason, mainGroupKey, finalPlaceLat, finalPlaceLng);
                            newRides.add(rideItem);
                            cnt++;
                        }
                    } else {
                        AvailableRideItem rideItem = new AvailableRideItem(rideGroupName, startDate, startTime, endDate, endTime, duration,
                                costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg, ridersCount, mainGroupName,
                                perRiderRideMoreInfo, distance, rideStatus, cancelReason, mainGroupKey, finalPlaceLat, finalPlaceLng);
                        newRides.add(rideItem);
                        cnt++;
                    }
                }
            }
            newRidesAdapter.notifyDataSetChanged();
        } else {
            newAvailableRidesText.setVisibility(View.VISIBLE);
            cancelledLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelledLayout.animate().translationX(0);
                    cancelledLayout.setVisibility(View.VISIBLE);
                }
            }, 600);
        }
    }
    private String selectedGroupKey;

    // Load and display ongoing rides for the user.
    private void loadOngoingRides() {
        ongoingRidesBlock.postDelayed(new Runnable() {
            @Override
            public void run() {
                ongoingRidesBlock.animate().translationX(0);
                ongoingRidesBlock.setVisibility(View.VISIBLE);
            }
        }, 300);
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        Date cd = new Date(cc.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String cds = sdf.format(cd);
        cancelledItems.clear();
        Cursor cursor;
        String selectUnreadMsgCountFromChatsUpdatesTableQuery = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local WHERE ride_start_date <= ?"
                + " AND ride_end_date >= ? AND admin_accepted = 1 AND phoneno = ? GROUP BY ride_group_name"
                + " ORDER BY datetime(ride_start_date), datetime("
                + "ride_start_time) ASC" + ";";
        try {
            cursor = database.rawQuery(selectUnreadMsgCountFromChatsUpdatesTableQuery,
                    new String[]{cds, cds, String.valueOf(userPhone)});
        } catch (SQLException ignored) {
            cursor = null;
        }
        if (cursor != null && cursor.getCount() > 0) {
            for (int cnt = 0; cursor.moveToNext() && cnt != 3; cnt++) {
                String rideGroupName = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String startDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_time"));
                double finalPlaceLat = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lng"));
                String duration = cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
                double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = cursor.getString(cursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor.getString(cursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor.getString(cursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_exclusions"));
                String perRiderRideMoreInfo = cursor.getString(cursor.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursor.getInt(cursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursor.getString(cursor.getColumnIndexOrThrow("ride_status"));
                String cancelReason = cursor.getString(cursor.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName1 = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupchatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor.getString(cursor.getColumnIndexOrThrow("main_group_key"));
                RideData rideItem = new RideData(rideGroupName, startDate, startTime, endDate, endTime, duration,
                        costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg,
                        ridersCount, mainGroupName, perRiderRideMoreInfo, distance, rideStatus, cancelReason, finalPlaceLat, finalPlaceLng, mainGroupKey);
                cancelledItems.add(rideItem);
            }
            cancelledAdapter.notifyDataSetChanged();
        } else  {
            driverNameView.setVisibility(View.VISIBLE);
            ongoingRidesBlock.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ongoingRidesBlock.animate().translationX(0);
                    ongoingRidesBlock.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    // Load the owner's phone number, name and profile image from the local owner table.
    private String loadOwnerDetails() {
        String getOwnerDetailStatement = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor getOwnerDetailStatementCursor = database.rawQuery(getOwnerDetailStatement, null);
        if (getOwnerDetailStatementCursor.getCount() > 0) {
            getOwnerDetailStatementCursor.moveToNext();
            userPhone = getOwnerDetailStatementCursor.getString(getOwnerDetailStatementCursor.getColumnIndexOrThrow("phoneno"));
            ownerName = getOwnerDetailStatementCursor.getString(getOwnerDetailStatementCursor.getColumnIndexOrThrow("username"));
            profileImageUrl = getOwnerDetailStatementCursor.getString(getOwnerDetailStatementCursor.getColumnIndexOrThrow("profile_image_path"));
            if (profileImageUrl != null) {
                int lastSlashPosition = profileImageUrl.lastIndexOf("/");
                senderProfileImg = profileImageUrl.substring(lastSlashPosition + 1);
            }
        }
        getOwnerDetailStatementCursor.close();
        return "";
    }

    private int retryCount = 0;
    private String bookingDate;
    private String bookingTime;
    // Load and display past rides for the user.
    private void loadPastRides() {
        completedLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                completedLayout.animate().translationX(0);
                completedLayout.setVisibility(View.VISIBLE);
            }
        }, 500);
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        Date cd = new Date(cc.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String cds = sdf.format(cd);
        Cursor cursor0;
        pastRides.clear();
        Cursor cursor;
        String selectUnreadMsgCountFromChatsUpdatesTableQuery1 = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local"
                + " WHERE ride_end_date < ? AND admin_accepted = 1 AND phoneno = ?"
                + " AND ride_status <> 'CANCELLED'" + " GROUP BY ride_group_name" + ";";
        try {
            cursor0 = database.rawQuery(selectUnreadMsgCountFromChatsUpdatesTableQuery1,
                    new String[]{cds, String.valueOf(userPhone)});
        } catch (SQLException ignored) {
            cursor0 = null;
        }
        if (cursor0 != null) {
            if (cursor0.getCount() > 0) {
                retryCount = cursor0.getCount();
                pastRidesCountView.setText(String.valueOf(retryCount));
            }
        }
        String selectUnreadMsgCountFromChatsUpdatesTableQuery = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local WHERE ride_end_date < ? AND admin_accepted = 1 AND phoneno = ?"
                + " AND ride_status <> 'CANCELLED'" + " GROUP BY ride_group_name"
                + " ORDER BY datetime(ride_start_date) DESC" + ";";
        try {
            cursor = database.rawQuery(selectUnreadMsgCountFromChatsUpdatesTableQuery,
                    new String[]{cds, String.valueOf(userPhone)});
        } catch (SQLException ignored) {
            cursor = null;
        }
        if (cursor != null && cursor.getCount() > 0) {
            for (int cnt = 0; cursor.moveToNext() && cnt != 3; cnt++) {
                String rideGroupName = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String startDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_time"));
                String duration = cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
                double finalPlaceLat = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lng"));
                double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = cursor.getString(cursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor.getString(cursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor.getString(cursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_exclusions"));
                String perRiderRideMoreInfo = cursor.getString(cursor.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursor.getInt(cursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursor.getString(cursor.getColumnIndexOrThrow("ride_status"));
                String cancelReason = cursor.getString(cursor.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName1 = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupchatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor.getString(cursor.getColumnIndexOrThrow("main_group_key"));
                PastRide rideItem = new PastRide(rideGroupName, startDate, startTime, endDate, endTime, duration,
                        costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg,
                        ridersCount, mainGroupName, perRiderRideMoreInfo, distance, rideStatus, cancelReason, finalPlaceLat, finalPlaceLng, mainGroupKey);
                pastRides.add(rideItem);
            }
            pastRidesAdapter.notifyDataSetChanged();
        } else {
            fareView.setVisibility(View.VISIBLE);
            completedLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completedLayout.animate().translationX(0);
                    completedLayout.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    private ArrayList<PastRide> pastRides;
    private PastRidesAdapter pastRidesAdapter;

    // Fetch ride requests from the server.
    private void fetchRideRequests(String apiKey1, String apiKey2, String apiUrl) {
        bookingTime = "";
        Volley.newRequestQueue(getActivity());
        Cache cache = new DiskBasedCache(this.getActivity().getCacheDir(), 20971520);
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            bookingTime = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                        }
                        if (bookingTime.contains("No_ride_requests")) {
                            loadRides();
                        } else {
                            saveRideRequests(bookingTime, "ridersapp_ride_requests");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadRides();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("groupChatKey", apiKey1);
                params.put("groupChatKeyList", apiKey2);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        stringRequest.setShouldCache(true);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1f));
        requestQueue.start();
        requestQueue.add(stringRequest);
    }
    private String chatKey;
    private String defaultLanguage = "1";
    // Encrypt a value with the active key; falls back to the built-in key when none is stored.
    private String encryptValue(String value) {
        String cipherText = "";
        String encryptionKey;
        String ivSeparator;
        Cursor c = database.rawQuery("SELECT * FROM ridersapp_encrypt_key_table WHERE active_key_ind = 1;", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            encryptionKey = c.getString(c.getColumnIndexOrThrow("encrypt_key"));
            ivSeparator = c.getString(c.getColumnIndexOrThrow("iv_separator"));
            defaultLanguage = c.getString(c.getColumnIndexOrThrow("encrypt_key_version"));
        } else {
            defaultLanguage = "1";
            encryptionKey = "REPLACE_WITH_KEY";
            ivSeparator = ">IV>";
        }
        String encryptedPartWithoutIv;
        try{
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            //New IV
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
            ivStr = ivStr + ivSeparator;
            encryptedPartWithoutIv = encryptMessage(value, cipher, ivStr, ivParameterSpec,
                    encryptionKey);
            cipherText = encryptedPartWithoutIv;
        } catch (Exception e) {
        }
        return cipherText;
    }
    // Decrypt a Base64 value with the app's fixed key and IV.
    private String decryptValue(String encryptedText) {
        String encryptionKey = AppConstantsClass.VALUE1(), ivSeparator = AppConstantsClass.VALUE3();
        try{
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(ivSeparator, Base64.NO_WRAP));
            SecretKeySpec spec = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, spec, ivSpec);
            byte[] bytes = cipher.doFinal((Base64.decode(encryptedText, Base64.NO_WRAP)));
            String result = new String(bytes);
            return result;
        } catch (Exception e){
            return "DecryptionError";
        }
    }
    private StringBuilder chatKeys;
    private String chatUpdateKey;
    // Read the sender's profile image for the given chat key.
    private void loadSenderProfileImage(String senderPhoneNo) {
        String selectUnreadMsgFromChatsUpdatesTableQuery = "SELECT * FROM ridersapp_chats_updates_table_local"
                + " WHERE chat_key = ?;";
        Cursor cursor = database.rawQuery(selectUnreadMsgFromChatsUpdatesTableQuery, new String[]{String.valueOf(senderPhoneNo)});
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            String ProfileImageURL = cursor.getString(cursor.getColumnIndexOrThrow("sender_profile_img"));
            bookingDate = ProfileImageURL;
        }
        cursor.close();
    }
    private Switch toggleSwitch;
    private int updateRequestEnabled;
    private String bookingId, simultaneousBookingAllowed;
    // Store the message and admin acceptance flags of a ride, then reload the rides.
    private void updateRideSettings(String userPhone, final String groupChatKey, String updateRequestEnabledText, String toggleSwitchStatus) {
        int updateRequestEnabled = Integer.parseInt(updateRequestEnabledText);
        int updateStatus = Integer.parseInt(toggleSwitchStatus);
        String updateRideDetailsTableQuery = "UPDATE ridersapp_group_ride_details_table_local"
                + " SET msg_enabled = " + updateRequestEnabled
                + ",admin_accepted = " + updateStatus + " WHERE phoneno = ? AND " +
                "ride_group_chatkey = ?;";
        try {
            database.execSQL(updateRideDetailsTableQuery, new Object[]{String.valueOf(userPhone), String.valueOf(groupChatKey)});
            loadRides();
        } catch (SQLException ignored) {
        }
    }
}
