/*
 * Receives content that another app shares into this one and lets the user pick a locally stored
 * chat to send it to. onCreate checks the incoming intent's action and MIME type. Plain text is
 * kept as is, and a single image is copied into the external cache; either way the kind and
 * payload are recorded in fields. It then reads the owner's phone and name and fills the list from
 * the local chats table, newest first. Tapping a row reads that row's chat details from the shared
 * cursor and forwards them, with the payload, to the image upload screen for images or straight to
 * a chat screen for text, then finishes. The database and the list cursor opened here are closed
 * together in onDestroy.
 */
package com.tordaren.ridersapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReceivedContentForShare extends AppCompatActivity {
    /**
     * Filled by loadOwnerDetails from the first row of the owner table; both stay null when that
     * table is empty, and are then forwarded as null extras on a tap.
     */
    private String ownerPhone, ownerName;

    /**
     * Opened once in onCreate and used by loadOwnerDetails and loadChatList; closed in onDestroy
     * after the list cursor.
     */
    private SQLiteDatabase database;

    /*Shared content*/
    private String sharingContentType, sharingContentData, mediaType, profileImageUrl;

    /**
     * bindView overwrites these for every row it binds, so they point at the most recently bound
     * row's views, not at any particular row.
     */
    private TextView chatWithView, lastSenderView;
    private ImageView avatarView;

    //DataBase
    private ListView chatListView;
    /**
     * Adapter and click listener share chatCursor: the adapter renders from it and the listener
     * repositions it to read the tapped row, so it must stay open while the list is shown.
     */
    private SharedChatsAdapter chatAdapter;
    private Cursor chatCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share intent is handled before the list is loaded, so sharingContentType and
        // sharingContentData are already settled by the time any row can be tapped.
        setContentView(R.layout.activity_received_content_for_share);

        // Opens the app-private database by its configured name, creating it if absent; the handle
        // lives in a field until onDestroy.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
        chatListView = (ListView) findViewById(R.id.user_mainscreen_chats_listView);

        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSharedImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleMultipleImages(intent); // Handle multiple images being sent
            }
        }

        loadOwnerDetails();
        loadChatList();

        //Toolbar app bar for main screen
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Context.getColor(int) exists only from API 23, so older devices fall back to a literal
        // white title colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        toolbar.setLogo(R.drawable.profile_icon_not_active);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        LayoutInflater inflator = (LayoutInflater) this
                .getLayoutInflater();
        View v = inflator.inflate(R.layout.chat_action_bar_layout, null);
        ImageView notiImage = (ImageView) v.findViewById(R.id.chat_activity_actionbar_image1);
        TextView chatRiderName = (TextView) v.findViewById(R.id.chat_activity_actionbar_appName);
        chatRiderName.setText("TordaRen");
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder);

        Glide
                .with(ReceivedContentForShare.this)
                .load(profileImageUrl)
                .apply(options)
                .into(notiImage);
        //action bar background colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable(int) exists only from API 21, hence the parsed literal colour on
            // older versions.
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4)); //for action bar-- Building kit- Toolbar
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF"))); //for action bar-- Building kit- Toolbar
        }
        /*For Status bar tint*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // the status bar is not translucent, which is why both flags are adjusted first.
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color:
            window.setStatusBarColor(ContextCompat.getColor(ReceivedContentForShare.this, R.color.colorBlueTheme4Dark));
        }
    }

    /**
     * A share without EXTRA_TEXT sets nothing, so sharingContentType stays null and taps are
     * ignored; a present text is tagged "TEXT", which later sends rows straight to a chat screen
     * instead of the upload screen.
     */
    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            sharingContentType = "TEXT";
            sharingContentData = sharedText;
        }
    }

    /**
     * Copies the shared image into the external cache so later screens get a file URI of their own
     * instead of the sender's content URI. Any exception in the copy is swallowed, leaving
     * the share's type and data unset, so a tapped chat gets nothing.
     */
    private void handleSharedImage(Intent intent) {
        // EXTRA_STREAM carries the image's content URI; when it is absent, no fields change and
        // taps are ignored.
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            String sharedImagePath;

            File targetFile = null;
            ContentResolver contentResolver = getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension comes from the resolver's MIME type via MimeTypeMap, e.g. image/png
            // gives "png" and image/gif gives "gif"; it is kept in mediaType and forwarded to the
            // upload screen.
            String extension = mime.getExtensionFromMimeType(contentResolver.getType(imageUri));

            InputStream inputStream = null;
            OutputStream output = null;
            try {
                inputStream = getContentResolver().openInputStream(imageUri);
                if (inputStream != null) {
                    // copy the shared image into the external cache dir
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    String targetFileName;
                    // Only GIFs keep their own extension in the file name; any other type, e.g.
                    // "png", gets a ".jpg" name while mediaType still holds "png".
                    if (extension.equalsIgnoreCase("gif")) {
                        mediaType = extension;
                        // The current time in milliseconds makes each share's cache file name
                        // distinct from earlier ones.
                        targetFileName = "rider_" + System.currentTimeMillis() + ".gif";
                    } else {
                        mediaType = extension;
                        targetFileName = "rider_" + System.currentTimeMillis() + ".jpg";
                    }
                    targetFile = new File(getExternalCacheDir(), targetFileName);

                    output = new FileOutputStream(targetFile);

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }

                    output.flush();
                    // The stream is closed here once the copy succeeds; closing it again in the
                    // finally block has no effect, since closing an already closed stream does
                    // nothing.
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
                sharedImagePath = Uri.fromFile(targetFile).toString();

                sharingContentData = sharedImagePath;
                // The type is set only after the path is stored, so an exception anywhere above
                // leaves both fields as they were.
                sharingContentType = "IMAGE";
            } catch (Exception e) {
            } finally {
                closeQuietly(output);
                closeQuietly(inputStream);
            }
        }
    }

    /**
     * Reads only the first row of the owner table; the cursor is closed on both branches, whether
     * or not a row was found.
     */
    private void loadOwnerDetails() {
        String counterQuery = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";
        Cursor ownerResults = database.rawQuery(counterQuery, null);

        if (ownerResults.getCount() > 0) {
            ownerResults.moveToFirst();
            ownerPhone = ownerResults.getString(ownerResults.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            ownerName = ownerResults.getString(ownerResults.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
            ownerResults.close();
        }else{
            ownerResults.close();
        }
    }

    /**
     * Rows come from the local chats table ordered by chat_date_time descending, so the most
     * recent chat appears at position 0.
     */
    private void loadChatList() {
        chatCursor = database.rawQuery("SELECT * FROM ridersapp_chats_updates_table_local ORDER BY chat_date_time DESC;", null);

        // The adapter is only attached when there is at least one row: its getViewTypeCount
        // returns the row count, and ListView rejects an adapter reporting fewer than one view
        // type.
        if (chatCursor.getCount() > 0) {
            chatAdapter = new SharedChatsAdapter(getBaseContext(), chatCursor, 0);
            chatListView.setAdapter(chatAdapter);
        }

        /*set onclick to list items*/
        if (chatListView != null) {
            // The listener is attached even when the list is empty; it simply never fires then.
            chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Null here means no usable share was captured: an unsupported intent, a
                    // missing extra, a multiple-image share, or a failed image copy.
                    if (sharingContentType == null) {
                        return;
                    }
                    // The list position equals the cursor row because the adapter was built on
                    // this same cursor in the same order.
                    chatCursor.moveToPosition(position);
                    String slId = String.valueOf(chatCursor.getLong(chatCursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID)));

                    String mainPhoneNo = ownerPhone;
                    String mainActivityUserName = ownerName;

                    String chatKey = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_key"));
                    String chatWithName = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_with_name"));
                    String chatWithPhone = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_with_phone"));
                    int isGroup = (int) chatCursor.getLong(chatCursor.getColumnIndexOrThrow("group_chat_ind"));
                    String groupName = chatCursor.getString(chatCursor.getColumnIndexOrThrow("group_name"));

                    //chat keys containing '>' belong to ride group chats
                    if (chatKey.contains(">")) {
                        // Only handleSharedImage sets "IMAGE"; the only other value reaching here
                        // is "TEXT" from handleSharedText.
                        if (sharingContentType.equalsIgnoreCase("IMAGE")) {
                            //switch to upload image activity
                            Intent intent = new Intent(getApplicationContext(), UploadImage.class);
                            intent.putExtra("callingActivity", "ReceivedContentForShare");
                            intent.putExtra("callNextActivity", "GroupRideDetailChats");
                            intent.putExtra("keyMainActivityPhone", mainPhoneNo);
                            intent.putExtra("keyOwnerName", mainActivityUserName);
                            intent.putExtra("keychatKey", chatKey);
                            intent.putExtra("keyOtherName", chatWithName);
                            intent.putExtra("keyOtherPhone", chatWithPhone);
                            intent.putExtra("keyGroupName", groupName);
                            intent.putExtra("keySharingContentType", sharingContentType);
                            intent.putExtra("keySharingContentData", sharingContentData);
                            // The media type goes only to the upload screen; the direct chat
                            // routes below never carry it.
                            intent.putExtra("keySharingMediaType", mediaType);
                            startActivity(intent);
                            // Finishing removes the share picker, so back from the next screen
                            // does not return to it.
                            finish();
                        } else {
                            //switch to group detail chat activity
                            Intent gotoDetailRideChat = new Intent(getBaseContext(), GroupRideDetailChats.class);
                            gotoDetailRideChat.putExtra("keyMainActivityPhone", mainPhoneNo);
                            gotoDetailRideChat.putExtra("keyOwnerName", mainActivityUserName);
                            // The ride chat screen takes the key and group name under
                            // keyRideChatKey and keyRideGroupName, unlike the keychatKey and
                            // keyGroupName extras used on the other routes.
                            gotoDetailRideChat.putExtra("keyRideChatKey", chatKey);
                            gotoDetailRideChat.putExtra("keyOtherPhone", chatWithPhone);
                            gotoDetailRideChat.putExtra("keyOtherName", chatWithName);
                            gotoDetailRideChat.putExtra("keyRideGroupName", groupName);
                            gotoDetailRideChat.putExtra("keySharingContentType", sharingContentType);
                            gotoDetailRideChat.putExtra("keySharingContentData", sharingContentData);
                            gotoDetailRideChat.putExtra("callingActivity", "ReceivedContentForShare");
                            startActivity(gotoDetailRideChat);
                            finish();
                        }
                    } else {
                        // A group_chat_ind of 1 marks a regular group chat, whose group_name
                        // column is forwarded; any other value is treated as one-to-one.
                        if (isGroup == 1) {
                            if (sharingContentType.equalsIgnoreCase("IMAGE")) {
                                //switch to upload image activity
                                Intent intent = new Intent(getApplicationContext(), UploadImage.class);
                                intent.putExtra("callingActivity", "ReceivedContentForShare");
                                intent.putExtra("callNextActivity", "DetailedChats");
                                intent.putExtra("keyMainActivityPhone", mainPhoneNo);
                                intent.putExtra("keyOwnerName", mainActivityUserName);
                                intent.putExtra("keychatKey", chatKey);
                                intent.putExtra("keyOtherName", chatWithName);
                                intent.putExtra("keyOtherPhone", chatWithPhone);
                                intent.putExtra("keyGroupName", groupName);
                                intent.putExtra("keySharingContentType", sharingContentType);
                                intent.putExtra("keySharingContentData", sharingContentData);
                                intent.putExtra("keySharingMediaType", mediaType);
                                startActivity(intent);
                                finish();
                            } else {
                                //switch to detailed chat activity
                                Intent gotoDetailChat = new Intent(getBaseContext(), DetailedChats.class);
                                gotoDetailChat.putExtra("keyMainActivityPhone", mainPhoneNo);
                                gotoDetailChat.putExtra("keyOwnerName", mainActivityUserName);
                                gotoDetailChat.putExtra("keychatKey", chatKey);
                                gotoDetailChat.putExtra("keyOtherPhone", chatWithPhone);
                                gotoDetailChat.putExtra("keyOtherName", chatWithName);
                                gotoDetailChat.putExtra("keyGroupName", groupName);
                                gotoDetailChat.putExtra("keySharingContentType", sharingContentType);
                                gotoDetailChat.putExtra("keySharingContentData", sharingContentData);
                                gotoDetailChat.putExtra("callingActivity", "ReceivedContentForShare");
                                startActivity(gotoDetailChat);
                                finish();
                            }
                        } else {
                            if (sharingContentType.equalsIgnoreCase("IMAGE")) {
                                //switch to upload image activity
                                Intent intent = new Intent(getApplicationContext(), UploadImage.class);
                                intent.putExtra("callingActivity", "ReceivedContentForShare");
                                intent.putExtra("callNextActivity", "DetailedChats");
                                intent.putExtra("keyMainActivityPhone", mainPhoneNo);
                                intent.putExtra("keyOwnerName", mainActivityUserName);
                                intent.putExtra("keychatKey", chatKey);
                                intent.putExtra("keyOtherName", chatWithName);
                                intent.putExtra("keyOtherPhone", chatWithPhone);
                                // One-to-one chats always send an empty group name instead of the
                                // row's group_name value.
                                intent.putExtra("keyGroupName", "");
                                intent.putExtra("keySharingContentType", sharingContentType);
                                intent.putExtra("keySharingContentData", sharingContentData);
                                intent.putExtra("keySharingMediaType", mediaType);
                                startActivity(intent);
                                finish();
                            } else {
                                //switch to detailed chat activity
                                Intent gotoDetailChat = new Intent(getBaseContext(), DetailedChats.class);
                                gotoDetailChat.putExtra("keyMainActivityPhone", mainPhoneNo);
                                gotoDetailChat.putExtra("keyOwnerName", mainActivityUserName);
                                gotoDetailChat.putExtra("keychatKey", chatKey);
                                gotoDetailChat.putExtra("keyOtherPhone", chatWithPhone);
                                gotoDetailChat.putExtra("keyOtherName", chatWithName);
                                // Same empty group name as the one-to-one image route above, so
                                // both one-to-one routes carry identical chat extras.
                                gotoDetailChat.putExtra("keyGroupName", "");
                                gotoDetailChat.putExtra("keySharingContentType", sharingContentType);
                                gotoDetailChat.putExtra("keySharingContentData", sharingContentData);
                                gotoDetailChat.putExtra("callingActivity", "ReceivedContentForShare");
                                startActivity(gotoDetailChat);
                                finish();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * No field is set here, so after a multiple-image share sharingContentType stays null and
     * every row tap returns without navigating.
     */
    private void handleMultipleImages(Intent intent) {
        // multiple images are read but not shared
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Ignores a null argument and any IOException from close, so cleanup in a finally block cannot
     * replace the outcome of the copy.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The cursor produced from the database is closed before the database itself.
        if (chatCursor != null) {
            chatCursor.close();
        }
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * Binds each row of the chats query to received_content_list_layout, showing a sender avatar
     * and either the group name or the other party's name.
     */
    private class SharedChatsAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        private SharedChatsAdapter(Context context, Cursor cursor, int flags) {

            super(context, cursor, flags);
            // The inflater comes from the context passed in, which loadChatList supplies as the
            // base context.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }



        @Override
        public int getItemViewType(int position) {

            // Together with getViewTypeCount below, each position gets its own view type, so
            // ListView only recycles a row view for the same position it was first bound to;
            // position is always below getCount, as the type range requires.
            return position; // don't return 0
        }

        @Override
        public int getViewTypeCount() {

            return getCount(); // don't return 1
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            // Inflating against the parent without attaching lets the row pick up list layout
            // params while ListView itself adds the view.
            return inflater.inflate(R.layout.received_content_list_layout, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            chatWithView = (TextView) view.findViewById(R.id.chat_with_textview);
            lastSenderView = (TextView) view.findViewById(R.id.last_message_sender_textview);
            avatarView = (ImageView) view.findViewById(R.id.chatOverView_img);

            String senderPhone = cursor.getString(cursor.getColumnIndexOrThrow("sender_phoneno"));
            String senderName = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));

            String chatWithName = cursor.getString(cursor.getColumnIndexOrThrow("chat_with_name"));
            String groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));

            String chatKey = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
            int isGroup = (int) cursor.getLong(cursor.getColumnIndexOrThrow("group_chat_ind"));
            String lastTextChat = cursor.getString(cursor.getColumnIndexOrThrow("last_Chat"));
            String senderImage = cursor.getString(cursor.getColumnIndexOrThrow("sender_profile_img"));
            long messageCount = cursor.getLong(cursor.getColumnIndexOrThrow("unread_count")); //to get total no of unread messages
            long onlineNewChat = cursor.getLong(cursor.getColumnIndexOrThrow("online_chat_id"));

            String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("chat_date_time"));

            // Treats senderImage as a local file path for ExifInterface; a path that cannot be
            // read throws IOException, which is caught so ei stays null and the orientation lookup
            // is skipped.
            if (senderImage != null && !senderImage.equalsIgnoreCase("")) {
                ExifInterface ei;
                int orientation = 0;
                try {
                    ei = new ExifInterface(senderImage);
                } catch (IOException e) {
                    ei = null;
                }
                if (ei != null) {
                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                }
            }
            // Centre-cropped with both memory and disk caching; the placeholder shows until the
            // load finishes or when senderImage is empty.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide
                    .with(ReceivedContentForShare.this)
                    .load(senderImage)
                    .apply(options)
                    .into(avatarView);

            // Group rows show the group name with all-caps turned off; other rows show
            // chat_with_name with the TextView's own caps setting.
            if (isGroup == 1) {
                chatWithView.setAllCaps(false);
                chatWithView.setText(groupName);
            } else {
                chatWithView.setText(chatWithName);
            }
        }
    }
}
