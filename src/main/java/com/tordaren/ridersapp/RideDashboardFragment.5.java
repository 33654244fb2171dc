package com.tordaren.ridersapp;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment backing the ride dashboard. It keeps one open database handle and sends its server
 * calls as Volley POSTs, building a fresh request queue for each call. Several response strings
 * are held in fields, so each handler reads the value its own response just stored.
 */
public class RideDashboardFragment extends Fragment {
    private String userPhone;
    private int pageSize, pageIndex;
    private double distanceTravelled;
    private String expiryDateText, bookingTime, ownerName, chatId, cancelledStatusValue, cancelReason;
    private String selectedGroupKey;
    private int retryCount = 0;
    private SQLiteDatabase database;
    TransferUtility transferUtility;
    private LinearLayout loadingLayout, groupsLayout;
    private StringBuilder chatKeysBuilder;
    private RecyclerView chatsRecyclerView;
    private ChatAdapter chatAdapter;
    private ArrayList<ChatMessage> chatItems;
    private Switch toggleSwitch;

    private void requestGroupUpdates(final String apiCall, final String ownerPhone, final String serverUrl) {
        bookingTime = "";
        Volley.newRequestQueue(getActivity());
        // Each call builds its own queue with a 20 MB disk cache in the app cache directory. It is
        // started before the request is added.
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The loader slides down over 1500 ms but is hidden after 500 ms, cutting the
                // animation short.
                loadingLayout.animate().translationY(2000).setDuration(1500);
                loadingLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, 500);
                byte[] temp;
                try {
                    // Encoding to UTF-8 and decoding back returns an identical string.
                    temp = s.getBytes("UTF-8");
                    bookingTime = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                if (apiCall.equalsIgnoreCase("checkGroupUpdates")) {
                    parseGroupJson(bookingTime, "ridersapp_refresh_members_table");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadingLayout.animate().translationY(2000).setDuration(1500);
                loadingLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, 500);
                // When the network fails, the dashboard is rebuilt from local tables. The chat
                // check then runs with an empty key list.
                loadGroups();
                loadOngoingRides();
                loadUpcomingRides();
                loadPastRides();
                loadAvailableRides();
                chatKeysBuilder = new StringBuilder();
                String tempChatStr = chatKeysBuilder.toString();
                processChatUpdate(tempChatStr);
                Toast.makeText(getActivity(), "Check connection", Toast.LENGTH_LONG).show();

                // The log fields are filled only for checkGroupUpdates. Other apiCall values log
                // empty strings.
                String er = new String(), tempFileName = new String(), tempLocation = new String(), tempErr_Shortcode = new String(), tempType = new String();
                if (apiCall.equalsIgnoreCase("checkGroupUpdates")) {
                    er = volleyError.toString();
                    tempFileName = "ChatFragment.java";
                    tempLocation = "sendReceiveOnlineRequestsVolley()";
                    tempErr_Shortcode = "NET_ERROR";
                    tempType = "ERROR_LOCATION_20";
                }

                ErrorLogger errorLogger = new ErrorLogger(userPhone, tempType, tempFileName, tempLocation, er, tempErr_Shortcode, "");
                errorLogger.log();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only checkGroupUpdates sends parameters. Any other apiCall posts an empty form.
                if (apiCall.equalsIgnoreCase("checkGroupUpdates")) {
                    params.put("ownerPhone", ownerPhone);
                    params.put("api", AppConstantsClass.GroupTypes.api1Url);
                }
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        // The timeout is 5000 ms with 2 retries and a backoff multiplier of 1.0. That gives up to
        // three attempts, each allowed 5000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);

    }

