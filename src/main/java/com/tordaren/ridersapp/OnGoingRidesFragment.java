/*
 * Shows the owner's rides that are in progress today. It reads rows from a local SQLite table,
 * optionally filtered by main group, and lists them in a RecyclerView. onCreateView opens the
 * database, then reads the owner's phone number from the owner table, then builds the list and
 * adapter, and only then loads the rides. That order matters because the ride query filters on
 * that phone number and loading the rides notifies the adapter. Tapping a row runs a fresh admin
 * check for that ride chat and starts GroupRideRSVP with the ride's fields as extras.
 * onDestroyView closes the database that onCreateView opened.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OnGoingRidesFragment extends Fragment
{
    /**
     * This is the same list object the adapter holds. loadRides clears and refills it in place,
     * and the adapter sees the new rows once notified. It is created in onCreateView before the
     * adapter.
     */
    private ArrayList<RideDetails> rides;
    private RecyclerView recyclerView;
    private RideOverviewAdapter adapter;
    /**
     * The value "All", in any case, turns off the main-group filter in loadRides; any other value
     * is matched against main_group_key. It is set only from the "keyMainGroupKey" argument in
     * onCreate, and loadRides reads it without a null check.
     */
    private String mainGroupKey;
    /**
     * Read by loadOwnerProfile. loadRides and isUserAdmin5 both use it as the phoneno filter, so
     * the owner profile must be loaded before either runs.
     */
    private String phoneNumber;
    /**
     * Opened in each onCreateView and closed in onDestroyView; every query in this class runs
     * between those two points.
     */
    private SQLiteDatabase database;
    private String profileImagePath;


    /**
     * Returns true when at least one row marks the owner as admin (admin_ind=1) for the given ride
     * chat key. If the query throws SQLException, the error is logged and the cursor stays null,
     * so the method returns false instead of throwing.
     */
    private boolean isUserAdmin5(String rideGroupChatKey)
    {
        Cursor cursor = null;
        String query =
            "SELECT * " +
                "FROM ridersapp_group_ride_details_table_local " +
                "WHERE ride_group_chatkey = ? " +
                "AND phoneno = ? " +
                "AND admin_ind=1;";
        try
        {
            cursor = database.rawQuery(query,new String[]{String.valueOf(rideGroupChatKey),
                                                          String.valueOf(phoneNumber)});
        }
        catch(SQLException e)
        {
            String st = e.toString();
            // Records the exception text, a location tag, the error kind and the failing query
            // text.
            ErrorLogger errorLogger = new ErrorLogger(phoneNumber,"ERROR_LOCATION_17",
                                                      "DetailedChats.java","isUserAdmin()",
                                                      st,"SQL_SELECT_ERROR",query);
            errorLogger.log();
        }
        boolean isAdmin = cursor != null && cursor.getCount() > 0;
        if(cursor != null)
        {
            cursor.close();
        }
        return isAdmin;
    }


    //function used to load rides
    private void loadRides()
    {
        //Cursor to hold the query result
        Cursor cursor = null;
        // Takes today's date in the device's default time zone, which the query compares against
        // the ride dates.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date currentDate = new Date(calendar.getTimeInMillis());
        //Query to fetch the required information from the database
        SimpleDateFormat simpleDateFormat;
        String queryString;
        String[] queryArgs;
        String currentDateString;

        // Strings in yyyy-MM-dd form sort alphabetically in date order. So the text comparisons
        // pick rides that start on or before today and end on or after today, provided the columns
        // use the same format.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        currentDateString = simpleDateFormat.format(currentDate);
        // Clearing first means each call replaces the list rather than adding to it.
        rides.clear();


        // The two query variants differ only in the extra main_group_key condition and its fourth
        // argument.
        if(mainGroupKey.equalsIgnoreCase("All"))
        {
            // GROUP BY ride_group_name keeps one row per ride name, and SQLite fills the other
            // columns from one row of each group. Only rows with admin_accepted = 1 for the
            // owner's phone qualify. Rows are sorted by start date, then start time.
            queryString =
                "SELECT " +
                    "DISTINCT(ride_group_name), " +
                "* FROM ridersapp_group_ride_details_table_local " +
                    "WHERE " +
                    "ride_start_date <= ? " +
                    "AND ride_end_date >= ? " +
                    "AND admin_accepted = 1 " +
                    "AND phoneno = ? " +
                "GROUP BY ride_group_name " +
                "ORDER BY datetime(ride_start_date), datetime(ride_start_time) ASC;";
            queryArgs = new String[]{currentDateString, currentDateString,
                                     String.valueOf(phoneNumber)};
        }
        else{
            queryString =
                "SELECT " +
                    "DISTINCT(ride_group_name), " +
                    "* FROM ridersapp_group_ride_details_table_local " +
                "WHERE " +
                    "ride_start_date <= ? " +
                    "AND ride_end_date >= ? " +
                    "AND admin_accepted = 1 " +
                    "AND phoneno = ? " +
                    "AND main_group_key = ? " +
                "GROUP BY ride_group_name " +
                "ORDER BY datetime(ride_start_date), datetime(ride_start_time) ASC;";
            queryArgs = new String[]{currentDateString, currentDateString,
                                     String.valueOf(phoneNumber), mainGroupKey};
        }
        // If SQLException is thrown, cursor stays null and nothing is added to the list.
        try
        {
            cursor = database.rawQuery(queryString,queryArgs);
        }
        catch (SQLException e)
        {

        }


        // Each row becomes one RideDetails, added in query order, which is the order the list
        // shows. Columns are looked up by name, so getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is absent.
        if(cursor != null && cursor.getCount() > 0)
        {
            while(cursor.moveToNext())
            {
                String rideGroupName =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideStartDate =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
                String rideStartTime =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_start_time"));
                String rideEndDate =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
                String rideEndTime =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_end_time"));
                double latitude =
                    cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double longitude =
                    cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lng"));
                String duration =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
                double distance =
                    cursor.getDouble(cursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_exclusions"));
                String moreInfo =
                    cursor.getString(cursor.getColumnIndexOrThrow("more_info"));
                int noOfRiders =
                    cursor.getInt(cursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_status"));
                String rideCancelReason =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName2 =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupChatKey =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage =
                    cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage =
                    cursor.getString(cursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName =
                    cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                // Arguments are positional. rideGroupName2 reads the same column as rideGroupName,
                // so groupName always equals rideGroupName.
                RideDetails rideDetails =
                    new RideDetails(rideGroupName,rideStartDate,rideStartTime,rideEndDate,
                                    rideEndTime,duration,costPerPerson,itinerary,
                                    rules,inclusions,exclusions,
                                    rideGroupName2,rideGroupChatKey,rideGroupImage,
                                    mainGroupImage,noOfRiders, mainGroupName, moreInfo,
                                    distance, rideStatus, rideCancelReason,
                                    latitude, longitude);
                rides.add(rideDetails);
            }
            // The adapter is notified only when rows were found. loadRides runs once, from
            // onCreateView, on a freshly created empty list, so an empty result needs no refresh.
            adapter.notifyDataSetChanged();
        }
        if(cursor != null)
        {
            cursor.close();
        }
    }

    /**
     * Copies the first row of the owner table into phoneNumber and profileImagePath. An empty
     * table leaves both as they were, which is null on first load. The returned string is always
     * empty, and onCreateView ignores it.
     */
    private String loadOwnerProfile()
    {
        Cursor cursor = null;
        String query;
        String userName;

        //Fetch the locally stored profile information of the user
        query =  "SELECT * FROM ridersapp_owner_table_local;";
        cursor = database.rawQuery(query, null);

        //If the query returned a row, read the owner's details
        if(cursor.getCount() > 0)
        {
            cursor.moveToNext();
            phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
            userName = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow
                ("profile_image_path"));
            if(profileImagePath != null)
            {
                int position = profileImagePath.lastIndexOf("/");
                String profileImageName = profileImagePath.substring(position + 1);
            }
        }
        cursor.close();
        return "";
    }

    /**
     * This interface is used to handle recyclerView click
     */
    public interface OnItemClickListener
    {
        /**
         * position is the holder's layout position at the moment of the click, passed on from
         * RideViewHolder.onClick.
         */
        void onItemClick(View view,int position);
    }

    //Creating the rides adapter
    private class RideOverviewAdapter
        extends RecyclerView.Adapter<OnGoingRidesFragment.RideViewHolder>
    {
        /**
         * Used only to get the LayoutInflater for new rows.
         */
        Context context;
        /**
         * Holds the fragment's rides list itself, so additions made by loadRides appear after
         * notifyDataSetChanged.
         */
        ArrayList<OnGoingRidesFragment.RideDetails> rides;

        private RideOverviewAdapter(Context context, ArrayList<OnGoingRidesFragment.RideDetails> rides)
        {
            this.context = context;
            this.rides = rides;
        }
        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @NonNull
        @Override
        public RideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // viewType is ignored, so every row inflates the same layout. parent supplies the
            // layout params but the view is not attached here; RecyclerView attaches it.
            LayoutInflater layoutInflater =
                LayoutInflater.from(this.context);
            View view =
                layoutInflater.inflate(R.layout.group_rides_overview_layout,
                                       parent,false);
            return new RideViewHolder(view);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returning the position gives each row its own view type. RecyclerView pools holders
            // by type, so a recycled holder is reused only for the position it was created for.
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull RideViewHolder holder, int position)
        {
            String rideToPlace = rides.get(position).rideGroupName;
            String rideStartDate = rides.get(position).startDate;
            String rideStartTime = rides.get(position).startTime;
            String rideEndDate = rides.get(position).endDate;
            String rideEndTime = rides.get(position).endTime;
            String rideDuration= rides.get(position).duration;
            double rideDistance = rides.get(position).distance;
            String rideCostPerPerson = rides.get(position).costPerPerson;
            String rideItinerary = rides.get(position).itinerary;
            String rideRules = rides.get(position).rules;
            String rideInclusions = rides.get(position).inclusions;
            String rideExclusions = rides.get(position).exclusions;
            String moreInfo = rides.get(position).moreInfo;
            int rideNoOfRiders = rides.get(position).ridersCount;
            String rideStatus = rides.get(position).rideStatus;
            String rideCancelReason = rides.get(position).cancelReason;
            String rideGroupName= rides.get(position).groupName;
            String rideGroupChatKey= rides.get(position).rideGroupChatKey;
            String rideGroupImage= rides.get(position).rideGroupImage;
            String mainGroupName = rides.get(position).mainGroupName;
            com.bumptech.glide.request.RequestOptions requestOptions;

            // Clips drawing to the view's outline, so the image follows the shape of its
            // background.
            holder.overviewImage.setClipToOutline(true);

            //Set the ride group image to the overview image view
            requestOptions =  new com.bumptech.glide.request.RequestOptions().
                dontAnimate().skipMemoryCache(false).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);
            com.bumptech.glide.Glide.with(OnGoingRidesFragment.this).
                load(rideGroupImage).
                apply(requestOptions).
                into(holder.overviewImage);



            String startDateString ="";
            String startTimeString = "";
            String endDateString = "";
            String endTimeString = "";
            // sdf12 parses 24-hour "HH:mm" and sdf24 outputs "h:mm a", so "14:30" becomes "2:30
            // PM". Dates go from yyyy-MM-dd to the weekday, day, short month and year pattern. The
            // parses run in order and the first failure jumps to the catch. So a bad start time
            // leaves all four strings empty, while a bad end date keeps the three earlier results.
            try{
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdf12 = new SimpleDateFormat("HH:mm");
                SimpleDateFormat sdf24 = new SimpleDateFormat("h:mm a");
                SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM-yyyy");
                startTimeString= sdf24.format(sdf12.parse(rideStartTime));
                startDateString = dateFormat.format(simpleDate.parse(rideStartDate));
                endTimeString = sdf24.format(sdf12.parse(rideEndTime));
                endDateString = dateFormat.format(simpleDate.parse(rideEndDate));

            }catch(Exception e){

            }




            holder.placeText.setText(rideToPlace);
            holder.startDateText.setText(startDateString);
            holder.endDateText.setText(endDateString);
            // Shows the stored duration text plus a suffix, so "3" is shown as "3 Days".
            holder.durationText.setText(rideDuration + " Days");


            // A new listener replaces the old one on every bind. Its position parameter hides the
            // outer one, so it reads the ride at the clicked position rather than the bound one.
            holder.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    int adminIndicator;
                    String mainGroupName;

                    Intent intent;

                    String rideToPlace = rides.get(position).rideGroupName;
                    String rideStartDate = rides.get(position).startDate;
                    String rideStartTime = rides.get(position).startTime;
                    String rideEndDate = rides.get(position).endDate;
                    String rideEndTime = rides.get(position).endTime;
                    double rideStartLat = rides.get(position).latitude;
                    double rideStartLng = rides.get(position).longitude;
                    String rideDuration= rides.get(position).duration;
                    double rideDistance = rides.get(position).distance;
                    String rideCostPerPerson = rides.get(position).costPerPerson;
                    String rideItinerary = rides.get(position).itinerary;
                    String rideRules = rides.get(position).rules;
                    String rideInclusions = rides.get(position).inclusions;
                    String rideExclusions = rides.get(position).exclusions;
                    String moreInfo = rides.get(position).moreInfo;
                    int rideNoOfRiders = rides.get(position).ridersCount;
                    String rideStatus = rides.get(position).rideStatus;
                    String rideCancelReason = rides.get(position).cancelReason;
                    String rideGroupName= rides.get(position).groupName;
                    String rideGroupChatKey= rides.get(position).rideGroupChatKey;
                    String rideGroupImage= rides.get(position).rideGroupImage;
                    String mainGroupImage = rides.get(position).mainGroupImage;
                    mainGroupName = rides.get(position).mainGroupName;

                    // Admin status is queried when the row is tapped, so it reflects the local
                    // table at that moment. It is sent as 1 or 0.
                    adminIndicator = isUserAdmin5(rideGroupChatKey) ? 1 : 0;

                    // The extra keys below are what GroupRideRSVP receives. "callingActivity"
                    // marks the source as "GroupRidesOverview", and "keyGroupName" carries the
                    // main group name, not the ride group name.
                    intent = new Intent(getActivity(), GroupRideRSVP.class);
                    intent.putExtra("callingActivity","GroupRidesOverview");
                    intent.putExtra("keychatKey",rideGroupChatKey);
                    intent.putExtra("keyGroupName",mainGroupName);
                    intent.putExtra("rideToPlace",rideToPlace);
                    intent.putExtra("rideStartDate", rideStartDate);
                    intent.putExtra("rideStartTime", rideStartTime);
                    intent.putExtra("rideEndDate", rideEndDate);
                    intent.putExtra("rideEndTime", rideEndTime);
                    intent.putExtra("rideLat",rideStartLat);
                    intent.putExtra("rideLng",rideStartLng);
                    intent.putExtra("rideDuration",rideDuration);
                    intent.putExtra("rideDistance",rideDistance);
                    intent.putExtra("rideCostPerPerson", rideCostPerPerson);
                    intent.putExtra("rideItinerary", rideItinerary);
                    intent.putExtra("rideRules", rideRules);
                    intent.putExtra("rideInclusions", rideInclusions);
                    intent.putExtra("rideExclusions", rideExclusions);
                    intent.putExtra("moreInfo", moreInfo);
                    intent.putExtra("rideNoOfRiders", rideNoOfRiders);
                    intent.putExtra("rideStatus", rideStatus);
                    intent.putExtra("rideCancelReason", rideCancelReason);
                    intent.putExtra("rideGroupName",rideGroupName);
                    intent.putExtra("rideGroupChatKey",rideGroupChatKey);
                    intent.putExtra("rideGroupImage",rideGroupImage);
                    intent.putExtra("mainGroupImage",mainGroupImage);
                    intent.putExtra("mainGroupAdminIndicator",adminIndicator);
                    startActivity(intent);



                }
            });


        }

        @Override
        public int getItemCount()
        {
            // Follows the shared list, so the count is zero until loadRides adds rows.
            return rides.size();
        }
    }

    //Class to hold the view elements of the rides list
    private class RideViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        /**
         * The constructor looks up these views once per holder, and each bind reuses them.
         */
        TextView placeText,startDateText,durationText,endDateText;
        ImageView overviewImage;
        OnItemClickListener listener;

        private RideViewHolder(View itemView)
        {
            super(itemView);
            placeText = itemView.
                findViewById(R.id.textView_group_rides_place);
            startDateText=itemView.
                findViewById(R.id.textView_group_rides_startDate_value);
            endDateText=itemView.
                findViewById(R.id.textView_group_rides_endDate_value);
            durationText=itemView.
                findViewById(R.id.textView_group_rides_duration_value);
            overviewImage = itemView.
                findViewById(R.id.imageView_rides_list_overview);
            // The whole row is clickable, and the holder forwards the click to listener.
            itemView.setOnClickListener(this);
        }
        public void setOnItemClickListener(OnItemClickListener listener)
        {
            this.listener = listener;
        }
        @Override
        public void onClick(View view)
        {
            // getLayoutPosition gives the row's current place in the laid-out list. listener is
            // set in onBindViewHolder, which runs before a row is shown.
            listener.onItemClick(view,getLayoutPosition());
        }

    }


    //Class that models the rides list
    private class RideDetails
    {
        /**
         * Holds one ride row as read in loadRides. Dates and times are kept as the raw table
         * strings and formatted only at bind time. The adapter reads these private fields
         * directly, which Java allows inside the same outer class.
         */
        private String rideGroupName;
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
        private String rideGroupChatKey;
        private String rideGroupImage;
        private String mainGroupImage;
        private String mainGroupName;
        private String moreInfo;
        private String rideStatus;
        private String cancelReason;
        private int ridersCount;
        private double distance;
        private double latitude;
        private double longitude;

        /**
         * The parameter order differs from the field order: ridersCount comes after mainGroupImage
         * and distance before rideStatus. Callers must match positions exactly, since a swap of
         * two Strings would still compile.
         */
        private RideDetails(String rideGroupName, String startDate, String startTime, String endDate, String endTime,
                            String duration, String costPerPerson, String itinerary, String rules, String inclusions,
                            String exclusions, String groupName, String rideGroupChatKey, String rideGroupImage,
                            String mainGroupImage, int ridersCount, String mainGroupName, String moreInfo,
                            double distance, String rideStatus, String cancelReason,
                            double latitude, double longitude)
        {
            this.rideGroupName = rideGroupName;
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
            this.rideGroupChatKey = rideGroupChatKey;
            this.rideGroupImage = rideGroupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }





    /**
     * The framework recreates fragments through this constructor, so inputs travel in the
     * arguments bundle read in onCreate.
     */
    public OnGoingRidesFragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The caller is expected to supply "keyMainGroupKey"; loadRides uses the value it gives to
        // mainGroupKey.
        if (getArguments() != null)
        {
            mainGroupKey = getArguments().getString("keyMainGroupKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_on_going_rides, container, false);
        // The database must be open before loadOwnerProfile and loadRides query it. The steps
        // below keep that order: the phone number is read, then the list and adapter are created,
        // and loadRides runs last to fill the list and notify the adapter.
        database =
            getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                                               Context.MODE_PRIVATE,null);
        loadOwnerProfile();
        rides = new ArrayList<>();
        recyclerView = view.findViewById(R.id.ongoing_rides_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                                                                          RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);

        //Set the duration of the item change animation
        RecyclerView.ItemAnimator animator =
            new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // Change animations last 250 ms. The animator is the same object already installed, so the
        // new duration applies.
        animator.setChangeDuration(250);
        recyclerView.setItemAnimator(animator);
        adapter = new RideOverviewAdapter(getActivity(), rides);
        recyclerView.setAdapter(adapter);
        loadRides();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Closing here pairs with the open in onCreateView, so a recreated view opens the database
        // again before querying.
        if(database != null)
        {
            database.close();
        }
    }
}
