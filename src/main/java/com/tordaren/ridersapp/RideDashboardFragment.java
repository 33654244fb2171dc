/*
 * Rider dashboard that fills horizontal lists of the user's groups, three latest chats, pending
 * ride requests, and ongoing, upcoming, past and joinable rides from a local SQLite database,
 * along with distance and speed totals. onCreateView opens the database and calls loadOwnerDetails
 * early, because userPhone keys nearly every later query and request. Server replies are written
 * into local tables before the load methods re-read them. requestGroupUpdates leads through
 * parseGroupJson, loadGroups, loadGroupChats, fetchRides and saveMainGroupRides to the ride
 * loaders, while errors go straight to the loaders. Missing images are queued in a table and
 * fetched one at a time, and chats sent from a row are encrypted, posted and confirmed into
 * delivery tables.
 */
package com.tordaren.ridersapp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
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

/**
 * Hosts the whole dashboard. The view setup, the local-database loaders, the Volley and AsyncTask
 * server calls, and the private row, adapter and holder classes below all share this fragment's
 * fields. The most shared are database, userPhone and the list objects each adapter was built
 * with.
 */
public class RideDashboardFragment extends Fragment {
    private TextView viewProfile;
    private String pendingGroupKey;
    private String pendingChatKey;
    /**
     * Display width in pixels, read once in onCreateView. ChatAdapter works out 75 percent of it
     * while binding.
     */
    private int screenWidth;
    private ImageButton newGroup;
    private TextView distanceTravelledUnit;
    private TextView totalDistanceUnit;
    private TextView newAvailableRidesText;
    private TextView pastRidesTextView;
    private TextView futureRidesTextView;
    private TextView ongoingRidesTextView;
    private TextView totalRidesTextView;
    private LinearLayout requestsBlock;
    private LinearLayout newRidesBlock;
    private LinearLayout ongoingRidesBlock;
    private LinearLayout chatsBlock;
    private RecyclerView groupsRecyclerView;
    private RecyclerView chatsRecyclerView;
    private RecyclerView newRidesRecyclerView;
    private RecyclerView rideRequestsRecyclerView;
    private RecyclerView pastRidesRecyclerView;
    private RecyclerView upcomingRidesRecyclerView;
    private RecyclerView ongoingRidesRecyclerView;
    /**
     * Backing list handed to chatAdapter. loadRecentChats clears and refills this same object, so
     * the adapter sees the new rows after notifyDataSetChanged. Assigning a new list to this field
     * would leave the adapter holding the old one.
     */
    private ArrayList<ChatItem> chatItems;
    private ChatAdapter chatAdapter;
    /**
     * Same pattern for groupsAdapter: loadGroups empties and refills this list in place, with at
     * most five entries.
     */
    private ArrayList<GroupItem> groups;
    private String ownerDetails;
    private GroupListAdapter groupsAdapter;
    private String ownerStatus;
    private StringBuilder queryBuilder;
    private AvailableRidesAdapter newRidesAdapter;
    private RideRequestsAdapter rideRequestsListAdapter;
    private String groupKeys;
    private GroupAdapter upcomingRidesListAdapter;
    private int rideCount;
    private int groupCount;
    private double distanceValue;
    private Switch distanceSwitch;
    private String rideKey;
    private String chatKey;
    private String groupKey;
    /**
     * Number of in-app notifications not marked READ, filled by loadUnreadNotificationCount before
     * the action-bar badge is set up. With none it stays 0 and the badge is not shown.
     */
    private int pendingNotificationCount = 0;
    private String groupImage;
    private String adminName;
    private String adminPhoneNo;
    private LinearLayout loadingLayout;
    private TextView bannerTextView;
    private LinearLayout upcomingLayout;
    private LinearLayout bannerLayout;
    private LinearLayout groupsLayout;
    /**
     * Pending ride requests shown by rideRequestsListAdapter; loadRides clears and refills this
     * list in place.
     */
    private ArrayList<BookingDetails> bookingDetailsList;
    private ArrayList<UpcomingRide> upcomingRides;
    /**
     * Text typed into a chat row. The send button sets it, queueChatUpdates encrypts it for the
     * server payload, and insertChatRecords stores it locally as typed.
     */
    private String messageText;
    /**
     * Holds the coins value from the latest profile reply, set by updateUserDetails; pageIndex on
     * the next line holds message_count from the same reply.
     */
    private int pageSize;
    private int pageIndex;
    private Switch toggleSwitch;
    /**
     * UTC timestamp in yyyy-MM-dd HH:mm:ss.SSS form, set by the chat send button. It goes into the
     * outgoing JSON and the local chat rows, and parseDeliveryStatus later matches rows on it.
     */
    private String chatDateTime;
    /**
     * True while the new-group banner is pulled up by collapseHeader. The floating button reads it
     * to choose between collapseHeader and hideBanner.
     */
    private boolean bannerVisible;
    /**
     * Count of past rides from loadPastRides; the same number is shown in totalRidesTextView.
     */
    private int retryCount = 0;
    /**
     * Set by loadOwnerDetails from the first owner row. userPhone keys most queries and request
     * parameters, so it is null until that call has run. senderProfileImg is the file-name part of
     * profileImageUrl.
     */
    private String userPhone, profileImageUrl, senderProfileImg, ownerName;
    private ArrayList<AvailableRideItem> newRides;
    /**
     * Despite the name, this holds the ongoing rides that loadOngoingRides reads, and it backs
     * cancelledAdapter on ongoingRidesRecyclerView.
     */
    private ArrayList<RideData> cancelledItems;
    private RideAdapter cancelledAdapter;
    /**
     * completedLayout wraps the past-rides block. cancelledLayout wraps the block with id
     * new_rides, which loadAvailableRides reveals.
     */
    private LinearLayout completedLayout, cancelledLayout;
    private String selectedGroupKey;
    /**
     * loadSenderProfileImage stores the chat's sender_profile_img here. The send button then
     * passes it to insertChatRecords as the sender image.
     */
    private String bookingDate;
    /**
     * Reused as a text buffer. fetchRideRequests, fetchRides and requestGroupUpdates each reset it
     * to an empty string, then store their reply in it before parsing.
     */
    private String bookingTime;
    private ArrayList<PastRide> pastRides;
    private PastRidesAdapter pastRidesAdapter;
    /**
     * Despite the name, this carries the encryption key version. encryptValue sets it from the
     * active key row, or to "1" when no row exists. It is sent as encrypt_key_version so the
     * receiver can decrypt with the matching key.
     */
    private String defaultLanguage = "1";
    private StringBuilder chatKeys;
    private String chatUpdateKey;
    private int updateRequestEnabled;
    private String bookingId, simultaneousBookingAllowed;
    private String cancelReason;
    private String chatId;
    private String workingStatus;
    private String onlineStatus;
    TransferUtility transferUtility;
    /**
     * Message type put into every outgoing chat JSON entry. Nothing in this class changes it from
     * 0.
     */
    private int messageType = 0;
    /**
     * Reply context sent with each chat and stored with the local row. After a send, the send
     * button resets the text fields to empty strings and replyingToInd to 0. Before the first send
     * the text fields are null, which String.valueOf in insertChatRecords stores as the text
     * "null".
     */
    private String replyingToUser;
    private String replyingToMsg;
    private int replyingToInd = 0;
    private String senderMsgRplOffset;
    /**
     * File name of the group's image, taken by queueChatUpdates from after the last slash. It is
     * sent as sender_profile_img in group chat entries.
     */
    private String profileImgName;
    /**
     * Built by queueChatUpdates: one chatJson per receiver, collected in chatsArray and wrapped in
     * completedJson under ridersapp_chats_updates_table. SendChatTask posts completedJson.
     */
    private JSONObject chatJson = null;
    private JSONObject completedJson = null;
    private JSONArray chatsArray = null;
    /**
     * Payload pieces built by saveTransaction; all three are rebuilt for every transaction row it
     * sends.
     */
    private JSONArray transactionsArray;
    private JSONObject transactionJson;
    private JSONObject transactionUpdatesJson;
    private String downloadUrl;
    /**
     * Set by queueChatUpdates and read right after it by the send button. It is true for a direct
     * chat, and for a group chat only when the user's own membership row has messaging enabled.
     * When it is false, the message is neither stored nor sent.
     */
    private boolean hasGroupImage = false;

//	Components like Views.....
	private TextView titleText;
//	Database...
	private SQLiteDatabase database;
//	Ride Data...
	private double distanceTravelled;
	/**
	 * Every caller replaces this with an empty builder just before calling processChatUpdate, so
	 * that method always receives an empty string from this class.
	 */
	private StringBuilder chatKeysBuilder;
	/**
	 * Expiry time converted to the device time zone by updateUserDetails. RGroupedListFetchTask
	 * later passes it to checkAccountExpiry.
	 */
	private String expiryDateText;

    /**
     * Reply text of checkChatStatus. Every reply, and every error, leads to the same
     * removePendingChat call.
     */
    private String cancelledStatusValue;
    private TextView headerText;
    /**
     * For a direct chat, the send button puts the other person's name here and their phone in
     * quoteSender. queueChatUpdates reads both as the receiver fields. For group chats both are
     * emptied after that call.
     */
    private String dropLocation;
    private String mediaUrl;
    private RecyclerView cancelledList;
    private String driverId;
    private StringBuilder keysBuild;
    private String keys;
    private String detChatKey;
    private String senderId;
    private TextView statusTextView;
    /**
     * Reset to 0 on each send and passed to insertChatRecords in the messageType position, so
     * sends stored from this screen are type 0.
     */
    private int lastLoadedCount = 0;
    private String quoteSender;
    private String rideGroupName;
    private TextView ridingTextView;
    private String newGroupKey;
    // Local date-time of the last recharge, also stored with the expiry notification
    private String notificationDateTime;
    private double currentSpeed;
    private Switch modeSwitch;
    private String sortTypeSelected;
    private int selectedPosition = 0;

