/*
 * Receives Firebase Cloud Messaging pushes and turns each one into SQLite writes, system chat
 * lines, delivery or read receipts and system notifications. onMessageReceived loads the owner's
 * phone and the key of the chat open on screen, then handlePushType either writes to the database
 * directly or starts ServerSyncTask. ServerSyncTask's JSON reply goes to processSyncPayload, which
 * splits its rows by action into ride, group, chat and delivery-status records. Every chat line,
 * real or system, goes through saveChatMessage, which updates the chat list, sends receipts
 * through ReceiptStatusTask, records notifications and calls showChatNotifications. The current
 * push and the current message are held in fields shared by these calls, so key_chats rows are
 * handled one at a time and media callbacks read whatever the fields hold when they run. Missing
 * profile images are queued in a table and fetched one after another, from S3 or over HTTPS.
 */
package com.tordaren.ridersapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of a push only in instance fields, and each push overwrites only the fields its
 * branch sets. A field such as fromPhone, notifGroupName or notificationType can therefore still
 * hold a value from an earlier push on the same instance when a later branch reads it.
 */
public class TordaRenFirebaseMsgService extends FirebaseMessagingService {

    /**
     * Opened in onMessageReceived and reopened in resolveChatKey. Every helper in this class reads
     * and writes through this handle, so a helper can only run after onMessageReceived has
     * assigned it.
     */
    private SQLiteDatabase localDb;
    /**
     * Two groups share this declaration. fromPhone, fromUserName, notifChatKey, notifGroupName,
     * messageText and notificationType come from the push header through handlePushType.
     * senderPhone through encryptVersion, plus mediaPath, pendingMediaPath and uploadedMediaPath,
     * describe the key_chats row being processed and are read later by sendPendingMessage and the
     * download callbacks. downloadUrl passes the URL to the thread that saveRemoteImage runs on.
     */
    private String userPhone, activeChatKey, downloadUrl, serverResponse, senderPhone, senderName, chatWithPhone,
            chatWithName, decryptedMessage, chatKey, receiverName, receiverPhone, groupName, mediaPath, localMediaPath,
            senderProfileImg, chatDateTime, replyingToUser, replyingToMsg, senderMsgRplOffset, passedChatIds,
            encryptVersion, fromUserName, notificationType, fromPhone, notifChatKey, messageText, notifGroupName,
            pendingMediaPath, uploadedMediaPath, currentUserName;
    /**
     * Both AsyncTask classes assign serverUrl and serverConnection at the start of their own
     * doInBackground, so neither field carries meaning between requests.
     */
    private HttpsURLConnection serverConnection;
    private URL serverUrl;
    /**
     * ServerSyncTask and ReceiptStatusTask both append their reply to this one builder. Every
     * place that starts a task assigns a new StringBuilder just before execute, so each reply
     * starts from an empty buffer.
     */
    private StringBuilder serverResponseBuilder;
    /**
     * groupChatInd, messageType and chatId come from the current key_chats row. isCurrentUserRider
     * is set to 1 while a ride row belongs to this user. individualChatFlag is 1 only while a
     * one-to-one key_chats message is being saved, which makes saveChatMessage copy the sender's
     * image path into the online user table.
     */
    private int groupChatInd, messageType, chatId, replyingToInd = 0, isCurrentUserRider = 0, individualChatFlag = 0;
    /**
     * Set whenever an image URL is added to the download queue. saveChatMessage checks it to start
     * draining the queue. Nothing in this class sets it back to false, so once set it stays true
     * for the life of the instance.
     */
    private boolean needsProfileDownload = false;

    /**
     * Built by setS3Client from the Cognito credentials. transferUtility wraps this client, which
     * is why initCredentials has to run before initTransferUtility.
     */
    AmazonS3 s3Client;
    TransferUtility transferUtility;
    /**
     * Comma-led list of online chat ids from the current key_chats reply, for example ",12,15".
     * saveChatMessage turns it into "(12,15)" for the receipt request.
     */
    private StringBuffer chatIdsBuffer;

    /**
     * Adds one row per incoming notification line. Every row of one chat_key shares the same
     * notification_id, so showChatNotifications posts at most one system notification per chat and
     * a later message replaces the earlier one.
     */
    private void insertNotificationRecord(String senderPhone, String senderName, String senderMsg,
                                          int messageType, int groupIndicator, String groupName, String chatKey) {

        // Finds an existing row for this chat to reuse its notification_id. The cursor's first row
        // decides the id.
        String checkQuery = "SELECT * FROM ridersapp_notification_table WHERE chat_key = ?;";
        Cursor checkCug = localDb.rawQuery(checkQuery, new String[]{String.valueOf(chatKey)});

        // The starting value stays 1 only when the chat has no row and the whole table is empty,
        // so ids start at 1. The summary notification uses 0, so per-chat ids never collide with
        // it.
        int notificationId = 1;
        if (checkCug.getCount() > 0) {
            checkCug.moveToFirst();
            // Reusing the chat's id means the new row joins that chat's existing system
            // notification instead of creating a second one.
            notificationId = checkCug.getInt(checkCug.getColumnIndexOrThrow("notification_id"));
        } else {
            // Sorting descending puts the highest id in the first row. For example, if chats
            // already hold ids 1 to 4, a new chat gets 5.
            String notIdQuery = "SELECT * FROM ridersapp_notification_table ORDER BY notification_id DESC;";
            Cursor notIdCug = localDb.rawQuery(notIdQuery, null);

            if (notIdCug.getCount() > 0) {
                notIdCug.moveToFirst();
                int lastId = notIdCug.getInt(notIdCug.getColumnIndexOrThrow("notification_id"));
                notificationId = lastId + 1;
            }
        }
        // The stored text is what the notification lines show later, so these message types get a
        // fixed label in place of their body.
        String message = senderMsg;
        if (messageType == AppConstantsClass.GeneralConstants.audioMessageType || messageType == AppConstantsClass.GeneralConstants.documentMessageType) {
            message = "Live Location";
        }
        if (messageType == AppConstantsClass.GeneralConstants.videoMessageType) {
            message = "Location Share";
        }
        String insertQuery = "INSERT INTO ridersapp_notification_table (notification_id,from_user_phone,from_user_name,message,message_type,group_ind,group_name,chat_key) " +
                "VALUES (?,?,?,?,?,?,?,?);";
        // Insert failures are ignored. The row count of this table feeds the summary line in
        // showChatNotifications.
        try {
            localDb.execSQL(insertQuery, new Object[]{notificationId, senderPhone, senderName, message,
                    messageType, groupIndicator, groupName, chatKey});
        } catch (SQLException e) {

        }
    }

    /**
     * Loads the key of the chat open on screen into activeChatKey. That value decides between
     * notifying and sending read receipts. An empty control table (the chat list never opened
     * since install) reads as no chat open.
     */
    private void loadControlRecord() {
        String controlQuery = "SELECT * FROM ridersapp_control_table;";
        Cursor idCursor = localDb.rawQuery(controlQuery, null);

        // Only the first control row is read, so the table is expected to hold a single row.
        if (idCursor.getCount() > 0) {
            idCursor.moveToFirst();
            activeChatKey = idCursor.getString(idCursor.getColumnIndexOrThrow("curr_active_chat_key"));
            idCursor.getLong(idCursor.getColumnIndexOrThrow("app_status"));
        } else {
            activeChatKey = "";
        }
    }

    /**
     * Makes sure a ride member has a row in the formation table. A new member is placed after
     * everyone already listed for that ride.
     */
    private void insertUpdateRideFormationMember(String memberPhone, String memberName, String rideGroupName, String rideChatKey) {

        String formationQuery = "SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = ?;";
        Cursor formationCugTemp = null;
        try {
            formationCugTemp = localDb.rawQuery(formationQuery, new String[]{String.valueOf(rideChatKey)});
        } catch (SQLException e) {

        }

        // The position is computed from the rows already stored for the ride. For example, three
        // stored riders give position 4. The count is taken even when the member turns out to be
        // present and nothing is inserted.
        int riderPosition = formationCugTemp.getCount() + 1;
        formationCugTemp.close();

        String formationQuery2 = "SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = ? AND member_phone = ?;";
        try {
            formationCugTemp = localDb.rawQuery(formationQuery2, new String[]{String.valueOf(rideChatKey), String.valueOf(memberPhone)});
        } catch (SQLException e) {

        }

        // The member check on phone and ride key stops the same rider from being listed twice when
        // the same accept or request push is handled again.
        if(formationCugTemp.getCount() == 0) {
            // Role, bike and bike cc are stored empty and admin_ind as 0. Only the phone, the
            // name, the computed position and the ride identifiers come from the caller.
            String insertFormation = "INSERT INTO ridersapp_ride_formation_table (member_phone,member_name,member_role,admin_ind,member_bike,member_bike_cc,rider_position,ride_group_name,ride_chat_key)" +
                    "VALUES(?,?,'',0,'','',?,?,?);";
            try {
                localDb.execSQL(insertFormation, new Object[]{memberPhone, memberName, riderPosition, rideGroupName, rideChatKey});
            } catch (SQLException e) {

            }
        }
    }