    private void loadRecentChats(String filt, int imgFlag) {
        chatItems.clear();
        Cursor cursor;
        String chatSenderPhone, chatSenderName, chatWithPhone, chatWithName, lastChat, chatKey, groupName, chatDateTime, senderProfileImg;
        int groupChatInd, msgType, unreadCount, unreadImgCount, onlineChatId;
        // Only the three newest rows are shown. "Newest" follows the stored chat_date_time value,
        // so it holds only if that value sorts chronologically.
        String buildChatsQuery = "SELECT * FROM ridersapp_chats_updates_table_local ORDER BY chat_date_time DESC LIMIT 3;";
        cursor = database.rawQuery(buildChatsQuery, null);
        // With no rows, the list is cleared but the adapter is not notified and the layout is not
        // revealed.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                chatSenderPhone = cursor.getString(cursor.getColumnIndexOrThrow("sender_phoneno"));
                chatSenderName = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
                chatWithName = cursor.getString(cursor.getColumnIndexOrThrow("chat_with_name"));
                chatWithPhone = cursor.getString(cursor.getColumnIndexOrThrow("chat_with_phone"));
                groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
                chatKey = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
                groupChatInd = cursor.getInt(cursor.getColumnIndexOrThrow("group_chat_ind"));
                lastChat = cursor.getString(cursor.getColumnIndexOrThrow("last_Chat"));
                msgType = cursor.getInt(cursor.getColumnIndexOrThrow("message_type"));
                senderProfileImg = cursor.getString(cursor.getColumnIndexOrThrow("sender_profile_img"));
                unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
                unreadImgCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_img_count"));
                onlineChatId = cursor.getInt(cursor.getColumnIndexOrThrow("online_chat_id"));
                chatDateTime = cursor.getString(cursor.getColumnIndexOrThrow("chat_date_time"));

                ChatMessage chatItem = new ChatMessage(chatSenderPhone, chatSenderName, chatWithName, chatWithPhone, groupName, chatKey, lastChat, senderProfileImg, chatDateTime, groupChatInd, msgType, unreadCount, unreadImgCount, onlineChatId);
                chatItems.add(chatItem);

            }

