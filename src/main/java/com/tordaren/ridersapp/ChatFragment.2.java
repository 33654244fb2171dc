package com.tordaren.ridersapp;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends Fragment {

    private String groupKey;
    private String rideGroupName;
    private LinearLayout liveLocationLayout;
    private TextView bannerTextView;
    private TextView ridingTextView;
    private LinearLayout bannerLayout;
    private SQLiteDatabase database;
    private String userPhone;
    private String ownerName;
    private String newGroupKey;
    private String selectedGroupKey;
    private StringBuilder chatKeysBuilder;
    // Local date-time of the last recharge, also stored with the expiry notification
    private String notificationDateTime;
    private double currentSpeed;
    private Switch modeSwitch;
    private String sortTypeSelected;
    private String cancelledStatusValue;
    private boolean bannerVisible;
    private int selectedPosition = 0;
    private int unreadNotificationCount = 0;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Makes sure the daily-commute pseudo-group has both an all-time distance row and a row for
     * today's date, each starting at 0.0 distance and speed. The daily commute type constant is
     * used as ride group name, chat key, main group name and main group key, so later updates can
     * match on it like any other group.
     */
    private void ensureDistanceRecords() {
        String selectDistanceQuery = "SELECT * FROM ridersapp_distance_travelled_table WHERE owner_phone = ? "
                + "AND ride_group_chat_key = ?;";
        Cursor cursor = database.rawQuery(selectDistanceQuery,
                new String[]{String.valueOf(userPhone), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType)});
        // The all-time row is keyed only by phone and chat key and is created once. Existing
        // totals are never reset here.
        if (cursor.getCount() == 0) {
            String insertDistanceQuery = "INSERT INTO ridersapp_distance_travelled_table (owner_phone,owner_name,distance_travelled,average_speed,top_speed,used_vehicle,"
                    + "used_vehicle_type,ride_group_name,ride_group_chat_key,main_group_name,"
                    + "main_group_chat_key) VALUES "
                    + "(?,?," + 0.0 + "," + 0.0 + "," + 0.0 + ",?,"
                    + "'TWO WHEELER',?,?,"
                    + "?,?);";

            database.execSQL(insertDistanceQuery, new Object[]{String.valueOf(userPhone), String.valueOf(ownerName), String.valueOf(getRidingBike()),
                    String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType),
                    String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType)});
        }

        /**Insert into daily level day distance table */

        String timeZoneId = TimeZone.getDefault().getID();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date applyDate = new Date(calendar.getTimeInMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Formats local now and parses it back in the same default zone, which gives the same
        // instant. The following UTC formatter then turns it into a UTC calendar date.
        String strCurrentDate = dateFormat.format(applyDate);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        Date currentTimeZonedDate = null;
        try {
            currentTimeZonedDate = formatter.parse(strCurrentDate);
        } catch (ParseException e) {

        }
        final TimeZone utcZone = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat simpleDateFormatUTC = new SimpleDateFormat("yyyy-MM-dd");
        // record_date is the UTC day, not the local day. For example, at 03:00 local time in a
        // zone five hours ahead of UTC, the row goes under the previous UTC date.
        simpleDateFormatUTC.setTimeZone(utcZone);
        String recordDateAsStr = "";
        try {
            // If the parse above failed, the date is null and format throws. recordDateAsStr then
            // stays empty and the day row is looked up and inserted under that empty value.
            recordDateAsStr = simpleDateFormatUTC.format(currentTimeZonedDate);
        } catch (Exception e) {

        }
        String selectRecordDateQuery = "SELECT * FROM ridersapp_distance_travelled_day_level_table WHERE owner_phone = ? "
                + "AND ride_group_chat_key = ? AND record_date = ?;";
        Cursor day_cursor = database.rawQuery(selectRecordDateQuery,
                new String[]{String.valueOf(userPhone), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType), recordDateAsStr});
        // At most one day-level row exists per phone, commute key and UTC date. Repeat calls on
        // the same day change nothing.
        if (day_cursor.getCount() == 0) {
            String insertDayDistanceQuery = "INSERT INTO ridersapp_distance_travelled_day_level_table (owner_phone,owner_name,distance_travelled,average_speed,top_speed,"
                    + "record_date,used_vehicle,used_vehicle_type,ride_group_name,ride_group_chat_key,"
                    + "main_group_name,main_group_chat_key) VALUES "
                    + "(?,?," + 0.0 + "," + 0.0 + "," + 0.0 + ","
                    + "?,?,'TWO WHEELER',?,?,"
                    + "?,?);";

            database.execSQL(insertDayDistanceQuery, new Object[]{String.valueOf(userPhone), String.valueOf(ownerName), recordDateAsStr,
                    String.valueOf(getRidingBike()),
                    String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType),
                    String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType)});
        }
    }

    /**
     * True when the current user has at least one row for the group with admin_ind = 1. A failed
     * query is logged and treated as not admin.
     */
    private boolean isUserAdmin8(String group_chat_key) {
        String selectQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? AND "
                + "phoneno = ? AND admin_ind=1;";
        Cursor cursor;
        try {
            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(group_chat_key), String.valueOf(userPhone)});
        } catch (SQLException e) {
            String stacktrace = e.toString();
            new ErrorLogger(userPhone, "ERROR_LOCATION_17", "DetailedChats.java", "isUserAdmin()", stacktrace, "SQL_SELECT_ERROR", selectQuery).log();
            return false;
        }
        if (cursor.getCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * rechargeDate is read as UTC and reformatted in the device zone. That local value is stored
     * in notificationDateTime and also used to measure the days left until rechargeValidityDate.
     */
    private void checkAccountExpiry(String rechargeDate, String rechargeValidityDate) {
        String timeZoneId = TimeZone.getDefault().getID();
        SimpleDateFormat formatterForNotification = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatterForNotification.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentTimeZonedDate = null;
        try {
            currentTimeZonedDate = formatterForNotification.parse(rechargeDate);
        } catch (ParseException e) {

        }
        final TimeZone utcZone = TimeZone.getTimeZone(timeZoneId);
        final SimpleDateFormat simpleDateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // No zone is set on this formatter, so it uses the device default. That is the same zone
        // as simpleDateFormatUTC, and it gives the local date of the recharge.
        final SimpleDateFormat simpleDateFormatUTC2 = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatUTC.setTimeZone(utcZone);
        String recordDateAsStr = "";
        try {
            notificationDateTime = simpleDateFormatUTC.format(currentTimeZonedDate);
            recordDateAsStr = simpleDateFormatUTC2.format(currentTimeZonedDate);
        } catch (Exception e) {

        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = dateFormat.parse(notificationDateTime);
            d2 = dateFormat.parse(rechargeValidityDate);
        } catch (ParseException e) {

        }
        //in milliseconds
        long diff = d2.getTime() - d1.getTime();
        long notifyDays =0;
        // DAYS.convert truncates toward zero. A gap of 7 days 23 hours counts as 7, and a gap of
        // 36 hours counts as 1. Anything under 24 hours ahead, or already past, counts as 0 and is
        // handled as expired.
        long diffDays1= TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            notifyDays = diffDays1;
        String message = "Your account will expire in " + notifyDays + " days. Please recharge.";




        // A reminder is only written in the last seven whole days.
        if ((notifyDays > 0) && (notifyDays <=7)) {
            // Deduplication uses the recharge's local date, not today's date. So at most one
            // reminder row exists per recharge date and notification type, however often this
            // runs.
            String selectNotificationQuery = " SELECT * FROM ridersapp_in_app_notifications_table WHERE notification_date = '" + recordDateAsStr + "' AND "
                    + "notification_type = '" + AppConstantsClass.GeneralConstants.RECHARGE_TRANSACTION_TYPE + "';";
            Cursor notification_cursor = database.rawQuery(selectNotificationQuery, null);
            if (notification_cursor.getCount() == 0) {

                String insertNotificationQuery = "INSERT INTO ridersapp_in_app_notifications_table (notification_desc,notification_type,notification_read_status,"
                        + "notification_date,notification_date_time) VALUES "
                        + "('" + message + "','" + AppConstantsClass.GeneralConstants.RECHARGE_TRANSACTION_TYPE + "','UNREAD','" + recordDateAsStr + "','" + notificationDateTime + "');";
                try {
                    database.execSQL(insertNotificationQuery);
                } catch (SQLException e) {

                }
            }
        } else if(notifyDays<=0){

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Recharge");
            builder.setMessage("Account has expired, please recharge to activate.");
            builder.setCancelable(false);
            builder.setPositiveButton("Recharge", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(getActivity(),"Will recharge", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getActivity(), PrePaymentDetails.class);
                    startActivity(i);
                    getActivity().finish();
                }
            });
            builder.setNegativeButton("Close App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });

            builder.setNeutralButton("Help", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(getActivity(), MainHomeActivity.class);
                    i.putExtra("callNextFragment","MoreFragment");
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    getActivity().finish();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }


    /**
     * Returns a SQL IN-list of chat keys for groups where the user is admin and the ride starts
     * today or later. For keys A and B this is "('A','B')". Returns an empty string when there are
     * none.
     */
    private String getAdminGroupKeys() {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(tz);
        Date applyDate = new Date(calendar.getTimeInMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strCurrentDate = dateFormat.format(applyDate);
        String selectGroupDetailQuery =  "SELECT * FROM ridersapp_group_ride_details_table_local " +
                "WHERE phoneno = ? AND ride_start_date >= ? AND admin_ind = 1;";
        Cursor cursor = database.rawQuery(selectGroupDetailQuery, new String[]{String.valueOf(userPhone), strCurrentDate});
        StringBuilder keysBuilder = null;
        if (cursor.getCount() > 0) {
            keysBuilder = new StringBuilder();
            while (cursor.moveToNext()) {
                String keyString = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                keysBuilder.append(",");
                keysBuilder.append("'");
                keysBuilder.append(keyString);
                keysBuilder.append("'");
            }
            keysBuilder.append(")");
            // The builder always starts with the separator comma, so replaceFirst only swaps that
            // leading comma for "(". Commas inside keys are untouched. Keys are quoted but not
            // escaped.
            return keysBuilder.toString().replaceFirst(",", "(");
        }
        return "";
    }


    /**
     * Removes the user's own live-location shares whose end time has passed. The layout is shown
     * even when there are no shares.
     */
    private void refreshLocationShares() {

        liveLocationLayout.setVisibility(View.VISIBLE);
        String selectLivelocationQuery = "SELECT * FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ?;";
        Cursor cursor = database.rawQuery(selectLivelocationQuery, new String[]{String.valueOf(userPhone)});
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String currentChatKey =  cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
                String shareRequestEndTime =cursor.getString(cursor.getColumnIndexOrThrow("share_req_end_time"));
                final String timeZoneId = TimeZone.getDefault().getID();
                final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                final Date applyDate = new Date(calendar.getTimeInMillis());
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                final String systemDateTime = dateFormat.format(applyDate);
                SimpleDateFormat formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // share_req_end_time is stored in UTC. It is converted to a local string here and
                // then parsed back with the default zone, so d1 and now are compared in the same
                // zone.
                formatterTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date currentTimeZonedDate = null;
                try {
                    currentTimeZonedDate = formatterTime.parse(shareRequestEndTime);
                } catch (ParseException e) {

                }
                final TimeZone utcZone = TimeZone.getTimeZone(timeZoneId);
                final SimpleDateFormat simpleDateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                simpleDateFormatUTC.setTimeZone(utcZone);
                String strCurrentDate = "";
                try {
                    strCurrentDate = simpleDateFormatUTC.format(currentTimeZonedDate);
                } catch (Exception e) {

                }
                Date d1 = null;
                Date d2 = null;
                try {
                    d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(strCurrentDate);
                    d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(systemDateTime);
                } catch (ParseException e) {

                }
                // If either time failed to parse, the share is skipped and kept.
                if (d2 != null && d1 != null) {
                    // Now equal to or after the end time counts as expired.
                    if ((d2.compareTo(d1) == 0) || (d2.compareTo(d1) > 0)) {
                        String deleteLoccationUpdate = decryptValue(AppConstantsClass.ServerQueries.deleteLiveLocationUpdatesQuery);
                        checkChatStatus(deleteLoccationUpdate,userPhone,currentChatKey);
                    }
                }
            }
        }
    }

    /**
     * Handles a server reply for requestType. A reply containing "No_groups" anywhere clears the
     * lists and processes an empty chat key list. Otherwise the JSON array stored under the key
     * named by requestType is applied to the local tables.
     */
    private void parseGroupJson(String response,String requestType) {
        if(response.contains("No_groups")){
            loadGroups();
            loadOngoingRides();
            loadUpcomingRides();
            loadPastRides();
            clearRideLists();
            chatKeysBuilder = new StringBuilder();
            processChatUpdate(chatKeysBuilder.toString());

        } else {

            try {
                JSONObject json = new JSONObject(response);
                JSONArray jsonArray = json.getJSONArray((requestType));
                int count = 0;

                int lenghOfarray = jsonArray.length();

                if (lenghOfarray > 0) {
                    while (count < jsonArray.length()) {

                        JSONObject JO = jsonArray.getJSONObject(count);
                        // Only member-table rows are written. Entries of any other requestType are
                        // walked through but ignored, and the reload below still runs.
                        if(requestType.equalsIgnoreCase("ridersapp_refresh_members_table")){

                            String phoneno = JO.getString("phoneno");
                            String user_name = JO.getString("user_name");

                            int group_owner_ind = JO.getInt("group_owner_ind");
                            String created_date = JO.getString("created_date");
                            String address = JO.getString("address");
                            String group_location_name = JO.getString("group_location_name");
                            double address_latitude = JO.getDouble("address_latitude");
                            double address_longitude = JO.getDouble("address_longitude");
                            String group_email = JO.getString("group_email");
                            String group_contact_name = JO.getString("group_contact_name");
                            String group_contact_no = JO.getString("group_contact_no");
                            int public_ind = JO.getInt("public_ind");
                            String group_description = JO.getString("group_description");
                            int admin_ind = JO.getInt("admin_ind");
                            String group_type = JO.getString("group_type");
                            int msg_enabled = JO.getInt("msg_enabled");
                            String group_name = JO.getString("group_name");
                            String group_chatkey = JO.getString("group_chatkey");
                            String temp_group_image_url = JO.getString("group_image");
                            // Only the file name after the last "/" is used to look for a local
                            // copy. Two URLs with the same file name share one local file.
                            String imageUrl = temp_group_image_url.substring(temp_group_image_url.lastIndexOf("/") + 1);
                            File myDirectory;
                            File ex_storage = Environment.getExternalStorageDirectory();
                            myDirectory = new File(ex_storage.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                            // A missing file only queues the full URL for download. The stored
                            // group_image below is the local path even before the file exists.
                            if (!new File(myDirectory.getAbsoluteFile(), imageUrl).exists()) {
                                String insertQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES"
                                        + "(?,?);";
                                try {
                                    database.execSQL(insertQuery, new Object[]{phoneno, temp_group_image_url});
                                } catch (SQLException e) {
                                    String stringtrack = e.toString();
                                    new ErrorLogger(userPhone, "ERROR_LOCATION_21", "ChatFragment.java", "customJsonParsing()", stringtrack, "SQL_INSERT_ERROR", insertQuery).log();

                                }
                            }
                            String imageSourceurl = myDirectory.getAbsoluteFile() + "/" + imageUrl;
                            String selectGroupQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE phoneno=? AND group_chatkey=?;";
                            Cursor groupDetailCursor = database.rawQuery(selectGroupQuery, new String[]{phoneno, group_chatkey});
                            // Upsert keyed by phoneno and group_chatkey. A failed insert or update
                            // is logged, and the loop carries on with the next entry.
                            if ((groupDetailCursor.getCount() == 0)) {
                                groupDetailCursor.close();
                                String insertQuery = "INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,"
                                        + "created_date,address,group_location_name,"
                                        + "address_latitude,address_longitude,"
                                        + "group_email,group_contact_name,group_contact_no,"
                                        + "public_ind,group_description,admin_ind,"
                                        + "group_type,msg_enabled,group_name,"
                                        + "group_chatkey,group_image) VALUES"
                                        + "(?,?,?,"
                                        + "?,?,?,"
                                        + "?,?,?,"
                                        + "?,?,?,?,"
                                        + "?,?,?,?,"
                                        + "?,?);";
                                try {
                                    database.execSQL(insertQuery, new Object[]{phoneno, user_name, group_owner_ind,
                                            created_date, address, group_location_name,
                                            address_latitude, address_longitude, group_email,
                                            group_contact_name, group_contact_no, public_ind, group_description,
                                            admin_ind, group_type, msg_enabled, group_name,
                                            group_chatkey, imageSourceurl});
                                } catch (SQLException e) {
                                    String stringtrack = e.toString();
                                    new ErrorLogger(userPhone, "ERROR_LOCATION_22", "ChatFragment.java", "customJsonParsing()", stringtrack, "SQL_INSERT_ERROR", insertQuery).log();

                                }
                            }else{
                                String updateQuery = "UPDATE ridersapp_group_members_table_local SET user_name=?,"
                                        +"group_owner_ind=?,created_date=?,address=?,"
                                        +"group_location_name=?,address_latitude=?,"
                                        +"address_longitude=?,group_email=?,"
                                        +"group_contact_name=?,group_contact_no=?,"
                                        +"public_ind=?,group_description=?,admin_ind=?,"
                                        +"group_type=?,msg_enabled=?,group_name=?,group_image=?"
                                        +" WHERE group_chatkey=? AND phoneno=?;";
                                try  {
                                    database.execSQL(updateQuery, new Object[]{user_name,
                                            group_owner_ind, created_date, address,
                                            group_location_name, address_latitude,
                                            address_longitude, group_email,
                                            group_contact_name, group_contact_no,
                                            public_ind, group_description, admin_ind,
                                            group_type, msg_enabled, group_name, imageSourceurl,
                                            group_chatkey, phoneno});
                                } catch (SQLException e) {
                                    String stringTrack = e.toString();
                                    new ErrorLogger(userPhone, "ERROR_LOCATION_23", "ChatFragment.java", "customJsonParsing()", stringTrack, "SQL_UPDATE_ERROR", updateQuery).log();

                                }
                            }

                        }
                        count += 1;
                    }
                    }
                     // Runs after the loop even for an empty array. A JSON error anywhere above
                     // skips these reloads and leaves the rows written so far in place.
                     loadGroups();
                    loadGroupChats();
            } catch (Exception e) {
                String stringtrack = e.toString();
                new ErrorLogger(userPhone, "ERROR_LOCATION_26", "DetailedChats.java", "customJsonParsing()", stringtrack, "JSON_ERROR", "").log();
            }
        }
    }

    /**
     * The field is only assigned when there is at least one unread row. With none, it keeps its
     * previous value.
     */
    private void loadUnreadNotificationCount() {
        Cursor notificationCursor = database.rawQuery("SELECT * FROM ridersapp_in_app_notifications_table WHERE notification_read_status <> 'READ';", null);
        if (notificationCursor.getCount() > 0) {
            unreadNotificationCount = notificationCursor.getCount();
        }
    }

    private void hideBanner() {
        bannerVisible = false;
        // Moves the banner back to its resting position.
        bannerLayout.animate().translationY(0);
        bannerTextView.setVisibility(View.GONE);
    }


    /**
     * Decrypts a message stored as Base64 IV, then the version's separator, then Base64
     * ciphertext, using the AES key for that version. On failure it returns the marker strings
     * "DecryptionError" or "key_version_not_present" instead of throwing, so callers must check
     * for them.
     */
    private String decryptMessage(String encryptedMessage, String version) {
        String encrptVerQueryString = "SELECT * FROM ridersapp_encrypt_key_table WHERE encrypt_key_version = ?;";
        String actualMessage = "";
        Cursor encrptVer_Cursor = database.rawQuery(encrptVerQueryString, new String[]{String.valueOf(version)});
        if (encrptVer_Cursor.getCount() > 0) {
            encrptVer_Cursor.moveToFirst();
            String encryptKey = encrptVer_Cursor.getString(encrptVer_Cursor.getColumnIndexOrThrow("encrypt_key"));
            String separator = encrptVer_Cursor.getString(encrptVer_Cursor.getColumnIndexOrThrow("iv_separator"));
            try {
                // split takes a regular expression, so any regex metacharacters in the separator
                // take effect. A message without the separator throws on index 1 and becomes
                // "DecryptionError".
                String ivPartB64 = encryptedMessage.split(separator)[0];
                String cipherTextB64 = encryptedMessage.split(separator)[1];
                // CBC needs a 16-byte IV. Any other length fails in init and becomes
                // "DecryptionError".
                IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(ivPartB64, Base64.NO_WRAP));
                // The key's UTF-8 bytes are used directly as the AES key. They must be exactly 16,
                // 24 or 32 bytes.
                SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                byte[] decryptedBytes = cipher.doFinal(Base64.decode(cipherTextB64, Base64.NO_WRAP));
                // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
                actualMessage = new String(decryptedBytes);
            } catch (Exception e) {
                actualMessage = "DecryptionError";
            }
        } else {
            actualMessage = "key_version_not_present";
        }
        return actualMessage;
    }

}
