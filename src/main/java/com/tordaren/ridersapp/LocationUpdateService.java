/*
 * Runs a foreground service that shares the device's live location with the chats listed in the
 * local shares table. A start command posts a message to a background handler, which registers a
 * fused-location callback (10 s interval, high accuracy). Each fix goes through handleLocation,
 * then sendLocationUpdates, which rereads the owner row and every share row. Each share is either
 * expired, which triggers a removal request and local cleanup, or turned into encrypted JSON
 * entries in pendingUpdates, all POSTed together. Per-fix values pass between methods through
 * fields, so call order matters, and the service stops itself once no share rows remain.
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
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class LocationUpdateService extends Service {

    /**
     * Assigned only by the one-argument constructor. isServiceRunning reads it, so that method
     * needs an instance built through that constructor.
     */
    Context context;
    /**
     * Created in onCreate. handleMessage registers with it and stopLocationUpdates unregisters
     * from it, both using the same locationCallback.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private Looper looper;
    private ServiceHandler handler;
    private NotificationManager notificationManager;
    private SQLiteDatabase database;
    /**
     * Per-fix scratch state shared between methods. loadOwnerDetails fills the sender fields,
     * queueLocationUpdate fills coordinates and chatDateTime, and encryptMessage fills
     * encryptKeyVersion. The queue methods read all of them, so these writers must run first for
     * each fix.
     */
    private String senderPhone,senderName,profileImageName, profileImagePath,coordinates,chatDateTime, encryptKeyVersion ,serverResponse,groupImageName,rideGroupImageName;

    /**
     * Running sum in meters of the gaps between consecutive fixes that handleLocation accepts.
     */
    private double totalDistance;
    /**
     * The previous fix. It is null until the first callback, which makes the first distance zero.
     */
    private Location lastLocation;
    /**
     * Rebuilt as an empty array for each fix in sendLocationUpdates. Both queue methods append to
     * it, and it is then sent as one POST body.
     */
    private JSONArray pendingUpdates;

    /**
     * Keeps the caller's context so that isServiceRunning can reach the ActivityManager.
     */
    LocationUpdateService(Context applicationContext) {
        super();
        context = applicationContext;
    }

    public LocationUpdateService() {
    }

    @Override
    public void onCreate() {
        // Opens or creates the private app database. Every query and update in this class runs
        // against it.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), android.content.Context.MODE_PRIVATE, null);
        // Builds locationRequest here so it exists before any start command reaches the handler.
        createLocationRequest();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            // This channel id is the one createNotification finally assigns on Android O and
            // later. The channel must exist before startForeground posts the notification.
            NotificationChannel mChannel = new NotificationChannel("100014", name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // A batched result may carry several fixes. Only the most recent one is forwarded, so at
        // most one upload happens per callback.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                handleLocation(location);
            }
        };

        // Promotes the service to the foreground with the ongoing notification as soon as it is
        // created.
        Notification notification = createNotification();
        startForeground(12345678, notification);
        // Handler messages are processed on this background-priority thread, not on the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts one message carrying startId. The handler ignores arg1 and
        // re-registers the same callback on every start.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Asks for a fix every 10 000 ms, accepts one as often as every 5 000 ms, and requests high
     * accuracy.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000 * 10);
        locationRequest.setFastestInterval(1000 * 5);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * The permission check is suppressed here. Without location permission the request fails
         * and execution lands in the catch below.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            try {
                // Registers the callback built in onCreate. Passing a null looper lets the client
                // choose the delivery thread.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

            } catch (Exception e) {
                // Any failure, such as a SecurityException for a missing permission, only sets the
                // interrupt flag on the handler thread. No retry is made, so this start command
                // produces no fixes.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds the ongoing notification that startForeground shows. Tapping it opens MainActivity
     * through pendingIntent.
     */
    private Notification createNotification() {

        Intent intent = new Intent(this, LocationUpdateService.class);

        intent.putExtra("com.tordaren.ridersapp.locationupdatesforegroundservice.started_from_notification", true);

        // The PendingIntent to start this service.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent to launch activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentText("Location Share Active")
                .setContentTitle("Trailhead Live Location")
                .setOngoing(true).setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Location Share Active")
                .setSound(null)
                .setWhen(System.currentTimeMillis());

        // Creates a silent channel with no lights or vibration. On the same API levels, the later
        // setChannelId("100014") replaces this id, so the notification is posted on the channel
        // from onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Background Services";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String CHANNEL_ID = "BACKGROUND_SERVICE";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            builder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Both branches set the same icon. The accent color is applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.tordaren_notification_icon);
            builder.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            builder.setSmallIcon(R.drawable.tordaren_notification_icon);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("100014");
        }

        return builder.build();
    }

    /**
     * Copies the first row of the owner table into senderPhone, senderName and profileImagePath.
     * profileImageName is the text after the last slash, so "/a/b/pic.jpg" gives "pic.jpg", and a
     * path with no slash (index -1) is kept whole. When the table is empty, the fields keep their
     * earlier values.
     */
    private void loadOwnerDetails() {

        String localDetailsQuery = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor localDetailsCursor = database.rawQuery(localDetailsQuery, null);

        if (localDetailsCursor.getCount() > 0) {
            localDetailsCursor.moveToFirst();
            senderPhone = localDetailsCursor.getString(localDetailsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            senderName = localDetailsCursor.getString(localDetailsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
            profileImagePath = localDetailsCursor.getString(localDetailsCursor.getColumnIndexOrThrow("profile_image_path"));
            if ( profileImagePath != null ){
                int profile_image_last_slash_index = profileImagePath.lastIndexOf("/");
                profileImageName = profileImagePath.substring(profile_image_last_slash_index + 1);
            }
            localDetailsCursor.close();
        } else {
            localDetailsCursor.close();
        }
    }

    /**
     * Scans every running service the ActivityManager reports, with no limit since the cap is
     * Integer.MAX_VALUE, and compares fully qualified class names.
     */
    boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds entries for share keys containing ">". If the ride-group table has enabled rows for
     * the key, it adds one entry per member other than the sender. Otherwise it adds a single
     * entry addressed to the share row's receiver. The coordinates are encrypted once, and every
     * entry carries the same ciphertext and key version.
     */
    private void queueRideGroupUpdates(String chatKey, String chatReceiverPhone, String chatReceiverName, String chatWithPhone,  String chatWithName, int groupChatInd, String groupName, String shareEndTime) {

        String encryptedMessage = encryptMessage(coordinates);
        String groupDetailsQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? AND msg_enabled=1;";
        Cursor groupDetailsCursor = null;
        try {
            // A failed query leaves the cursor null, so the code falls through to the
            // single-receiver branch below.
            groupDetailsCursor = database.rawQuery(groupDetailsQuery, new String[]{String.valueOf(chatKey)});
        } catch (SQLException e) {
            String stackTrace = e.toString();
            ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_5", "DetailedChats.java", "checkGroupChat()", stackTrace, "SQL_SELECT_ERROR", groupDetailsQuery);
            log.log();
        }
        if (groupDetailsCursor != null && groupDetailsCursor.getCount() > 0) {

            // The sender's own row in the group supplies the image file name that goes into
            // sender_profile_img.
            String groupMembersQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? AND phoneno = ? AND msg_enabled=1;";

            Cursor groupMembersCursor = null;

            try {
                groupMembersCursor = database.rawQuery(groupMembersQuery, new String[]{String.valueOf(chatKey), String.valueOf(senderPhone)});
            } catch (SQLException e) {
                String stackTrace = e.toString();
                ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_4", "DetailedChats.java", "checkGroupChat()", stackTrace, "SQL_SELECT_ERROR", groupMembersQuery);
                log.log();
            }

            // When the sender has no enabled row, rideGroupImageName keeps whatever an earlier fix
            // stored.
            if (groupMembersCursor != null && groupMembersCursor.getCount() > 0) {
                groupMembersCursor.moveToNext();
                String profileImagePath = groupMembersCursor.getString(groupMembersCursor.getColumnIndexOrThrow("ride_group_image"));
                try {
                    // A null ride_group_image raises an exception here. It is logged, and the
                    // previous file name stays in place.
                    int profile_image_last_slash_index = profileImagePath.lastIndexOf("/");
                    rideGroupImageName = profileImagePath.substring(profile_image_last_slash_index + 1);
                } catch (Exception e) {
                    String stackTrace = e.toString();
                    ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_3", "DetailedChats.java", "checkGroupChat()", stackTrace, "Not_Available", "");
                    log.log();
                }

            }
            // ONE UPDATE PER GROUP MEMBER OTHER THAN THE SENDER
            for (int i = 0; i < groupDetailsCursor.getCount(); i++) {
                // The cursor starts before the first row, so the first moveToNext lands on row 0.
                // Each loop pass then reads the next member.
                groupDetailsCursor.moveToNext();
                String receiverPhone = groupDetailsCursor.getString(groupDetailsCursor.getColumnIndexOrThrow("phoneno"));
                String receiverName = groupDetailsCursor.getString(groupDetailsCursor.getColumnIndexOrThrow("user_name"));

                // The comparison ignores case, so the sender never receives their own location.
                if (!receiverPhone.equalsIgnoreCase(senderPhone)) {
                    JSONObject updatesObject = new JSONObject();
                    try {
                        updatesObject.put("sender_phone", senderPhone);
                        updatesObject.put("sender_name", senderName);
                        updatesObject.put("chat", encryptedMessage);
                        updatesObject.put("receiver_phone", receiverPhone);
                        updatesObject.put("receiver_name", receiverName);
                        updatesObject.put("chat_with_phone", chatWithPhone);
                        updatesObject.put("chat_with_name", chatWithName);
                        updatesObject.put("group_chat_ind", groupChatInd);
                        updatesObject.put("group_name", groupName);
                        updatesObject.put("chat_key", chatKey);
                        updatesObject.put("chat_date_time", chatDateTime);
                        updatesObject.put("encrypt_key_version", encryptKeyVersion);
                        // Group entries use the group image name, while the single-receiver branch
                        // uses the owner's own profile image name.
                        updatesObject.put("sender_profile_img", rideGroupImageName);
                        updatesObject.put("share_end_time", shareEndTime);

                    } catch (JSONException e) {
                        String stackTrace = e.toString();
                        ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_2", "DetailedChats.java", "checkGroupChat()", stackTrace, "JSON_ERROR", "");
                        log.log();
                    }
                    // The object is appended even if a put above threw, in which case it lacks the
                    // keys after the failing one.
                    pendingUpdates.put(updatesObject);

                }
            }
        } else  {
            // A key with no enabled ride-group rows gets exactly one entry, addressed to the
            // receiver stored in the share row.
            JSONObject singleMemberUpdatesObject = new JSONObject();
            try {
                singleMemberUpdatesObject.put("sender_phone", senderPhone);
                singleMemberUpdatesObject.put("sender_name", senderName);
                singleMemberUpdatesObject.put("chat", encryptedMessage);
                singleMemberUpdatesObject.put("receiver_phone", chatReceiverPhone);
                singleMemberUpdatesObject.put("receiver_name", chatReceiverName);
                singleMemberUpdatesObject.put("chat_with_phone", chatWithPhone);
                singleMemberUpdatesObject.put("chat_with_name", chatWithName);
                singleMemberUpdatesObject.put("group_chat_ind", groupChatInd);
                singleMemberUpdatesObject.put("group_name", groupName);
                singleMemberUpdatesObject.put("chat_key", chatKey);
                singleMemberUpdatesObject.put("chat_date_time", chatDateTime);
                singleMemberUpdatesObject.put("encrypt_key_version", encryptKeyVersion);
                singleMemberUpdatesObject.put("sender_profile_img", profileImageName);
                singleMemberUpdatesObject.put("share_end_time", shareEndTime);
            }catch (JSONException e) {
                String stackTrace = e.toString();
                ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_9", "DetailedChats.java", "checkGroupChat()", stackTrace, "JSON_ERROR", "");
                log.log();
            }
            pendingUpdates.put(singleMemberUpdatesObject);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {

    }
    /**
     * Unregisters the location callback when the client exists and then stops the service. A
     * SecurityException from removal still leads to stopSelf.
     */
    public void stopLocationUpdates() {

        try {
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);

            }
            stopSelf();
        } catch (SecurityException e) {
            stopSelf();
        }


    }

    /**
     * Measures the straight-line distance in meters from the previous fix and adds it only when
     * the new fix reports an accuracy of 10 m or better. The new fix always replaces lastLocation
     * and is always uploaded.
     */
    private void handleLocation(Location newLocation) {

        double distance = 0.0;
        if (lastLocation != null) {
            distance = lastLocation.distanceTo(newLocation);
            float bearing = lastLocation.bearingTo(newLocation);
        }
        // Example: a fix 25 m away with accuracy 8 adds 25 to totalDistance. The same fix with
        // accuracy 15 adds nothing, yet it still becomes the reference for the next fix.
        if (!(distance < 0.0) && !(newLocation.getAccuracy() > 10) ) totalDistance += distance;
        this.lastLocation = newLocation;
        sendLocationUpdates(newLocation.getLatitude(), newLocation.getLongitude());

    }

    /**
     * Drives one upload cycle. It refreshes the owner fields, loads every share row for the
     * sender, and either expires or queues each row. It then POSTs all queued entries together.
     * With no rows at all, it stops updates and the service.
     */
    private void sendLocationUpdates(double lat, double lng) {

        // Must run first, because the query below and every queued entry use senderPhone.
        loadOwnerDetails();
        String locationUpdatesQuery = "SELECT * FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ?;";
        Cursor locationUpdatesCursor = database.rawQuery(locationUpdatesQuery, new String[]{String.valueOf(senderPhone)});

        if (locationUpdatesCursor.getCount() > 0) {

            // Resetting here means entries from an earlier fix are never resent.
            pendingUpdates = new JSONArray();
            while (locationUpdatesCursor.moveToNext()) {

                String chatKey = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("chat_key"));
                String chatReceiverPhone = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("receiver_phone"));
                String chatReceiverName = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("receiver_name"));
                String chatWithPhone = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("chat_with_phone"));
                String chatWithName = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("chat_with_name"));
                int groupChatInd = locationUpdatesCursor.getInt(locationUpdatesCursor.getColumnIndexOrThrow("group_chat_ind"));
                String groupName = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("group_name"));
                String shareReqEndTime = locationUpdatesCursor.getString(locationUpdatesCursor.getColumnIndexOrThrow("share_req_end_time"));

                //SELECT CURRENT DATE & TIME STARTS
                TimeZone myTimeZone = TimeZone.getDefault();
                Calendar timeZoneCalendar = Calendar.getInstance(myTimeZone);
                Date nowDateTimeObject = new Date(timeZoneCalendar.getTimeInMillis());
                // The current time is formatted in the device's default zone, matching the
                // default-zone parse further down.
                SimpleDateFormat requiredDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String nowDateTime = requiredDateFormat.format(nowDateTimeObject);
                String timeZoneID = myTimeZone.getID();

                SimpleDateFormat stringToDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                // Stored end times are read as UTC wall-clock strings and then rewritten in the
                // device zone. Example: 18:00:00.000 UTC on a UTC+2 device becomes 20:00:00.000,
                // so a local now of 19:30 is not yet expired.
                stringToDateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // THIS CONTROLS "UTC"
                Date shareReqEndTimeDate = null;
                try {
                    shareReqEndTimeDate = stringToDateFormat.parse(shareReqEndTime);
                } catch (ParseException e) {

                }
                TimeZone destinationTimeZone = TimeZone.getTimeZone(timeZoneID);
                SimpleDateFormat dateToStringFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                dateToStringFormat.setTimeZone(destinationTimeZone);
                String convertedEndTimeString = "";
                try {
                    // If the stored end time failed to parse, the date is null and formatting
                    // throws. That leaves an empty string, which in turn makes the parse below
                    // fail.
                    convertedEndTimeString = dateToStringFormat.format(shareReqEndTimeDate);

                } catch (Exception e) {

                }
                Date currTimeDate = null;
                Date endTimeDate = null;
                try {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    // endTimeDate is parsed before currTimeDate. If it fails, both stay null, so
                    // the row counts as not expired and is queued with an empty end time.
                    endTimeDate = sdf.parse(convertedEndTimeString);

                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    currTimeDate = sdf1.parse(nowDateTime);

                } catch (ParseException e) {

                }


                // A share expires when the current time equals or passes its end time, compared at
                // millisecond precision in the device zone.
                if (currTimeDate != null && endTimeDate != null && (currTimeDate.compareTo(endTimeDate) == 0 || currTimeDate.compareTo(endTimeDate) > 0)) {

                    // The removal URL comes from decrypting a stored constant. The request runs
                    // asynchronously, and its callbacks delete the local share row.
                    sendRemovalRequest(decryptMessage(AppConstantsClass.ServerQueries.deleteLiveLocationUpdatesQuery), senderPhone, chatKey);

                } else {

                    // The end time passed on is the device-zone string, not the stored UTC value.
                    queueLocationUpdate(lat, lng, chatKey, chatReceiverPhone, chatReceiverName, chatWithPhone, chatWithName, groupChatInd, groupName, convertedEndTimeString);


                }

            }
            // All queued entries go under a single key. This POST is sent even when every row
            // expired and the array is empty.
            JSONObject locationUpdatesObject = new JSONObject();
            try {
                locationUpdatesObject.put("ridersapp_livelocation_updates_table", pendingUpdates);
                locationUpdatesCursor.close();
            } catch (JSONException e) {
                String stackTrace = e.toString();
                ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_1", "DetailedChats.java", "checkGroupChat()", stackTrace, "JSON_ERROR", "");
                log.log();
            }
            String updateLocationRequestUrl = decryptMessage(AppConstantsClass.ServerQueries.insertUpdateLiveLocationQuery);
            sendUpdateRequest(updateLocationRequestUrl, locationUpdatesObject.toString());
        } else {

            // No share rows remain for the sender, so there is nothing to send.
            stopLocationUpdates();
            stopSelf();
        }
    }


    /**
     * Stamps the entry time and coordinates for one share row, then routes the row by key format.
     * Keys containing ">" go to the ride-group table, and all others go to the group-members
     * table.
     */
    private void queueLocationUpdate(double lat, double lng, String chatKey, String chatReceiverPhone, String chatReceiverName, String chatWithPhone,  String chatWithName, int groupChatInd, String groupName, String shareReqEndTime) {

        TimeZone tzInDefault = TimeZone.getDefault();

        Calendar timeZoneCalendar = Calendar.getInstance(tzInDefault);
        Date nowDateTimeObject = new Date(timeZoneCalendar.getTimeInMillis());
        SimpleDateFormat requiredDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String nowDateTime = requiredDateFormat.format(nowDateTimeObject);

        String timeZoneID = tzInDefault.getID();

        SimpleDateFormat stringToDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


        // The string is parsed back in the zone it was formatted in, so nowDate is the same
        // instant as the current time, truncated to milliseconds.
        stringToDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        Date nowDate = null;
        try {
            nowDate = stringToDateFormat.parse(nowDateTime);
        } catch (ParseException e) {

        }
        TimeZone tzInUTC = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(tzInUTC);
        try {
            // The same instant rewritten in UTC. Example: 14:05:00.000 on a UTC+2 device gives
            // 12:05:00.000. A failed parse leaves chatDateTime at its previous value.
            chatDateTime = sdf.format(nowDate);
        } catch (Exception e) {

        }
        // Latitude and longitude joined by a pipe. Example: 12.5 and -3.25 give "12.5|-3.25", the
        // plaintext that gets encrypted.
        coordinates = lat + "|" + lng;

        if (chatKey.contains(">")) {
            queueRideGroupUpdates(chatKey, chatReceiverPhone, chatReceiverName, chatWithPhone, chatWithName, groupChatInd, groupName, shareReqEndTime);
        } else {
            queueGroupMemberUpdates(chatKey, chatReceiverPhone, chatReceiverName, chatWithPhone, chatWithName, groupChatInd, groupName, shareReqEndTime);
        }
    }

    /**
     * POSTs the batched JSON as form field passedJSONMsg together with the api value. Each call
     * builds its own queue with a 20 MiB disk cache under the app cache directory, and stops that
     * queue in either listener.
     */
    private void sendUpdateRequest(String updateRequestUrl, final String updateJSONString) {

        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 20 * 1024 * 1024);

        HurlStack stack = new HurlStack();

        BasicNetwork network = new BasicNetwork(stack);
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);

        Request<String> stringRequest = new StringRequest(Request.Method.POST, updateRequestUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        mRequestQueue.stop();

                        try {
                            // Encoding to UTF-8 and decoding back yields the same text, so
                            // serverResponse equals response.
                            serverResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }


                        // A reply containing "incorrect_api" only shows a toast asking the user to
                        // update. Location sharing continues.
                        if (serverResponse.contains("incorrect_api")) {

                            Toast.makeText(getBaseContext(), "Please update app", Toast.LENGTH_LONG).show();

                        } else if ( serverResponse.equalsIgnoreCase("0")) {

                            stopLocationUpdates();

                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("passedJSONMsg", updateJSONString);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }

        };
        // 5 SECOND TIMEOUT, 2 RETRIES, BACKOFF MULTIPLIER 1
        stringRequest.setShouldCache(true);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1f));
        mRequestQueue.start();
        mRequestQueue.add(stringRequest);
    }
    /**
     * Mirrors queueRideGroupUpdates, but reads the group-members table and its group_image column.
     * When that table has enabled rows for the key, it adds one entry per member other than the
     * sender. Otherwise it adds a single entry for the share row's receiver.
     */
    private void queueGroupMemberUpdates(String chatKey, String chatReceiverPhone, String chatReceiverName, String chatWithPhone, String chatWithName, int groupChatInd, String groupName, String shareReqEndTime) {

        String encryptedMessage = encryptMessage(coordinates);

        String groupMembersQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND msg_enabled=1;";
        Cursor groupMembersCursor = null;
        try {
            groupMembersCursor = database.rawQuery(groupMembersQuery, new String[]{String.valueOf(chatKey)});
        } catch (SQLException e) {
            String stackTrace = e.toString();
            ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_5", "DetailedChats.java", "checkGroupChat()", stackTrace, "SQL_SELECT_ERROR", groupMembersQuery);
            log.log();
        }

        // A null cursor from a failed query sends this key down the single-receiver branch.
        if (groupMembersCursor != null && groupMembersCursor.getCount() > 0) {

            // THE SENDER'S OWN MEMBERSHIP ROW PROVIDES THE GROUP IMAGE
            String groupUserDetailsQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND phoneno = ? AND msg_enabled=1;";

            Cursor groupUserDetailsCursor = null;

            try {
                groupUserDetailsCursor = database.rawQuery(groupUserDetailsQuery, new String[]{String.valueOf(chatKey), String.valueOf(senderPhone)});
            } catch (SQLException e) {
                String stackTrace = e.toString();
                ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_4", "DetailedChats.java", "checkGroupChat()", stackTrace, "SQL_SELECT_ERROR", groupUserDetailsQuery);
                log.log();
            }

            // When the sender has no enabled row, groupImageName keeps the value stored by an
            // earlier fix.
            if (groupUserDetailsCursor != null && groupUserDetailsCursor.getCount() > 0) {
                groupUserDetailsCursor.moveToNext();
                String profileImagePath = groupUserDetailsCursor.getString(groupUserDetailsCursor.getColumnIndexOrThrow("group_image"));
                try {
                    int profile_image_last_slash_index = profileImagePath.lastIndexOf("/");
                    groupImageName = profileImagePath.substring(profile_image_last_slash_index + 1);
                } catch (Exception e) {
                    String stackTrace = e.toString();
                    ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_3", "DetailedChats.java", "checkGroupChat()", stackTrace, "Not_Available", "");
                    log.log();
                }

            }
            // ONE UPDATE PER GROUP MEMBER OTHER THAN THE SENDER
            for (int i = 0; i < groupMembersCursor.getCount(); i++) {
                // The first moveToNext moves from before-first onto row 0. Each later pass
                // advances one member.
                groupMembersCursor.moveToNext();
                String receiverPhone = groupMembersCursor.getString(groupMembersCursor.getColumnIndexOrThrow("phoneno"));
                String receiverName = groupMembersCursor.getString(groupMembersCursor.getColumnIndexOrThrow("user_name"));

                if (!receiverPhone.equalsIgnoreCase(senderPhone)) {
                    JSONObject updatesObject = new JSONObject();
                    try {
                        updatesObject.put("sender_phone", senderPhone);
                        updatesObject.put("sender_name", senderName);
                        updatesObject.put("chat", encryptedMessage);
                        updatesObject.put("receiver_phone", receiverPhone);
                        updatesObject.put("receiver_name", receiverName);
                        updatesObject.put("chat_with_phone", chatWithPhone);
                        updatesObject.put("chat_with_name", chatWithName);
                        updatesObject.put("group_chat_ind", groupChatInd);
                        updatesObject.put("group_name", groupName);
                        updatesObject.put("chat_key", chatKey);
                        updatesObject.put("chat_date_time", chatDateTime);
                        updatesObject.put("encrypt_key_version", encryptKeyVersion);
                        updatesObject.put("sender_profile_img", groupImageName);
                        updatesObject.put("share_end_time", shareReqEndTime);

                    } catch (JSONException e) {
                        String stackTrace = e.toString();
                        ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_2", "DetailedChats.java", "checkGroupChat()", stackTrace, "JSON_ERROR", "");
                        log.log();
                    }
                    pendingUpdates.put(updatesObject);

                }
            }
        } else  {
            JSONObject singleMemberUpdatesObject = new JSONObject();
            try {
                singleMemberUpdatesObject.put("sender_phone", senderPhone);
                singleMemberUpdatesObject.put("sender_name", senderName);
                singleMemberUpdatesObject.put("chat", encryptedMessage);
                singleMemberUpdatesObject.put("receiver_phone", chatReceiverPhone);
                singleMemberUpdatesObject.put("receiver_name", chatReceiverName);
                singleMemberUpdatesObject.put("chat_with_phone", chatWithPhone);
                singleMemberUpdatesObject.put("chat_with_name", chatWithName);
                singleMemberUpdatesObject.put("group_chat_ind", groupChatInd);
                singleMemberUpdatesObject.put("group_name", groupName);
                singleMemberUpdatesObject.put("chat_key", chatKey);
                singleMemberUpdatesObject.put("chat_date_time", chatDateTime);
                singleMemberUpdatesObject.put("encrypt_key_version", encryptKeyVersion);
                singleMemberUpdatesObject.put("sender_profile_img", profileImageName);
                singleMemberUpdatesObject.put("share_end_time", shareReqEndTime);

            } catch (JSONException e) {
                String stackTrace = e.toString();
                ErrorLogger log = new ErrorLogger(senderPhone, "ERROR_LOCATION_9", "DetailedChats.java", "checkGroupChat()", stackTrace, "JSON_ERROR", "");
                log.log();
            }
            pendingUpdates.put(singleMemberUpdatesObject);

        }
    }

    /**
     * Produces the Base64 IV, then the separator, then the Base64 ciphertext, using a fresh random
     * IV on every call. It also sets encryptKeyVersion as a side effect, which is why the queue
     * methods call it before building their entries. Example: the 10-byte plaintext "12.5|-3.25"
     * pads to 16 bytes, and the 16-byte IV and 16-byte ciphertext each encode to 24 characters.
     */
    private String encryptMessage(String unencryptedString) {
        String locaIvSeparatorKey = "";
        String mMessageKey = "";
        String encrptedMessage = "";
        String activeEncryptKeyQuery = "SELECT * FROM ridersapp_encrypt_key_table WHERE active_key_ind = 1;";
        Cursor activeEncryptKeyCursor = database.rawQuery(activeEncryptKeyQuery, null);
        // Only the first row with active_key_ind = 1 is used. With no such row there is no key:
        // separator and version "1" are set, and the empty key makes the payload "EncryptionError".
        if (activeEncryptKeyCursor.getCount() > 0) {
            activeEncryptKeyCursor.moveToFirst();
            mMessageKey = activeEncryptKeyCursor.getString(activeEncryptKeyCursor.getColumnIndexOrThrow("encrypt_key"));
            locaIvSeparatorKey = activeEncryptKeyCursor.getString(activeEncryptKeyCursor.getColumnIndexOrThrow("iv_separator"));
            encryptKeyVersion = activeEncryptKeyCursor.getString(activeEncryptKeyCursor.getColumnIndexOrThrow("encrypt_key_version"));
        } else {
            encryptKeyVersion = "1";
            mMessageKey = "";
            locaIvSeparatorKey = ">IV>";
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecureRandom random = new SecureRandom();
            // The IV length equals the cipher block size, which is 16 bytes for AES.
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            String encodedIV = Base64.encodeToString(iv, Base64.NO_WRAP);
            // The separator is appended to the IV prefix here, so encryptWith only has to
            // concatenate.
            encrptedMessage = encryptWith(unencryptedString, cipher, encodedIV + locaIvSeparatorKey, ivParams, mMessageKey);
        } catch (Exception e) {

        }
        return encrptedMessage;
    }

    /**
     * The key is the UTF-8 bytes of mMessageKey, so AES accepts only keys of 16, 24 or 32 bytes.
     * Any other length makes init throw and yields "EncryptionError".
     */
    private String encryptWith(String unencryptedString, Cipher cipher, String encodedIV, IvParameterSpec ivParams,
                             String mMessageKey) {
        String encString = "";
        try {
            byte[] keyBytes = mMessageKey.getBytes("UTF-8");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
            // The plaintext is converted with the platform default charset, not an explicit UTF-8.
            byte[] encryptedText = cipher.doFinal(unencryptedString.getBytes());
            encString = encodedIV + Base64.encodeToString(encryptedText, Base64.NO_WRAP);
        } catch (Exception e) {
            encString = "EncryptionError";
        }
        return encString;
    }

    /**
     * Asks the server to drop the share for this sender and key. Every outcome runs
     * deleteSharedLocation: a reply with "deleted", "incorrect_api" or anything else, and a
     * network error. The local share row is therefore always removed.
     */
    private void sendRemovalRequest(String removalRequestUrl, final String senderPhone, final String chatKey) {

        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 20 * 1024 * 1024);

        HurlStack stack = new HurlStack();

        BasicNetwork network = new BasicNetwork(stack);
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);

        Request<String> stringRequest = new StringRequest(Request.Method.POST, removalRequestUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The per-request queue is stopped before handling the reply, the same way
                        // as in sendUpdateRequest.
                        mRequestQueue.stop();

                        try {
                            serverResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }


                        if (serverResponse.contains("deleted")) {

                            deleteSharedLocation(senderPhone, chatKey);

                        } else if (serverResponse.contains("incorrect_api")) {
                            deleteSharedLocation(senderPhone, chatKey);
                        } else {

                            deleteSharedLocation(senderPhone, chatKey);

                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
                deleteSharedLocation(senderPhone, chatKey);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Uses the parameters captured for this request, which may differ from the
                // senderPhone field by the time the request is sent.
                params.put("sender_phone", senderPhone);
                params.put("chat_key", chatKey);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }

        };
        // 5 SECOND TIMEOUT, 2 RETRIES, BACKOFF MULTIPLIER 1
        stringRequest.setShouldCache(true);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1f));
        mRequestQueue.start();
        mRequestQueue.add(stringRequest);
    }

    /**
     * Removes one local share row and rewrites the sender's messages in that chat in two tables,
     * changing message_type from one constant to the other. When the sender has no share rows
     * left, the service stops. The deletion uses the senderPhone parameter, while the updates and
     * the final count use the field.
     */
    private void deleteSharedLocation (String senderPhone, String chatKey) {
        String deleteSharedLocationQuery = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ? AND chat_key = ?;";
        database.execSQL(deleteSharedLocationQuery, new Object[]{String.valueOf(senderPhone), String.valueOf(chatKey)});

        // The two type constants are concatenated into the SQL text, while the key and phone are
        // bound as arguments.
        String updateChatListQuery = "UPDATE ridersapp_chats_updates_table_local SET message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " WHERE chat_key = ? AND sender_phoneno = ? AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
        database.execSQL(updateChatListQuery, new Object[]{String.valueOf(chatKey), String.valueOf(this.senderPhone)});

        String updateDetailedChatsQuery = "UPDATE ridersapp_chats_detailed_table_local SET message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " WHERE chat_key = ? AND sender_phoneno = ? AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
        database.execSQL(updateDetailedChatsQuery, new Object[]{String.valueOf(chatKey), String.valueOf(this.senderPhone)});

        String sharedLocationUploadsString = "SELECT * FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ?;";
        Cursor sharedLocationUploadsCursor = database.rawQuery(sharedLocationUploadsString, new String[]{String.valueOf(this.senderPhone)});
        // Only when the last share row is gone do location updates end.
        if (sharedLocationUploadsCursor.getCount() == 0) {
            stopLocationUpdates();
            stopSelf();
        }
    }


    /**
     * Decrypts a Base64 AES/CBC string using a key and Base64 IV read from AppConstantsClass. Any
     * failure, such as bad Base64, a wrong key length or bad padding, returns "DecryptionError",
     * and callers then use that text as the request URL.
     */
    private String decryptMessage(String message) {

        String messageKey = AppConstantsClass.VALUE1();
        String passedIV = AppConstantsClass.VALUE3();
        try {
            byte[] sharedIV = Base64.decode(passedIV, Base64.NO_WRAP);
            IvParameterSpec iv = new IvParameterSpec(sharedIV);
            byte[] keyBytes = messageKey.getBytes("UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] sharedMessage = Base64.decode(message, Base64.NO_WRAP);
            byte[] decryptedByte = cipher.doFinal(sharedMessage);
            // The decrypted bytes are turned into a string with the platform default charset.
            return new String(decryptedByte);
        } catch (Exception e) {
            return "DecryptionError";
        }

    }
}