    // Registered in onResume for the "com.tordaren.ridersapp.UserDashboardFragment" broadcast that
    // TordaRenFirebaseMsgService sends on new messages, and for connectivity changes, which need
    // nothing here. A message reloads the recent chats, as ChatFragment's receiver reloads its list.
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts also reach this receiver but fail this action check.
            // loadRecentChats ignores both of its arguments, so a message broadcast simply
            // re-reads the three latest chats.
            if (intent.getAction().equals("com.tordaren.ridersapp.UserDashboardFragment")) {
                loadRecentChats(AppConstantsClass.GeneralConstants.msgInsertAction, 0);
            }
        }
    };

    /**
     * Builds and wires the whole screen, then starts the loading chain. The order matters. The
     * database must be open before any query runs. loadOwnerDetails must run before anything that
     * reads userPhone, ownerName or profileImageUrl. Each list's adapter is created here before
     * any loader that notifies it can run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_dashboard, container, false);

        int screenHeight;
        ImageView backUserDashboardImage, userProfileImage;

        // Screen size in pixels. Only the width is kept in a field, for ChatAdapter.
        Display newDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        newDisplay.getSize(outSize);
        screenWidth = (int) outSize.x;
        screenHeight = (int) outSize.y;

        // Opens or creates the app's private database. Every loader, parser and writer in this
        // class uses this single handle, so it must be set before loadUnreadNotificationCount and
        // loadOwnerDetails run below.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        // downloadProfileImage fetches through S3; the client is set up as in ChatFragment.
        AmazonS3Client s3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(getActivity(),
                decryptValue(AppConstantsClass.GeneralConstants.awsIdentityPoolId), Regions.AP_SOUTH_1));
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
        // downloadProfileImage uses transferUtility to fetch queued images from the S3 bucket.
        transferUtility = new TransferUtility(s3Client, getActivity());

        backUserDashboardImage = view.findViewById(R.id.user_image_back_imageView);
        userProfileImage = view.findViewById(R.id.imageView_user_details);

        // Despite its field name, this block holds the distance-tracking options: distanceSwitch
        // and the Save and Cancel buttons. It starts hidden and slides up when the daily-commute
        // switch is turned on.
        ongoingRidesBlock = view.findViewById(R.id.ride_options_linear_block);
        ongoingRidesBlock.setVisibility(View.GONE);
        distanceSwitch = view.findViewById(R.id.enable_disable_distance_travelled_switch);

        //load toolbar
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        // The navigation icon only finishes the hosting activity.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        // Context.getColor(int) exists only from API 23, so older devices get a fixed white title
        // instead.
        if (Build.VERSION.SDK_INT >= 23) {
            myToolbar.setTitleTextColor(getActivity().getColor(R.color.colorPrimary));
        } else
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Context.getDrawable(int) needs API 21. Below that, a ColorDrawable of the same blue hex
        // is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getActivity().getDrawable(R.color.colorBlueTheme4));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }

        // Window.setStatusBarColor needs API 21. The translucent-status flag must be cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, or the color is not drawn.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorBlueTheme4Dark));
        }

        //init toolbar items and values
        View mCustomView = (View) getLayoutInflater().inflate(R.layout.chat_action_bar_layout, null);
        // The action bar uses a custom view shared with the chat screens. Here the logo and the
        // second title are hidden, leaving only the app name and the notification bell.
        ImageView bikeLogoImage = mCustomView.findViewById(R.id.chat_activity_actionbar_image1);
        bikeLogoImage.setVisibility(View.GONE);
        TextView subtitleTextView = mCustomView.findViewById(R.id.chat_activity_actionbar_appName);
        TextView appTitleTextView = mCustomView.findViewById(R.id.chat_activity_actionbar_subtitle);
        appTitleTextView.setVisibility(View.GONE);
        TextView countTextView = mCustomView.findViewById(R.id.notification_bell_count_textView);
        // Must run before the check below, which reads pendingNotificationCount. Only a positive
        // count shows the bold badge.
        loadUnreadNotificationCount();
        if (pendingNotificationCount > 0) {
            countTextView.setText(String.valueOf(pendingNotificationCount));
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setTypeface(Typeface.DEFAULT_BOLD);
            countTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        }
        ImageView bellImage = mCustomView.findViewById(R.id.notification_bell_imageView);
        bellImage.setVisibility(View.VISIBLE);
        subtitleTextView.setText("TrailPack");
        subtitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(mCustomView);

        // Opening the notifications screen finishes this activity, as the other navigation clicks
        // in this method also do.
        bellImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inAppNotificationsIntent = new Intent(getActivity(), InAppNotificationsActivity.class);
                startActivity(inAppNotificationsIntent);
                getActivity().finish();
            }
        });

        // Sets userPhone, ownerName, profileImageUrl and senderProfileImg. The profile image load
        // and the name label just below read them, as do syncTransactions, the server requests and
        // the distance-switch queries.
        loadOwnerDetails();

        // Every section block starts hidden and shifted 200 px left. Each loader later animates
        // its block back to 0 and shows it after its own delay: 100 ms for groups, 200 ms for
        // chats, 300 ms for ongoing, 400 ms for upcoming, 500 ms for past and 600 ms for available
        // rides. This staggers their entrance.
        groupsLayout = view.findViewById(R.id.user_groups_linearLayout_block);
        groupsLayout.setVisibility(View.GONE);
        groupsLayout.animate().translationX(-200);

        chatsBlock = view.findViewById(R.id.chat_room_status_linearLayout_block);
        chatsBlock.setVisibility(View.GONE);
        chatsBlock.animate().translationX(-200);

        // newRidesBlock wraps the ongoing-rides section, which loadOngoingRides reveals.
        newRidesBlock = view.findViewById(R.id.ongoing_rides_linearLayout_block);
        newRidesBlock.setVisibility(View.GONE);
        newRidesBlock.animate().translationX(-200);

        upcomingLayout = view.findViewById(R.id.upcoming_rides_linearLayout_block);
        upcomingLayout.setVisibility(View.GONE);
        upcomingLayout.animate().translationX(-200);

        completedLayout = view.findViewById(R.id.past_rides_linearLayout_block);
        completedLayout.setVisibility(View.GONE);
        completedLayout.animate().translationX(-200);

        // cancelledLayout wraps the available-rides section (id new_rides), which
        // loadAvailableRides reveals.
        cancelledLayout = view.findViewById(R.id.new_rides_linearLayout_block);
        cancelledLayout.setVisibility(View.GONE);
        cancelledLayout.animate().translationX(-200);

        distanceTravelledUnit = view.findViewById(R.id.speed_unit_textView);
        totalDistanceUnit = view.findViewById(R.id.distance_unit_textView);

        totalRidesTextView = view.findViewById(R.id.total_rides_textView);

        // Glide crops to fill, caches both the source and the resized image on disk, keeps memory
        // caching on, and shows the placeholder until loading ends.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder);

        userProfileImage.setClipToOutline(true);
        Glide.with(RideDashboardFragment.this).load(profileImageUrl).apply(options).into(userProfileImage);

        TextView profileName = view.findViewById(R.id.textView_rider_name);
        profileName.setText(ownerName);

        groups = new ArrayList<>();
        // Each list is horizontal, with a default animator whose change animation lasts 250 ms.
        // Nested scrolling is turned off so the outer NestedScrollView handles vertical scrolling.
        groupsRecyclerView = (RecyclerView) view.findViewById(R.id.user_groups_recyclerView);
        LinearLayoutManager linearLayoutManagerGroups = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        groupsRecyclerView.setLayoutManager(linearLayoutManagerGroups);
        RecyclerView.ItemAnimator groupsItemAnimator = new DefaultItemAnimator();
        groupsRecyclerView.setItemAnimator(groupsItemAnimator);
        groupsItemAnimator.setChangeDuration(250);
        groupsRecyclerView.setItemAnimator(groupsItemAnimator);
        groupsAdapter = new GroupListAdapter(getActivity(), groups);
        groupsRecyclerView.setAdapter(groupsAdapter);
        groupsRecyclerView.setNestedScrollingEnabled(false);

        // Gives the outer scroll view focus within its parent and scrolls it to the top. The same
        // focus calls are repeated after each later list is set up.
        NestedScrollView parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);
        parentScroller.smoothScrollTo(0,0);

        // Loading overlay, shown until a server callback slides it 2000 px down over 1500 ms and
        // sets it GONE after 500 ms.
        loadingLayout = view.findViewById(R.id.activity_progressBar_linearBlock);
        loadingLayout.setVisibility(View.VISIBLE);

        // Sends every unsynced transaction, then refreshes the profile. It needs userPhone and
        // ownerName, which is why it follows loadOwnerDetails.
        syncTransactions();

        //init Chats
        chatItems = new ArrayList<>();
        chatsRecyclerView = (RecyclerView) view.findViewById(R.id.top_three_chats_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        chatsRecyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        chatsRecyclerView.setItemAnimator(itemAnimator);
        itemAnimator.setChangeDuration(250);
        chatsRecyclerView.setItemAnimator(itemAnimator);
        // Draws one dash per chat under the list and highlights the one in view; see
        // PageIndicatorDecoration.
        chatsRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        chatAdapter = new ChatAdapter(getActivity(), chatItems);
        chatsRecyclerView.setAdapter(chatAdapter);
        chatsRecyclerView.setNestedScrollingEnabled(false);
        parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);
        parentScroller.smoothScrollTo(0,0);

        // LinearSnapHelper settles the list with the nearest item centred after a fling.
        LinearSnapHelper newLinearSnapHelperForChat = new LinearSnapHelper();
        newLinearSnapHelperForChat.attachToRecyclerView(chatsRecyclerView);

        //view profile
        viewProfile = view.findViewById(R.id.view_profile_textView);
        viewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userProfileIntent = new Intent(getActivity(), UserProfile.class);
                startActivity(userProfileIntent);
                getActivity().finish();
            }
        });

        // Hidden until loadRides finds at least one pending request.
        requestsBlock = view.findViewById(R.id.requests_block_linear);
        requestsBlock.setVisibility(View.GONE);

        // newRides backs newRidesAdapter and is filled by loadAvailableRides.
        // newAvailableRidesText is the empty-state label that loadAvailableRides shows when no
        // ride matches.
        newRides = new ArrayList<>();
        newAvailableRidesText = view.findViewById(R.id.new_available_rides_textView);
        newAvailableRidesText.setVisibility(View.GONE);
        newRidesRecyclerView = (RecyclerView) view.findViewById(R.id.new_rides_recyclerView);
        LinearLayoutManager linearLayoutNewRidesManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        newRidesRecyclerView.setLayoutManager(linearLayoutNewRidesManager);
        RecyclerView.ItemAnimator newRidesItemAnimator = new DefaultItemAnimator();
        newRidesRecyclerView.setItemAnimator(newRidesItemAnimator);
        newRidesItemAnimator.setChangeDuration(250);
        newRidesRecyclerView.setItemAnimator(newRidesItemAnimator);
        newRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        newRidesAdapter = new AvailableRidesAdapter(getActivity(), newRides);
        newRidesRecyclerView.setAdapter(newRidesAdapter);
        newRidesRecyclerView.setNestedScrollingEnabled(false);
        parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        LinearSnapHelper newLinearSnapHelperForNewRides = new LinearSnapHelper();
        newLinearSnapHelperForNewRides.attachToRecyclerView(newRidesRecyclerView);

        // Empty-state label that loadPastRides shows when no past ride matches.
        pastRidesTextView = view.findViewById(R.id.past_rides_textView);
        pastRidesTextView.setVisibility(View.GONE);

        pastRides = new ArrayList<>();
        pastRidesRecyclerView = (RecyclerView) view.findViewById(R.id.past_rides_recyclerView);
        LinearLayoutManager linearLayoutPastRidesManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        pastRidesRecyclerView.setLayoutManager(linearLayoutPastRidesManager);
        RecyclerView.ItemAnimator past_rides_list_animator = new DefaultItemAnimator();
        pastRidesRecyclerView.setItemAnimator(past_rides_list_animator);
        past_rides_list_animator.setChangeDuration(250);
        pastRidesRecyclerView.setItemAnimator(past_rides_list_animator);
        pastRidesAdapter = new PastRidesAdapter(getActivity(), pastRides);
        pastRidesRecyclerView.setAdapter(pastRidesAdapter);
        pastRidesRecyclerView.setNestedScrollingEnabled(false);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        pastRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());

        LinearSnapHelper newSnapHelperPastRides = new LinearSnapHelper();
        newSnapHelperPastRides.attachToRecyclerView(pastRidesRecyclerView);

        // Empty-state label that loadUpcomingRides shows when no upcoming ride matches.
        futureRidesTextView = view.findViewById(R.id.upcoming_available_rides_textView);
        futureRidesTextView.setVisibility(View.GONE);

        upcomingRides = new ArrayList<>();
        upcomingRidesRecyclerView = (RecyclerView) view.findViewById(R.id.upcoming_rides_recyclerView);
        LinearLayoutManager linearLayoutUpcomingRidesManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        upcomingRidesRecyclerView.setLayoutManager(linearLayoutUpcomingRidesManager);
        RecyclerView.ItemAnimator future_rides_list_animator = new DefaultItemAnimator();
        upcomingRidesRecyclerView.setItemAnimator(future_rides_list_animator);
        future_rides_list_animator.setChangeDuration(250);
        upcomingRidesRecyclerView.setItemAnimator(future_rides_list_animator);
        upcomingRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        upcomingRidesListAdapter = new GroupAdapter(getActivity(), upcomingRides);
        upcomingRidesRecyclerView.setAdapter(upcomingRidesListAdapter);
        upcomingRidesRecyclerView.setNestedScrollingEnabled(false);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        LinearSnapHelper newSnapHelperFutureRides = new LinearSnapHelper();
        newSnapHelperFutureRides.attachToRecyclerView(upcomingRidesRecyclerView);


        // Empty-state label that loadOngoingRides shows when no ride is running today.
        ongoingRidesTextView = view.findViewById(R.id.ongoing_available_rides_textView);
        ongoingRidesTextView.setVisibility(View.GONE);

        // cancelledItems and cancelledAdapter serve the ongoing-rides list, which loadOngoingRides
        // fills.
        cancelledItems = new ArrayList<>();
        ongoingRidesRecyclerView = (RecyclerView) view.findViewById(R.id.ongoing_rides_recyclerView);
        LinearLayoutManager linearLayoutManagerOngoingRidesManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        ongoingRidesRecyclerView.setLayoutManager(linearLayoutManagerOngoingRidesManager);
        RecyclerView.ItemAnimator ongoing_rides_list_animator = new DefaultItemAnimator();
        ongoingRidesRecyclerView.setItemAnimator(ongoing_rides_list_animator);
        ongoing_rides_list_animator.setChangeDuration(250);
        ongoingRidesRecyclerView.setItemAnimator(ongoing_rides_list_animator);
        ongoingRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        cancelledAdapter = new RideAdapter(getActivity(), cancelledItems);
        ongoingRidesRecyclerView.setAdapter(cancelledAdapter);
        ongoingRidesRecyclerView.setNestedScrollingEnabled(false);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        LinearSnapHelper newSnapHelperOngoingRides = new LinearSnapHelper();
        newSnapHelperOngoingRides.attachToRecyclerView(ongoingRidesRecyclerView);

        // Ride requests list. fetchRideRequests below fills it through saveRideRequests and
        // loadRides.
        bookingDetailsList = new ArrayList<>();
        rideRequestsRecyclerView = (RecyclerView) view.findViewById(R.id.ride_requests_recyclerView);
        LinearLayoutManager linearLayoutManagerRequestsManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rideRequestsRecyclerView.setLayoutManager(linearLayoutManagerRequestsManager);
        RecyclerView.ItemAnimator requests_list_animator = new DefaultItemAnimator();
        rideRequestsRecyclerView.setItemAnimator(requests_list_animator);
        requests_list_animator.setChangeDuration(250);
        rideRequestsRecyclerView.setItemAnimator(requests_list_animator);
        rideRequestsRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        rideRequestsListAdapter = new RideRequestsAdapter(getActivity(), bookingDetailsList);
        rideRequestsRecyclerView.setAdapter(rideRequestsListAdapter);
        rideRequestsRecyclerView.setNestedScrollingEnabled(false);
        parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        LinearSnapHelper newSnapHelperRequests = new LinearSnapHelper();
        newSnapHelperRequests.attachToRecyclerView(rideRequestsRecyclerView);
        // Asks the server for requests on every ride the user administers. "All" goes as
        // groupChatKey. adminGroupKeys goes as a quoted, comma-separated key list in parentheses,
        // or as an empty string when the user administers no current ride. The endpoint URL is a
        // decrypted constant.
        String requestsToFetch = "All";
        String adminGroupKeys = getAdminGroupKeys();
        String selectQuery = decryptValue(AppConstantsClass.ServerQueries.newRideRequestCheckQuery);
        fetchRideRequests(requestsToFetch, adminGroupKeys, selectQuery);

        TextView seeAllChatsLink = view.findViewById(R.id.see_all_chats_textView);
        // Each see-all link starts its target screen and finishes this activity.
        seeAllChatsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllChatsIntent = new Intent(getActivity(), MainHomeActivity.class);
                seeAllChatsIntent.putExtra("callNextFragment", "ChatFragment");
                startActivity(seeAllChatsIntent);
                getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                getActivity().finish();
            }
        });

        TextView seeAllGroupsLink = view.findViewById(R.id.see_all_groups_textView);
        seeAllGroupsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllGroupsIntent = new Intent(getActivity(), AllGroupsActivity.class);
                startActivity(seeAllGroupsIntent);
                getActivity().finish();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        bannerLayout = (LinearLayout) view.findViewById(R.id.new_group_linear);
        bannerTextView = (TextView) view.findViewById(R.id.new_group_text);
        bannerTextView.setVisibility(View.GONE);
        // The floating button toggles the new-group banner. collapseHeader slides it up and shows
        // its label; hideBanner undoes both.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bannerVisible) {
                    collapseHeader();
                } else {
                    hideBanner();
                }
            }
        });
        newGroup = (ImageButton) view.findViewById(R.id.new_group);
        // Starting group creation first resets the banner, then opens GetNewGroupDetails with the
        // registered group type in keyGroupType.
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //collapse new group header banner
                hideBanner();

                Intent getNewGroupDetailsIntent = new Intent(getActivity(), GetNewGroupDetails.class);
                Bundle getNewGroupDetailsBundle = new Bundle();
                getNewGroupDetailsBundle.putString("keyGroupType", AppConstantsClass.GeneralConstants.registeredGroupType);
                getNewGroupDetailsIntent.putExtras(getNewGroupDetailsBundle);
                startActivity(getNewGroupDetailsIntent);
                getActivity().finish();
            }
        });

        //see all available rides
        TextView seeAllAvailableRidesLink = view.findViewById(R.id.see_all_rides_textView);
        // All four ride links open AllRidesActivity with the "All" group key and a page index in
        // keyViewPage: 0 for all available rides, 1 for upcoming, 2 for new and 3 for past.
        TextView seeUpcomingRidesLink = view.findViewById(R.id.see_all_upcoming_rides_textView);
        TextView seePastRidesLink = view.findViewById(R.id.see_all_past_rides_textView);
        TextView seeNewRidesLink = view.findViewById(R.id.see_all_new_rides_textView);
        TextView seeAllRideRequests = view.findViewById(R.id.all_ride_requests_textView);

        // view types of rides
        seeAllAvailableRidesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllAvailableRidesIntent = new Intent(getActivity(), AllRidesActivity.class);
                Bundle newRidesViewBundle = new Bundle();
                newRidesViewBundle.putString("keyCallingFrom", "UserDashboardFrag");
                newRidesViewBundle.putString("keyMainGroupKey", "All");
                newRidesViewBundle.putString("keyViewPage", "0");
                seeAllAvailableRidesIntent.putExtras(newRidesViewBundle);

                startActivity(seeAllAvailableRidesIntent);
                getActivity().finish();
            }
        });
        // view upcoming rides
        seeUpcomingRidesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllUpcomingRidesIntent = new Intent(getActivity(), AllRidesActivity.class);
                Bundle upcomingRidesViewBundle = new Bundle();
                upcomingRidesViewBundle.putString("keyCallingFrom", "UserDashboardFrag");
                upcomingRidesViewBundle.putString("keyMainGroupKey", "All");
                upcomingRidesViewBundle.putString("keyViewPage", "1");
                seeAllUpcomingRidesIntent.putExtras(upcomingRidesViewBundle);

                startActivity(seeAllUpcomingRidesIntent);
                getActivity().finish();

            }
        });
        // view past rides
        seePastRidesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllPastRidesIntent = new Intent(getActivity(), AllRidesActivity.class);
                Bundle pastRidesViewBundle = new Bundle();
                pastRidesViewBundle.putString("keyCallingFrom", "UserDashboardFrag");
                pastRidesViewBundle.putString("keyMainGroupKey", "All");
                pastRidesViewBundle.putString("keyViewPage", "3");
                seeAllPastRidesIntent.putExtras(pastRidesViewBundle);

                startActivity(seeAllPastRidesIntent);
                getActivity().finish();
            }
        });
        //view all new rides
        seeNewRidesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllNewRidesIntent = new Intent(getActivity(), AllRidesActivity.class);
                Bundle newRidesViewBundle = new Bundle();
                newRidesViewBundle.putString("keyCallingFrom", "UserDashboardFrag");
                newRidesViewBundle.putString("keyMainGroupKey", "All");
                newRidesViewBundle.putString("keyViewPage", "2");
                seeAllNewRidesIntent.putExtras(newRidesViewBundle);

                startActivity(seeAllNewRidesIntent);
                getActivity().finish();
            }
        });
        //view all ride requests
        seeAllRideRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllRequestsIntent = new Intent(getActivity(), RideRequestsAll.class);
                startActivity(seeAllRequestsIntent);
                getActivity().finish();
            }
        });

        //check for group updates
        requestGroupUpdates("checkGroupUpdates", userPhone, decryptValue(AppConstantsClass.ServerQueries.refreshGroupMembersQuery));
        // The group-update request just above starts the main refresh. A reply goes to
        // parseGroupJson, which updates member rows and then loads groups, chats and rides. A
        // failure loads everything from local tables and shows a connection toast. This next call
        // checks the user's own live-location shares and asks the server to end each one whose end
        // time has passed.
        refreshLocationShares();

        //init distance travelled controls
        DecimalFormat formatter = new DecimalFormat("#.##");

        // The formatter above prints at most two decimals with no trailing zeros: 3.14159 prints
        // as 3.14 and 12.5 as 12.5. Only settings row 1 is read. distance_miles = 1 selects miles
        // and mph; any other value, or a missing row, selects KM and kmph.
        Cursor pullSettingsOptionsCursor = database.rawQuery("SELECT * FROM ridersapp_settings_table WHERE _id = 1;", null);

        if (pullSettingsOptionsCursor.getCount() > 0) {

            //extract cursor
            pullSettingsOptionsCursor.moveToFirst();
            int appSettingsId = pullSettingsOptionsCursor.getInt(pullSettingsOptionsCursor.getColumnIndexOrThrow("distance_miles"));

            if (appSettingsId == 1) {
                //set distances in miles

                totalDistanceUnit.setText("Miles");
                // Stored distances are treated as metres: 5000 gives 5000 / 1609.344 = 3.11 miles,
                // or 5 in the KM branch.
                double convertedDistanceTravelled = (double) getTotalDistance() / 1609.344d;
                TextView totalDistanceTextView = view.findViewById(R.id.total_distance_travelled_textView);
                totalDistanceTextView.setText(String.valueOf(formatter.format(convertedDistanceTravelled)));

                distanceTravelledUnit.setText("mph");
                // Stored speeds are treated as metres per second: 10 m/s times 2.237 shows 22.37
                // mph, and times 3.6 in the KM branch shows 36 kmph.
                double convertedTopSpeed = (double) getTopSpeed() * 2.237d;
                TextView topSpeedTextView = view.findViewById(R.id.top_speed_textView);
                topSpeedTextView.setText(String.valueOf(formatter.format(convertedTopSpeed)));
            } else {
                //set distances in KM

                totalDistanceUnit.setText("KM");
                double convertedDistanceTravelled = (double) getTotalDistance() / 1000d;
                TextView totalDistanceTextView = view.findViewById(R.id.total_distance_travelled_textView);
                totalDistanceTextView.setText(String.valueOf(formatter.format(convertedDistanceTravelled)));

                distanceTravelledUnit.setText("kmph");
                double convertedTopSpeed = (double) getTopSpeed() * 3.6d;
                TextView topSpeedTextView = view.findViewById(R.id.top_speed_textView);
                topSpeedTextView.setText(String.valueOf(formatter.format(convertedTopSpeed)));

            }

        } else {
            // With no settings row, the display is the same KM and kmph as the non-miles branch.
            totalDistanceUnit.setText("KM");
            double convertedDistanceTravelled = (double) getTotalDistance() / 1000d;
            TextView totalDistanceTextView = view.findViewById(R.id.total_distance_travelled_textView);
            totalDistanceTextView.setText(String.valueOf(formatter.format(convertedDistanceTravelled)));

            distanceTravelledUnit.setText("kmph");

            double convertedTopSpeed = (double) getTopSpeed() * 3.6d;
            TextView topSpeedTextView = view.findViewById(R.id.top_speed_textView);
            topSpeedTextView.setText(String.valueOf(formatter.format(convertedTopSpeed)));
        }

        LinearLayout distanceTravelledBlock = view.findViewById(R.id.distance_travelled_linear);
        distanceTravelledBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent distanceRideListIntent = new Intent(getActivity(), DistanceRideLevelList.class);
                startActivity(distanceRideListIntent);
                getActivity().finish();
            }
        });

        // The commute switch and distanceSwitch start checked only when a distance-control row
        // exists for this user under the daily-commute key. Both are set before the listener below
        // is attached, so this start-up state runs no listener code.
        Switch dailyMorningEveningControl = view.findViewById(R.id.daily_commute_switch);
        String checkDistanceTableQuery = "SELECT * FROM ridersapp_distance_travelled_ctrl_table WHERE owner_phone = ? AND ride_group_chat_key = ?;";
        Cursor distanceTableExistsCursor = database.rawQuery(checkDistanceTableQuery,
                new String[]{String.valueOf(userPhone), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType)});
        if (distanceTableExistsCursor.getCount() > 0) {
            distanceSwitch.setChecked(true);
            dailyMorningEveningControl.setChecked(true);
        } else {
            distanceSwitch.setChecked(false);
            dailyMorningEveningControl.setChecked(false);
        }

        dailyMorningEveningControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //request to check whether app can access device location
                if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    // The permission request is only issued here. The code below runs at once,
                    // whatever the user later answers.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            123);
                }

                // Turning commute on slides up the options panel and hides the floating button and
                // the new-group button until the panel closes.
                if (isChecked) {
                    //show distance travelled controls

                    Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_up);
                    ongoingRidesBlock.startAnimation(bottomUp);
                    ongoingRidesBlock.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                    newGroup.setVisibility(View.GONE);

                } else {
                    //remove distance travelled controls

                    Animation topDown = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_down);
                    // Turning commute off slides the panel away, unchecks distanceSwitch, and
                    // deletes every distance-control row through clearDistanceTable.
                    ongoingRidesBlock.startAnimation(topDown);
                    ongoingRidesBlock.setVisibility(View.GONE);
                    distanceSwitch.setChecked(false);

                    clearDistanceTable();
                    fab.setVisibility(View.VISIBLE);
                    newGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        // Cancel unchecks the commute switch. If the switch was on, that also fires the listener's
        // off branch, which clears the control table as well.
        Button cancelDistanceTravelledRideOptions = (Button) view.findViewById(R.id.cancel_ride_options);
        cancelDistanceTravelledRideOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation topDown = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_down);
                ongoingRidesBlock.startAnimation(topDown);
                ongoingRidesBlock.setVisibility(View.GONE);
                dailyMorningEveningControl.setChecked(false);
                fab.setVisibility(View.VISIBLE);
                newGroup.setVisibility(View.VISIBLE);
            }
        });
        // Save with distanceSwitch on adds a control row, makes sure the lifetime and today's
        // distance rows exist, and starts DistanceTravelledService. With distanceSwitch off, the
        // control table is cleared instead. In both cases the buttons come back and the panel
        // slides down.
        Button saveDistanceTravelledRideOptions = (Button) view.findViewById(R.id.save_ride_options);
        saveDistanceTravelledRideOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (distanceSwitch.isChecked()) {

                    //add distance controls to database and start calling service

                    insertDistanceControl();
                    ensureDistanceRecords();
                    //start distance travelled service
                    Intent distanceTravelledServiceIntent = new Intent(getActivity(), DistanceTravelledService.class);
                    DistanceTravelledService distanceTravelledService = new DistanceTravelledService(getActivity());
                    distanceTravelledService.isServiceRunning(DistanceTravelledService.class);
                    // startForegroundService exists from API 26 and requires the service to call
                    // startForeground shortly after it starts, or the system raises an error.
                    // Below API 26 the service is started with startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        getActivity().startForegroundService(distanceTravelledServiceIntent);
                    } else {
                        getActivity().startService(distanceTravelledServiceIntent);
                    }
                } else {
                    clearDistanceTable();
                }

                fab.setVisibility(View.VISIBLE);
                newGroup.setVisibility(View.VISIBLE);

                Animation topDown = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_down);
                ongoingRidesBlock.startAnimation(topDown);
                ongoingRidesBlock.setVisibility(View.GONE);
            }
        });
        return view;
    }

    // Loads and saves ride, group and transaction data from the local database.

    @Override
    public void onPause() {
        // Pairs with onResume, so the receiver only hears broadcasts while the fragment is
        // resumed. One unregisterReceiver call removes both filters registered for this receiver.
        super.onPause();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered twice: once for the app's own chat broadcast action and
        // once for the connectivity action.
        IntentFilter filter = new IntentFilter("com.tordaren.ridersapp.UserDashboardFragment");
        getActivity().registerReceiver(connectivityReceiver, filter);
        IntentFilter filter1 = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getActivity().registerReceiver(connectivityReceiver, filter1);
    }

    /**
     * Fills the groups strip with up to five of the user's memberships in registered groups. Owned
     * groups come first because group_owner_ind sorts descending: a user owning 2 groups and a
     * member of 6 others sees the 2 owned and 3 others. The block is revealed after 100 ms even
     * with no rows, and the recent chats are reloaded at the end in both cases.
     */
    private void loadGroups(){
        groups.clear();
        String rawQuery = "SELECT * FROM ridersapp_group_members_table_local" +
                " WHERE phoneno = '" + userPhone + "' AND group_type = '" + AppConstantsClass.GeneralConstants.registeredGroupType + "' ORDER BY " +
                "group_owner_ind DESC LIMIT 5;";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            GroupItem item;
            while (rideCursor.moveToNext()){
                String phoneNo = rideCursor.getString(rideCursor.getColumnIndexOrThrow("phoneno"));
                String riderName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("user_name"));

                int OwnerInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("group_owner_ind"));
                String createdDate = rideCursor.getString(rideCursor.getColumnIndexOrThrow("created_date"));

                String address = rideCursor.getString(rideCursor.getColumnIndexOrThrow("address"));

                double lat = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("address_latitude"));
                double lng = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("address_longitude"));
                String groupEmailId = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_email"));

                String contactPerson = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_contact_name"));
                String contactPersonNo = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_contact_no"));
                int publicInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("public_ind"));
                String surroundingDetails = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_description"));

                int adminInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("admin_ind"));
                int msgEnabled = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("msg_enabled"));

                String groupName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_name"));
                String groupKey = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_chatkey"));
                String gpImgUrl = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_image"));
                // GroupItem keeps only the name, chat key, image and owner flag out of these
                // columns.
                item = new GroupItem(phoneNo, riderName, createdDate, address, groupEmailId, contactPerson, contactPersonNo, surroundingDetails, groupName, groupKey, gpImgUrl, OwnerInd, publicInd, adminInd, msgEnabled, lat, lng);
                groups.add(item);
            }
            groupsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    groupsLayout.animate().translationX(0);
                    groupsLayout.setVisibility(View.VISIBLE);
                }
            }, 100);
            groupsAdapter.notifyDataSetChanged();
            groupsRecyclerView.scrollToPosition(0);
        } else {
            groupsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    groupsLayout.animate().translationX(0);
                    groupsLayout.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
        loadRecentChats(AppConstantsClass.GeneralConstants.msgFullLoadAction, 0);
    }


    /**
     * Pulls the banner up by the standard_55 dimension and shows its label. bannerVisible then
     * lets the floating button undo this with hideBanner.
     */
    private void collapseHeader(){
        bannerVisible = true;
        bannerLayout.animate().translationY(-(getResources().getDimension(R.dimen.standard_55)));
        bannerTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends each transaction row with sync_status 0, oldest first by transaction_date_time, one
     * request per row through saveTransaction. A row is marked synced only when its upload answers
     * "done", so failed rows are sent again on the next run. The profile refresh task then starts
     * whether or not any row was found.
     */
    private void syncTransactions(){
        String rawQuery = "SELECT * FROM ridersapp_transaction_table" +
                " WHERE sync_status = 0" + " ORDER BY datetime(transaction_date_time) ASC;";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            while (rideCursor.moveToNext()){
                String userEmailId = rideCursor.getString(rideCursor.getColumnIndexOrThrow("user_email_id"));
                String transactionNo = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_no"));
                String tordarenRef = rideCursor.getString(rideCursor.getColumnIndexOrThrow("tordaren_ref"));
                String transactionDateTime = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_date_time"));
                String transactionType = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_type"));
                String transactionStatus = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_status"));
                String failureReason = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_failure_reason"));


                double transactionAmount = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("transaction_amount"));
                double discountAmount = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("transaction_discount_amount"));
                double discountPercentage = rideCursor.getDouble(rideCursor.getColumnIndexOrThrow("transaction_discount_percentage"));

                int offerAppliedInd = rideCursor.getInt(rideCursor.getColumnIndexOrThrow("transaction_offer_applied_ind"));
                String offerType = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_offer_type"));
                String offerCode = rideCursor.getString(rideCursor.getColumnIndexOrThrow("transaction_offer_code"));
                saveTransaction(userEmailId, transactionNo, tordarenRef, transactionAmount, transactionType, transactionStatus, failureReason, discountAmount,
                        discountPercentage, transactionDateTime, offerAppliedInd, offerType, offerCode);
            }
            new SyncTransactionsTask().execute(userPhone, decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery));
        } else {
            new SyncTransactionsTask().execute(userPhone, decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery));
        }
    }

    /**
     * Despite the name, this loads pending ride requests. It collects the chat keys of rides the
     * user administers that start today or later, then lists every row in those rides with
     * admin_accepted = 0. Dates are yyyy-MM-dd text, which compares in calendar order, so the >=
     * on ride_start_date works as a date test.
     */
    private void loadRides(){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date today = new Date(calendar.getTimeInMillis());
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
        bookingDetailsList.clear();
        String rawQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = '" + userPhone +
                "' AND ride_start_date >= '" + todayDate + "' AND admin_ind = 1;";
        Cursor requestCursor = null;
        Cursor adminCursor = database.rawQuery(rawQuery, null);
        String chatKeys;
        ArrayList<String> chatKeyArgs = new ArrayList<>();
        // Adds one ? placeholder per admin ride and puts the keys in chatKeyArgs in the same
        // order. For keys A and B the clause becomes (?,?) with the arguments [A, B].
        if (adminCursor.getCount() > 0) {
            StringBuilder keysBuilder = new StringBuilder();
            while (adminCursor.moveToNext()) {
                String chatKey = adminCursor.getString(adminCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                keysBuilder.append(",");
                keysBuilder.append("?");
                chatKeyArgs.add(String.valueOf(chatKey));
            }
            // turns ",?,?" into "(?,?)" for the IN clause
            chatKeys = keysBuilder.append(")").toString().replaceFirst(",", "(");
        } else {
            chatKeys = "";
        }
        // With no admin rides, no request query runs, requestCursor stays null and the requests
        // block is hidden.
        if (!chatKeys.isEmpty()) {
            String requestQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE admin_accepted = 0 AND ride_group_chatkey IN "
                    + chatKeys + ";";
            try {
                requestCursor = database.rawQuery(requestQuery, chatKeyArgs.toArray(new String[0]));
            } catch (SQLException ignored) {

            }
        }
        if (requestCursor != null && requestCursor.getCount() > 0) {
            while (requestCursor.moveToNext()) {
                String name = requestCursor.getString(requestCursor.getColumnIndexOrThrow("user_name"));
                String phoneNo = requestCursor.getString(requestCursor.getColumnIndexOrThrow("phoneno"));
                String startDate = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_end_time"));
                String rideDuration = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_duration"));
                String costPerPerson = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_exclusions"));
                int ridersCount = requestCursor.getInt(requestCursor.getColumnIndexOrThrow("riders_count"));
                String rideGroupName = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupKey = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = requestCursor.getString(requestCursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = requestCursor.getString(requestCursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = requestCursor.getString(requestCursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = requestCursor.getString(requestCursor.getColumnIndexOrThrow("main_group_key"));
                // BookingDetails stores its arguments by position, so its field names do not match
                // their contents. startDate lands in dropAddress, start time in endDate, end date
                // in dropTime and end time in duration. Duration lands in costPerPerson, cost in
                // costPerPerson2, ride group name in groupChatKey and ride chat key in endDate2.
                // The adapter reads them back in the same order.
                BookingDetails details = new BookingDetails(name, phoneNo, startDate, startTime, endDate, endTime, rideDuration,
                        costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName, rideGroupKey, rideGroupImage,
                        mainGroupImage, ridersCount, mainGroupName, mainGroupKey);
                bookingDetailsList.add(details);
            }
            requestsBlock.setVisibility(View.VISIBLE);
            rideRequestsListAdapter.notifyDataSetChanged();
        } else {
            requestsBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Highest top_speed among the user's distance rows, taken from the first row of a descending
     * sort; 0 when there are no rows.
     */
    private double getTopSpeed(){
        double answer = 0;
        String rawQuery = "SELECT * FROM ridersapp_distance_travelled_table" +
                " WHERE owner_phone = '" + userPhone + "'" +
                " ORDER BY top_speed DESC " + ";";
        Cursor viewCursor = database.rawQuery(rawQuery, null);
        if (viewCursor.getCount() > 0) {
            viewCursor.moveToFirst();
            answer = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("top_speed"));
        }
        return answer;
    }

    /**
     * Sum of distance_travelled over all of the user's rows in this table; 0 when there are no
     * rows.
     */
    private double getTotalDistance(){
        double answer = 0;
        String rawQuery = "SELECT * FROM ridersapp_distance_travelled_table" +
                " WHERE owner_phone = '" + userPhone + "';";
        Cursor viewCursor = database.rawQuery(rawQuery, null);
        if (viewCursor.getCount() > 0) {
            while (viewCursor.moveToNext()) {
                answer = answer + viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("distance_travelled"));
            }
        }
        return answer;
    }

    /**
     * Shows at most three accepted rides of the user that start after today, earliest first, one
     * per ride group name. Rides starting today fall in the ongoing list instead. The block is
     * revealed after 400 ms whether or not rows exist; with none, the empty label is also shown.
     */
    private void loadUpcomingRides(){
        upcomingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upcomingLayout.animate().translationX(0);
                upcomingLayout.setVisibility(View.VISIBLE);
            }
        }, 400);

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date today = new Date(calendar.getTimeInMillis());
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
        double ride_distance;
        upcomingRides.clear();
        // GROUP BY ride_group_name collapses the several member rows of one ride into one. SQLite
        // fills the other columns from one row of each group.
        String sql = "SELECT DISTINCT(ride_group_name)," +
                " * FROM ridersapp_group_ride_details_table_local WHERE ride_start_date" +
                " > '" + todayDate + "' AND admin_accepted" +
                " = 1 AND phoneno = '" + userPhone + "'" +
                " GROUP BY ride_group_name" +
                " ORDER BY datetime(ride_start_date), " +
                "datetime(ride_start_time)" +
                " ASC;";

        Cursor viewCursor = null;

        try {
            viewCursor = database.rawQuery(sql, null);
        } catch(SQLException ignored) {

        }
        if (viewCursor != null && viewCursor.getCount() > 0) {
            int index = 0;
            while(viewCursor.moveToNext()) {
                String ride_group = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_name"));
                String startDate = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_end_time"));

                double drop_lat = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double drop_lng = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("ride_final_place_lng"));

                String rideDuration = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_duration"));
                ride_distance = viewCursor.getDouble(viewCursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_exclusions"));

                String moreInfo = viewCursor.getString(viewCursor.getColumnIndexOrThrow("more_info"));
                int ridersCount = viewCursor.getInt(viewCursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_status"));
                String rideCancelReason = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_cancel_reason"));


                String rideGroupName = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupKey = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = viewCursor.getString(viewCursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = viewCursor.getString(viewCursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = viewCursor.getString(viewCursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = viewCursor.getString(viewCursor.getColumnIndexOrThrow("main_group_key"));

                // UpcomingRide takes its arguments by position. The final place becomes lat and
                // lng, and mainGroupKey lands in chatKey, which the click handler sends as
                // keychatKey.
                UpcomingRide ride = new UpcomingRide(
                        ride_group,
                        startDate, startTime, endDate, endTime, rideDuration,
                        costPerPerson, itinerary, rules, inclusions, exclusions,
                        rideGroupName, rideGroupKey, rideGroupImage, rideGroupImage, ridersCount, mainGroupName, moreInfo, ride_distance, rideStatus, rideCancelReason, drop_lat, drop_lng, mainGroupKey);
                upcomingRides.add(ride);
                index++;
                // Stops after the third ride, even if more rows match.
                if(index == 3) {
                    break;
                }
            }
            upcomingRidesListAdapter.notifyDataSetChanged();

        } else {
            futureRidesTextView.setVisibility(View.VISIBLE);
            upcomingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upcomingLayout.animate().translationX(0);
                    upcomingLayout.setVisibility(View.VISIBLE);
                }
            }, 400);
        }

    }

    /**
     * Collects the chat keys of the user's registered groups with messaging enabled, in
     * ('k1','k2') form, and asks fetchRides for their rides. With no such groups, it loads the
     * four ride lists from local data and runs processChatUpdate directly. The overlay is shown
     * first, and the fetch callbacks hide it.
     */
    private void loadGroupChats(){
        loadingLayout.setVisibility(View.VISIBLE);
        String rawQuery = "SELECT * FROM ridersapp_group_members_table_local" +
                " WHERE phoneno = '" + userPhone + "'" +
                " AND msg_enabled = 1" +
                " AND group_type = '" + AppConstantsClass.GeneralConstants.registeredGroupType + "'" + ";";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            StringBuilder chatKeys = new StringBuilder();
            while (rideCursor.moveToNext()) {
                String riderGroupName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_name"));
                String chatKey = rideCursor.getString(rideCursor.getColumnIndexOrThrow("group_chatkey"));
                chatKeys.append(",");
                chatKeys.append("'");
                chatKeys.append(chatKey);
                chatKeys.append("'");
            }
            chatKeys.append(")");
            // turns ",'a','b')" into "('a','b')" for the IN clause
            String replaceFirst = chatKeys.toString().replaceFirst(",", "(");
            fetchRides(replaceFirst, decryptValue(AppConstantsClass.ServerQueries.refreshGivenMainGroupRidesQuery));

        } else {
            loadOngoingRides();
            loadUpcomingRides();
            loadPastRides();
            loadAvailableRides();
            chatKeysBuilder = new StringBuilder();
            processChatUpdate(chatKeysBuilder.toString());
        }
    }

    /**
     * Returns riding_bike from the user's daily-commute ride row, or an empty string when there is
     * no such row. ensureDistanceRecords stores it as the used vehicle.
     */
    private String getRidingBike(){
        String answer = "";
        String rawQuery = "SELECT * FROM ridersapp_group_ride_details_table_local" +
                " WHERE ride_group_chatkey = '" + AppConstantsClass.GeneralConstants.dailyCommuteType +
                "' AND phoneno = '" + userPhone + "'" + ";";
        Cursor rideCursor = database.rawQuery(rawQuery, null);
        if (rideCursor.getCount() > 0) {
            rideCursor.moveToNext();
            answer = rideCursor.getString(rideCursor.getColumnIndexOrThrow("riding_bike"));
            rideCursor.close();
        }
        return answer;
    }

    /**
     * Adds a control row for the user, with the daily-commute constant as both group name and key.
     * onCreateView checks for such a row to preset the switches, and clearDistanceTable removes
     * all of them.
     */
    private void insertDistanceControl(){
        String sql = "INSERT INTO ridersapp_distance_travelled_ctrl_table (" +
                "owner_phone," +
                "ride_group_name," +
                "ride_group_chat_key" +
                ") VALUES ('" +
                userPhone + "','" +
                AppConstantsClass.GeneralConstants.dailyCommuteType + "','" +
                AppConstantsClass.GeneralConstants.dailyCommuteType +
                "');";
        database.execSQL(sql);
    }


    // Dashboard fragment listing the rider's available, ongoing and past group rides.
    // Load and display available rides for the user.
    private void loadAvailableRides() {
        cancelledLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelledLayout.animate().translationX(0);
                cancelledLayout.setVisibility(View.VISIBLE);
            }
        }, 600);
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        Date currentLocalTime = new Date(cc.getTimeInMillis());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf1.format(currentLocalTime);
        newRides.clear();
        Cursor cursor1 = null;
        // Selects rows whose phoneno is not the user's and that start after today, one per ride
        // group name, earliest first. The per-row check below then drops rides the user already
        // has a row in, and cancelled rides; a ride with a null status is kept. For rides X
        // cancelled, Y joined and Z open, only Z is shown.
        String selectFromGroupRideDetailsTableQuery2 = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local WHERE phoneno <> ? AND "
                + "ride_start_date > ? GROUP BY ride_group_name ORDER BY "
                + "datetime(ride_start_date" + ") ASC" + ";";
        try {
            cursor1 = database.rawQuery(selectFromGroupRideDetailsTableQuery2, new String[]{String.valueOf(userPhone), date});
        } catch (SQLException ignored) {
        }

        if (cursor1 != null && cursor1.getCount() > 0) {
            int cnt = 0;
            // At most three rides are shown; the count only grows for rides that are added.
            while (cursor1.moveToNext() && cnt != 3) {
                String rideGroupName = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_name"));
                String startDate = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_end_time"));
                String duration = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_duration"));
                double finalPlaceLat = cursor1.getDouble(cursor1.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = cursor1.getDouble(cursor1.getColumnIndexOrThrow("ride_final_place_lng"));
                double distance = cursor1.getDouble(cursor1.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_exclusions"));
                String perRiderRideMoreInfo = cursor1.getString(cursor1.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursor1.getInt(cursor1.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_status"));
                String cancelReason = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName1 = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupchatKey = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImg = cursor1.getString(cursor1.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImg = cursor1.getString(cursor1.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor1.getString(cursor1.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor1.getString(cursor1.getColumnIndexOrThrow("main_group_key"));
                // Skip rides the user has already joined.
                String selectFromGroupRideDetailsTableQuery3 = "SELECT * FROM "
                        + "ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?"
                        + " AND phoneno = ?" + ";";
                Cursor cursor6 = database.rawQuery(selectFromGroupRideDetailsTableQuery3,
                        new String[]{String.valueOf(rideGroupchatKey), String.valueOf(userPhone)});
                // Any row of the user in the ride counts, whatever its admin_accepted value, so a
                // pending request also hides the ride.
                if (cursor6.getCount() == 0) {
                    if (rideStatus != null) {
                        if (!rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
                            // AvailableRideItem takes mainGroupKey as chatKey and the final place
                            // as latitude and longitude, matching its constructor order.
                            AvailableRideItem rideItem = new AvailableRideItem(rideGroupName, startDate, startTime, endDate, endTime, duration,
                                    costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg, ridersCount, mainGroupName,
                                    perRiderRideMoreInfo, distance, rideStatus, cancelReason, mainGroupKey, finalPlaceLat, finalPlaceLng);
                            newRides.add(rideItem);
                            cnt++;
                        }
                    } else {
                        AvailableRideItem rideItem = new AvailableRideItem(rideGroupName, startDate, startTime, endDate, endTime, duration,
                                costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg, ridersCount, mainGroupName,
                                perRiderRideMoreInfo, distance, rideStatus, cancelReason, mainGroupKey, finalPlaceLat, finalPlaceLng);
                        newRides.add(rideItem);
                        cnt++;
                    }
                }
            }
            newRidesAdapter.notifyDataSetChanged();
        } else {
            newAvailableRidesText.setVisibility(View.VISIBLE);
            cancelledLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelledLayout.animate().translationX(0);
                    cancelledLayout.setVisibility(View.VISIBLE);
                }
            }, 600);
        }
    }

    // Load and display ongoing rides for the user.
    private void loadOngoingRides() {
        newRidesBlock.postDelayed(new Runnable() {
            @Override
            public void run() {
                newRidesBlock.animate().translationX(0);
                newRidesBlock.setVisibility(View.VISIBLE);
            }
        }, 300);
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        Date cd = new Date(cc.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String cds = sdf.format(cd);
        cancelledItems.clear();
        Cursor cursor;
        // Shows up to three accepted rides of the user that are running today, earliest start
        // first, one per group name. A ride from the 3rd to the 5th of a month matches on each of
        // those three days, because start <= today <= end is tested on yyyy-MM-dd text.
        String selectUnreadMsgCountFromChatsUpdatesTableQuery = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local WHERE ride_start_date <= ?"
                + " AND ride_end_date >= ? AND admin_accepted = 1 AND phoneno = ? GROUP BY ride_group_name"
                + " ORDER BY datetime(ride_start_date), datetime("
                + "ride_start_time) ASC" + ";";
        try {
            cursor = database.rawQuery(selectUnreadMsgCountFromChatsUpdatesTableQuery,
                    new String[]{cds, cds, String.valueOf(userPhone)});
        } catch (SQLException ignored) {
            cursor = null;
        }
        if (cursor != null && cursor.getCount() > 0) {
            for (int cnt = 0; cursor.moveToNext() && cnt != 3; cnt++) {
                String rideGroupName = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String startDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_time"));
                double finalPlaceLat = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lng"));
                String duration = cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
                double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = cursor.getString(cursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor.getString(cursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor.getString(cursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_exclusions"));
                String perRiderRideMoreInfo = cursor.getString(cursor.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursor.getInt(cursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursor.getString(cursor.getColumnIndexOrThrow("ride_status"));
                String cancelReason = cursor.getString(cursor.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName1 = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupchatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor.getString(cursor.getColumnIndexOrThrow("main_group_key"));
                // RideData receives mainGroupKey as chatKey, which is sent as keychatKey when the
                // row is clicked.
                RideData rideItem = new RideData(rideGroupName, startDate, startTime, endDate, endTime, duration,
                        costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg,
                        ridersCount, mainGroupName, perRiderRideMoreInfo, distance, rideStatus, cancelReason, finalPlaceLat, finalPlaceLng, mainGroupKey);
                cancelledItems.add(rideItem);
            }
            cancelledAdapter.notifyDataSetChanged();
        } else  {
            ongoingRidesTextView.setVisibility(View.VISIBLE);
            newRidesBlock.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newRidesBlock.animate().translationX(0);
                    newRidesBlock.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    // Load the owner's phone number, name and profile image from the local owner table.
    private String loadOwnerDetails() {
        // Reads only the first owner row; with no rows the fields keep their old values. The file
        // name is the text after the last slash, so a path ending in /me.jpg gives me.jpg, and a
        // value without a slash is used whole. The method returns an empty string, and the caller
        // ignores it.
        String getOwnerDetailStatement = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor getOwnerDetailStatementCursor = database.rawQuery(getOwnerDetailStatement, null);
        if (getOwnerDetailStatementCursor.getCount() > 0) {
            getOwnerDetailStatementCursor.moveToNext();
            userPhone = getOwnerDetailStatementCursor.getString(getOwnerDetailStatementCursor.getColumnIndexOrThrow("phoneno"));
            ownerName = getOwnerDetailStatementCursor.getString(getOwnerDetailStatementCursor.getColumnIndexOrThrow("username"));
            profileImageUrl = getOwnerDetailStatementCursor.getString(getOwnerDetailStatementCursor.getColumnIndexOrThrow("profile_image_path"));
            if (profileImageUrl != null) {
                int lastSlashPosition = profileImageUrl.lastIndexOf("/");
                senderProfileImg = profileImageUrl.substring(lastSlashPosition + 1);
            }
        }
        getOwnerDetailStatementCursor.close();
        return "";
    }

    // Load and display past rides for the user.
    private void loadPastRides() {
        completedLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                completedLayout.animate().translationX(0);
                completedLayout.setVisibility(View.VISIBLE);
            }
        }, 500);
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        Date cd = new Date(cc.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String cds = sdf.format(cd);
        Cursor cursor0;
        pastRides.clear();
        Cursor cursor;
        // Counts and lists the user's accepted rides that ended before today and are not
        // CANCELLED, one per group name. The count goes into retryCount and totalRidesTextView;
        // with a count of 0 the label keeps its layout text. The list shows the three rides with
        // the latest start date.
        String selectUnreadMsgCountFromChatsUpdatesTableQuery1 = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local"
                + " WHERE ride_end_date < ? AND admin_accepted = 1 AND phoneno = ?"
                + " AND ride_status <> 'CANCELLED'" + " GROUP BY ride_group_name" + ";";
        try {
            cursor0 = database.rawQuery(selectUnreadMsgCountFromChatsUpdatesTableQuery1,
                    new String[]{cds, String.valueOf(userPhone)});
        } catch (SQLException ignored) {
            cursor0 = null;
        }
        if (cursor0 != null) {
            if (cursor0.getCount() > 0) {
                // The first query only supplies this count. The second query fetches the rows in
                // display order.
                retryCount = cursor0.getCount();
                totalRidesTextView.setText(String.valueOf(retryCount));
            }
        }
        String selectUnreadMsgCountFromChatsUpdatesTableQuery = "SELECT DISTINCT(ride_group_name), * FROM "
                + "ridersapp_group_ride_details_table_local WHERE ride_end_date < ? AND admin_accepted = 1 AND phoneno = ?"
                + " AND ride_status <> 'CANCELLED'" + " GROUP BY ride_group_name"
                + " ORDER BY datetime(ride_start_date) DESC" + ";";
        try {
            cursor = database.rawQuery(selectUnreadMsgCountFromChatsUpdatesTableQuery,
                    new String[]{cds, String.valueOf(userPhone)});
        } catch (SQLException ignored) {
            cursor = null;
        }
        if (cursor != null && cursor.getCount() > 0) {
            for (int cnt = 0; cursor.moveToNext() && cnt != 3; cnt++) {
                String rideGroupName = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String startDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_date"));
                String startTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_start_time"));
                String endDate = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_date"));
                String endTime = cursor.getString(cursor.getColumnIndexOrThrow("ride_end_time"));
                String duration = cursor.getString(cursor.getColumnIndexOrThrow("ride_duration"));
                double finalPlaceLat = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lat"));
                double finalPlaceLng = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_final_place_lng"));
                double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("ride_distance"));
                String costPerPerson = cursor.getString(cursor.getColumnIndexOrThrow("ride_cost_per_person"));
                String itinerary = cursor.getString(cursor.getColumnIndexOrThrow("ride_itinerary"));
                String rules = cursor.getString(cursor.getColumnIndexOrThrow("ride_rules"));
                String inclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_inclusions"));
                String exclusions = cursor.getString(cursor.getColumnIndexOrThrow("ride_exclusions"));
                String perRiderRideMoreInfo = cursor.getString(cursor.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursor.getInt(cursor.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursor.getString(cursor.getColumnIndexOrThrow("ride_status"));
                String cancelReason = cursor.getString(cursor.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName1 = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupchatKey = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImg = cursor.getString(cursor.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursor.getString(cursor.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursor.getString(cursor.getColumnIndexOrThrow("main_group_key"));
                PastRide rideItem = new PastRide(rideGroupName, startDate, startTime, endDate, endTime, duration,
                        costPerPerson, itinerary, rules, inclusions, exclusions, rideGroupName1, rideGroupchatKey, rideGroupImg, rideGroupImg,
                        ridersCount, mainGroupName, perRiderRideMoreInfo, distance, rideStatus, cancelReason, finalPlaceLat, finalPlaceLng, mainGroupKey);
                pastRides.add(rideItem);
            }
            pastRidesAdapter.notifyDataSetChanged();
        } else {
            pastRidesTextView.setVisibility(View.VISIBLE);
            completedLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completedLayout.animate().translationX(0);
                    completedLayout.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    // Fetch ride requests from the server.
    private void fetchRideRequests(String apiKey1, String apiKey2, String apiUrl) {
        // Posts groupChatKey, groupChatKeyList and the api value. The queue is built just for this
        // call and is stopped in either callback. A reply containing No_ride_requests, or any
        // error, goes straight to loadRides on local data. Any other reply is parsed by
        // saveRideRequests, which calls loadRides itself.
        bookingTime = "";
        // 20971520 bytes is 20 MiB, the same disk-cache size that the other calls write as 20 *
        // 1024 * 1024.
        Cache cache = new DiskBasedCache(this.getActivity().getCacheDir(), 20971520);
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(cache, network);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            bookingTime = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                        }
                        requestQueue.stop();
                        if (bookingTime.contains("No_ride_requests")) {
                            loadRides();
                        } else {
                            saveRideRequests(bookingTime, "ridersapp_ride_requests");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                loadRides();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("groupChatKey", apiKey1);
                params.put("groupChatKeyList", apiKey2);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        stringRequest.setShouldCache(true);
        // 5 s first timeout, 2 retries and backoff multiplier 1. Volley adds the timeout times the
        // multiplier after each failure, so the three attempts wait 5, 10 and 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1f));
        requestQueue.start();
        requestQueue.add(stringRequest);
    }
    // Encrypt a value with the active key; with none stored, the empty key gives "EncryptionError".
    private String encryptValue(String value) {
        String cipherText = "";
        String encryptionKey;
        String ivSeparator;
        // Reads the active key row: the key, the separator, and the version, which also goes into
        // defaultLanguage for the outgoing JSON.
        Cursor c = database.rawQuery("SELECT * FROM ridersapp_encrypt_key_table WHERE active_key_ind = 1;", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            encryptionKey = c.getString(c.getColumnIndexOrThrow("encrypt_key"));
            ivSeparator = c.getString(c.getColumnIndexOrThrow("iv_separator"));
            defaultLanguage = c.getString(c.getColumnIndexOrThrow("encrypt_key_version"));
        } else {
            defaultLanguage = "1";
            encryptionKey = "";
            ivSeparator = ">IV>";
        }
        String encryptedPartWithoutIv;
        try{
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            // A fresh random IV of one cipher block (16 bytes for AES) is made per message. Its
            // Base64 text plus the separator is passed to encryptMessage as the prefix, so the
            // result reads IV, separator, ciphertext; decryptMessage splits it back apart.
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            //New IV
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
            ivStr = ivStr + ivSeparator;
            encryptedPartWithoutIv = encryptMessage(value, cipher, ivStr, ivParameterSpec,
                    encryptionKey);
            cipherText = encryptedPartWithoutIv;
        } catch (Exception e) {
        }
        // An exception before encryptMessage returns leaves the empty string as the result.
        return cipherText;
    }
    // Decrypt a Base64 value with the app's fixed key and IV.
    private String decryptValue(String encryptedText) {
        // Key and IV come from AppConstantsClass. Callers use the result directly as a URL or
        // bucket name, so on failure "DecryptionError" is passed on in its place.
        String encryptionKey = AppConstantsClass.VALUE1(), ivSeparator = AppConstantsClass.VALUE3();
        try{
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(ivSeparator, Base64.NO_WRAP));
            SecretKeySpec spec = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, spec, ivSpec);
            byte[] bytes = cipher.doFinal((Base64.decode(encryptedText, Base64.NO_WRAP)));
            String result = new String(bytes);
            return result;
        } catch (Exception e){
            return "DecryptionError";
        }
    }
    // Read the sender's profile image for the given chat key.
    private void loadSenderProfileImage(String senderPhoneNo) {
        // Looks the row up by chat_key, whatever the parameter name says; the send button passes
        // the chat key. The first row's sender_profile_img goes into bookingDate, which keeps its
        // old value when no row matches.
        String selectUnreadMsgFromChatsUpdatesTableQuery = "SELECT * FROM ridersapp_chats_updates_table_local"
                + " WHERE chat_key = ?;";
        Cursor cursor = database.rawQuery(selectUnreadMsgFromChatsUpdatesTableQuery, new String[]{String.valueOf(senderPhoneNo)});
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            String ProfileImageURL = cursor.getString(cursor.getColumnIndexOrThrow("sender_profile_img"));
            bookingDate = ProfileImageURL;
        }
        cursor.close();
    }
    // Store the message and admin acceptance flags of a ride, then reload the rides.
    private void updateRideSettings(String userPhone, final String groupChatKey, String updateRequestEnabledText, String toggleSwitchStatus) {
        // The parameter userPhone hides the field. RideRequestAcceptTask passes the requester's
        // phone, so the row updated is the requester's. Accept sends 1 and 1, decline sends 0 and
        // 2; either way admin_accepted is no longer 0, so loadRides drops the request. Non-numeric
        // text would throw NumberFormatException.
        int updateRequestEnabled = Integer.parseInt(updateRequestEnabledText);
        int updateStatus = Integer.parseInt(toggleSwitchStatus);
        String updateRideDetailsTableQuery = "UPDATE ridersapp_group_ride_details_table_local"
                + " SET msg_enabled = " + updateRequestEnabled
                + ",admin_accepted = " + updateStatus + " WHERE phoneno = ? AND " +
                "ride_group_chatkey = ?;";
        try {
            database.execSQL(updateRideDetailsTableQuery, new Object[]{String.valueOf(userPhone), String.valueOf(groupChatKey)});
            loadRides();
        } catch (SQLException ignored) {
        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Writes each request under the "ridersapp_ride_requests" key into the ride details table,
     * inserting or updating by phone and ride chat key, then reloads the requests with loadRides.
     * Every key read below must be present, because getString and getDouble throw on a missing
     * key. Such a throw aborts the rest of the batch and returns before loadRides, with earlier
     * rows already written.
     */
    private void saveRideRequests(String response, String PassedGroupKey) {

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray(PassedGroupKey);
            if (jsonArray.length() > 0) {
                JSONObject jsonObj;
                String phoneNo,userName,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,
                        rideDuration,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,
                        moreInfo,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,
                        rideGroupImage,mainGroupImage,rideGroupImagePath,mainGroupImagePath;
                double rideDistance,ridingLat, ridingLng;int adminInd,msgEnabled, adminAccepted,ridersCount;
                Cursor cursor = null;

                boolean downloadImages = false;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);

                    if (PassedGroupKey.equalsIgnoreCase("ridersapp_ride_requests")){

//                      --------- Retrieving data from the JSON object -------------------
                        phoneNo = jsonObj.getString("phoneno");
                        userName = jsonObj.getString("user_name");
                        adminInd = (int) jsonObj.getLong("admin_ind");
                        msgEnabled = (int) jsonObj.getLong("msg_enabled");
                        adminAccepted = jsonObj.getInt("admin_accepted");
                        ridingBike = jsonObj.getString("riding_bike");
                        rideStartDate = jsonObj.getString("ride_start_date");
                        rideStartTime = jsonObj.getString("ride_start_time");
                        rideEndDate = jsonObj.getString("ride_end_date");
                        rideEndTime = jsonObj.getString("ride_end_time");
                        ridingLat = jsonObj.getDouble("ride_final_place_lat");
                        ridingLng = jsonObj.getDouble("ride_final_place_lng");
                        rideDuration = jsonObj.getString("ride_duration");
                        rideDistance = jsonObj.getDouble("ride_distance");
                        rideCostPerPerson = jsonObj.getString("ride_cost_per_person");
                        rideItinerary = jsonObj.getString("ride_itinerary");
                        rideRules = jsonObj.getString("ride_rules");
                        rideInclusions = jsonObj.getString("ride_inclusions");
                        rideExclusions = jsonObj.getString("ride_exclusions");
                        moreInfo = jsonObj.getString("more_info");
                        ridersCount = jsonObj.getInt("riders_count");
                        rideStatus = jsonObj.getString("ride_status");
                        rideCancelReason = jsonObj.getString("ride_cancel_reason");
                        mainGroupName = jsonObj.getString("main_group_name");
                        mainGroupKey = jsonObj.getString("main_group_key");
                        rideGroupName = jsonObj.getString("ride_group_name");
                        rideGroupChatkey = jsonObj.getString("ride_group_chatkey");
                        // date_time is read and discarded, but it still has to be present.
                        jsonObj.getString("date_time");
                        rideGroupImage = jsonObj.getString("ride_group_image");
                        mainGroupImage = jsonObj.getString("main_group_image");

                        String groupRidesDetailsLocalTableQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        try{
                            cursor = database.rawQuery(groupRidesDetailsLocalTableQuery,new String[]{phoneNo,rideGroupChatkey});
                        }catch (SQLException sqlException){
                            cursor = null;
                        }

//                        ----------- Local paths of the group images; missing ones are queued for download ----------
                        File mediaStorageDirectory;
                        // The image columns get local paths, not URLs: the file name after the
                        // last slash, joined to the profile image folder on external storage. Only
                        // the ride group image is checked on disk. If it is missing, its URL is
                        // queued with an empty user_phone, and downloads start once after the
                        // loop.
                        File fileDirectory = Environment.getExternalStorageDirectory();
                        mediaStorageDirectory = new File(fileDirectory.getAbsoluteFile(),"/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String groupImageName = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                        String mainGroupImageName = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);
                        rideGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+groupImageName;
                        mainGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+mainGroupImageName;

                        File file = new File(mediaStorageDirectory.getAbsoluteFile(), groupImageName);
                        boolean exists = file.exists();
                        if (!exists){
                            String addGroupImages = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES('',?);";
                            try{
                                database.execSQL(addGroupImages,new Object[]{rideGroupImage});
                            }catch (SQLException sqlException){
                            }
                            downloadImages = true;
                        }

//                        Checking group ride details already present in the local database or not
                        if (cursor.getCount() == 0){
                            String groupRidesDetailsLocalLiteQueryOne = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)"+" VALUES(?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?);";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryOne,new Object[]{phoneNo,userName,adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,rideGroupImagePath,mainGroupImagePath});
                            }catch (SQLException sqlException){
                            }
                        }else{
                            String groupRidesDetailsLocalLiteQueryThree = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?,msg_enabled = ?,admin_accepted = ?,riding_bike = ?,ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?,ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?,ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?,ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?,ride_group_image = ?,main_group_image = ? WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryThree,new Object[]{adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,rideGroupImagePath,mainGroupImagePath,phoneNo,rideGroupChatkey});
                            }catch (SQLException sqlException){
                            }
                        }
                        cursor.close();
                    }
                }
                // Download any images queued above, once for the whole batch
                if (downloadImages){
                    downloadNextProfileImage();
                }
            }
        }catch (Exception e){
            return;
        }
        try {
            loadRides();
        }catch (Exception e){
        }
    }

    /**
     * Uses the same row mapping as saveRideRequests, for the "key_main_group_rides" array, but
     * queued images carry the member's phone. After the loop, the four ride lists are reloaded,
     * processChatUpdate runs, and downloads start if anything was queued. An empty array reloads
     * nothing. A parse error is logged and also reloads nothing.
     */
    private void saveMainGroupRides(String response, String PassedGroupKey) {

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray(PassedGroupKey);
            if (jsonArray.length() > 0) {
                JSONObject jsonObj;
                String phoneNo,userName,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,
                        rideDuration,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,
                        moreInfo,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,
                        rideGroupImage,mainGroupImage,rideGroupImagePath,mainGroupImagePath;
                double rideDistance,ridingLat, ridingLng;int adminInd,msgEnabled, adminAccepted,ridersCount;
                Cursor cursor = null;

                boolean downloadImages = false;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);

                    if (PassedGroupKey.equalsIgnoreCase("key_main_group_rides")){

//                      --------- Retrieving data from the JSON object -------------------
                        phoneNo = jsonObj.getString("phoneno");
                        userName = jsonObj.getString("user_name");
                        adminInd = (int) jsonObj.getLong("admin_ind");
                        msgEnabled = (int) jsonObj.getLong("msg_enabled");
                        adminAccepted = jsonObj.getInt("admin_accepted");
                        ridingBike = jsonObj.getString("riding_bike");
                        rideStartDate = jsonObj.getString("ride_start_date");
                        rideStartTime = jsonObj.getString("ride_start_time");
                        rideEndDate = jsonObj.getString("ride_end_date");
                        rideEndTime = jsonObj.getString("ride_end_time");
                        ridingLat = jsonObj.getDouble("ride_final_place_lat");
                        ridingLng = jsonObj.getDouble("ride_final_place_lng");
                        rideDuration = jsonObj.getString("ride_duration");
                        rideDistance = jsonObj.getDouble("ride_distance");
                        rideCostPerPerson = jsonObj.getString("ride_cost_per_person");
                        rideItinerary = jsonObj.getString("ride_itinerary");
                        rideRules = jsonObj.getString("ride_rules");
                        rideInclusions = jsonObj.getString("ride_inclusions");
                        rideExclusions = jsonObj.getString("ride_exclusions");
                        moreInfo = jsonObj.getString("more_info");
                        ridersCount = jsonObj.getInt("riders_count");
                        rideStatus = jsonObj.getString("ride_status");
                        rideCancelReason = jsonObj.getString("ride_cancel_reason");
                        mainGroupName = jsonObj.getString("main_group_name");
                        mainGroupKey = jsonObj.getString("main_group_key");
                        rideGroupName = jsonObj.getString("ride_group_name");
                        rideGroupChatkey = jsonObj.getString("ride_group_chatkey");
                        jsonObj.getString("date_time");
                        rideGroupImage = jsonObj.getString("ride_group_image");
                        mainGroupImage = jsonObj.getString("main_group_image");

//                        ----------- Local paths of the group images; missing ones are queued for download ----------
                        File mediaStorageDirectory;
                        File fileDirectory = Environment.getExternalStorageDirectory();
                        mediaStorageDirectory = new File(fileDirectory.getAbsoluteFile(),"/TordaRen/Media/TordaRenImages/TordaRenProfile");
                        String groupImageName = rideGroupImage.substring(rideGroupImage.lastIndexOf("/") + 1);
                        String mainGroupImageName = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);
                        rideGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+groupImageName;
                        mainGroupImagePath = mediaStorageDirectory.getAbsoluteFile()+"/"+mainGroupImageName;

                        File file = new File(mediaStorageDirectory.getAbsoluteFile(), groupImageName);
                        boolean exists = file.exists();
                        if (!exists){
                            String addGroupImages = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";
                            try{
                                database.execSQL(addGroupImages,new Object[]{phoneNo,rideGroupImage});
                            }catch (SQLException sqlException){
                            }
                            downloadImages = true;
                        }

//                        Checking group ride details already present in the local database or not
                        String groupRidesDetailsLocalTableQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                        try{
                            cursor = database.rawQuery(groupRidesDetailsLocalTableQuery,new String[]{phoneNo,rideGroupChatkey});
                        }catch (SQLException sqlException){
                            cursor = null;
                        }
                        if (cursor.getCount() == 0){
                            String groupRidesDetailsLocalLiteQueryOne = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason,main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image)"+" VALUES(?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?,?,"+"?,?,?,?,?,?,?,?,?);";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryOne,new Object[]{phoneNo,userName,adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,mainGroupName,mainGroupKey,rideGroupName,rideGroupChatkey,rideGroupImagePath,mainGroupImagePath});
                            }catch (SQLException sqlException){
                            }
                        }else{
                            String groupRidesDetailsLocalLiteQueryThree = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?,msg_enabled = ?,admin_accepted = ?,riding_bike = ?,ride_start_date = ?,ride_start_time = ?,ride_end_date = ?,ride_end_time = ?,ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?,ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?,ride_exclusions = ?,more_info = ?,riders_count = ?,ride_status = ?,ride_cancel_reason = ?,ride_group_image = ?,main_group_image = ? WHERE phoneno = ? AND ride_group_chatkey = ?;";
                            try{
                                database.execSQL(groupRidesDetailsLocalLiteQueryThree,new Object[]{adminInd,msgEnabled,adminAccepted,ridingBike,rideStartDate,rideStartTime,rideEndDate,rideEndTime,ridingLat,ridingLng,rideDuration,rideDistance,rideCostPerPerson,rideItinerary,rideRules,rideInclusions,rideExclusions,moreInfo,ridersCount,rideStatus,rideCancelReason,rideGroupImagePath,mainGroupImagePath,phoneNo,rideGroupChatkey});
                            }catch (SQLException sqlException){
                            }
                        }
                        cursor.close();
                    }
                }
                loadOngoingRides();
                loadUpcomingRides();
                loadPastRides();
                loadAvailableRides();
                chatKeysBuilder = new StringBuilder();
                processChatUpdate(chatKeysBuilder.toString());

                // Download any images queued above
                if (downloadImages) {
                    downloadNextProfileImage();
                }
            }
        }catch (Exception e){
            String errorMessage = e.toString();
            new ErrorLogger(userPhone,"ERROR_LOCATION_26","DetailedChats.java","customJsonParsing()",errorMessage,"JSON_ERROR","").log();
        }
    }

    /**
     * Posts the key list from loadGroupChats. A reply containing No_Rides, or an error, loads the
     * four lists from local tables and runs processChatUpdate. Any other reply goes to
     * saveMainGroupRides, which writes the rows and reloads the same lists. In every case the
     * overlay slides 2000 px down over 1500 ms and is set GONE after 500 ms, a third of the way
     * through.
     */
    private void fetchRides(String passedMainGroupKey,String url) {

        bookingTime = "";
        Request<String> request;RequestQueue rideQueue;

        rideQueue = new RequestQueue(new DiskBasedCache(getActivity().getCacheDir(),1024 * 1024 * 20),new BasicNetwork(new HurlStack()));

        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                rideQueue.stop();
                try {
                    bookingTime = new String(response.getBytes("UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                if (bookingTime.contains("No_Rides")){
                    loadingLayout.animate().translationY(2000f).setDuration(1500);
                    loadingLayout.postDelayed(new Runnable() {
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                    loadOngoingRides();
                    loadUpcomingRides();
                    loadPastRides();
                    loadAvailableRides();
                    chatKeysBuilder = new StringBuilder();
                    processChatUpdate(chatKeysBuilder.toString());
                }else{
                    saveMainGroupRides(bookingTime,"key_main_group_rides");
                    loadingLayout.animate().translationY(2000f).setDuration(1500);
                    loadingLayout.postDelayed(new Runnable() {
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                rideQueue.stop();
                loadingLayout.animate().translationY(2000f).setDuration(1500);
                loadingLayout.postDelayed(new Runnable() {
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, 500);
                loadOngoingRides();
                loadUpcomingRides();
                loadPastRides();
                loadAvailableRides();
                chatKeysBuilder = new StringBuilder();
                processChatUpdate(chatKeysBuilder.toString());
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("passedMainGroupKey",passedMainGroupKey);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        request.setShouldCache(true);
        // Same retry schedule as fetchRideRequests: attempts at 5, 10 and 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,2,1));
        rideQueue.start();
        rideQueue.add(request);
    }


    /**
     * Posts ownerPhone and api only for the "checkGroupUpdates" call; any other apiCall sends no
     * parameters. Success hides the overlay and hands the reply to parseGroupJson. Failure hides
     * the overlay, loads groups and all ride lists from local tables, runs processChatUpdate,
     * shows "Check connection" and logs the Volley error.
     */
    private void requestGroupUpdates(final String apiCall, final String ownerPhone, final String serverUrl) {
        bookingTime = "";
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                requestQueue.stop();
                loadingLayout.animate().translationY(2000).setDuration(1500);
                loadingLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, 500);
                byte[] temp;
                try {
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
                requestQueue.stop();
                loadingLayout.animate().translationY(2000).setDuration(1500);
                loadingLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }, 500);
                loadGroups();
                loadOngoingRides();
                loadUpcomingRides();
                loadPastRides();
                loadAvailableRides();
                chatKeysBuilder = new StringBuilder();
                String tempChatStr = chatKeysBuilder.toString();
                processChatUpdate(tempChatStr);
                Toast.makeText(getActivity(), "Check connection", Toast.LENGTH_LONG).show();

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
                if (apiCall.equalsIgnoreCase("checkGroupUpdates")) {
                    params.put("ownerPhone", ownerPhone);
                    params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                }
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Rebuilds chatItems from the three newest summary rows. The timestamps are yyyy-MM-dd
     * HH:mm:ss.SSS text, which sorts in time order. The UI part goes through runOnUiThread, which
     * runs at once when already on the main thread. With no rows, the list is emptied, the adapter
     * is not notified, and the chats block is left as it was.
     */
    private void loadRecentChats(String filt, int imgFlag) {
        chatItems.clear();
        Cursor cursor;
        String chatSenderPhone, chatSenderName, chatWithPhone, chatWithName, lastChat, chatKey, groupName, chatDateTime, senderProfileImg;
        int groupChatInd, msgType, unreadCount, unreadImgCount, onlineChatId;
        String buildChatsQuery = "SELECT * FROM ridersapp_chats_updates_table_local ORDER BY chat_date_time DESC LIMIT 3;";
        cursor = database.rawQuery(buildChatsQuery, null);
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

                // ChatItem ignores its last two arguments, the unread image count and the online
                // chat id.
                ChatItem chatItem = new ChatItem(chatSenderPhone, chatSenderName, chatWithName, chatWithPhone, groupName, chatKey, lastChat, senderProfileImg, chatDateTime, groupChatInd, msgType, unreadCount, unreadImgCount, onlineChatId);
                chatItems.add(chatItem);

            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatsBlock.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chatsBlock.animate().translationX(0);
                            chatsBlock.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                    chatAdapter.notifyDataSetChanged();
                    chatsRecyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Downloads one queued image from S3, under the ProfileImages/ prefix, into the profile image
     * folder; setDownloadListener advances the queue when the transfer ends. If the name escapes
     * the folder, as "../x.jpg" does, or the download cannot start, the queue rows ending in that
     * name are deleted and the next image is tried. One bad entry therefore does not stall the
     * queue.
     */
    public void downloadProfileImage(final String profileImgUrl) {
        String tempKey = "ProfileImages/" + profileImgUrl;
        File sdCardDir = Environment.getExternalStorageDirectory();
        File storageDir = new File(sdCardDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
        storageDir.mkdirs();
        File fLocation = new File(storageDir.getAbsoluteFile(), profileImgUrl);
        TransferObserver downloadObserver;
        try {
            if (!isInsideDir(storageDir, fLocation)) {
                throw new IllegalArgumentException("Invalid image path");
            }
            // The bucket name is a decrypted constant. The label "DOWNLOAD" makes the listener
            // clear the queue row when the transfer finishes.
            downloadObserver = transferUtility.download(decryptValue(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName), tempKey, fLocation);
            setDownloadListener(downloadObserver, fLocation, "DOWNLOAD");
        } catch (Exception e) {
            String updateQuery;
            updateQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
            try {
                database.execSQL(updateQuery, new Object[]{"%" + profileImgUrl});
                downloadNextProfileImage();
            } catch (SQLException es) {
            }

        }
    }

    /**
     * Posts sender_phone and chat_key to the given URL. Every reply and every error ends in
     * removePendingChat for that sender and chat, which ends the share locally.
     */
    private void checkChatStatus(final String chatUrl, final String senderPhone, final String chatKey) {
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, chatUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                requestQueue.stop();
                byte[] temp;
                try {
                    temp = s.getBytes("UTF-8");
                    cancelledStatusValue = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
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
                requestQueue.stop();
                removePendingChat(senderPhone, chatKey);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sender_phone", senderPhone);
                params.put("chat_key", chatKey);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Takes the first chat in the detailed table that has a message of audioMessageType from
     * someone else, which ChatAdapter labels an active live location. It asks checkLiveLocation
     * whether that share still exists on the server. Only one chat is checked per call.
     */
    private void processChatUpdate(String tempJsonChatKeys) {
        String newTempJsonChatKeys = null;
        if (tempJsonChatKeys.length() != 0) {
            newTempJsonChatKeys = tempJsonChatKeys.replaceFirst(",", "(") + ")";
        }
        Cursor cursor;
        String tempQuery = "SELECT DISTINCT(chat_key) FROM ridersapp_chats_detailed_table_local WHERE message_type = "
                + AppConstantsClass.GeneralConstants.audioMessageType + " AND sender_phoneno <> '" + userPhone + "';";
        cursor = database.rawQuery(tempQuery, null);
        String chatKey = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatKey = cursor.getString(cursor.getColumnIndexOrThrow("chat_key"));

            String url = decryptValue(AppConstantsClass.ServerQueries.selectLiveLocationQuery);
            checkLiveLocation(url, chatKey);
        }
    }


    /**
     * Deletes the control rows of every user, not just those for userPhone; a failed delete is
     * ignored.
     */
    private void clearDistanceTable() {
        try {
            database.execSQL("DELETE FROM ridersapp_distance_travelled_ctrl_table;");
        } catch (SQLException e) {
        }
    }

    /**
     * A path passes only if its canonical form starts with the directory's canonical path plus a
     * trailing separator. Canonical paths resolve "..", so "../x.jpg" fails. The separator stops a
     * sibling such as "TordaRenProfileX/a.jpg" from passing as "TordaRenProfile". The directory
     * itself also fails, and an IOException from canonicalisation propagates.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs on a worker thread started by downloadNextProfileImage. With BitmapFactory's
     * inJustDecodeBounds set, the first decode only fills outWidth and outHeight. Images up to
     * 4000 px on both sides decode at full size; larger ones use the sample size computed below.
     * The result is written as JPEG for jpg or JPEG, as PNG for PNG, and not at all for other
     * types. In each case the queue row is then deleted and the next image started.
     */
    private void saveProfileImage(String downloadUrl, String assignedPath, String type) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(downloadUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;

            UrlBitmap.decode(url, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // decode full image pre-resized
            if (width <= 4000 && height <= 4000) {

                options.inJustDecodeBounds = false;

                bitmap = UrlBitmap.decode(url, options);
                String bitmapSize = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            } else {
                // double the sample size while both halved dimensions are still 4000 or more
                int sampleSize = 1;
                // Doubles the sample while both halved dimensions, divided by the current sample,
                // stay at or above 4000. For 9000 x 8500: 4500 and 4250 pass, so the sample
                // becomes 2; then 2250 and 2125 fail, giving about 4500 x 4250. For 6000 x 3000
                // the height already fails, so the sample stays 1.
                while (height / 2 / sampleSize >= 4000 &&
                        width / 2 / sampleSize >= 4000) {
                    sampleSize *= 2;
                }

                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;

                bitmap = UrlBitmap.decode(url, options);
                String bitmapSize = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }
        } catch (Exception e) {
        }
        File sdCardDir = Environment.getExternalStorageDirectory();
        File storageDir = new File(sdCardDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
        storageDir.mkdirs();
        File fLocation = new File(storageDir.getAbsoluteFile(), assignedPath);

        FileOutputStream fOutputStream = null;
        try {
            // A missing bitmap, or a name outside the folder, throws into the catch below, which
            // still deletes the row and moves on to the next image.
            if (!isInsideDir(storageDir, fLocation)) {
                throw new IllegalArgumentException("Invalid image path");
            }
            fOutputStream = new FileOutputStream(fLocation);
            if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("JPEG")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
            } else if (type.equalsIgnoreCase("PNG")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
            }
            fOutputStream.flush();
            fOutputStream.close();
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
        } finally {
            // The stream may already have been closed above; closing a FileOutputStream again is
            // harmless.
            if (fOutputStream != null) {
                try {
                    fOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * Generic POST of passedJSONMsg plus api; here it carries transactions from saveTransaction. A
     * reply containing "done" marks that transaction synced, and "incorrect_api" shows an update
     * toast. Any other reply, or an error, leaves sync_status at 0, so syncTransactions sends the
     * row again next time.
     */
    private void uploadChatJson(String chatUrl, final String jsonVolleyMessage, final String transactionKey) {
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, chatUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                requestQueue.stop();
                byte[] temp;
                try {
                    temp = s.getBytes("UTF-8");
                    chatId = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                if (chatId.contains("done")) {
                    markTransactionSynced(transactionKey);
                } else if (chatId.contains("incorrect_api")) {
                    Toast.makeText(getActivity(), "Please update app", Toast.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.stop();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("passedJSONMsg", jsonVolleyMessage);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Posts the user's phone and the chat key. Replies other than No_Live_Loc, and errors, change
     * nothing.
     */
    private void checkLiveLocation(String chatUrl, final String chatKey) {
        DiskBasedCache diskBasedCache = new DiskBasedCache(getActivity().getCacheDir(), 20 * 1024 * 1024);
        BasicNetwork networks = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(diskBasedCache, networks);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, chatUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                requestQueue.stop();
                byte[] temp;
                try {
                    temp = s.getBytes("UTF-8");
                    cancelReason = new String(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // Only an exact, case-insensitive "No_Live_Loc" acts. The statements are limited
                // to the checked chat_key, so they end live locations from other senders in that
                // chat only. The user's own rows are left alone.
                if (cancelReason.equalsIgnoreCase("No_Live_Loc")) {
                    String deleteLiveLocQuery = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno <> '"
                            + userPhone + "' AND chat_key = ?;";
                    database.execSQL(deleteLiveLocQuery, new Object[]{String.valueOf(chatKey)});
                    String updateDetailedChatQuery = "UPDATE ridersapp_chats_updates_table_local SET message_type = "
                            + AppConstantsClass.GeneralConstants.documentMessageType + " WHERE sender_phoneno <> '" + userPhone
                            + "' AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + " AND chat_key = ?;";
                    database.execSQL(updateDetailedChatQuery, new Object[]{String.valueOf(chatKey)});
                    String updateQuery = "UPDATE ridersapp_chats_detailed_table_local SET message_type = "
                            + AppConstantsClass.GeneralConstants.documentMessageType + " WHERE sender_phoneno <> '" + userPhone
                            + "' AND message_type = " + AppConstantsClass.GeneralConstants.audioMessageType + " AND chat_key = ?;";
                    database.execSQL(updateQuery, new Object[]{String.valueOf(chatKey)});
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.stop();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("passedPhone", userPhone);
                params.put("passedChatKey", chatKey);
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(true);
        // 2 s first timeout and one retry with multiplier 1, so the second attempt waits 4 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 1, 1.0f));

        requestQueue.start();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Applies the profile reply. For each "key_user_details" entry it copies the counters into
     * pageIndex, pageSize and distanceTravelled. It writes the raw server date strings into the
     * owner table and keeps a device-zone copy of the expiry in expiryDateText. The dates are read
     * as UTC, so an expiry of 10:00:00.000 becomes 15:30:00.000 at UTC+05:30.
     */
    private void updateUserDetails(final String temp, final String identifier) {
        JSONObject jObj = null;
        JSONArray jsonArray = null;
        try {
            jObj = new JSONObject(temp);
            jsonArray = jObj.getJSONArray(identifier);

            if (jsonArray.length() > 0) {
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(k);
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
                        SimpleDateFormat desiredDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        desiredDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date registeredDate = null, lastRechargedDate = null, expiryDate = null;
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

                        // Owner table and column names come from AppConstantsClass. The date
                        // columns receive the server's UTC text unchanged.
                        String updateQuery = " UPDATE " + AppConstantsClass.DatabaseNames.getOwnerTableName() + " SET " + AppConstantsClass.DatabaseNames.getOwnerUsernameColumn() +
                                " = ?,message_count = ?,coins = ?,distance_travelled = ?,registered_date = ?,last_recharge_date = ?,expiry_date = ? WHERE "
                                + AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn() + " = ?;";

                        try {
                            database.execSQL(updateQuery, new Object[]{username, String.valueOf(pageIndex), String.valueOf(pageSize),
                                    String.valueOf(distanceTravelled), registeredDateString, lastRechargeDateString, expiryDateString, phoneNo});
                            // The current-date reply from this task drives checkAccountExpiry,
                            // using the expiryDateText set above.
                            new RGroupedListFetchTask().execute(decryptValue(AppConstantsClass.ServerQueries.currentDateQuery));


                        } catch (SQLException e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.toString();
        }

    }


    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Builds completedJson for SendChatTask. If any enabled member row exists for chatWith, it is
     * a group chat: one entry per enabled member except the user, all sharing one ciphertext, so 4
     * enabled members including the user give 3 entries. Otherwise one entry goes to quoteSender
     * and dropLocation, which the send button sets first. hasGroupImage records whether the send
     * may go ahead.
     */
    private void queueChatUpdates(String chatWith, String chatWith1, String chatWithName, int groupChatInd, String groupName){
        chatsArray = new JSONArray();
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

            if( groupTokenCursor != null && groupTokenCursor.getCount() > 0) {
                hasGroupImage = true;
                groupTokenCursor.moveToNext();
                String mDownloadUrl = groupTokenCursor.getString(groupTokenCursor.getColumnIndexOrThrow("group_image"));

                try{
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

            // Calling moveToNext from before the first row, once per row, visits each member once.
            for (int i = 0; i < groupCursor.getCount(); i++) {

                groupCursor.moveToNext();
                String contactPhone = groupCursor.getString(groupCursor.getColumnIndexOrThrow("phoneno"));
                String contactName = groupCursor.getString(groupCursor.getColumnIndexOrThrow("user_name"));

                // The user's own row is skipped, comparing phones case-insensitively.
                if (!contactPhone.equalsIgnoreCase(userPhone)) {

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
                        chatJson.put("encrypt_key_version", defaultLanguage);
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

                    chatsArray.put(chatJson);
                }
            }

            completedJson = new JSONObject();
            try {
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
                chatJson.put("receiver_phone", quoteSender);
                chatJson.put("receiver_name", dropLocation);
                chatJson.put("chat_with_phone", chatWith1);
                chatJson.put("chat_with_name", chatWithName);
                chatJson.put("message_type", messageType);
                chatJson.put("media_path", "");
                chatJson.put("group_chat_ind", groupChatInd);
                chatJson.put("group_name", groupName);
                chatJson.put("chat_key", chatWith);
                chatJson.put("chat_date_time", chatDateTime);
                chatJson.put("encrypt_key_version", defaultLanguage);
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





    /**
     * Flags the row so the sync_status = 0 query in syncTransactions skips it from now on.
     */
    private void markTransactionSynced(String tordarenRef){

        String transactionSyncUpdateQuery = "UPDATE ridersapp_transaction_table SET sync_status = 1 WHERE tordaren_ref = ?;";
        database.execSQL(transactionSyncUpdateQuery, new Object[]{String.valueOf(tordarenRef)});

    }
    public void finishActivity(){
        getActivity().finish();
    }

    /**
     * Ends the user's own share in one chat. It deletes their location row and switches their own
     * audioMessageType rows, shown as an active live location, to documentMessageType, shown as
     * stopped, in both chat tables. checkLiveLocation does the same for other senders. The overlay
     * is then slid away.
     */
    private void removePendingChat(String phone, String chatKey){

        String deleteSql = "DELETE FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ? AND chat_key = ?;";
        database.execSQL(deleteSql, new Object[]{String.valueOf(phone), String.valueOf(chatKey)});

        String updateChatsQuery = "UPDATE ridersapp_chats_updates_table_local SET message_type = "+AppConstantsClass.GeneralConstants.documentMessageType
                +" WHERE chat_key = ? AND sender_phoneno = ? AND message_type = "
                +AppConstantsClass.GeneralConstants.audioMessageType+";";
        database.execSQL(updateChatsQuery, new Object[]{String.valueOf(chatKey), String.valueOf(userPhone)});

        String updateChatsDetailed = "UPDATE ridersapp_chats_detailed_table_local SET message_type = "+AppConstantsClass.GeneralConstants.documentMessageType
                +" WHERE chat_key = ? AND sender_phoneno = ? AND message_type = "
                +AppConstantsClass.GeneralConstants.audioMessageType+";";
        database.execSQL(updateChatsDetailed, new Object[]{String.valueOf(chatKey), String.valueOf(userPhone)});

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

    /**
     * Serial image queue: takes the first row and starts its download. Each success or failure
     * path deletes that row and calls this method again, so rows are fetched one at a time until
     * the table is empty. URLs containing one particular host substring are fetched directly by
     * saveProfileImage on a new thread; all others go to S3 by file name.
     */
    private void downloadNextProfileImage(){
        final String profileDownloadQuery = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        Cursor profileCursor = database.rawQuery(profileDownloadQuery,null);

        if(profileCursor.getCount() > 0){
            profileCursor.moveToNext();
            int id = profileCursor.getInt(profileCursor.getColumnIndexOrThrow("_id"));
            String userPhone = profileCursor.getString(profileCursor.getColumnIndexOrThrow("user_phone"));
            String fullDownloadUrl = profileCursor.getString(profileCursor.getColumnIndexOrThrow("download_url"));


            if(fullDownloadUrl.contains("media-host.example")){
                // The field is still set, but the thread below uses this row's own URL.
                downloadUrl = fullDownloadUrl;
                // For a URL ending in /abc.png, the file name is abc.png and the type is png. A
                // name without a dot yields the whole name as its type, for which saveProfileImage
                // writes nothing.
                int index = downloadUrl.lastIndexOf("/");
                String fullFileName = downloadUrl.substring(index+1);
                String extension = fullFileName.substring(fullFileName.lastIndexOf(".")+1);

                profileCursor.close();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveProfileImage(fullDownloadUrl,fullFileName,extension);
                    }
                });

                thread.start();

            } else {
                String complete_path = fullDownloadUrl.substring(fullDownloadUrl.lastIndexOf("/")+1);
                downloadProfileImage(complete_path);
        }}

    }

    /**
     * Upserts the chat's summary row by chat_key, then always adds a detailed row with is_received
     * 3. The send button passes the typed text as encryptedMsg, so both local rows hold it as
     * typed; parseDeliveryStatus later matches on this after decrypting the server copy.
     * groupChatInd and replyingToInd go straight into the SQL as numbers, and null strings become
     * the text "null" through String.valueOf.
     */
    private void insertChatRecords(String chatWith, String chatWithName, String encryptedMsg, String receiverPhone, String receiverTokenId, String chatWithPhone, String chatWithTokenId,
                                   int messageType, String mediaPath, int groupChatInd, String groupName, String createdChatKey, String chatDateTime, String senderProfileImg, String replyingToUser,
                                   String replyingToMsg, int replyingToInd, String senderMsgRplOffset, String encryptKeyVersion){

        String mediaUploadStatus = "";

        String updateChatQuerySelect = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
        Cursor chatUpdateCursor = database.rawQuery(updateChatQuerySelect, new String[]{String.valueOf(createdChatKey)});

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

        // Type 1 rows get the uploading status in media_uploaded; other types get an empty string.
        if(messageType == 1){
            mediaUploadStatus = AppConstantsClass.GeneralConstants.mediaUploadingStatus;
        }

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

    /**
     * The key bytes must be 16, 24 or 32 long for AES, or init throws and "EncryptionError" is
     * returned. The encryptKeyVersion parameter actually receives the Base64 IV plus separator,
     * which is prefixed to the Base64 ciphertext.
     */
    private String encryptMessage(String msg,Cipher cipher, String encryptKeyVersion, IvParameterSpec iv, String encKey){
        try {
            SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF-8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            return  encryptKeyVersion+ Base64.encodeToString(cipher.doFinal(msg.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            return "EncryptionError";
        }

    }



    /**
     * Runs on a worker thread started by SendChatTask. For each "key_chats_ids_inserted" entry, it
     * decrypts the echoed chat and upserts a SENT row in the delivery table, with
     * messages_sent_count set to the array length; a group send to 3 members records 3 on each
     * row. It then stamps the local detailed row with syncCounter and the online chat id. Rows
     * match only if the decrypted text and timestamp equal the local ones.
     */
    private void parseDeliveryStatus(String jsonResponse, String arrayName, String chatKey, String multipleFlag){
        try {
            JSONObject json = new JSONObject(jsonResponse);

            JSONArray array = json.getJSONArray(arrayName);

            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    JSONObject child = array.getJSONObject(i);

                    if(arrayName.equalsIgnoreCase("key_chats_ids_inserted")){

                        int messagesSent = array.length();

                        int onlineChatId = child.getInt("chat_id");
                        int messageReceivedStatus = child.getInt("is_received");
                        String receiverPhone = child.getString("receiver_phone");
                        String encryptedMsg = child.getString("chat");
                        String receiverName = child.getString("receiver_name");
                        String chatDateTime = child.getString("chat_date_time");
                        String encryptKeyVersion = child.getString("encrypt_key_version");

                        String decryptedMsg = decryptMessage(encryptedMsg,encryptKeyVersion);

                        String selectDeliveryStatusQuery = "SELECT * FROM ridersapp_delivery_status_table WHERE chat_key = ? AND message = ? AND chat_date_time = ? AND receiver_phone = ? AND online_chat_id = "+onlineChatId+";";
                        Cursor statusCursor = database.rawQuery(selectDeliveryStatusQuery, new String[]{String.valueOf(chatKey),
                                String.valueOf(decryptedMsg), String.valueOf(chatDateTime), String.valueOf(receiverPhone)});

                        // Delivery rows are keyed by chat key, text, time, receiver and online id.
                        // A repeated reply only resets the status to SENT.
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

                        // multipleFlag is "true" for group sends, which also stamp the online id
                        // on the summary row.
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

                // Refreshes the chat list on the main thread once every entry has been stored.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadRecentChats(AppConstantsClass.GeneralConstants.msgFullLoadAction,0);
                    }
                });
            }
        } catch (Exception e) {
            String error = e.toString();
            new ErrorLogger(userPhone,"ERROR_LOCATION_26",
                    "DetailedChats.java","customJsonParsing()",
                    error, "JSON_ERROR", "").log();}

    }

    /**
     * Advances the image queue when an S3 download completes or fails with an error: rows whose
     * URL ends in the file name are removed and the next download starts. The canceled, failed and
     * waiting-for-network states only show a toast from onStateChanged.
     */
    public void setDownloadListener(final TransferObserver observer, final File file, final String transferType) {
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK){
                    Toast.makeText(getActivity(),"Check Network",Toast.LENGTH_LONG).show();
                }

                if(state == TransferState.COMPLETED){

                    if(transferType.equalsIgnoreCase("DOWNLOAD")){
                        String deleteQuery = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                        try {
                            database.execSQL(deleteQuery, new Object[]{"%" + file.getName()});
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


    /**
     * Sends one transaction at a time: a one-entry array under
     * "ridersapp_transaction_updates_table", with sync_status 1 in the payload, posted by
     * uploadChatJson. On success, uploadChatJson marks the local row synced by tordaren_ref.
     */
    private void saveTransaction(String userEmailId, String transactionNumber, String tordarenRef, double transactionAmount, String transactionType, String transactionStatus,
                                 String transactionFailureReason, double transactionDiscountAmount, double transactionDiscountPercentage, String transactionDateTime,
                                 int transactionOfferAppliedInd, String transactionOfferType, String transactionOfferCode){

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

        uploadChatJson(decryptValue(AppConstantsClass.ServerQueries.upsertTransactionsQuery), transactionUpdatesJson.toString(),tordarenRef);


    }



    /**
     * Makes sure the user has a zeroed lifetime row and a zeroed row for today under the
     * daily-commute key, both with the riding bike and a two-wheeler type. Existing rows are left
     * alone, so saving twice in a day adds nothing here.
     */
    private void ensureDistanceRecords() {
        String selectDistanceQuery = "SELECT * FROM ridersapp_distance_travelled_table WHERE owner_phone = ? "
                + "AND ride_group_chat_key = ?;";
        Cursor cursor = database.rawQuery(selectDistanceQuery,
                new String[]{String.valueOf(userPhone), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType)});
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
        // The current time is formatted and parsed back in the same zone, which keeps the instant,
        // then formatted as a UTC date. At 02:00 on a device at UTC+05:30 it is still the previous
        // day in UTC, so record_date is the previous day.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date applyDate = new Date(calendar.getTimeInMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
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
        simpleDateFormatUTC.setTimeZone(utcZone);
        String recordDateAsStr = "";
        try {
            recordDateAsStr = simpleDateFormatUTC.format(currentTimeZonedDate);
        } catch (Exception e) {

        }
        String selectRecordDateQuery = "SELECT * FROM ridersapp_distance_travelled_day_level_table WHERE owner_phone = ? "
                + "AND ride_group_chat_key = ? AND record_date = ?;";
        Cursor day_cursor = database.rawQuery(selectRecordDateQuery,
                new String[]{String.valueOf(userPhone), String.valueOf(AppConstantsClass.GeneralConstants.dailyCommuteType), recordDateAsStr});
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
     * True when the user's row in that ride has admin_ind = 1. A query error is logged and counts
     * as false. The click handlers turn this into mainGroupAdminIndicator.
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
     * rechargeDate is the server's current time from RGroupedListFetchTask, read as UTC and moved
     * to the device zone. rechargeValidityDate is expiryDateText, already in the device zone. The
     * gap is truncated to whole days, so 3 days 5 hours gives 3, and anything under a full day
     * either way gives 0. A gap of 1 to 7 days adds a recharge notification; 0 or less shows the
     * expired dialog.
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
        final SimpleDateFormat simpleDateFormatUTC2 = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatUTC.setTimeZone(utcZone);
        String recordDateAsStr = "";
        try {
            notificationDateTime = simpleDateFormatUTC.format(currentTimeZonedDate);
            recordDateAsStr = simpleDateFormatUTC2.format(currentTimeZonedDate);
        } catch (Exception e) {

        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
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
        long diffDays1= TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            notifyDays = diffDays1;
        String message = "Your account will expire in " + notifyDays + " days. Please recharge.";




        // A notification is inserted only if no row of the recharge type exists for today's local
        // date, so at most one is added per day.
        if ((notifyDays > 0) && (notifyDays <=7)) {
            String selectNotificationQuery = " SELECT * FROM ridersapp_in_app_notifications_table WHERE notification_date = '" + recordDateAsStr + "' AND "
                    + "notification_type = '" + AppConstantsClass.GeneralConstants.rechargeTransactionType + "';";
            Cursor notification_cursor = database.rawQuery(selectNotificationQuery, null);
            if (notification_cursor.getCount() == 0) {

                String insertNotificationQuery = "INSERT INTO ridersapp_in_app_notifications_table (notification_desc,notification_type,notification_read_status,"
                        + "notification_date,notification_date_time) VALUES "
                        + "('" + message + "','" + AppConstantsClass.GeneralConstants.rechargeTransactionType + "','UNREAD','" + recordDateAsStr + "','" + notificationDateTime + "');";
                try {
                    database.execSQL(insertNotificationQuery);
                } catch (SQLException e) {

                }
            }
        } else if(notifyDays<=0){

            // The dialog is not cancelable, so the user must pick Recharge, Close App or Help, and
            // each choice finishes this activity.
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
     * Builds the same key-list shape as loadGroupChats, for rides the user administers that start
     * today or later. Keys A and B give ('A','B'); no rows give an empty string.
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
            return keysBuilder.toString().replaceFirst(",", "(");
        }
        return "";
    }


    /**
     * For each of the user's own location rows, share_req_end_time is read as UTC, moved to the
     * device zone and compared with the local clock. At or after the end time, the server is asked
     * to delete the share. At UTC+01:00, an end of 09:00 UTC is 10:00 local, so a check at 10:30
     * ends it. Rows whose time fails to parse are skipped.
     */
    private void refreshLocationShares() {

        loadingLayout.setVisibility(View.VISIBLE);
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
                if (d2 != null && d1 != null) {
                    if ((d2.compareTo(d1) == 0) || (d2.compareTo(d1) > 0)) {
                        String deleteLoccationUpdate = decryptValue(AppConstantsClass.ServerQueries.deleteLiveLocationUpdatesQuery);
                        checkChatStatus(deleteLoccationUpdate,userPhone,currentChatKey);
                    }
                }
            }
        }
    }

    /**
     * A reply containing No_groups loads groups and rides from local tables. Otherwise each member
     * row under requestType is upserted into the group members table by phone and chat key,
     * storing the local image path and queuing a missing image. Afterwards loadGroups and
     * loadGroupChats run. A parse error is logged and loads nothing.
     */
    private void parseGroupJson(String response,String requestType) {
        if(response.contains("No_groups")){
            loadGroups();
            loadOngoingRides();
            loadUpcomingRides();
            loadPastRides();
            loadAvailableRides();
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
                            // File name after the last slash. The member row stores the image
                            // folder path plus this name.
                            String imageUrl = temp_group_image_url.substring(temp_group_image_url.lastIndexOf("/") + 1);
                            File myDirectory;
                            File ex_storage = Environment.getExternalStorageDirectory();
                            myDirectory = new File(ex_storage.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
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
                            // With no member row for this phone and chat key, a row is inserted;
                            // otherwise every column except those two keys is updated.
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
                     loadGroups();
                    loadGroupChats();
            } catch (Exception e) {
                String stringtrack = e.toString();
                new ErrorLogger(userPhone, "ERROR_LOCATION_26", "DetailedChats.java", "customJsonParsing()", stringtrack, "JSON_ERROR", "").log();
            }
        }
    }

    /**
     * Counts rows whose status is anything but READ; checkAccountExpiry writes new notifications
     * as UNREAD.
     */
    private void loadUnreadNotificationCount() {
        Cursor notificationCursor = database.rawQuery("SELECT * FROM ridersapp_in_app_notifications_table WHERE notification_read_status <> 'READ';", null);
        if (notificationCursor.getCount() > 0) {
            pendingNotificationCount = notificationCursor.getCount();
        }
        notificationCursor.close();
    }

    /**
     * Reverses collapseHeader: puts the banner back and hides its label.
     */
    private void hideBanner() {
        bannerVisible = false;
        bannerLayout.animate().translationY(0);
        bannerTextView.setVisibility(View.GONE);
    }


    /**
     * Reverses encryptValue. It finds the key and separator for the version, then splits on the
     * separator, which split treats as a regular expression. Part 0 is decoded as the IV and part
     * 1 as the ciphertext. Text without the separator gives "DecryptionError"; an unknown version
     * gives "key_version_not_present".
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
                String ivPartB64 = encryptedMessage.split(separator)[0];
                String cipherTextB64 = encryptedMessage.split(separator)[1];
                IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(ivPartB64, Base64.NO_WRAP));
                SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                byte[] decryptedBytes = cipher.doFinal(Base64.decode(cipherTextB64, Base64.NO_WRAP));
                actualMessage = new String(decryptedBytes);
            } catch (Exception e) {
                actualMessage = "DecryptionError";
            }
        } else {
            actualMessage = "key_version_not_present";
        }
        return actualMessage;
    }


	/**
	 * Fetches the URL given as its only parameter and returns the body lines joined without line
	 * breaks. A failure before the body is read, including a non-200 status, returns
	 * "connection_lost". On success, onPostExecute hides the overlay and runs checkAccountExpiry
	 * with the reply and expiryDateText.
	 */
	private class RGroupedListFetchTask extends AsyncTask<String, Void, String> {
		URL url;
		StringBuilder response;
		HttpsURLConnection httpConn;

		@Override
		protected String doInBackground(String... passedURL) {
			String hereURL;

			hereURL = passedURL[0];

			try {
				url = new URL(hereURL);
				httpConn = (HttpsURLConnection) url.openConnection();
				httpConn.setDoOutput(true);
				int responseCode = httpConn.getResponseCode();

				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream inputStream = httpConn.getInputStream();
					java.io.InputStreamReader streamReader;

					streamReader = new InputStreamReader(inputStream);

					BufferedReader bufferedReader = new BufferedReader(streamReader);

					response = new StringBuilder();
					String hereLine;

					while ((hereLine = bufferedReader.readLine()) != null) {
						response.append(hereLine);
					}
				} else {
					response.append("connection_lost");
				}
			} catch (Exception e) {

			}

			if (response != null) {
				return response.toString();
			}

			return "connection_lost";
		}

		@Override
		protected void onPostExecute(final String responseMethod) {
			if (responseMethod.equalsIgnoreCase("connection_lost")) {
				Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_LONG).show();
			} else {
				loadingLayout.animate().translationY(2000).setDuration(1500);
				loadingLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				}, 500);

				checkAccountExpiry(responseMethod, expiryDateText);
			}
		}
	}

	/**
	 * Posts passedPhone and api, URL-encoded, to the URL in the second parameter; the phone is the
	 * first parameter. "not_registered" opens Registration and finishes this activity, and
	 * "connection_lost" shows a toast. Any other reply goes to updateUserDetails. Failures come
	 * back as "connection_lost", as in RGroupedListFetchTask.
	 */
	private class SyncTransactionsTask extends AsyncTask<String, Void, String> {
		URL url;
		StringBuilder response;
		HttpsURLConnection httpConn;

		@Override
		protected String doInBackground(String... passedData) {
			String data, passedPhone, hereURL, api1;

			hereURL = passedData[1];
			passedPhone = passedData[0];
			api1 = AppConstantsClass.GeneralConstants.api1Url;
			data = null;

			try {
				data = URLEncoder.encode("passedPhone", "UTF-8") + "=" + URLEncoder.encode(passedPhone, "UTF-8");
				data += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(api1, "UTF-8");

				url = new URL(hereURL);
				httpConn = (HttpsURLConnection) url.openConnection();
				httpConn.setDoOutput(true);

				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpConn.getOutputStream());
				outputStreamWriter.write(data);
				outputStreamWriter.flush();

				int responseCode = httpConn.getResponseCode();

				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream inputStream = httpConn.getInputStream();
					java.io.InputStreamReader streamReader;

					streamReader = new InputStreamReader(inputStream);

					BufferedReader bufferedReader = new BufferedReader(streamReader);

					response = new StringBuilder();
					String hereLine;

					while ((hereLine = bufferedReader.readLine()) != null) {
						response.append(hereLine);
					}
				} else {
					response.append("connection_lost");
				}
			} catch (Exception e) {

			}

			if (response != null) {
				return response.toString();
			}

			return "connection_lost";
		}

		@Override
		protected void onPostExecute(final String responseMethod) {
			if (responseMethod.equalsIgnoreCase("not_registered")) {
				Intent i = new Intent(getActivity(), Registration.class);
				startActivity(i);
				// Set Animation
				getActivity().overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
				getActivity().finish();
			} else if (responseMethod.equalsIgnoreCase("connection_lost")) {
				Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_LONG).show();
			} else {
				updateUserDetails(responseMethod, "key_user_details");
			}
		}
	}


	/**
	 * Callback shape for GroupViewHolder; the position is the holder's layout position at the time
	 * of the tap.
	 */
	public interface GroupClickCallback {
		public void onGroupClick(View view, int position);
	}

	/**
	 * Callback shape for RideViewHolder, with the same position meaning.
	 */
	public interface RideClickCallback {
		public void onRideClick(View view, int position);
	}

	/**
	 * One upcoming ride. GroupAdapter reads the private fields directly, which the enclosing class
	 * is allowed to do.
	 */
	private class UpcomingRide {
		private String rideName;
		private String startDate;
		private String startTime;
		private String endDate;
		private String endTime;
		private String duration;
		private String costPerPerson;
		private String itinerary;
		private String rules;
		private String inclusions;
		private String exclusions;
		private String groupName;
		private String groupChatKey;
		private String groupImage;
		private String mainGroupImage;
		private int noOfRiders;
		private String keyGroupName;
		private String moreInfo;
		private double distance;
		private String status;
		private String cancelReason;
		private double lat;
		private double lng;
		private String chatKey;

		private UpcomingRide(String rideName, String startDate,
									String startTime, String endDate, String endTime,
									String duration, String costPerPerson, String itinerary,
									String rules, String inclusions, String exclusions,
									String groupName, String groupChatKey, String groupImage,
									String mainGroupImage, int noOfRiders, String keyGroupName,
									String moreInfo, double distance, String status,
									String cancelReason, double lat, double lng, String chatKey) {
			super();
			this.rideName = rideName;
			this.startDate = startDate;
			this.startTime = startTime;
			this.endDate = endDate;
			this.endTime = endTime;
			this.duration = duration;
			this.costPerPerson = costPerPerson;
			this.itinerary = itinerary;
			this.rules = rules;
			this.inclusions = inclusions;
			this.exclusions = exclusions;
			this.groupName = groupName;
			this.groupChatKey = groupChatKey;
			this.groupImage = groupImage;
			this.mainGroupImage = mainGroupImage;
			this.noOfRiders = noOfRiders;
			this.keyGroupName = keyGroupName;
			this.moreInfo = moreInfo;
			this.distance = distance;
			this.status = status;
			this.cancelReason = cancelReason;
			this.lat = lat;
			this.lng = lng;
			this.chatKey = chatKey;
		}
	}

	/**
	 * Holds the row views. The adapter sets a new callback on each bind, and a tap reports the
	 * holder's current layout position.
	 */
	private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		ImageView imageView;
		TextView nameTextView, startDateTextView, startTimeTextView, endDateTextView,
			endTimeTextView, withGroupTextView, cancelledLabelTextView;
		GroupClickCallback listener;

		public void setListener(GroupClickCallback listener) {
			this.listener = listener;
		}

		private GroupViewHolder(View itemView) {
			super(itemView);
			nameTextView = itemView.findViewById(R.id.new_ride_name_textView);
			startDateTextView = itemView.findViewById(R.id.new_ride_start_date_textView);
			startTimeTextView = itemView.findViewById(R.id.ride_start_time_textView);
			endDateTextView = itemView.findViewById(R.id.new_ride_end_date_textView);
			endTimeTextView = itemView.findViewById(R.id.ride_end_time_textView);
			withGroupTextView = itemView.findViewById(R.id.ride_with_group_textView);
			cancelledLabelTextView = itemView.findViewById(R.id.cancelled_label_textView);
			imageView = itemView.findViewById(R.id.new_ride_imageView);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			listener.onGroupClick(v, getLayoutPosition());
		}
	}

	/**
	 * Binds upcoming rides. getItemViewType returns the position, so each position is its own view
	 * type, and RecyclerView reuses a holder only for that same position. The other adapters here
	 * do the same.
	 */
	private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
		ArrayList<UpcomingRide> groups;
		Context context;

		private GroupAdapter(Context context, ArrayList<UpcomingRide> groups) {
			this.context = context;
			this.groups = groups;
		}

		@Override
		public GroupViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);

			View rideView = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);
			return new GroupViewHolder(rideView);
		}

		@Override
		public void onBindViewHolder(final GroupViewHolder holder, final int position) {
			TextView rideNameView = holder.nameTextView;
			TextView rideStartDateTextView = holder.startDateTextView;
			TextView rideStartTimeTextView = holder.startTimeTextView;
			TextView rideEndDateTextView = holder.endDateTextView;
			TextView rideEndTimeTextView = holder.endTimeTextView;
			TextView withGroupTextView = holder.withGroupTextView;
			ImageView imageView = holder.imageView;
			TextView cancelledLabelTextView = holder.cancelledLabelTextView;

			final String rideName, startDate, startTime, endDate, endTime,
					duration, costPerPerson, itinerary, rules, inclusions, exclusions,
					groupName, groupChatKey, groupImage, mainGroupImage, keyGroupName,
					moreInfo, rideStatus, cancelReason;
			final int noOfRiders;
			final double distance;

			rideName = groups.get(position).rideName;
			startDate = groups.get(position).startDate;
			startTime = groups.get(position).startTime;
			endDate = groups.get(position).endDate;
			endTime = groups.get(position).endTime;
			duration = groups.get(position).duration;
			distance = groups.get(position).distance;
			costPerPerson = groups.get(position).costPerPerson;
			itinerary = groups.get(position).itinerary;
			rules = groups.get(position).rules;
			inclusions = groups.get(position).inclusions;
			exclusions = groups.get(position).exclusions;
			moreInfo = groups.get(position).moreInfo;
			noOfRiders = groups.get(position).noOfRiders;
			rideStatus = groups.get(position).status;
			cancelReason = groups.get(position).cancelReason;

			groupName = groups.get(position).groupName;
			groupChatKey = groups.get(position).groupChatKey;
			groupImage = groups.get(position).groupImage;
			mainGroupImage = groups.get(position).mainGroupImage;
			keyGroupName = groups.get(position).keyGroupName;

			imageView.setClipToOutline(true);

			//for image loading library...
			RequestOptions requestOptions = new RequestOptions()
					.dontAnimate()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.placeholder);
			Glide.with(RideDashboardFragment.this)
					.load(groupImage)
					.apply(requestOptions)
					.into(imageView);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat simpleAMPMFormat = new SimpleDateFormat("h:mm a");
			SimpleDateFormat longerFormat = new SimpleDateFormat("E, dd MMM-yyyy");
			String longerStartDate = "";
			String shorterStartTime = "";
			String longerEndDate = "";
			String shorterEndTime = "";

			// Start time, start date, end time and end date are converted in that order. HH:mm
			// becomes h:mm a, so 18:05 shows as 6:05 PM in an English locale, and yyyy-MM-dd
			// becomes weekday, day and month-year. A failure leaves that text and every later one
			// empty.
			try {
				Date date1 = simpleTimeFormat.parse(startTime);

				shorterStartTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(startDate);

				longerStartDate = longerFormat.format(date1);

				date1 = simpleTimeFormat.parse(endTime);

				shorterEndTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(endDate);

				longerEndDate = longerFormat.format(date1);
			} catch (Exception e) {
			}

			rideNameView.setText(rideName);
			rideStartDateTextView.setText(longerStartDate);
			rideStartTimeTextView.setText(shorterStartTime);
			rideEndDateTextView.setText(longerEndDate);
			rideEndTimeTextView.setText(shorterEndTime);
			withGroupTextView.setText(keyGroupName);
			withGroupTextView.setText(keyGroupName);
			if (rideStatus != null && rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
				cancelledLabelTextView.setVisibility(View.VISIBLE);
			} else {
				cancelledLabelTextView.setVisibility(View.GONE);
			}

			// Reads the ride at the position the tap reports, sets the admin flag from
			// isUserAdmin8 and opens GroupRideRSVP. keychatKey carries the main group key stored
			// in chatKey, and keyGroupName carries the main group name.
			holder.setListener(new GroupClickCallback() {
				@Override
				public void onGroupClick(View view, int position) {
					String rideName = groups.get(position).rideName;
					final String startDate = groups.get(position).startDate;
					final String startTime = groups.get(position).startTime;
					final String endDate = groups.get(position).endDate;
					final String endTime = groups.get(position).endTime;
					final double mapLat = groups.get(position).lat;
					final double mapLng = groups.get(position).lng;
					final String duration = groups.get(position).duration;
					final double distance = groups.get(position).distance;
					final String costPerPerson = groups.get(position).costPerPerson;
					final String itinerary = groups.get(position).itinerary;
					final String rules = groups.get(position).rules;
					final String inclusions = groups.get(position).inclusions;
					final String exclusions = groups.get(position).exclusions;
					final String moreInfo = groups.get(position).moreInfo;
					final int noOfRiders = groups.get(position).noOfRiders;
					final String rideStatus = groups.get(position).status;
					final String cancelReason = groups.get(position).cancelReason;
					final String groupName = groups.get(position).groupName;
					final String groupChatKey = groups.get(position).groupChatKey;
					final String groupImage = groups.get(position).groupImage;
					final String mainGroupImage = groups.get(position).mainGroupImage;
					final String keyGroupName = groups.get(position).keyGroupName;
					final String key = groups.get(position).chatKey;

					String subStringKey = groupChatKey;

					int isRegistered = 0, adminChecker = 0;

					isRegistered = isUserAdmin8(subStringKey) ? 1 : 0;

					if (isRegistered == 1) {
						adminChecker = 1;
					} else {
						adminChecker = 0;
					}

					Intent i = new Intent(getActivity(), GroupRideRSVP.class);
					i.putExtra("callingActivity", "UserDashboardFragment");
					i.putExtra("keychatKey", key);
					i.putExtra("keyGroupName", keyGroupName);
					i.putExtra("rideToPlace", rideName);

					i.putExtra("rideStartDate", startDate);
					i.putExtra("rideStartTime", startTime);
					i.putExtra("rideEndDate", endDate);
					i.putExtra("rideEndTime", endTime);
					i.putExtra("rideLat", mapLat);
					i.putExtra("rideLng", mapLng);
					i.putExtra("rideDuration", duration);
					i.putExtra("rideDistance", distance);
					i.putExtra("rideCostPerPerson", costPerPerson);
					i.putExtra("rideItinerary", itinerary);
					i.putExtra("rideRules", rules);
					i.putExtra("rideInclusions", inclusions);
					i.putExtra("rideExclusions", exclusions);

					i.putExtra("moreInfo", moreInfo);
					i.putExtra("rideNoOfRiders", noOfRiders);
					i.putExtra("rideStatus", rideStatus);
					i.putExtra("rideCancelReason", cancelReason);

					i.putExtra("rideGroupName", groupName);
					i.putExtra("rideGroupChatKey", groupChatKey);
					i.putExtra("rideGroupImage", groupImage);
					i.putExtra("mainGroupImage", mainGroupImage);
					i.putExtra("mainGroupAdminIndicator", adminChecker);

					startActivity(i);

					getActivity().finish();
				}
			});
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return groups.size();
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
	}

	/**
	 * Binds ongoing rides from RideData rows, the same way GroupAdapter binds upcoming rides.
	 */
	private class RideAdapter extends RecyclerView.Adapter<RideViewHolder> {
		ArrayList<RideData> rides;
		Context context;

		private RideAdapter(Context context, ArrayList<RideData> rides) {
			this.context = context;
			this.rides = rides;
		}

		@Override
		public RideViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);

			View rideView = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);
			return new RideViewHolder(rideView);
		}

		@Override
		public void onBindViewHolder(final RideViewHolder holder, final int position) {
			TextView rideNameView = holder.rideNameView;
			TextView rideStartDateTextView = holder.startDateView;
			TextView rideStartTimeTextView = holder.startTimeView;
			TextView rideEndDateTextView = holder.endDateView;
			TextView rideEndTimeTextView = holder.endTimeView;
			TextView withGroupTextView = holder.withGroupView;
			ImageView imageView = holder.rideImageView;
			TextView cancelledLabelTextView = holder.cancelledLabel;

			final String rideName, startDate, startTime, endDate, endTime,
					duration, costPerPerson, itinerary, rules, inclusions, exclusions,
					groupName, groupChatKey, groupImage, mainGroupImage, keyGroupName,
					moreInfo, rideStatus, cancelReason;
			final int noOfRiders;
			final double distance;

			rideName = rides.get(position).rideName;
			startDate = rides.get(position).startDate;
			startTime = rides.get(position).startTime;
			endDate = rides.get(position).endDate;
			endTime = rides.get(position).endTime;
			duration = rides.get(position).duration;
			distance = rides.get(position).distance;
			costPerPerson = rides.get(position).costPerPerson;
			itinerary = rides.get(position).itinerary;
			rules = rides.get(position).rules;
			inclusions = rides.get(position).inclusions;
			exclusions = rides.get(position).exclusions;
			moreInfo = rides.get(position).moreInfo;
			noOfRiders = rides.get(position).noOfRiders;
			rideStatus = rides.get(position).status;
			cancelReason = rides.get(position).cancelReason;

			groupName = rides.get(position).groupName;
			groupChatKey = rides.get(position).groupChatKey;
			groupImage = rides.get(position).groupImage;
			mainGroupImage = rides.get(position).mainGroupImage;
			keyGroupName = rides.get(position).keyGroupName;

			imageView.setClipToOutline(true);

			//for image loading library...
			RequestOptions requestOptions = new RequestOptions()
					.dontAnimate()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.placeholder);
			Glide.with(RideDashboardFragment.this)
					.load(groupImage)
					.apply(requestOptions)
					.into(imageView);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat simpleAMPMFormat = new SimpleDateFormat("h:mm a");
			SimpleDateFormat longerFormat = new SimpleDateFormat("E, dd MMM-yyyy");
			String longerStartDate = "";
			String shorterStartTime = "";
			String longerEndDate = "";
			String shorterEndTime = "";

			try {
				Date date1 = simpleTimeFormat.parse(startTime);

				shorterStartTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(startDate);

				longerStartDate = longerFormat.format(date1);

				date1 = simpleTimeFormat.parse(endTime);

				shorterEndTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(endDate);

				longerEndDate = longerFormat.format(date1);
			} catch (Exception e) {
			}

			rideNameView.setText(rideName);
			rideStartDateTextView.setText(longerStartDate);
			rideStartTimeTextView.setText(shorterStartTime);
			rideEndDateTextView.setText(longerEndDate);
			rideEndTimeTextView.setText(shorterEndTime);
			withGroupTextView.setText(keyGroupName);
			withGroupTextView.setText(keyGroupName);
			if (rideStatus != null && rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
				cancelledLabelTextView.setVisibility(View.VISIBLE);
			} else {
				cancelledLabelTextView.setVisibility(View.GONE);
			}

			// Same detail launch as GroupAdapter's click, reading from RideData.
			holder.setClickListener(new RideClickCallback() {
				@Override
				public void onRideClick(View view, int position) {

					String rideName = rides.get(position).rideName;
					final String startDate = rides.get(position).startDate;
					final String startTime = rides.get(position).startTime;
					final String endDate = rides.get(position).endDate;
					final String endTime = rides.get(position).endTime;
					final double mapLat = rides.get(position).lat;
					final double mapLng = rides.get(position).lng;
					final String duration = rides.get(position).duration;
					final double distance = rides.get(position).distance;
					final String costPerPerson = rides.get(position).costPerPerson;
					final String itinerary = rides.get(position).itinerary;
					final String rules = rides.get(position).rules;
					final String inclusions = rides.get(position).inclusions;
					final String exclusions = rides.get(position).exclusions;
					final String moreInfo = rides.get(position).moreInfo;
					final int noOfRiders = rides.get(position).noOfRiders;
					final String rideStatus = rides.get(position).status;
					final String cancelReason = rides.get(position).cancelReason;
					final String groupName = rides.get(position).groupName;
					final String groupChatKey = rides.get(position).groupChatKey;
					final String groupImage = rides.get(position).groupImage;
					final String mainGroupImage = rides.get(position).mainGroupImage;
					final String keyGroupName = rides.get(position).keyGroupName;
					final String key = rides.get(position).chatKey;

					String subStringKey = groupChatKey;

					int isRegistered = 0, adminChecker = 0;

					isRegistered  = isUserAdmin8(subStringKey) ? 1 : 0;

					if (isRegistered == 1) {
						adminChecker = 1;
					} else {
						adminChecker = 0;
					}

					Intent i = new Intent(getActivity(), GroupRideRSVP.class);
					i.putExtra("callingActivity", "UserDashboardFragment");
					i.putExtra("keychatKey", key);
					i.putExtra("keyGroupName", keyGroupName);
					i.putExtra("rideToPlace", rideName);

					i.putExtra("rideStartDate", startDate);
					i.putExtra("rideStartTime", startTime);
					i.putExtra("rideEndDate", endDate);
					i.putExtra("rideEndTime", endTime);
					i.putExtra("rideLat", mapLat);
					i.putExtra("rideLng", mapLng);
					i.putExtra("rideDuration", duration);
					i.putExtra("rideDistance", distance);
					i.putExtra("rideCostPerPerson", costPerPerson);
					i.putExtra("rideItinerary", itinerary);
					i.putExtra("rideRules", rules);
					i.putExtra("rideInclusions", inclusions);
					i.putExtra("rideExclusions", exclusions);

					i.putExtra("moreInfo", moreInfo);
					i.putExtra("rideNoOfRiders", noOfRiders);
					i.putExtra("rideStatus", rideStatus);
					i.putExtra("rideCancelReason", cancelReason);

					i.putExtra("rideGroupName", groupName);
					i.putExtra("rideGroupChatKey", groupChatKey);
					i.putExtra("rideGroupImage", groupImage);
					i.putExtra("mainGroupImage", mainGroupImage);
					i.putExtra("mainGroupAdminIndicator", adminChecker);

					startActivity(i);

					getActivity().finish();
				}
			});
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return rides.size();
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
	}


	/**
	 * One ongoing ride row for RideAdapter; same fields and constructor order as UpcomingRide.
	 */
	private class RideData {
		private String rideName;
		private String startDate;
		private String startTime;
		private String endDate;
		private String endTime;
		private String duration;
		private String costPerPerson;
		private String itinerary;
		private String rules;
		private String inclusions;
		private String exclusions;
		private String groupName;
		private String groupChatKey;
		private String groupImage;
		private String mainGroupImage;
		private int noOfRiders;
		private String keyGroupName;
		private String moreInfo;
		private double distance;
		private String status;
		private String cancelReason;
		private double lat;
		private double lng;
		private String chatKey;

		private RideData(String rideName, String startDate,
									String startTime, String endDate, String endTime,
									String duration, String costPerPerson, String itinerary,
									String rules, String inclusions, String exclusions,
									String groupName, String groupChatKey, String groupImage,
									String mainGroupImage, int noOfRiders, String keyGroupName,
									String moreInfo, double distance, String status,
									String cancelReason, double lat, double lng, String chatKey) {
			this.rideName = rideName;
			this.startDate = startDate;
			this.startTime = startTime;
			this.endDate = endDate;
			this.endTime = endTime;
			this.duration = duration;
			this.costPerPerson = costPerPerson;
			this.itinerary = itinerary;
			this.rules = rules;
			this.inclusions = inclusions;
			this.exclusions = exclusions;
			this.groupName = groupName;
			this.groupChatKey = groupChatKey;
			this.groupImage = groupImage;
			this.mainGroupImage = mainGroupImage;
			this.noOfRiders = noOfRiders;
			this.keyGroupName = keyGroupName;
			this.moreInfo = moreInfo;
			this.distance = distance;
			this.status = status;
			this.cancelReason = cancelReason;
			this.lat = lat;
			this.lng = lng;
			this.chatKey = chatKey;
		}
	}

	/**
	 * Row holder for RideAdapter, over the same row views as GroupViewHolder. The adapter sets a new
	 * click callback on every bind.
	 */
	private class RideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		ImageView rideImageView;
		TextView rideNameView, startDateView, startTimeView, endDateView,
			endTimeView, withGroupView, cancelledLabel;
		RideClickCallback listener;

		public void setClickListener(RideClickCallback listener) {
			this.listener = listener;
		}

		private RideViewHolder(View itemView) {
			super(itemView);
			rideNameView = itemView.findViewById(R.id.new_ride_name_textView);
			startDateView = itemView.findViewById(R.id.new_ride_start_date_textView);
			startTimeView = itemView.findViewById(R.id.ride_start_time_textView);
			endDateView = itemView.findViewById(R.id.new_ride_end_date_textView);
			endTimeView = itemView.findViewById(R.id.ride_end_time_textView);
			withGroupView = itemView.findViewById(R.id.ride_with_group_textView);
			cancelledLabel = itemView.findViewById(R.id.cancelled_label_textView);
			rideImageView = itemView.findViewById(R.id.new_ride_imageView);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			listener.onRideClick(v, getLayoutPosition());
		}
	}


    /**
     * The field names do not match their contents. Going by loadRides, dropAddress holds the start
     * date and endDate2 the ride chat key, with the other fields shifted in the same way.
     */
    private class BookingDetails
    {
        private String name, phoneNo, dropAddress, endDate, dropTime, duration, costPerPerson, costPerPerson2;
        private String itinerary, rules, inclusions, exclusions, groupChatKey, endDate2;
        private String groupImage, mainGroupImage, mainGroupName, mainGroupKey;
        private int ridersCount;

        public BookingDetails(String name, String phoneNo, String dropAddress, String endDate, String dropTime,
                              String duration, String costPerPerson, String costPerPerson2, String itinerary,
                              String rules, String inclusions, String exclusions, String groupChatKey, String endDate2,
                              String groupImage, String mainGroupImage, int ridersCount, String mainGroupName, String mainGroupKey) {
            this.name = name;
            this.phoneNo = phoneNo;
            this.dropAddress = dropAddress;
            this.endDate = endDate;
            this.dropTime = dropTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.costPerPerson2 = costPerPerson2;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.groupChatKey = groupChatKey;
            this.endDate2 = endDate2;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.mainGroupKey = mainGroupKey;
        }
    }

    /**
     * Binds pending ride requests, each with Accept and Decline buttons.
     */
    private class RideRequestsAdapter extends RecyclerView.Adapter<RideRequestViewHolder> {

        Context context;
        ArrayList<BookingDetails> rideRequests;


        private RideRequestsAdapter(Context context, ArrayList<BookingDetails> rideRequests) {
            this.context = context;
            this.rideRequests = rideRequests;

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public RideRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ride_requests_user_dash_layout, parent, false);

            return new RideRequestViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RideRequestViewHolder holder, final int position) {
            //Lets use _position_ to map what text we want inside the textview, imageview, etc.

            final String name = rideRequests.get(position).name;
            final String phoneNo = rideRequests.get(position).phoneNo;
            String groupChatKey = rideRequests.get(position).groupChatKey;

            String imageUrl = "";

            //get the image of the user

            String sqlQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";

            // The requester's image path comes from the online-user table; with no row it stays an
            // empty string.
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{String.valueOf(phoneNo)});
            int count = cursor.getCount();

            if (count > 0)
            {
                cursor.moveToFirst();

                imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));

            }
            cursor.close();


            holder.imageView.setClipToOutline(true);

            //set the image
            RequestOptions rq = new RequestOptions().centerCrop().skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);


            Glide.with(RideDashboardFragment.this).load(imageUrl).apply(rq).into(holder.imageView);

            holder.nameText.setText("Request from " + name);

            // groupChatKey here holds the ride group name, because of BookingDetails' positional
            // fields.
            holder.placeText.setText("Ride to " + groupChatKey);

            holder.progressBar.setVisibility(View.GONE);

            holder.setClickListener(new RideRequestClickListener() {
                @Override
                public void onItemClick(View view, int position) {


                }
            });

            // Accept hides both buttons, shows the spinner and posts the request with msgEnabled 1
            // and adminAccepted 1. RideRequestAcceptTask gets the requester's phone, the ride chat
            // key from endDate2, and "1", "1" for updateRideSettings. Only an "update_done" reply
            // updates the local row and reloads the list.
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    //get all the fields
                    String name = rideRequests.get(position).name;
                    String phoneNo = rideRequests.get(position).phoneNo;
                    String dropAddress = rideRequests.get(position).dropAddress;
                    String endDate = rideRequests.get(position).endDate;
                    String dropTime = rideRequests.get(position).dropTime;
                    String duration = rideRequests.get(position).duration;
                    String costPerPerson = rideRequests.get(position).costPerPerson;
                    String costPerPerson2 = rideRequests.get(position).costPerPerson2;
                    String itinerary = rideRequests.get(position).itinerary;
                    String rules = rideRequests.get(position).rules;
                    String inclusions = rideRequests.get(position).inclusions;
                    String exclusions = rideRequests.get(position).exclusions;
                    int ridersCount = rideRequests.get(position).ridersCount;
                    String groupChatKey = rideRequests.get(position).groupChatKey;
                    String endDate2 = rideRequests.get(position).endDate2;
                    String groupImage = rideRequests.get(position).groupImage;
                    String mainGroupImage = rideRequests.get(position).mainGroupImage;
                    String mainGroupName = rideRequests.get(position).mainGroupName;
                    String mainGroupKey = rideRequests.get(position).mainGroupKey;

                    //construct the json
                    JSONArray rideRequestAcceptState = new JSONArray();

                    // Only the image file names are sent, not the local paths.
                    String rideGroupImage = groupImage.substring(groupImage.lastIndexOf("/") + 1);
                    String mainGroupImage1 = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);

                    JSONObject jsonObject = new JSONObject();

                    //form the json object
                    try {
                        jsonObject.put("fromPhoneno", userPhone);
                        jsonObject.put("fromName", ownerName);
                        jsonObject.put("phoneno", phoneNo);
                        jsonObject.put("name", name);
                        jsonObject.put("adminInd", 0);
                        jsonObject.put("msgEnabled", 1);
                        jsonObject.put("adminAccepted", 1);
                        jsonObject.put("startDate", dropAddress);
                        jsonObject.put("startTime", endDate);
                        jsonObject.put("endDate", dropTime);
                        jsonObject.put("endTime", duration);
                        jsonObject.put("duration", costPerPerson);
                        jsonObject.put("cost_per_person", costPerPerson2);
                        jsonObject.put("itinerary", itinerary);
                        jsonObject.put("rules", rules);
                        jsonObject.put("inclusions", inclusions);
                        jsonObject.put("exclusions", exclusions);
                        // Both Accept and Decline send the rider count one higher than the stored
                        // value.
                        jsonObject.put("ridersCount", ridersCount + 1);
                        jsonObject.put("mainGroupName", mainGroupName);
                        jsonObject.put("mainGroupKey", mainGroupKey);
                        jsonObject.put("rideGroupName", groupChatKey);
                        jsonObject.put("rideGroupChatKey", endDate2);
                        jsonObject.put("rideGroupImage", rideGroupImage);
                        jsonObject.put("mainGroupImage", mainGroupImage1);

                    } catch (JSONException e) {

                    }

                    rideRequestAcceptState.put(jsonObject);

                    JSONObject object = new JSONObject();

                    try {
                        object.put("ride_request_accept_state", rideRequestAcceptState);

                        //do the sending
                        new RideRequestAcceptTask().execute(object.toString(), phoneNo, endDate2, "1", "1");

                    } catch (JSONException e) {

                    }


                }
            });

            // Decline mirrors Accept, with msgEnabled 0 and adminAccepted 2 and "0", "2" for the
            // local update, so the row also leaves the pending list.
            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    //get all the fields
                    String name = rideRequests.get(position).name;
                    String phoneNo = rideRequests.get(position).phoneNo;
                    String dropAddress = rideRequests.get(position).dropAddress;
                    String endDate = rideRequests.get(position).endDate;
                    String dropTime = rideRequests.get(position).dropTime;
                    String duration = rideRequests.get(position).duration;
                    String costPerPerson = rideRequests.get(position).costPerPerson;
                    String costPerPerson2 = rideRequests.get(position).costPerPerson2;
                    String itinerary = rideRequests.get(position).itinerary;
                    String rules = rideRequests.get(position).rules;
                    String inclusions = rideRequests.get(position).inclusions;
                    String exclusions = rideRequests.get(position).exclusions;
                    int ridersCount = rideRequests.get(position).ridersCount;
                    String groupChatKey = rideRequests.get(position).groupChatKey;
                    String endDate2 = rideRequests.get(position).endDate2;
                    String groupImage = rideRequests.get(position).groupImage;
                    String mainGroupImage = rideRequests.get(position).mainGroupImage;
                    String mainGroupName = rideRequests.get(position).mainGroupName;
                    String mainGroupKey = rideRequests.get(position).mainGroupKey;

                    //construct the json
                    JSONArray rideRequestAcceptState = new JSONArray();

                    String rideGroupImage = groupImage.substring(groupImage.lastIndexOf("/") + 1);
                    String mainGroupImage1 = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);

                    JSONObject jsonObject = new JSONObject();

                    //form the json object
                    try {
                        jsonObject.put("fromPhoneno", userPhone);
                        jsonObject.put("fromName", ownerName);
                        jsonObject.put("phoneno", phoneNo);
                        jsonObject.put("name", name);
                        jsonObject.put("adminInd", 0);
                        jsonObject.put("msgEnabled", 0);
                        jsonObject.put("adminAccepted", 2);
                        jsonObject.put("startDate", dropAddress);
                        jsonObject.put("startTime", endDate);
                        jsonObject.put("endDate", dropTime);
                        jsonObject.put("endTime", duration);
                        jsonObject.put("duration", costPerPerson);
                        jsonObject.put("cost_per_person", costPerPerson2);
                        jsonObject.put("itinerary", itinerary);
                        jsonObject.put("rules", rules);
                        jsonObject.put("inclusions", inclusions);
                        jsonObject.put("exclusions", exclusions);
                        jsonObject.put("ridersCount", ridersCount + 1);
                        jsonObject.put("mainGroupName", mainGroupName);
                        jsonObject.put("mainGroupKey", mainGroupKey);
                        jsonObject.put("rideGroupName", groupChatKey);
                        jsonObject.put("rideGroupChatKey", endDate2);
                        jsonObject.put("rideGroupImage", rideGroupImage);
                        jsonObject.put("mainGroupImage", mainGroupImage1);

                    } catch (JSONException e) {

                    }

                    rideRequestAcceptState.put(jsonObject);

                    JSONObject object = new JSONObject();

                    try {
                        object.put("ride_request_accept_state", rideRequestAcceptState);

                        //do the sending
                        new RideRequestAcceptTask().execute(object.toString(), phoneNo, endDate2, "0", "2");

                    } catch (JSONException e) {

                    }


                }
            });


        }

        @Override
        public int getItemCount() {
            return rideRequests.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Binds past rides. A click opens the same RSVP screen with a 1 or 0 admin flag.
     */
    private class PastRidesAdapter extends RecyclerView.Adapter<PastRideViewHolder> {

        Context context;
        ArrayList<PastRide> pastRides;


        private PastRidesAdapter(Context context, ArrayList<PastRide> pastRides) {
            this.context = context;
            this.pastRides = pastRides;

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public PastRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.past_rides_layout_dashboard, parent, false);

            return new PastRideViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PastRideViewHolder holder, final int position) {
            //Lets use _position_ to map what text we want inside the textview, imageview, etc.

            String name = pastRides.get(position).name;
            String startDate = pastRides.get(position).startDate;
            String startTime = pastRides.get(position).startTime;
            String endDate = pastRides.get(position).endDate;
            String endTime = pastRides.get(position).endTime;
            String duration = pastRides.get(position).duration;
            double distance = pastRides.get(position).distance;
            String costPerPerson = pastRides.get(position).costPerPerson;
            String itinerary = pastRides.get(position).itinerary;
            String rules = pastRides.get(position).rules;
            String inclusions = pastRides.get(position).inclusions;
            String exclusions = pastRides.get(position).exclusions;
            String moreInfo = pastRides.get(position).moreInfo;
            int ridersCount = pastRides.get(position).ridersCount;
            String rideStatus = pastRides.get(position).rideStatus;
            String cancelReason = pastRides.get(position).cancelReason;
            String groupName = pastRides.get(position).groupName;
            String groupChatKey = pastRides.get(position).groupChatKey;
            String groupImage = pastRides.get(position).groupImage;
            String mainGroupImage = pastRides.get(position).mainGroupImage;
            String mainGroupName = pastRides.get(position).mainGroupName;

            holder.imageView.setClipToOutline(true);

            //set the image
            RequestOptions rq = new RequestOptions().centerCrop().skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);


            Glide.with(RideDashboardFragment.this).load(groupImage).apply(rq).into(holder.imageView);

            String startDateFinal = "";
            String startTimeFinal = "";
            String endDateFinal = "";
            String endTimeFinal = "";

            //start date
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfInput2 = new SimpleDateFormat("HH:mm");

            SimpleDateFormat displayFormatTime = new SimpleDateFormat("h:mm a");
            SimpleDateFormat displayFormatDate = new SimpleDateFormat("E, dd MMM-yyyy");


            //parse the start time
            try {
                //change the time
                Date date1 = sdfInput2.parse(startTime);
                // DateFormat.format accepts a Number as milliseconds, so passing getTime() works
                // the same as passing the Date.
                startTimeFinal = displayFormatTime.format(date1.getTime());

                Date date11 = sdfInput.parse(startDate);
                startDateFinal = displayFormatDate.format(date11.getTime());


                date1 = sdfInput2.parse(endTime);
                endTimeFinal = displayFormatTime.format(date1.getTime());

                date11 = sdfInput.parse(endDate);
                endDateFinal = displayFormatDate.format(date11.getTime());

            } catch (Exception e) {

            }


            holder.nameTextView.setText(name);

            holder.startDateTextView.setText(startDateFinal);
            holder.startTimeTextView.setText(startTimeFinal);
            holder.endDateTextView.setText(endDateFinal);
            holder.endTimeTextView.setText(endTimeFinal);

            holder.withGroupTextView.setText(mainGroupName);

            holder.withGroupTextView.setText(mainGroupName);

            if (rideStatus != null) {
                if (rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
                    holder.cancelledLabelTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.cancelledLabelTextView.setVisibility(View.GONE);
                }
            } else {
                holder.cancelledLabelTextView.setVisibility(View.GONE);
            }

            holder.setListener(new PastRideClickListener() {

                @Override
                public void onItemClick(View view, int position) {

                    String name = pastRides.get(position).name;
                    String startDate = pastRides.get(position).startDate;
                    String startTime = pastRides.get(position).startTime;
                    String endDate = pastRides.get(position).endDate;
                    String endTime = pastRides.get(position).endTime;
                    double latitude = pastRides.get(position).latitude;
                    double longitude = pastRides.get(position).longitude;
                    String duration = pastRides.get(position).duration;
                    double distance = pastRides.get(position).distance;
                    String costPerPerson = pastRides.get(position).costPerPerson;
                    String itinerary = pastRides.get(position).itinerary;
                    String rules = pastRides.get(position).rules;
                    String inclusions = pastRides.get(position).inclusions;
                    String exclusions = pastRides.get(position).exclusions;
                    String moreInfo = pastRides.get(position).moreInfo;
                    int ridersCount = pastRides.get(position).ridersCount;
                    String rideStatus = pastRides.get(position).rideStatus;
                    String cancelReason = pastRides.get(position).cancelReason;
                    String groupName = pastRides.get(position).groupName;
                    String groupChatKey = pastRides.get(position).groupChatKey;
                    String groupImage = pastRides.get(position).groupImage;
                    String mainGroupImage = pastRides.get(position).mainGroupImage;
                    String mainGroupName = pastRides.get(position).mainGroupName;
                    String chatKey = pastRides.get(position).chatKey;

                    boolean adminIndicator = isUserAdmin8(groupChatKey);

                    Intent intent = new Intent(getActivity(), GroupRideRSVP.class);
                    intent.putExtra("callingActivity", "UserDashboardFragment");
                    intent.putExtra("keychatKey", chatKey);
                    intent.putExtra("keyGroupName", mainGroupName);
                    intent.putExtra("rideToPlace", name);
                    intent.putExtra("rideStartDate", startDate);
                    intent.putExtra("rideStartTime", startTime);
                    intent.putExtra("rideEndDate", endDate);
                    intent.putExtra("rideEndTime", endTime);
                    intent.putExtra("rideLat", latitude);
                    intent.putExtra("rideLng", longitude);
                    intent.putExtra("rideDuration", duration);
                    intent.putExtra("rideDistance", distance);
                    intent.putExtra("rideCostPerPerson", costPerPerson);
                    intent.putExtra("rideItinerary", itinerary);
                    intent.putExtra("rideRules", rules);
                    intent.putExtra("rideInclusions", inclusions);
                    intent.putExtra("rideExclusions", exclusions);
                    intent.putExtra("moreInfo", moreInfo);
                    intent.putExtra("rideNoOfRiders", ridersCount);
                    intent.putExtra("rideStatus", rideStatus);
                    intent.putExtra("rideCancelReason", cancelReason);
                    intent.putExtra("rideGroupName", groupName);
                    intent.putExtra("rideGroupChatKey", groupChatKey);
                    intent.putExtra("rideGroupImage", groupImage);
                    intent.putExtra("mainGroupImage", mainGroupImage);
                    intent.putExtra("mainGroupAdminIndicator", (adminIndicator) ? 1 : 0);

                    startActivity(intent);

                    getActivity().finish();

                }
            });


        }

        @Override
        public int getItemCount() {
            return pastRides.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }

    public interface RideRequestClickListener {

        void onItemClick(View view, int position);

    }

    public interface PastRideClickListener {

        void onItemClick(View view, int position);

    }


    /**
     * Holds a past-ride row's views and reports the layout position to the callback set at bind.
     */
    private class PastRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTextView;
        TextView startDateTextView;
        TextView startTimeTextView;
        TextView endDateTextView;
        TextView endTimeTextView;
        TextView withGroupTextView;
        TextView cancelledLabelTextView;
        ImageView imageView;
        PastRideClickListener listener;

        public void setListener(PastRideClickListener listenerO) {
            listener = listenerO;
        }

        @Override
        public void onClick(View v) {

            listener.onItemClick(v, getLayoutPosition());
        }

        private PastRideViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.past_ride_name_textView);
            startDateTextView = (TextView) itemView.findViewById(R.id.past_ride_start_date_textView);
            startTimeTextView = (TextView) itemView.findViewById(R.id.ride_start_time_textView);
            endDateTextView = (TextView) itemView.findViewById(R.id.past_ride_end_date_textView);
            endTimeTextView = (TextView) itemView.findViewById(R.id.ride_end_time_textView);
            withGroupTextView = (TextView) itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabelTextView = (TextView) itemView.findViewById(R.id.cancelled_label_textView);
            imageView = (ImageView) itemView.findViewById(R.id.past_ride_imageView);

            itemView.setOnClickListener(this);


        }


    }

    /**
     * PastRide receives mainGroupKey as chatKey, and the final place as latitude and longitude.
     */
    private class PastRide
    {
        private String name, startDate, startTime, endDate, endTime, duration, costPerPerson;
        private String itinerary, rules, inclusions, exclusions, groupName, groupChatKey;
        private String groupImage, mainGroupImage, mainGroupName, moreInfo, rideStatus, cancelReason;
        private String chatKey;
        private int ridersCount;
        private double distance, latitude, longitude;

        private PastRide(String name, String startDate, String startTime, String endDate, String endTime, String duration,
                         String costPerPerson, String itinerary, String rules, String inclusions, String exclusions,
                         String groupName, String groupChatKey, String groupImage, String mainGroupImage, int ridersCount,
                         String mainGroupName, String moreInfo, double distance, String rideStatus, String cancelReason,
                         double latitude, double longitude, String chatKey) {
            this.name = name;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.groupName = groupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
            this.chatKey = chatKey;
        }
    }


    /**
     * Binds joinable rides from AvailableRideItem rows; a click opens GroupRideRSVP with the admin
     * flag.
     */
    private class AvailableRidesAdapter extends RecyclerView.Adapter<AvailableRideViewHolder> {
        Context context;
        ArrayList<AvailableRideItem>rides;

        @Override
        public int getItemViewType(int position) { return position; }
        @Override
        public int getItemCount() { return rides.size(); }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) { super.onAttachedToRecyclerView(recyclerView); }

        private AvailableRidesAdapter(Context context, ArrayList<AvailableRideItem> rides) {
            this.context = context;
            this.rides = rides;
        }

        @Override
        public AvailableRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View theView = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);

            return new AvailableRideViewHolder(theView);
        }

        @Override
        public void onBindViewHolder(AvailableRideViewHolder holder, int position) {

            String aToPlace = rides.get(position).toPlace;
            String aStartDate = rides.get(position).startDate;
            String aStartTime = rides.get(position).startTime;
            String aEndDate = rides.get(position).endDate;
            String aEndTime = rides.get(position).endTime;
            String aDuration = rides.get(position).duration;
            String aCostPerPerson = rides.get(position).costPerPerson;
            String aItinerary = rides.get(position).itinerary;
            String aRules = rides.get(position).rules;
            String aInclusions = rides.get(position).inclusions;
            String aExclusions = rides.get(position).exclusions;
            int aNumberOfRiders = rides.get(position).numberOfRiders;
            String aRideStatus = rides.get(position).rideStatus;
            String aCancelReason = rides.get(position).cancelReason;
            String aRideGroupName = rides.get(position).rideGroupName;
            String aGroupChatKey = rides.get(position).groupChatKey;
            String aGroupImage = rides.get(position).groupImage;
            String aMainGroupImage = rides.get(position).mainGroupImage;
            String aKeyGroupName = rides.get(position).keyGroupName;

            holder.rideImage.setClipToOutline(true);
            //load group image in imageView
            RequestOptions options = new RequestOptions().centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide.with(RideDashboardFragment.this).load(aGroupImage)
                    .apply(options)
                    .into(holder.rideImage);

            // a field that fails to parse leaves it and all later fields empty
            String sDate="",sTime="",eDate="",eTime="";
            SimpleDateFormat inputFormatT = new SimpleDateFormat("HH:mm");
            SimpleDateFormat outputFormatT = new SimpleDateFormat("h:mm a");
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("E, dd MMM-yyyy");
            try {
                sTime = outputFormatT.format(inputFormatT.parse(aStartTime));
                sDate = outputFormat.format(inputFormat.parse(aStartDate));
                eTime = outputFormatT.format(inputFormatT.parse(aEndTime));
                eDate = outputFormat.format(inputFormat.parse(aEndDate));
            } catch (Exception e) {
            }

            holder.nameText.setText(aToPlace);
            holder.startDateText.setText(sDate);
            holder.startTimeText.setText(sTime);
            holder.endDateText.setText(eDate);
            holder.endTimeText.setText(eTime);
            holder.groupText.setText(aKeyGroupName);
            if( aRideStatus!=null && aRideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)){
                holder.cancelledLabel.setVisibility(View.VISIBLE);
            }
            else{ holder.cancelledLabel.setVisibility(View.GONE); }
            holder.setClickListener(new AvailableRideClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    //get data
                    String aToPlace = rides.get(position).toPlace;
                    String aStartDate = rides.get(position).startDate;
                    String aStartTime = rides.get(position).startTime;
                    String aEndDate = rides.get(position).endDate;
                    String aEndTime = rides.get(position).endTime;
                    double aLatitude = rides.get(position).latitude;
                    double aLongitude = rides.get(position).longitude;
                    String aDuration = rides.get(position).duration;
                    double aDistance = rides.get(position).distance;
                    String aCostPerPerson = rides.get(position).costPerPerson;
                    String aItinerary = rides.get(position).itinerary;
                    String aRules = rides.get(position).rules;
                    String aInclusions = rides.get(position).inclusions;
                    String aExclusions = rides.get(position).exclusions;
                    String amoreInfo = rides.get(position).moreInfo;
                    int aNumberOfRiders = rides.get(position).numberOfRiders;
                    String aRideGroupName = rides.get(position).rideGroupName;
                    String aRideStatus = rides.get(position).rideStatus;
                    String aCancelReason = rides.get(position).cancelReason;
                    String aGroupChatKey = rides.get(position).groupChatKey;
                    String aGroupImage = rides.get(position).groupImage;
                    String aMainGroupImage = rides.get(position).mainGroupImage;
                    String aKeyGroupName = rides.get(position).keyGroupName;
                    String aChatKey = rides.get(position).chatKey;
                    //check if it is admin or user
                    int mainGroupAdminIndicator = 0;
                    if( isUserAdmin8(aGroupChatKey)){ mainGroupAdminIndicator = 1;}
                    else{ mainGroupAdminIndicator = 0;}
                    //go to details activity
                    Intent i = new Intent(getActivity(), GroupRideRSVP.class);
                    i.putExtra("callingActivity", "UserDashboardFragment");
                    i.putExtra("keychatKey",aChatKey);
                    i.putExtra("keyGroupName",aKeyGroupName);
                    i.putExtra("rideToPlace", aToPlace);
                    i.putExtra("rideStartDate", aStartDate);
                    i.putExtra("rideStartTime", aStartTime);
                    i.putExtra("rideEndDate", aEndDate);
                    i.putExtra("rideEndTime", aEndTime);
                    i.putExtra("rideLat",aLatitude );
                    i.putExtra("rideLng",aLongitude);
                    i.putExtra("rideDuration",aDuration);
                    i.putExtra("rideDistance",aDistance);
                    i.putExtra("rideCostPerPerson", aCostPerPerson);
                    i.putExtra("rideItinerary",aItinerary);
                    i.putExtra("rideRules", aRules);
                    i.putExtra("rideInclusions", aInclusions);
                    i.putExtra("rideExclusions", aExclusions);
                    i.putExtra("moreInfo",amoreInfo);
                    i.putExtra("rideNoOfRiders",aNumberOfRiders);
                    i.putExtra("rideStatus",aRideStatus);
                    i.putExtra("rideCancelReason",aCancelReason);
                    i.putExtra("rideGroupName",aRideGroupName);
                    i.putExtra("rideGroupChatKey",aGroupChatKey);
                    i.putExtra("rideGroupImage",aGroupImage);
                    i.putExtra("mainGroupImage",aMainGroupImage);
                    i.putExtra("mainGroupAdminIndicator",mainGroupAdminIndicator);
                    startActivity(i);//goto details act
                    getActivity().finish();
                }
            });
        }
    }

    public interface AvailableRideClickListener {
        void onItemClick(View view,int position);
    }

    private class AvailableRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView rideImage;
        TextView nameText,startDateText,startTimeText,endDateText,endTimeText,groupText,cancelledLabel;

        AvailableRideClickListener clickListener;

        public void setClickListener(AvailableRideClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) { clickListener.onItemClick(v, getLayoutPosition()); }

        private AvailableRideViewHolder(View itemView) {
            super(itemView);
            nameText =  itemView.findViewById(R.id.new_ride_name_textView);
            startDateText =  itemView.findViewById(R.id.new_ride_start_date_textView);
            startTimeText =  itemView.findViewById(R.id.ride_start_time_textView);
            endDateText =  itemView.findViewById(R.id.new_ride_end_date_textView);
            endTimeText =  itemView.findViewById(R.id.ride_end_time_textView);
            groupText =  itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabel =  itemView.findViewById(R.id.cancelled_label_textView);
            rideImage =  itemView.findViewById(R.id.new_ride_imageView);

            itemView.setOnClickListener(this);
        }
    }

    private class AvailableRideItem{
        private String toPlace,startDate, startTime, endDate, endTime, duration, costPerPerson, itinerary, rules, inclusions ;
        private String exclusions, rideGroupName, groupChatKey, groupImage,mainGroupImage,keyGroupName,moreInfo,rideStatus,cancelReason;
        private String chatKey;
        private int numberOfRiders;
        private double distance,latitude,longitude;

        private AvailableRideItem(String toPlace,String startDate, String startTime, String endDate, String endTime,
                                  String duration, String costPerPerson, String itinerary, String rules, String inclusions,
                                  String exclusions, String rideGroupName, String groupChatKey, String groupImage,
                                  String mainGroupImage,int numberOfRiders, String keyGroupName,String moreInfo,double distance,
                                  String rideStatus,String cancelReason,String chatKey,double latitude,double longitude){

            this.toPlace =toPlace;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.rideGroupName = rideGroupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.numberOfRiders = numberOfRiders;
            this.keyGroupName = keyGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.chatKey = chatKey;
            this.latitude=latitude;
            this.longitude=longitude;
        }
    }

    /**
     * Draws a row of dashes under a horizontal list, one per item, plus a highlighted dash that
     * slides between neighbours as the list scrolls. Sizes are in dp: dashes are 16 long, 4 apart
     * and 2 thick, drawn in a 16 dp strip reserved below each item.
     */
    private class PageIndicatorDecoration extends RecyclerView.ItemDecoration {
        /**
         * Opaque blue, the same value as the action-bar fallback color. Inactive dashes are black
         * at alpha 0x33, about 20 percent.
         */
        private int activeColor = 0xff2b64a2;
        private int inactiveColor = 0x33000000;
        private final int dotSize;
        private final float strokeWidth;
        private final float dotLength;
        private final float dotGap;
        private final float density = Resources.getSystem().getDisplayMetrics().density;
        private final Interpolator interpolator;           // transition between dots
        private final Paint paint;

        /**
         * With fraction 0, the whole dash at lastPageIndex is lit. Otherwise the current dash
         * loses its first len and the next dash gains the same length. At fraction 0.25, the lit
         * parts are the last 12 dp of the current dash and the first 4 dp of the next. The last
         * item has no next dash to light.
         */
        private void drawActiveDot(Canvas canvas,float startX,float y,int lastPageIndex,float fraction,int itemCount) {
            paint.setColor(activeColor);
            float distance = dotLength + dotGap;
            float start = startX+ distance * lastPageIndex;
            if (fraction == 0) {
                canvas.drawLine(start, y, start + dotLength, y, paint);
            } else {
                float len = dotLength * fraction;
                float start2 = startX + distance * lastPageIndex;
                canvas.drawLine(start2 + len, y, start2 + dotLength, y, paint);
                if(lastPageIndex < (itemCount - 1)) {
                    float start3 = start2 + distance;
                    canvas.drawLine(start3, y, start3 + len, y, paint);
                }
            }
        }
        /**
         * Draws every dash in the inactive color, left to right, 20 dp apart from start to start.
         */
        private void drawDots(Canvas canvas, float startX, float y, int dotCount) {
            paint.setColor(inactiveColor);
            float distance = dotLength + dotGap;
            for (int i = 0; i < dotCount; i++) {
                canvas.drawLine(startX, y, startX + dotLength, y, paint);
                startX+=distance;
            }
        }

        private PageIndicatorDecoration() {
            dotSize = (int) (16 * density);
            strokeWidth = 2 * density;
            dotLength = 16 * density;
            dotGap = 4 * density;// gap between dots
            interpolator = new AccelerateDecelerateInterpolator();
            paint = new Paint();
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Reserves the dash strip under every item.
            outRect.bottom = dotSize;
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(canvas, parent, state);
            RecyclerView.Adapter adapter = parent.getAdapter();
            float totalWidth;
            int itemCount = adapter.getItemCount();
            // center horizontally, calculate width and subtract half from center
            totalWidth = dotLength * itemCount + Math.max(0, itemCount - 1) * dotGap;
            // The row is centred: 3 items take 3 x 16 + 2 x 4 = 56 dp, so drawing starts at (width
            // - 56 dp) / 2. The max keeps the gap count at 0 for an empty list.
            float startX = (parent.getWidth() - totalWidth) / 2f;

            // Dashes sit in the middle of the reserved strip, half the strip's height above the
            // bottom edge.
            float dotOffset =  parent.getHeight() - (dotSize / 2f);
            float x = startX;
            drawDots(canvas, x, dotOffset, itemCount);// draw inactive dots

            // Requires a LinearLayoutManager; every list given this decoration has one.
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            // we want to retrieve the position in the list:
            int pos = layoutManager.findFirstVisibleItemPosition();

            // With no visible item, only the inactive row is drawn.
            if (pos != RecyclerView.NO_POSITION) {
                View activeChild = layoutManager.findViewByPosition(pos);
                int left = activeChild.getLeft();
                int width = activeChild.getWidth();
                // Progress is how far the first visible item has scrolled off the left edge, as a
                // share of its width, eased by AccelerateDecelerateInterpolator. An item 25
                // percent off gives 0.5 + cos(1.25 pi) / 2, about 0.15.
                float progress = interpolator.getInterpolation((float) (left * -1) / width);// progress is a value between 0 and 1 which represents the transition we want to show
                drawActiveDot(canvas, x, dotOffset, pos, progress, itemCount);// draw active dots
            }
        }
    }

    /**
     * Posts one chat payload, URL-encoded as passedJSONMsg with api, to the decrypted insert URL.
     * The second and third parameters are the chat key and "true" for group sends or "false".
     * Unless the reply contains message_not_inserted, parseDeliveryStatus handles it on a new
     * thread. A network failure is logged and returns "Connection Error", which then fails JSON
     * parsing there and is logged again.
     */
    private class SendChatTask extends AsyncTask<String, Void, String> {
        StringBuilder responseOutput;
        URL url;
        HttpsURLConnection connection;
        String senderKey,messageKey;
        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            String passedJSON = params[0];
            senderKey = params[1]; messageKey = params[2];
            String urlString = decryptValue(AppConstantsClass.ServerQueries.insertChatsQuery);
            try {
                String infoToSend = "";
                infoToSend = URLEncoder.encode("passedJSONMsg", "UTF-8") + "=" + URLEncoder.encode(passedJSON, "UTF-8");
                infoToSend+="&"+URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");

                url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(infoToSend);
                out.flush();

                int statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader buffereReader = new BufferedReader(streamReader);
                    responseOutput = new StringBuilder();
                    String oneLine;
                    while ((oneLine = buffereReader.readLine()) != null) {
                        responseOutput.append(oneLine);
                    }
                } else {
                    responseOutput.append("Connection_error");
                }
            } catch (Exception e) {
                String errorData = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_15","DetailedChats.java","SendChatsOnline()",errorData,"NET_ERROR","").log();
            }
            if (responseOutput != null) { responseString = responseOutput.toString(); }
            else { responseString = "Connection Error"; }
            return responseString;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.contains("message_not_inserted")) {
                Thread delStatusThread = new Thread(new Runnable() {
                    @Override
                    public void run() { parseDeliveryStatus(result, "key_chats_ids_inserted",senderKey,messageKey); }
                });
                delStatusThread.start();
            } else if (result.equalsIgnoreCase("message_not_inserted")) {
                // nothing to do when the message was not inserted
            }
        }
    }

    /**
     * Posts one accept or decline update. Its parameters are the JSON, the requester's phone, the
     * ride chat key, the new msg_enabled value and the new admin_accepted value. "update_done"
     * applies the values locally through updateRideSettings, and "update_error" shows a short
     * toast. Any other reply, including a failed connection, shows a long toast.
     */
    private class RideRequestAcceptTask extends AsyncTask<String, Void, String> {
        StringBuilder responseOutput;
        URL url;
        HttpsURLConnection connection;
        String requestKey,rideKey,newStatus,groupKey;
        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            String passedJSON = params[0];
            String urlString = decryptValue(AppConstantsClass.ServerQueries.acceptRejectNewRideRequestQuery);
            requestKey = params[1]; rideKey = params[2]; newStatus = params[3]; groupKey = params[4];

            try {
                String infoToSend = "";
                infoToSend = URLEncoder.encode("passedJSONRideRequestUpdate", "UTF-8") + "=" + URLEncoder.encode(passedJSON, "UTF-8");
                infoToSend+="&"+URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");

                url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(infoToSend);
                out.flush();

                int statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader buffereReader = new BufferedReader(streamReader);
                    responseOutput = new StringBuilder();
                    String oneLine;
                    while ((oneLine = buffereReader.readLine()) != null) {
                        responseOutput.append(oneLine);
                    }
                } else {
                    responseOutput.append("Connection_error");
                }
            } catch (Exception e) {  }
            if (responseOutput != null) { responseString = responseOutput.toString(); }
            else { responseString = "Connection_error"; }

            return responseString;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result.equalsIgnoreCase("update_done")) {
                updateRideSettings(requestKey,rideKey,newStatus,groupKey);
            }
            else if(result.equalsIgnoreCase("update_error")){
                Toast.makeText(getActivity(),"Update error, try again after some time",
                        Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(),"Connection error",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds a request row's views, buttons and spinner. A tap on the row passes the layout
     * position to the callback set at bind.
     */
    private class RideRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RideRequestClickListener clickListener;
        ImageView imageView;
        TextView nameText, placeText;
        ProgressBar progressBar;
        Button acceptButton,declineButton;

        public void setClickListener(RideRequestClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v, getLayoutPosition());
        }

        private RideRequestViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textView_rideRequests_listview_name);
            placeText =  itemView.findViewById(R.id.textView_rideRequests_listview_ride_place);
            imageView = itemView.findViewById(R.id.requester_img);
            acceptButton = itemView.findViewById(R.id.button_rideRequests_listview_accept);
            declineButton = itemView.findViewById(R.id.button_rideRequests_listview_decline);
            progressBar = itemView.findViewById(R.id.ride_request_progressBar);

            itemView.setOnClickListener(this);
        }
    }



    public interface RecyclerItemClickListener { void onItemClick(View view, int position); }



    /**
     * Binds the three recent chats, each with an inline reply box.
     */
    private class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder>{

        // time of the last message, set while binding a row
        String lastTime = "";

        Context context;


        ArrayList<ChatItem> items;


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        private ChatAdapter(Context context, ArrayList<ChatItem> items){

            this.context = context;

            this.items = items;
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.chat_room_highlights_list_layout,parent,false);
            return new ChatViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final ChatViewHolder holder, final int position) {

            final String lastSenderPhone = items.get(position).getLastSenderPhone();
            final String otherPhone = items.get(position).getOtherPhone();
            final String chatKey = items.get(position).getChatKey();
            final String chatName = items.get(position).getChatName();
            final String messageDate = items.get(position).getDate();
            final int chatType = items.get(position).getChatType();
            final String groupName = items.get(position).getGroupName();
            final String message = items.get(position).getLastMessage();
            final int messageType = items.get(position).getMessageType();
            final String imageUrl = items.get(position).getImageUrl();
            final String lastSender = items.get(position).getLastSenderName();
            int unreadCount = items.get(position).getUnreadCount();
            String date1 = "";

            holder.chatImageIcon.setVisibility(View.GONE);
            holder.videoIcon.setVisibility(View.GONE);
            holder.editLayout.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);

            String timeZone = java.util.TimeZone.getDefault().getID();

            // chat_date_time is stored in UTC. It is moved to the device zone and shown as h:mm a,
            // so 08:15:00.000 UTC shows as 10:15 AM at UTC+02:00.
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat2.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            Date date2 = null;
            try {
                date2 = dateFormat2.parse(messageDate);
            } catch (ParseException e) {
                // ignore error;
            }

            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(timeZone);

            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            destFormat.setTimeZone(tz);

            try {
                date1 = destFormat.format(date2);
            } catch (Exception ee){
            }


            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a");
            SimpleDateFormat outputFormat2 = new SimpleDateFormat("dd MMM-yyyy");

            try {
                lastTime = outputFormat.format(inputFormat.parse(date1));
            } catch (ParseException e) {
            }

            holder.chatImage.setClipToOutline(true);

            RequestOptions options = new RequestOptions()
                    .centerCrop().skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide.with(RideDashboardFragment.this)
                    .load(imageUrl).apply(options).into(holder.chatImage);

            int x = (75*screenWidth)/100;
            holder.lastMessageText.setText(message);
            holder.lastDateText.setText(lastTime);
            holder.unreadBlockLayout.setVisibility(View.GONE);

            // chatType 1 marks a group chat: the group name is the title, and the last sender
            // shows as "You" when it is the user. For a direct chat, the sender line is hidden and
            // the other person's name is the title.
            if (chatType==1){
                holder.chatNameText.setText(groupName);
                if (lastSenderPhone.equalsIgnoreCase(userPhone)) {
                    holder.lastSenderText.setText("You");
                    holder.lastMessageText.setText(message);
                } else {
                    holder.lastSenderText.setText(lastSender);
                    holder.lastMessageText.setText(message);
                }
            }
            else {
                holder.senderDetailsLayout.setVisibility(View.GONE);
                holder.chatNameText.setText(chatName);
            }

            // The unread badge appears only for a positive count.
            if (unreadCount>0)
            {
                holder.unreadBlockLayout.setVisibility(View.VISIBLE);
                holder.unreadCountText.setText(String.valueOf(unreadCount));
                holder.unreadCountText.setTextColor(getActivity().getColor(R.color.colorGreenTheme));
            }

            if (messageType == AppConstantsClass.GeneralConstants.textMessageType){
                holder.chatImageIcon.setVisibility(View.VISIBLE);

                if (message.isEmpty()) {
                    holder.lastMessageText.setText("Photo");
                }
            }

            if (messageType == AppConstantsClass.GeneralConstants.locationMessageType){
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Video");
            }

            if (messageType == AppConstantsClass.GeneralConstants.videoMessageType){
                holder.locationIcon.setBackground(getActivity().getDrawable(R.drawable.ic_my_location_black_24dp));
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Location");
            }

            // These two types are the live-location states: audioMessageType is an active share
            // and documentMessageType a stopped one. checkLiveLocation and removePendingChat
            // switch rows from the first to the second.
            if (messageType == AppConstantsClass.GeneralConstants.audioMessageType){
                holder.locationIcon.setBackground(getActivity().getDrawable(R.drawable.my_location_green_24dp));
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Active Live Location");
            }

            if (messageType == AppConstantsClass.GeneralConstants.documentMessageType){
                holder.locationIcon.setBackground(getActivity().getDrawable(R.drawable.ic_my_location_red_24dp));
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Stopped Live Location");
            }


            // Opening a chat first zeroes its unread counts and deletes its pending notifications.
            // Keys containing ">" open the ride group chat screen; group chats open DetailedChats
            // with the group name, and direct chats open it with an empty name. The activity then
            // finishes. The row is read at the bind position.
            holder.setListener(new OnChatClickListener() {
                @Override
                public void onItemClick(View v, final int pos) {

                    String mainUserPhone = userPhone;
                    String ownerUserName = ownerName;
                    String chatKeyNew = items.get(position).getChatKey();
                    String nameToSend = items.get(position).getChatName();
                    String otherNumber = items.get(position).getOtherPhone();
                    int typeDecision = items.get(position).getChatType();
                    String groupToSendName = items.get(position).getGroupName();

                    String update = "UPDATE ridersapp_chats_updates_table_local SET unread_count = 0 , unread_img_count = 0 WHERE chat_key = ?;";
                    try {
                        database.execSQL(update, new Object[]{chatKeyNew});
                    }
                    catch (SQLException e){
                        String err = e.toString();
                        ErrorLogger errorLogger = new ErrorLogger(userPhone,"ERROR_LOCATION_18","ChatFragment.java","Main",err,"SQL_UPDATE_ERROR",update);
                        errorLogger.log();
                    }

                    String delete = "DELETE FROM ridersapp_notification_table WHERE chat_key = ?;";

                    try {
                        database.execSQL(delete, new Object[]{chatKeyNew});
                    }
                    catch (SQLException e){
                    }

                    if (chatKeyNew.contains(">")){
                        final Intent intent = new Intent(getActivity(), GroupRideDetailChats.class);
                        intent.putExtra("keyMainActivityPhone", mainUserPhone);
                        intent.putExtra("keyOwnerName", ownerUserName);
                        intent.putExtra("keyRideChatKey", chatKeyNew);
                        intent.putExtra("keyOtherPhone", otherNumber);
                        intent.putExtra("keyOtherName", nameToSend);
                        intent.putExtra("keyRideGroupName",groupToSendName);
                        intent.putExtra("callingActivity","Chat_Fragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        getActivity().finish();
                    }
                    else if (typeDecision == 1){
                        final Intent intent = new Intent(getActivity(), DetailedChats.class);
                        intent.putExtra("keyMainActivityPhone", mainUserPhone);
                        intent.putExtra("keyOwnerName", ownerUserName);
                        intent.putExtra("keychatKey", chatKeyNew);
                        intent.putExtra("keyOtherPhone", otherNumber);
                        intent.putExtra("keyOtherName", nameToSend);
                        intent.putExtra("keyGroupName",groupToSendName);
                        intent.putExtra("callingActivity","Chat_Fragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        getActivity().finish();
                    }
                    else {
                        final Intent intent = new Intent(getActivity(), DetailedChats.class);
                        intent.putExtra("keyMainActivityPhone", mainUserPhone);
                        intent.putExtra("keyOwnerName", ownerUserName);
                        intent.putExtra("keychatKey", chatKeyNew);
                        intent.putExtra("keyOtherPhone", otherNumber);
                        intent.putExtra("keyOtherName", nameToSend);
                        intent.putExtra("keyGroupName", "");
                        intent.putExtra("callingActivity","Chat_Fragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        getActivity().finish();
                    }

                }

            });

            // Reply shows the inline edit box, forces the keyboard up, focuses the field and pans
            // the window so the field stays visible.
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.editLayout.setVisibility(View.VISIBLE);
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInputFromWindow(holder.messageEdit.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);

                    holder.messageEdit.requestFocus();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            });

            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(holder.messageEdit.getApplicationWindowToken(), 0);
                    // The current local time is formatted and parsed in the same zone, which keeps
                    // the instant, then written in UTC: 14:00 local at UTC+02:00 becomes
                    // 12:00:00.000.
                    TimeZone timeZone = TimeZone.getDefault();

                    Calendar calendar = Calendar.getInstance(timeZone);
                    Date currTime = new Date(calendar.getTimeInMillis());
                    SimpleDateFormat sdfCurrTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String currenttime = sdfCurrTime.format(currTime);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));

                    Date dateFormat = null;
                    try {
                        dateFormat = sdf.parse(currenttime);
                    } catch (ParseException e) {

                    }

                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    df.setTimeZone(tz);
                    try {
                        chatDateTime = df.format(dateFormat);
                    }
                    catch (Exception e){

                    }


                    if (holder.messageEdit != null){
                        messageText = holder.messageEdit.getText().toString();

                    }

                    // An empty message only sets an error on the field; nothing is stored or sent.
                    if (messageText.isEmpty()){
                        holder.messageEdit.setError("Type Message");
                    }
                    else {

                        lastLoadedCount = 0;
                        mediaUrl = "";

                        // The receiver fields must be set before queueChatUpdates, which reads
                        // them for a direct chat. For group chats they are cleared only after that
                        // call, so the local rows store empty receiver fields.
                        quoteSender = otherPhone;
                        dropLocation = chatName;

                        // Puts this chat's sender image into bookingDate for insertChatRecords.
                        loadSenderProfileImage(chatKey);

                        queueChatUpdates(chatKey, otherPhone, chatName, chatType, groupName);

                        if (chatType == 1){
                            dropLocation = "";
                            quoteSender = "";
                        }
                        // hasGroupImage, set just above by queueChatUpdates, gates both the local
                        // insert and the send. After sending, the reply context is reset and the
                        // edit box is cleared.
                        if (hasGroupImage) {
                            insertChatRecords(userPhone, ownerName, messageText, quoteSender, dropLocation, otherPhone, chatName, lastLoadedCount, mediaUrl, chatType, groupName, chatKey, chatDateTime, bookingDate, replyingToUser, replyingToMsg,
                                    replyingToInd, senderMsgRplOffset, defaultLanguage);
                            replyingToInd = 0;
                            replyingToUser = "";
                            driverId = "";
                            replyingToMsg = "";
                            senderMsgRplOffset = "";

                            AsyncTask<String, Void, String> task = new SendChatTask();

                            // The third parameter tells parseDeliveryStatus whether to also stamp
                            // the summary row, which happens only for group chats.
                            if (chatType == 1) {
                                task.execute(completedJson.toString(),chatKey, "true");
                            }
                            else
                                task.execute(completedJson.toString(), chatKey,"false");

                            holder.messageEdit.setText("");
                        }
                        else
                            Toast.makeText(getActivity(),"Admin has disabled you from messaging temporarily",Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    public interface OnChatClickListener{

        void onItemClick(View view, int position);
    }

    /**
     * Looks up the chat row views. A tap passes the layout position to the callback set at bind.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView chatNameText;

        EditText messageEdit;

        TextView lastSenderText;

        TextView lastMessageText;

        TextView unreadCountText;

        TextView lastDateText;

        OnChatClickListener listener;

        ImageView chatImage;

        ImageView chatImageIcon;

        ImageView videoIcon;

        ImageButton replyButton;

        ImageButton sendButton;

        ImageView locationIcon;

        LinearLayout senderDetailsLayout;

        LinearLayout unreadBlockLayout;

        ConstraintLayout editLayout;

        public void setListener(OnChatClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            listener.onItemClick(view,getLayoutPosition());
        }

        private ChatViewHolder(View itemView) {

            super(itemView);
            chatNameText = itemView.findViewById(R.id.chat_with_textview);
            lastSenderText = itemView.findViewById(R.id.last_message_sender_textview);
            lastMessageText = itemView.findViewById(R.id.last_message_textview);
            lastDateText = itemView.findViewById(R.id.textView_last_chat_date);
            unreadCountText = itemView.findViewById(R.id.unread_count_textview);
            messageEdit = itemView.findViewById(R.id.msg);
            chatImage = itemView.findViewById(R.id.chatOverView_img);
            chatImageIcon = itemView.findViewById(R.id.imageView_chatOverView_img_icon);
            videoIcon = itemView.findViewById(R.id.imageView_chatOverView_video_icon);
            locationIcon = itemView.findViewById(R.id.locationIcon);
            sendButton = itemView.findViewById(R.id.send);
            replyButton = itemView.findViewById(R.id.replyMsg_imageButton);
            LinearLayout dateImageLayout = itemView.findViewById(R.id.linearLayout_date_Img);
            senderDetailsLayout = itemView.findViewById(R.id.last_msg_sender_details_linear);
            unreadBlockLayout = itemView.findViewById(R.id.unread_count_linearBlock);
            ConstraintLayout top3Chats = itemView.findViewById(R.id.top_three_chats_constraint_layout);
            editLayout = itemView.findViewById(R.id.edit_Chat_linear_layout);
            itemView.setOnClickListener(this);
        }
    }

    /**
     * Summary of one chat row, keeping only the fields the adapter reads.
     */
    private class ChatItem{

        private String lastSenderPhone;

        private String lastSenderName;

        private String chatName;

        private String otherPhone;

        private String groupName;

        private String chatKey;

        private String lastMessage;

        private String imageUrl;

        private String date;

        private int chatType;

        private int messageType;

        private int unreadCount;

        private ChatItem(String lastSenderPhone, String lastSenderName, String chatName, String otherPhone, String groupName,
                         String chatKey, String lastMessage, String imageUrl, String date, int chatType, int messageType, int unreadCount, int readingInd, int replyingTo){

            this.lastSenderPhone = lastSenderPhone;

            this.lastSenderName = lastSenderName;

            this.chatName = chatName;

            this.otherPhone = otherPhone;

            this.groupName = groupName;

            this.chatKey = chatKey;

            this.lastMessage = lastMessage;

            this.imageUrl = imageUrl;

            this.date = date;

            this.chatType = chatType;

            this.messageType = messageType;

            this.unreadCount = unreadCount;

        }

        private String getChatKey() {
            return chatKey;
        }

        private String getChatName() {
            return chatName;
        }

        private String getOtherPhone() {
            return otherPhone;
        }

        private String getDate() {
            return date;
        }

        private int getChatType() {
            return chatType;
        }

        private String getGroupName() {
            return groupName;
        }

        private String getLastMessage() {
            return lastMessage;
        }

        private int getMessageType() {
            return messageType;
        }

        private String getImageUrl() {
            return imageUrl;
        }

        private String getLastSenderName() {
            return lastSenderName;
        }

        private String getLastSenderPhone() {
            return lastSenderPhone;
        }

        private int getUnreadCount() {
            return unreadCount;
        }
    }


    /**
     * Binds the groups strip with name and image. A tap opens the owner or member detail screen
     * with the group's chat key.
     */
    private class GroupListAdapter extends RecyclerView.Adapter<GroupViewHolder2>{

        Context context;

        ArrayList<GroupItem> groups;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

            super.onAttachedToRecyclerView(recyclerView);
        }

        private GroupListAdapter(Context context, ArrayList<GroupItem> groups){

            this.context = context;

            this.groups = groups;
        }

        @Override
        public GroupViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.user_groups_dash_recycler_layout,parent,false);
            return new GroupViewHolder2(view);
        }

        @Override
        public void onBindViewHolder(GroupViewHolder2 holder2, int position) {

            final String groupName = groups.get(position).getGroupName();
            final String imagePath = groups.get(position).getGroupImage();
            final int ride = groups.get(position).getOwnerInd();//1 when the user owns the group

            holder2.groupNameText.setText(groupName);

            holder2.groupImage.setClipToOutline(true);

            RequestOptions options = new RequestOptions()
                    .centerCrop().skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide.with(RideDashboardFragment.this)
                    .load(imagePath).apply(options).into(holder2.groupImage);

            holder2.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {

                    String chatKey = groups.get(position).groupChatKey;

                    Bundle bundle = new Bundle();


                    bundle.putString("keychatKey",chatKey);

                    if (ride == 1){//If user owns the group
                        Intent intent = new Intent(getActivity(),GroupOwnedDetails.class);

                        intent.putExtras(bundle);

                        startActivity(intent);

                        getActivity().finish();
                    }
                    else {//If user is a member of the group

                        Intent intent = new Intent(getActivity(),GroupPartOfDetails.class);

                        intent.putExtras(bundle);

                        startActivity(intent);

                        getActivity().finish();
                    }
                }


            });
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }


    /**
     * Holds a group tile's views and forwards taps to the callback set at bind.
     */
    private class GroupViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView groupNameText;

        ImageView groupImage;

        ItemClickListener listener;

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            listener.onItemClick(view,getLayoutPosition());
        }

        private GroupViewHolder2(View itemView) {

            super(itemView);
            groupNameText = itemView.findViewById(R.id.group_name_textView);
            groupImage = itemView.findViewById(R.id.group_image_imageView);
            itemView.setOnClickListener(this);
        }
    }

    /**
     * Keeps only the name, chat key, image and owner flag; the other thirteen constructor
     * arguments are not stored.
     */
    private class GroupItem{
        private String groupName, groupChatKey, groupImage;
        private int ownerInd;

        public GroupItem(String phoneNo, String riderName, String createdDate, String address, String groupEmailId,
                         String contactPerson, String contactPersonNo, String groupDescription, String groupName,
                         String groupChatKey, String groupImage, int ownerInd, int publicInd, int adminInd,
                         int msgEnabled, double latitude, double longitude){
            this.groupName = groupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.ownerInd = ownerInd;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOwnerInd() {
            return ownerInd;
        }

        public String getGroupImage() {
            return groupImage;
        }

    }

}
