/*
 * Runs as a foreground service that records how far the phone's owner travels during a ride or a
 * daily commute, using fused location fixes. onCreate loads the owner and ride group from the
 * local SQLite database, posts the ongoing notification and starts a background handler thread.
 * Each start command makes that thread request location updates, and each fix flows through
 * onNewLocation into recordDistance, which adds the leg to the whole-ride row, the per-day row and
 * the vehicle's odometer, then refreshes the notification. The owner's row in the distance control
 * table acts as the on switch: once it is gone, the next fix stops the service.
 */
package com.tordaren.ridersapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DistanceTravelledService extends Service {

    /**
     * Set only by the one-argument constructor, and used only by isServiceRunning.
     */
    Context context;
    private FusedLocationProviderClient fusedLocationClient;

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private LocationHandler locationHandler;
    /**
     * Previous fix, kept even when a fix is not recorded, so the next leg is measured from the
     * most recent position.
     */
    private Location lastLocation;
    private SQLiteDatabase database;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Filled once in onCreate. rideGroupChatKey and rideGroupName stay null when the owner has no
     * control row.
     */
    private String rideGroupName,ownerPhone,ownerName,profileImagePath,rideGroupChatKey;
    /**
     * Running total in metres shown in the notification since this instance was created. It is
     * separate from the stored totals, and recordDistance declares locals of the same name.
     */
    private double totalDistance = 0.0;
    /**
     * Start of this instance, used by updateNotification to show elapsed time. It must be set
     * before buildNotification runs.
     */
    private Date startTime;
    private Looper serviceLooper;

    /**
     * Used where an instance is built by hand so that isServiceRunning can reach the
     * ActivityManager through the given context.
     */
    DistanceTravelledService(Context applicationContext){
        context = applicationContext;
    }

    /**
     * Needs notificationManager and startTime already set, because updateNotification posts
     * through the manager and measures from startTime. onCreate sets both before startForeground
     * calls this.
     */
    private Notification buildNotification(){
        PendingIntent broadcastIntent;

        final String broadcastAction = "com.tordaren.ridersapp.distancetravelledforegroundservice.started_from_notification";
        Intent disTractIntent = new Intent(this, DistanceTravelledService.class);
        disTractIntent.putExtra(broadcastAction, true);
        // FLAG_UPDATE_CURRENT makes a later request with the same request code and intent replace
        // the extras instead of keeping the old ones.
        broadcastIntent = PendingIntent.getService(this, 0, disTractIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent mainPendingIntent;

        Intent mainActivity = new Intent(DistanceTravelledService.this, MainActivity.class);

        // Tapping the notification opens MainActivity.
        mainPendingIntent = PendingIntent.getActivity(DistanceTravelledService.this, 0, mainActivity, 0);

        notificationBuilder = new Notification.Builder(this)
                .setContentText("")
                .setContentTitle("Recording Distance")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("")
                .setSound(null)
                .setWhen(System.currentTimeMillis());
        // On Android O and later a notification must name a channel that exists, so a channel is
        // created here with lights, vibration and sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("BACKGROUND_SERVICE", "Background Services", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null,null);

            notificationBuilder.setChannelId("BACKGROUND_SERVICE");
            notificationManager.createNotificationChannel(mChannel);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            // Both branches set the same icon. Only Lollipop and later also get the theme colour.
            notificationBuilder.setSmallIcon(R.drawable.tordaren_notification_icon);

            notificationBuilder.setColor(getResources().getColor(R.color.colorBlueTheme));

        } else {
            notificationBuilder.setSmallIcon(R.drawable.tordaren_notification_icon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This later call replaces the channel id set above, so the notification is posted on
            // the channel created in onCreate.
            notificationBuilder.setChannelId("100014");
        }
        // Fills in the title and text with zero distance and zero speed, and posts the
        // notification once. Adding 0.0 leaves totalDistance unchanged.
        updateNotification(0.0,0.0);
        return notificationBuilder.build();
    }

    /**
     * Reads the first control row for ownerPhone, so loadOwnerInfo must run first. If no row
     * exists, the chat key and group name stay unchanged.
     */
    private void loadRideGroupInfo(){
        String rideGroupInfoSQL = "SELECT * FROM ridersapp_distance_travelled_ctrl_table WHERE owner_phone = ?;";
        // String.valueOf turns a null ownerPhone into the text "null", so the query just finds no
        // row instead of throwing.
        Cursor cursor = database.rawQuery(rideGroupInfoSQL,new String[]{String.valueOf(ownerPhone)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            rideGroupChatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chat_key"));
            rideGroupName = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
            cursor.close();
        } else {
            cursor.close();
        }
    }

    /**
     * Takes the first row of the local owner table as the current user. With an empty table,
     * ownerPhone, ownerName and profileImagePath stay null.
     */
    private void loadOwnerInfo(){
        String ownerInfoSQL = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor cursor = database.rawQuery(ownerInfoSQL,null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            ownerPhone = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            ownerName = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
            profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            if (profileImagePath != null) {
                int lastslashIndex = profileImagePath.lastIndexOf("/");
                profileImagePath.substring(lastslashIndex + 1);
            }
            cursor.close();
        } else {
            cursor.close();
        }
    }

    /**
     * Looks up the bike that the owner chose for the current group ride. Returns "NOT_AVAILABLE"
     * when there is no row for that chat key and phone.
     */
    private String getRidingBikeModel(){
        String rideGroupDetailSQL = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? AND phoneno = ?;";
        Cursor cursor = database.rawQuery(rideGroupDetailSQL,new String[]{String.valueOf(rideGroupChatKey), String.valueOf(ownerPhone)});
        String rideBikeModel = "NOT_AVAILABLE";
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            rideBikeModel = cursor.getString(cursor.getColumnIndexOrThrow("riding_bike"));
        }
        cursor.close();
        return rideBikeModel;
    }

    @Override
    public void onCreate() {
        // The database stays open for the whole life of the service and is closed in onDestroy.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        // The order matters: the ride group query filters by the ownerPhone that loadOwnerInfo
        // sets.
        loadOwnerInfo();
        loadRideGroupInfo();

        createLocationRequest();

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        startTime = new Date(cal.getTimeInMillis());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = null;
            // Creates the channel whose id buildNotification finally sets on the builder.
            mChannel = new NotificationChannel("100014", name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Fixes come in batches. Only the newest location in each batch is processed, so older
        // fixes in the same batch are dropped.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // The foreground id matches the one updateNotification uses, so later notify calls update
        // this same notification.
        startForeground(12345679,buildNotification());

        // Location requests are made on this background thread, which keeps the database work in
        // onNewLocation off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        locationHandler = new LocationHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, whether from the app, the notification or a sticky restart, queues
        // one message. Its handler then requests updates again with the same callback.
        Message msg = locationHandler.obtainMessage();
        msg.arg1 = startId;
        locationHandler.sendMessage(msg);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and loads owner and group again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks for high-accuracy fixes about every 5 seconds, and accepts them as often as every 2.5
     * seconds when other apps request fixes.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns the model of the first vehicle marked default_vehicle = 1, or "NOT_AVAILABLE" when
     * there is none.
     */
    private String getDefaultVehicleModel(){
        String ownerDefaultVehicleSQL = "SELECT * FROM ridersapp_owner_vehicles_table WHERE default_vehicle = 1;";
        Cursor cursor1 = database.rawQuery(ownerDefaultVehicleSQL,null);
        String vehicleModel = "NOT_AVAILABLE";
        if(cursor1.getCount() > 0){
            cursor1.moveToFirst();
            vehicleModel = cursor1.getString(cursor1.getColumnIndexOrThrow("vehicle_model"));
        }
        cursor1.close();
        return vehicleModel;
    }

    /**
     * Matches by fully qualified class name against the services the ActivityManager reports as
     * running.
     */
    boolean isServiceRunning(Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo services: manager.getRunningServices(Integer.MAX_VALUE)){
            if(serviceClass.getName().equals(services.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Updates are removed before the looper quits and the database closes, so no new fixes are
        // requested against a closed database.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (serviceLooper != null) {
            serviceLooper.quit();
        }
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * SecurityException is caught so that the service still stops if removing updates fails for
     * lack of permission.
     */
    public void stopLocationUpdates() {
        try {
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            stopSelf();
        } catch (SecurityException unlikely) {
            stopSelf();
        }
    }

    /**
     * Runs on the handler thread for each delivered fix.
     */
    private void onNewLocation(Location location) {
        String distanceControlCheckSQL = "SELECT * FROM ridersapp_distance_travelled_ctrl_table WHERE owner_phone = ?;";
        // The control table is queried again on every fix. Deleting the owner's control row
        // elsewhere in the app is how tracking is ended.
        Cursor cursor = database.rawQuery(distanceControlCheckSQL,new String[]{String.valueOf(ownerPhone)});
        int controlRows = cursor.getCount();
        cursor.close();

        if(controlRows > 0) {
            double distanceTravelled;
            // The first fix after start has no previous point, so it contributes 0 m but still
            // becomes the reference point.
            if (lastLocation != null) {
                distanceTravelled = lastLocation.distanceTo(location);
                double bearing = lastLocation.bearingTo(location);
            } else {
                distanceTravelled = 0.0;
            }
            // Rejects fixes whose horizontal accuracy radius is over 50 m. For example, a fix with
            // 35 m accuracy is recorded, and one with 80 m is not.
            if (!(distanceTravelled < 0.0) && !(location.getAccuracy() > 50.0f)) {
                recordDistance(distanceTravelled, location.getSpeed(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }
            // Updated whether or not the fix was recorded, so a rejected leg's distance is not
            // carried into the next leg.
            lastLocation = location;
        } else {
            // Ends tracking once the control row is gone.
            stopLocationUpdates();
            stopSelf();
        }
    }

    /**
     * Speed is in metres per second as reported by Location. It is stored unconverted in top_speed
     * and converted only for display.
     */
    private void recordDistance(final double distanceTravelled,final double speed,final double latitude,final double longitude,final double accuracy){
        double kmphSpeed = speed * 3.6;
        // Only movement at 8 km/h or faster is counted, which is about 2.22 m/s. For example, 2.5
        // m/s is 9 km/h and is recorded, while 2.0 m/s is 7.2 km/h and is skipped along with its
        // distance.
        if(kmphSpeed >= 8.0) {
            updateNotification(distanceTravelled,speed);

            TimeZone tz = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance(tz);
            Date currentTimeForeGround = new Date(cal.getTimeInMillis());
            // The local time is formatted and parsed back in the same zone, which gives the same
            // instant down to the millisecond. sdf1 then renders it in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String formattedDateTime = sdf.format(currentTimeForeGround);
            String foregroundTZ = tz.getID();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf2.setTimeZone(TimeZone.getTimeZone(foregroundTZ));
            Date currentTime2 = null;
            try{
                // If parsing fails, currentTime2 stays null. The formatting below then throws
                // inside the catch, and both timestamps stay empty strings.
                currentTime2 = sdf2.parse(formattedDateTime);
            } catch(ParseException e){
            }
            TimeZone tz1 = TimeZone.getTimeZone("UTC");
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // sdf2_ has no zone set, so the record_date key uses the device's default zone, while
            // record_stop_datetime is in UTC. For example, at UTC+5:30 a local time of
            // 14:00:00.000 is stored as 08:30:00.000.
            SimpleDateFormat sdf2_ = new SimpleDateFormat("yyyy-MM-dd");
            sdf1.setTimeZone(tz1);
            String foregroundServerDateTime = "";
            String trackServerDate = "";
            try {
                foregroundServerDateTime = sdf1.format(currentTime2);
                trackServerDate = sdf2_.format(currentTime2);
            } catch (Exception ignored) {}

            String todaysTrackingSQL = "SELECT * FROM ridersapp_distance_travelled_table WHERE owner_phone = ? AND ride_group_chat_key = ?;";
            Cursor cursor = database.rawQuery(todaysTrackingSQL,new String[]{String.valueOf(ownerPhone), String.valueOf(rideGroupChatKey)});
            // The whole-ride row is only updated here, never inserted, so nothing is stored for a
            // ride group without an existing row.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                double totalDistance = cursor.getDouble(cursor.getColumnIndexOrThrow("distance_travelled"));
                double avgSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("average_speed"));
                double topSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("top_speed"));
                String startLatLng = cursor.getString(cursor.getColumnIndexOrThrow("record_start_latlng"));
                String startDateTime = cursor.getString(cursor.getColumnIndexOrThrow("record_start_datetime"));

                totalDistance += distanceTravelled;
                if(speed > topSpeed){
                    topSpeed = speed;
                }
                avgSpeed = 0.0;
                // Positions are stored as "latitude|longitude". The start point and start time are
                // written only while empty, and the stop point and stop time are overwritten on
                // every recorded fix.
                String currentPos = latitude+"|"+longitude;
                if(startLatLng == null || startLatLng.length() == 0){
                    startLatLng = currentPos;
                }
                if(startDateTime == null || startDateTime.length() == 0){
                    startDateTime = foregroundServerDateTime;
                }

                // The numeric totals are built into the SQL text, and the strings and keys are
                // passed as bind arguments.
                String updateInfoSQL = "UPDATE ridersapp_distance_travelled_table SET"+
                        " distance_travelled = "+totalDistance+
                        ",average_speed = "+avgSpeed+
                        ",top_speed = "+topSpeed+
                        ",record_start_latlng = ?"+
                        ",record_stop_latlng = ?"+
                        ",record_start_datetime = ?"+
                        ",record_stop_datetime = ?"+
                        " WHERE owner_phone = ? AND ride_group_chat_key = ?;";
                database.execSQL(updateInfoSQL, new Object[]{startLatLng, currentPos, startDateTime, foregroundServerDateTime,
                        String.valueOf(ownerPhone), String.valueOf(rideGroupChatKey)});
            }
            cursor.close();
            //Day Wise Tracking Info
            String rideTrackingSQL = "SELECT * FROM ridersapp_distance_travelled_day_level_table WHERE owner_phone = ? AND ride_group_chat_key = ? AND record_date = ?;";
            // There is one row per owner, chat key and date. The first recorded fix of a day
            // inserts it, and later fixes add to it.
            cursor = database.rawQuery(rideTrackingSQL,new String[]{String.valueOf(ownerPhone), String.valueOf(rideGroupChatKey), trackServerDate});
            if(cursor.getCount() == 0){

                String vehicleModel;
                // A daily commute is credited to the default vehicle. A group ride is credited to
                // the bike chosen for that ride.
                if(rideGroupChatKey.equalsIgnoreCase(AppConstantsClass.GeneralConstants.dailyCommuteType)){
                    //use default vehicle
                    vehicleModel = getDefaultVehicleModel();
                } else {
                    // use riding model
                    vehicleModel = getRidingBikeModel();
                }

                double avgSpeed = 0.0;
                // The first leg's distance and speed become the day's starting distance and top
                // speed. The vehicle type is fixed to 'TWO WHEELER', and the main group fields are
                // left empty.
                String insertDayInfoSQL = "INSERT INTO ridersapp_distance_travelled_day_level_table "+
                        "(owner_phone,owner_name,distance_travelled,average_speed,top_speed,record_date,used_vehicle,used_vehicle_type,ride_group_name,ride_group_chat_key,main_group_name,main_group_chat_key)"+
                        " VALUES (?,?,"+distanceTravelled+","+avgSpeed+","+speed+",?,?,'TWO WHEELER',?,?,'','');";
                database.execSQL(insertDayInfoSQL, new Object[]{String.valueOf(ownerPhone), String.valueOf(ownerName), trackServerDate,
                        String.valueOf(vehicleModel), String.valueOf(rideGroupName), String.valueOf(rideGroupChatKey)});
            } else {
                cursor.moveToFirst();
                double totalDistance = cursor.getDouble(cursor.getColumnIndexOrThrow("distance_travelled"));
                double avgSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("average_speed"));
                double topSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("top_speed"));
                String startLatLng = cursor.getString(cursor.getColumnIndexOrThrow("record_start_latlng"));
                String startDateTime = cursor.getString(cursor.getColumnIndexOrThrow("record_start_datetime"));

                // Accumulates the same way as the whole-ride row above, but only for this date's
                // row.
                totalDistance += distanceTravelled;
                if(speed > topSpeed){
                    topSpeed = speed;
                }
                avgSpeed = 0.0;
                String currentPos = latitude+"|"+longitude;
                if(startLatLng == null || startLatLng.length() == 0){
                    startLatLng = currentPos;
                }
                if(startDateTime == null || startDateTime.length() == 0){
                    startDateTime = foregroundServerDateTime;
                }

                String updateDayInfoSQL = "UPDATE ridersapp_distance_travelled_day_level_table SET"+
                        " distance_travelled = "+totalDistance+
                        ",average_speed = "+avgSpeed+
                        ",top_speed = "+topSpeed+
                        ",record_start_latlng = ?"+
                        ",record_stop_latlng = ?"+
                        ",record_start_datetime = ?"+
                        ",record_stop_datetime = ?"+
                        " WHERE owner_phone = ? AND ride_group_chat_key = ? AND record_date = ?;";
                database.execSQL(updateDayInfoSQL, new Object[]{startLatLng, currentPos, startDateTime, foregroundServerDateTime,
                        String.valueOf(ownerPhone), String.valueOf(rideGroupChatKey), trackServerDate});

            }
            cursor.close();
            //Distance traveled on vehicles
            if (rideGroupChatKey.equalsIgnoreCase(AppConstantsClass.GeneralConstants.dailyCommuteType)) {
                double totalDistanceTravelled = 0.0;
                String vehicleInfoSQL = "SELECT * FROM ridersapp_owner_vehicles_table WHERE vehicle_model = ?;";
                Cursor vehicleCursor = database.rawQuery(vehicleInfoSQL, new String[]{String.valueOf(getDefaultVehicleModel())});
                // With no matching vehicle row the new value stays 0.0, and the UPDATE then
                // matches no rows because it uses the same model filter.
                if (vehicleCursor.getCount() > 0) {
                    vehicleCursor.moveToFirst();
                    totalDistanceTravelled = vehicleCursor.getDouble(vehicleCursor.getColumnIndexOrThrow("distance_ridden"));
                    totalDistanceTravelled += distanceTravelled;
                }
                String updateDistanceTraveledSQL = "UPDATE ridersapp_owner_vehicles_table SET distance_ridden = " + totalDistanceTravelled + " WHERE vehicle_model = ?;";
                Object[] updateArgs = new Object[]{String.valueOf(getDefaultVehicleModel())};
                try {
                    database.execSQL(updateDistanceTraveledSQL, updateArgs);
                    vehicleCursor.close();
                } catch (SQLException ignored) {
                }
            } else {
                // For group rides the vehicle is the bike found for the current chat key and
                // owner.
                String vehicle2UpdateSQL = "SELECT * FROM ridersapp_owner_vehicles_table WHERE vehicle_model = ?;";
                Cursor c = database.rawQuery(vehicle2UpdateSQL,new String[]{String.valueOf(getRidingBikeModel())});
                double newDistance = 0.0;
                if(c.getCount() > 0){
                    c.moveToFirst();
                    newDistance = c.getDouble(c.getColumnIndexOrThrow("distance_ridden"));
                    newDistance += distanceTravelled;
                }
                String updateDistanceTraveledSQL = "UPDATE ridersapp_owner_vehicles_table SET distance_ridden = "+newDistance+" WHERE vehicle_model = ?;";
                Object[] updateArgs = new Object[]{String.valueOf(getRidingBikeModel())};
                try {
                    database.execSQL(updateDistanceTraveledSQL, updateArgs);
                    c.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * The system creates the service through this no-argument constructor, so context stays null
     * for instances it starts.
     */
    public DistanceTravelledService() {
    }

    /**
     * Handles start messages on serviceLooper. Because no looper is passed, fix callbacks run on
     * this same thread.
     */
    private final class LocationHandler extends Handler {
        public LocationHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            try {
                // The MissingPermission warning is suppressed, so location permission has to be
                // granted before the service is started. An asynchronous failure of the request
                // stops the service.
                fusedLocationClient.requestLocationUpdates(locationRequest,locationCallback,null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                stopSelf();
                            }
                        });
            } catch (Exception e) {
                // A synchronous failure, for example a SecurityException, interrupts the handler
                // thread and stops the service.
                Thread.currentThread().interrupt();
                stopSelf();
            }

        }
    }

    /**
     * Adds recoredDistance to the running total and redraws the notification from it. The text is
     * in kilometres or miles depending on the settings row.
     */
    private void updateNotification(double recoredDistance,double currentSpeed) {

        StringBuilder smallMessageBody = new StringBuilder();
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date currentDate = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        String prevOkTime = sdf.format(currentDate);
        // Elapsed time is measured from startTime. For example, 42 minutes shows "Running 42 min",
        // and 95 minutes shows "Running 1 Hrs" because the hours are whole numbers from integer
        // division.
        long durDifMili = currentDate.getTime() - startTime.getTime();
        long durDifSeconds = durDifMili / 1000;
        long durDifMin = durDifSeconds / 60;
        long durDifHours = durDifMin / 60;
        String elapsedTime = "";
        DecimalFormat df2 = new DecimalFormat("#.#");
        if (durDifMin >= 60) {
            elapsedTime = "Running " + df2.format(durDifHours) + " Hrs";
        } else {
            elapsedTime = "Running " + durDifMin + " min";
        }
        totalDistance += recoredDistance;
        DecimalFormat df3 = new DecimalFormat("#.##");
        String distanceUnit = "";
        String speedUnit = "";

        // Only the settings row with _id 1 is read. If it is missing, kilometres are used.
        String settingsSQL = "SELECT * FROM ridersapp_settings_table WHERE _id = 1;";
        Cursor cursor = database.rawQuery(settingsSQL,null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(cursor.getInt(cursor.getColumnIndexOrThrow("distance_miles")) == 1){
                //Miles
                double txtDistance = totalDistance / 1609.344;
                distanceUnit = df3.format(txtDistance) + " Miles";
                double txtSpeed = (2.237 * currentSpeed);
                speedUnit = df3.format(txtSpeed) + " mph";
            } else {
                //Kilometer
                double txtDistance = totalDistance / 1000;
                distanceUnit = df3.format(txtDistance) + " KM";
                double txtSpeed = (3.6 * currentSpeed);
                speedUnit = df3.format(txtSpeed) + " kmph";
            }
        } else {
            //Kilometer
            double txtDistance = totalDistance / 1000;
            distanceUnit = df3.format(txtDistance) + " KM";
            double txtSpeed = (3.6 * currentSpeed);
            speedUnit = df3.format(txtSpeed) + " kmph";
        }
        cursor.close();

        // rideGroupChatKey comes from the control row that loadRideGroupInfo reads, and is null
        // when there is no such row.
        if(AppConstantsClass.GeneralConstants.dailyCommuteType.equalsIgnoreCase(rideGroupChatKey)){
            //Daily Commute Check
            notificationBuilder.setContentTitle("Recording Distance | Daily Commute");
            notificationBuilder.setSubText(elapsedTime+" | Last Update "+prevOkTime.toUpperCase());
        } else {
            // For a group ride, the title is the ride name from the first details row for the chat
            // key. If there is no row, the title and subtext keep their earlier values.
            String rideNameSQL = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?";
            Cursor cursor1 = database.rawQuery(rideNameSQL,new String[]{String.valueOf(rideGroupChatKey)});
            if(cursor1.getCount() > 0){
                cursor1.moveToFirst();
                String rideName = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_name"));
                notificationBuilder.setContentTitle("Recording Distance | "+rideName);
                notificationBuilder.setSubText(elapsedTime+" | Last Update "+prevOkTime.toUpperCase());
            }
            cursor1.close();
        }

        smallMessageBody.append("Total Distance - "+distanceUnit).append(" | ").append("Speed - "+speedUnit);

        notificationBuilder.setContentText(smallMessageBody.toString());
        // Posting under the foreground id replaces the existing ongoing notification in place.
        notificationManager.notify(12345679,notificationBuilder.build());
    }

}
