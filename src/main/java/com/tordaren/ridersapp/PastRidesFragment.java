/*
 * Lists the signed-in owner's finished group rides from the local SQLite database in a
 * RecyclerView, and opens GroupRideRSVP for a tapped ride. onCreateView opens the database and
 * reads the owner's phone with loadOwnerProfile. It then wires the adapter to the shared rides
 * list and calls loadPastRides, which fills that list from a query and notifies the adapter.
 * RideViewHolder forwards taps through OnItemClickListener to a handler set in onBindViewHolder,
 * which checks admin status with isUserAdmin6 and copies the ride's fields into intent extras. The
 * database is closed in onDestroyView and reopened on the next onCreateView.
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
 * A simple {@link Fragment} subclass.
 */
public class PastRidesFragment extends Fragment {
    /**
     * Shares the rides list instance, so changes that loadPastRides makes to the list are what the
     * adapter shows.
     */
    private RidesAdapter adapter;
    private SQLiteDatabase database;
    private String profileImagePath;
    /**
     * Cleared at the start of each loadPastRides call before rows are added.
     */
    private ArrayList<GroupRideData> rides;
    private RecyclerView recyclerView;
    /**
     * The owner's phone from loadOwnerProfile; it is bound into every ride and admin query, so it
     * must be loaded before those run.
     */
    private String userPhone;
    /**
     * Either All, which spans every main group, or a main_group_key value that filters the rides;
     * it comes from the keyMainGroupKey argument.
     */
    private String mainGroupKey;


