package com.tordaren.ridersapp;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// Loads and saves ride, group and transaction data from the local database.
public class RideDashboardFragment extends Fragment {

    private String groupKey;
    private String groupImage;
    private String adminName;
    private String adminPhoneNo;
    private LinearLayout loadingLayout;
    private TextView bannerTextView;
    private TextView etaView;
    private LinearLayout upcomingLayout;
    private LinearLayout requestsLayout;
    private LinearLayout bannerLayout;
    private LinearLayout groupsLayout;
    private SQLiteDatabase database;
    private String userPhone;
    private RecyclerView groupsList;
    private ArrayList<GroupItem> groups;
    private GroupListAdapter groupsAdapter;
    private StringBuilder groupChatKeys;
    private ArrayList<BookingDetails> bookingDetailsList;
    private RideRequestsAdapter reqAdapter;
    private ArrayList<UpcomingRide> upcomingRides;
    private GroupAdapter historyAdapter;
    private String messageText;
    private int pageSize;
    private int pageIndex;
    private double distanceTravelled;
    private Switch toggleSwitch;
    private String messageType;
    private String chatDateTime;
    private boolean bannerVisible;
    private int retryCount = 0;

    private class BookingDetails{
        private String name;
        private String phoneNo;
        private String startDate;
        private String startTime;
        private String endDate;
        private String endTime;
        private String duration;
        private String costPerPerson;
        private String itinerary;
        private String rules;
        private String inclusions;
        private String exclusions;
        private String rideGroupName;
        private String groupChatKey;
        private String rideGroupImage;
        private String mainGroupImage;
        private int ridersCount;
        private String mainGroupName;
        private String mainGroupKey;

        public BookingDetails(String name, String phoneNo, String startDate, String startTime, String endDate, String endTime,
                              String duration, String costPerPerson, String itinerary, String rules, String inclusions,
                              String exclusions, String rideGroupName, String groupChatKey, String rideGroupImage,
                              String mainGroupImage, int ridersCount, String mainGroupName, String mainGroupKey){
            this.name = name;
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
            this.groupChatKey = groupChatKey;
            this.rideGroupImage = rideGroupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.mainGroupKey = mainGroupKey;
        }
    }

    private class GroupItem{
        private String groupName, groupChatKey, groupImage;
        private int ownerInd;

        public GroupItem(String phoneNo, String riderName, String createdDate, String address, String groupEmailId,
                         String contactPerson, String contactPersonNo, String groupDescription, String groupName,
                         String groupChatKey, String groupImage, int ownerInd, int publicInd, int adminInd,
                         int msgEnabled, double latitude, double longitude){
            this.groupName = groupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.ownerInd = ownerInd;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOwnerInd() {
            return ownerInd;
        }

        public String getGroupImage() {
            return groupImage;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.tordaren.ridersapp.UserDashboardFragment");
        getActivity().registerReceiver(connectivityReceiver, filter);
        IntentFilter filter1 = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getActivity().registerReceiver(connectivityReceiver, filter1);
    }

    private void loadGroups(){
        groups.clear();
        String rawQuery = "SELECT * FROM ridersapp_group_members_table_local" +
                " WHERE phoneno = '" + userPhone + "' AND group_type = '" + AppConstantsClass.GeneralConstants.registeredGroupType + "' ORDER BY " +
                "group_owner_ind DESC LIMIT 5;";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            GroupItem item;
            while (rideCursor.moveToNext()){
                String phoneNo = rideCursor.getString(rideCursor.getColumnIndexOrThrow("phoneno"));
                String riderName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("user_name"));

                int OwnerInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("group_owner_ind"));
                String createdDate = rideCursor.getString(rideCursor.getColumnIndexOrThrow("created_date"));

                String address = rideCursor.getString(rideCursor.getColumnIndexOrThrow("address"));

                double lat = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("address_latitude"));
                double lng = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("address_longitude"));
                String groupEmailId = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_email"));

