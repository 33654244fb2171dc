/*
 * Lists upcoming group rides that the logged-in user has not yet joined and opens a ride's details
 * when its row is tapped. The view is built in onCreateView, which opens the local SQLite
 * database, reads the owner's phone number, binds an adapter to the shared rides list and fills
 * that list from the ride details table. The adapter, view holder and click interface turn each
 * stored Ride into a row and, on a tap, pack that ride's fields into an Intent for GroupRideRSVP.
 * The database handle stays open from onCreateView until onDestroyView.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment whose arguments choose which main group's rides are shown, with "All" meaning every
 * group.
 */
public class NewRidesFragment extends Fragment {

    /**
     * Opened in onCreateView and closed in onDestroyView, so queries and row clicks only work
     * while the view exists.
     */
    private SQLiteDatabase database;
    /**
     * The same list object is handed to the adapter, so loadRides refills it in place and the
     * adapter sees the change.
     */
    private ArrayList<NewRidesFragment.Ride> rides;
    private RecyclerView ridesRecyclerView;
    private NewRidesFragment.RidesAdapter ridesAdapter;
    /**
     * userPhone is filled by loadUserProfile and mainGroupKey by the "keyMainGroupKey" argument;
     * both must be set before loadRides runs.
     */
    private String userPhone, profileImagePath, mainGroupKey;

    /**
     * Returns true when the user has at least one row for the given ride chat key with admin_ind
     * set to 1; a failed query is logged and gives false.
     */
    private boolean isUserAdmin4(String key) {
        boolean returnvalue = false;
        Cursor check_data=null;
        // Both values are bound as parameters, so the key and phone text never become part of the
        // SQL itself.
        String query = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE " + "ride_group_chatkey = ? AND " + "phoneno = ? AND admin_ind=1;";
        try {
            check_data = database.rawQuery(query, new String[]{String.valueOf(key), String.valueOf(userPhone)});
        } catch (SQLException se) {
            String exception = se.toString();
            // The logger gets the user, a location tag, the query text and the exception text so
            // the failure can be traced; the method then carries on with a null cursor.
            ErrorLogger failureObj = new ErrorLogger(userPhone, "ERROR_LOCATION_17", "DetailedChats.java", "isUserAdmin()", exception, "SQL_SELECT_ERROR", query);
            failureObj.log();
            check_data = null;
        }

        //The user is an admin if a matching admin row exists.
        if (check_data != null && check_data.getCount() > 0) {
            returnvalue = true;
        } else { returnvalue = false;}

        if (check_data != null) {
            check_data.close();
        }

        return returnvalue;
    }


