/*
 * Shows the user's chat conversations from the local SQLite database. Each time its view is
 * created, it also brings that database in line with the server: it sends unsent messages one
 * conversation at a time, pulls and stores new messages, uploads unsynced payment records,
 * refreshes the owner's profile and checks account expiry, and reconciles live-location shares.
 * One SQLiteDatabase handle, opened in onCreateView, serves every method, and ownerPhone and
 * username, read right after it opens, feed most queries and requests, so that order must hold.
 * Incoming JSON records are parsed into instance fields that saveChatFromFields then reads, one
 * record at a time. Profile images go through a queue table that processDownloadQueue drains one
 * row per pass, calling itself again after each download finishes or fails, while ChatAdapter
 * draws ChatItem snapshots of the summary table and reads the static selection and search flags as
 * it binds rows.
 */
package com.tordaren.ridersapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Static, so one flag is shared by every instance of the fragment. A long press sets it, the
     * delete button and goBack clear it, and ChatAdapter reads it on each bind to swap a row's
     * date column for a selection checkbox.
     */
    static boolean isSelectionMode;
    /**
     * Set when the search icon is tapped. goBack checks it only after selection mode, so
     * successive back presses leave selection mode first, then search, then the screen.
     */
    static boolean isSearchMode;
    private String mediaUrl;
    /**
     * Set by downloadChatImage only after a received image has been written. When a download
     * fails, the method returns the value left by the previous successful download, or null if
     * none has succeeded yet.
     */
    private String localMediaPath;
    private String downloadedMediaPath;
    private LinearLayout selectNavLayout;
    /**
     * senderPhone through senderMsgRplOffset, together with chatId, messageType and groupChatInd,
     * hold the fields of the incoming chat record that parseServerJson is working on. Each record
     * overwrites them, and saveChatFromFields reads whatever the last record left, so parsing and
     * saving one record must finish before the next begins.
     */
    private String senderPhone;
    private String senderName;
    private String chatWithPhone;
    private String chatWithName;
    private String message;
    /**
     * Key under which the parsed chat is stored locally. For group chats it is the server's
     * chat_key. For personal chats it is whatever key findChatKey finds among existing rows with
     * the sender, so a new message joins the conversation already on the device.
     */
    private String chatMessageKey;
    private String receiverName;
    private String receiverPhone;
    private String groupName;
    private String mediaPath;
    private String chatDateTime;
    private String profileImagePath;
    private String senderProfileImg;
    private String replyingToUser;
    private String replyingToMsg;
    private String senderMsgRplOffset;
    private String ownerImagePath;
    private String transactionResponse;
    private int chatId;
    private int messageType;
    private int groupChatInd;
    private RecyclerView chatsRecyclerView;
    private ChatAdapter chatAdapter;
    private ImageButton deleteChatsButton;
    /**
     * Rebuilt by parseServerJson as a bracketed, comma-separated list of the server chat ids in
     * one batch, for example "(7,9,12)".
     */
    private StringBuffer chatIdsBuffer;
    private NotificationManager notificationManager;
    /**
     * Chat keys ticked in selection mode, each stored as both key and value. loadChatList replaces
     * the map with an empty one, so every reload discards the current selection.
     */
    private HashMap<String,String> selectedChats;
    private ProgressBar progressBar;
    /**
     * The same list instance is handed to ChatAdapter, which is why loadChatList clears and
     * refills it instead of creating a new one. filterChats may point the adapter at a different
     * list until goBack hands this one back.
     */
    private ArrayList<ChatItem> chatItems;
    private String chatsResponse;
    private String liveLocationResponse;
    private EditText searchEditText;
    /**
     * UpdateDeliveryStatusTask keeps its response here because it declares no builder of its own;
     * the other tasks shadow this field with their own.
     */
    private StringBuilder responseBuilder;
    private LayoutInflater actionBarInflater;
    /**
     * Opened once in onCreateView and used by every query in the fragment and its tasks, including
     * those run from background threads. findChatKey reopens it if the handle is missing or
     * closed.
     */
    private SQLiteDatabase database;
    private View actionBarView;
    private String username;
    private Toolbar toolbar;
    /**
     * Owner's phone number from the owner table. It is the sender identity in outgoing payloads
     * and the value compared with sender_phoneno to tell the owner's own messages and live
     * locations from other users'.
     */
    private String ownerPhone;
    private ImageButton backSearchButton;
    private JSONObject transactionJson;
    private RecyclerView.ViewHolder currentViewHolder;
    private JSONObject transactionWrapper;
    private StringBuilder channelString;
    private JSONArray transactionArray;
    private String currentDateTime;
    AmazonS3 s3Client;
    /**
     * Expiry date from the profile response, reformatted into the device's zone as "yyyy-MM-dd
     * HH:mm:ss.SSS". AccountExpiryTask hands it to checkAccountExpiry once the server's current
     * time arrives.
     */
    private String expiryDate;
    TransferUtility transferUtility;
    /**
     * URL of the queued profile image that is fetched directly instead of from S3; it is set just
     * before the download thread starts.
     */
    private String profileImageUrl;
    // _id of the queued row being downloaded from S3: a failed download leaves the queue by it, whatever its name
    private int downloadingRowId;
    private int messageCount;
    private int coins;
    private double distanceTravelled;
    /**
     * Used by UpdateDeliveryStatusTask together with responseBuilder; the other tasks declare
     * their own url and connection fields.
     */
    private URL url;
    private HttpsURLConnection connection;
    private TextView emptyMessageView;
    private ImageView searchChatIcon;
    /**
     * Set to 1 when parseServerJson meets a personal chat and never set back to 0 in this class.
     * After the first personal message, every new detailed row therefore also checks the
     * online-user table for a profile image update.
     */
    private int isPersonalChat = 0;
    private int replyingToInd = 0;

    /**
     * One receiver serves two actions: the app's own broadcast, which reloads the list, and
     * network connectivity changes. onResume registers it for both, and onPause removes it.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("message");
            // The app's own action reloads with msgInsertAction, which marks each existing row as
            // changed instead of redrawing the whole list.
            if (intent.getAction().equals("com.tordaren.ridersapp.ChatFragment")) {
                loadChatList(AppConstantsClass.GeneralConstants.msgInsertAction,0);
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectionChecker connectionChecker = new ConnectionChecker(getActivity());
                if (connectionChecker.isConnected()) {
                    boolean isConnected = connectionChecker.connected;
                }
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or after the process is restarted.
     */
    public ChatFragment()
    {
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle receivedBundle = this.getArguments();
    }
    /**
     * The order of steps here matters. The database opens before any query runs. loadOwnerDetails
     * fills ownerPhone and username before loadPendingChats and the sync requests read them.
     * Credentials are set before the transfer utility that is built on them. chatItems and
     * chatAdapter exist before loadChatList fills and notifies them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_chat, container, false);
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
        initCredentials();
        initTransferUtility();
        emptyMessageView = (TextView) view.findViewById(R.id.chats_textView);
        selectNavLayout = (LinearLayout) view.findViewById(R.id.linearLayout_nav_buttons_chat_select);
        selectNavLayout.setVisibility(View.GONE);
        searchEditText = (EditText) view.findViewById(R.id.search_chat_edittext);
        searchEditText.setVisibility(View.GONE);
        backSearchButton = (ImageButton) view.findViewById(R.id.back_button_search_chat);
        WindowManager w = getActivity().getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int width = size.x;
        int height = size.y;
        //receive new keys
        new EncryptKeySync(getActivity()).fetchEncryptKeys(decryptValue(AppConstantsClass.ServerQueries.keysQuery));
        //get user details
        loadOwnerDetails();
        // cancelAll clears every notification this app has posted, so opening the chat list
        // dismisses them all, not only those of one chat.
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        //to send any unsynced messages
        loadPendingChats();
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        //set the title color for the toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getActivity().getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        //set action bar to contain custom layout
        actionBarInflater = getLayoutInflater();
        // The inflated bar holds the title, the progress spinner and the search icon that the
        // delete and search handlers below show and hide.
        actionBarView = actionBarInflater.inflate(R.layout.main_chat_activity_action_bar, null);
        ImageView imageView = (ImageView) actionBarView.findViewById(R.id.chat_activity_actionbar_image1);
        imageView.setVisibility(View.GONE);
        TextView appNameTextView = (TextView) actionBarView.findViewById(R.id.chat_activity_actionbar_appName);
        progressBar = (ProgressBar) actionBarView.findViewById(R.id.chat_activity_action_progressBar);
        progressBar.setVisibility(View.GONE);
        searchChatIcon = (ImageView) actionBarView.findViewById(R.id.search_chat_icon);
        appNameTextView.setText("Chats");
        appNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inSampleSize = 3;
        imageView.setRotation(0);
        imageView.setClipToOutline(true);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop()
                .skipMemoryCache(false)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder);
        com.bumptech.glide.Glide.with(this).load(ownerImagePath).apply(options).into(imageView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(actionBarView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getActivity().getDrawable(R.color.colorBlueTheme4));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorBlueTheme4Dark));
        }
        //load chat list
        chatItems = new ArrayList<>();
        chatsRecyclerView = (RecyclerView) view.findViewById(R.id.user_mainscreen_chats_listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        chatsRecyclerView.setLayoutManager(layoutManager);
        // The change animation that notifyItemChanged triggers during msgInsertAction reloads is
        // given a duration of 250 ms.
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        chatsRecyclerView.setItemAnimator(itemAnimator);
        itemAnimator.setChangeDuration(250);
        chatsRecyclerView.setItemAnimator(itemAnimator);
        // The adapter keeps a reference to chatItems itself, so filling that list and notifying
        // the adapter is how every reload reaches the screen.
        chatAdapter = new ChatAdapter(getActivity(), chatItems);
        chatsRecyclerView.setAdapter(chatAdapter);
        loadChatList(AppConstantsClass.GeneralConstants.msgFullLoadAction, 0);

        // Records in the control table that the app is active and showing the main chat screen.
        updateControlTable();
        //sync transactions
        syncTransactions();
        fetchOnlineChatShares();

        // channelString is still empty here, so checkPendingLocationShares skips its own string
        // handling and only looks for other users' active live-location shares.
        channelString = new StringBuilder();
        checkPendingLocationShares(channelString.toString());
        //long press even listener part begins from here
        chatsRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), chatsRecyclerView, new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position)
            {

            }
            // The flag must be set before the reload so that rebinding shows the checkboxes. The
            // reload also installs an empty selectedChats, so any earlier selection is gone; the
            // pressed position is not used.
            @Override
            public void onItemLongClick(View view, int position)
            {
                //show selection mode to delete the chat when user long pressed
                isSelectionMode = true;
                loadChatList(AppConstantsClass.GeneralConstants.msgInsertAction, 0);
                // bottomNavigation is a static view on MainHomeActivity. It is hidden while the
                // delete bar is shown and restored when selection mode ends.
                MainHomeActivity.bottomNavigation.setVisibility(View.GONE);
                selectNavLayout.setVisibility(View.VISIBLE);
            }
        }));
        deleteChatsButton = (ImageButton) view.findViewById(R.id.actionbar_button_delete_chats);
        deleteChatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!selectedChats.isEmpty())
                {
                    // The keys are copied first. Every delete helper ends in loadChatList, which
                    // assigns a fresh map to selectedChats, and the loop keeps working through the
                    // keys chosen at the moment of the tap.
                    for (String key : new ArrayList<>(selectedChats.keySet())) {
                        progressBar.setVisibility(View.VISIBLE);
                        searchChatIcon.setVisibility(View.GONE);
                        String chatKey = key;
                        //check whether group or personal chat
                        String getChatInfoQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
                        Cursor cursor = database.rawQuery(getChatInfoQuery, new String[]{chatKey});
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            int isGroupChat = cursor.getInt(cursor.getColumnIndexOrThrow("group_chat_ind"));
                            if (isGroupChat == 1) {
                                // A ">" in the key marks a ride group chat, the same test
                                // ChatAdapter uses to title a row "Ride to ...". removeChat clears
                                // only its chat rows and leaves the ride details in place.
                                if (chatKey.contains(">")) {
                                    //ride group chat
                                    removeChat(chatKey);
                                } else {
                                    // For other groups, group_type in the member table picks the
                                    // path. A group of type chatGroupType is deleted on the server
                                    // first, and its local rows go only when DeleteChatTask
                                    // receives "Deleted". Any other type, or a key with no member
                                    // rows, is removed locally at once.
                                    String groupInfoQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                                    Cursor groupCursor = database.rawQuery(groupInfoQuery, new String[]{chatKey});
                                    if (groupCursor.getCount() > 0) {
                                        groupCursor.moveToFirst();
                                        String groupType = groupCursor.getString(groupCursor.getColumnIndexOrThrow("group_type"));
                                        if (groupType.equalsIgnoreCase(AppConstantsClass.GeneralConstants.chatGroupType)) {
                                            new DeleteChatTask().execute(chatKey, ownerPhone);
                                        } else {
                                            deleteGroupChat(chatKey);
                                        }
                                    } else {
                                        deleteGroupChat(chatKey);
                                    }
                                }

                            } else {
                                //delete 1-1 chat from device
                                deleteChatEntries(chatKey);
                            }
                        }
                    }
                    // The spinner hides as soon as the loop ends, while server deletions started
                    // by DeleteChatTask may still be in progress.
                    progressBar.setVisibility(View.GONE);
                    searchChatIcon.setVisibility(View.VISIBLE);
                }
                // Selection mode ends whether or not anything was selected.
                MainHomeActivity.bottomNavigation.setVisibility(View.VISIBLE);
                selectNavLayout.setVisibility(View.GONE);
                isSelectionMode = false;
            }
        });
        searchChatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // goBack sees this flag and closes the search field before leaving the screen.
                isSearchMode = true;
                toolbar.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, unlike an
                // implicit show, which closes when focus moves.
                imm.toggleSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                searchEditText.requestFocus();
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit filters the fragment's full chatItems list, not the previous
                        // result, so deleting characters widens the match again.
                        filterChats(s.toString());

                    }
                });
            }
        });
        backSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               goBack();
            }
        });
        //create chat group
        FloatingActionButton createNewchatGroupFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.create_new_chat_group_floating_button);
        // Creating a group leaves this screen: the hosting activity finishes after
        // GetNewGroupDetails starts.
        createNewchatGroupFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), GetNewGroupDetails.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onPause()
    {
       super.onPause();
        // Pairs with the registration in onResume, so list reloads and connectivity events are
        // handled only while the fragment is resumed.
        getActivity().unregisterReceiver(chatReceiver);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // The filter's action is the same string onReceive compares against. A single
        // unregisterReceiver call in onPause removes both registrations of this receiver.
        IntentFilter intentFilter = new IntentFilter("com.tordaren.ridersapp.ChatFragment");
        getActivity().registerReceiver(chatReceiver, intentFilter);
        //receive connectivity changes
        IntentFilter intentFilter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(chatReceiver, intentFilter2);
    }

    /**
     * Reads the first row of the owner table. With no row, ownerPhone, username and ownerImagePath
     * stay null for every later query and request.
     */
    private void loadOwnerDetails() {
        Cursor cursor = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ownerPhone = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
            username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            ownerImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            cursor.close();
        } else {
            cursor.close();
        }
    }
    /**
     * An outgoing row counts as unsent when is_received equals maxRetryCount, and message types 1
     * and 2 are never picked up here. Sorting by chat_key lets sendPendingChats stop at the first
     * change of key, so each round sends one conversation, and SendChatsTask starts the next round
     * after the server confirms.
     */
    private void loadPendingChats()
    {
        //read the unsynced records & send them to server
        String query = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE is_received = " + AppConstantsClass.GeneralConstants.maxRetryCount +" AND "+
                "message_type NOT IN (1,2) ORDER BY chat_key;";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.getCount() > 0)
        {
            //send message to server
            Thread thread = new Thread() {
                public void run() {
                    sendPendingChats(cursor);
                }
            };
            thread.start();
        } else
        {
            cursor.close();
        }
    }
    /**
     * Unsynced payments are sent oldest first, each in its own request through saveTransaction,
     * and each row is marked synced only when its own response says "done". The profile request
     * that follows is sent whether or not any rows were found, and its response leads on to the
     * account expiry check.
     */
    private void syncTransactions()
    {
        // datetime() returns only whole seconds, so two payments recorded within the same second
        // have no defined order between them.
        String checkSubQuery = "SELECT * FROM ridersapp_transaction_table WHERE sync_status = 0 ORDER BY datetime(transaction_date_time) ASC;";
        Cursor cursor = database.rawQuery(checkSubQuery, null);
        if (cursor.getCount() > 0)
        {
            while (cursor.moveToNext()) {
                String transaction_phoneno = cursor.getString(cursor.getColumnIndexOrThrow("user_email_id"));
                String transaction_no = cursor.getString(cursor.getColumnIndexOrThrow("transaction_no"));
                String tordaren_ref = cursor.getString(cursor.getColumnIndexOrThrow("tordaren_ref"));
                String transaction_date_time = cursor.getString(cursor.getColumnIndexOrThrow("transaction_date_time"));
                String transaction_type = cursor.getString(cursor.getColumnIndexOrThrow("transaction_type"));
                String transaction_status = cursor.getString(cursor.getColumnIndexOrThrow("transaction_status"));
                String transaction_failure_reason = cursor.getString(cursor.getColumnIndexOrThrow("transaction_failure_reason"));
                double transaction_amount = cursor.getDouble(cursor.getColumnIndexOrThrow("transaction_amount"));
                double transaction_discount_amount = cursor.getDouble(cursor.getColumnIndexOrThrow("transaction_discount_amount"));
                double transaction_discount_percentage = cursor.getDouble(cursor.getColumnIndexOrThrow("transaction_discount_percentage"));
                int transaction_offer_applied_ind = cursor.getInt(cursor.getColumnIndexOrThrow("transaction_offer_applied_ind"));
                String transaction_offer_type = cursor.getString(cursor.getColumnIndexOrThrow("transaction_offer_type"));
                String transaction_offer_code = cursor.getString(cursor.getColumnIndexOrThrow("transaction_offer_code"));

                saveTransaction(transaction_phoneno, transaction_no, tordaren_ref, transaction_amount, transaction_type, transaction_status, transaction_failure_reason, transaction_discount_amount, transaction_discount_percentage, transaction_date_time,transaction_offer_applied_ind,transaction_offer_type,transaction_offer_code);
            }
            new UserDetailsTask().execute(ownerPhone,decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery));
        }else
        {
            new UserDetailsTask().execute(ownerPhone,decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery));
        }
    }
    /**
     * The control table is kept to a single row: if any row exists, every row is updated,
     * otherwise one row is inserted. SQL errors are ignored in both cases.
     */
    private void updateControlTable()
    {
        String countQuery = "SELECT * FROM ridersapp_control_table;";
        Cursor cursor = database.rawQuery(countQuery, null);
        String query;
        if (cursor.getCount() > 0)
        {
            //update record
            cursor.close();
            query = "UPDATE ridersapp_control_table SET " +
                    "app_status = " + 1 + "," +
                    "curr_active_chat_key" + " = '" + "USERMAINSCREEN" + "'" +
                    ";";
            try
            {
                database.execSQL(query);
            } catch (SQLException e)
            {
            }
        } else
        {
            //insert new record
            query = "INSERT INTO ridersapp_control_table " +
                    "(app_status,curr_active_chat_key) " +
                    "VALUES(" +
                    1 + "," +
                    "'" + ("USERMAINSCREEN") + "'" +
                    ");";
            try
            {
                database.execSQL(query);
            } catch (SQLException e)
            {

            }
        }
    }
    /**
     * Downloads a received chat image, scaling it down if needed, saves it in the external-storage
     * folder for received images, and returns the saved path. It runs on the caller's thread and
     * does network I/O, which is why parseServerJson, its only caller, is started on a background
     * thread.
     */
    private String downloadChatImage(String mediaUrl, String downloadedImageFileName, String extension)
    {
        final Bitmap[] bmp = {null};
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try
        {
            URL url2 = new URL(mediaUrl);
            // With inJustDecodeBounds set, the options ask only for the image size, and the code
            // then reads outWidth and outHeight before deciding how to decode.
            options.inJustDecodeBounds = true;
            UrlBitmap.decode(url2, options);

            final int maxResolution = 4000;

            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            //if image resolution is lesser than max resolution, download it
            if (width_tmp <= maxResolution && height_tmp <= maxResolution)
            {
                options.inJustDecodeBounds = false;
                bmp[0] = UrlBitmap.decode(url2, options);
                String sOut = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            } else
            {
                //if image resolution is higher than max resolution, scale it down
                int scale = 1;
                // Worked example: a 9000x12000 image halves to 4500 and 6000. At scale 1 both are
                // at least 4000, so scale becomes 2. At scale 2 the height gives 3000, which fails
                // the test, so the loop stops with inSampleSize 2, roughly 4500x6000 pixels. A
                // 5000x3000 image halves to a height of 1500, so scale stays 1 and it decodes at
                // full size.
                int heightRatio = height_tmp / 2;
                int widthRatio = width_tmp / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // halved height and width at or above the max resolution.
                while ((heightRatio / scale) >= maxResolution && widthRatio / scale >= maxResolution)
                {
                    scale *= 2;
                }
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                bmp[0] = UrlBitmap.decode(url2, options);
                String sOut = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }
        }catch (Exception e)
        {
        }
        //write image to local storage
        File sourceLocation4 = Environment.getExternalStorageDirectory();
        File targetLocation4 = new File(sourceLocation4.getAbsoluteFile(), "/Vendo/Media/VendoImages/VendoReceived");
        targetLocation4.mkdirs();
        // The file keeps the name taken from the URL, so a later image with the same name
        // overwrites the earlier one.
        File f = new File(targetLocation4.getAbsoluteFile(), downloadedImageFileName);
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(f);
            // Only jpg, JPEG and PNG are compressed. Any other extension leaves an empty file
            // behind, yet its path is still recorded. If the download failed, bmp is null, the
            // compress call throws, and the catch leaves localMediaPath unchanged.
            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("JPEG"))
            {
                bmp[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else if (extension.equalsIgnoreCase("PNG"))
            {
                bmp[0].compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
            out.close();

            localMediaPath = targetLocation4.getAbsoluteFile()+"/"+downloadedImageFileName;
        } catch (Exception exception)
        {
            //error caught in download block
        }
        return localMediaPath;
    }
    /**
     * Same download and scaling as downloadChatImage, but for a queued profile image. It runs on
     * the thread that processDownloadQueue starts, then hands the file write and the queue update
     * to the UI thread. Success and failure both delete the queue row by URL and call
     * processDownloadQueue, so a broken URL cannot stall the rest of the queue.
     */
    private void downloadProfileImage(String mediaUrl, String downloadedImageFileName, String extension)
    {
        final Bitmap[] bmp = {null};
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try
        {
            URL url2 = new URL(mediaUrl);
            options.inJustDecodeBounds = true;
            UrlBitmap.decode(url2, options);

            final int maxResolution = 4000;

            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            //if image resolution is lesser than max resolution, download it
            if (width_tmp <= maxResolution && height_tmp <= maxResolution)
            {
                options.inJustDecodeBounds = false;
                bmp[0] = UrlBitmap.decode(url2, options);
                String sOut = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            } else
            {
                //if image resolution is higher than max resolution, scale it down
                int scale = 1;
                int heightRatio = height_tmp / 2;
                int widthRatio = width_tmp / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // halved height and width at or above the max resolution.
                while ((heightRatio / scale) >= maxResolution && widthRatio / scale >= maxResolution)
                {
                    scale *= 2;
                }
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                bmp[0] = UrlBitmap.decode(url2, options);
                String sOut = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }
        }catch (Exception e)
        {
        }
        // Copied to a final local so the UI-thread Runnable can use it. If decoding failed it is
        // null, and the compress call below throws into the catch that still removes the queue
        // row.
        final Bitmap finalBmp = bmp[0];
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //write image to local storage
                File sourceLocation4 = Environment.getExternalStorageDirectory();
                // This is the folder parseServerJson checks with f.exists(), so once a sender's
                // image is written here it is not queued again.
                File targetLocation4 = new File(sourceLocation4.getAbsoluteFile(), "/Vendo/Media/VendoImages/VendoProfile");
                targetLocation4.mkdirs();
                File f = new File(targetLocation4.getAbsoluteFile(), downloadedImageFileName);
                FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream(f);
                    if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("JPEG"))
                    {
                        finalBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else if (extension.equalsIgnoreCase("PNG"))
                    {
                        finalBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    out.flush();
                    out.close();
                    try
                    {
                        String updateSubQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
                        database.execSQL(updateSubQuery, new Object[]{mediaUrl});
                        processDownloadQueue();
                    } catch (SQLException e)
                    {
                        //update exception
                    }
                } catch (Exception exception)
                {
                    //error caught in download block
                    try
                    {
                        String updateSubQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";
                        database.execSQL(updateSubQuery, new Object[]{mediaUrl});
                        processDownloadQueue();
                    } catch (SQLException e)
                    {
                        //update exception
                    }
                }
            }
        });
    }
    /**
     * Posts one request through a Volley queue created for this call and stopped in both
     * listeners, so no queue outlives its request. Only the "checkOnlineChatsShares" call is
     * handled. Unless its response contains "No_Chats", it is parsed as new chats on a fresh
     * thread, because Volley delivers responses on the main thread and parsing downloads images
     * and writes the database.
     */
    private void requestChatsData(final String apiName, final String passedPhone, final String requestUrl) {
        final com.android.volley.RequestQueue mRequestQueue2 = Volley.newRequestQueue(getActivity());
        com.android.volley.Request<String> getRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, requestUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mRequestQueue2.stop();

                        try
                        {
                            chatsResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e)
                        {
                            //error
                        }
                        if (apiName.equalsIgnoreCase("checkOnlineChatsShares") && !chatsResponse.contains("No_Chats"))
                        {
                            final Thread thread = new Thread() {
                                public void run() {
                                    parseServerJson(chatsResponse,"key_chats");
                                }
                            };
                            thread.start();
                        }
                    }
                }
                , new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue2.stop();
                progressBar.setVisibility(View.GONE);
                searchChatIcon.setVisibility(View.VISIBLE);
                if (apiName.equalsIgnoreCase("checkOnlineChatsShares")) {
                    error.toString();
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                if (apiName.equalsIgnoreCase("checkOnlineChatsShares")) {
                    params.put("passedPhone", passedPhone);
                    params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                }
                return params;
            }
        };
        getRequest.setShouldCache(true);
        // Each attempt times out after 5000 ms, and up to two retries follow. With a backoff
        // multiplier of 1.0, Volley doubles the timeout on each retry, so the three attempts wait
        // 5, 10 and 20 seconds.
        getRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 1.0f));
        mRequestQueue2.start();
        mRequestQueue2.add(getRequest);
    }
    /**
     * Turns a Base64 value from AppConstantsClass, such as a request URL, the S3 bucket name or
     * the identity pool id, into plain text using AES in CBC mode with a key and IV also taken
     * from that class. Any failure is swallowed, and callers get the literal "DecryptionError"
     * instead of an exception.
     */
    private String decryptValue(String encryptedValue)
    {
        String aesKey = AppConstantsClass.VALUE1();
        String aesIV = AppConstantsClass.VALUE3();
        String decryptedValue = "DecryptionError";
        IvParameterSpec ivspec;
        SecretKeySpec keyspec;
        Cipher cipher;
        try
        {
            ivspec = new IvParameterSpec(Base64.decode(aesIV, Base64.NO_WRAP));
            // The key string's UTF-8 bytes form the AES key, so they must be 16, 24 or 32 bytes
            // long. Any other length makes init throw, and the method returns "DecryptionError".
            keyspec = new SecretKeySpec(aesKey.getBytes("UTF-8"), "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decoded = cipher.doFinal(Base64.decode(encryptedValue, Base64.NO_WRAP));
            decryptedValue = new String(decoded);
        } catch (Exception exception)
        {
            //decryption error, catch it here
        }
        return decryptedValue;
    }
    /**
     * Compares the server's current time with the stored expiry and either writes an in-app
     * reminder or blocks the app with a recharge dialog. Both times are turned into device-local
     * "yyyy-MM-dd HH:mm:ss.SSS" strings and parsed in the default zone, so the difference is taken
     * between like values.
     */
    private void checkAccountExpiry(String response,String expiryDate)
    {
        TimeZone tz = TimeZone.getDefault();
        String localTime = tz.getID();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date serverDateTime = null;
        try
        {
            // The server time arrives in UTC. Formatting it in the device zone below gives the
            // local reading that is compared with expiryDate, which parseServerJson has already
            // moved to local time.
            serverDateTime = sdf.parse(response);
        } catch (ParseException e)
        {
            //date not formatted yet, so catch the exception
        }
        TimeZone tz1 = TimeZone.getTimeZone(localTime);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        sdf1.setTimeZone(tz1);
        String dateOnly = "";
        try
        {
            currentDateTime = sdf1.format(serverDateTime);
            dateOnly = sdf2.format(serverDateTime);
        }catch (Exception e)
        {
            //error
        }
        SimpleDateFormat nncdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date currentLocalDateTime = null;
        Date currentExpiryDateTime = null;
        try
        {
            currentLocalDateTime = nncdf.parse(currentDateTime);
            currentExpiryDateTime = nncdf.parse(expiryDate);
        } catch (ParseException e)
        {
            //date not formatted yet, so catch the exception
        }
        long difference = currentExpiryDateTime.getTime() - currentLocalDateTime.getTime();
        // TimeUnit truncates toward zero. Example: an expiry 3 days and 20 hours away gives 3,
        // which produces a reminder. An expiry 20 hours away gives 0, which falls into the expired
        // branch, and any past expiry is negative and lands there too.
        long differenceDates = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        String notificationDesc = "Your account will expire in " + differenceDates + " days. Please recharge.";
        if (differenceDates > 0 && differenceDates <=7)
        {
            // At most one reminder is written per day: the insert runs only when no recharge
            // notification already exists for today's date string.
            String notificationUpdateQuery = " SELECT * FROM ridersapp_in_app_notifications_table WHERE notification_date = '" + dateOnly +
                                              "' AND notification_type = '" + AppConstantsClass.GeneralConstants.rechargeTransactionType+"';";
            Cursor cursor = database.rawQuery(notificationUpdateQuery,null);
            if(cursor.getCount() == 0)
            {
                String insertSubQuery = "INSERT INTO ridersapp_in_app_notifications_table "+
                                        "(notification_desc,notification_type,notification_read_status,notification_date,notification_date_time) "+
                                        "VALUES ('"+notificationDesc+"','"+AppConstantsClass.GeneralConstants.rechargeTransactionType+"','UNREAD','"+dateOnly+"','"+currentDateTime+"');";
                try
                {
                    database.execSQL(insertSubQuery);
                }catch (SQLException e)
                {
                }
            }
        }else if (differenceDates <= 0)
        {
            //account expired
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Recharge");
            builder.setMessage("Account has expired, please recharge to activate.");
            // The dialog cannot be dismissed with back or an outside tap. Each button leaves this
            // activity: to payment, out of the app, or to the help screen in MainHomeActivity.
            builder.setCancelable(false);
            builder.setPositiveButton("Recharge", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Toast.makeText(getActivity(),"Will recharge",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getActivity(), PrePaymentDetails.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
            builder.setNegativeButton("Close App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            builder.setNeutralButton("Help", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainHomeActivity.class);
                    intent.putExtra("callNextFragment","MoreFragment");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    getActivity().finish();
                }
            });
            builder.create().show();
        }
    }
    /**
     * Finds the local key of an existing personal chat with passedPhone. It looks first at rows
     * where that phone is the sender, then where it is the receiver, and falls back to passedKey
     * when neither exists. Example: the server sends key K2 but this device holds the conversation
     * under K1, so K1 is returned and the message joins that thread.
     */
    private String findChatKey(String passedPhone,String passedKey)
    {
        String returnValue = passedKey;
        // This method is also called from background parse threads, so it reopens the database if
        // the shared handle is missing or closed.
        if (database == null || !database.isOpen())
        {
            database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
        }
        String senderSelectQuery = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE sender_phoneno = ? AND group_chat_ind = 0;";
        String receiverSelectQuery;
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery(senderSelectQuery, new String[]{passedPhone});
        } catch (SQLException e)
        {
            //log error
        }
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            returnValue = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
        }else
        {
            receiverSelectQuery = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE receiver_phone = ? AND group_chat_ind = 0;";
            cursor.close();
            try
            {
                cursor = database.rawQuery(receiverSelectQuery, new String[]{passedPhone});
            } catch (SQLException e)
            {
                //log error
            }
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                returnValue = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
            }
        }
        cursor.close();
        return returnValue;
    }
    /**
     * Removes a ride group chat from the summary and detail tables only, leaving member and
     * ride-details rows in place, then reloads the list.
     */
    private void removeChat(String passedKey)
    {
        String updateSubQuery = "DELETE FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedKey});
        updateSubQuery = "DELETE FROM ridersapp_chats_detailed_table_local WHERE chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedKey});
        loadChatList(AppConstantsClass.GeneralConstants.msgFullLoadAction,0);
    }
    /**
     * Handles the three JSON responses the server sends, chosen by passedKeyString. "key_chats"
     * stores new messages. "key_user_details" refreshes the owner's profile and triggers the
     * expiry check. "key_chats_ids_inserted" records the server ids and SENT status of messages
     * just uploaded. Any exception ends the whole batch and is logged: records processed before it
     * stay saved, and processDownloadQueue is not called for that batch.
     */
    private void parseServerJson(String passedJson,String passedKeyString)
    {
        String updateSubQuery,storeChatKey;
        chatIdsBuffer = new StringBuffer();
        //truncate table before parsing json data
        if (passedKeyString.equalsIgnoreCase("ridersapp_refresh_members_table"))
        {
            updateSubQuery = "DELETE FROM ridersapp_group_members_table_local;";
            database.execSQL(updateSubQuery);
            updateSubQuery = "DELETE FROM SQLITE_SEQUENCE WHERE name = 'ridersapp_group_members_table_local';";
            database.execSQL(updateSubQuery);
        }
        try
        {
            JSONArray chatsJsonArray = new JSONObject(passedJson).getJSONArray(passedKeyString);
            if (chatsJsonArray.length() > 0)
            {
                for (int i = 0; i < chatsJsonArray.length(); i++)
                {
                    JSONObject chatsJson = chatsJsonArray.getJSONObject(i);
                    if (passedKeyString.equalsIgnoreCase("key_chats"))
                    {
                        senderPhone = chatsJson.getString("sender_phone");
                        senderName = chatsJson.getString("sender_name");
                        String encryptedChat = chatsJson.getString("chat");
                        chatId = (int) chatsJson.getLong("chat_id");
                        receiverName = chatsJson.getString("receiver_name");
                        receiverPhone = chatsJson.getString("receiver_phone");
                        chatWithPhone = chatsJson.getString("chat_with_phone");
                        chatWithName = chatsJson.getString("chat_with_name");
                        messageType = (int) chatsJson.getLong("message_type");
                        mediaPath = chatsJson.getString("media_path");
                        groupChatInd = (int) chatsJson.getLong("group_chat_ind");
                        groupName = chatsJson.getString("group_name");
                        chatDateTime = chatsJson.getString("chat_date_time");
                        storeChatKey = chatsJson.getString("chat_key");
                        senderProfileImg = chatsJson.getString("sender_profile_img");
                        replyingToUser = chatsJson.getString("replying_to_user");
                        replyingToMsg = chatsJson.getString("replying_to_msg");
                        replyingToInd = chatsJson.getInt("replying_to_ind");
                        senderMsgRplOffset = chatsJson.getString("sender_msg_rpl_offset");

                        // A record whose key version is missing locally is skipped entirely: it is
                        // not stored, not queued for images and not added to chatIdsBuffer. A
                        // record whose key exists but fails to decrypt is kept, with the literal
                        // "DecryptionError" as its text.
                        message = decryptMessage(encryptedChat,chatsJson.getString("encrypt_key_version"));
                        if (message.equalsIgnoreCase("key_version_not_present"))
                        {
                            continue;
                        }
                        //to download sender's profile image if not downloaded already
                        int indexOfSplitter = senderProfileImg.lastIndexOf("/");
                        String downloadedImageFileExtension = senderProfileImg.substring(indexOfSplitter+1);
                        File sourceLocation4 = Environment.getExternalStorageDirectory();
                        File targetLocation4 = new File(sourceLocation4.getAbsoluteFile(), "/Vendo/Media/VendoImages/VendoProfile");
                        targetLocation4.mkdirs();
                        //first, check whether file downloaded already
                        File f = new File(targetLocation4.getAbsoluteFile(), downloadedImageFileExtension);
                        // The path is recorded even when the file is not there yet; the queued
                        // download writes to this same path later.
                        profileImagePath = targetLocation4.getAbsoluteFile() + "/"+downloadedImageFileExtension;
                        //when file not downloaded yet
                        if (!f.exists())
                        {
                            String url = senderProfileImg;
                            //insert in the download list table
                            String insertSubQuery = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try
                            {
                                // A failed insert is ignored, so the sender's image is then
                                // fetched only if a later record queues it again.
                                database.execSQL(insertSubQuery, new Object[]{senderPhone, url});
                            } catch (SQLException e)
                            {
                                //log error
                            }
                        }
                        //update the profile image details in group tables
                        if (groupChatInd == 1)
                        {
                            chatMessageKey = storeChatKey;
                            if(chatMessageKey.contains(">"))
                            {
                                updateSubQuery = "UPDATE ridersapp_group_ride_details_table_local SET ride_group_image = ? WHERE ride_group_chatkey = ?;";
                            }else
                            {
                                updateSubQuery = "UPDATE ridersapp_group_members_table_local SET group_image = ? WHERE group_chatkey = ?;";
                            }

                            try
                            {
                                database.execSQL(updateSubQuery, new Object[]{profileImagePath, chatMessageKey});
                            }catch (SQLException e)
                            {
                                //log error
                            }
                        }else
                        {
                            isPersonalChat = 1;
                            chatMessageKey =  findChatKey(senderPhone,storeChatKey);
                        }

                        // Builds chatIdsBuffer as a SQL-style list. Example with ids 7, 9 and 12:
                        // the first record adds "(7,", the middle one adds "9,", and the last adds
                        // "12)", giving "(7,9,12)". A single record with id 5 gives "(5)".
                        if (i == 0)
                        {
                            if (i == chatsJsonArray.length() - 1)
                            {
                                chatIdsBuffer.append("(" + chatId + ")");
                            } else
                            {
                                chatIdsBuffer.append("(" + chatId + ",");
                            }
                        } else if (i > 0 & i < chatsJsonArray.length() - 1)
                        {
                            //middle of record querying
                            chatIdsBuffer.append(chatId + ",");
                        } else
                        {
                            //last record querying
                            chatIdsBuffer.append(chatId + ")");
                        }
                        // Group rows carry empty chat-with fields; the adapter titles group rows
                        // with group_name instead.
                        if (groupChatInd == 1)
                        {
                            chatWithPhone = "";
                            chatWithName = "";
                        }

                        mediaUrl = mediaPath;
                        // Type 1 records carry an image URL. The file name is the text after the
                        // last "/", and the extension is the text after the last ".", so "a.b.png"
                        // yields "png". The image is downloaded here synchronously, and the saved
                        // local path replaces the URL before the row is stored.
                        if (messageType == 1)
                        {
                            //handle image save data here
                            int indexOfSplitter2 = mediaUrl.lastIndexOf(".");
                            String downloadedImageFileExtension2 = mediaUrl.substring(indexOfSplitter2+1);
                            int indexOfSplitterFileName = mediaUrl.lastIndexOf("/");
                            String downloadedImageFileName = mediaUrl.substring(indexOfSplitterFileName+1);
                            downloadedMediaPath = downloadChatImage(mediaUrl,downloadedImageFileName,downloadedImageFileExtension2);
                            mediaPath = downloadedMediaPath;
                            //send it to the chats table after the file has been saved
                            saveChatFromFields();

                        } else
                        {
                            saveChatFromFields();
                        }
                    }
                    // Dates arrive in UTC. Only expiryDate keeps a local-time copy; the other two
                    // are formatted and the results discarded.
                    if (passedKeyString.equalsIgnoreCase("key_user_details"))
                    {
                        //assign values
                        String phoneNo = chatsJson.getString("phoneno");
                        String userName = chatsJson.getString("username");
                        messageCount = chatsJson.getInt("message_count");
                        coins = chatsJson.getInt("coins");
                        distanceTravelled = chatsJson.getDouble("distance_travelled");
                        String registeredDate = chatsJson.getString("registered_date");
                        String lastRechargeDate = chatsJson.getString("last_recharge_date");
                        String serverExpiryDate = chatsJson.getString("expiry_date");
                        //convert dates from UTC to phone local time zone
                        TimeZone tz = TimeZone.getDefault();
                        String localTime = tz.getID();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date registeredDateTime = null;
                        Date lastRechargeDateTime = null;
                        Date expiryDateTime = null;
                        try
                        {
                            registeredDateTime = sdf.parse(registeredDate);
                            lastRechargeDateTime = sdf.parse(lastRechargeDate);
                            expiryDateTime = sdf.parse(serverExpiryDate);
                        } catch (ParseException e)
                        {
                            //date not formatted yet, so catch the exception
                        }
                        TimeZone tz1 = TimeZone.getTimeZone(localTime);
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        sdf1.setTimeZone(tz1);
                        try
                        {
                            expiryDate = sdf1.format(expiryDateTime);
                            sdf1.format(lastRechargeDateTime);
                            sdf1.format(registeredDateTime);
                        }catch (Exception e)
                        {
                            //error
                        }
                        //update data in local sqlite table with server data
                        updateSubQuery = "" +
                                " UPDATE " + AppConstantsClass.DatabaseNames.getOwnerTableName() +
                                " SET " + AppConstantsClass.DatabaseNames.getOwnerUsernameColumn() + " = ?," +
                                "message_count = ?," +
                                "coins = ?," +
                                "distance_travelled = ?," +
                                "registered_date = ?," +
                                "last_recharge_date = ?," +
                                "expiry_date = ?" +
                                " WHERE " + AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn() + " = ?;";
                        try
                        {
                            // The three dates are stored as the raw UTC strings from the server
                            // and the counts as text. If this update throws, the expiry check that
                            // follows is skipped as well.
                            database.execSQL(updateSubQuery, new Object[]{userName, String.valueOf(messageCount), String.valueOf(coins), String.valueOf(distanceTravelled), registeredDate, lastRechargeDate, serverExpiryDate, phoneNo});
                            //check for expired account as well
                            new AccountExpiryTask().execute(decryptValue(AppConstantsClass.ServerQueries.currentDateQuery));
                        }catch (SQLException e)
                        {
                            //log error
                        }
                    }

                    // Each record echoes one message this device uploaded, with the server's
                    // chat_id. totalRecordsSent is the number of records in this response and is
                    // stored with every delivery row written for it.
                    if (passedKeyString.equalsIgnoreCase("key_chats_ids_inserted"))
                    {
                        int totalRecordsSent = chatsJsonArray.length();
                        int onlineChatId = chatsJson.getInt("chat_id");
                        int is_received = chatsJson.getInt("is_received");
                        String chatPhone = chatsJson.getString("receiver_phone");
                        String chat = chatsJson.getString("chat");
                        storeChatKey = chatsJson.getString("chat_key");
                        String sentReceiverName = chatsJson.getString("receiver_name");
                        String sentChatDateTime = chatsJson.getString("chat_date_time");
                        int sentGroupChatInd = chatsJson.getInt("group_chat_ind");
                        String sentMessage = decryptMessage(chat,chatsJson.getString("encrypt_key_version"));
                        if (sentMessage.equalsIgnoreCase("key_version_not_present"))
                        {
                            continue;
                        }
                        //insert in the delivery table as SENT
                        String checkQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE chat_key = ? AND message = ? AND chat_date_time = ? AND receiver_phone = ? AND online_chat_id = " + onlineChatId+";";
                        Cursor cursor = database.rawQuery(checkQuery,new String[]{storeChatKey, sentMessage, sentChatDateTime, chatPhone});
                        if (cursor.getCount() == 0)
                        {
                            String insertSubQuery = "INSERT INTO ridersapp_delivery_status_table "+
                                    "(online_chat_id,receiver_phone,receiver_name,message,chat_date_time,chat_key,message_status,messages_sent_count) VALUES "+
                                    "("+onlineChatId+",?,?,?,?,?,'SENT',"+totalRecordsSent+");";
                            database.execSQL(insertSubQuery, new Object[]{chatPhone, sentReceiverName, sentMessage, sentChatDateTime, storeChatKey});
                        }else
                        {
                            String statusUpdateQuery = "UPDATE ridersapp_delivery_status_table SET" +
                                    " message_status = 'SENT' " +
                                    "WHERE chat_key = ? AND " +
                                    "message = ? AND " +
                                    "chat_date_time = ? AND " +
                                    "receiver_phone = ? AND " +
                                    "online_chat_id = " + onlineChatId+";";
                            database.execSQL(statusUpdateQuery, new Object[]{storeChatKey, sentMessage, sentChatDateTime, chatPhone});
                        }

                        // For a personal message, the local detail row takes the server id and
                        // is_received becomes syncCounter. The summary row gets the id too,
                        // because updateDeliveryStatusIcon looks up personal messages by
                        // online_chat_id. Group copies have several server ids, so only
                        // is_received changes, and their icon is looked up by key, text and time.
                        if (sentGroupChatInd != 1)
                        {
                            updateSubQuery = " UPDATE ridersapp_chats_detailed_table_local SET is_received = " + AppConstantsClass.GeneralConstants.syncCounter + "," +
                                    "online_chat_id = " + onlineChatId + " WHERE chat_key = ? AND " +
                                    "Chat = ? AND sender_phoneno = ? AND " +
                                    "chat_date_time = ?;";
                            database.execSQL(updateSubQuery, new Object[]{storeChatKey, sentMessage, ownerPhone, sentChatDateTime});

                            updateSubQuery = " UPDATE ridersapp_chats_updates_table_local SET online_chat_id = " + onlineChatId +
                                    " WHERE chat_key = ? AND " +
                                    "last_Chat = ? AND sender_phoneno = ? AND " +
                                    "chat_date_time = ?;";
                            database.execSQL(updateSubQuery, new Object[]{storeChatKey, sentMessage, ownerPhone, sentChatDateTime});
                        }else
                        {
                            updateSubQuery = " UPDATE ridersapp_chats_detailed_table_local SET is_received = " + AppConstantsClass.GeneralConstants.syncCounter +
                                    " WHERE chat_key = ? AND " +
                                    "Chat = ? AND sender_phoneno = ? AND " +
                                    "chat_date_time = ?;";
                            database.execSQL(updateSubQuery, new Object[]{storeChatKey, sentMessage, ownerPhone, sentChatDateTime});
                        }
                    }
                }
            }
            //go for pending profile image downloads if any, after inserting all the records
            processDownloadQueue();
        }catch (Exception e)
        {
            String errorText = e.toString();
            ErrorLogger errorLogger = new ErrorLogger(ownerPhone, "ERROR_LOCATION_24", "ChatFragment.java", "customJsonParsing()", errorText, "JSON_ERROR","");
            errorLogger.log();
        }
    }
    /**
     * Fills in the receiver and chat partner for insertOrUpdateChat from the owner's point of
     * view. Example with owner P0: a personal message from P1 is stored with receiver P0 and chat
     * partner P1. A group message from P1 keeps the chat-with fields that parseServerJson blanked
     * for groups. A record whose sender is the owner keeps the receiver and partner the server
     * sent.
     */
    private void saveChatFromFields()
    {
        if (senderPhone.equalsIgnoreCase(ownerPhone))
        {
            insertOrUpdateChat(senderPhone, senderName, message, receiverPhone, receiverName, chatWithPhone, chatWithName, messageType, mediaPath, groupChatInd, groupName, chatMessageKey, chatId, chatDateTime, profileImagePath, replyingToUser, replyingToMsg, replyingToInd, senderMsgRplOffset);
        } else if (groupChatInd == 1)
        {
            insertOrUpdateChat(senderPhone, senderName, message, ownerPhone, username, chatWithPhone, chatWithName, messageType, mediaPath, groupChatInd, groupName, chatMessageKey, chatId, chatDateTime, profileImagePath, replyingToUser, replyingToMsg, replyingToInd, senderMsgRplOffset);
        } else
        {
            //personal chat received from others, the sender is the chat partner
            insertOrUpdateChat(senderPhone, senderName, message, ownerPhone, username, senderPhone, senderName, messageType, mediaPath, groupChatInd, groupName, chatMessageKey, chatId, chatDateTime, profileImagePath, replyingToUser, replyingToMsg, replyingToInd, senderMsgRplOffset);
        }
    }
    private void fetchOnlineChatShares()
    {
        requestChatsData("checkOnlineChatsShares",ownerPhone,decryptValue(AppConstantsClass.ServerQueries.userMainScreenChatsQuery));
    }
    /**
     * Starts the download of one queued profile image, whichever row the query returns first. The
     * completion and error handlers delete that row and call this method again, so the queue
     * drains one image at a time until the table is empty. URLs containing the fixed host string
     * checked here are fetched over HTTP on a new thread; any other value is treated as an S3
     * object under "ProfileImages/".
     */
    private void processDownloadQueue()
    {
        String selectSubQuery  = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        Cursor cursor = database.rawQuery(selectSubQuery,null);
        if (cursor.getCount() > 0)
        {
            //process first record
            cursor.moveToNext();
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String senderPhone = cursor.getString(cursor.getColumnIndexOrThrow("user_phone"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
            if (url.contains("media-host.example")) {
                profileImageUrl = url;
                int indexOfSplitter = profileImageUrl.lastIndexOf("/");
                String downloadedImageFileName = profileImageUrl.substring(indexOfSplitter + 1);
                int indexOfSplitter2 = downloadedImageFileName.lastIndexOf(".");
                String downloadedImageFileExtension = downloadedImageFileName.substring(indexOfSplitter2 + 1);
                final String finalDownloadedImageFileExtension = downloadedImageFileExtension;
                final String finalDownloadedImageFileName = downloadedImageFileName;
                // The cursor can close before the thread starts, because the thread needs only the
                // URL, file name and extension already taken from this row.
                cursor.close();
                new Thread(new Runnable() {
                    public void run() {
                        downloadProfileImage(profileImageUrl, finalDownloadedImageFileName, finalDownloadedImageFileExtension);
                    }
                }).start();
            }else
            {
                //download image from the AWS S3 Server
                downloadingRowId = _id;
                int indexOfSplitter = url.lastIndexOf("/");
                // Only the last path segment is kept; downloadS3Image adds the "ProfileImages/"
                // prefix to form the object key.
                String image_name = url.substring(indexOfSplitter+1);
                downloadS3Image(image_name);
            }
        }
    }
    //download image from AWS S3 server to Local folder
    public void downloadS3Image(String image_name)
    {
        // Downloads one profile image from the S3 bucket whose name is decrypted from
        // AppConstantsClass, into the same profile folder the direct downloads use. Credentials
        // and the transfer utility are rebuilt on every call. If starting the transfer throws, the
        // queued row is deleted by downloadingRowId and the queue moves on; otherwise
        // attachTransferListener does the same when the transfer ends.
        initCredentials();
        initTransferUtility();
        String s3Key = "ProfileImages/" + image_name;
        File sourceLocation4 = Environment.getExternalStorageDirectory();
        File targetLocation4 = new File(sourceLocation4.getAbsoluteFile(), "/Vendo/Media/VendoImages/VendoProfile");
        targetLocation4.mkdirs();
        File f = new File(targetLocation4.getAbsoluteFile(), image_name);
        try
        {
            // The download writes straight to f, so a finished transfer leaves the image at the
            // path parseServerJson recorded for the sender.
            attachTransferListener(transferUtility.download(decryptValue(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName), s3Key, f), f, "DOWNLOAD");
        } catch (Exception exception)
        {
            //deleting record with corrupted file
            try
            {
                String updateSubQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE _id = ?;";
                database.execSQL(updateSubQuery, new Object[]{downloadingRowId});
                processDownloadQueue();
            } catch (SQLException e)
            {
                //update exception
            }
        }
    }
    /**
     * Ends one user's live-location share in one chat. The location rows are deleted, and that
     * sender's messages of type audioMessageType in that chat become documentMessageType, which
     * the adapter shows as "Stopped Live Location" instead of "Active Live Location".
     */
    private void clearLiveLocation(String passedPhone,String passedKey)
    {
        String updateSubQuery = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ? AND chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedPhone, passedKey});
        updateSubQuery = "UPDATE ridersapp_chats_updates_table_local SET " +
                "message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " " +
                "WHERE chat_key = ? AND sender_phoneno = ? AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
        database.execSQL(updateSubQuery, new Object[]{passedKey, passedPhone});
        updateSubQuery = "UPDATE ridersapp_chats_detailed_table_local SET " +
                "message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " " +
                "WHERE chat_key = ? AND sender_phoneno = ? AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
        database.execSQL(updateSubQuery, new Object[]{passedKey, passedPhone});
    }
    /**
     * Asks the server which live-location shares are still active, sending passedChatKey with the
     * request. A "No_Live_Loc" answer stops every other user's share in every chat, not only the
     * requested one; any other answer goes to processLiveLocations. Unlike requestChatsData, this
     * builds its queue by hand, with a disk cache of 20 * 1024 * 1024 = 20,971,520 bytes in the
     * app's cache directory.
     */
    private void requestLiveLocations(final String requestUrl,String chatKey)
    {
        final String passedChatKey = chatKey;
        // Instantiate the cache, 20MB cap
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getActivity().getCacheDir(), 20* 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        final com.android.volley.RequestQueue mRequestQueue = new com.android.volley.RequestQueue(cache, network);
        com.android.volley.Request<String> getRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, requestUrl,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        mRequestQueue.stop();
                        try
                        {
                            liveLocationResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e)
                        {
                            //error
                        }
                        if (liveLocationResponse.equalsIgnoreCase("No_Live_Loc"))
                        {
                            // ownerPhone is compared as a quoted literal, so the owner's own
                            // location rows and shares are left untouched.
                            String updateSubQuery = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno <> '" + ownerPhone + "';";
                            database.execSQL(updateSubQuery);
                            updateSubQuery = "UPDATE ridersapp_chats_updates_table_local SET " +
                                    "message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " " +
                                    "WHERE sender_phoneno <> '" + ownerPhone + "' AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
                            database.execSQL(updateSubQuery);
                            updateSubQuery = "UPDATE ridersapp_chats_detailed_table_local SET " +
                                    "message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " " +
                                    "WHERE sender_phoneno <> '" + ownerPhone + "' AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
                            database.execSQL(updateSubQuery);
                        } else
                        {
                            processLiveLocations(liveLocationResponse);
                        }
                    }
                }
                , new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("passedPhone", ownerPhone);
                params.put("passedChatKey",passedChatKey);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        getRequest.setShouldCache(true);
        getRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 1.0f));
        mRequestQueue.start();
        mRequestQueue.add(getRequest);
    }
    /**
     * Decrypts a message produced by encryptMessage. The text is the Base64 IV, the separator for
     * that key version, then the Base64 ciphertext; for example, "IVB64>IV>CTB64" splits on ">IV>"
     * into IV and ciphertext. It returns "key_version_not_present" when the version has no local
     * key, which callers check to skip the record, and "DecryptionError" for any other failure,
     * such as a missing separator or a wrong key.
     */
    private String decryptMessage(String encryptedMessage,String keyVersion)
    {
        String keyQuery = "SELECT * FROM ridersapp_encrypt_key_table WHERE encrypt_key_version = ?;";
        Cursor cursor = database.rawQuery(keyQuery,new String[]{keyVersion});
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            //set key
            String encryptKey = cursor.getString(cursor.getColumnIndexOrThrow("encrypt_key"));
            String ivSeparator = cursor.getString(cursor.getColumnIndexOrThrow("iv_separator"));
            try
            {
                // String.split reads ivSeparator as a regular expression, so any regex
                // metacharacters in it act as pattern syntax rather than literal text.
                String aesIV = encryptedMessage.split(ivSeparator)[0];
                String cipherText = encryptedMessage.split(ivSeparator)[1];
                IvParameterSpec ivspec = new IvParameterSpec(Base64.decode(aesIV, Base64.NO_WRAP));
                SecretKeySpec keyspec = new SecretKeySpec(encryptKey.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
                byte[] decoded = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
                return new String(decoded);
            } catch (Exception exception)
            {
                return "DecryptionError";
            }
        }
        return "key_version_not_present";
    }
    /**
     * Rebuilds chatItems from the summary table, newest first, and notifies the adapter on the UI
     * thread. passedAction picks how: msgInsertAction marks each row as changed, while
     * msgRefreshAction and msgFullLoadAction redraw the whole list. It also empties selectedChats,
     * so any reload discards a selection in progress.
     */
    private void loadChatList(String passedAction, int reloadFlag)
    {
        chatItems.clear();
        selectedChats = new HashMap<>();
        // chat_date_time is stored as "yyyy-MM-dd HH:mm:ss.SSS" in UTC, a format whose text order
        // matches time order, so sorting the string in DESC order puts the latest chat first.
        Cursor chatCursor = database.rawQuery("SELECT * FROM ridersapp_chats_updates_table_local ORDER BY chat_date_time DESC;", null);
        if (chatCursor.getCount() > 0)
        {
            int loadedCount = 0;
            while (chatCursor.moveToNext())
            {
                String rowSenderPhone = chatCursor.getString(chatCursor.getColumnIndexOrThrow("sender_phoneno"));
                String rowSenderName = chatCursor.getString(chatCursor.getColumnIndexOrThrow("sender_name"));
                String rowChatWithName = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_with_name"));
                String rowChatWithPhone = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_with_phone"));
                String rowGroupName = chatCursor.getString(chatCursor.getColumnIndexOrThrow("group_name"));
                String rowChatKey = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_key"));
                int rowGroupChatInd = chatCursor.getInt(chatCursor.getColumnIndexOrThrow("group_chat_ind"));
                String rowLastChat = chatCursor.getString(chatCursor.getColumnIndexOrThrow("last_Chat"));
                int rowMessageType = chatCursor.getInt(chatCursor.getColumnIndexOrThrow("message_type"));
                String rowProfileImage = chatCursor.getString(chatCursor.getColumnIndexOrThrow("sender_profile_img"));
                int rowUnreadCount = chatCursor.getInt(chatCursor.getColumnIndexOrThrow("unread_count"));
                int rowUnreadImgCount = chatCursor.getInt(chatCursor.getColumnIndexOrThrow("unread_img_count"));
                int rowOnlineChatId = chatCursor.getInt(chatCursor.getColumnIndexOrThrow("online_chat_id"));
                String rowChatDateTime = chatCursor.getString(chatCursor.getColumnIndexOrThrow("chat_date_time"));
                ChatItem chatItem = new ChatItem(rowSenderPhone, rowSenderName, rowChatWithName, rowChatWithPhone, rowGroupName, rowChatKey, rowLastChat, rowProfileImage, rowChatDateTime, rowGroupChatInd, rowMessageType, rowUnreadCount,
                        rowUnreadImgCount, rowOnlineChatId);
                chatItems.add(chatItem);
                loadedCount++;
            }
            chatCursor.close();
            final int itemCount = loadedCount;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (passedAction.equalsIgnoreCase(AppConstantsClass.GeneralConstants.msgInsertAction))
                    {
                        // itemCount is the number of rows just loaded; marking positions 0 to
                        // itemCount-1 as changed lets the item animator update rows in place.
                        for (int i = 0; i < itemCount; i++)
                        {
                            chatAdapter.notifyItemChanged(i);
                        }
                    } else if (passedAction.equalsIgnoreCase(AppConstantsClass.GeneralConstants.msgRefreshAction))
                    {
                        chatAdapter.notifyDataSetChanged();
                    } else if (passedAction.equalsIgnoreCase(AppConstantsClass.GeneralConstants.msgFullLoadAction))
                    {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else
        {
            // With no rows, the adapter is notified directly on the calling thread and the
            // empty-state text is set.
            chatCursor.close();
            chatAdapter.notifyDataSetChanged();
            emptyMessageView.setText("No one has shared message with you now");
        }
    }
    /**
     * Posts one transaction payload and marks the local row synced, by its tordaren_ref, only when
     * the response contains "done". "incorrect_api" asks the user to update the app. Any other
     * answer or error leaves sync_status at 0, so syncTransactions sends the row again the next
     * time the view is created.
     */
    private void uploadTransactions(final String requestUrl, final String passedJson, final String passedReference)
    {
        // Instantiate the cache, 20MB cap
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getActivity().getCacheDir(), 20* 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        final com.android.volley.RequestQueue mRequestQueue = new com.android.volley.RequestQueue(cache, network);
        com.android.volley.Request<String> postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, requestUrl,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        mRequestQueue.stop();
                        try
                        {
                            transactionResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e)
                        {
                            //error
                        }
                        if (transactionResponse.contains("done"))
                        {
                            markTransactionSynced(passedReference);
                        } else if (transactionResponse.contains("incorrect_api"))
                        {
                            Toast.makeText(getActivity(), "Please update app", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                , new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("passedJSONMsg", passedJson);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        postRequest.setShouldCache(true);
        postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 1.0f));
        mRequestQueue.start();
        mRequestQueue.add(postRequest);
    }
    /**
     * Splits the server's active shares into expired and still running. An expired share has its
     * locations cleared. A running share's chat key goes into a quoted SQL list, and
     * cleanupStaleChats then stops every other user's share outside that list. When every share
     * has expired, the list stays empty and that cleanup is skipped.
     */
    private void processLiveLocations(String passedResponse)
    {
        StringBuilder activeChatKeys = new StringBuilder();
        try
        {
            JSONArray chatsJsonArray = new JSONObject(passedResponse).getJSONArray("key_live_locations");
            if (chatsJsonArray.length() > 0)
            {
                for (int i = 0; i < chatsJsonArray.length(); i++)
                {
                    JSONObject chatsJson = chatsJsonArray.getJSONObject(i);
                    String locationSenderPhone = chatsJson.getString("sender_phoneno");
                    chatsJson.getString("sender_name");
                    String lastLatLng = chatsJson.getString("last_lat_lng");
                    chatsJson.getString("receiver_name");
                    chatsJson.getString("receiver_phone");
                    chatsJson.getString("chat_with_phone");
                    chatsJson.getString("chat_with_name");
                    int locationGroupChatInd = chatsJson.getInt("group_chat_ind");
                    chatsJson.getString("group_name");
                    chatsJson.getString("chat_date_time");
                    String livelocationChatKey = chatsJson.getString("chat_key");
                    chatsJson.getString("sender_profile_img");
                    String endTime = chatsJson.getString("share_req_end_time");
                    String keyVersion = chatsJson.getString("encrypt_key_version");
                    // Personal shares are mapped to the local key of the conversation with that
                    // sender, the same mapping parseServerJson applies to personal messages.
                    if (locationGroupChatInd != 1)
                    {
                        livelocationChatKey = findChatKey(locationSenderPhone,livelocationChatKey);
                    }

                    decryptMessage(lastLatLng,keyVersion);

                    TimeZone tz = TimeZone.getDefault();
                    Calendar cal = Calendar.getInstance(tz);
                    Date currentLocalTime = new Date(cal.getTimeInMillis());
                    String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(currentLocalTime);
                    String localTimeZone = tz.getID();
                    //convert the endtime from UTC to local time and compare
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date currentDateTimeValue = null;
                    Date serverEndTime = null;
                    try
                    {
                        serverEndTime = sdf.parse(endTime);
                    } catch (ParseException e)
                    {
                        //date not formatted yet, so catch the exception
                    }
                    TimeZone tz2 = TimeZone.getTimeZone(localTimeZone);
                    SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    sdf4.setTimeZone(tz2);
                    String localEndTime = sdf4.format(serverEndTime);
                    Date localEndDateTime = null;
                    try
                    {
                        localEndDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(localEndTime);
                        currentDateTimeValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(localTime);
                    } catch (ParseException e)
                    {

                    }
                    // A share counts as expired once the current time reaches its end time.
                    // Example in a zone five and a half hours ahead of UTC: an end time of
                    // 10:00:00.000 UTC becomes 15:30:00.000 local, and a current time of
                    // 15:30:00.000 already counts as expired.
                    if (currentDateTimeValue != null && localEndDateTime != null && (currentDateTimeValue.compareTo(localEndDateTime)==0 || currentDateTimeValue.compareTo(localEndDateTime)>0))
                    {
                        //live share has expired, so clear all live locations for given chat_key
                        clearLiveLocation(locationSenderPhone,livelocationChatKey);

                    }else
                    {
                        activeChatKeys.append(",");
                        activeChatKeys.append("'");
                        // Single quotes inside a key are doubled so the key stays one SQL string
                        // literal; for the keys A and B's, the builder holds ",'A','B''s'".
                        activeChatKeys.append(livelocationChatKey.replace("'", "''"));
                        activeChatKeys.append("'");
                    }
                }
                if (activeChatKeys.length()>0)
                {
                    String rawString = activeChatKeys.toString();
                    // replaceFirst turns the leading comma into an opening bracket, so
                    // ",'A','B''s'" becomes "('A','B''s')", the form cleanupStaleChats places
                    // after NOT IN.
                    final String channelString1 = rawString.replaceFirst(",","(") +")";
                    cleanupStaleChats(ownerPhone,channelString1);
                }
            }
        }catch (JSONException exception)
        {

        }
    }
    /**
     * Handles back presses in order of priority: leave selection mode, otherwise leave search,
     * otherwise relaunch MainHomeActivity and finish this activity.
     */
    public void goBack()
    {
        if (isSelectionMode)
        {
            MainHomeActivity.bottomNavigation.setVisibility(View.VISIBLE);
            selectNavLayout.setVisibility(View.GONE);
            isSelectionMode = false;
            loadChatList(AppConstantsClass.GeneralConstants.msgInsertAction, 0);
        } else if (isSearchMode)
        {
            isSearchMode = false;
            toolbar.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.GONE);
            // The adapter may still point at a filtered list, so it is given chatItems back before
            // the reload refills that list.
            chatAdapter.updateItems(chatItems);
            loadChatList(AppConstantsClass.GeneralConstants.msgFullLoadAction, 0);
        } else
        {
            startActivity(new Intent(getActivity(), MainHomeActivity.class));
            getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            getActivity().finish();
        }
    }
    //initialize AWS S3 credentials
    public void initCredentials() {
        // Builds the S3 client from a Cognito caching credentials provider whose identity pool id
        // is decrypted from AppConstantsClass; the provider and the client both use the AP_SOUTH_1
        // region. initTransferUtility must run after this, because it reads s3Client.
        setS3Client(new CognitoCachingCredentialsProvider(getActivity(), decryptValue(AppConstantsClass.GeneralConstants.awsIdentityPoolId), Regions.AP_SOUTH_1));
    }
    /**
     * passedChatKeys must be a bracketed list of quoted keys such as "('A','B')", as
     * processLiveLocations builds it, and is pasted into each NOT IN clause unchanged. Other
     * users' rows outside that list lose their locations, and their active shares become
     * documentMessageType.
     */
    private void cleanupStaleChats(String passedPhone,String passedChatKeys)
    {
        String updateSubQuery = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno <> '" + passedPhone + "' AND chat_key NOT IN "+passedChatKeys+";";
        database.execSQL(updateSubQuery);
        updateSubQuery = "UPDATE ridersapp_chats_updates_table_local SET " +
                "message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " " +
                "WHERE chat_key NOT IN "+passedChatKeys+" AND sender_phoneno <> '" + passedPhone + "' AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
        database.execSQL(updateSubQuery);
        updateSubQuery = "UPDATE ridersapp_chats_detailed_table_local SET " +
                "message_type = " + AppConstantsClass.GeneralConstants.documentMessageType + " " +
                "WHERE chat_key NOT IN " + passedChatKeys +" AND sender_phoneno <> '" + passedPhone + "' AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + ";";
        database.execSQL(updateSubQuery);
    }
    /**
     * Marks every local transaction with this reference as synced, so syncTransactions stops
     * sending it.
     */
    private void markTransactionSynced(String passedString)
    {
        String updateStatus = "UPDATE ridersapp_transaction_table SET sync_status = 1 "+
                "WHERE tordaren_ref = ?;";
        database.execSQL(updateStatus, new Object[]{passedString});
    }
    /**
     * Finds chats where another user's live location is still marked active and, if there is one,
     * asks the server about the first such key. The server's answer is then applied to every chat,
     * not only that one.
     */
    private void checkPendingLocationShares(String passedChannelString)
    {
        if (passedChannelString.length() != 0)
        {
            String chatKeyString = passedChannelString.replaceFirst(",","(")+")";
        }
        String selectQuery = "SELECT DISTINCT(chat_key) FROM ridersapp_chats_detailed_table_local WHERE " +
                "message_type = "+AppConstantsClass.GeneralConstants.audioMessageType+" AND " +
                "sender_phoneno <> '"+ownerPhone+"';";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.getCount()>0)
        {
            cursor.moveToFirst();
            String passedChatKey = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
            requestLiveLocations(decryptValue(AppConstantsClass.ServerQueries.selectLiveLocationQuery),passedChatKey);
        }

    }
    /**
     * Keeps rows whose chat-with name or group name contains passedText, ignoring case; a row that
     * matches on both appears twice. Example: "ride" matches a group named "Morning Ride". Empty
     * text shows the full list again.
     */
    private void filterChats(String passedText)
    {
        ArrayList<ChatItem> passedNames = new ArrayList<>();
        for(int i=0;i<chatItems.size();i++)
        {
            if (chatItems.get(i).getChatWithName().toLowerCase().contains(passedText.toLowerCase()))
            {
                passedNames.add(chatItems.get(i));
            }
            if (chatItems.get(i).getGroupName().toLowerCase().contains(passedText.toLowerCase()))
            {
                passedNames.add(chatItems.get(i));
            }
        }
        ArrayList<ChatItem> outputNames = passedText.length() == 0 ? chatItems :passedNames;
        chatAdapter.updateItems(outputNames);
    }
    /**
     * Deletes a group chat's summary and detail rows, and for groups of type chatGroupType also
     * its member and ride-details rows, then reloads the list. The delete button calls this
     * directly for other group types; DeleteChatTask calls it for chatGroupType groups after the
     * server answers "Deleted".
     */
    private void deleteGroupChat(String passedKey)
    {
        String updateSubQuery = "DELETE FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedKey});
        updateSubQuery = "DELETE FROM ridersapp_chats_detailed_table_local WHERE chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedKey});
        String groupInfoQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
        Cursor cursor = database.rawQuery(groupInfoQuery, new String[]{passedKey});
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(cursor.getColumnIndexOrThrow("group_type")).equalsIgnoreCase(AppConstantsClass.GeneralConstants.chatGroupType))
            {
                updateSubQuery = "DELETE FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                database.execSQL(updateSubQuery, new Object[]{passedKey});
                updateSubQuery = "DELETE FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;";
                database.execSQL(updateSubQuery, new Object[]{passedKey});
            }
        }
        loadChatList(AppConstantsClass.GeneralConstants.msgFullLoadAction,0);
    }
    /**
     * Deletes a personal chat from the summary and detail tables on this device only, sends
     * nothing to the server, then reloads the list.
     */
    private void deleteChatEntries(String passedKey)
    {
        String updateSubQuery = "DELETE FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedKey});
        updateSubQuery = "DELETE FROM ridersapp_chats_detailed_table_local WHERE chat_key = ?;";
        database.execSQL(updateSubQuery, new Object[]{passedKey});
        loadChatList(AppConstantsClass.GeneralConstants.msgFullLoadAction,0);
    }
    /**
     * Picks the tick icon for the latest message the owner sent in a row. For a group message, the
     * least advanced status among its delivery rows wins: any SENT row shows sent, otherwise any
     * DELIVERED row shows delivered, otherwise read, and no rows at all shows the clock. Example:
     * one SENT and two READ rows show sent; zero SENT, one DELIVERED and two READ rows show
     * delivered.
     */
    private void updateDeliveryStatusIcon(int passedGroupInd, int passedOnlineChatId, String passedMessage, String passedChatKey, String passedChatDateTime, ChatViewHolder holder)
    {
        String[] statusArgs = new String[]{passedChatKey, passedMessage, passedChatDateTime};
        if (passedGroupInd == 1)
        {
            //group message status is summarized from all member rows
            String sentQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE chat_key = ? AND message = "+
                    "? AND chat_date_time = ? AND message_status = 'SENT';";
            Cursor sentCursor = database.rawQuery(sentQuery,statusArgs);
            int readCount = 0;
            int sentCount;
            if (sentCursor.getCount() > 0)
            {
                sentCursor.moveToNext();
                sentCount = sentCursor.getCount();
            }else
            {
                sentCount = 0;
            }
            String deliveredQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE chat_key = ? AND message = "+
                    "? AND chat_date_time = ? AND message_status = 'DELIVERED';";
            Cursor deliveredCursor = database.rawQuery(deliveredQuery,statusArgs);
            int deliveredCount;
            if (deliveredCursor.getCount() > 0)
            {
                deliveredCursor.moveToNext();
                deliveredCursor.getInt(deliveredCursor.getColumnIndexOrThrow("messages_sent_count"));
                deliveredCount = deliveredCursor.getCount();
            }else
            {
                deliveredCount = 0;
            }
            String readQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE chat_key = ? AND message = "+
                    "? AND chat_date_time = ? AND message_status = 'READ';";
            Cursor readCursor = database.rawQuery(readQuery,statusArgs);
            if (readCursor.getCount() > 0)
            {
                readCursor.moveToNext();
                readCursor.getInt(readCursor.getColumnIndexOrThrow("messages_sent_count"));
                readCount = readCursor.getCount();
            }
            if (readCount + deliveredCount + sentCount == 0)
            {
                holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.clock_icon));
            } else if (sentCount > 0)
            {
                holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.sent_icon));
            } else if (deliveredCount > 0)
            {
                holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.delivered_icon));
            } else
            {
                holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.read_icon));
            }
        } else
        {
            // A personal message is matched by its server id as well as its key, text and time;
            // without a matching delivery row, the icon is hidden.
            String statusQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE online_chat_id = "+passedOnlineChatId+
                    " AND chat_key = ? AND message = ? AND chat_date_time = ?;";
            Cursor cursor = database.rawQuery(statusQuery,statusArgs);
            if (cursor.getCount() > 0)
            {
                cursor.moveToNext();
                String messageStatus = cursor.getString(cursor.getColumnIndexOrThrow("message_status"));
                if (messageStatus.equalsIgnoreCase("SENT"))
                {
                    holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.sent_icon));
                } else if (messageStatus.equalsIgnoreCase("DELIVERED"))
                {
                    holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.delivered_icon));
                } else if (messageStatus.equalsIgnoreCase("READ"))
                {
                    holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.read_icon));
                } else
                {
                    holder.messageStatusView.setImageDrawable(getActivity().getDrawable(R.drawable.clock_icon));
                }
            } else
            {
                holder.messageStatusView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Saves one received message. It updates or creates the chat's summary row, then adds a detail
     * row unless that server id already exists for the same sender and receiver, and for a new
     * detail row tells the server the message was delivered. The time written to both tables is
     * the moment of saving in UTC, not passedChatDateTime.
     */
    private void insertOrUpdateChat(String passedSenderPhone,String passedSenderName,String passedLastMessage,String passedReceiverPhone,String passedReceiverName,String passedChatWithPhone,String passedChatWithName,int passedMessageType, String passedMediaPath, int passedGroupInd, String passedGroupName, String passedChatMessageKey, int passedOnlineChatId, String passedChatDateTime, String passedProfileImgPath, String passedReplyingUser, String passedReplyingMsg, int passedReplyingInd, String passedSenderMsgOffset)
    {
        String saveSubQuery,subQuery;
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        long ts = cal.getTimeInMillis();
        Date currentLocalTime = new Date(ts);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String localTime = date.format(currentLocalTime);
        Date local_last = null;
        try
        {
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            formatter1.setTimeZone(TimeZone.getTimeZone(tz.getID()));
            local_last = formatter1.parse(localTime);
        } catch (ParseException e)
        {

        }
        //convert local time to UTC
        TimeZone tz1 = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf1.setTimeZone(tz1);
        String utcTime = "";
        try
        {
            // Example in a zone five and a half hours ahead of UTC: a local reading of
            // 18:00:00.000 is stored as 12:30:00.000 on the same day, and ChatAdapter converts it
            // back to local time for display.
            utcTime = sdf1.format(local_last);
        } catch (Exception e)
        {
            //conversion error handling here
        }
        //check entry for the chat_key in the updates table
        subQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        Cursor cursor = database.rawQuery(subQuery,new String[]{passedChatMessageKey});
        if (cursor.getCount() > 0)
        {
            //update entry
            cursor.moveToFirst();
            int unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
            int unreadImgCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_img_count"));
            // A message whose type equals textMessageType raises unread_img_count; any other type
            // raises unread_count. The adapter shows the first next to the photo icon and the
            // second next to the message icon, and the new totals are written back below.
            if (passedMessageType == AppConstantsClass.GeneralConstants.textMessageType)
            {
                unreadImgCount = unreadImgCount + 1;
            }else
            {
                unreadCount = unreadCount + 1;
            }
            String updateSubQuery = "UPDATE ridersapp_chats_updates_table_local SET " +
                    "last_Chat = ?," +
                    "chat_date_time = ?,"+
                    "sender_profile_img = ?,"+
                    "unread_count = " + unreadCount + "," +
                    "unread_img_count = " + unreadImgCount +
                    " WHERE chat_key = ?;";
            try
            {
                database.execSQL(updateSubQuery, new Object[]{passedLastMessage, utcTime, passedProfileImgPath, passedChatMessageKey});
            } catch (SQLException e)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("insertUpdateChats()-"+e.getMessage());
                dialog.show();
            }
        }else
        {
            //place a new entry
            saveSubQuery = "INSERT INTO ridersapp_chats_updates_table_local (" +
                    "sender_phoneno,sender_name,last_Chat,unread_count,unread_img_count,receiver_phone," +
                    "receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name," +
                    "chat_key,online_chat_id,chat_date_time,msg_notifications,sender_profile_img) " +
                    "VALUES(?,?,?," +
                    "" + (passedMessageType == AppConstantsClass.GeneralConstants.textMessageType ? 0 : 1) + "," + (passedMessageType == AppConstantsClass.GeneralConstants.textMessageType ? 1 : 0) + "," + "?,?" +
                    ",?,?," +
                    "?,?,?,?,?," + passedOnlineChatId + ",?,"+
                    "1,?);";
            // A new summary row starts its counters by the same rule, with 1 in one column and 0
            // in the other, and msg_notifications set to 1.
            try
            {
                database.execSQL(saveSubQuery, new Object[]{passedSenderPhone, passedSenderName, passedLastMessage,
                        passedReceiverPhone, passedReceiverName, passedChatWithPhone, passedChatWithName,
                        String.valueOf(passedMessageType), passedMediaPath, String.valueOf(passedGroupInd), passedGroupName, passedChatMessageKey,
                        utcTime, passedProfileImgPath});
            } catch (SQLException e)
            {

            }
        }
        subQuery = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE chat_key = ? AND " +
                "online_chat_id = "+passedOnlineChatId+" AND " +
                "sender_phoneno = ? AND " +
                "receiver_phone = ?;";
        // The detail row is the duplicate guard: a record seen before, with the same key, server
        // id, sender and receiver, is neither stored again nor reported as delivered again.
        if (database.rawQuery(subQuery,new String[]{passedChatMessageKey, passedSenderPhone, passedReceiverPhone}).getCount() == 0)
        {
            //place a new entry for the received message
            saveSubQuery = "INSERT INTO ridersapp_chats_detailed_table_local (" +
                    "sender_phoneno,sender_name,Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path," +
                    "group_chat_ind,group_name,chat_key,online_chat_id,chat_date_time,sender_profile_img,replying_to_user,replying_to_msg," +
                    "replying_to_ind,sender_msg_rpl_offset) " +
                    "VALUES(?,?,?," +
                    "?,?,?,?," +
                    "?,?,?,?,?," +
                    "" + passedOnlineChatId + ",?,?,?,?," +
                    passedReplyingInd+",?);";

            try
            {
                database.execSQL(saveSubQuery, new Object[]{passedSenderPhone, passedSenderName, passedLastMessage,
                        passedReceiverPhone, passedReceiverName, passedChatWithPhone, passedChatWithName,
                        String.valueOf(passedMessageType), passedMediaPath, String.valueOf(passedGroupInd), passedGroupName, passedChatMessageKey,
                        utcTime, passedProfileImgPath, passedReplyingUser, passedReplyingMsg, passedSenderMsgOffset});
                //mark the received chat ids as delivered on the server
                new UpdateDeliveryStatusTask().execute("(" + passedOnlineChatId + ")",decryptValue(AppConstantsClass.ServerQueries.updateChatsStatusQuery),utcTime);
            } catch (SQLException e)
            {

            }
            //to check whether profile image is to be updated for the sender
            if (isPersonalChat == 1)
            {
                String checkImageUpdateQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";
                Cursor cursor2 = database.rawQuery(checkImageUpdateQuery,new String[]{passedSenderPhone});
                if (cursor2.getCount() > 0)
                {
                    String updateImageSubQuery = "UPDATE Ridersapp_LocalOnlineUserTable SET " +
                            "profile_image_path = ?" +
                            " WHERE phoneno = ?;";
                    try
                    {
                        database.execSQL(updateImageSubQuery, new Object[]{passedProfileImgPath, passedSenderPhone});
                    } catch (SQLException e)
                    {

                    }
                    cursor2.close();
                }
            }
        }
    }
    /**
     * Builds and sends the upload payload for one conversation from the pending-row cursor, then
     * closes the cursor. Rows arrive sorted by chat_key, and once a row has been added, the loop
     * stops at the first row with a different key, which waits for the next round. Example:
     * pending rows keyed A, A, B send A's two rows now and B's row after the server confirms A's.
     */
    private void sendPendingChats(Cursor cursor)
    {
        JSONArray json_array = new JSONArray();
        JSONObject json = new JSONObject();
        String lastChatKey = "";

        while (cursor.moveToNext())
        {
            String sender_phone = cursor.getString(cursor.getColumnIndexOrThrow("sender_phoneno"));
            String sender_name = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
            String message = cursor.getString(cursor.getColumnIndexOrThrow("Chat"));
            String receiver_phone = cursor.getString(cursor.getColumnIndexOrThrow("receiver_phone"));
            String receiver_name = cursor.getString(cursor.getColumnIndexOrThrow("receiver_name"));
            String chat_with_phone = cursor.getString(cursor.getColumnIndexOrThrow("chat_with_phone"));
            String chat_with_name = cursor.getString(cursor.getColumnIndexOrThrow("chat_with_name"));
            int message_type = cursor.getInt(cursor.getColumnIndexOrThrow("message_type"));
            String media_path = cursor.getString(cursor.getColumnIndexOrThrow("media_path"));
            int group_chat_ind = cursor.getInt(cursor.getColumnIndexOrThrow("group_chat_ind"));
            String group_name = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
            String chatKey = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));
            String chatDateTime = cursor.getString(cursor.getColumnIndexOrThrow("chat_date_time"));
            String encrypt_key_version = cursor.getString(cursor.getColumnIndexOrThrow("encrypt_key_version"));
            String senderProfileImg = cursor.getString(cursor.getColumnIndexOrThrow("sender_profile_img"));
            String replying_to_user = cursor.getString(cursor.getColumnIndexOrThrow("replying_to_user"));
            String replying_to_msg = cursor.getString(cursor.getColumnIndexOrThrow("replying_to_msg"));
            int replying_to_ind = cursor.getInt(cursor.getColumnIndexOrThrow("replying_to_ind"));
            String sender_msg_rpl_offset = cursor.getString(cursor.getColumnIndexOrThrow("sender_msg_rpl_offset"));
            int indexOfSplitter = media_path.lastIndexOf("/");
            // The media path sent is the fixed upload URL plus the local file name, so an image is
            // referred to by the name it was uploaded under.
            media_path = "https://media-host.example/Riders_app/UploadedImages/" + media_path.substring(indexOfSplitter + 1);
            // Every row is encrypted with the currently active key and its own random IV, even
            // when rows belong to the same conversation.
            String encryptedMessage = encryptMessage(message);
            //only the chats of one chat key are sent at a time
            if (!lastChatKey.isEmpty() && !lastChatKey.equalsIgnoreCase(chatKey))
            {
                break;
            }
            // Only the file name of the sender's profile image is sent.
            int indexOfSplitter_2 = senderProfileImg.lastIndexOf("/");
            senderProfileImg = senderProfileImg.substring(indexOfSplitter_2+1);
            //add json elements to json_array for all group members/ single user
            if (group_chat_ind == 1)
            {
                String groupSelectQuery;
                // For a group, each enabled member except the owner gets a copy, with the owner as
                // sender. Ride groups take their members from the ride details table, other groups
                // from the member table. A group with no other enabled member adds nothing and
                // leaves lastChatKey unset, so the loop goes on to the next key.
                if (chatKey.contains(">"))
                {
                    groupSelectQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE " +
                            "ride_group_chatkey = ? AND msg_enabled=1;";
                }else
                {
                    groupSelectQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE " +
                            "group_chatkey = ? AND msg_enabled=1;";
                }

                Cursor groupCursor = database.rawQuery(groupSelectQuery,new String[]{chatKey});
                if (groupCursor.getCount() > 0)
                {
                    for (int j = 0; j < groupCursor.getCount(); j++)
                    {
                        groupCursor.moveToNext();
                        String member_phone = groupCursor.getString(groupCursor.getColumnIndexOrThrow("phoneno"));
                        String member_name = groupCursor.getString(groupCursor.getColumnIndexOrThrow("user_name"));
                        if (!member_phone.equalsIgnoreCase(ownerPhone))
                        {
                            JSONObject obj = new JSONObject();
                            try
                            {
                                obj.put("sender_phone", ownerPhone);
                                obj.put("sender_name", username);
                                obj.put("chat", encryptedMessage);
                                obj.put("receiver_phone", member_phone);
                                obj.put("receiver_name", member_name);
                                obj.put("chat_with_phone", chat_with_phone);
                                obj.put("chat_with_name", chat_with_name);
                                obj.put("message_type", message_type);
                                obj.put("media_path", media_path);
                                obj.put("group_chat_ind", group_chat_ind);
                                obj.put("group_name", group_name);
                                obj.put("chat_key", chatKey);
                                obj.put("chat_date_time", chatDateTime);
                                obj.put("encrypt_key_version", encrypt_key_version);
                                obj.put("sender_profile_img", senderProfileImg);
                                obj.put("replying_to_user", replying_to_user);
                                obj.put("replying_to_msg", replying_to_msg);
                                obj.put("replying_to_ind", replying_to_ind);
                                obj.put("sender_msg_rpl_offset", sender_msg_rpl_offset);
                            } catch (JSONException e)
                            {
                                String errorText = e.toString();
                                ErrorLogger errorLogger = new ErrorLogger(ownerPhone, "ERROR_LOCATION_2", "DetailedChats.java", "checkGroupChat()", errorText, "JSON_ERROR","");
                                errorLogger.log();
                            }
                            json_array.put(obj);
                            lastChatKey = chatKey;
                        }
                    }
                }
            } else
            {
                //chat is not a group chat; it is simple user chat
                JSONObject obj = new JSONObject();
                try
                {
                    obj.put("sender_phone", sender_phone);
                    obj.put("sender_name", sender_name);
                    obj.put("chat", encryptedMessage);
                    obj.put("receiver_phone", receiver_phone);
                    obj.put("receiver_name", receiver_name);
                    obj.put("chat_with_phone", chat_with_phone);
                    obj.put("chat_with_name", chat_with_name);
                    obj.put("message_type", message_type);
                    obj.put("media_path", media_path);
                    obj.put("group_chat_ind", group_chat_ind);
                    obj.put("group_name", group_name);
                    obj.put("chat_key", chatKey);
                    obj.put("chat_date_time", chatDateTime);
                    obj.put("encrypt_key_version", encrypt_key_version);
                    obj.put("sender_profile_img", senderProfileImg);
                    obj.put("replying_to_user", replying_to_user);
                    obj.put("replying_to_msg", replying_to_msg);
                    obj.put("replying_to_ind", replying_to_ind);
                    obj.put("sender_msg_rpl_offset", sender_msg_rpl_offset);
                } catch (JSONException e)
                {
                }
                json_array.put(obj);
                lastChatKey = chatKey;
            }
        }
        cursor.close();
        json = new JSONObject();
        try {
            json.put("ridersapp_chats_updates_table",json_array);
            if (json.length() > 0)
            {
                new SendChatsTask().execute(json.toString());
            }
        } catch (JSONException e) {

        }
    }
    /**
     * Encrypts outgoing text with the active key from the key table and returns the Base64 IV, the
     * separator and the Base64 ciphertext in one string, the format decryptMessage splits. If the
     * cipher cannot be set up, it returns an empty string.
     */
    private String encryptMessage(String passedMessage)
    {
        String returnMessage = "";
        String encryptKey;
        String ivSeparator;
        String countQuery = "SELECT * FROM ridersapp_encrypt_key_table WHERE active_key_ind = 1;";
        Cursor cursor = database.rawQuery(countQuery, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            encryptKey = cursor.getString(cursor.getColumnIndexOrThrow("encrypt_key"));
            ivSeparator = cursor.getString(cursor.getColumnIndexOrThrow("iv_separator"));
            cursor.getString(cursor.getColumnIndexOrThrow("encrypt_key_version"));
        }else
        {
            //no key has been received yet: the empty key makes the message "EncryptionError"
            encryptKey = "";
            ivSeparator = ">IV>";
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecureRandom random = new SecureRandom();
            // A fresh random IV of one cipher block, 16 bytes for AES, makes two identical
            // messages encrypt to different text.
            byte [] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            returnMessage = encryptWithAes(passedMessage, cipher, Base64.encodeToString(iv,Base64.NO_WRAP)+ivSeparator, ivspec, encryptKey);
        }catch (Exception e)
        {
            //unable to encrypt message return empty string
        }
        return returnMessage;
    }
    //initialize transferutility for S3 transfers
    public void initTransferUtility() {
        // Must run after setS3Client: the utility is built on whatever s3Client holds at this
        // moment.
        transferUtility = new TransferUtility(s3Client, getActivity());
    }
    /**
     * encodedBytes already ends with the separator, so the result is that prefix followed by the
     * Base64 ciphertext. getBytes without a charset uses the platform default, which on Android is
     * UTF-8. Any failure returns "EncryptionError".
     */
    private String encryptWithAes(String message, Cipher cipher, String encodedBytes, IvParameterSpec ivspec, String encryption_key)
    {
        try
        {
            SecretKeySpec keyspec = new SecretKeySpec(encryption_key.getBytes("UTF-8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            return encodedBytes+Base64.encodeToString(cipher.doFinal(message.getBytes()),Base64.NO_WRAP);
        }catch (Exception e)
        {
            return "EncryptionError";
        }
    }
    //initialize S3 client
    public void setS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        // The client uses the same AP_SOUTH_1 region as the credentials provider built in
        // initCredentials.
        s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
    }
    //let the Transfer observer monitor the transfer
    public void attachTransferListener(TransferObserver observer, final File file, final String keyString)
    {
        // Only transfers tagged "DOWNLOAD" touch the queue. On error, the row in downloadingRowId
        // is deleted. On completion, rows whose download_url ends with the file's name are
        // deleted. Either way, processDownloadQueue then starts the next image; other states and
        // progress events are ignored.
        observer.setTransferListener(new TransferListener()
        {
            @Override
            public void onError(int id, Exception ex) {
                if (keyString.equalsIgnoreCase("DOWNLOAD")) {
                    //deleting record with corrupted file
                    try {
                        String updateSubQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE _id = ?;";
                        database.execSQL(updateSubQuery, new Object[]{downloadingRowId});
                        processDownloadQueue();
                    } catch (SQLException e) {
                        //update exception
                    }
                }
            }
            @Override
            public void onStateChanged(int id, TransferState state)
            {
                if (state == TransferState.COMPLETED)
                {
                    if (keyString.equalsIgnoreCase("DOWNLOAD"))
                    {
                        try {
                            // LIKE with a leading % matches any URL ending in this file name, so
                            // queued rows for the same image from other senders are removed at the
                            // same time.
                            String updateSubQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                            database.execSQL(updateSubQuery, new Object[]{"%" + file.getName()});
                            processDownloadQueue();
                        } catch (SQLException e) {
                            //update exception
                        }
                    }
                }
            }
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }
        });
    }
    /**
     * Wraps one transaction as a one-element array under "ridersapp_transaction_updates_table" and
     * uploads it. The payload's sync_status is already 1, but the local row changes only when
     * uploadTransactions receives "done". The shared transaction fields are rebuilt on every call,
     * and the upload receives the payload as a string.
     */
    private void saveTransaction(String userEmailId, String transactionNo, String tordarenRef, double transactionAmount, String transactionType, String transactionStatus, String transactionFailureReason, double transactionDiscountAmount, double transactionDiscountPercentage,
            String transactionDateTime, int transactionOfferAppliedInd, String transactionOfferType, String transactionOfferCode)
    {
        transactionArray = new JSONArray();
        transactionJson = new JSONObject();
        try
        {
            transactionJson.put("phone_no", ownerPhone);
            transactionJson.put("user_name", username);
            transactionJson.put("user_email_id", userEmailId);
            transactionJson.put("transaction_no", transactionNo);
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
        } catch (JSONException e)
        {
            e.toString();
        }
        transactionArray.put(transactionJson);
        transactionWrapper = new JSONObject();
        try
        {
            transactionWrapper.put("ridersapp_transaction_updates_table", transactionArray);
        } catch (JSONException e)
        {
            e.toString();
        }
        uploadTransactions(decryptValue(AppConstantsClass.ServerQueries.upsertTransactionsQuery), transactionWrapper.toString(), tordarenRef);
    }

    /**
     * Turns raw touches on the list into click and long-press callbacks through a GestureDetector,
     * while the list still handles the touches itself.
     */
    public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
        private RecyclerClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final RecyclerClickListener listener) {
            this.clickListener = listener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION for a child that
                    // is being removed; the fragment's long-press handler does not use the
                    // position.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        RecyclerClickListener longClickListener = listener;
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                        }
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true on tap-up makes the detector's onTouchEvent report the tap,
                    // which is what triggers onClick in onInterceptTouchEvent.
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Touches outside any row skip the detector entirely. Returning false keeps every
            // event flowing to the RecyclerView and its rows, so scrolling and each row's own
            // click listener still work.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {}
    }

    /**
     * Callbacks delivered by RecyclerItemTouchListener; the fragment acts only on the long press.
     */
    public interface RecyclerClickListener {
        void onClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    //use Updates table for reading all chats
    private class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {
        String lastChatTime = "";
        Context context;
        ArrayList<ChatItem> chatItems;

        /**
         * Fills one row from its ChatItem. The counters, icons and layouts listed first are
         * hidden, then shown again according to the row's group flag, unread counts and message
         * type.
         */
        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            String senderPhone = chatItems.get(position).getSenderPhone();
            String senderName = chatItems.get(position).getSenderName();
            String chatWithName = chatItems.get(position).getChatWithName();
            String groupName = chatItems.get(position).getGroupName();
            String chatKey = chatItems.get(position).getChatKey();
            String lastChat = chatItems.get(position).getLastChat();
            String profileImage = chatItems.get(position).getProfileImage();
            String chatDateTime = chatItems.get(position).getChatDateTime();
            int groupChatInd = chatItems.get(position).getGroupChatInd();
            int messageType = chatItems.get(position).getMessageType();
            int unreadCount = chatItems.get(position).getUnreadCount();
            int unreadImgCount = chatItems.get(position).getUnreadImgCount();
            int onlineChatId = chatItems.get(position).getOnlineChatId();
            currentViewHolder = holder;
            TimeZone tz = TimeZone.getDefault();
            String localTime = tz.getID();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date serverDateTime = null;
            try
            {
                // The stored time is UTC; formatting it in the device zone and then as "h:mm a"
                // gives the clock time shown. Example in a zone five and a half hours ahead: a
                // stored 12:30:00.000 becomes 18:00:00.000 local and shows as "6:00 PM".
                serverDateTime = sdf.parse(chatDateTime);
            } catch (ParseException e)
            {
                //date not formatted yet, so catch the exception
            }
            TimeZone tz1 = TimeZone.getTimeZone(localTime);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf1.setTimeZone(tz1);
            String localDateTime = "";
            try
            {
                localDateTime = sdf1.format(serverDateTime);
            } catch (Exception e)
            {
                //error conversion to local time
            }
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("h:mm a");
            SimpleDateFormat chatFragmentDateFormat = new SimpleDateFormat("dd MMM-yyyy");
            try
            {
                lastChatTime = serverTimeFormat.format(serverDateFormat.parse(localDateTime));
            } catch (ParseException e)
            {
                //exception conversion of date format
            }
            //show/hide checkbox for selecting chat for deleting
            if (isSelectionMode)
            {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                holder.dateImageLayout.setVisibility(View.GONE);
            }else
            {
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.dateImageLayout.setVisibility(View.VISIBLE);
            }
            holder.chatImageView.setClipToOutline(true);
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);
            com.bumptech.glide.Glide.with(ChatFragment.this).load(profileImage).apply(options).into(holder.chatImageView);
            holder.lastMessageView.setText(lastChat);
            holder.lastChatDateView.setText(lastChatTime);
            holder.statusIconsLayout.setVisibility(View.GONE);
            holder.separatorLayout.setVisibility(View.GONE);
            holder.longLayout.setVisibility(View.GONE);
            holder.shortLayout.setVisibility(View.VISIBLE);
            holder.messageCountImgIconView.setVisibility(View.GONE);
            holder.unreadImgCountView.setVisibility(View.GONE);
            holder.helmetGroupLayout.setVisibility(View.GONE);
            holder.groupIconView.setVisibility(View.GONE);
            holder.personIconView.setVisibility(View.GONE);
            holder.personIconView.setVisibility(View.GONE);
            holder.imageIconView.setVisibility(View.GONE);
            holder.videoIconView.setVisibility(View.GONE);
            holder.unreadCountView.setVisibility(View.GONE);
            holder.messageCountIconView.setVisibility(View.GONE);
            holder.groupMemberCountView.setVisibility(View.GONE);
            holder.locationIconView.setVisibility(View.GONE);
            if (groupChatInd == 1)
            {
                // When the latest group message is the owner's, the row shows "You" and a delivery
                // icon; otherwise it shows the sender's name and no icon.
                if (senderPhone.equalsIgnoreCase(ownerPhone))
                {
                    holder.lastMessageSenderView.setText("You");
                    holder.lastMessageView.setText(lastChat);
                    updateDeliveryStatusIcon(groupChatInd,onlineChatId,lastChat,chatKey,chatDateTime,holder);
                }else
                {
                    holder.lastMessageSenderView.setText(senderName);
                    holder.lastMessageView.setText(lastChat);
                    holder.messageStatusView.setVisibility(View.GONE);
                }
                //set image based on ride group chat
                if (chatKey.contains(">"))
                {
                    //ride group chat
                    holder.chatWithTextView.setText("Ride to "+groupName);
                    holder.helmetGroupLayout.setVisibility(View.VISIBLE);
                }else
                {
                    //group chat
                    holder.chatWithTextView.setText(groupName);
                    holder.groupIconView.setVisibility(View.VISIBLE);
                    holder.groupIconView.setBackgroundResource(R.drawable.group_icon_2); //group icon
                }

            } else
            {
                //user is chatting with 1-1 user here
                if (senderPhone.equalsIgnoreCase(ownerPhone))
                {
                    updateDeliveryStatusIcon(groupChatInd,onlineChatId,lastChat,chatKey,chatDateTime,holder);
                }else
                {
                    holder.messageStatusView.setVisibility(View.GONE);
                }
                holder.lastMessageSenderView.setVisibility(View.GONE);
                holder.lastMessageColonView.setVisibility(View.GONE);
                holder.chatWithTextView.setText(chatWithName);
                holder.personIconView.setVisibility(View.VISIBLE);
                holder.personIconView.setBackgroundResource(R.drawable.person_icon_color); //person icon
            }
            // Unread counts switch the row to its long layout with coloured counters. The two
            // counters are independent, so a row can show both.
            if (unreadCount > 0)
            {
                holder.unreadCountView.setText(String.valueOf(unreadCount));
                holder.statusIconsLayout.setVisibility(View.VISIBLE);
                holder.separatorLayout.setVisibility(View.VISIBLE);
                holder.shortLayout.setVisibility(View.GONE);
                holder.longLayout.setVisibility(View.VISIBLE);
                holder.messageCountIconView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.messageCountIconView.setBackgroundResource(R.drawable.text_message_icon_new);
                holder.unreadCountView.setTextColor(getActivity().getColor(R.color.colorGreenTheme));
            }
            if (unreadImgCount > 0)
            {
                holder.unreadImgCountView.setText(String.valueOf(unreadImgCount));
                holder.statusIconsLayout.setVisibility(View.VISIBLE);
                holder.separatorLayout.setVisibility(View.VISIBLE);
                holder.shortLayout.setVisibility(View.GONE);
                holder.longLayout.setVisibility(View.VISIBLE);
                holder.messageCountImgIconView.setVisibility(View.VISIBLE);
                holder.unreadImgCountView.setVisibility(View.VISIBLE);
                holder.messageCountImgIconView.setBackgroundResource(R.drawable.photos_icon_new_image);
                holder.unreadImgCountView.setTextColor(getActivity().getColor(R.color.colorGreenTheme));
            }
            //show appropriate icon based on message type
            if(messageType == AppConstantsClass.GeneralConstants.textMessageType)
            {
                holder.imageIconView.setVisibility(View.VISIBLE);
                if (lastChat.isEmpty())
                {
                    holder.lastMessageView.setText("Photo");
                }
            }
            // The labels follow the constant compared: locationMessageType shows the video icon
            // and "Video", and videoMessageType shows the location icon and "Location".
            // audioMessageType and documentMessageType mark active and stopped live-location
            // shares, the two values that clearLiveLocation and cleanupStaleChats switch between.
            if(messageType == AppConstantsClass.GeneralConstants.locationMessageType)
            {
                holder.videoIconView.setVisibility(View.VISIBLE);
                holder.lastMessageView.setText("Video");
            }
            if(messageType == AppConstantsClass.GeneralConstants.videoMessageType)
            {
                holder.locationIconView.setBackground(getActivity().getDrawable(R.drawable.ic_my_location_black_24dp));
                holder.locationIconView.setVisibility(View.VISIBLE);
                holder.lastMessageView.setText("Location");
            }
            if(messageType == AppConstantsClass.GeneralConstants.audioMessageType)
            {
                holder.locationIconView.setBackground(getActivity().getDrawable(R.drawable.my_location_green_24dp));
                holder.locationIconView.setVisibility(View.VISIBLE);
                holder.lastMessageView.setText("Active Live Location");
            }
            if(messageType == AppConstantsClass.GeneralConstants.documentMessageType)
            {
                holder.locationIconView.setBackground(getActivity().getDrawable(R.drawable.ic_my_location_red_24dp));
                holder.locationIconView.setVisibility(View.VISIBLE);
                holder.lastMessageView.setText("Stopped Live Location");
            }
            //setting click listener for item clicking
            holder.setClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(View v, int clickedPosition) {
                    String senderPhone = ownerPhone;
                    String senderName = username;
                    // The handler reads the position captured when the row was bound;
                    // clickedPosition is not used.
                    String chatKey = chatItems.get(position).getChatKey();
                    String chatWithName = chatItems.get(position).getChatWithName();
                    String chatWithPhone = chatItems.get(position).getChatWithPhone();
                    int groupChatInd = chatItems.get(position).getGroupChatInd();
                    String groupName = chatItems.get(position).getGroupName();
                    // In selection mode a tap on the row does nothing here; the checkbox has its
                    // own listener.
                    if (!isSelectionMode)
                    {
                        //clear the unread count for the selected chat
                        String updateSubQuery = "UPDATE ridersapp_chats_updates_table_local SET " +
                                "unread_count = 0 , unread_img_count = 0 " +
                                "WHERE chat_key = ?;";
                        try
                        {
                            database.execSQL(updateSubQuery, new Object[]{chatKey});
                        } catch (SQLException e)
                        {
                            String errorText = e.toString();
                            ErrorLogger errorLogger = new ErrorLogger(ownerPhone, "ERROR_LOCATION_18", "ChatFragment.java", "Main", errorText, "SQL_UPDATE_ERROR",updateSubQuery);
                            errorLogger.log();
                        }
                        //clear the notifications for the chat that has been selected
                        String notificationDeleteQuery = "DELETE FROM ridersapp_notification_table WHERE chat_key = ?;";
                        try
                        {
                            database.execSQL(notificationDeleteQuery, new Object[]{chatKey});
                            notificationManager.cancelAll();
                        } catch (SQLException e)
                        {
                            //update error
                        }
                        // Opening a chat finishes this activity. Ride group keys containing ">"
                        // open the ride chat screen; other groups and personal chats open
                        // DetailedChats, with an empty group name for personal ones.
                        if (chatKey.contains(">"))
                        {
                            //ride group chat
                            Intent intent = new Intent(getActivity(), GroupRideDetailChats.class);
                            intent.putExtra("keyMainActivityPhone", senderPhone);
                            intent.putExtra("keyOwnerName", senderName);
                            intent.putExtra("keyRideChatKey", chatKey);
                            intent.putExtra("keyOtherPhone", chatWithPhone);
                            intent.putExtra("keyOtherName", chatWithName);
                            intent.putExtra("keyRideGroupName", groupName);
                            intent.putExtra("callingActivity","Chat_Fragment");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            getActivity().finish();
                        }else if (groupChatInd == 1)
                        {
                            //group chat
                            Intent intent = new Intent(getActivity(), DetailedChats.class);
                            intent.putExtra("keyMainActivityPhone", senderPhone);
                            intent.putExtra("keyOwnerName", senderName);
                            intent.putExtra("keychatKey", chatKey);
                            intent.putExtra("keyOtherPhone", chatWithPhone);
                            intent.putExtra("keyOtherName", chatWithName);
                            intent.putExtra("keyGroupName", groupName);
                            intent.putExtra("callingActivity", "Chat_Fragment");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            getActivity().finish();
                        } else
                        {
                            //detail 1-1 chat
                            Intent intent = new Intent(getActivity(), DetailedChats.class);
                            intent.putExtra("keyMainActivityPhone", senderPhone);
                            intent.putExtra("keyOwnerName", senderName);
                            intent.putExtra("keychatKey", chatKey);
                            intent.putExtra("keyOtherPhone", chatWithPhone);
                            intent.putExtra("keyOtherName", chatWithName);
                            intent.putExtra("keyGroupName", "");
                            intent.putExtra("callingActivity", "Chat_Fragment");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            getActivity().finish();
                        }
                    }
                }
            });
            // Tapping the picture opens the profile image viewer, titled with the group name for
            // groups and the chat partner's name otherwise.
            holder.chatImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String profileImagePath = chatItems.get(position).getProfileImage();
                    Intent intent = new Intent(getActivity(), ShowProfileImage.class);
                    intent.putExtra("callingActivity","ChatFragment");
                    intent.putExtra("KeyProfileImagePath",profileImagePath);
                    if (chatItems.get(position).getGroupChatInd() == 1)
                    {
                        intent.putExtra("KeyActivityTitleName",chatItems.get(position).getGroupName());
                    }
                    else
                    {
                        intent.putExtra("KeyActivityTitleName",chatItems.get(position).getChatWithName());
                    }
                    startActivity(intent);
                }
            });
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox_chat_select);
                    // The box's state after the tap decides whether the key is added to or removed
                    // from selectedChats, the map the delete button reads.
                    if (checkBox.isChecked())
                    {
                        //insert the chat_keys
                        String passedChatKey = chatItems.get(position).getChatKey();
                        selectedChats.put(passedChatKey, passedChatKey);
                    } else if (!checkBox.isChecked())
                    {
                        //remove chatkeys from selected chats
                        String passedChatKey = chatItems.get(position).getChatKey();
                        selectedChats.remove(passedChatKey);
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return chatItems.size();
        }
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
        /**
         * The adapter starts out with the fragment's own chatItems list.
         */
        private ChatAdapter(Context context, ArrayList<ChatItem> chatItems) {
            this.context = context;
            this.chatItems = chatItems;
        }
        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_overview_layout, parent, false);
            return new ChatViewHolder(view);
        }
        /**
         * Replaces the list reference rather than its contents, so filtering leaves the fragment's
         * chatItems untouched; goBack calls this with chatItems to restore the full list.
         */
        public void updateItems(ArrayList<ChatItem> myList) {
            this.chatItems = myList;
            notifyDataSetChanged();
        }
        //to show different layout if any new message
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Taps on the whole row arrive here. The listener is replaced on every bind and receives
     * getLayoutPosition at the moment of the tap.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener clickListener;
        TextView chatWithTextView;
        TextView lastMessageSenderView;
        TextView lastMessageView;
        TextView lastChatDateView;
        TextView unreadCountView;
        TextView unreadImgCountView;
        TextView lastMessageColonView;
        TextView groupMemberCountView;
        ImageView chatImageView;
        ImageView personIconView;
        ImageView groupIconView;
        ImageView imageIconView;
        ImageView videoIconView;
        ImageView messageStatusView;
        ImageView messageCountIconView;
        ImageView messageCountImgIconView;
        ImageView locationIconView;
        ConstraintLayout helmetGroupLayout;
        LinearLayout dateImageLayout;
        LinearLayout separatorLayout;
        LinearLayout statusIconsLayout;
        LinearLayout shortLayout;
        LinearLayout longLayout;
        CheckBox selectCheckBox;

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }
        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v, getLayoutPosition());
        }
        private ChatViewHolder(View itemView) {
            super(itemView);
            chatWithTextView = (TextView) itemView.findViewById(R.id.chat_with_textview);
            lastMessageSenderView = (TextView) itemView.findViewById(R.id.last_message_sender_textview);
            lastMessageView = (TextView) itemView.findViewById(R.id.last_message_textview);
            lastChatDateView = (TextView) itemView.findViewById(R.id.textView_last_chat_date);
            unreadCountView = (TextView) itemView.findViewById(R.id.unread_count_textview);
            unreadImgCountView = (TextView) itemView.findViewById(R.id.unread_count_img_textview);
            lastMessageColonView = (TextView) itemView.findViewById(R.id.last_message_colon_textview);
            groupMemberCountView = (TextView) itemView.findViewById(R.id.group_member_count_textView);
            chatImageView = (ImageView) itemView.findViewById(R.id.chatOverView_img);
            personIconView = (ImageView) itemView.findViewById(R.id.person_ind_imageView);
            groupIconView = (ImageView) itemView.findViewById(R.id.group_ind_imageView);
            imageIconView = (ImageView) itemView.findViewById(R.id.imageView_chatOverView_img_icon);
            videoIconView = (ImageView) itemView.findViewById(R.id.imageView_chatOverView_video_icon);
            messageStatusView = (ImageView) itemView.findViewById(R.id.chatOverView_msg_status);
            messageCountIconView = (ImageView) itemView.findViewById(R.id.message_count_imageView);
            messageCountImgIconView = (ImageView) itemView.findViewById(R.id.message_count_img_imageView);
            locationIconView = (ImageView) itemView.findViewById(R.id.locationIcon);
            helmetGroupLayout = (ConstraintLayout) itemView.findViewById(R.id.helmet_grp_constraint_layout);
            dateImageLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_date_Img);
            separatorLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_separator_thin);
            statusIconsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_status_icons);
            shortLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_short);
            longLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_long);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_chat_select);
            itemView.setOnClickListener(this);
        }
    }

    /**
     * Read-only snapshot of one summary-table row, built by loadChatList and read by ChatAdapter.
     */
    private class ChatItem {
        private String senderPhone,senderName,chatWithName,chatWithPhone,
        groupName,chatKey,lastChat,profileImage,chatDateTime;
        private int groupChatInd,messageType,unreadCount,unreadImgCount,onlineChatId;
        private ChatItem(String senderPhone,String senderName,String chatWithName,String chatWithPhone,
                       String groupName,String chatKey,String lastChat,String profileImage,String chatDateTime,
                       int groupChatInd,int messageType,int unreadCount,int unreadImgCount,int onlineChatId)
        {
            this.senderPhone = senderPhone;
            this.senderName = senderName;
            this.chatWithName = chatWithName;
            this.chatWithPhone = chatWithPhone;
            this.groupName = groupName;
            this.chatKey = chatKey;
            this.lastChat = lastChat;
            this.profileImage = profileImage;
            this.chatDateTime = chatDateTime;
            this.groupChatInd = groupChatInd;
            this.messageType = messageType;
            this.unreadCount = unreadCount;
            this.unreadImgCount = unreadImgCount;
            this.onlineChatId = onlineChatId;
        }
        private String getChatKey() {
            return chatKey;
        }
        private String getChatWithName() {
            return chatWithName;
        }
        private String getChatWithPhone() {
            return chatWithPhone;
        }
        private String getChatDateTime() {
            return chatDateTime;
        }
        private int getGroupChatInd() {
            return groupChatInd;
        }
        private String getGroupName() {
            return groupName;
        }
        private String getLastChat() {
            return lastChat;
        }
        private int getMessageType() {
            return messageType;
        }
        private int getOnlineChatId() {
            return onlineChatId;
        }
        private String getProfileImage() {
            return profileImage;
        }
        private String getSenderName() {
            return senderName;
        }
        private String getSenderPhone() {
            return senderPhone;
        }
        private int getUnreadCount() {
            return unreadCount;
        }
        private int getUnreadImgCount() {
            return unreadImgCount;
        }
    }

    /**
     * Asks the server to delete a group chat. params[0] is the chat key and params[1] the owner's
     * phone, both sent form-encoded. The body is returned, or "connection_lost" for a non-OK
     * status, an exception or an empty body. Only "Deleted", ignoring case, removes the local rows
     * through deleteGroupChat; "Not_deleted" and any other answer leave the chat in place.
     */
    private class DeleteChatTask extends AsyncTask<String, Void, String> {
        StringBuilder responseBuilder;
        URL url;
        HttpsURLConnection connection;
        String chatIds;
        @Override
        protected String doInBackground(String... params) {
            String outputLine;
            chatIds = params[0];
            String userPhone = params[1];
            String requestUrl = decryptValue(AppConstantsClass.ServerQueries.uploadImagesOnlinePathQuery);
            try {
                //format request parameters for deleting chat
                StringBuilder urlParameters  = new StringBuilder();
                urlParameters.append(URLEncoder.encode("passedChatKey", "UTF-8")).append("=").append(URLEncoder.encode(chatIds, "UTF-8"));
                urlParameters.append("&").append(URLEncoder.encode("passedUserPhone", "UTF-8")).append("=").append(URLEncoder.encode(userPhone, "UTF-8"));
                urlParameters.append("&").append(URLEncoder.encode("api", "UTF-8")).append("=").append(URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));
                url = new URL(requestUrl);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(urlParameters.toString());
                writer.flush();
                writer.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    InputStreamReader responseReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(responseReader);
                    responseBuilder = new StringBuilder();
                    while((outputLine = reader.readLine()) != null)
                    {
                        responseBuilder.append(outputLine);
                    }
                    reader.close();
                } else
                {
                    return "connection_lost";
                }
            } catch (Exception e)
            {
                return "connection_lost";
            } finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            if (!responseBuilder.toString().isEmpty())
            {
                return responseBuilder.toString();
            } else
            {
                return "connection_lost";
            }
        }
        @Override
        protected void onPostExecute(String output)
        {
            if (output.equalsIgnoreCase("Deleted"))
            {
                deleteGroupChat(chatIds);

            }else if (output.equalsIgnoreCase("Not_deleted"))
            {

            }
        }
    }

    /**
     * Posts one conversation's payload from sendPendingChats as the form field passedJSONMsg. Any
     * failure, including a non-OK status, leaves the builder null, so "Connection_error" is
     * returned and shown as a toast. A reply without "message_not_inserted" is parsed as
     * "key_chats_ids_inserted" on a new thread, and loadPendingChats then looks for the next
     * conversation, so uploads continue one key at a time.
     */
    private class SendChatsTask extends AsyncTask<String, Void, String> {
        StringBuilder responseBuilder;
        URL url;
        HttpsURLConnection connection;
        @Override
        protected String doInBackground(String... params) {
            String outputLine;
            String value1 = params[0];
            String requestUrl = decryptValue(AppConstantsClass.ServerQueries.uploadImagesTordaRenQuery);
            try {
                //format request parameters for posting message
                StringBuilder urlParameters  = new StringBuilder();
                urlParameters.append(URLEncoder.encode("passedJSONMsg", "UTF-8")).append("=").append(URLEncoder.encode(value1, "UTF-8"));
                urlParameters.append("&").append(URLEncoder.encode("api", "UTF-8")).append("=").append(URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));
                url = new URL(requestUrl);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(urlParameters.toString());
                writer.flush();
                writer.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    InputStreamReader responseReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(responseReader);
                    responseBuilder = new StringBuilder();
                    while((outputLine = reader.readLine()) != null)
                    {
                        responseBuilder.append(outputLine);
                    }
                    reader.close();
                } else
                {
                    responseBuilder.append("Connection_error");
                }
            } catch (Exception e)
            {
                String errorText = e.toString();
                ErrorLogger errorLogger = new ErrorLogger(ownerPhone, "ERROR_LOCATION_15", "DetailedChats.java", "SendChatsOnline()", errorText, "NET_ERROR","");
                errorLogger.log();
            } finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            if (responseBuilder != null)
            {
                return responseBuilder.toString();
            } else
            {
                return "Connection_error";
            }
        }
        @Override
        protected void onPostExecute(String output)
        {
            if (output.equalsIgnoreCase("Connection_error"))
            {
                Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_LONG).show();
            }else if (!output.contains("message_not_inserted"))
            {
                //mark chat_ids as sent in local database and send the next pending chats
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseServerJson(output,"key_chats_ids_inserted");
                        loadPendingChats();
                    }
                }).start();
            }else
            {
                output.equalsIgnoreCase("message_not_inserted");
            }
        }
    }

    /**
     * Fetches the server's current time from the URL in params[0] and hands it, together with the
     * expiryDate field, to checkAccountExpiry. A non-OK status or any exception leaves the builder
     * null, so "connection_lost" comes back and only a toast follows.
     */
    private class AccountExpiryTask extends AsyncTask<String, Void, String> {
        StringBuilder responseBuilder;
        URL url;
        HttpsURLConnection connection;
        @Override
        protected String doInBackground(String... params) {
            String outputLine;
            String requestUrl = params[0];
            try {
                url = new URL(requestUrl);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    InputStreamReader responseReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(responseReader);
                    responseBuilder = new StringBuilder();
                    while ((outputLine = reader.readLine()) != null)
                    {
                        responseBuilder.append(outputLine);
                    }
                    reader.close();
                } else
                {
                    responseBuilder.append("connection_lost");
                }
            } catch (Exception e)
            {
            } finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            if (responseBuilder != null)
            {
                return responseBuilder.toString();
            } else
            {
                return "connection_lost";
            }
        }
        @Override
        protected void onPostExecute(String output)
        {
            if (output.equalsIgnoreCase("connection_lost"))
            {
                Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_LONG).show();
            } else
            {
                checkAccountExpiry(output,expiryDate);
            }
        }
    }

    /**
     * Sends the owner's phone to the profile URL in params[1]. "not_registered" sends the user to
     * Registration and finishes this activity; "connection_lost" is ignored; any other reply is
     * parsed as "key_user_details".
     */
    private class UserDetailsTask extends AsyncTask<String, Void, String> {
        StringBuilder responseBuilder;
        URL url;
        HttpsURLConnection connection;
        @Override
        protected String doInBackground(String... params) {
            String outputLine;
            String passedPhone = params[0];
            String requestUrl = params[1];
            try {
                //format request parameters for online check
                StringBuilder urlParameters  = new StringBuilder();
                urlParameters.append(URLEncoder.encode("passedPhone", "UTF-8")).append("=").append(URLEncoder.encode(passedPhone, "UTF-8"));
                urlParameters.append("&").append(URLEncoder.encode("api", "UTF-8")).append("=").append(URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));
                url = new URL(requestUrl);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(urlParameters.toString());
                writer.flush();
                writer.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    InputStreamReader responseReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(responseReader);
                    responseBuilder = new StringBuilder();
                    while ((outputLine = reader.readLine()) != null)
                    {
                        responseBuilder.append(outputLine);
                    }
                    reader.close();
                } else
                {
                    responseBuilder.append("connection_lost");
                }
            } catch (Exception e)
            {
            } finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            if (responseBuilder != null)
            {
                return responseBuilder.toString();
            } else
            {
                return "connection_lost";
            }
        }
        @Override
        protected void onPostExecute(String output)
        {
            if (output.equalsIgnoreCase("not_registered"))
            {
                Intent intent = new Intent(getActivity(), Registration.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                getActivity().finish();
            }else if (!output.equalsIgnoreCase("connection_lost"))
            {
                parseServerJson(output,"key_user_details");
            }
        }
    }

    /**
     * Tells the server which received messages reached this device and, on success, marks the
     * local rows delivered. params[0] is a bracketed id list such as "(42)", used both as the form
     * value and inside the local IN clause; params[2] is the delivery time written to
     * chat_delivered_date_time. The task keeps its response, URL and connection in the fragment's
     * fields, and AsyncTask.execute runs tasks one at a time on a shared serial executor.
     */
    private class UpdateDeliveryStatusTask extends AsyncTask<String, Void, String> {
        String dateTime ="";
        String chatId ="";
        @Override
        protected String doInBackground(String... params) {
            String outputLine;
            chatId = params[0];
            String requestUrl = params[1];
            dateTime = params[2];
            // Clearing the shared builder first keeps a previous task's response from being taken
            // for this one when the request fails.
            responseBuilder = null;
            try {
                //format request parameters for marking chats delivered
                StringBuilder urlParameters  = new StringBuilder();
                urlParameters.append(URLEncoder.encode("passedChatIDs", "UTF-8")).append("=").append(URLEncoder.encode(chatId, "UTF-8"));
                urlParameters.append("&").append(URLEncoder.encode("passedDateTime", "UTF-8")).append("=").append(URLEncoder.encode(dateTime, "UTF-8"));
                urlParameters.append("&").append(URLEncoder.encode("api", "UTF-8")).append("=").append(URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));
                url = new URL(requestUrl);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(urlParameters.toString());
                writer.flush();
                writer.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    InputStreamReader responseReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(responseReader);
                    responseBuilder = new StringBuilder();
                    while((outputLine = reader.readLine()) != null)
                    {
                        responseBuilder.append(outputLine);
                    }
                    reader.close();
                } else
                {
                    responseBuilder = new StringBuilder("Connection error");
                }
            } catch (Exception e)
            {
                //connection error
            } finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            if (responseBuilder != null)
            {
                return responseBuilder.toString();
            } else
            {
                return "Connection error";
            }
        }
        @Override
        protected void onPostExecute(String output)
        {
            if (output.equalsIgnoreCase("Connection error"))
            {
                Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_SHORT).show();
            }else
            {
                // Sets is_received to 1 and records the delivery time on every row with a listed
                // server id, then reloads the summary list so the change shows.
                String deliveredUpdateQuery = "UPDATE ridersapp_chats_detailed_table_local SET is_received = 1,"+
                                             "chat_delivered_date_time = '" + dateTime+"' WHERE online_chat_id IN "+chatId+";";
                database.execSQL(deliveredUpdateQuery);
                loadChatList(AppConstantsClass.GeneralConstants.msgInsertAction,0);
            }
        }
    }
}