    /**
     * Entry point for each push. It prepares S3, opens the local database, loads the owner and the
     * open chat, and then hands the data map to handlePushType. Any exception from any step ends
     * at the outer catch without a notification or a write.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The order matters: initTransferUtility builds TransferUtility from s3Client, which
        // initCredentials creates through setS3Client.
        initCredentials();
        initTransferUtility();
        try {
            // Opened on every push, so a fresh instance can handle a push without any earlier
            // setup.
            localDb = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
            String ownerQuery = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";
            Cursor ownerCugTemp = localDb.rawQuery(ownerQuery, null);

            // userPhone and currentUserName come from the first owner row. With no owner row both
            // keep their previous values, which are null on a fresh instance.
            if (ownerCugTemp.getCount() > 0) {
                ownerCugTemp.moveToFirst();
                userPhone = ownerCugTemp.getString(ownerCugTemp.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
                currentUserName = ownerCugTemp.getString(ownerCugTemp.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
                ownerCugTemp.close();
            } else {
                ownerCugTemp.close();
            }

            // Has to run before handlePushType. saveChatMessage and showChatNotifications compare
            // every chat key against activeChatKey.
            loadControlRecord();

            Map<String, String> pushData = remoteMessage.getData();

            // The push data map has only string values, so every later getString on this object
            // reads the raw value sent by the server.
            JSONObject jsonObject = new JSONObject(pushData);
            try {
                // A push without notificationTypeInd keeps the field's previous value. On a fresh
                // instance that is null, and the call that follows throws into the outer catch.
                notificationType = jsonObject.getString("notificationTypeInd");
            } catch (JSONException e) {

            }
            // Dispatches on the type string. Types that need server data start ServerSyncTask, and
            // the others write local rows immediately.
            handlePushType(jsonObject, notificationType);
        }catch (Exception e){
        }
    }

    /**
     * Takes the first queued profile image and fetches it. Every completion path, success or
     * failure, deletes the queued row and calls this method again, so the queue drains one image
     * at a time until it is empty.
     */
    private void downloadNextProfileImage(){
        final String downloadQuery = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        Cursor downloadCugTemp = localDb.rawQuery(downloadQuery, null);

        if(downloadCugTemp.getCount() > 0) {
            // On a fresh cursor moveToNext lands on the first row, the same as moveToFirst.
            downloadCugTemp.moveToNext();
            downloadCugTemp.getInt(downloadCugTemp.getColumnIndexOrThrow("_id"));
            downloadCugTemp.getString(downloadCugTemp.getColumnIndexOrThrow("user_phone"));
            String tempUrl = downloadCugTemp.getString(downloadCugTemp.getColumnIndexOrThrow("download_url"));

            // Images on the app's own media host are fetched directly, the rest come from S3
            if (tempUrl.contains("media-host.example")) {
                // Kept in a field because the anonymous Runnable below reads downloadUrl when it
                // runs, not when it is created.
                downloadUrl = tempUrl;
                int lastIndex = downloadUrl.lastIndexOf("/");
                // The file name is the text after the last slash. For example "users/7/face.jpg"
                // gives "face.jpg", and that is the name saved under the profile folder.
                final String fileName = downloadUrl.substring(lastIndex + 1);

                // Everything after the last dot. "face.jpg" gives "jpg". A name without a dot
                // yields the whole name, which saveRemoteImage then matches against no format.
                final String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                downloadCugTemp.close();

                // The fetch runs on its own thread because saveRemoteImage does network I/O.
                // saveRemoteImage calls back into this method, so the rest of the queue continues
                // on that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveRemoteImage(downloadUrl, fileName, fileExtension);
                    }
                }).start();

            } else {
                // Only the last path segment is passed on. downloadProfileImage adds the
                // ProfileImages/ prefix to build the S3 key.
                String s3FileName = tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
                downloadProfileImage(s3FileName);
            }
        }
    }

    /**
     * Sends the same message to two receivers, one per action string. It is static so other
     * classes can trigger a refresh with any Context.
     */
    static void broadcastFragmentUpdate(Context context, String message) {
        Intent intent = new Intent("com.tordaren.ridersapp.UserDashboardFragment");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);

        Intent intent2 = new Intent("com.tordaren.ridersapp.ChatFragment");
        intent2.putExtra("message", message);
        context.sendBroadcast(intent2);
    }

    /**
     * Tells the open chat screen, through its action string, to reload. The message text carries
     * what changed, for example msgInsertAction or an update action with ids.
     */
    static void broadcastDetailedChats(Context context, String message) {
        Intent intent = new Intent("com.tordaren.ridersapp.DetailedChats");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Rebuilds every chat notification from the notification table: one inbox-style notification
     * per chat_key plus one group summary. It runs only when saveChatMessage has just recorded a
     * notification.
     */
    private void showChatNotifications() {
        Notification.InboxStyle groupInboxStyle = new Notification.InboxStyle();

        // Compares against the field chatKey, which is the chat of the message just saved. When
        // that chat is open on screen, no notification is posted.
        if (!activeChatKey.equalsIgnoreCase(chatKey)) {

            // Tapping any of these notifications opens MainHomeActivity. The extra asks it to show
            // ChatFragment.
            Intent notifyIntent = new Intent(getApplicationContext(), MainHomeActivity.class);
            notifyIntent.putExtra("callNextFragment", "ChatFragment");

            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
            // PendingIntent, and each build replaces its extras.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Icons are decoded at reduced size to save memory. BitmapFactory may round this
            // factor down to a power of two.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 3;
            // One builder is reused for every chat in the loop below. Title, text, style and icon
            // are overwritten per chat, while the settings made here stay the same for all of
            // them.
            Notification.Builder mBuilder = new Notification.Builder(getApplicationContext());
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);

            mBuilder.setAutoCancel(true).setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(pIntent).setColor(getResources().getColor(R.color.colorBlueTheme4))
                    .setGroup("com.tordaren.ridersapp.RODEO_APP");

            // setGroupSummary with the same group string makes the system bundle the per-chat
            // notifications under this one.
            Notification.Builder summaryNotification = new Notification.Builder(getApplicationContext());
            summaryNotification.setSmallIcon(R.mipmap.ic_launcher);

            summaryNotification.setAutoCancel(true).setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setGroup("com.tordaren.ridersapp.RODEO_APP").setContentTitle("TordaRen")
                    .setContentIntent(pIntent).setColor(getResources().getColor(R.color.colorBlueTheme4)).setGroupSummary(true);

            // Both branches set the same small icon. The newer-platform branch also overrides the
            // accent colour set above with colorPrimary for the per-chat builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.tordaren_notification_icon);
                summaryNotification.setSmallIcon(R.drawable.tordaren_notification_icon);
                mBuilder.setColor(getResources().getColor(R.color.colorPrimary));
            } else {
                mBuilder.setSmallIcon(R.drawable.tordaren_notification_icon);
                summaryNotification.setSmallIcon(R.drawable.tordaren_notification_icon);
            }

            String notificationQuery = "SELECT * FROM ridersapp_notification_table;";
            Cursor notificationCug = localDb.rawQuery(notificationQuery, null);

            // Total rows across all chats, used for the summary text. It stays 0 when the table is
            // empty.
            int totalNotifications = 0;
            if (notificationCug.getCount() > 0) {
                totalNotifications = notificationCug.getCount();
                notificationCug.close();
            }

            // One entry per chat. Each distinct chat_key becomes one posted notification.
            String notificationQuery2 = "SELECT DISTINCT(chat_key) FROM ridersapp_notification_table;";
            Cursor notificationCug2 = localDb.rawQuery(notificationQuery2, null);

            // Filled from each chat's rows, so every chat posts under its own id from
            // insertNotificationRecord. Id 0 stays reserved for the summary.
            int notificationId = 0;
            Bitmap largeIcon = null;

            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationCug2.getCount() > 0) {
                int totalChats = notificationCug2.getCount();

                while (notificationCug2.moveToNext()) {
                    Notification.InboxStyle chatInboxStyle = new Notification.InboxStyle();

                    // This local chatKey shadows the field inside the loop. The field still names
                    // the chat of the message just saved.
                    String chatKey = notificationCug2.getString(notificationCug2.getColumnIndexOrThrow("chat_key"));
                    // For example, 5 rows spread over 2 chat keys give "5 messages from 2 chats".
                    // Every chat iteration sets the same text.
                    String summaryText = String.valueOf(totalNotifications) + " messages from " + String.valueOf(totalChats) + " chats";

                    groupInboxStyle.setSummaryText(summaryText);
                    summaryNotification.setContentText(summaryText);

                    // Newest row first, so the inbox lines run newest to oldest. The title and
                    // text set inside the loop end up taken from the oldest row.
                    String notificationQuery3 = "SELECT * FROM ridersapp_notification_table WHERE chat_key = ? ORDER BY _id DESC;";
                    Cursor notificationCug3 = localDb.rawQuery(notificationQuery3, new String[]{String.valueOf(chatKey)});

                    if (notificationCug3.getCount() > 0) {
                        while (notificationCug3.moveToNext()) {
                            String message = notificationCug3.getString(notificationCug3.getColumnIndexOrThrow("message"));
                            String fromUserName = notificationCug3.getString(notificationCug3.getColumnIndexOrThrow("from_user_name"));
                            String senderPhone = notificationCug3.getString(notificationCug3.getColumnIndexOrThrow("from_user_phone"));
                            int groupInd = notificationCug3.getInt(notificationCug3.getColumnIndexOrThrow("group_ind"));
                            String groupName = notificationCug3.getString(notificationCug3.getColumnIndexOrThrow("group_name"));
                            String chatKey2 = notificationCug3.getString(notificationCug3.getColumnIndexOrThrow("chat_key"));
                            notificationId = notificationCug3.getInt(notificationCug3.getColumnIndexOrThrow("notification_id"));

                            // Group rows show the group name as title and prefix each line with
                            // the sender's name. The summary line also names the group.
                            if (groupInd == 1) {
                                mBuilder.setContentTitle(groupName);
                                mBuilder.setContentText(fromUserName + ": " + message);
                                chatInboxStyle.addLine(fromUserName + ": " + message);
                                groupInboxStyle.addLine(fromUserName + ": " + message + " in group " + groupName);
                                // Ride group chat keys contain '>'
                                if (chatKey2.contains(">")) {
                                    // Ride groups keep their image in the ride details table, so
                                    // the icon comes from the first row for this ride key.
                                    String grpQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                                    Cursor grpCug = localDb.rawQuery(grpQuery, new String[]{chatKey2});
                                    if (grpCug.getCount() > 0) {
                                        grpCug.moveToFirst();
                                        String grpImg = grpCug.getString(grpCug.getColumnIndexOrThrow("ride_group_image"));
                                        largeIcon = BitmapFactory.decodeFile(grpImg, opts);
                                        grpCug.close();
                                    }

                                } else {
                                    // Plain groups keep their image in the members table. Any
                                    // member row carries the group image, so the first row is
                                    // used.
                                    String grpQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                                    Cursor grpCug = localDb.rawQuery(grpQuery, new String[]{chatKey2});
                                    if (grpCug.getCount() > 0) {
                                        grpCug.moveToFirst();
                                        String grpImg = grpCug.getString(grpCug.getColumnIndexOrThrow("group_image"));
                                        largeIcon = BitmapFactory.decodeFile(grpImg, opts);
                                        grpCug.close();
                                    }
                                }

                            } else {
                                // One-to-one rows use the sender as title and the plain message as
                                // the line.
                                mBuilder.setContentTitle(fromUserName);
                                mBuilder.setContentText(message);
                                chatInboxStyle.addLine(message);
                                groupInboxStyle.addLine(fromUserName + ": " + message);
                                // The sender's image is read from the online user table by phone.
                                // saveChatMessage keeps profile_image_path up to date for
                                // one-to-one messages.
                                String grpQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";
                                Cursor grpCug = localDb.rawQuery(grpQuery, new String[]{String.valueOf(senderPhone)});
                                if (grpCug.getCount() > 0) {
                                    grpCug.moveToFirst();
                                    String grpImg = grpCug.getString(grpCug.getColumnIndexOrThrow("profile_image_path"));
                                    largeIcon = BitmapFactory.decodeFile(grpImg, opts);
                                }
                                grpCug.close();
                            }
                        }
                    }
                    // Style and icon are applied only after all rows of this chat are read, so the
                    // notification shows every line of the chat.
                    mBuilder.setStyle(chatInboxStyle);
                    mBuilder.setLargeIcon(largeIcon);

                    summaryNotification.setStyle(groupInboxStyle);

                    // On Android 8.0 and later a notification has to name a channel. Creating an
                    // existing channel id again keeps the user's settings for that channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel
                                ("10002", "Message Notification", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100, 200});
                        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);

                        mBuilder.setChannelId("10002");
                        summaryNotification.setChannelId("10002");

                        notificationManager.createNotificationChannel(notificationChannel);
                        // With GROUP_ALERT_SUMMARY only the summary plays sound or vibration, so
                        // several chats posted in one pass alert once.
                        summaryNotification.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
                        mBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
                    }

                    // The summary is reposted under id 0 after every chat, so it ends up carrying
                    // the inbox lines gathered from all chats.
                    notificationManager.notify(notificationId, mBuilder.build());
                    notificationManager.notify(0, summaryNotification.build());
                }
            }
        }
    }

    /**
     * Decrypts a chat body with the key stored for its key version. The body is
     * "<iv><separator><ciphertext>", both parts Base64. Two marker strings report failure:
     * "key_version_not_present" when no key row exists and "DecryptionError" when any step throws.
     */
    private String decryptMessage(String message, String encryptVersion) {
        String chatDecrypted = "";
        String passedKey = "", passedIv = "", passedIvSeparator = "";
        String query = "SELECT * FROM ridersapp_encrypt_key_table WHERE encrypt_key_version = ?;";
        // The key version travels with each message, so messages encrypted under an older key
        // still decrypt while its row is present.
        Cursor cFile = localDb.rawQuery(query, new String[]{String.valueOf(encryptVersion)});

        if (cFile.getCount() > 0) {
            cFile.moveToFirst();
            passedKey = cFile.getString(cFile.getColumnIndexOrThrow("encrypt_key"));
            passedIvSeparator = cFile.getString(cFile.getColumnIndexOrThrow("iv_separator"));

            try {
                // String.split treats the separator as a regular expression. With separator ":"
                // and body "AAA:BBB", the IV is "AAA" and the ciphertext is "BBB". A body without
                // the separator throws on index 1 and returns "DecryptionError".
                passedIv = message.split(passedIvSeparator)[0];
                message = message.split(passedIvSeparator)[1];

                IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(passedIv, Base64.NO_WRAP));
                // The key is the UTF-8 bytes of the stored string. AES accepts only 16, 24 or 32
                // bytes, and any other length fails at init, which returns "DecryptionError".
                SecretKeySpec secretKeySpec = new SecretKeySpec(passedKey.getBytes("UTF-8"), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

                // Padding is checked in doFinal, so a wrong key usually fails here. The plaintext
                // is built with the platform's default charset.
                chatDecrypted = new String(cipher.doFinal(Base64.decode(message, Base64.NO_WRAP)));
            } catch (Exception e) {
                chatDecrypted = "DecryptionError";
            }
        } else {
            // The caller skips the whole message only for this marker. A "DecryptionError" result
            // is still saved as the message text.
            chatDecrypted = "key_version_not_present";
        }

        return chatDecrypted;
    }

    /**
     * Fetches one queued profile image over HTTPS, downsamples very large images, writes it under
     * the profile folder and then moves the queue on. It runs on the thread started by
     * downloadNextProfileImage.
     */
    private void saveRemoteImage(final String extDownloadUrl, String fileName, String fileExtension) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 1 means full size. It changes only for images larger than 4000 pixels on either side.
        options.inSampleSize = 1;
        Bitmap bmImg = null;

        try {
            URL url = new URL(extDownloadUrl);

            // A bounds-only decode reads just the image header to get the size. A stream can be
            // read only once, so the real decode below opens a second connection and downloads the
            // image again.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(((HttpsURLConnection) url.openConnection()).getInputStream(),null,options);
            // The two values swap width and height. The test and the loop use both dimensions, so
            // the swap does not change the sample size chosen.
            int imgHeight = options.outWidth;
            int imgWidth = options.outHeight;

            if(imgHeight > 4000 || imgWidth > 4000){
                int inSampleSize = 1;

                imgHeight /= 2;
                imgWidth /= 2;
                // Halve both sides, then double the factor while both quotients are still at least
                // 4000. For example 9000 by 8200 halves to 4500 and 4100, the loop runs once and
                // gives factor 2, and the test fails at 2250.
                while ((imgHeight / inSampleSize) >= 4000 && (imgWidth / inSampleSize) >= 4000){
                    inSampleSize *= 2;
                }
                options.inSampleSize = inSampleSize;

                options.inJustDecodeBounds = false;
                // Full decode at the chosen factor. If the connection or decode fails, bmImg stays
                // null and the write below throws into the catch that still removes the queue row.
                bmImg = BitmapFactory.decodeStream(((HttpsURLConnection) url.openConnection()).getInputStream(),null,options);
                String dimension = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);

            } else{
                options.inJustDecodeBounds = false;
                bmImg = BitmapFactory.decodeStream(((HttpsURLConnection) url.openConnection()).getInputStream(),null,options);
                String dimension = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }

        } catch (Exception e) {
        }

        // Profile images live under TordaRen/Media/TordaRenImages/TordaRenProfile on external
        // storage. The paths stored by processSyncPayload and key_chats are built the same way and
        // must match.
        File externalFilesDir = Environment.getExternalStorageDirectory();
        // Same folder that processSyncPayload and key_chats use to build stored paths, so a file
        // written here is what those paths point to.
        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
        customFileDir.mkdirs();
        File destFile = new File(customFileDir.getAbsoluteFile(), fileName);


        FileOutputStream out;
        try {
            out = new FileOutputStream(destFile);
            // The format follows the URL's extension. Other extensions write nothing, but the
            // empty file is still created and the queue row is still removed.
            if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("JPEG")) {
                bmImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else if (fileExtension.equalsIgnoreCase("PNG")) {
                bmImg.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
            out.close();

            // The row is removed by exact URL, and the next image starts only after that delete
            // succeeds.
            String sqlQuery = "DELETE FROM ridersapp_profile_img_download_list_table " +
                    "WHERE download_url = ?;";

            try{
                localDb.execSQL(sqlQuery, new Object[]{extDownloadUrl});
                downloadNextProfileImage();
            } catch (SQLException e){

            }

        }catch (Exception e){
            // The failure path also removes the row and continues, so a bad URL or unwritable file
            // does not stall the rest of the queue.
            String sqlQuery = "DELETE FROM ridersapp_profile_img_download_list_table " +
                    "WHERE download_url = ?;";

            try{
                localDb.execSQL(sqlQuery, new Object[]{extDownloadUrl});
                downloadNextProfileImage();
            } catch (SQLException e2){

            }
        }
    }

    // Returns the local path of the saved image, or the given URL when it could not be fetched or saved
    private String cacheRemoteImage(String extDownloadUrl, String fileName, String fileExtension) {

        String savedPath = extDownloadUrl;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bmImg = null;
        // Stays true until a connection answers HTTP 200. For non-GIF images it decides whether
        // anything is written, so an error status leaves the remote URL as the result.
        boolean isAuthExc = true;

        // GIF bytes are copied unchanged. BitmapFactory would keep only one frame and lose the
        // animation.
        if (fileExtension.equalsIgnoreCase("gif")) {
            InputStream input = null;
            File destFile = null;
            URL url;
            try {
                File externalFilesDir = Environment.getExternalStorageDirectory();
                File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenReceived/");

                url = new URL(extDownloadUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                // Only a 200 marks the fetch as good. The body is still read either way, and any
                // IOException from reading an error status drops into the catch.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    isAuthExc = false;
                } else {
                    isAuthExc = true;
                }

                input = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int current = 0;
                // Copies byte by byte through the buffered stream, holding the whole file in
                // memory before writing it out.
                while ((current = bufferedInputStream.read()) != -1) {
                    byteArrayOutputStream.write(current);
                }

                customFileDir.mkdirs();
                destFile = new File(customFileDir.getAbsolutePath(), fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(destFile);
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                fileOutputStream.close();

                // Set only after the file has been written, so any exception before this point
                // keeps the URL as the result.
                savedPath = destFile.getPath();

            } catch (IOException e) {

            }
        } else {
            try {
                URL url = new URL(extDownloadUrl);

                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(((HttpsURLConnection) url.openConnection()).getInputStream(), null, options);
                int imgHeight = options.outWidth;
                int imgWidth = options.outHeight;

                // Same downsampling rule as saveRemoteImage: halve both sides, then double the
                // factor while both halves stay at or above 4000.
                if (imgHeight > 4000 || imgWidth > 4000) {
                    int inSampleSize = 1;

                    imgHeight /= 2;
                    imgWidth /= 2;
                    while ((imgHeight / inSampleSize) >= 4000 && (imgWidth / inSampleSize) >= 4000) {
                        inSampleSize *= 2;
                    }
                    options.inSampleSize = inSampleSize;

                    options.inJustDecodeBounds = false;

                    // A third connection is opened for the real decode. Its response code, not the
                    // bounds request's, decides isAuthExc.
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        isAuthExc = false;
                    } else {
                        isAuthExc = true;
                    }

                    bmImg = BitmapFactory.decodeStream(connection.getInputStream(), null, options);
                    String dimension = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);

                } else {
                    options.inJustDecodeBounds = false;
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        isAuthExc = false;
                    } else {
                        isAuthExc = true;
                    }

                    bmImg = BitmapFactory.decodeStream(connection.getInputStream(), null, options);
                    try {
                        String dimension = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
                    } catch (Exception ee) {

                    }
                }

            } catch (Exception e) {

            }
        }

        // Non-GIF images are written only after a 200. GIFs were already saved inside their own
        // branch.
        if (!isAuthExc) {
            if (!fileExtension.equalsIgnoreCase("gif")) {
                File externalFilesDir = Environment.getExternalStorageDirectory();
                File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenReceived");
                customFileDir.mkdirs();
                File destFile = new File(customFileDir.getAbsoluteFile(), fileName);


                FileOutputStream out;
                try {
                    out = new FileOutputStream(destFile);
                    // jpg and jpeg become JPEG at quality 100 and png becomes PNG. Other
                    // extensions create an empty file, while savedPath still changes to that
                    // file's path.
                    if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("JPEG")) {
                        bmImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else if (fileExtension.equalsIgnoreCase("PNG")) {
                        bmImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    out.flush();
                    out.close();

                    // The local path replaces the URL only once compress, flush and close have all
                    // succeeded.
                    savedPath = customFileDir.getAbsoluteFile() + "/" + fileName;

                } catch (Exception e) {

                }
            }
        }

        return savedPath;
    }

    /**
     * Applies one server reply. The reply holds a JSON array under the action name, and each
     * element becomes inserts or updates plus optional system lines through saveChatMessage. Any
     * parse or missing-key exception ends the loop early. Rows already written stay written.
     */
    private void processSyncPayload(String extractedData, String receivedDataAction) {
        // Reset per reply, so receipts sent while this reply is processed cover only the ids in
        // it.
        chatIdsBuffer = new StringBuffer();
        // Collects ids for key_chats_status rows, sent in the broadcast after the loop.
        StringBuilder statusChatIds = new StringBuilder();

        // Counts ride rows newly inserted by this reply. The first new ride member gets position
        // 1, the next 2.
        int riderPosition = 0;

        try {
            // Expected shape {"<action>":[...]}. The "connection_lost" marker from ServerSyncTask
            // is not JSON, so it fails here and nothing is written.
            JSONObject jObj = new JSONObject(extractedData);
            JSONArray jArr = jObj.getJSONArray(receivedDataAction);

            if (jArr.length() > 0) {
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    // New group: each member row is inserted without checking for an existing one.
                    if (receivedDataAction.equalsIgnoreCase("ridersapp_group_members_table")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int group_owner_ind = obj.getInt("group_owner_ind");
                        String created_date = obj.getString("created_date");
                        String address = obj.getString("address");
                        String group_location_name = obj.getString("group_location_name");
                        double address_latitude = obj.getDouble("address_latitude");
                        double address_longitude = obj.getDouble("address_longitude");
                        String group_email = obj.getString("group_email");
                        String group_contact_name = obj.getString("group_contact_name");
                        String group_contact_no = obj.getString("group_contact_no");
                        int public_ind = obj.getInt("public_ind");
                        String group_description = obj.getString("group_description");
                        int admin_ind = obj.getInt("admin_ind");
                        String group_type = obj.getString("group_type");
                        int msg_enabled = obj.getInt("msg_enabled");
                        String group_name = obj.getString("group_name");
                        String group_chatkey = obj.getString("group_chatkey");
                        String date_time = obj.getString("date_time");
                        String group_image = obj.getString("group_image");


                        // The stored image path is local. For example "groups/9/logo.png" becomes
                        // "<external
                        // storage>/TordaRen/Media/TordaRenImages/TordaRenProfile/logo.png". No
                        // download is queued for this path here.
                        String s3FileName = group_image.substring(group_image.lastIndexOf("/") + 1);
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String profileImgPath = customFileDir.getAbsoluteFile() + "/" + s3FileName;

                        String sqlQuery = "INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,created_date,address," +
                                "group_location_name,address_latitude,address_longitude,group_email,group_contact_name,group_contact_no," +
                                "public_ind,group_description,admin_ind,group_type,msg_enabled,group_name,group_chatkey,group_image)" +
                                "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";
                        try {
                            localDb.execSQL(sqlQuery, new Object[]{phoneno, user_name, group_owner_ind, created_date, address,
                                    group_location_name, address_latitude, address_longitude, group_email, group_contact_name,
                                    group_contact_no, public_ind, group_description, admin_ind, group_type, msg_enabled,
                                    group_name, group_chatkey, profileImgPath});

                            // Only this user's own member row produces the welcome line, so the
                            // line appears once per group. The system line uses message type 2,
                            // group flag 1 and online id 0, and the header sender is taken from
                            // the push fields.
                            if (phoneno.equalsIgnoreCase(userPhone)) {
                                saveChatMessage(this.fromPhone, this.fromUserName, "Welcome to Rider group", "", "", "", "", 2, "", 1,
                                        group_name, group_chatkey, 0, date_time, profileImgPath, "", "", 0, "", "NOT_APPLICABLE");
                            }
                        } catch (SQLException e) {

                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_ride_group_table")) {
                        individualChatFlag = 0;
                        // Reset per row, so the welcome check below depends only on this row's
                        // phone.
                        isCurrentUserRider = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        // Read as long and narrowed, which accepts numbers the server sends in
                        // either integer or long form.
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        if (phoneno.equalsIgnoreCase(userPhone)) {
                            isCurrentUserRider = 1;
                        }

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        // Both image names come from the last URL segment and map into the profile
                        // folder, the same way as in the other branches.
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        // Only the ride group image is checked and queued. The main group image
                        // path is stored but not fetched here.
                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;

                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                            try {
                                // The queue row is tagged with the senderPhone field, which holds
                                // whatever the last key_chats row set. The download itself uses
                                // only the URL.
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {

                            }
                        }

                        // A ride row is identified by member phone plus ride chat key.
                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?" +
                                " AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {

                        }

                        // An existing row gets every ride field and both image paths replaced.
                        // Formation and system lines are not touched on this path.
                        if (rideCheckCug.getCount() > 0) {
                            String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?" +
                                    ",msg_enabled = ?,admin_accepted = ?,riding_bike = ?" +
                                    ",ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?" +
                                    ",ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?" +
                                    ",ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?" +
                                    ",ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?" +
                                    ",ride_group_image = ?,main_group_image = ?" +
                                    " WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try {
                                localDb.execSQL(updateQuery, new Object[]{admin_ind, msg_enabled, admin_accepted, riding_bike,
                                        ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions,
                                        ride_exclusions, more_info, riders_count, ride_status, ride_cancel_reason,
                                        rideGroupImageLocalPath, mainGroupImageLocalPath, phoneno, ride_group_chatkey});
                            } catch (SQLException e) {
                            }

                        } else {

                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";

                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});

                                // New rows always post "New ride available" into the main group
                                // chat. The welcome line goes into the ride chat only for this
                                // user's own row.
                                if (isCurrentUserRider == 1) {
                                    saveChatMessage(this.fromPhone, this.fromUserName, "Welcome to Rider group", "", "", "", "", 2, "", 1,
                                            ride_group_name, ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                                }
                                saveChatMessage(this.fromPhone, this.fromUserName, "New ride available", "", "", "", "", 2, "", 1,
                                        main_group_name, main_group_key, 0, date_time, mainGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                            } catch (SQLException e) {

                            }

                            // Position follows the order of rows in the reply. For example, the
                            // third new member of a reply gets 3, no matter how many riders were
                            // stored earlier.
                            riderPosition += 1;
                            String insertFormation = "INSERT INTO ridersapp_ride_formation_table (member_phone,member_name,member_role,admin_ind,member_bike,member_bike_cc,rider_position,ride_group_name,ride_chat_key)" +
                                    "VALUES(?,?,'',?,'','',?,?,?);";
                            try {
                                localDb.execSQL(insertFormation, new Object[]{phoneno, user_name, admin_ind, riderPosition,
                                        ride_group_name, ride_group_chatkey});
                            } catch (SQLException e) {

                            }
                        }
                        rideCheckCug.close();
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_add_new_user_ride_group")) {
                        individualChatFlag = 0;
                        isCurrentUserRider = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        if (phoneno.equalsIgnoreCase(userPhone)) {
                            isCurrentUserRider = 1;
                        }

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;

                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {

                            }
                        }

                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?" +
                                " AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {

                        }

                        if (rideCheckCug.getCount() == 0) {
                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";

                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});

                                if (isCurrentUserRider == 1) {
                                    // The line names the header sender, so it reads "<sender>
                                    // added you" in the ride chat.
                                    saveChatMessage(this.fromPhone, this.fromUserName, this.fromUserName + " added you", "", "", "", "", 2, "", 1,
                                            ride_group_name, ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                                }
                            } catch (SQLException e) {

                            }
                        }
                        rideCheckCug.close();
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_updated_members_table")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int group_owner_ind = obj.getInt("group_owner_ind");
                        String created_date = obj.getString("created_date");
                        String address = obj.getString("address");
                        String group_location_name = obj.getString("group_location_name");
                        double address_latitude = obj.getDouble("address_latitude");
                        double address_longitude = obj.getDouble("address_longitude");
                        String group_email = obj.getString("group_email");
                        String group_contact_name = obj.getString("group_contact_name");
                        String group_contact_no = obj.getString("group_contact_no");
                        int public_ind = obj.getInt("public_ind");
                        String group_description = obj.getString("group_description");
                        int admin_ind = obj.getInt("admin_ind");
                        String group_type = obj.getString("group_type");
                        int msg_enabled = obj.getInt("msg_enabled");
                        String group_name = obj.getString("group_name");
                        String group_chatkey = obj.getString("group_chatkey");
                        String date_time = obj.getString("date_time");
                        String group_image = obj.getString("group_image");


                        String s3FileName = group_image.substring(group_image.lastIndexOf("/") + 1);
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String profileImgPath = customFileDir.getAbsoluteFile() + "/" + s3FileName;

                        String sqlQuery = "INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,created_date,address," +
                                "group_location_name,address_latitude,address_longitude,group_email,group_contact_name,group_contact_no," +
                                "public_ind,group_description,admin_ind,group_type,msg_enabled,group_name,group_chatkey,group_image)" +
                                "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";
                        try {
                            localDb.execSQL(sqlQuery, new Object[]{phoneno, user_name, group_owner_ind, created_date, address,
                                    group_location_name, address_latitude, address_longitude, group_email, group_contact_name,
                                    group_contact_no, public_ind, group_description, admin_ind, group_type, msg_enabled,
                                    group_name, group_chatkey, profileImgPath});

                            // Only this user's row produces the line. The text names the header
                            // sender as the one who added.
                            if (phoneno.equalsIgnoreCase(userPhone)) {
                                saveChatMessage(this.fromPhone, this.fromUserName, this.fromUserName + " added you", "", "", "", "", 2, "", 1,
                                        group_name, group_chatkey, 0, date_time, profileImgPath, "", "", 0, "", "NOT_APPLICABLE");
                            }
                        } catch (SQLException e) {

                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_refresh_members_table")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int group_owner_ind = obj.getInt("group_owner_ind");
                        String created_date = obj.getString("created_date");
                        String address = obj.getString("address");
                        String group_location_name = obj.getString("group_location_name");
                        double address_latitude = obj.getDouble("address_latitude");
                        double address_longitude = obj.getDouble("address_longitude");
                        String group_email = obj.getString("group_email");
                        String group_contact_name = obj.getString("group_contact_name");
                        String group_contact_no = obj.getString("group_contact_no");
                        int public_ind = obj.getInt("public_ind");
                        String group_description = obj.getString("group_description");
                        int admin_ind = obj.getInt("admin_ind");
                        String group_type = obj.getString("group_type");
                        int msg_enabled = obj.getInt("msg_enabled");
                        String group_name = obj.getString("group_name");
                        String group_chatkey = obj.getString("group_chatkey");
                        String date_time = obj.getString("date_time");
                        String group_image = obj.getString("group_image");


                        String s3FileName = group_image.substring(group_image.lastIndexOf("/") + 1);
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String profileImgPath = customFileDir.getAbsoluteFile() + "/" + s3FileName;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileName);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;

                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), group_image});
                            } catch (SQLException e) {

                            }
                        }

                        // The upsert key is phone plus group chat key. Without a match the row is
                        // inserted with every field.
                        String memCheckQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE phoneno=? AND group_chatkey=?;";
                        Cursor memCheckCug = localDb.rawQuery(memCheckQuery, new String[]{phoneno, group_chatkey});
                        if (memCheckCug.getCount() == 0) {
                            memCheckCug.close();
                            String insertQuery = "INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,created_date," +
                                    "address,group_location_name,address_latitude,address_longitude,group_email,group_contact_name,group_contact_no,public_ind,group_description," +
                                    "admin_ind,group_type,msg_enabled,group_name,group_chatkey,group_image) VALUES(?,?,?,?,?,?,?,?,?,?," +
                                    "?,?,?,?,?,?,?,?,?);";

                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, group_owner_ind, created_date, address,
                                        group_location_name, address_latitude, address_longitude, group_email, group_contact_name,
                                        group_contact_no, public_ind, group_description, admin_ind, group_type, msg_enabled,
                                        group_name, group_chatkey, profileImgPath});
                            } catch (SQLException e) {

                            }

                        } else {
                            // Every field except the two key columns is overwritten, including the
                            // image path.
                            String updateQuery = "UPDATE ridersapp_group_members_table_local SET user_name=?" +
                                    ",group_owner_ind=?,created_date=?,address=?,group_location_name=?" +
                                    ",address_latitude=?,address_longitude=?,group_email=?,group_contact_name=?" +
                                    ",group_contact_no=?,public_ind=?,group_description=?,admin_ind=?,group_type=?" +
                                    ",msg_enabled=?,group_name=?,group_image=? WHERE group_chatkey=? AND phoneno=?;";

                            try {
                                localDb.execSQL(updateQuery, new Object[]{user_name, group_owner_ind, created_date, address,
                                        group_location_name, address_latitude, address_longitude, group_email, group_contact_name,
                                        group_contact_no, public_ind, group_description, admin_ind, group_type, msg_enabled,
                                        group_name, profileImgPath, group_chatkey, phoneno});
                            } catch (SQLException e) {

                            }
                        }

                        // The text depends on who triggered the push: this user sees "Group
                        // message flags updated" for their own change and the admin line
                        // otherwise.
                        if (phoneno.equalsIgnoreCase(userPhone)) {
                            String groupNotifyMess = "";
                            if (this.fromPhone.equalsIgnoreCase(userPhone)) {
                                groupNotifyMess = "Group message flags updated";
                            } else {
                                groupNotifyMess = "Admin updated group message flags";
                            }
                            saveChatMessage(this.fromPhone, this.fromUserName, groupNotifyMess, "", "", "", "", 2, "", 1,
                                    group_name, group_chatkey, 0, date_time, profileImgPath, "", "", 0, "", "NOT_APPLICABLE");
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_refresh_ride_group_table")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;
                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {
                            }
                        }
                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                                " WHERE phoneno = ? AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {
                        }
                        if (rideCheckCug.getCount() > 0) {
                            String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?" +
                                    ",msg_enabled = ?" +
                                    ",admin_accepted = ?" +
                                    " WHERE ride_group_chatkey = ?" +
                                    " AND phoneno = ?;";
                            try {
                                localDb.execSQL(updateQuery, new Object[]{admin_ind, msg_enabled, admin_accepted, ride_group_chatkey, phoneno});
                            } catch (SQLException e) {
                            }

                        } else {
                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";
                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});
                            } catch (SQLException e) {
                            }
                        }
                        // Same rule as the member refresh: own change or admin change picks the
                        // text, and only this user's own row posts it.
                        if (phoneno.equalsIgnoreCase(userPhone)) {
                            String groupNotifyMess = "";
                            if (this.fromPhone.equalsIgnoreCase(userPhone)) {
                                groupNotifyMess = "Group message flags updated";
                            } else {
                                groupNotifyMess = "Admin updated group message flags";
                            }
                            saveChatMessage(this.fromPhone, this.fromUserName, groupNotifyMess, "", "", "", "", 2, "", 1,
                                    ride_group_name, ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_refresh_ride_status")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;
                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {
                            }
                        }

                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                                " WHERE phoneno = ? AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {
                        }
                        if (rideCheckCug.getCount() > 0) {
                            String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET ride_status = ?" +
                                    ",ride_cancel_reason = ?" +
                                    " WHERE ride_group_chatkey = ?;";
                            try {
                                localDb.execSQL(updateQuery, new Object[]{ride_status, ride_cancel_reason, ride_group_chatkey});
                            } catch (SQLException e) {
                            }

                        } else {
                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";
                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});
                            } catch (SQLException e) {
                            }
                        }

                        // Only a cancelled status produces a line, and only for this user's row.
                        // Another member's cancel shows the reason text.
                        if (ride_status.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
                            if (phoneno.equalsIgnoreCase(userPhone)) {
                                String rideStatusMess = "";
                                if (this.fromPhone.equalsIgnoreCase(userPhone)) {
                                    rideStatusMess = "Ride has been cancelled";
                                } else {
                                    rideStatusMess = this.fromUserName + " cancelled the ride \nReason: " + ride_cancel_reason;
                                }
                                saveChatMessage(this.fromPhone, this.fromUserName, rideStatusMess, "", "", "", "", 2, "", 1,
                                        ride_group_name, ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");

                            }
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_ride_requests")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        // Queried before the image check, but the result is used only afterwards,
                        // so a queue insert in between does not affect it.
                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                                " WHERE phoneno = ? AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {

                        }

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;

                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {

                            }
                        }

                        if (rideCheckCug.getCount() == 0) {
                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";

                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});

                                // For example "<name> wants to be in <ride> ride". This text
                                // becomes both the notification record and the chat line.
                                String status = user_name + " wants to be in " + ride_group_name + " ride";
                                // Recorded directly, not through saveChatMessage's notification
                                // check, so it is stored even when the ride chat is open or its
                                // notifications are off.
                                insertNotificationRecord(phoneno, user_name, status, 2, 1, ride_group_name, ride_group_chatkey);
                                saveChatMessage(phoneno, user_name, status, "", "", "", "", 2, "", 1, ride_group_name,
                                        ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                            } catch (SQLException e) {

                            }

                        } else {
                            String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?" +
                                    ",msg_enabled = ?,admin_accepted = ?,riding_bike = ?" +
                                    ",ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?" +
                                    ",ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?" +
                                    ",ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?" +
                                    ",ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?" +
                                    ",ride_group_image = ?,main_group_image = ?" +
                                    " WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try {
                                localDb.execSQL(updateQuery, new Object[]{admin_ind, msg_enabled, admin_accepted, riding_bike,
                                        ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions,
                                        ride_exclusions, more_info, riders_count, ride_status, ride_cancel_reason,
                                        rideGroupImageLocalPath, mainGroupImageLocalPath, phoneno, ride_group_chatkey});
                                // Runs only when the update did not throw. The formation method
                                // itself skips members already listed.
                                insertUpdateRideFormationMember(phoneno, user_name, ride_group_name, ride_group_chatkey);
                            } catch (SQLException e) {

                            }
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_ride_requests_status_update")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                                " WHERE phoneno = ? AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {

                        }

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;

                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {

                            }
                        }

                        if (rideCheckCug.getCount() == 0) {
                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";

                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});

                                // Only accepted members get a formation position. Rejected rows
                                // stay in the details table with admin_accepted as sent.
                                if (admin_accepted == 1) {
                                    insertUpdateRideFormationMember(phoneno, user_name, ride_group_name, ride_group_chatkey);
                                }
                            } catch (SQLException e) {

                            }

                        } else {
                            String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?" +
                                    ",msg_enabled = ?,admin_accepted = ?,riding_bike = ?" +
                                    ",ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?" +
                                    ",ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?" +
                                    ",ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?" +
                                    ",ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?" +
                                    ",ride_group_image = ?,main_group_image = ?" +
                                    " WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try {
                                localDb.execSQL(updateQuery, new Object[]{admin_ind, msg_enabled, admin_accepted, riding_bike,
                                        ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions,
                                        ride_exclusions, more_info, riders_count, ride_status, ride_cancel_reason,
                                        rideGroupImageLocalPath, mainGroupImageLocalPath, phoneno, ride_group_chatkey});

                                if (admin_accepted == 1) {
                                    insertUpdateRideFormationMember(phoneno, user_name, ride_group_name, ride_group_chatkey);
                                }

                            } catch (SQLException e) {

                            }
                        }

                        // Checked again after the upsert so that this user gets the welcome line
                        // and notification record whether the row was new or existing.
                        if (admin_accepted == 1) {
                            if (phoneno.equalsIgnoreCase(userPhone)) {
                                saveChatMessage(this.fromPhone, this.fromUserName, "Welcome to Rider group", "", "", "", "", 2, "", 1,
                                        ride_group_name, ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                                String status = "You are accepted to " + ride_group_name + " ride";
                                insertNotificationRecord(this.fromPhone, this.fromUserName, status, 2, 1, ride_group_name, ride_group_chatkey);
                            }
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("ridersapp_ride_requests_group_update")) {
                        individualChatFlag = 0;
                        String phoneno = obj.getString("phoneno");
                        String user_name = obj.getString("user_name");
                        int admin_ind = (int) obj.getLong("admin_ind");
                        int msg_enabled = (int) obj.getLong("msg_enabled");
                        int admin_accepted = obj.getInt("admin_accepted");
                        String riding_bike = obj.getString("riding_bike");
                        String ride_start_date = obj.getString("ride_start_date");
                        String ride_start_time = obj.getString("ride_start_time");
                        String ride_end_date = obj.getString("ride_end_date");
                        String ride_end_time = obj.getString("ride_end_time");
                        double ride_final_place_lat = obj.getDouble("ride_final_place_lat");
                        double ride_final_place_lng = obj.getDouble("ride_final_place_lng");
                        String ride_duration = obj.getString("ride_duration");
                        double ride_distance = obj.getDouble("ride_distance");
                        String ride_cost_per_person = obj.getString("ride_cost_per_person");
                        String ride_itinerary = obj.getString("ride_itinerary");
                        String ride_rules = obj.getString("ride_rules");
                        String ride_inclusions = obj.getString("ride_inclusions");
                        String ride_exclusions = obj.getString("ride_exclusions");
                        String more_info = obj.getString("more_info");
                        int riders_count = obj.getInt("riders_count");
                        String ride_status = obj.getString("ride_status");
                        String ride_cancel_reason = obj.getString("ride_cancel_reason");
                        String main_group_name = obj.getString("main_group_name");
                        String main_group_key = obj.getString("main_group_key");
                        String ride_group_name = obj.getString("ride_group_name");
                        String ride_group_chatkey = obj.getString("ride_group_chatkey");
                        String date_time = obj.getString("date_time");
                        String ride_group_image = obj.getString("ride_group_image");
                        String main_group_image = obj.getString("main_group_image");

                        String rideCheckQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";

                        Cursor rideCheckCug = null;
                        try {
                            rideCheckCug = localDb.rawQuery(rideCheckQuery, new String[]{phoneno, ride_group_chatkey});
                        } catch (SQLException e) {

                        }

                        String rideGroupImageLocalPath = "";
                        String mainGroupImageLocalPath = "";
                        File externalFilesDir = Environment.getExternalStorageDirectory();
                        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String s3FileNameRG = ride_group_image.substring(ride_group_image.lastIndexOf("/") + 1);
                        String s3FileNameMG = main_group_image.substring(main_group_image.lastIndexOf("/") + 1);
                        rideGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameRG;
                        mainGroupImageLocalPath = customFileDir.getAbsoluteFile() + "/" + s3FileNameMG;

                        File newFile = new File(customFileDir.getAbsoluteFile(), s3FileNameRG);

                        if (!newFile.exists()) {
                            needsProfileDownload = true;
                            String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try {
                                localDb.execSQL(sqlQuery, new Object[]{String.valueOf(senderPhone), ride_group_image});
                            } catch (SQLException e) {
                            }
                        }

                        if (rideCheckCug.getCount() == 0) {
                            String insertQuery = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind," +
                                    "msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time," +
                                    "ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules," +
                                    "ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key," +
                                    "ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)" +
                                    "VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?);";

                            try {
                                localDb.execSQL(insertQuery, new Object[]{phoneno, user_name, admin_ind, msg_enabled, admin_accepted,
                                        riding_bike, ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions, ride_exclusions,
                                        more_info, riders_count, ride_status, ride_cancel_reason, main_group_name,
                                        main_group_key, ride_group_name, ride_group_chatkey, rideGroupImageLocalPath,
                                        mainGroupImageLocalPath});
                            } catch (SQLException e) {
                            }
                        } else {
                            String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?" +
                                    ",msg_enabled = ?,admin_accepted = ?,riding_bike = ?" +
                                    ",ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?" +
                                    ",ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?" +
                                    ",ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?" +
                                    ",ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?" +
                                    ",ride_group_image = ?,main_group_image = ?" +
                                    " WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try {
                                localDb.execSQL(updateQuery, new Object[]{admin_ind, msg_enabled, admin_accepted, riding_bike,
                                        ride_start_date, ride_start_time, ride_end_date, ride_end_time,
                                        ride_final_place_lat, ride_final_place_lng, ride_duration, ride_distance,
                                        ride_cost_per_person, ride_itinerary, ride_rules, ride_inclusions,
                                        ride_exclusions, more_info, riders_count, ride_status, ride_cancel_reason,
                                        rideGroupImageLocalPath, mainGroupImageLocalPath, phoneno, ride_group_chatkey});
                            } catch (SQLException e) {
                            }
                        }

                        if (phoneno.equalsIgnoreCase(userPhone)) {
                            String groupNotifyMess = "";
                            // When this user made the change, the text confirms it and no
                            // notification record is written.
                            if (this.fromPhone.equalsIgnoreCase(userPhone)) {
                                groupNotifyMess = "You added new members";
                            } else {
                                groupNotifyMess = this.fromUserName + " added new rider";
                                // A change by someone else is recorded for notification before the
                                // chat line is saved.
                                insertNotificationRecord(this.fromPhone, this.fromUserName, groupNotifyMess, 2, 1, ride_group_name, ride_group_chatkey);
                            }
                            saveChatMessage(this.fromPhone, this.fromUserName, groupNotifyMess, "", "", "", "", 2, "", 1,
                                    ride_group_name, ride_group_chatkey, 0, date_time, rideGroupImageLocalPath, "", "", 0, "", "NOT_APPLICABLE");
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("key_chats")) {
                        // key_chats: each row is one message. Its values are copied into fields
                        // because sendPendingMessage and the download callbacks read them from
                        // there. The S3 listener sees whatever the fields hold when it runs.
                        this.senderPhone = obj.getString("sender_phone");
                        this.senderName = obj.getString("sender_name");
                        // Kept local because only its decrypted text is needed later, and that
                        // goes into the decryptedMessage field.
                        String chatEncrypted = obj.getString("chat");
                        this.chatId = obj.getInt("chat_id");
                        this.receiverName = obj.getString("receiver_name");
                        this.receiverPhone = obj.getString("receiver_phone");
                        this.chatWithPhone = obj.getString("chat_with_phone");
                        this.chatWithName = obj.getString("chat_with_name");
                        this.messageType = obj.getInt("message_type");
                        this.mediaPath = obj.getString("media_path");
                        this.groupChatInd = obj.getInt("group_chat_ind");
                        this.groupName = obj.getString("group_name");
                        this.chatDateTime = obj.getString("chat_date_time");
                        // The server's key stays local. The chatKey field is set below, to this
                        // key for groups or to the resolved one-to-one key.
                        String receivedChatKey = obj.getString("chat_key");
                        this.encryptVersion = obj.getString("encrypt_key_version");
                        this.senderProfileImg = obj.getString("sender_profile_img");
                        this.replyingToUser = obj.getString("replying_to_user");
                        this.replyingToMsg = obj.getString("replying_to_msg");
                        this.replyingToInd = obj.getInt("replying_to_ind");
                        this.senderMsgRplOffset = obj.getString("sender_msg_rpl_offset");

                        // Every later step reads decryptedMessage. Only the missing-key marker
                        // skips the row. A "DecryptionError" is saved as the message text.
                        this.decryptedMessage = decryptMessage(chatEncrypted, encryptVersion);

                        if (!decryptedMessage.equalsIgnoreCase("key_version_not_present")) {
                            // Same naming as elsewhere: the last segment of the sender's image URL
                            // becomes the file name in the profile folder.
                            int lastIndex = senderProfileImg.lastIndexOf("/");
                            String s3FileName = senderProfileImg.substring(lastIndex + 1);

                            File externalFilesDir = Environment.getExternalStorageDirectory();
                            File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
                            customFileDir.mkdirs();
                            File destFile = new File(customFileDir.getAbsoluteFile(), s3FileName);
                            // This path is later passed to saveChatMessage as groupImg, which
                            // stores it as the chat list's sender image.
                            localMediaPath = customFileDir.getAbsoluteFile() + "/" + s3FileName;

                            // A missing file is queued. The chat row still stores the local path,
                            // and it resolves once the queue fetches the file.
                            if (!destFile.exists()) {
                                needsProfileDownload = true;

                                String sqlQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                                try {
                                    localDb.execSQL(sqlQuery, new Object[]{senderPhone, senderProfileImg});
                                } catch (SQLException e) {

                                }
                            }

                            // Live location updates
                            if (messageType == AppConstantsClass.GeneralConstants.audioMessageType || messageType == AppConstantsClass.GeneralConstants.documentMessageType) {

                                // Both branches store the location under the server's key. The
                                // one-to-one branch also sets the chatKey field, which
                                // sendPendingMessage uses for the chat line.
                                if (groupChatInd == 1) {
                                    saveLocationShare(this.decryptedMessage, this.chatDateTime, "", this.senderPhone, this.senderName,
                                            this.receiverPhone, this.receiverName, this.chatWithPhone, this.chatWithName, this.groupChatInd,
                                            this.groupName, receivedChatKey, this.encryptVersion, this.localMediaPath);
                                } else {
                                    chatKey = resolveChatKey(senderPhone, receivedChatKey);
                                    saveLocationShare(this.decryptedMessage, this.chatDateTime, "", this.senderPhone, this.senderName,
                                            this.receiverPhone, this.receiverName, this.chatWithPhone, this.chatWithName, this.groupChatInd,
                                            this.groupName, receivedChatKey, this.encryptVersion, this.localMediaPath);
                                }
                            }

                            if (groupChatInd == 1) {
                                chatKey = receivedChatKey;
                                String sqlQuery3 = "";
                                // A '>' in the key selects the ride table, matching the test in
                                // showChatNotifications.
                                if (chatKey.contains(">")) {
                                    sqlQuery3 = "UPDATE ridersapp_group_ride_details_table_local SET ride_group_image = ? " +
                                            "WHERE ride_group_chatkey = ?;";
                                } else {
                                    sqlQuery3 = "UPDATE ridersapp_group_members_table_local SET group_image = ? " +
                                            "WHERE group_chatkey = ?;";
                                }
                                try {
                                    // The group or ride row's image column is set to
                                    // localMediaPath for every row that shares the key.
                                    localDb.execSQL(sqlQuery3, new Object[]{this.localMediaPath, chatKey});
                                } catch (SQLException e) {

                                }
                                individualChatFlag = 0;

                            } else {
                                individualChatFlag = 1;
                                // A one-to-one chat reuses the key already stored locally for this
                                // sender. For example, a stored chat with the sender under key K
                                // keeps K even when the server sends another key.
                                chatKey = resolveChatKey(senderPhone, receivedChatKey);
                            }
                            // Appends this message's id, so receipts sent from saveChatMessage
                            // include every id processed so far in this reply.
                            chatIdsBuffer.append("," + this.chatId);

                            // Group messages have no single partner, so the partner fields are
                            // cleared before saving.
                            if (groupChatInd == 1) {
                                this.chatWithPhone = "";
                                this.chatWithName = "";
                            }

                            // Keeps the server path so a failed or skipped download can fall back
                            // to it.
                            this.pendingMediaPath = this.mediaPath;

                            // Images are downloaded first when the download settings allow it on the current network
                            if (messageType == AppConstantsClass.GeneralConstants.textMessageType) {
                                // Without a settings row both flags stay 0, and the message is
                                // saved with its remote path and no pre-download.
                                int downloadOnMobileNetwork = 0;
                                int downloadOnWifiNetwork = 0;
                                String photoDownQuery = "SELECT * FROM ridersapp_settings_table WHERE _id = 1;";
                                Cursor cug = localDb.rawQuery(photoDownQuery, null);
                                if (cug.getCount() > 0) {
                                    cug.moveToFirst();

                                    downloadOnMobileNetwork = cug.getInt(cug.getColumnIndexOrThrow("image_mobile_net"));
                                    downloadOnWifiNetwork = cug.getInt(cug.getColumnIndexOrThrow("image_wifi_net"));
                                }

                                // Whether a network is up, and its wifi and mobile flags, decide
                                // which of the two settings applies.
                                ConnectionChecker connectionChecker = new ConnectionChecker(getApplicationContext());
                                boolean isNetworkAvailable = connectionChecker.isConnected();

                                if (downloadOnWifiNetwork == 1 || downloadOnMobileNetwork == 1) {
                                    if (isNetworkAvailable) {
                                        if (connectionChecker.wifiConnected) {
                                            if (downloadOnWifiNetwork == 1) {
                                                // In prod mode the file comes from S3 and the
                                                // message is saved only when the transfer completes.
                                                // Otherwise the URL is fetched directly on a new
                                                // thread, which the reply waits for, and the message
                                                // is saved with the path cacheRemoteImage returns.
                                                if (AppConstantsClass.GeneralConstants.appMode.equalsIgnoreCase("prod")) {
                                                    // The S3 object name is the last path segment,
                                                    // fetched from UploadedImages. sendPendingMessage
                                                    // runs from the transfer listener on COMPLETED.
                                                    String mediaFileName = this.pendingMediaPath.substring(this.pendingMediaPath.lastIndexOf("/") + 1);
                                                    downloadS3Object(mediaFileName, "UploadedImages");
                                                } else {
                                                    final String fileName = this.pendingMediaPath.substring(this.pendingMediaPath.lastIndexOf("/") + 1);
                                                    final String fileExtension = this.pendingMediaPath.substring(this.pendingMediaPath.lastIndexOf(".") + 1);
                                                    Thread download = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            uploadedMediaPath = cacheRemoteImage(pendingMediaPath, fileName, fileExtension);
                                                            mediaPath = uploadedMediaPath;
                                                            sendPendingMessage();
                                                        }
                                                    });
                                                    download.start();
                                                    // The next row overwrites the fields that sendPendingMessage reads.
                                                    download.join();
                                                }
                                            } else {
                                                // Wifi is up but wifi downloads are off, so the
                                                // message keeps its remote media path.
                                                mediaPath = this.pendingMediaPath;
                                                sendPendingMessage();
                                            }
                                        } else if (connectionChecker.mobileConnected) {
                                            if (downloadOnMobileNetwork == 1) {
                                                if (AppConstantsClass.GeneralConstants.appMode.equalsIgnoreCase("prod")) {
                                                    String mediaFileName = this.pendingMediaPath.substring(pendingMediaPath.lastIndexOf("/") + 1);
                                                    // Same S3 path as on wifi. The message is saved only
                                                    // when the transfer completes.
                                                    downloadS3Object(mediaFileName, "UploadedImages");
                                                } else {
                                                    final String fileName = pendingMediaPath.substring(pendingMediaPath.lastIndexOf("/") + 1);
                                                    final String fileExtension = pendingMediaPath.substring(pendingMediaPath.lastIndexOf(".") + 1);
                                                    Thread download = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            uploadedMediaPath = cacheRemoteImage(pendingMediaPath, fileName, fileExtension);
                                                            mediaPath = uploadedMediaPath;
                                                            sendPendingMessage();
                                                        }
                                                    });
                                                    download.start();
                                                    // The next row overwrites the fields that sendPendingMessage reads.
                                                    download.join();
                                                }
                                            } else {
                                                // Mobile data is up but mobile downloads are off, so
                                                // the message is saved with its remote path.
                                                mediaPath = this.pendingMediaPath;
                                                sendPendingMessage();
                                            }
                                        } else {
                                            // Connected without wifi or mobile flags set, so no
                                            // download is attempted.
                                            mediaPath = this.pendingMediaPath;
                                            sendPendingMessage();
                                        }
                                    } else {
                                        mediaPath = this.pendingMediaPath;
                                        sendPendingMessage();
                                    }
                                } else {
                                    mediaPath = this.pendingMediaPath;
                                    sendPendingMessage();
                                }
                            } else if (messageType == AppConstantsClass.GeneralConstants.locationMessageType) {
                                // This type is saved with the remote media path as sent.
                                mediaPath = this.pendingMediaPath;
                                sendPendingMessage();
                            } else {
                                // Other types keep mediaPath exactly as read from the row.
                                sendPendingMessage();
                            }
                        }
                    } else if (receivedDataAction.equalsIgnoreCase("key_chats_status")) {
                        int deliveryChatId = obj.getInt("chat_id");
                        int isReceived = obj.getInt("is_received");
                        String deliveredChat = obj.getString("chat");
                        // The chat's receiver, meaning the person whose receipt this is, is stored
                        // in the receiver_phone column below.
                        String senderPhoneNo = obj.getString("receiver_phone");
                        String chatDateTime = obj.getString("chat_date_time");
                        String chatDeliveredDateTime = obj.getString("chat_delivered_date_time");
                        String chatReadDateTime = obj.getString("chat_read_date_time");
                        String receiverName = obj.getString("receiver_name");
                        int groupChatIndDelivery = obj.getInt("group_chat_ind");
                        String chatKey = obj.getString("chat_key");
                        encryptVersion = obj.getString("encrypt_key_version");

                        statusChatIds.append(",");
                        statusChatIds.append(deliveryChatId);

                        String deliveryStatus = "";
                        // 1 maps to DELIVERED. 2 maps to READ for groups, and for one-to-one chats
                        // only while read receipts are enabled in settings. Any other value maps
                        // to SENT.
                        if (isReceived == 1) {
                            deliveryStatus = "DELIVERED";
                        } else if (isReceived == 2) {
                            if (groupChatIndDelivery == 0) {
                                boolean enableReadReceipts = areReadReceiptsEnabled();
                                if (enableReadReceipts) {
                                    deliveryStatus = "READ";
                                } else {
                                    deliveryStatus = "DELIVERED";
                                }
                            } else {
                                deliveryStatus = "READ";
                            }
                        } else {
                            deliveryStatus = "SENT";
                        }
                        // The decrypted text is one of the keys that matches the detailed chat row
                        // below, so rows whose key version is missing are skipped.
                        String chatKeyAfterDecrypt = decryptMessage(deliveredChat, encryptVersion);
                        if (!chatKeyAfterDecrypt.equalsIgnoreCase("key_version_not_present")) {

                            // One row per online chat id. A new id is inserted, and a known id
                            // only has its status changed.
                            String chatQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE online_chat_id = " + deliveryChatId + ";";
                            Cursor chatCug = localDb.rawQuery(chatQuery, null);
                            if (chatCug.getCount() == 0) {
                                String sqlQuery = "INSERT INTO ridersapp_delivery_status_table (online_chat_id,receiver_phone,receiver_name,message,chat_date_time,chat_key,message_status) " +
                                        "VALUES (?,?,?,?,?,?,?);";
                                localDb.execSQL(sqlQuery, new Object[]{deliveryChatId, senderPhoneNo, receiverName, chatKeyAfterDecrypt,
                                        chatDateTime, chatKey, deliveryStatus});
                            } else {
                                String sqlQuery = "UPDATE ridersapp_delivery_status_table SET message_status = ?" +
                                        " WHERE online_chat_id = ?;";
                                localDb.execSQL(sqlQuery, new Object[]{deliveryStatus, deliveryChatId});
                            }

                            // The local row is found by chat key, decrypted text, this user as
                            // sender and the original chat time, because it may not store the
                            // online id.
                            String updateTempQuery2 = " UPDATE ridersapp_chats_detailed_table_local SET " +
                                    "is_received = ?," +
                                    "chat_delivered_date_time = ?," +
                                    "chat_read_date_time = ? " +
                                    "WHERE chat_key = ?" +
                                    " AND Chat = ? " +
                                    "AND sender_phoneno = ?" +
                                    " AND chat_date_time = ?;";
                            localDb.execSQL(updateTempQuery2, new Object[]{isReceived, chatDeliveredDateTime, chatReadDateTime,
                                    chatKey, chatKeyAfterDecrypt, userPhone, chatDateTime});
                        }
                    }
                }
            }

            // For example, ids 5 and 9 send msgUpdateAction + "-,5,9". The list keeps its leading
            // comma.
            if (notificationType.equalsIgnoreCase("15") || notificationType.equalsIgnoreCase("16")) {
                broadcastDetailedChats(getApplicationContext(), AppConstantsClass.GeneralConstants.msgUpdateAction + "-" + statusChatIds.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * POSTs a form to the server URL in the background and passes the reply to processSyncPayload.
     * The first param is the action, and it decides both the param layout and how the reply is
     * handled.
     */
    private class ServerSyncTask extends AsyncTask<String, Void, String> {
        /**
         * Kept in a field so onPostExecute hands the reply to the right branch of
         * processSyncPayload.
         */
        String receivingDataAction;

        @Override
        protected String doInBackground(String... params) {
            String posData, posData2, posData3, posData4, groupKeyName;
            String[] data = params;
            receivingDataAction = data[0];
            posData3 = "";
            // The refresh actions take five params: action, URL, value, parameter name and a group
            // key. The group key is sent under groupChatKey or rideGroupChatKey.
            if (receivingDataAction.equalsIgnoreCase("ridersapp_refresh_members_table")) {
                posData = data[1];
                posData2 = data[2];
                posData3 = data[3];
                posData4 = data[4];
                groupKeyName = "groupChatKey";
            } else if (receivingDataAction.equalsIgnoreCase("ridersapp_refresh_ride_group_table")) {
                posData = data[1];
                posData2 = data[2];
                posData3 = data[3];
                posData4 = data[4];
                groupKeyName = "rideGroupChatKey";
            } else if (receivingDataAction.equalsIgnoreCase("ridersapp_refresh_ride_status")) {
                posData = data[1];
                posData2 = data[2];
                posData3 = data[3];
                posData4 = data[4];
                groupKeyName = "rideGroupChatKey";
            } else if(receivingDataAction.equalsIgnoreCase("key_chats_status")) {
                posData = data[2];
                posData2 = data[1];
                posData4 = "";
                groupKeyName = "";
            }else {
                // Default layout of four params: action, URL, value, parameter name. For example
                // type 0 passes "key_chats", URL, userPhone, "passedPhone".
                posData = data[1];
                posData2 = data[2];
                posData3 = data[3];
                posData4 = "";
                groupKeyName = "";
            }

            try {
                String createUserInDB;
                if (receivingDataAction.equalsIgnoreCase("ridersapp_refresh_members_table")) {
                    // For example, value "P" with name "ownerPhone" and key "K" gives
                    // "ownerPhone=P&groupChatKey=K&api=...", with every part URL-encoded.
                    createUserInDB = URLEncoder.encode(posData3, "UTF-8") + "=" + URLEncoder.encode(posData2, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode(groupKeyName, "UTF-8") + "=" + URLEncoder.encode(posData4, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                } else if (receivingDataAction.equalsIgnoreCase("ridersapp_refresh_ride_group_table")) {
                    createUserInDB = URLEncoder.encode(posData3, "UTF-8") + "=" + URLEncoder.encode(posData2, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode(groupKeyName, "UTF-8") + "=" + URLEncoder.encode(posData4, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                } else if (receivingDataAction.equalsIgnoreCase("ridersapp_refresh_ride_status")) {
                    createUserInDB = URLEncoder.encode(posData3, "UTF-8") + "=" + URLEncoder.encode(posData2, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode(groupKeyName, "UTF-8") + "=" + URLEncoder.encode(posData4, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                } else if(receivingDataAction.equalsIgnoreCase("key_chats_status")) {
                    // Only the chat id list and the api value are sent for status lookups.
                    createUserInDB = URLEncoder.encode("passedChatIds", "UTF-8") + "=" + URLEncoder.encode(posData2, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                } else {
                    createUserInDB = URLEncoder.encode(posData3, "UTF-8") + "=" + URLEncoder.encode(posData2, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                }

                serverUrl = new URL(posData);
                serverConnection = (HttpsURLConnection) serverUrl.openConnection();
                // setDoOutput makes the connection send a POST with the encoded form as its body.
                serverConnection.setDoOutput(true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(serverConnection.getOutputStream());
                outputStreamWriter.write(createUserInDB);
                outputStreamWriter.flush();

                InputStreamReader streamReader = new InputStreamReader(serverConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(streamReader);

                String currentLine;
                // Lines are joined without separators. The server's JSON is parsed as one string.
                while ((currentLine = bufferedReader.readLine()) != null) {
                    serverResponseBuilder.append(currentLine);
                }
            } catch (Exception e) {

            }

            // Any failure leaves the builder empty, and this marker then fails JSON parsing
            // downstream so nothing is applied.
            if (serverResponseBuilder.toString().isEmpty()) {
                return "connection_lost";
            } else {
                return serverResponseBuilder.toString();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            serverResponse = "";

            // Runs on the main thread after the download, so all database writes for this reply
            // happen there.
            processSyncPayload(s, receivingDataAction);
        }
    }

    /**
     * Builds the Cognito credentials from the stored identity pool id, which decryptWithConfigKey
     * decrypts, and passes them to the S3 client. Region AP_SOUTH_1 is fixed.
     */
    public void initCredentials() {
        CognitoCachingCredentialsProvider mCredentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                decryptWithConfigKey(AppConstantsClass.GeneralConstants.awsIdentityPoolId),
                Regions.AP_SOUTH_1);

        setS3Client(mCredentialsProvider);
    }

    /**
     * The client region is set to match the credentials region.
     */
    public void setS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
    }

    /**
     * Needs s3Client to exist already. TransferUtility tracks transfers against this Context.
     */
    public void initTransferUtility() {
        transferUtility = new TransferUtility(s3Client, getApplicationContext());
    }

    /**
     * Starts an S3 download of one profile image into the profile folder. The listener removes the
     * queue row when the transfer ends.
     */
    public void downloadProfileImage(String filename) {
        String s3FileName = "ProfileImages/" + filename;
        File externalFilesDir = Environment.getExternalStorageDirectory();
        File customFileDir = new File(externalFilesDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
        customFileDir.mkdirs();
        File destFile = new File(customFileDir.getAbsoluteFile(), filename);

        try {
            TransferObserver observer = transferUtility.download(
                    decryptWithConfigKey(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                    s3FileName,
                    destFile
            );
            // The DOWNLOAD tag makes the listener clear the queue row and fetch the next image.
            attachDownloadListener(observer, destFile, "DOWNLOAD");
        }catch (Exception e){
            // A synchronous failure removes every queued URL ending with this name, then
            // continues, so the queue does not stall.
            String sqlQuery = "DELETE FROM ridersapp_profile_img_download_list_table " +
                    "WHERE download_url LIKE ?;";
            try{
                localDb.execSQL(sqlQuery, new Object[]{"%" + filename});
                downloadNextProfileImage();
            } catch (SQLException e2){

            }
        }
    }

    /**
     * Listener for profile image transfers. Completion and error both delete the matching queue
     * rows and start the next download, so the chain keeps moving either way.
     */
    public void attachDownloadListener(TransferObserver observer, final File fd, final String transferElse){
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if(state == TransferState.COMPLETED) {
                    if(transferElse.equalsIgnoreCase("DOWNLOAD")) {
                        String sqlQuery = "DELETE FROM ridersapp_profile_img_download_list_table " +
                                "WHERE download_url LIKE ?;";
                        try{
                            // The pattern "%name" matches any queued URL ending with the
                            // downloaded file's name.
                            localDb.execSQL(sqlQuery, new Object[]{"%" + (fd.isDirectory() ? "" : fd.getName())});
                            downloadNextProfileImage();
                        } catch (SQLException e){
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                // Errors take the same path as success, so a failing object is dropped from the
                // queue instead of being retried.
                if(transferElse.equalsIgnoreCase("DOWNLOAD")) {
                    String sqlQuery = "DELETE FROM ridersapp_profile_img_download_list_table " +
                            "WHERE download_url LIKE ?;";
                    try{
                        localDb.execSQL(sqlQuery, new Object[]{"%" + (fd.isDirectory() ? "" : fd.getName())});
                        downloadNextProfileImage();
                    } catch (SQLException e){
                    }
                }
            }
        });
    }

    /**
     * Downloads a chat media object from S3 into the received images or videos folder. The
     * listener saves the pending message when it completes.
     */
    public void downloadS3Object(String uploadedMediaPath, String identifierType) {
        String s3FileName = identifierType + "/" + uploadedMediaPath;
        File externalFilesDir = Environment.getExternalStorageDirectory();

        File customFileDir = null;
        if (identifierType.equalsIgnoreCase("UploadedImages")) {
            // The folder comes from constants and depends on the prefix. The S3 key is the prefix,
            // a slash and the file name.
            customFileDir = new File(externalFilesDir.getAbsoluteFile(), AppConstantsClass.GeneralConstants.receivedImagesPath);
        }

        if (identifierType.equalsIgnoreCase("UploadedVideos")) {
            customFileDir = new File(externalFilesDir.getAbsoluteFile(), AppConstantsClass.GeneralConstants.receivedVideosPath);
        }

        customFileDir.mkdirs();
        File destFile = new File(customFileDir.getAbsoluteFile(), uploadedMediaPath);
        TransferObserver observer = transferUtility.download(
                decryptWithConfigKey(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                s3FileName,
                destFile
        );

        // The absolute local path becomes the message's media path when the transfer completes.
        attachUploadListener(observer, destFile.getAbsolutePath());
    }

    /**
     * Saves the pending message only on COMPLETED, using the local file. Other end states only
     * reset uploadedMediaPath to the server path.
     */
    public void attachUploadListener(TransferObserver observer, final String filePath){
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Waiting for network is treated like a failure here. No message is saved on these
                // states.
                if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
                    uploadedMediaPath = pendingMediaPath;
                }

                // The message is built from the fields when this callback runs, so it holds
                // whatever key_chats row set them last.
                if (state == TransferState.COMPLETED) {
                    uploadedMediaPath = filePath;
                    mediaPath = uploadedMediaPath;
                    sendPendingMessage();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                uploadedMediaPath = pendingMediaPath;
            }
        });
    }

    /**
     * POSTs delivered or read receipts for a list of online chat ids. On a matching reply it
     * updates the stored chat rows with the time that was sent.
     */
    private class ReceiptStatusTask extends AsyncTask<String, Void, String>{
        /**
         * Kept in fields so onPostExecute can update exactly the ids and time that were sent.
         */
        String chatIds = "", sentDateTime = "";

        @Override
        protected String doInBackground(String... params) {
            // Params: action ("Read" or anything else for delivered), id list such as "(12,15)",
            // URL, UTC time.
            String receivingDataAction = params[0];
            chatIds = params[1];
            String requestUrl = params[2];
            sentDateTime = params[3];

            try {
                String createUserInDB;
                // Read receipts also send passedDataType; delivered receipts send only ids, time
                // and api.
                if(receivingDataAction.equalsIgnoreCase("Read")){
                    createUserInDB = URLEncoder.encode("passedChatIDs", "UTF-8") + "=" + URLEncoder.encode(chatIds, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("passedDataType", "UTF-8") + "=" + URLEncoder.encode("chat_ids", "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("passedDateTime", "UTF-8") + "=" + URLEncoder.encode(sentDateTime, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                } else {
                    createUserInDB = URLEncoder.encode("passedChatIDs", "UTF-8") + "=" + URLEncoder.encode(chatIds, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("passedDateTime", "UTF-8") + "=" + URLEncoder.encode(sentDateTime, "UTF-8");
                    createUserInDB += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
                }

                serverUrl = new URL(requestUrl);
                serverConnection = (HttpsURLConnection) serverUrl.openConnection();
                serverConnection.setDoOutput(true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(serverConnection.getOutputStream());
                outputStreamWriter.write(createUserInDB);
                outputStreamWriter.flush();

                // A non-200 reply records "Connection_error", which matches neither branch in
                // onPostExecute, so nothing is updated.
                if(serverConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
                    InputStreamReader streamReader = new InputStreamReader(serverConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(streamReader);

                    String currentLine;
                    while ((currentLine = bufferedReader.readLine()) != null) {
                        serverResponseBuilder.append(currentLine);
                    }
                } else{
                    serverResponseBuilder.append("Connection_error");
                }
            } catch (Exception e) {
            }

            // The builder is reset by each caller before execute, so this text is this request's
            // reply or error marker.
            if(serverResponseBuilder != null) {
                return serverResponseBuilder.toString();
            } else{
                return "Connection_error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The reply has to equal this text, ignoring case, before rows are marked delivered
            // with the sent time.
            if(s.equalsIgnoreCase("delivered_status_updated")){
                List<Object> bindArgs = new ArrayList<>();
                bindArgs.add(sentDateTime);
                String sqlQuery = "UPDATE ridersapp_chats_detailed_table_local SET is_received = 1," +
                        "chat_delivered_date_time = ? WHERE online_chat_id IN "+bindIdList(chatIds, bindArgs)+";";

                localDb.execSQL(sqlQuery, bindArgs.toArray());
            } else if(s.contains("read_status_updated")){
                // The server replies with the id list after the last '-'
                String onlineChatIds = s.substring(s.lastIndexOf("-")+1);
                // For example "read_status_updated-(4,7)" gives "(4,7)". Those ids are marked read
                // and the open chat is told to refresh.
                List<Object> bindArgs = new ArrayList<>();
                bindArgs.add(sentDateTime);
                String sqlQuery = "UPDATE ridersapp_chats_detailed_table_local SET is_received = 2," +
                        "chat_read_date_time = ? WHERE online_chat_id IN "+bindIdList(onlineChatIds, bindArgs)+";";

                localDb.execSQL(sqlQuery, bindArgs.toArray());
                broadcastDetailedChats(getApplicationContext(), "Message_status_update");
            }
        }
    }

    // Turns an id list such as "(1,2,3)" into placeholders and adds the ids to bindArgs
    private String bindIdList(String idList, List<Object> bindArgs) {
        StringBuilder placeholders = new StringBuilder("(");
        // Brackets are stripped before splitting. For example "(12, 15)" gives "(?,?)" and adds 12
        // and 15 to bindArgs after the time already there.
        for (String id : idList.replace("(", "").replace(")", "").split(",")) {
            String trimmed = id.trim();
            // Skips empty parts, so stray commas such as in "(,12)" do not add placeholders.
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                // Non-numeric parts are dropped. If none are numeric the result is "()", and the
                // IN clause matches no row.
                long value = Long.parseLong(trimmed);
                if (placeholders.length() > 1) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                bindArgs.add(value);
            } catch (NumberFormatException e) {
            }
        }
        return placeholders.append(")").toString();
    }

    /**
     * Saves the current key_chats message from the fields. The receiver and partner depend on
     * whether this user sent it and whether it is a group chat.
     */
    private void sendPendingMessage() {
        if (senderPhone.equalsIgnoreCase(userPhone)) {
            // The user's own message, echoed from another device, keeps the receiver and partner
            // fields as sent.
            saveChatMessage(this.senderPhone, this.senderName, this.decryptedMessage, this.receiverName, this.receiverPhone,
                    this.chatWithPhone, this.chatWithName, this.messageType, this.mediaPath,
                    this.groupChatInd, this.groupName, this.chatKey, this.chatId, this.chatDateTime, this.localMediaPath,
                    this.replyingToUser, this.replyingToMsg, this.replyingToInd, this.senderMsgRplOffset, this.encryptVersion);
        } else {

            if (groupChatInd == 1) {
                // Incoming group messages name this user as receiver and keep the cleared partner
                // fields.
                saveChatMessage(this.senderPhone, this.senderName, this.decryptedMessage, this.userPhone, this.currentUserName,
                        this.chatWithPhone, this.chatWithName, this.messageType, this.mediaPath,
                        this.groupChatInd, this.groupName, this.chatKey, this.chatId, this.chatDateTime, this.localMediaPath,
                        this.replyingToUser, this.replyingToMsg, this.replyingToInd, this.senderMsgRplOffset, this.encryptVersion);
            } else {
                // Incoming one-to-one messages name this user as receiver and the sender as chat
                // partner.
                saveChatMessage(this.senderPhone, this.senderName, this.decryptedMessage, this.userPhone, this.currentUserName,
                        this.senderPhone, this.senderName, this.messageType, this.mediaPath,
                        this.groupChatInd, this.groupName, this.chatKey, this.chatId, this.chatDateTime, this.localMediaPath,
                        this.replyingToUser, this.replyingToMsg, this.replyingToInd, this.senderMsgRplOffset, this.encryptVersion);
            }
        }
    }

    /**
     * Reads the read_receipts setting from the settings row with _id 1. A value of 1 means
     * enabled.
     */
    private boolean areReadReceiptsEnabled() {
        boolean isEnabled = false;

        String sqlQuery = "SELECT * FROM ridersapp_settings_table WHERE _id = 1;";

        Cursor rsCursor = localDb.rawQuery(sqlQuery, null);

        if (rsCursor.getCount() > 0) {
            rsCursor.moveToFirst();
            isEnabled = rsCursor.getInt(rsCursor.getColumnIndexOrThrow("read_receipts")) == 1;
        } else {
            // Without a settings row, read receipts count as enabled.
            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * Keeps one row per sender and chat with the latest shared position. A repeat update replaces
     * the position, time and end time.
     */
    private void saveLocationShare(String lastLatLng, String chatDateTime, String locationReqEndTime,
                                   String senderPhone, String senderName, String receiverPhone,
                                   String receiverName, String chatWithPhone, String chatWithName,
                                   int groupIndicator, String groupName, String chatKey, String encryptVersion,
                                   String senderProfileImage) {

        String locationCheckQuery = "SELECT * FROM ridersapp_location_updates_table_local WHERE " +
                "sender_phoneno = ? AND chat_key = ?;";

        // The upsert key is sender phone plus chat key.
        Cursor locCheckCug = localDb.rawQuery(locationCheckQuery, new String[]{String.valueOf(senderPhone), String.valueOf(chatKey)});
        if (locCheckCug.getCount() > 0) {
            String updateQuery = "UPDATE ridersapp_location_updates_table_local" +
                    " SET last_lat_lng = ?," +
                    "chat_date_time = ?," +
                    "share_req_end_time = ?" +
                    " WHERE sender_phoneno = ?" +
                    " AND chat_key = ?" +
                    ";";

            // Only the position and time fields change. Names and the profile image keep their
            // first stored values.
            localDb.execSQL(updateQuery, new Object[]{lastLatLng, chatDateTime, locationReqEndTime, senderPhone, chatKey});
        } else {
            String insertQuery = "INSERT INTO ridersapp_location_updates_table_local (sender_phoneno,sender_name,last_lat_lng,receiver_phone," +
                    "receiver_name,chat_with_phone,chat_with_name,group_chat_ind,group_name,chat_key,chat_date_time,encrypt_key_version," +
                    "share_req_end_time,sender_profile_img) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

            localDb.execSQL(insertQuery, new Object[]{senderPhone, senderName, lastLatLng, receiverPhone, receiverName,
                    chatWithPhone, chatWithName, groupIndicator, groupName, chatKey, chatDateTime, encryptVersion,
                    locationReqEndTime, senderProfileImage});
        }
    }

    // Finds the existing individual chat key for the given phone, falling back to the passed key
    private String resolveChatKey(String phoneNo, String chatKey) {

        // Reopens the database, so this method also works when called before localDb is set
        // elsewhere.
        localDb = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
        String chatKeyPassed = chatKey;
        // Looks first for a one-to-one row sent by this phone, then for one sent to it. The first
        // row found supplies the key.
        String chatQueryKey = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE sender_phoneno = ? AND group_chat_ind = 0;";

        Cursor chatCursor = null;
        try {
            chatCursor = localDb.rawQuery(chatQueryKey, new String[]{String.valueOf(phoneNo)});
        } catch (SQLException e) {

        }

        if (chatCursor.getCount() > 0) {
            chatCursor.moveToFirst();
            chatKeyPassed = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_key"));
        } else {
            chatQueryKey = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE receiver_phone = ? AND group_chat_ind = 0;";
            try {
                chatCursor = localDb.rawQuery(chatQueryKey, new String[]{String.valueOf(phoneNo)});
            } catch (SQLException e) {

            }

            if (chatCursor.getCount() > 0) {
                chatCursor.moveToFirst();
                chatKeyPassed = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_key"));
            }
        }
        // Falls back to the passed key when no one-to-one row mentions this phone. That happens,
        // for example, on the first message from a new contact.
        return chatKeyPassed;
    }

    /**
     * Decrypts stored configuration strings such as URLs, the bucket name and the identity pool id
     * with the key and IV from AppConstantsClass. Failure returns "DecryptionError" instead of
     * throwing.
     */
    private String decryptWithConfigKey(String message) {
        String chatDecrypted = "";
        String passedKey = AppConstantsClass.VALUE1();
        String passedIv = AppConstantsClass.VALUE3();

        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(passedIv, Base64.NO_WRAP));
            SecretKeySpec secretKeySpec = new SecretKeySpec(passedKey.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            chatDecrypted = new String(cipher.doFinal(Base64.decode(message, Base64.NO_WRAP)));
        } catch (Exception e) {
            // Callers pass this result straight on as a URL or name, so a failure surfaces as an
            // invalid request, not as an exception here.
            chatDecrypted = "DecryptionError";
        }
        return chatDecrypted;
    }

    /**
     * Dispatches on the push type string. Each branch copies header values into the notif fields
     * and then either starts ServerSyncTask with an action and a query URL or changes local rows
     * and saves a system line.
     */
    private void handlePushType(JSONObject jsonObject, String notificationTypeInd) {
        String headerNotification = "";

        // Types 0 and 1 both fetch this user's chats through the key_chats action. Type 1 also
        // reads a group name.
        if (notificationTypeInd.equalsIgnoreCase("0")) {
            try {
                messageText = jsonObject.getString("message");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifChatKey = jsonObject.getString("chatKey");
                headerNotification = fromUserName + " " + fromPhone;
                serverResponseBuilder = new StringBuilder();

                // Sends userPhone as "passedPhone". The reply's key_chats rows are each saved
                // through the key_chats branch.
                new ServerSyncTask().execute("key_chats",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.userMainScreenChatsQuery), userPhone,
                        "passedPhone");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("1")) {
            try {
                messageText = jsonObject.getString("message");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("chatKey");
                headerNotification = notifGroupName + "\n" + fromUserName + " " + fromPhone;
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("key_chats",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.userMainScreenChatsQuery), userPhone,
                        "passedPhone");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("2")) {
            // Fetches the member list of the group in the push through the group members action.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_group_members_table",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.newGroupMembersCheckQuery), notifChatKey,
                        "groupChatKey");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("3")) {
            // Member added. The added user and the one who added them sync from the server, and
            // everyone else gets only a local system line.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                String addedPhone = jsonObject.getString("addedPhone");
                String addedName = jsonObject.getString("addedName");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";

                // The sync runs only when this user is the added one. The one who added them
                // already has the data, so the inner test skips them.
                if (addedPhone.equalsIgnoreCase(userPhone) || fromPhone.equalsIgnoreCase(userPhone)) {
                    if (!fromPhone.equalsIgnoreCase(userPhone)) {
                        serverResponseBuilder = new StringBuilder();

                        new ServerSyncTask().execute("ridersapp_updated_members_table",
                                decryptWithConfigKey(AppConstantsClass.ServerQueries.groupMembersEditCheckQuery), notifChatKey,
                                "groupChatKey");
                    }

                } else {
                    // For example "<sender> added <name>(<phone>)", written into the group chat
                    // with the group's stored image.
                    String msgToWrite = fromUserName + " added " + addedName + "(" + addedPhone + ")";

                    String grpImgQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                    Cursor grpImgCug = localDb.rawQuery(grpImgQuery, new String[]{notifChatKey});
                    String grpImgPath = "";
                    if (grpImgCug.getCount() > 0) {
                        grpImgCug.moveToFirst();
                        grpImgPath = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("group_image"));
                    }
                    grpImgCug.close();

                    saveChatMessage(fromPhone, fromUserName, msgToWrite, "", "", "", "", 2, "", 1,
                            notifGroupName, notifChatKey, 0, "", grpImgPath,
                            "", "", 0, "", "NOT_APPLICABLE");
                }
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("4")) {
            // Refreshes the given group's member rows for this user, sent as "ownerPhone" with the
            // group key.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_refresh_members_table",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.refreshGivenGroupMembersQuery), userPhone,
                        "ownerPhone", notifChatKey);
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("5")) {
            // Fetches a newly created ride group through the ride group action.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_ride_group_table",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.newRideGroupCheckQuery), notifChatKey,
                        "groupChatKey");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("6")) {
            // Fetches a join request through the ride requests action.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_ride_requests",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.newRideRequestCheckQuery), notifChatKey,
                        "groupChatKey");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("7")) {
            // Fetches an accept or reject result through the status update action.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_ride_requests_status_update",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.acceptRejectRequestCheckQuery), notifChatKey,
                        "groupChatKey");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("8")) {
            // Fetches members added to a ride through the group update action.
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_ride_requests_group_update",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.rideRequestGroupUpdateQuery), notifChatKey,
                        "groupChatKey");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("9")) {
            // Refreshes ride flags with ride-specific header keys through the ride group refresh
            // action.
            try {
                messageText = jsonObject.getString("rideGroupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("rideGroupName");
                notifChatKey = jsonObject.getString("rideGroupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_refresh_ride_group_table",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.refreshGivenGroupRideMembersQuery), userPhone,
                        "ownerPhone", notifChatKey);
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("10")) {//User leaves the group
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                // Removes the leaving member from every ride under this main group and from the
                // group itself, then posts a line.
                String deleteQuery = "DELETE FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?" +
                        " AND main_group_key = ?;";
                localDb.execSQL(deleteQuery, new Object[]{fromPhone, notifChatKey});
                String deleteQuery2 = "DELETE FROM ridersapp_group_members_table_local WHERE phoneno = ?" +
                        " AND group_chatkey = ?;";
                localDb.execSQL(deleteQuery2, new Object[]{fromPhone, notifChatKey});

                String grpImgQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                Cursor grpImgCug = localDb.rawQuery(grpImgQuery, new String[]{notifChatKey});
                String grpImgPath = "";
                if (grpImgCug.getCount() > 0) {
                    grpImgCug.moveToFirst();
                    grpImgPath = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("group_image"));
                }
                grpImgCug.close();

                saveChatMessage(fromPhone, fromUserName, fromUserName + " left group", "", "", "", "", 2, "", 1,
                        notifGroupName, notifChatKey, 0, "", grpImgPath,
                        "", "", 0, "", "NOT_APPLICABLE");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("11")) {//Admin adds member
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                String addedPhone = jsonObject.getString("addedPhone");
                String addedName = jsonObject.getString("addedName");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";

                if (addedPhone.equalsIgnoreCase(userPhone) || fromPhone.equalsIgnoreCase(userPhone)) {
                    if (!fromPhone.equalsIgnoreCase(userPhone)) {
                        serverResponseBuilder = new StringBuilder();

                        new ServerSyncTask().execute("ridersapp_add_new_user_ride_group",
                                decryptWithConfigKey(AppConstantsClass.ServerQueries.newUserRideGroupQuery), notifChatKey,
                                "groupChatKey");
                    }

                } else {
                    String msgToWrite = fromUserName + " added " + addedName + "(" + addedPhone + ")";

                    String rideGrpImgQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                    Cursor rideGrpImgCug = localDb.rawQuery(rideGrpImgQuery, new String[]{notifChatKey});
                    String grpImgPath = "";
                    if (rideGrpImgCug.getCount() > 0) {
                        rideGrpImgCug.moveToFirst();
                        grpImgPath = rideGrpImgCug.getString(rideGrpImgCug.getColumnIndexOrThrow("ride_group_image"));
                    }
                    rideGrpImgCug.close();

                    saveChatMessage(fromPhone, fromUserName, msgToWrite, "", "", "", "", 2, "", 1,
                            notifGroupName, notifChatKey, 0, "", grpImgPath,
                            "", "", 0, "", "NOT_APPLICABLE");
                }
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("12")) {
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                String deleteQuery = "DELETE FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?" +
                        " AND ride_group_chatkey = ?;";
                localDb.execSQL(deleteQuery, new Object[]{fromPhone, notifChatKey});

                String rideGrpImgQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                Cursor rideGrpImgCug = localDb.rawQuery(rideGrpImgQuery, new String[]{notifChatKey});
                String grpImgPath = "";
                String rideGrpName = "";
                if (rideGrpImgCug.getCount() > 0) {
                    rideGrpImgCug.moveToFirst();
                    grpImgPath = rideGrpImgCug.getString(rideGrpImgCug.getColumnIndexOrThrow("ride_group_image"));
                    rideGrpName = rideGrpImgCug.getString(rideGrpImgCug.getColumnIndexOrThrow("ride_group_name"));
                }
                rideGrpImgCug.close();

                saveChatMessage(fromPhone, fromUserName, fromUserName + " left ride group", "", "", "", "", 2, "", 1,
                        rideGrpName, notifChatKey, 0, "", grpImgPath,
                        "", "", 0, "", "NOT_APPLICABLE");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("13")) {
            try {
                String grpImgPath;
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";

                String updateQuery = "UPDATE ridersapp_group_members_table_local SET group_name = ? WHERE group_chatkey = ?;";
                localDb.execSQL(updateQuery, new Object[]{notifGroupName, notifChatKey});
                String updateQuery2 = "UPDATE ridersapp_group_ride_details_table_local SET main_group_name = ? WHERE main_group_key = ?;";
                localDb.execSQL(updateQuery2, new Object[]{notifGroupName, notifChatKey});
                String updateQuery3 = "UPDATE ridersapp_chats_updates_table_local SET group_name = ? WHERE chat_key = ?;";
                localDb.execSQL(updateQuery3, new Object[]{notifGroupName, notifChatKey});

                String grpImgQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                Cursor grpImgCug = localDb.rawQuery(grpImgQuery, new String[]{notifChatKey});
                grpImgPath = "";
                if (grpImgCug.getCount() > 0) {
                    grpImgCug.moveToFirst();
                    grpImgPath = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("group_image"));
                }
                grpImgCug.close();

                saveChatMessage(fromPhone, fromUserName, "Group name updated", "", "", "", "", 2, "", 1,
                        notifGroupName, notifChatKey, 0, "", grpImgPath,
                        "", "", 0, "", "NOT_APPLICABLE");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("14")) {
            try {
                String rideImgPath;
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";

                String updateQuery = "UPDATE ridersapp_group_ride_details_table_local SET ride_group_name = ? WHERE ride_group_chatkey = ?;";
                localDb.execSQL(updateQuery, new Object[]{notifGroupName, notifChatKey});
                String updateQuery2 = "UPDATE ridersapp_chats_updates_table_local SET group_name = ? WHERE chat_key = ?;";
                localDb.execSQL(updateQuery2, new Object[]{notifGroupName, notifChatKey});

                String grpImgQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                Cursor grpImgCug = localDb.rawQuery(grpImgQuery, new String[]{notifChatKey});
                rideImgPath = "";
                if (grpImgCug.getCount() > 0) {
                    grpImgCug.moveToFirst();
                    rideImgPath = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("ride_group_image"));
                }
                grpImgCug.close();

                saveChatMessage(fromPhone, fromUserName, "Group ride name updated", "", "", "", "", 2, "", 1,
                        notifGroupName, notifChatKey, 0, "", rideImgPath,
                        "", "", 0, "", "NOT_APPLICABLE");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("15")) {
            try {
                passedChatIds = jsonObject.getString("passedChatIDs");
                // Uses fromUserName, fromPhone and notifGroupName as left by earlier pushes, since
                // this type does not set them.
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();
                new ServerSyncTask().execute("key_chats_status",
                        passedChatIds, decryptWithConfigKey(AppConstantsClass.ServerQueries.chatsStatusUpdateQuery));
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("16")) {
            try {
                passedChatIds = jsonObject.getString("passedChatIDs");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();
                new ServerSyncTask().execute("key_chats_status",
                        passedChatIds, decryptWithConfigKey(AppConstantsClass.ServerQueries.chatsStatusUpdateQuery));
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("17")) {
            try {
                messageText = jsonObject.getString("groupMsg");
                fromPhone = jsonObject.getString("fromPhone");
                fromUserName = jsonObject.getString("fromName");
                notifGroupName = jsonObject.getString("groupName");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = notifGroupName + "\n" + messageText + "\n";

                String rideImgQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                Cursor rideImgCug = localDb.rawQuery(rideImgQuery, new String[]{notifChatKey});
                String rideImgPath = "";
                if (rideImgCug.getCount() > 0) {
                    rideImgCug.moveToFirst();
                    rideImgPath = rideImgCug.getString(rideImgCug.getColumnIndexOrThrow("ride_group_image"));
                }
                rideImgCug.close();

                saveChatMessage(fromPhone, fromUserName, fromUserName + " updated ride formation", "", "", "", "", 2, "", 1,
                        notifGroupName, notifChatKey, 0, "", rideImgPath,
                        "", "", 0, "", "NOT_APPLICABLE");
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("18")) {//Delete member from group
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                String deletedPhoneNo = jsonObject.getString("deletedUserPhone");
                notifChatKey = jsonObject.getString("groupChatKey");
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                String deleteQuery = "DELETE FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?" +
                        " AND main_group_key = ?;";
                localDb.execSQL(deleteQuery, new Object[]{deletedPhoneNo, notifChatKey});
                String deleteQuery2 = "DELETE FROM ridersapp_group_members_table_local WHERE phoneno = ?" +
                        " AND group_chatkey = ?;";
                localDb.execSQL(deleteQuery2, new Object[]{deletedPhoneNo, notifChatKey});

                String grpImgQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                Cursor grpImgCug = localDb.rawQuery(grpImgQuery, new String[]{notifChatKey});
                String grpImgPath = "";
                if (grpImgCug.getCount() > 0) {
                    grpImgCug.moveToFirst();
                    grpImgPath = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("group_image"));
                }
                grpImgCug.close();

                if (deletedPhoneNo.equalsIgnoreCase(userPhone)) {
                    saveChatMessage(fromPhone, fromUserName, fromUserName + " removed you", "", "", "", "", 2, "", 1,
                            notifGroupName, notifChatKey, 0, "", grpImgPath,
                            "", "", 0, "", "NOT_APPLICABLE");
                } else {
                    String rideFormedMsg = "";

                    if (fromPhone.equalsIgnoreCase(userPhone)) {
                        // The line names the removed member by phone, not by name.
                        rideFormedMsg = "You removed " + deletedPhoneNo;
                    } else {
                        rideFormedMsg = fromUserName + " removed " + deletedPhoneNo;
                    }
                    saveChatMessage(fromPhone, fromUserName, rideFormedMsg, "", "", "", "", 2, "", 1,
                            notifGroupName, notifChatKey, 0, "", grpImgPath,
                            "", "", 0, "", "NOT_APPLICABLE");
                }
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("19")) {
            try {
                messageText = jsonObject.getString("groupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("groupName");
                String deletedPhoneNo = jsonObject.getString("deletedUserPhone");
                notifChatKey = jsonObject.getString("groupChatKey");//Ride chat key is used
                headerNotification = fromUserName + " " + fromPhone + "\n" + notifGroupName + "\n";
                String deleteQuery = "DELETE FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?" +
                        " AND ride_group_chatkey = ?;";
                localDb.execSQL(deleteQuery, new Object[]{deletedPhoneNo, notifChatKey});

                String grpImgQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                Cursor grpImgCug = localDb.rawQuery(grpImgQuery, new String[]{notifChatKey});
                String grpImgPath = "";
                String rideGrpName = "";
                if (grpImgCug.getCount() > 0) {
                    grpImgCug.moveToFirst();
                    grpImgPath = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("ride_group_image"));
                    rideGrpName = grpImgCug.getString(grpImgCug.getColumnIndexOrThrow("ride_group_name"));
                }
                grpImgCug.close();

                if (deletedPhoneNo.equalsIgnoreCase(userPhone)) {
                    saveChatMessage(fromPhone, fromUserName, fromUserName + " removed you", "", "", "", "", 2, "", 1,
                            rideGrpName, notifChatKey, 0, "", grpImgPath,
                            "", "", 0, "", "NOT_APPLICABLE");
                } else {
                    String rideFormedMsg = "";

                    if (fromPhone.equalsIgnoreCase(userPhone)) {
                        rideFormedMsg = "You removed " + deletedPhoneNo;
                    } else {
                        rideFormedMsg = fromUserName + " removed " + deletedPhoneNo;
                    }
                    saveChatMessage(fromPhone, fromUserName, rideFormedMsg, "", "", "", "", 2, "", 1,
                            rideGrpName, notifChatKey, 0, "", grpImgPath,
                            "", "", 0, "", "NOT_APPLICABLE");
                }
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("20")) {
            try {
                messageText = jsonObject.getString("rideGroupMsg");
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifGroupName = jsonObject.getString("rideGroupName");
                notifChatKey = jsonObject.getString("rideGroupChatKey");
                headerNotification = fromUserName + "\n" + notifGroupName + "\n";
                serverResponseBuilder = new StringBuilder();

                new ServerSyncTask().execute("ridersapp_refresh_ride_status",
                        decryptWithConfigKey(AppConstantsClass.ServerQueries.refreshGivenGroupRideStatusQuery), userPhone,
                        "ownerPhone", notifChatKey);
            } catch (JSONException e) {

            }
        } else if (notificationTypeInd.equalsIgnoreCase("21")) {//Live location sharing: start the location update service

            try {
                fromUserName = jsonObject.getString("fromUser");
                fromPhone = jsonObject.getString("fromPhone");
                notifChatKey = jsonObject.getString("chatKey");
                headerNotification = fromUserName + "\n" + notifGroupName + "\n";

                final Intent locUpdateServiceIntent = new Intent(getBaseContext(), LocationUpdateService.class);

                LocationUpdateService systemService = new LocationUpdateService(getApplicationContext());

                systemService.isServiceRunning(systemService.getClass());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(locUpdateServiceIntent);
                } else {
                    startService(locUpdateServiceIntent);
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Central writer for every chat line, whether a real message or a system line. It updates the
     * chat list row, inserts the detailed row unless it is a duplicate, and sends delivered or
     * read receipts. It also records notifications, bumps unread counters and, when a notification
     * was recorded, rebuilds the system notifications. System lines pass onlineChatId 0, message
     * type 2 and group flag 1. activeChatKey is never null here: loadControlRecord reads an empty
     * control table as no chat open.
     */
    private void saveChatMessage(String senderPhone, String senderName, String message, String receiverPhone, String receiverName, String chatWithPhone, String chatWithName,
                                 int messageType, String mediaPath, int groupIndicator, String groupName, String chatKey, int onlineChatId,
                                 String dateTime, String groupImg, String replyingToUser, String replyingToMsg, int replyingToInd, String senderMsgRplOffset,
                                 String encryptVersion) {

        // Current time converted to UTC, sent with the delivered/read receipts
        String timeZoneId = TimeZone.getDefault().getID();
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date(calendar.getTimeInMillis());
        // The local string is parsed back in the same default zone, so localDate is the current
        // instant. For example, at UTC+05:30, 14:30:00.000 local becomes 09:00:00.000 in
        // utcDateTime.
        String localDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(currentDate);
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        localFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        Date localDate = null;
        try {
            localDate = localFormat.parse(localDateTime);
        } catch (ParseException e) {
        }
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utcFormat.setTimeZone(utcTimeZone);
        String utcDateTime = "";
        try {
            utcDateTime = utcFormat.format(localDate);
        } catch (Exception e) {
        }

        // Decides between updating the chat list row for this key and inserting a new one.
        String checkQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        Cursor countCursor = localDb.rawQuery(checkQuery, new String[]{String.valueOf(chatKey)});

        // An update changes only the last-message fields, so the unread counters and the
        // notification setting stay as they were.
        if (countCursor.getCount() > 0) {
            String updateQuery = "UPDATE ridersapp_chats_updates_table_local SET last_Chat = ?,sender_phoneno = ?," +
                    "sender_name = ?,message_type = ?,chat_date_time = ?,sender_profile_img = ?,group_name = ?" +
                    " WHERE chat_key = ?;";
            try {
                localDb.execSQL(updateQuery, new Object[]{message, senderPhone, senderName, String.valueOf(messageType),
                        dateTime, groupImg, groupName, chatKey});
            } catch (SQLException e) {
            }
        } else {
            // New chat list rows start with zero unread counts and msg_notifications 1, so
            // notifications are on by default.
            String insertQuery = "INSERT INTO ridersapp_chats_updates_table_local (sender_phoneno,sender_name,last_Chat,unread_count," +
                    "unread_img_count,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path," +
                    "group_chat_ind,group_name,chat_key,online_chat_id,chat_date_time,msg_notifications,encrypt_key_version," +
                    "sender_profile_img) VALUES(?,?,?,0,0,?,?,?,?,?,?,?,?,?,?,?,1,?,?);";
            try {
                localDb.execSQL(insertQuery, new Object[]{senderPhone, senderName, message, receiverPhone, receiverName,
                        chatWithPhone, chatWithName, messageType, mediaPath, groupIndicator, groupName, chatKey,
                        onlineChatId, dateTime, encryptVersion, groupImg});
            } catch (SQLException e) {
            }
        }

        // Text, image and document messages already stored with this online id are not inserted again
        int existingCount = 0;
        if (messageType == 0 || messageType == 1 || messageType == 3) {
            // Duplicates match on chat key, online id, sender and receiver. A text, image or
            // document message from a repeated push is stored once.
            String duplicateQuery = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE chat_key = ? AND online_chat_id = " +
                    onlineChatId + " AND sender_phoneno = ? AND receiver_phone = ? AND message_type IN (0,1,3);";
            Cursor duplicateCursor = localDb.rawQuery(duplicateQuery, new String[]{String.valueOf(chatKey),
                    String.valueOf(senderPhone), String.valueOf(receiverPhone)});
            if (duplicateCursor.getCount() > 0) {
                existingCount = duplicateCursor.getCount();
            }
        }

        int notificationsEnabled = 0;
        // The rest of the method, including unread counts and notification records, runs only for
        // a newly stored line.
        if (existingCount == 0) {
            String notifyMessage = message;
            // is_received starts at 0 and receipts update it later. Key and online id identify the
            // row for those updates.
            String insHomeQuery = "INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone," +
                    "receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name,chat_key," +
                    "online_chat_id,chat_date_time,is_received,encrypt_key_version,sender_profile_img,replying_to_user," +
                    "replying_to_msg,replying_to_ind,sender_msg_rpl_offset) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?);";
            try {
                localDb.execSQL(insHomeQuery, new Object[]{senderPhone, senderName, message, receiverPhone, receiverName,
                        chatWithPhone, chatWithName, messageType, mediaPath, groupIndicator, groupName, chatKey,
                        onlineChatId, dateTime, encryptVersion, groupImg, replyingToUser, replyingToMsg, replyingToInd,
                        senderMsgRplOffset});
            } catch (SQLException e) {
            }

            // For one-to-one messages the sender's image path is copied into the online user
            // table, which showChatNotifications reads for icons.
            if (individualChatFlag == 1) {
                String onlineUserQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";
                Cursor onlineUserCursor = localDb.rawQuery(onlineUserQuery, new String[]{String.valueOf(senderPhone)});
                if (onlineUserCursor.getCount() > 0) {
                    String updateQuery = "UPDATE Ridersapp_LocalOnlineUserTable SET profile_image_path = ? WHERE phoneno = ?;";
                    try {
                        localDb.execSQL(updateQuery, new Object[]{groupImg, senderPhone});
                    } catch (SQLException e) {
                    }
                    onlineUserCursor.close();
                }
            }

            // Saving and counting still happen when chatKey is null. Only the receipt and
            // notification block is skipped.
            if (chatKey != null) {
                if (activeChatKey != null) {
                    // The message's chat is not open: receipts go out as delivered and a
                    // notification may be recorded.
                    if (!activeChatKey.equalsIgnoreCase(chatKey)) {
                        if (notificationType.equalsIgnoreCase("0") || notificationType.equalsIgnoreCase("1")) {
                            // For example ",12,15" becomes "(12,15)". Each call sends every id
                            // gathered so far in this reply.
                            String chatIds = chatIdsBuffer.toString().replaceFirst(",", "(") + ")";
                            if (!chatIds.isEmpty()) {
                                serverResponseBuilder = new StringBuilder();
                                new ReceiptStatusTask().execute("Delivered", chatIds,
                                        decryptWithConfigKey(AppConstantsClass.ServerQueries.updateChatsStatusQuery), utcDateTime);
                            }
                        }
                        // These message types get a fixed emoji label in the notification in place
                        // of their text.
                        if (messageType == AppConstantsClass.GeneralConstants.textMessageType) {
                            notifyMessage = "\ud83d\udcf7 Photo";
                        }
                        if (messageType == AppConstantsClass.GeneralConstants.locationMessageType) {
                            notifyMessage = "\ud83d\udcf9 Video";
                        }
                        // Reads the chat's msg_notifications flag. A chat muted with 0 stores no
                        // notification row.
                        String notifyQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
                        Cursor notifyCursor = localDb.rawQuery(notifyQuery, new String[]{chatKey});
                        if (notifyCursor.getCount() > 0) {
                            notifyCursor.moveToFirst();
                            notificationsEnabled = notifyCursor.getInt(notifyCursor.getColumnIndexOrThrow("msg_notifications"));
                        }
                        if (notificationsEnabled == 1) {
                            insertNotificationRecord(senderPhone, senderName, notifyMessage, messageType, groupIndicator, groupName, chatKey);
                        }
                    } else {
                        // The chat is open: one-to-one messages get a read receipt only if read
                        // receipts are enabled, groups always do, and the chat screen is told to
                        // refresh.
                        serverResponseBuilder = new StringBuilder();
                        if (notificationType.equalsIgnoreCase("0") || notificationType.equalsIgnoreCase("1")) {
                            String chatIds = chatIdsBuffer.toString().replaceFirst(",", "(") + ")";
                            if (!chatIds.isEmpty()) {
                                if (groupIndicator == 0) {
                                    if (areReadReceiptsEnabled()) {
                                        new ReceiptStatusTask().execute("Read", chatIds,
                                                decryptWithConfigKey(AppConstantsClass.ServerQueries.updateChatsAsReadQuery), utcDateTime);
                                    } else {
                                        new ReceiptStatusTask().execute("Delivered", chatIds,
                                                decryptWithConfigKey(AppConstantsClass.ServerQueries.updateChatsStatusQuery), utcDateTime);
                                    }
                                } else {
                                    new ReceiptStatusTask().execute("Read", chatIds,
                                            decryptWithConfigKey(AppConstantsClass.ServerQueries.updateChatsAsReadQuery), utcDateTime);
                                }
                            }
                        }
                        broadcastDetailedChats(getApplicationContext(), AppConstantsClass.GeneralConstants.msgInsertAction);
                    }
                }
            }

            // USERMAINSCREEN marks the chat list as the open screen. Messages there are marked
            // delivered and the list refreshes.
            if (activeChatKey.equalsIgnoreCase("USERMAINSCREEN")) {
                if (notificationType.equalsIgnoreCase("0") || notificationType.equalsIgnoreCase("1")) {
                    String chatIds = chatIdsBuffer.toString().replaceFirst(",", "(") + ")";
                    if (!chatIds.isEmpty()) {
                        serverResponseBuilder = new StringBuilder();
                        new ReceiptStatusTask().execute("Delivered", chatIds,
                                decryptWithConfigKey(AppConstantsClass.ServerQueries.updateChatsStatusQuery), utcDateTime);
                    }
                }
                broadcastFragmentUpdate(getApplicationContext(), "USERMAINSCREEN");
            }

            // Starts the image queue once something was queued. The chain then keeps going through
            // the download callbacks.
            if (needsProfileDownload) {
                downloadNextProfileImage();
            }
            countCursor.close();

            // Unread counters grow only for chats not open on screen.
            if (!activeChatKey.equalsIgnoreCase(chatKey)) {
                String unreadQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
                Cursor unreadCursor = localDb.rawQuery(unreadQuery, new String[]{String.valueOf(chatKey)});
                if (unreadCursor.getCount() > 0) {
                    unreadCursor.moveToFirst();
                    int unreadCount = unreadCursor.getInt(unreadCursor.getColumnIndexOrThrow("unread_count"));
                    int unreadImgCount = unreadCursor.getInt(unreadCursor.getColumnIndexOrThrow("unread_img_count"));
                    // This message type counts toward unread_img_count. Every other type counts
                    // toward unread_count.
                    if (messageType == AppConstantsClass.GeneralConstants.textMessageType) {
                        unreadImgCount++;
                    } else {
                        unreadCount++;
                    }
                    String updateQuery = "UPDATE ridersapp_chats_updates_table_local SET unread_count = ? , unread_img_count = ? WHERE chat_key = ?;";
                    try {
                        localDb.execSQL(updateQuery, new Object[]{unreadCount, unreadImgCount, chatKey});
                    } catch (SQLException e) {
                    }
                }
            }
        }

        // Rebuilds the notifications only after a row was recorded above, so duplicates, open
        // chats and muted chats post nothing.
        if (notificationsEnabled == 1) {
            showChatNotifications();
        }
    }

}