            // Adapter and view changes go through the UI thread, since this method may be reached
            // from a network callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    groupsLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            groupsLayout.animate().translationX(0);
                            groupsLayout.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                    chatAdapter.notifyDataSetChanged();
                    chatsRecyclerView.scrollToPosition(0);
                }
            });
        }
    }

    public void downloadProfileImage(final String profileImgUrl) {
        String tempKey = "ProfileImages/" + profileImgUrl;
        File sdCardDir = Environment.getExternalStorageDirectory();
        File storageDir = new File(sdCardDir.getAbsoluteFile(), "/TrailCrew/Media/TrailCrewImages/TrailCrewProfile");
        storageDir.mkdirs();
        File fLocation = new File(storageDir.getAbsoluteFile(), profileImgUrl);
        TransferObserver downloadObserver;
        try {
            // The path check runs before any transfer starts. A name that resolves outside the
            // profile folder lands in the catch, which drops its queue row.
            if (!isInsideDir(storageDir, fLocation)) {
                throw new IllegalArgumentException("Invalid image path");
            }
            downloadObserver = transferUtility.download(decryptValue(AppConstantsClass.GroupTypes.s3BucketName), tempKey, fLocation);
            setDownloadListener(downloadObserver, fLocation, "DOWNLOAD");
        } catch (Exception e) {
            String updateQuery;
            // This matches every queued row whose download_url ends with the image name. Any row
            // for that file is dropped before the next download starts.
            updateQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
            try {
                database.execSQL(updateQuery, new Object[]{"%" + profileImgUrl});
                downloadNextProfileImage();
            } catch (SQLException es) {
            }

        }
    }

    private void checkChatStatus(final String chatUrl, final String senderPhone, final String chatKey) {
        Volley.newRequestQueue(getActivity());
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, chatUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                byte[] temp;
                try {
                    temp = s.getBytes("UTF-8");
                    cancelledStatusValue = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // All three branches and the error listener remove the pending chat. The entry is
                // dropped after one request, whatever the server answers.
                if (cancelledStatusValue.contains("deleted")) {
                    removePendingChat(senderPhone, chatKey);
                } else if (cancelledStatusValue.contains("incorrect_api")) {
                    removePendingChat(senderPhone, chatKey);
                } else {
                    removePendingChat(senderPhone, chatKey);
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                removePendingChat(senderPhone, chatKey);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sender_phone", senderPhone);
                params.put("chat_key", chatKey);
                params.put("api", AppConstantsClass.GroupTypes.api1Url);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);

    }

    private void processChatUpdate(String tempJsonChatKeys) {
        String newTempJsonChatKeys = null;
        if (tempJsonChatKeys.length() != 0) {
            newTempJsonChatKeys = tempJsonChatKeys.replaceFirst(",", "(") + ")";
        }
        Cursor cursor;
        String tempQuery = "SELECT DISTINCT(chat_key) FROM ridersapp_chats_detailed_table_local WHERE message_type = "
                + AppConstantsClass.GroupTypes.liveLocationMessageType + " AND sender_phoneno <> '" + userPhone + "';";
        // Only the first distinct live-location chat from another sender is checked per call.
        cursor = database.rawQuery(tempQuery, null);
        String chatKey = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatKey = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));

            String url = decryptValue(AppConstantsClass.ServerQueries.checkLiveLocationUrl);
            checkLiveLocation(url, chatKey);
        }
    }


    private void clearDistanceTable() {
        try {
            // This removes every row. SQL errors are ignored.
            database.execSQL("DELETE FROM ridersapp_distance_travelled_ctrl_table;");
        } catch (SQLException e) {
        }
    }

    /**
     * A path passes only if its canonical form starts with the directory's canonical path plus a
     * trailing separator. Canonical paths resolve "..", so "../x.jpg" fails. The separator stops a
     * sibling such as "TrailCrewProfileX/a.jpg" from passing as "TrailCrewProfile". The directory
     * itself also fails, and an IOException from canonicalisation propagates.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void saveProfileImage(String downloadUrl, String assignedPath, String type) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(downloadUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            HttpsURLConnection urlConnection = null;

            urlConnection = (HttpsURLConnection) url.openConnection();

            // This bounds-only pass reads just the dimensions and consumes the stream. That is why
            // each real decode below opens a new connection.
            BitmapFactory.decodeStream(urlConnection.getInputStream(), null, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // decode full image pre-resized
            if (width <= 4000 && height <= 4000) {

                options.inJustDecodeBounds = false;

                urlConnection = (HttpsURLConnection) url.openConnection();

                bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream(), null, options);
                String bitmapSize = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            } else {
                // double the sample size while both halved dimensions are still 4000 or more
                int sampleSize = 1;
                // Worked numbers: 16000x12000 gives 6000 and 8000, so the size becomes 2. Then
                // 3000 stops the loop, and the image decodes near 8000x6000. For 9000x9000 the
                // size is 2, giving about 4500x4500. For 5000x3000 the first test already fails,
                // so the size stays 1 and the image decodes at full size.
                while (height / 2 / sampleSize >= 4000 &&
                        width / 2 / sampleSize >= 4000) {
                    sampleSize *= 2;
                }

                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;

                urlConnection = (HttpsURLConnection) url.openConnection();
                bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream(), null, options);
                String bitmapSize = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }
        } catch (Exception e) {
        }
        File sdCardDir = Environment.getExternalStorageDirectory();
        File storageDir = new File(sdCardDir.getAbsoluteFile(), "/TrailCrew/Media/TrailCrewImages/TrailCrewProfile");
        storageDir.mkdirs();
        File fLocation = new File(storageDir.getAbsoluteFile(), assignedPath);
        fLocation.exists();

        // If a download or decode fails, bitmap stays null. Compress then throws, and the outer
        // catch removes the row, so the queue still moves on.
        FileOutputStream fOutputStream = null;
        try {
            if (!isInsideDir(storageDir, fLocation)) {
                throw new IllegalArgumentException("Invalid image path");
            }
            fOutputStream = new FileOutputStream(fLocation);
            // Type values other than jpg, jpeg or png write no image data, but the row is still
            // removed below.
            if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("JPEG")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
            } else if (type.equalsIgnoreCase("PNG")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
            }
            fOutputStream.flush();
            fOutputStream.close();
            // The queue row is removed by exact URL on both success and failure. Each image
            // therefore gets one attempt before the next one starts.
            String updateQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try {
                database.execSQL(updateQuery, new Object[]{downloadUrl});
                downloadNextProfileImage();
            } catch (SQLException e) {
            }
        } catch (Exception e) {
            String updateQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
            try {
                database.execSQL(updateQuery, new Object[]{downloadUrl});
                downloadNextProfileImage();
            } catch (SQLException es) {
            }
        }
    }


    private void uploadChatJson(String chatUrl, final String jsonVolleyMessage, final String transactionKey) {
        Volley.newRequestQueue(getActivity());
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, chatUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                byte[] temp;
                try {
                    temp = s.getBytes("UTF-8");
                    chatId = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // The transaction is marked synced only when the reply contains "done". Errors and
                // other replies leave it unmarked.
                if (chatId.contains("done")) {
                    markTransactionSynced(transactionKey);
                } else if (chatId.contains("incorrect_api")) {
                    Toast.makeText(getActivity(), "Please update app", Toast.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("passedJSONMsg", jsonVolleyMessage);
                params.put("api", AppConstantsClass.GroupTypes.api1Url);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);

    }

    private void checkLiveLocation(String chatUrl, final String chatKey) {
        Volley.newRequestQueue(getActivity());
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, chatUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                byte[] temp;
                try {
                    temp = s.getBytes("UTF-8");
                    cancelReason = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // Only an exact, case-insensitive "No_Live_Loc" acts. The statements carry no
                // chat_key filter, so they end live locations from other senders across every
                // chat. The user's own rows are left alone.
                if (cancelReason.equalsIgnoreCase("No_Live_Loc")) {
                    String deleteLiveLocQuery = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno <> '"
                            + userPhone + "';";
                    database.execSQL(deleteLiveLocQuery);
                    // Both the summary and detailed chat tables are switched from live to ended.
                    // This keeps the two tables' message types in step.
                    String updateDetailedChatQuery = "UPDATE ridersapp_chats_updates_table_local SET message_type = "
                            + AppConstantsClass.GroupTypes.endedLiveLocationMessageType + " WHERE sender_phoneno <> '" + userPhone
                            + "' AND message_type = " + AppConstantsClass.GroupTypes.liveLocationMessageType + ";";
                    database.execSQL(updateDetailedChatQuery);
                    String updateQuery = "UPDATE ridersapp_chats_detailed_table_local SET message_type = "
                            + AppConstantsClass.GroupTypes.endedLiveLocationMessageType + " WHERE sender_phoneno <> '" + userPhone
                            + "' AND message_type = " + AppConstantsClass.GroupTypes.liveLocationMessageType + ";";
                    database.execSQL(updateQuery);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("passedPhone", userPhone);
                params.put("passedChatKey", chatKey);
                params.put("api", AppConstantsClass.GroupTypes.api1Url);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        // The timeout is 2000 ms with 1 retry, so there are at most two attempts of 2000 ms each.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 1, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);
    }

    private void updateUserDetails(final String temp, final String identifier) {
        JSONObject jObj = null;
        JSONArray jsonArray = null;
        try {
            jObj = new JSONObject(temp);
            jsonArray = jObj.getJSONArray(identifier);

            if (jsonArray.length() > 0) {
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(k);
                    // Only the "key_user_details" identifier is handled. A missing key or array
                    // throws into the outer catch, which stops processing of the remaining
                    // entries.
                    if (identifier.equalsIgnoreCase("key_user_details")) {
                        String phoneNo = jsonObject.getString("phoneno");
                        String username = jsonObject.getString("username");
                        pageIndex = jsonObject.getInt("message_count");
                        pageSize = jsonObject.getInt("coins");
                        distanceTravelled = jsonObject.getDouble("distance_travelled");

                        String registeredDateString = jsonObject.getString("registered_date");
                        String lastRechargeDateString = jsonObject.getString("last_recharge_date");
                        String expiryDateString = jsonObject.getString("expiry_date");

                        String timeZoneObtained = TimeZone.getDefault().getID();
                        // Server dates are parsed as UTC and then formatted in the device zone.
                        // For example, 18:30 UTC shows as 00:00 the next day in a UTC+05:30 zone.
                        SimpleDateFormat desiredDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        desiredDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date registeredDate = null, lastRechargedDate = null, expiryDate = null;
                        // If one parse fails, the later ones are skipped and stay null. Formatting
                        // a null then throws into the catch below, and expiryDateText keeps its
                        // earlier value unless expiry formats first.
                        try {
                            registeredDate = desiredDateFormat.parse(registeredDateString);
                            lastRechargedDate = desiredDateFormat.parse(lastRechargeDateString);
                            expiryDate = desiredDateFormat.parse(expiryDateString);

                        } catch (ParseException e) {
                        }

                        TimeZone timeZone = TimeZone.getTimeZone(timeZoneObtained);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        simpleDateFormat.setTimeZone(timeZone);
                        try {
                            expiryDateText = simpleDateFormat.format(expiryDate);
                            String lastRechargedDateStr = simpleDateFormat.format(lastRechargedDate);
                            String registeredDateStr = simpleDateFormat.format(registeredDate);
                        } catch (Exception e) {
                        }

                        // The table stores the raw server strings, not the device-zone text. The
                        // numeric fields, which hold message_count and coins, are bound as
                        // strings.
                        String updateQuery = " UPDATE " + AppConstantsClass.DatabaseNames.getOwnerTableName() + " SET " + AppConstantsClass.DatabaseNames.getOwnerUsernameColumn() +
                                " = ?,message_count = ?,coins = ?,distance_travelled = ?,registered_date = ?,last_recharge_date = ?,expiry_date = ? WHERE "
                                + AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn() + " = ?;";

                        try {
                            database.execSQL(updateQuery, new Object[]{username, String.valueOf(pageIndex), String.valueOf(pageSize),
                                    String.valueOf(distanceTravelled), registeredDateString, lastRechargeDateString, expiryDateString, phoneNo});
                            // A sync runs after each user row is updated successfully. It does not
                            // run after a failed update.
                            new SyncTask().execute(decryptValue(AppConstantsClass.ServerQueries.syncUrl));


                        } catch (SQLException e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.toString();
        }

    }


    /**
     * Callback for a tapped item, passing the clicked view and its position.
     */
    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }
}
