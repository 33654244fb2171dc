/*
 * Lists the owner's or one main group's upcoming group rides from a local SQLite database, and
 * opens a ride's details screen on tap. onCreate reads the group key from the arguments.
 * onCreateView opens the database, reads the owner's phone number, attaches an adapter to a
 * vertical RecyclerView and then fills the shared `rides` list. Each row shows the place,
 * formatted start and end dates, duration and group image. A tap goes from RideViewHolder through
 * OnItemClickListener to a handler that checks admin rights and starts GroupRideRSVP with every
 * ride field as an extra. The database is closed in onDestroyView.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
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

public class UpcomingRidesFragment extends Fragment {

    private RecyclerView ridesRecyclerView;
    /**
     * profileImagePath is set by loadOwner. mainGroupKey comes from the fragment arguments; the
     * value "All" selects the owner's own rides rather than one group's rides.
     */
    private String  profileImagePath, mainGroupKey;
    /**
     * Stays null until loadOwner finds an owner row. String.valueOf on a null String gives the
     * text "null", and that text would then be bound as the query argument.
     */
    private String phoneNo;
    /**
     * The same list instance is handed to the adapter, so loadUpcomingRides clears and refills it
     * in place and the adapter sees the new rows without being rebuilt.
     */
    private ArrayList<RideDetails> rides;
    private UpcomingRidesAdapter adapter;
    /**
     * Opened in onCreateView and closed in onDestroyView. isUserAdmin runs from the click handler
     * and uses it, so clicks rely on the view still existing.
     */
    private SQLiteDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mainGroupKey stays null, and loadUpcomingRides would then throw when
        // it calls equalsIgnoreCase on it. Callers must therefore pass "keyMainGroupKey".
        if (getArguments() != null) {
            mainGroupKey = getArguments().getString("keyMainGroupKey");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_up_coming_rides, container, false);

        // Opened with MODE_PRIVATE under the name from AppConstantsClass. A new handle is opened
        // each time the view is created, matching the close in onDestroyView.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
        // This must run before loadUpcomingRides. It sets phoneNo, which is a query argument in
        // the "All" branch and in isUserAdmin.
        loadOwner();

        // A fresh list is created on each view creation and must exist before the adapter below is
        // built around it.
        rides = new ArrayList<>();

        ridesRecyclerView = (RecyclerView) rootView.findViewById(R.id.upcoming_rides_recyclerView);


        RecyclerView.LayoutManager mLayoutManager;


        // Not reversed, so the earliest ride from the ascending query order appears at the top.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        ridesRecyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        ridesRecyclerView.setItemAnimator(itemAnimator);
        // Change animations run for 250 ms.
        itemAnimator.setChangeDuration(250);
        ridesRecyclerView.setItemAnimator(itemAnimator);
        adapter = new UpcomingRidesAdapter(getActivity(), rides);
        ridesRecyclerView.setAdapter(adapter);

        // Runs after setAdapter so that notifyDataSetChanged inside it reaches the adapter that is
        // already attached.
        loadUpcomingRides();


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (database != null) {
            database.close();
        }
    }


    /**
     * Reads the owner table and copies phoneNo and profileImagePath into fields. The returned
     * string is never changed from empty, and the one caller ignores it.
     */
    private String loadOwner() {
        String resultString = "";
        Cursor cursorOwner;


        cursorOwner = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);
        // With an empty owner table, phoneNo and profileImagePath keep their earlier values, which
        // are null on first use.
        if (cursorOwner.getCount() > 0) {
            // only the first owner record is read
            cursorOwner.moveToNext();
            phoneNo = cursorOwner.getString(cursorOwner.getColumnIndexOrThrow("phoneno"));
            String userName = cursorOwner.getString(cursorOwner.getColumnIndexOrThrow("username"));
            profileImagePath = cursorOwner.getString(cursorOwner.getColumnIndexOrThrow("profile_image_path"));
            String profileImageFileName="";

            if (profileImagePath != null) {
                // Keeps the part after the last slash, so "a/b/pic.jpg" gives index 3 and
                // "pic.jpg". A path with no slash gives index -1, and substring(0) then returns
                // the whole path.
                int index = profileImagePath.lastIndexOf("/");
                profileImageFileName = profileImagePath.substring(index + 1);
            }

        }
        cursorOwner.close();
        return resultString;


    }

    /**
     * Returns true when at least one ride row matches the given chat key, the owner's phone number
     * and admin_ind = 1. A failed query is reported through ErrorLogger and counts as no match.
     */
    private boolean isUserAdmin(String keyGroupChatKey){
        boolean isUserAdmin = false;
        String sqlQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? AND phoneno = ? AND admin_ind=1;";
        Cursor cursorRides=null;
        try {
            cursorRides = database.rawQuery(sqlQuery, new String[]{String.valueOf(keyGroupChatKey), String.valueOf(phoneNo)});
        } catch (SQLException e) {
            String sqlException = e.toString();
            ErrorLogger writeException = new ErrorLogger(phoneNo, "ERROR_LOCATION_17", "DetailedChats.java", "isUserAdmin()", sqlException, "SQL_SELECT_ERROR", sqlQuery);
            writeException.log();

        }
        // A null cursor, left by a failed query, is treated as zero rows.
        int recCount = cursorRides != null ? cursorRides.getCount() : 0;
        if (recCount > 0) {
            isUserAdmin = true;
        }
        if (cursorRides != null) {
            cursorRides.close();
        }

        return isUserAdmin;
    }



    /**
     * Clears and refills `rides` with accepted rides whose start date is after today, then
     * refreshes the adapter. Today is formatted as yyyy-MM-dd in the default time zone. Because
     * stored dates use the same zero-padded form, the SQL ">" compares them as text in date order.
     * Rides starting today are not included.
     */
    private void loadUpcomingRides() {

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date today = new Date(calendar.getTimeInMillis());
        SimpleDateFormat mysqlFormat = new SimpleDateFormat("yyyy-MM-dd"); // Date/time format that works with SQLite
        String todayMySQLDateFormat = mysqlFormat.format(today);

        rides.clear();

        String sqlQuery;
        String[] queryArgs;
        String rideStartDate, rideStartTime, rideEndDate, rideEndTime, rideDuration, rideStatus;
        String  rideItinerary, rideRules, rideCostPerPerson, rideInclusions, rideExclusions, rideGroupChatKey, rideGroupName, rideFinalPlaceName, moreInfo, cancelReason, groupImage, mainGroupName="";
        int ridersCount;
        double rideDistance, rideFinalPlaceLat, rideFinalPlaceLng;



        // The comparison ignores case, so "all" and "ALL" also select the owner-filtered query.
        if (mainGroupKey.equalsIgnoreCase("All")){

            // GROUP BY ride_group_name returns one row per group name. In SQLite, the other
            // selected columns then come from one row of that group, not from every row. Only rows
            // with admin_accepted = 1 are included, and they are ordered by start date, then by
            // start time.
            sqlQuery = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local WHERE " +
                    "ride_start_date > ? AND admin_accepted = 1 AND phoneno = ? GROUP BY ride_group_name" +
                    " ORDER BY datetime(ride_start_date), datetime(ride_start_time) ASC;";
            queryArgs = new String[]{todayMySQLDateFormat, String.valueOf(phoneNo)};

        } else {
            // Same query as above, but filtered by main_group_key instead of the owner's phone
            // number.
            sqlQuery = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local WHERE " +
                    "ride_start_date > ? AND admin_accepted = 1 AND main_group_key = ? GROUP BY ride_group_name" +
                    " ORDER BY datetime(ride_start_date), datetime(ride_start_time) ASC;";
            queryArgs = new String[]{todayMySQLDateFormat, mainGroupKey};
        }





        Cursor cursorRides = null;

        try {
            // A failing query is logged here. The list then stays empty and the adapter is not
            // notified.
            cursorRides = database.rawQuery(sqlQuery, queryArgs);
        } catch (SQLException e) {
            Log.e("UpcomingRidesFragment", "loadUpcomingRides query failed: " + sqlQuery, e);
        }

        // Each row becomes one RideDetails appended in query order. getColumnIndexOrThrow throws
        // if the table lacks any of the named columns.
        if (cursorRides != null && cursorRides.getCount() > 0) {
            while (cursorRides.moveToNext()) {
                // The displayed place is read from the ride_group_name column, the same column
                // used for rideGroupName below.
                rideFinalPlaceName = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_group_name"));
                rideStartDate = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_start_date"));
                rideStartTime = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_start_time"));
                rideEndDate = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_end_date"));
                rideEndTime = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_end_time"));
                rideFinalPlaceLat = cursorRides.getDouble(cursorRides.getColumnIndexOrThrow("ride_final_place_lat"));
                rideFinalPlaceLng = cursorRides.getDouble(cursorRides.getColumnIndexOrThrow("ride_final_place_lng"));
                rideDuration = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_duration"));
                rideDistance = cursorRides.getDouble(cursorRides.getColumnIndexOrThrow("ride_distance"));
                rideCostPerPerson = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_cost_per_person"));
                rideItinerary = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_itinerary"));
                rideRules = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_rules"));
                rideInclusions = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_inclusions"));
                rideExclusions = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_exclusions"));
                moreInfo = cursorRides.getString(cursorRides.getColumnIndexOrThrow("more_info"));
                ridersCount = cursorRides.getInt(cursorRides.getColumnIndexOrThrow("riders_count"));
                rideStatus = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_status"));
                cancelReason = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_cancel_reason"));
                rideGroupName = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_group_name"));
                rideGroupChatKey = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_group_chatkey"));
                groupImage = cursorRides.getString(cursorRides.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = cursorRides.getString(cursorRides.getColumnIndexOrThrow("main_group_image"));
                mainGroupName = cursorRides.getString(cursorRides.getColumnIndexOrThrow("main_group_name"));


                // Arguments must follow the constructor's parameter order: riders count after the
                // main group image, distance after more info, and latitude and longitude last.
                // Many parameters are Strings, so swapping two of them still compiles.
                RideDetails ride = new RideDetails(  rideFinalPlaceName,rideStartDate, rideStartTime, rideEndDate,  rideEndTime,  rideDuration,  rideCostPerPerson,  rideItinerary,
                        rideRules,rideInclusions,rideExclusions, rideGroupName, rideGroupChatKey, groupImage, mainGroupImage, ridersCount, mainGroupName, moreInfo, rideDistance, rideStatus, cancelReason,
                        rideFinalPlaceLat, rideFinalPlaceLng);
                rides.add(ride);

            }
            // One full refresh is made after the whole loop rather than one per inserted row.
            adapter.notifyDataSetChanged();


        }
        // The cursor is closed whether or not it returned rows.
        if (cursorRides != null) {
            cursorRides.close();
        }

    }

    /**
     * Carries a holder's click to the handler set by the adapter, together with the item's
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holds a reference to the fragment's `rides` list, not a copy, so getItemCount and binding
     * always read the current contents.
     */
    private class UpcomingRidesAdapter extends RecyclerView.Adapter<RideViewHolder> {

        Context context;
        ArrayList<RideDetails> rides;

        private UpcomingRidesAdapter(Context context, ArrayList<RideDetails> rideS) {
            this.context = context;
            this.rides = rideS;
        }

        @Override
        public RideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View groupsView;
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // and leaves attaching to RecyclerView.
            groupsView = LayoutInflater.from(context).inflate(R.layout.group_rides_overview_layout, parent, false);
            return new RideViewHolder(groupsView);
        }


        @Override
        public int getItemViewType(int position) {

            int q = position; // position here refers to index of list
            return q;

        }


        /**
         * Reads the item at this position, starts its image load, formats its dates and fills the
         * four text views. It then installs a fresh click listener, so a recycled holder always
         * handles clicks with the current handler.
         */
        @Override
        public void onBindViewHolder(RideViewHolder holder, int position) {

            String rideToDate = "";

            String place = rides.get(position).place;
            String startDate = rides.get(position).startDate;
            String startTime = rides.get(position).startTime;
            String endDate = rides.get(position).endDate;
            String endTime = rides.get(position).endTime;
            double finalLat = rides.get(position).latitude;
            double finalLng = rides.get(position).longitude;
            String duration = rides.get(position).duration;
            double distance = rides.get(position).distance;
            String costPerPerson = rides.get(position).costPerPerson;
            String itinerary = rides.get(position).itinerary;
            String rules = rides.get(position).rules;
            String inclusions = rides.get(position).inclusions;
            String exclusions = rides.get(position).exclusions;
            String moreInfo = rides.get(position).moreInfo;
            int ridersCount = rides.get(position).ridersCount;
            String rideStatus = rides.get(position).status;
            String cancelReason = rides.get(position).cancelReason;
            String rideGroupName = rides.get(position).groupName;
            String rideGroupChatKey = rides.get(position).groupChatKey;
            String rideGroupImage = rides.get(position).groupImage;
            String mainGroupImage = rides.get(position).mainGroupImage;
            String mainGroupName = rides.get(position).mainGroupName;


            holder.imageView.setClipToOutline(true);

            // Turns off Glide's transition animation, allows memory caching, caches on disk with
            // DiskCacheStrategy.ALL and shows the placeholder drawable while loading.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);


            // Glide.with(fragment) ties the request to the fragment's lifecycle, so loads stop
            // when the fragment does.
            com.bumptech.glide.Glide.with(UpcomingRidesFragment.this)
                    .load(rideGroupImage)
                    .apply(options)
                    .into(holder.imageView);


            // Stored values use yyyy-MM-dd and HH:mm. Times are reformatted to 12-hour form, so
            // "14:30" becomes "2:30 PM" with an English-locale AM/PM marker, and dates become
            // "weekday, day month-year".
            SimpleDateFormat jdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat ndfTime = new SimpleDateFormat("HH:mm");
            SimpleDateFormat ndfTime12 = new SimpleDateFormat("h:mm a");
            SimpleDateFormat ndfDate = new SimpleDateFormat("E, dd MMM-yyyy");

            String date = "";
            String time = "";

            String rideToTime = "";

            // All four conversions share one try block. If any parse fails, the values after it
            // stay empty strings: a bad startTime also leaves both displayed dates blank.
            try {
                Date datefinal = ndfTime.parse(startTime);

                time = ndfTime12.format(datefinal);

                Date date_ = jdf.parse(startDate);
                date = ndfDate.format(date_);

                Date dateFromTime_ = ndfTime.parse(endTime);
                rideToTime = ndfTime12.format(dateFromTime_);

                Date dateTo = jdf.parse(endDate);
                rideToDate = ndfDate.format(dateTo);
            }
            catch (Exception e){

            }

            holder.placeView.setText(place);
            holder.startDateView.setText(date);
            holder.endDateView.setText(rideToDate);
            // The stored duration is shown with a " Days" suffix, so "3" becomes "3 Days".
            holder.durationView.setText(duration + " " + "Days") ;


                // The position passed to this handler comes from the holder at click time, not
                // from the bind call. The local variables inside the handler shadow those of the
                // enclosing method.
                holder.setClickListener(new UpcomingRidesFragment.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        String place = rides.get(position).place;
                        String startDate = rides.get(position).startDate;
                        String startTime = rides.get(position).startTime;
                        String endDate = rides.get(position).endDate;
                        String endTime = rides.get(position).endTime;
                        double finalLat = rides.get(position).latitude;
                        double finalLng = rides.get(position).longitude;
                        String duration = rides.get(position).duration;
                        double distance = rides.get(position).distance;
                        String costPerPerson = rides.get(position).costPerPerson;
                        String itinerary = rides.get(position).itinerary;
                        String rules = rides.get(position).rules;
                        String inclusions = rides.get(position).inclusions;
                        String exclusions = rides.get(position).exclusions;
                        String moreInfo = rides.get(position).moreInfo;
                        int ridersCount = rides.get(position).ridersCount;
                        String rideStatus = rides.get(position).status;
                        String cancelReason = rides.get(position).cancelReason;
                        String rideGroupName = rides.get(position).groupName;
                        String rideGroupChatKey = rides.get(position).groupChatKey;
                        String rideGroupImage = rides.get(position).groupImage;
                        String mainGroupImage = rides.get(position).mainGroupImage;
                        String mainGroupName = rides.get(position).mainGroupName;

                        int adminIndicator = 0;
                        // The admin lookup is a synchronous database query run on each tap.
                        if (isUserAdmin(rideGroupChatKey)){
                            adminIndicator = 1;
                        }


                        // "keyGroupName" carries the main group name, and "rideGroupName" carries
                        // the ride's group name. "mainGroupAdminIndicator" is 1 for an admin and 0
                        // otherwise.
                        Intent i = new Intent(getActivity(), GroupRideRSVP.class);
                        i.putExtra("callingActivity", "GroupRidesOverview");
                        i.putExtra("keychatKey", rideGroupChatKey);
                        i.putExtra("keyGroupName", mainGroupName);
                        i.putExtra("rideToPlace", place);
                        i.putExtra("rideStartDate", startDate);
                        i.putExtra("rideStartTime", startTime);
                        i.putExtra("rideEndDate", endDate);
                        i.putExtra("rideEndTime", endTime);
                        i.putExtra("rideLat", finalLat);
                        i.putExtra("rideLng", finalLng);
                        i.putExtra("rideDuration", duration);
                        i.putExtra("rideDistance", distance);
                        i.putExtra("rideCostPerPerson", costPerPerson);
                        i.putExtra("rideItinerary", itinerary);
                        i.putExtra("rideRules", rules);
                        i.putExtra("rideInclusions", inclusions);
                        i.putExtra("rideExclusions", exclusions);
                        i.putExtra("moreInfo", moreInfo);
                        i.putExtra("rideNoOfRiders", ridersCount);
                        i.putExtra("rideStatus", rideStatus);
                        i.putExtra("rideCancelReason", cancelReason);
                        i.putExtra("rideGroupName", rideGroupName);
                        i.putExtra("rideGroupChatKey", rideGroupChatKey);
                        i.putExtra("rideGroupImage", rideGroupImage);
                        i.putExtra("mainGroupImage", mainGroupImage);
                        i.putExtra("mainGroupAdminIndicator", adminIndicator);
                        startActivity(i);

                    }
                });


            }


            @Override
        public int getItemCount() {
            return rides.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

    }


    /////////////////VIEWHOLDER//////////////////////

    private class RideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Null until the adapter calls setClickListener during binding.
         */
        UpcomingRidesFragment.OnItemClickListener clickListener;
        TextView placeView;
        TextView startDateView;
        TextView endDateView;
        TextView durationView;
        ImageView imageView;


        public void setClickListener(UpcomingRidesFragment.OnItemClickListener ic) {
            clickListener = ic;

        }


        @Override
        public void onClick(View v) {


            // getLayoutPosition gives the row's position in the current layout, which the handler
            // uses to index `rides`.
            clickListener.onItemClick(v, getLayoutPosition());


        }

        /**
         * The child views are looked up once per holder and reused on every bind. The whole row
         * view is made clickable through this holder.
         */
        private RideViewHolder(View itemView) {
            super(itemView);

            placeView = (TextView) itemView.findViewById(R.id.textView_group_rides_place);
            startDateView = (TextView) itemView.findViewById(R.id.textView_group_rides_startDate_value);
            endDateView = (TextView) itemView.findViewById(R.id.textView_group_rides_endDate_value);
            durationView = (TextView) itemView.findViewById(R.id.textView_group_rides_duration_value);
            imageView = (ImageView) itemView.findViewById(R.id.imageView_rides_list_overview);


            itemView.setOnClickListener(this);

        }
    }

    /**
     * Plain holder for one ride row. Its private fields are read directly by the adapter and the
     * click handler, which is allowed because all of them are nested in the same outer class.
     */
    private class RideDetails {

        private String place, startDate, startTime, endDate, endTime, duration, costPerPerson,
                itinerary, rules, inclusions, exclusions, groupName, groupChatKey, groupImage, mainGroupImage, mainGroupName, moreInfo, status, cancelReason;
        private int ridersCount;
        private double distance, latitude, longitude;

        /**
         * Copies each argument into its field. The parameter order differs from the field
         * declaration order, so mapping goes by name, not by position.
         */
        private RideDetails(String rideToPlace, String rideStartDate, String rideStartTime, String rideEndDate,
                            String rideEndTime, String rideDuration, String rideCostPerPerson, String rideItinerary, String rideRules, String rideInclusions,
                            String rideExclusions, String rideGroupName, String rideGroupChatKey, String rideGroupImage, String mainGroupImage, int noOfRiders,
                            String mainGroupName, String moreInfo, double rideDistance, String rideStatus, String rideCancelReason, double finalLat, double finalLng){

            this.place = rideToPlace;
            this.startDate = rideStartDate;
            this.startTime = rideStartTime;
            this.endDate = rideEndDate;
            this.endTime = rideEndTime;
            this.duration = rideDuration;
            this.costPerPerson = rideCostPerPerson;
            this.itinerary = rideItinerary;
            this.rules = rideRules;
            this.inclusions = rideInclusions;
            this.exclusions = rideExclusions;
            this.groupName = rideGroupName;
            this.groupChatKey = rideGroupChatKey;
            this.groupImage = rideGroupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = noOfRiders;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.status = rideStatus;
            this.cancelReason = rideCancelReason;
            this.distance = rideDistance;
            this.latitude = finalLat;
            this.longitude = finalLng;

        }
    }

}