    /**
     * Rebuilds the rides list from the local table, keeping only future rides posted by others
     * that the user has no row for and that are not cancelled, then tells the adapter to redraw.
     */
    private void loadRides() {

        //Getting Today's Date
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date todayDate = new Date(c.getTimeInMillis());
        // Today's date in the same yyyy-MM-dd text form the table uses, so the ride_start_date
        // text can be compared with it directly.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = mdformat.format(todayDate);
        String query = "";
        String[] queryArgs;
        
        //Clearing contents from arraylist prior to adding new rides.
        rides.clear();

        // "All" in any letter case drops the main-group filter; any other value must match
        // main_group_key exactly.
        if (mainGroupKey.equalsIgnoreCase("All")) {
            // The strict greater-than leaves out rides starting today. GROUP BY ride_group_name
            // gives one row per ride name, with SQLite taking the other columns from one row of
            // that group, and the list is ordered by start date, earliest first.
            query = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local WHERE " + "phoneno <> ? AND " + "ride_start_date > ? GROUP BY ride_group_name ORDER BY datetime(ride_start_date) ASC;";
            queryArgs = new String[]{String.valueOf(userPhone), strDate};
        } else {
            query = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local WHERE " + "phoneno <> ? AND " + "main_group_key = ? AND " + "ride_start_date > ? GROUP BY ride_group_name ORDER BY datetime(ride_start_date) ASC;";
            queryArgs = new String[]{String.valueOf(userPhone), mainGroupKey, strDate};
        }

        Cursor rides_data = null;
        try {
            // If the query throws, the cursor stays null, nothing is added and the list stays
            // empty.
            rides_data = database.rawQuery(query, queryArgs);
        } catch (SQLException se) {
        }

        if (rides_data != null && rides_data.getCount() > 0) {
            while (rides_data.moveToNext()) {
                String place = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_group_name"));
                String startDate = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_start_date"));
                String startTime = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_start_time"));
                String endDate = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_end_date"));
                String endTime = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_end_time"));
                String duration = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_duration"));
                double finalPlaceLat = rides_data.getDouble(rides_data.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = rides_data.getDouble(rides_data.getColumnIndexOrThrow("ride_final_place_lng"));
                double distance = rides_data.getDouble(rides_data.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_itinerary"));
                String rules = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_rules"));
                String inclusions = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_exclusions"));
                String moreInfo = rides_data.getString(rides_data.getColumnIndexOrThrow("more_info"));
                int ridersCount = rides_data.getInt(rides_data.getColumnIndexOrThrow("riders_count"));
                String ridersStatus = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_status"));
                String cancelReason = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_cancel_reason"));
                String groupName = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_group_name"));
                String groupChatKey = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_group_chatkey"));
                String groupImage = rides_data.getString(rides_data.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = rides_data.getString(rides_data.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = rides_data.getString(rides_data.getColumnIndexOrThrow("main_group_name"));
                String maingroupkey = rides_data.getString(rides_data.getColumnIndexOrThrow("main_group_key"));

                // A second lookup for each candidate checks whether the user already has any row
                // for this ride's chat key, since the outer query only excluded rows that carry
                // the user's own phone.
                String query12 = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE " + "ride_group_chatkey = ? AND " + "phoneno = ?;";
                Cursor user_data = database.rawQuery(query12, new String[]{String.valueOf(groupChatKey), String.valueOf(userPhone)});

                //Adding Rides to ArrayList who is not yet rsvped
                if (user_data.getCount()==0 && (ridersStatus==null || !ridersStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus))) {
                    // A ride is added only when the user has no row for it and its status is
                    // either missing or not the cancelled status. For example, a ride the user
                    // already joined returns one row here and is skipped.
                    Ride r = new Ride(place, startDate, startTime, endDate, endTime, duration, costPerPerson, itinerary, rules, inclusions, exclusions, groupName, groupChatKey, groupImage, mainGroupImage, ridersCount, mainGroupName, moreInfo, distance, ridersStatus, cancelReason, maingroupkey, finalPlaceLat, finalPlaceLng);
                    rides.add(r);
                }
                user_data.close();

            }

            //Updates the adapter for Recycler View.
            ridesAdapter.notifyDataSetChanged();
        }
        // The adapter is notified only when the outer query returned rows; the cursor is closed in
        // every case where one was opened.
        if (rides_data != null) {
            rides_data.close();
        }
    }



    /**
     * Reads the first owner row, sets userPhone and profileImagePath as a side effect, and returns
     * the part of the image path after the last slash. With no owner row it returns an empty
     * string and leaves both fields unchanged.
     */
    private String loadUserProfile() {
        Cursor loggedinUserCursor = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);
        String profileImageFileName = "";

        //Load current user phoneno & username once during assignment.
        if(loggedinUserCursor.getCount()>0){
            loggedinUserCursor.moveToNext();
            userPhone = loggedinUserCursor.getString(loggedinUserCursor.getColumnIndexOrThrow("phoneno"));
            String userName = loggedinUserCursor.getString(loggedinUserCursor.getColumnIndexOrThrow("username"));
            profileImagePath = loggedinUserCursor.getString(loggedinUserCursor.getColumnIndexOrThrow("profile_image_path"));
            if (profileImagePath != null) {
                // When the path has no slash, lastIndexOf gives -1 and substring(0) keeps the
                // whole path; for "a/b/c.jpg" the result is "c.jpg".
                int startIndex = profileImagePath.lastIndexOf("/");
                profileImageFileName = profileImagePath.substring(startIndex + 1);
            }
        }
        loggedinUserCursor.close();

        return profileImageFileName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The main group key arrives only through the fragment arguments; without them it
            // stays null.
            mainGroupKey = getArguments().getString("keyMainGroupKey");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order below matters: the database must be open before the profile is read, and the
        // profile must set userPhone before loadRides queries with it.
        View view = inflater.inflate(R.layout.fragment_new_available_rides, container, false);

        //Open SQLite Database
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        //Load User Profile
        String profileImage = loadUserProfile();

        // The list is created before the adapter so both share the same object.
        rides = new ArrayList<>();
        ridesRecyclerView = (RecyclerView) view.findViewById(R.id.new_rides_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        ridesRecyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        ridesRecyclerView.setItemAnimator(animator);
        // Row change animations last 250 milliseconds.
        animator.setChangeDuration(250);
        ridesRecyclerView.setItemAnimator(animator);

        ridesAdapter = new NewRidesFragment.RidesAdapter(getActivity(), rides);
        ridesRecyclerView.setAdapter(ridesAdapter);

        // Loads the rows now, so the list is filled each time the view is created.
        loadRides();

        return view;
    }

    /**
     * Closes the handle opened in onCreateView; a new view opens it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (database != null) {
            database.close();
        }
    }

    /**
     * Adapter that shows each Ride as an image with place, start date, end date and duration, and
     * installs a click listener that opens the ride's details.
     */
    private class RidesAdapter extends RecyclerView.Adapter<NewRidesFragment.RideViewHolder>{
        Context context;
        ArrayList<NewRidesFragment.Ride> rides;

        /**
         * Keeps a reference to the fragment's list rather than a copy, so calls to
         * notifyDataSetChanged reflect loadRides' changes.
         */
        private RidesAdapter(Context context,ArrayList<NewRidesFragment.Ride>rides){
            this.context = context;
            this.rides = rides;
        }

        /**
         * Inflates a fresh row layout and wraps it in a holder that captures its child views.
         */
        @Override
        public NewRidesFragment.RideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.group_rides_overview_layout, parent, false);
            NewRidesFragment.RideViewHolder myviewHolder = new NewRidesFragment.RideViewHolder(view);
            return myviewHolder;

        }

        /**
         * Fills the row from the ride at this position and replaces the holder's click listener,
         * so the listener always belongs to the latest bind.
         */
        @Override
        public void onBindViewHolder(NewRidesFragment.RideViewHolder holder, int position) {
            String place = rides.get(position).place;
            String startDate = rides.get(position).startDate;
            String startTime = rides.get(position).startTime;
            String endDate = rides.get(position).endDate;
            String endTime = rides.get(position).endTime;
            String duration = rides.get(position).duration;
            String costPerPerson = rides.get(position).costPerPerson;
            String itinerary = rides.get(position).itinerary;
            String rules = rides.get(position).rules;
            String inclusions = rides.get(position).inclusions;
            String exclusions = rides.get(position).exclusions;
            int ridersCount = rides.get(position).ridersCount;
            String status = rides.get(position).status;
            String cancelReason = rides.get(position).cancelReason;
            String rideGroupName = rides.get(position).groupName;
            String rideGroupChatKey = rides.get(position).chatKey;
            String rideGroupImage = rides.get(position).groupImage;
            String mainGroupImage = rides.get(position).mainGroupImage;
            String mainGroupName = rides.get(position).mainGroupName;

            // Clips the image to the view's outline, so a shaped background also shapes the
            // picture.
            holder.rideImage.setClipToOutline(true);
            // The placeholder shows while loading, and all fetched data is kept in the disk cache
            // for reuse.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().dontAnimate().skipMemoryCache(false).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);
            // Loading through the fragment ties the image request to the fragment's lifecycle.
            com.bumptech.glide.Glide.with(NewRidesFragment.this).load(rideGroupImage).apply(options).into(holder.rideImage);

            // Stored dates are yyyy-MM-dd and times HH:mm; dates are shown with the day name, such
            // as "Mon, 05 Jan-…", and times such as "14:05" become "2:05 PM".
            SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat parserSDF2 = new SimpleDateFormat("HH:mm");
            SimpleDateFormat parserSDF3 = new SimpleDateFormat("h:mm a");
            SimpleDateFormat fmtOut = new SimpleDateFormat("E, dd MMM-yyyy");
            String parseStartTime = "";
            String parseStartDate = "";
            String parseEndTime = "";
            String parseEndDate = "";

            // Parsing runs in order start time, start date, end time, end date; the first failure
            // skips the rest, so a malformed start time leaves both date labels blank.
            try {
                final Date time2 = parserSDF2.parse(startTime);
                parseStartTime = parserSDF3.format(time2);

                final Date date1 = parserSDF.parse(startDate);
                parseStartDate = fmtOut.format(date1);

                final Date time3 = parserSDF2.parse(endTime);
                parseEndTime = parserSDF3.format(time3);

                final Date date2 = parserSDF.parse(endDate);
                parseEndDate = fmtOut.format(date2);



            } catch (Exception e) {

            }

            holder.placeText.setText(place);
            holder.startDateText.setText(parseStartDate);
            holder.endDateText.setText(parseEndDate);
            // Duration is stored as text and shown with a suffix, so "3" appears as "3 Days".
            holder.durationText.setText(duration + " Days");


            //Open the ride details when a row is clicked
            holder.setOnRideClickListener(new OnRideClickListener() {
                // The position given here is the holder's layout position at click time, read from
                // the list the adapter holds.
                @Override
                public void onItemClick(View v, int position) {

                    //Send Selected Ride to GroupRideRSVP
                    String place = rides.get(position).place;
                    // Every field the details screen needs is read back from the clicked Ride,
                    // including the ride's own main group key rather than the fragment's filter
                    // key.
                    String startDate = rides.get(position).startDate;
                    String startTime = rides.get(position).startTime;
                    String endDate = rides.get(position).endDate;
                    String endTime = rides.get(position).endTime;
                    double latitude = rides.get(position).finalPlaceLat;
                    double longitude = rides.get(position).finalPlaceLng;
                    String duration = rides.get(position).duration;
                    double distance = rides.get(position).distance;
                    String costPerPerson = rides.get(position).costPerPerson;
                    String itinerary = rides.get(position).itinerary;
                    String rules = rides.get(position).rules;
                    String inclusions = rides.get(position).inclusions;
                    String exclusions = rides.get(position).exclusions;
                    String moreinfo = rides.get(position).moreInfo;
                    int ridersCount = rides.get(position).ridersCount;
                    String groupName = rides.get(position).groupName;
                    String status = rides.get(position).status;
                    String cancelReason = rides.get(position).cancelReason;
                    String groupChatKey = rides.get(position).chatKey;
                    String groupImage = rides.get(position).groupImage;
                    String mainGroupImage = rides.get(position).mainGroupImage;
                    String mainGroupName = rides.get(position).mainGroupName;
                    String mainGroupKey = rides.get(position).mainGroupKey;

                    //Get Admin Indicator
                    boolean adminInd = isUserAdmin4(groupChatKey);
                    // The boolean from the database check is sent as 1 or 0.
                    int adminIndicator = 0;
                    if (adminInd) {adminIndicator=1;} else {adminIndicator=0;}


                    // The receiving activity reads each value back by these exact key strings, so
                    // renaming a key here breaks that lookup.
                    Intent intent1 = new Intent(getActivity(), GroupRideRSVP.class);
                    //Write intent extras to newly created Activity
                    intent1.putExtra("callingActivity", "GroupRidesOverview");
                    // This key carries the ride's main group key, taken from the clicked row.
                    intent1.putExtra("keychatKey", mainGroupKey);
                    intent1.putExtra("keyGroupName", mainGroupName);
                    intent1.putExtra("rideToPlace", place);
                    intent1.putExtra("rideStartDate", startDate);
                    intent1.putExtra("rideStartTime", startTime);
                    intent1.putExtra("rideEndDate", endDate);
                    intent1.putExtra("rideEndTime", endTime);
                    intent1.putExtra("rideLat", latitude);
                    intent1.putExtra("rideLng", longitude);
                    intent1.putExtra("rideDuration", duration);
                    intent1.putExtra("rideDistance", distance);
                    intent1.putExtra("rideCostPerPerson", costPerPerson);
                    intent1.putExtra("rideItinerary", itinerary);
                    intent1.putExtra("rideRules", rules);
                    intent1.putExtra("rideInclusions", inclusions);
                    intent1.putExtra("rideExclusions", exclusions);
                    intent1.putExtra("moreInfo", moreinfo);
                    intent1.putExtra("rideNoOfRiders", ridersCount);
                    intent1.putExtra("rideStatus", status);
                    intent1.putExtra("rideCancelReason", cancelReason);
                    intent1.putExtra("rideGroupName", groupName);
                    intent1.putExtra("rideGroupChatKey", groupChatKey);
                    intent1.putExtra("rideGroupImage", groupImage);
                    intent1.putExtra("mainGroupImage", mainGroupImage);
                    // Tells the details screen whether the user is an admin of this ride's chat
                    // key, as found by isUserAdmin4.
                    intent1.putExtra("mainGroupAdminIndicator", adminIndicator);

                    startActivity(intent1);
                }
            });
        }

        /**
         * The row count always matches the shared list, so it changes as soon as loadRides refills
         * it.
         */
        @Override
        public int getItemCount() {
            return rides.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Each position gets its own view type, so a holder made for one position is not reused
         * for another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Holder that keeps the row's text and image views and forwards a tap on the whole row to the
     * listener set during binding.
     */
    private class RideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView placeText, startDateText, endDateText, durationText;
        ImageView rideImage;
        NewRidesFragment.OnRideClickListener listener;

        /**
         * Called on every bind; until the first bind the listener is null.
         */
        public void setOnRideClickListener(NewRidesFragment.OnRideClickListener listener){
            this.listener = listener;
        }

        /**
         * Passes the holder's current layout position so the listener reads the ride that is
         * actually shown there.
         */
        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }

        /**
         * Looks up each child view once, so binding only sets values.
         */
        private RideViewHolder(View itemView) {
            super(itemView);
            placeText = (TextView)itemView.findViewById(R.id.textView_group_rides_place);
            startDateText = (TextView)itemView.findViewById(R.id.textView_group_rides_startDate_value);
            endDateText = (TextView)itemView.findViewById(R.id.textView_group_rides_endDate_value);
            durationText = (TextView)itemView.findViewById(R.id.textView_group_rides_duration_value);
            rideImage = (ImageView)itemView.findViewById(R.id.imageView_rides_list_overview);

            // The holder itself handles taps on the whole row and hands them to onClick.
            itemView.setOnClickListener(this);

        }
    }

    /**
     * Holds one ride's values as read from the table. The adapter shows a few of them in the row;
     * the others, such as the coordinates, distance and more info, are only passed on to the
     * details screen.
     */
    private class Ride{
        private String place;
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
        private String groupName;
        private String chatKey;
        private String groupImage;
        private String mainGroupImage;
        private int ridersCount;
        private String mainGroupName;
        private String moreInfo;
        private double distance;
        private String status;
        private String cancelReason;
        private String mainGroupKey;
        private double finalPlaceLat;
        private double finalPlaceLng;


        /**
         * Only copies each argument into the field of the same name.
         */
        private Ride(String place, String startDate, String startTime, String endDate, String endTime, String duration, String costPerPerson, String itinerary, String rules, String inclusions, String exclusions, String groupName, String chatKey, String groupImage, String mainGroupImage, int ridersCount, String mainGroupName, String moreInfo, double distance, String status, String cancelReason, String mainGroupKey, double finalPlaceLat, double finalPlaceLng) {
            this.place = place;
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
            this.groupName = groupName;
            this.chatKey = chatKey;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.status = status;
            this.cancelReason = cancelReason;
            this.mainGroupKey = mainGroupKey;
            this.finalPlaceLat = finalPlaceLat;
            this.finalPlaceLng = finalPlaceLng;
        }
    }

    /**
     * Callback that the holder calls with the tapped view and its layout position.
     */
    public interface OnRideClickListener {
        void onItemClick(View view, int position);
    }

}
