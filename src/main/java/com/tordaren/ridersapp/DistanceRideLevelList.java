/*
 * Shows one row per recorded ride, with its distance, top speed and group image, read from a local
 * SQLite database. onCreate opens the database and styles the toolbar and action bar. It then
 * wires a RecyclerView to an adapter that holds the same rides list as the activity, and finally
 * calls loadRides to fill that list and notify the adapter. Each row bind runs a second query for
 * the ride group's image and loads it with Glide. The database stays open from onCreate until
 * onDestroy, because both loadRides and onBindViewHolder query it.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DistanceRideLevelList extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Opened in onCreate before the adapter exists and closed in onDestroy; every query in this
     * activity and its adapter goes through it.
     */
    private android.database.sqlite.SQLiteDatabase database;

    private android.view.LayoutInflater layoutInflater;

    private androidx.appcompat.widget.Toolbar toolbar;

    private RecyclerView recyclerView;

    private RideListAdapter adapter;

    /**
     * This same list instance is handed to the adapter, so loadRides must change it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<RideSummary> rides;

    /**
     * Keeps only five of the eleven constructor arguments; owner name, vehicle, vehicle type,
     * average speed and main group values are accepted and discarded.
     */
    private class RideSummary {
        private String phone,groupName,chatKey;
        private double distance,topSpeed;

        /**
         * Distance and top speed arrive already converted by the caller, so the getters return km
         * and km/h.
         */
        public RideSummary(String owner_phone, String owner_name, String used_vehicle, String used_vehicle_type, String ride_group_name, String ride_group_chat_key, String main_group_name, String main_group_key, double distance_travelled, double average_speed, double top_speed)
        {
            this.phone = owner_phone;
            this.groupName = ride_group_name;
            this.chatKey = ride_group_chat_key;
            this.distance = distance_travelled;
            this.topSpeed = top_speed;
        }

        public double getDistance() {
            return distance;
        }

        public String getPhone() {
            return phone;
        }

        public String getChatKey() {
            return chatKey;
        }

        public String getGroupName() {
            return groupName;
        }

        public double getTopSpeed() {
            return topSpeed;
        }
    }

    /**
     * Rebuilds the list from every row of the distance table, in whatever order SQLite returns
     * since there is no ORDER BY. Example: a row with 12500 metres and a top speed of 10 m/s
     * becomes 12.5 km and 36 km/h.
     */
    private void loadRides() {
        // Clearing first keeps repeated calls from duplicating rows.
        rides.clear();

        String selectQuery = "SELECT * FROM ridersapp_distance_travelled_table;";

        android.database.Cursor cursor = database.rawQuery(selectQuery,null);

        // With zero rows the loop is skipped, the list stays empty and the adapter is still
        // notified, so an empty list is shown.
        if( cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                // getColumnIndexOrThrow throws IllegalArgumentException if any named column is
                // absent from the table.
                String owner_phone = cursor.getString(cursor.getColumnIndexOrThrow("owner_phone"));
                String owner_name = cursor.getString(cursor.getColumnIndexOrThrow("owner_name"));
                double distance_travelled = cursor.getDouble(cursor.getColumnIndexOrThrow("distance_travelled"));
                double average_speed = cursor.getDouble(cursor.getColumnIndexOrThrow("average_speed"));
                double top_speed = cursor.getDouble(cursor.getColumnIndexOrThrow("top_speed"));
                String used_vehicle = cursor.getString(cursor.getColumnIndexOrThrow("used_vehicle"));
                String used_vehicle_type = cursor.getString(cursor.getColumnIndexOrThrow("used_vehicle_type"));
                String ride_group_name = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String ride_group_chat_key = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chat_key"));
                String main_group_name = cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                String main_group_key = cursor.getString(cursor.getColumnIndexOrThrow("main_group_chat_key"));

                // distance is stored in metres and top speed in m/s; shown as km and km/h
                RideSummary summary = new RideSummary(owner_phone,owner_name,used_vehicle,used_vehicle_type,ride_group_name,ride_group_chat_key,main_group_name,main_group_key,distance_travelled / 1000,average_speed,top_speed * 3.6);
                rides.add(summary);
            }
        }

        cursor.close();

        // Needed because the adapter reads the shared list directly and is not told about the
        // added items otherwise.
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts the home activity and finishes this one instead of popping the back stack; the
     * toolbar's up arrow also routes here.
     */
    @Override
    public void onBackPressed() {
        startActivity(new android.content.Intent(getBaseContext(),MainHomeActivity.class));
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        finish();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_ride_level_list);

        // Must happen before loadRides at the end of onCreate and before any row is bound.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), android.content.Context.MODE_PRIVATE,null);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getColor(int) on Context needs API 23, so older versions fall back to a parsed colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        else
            toolbar.setTitleTextColor(android.graphics.Color.parseColor("#FFFFFF"));

        // The built-in title is hidden and the custom view inflated below carries the label
        // instead.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(
                R.layout.action_bar_layout_general,null);

        TextView name = (TextView) view
                .findViewById(R.id.chat_activity_actionbar_appName);
        TextView subtitle = (TextView) view
                .findViewById(R.id.chat_activity_actionbar_subtitle);

        subtitle.setVisibility(View.GONE);

        name.setText("Distance by Ride");

        getSupportActionBar().setCustomView(view);

        // getDrawable(int) on Context needs API 21; older versions get an equivalent
        // ColorDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            getSupportActionBar().setBackgroundDrawable(
                    getDrawable(R.color.colorBlueTheme4));
        else
            getSupportActionBar().setBackgroundDrawable(
                    new android.graphics.drawable.ColorDrawable(android.graphics.Color.parseColor("#249EFF")));

        // setStatusBarColor only takes effect with the translucent flag cleared and the system-bar
        // background flag set.
        if(android.os.Build.VERSION.SDK_INT >= 21)
        {
            android.view.Window window = getWindow();
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }
        // Created before the adapter so both share this one list.
        rides = new ArrayList<>();
        recyclerView = findViewById(R.id.distance_ride_level_recycler);
        androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Sets change animations to 250 ms on the animator the RecyclerView uses.
        itemAnimator.setChangeDuration(250);
        recyclerView.setItemAnimator(itemAnimator);

        // Must exist before loadRides runs, because loadRides notifies it.
        adapter = new RideListAdapter(this,rides);
        recyclerView.setAdapter(adapter);

        loadRides();
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so no further queries run on it.
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * Callback a row holder invokes on tap, with the tapped view and the holder's layout position.
     */
    public interface OnRideClickListener {
        void onItemClick(View view,int position);
    }

    /**
     * Caches a row's views once per holder and registers itself as the click handler for the whole
     * row.
     */
    private class RideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView distanceText,speedText,nameText;
        android.widget.ImageView imageView;

        OnRideClickListener listener;

        public void setOnRideClickListener(OnRideClickListener listener) {
            this.listener = listener;
        }

        private RideViewHolder(View itemView)
        {
            super(itemView);

            distanceText = itemView.findViewById(R.id.distance_travelled_textView);
            speedText = itemView.findViewById(R.id.top_speed_textView);
            nameText = itemView.findViewById(R.id.ride_name_textView);
            imageView = itemView.findViewById(R.id.ride_group_dist_imageView);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Delegates to whichever listener the most recent bind installed.
            listener.onItemClick(v,getLayoutPosition());
        }
    }

    private class RideListAdapter extends RecyclerView.Adapter<RideViewHolder> {
        Context context;
        ArrayList<RideSummary> rides;

        private RideListAdapter(Context context, ArrayList<RideSummary> rides)
        {
            this.context = context;
            this.rides = rides;
        }

        @Override
        public RideViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.distance_ride_level_list_layout,parent,false);

            RideViewHolder holder = new RideViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RideViewHolder holder, final int i) {

            String grpName = rides.get(i).getGroupName();
            String grpKey = rides.get(i).getChatKey();
            String phone = rides.get(i).getPhone();
            double distance = rides.get(i).getDistance();
            double tSpeed = rides.get(i).getTopSpeed();

            // "#.##" keeps at most two decimals and drops trailing zeros: 12.5 shows as "12.5",
            // 7.0 as "7", 3.456 as "3.46".
            DecimalFormat decimalFormat = new DecimalFormat("#.##");

            // grpKey must be non-null here because equalsIgnoreCase is called on it; a match
            // against the daily commute type gets a fixed label instead of the group name.
            if(grpKey.equalsIgnoreCase(AppConstantsClass.GeneralConstants.dailyCommuteType)) {
                holder.nameText.setText("Daily Commute");
            }
            else {
                holder.nameText.setText("Ride to "+grpName);
            }
            holder.distanceText.setText(decimalFormat.format(distance)+" KM");
            holder.speedText.setText(decimalFormat.format(tSpeed)+" KM/Hr");

            // Finds the image for this ride by group chat key and owner phone; with several
            // matches only the first row is used.
            String selectQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                    " WHERE ride_group_chatkey = ? AND phoneno = ?;";

            android.database.Cursor cursor = database.rawQuery(selectQuery,new String[]{grpKey, String.valueOf(phone)});

            // Stays empty when no matching row exists.
            String groupImage = "";
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                groupImage = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));

            }

            cursor.close();

            // Clips the image to the view's outline shape.
            holder.imageView.setClipToOutline(true);

            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions();
            // The placeholder shows while loading, and DiskCacheStrategy.ALL caches both the
            // source and the transformed image on disk.
            requestOptions = requestOptions.skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            com.bumptech.glide.Glide.with(DistanceRideLevelList.this)
                    .load(groupImage)
                    .error(R.drawable.placeholder)
                    .apply(requestOptions)
                    .into(holder.imageView);

            // Replaces the holder's listener on every bind, so a recycled holder never keeps a
            // listener from an earlier row.
            holder.setOnRideClickListener(new OnRideClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count reflects whatever loadRides last filled.
            return rides.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so RecyclerView never
            // hands a holder created for one position to another; onCreateViewHolder ignores
            // viewType and always inflates the same layout.
            return position;
        }
    }
}