                String contactPerson = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_contact_name"));
                String contactPersonNo = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_contact_no"));
                int publicInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("public_ind"));
                String surroundingDetails = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_description"));

                int adminInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("admin_ind"));
                int msgEnabled = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("msg_enabled"));

                String groupName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_name"));
                String groupKey = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_chatkey"));
                String gpImgUrl = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_image"));
                item = new GroupItem(phoneNo, riderName, createdDate, address, groupEmailId, contactPerson, contactPersonNo, surroundingDetails, groupName, groupKey, gpImgUrl, OwnerInd, publicInd, adminInd, msgEnabled, lat, lng);
                groups.add(item);
            }
            groupsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    groupsLayout.animate().translationX(0);
                    groupsLayout.setVisibility(View.VISIBLE);
                }
            }, 100);
            groupsAdapter.notifyDataSetChanged();
            groupsList.scrollToPosition(0);
        } else {
            groupsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    groupsLayout.animate().translationX(0);
                    groupsLayout.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
        loadRecentChats(AppConstantsClass.GeneralConstants.msgFullLoadAction, 0);
    }


    private void collapseHeader(){
        bannerVisible = true;
        bannerLayout.animate().translationY(-(getResources().getDimension(R.dimen.standard_55)));
        bannerTextView.setVisibility(View.VISIBLE);
    }

    private void syncTransactions(){
        String rawQuery = "SELECT * FROM ridersapp_transaction_table" +
                " WHERE sync_status = 0" + " ORDER BY datetime(transaction_date_time) ASC;";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            while (rideCursor.moveToNext()){
                String userEmailId = rideCursor.getString(rideCursor.getColumnIndexOrThrow("user_email_id"));
                String transactionNo = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_no"));
                String tordarenRef = rideCursor.getString(rideCursor.getColumnIndexOrThrow("tordaren_ref"));
                String transactionDateTime = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_date_time"));
                String transactionType = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_type"));
                String transactionStatus = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_status"));
                String failureReason = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_failure_reason"));


                double transactionAmount = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("transaction_amount"));
                double discountAmount = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("transaction_discount_amount"));
                double discountPercentage = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("transaction_discount_percentage"));

                int offerAppliedInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("transaction_offer_applied_ind"));
                String offerType = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_offer_type"));
                String offerCode = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_offer_code"));
                saveTransaction(userEmailId, transactionNo, tordarenRef, transactionAmount, transactionType, transactionStatus, failureReason, discountAmount,
                        discountPercentage, transactionDateTime, offerAppliedInd, offerType, offerCode);
            }
            new SyncTransactionsTask().execute(userPhone, decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery));
        } else {
            new SyncTransactionsTask().execute(userPhone, decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery));
        }
    }

    private void loadRideRequests(){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date today = new Date(calendar.getTimeInMillis());
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
        bookingDetailsList.clear();
        String rawQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = '" + userPhone +
                "' AND ride_start_date >= '" + todayDate + "' AND admin_ind = 1;";
        Cursor requestCursor = null;
        Cursor adminCursor = database.rawQuery(rawQuery, null);
        String chatKeys;
        ArrayList<String> chatKeyArgs = new ArrayList<>();
        if (adminCursor.getCount() > 0) {
            StringBuilder keysBuilder = new StringBuilder();
            while (adminCursor.moveToNext()) {
                String chatKey = adminCursor.getString(adminCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                keysBuilder.append(",");
                keysBuilder.append("?");
                chatKeyArgs.add(String.valueOf(chatKey));
            }
            // turns ",?,?" into "(?,?)" for the IN clause
            chatKeys = keysBuilder.append(")").toString().replaceFirst(",", "(");
        } else {
            chatKeys = "";
        }
        if (!chatKeys.isEmpty()) {
            String requestQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE admin_accepted = 0 AND ride_group_chatkey IN "
                    + chatKeys + ";";
            try {
                requestCursor = database.rawQuery(requestQuery, chatKeyArgs.toArray(new String[0]));
            } catch (SQLException ignored) {

            }
        }
        if (requestCursor != null && requestCursor.getCount() > 0) {
            while (requestCursor.moveToNext()) {
                String name = requestCursor.getString(requestCursor.getColumnIndexOrThrow("user_name"));
                String phoneNo = requestCursor.getString(requestCursor.getColumnIndexOrThrow("phoneno"));
                String startDate = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_end_time"));
                String rideDuration = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_duration"));
                String costPerPerson = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_exclusions"));
                int ridersCount = requestCursor.getInt(requestCursor.getColumnIndexOrThrow("riders_count"));
                String rideGroupName = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupKey = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = requestCursor.getString(requestCursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = requestCursor.getString(requestCursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = requestCursor.getString(requestCursor.getColumnIndexOrThrow("main_group_key"));
                BookingDetails details = new BookingDetails(name, phoneNo, startDate, startTime, endDate, endTime, rideDuration,
                        costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName, rideGroupKey, rideGroupImage,
                        mainGroupImage, ridersCount, mainGroupName, mainGroupKey);
                bookingDetailsList.add(details);
            }
            requestsLayout.setVisibility(View.VISIBLE);
            reqAdapter.notifyDataSetChanged();
        } else {
            requestsLayout.setVisibility(View.GONE);
        }
    }

    private double getTopSpeed(){
        double answer = 0;
        String rawQuery = "SELECT * FROM ridersapp_distance_travelled_table" +
                " WHERE owner_phone = '" + userPhone + "'" +
                " ORDER BY top_speed DESC " + ";";
        Cursor viewCursor = database.rawQuery(rawQuery, null);
        if (viewCursor.getCount() > 0) {
            viewCursor.moveToFirst();
            answer = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("top_speed"));
        }
        return answer;
    }

    private double getTotalDistance(){
        double answer = 0;
        String rawQuery = "SELECT * FROM ridersapp_distance_travelled_table" +
                " WHERE owner_phone = '" + userPhone + "';";
        Cursor viewCursor = database.rawQuery(rawQuery, null);
        if (viewCursor.getCount() > 0) {
            while (viewCursor.moveToNext()) {
                answer = answer + viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("distance_travelled"));
            }
        }
        return answer;
    }

    private void loadUpcomingRides(){
        upcomingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upcomingLayout.animate().translationX(0);
                upcomingLayout.setVisibility(View.VISIBLE);
            }
        }, 400);

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date today = new Date(calendar.getTimeInMillis());
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
        double ride_distance;
        upcomingRides.clear();
        String sql = "SELECT DISTINCT(ride_group_name)," +
                " * FROM ridersapp_group_ride_details_table_local WHERE ride_start_date" +
                " > '" + todayDate + "' AND admin_accepted" +
                " = 1 AND phoneno = '" + userPhone + "'" +
                " GROUP BY ride_group_name" +
                " ORDER BY datetime(ride_start_date), " +
                "datetime(ride_start_time)" +
                " ASC;";

        Cursor viewCursor = null;

        try {
            viewCursor = database.rawQuery(sql, null);
        } catch(SQLException ignored) {

        }
        if (viewCursor != null && viewCursor.getCount() > 0) {
            int index = 0;
            while(viewCursor.moveToNext()) {
                String ride_group = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_name"));
                String startDate = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_end_time"));

                double drop_lat = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double drop_lng = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("ride_final_place_lng"));

                String rideDuration = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_duration"));
                ride_distance = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_exclusions"));

                String moreInfo = viewCursor.getString(viewCursor.getColumnIndexOrThrow("more_info"));
                int ridersCount = viewCursor.getInt(viewCursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_status"));
                String rideCancelReason = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_cancel_reason"));


                String rideGroupName = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupKey = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = viewCursor.getString(viewCursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = viewCursor.getString(viewCursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = viewCursor.getString(viewCursor.getColumnIndexOrThrow("main_group_key"));

                UpcomingRide ride = new UpcomingRide(
                        ride_group,
                        startDate, startTime, endDate, endTime, rideDuration,
                        costPerPerson, itinerary, rules, inclusions, exclusions,
                        rideGroupName, rideGroupKey, rideGroupImage, rideGroupImage, ridersCount, mainGroupName, moreInfo, ride_distance, rideStatus, rideCancelReason, drop_lat, drop_lng, mainGroupKey);
                upcomingRides.add(ride);
                index++;
                if(index == 3) {
                    break;
                }
            }
            historyAdapter.notifyDataSetChanged();

        } else {
            etaView.setVisibility(View.VISIBLE);
            upcomingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upcomingLayout.animate().translationX(0);
                    upcomingLayout.setVisibility(View.VISIBLE);
                }
            }, 400);
        }

    }

    private void loadGroupChats(){
        loadingLayout.setVisibility(View.VISIBLE);
        String rawQuery = "SELECT * FROM ridersapp_group_members_table_local" +
                " WHERE phoneno = '" + userPhone + "'" +
                " AND msg_enabled = 1" +
                " AND group_type = '" + AppConstantsClass.GeneralConstants.registeredGroupType + "'" + ";";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            StringBuilder chatKeys = new StringBuilder();
            while (rideCursor.moveToNext()) {
                String riderGroupName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_name"));
                String chatKey = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_chatkey"));
                chatKeys.append(",");
                chatKeys.append("'");
                chatKeys.append(chatKey);
                chatKeys.append("'");
            }
            chatKeys.append(")");
            // turns ",'a','b')" into "('a','b')" for the IN clause
            String replaceFirst = chatKeys.toString().replaceFirst(",", "(");
            fetchRides(replaceFirst, decryptValue(AppConstantsClass.ServerQueries.refreshGivenMainGroupRidesQuery));

        } else {
            refreshLocationShares();
            loadUpcomingRides();
            loadPastRides();
            loadAvailableRides();
            groupChatKeys = new StringBuilder();
            processChatUpdate(groupChatKeys.toString());
        }
    }

    private String getRidingBike(){
        String answer = "";
        String rawQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                " WHERE ride_group_chatkey = '" + AppConstantsClass.GeneralConstants.dailyCommuteType +
                "' AND phoneno = '" + userPhone + "'" + ";";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            rideCursor.moveToNext();
            answer = rideCursor.getString(rideCursor.getColumnIndexOrThrow("riding_bike"));
            rideCursor.close();
        }
        return answer;
    }

    private void insertDistanceControl(){
        String sql = "INSERT INTO ridersapp_distance_travelled_ctrl_table (" +
                "owner_phone," +
                "ride_group_name," +
                "ride_group_chat_key" +
                ") VALUES ('" +
                userPhone + "','" +
                AppConstantsClass.GeneralConstants.dailyCommuteType + "','" +
                AppConstantsClass.GeneralConstants.dailyCommuteType +
                "');";
        database.execSQL(sql);
    }

}
