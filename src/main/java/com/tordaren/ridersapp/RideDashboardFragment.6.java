package com.tordaren.ridersapp;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideDashboardFragment extends Fragment {
    private LinearLayout loadingLayout;
    private int messageType = 0;

    private String encryptKeyVersion = "1";
    private String senderProfileImg;
    private String replyingToUser;
    private String replyingToMsg;
    private int replyingToInd = 0;
    private String senderMsgRplOffset;

    private String receiverName;
    private String receiverPhone;

    private String profileImgName;
    private String ownerName;

    private String userPhone;
    private String messageText;
    private JSONObject chatJson = null;
    private JSONObject completedJson = null;
    private JSONArray chatsArray = null;
    private JSONArray transactionsArray;
    private JSONObject transactionJson;
    private JSONObject transactionUpdatesJson;
    private String downloadUrl;
    private String chatDateTime;
    private boolean hasGroupImage = false;

    private int retryCount = 0;
    private StringBuilder chatKeysBuilder;

    private SQLiteDatabase database;

    private void queueChatUpdates(String chatWith, String chatWith1, String chatWithName, int groupChatInd, String groupName){
        chatsArray = new JSONArray();
        // The message is encrypted once and the same ciphertext goes to every recipient.
        String encryptedMsg = encryptValue(messageText);

        String notificationTokenQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND msg_enabled=1;";

        Cursor groupCursor = null;
        try {
            groupCursor = database.rawQuery(notificationTokenQuery, new String[]{String.valueOf(chatWith)});
        } catch (SQLException e) {
            String error = e.toString();
            new ErrorLogger(userPhone,"ERROR_LOCATION_5",
                    "DetailedChats.java","checkGroupChat()",
                    error, "SQL_SELECT_ERROR", notificationTokenQuery).log();
        }

        // Group chat: one entry for every other enabled member
        if (groupCursor != null && groupCursor.getCount() > 0) {

            String groupTokenQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND phoneno = ? AND msg_enabled=1;";
            Cursor groupTokenCursor = null;
            try {
                groupTokenCursor = database.rawQuery(groupTokenQuery,
                        new String[]{String.valueOf(chatWith), String.valueOf(userPhone)});
            } catch (SQLException e) {
                String error = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_4",
                        "DetailedChats.java","checkGroupChat()",
                        error, "SQL_SELECT_ERROR", groupTokenQuery).log();
            }

            // hasGroupImage depends only on whether the sender is an enabled member of this group.
            if( groupTokenCursor != null && groupTokenCursor.getCount() > 0) {
                hasGroupImage = true;
                // The cursor starts before the first row, so this step is needed before reading
                // the group_image column.
                groupTokenCursor.moveToNext();
                String mDownloadUrl = groupTokenCursor.getString(groupTokenCursor.getColumnIndexOrThrow("group_image"));

                try{
                    // This keeps the text after the last '/', or the whole string if there is
                    // none, so "a/b/c.jpg" gives "c.jpg". If the column is null, the exception is
                    // logged and profileImgName keeps its previous value.
                    profileImgName = mDownloadUrl.substring(mDownloadUrl.lastIndexOf("/")+1);
                } catch (Exception e){
                    String error = e.toString();
                    new ErrorLogger(userPhone,"ERROR_LOCATION_3",
                            "DetailedChats.java","checkGroupChat()",
                            error, "Not_Available", "").log();

                }
            } else {
                hasGroupImage = false;
            }

            for (int i = 0; i < groupCursor.getCount(); i++) {

                // Each pass advances one row. The loop bound of getCount() keeps it from running
                // past the last row.
                groupCursor.moveToNext();
                String contactPhone = groupCursor.getString(groupCursor.getColumnIndexOrThrow("phoneno"));
                String contactName = groupCursor.getString(groupCursor.getColumnIndexOrThrow("user_name"));

                // The sender's own row is skipped, compared case-insensitively. A group of N
                // enabled members including the sender yields N-1 entries, and zero if the sender
                // is the only one.
                if (!contactPhone.equalsIgnoreCase(userPhone)) {

                    // A fresh object for each member keeps the entries in the array distinct.
                    chatJson = new JSONObject();

                    try {
                        chatJson.put("sender_phone", userPhone);
                        chatJson.put("sender_name", ownerName);
                        chatJson.put("chat", encryptedMsg);
                        chatJson.put("receiver_phone", contactPhone);
                        chatJson.put("receiver_name", contactName);
                        chatJson.put("chat_with_phone", chatWith1);
                        chatJson.put("chat_with_name", chatWithName);
                        chatJson.put("message_type", messageType);
                        chatJson.put("media_path", "");
                        chatJson.put("group_chat_ind", groupChatInd);
                        chatJson.put("group_name", groupName);
                        chatJson.put("chat_key", chatWith);
                        chatJson.put("chat_date_time", chatDateTime);
                        chatJson.put("encrypt_key_version", encryptKeyVersion);
                        // Group entries carry profileImgName, while the direct-chat entry below
                        // carries senderProfileImg.
                        chatJson.put("sender_profile_img", profileImgName);
                        chatJson.put("replying_to_user", replyingToUser);
                        chatJson.put("replying_to_msg", replyingToMsg);
                        chatJson.put("replying_to_ind", replyingToInd);
                        chatJson.put("sender_msg_rpl_offset", senderMsgRplOffset);

                    } catch (JSONException e) {
                        String error = e.toString();
                        new ErrorLogger(userPhone,"ERROR_LOCATION_2",
                                "DetailedChats.java","checkGroupChat()",
                                error, "JSON_ERROR", "").log();
                    }

                    // The object is appended even if a put failed, so the entry may be partly
                    // filled.
                    chatsArray.put(chatJson);
                }
            }

            completedJson = new JSONObject();
            try {
                // The payload shape is {"ridersapp_chats_updates_table": [...]}, and the array may
                // be empty.
                completedJson.put("ridersapp_chats_updates_table", chatsArray);

            } catch (JSONException e) {
                String error = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_1",
                        "DetailedChats.java","checkGroupChat()",
                        error, "JSON_ERROR", "").log();

            }

        } else {
            // Direct chat: a single entry for the receiver
            hasGroupImage = true;
            chatJson = new JSONObject();
            try {
                chatJson.put("sender_phone", userPhone);
                chatJson.put("sender_name", ownerName);
                chatJson.put("chat", encryptedMsg);
                chatJson.put("receiver_phone", receiverPhone);
                chatJson.put("receiver_name", receiverName);
                chatJson.put("chat_with_phone", chatWith1);
                chatJson.put("chat_with_name", chatWithName);
                chatJson.put("message_type", messageType);
                chatJson.put("media_path", "");
                chatJson.put("group_chat_ind", groupChatInd);
                chatJson.put("group_name", groupName);
                chatJson.put("chat_key", chatWith);
                chatJson.put("chat_date_time", chatDateTime);
                chatJson.put("encrypt_key_version", encryptKeyVersion);
                chatJson.put("sender_profile_img", senderProfileImg);
                chatJson.put("replying_to_user", replyingToUser);
                chatJson.put("replying_to_msg", replyingToMsg);
                chatJson.put("replying_to_ind", replyingToInd);
                chatJson.put("sender_msg_rpl_offset", senderMsgRplOffset);

            } catch (JSONException e) {
                String error = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_9",
                        "DetailedChats.java","checkGroupChat()",
                        error, "JSON_ERROR", "").log();

            }

            chatsArray.put(chatJson);

            completedJson = new JSONObject();
            try {
                completedJson.put("ridersapp_chats_updates_table", chatsArray);

            } catch (JSONException e) {
                String error = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_10",
                        "DetailedChats.java","checkGroupChat()",
                        error, "JSON_ERROR", "").log();

            }

        }

    }





    private void markTransactionSynced(String tordarenRef){

        String transactionSyncUpdateQuery = "UPDATE ridersapp_transaction_table SET sync_status = 1 WHERE tordaren_ref = ?;";
        // A null reference binds as the text "null" through String.valueOf.
        database.execSQL(transactionSyncUpdateQuery, new Object[]{String.valueOf(tordarenRef)});

    }
    public void finishActivity(){
        getActivity().finish();
    }

    private void removePendingChat(String phone, String chatKey){

        String deleteSql = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ? AND chat_key = ?;";
        database.execSQL(deleteSql, new Object[]{String.valueOf(phone), String.valueOf(chatKey)});

        // The message-type constants are concatenated into the SQL, and only the chat key and
        // phone are bound. This retypes the sender's audio messages in this chat as documents in
        // both chat tables.
        String updateChatsQuery = "UPDATE ridersapp_chats_updates_table_local SET message_type = "+AppConstantsClass.GeneralConstants.documentMessageType
                +" WHERE chat_key = ? AND sender_phoneno = ? AND message_type = "
                +AppConstantsClass.GeneralConstants.audioMessageType+";";
        database.execSQL(updateChatsQuery, new Object[]{String.valueOf(chatKey), String.valueOf(userPhone)});

        String updateChatsDetailed = "UPDATE ridersapp_chats_detailed_table_local SET message_type = "+AppConstantsClass.GeneralConstants.documentMessageType
                +" WHERE chat_key = ? AND sender_phoneno = ? AND message_type = "
                +AppConstantsClass.GeneralConstants.audioMessageType+";";
        database.execSQL(updateChatsDetailed, new Object[]{String.valueOf(chatKey), String.valueOf(userPhone)});

        // The slide runs for 1500 ms, but the view is hidden after 500 ms, so it disappears before
        // the animation ends.
        loadingLayout.animate()
                .translationY(2000)
                .setDuration(1500);


        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        },500);


    }

    private void downloadNextProfileImage(){
        final String profileDownloadQuery = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        Cursor profileCursor = database.rawQuery(profileDownloadQuery,null);

        // Only the first queued row is handled per call. Further rows are reached through the
        // transfer listener, which deletes the finished row and calls this method again.
        if(profileCursor.getCount() > 0){
            profileCursor.moveToNext();
            int id = profileCursor.getInt(profileCursor.getColumnIndexOrThrow("_id"));
            String userPhone = profileCursor.getString(profileCursor.getColumnIndexOrThrow("user_phone"));
            String fullDownloadUrl = profileCursor.getString(profileCursor.getColumnIndexOrThrow("download_url"));


            // Only URLs on this host are fetched directly on a new thread. Others are passed to
            // downloadProfileImage by file name alone.
            if(fullDownloadUrl.contains("media-host.example")){
                // The thread reads this field when it runs, not a copy taken here, so it sees
                // whatever value was stored last.
                downloadUrl = fullDownloadUrl;
                int index = downloadUrl.lastIndexOf("/");
                String fullFileName = downloadUrl.substring(index+1);
                // The extension is the text after the last '.', or the whole name if there is
                // none. For "p/abc.png" the name is "abc.png" and the extension is "png".
                String extension = fullFileName.substring(fullFileName.lastIndexOf(".")+1);

                profileCursor.close();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveProfileImage(downloadUrl,fullFileName,extension);
                    }
                });

                thread.start();

            } else {
                String complete_path = fullDownloadUrl.substring(fullDownloadUrl.lastIndexOf("/")+1);
                downloadProfileImage(complete_path);
        }}

    }

    private void insertChatRecords(String chatWith, String chatWithName, String encryptedMsg, String receiverPhone, String receiverTokenId, String chatWithPhone, String chatWithTokenId,
                                   int messageType, String mediaPath, int groupChatInd, String groupName, String createdChatKey, String chatDateTime, String senderProfileImg, String replyingToUser,
                                   String replyingToMsg, int replyingToInd, String senderMsgRplOffset, String encryptKeyVersion){

        String mediaUploadStatus = "";

        String updateChatQuerySelect = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        Cursor chatUpdateCursor = database.rawQuery(updateChatQuerySelect, new String[]{String.valueOf(createdChatKey)});

        // The updates table holds one summary row per chat_key. An existing row is overwritten
        // with the latest message, and only a new key inserts one.
        if( chatUpdateCursor.getCount() > 0) {
            String updateChatQuery = "UPDATE ridersapp_chats_updates_table_local SET last_Chat = ?,sender_phoneno = ?,sender_name = ?,message_type = ?,chat_date_time = ?,sender_profile_img = ? WHERE chat_key = ?;";
            try {
                database.execSQL(updateChatQuery, new Object[]{String.valueOf(encryptedMsg), String.valueOf(chatWith),
                        String.valueOf(chatWithName), String.valueOf(messageType), String.valueOf(chatDateTime),
                        String.valueOf(senderProfileImg), String.valueOf(createdChatKey)});
            } catch (SQLException e) {
                String error = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_12",
                        "DetailedChats.java","insertUpdateChats()",
                        error, "SQL_UPDATE_ERROR", updateChatQuery).log();
            }
        } else {

            // Only the int groupChatInd is concatenated into the SQL text. Every string value is
            // bound, and String.valueOf turns a null argument into the text "null".
            String insertChatQuery = "INSERT INTO ridersapp_chats_updates_table_local (sender_phoneno,sender_name,last_Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time,msg_notifications,encrypt_key_version,sender_profile_img) VALUES(?,?,?,?,?,?,?,?,?," + groupChatInd + ",?,?,?,1,?,?);";
            try {
                database.execSQL(insertChatQuery, new Object[]{String.valueOf(chatWith), String.valueOf(chatWithName),
                        String.valueOf(encryptedMsg), String.valueOf(receiverPhone), String.valueOf(receiverTokenId),
                        String.valueOf(chatWithPhone), String.valueOf(chatWithTokenId), String.valueOf(messageType),
                        String.valueOf(mediaPath), String.valueOf(groupName), String.valueOf(createdChatKey),
                        String.valueOf(chatDateTime), String.valueOf(encryptKeyVersion), String.valueOf(senderProfileImg)});
            } catch (SQLException e) {
                String error = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_13",
                        "DetailedChats.java","insertUpdateChats()",
                        error, "SQL_INSERT_ERROR", insertChatQuery).log();
            }
        }

        // Only message type 1 gets the uploading status in media_uploaded. Every other type stores
        // an empty string.
        if(messageType == 1){
            mediaUploadStatus = AppConstantsClass.GeneralConstants.mediaUploadingStatus;
        }

        // The detailed table gets one row per message, with is_received starting at 3.
        // parseDeliveryStatus later sets it to syncCounter once the server confirms.
        String insertChatsDetailedQuery = "INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path,media_uploaded,group_chat_ind,group_name,chat_key,chat_date_time,is_received,sender_profile_img,replying_to_user,replying_to_msg,replying_to_ind,sender_msg_rpl_offset) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?," + groupChatInd + ",?,?,?,3,?,?,?,"+replyingToInd+",?);";

        try {
            database.execSQL(insertChatsDetailedQuery, new Object[]{String.valueOf(chatWith), String.valueOf(chatWithName),
                    String.valueOf(encryptedMsg), String.valueOf(receiverPhone), String.valueOf(receiverTokenId),
                    String.valueOf(chatWithPhone), String.valueOf(chatWithTokenId), String.valueOf(messageType),
                    String.valueOf(mediaPath), String.valueOf(mediaUploadStatus), String.valueOf(groupName),
                    String.valueOf(createdChatKey), String.valueOf(chatDateTime), String.valueOf(senderProfileImg),
                    String.valueOf(replyingToUser), String.valueOf(replyingToMsg), String.valueOf(senderMsgRplOffset)});
        } catch (SQLException e) {
            String error = e.toString();
            new ErrorLogger(userPhone,"ERROR_LOCATION_14",
                    "DetailedChats.java","insertUpdateChats()",
                    error, "SQL_INSERT_ERROR", insertChatsDetailedQuery).log();
        }

    }

    private String encryptMessage(String msg,Cipher cipher, String encryptKeyVersion, IvParameterSpec iv, String encKey){
        try {
            // The key is taken from the UTF-8 bytes of encKey, so its byte length, not its
            // character count, must fit AES.
            SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF-8"), "AES");
            // The passed-in cipher is re-initialised on every call, so the same instance can be
            // reused across messages.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            // The result is the key version string followed directly by the Base64 ciphertext,
            // with no separator. NO_WRAP keeps it on one line. With version "1", a 16-byte
            // ciphertext encodes to 24 Base64 characters, giving 25 characters in all.
            return  encryptKeyVersion+ Base64.encodeToString(cipher.doFinal(msg.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            return "EncryptionError";
        }

    }



    private void parseDeliveryStatus(String jsonResponse, String arrayName, String chatKey, String multipleFlag){
        try {
            JSONObject json = new JSONObject(jsonResponse);

            // A missing array name throws, and the exception is caught and logged below.
            JSONArray array = json.getJSONArray(arrayName);

            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    JSONObject child = array.getJSONObject(i);

                    // Only this array name processes its entries. Any other name loops without
                    // effect, but still triggers the reload below.
                    if(arrayName.equalsIgnoreCase("key_chats_ids_inserted")){

                        // This is the size of the whole response array, so every row from one
                        // response records the same count.
                        int messagesSent = array.length();

                        int onlineChatId = child.getInt("chat_id");
                        int messageReceivedStatus = child.getInt("is_received");
                        String receiverPhone = child.getString("receiver_phone");
                        String encryptedMsg = child.getString("chat");
                        String receiverName = child.getString("receiver_name");
                        String chatDateTime = child.getString("chat_date_time");
                        String encryptKeyVersion = child.getString("encrypt_key_version");

                        String decryptedMsg = decryptMessage(encryptedMsg,encryptKeyVersion);

                        // A delivery row is identified by key, decrypted text, timestamp, receiver
                        // and server id together. onlineChatId is an int, so concatenating it
                        // cannot break the quoting.
                        String selectDeliveryStatusQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE chat_key = ? AND message = ? AND chat_date_time = ? AND receiver_phone = ? AND online_chat_id = "+onlineChatId+";";
                        Cursor statusCursor = database.rawQuery(selectDeliveryStatusQuery, new String[]{String.valueOf(chatKey),
                                String.valueOf(decryptedMsg), String.valueOf(chatDateTime), String.valueOf(receiverPhone)});

                        // The row is inserted once and then only set back to 'SENT', so a repeated
                        // response does not duplicate it.
                        if(statusCursor.getCount() == 0) {

                            String insertDeliveryStatusQuery = "INSERT INTO ridersapp_delivery_status_table (online_chat_id,receiver_phone,receiver_name,message,chat_date_time,chat_key,message_status,messages_sent_count) VALUES (" + onlineChatId + ",?,?,?,?,?,'SENT'," + messagesSent + ");";
                            database.execSQL(insertDeliveryStatusQuery, new Object[]{String.valueOf(receiverPhone),
                                    String.valueOf(receiverName), String.valueOf(decryptedMsg), String.valueOf(chatDateTime),
                                    String.valueOf(chatKey)});

                        } else {
                            String updateDeliveryStatusQuery = "UPDATE ridersapp_delivery_status_table SET message_status = 'SENT' WHERE chat_key = ? AND message = ? AND chat_date_time = ? AND receiver_phone = ? AND online_chat_id = "+onlineChatId+";";
                            database.execSQL(updateDeliveryStatusQuery, new Object[]{String.valueOf(chatKey),
                                    String.valueOf(decryptedMsg), String.valueOf(chatDateTime), String.valueOf(receiverPhone)});
                        }

                        // Both branches update the detailed row. Only "true" also stamps the
                        // server id on the chat's summary row.
                        if(multipleFlag.equalsIgnoreCase("true")) {
                            String setRecievedStatus = " UPDATE ridersapp_chats_detailed_table_local SET is_received = " + AppConstantsClass.GeneralConstants.syncCounter + ",online_chat_id = " + onlineChatId + " WHERE chat_key = ? AND Chat = ? AND sender_phoneno = ? AND chat_date_time = ?;";
                            database.execSQL(setRecievedStatus, new Object[]{String.valueOf(chatKey),
                                    String.valueOf(decryptedMsg), String.valueOf(userPhone), String.valueOf(chatDateTime)});

                            String setRecievedStatusUpdates = " UPDATE ridersapp_chats_updates_table_local SET online_chat_id = "+onlineChatId+" WHERE chat_key = ? AND last_Chat = ? AND sender_phoneno = ? AND chat_date_time = ?;";
                            database.execSQL(setRecievedStatusUpdates, new Object[]{String.valueOf(chatKey),
                                    String.valueOf(decryptedMsg), String.valueOf(userPhone), String.valueOf(chatDateTime)});

                        } else {
                            String setRecievedStatus = " UPDATE ridersapp_chats_detailed_table_local SET is_received = " + AppConstantsClass.GeneralConstants.syncCounter + ",online_chat_id = " + onlineChatId + " WHERE chat_key = ? AND Chat = ? AND sender_phoneno = ? AND chat_date_time = ?;";
                            database.execSQL(setRecievedStatus, new Object[]{String.valueOf(chatKey),
                                    String.valueOf(decryptedMsg), String.valueOf(userPhone), String.valueOf(chatDateTime)});
                        }
                    }
                }

                // The reload runs only after the whole array is processed and only if it was
                // non-empty. An exception part-way leaves earlier rows written and skips the
                // reload.
                loadRecentChats(AppConstantsClass.GeneralConstants.msgFullLoadAction,0);
            }
        } catch (Exception e) {
            String error = e.toString();
            new ErrorLogger(userPhone,"ERROR_LOCATION_26",
                    "DetailedChats.java","customJsonParsing()",
                    error, "JSON_ERROR", "").log();}

    }

    public void setDownloadListener(final TransferObserver observer, final File file, final String transferType) {
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                // A network prompt is shown for cancelled, failed and waiting states. Only
                // COMPLETED changes the queue.
                if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK){
                    Toast.makeText(getActivity(),"Check Network",Toast.LENGTH_LONG).show();
                }

                if(state == TransferState.COMPLETED){

                    if(transferType.equalsIgnoreCase("DOWNLOAD")){
                        // LIKE with a leading % removes every queued URL that ends with this file
                        // name. A '%' or '_' inside the name also acts as a wildcard.
                        String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                        try {
                            database.execSQL(deleteQuery, new Object[]{"%" + file.getName()});
                            // The queue advances only after the finished entry is deleted. If the
                            // delete throws, no further download is started.
                            downloadNextProfileImage();
                        } catch (SQLException e) {
                            // a failed delete is ignored
                        }

                    }

                } else if(state == TransferState.IN_PROGRESS){
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                // On error the entry is removed the same way as on completion, so a failing URL
                // drops out of the queue and the next one is tried.
                if(transferType.equalsIgnoreCase("DOWNLOAD")){
                    String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                    try {
                        database.execSQL(deleteQuery, new Object[]{"%" + file.getName()});
                        downloadNextProfileImage();
                    } catch (SQLException e) {
                        // a failed delete is ignored
                    }

                }
            }
        });
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private void saveTransaction(String userEmailId, String transactionNumber, String tordarenRef, double transactionAmount, String transactionType, String transactionStatus,
                                 String transactionFailureReason, double transactionDiscountAmount, double transactionDiscountPercentage, String transactionDateTime,
                                 int transactionOfferAppliedInd, String transactionOfferType, String transactionOfferCode){

        // The payload always holds exactly one transaction, already marked sync_status 1.
        transactionsArray = new JSONArray();

                    transactionJson = new JSONObject();

                    try {
                        transactionJson.put("phone_no", userPhone);
                        transactionJson.put("user_name", ownerName);
                        transactionJson.put("user_email_id", userEmailId);
                        transactionJson.put("transaction_no", transactionNumber);
                        transactionJson.put("tordaren_ref", tordarenRef);
                        transactionJson.put("transaction_amount", transactionAmount);
                        transactionJson.put("transaction_type", transactionType);
                        transactionJson.put("transaction_status", transactionStatus);
                        transactionJson.put("transaction_failure_reason", transactionFailureReason);
                        transactionJson.put("transaction_discount_amount", transactionDiscountAmount);
                        transactionJson.put("transaction_discount_percentage", transactionDiscountPercentage);
                        transactionJson.put("transaction_offer_applied_ind", transactionOfferAppliedInd);
                        transactionJson.put("transaction_offer_type", transactionOfferType);
                        transactionJson.put("transaction_offer_code", transactionOfferCode);
                        transactionJson.put("transaction_date_time", transactionDateTime);
                        transactionJson.put("sync_status", 1);

                    } catch (JSONException e) {
                        String error = e.toString();
                    }

                    transactionsArray.put(transactionJson);

                    transactionUpdatesJson = new JSONObject();
                    try {
                        transactionUpdatesJson.put("ridersapp_transaction_updates_table", transactionsArray);

                    } catch (JSONException e) {
                        String error = e.toString();
                    }

        // The upsert query is stored encoded and decoded just before sending, together with the
        // reference used to mark the local row.
        uploadChatJson(decryptValue(AppConstantsClass.ServerQueries.upsertTransactionsQuery), transactionUpdatesJson.toString(),tordarenRef);


    }


}