    public PastRidesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mainGroupKey stays null, and loadPastRides calls equalsIgnoreCase on
        // it, so callers must pass keyMainGroupKey.
        if (getArguments() != null) {
            mainGroupKey = getArguments().getString("keyMainGroupKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_past_rides, container, false);
        // Opened for each view; onDestroyView closes it.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        // Must run before loadPastRides, because that query binds userPhone.
        loadOwnerProfile();

        rides = new ArrayList<>();

        recyclerView=(RecyclerView)view.findViewById(R.id.past_rides_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Change animations run for 250 ms; the animator is already attached, so setting it again
        // below keeps the same object.
        itemAnimator.setChangeDuration(250);

        recyclerView.setItemAnimator(itemAnimator);

        // The adapter must exist before loadPastRides, which calls notifyDataSetChanged on it.
        adapter = new RidesAdapter(getActivity(), rides);

        recyclerView.setAdapter(adapter);

        loadPastRides();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (database != null) {
            // Paired with the open in onCreateView, so each view lifetime holds one connection.
            database.close();
        }
    }


    /**
     * Binds GroupRideData entries to rows inflated from group_rides_overview_layout.
     */
    private class RidesAdapter extends RecyclerView.Adapter<RideViewHolder> {
        Context context;
        ArrayList<GroupRideData> rides;

        private RidesAdapter(Context context,ArrayList<GroupRideData> rides)
        {
            this.context=context;
            this.rides=rides;
        }

        @Override
        public RideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater=LayoutInflater.from(context);
            View view=inflater.inflate(R.layout.group_rides_overview_layout,parent,false);

            RideViewHolder viewHolder=new RideViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RideViewHolder holder, int position) {
            String place;
            String startDate,startTime,endDate,endTime,duration;
            double distance,latitude,longitude;
            String costPerPerson,itinerary,rules,inclusions,exclusions,moreInfo;
            String groupName,groupChatKey,groupImage,mainGroupImage,mainGroupName,rideStatus,rideCancelReason;
            int ridersCount;

            place=rides.get(position).place;
            startDate=rides.get(position).startDate;
            startTime=rides.get(position).startTime;
            endDate=rides.get(position).endDate;
            endTime=rides.get(position).endTime;
            duration=rides.get(position).duration;
            distance=rides.get(position).distance;
            costPerPerson=rides.get(position).costPerPerson;
            itinerary=rides.get(position).itinerary;
            rules=rides.get(position).rules;
            inclusions=rides.get(position).inclusions;
            exclusions=rides.get(position).exclusions;
            moreInfo=rides.get(position).moreInfo;
            ridersCount=rides.get(position).ridersCount;
            rideStatus=rides.get(position).status;
            rideCancelReason=rides.get(position).cancelReason;
            groupName=rides.get(position).groupName;
            groupChatKey=rides.get(position).groupChatKey;
            groupImage=rides.get(position).groupImage;
            mainGroupImage=rides.get(position).mainGroupImage;
            mainGroupName=rides.get(position).mainGroupName;

            // Clipping to the outline makes the image follow the shape of the view's background.
            holder.imageView.setClipToOutline(true);
            // Glide keeps the image in memory, caches both the source and the transformed version
            // on disk, and shows the placeholder drawable without a fade until loading finishes.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);

            com.bumptech.glide.Glide.with(PastRidesFragment.this)
                    .load(groupImage)
                    .apply(options)
                    .into(holder.imageView);

            // Stored dates are yyyy-MM-dd and times are HH:mm; they are shown as E, dd MMM-yyyy
            // and h:mm a, so a start time of 14:30 becomes 2:30 PM, with AM/PM text from the
            // device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            SimpleDateFormat inputTimeFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat outputTimeFormat = new SimpleDateFormat("h:mm a");

            SimpleDateFormat outputDateFormat = new SimpleDateFormat("E, dd MMM-yyyy");

            String startDateString="";
            String startTimeString="";
            String endDateString="";
            String endTimeString="";

            // All four conversions share one try, so the first parse failure leaves that string
            // and every later one empty; for example, an unparseable end time keeps both start
            // strings but leaves the end date blank.
            try{
                Date dateObject = inputTimeFormat.parse(startTime);
                startTimeString = outputTimeFormat.format(dateObject);
                Date dateObject1=df.parse(startDate);
                startDateString=outputDateFormat.format(dateObject1);

                dateObject = inputTimeFormat.parse(endTime);
                endTimeString= outputTimeFormat.format(dateObject);
                dateObject1=df.parse(endDate);
                endDateString=outputDateFormat.format(dateObject1);

            }catch(Exception e)
            {}

            holder.placeView.setText(place);
            holder.startDateView.setText(startDateString);
            holder.endDateView.setText(endDateString);
            // duration is stored as text, so a value of 3 renders as 3 Days.
            holder.durationView.setText(duration +" Days");
            // The listener is replaced on every bind and looks up the ride at the position the
            // holder reports when tapped, not the position it was bound with.
            holder.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    String place,startDate,startTime,endDate,endTime,duration;
                    double distance,latitude,longitude;
                    String costPerPerson,itinerary,rules,inclusions,exclusions,moreInfo;
                    String groupName,groupChatKey,groupImage,mainGroupImage,mainGroupName,status,cancelReason;
                    int ridersCount;
                    boolean ownerAdmin;

                    place=rides.get(pos).place;


                    startDate=rides.get(pos).startDate;
                    startTime=rides.get(pos).startTime;
                    endDate=rides.get(pos).endDate;
                    endTime=rides.get(pos).endTime;
                    latitude=rides.get(pos).latitude;
                    longitude=rides.get(pos).longitude;
                    duration=rides.get(pos).duration;
                    distance=rides.get(pos).distance;
                    costPerPerson=rides.get(pos).costPerPerson;
                    itinerary=rides.get(pos).itinerary;
                    rules=rides.get(pos).rules;
                    inclusions=rides.get(pos).inclusions;
                    exclusions=rides.get(pos).exclusions;
                    moreInfo=rides.get(pos).moreInfo;
                    ridersCount=rides.get(pos).ridersCount;
                    status=rides.get(pos).status;
                    cancelReason=rides.get(pos).cancelReason;
                    groupName=rides.get(pos).groupName;
                    groupChatKey=rides.get(pos).groupChatKey;
                    groupImage=rides.get(pos).groupImage;
                    mainGroupImage=rides.get(pos).mainGroupImage;
                    mainGroupName=rides.get(pos).mainGroupName;

                    // The owner counts as admin when a row exists for this ride's chat key with
                    // admin_ind 1; the result is passed on as 1 or 0.
                    ownerAdmin=isUserAdmin6(groupChatKey);

                    int mainGroupAdminInd=ownerAdmin ? 1 : 0;

                    // GroupRideRSVP receives every ride field as extras; keyGroupName carries the
                    // main group name, while rideGroupName carries the ride's own group name.
                    Intent intent = new Intent(getActivity(), GroupRideRSVP.class);
                    intent.putExtra("callingActivity", "GroupRidesOverview");
                    intent.putExtra("keychatKey",groupChatKey);
                    intent.putExtra("keyGroupName",mainGroupName);
                    intent.putExtra("rideToPlace",place);
                    intent.putExtra("rideStartDate",startDate);
                    intent.putExtra("rideStartTime",startTime);
                    intent.putExtra("rideEndDate",endDate);
                    intent.putExtra("rideEndTime",endTime);
                    intent.putExtra("rideLat",latitude);
                    intent.putExtra("rideLng",longitude);
                    intent.putExtra("rideDuration",duration);
                    intent.putExtra("rideDistance",distance);
                    intent.putExtra("rideCostPerPerson",costPerPerson);
                    intent.putExtra("rideItinerary",itinerary);
                    intent.putExtra("rideRules",rules);
                    intent.putExtra("rideInclusions",inclusions);
                    intent.putExtra("rideExclusions",exclusions);
                    intent.putExtra("moreInfo",moreInfo);
                    intent.putExtra("rideNoOfRiders",ridersCount);
                    intent.putExtra("rideStatus",status);
                    intent.putExtra("rideCancelReason",cancelReason);
                    intent.putExtra("rideGroupName",groupName);
                    intent.putExtra("rideGroupChatKey",groupChatKey);
                    intent.putExtra("rideGroupImage",groupImage);
                    intent.putExtra("mainGroupImage",mainGroupImage);
                    intent.putExtra("mainGroupAdminIndicator",mainGroupAdminInd);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemViewType(int position) {
            return position;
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
    /**
     * Callback from RideViewHolder to the handler that onBindViewHolder installs.
     */
    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }

    /**
     * Holds the row's text and image views and turns clicks on the whole row into
     * OnItemClickListener calls.
     */
    private class RideViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        OnItemClickListener clickListener;
        TextView placeView,startDateView,endDateView,durationView;
        ImageView imageView;

        public void setItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;

        }

        @Override
        public void onClick(View v) {

            // getLayoutPosition gives the row's current place in the layout; clickListener is set
            // during binding, before the row can be tapped.
            clickListener.onItemClick(v, getLayoutPosition());

        }

        private RideViewHolder(View itemView) {
            super(itemView);
            placeView=(TextView)itemView.findViewById(R.id.textView_group_rides_place);
            startDateView=(TextView)itemView.findViewById(R.id.textView_group_rides_startDate_value);
            endDateView=(TextView)itemView.findViewById(R.id.textView_group_rides_endDate_value);
            durationView=(TextView)itemView.findViewById(R.id.textView_group_rides_duration_value);
            imageView=(ImageView)itemView.findViewById(R.id.imageView_rides_list_overview);

            itemView.setOnClickListener(this);

        }
    }

    /**
     * Holds one query row; because the class is nested, the adapter and click handler read its
     * private fields directly.
     */
    private class GroupRideData {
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
        private String groupChatKey;
        private String groupImage;
        private String mainGroupImage;
        private int ridersCount;
        private String mainGroupName;
        private String moreInfo;
        private double distance;
        private String status;
        private String cancelReason;
        private double latitude;
        private double longitude;


        private GroupRideData(String place, String startDate, String startTime,
                              String endDate, String endTime, String duration,
                              String costPerPerson, String itinerary,
                              String rules, String inclusions, String exclusions,
                              String groupName, String groupChatKey,
                              String groupImage, String mainGroupImage,
                              int ridersCount, String mainGroupName,
                              String moreInfo, double distance, String status,String cancelReason,
                              double latitude, double longitude) {
            this.place = place;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.duration = duration;
            this.costPerPerson=costPerPerson;
            this.itinerary=itinerary;
            this.rules=rules;
            this.inclusions=inclusions;
            this.exclusions=exclusions;
            this.groupName=groupName;
            this.groupChatKey=groupChatKey;
            this.groupImage=groupImage;
            this.mainGroupImage=mainGroupImage;
            this.ridersCount=ridersCount;
            this.mainGroupName=mainGroupName;
            this.moreInfo=moreInfo;
            this.distance=distance;
            this.status=status;
            this.cancelReason=cancelReason;
            this.latitude=latitude;
            this.longitude=longitude;

        }
    }

    /**
     * Reads the first row of ridersapp_owner_table_local into userPhone and profileImagePath, and
     * returns an empty string in both branches. If the table is empty, both fields keep their
     * previous values, null on first use, and later queries then bind the text null through
     * String.valueOf.
     */
    private String loadOwnerProfile(){
        String status="";
        Cursor cur=null;
        String sqlStatement="SELECT * FROM ridersapp_owner_table_local;";
        cur=database.rawQuery(sqlStatement, null);

        if(cur.getCount()>0)
        {
            // Only the first row is used; the count check above guarantees that it exists.
            cur.moveToNext();
            userPhone=cur.getString(cur.getColumnIndexOrThrow("phoneno"));
            String username=cur.getString(cur.getColumnIndexOrThrow("username"));
            String filePath=cur.getString(cur.getColumnIndexOrThrow("profile_image_path"));
            profileImagePath=filePath;

            if(filePath!=null){
                int l=filePath.lastIndexOf("/");
                String fileEName=filePath.substring(l + 1);
            }

            status="";
        }

        cur.close();
        return status;
    }

    /**
     * Returns true when any row matches the chat key, the owner's phone and admin_ind 1. If the
     * query throws, the error is recorded through ErrorLogger with fixed location labels and the
     * SQL text.
     */
    private boolean isUserAdmin6(String groupChatKey)
    {
        String sqlStatement="SELECT * FROM ridersapp_group_ride_details_table_local WHERE " +
                "ride_group_chatkey = ?" + " AND "
                + "phoneno = ?" + " AND "
                + "admin_ind="+"1"
                + ";";
        Cursor cur=null;

        try {
            cur = database.rawQuery(sqlStatement, new String[]{String.valueOf(groupChatKey), String.valueOf(userPhone)});
        }catch(SQLException e)
        {
            String errorMessage=e.toString();
            String errorLocation="ERROR_LOCATION_17";
            String FILE_NAME="DetailedChats.java";
            String FUNCTION_NAME="isUserAdmin()";
            ErrorLogger obj = new ErrorLogger(userPhone,errorLocation,
                    FILE_NAME,FUNCTION_NAME,errorMessage,
                    "SQL_SELECT_ERROR",sqlStatement);
            obj.log();
        }

        boolean isUserAdmin=(cur.getCount()>0);
        cur.close();
        return isUserAdmin;
    }


    /**
     * Rebuilds rides from rides that ended before today, with admin_accepted 1 and the owner's
     * phone, optionally limited to mainGroupKey. It keeps one row per ride_group_name, with the
     * newest start date first.
     */
    private void loadPastRides()
    {
        String sqlStatement="";
        String[] selectionArgs;

        Calendar cal  = Calendar.getInstance(TimeZone.getDefault());
        long milis = cal.getTimeInMillis();
        Date date = new Date(milis);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
        // Today in the default time zone as yyyy-MM-dd. Because these strings are zero-padded, SQL
        // text comparison orders them like dates, so a ride ending yesterday sorts below today,
        // and one ending today is equal and is left out.
        String currentDate = df2.format(date);
        Cursor cur=null;

        rides.clear();

        // All, in any letter case, drops the main_group_key filter; the two statements differ only
        // in that clause and its third argument.
        if(mainGroupKey.equalsIgnoreCase("All"))
        {
            // GROUP BY ride_group_name returns one row per name, and datetime() lets SQLite order
            // by the start date's value.
            sqlStatement = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local WHERE " +
                    "ride_end_date" +" < ?"  + " AND "+
                    "admin_accepted = " + "1" + " AND "+
                    "phoneno = ?" +
                    " GROUP BY ride_group_name" +
                    " ORDER BY datetime(ride_start_date)"+" DESC" +
                    ";";
            selectionArgs = new String[]{currentDate, String.valueOf(userPhone)};

        }else{

            sqlStatement = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local WHERE " +
                    "ride_end_date" +" < ?"  + " AND "+
                    "admin_accepted = " + "1" + " AND "+
                    "phoneno = ?" + " AND "+
                    "main_group_key = ?"+
                    " GROUP BY ride_group_name" +
                    " ORDER BY datetime(ride_start_date)"+" DESC" +
                    ";";
            selectionArgs = new String[]{currentDate, String.valueOf(userPhone), mainGroupKey};
        }

        // On an SQL error cur stays null, and the checks below leave the list empty.
        try {
            cur = database.rawQuery(sqlStatement, selectionArgs);
        }catch(SQLException e)
        {
        }

        if(cur!=null && cur.getCount()>0) {
            while(cur.moveToNext())
            {
                String place,startDate,startTime,endDate,endTime,duration;
                double latitude,longitude,distance;
                String costPerPerson,itinerary,rules,inclusions,exclusions,moreInfo;
                String groupName,groupChatKey,groupImage,mainGroupImage,mainGroupName;
                String status,cancelReason;
                int ridersCount;

                // place and groupName both come from the ride_group_name column.
                place=cur.getString(cur.getColumnIndexOrThrow("ride_group_name"));
                startDate=cur.getString(cur.getColumnIndexOrThrow("ride_start_date"));
                startTime=cur.getString(cur.getColumnIndexOrThrow("ride_start_time"));
                endDate=cur.getString(cur.getColumnIndexOrThrow("ride_end_date"));
                endTime=cur.getString(cur.getColumnIndexOrThrow("ride_end_time"));
                duration=cur.getString(cur.getColumnIndexOrThrow("ride_duration"));
                latitude=cur.getDouble(cur.getColumnIndexOrThrow("ride_final_place_lat"));
                longitude=cur.getDouble(cur.getColumnIndexOrThrow("ride_final_place_lng"));
                distance=cur.getDouble(cur.getColumnIndexOrThrow("ride_distance"));
                costPerPerson=cur.getString(cur.getColumnIndexOrThrow("ride_cost_per_person"));
                itinerary=cur.getString(cur.getColumnIndexOrThrow("ride_itinerary"));
                rules=cur.getString(cur.getColumnIndexOrThrow("ride_rules"));
                inclusions=cur.getString(cur.getColumnIndexOrThrow("ride_inclusions"));
                exclusions=cur.getString(cur.getColumnIndexOrThrow("ride_exclusions"));
                moreInfo=cur.getString(cur.getColumnIndexOrThrow("more_info"));
                ridersCount=cur.getInt(cur.getColumnIndexOrThrow("riders_count"));
                status=cur.getString(cur.getColumnIndexOrThrow("ride_status"));
                cancelReason=cur.getString(cur.getColumnIndexOrThrow("ride_cancel_reason"));
                groupName=cur.getString(cur.getColumnIndexOrThrow("ride_group_name"));
                groupChatKey=cur.getString(cur.getColumnIndexOrThrow("ride_group_chatkey"));
                groupImage=cur.getString(cur.getColumnIndexOrThrow("ride_group_image"));
                mainGroupImage=cur.getString(cur.getColumnIndexOrThrow("main_group_image"));
                mainGroupName=cur.getString(cur.getColumnIndexOrThrow("main_group_name"));

                GroupRideData data = new GroupRideData(place,startDate,startTime,endDate,endTime,
                        duration,costPerPerson,itinerary,rules,inclusions,exclusions,groupName,
                        groupChatKey,groupImage,mainGroupImage,ridersCount,mainGroupName,moreInfo,
                        distance,status,cancelReason,latitude,longitude);

                rides.add(data);
            }

            // Called only when the query returned rows.
            adapter.notifyDataSetChanged();

        }

        if(cur!=null) {
            cur.close();
        }

    }
}
