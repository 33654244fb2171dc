/*
 * Shows the owner's vehicles from the local SQLite database as a list, with the default vehicle
 * first, and styles the hosting activity's toolbar, action bar and status bar. onCreateView opens
 * the database, configures the bars, and wires the add button and the RecyclerView. It then calls
 * loadVehicles, which refills the shared vehicles list and notifies the adapter. Each row shows
 * make, model, capacity, an image and a distance in miles or kilometres chosen by the settings
 * table. A row's options button slides out delete and set-default buttons. Set-default rewrites
 * the table and reloads; delete goes through VehicleDeleteClickListener, which uses database,
 * optionsDialog and loadVehicles here.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OwnerGarageFragment extends Fragment {

    private RecyclerView vehiclesRecyclerView;
    private VehicleAdapter adapter;
    /**
     * Package-private so the delete confirmation handler can run its statements on it; open only
     * between onCreateView and onDestroyView.
     */
    SQLiteDatabase database;
    private FloatingActionButton addVehicleButton;
    private ArrayList<Vehicle> vehicles;
    /**
     * Set by VehicleDeleteClickListener when it shows the confirmation dialog, and cancelled
     * through this field by CancelDeleteListener.
     */
    AlertDialog optionsDialog;
    /**
     * One flag for the whole fragment, not per row: the options toggle on any row reads the state
     * left by the last expand or collapse on any row.
     */
    private boolean optionsExpanded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        // Define view that will be used for the page
        View v = inflater.inflate(R.layout.fragment_owner_garage, container, false);

        // Open sqlite database
        database = (getActivity()).openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        // Set the fragment toolbar as the activity's action bar
        Toolbar toolbar =  (Toolbar) v.findViewById(R.id.toolbar);
        AppCompatActivity actionBarActivity = ((AppCompatActivity) getActivity());
        // The fragment's own toolbar becomes the activity's support action bar, which the calls
        // below then customise.
        actionBarActivity.setSupportActionBar(toolbar);

        // Context.getColor exists only from API 23; older devices get a fixed white instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getActivity().getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }


        // **********************************************************************************************************
        // Create action bar
        // **********************************************************************************************************
        // Access the action bar from parent activity
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Inflate custom action bar view
        final View actionBarView = getLayoutInflater().inflate(R.layout.action_bar_layout_general,null);

        // Set title at the top of the screen
        TextView globalAppName = (TextView) actionBarView.findViewById(R.id.chat_activity_actionbar_appName);
        // The subtitle view is hidden, leaving only the Garage title.
        TextView globalSubTitle = (TextView) actionBarView.findViewById(R.id.chat_activity_actionbar_subtitle);
        globalSubTitle.setVisibility(View.GONE);
        globalAppName.setText("Garage");
        globalAppName.setTypeface(Typeface.DEFAULT_BOLD);
        // The size is in scaled pixels, so it follows the user's font scale setting.
        globalAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP,28);


        // Update action bar to show new layout
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(actionBarView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(actionBarView);

        // Define action bar background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getActivity().getDrawable(R.color.colorBlueTheme4));
        } else{
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#249EFF")));
        }

        // setStatusBarColor exists from API 21 and only takes effect with translucent status
        // cleared and system bar backgrounds drawn, which is why the two flag changes come first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Update the status bar color
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorBlueTheme4Dark));
        }

        // Determine size of the users phone screen
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Floating Action Buttons to add vehicle
        addVehicleButton = (FloatingActionButton) v.findViewById(R.id.button_add_new_vehicle);
        // Opens the add-vehicle screen with a slide transition and finishes the hosting activity.
        addVehicleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addVehicleIntent = new Intent(getActivity(), AddVehicleDetails.class);
                startActivity(addVehicleIntent);
                // Define custom transition between activities
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                // overridePendingTransition is called right after startActivity so that the slide
                // animations apply to this switch.
                getActivity().finish();
            }
        });


        // Vehicles RecyclerViewer Start
        // Define an array of vehicles
        vehicles = new ArrayList<Vehicle>();

        // Setup Adapter for Recycler View
        vehiclesRecyclerView = (RecyclerView) v.findViewById(R.id.vehicles_owned_recyclerView);
        LinearLayoutManager vehiclesLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        vehiclesRecyclerView.setLayoutManager(vehiclesLinearLayoutManager);
        RecyclerView.ItemAnimator vehicleItemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        vehiclesRecyclerView.setItemAnimator(vehicleItemAnimator);
        // Change animations last 250 milliseconds.
        vehicleItemAnimator.setChangeDuration(250);
        vehiclesRecyclerView.setItemAnimator(vehicleItemAnimator);

        // The adapter holds the same list object that loadVehicles clears and refills in place.
        adapter = new VehicleAdapter(getActivity(),vehicles);
        vehiclesRecyclerView.setAdapter(adapter);

        // Load vehicles
        loadVehicles();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with openOrCreateDatabase in onCreateView.
        database.close();
    }



    /**
     * Package-private because VehicleDeleteClickListener keeps a reference to it and reads its
     * vehicles list by position.
     */
    class VehicleAdapter extends RecyclerView.Adapter<VehicleViewHolder> {

        Context context;
        ArrayList<Vehicle> vehicles;

        /**
         * Keeps the list by reference; it is the fragment's vehicles field.
         */
        private VehicleAdapter(Context context, ArrayList<OwnerGarageFragment.Vehicle> vehicles){
            this.context = context;
            this.vehicles = vehicles;
        }


        @Override
        public OwnerGarageFragment.VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.vehicles_owned_list_layout,parent,false);
            OwnerGarageFragment.VehicleViewHolder gvh = new OwnerGarageFragment.VehicleViewHolder(view);
            return gvh;
        }

        @Override
        public void onBindViewHolder(final OwnerGarageFragment.VehicleViewHolder holder, final int position) {

            String make = vehicles.get(position).getMake();
            String model = vehicles.get(position).getModel();
            int capacity = vehicles.get(position).getCapacity();
            double distanceTravelled = vehicles.get(position).getDistanceRidden();
            String photo = vehicles.get(position).getPhotoOne();
            // Read as an int: 1 marks the default vehicle, and any other value shows the row
            // without the marker.
            int defaultVehicle = vehicles.get(position).isDefault();

            // Clips the image to the view's outline, such as a rounded background shape.
            holder.vehicleImageView.setClipToOutline(true);
            // Show the default marker only for the default vehicle
            if (defaultVehicle == 1) {
                holder.defaultVehicleTextView.setVisibility(View.VISIBLE);
            }
            else {
                holder.defaultVehicleTextView.setVisibility(View.GONE);
            }

            // Load vehicle image
            RequestOptions vehicleImageRequestOptions;
            // Centre-crops, keeps memory caching on, caches source and transformed image on disk,
            // and shows the placeholder while loading.
            vehicleImageRequestOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            // Tied to the fragment's lifecycle, so pending loads stop along with it.
            Glide.with(OwnerGarageFragment.this)
                    .load(photo)
                    .apply(vehicleImageRequestOptions)
                    .into(holder.vehicleImageView);

            holder.makeNameTextView.setText(make);
            holder.modelNameTextView.setText(model);
            // Converted to text because setText with a bare int would look up a string resource.
            holder.capacityTextView.setText(String.valueOf(capacity));

            //rounding off the output
            DecimalFormat df = new DecimalFormat("#.##");

            // Determine if user would like to display distance in MIles or Km
            String getSettings = "SELECT * FROM ridersapp_settings_table WHERE _id = 1;";

            // The settings row with _id 1 is queried on every bind.
            Cursor cursor_settings = database.rawQuery(getSettings,null);
            if (cursor_settings.getCount()>0) {
                cursor_settings.moveToFirst();
                int miles = cursor_settings.getInt(cursor_settings.getColumnIndexOrThrow("distance_miles"));

                // distance_ridden is divided by 1609.344 for miles or by 1000 for kilometres, so
                // it is held in metres. Example: 16093.44 shows as "10 Miles" and 12340 as "12.34
                // KM"; the #.## pattern keeps at most two decimals and drops trailing zeros, so
                // 5000 shows as "5 KM".
                if (miles == 1){
                    holder.distanceTextView.setText(df.format((distanceTravelled / 1609.344)) + " Miles");
                } else {
                    holder.distanceTextView.setText(df.format((distanceTravelled / 1000)) + " KM");
                }

            }
            else {
                // Without a settings row the distance falls back to kilometres.
                holder.distanceTextView.setText(df.format(distanceTravelled / 1000) + " KM");
            }
            cursor_settings.close();



            // Handle multiple click options
            holder.setOnItemClickListener(new OwnerGarageFragment.OnVehicleClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                      }
            });


            // End multiple click options

            holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle reads the fragment-wide flag, so this row's action depends on
                    // state that another row may have set.
                    if (optionsExpanded) {
                        alterButtons(holder,false);
                    }
                    else {
                        alterButtons(holder,true);
                    }
                }
            });

            // The listener keeps the bind-time position; ConfirmDeleteListener later looks up the
            // vehicle at that index in the adapter's list.
            holder.deleteButton.setOnClickListener(new VehicleDeleteClickListener(OwnerGarageFragment.this, this, position));

            // Button to change default vehicle
            holder.defaultVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Collapse option buttons
                    alterButtons(holder,false);

                    // Clearing every row before marking one leaves only the chosen vehicle as
                    // default, which loadVehicles then sorts to the top.
                    String setAllNotDefault = "UPDATE ridersapp_owner_vehicles_table SET default_vehicle = 0;";
                    database.execSQL(setAllNotDefault);
                    // position is the bind-time index captured by this listener, not a fresh
                    // layout position.
                    String runSql = "UPDATE ridersapp_owner_vehicles_table SET default_vehicle = 1 WHERE _id = " + vehicles.get(position).getId() + ";";
                    try {
                        database.execSQL(runSql);
                        // Reloading rebuilds the list, so the marker and the order change
                        // together.
                        loadVehicles();
                    } catch (SQLException e) {

                    }

                }
            });

        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so holders are never
            // recycled between positions.
            return position;
        }

        @Override
        public int getItemCount() {
            return vehicles.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

    }

    class VehicleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView makeNameTextView;
        TextView modelNameTextView;
        TextView capacityTextView;
        TextView distanceTextView;
        TextView defaultVehicleTextView;
        ImageView vehicleImageView;

        ImageButton deleteButton;
        ImageButton optionsButton;
        ImageButton defaultVehicleButton;

        /**
         * Set on every bind through setOnItemClickListener.
         */
        OnVehicleClickListener clickListener;

        public void setOnItemClickListener(OwnerGarageFragment.OnVehicleClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // Forwards the row's current layout position to the listener set at bind time.
            clickListener.onItemClick(v,getLayoutPosition());
        }

        private VehicleViewHolder(View v){
            super(v);
            makeNameTextView = (TextView) v.findViewById(R.id.make_name_textView);
            modelNameTextView = (TextView) v.findViewById(R.id.model_name_textView);
            capacityTextView = (TextView) v.findViewById(R.id.capacity_textView);
            distanceTextView = (TextView) v.findViewById(R.id.distance_travelled_textView);
            defaultVehicleTextView = (TextView) v.findViewById(R.id.default_vehicle_textView);
            vehicleImageView = (ImageView) v.findViewById(R.id.vehicle_imageView);

            deleteButton = (ImageButton) v.findViewById(R.id.delete_vehicle_imageButton);
            optionsButton = (ImageButton) v.findViewById(R.id.options_vehicle_imageButton);
            defaultVehicleButton = (ImageButton) v.findViewById(R.id.default_vehicle_imageButton);


            // The whole row routes clicks to onClick above.
            v.setOnClickListener(this);

        }


    }

    public interface OnVehicleClickListener{
        public void onItemClick(View v, int position);
    }

    /**
     * Animates one row's option buttons. Expanding turns the options button by -180 degrees and
     * pushes delete 100 pixels and set-default 200 pixels down; collapsing returns all three to
     * rest. It also records the new state in optionsExpanded.
     */
    private void alterButtons(VehicleViewHolder vvh, boolean expanded){
        if (expanded) {
            optionsExpanded = true;
            vvh.optionsButton.animate().rotation(-180);
            vvh.deleteButton.animate().translationY(100);
            vvh.defaultVehicleButton.animate().translationY(200);
        }
        else {
            optionsExpanded = false;
            vvh.optionsButton.animate().rotation(0);
            vvh.deleteButton.animate().translationY(0);
            vvh.defaultVehicleButton.animate().translationY(0);
        }
    }

    /**
     * Keeps make, model, first photo, capacity, distance, default flag and row id; the purchase
     * date, year and other photos passed to the constructor are dropped.
     */
    class Vehicle {

        private String make;
        private String model;
        private String photoOne;
        private int capacity;
        private double distanceRidden;
        /**
         * Holds the default_vehicle column, where 1 marks the default vehicle.
         */
        private int isDefault;
        /**
         * The table's _id, used to target this vehicle in the delete and set-default statements.
         */
        private int id;

        public Vehicle(String make, String model, String purchasedDate, String photoOne, String photoTwo, String photoThree, String photoFour, int yearPurchased, int capacity, double distanceRidden, int defaultVehicle, int id){
            this.make = make;
            this.model = model;
            this.photoOne = photoOne;
            this.capacity = capacity;
            this.distanceRidden = distanceRidden;
            this.isDefault = defaultVehicle;
            this.id = id;
        }

        public int getCapacity() {
            return capacity;
        }

        public int isDefault() {
            return isDefault;
        }

        public double getDistanceRidden() {
            return distanceRidden;
        }

        public String getPhotoOne() {
            return photoOne;
        }

        public int getId(){return id;}

        public String getMake(){return make;}
        public String getModel(){return model;}
    }

    /**
     * Rebuilds the shared list from every row of the vehicles table and refreshes the adapter; it
     * is called at startup, after set-default and after a confirmed delete.
     */
    final void loadVehicles(){

        // Load all vehicles from vehicle table - default vehicle first
        vehicles.clear();
        // Sorting by default_vehicle descending puts the row marked 1 first; the query leaves the
        // order among the others unspecified.
        String vehicleSql = "SELECT * FROM ridersapp_owner_vehicles_table ORDER BY default_vehicle DESC ;";
        Cursor cursor_vehicles = database.rawQuery(vehicleSql, null);

        if (cursor_vehicles.getCount() >0) {
            while (cursor_vehicles.moveToNext()) {
                String vehicleMake = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("vehicle_make"));
                String model = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("vehicle_model"));
                int capacity = cursor_vehicles.getInt(cursor_vehicles.getColumnIndexOrThrow("capacity_cc"));
                int yearPurchased = cursor_vehicles.getInt(cursor_vehicles.getColumnIndexOrThrow("model_year"));
                String datePurchased = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("purchase_date"));
                String photoOne = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("model_photo_one"));
                String photoTwo = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("model_photo_two"));
                String photoThree = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("model_photo_three"));
                String photoFour = cursor_vehicles.getString(cursor_vehicles.getColumnIndexOrThrow("model_photo_four"));
                double distanceRidden = cursor_vehicles.getDouble(cursor_vehicles.getColumnIndexOrThrow("distance_ridden"));
                int defaultVehicle = cursor_vehicles.getInt(cursor_vehicles.getColumnIndexOrThrow("default_vehicle"));
                int id = cursor_vehicles.getInt(cursor_vehicles.getColumnIndexOrThrow("_id"));

                Vehicle vehicle = new Vehicle(vehicleMake, model, datePurchased, photoOne, photoTwo, photoThree, photoFour, yearPurchased, capacity, distanceRidden, defaultVehicle, id);
                vehicles.add(vehicle);

            }
            adapter.notifyDataSetChanged();

        }
        else {
            // The adapter is notified in both branches, so a list emptied by the last delete is
            // redrawn as empty.
            adapter.notifyDataSetChanged();
        }
        cursor_vehicles.close();
    }
}
