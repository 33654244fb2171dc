package com.tordaren.ridersapp;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.r;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Dashboard screen showing the profile, a notification badge, horizontal lists of chats, groups,
 * rides and ride requests, and the daily commute distance tracking controls. Most links open
 * another activity and finish the current one.
 */
public class RideDashboardFragment extends Fragment {
    private TextView viewProfile;
    private String pendingGroupKey;
    private String pendingChatKey;
    private int screenWidth;
    private ImageButton newGroup;
    private LinearLayout activityProgressBlock;
    private TextView distanceTravelledUnit;
    private TextView totalDistanceUnit;
    private TextView newAvailableRidesText;
    private TextView newGroupTopLayout;
    private TextView pastRidesTextView;
    private TextView futureRidesTextView;
    private TextView ongoingRidesTextView;
    private TextView totalRidesTextView;
    private LinearLayout upcomingRidesBlock;
    private LinearLayout pastRidesBlock;
    private LinearLayout availableRidesBlock;
    private LinearLayout requestsBlock;
    private LinearLayout groupTypesBlock;
    private LinearLayout newRidesBlock;
    private LinearLayout ongoingRidesBlock;
    private LinearLayout groupsBlock;
    private SQLiteDatabase database;
    private LinearLayout chatsBlock;
    private String userPhone;
    private RecyclerView groupsRecyclerView;
    private String profileImageUrl;
    private RecyclerView chatsRecyclerView;
    private RecyclerView newRidesRecyclerView;
    private RecyclerView rideRequestsRecyclerView;
    private RecyclerView pastRidesRecyclerView;
    private RecyclerView upcomingRidesRecyclerView;
    private RecyclerView ongoingRidesRecyclerView;
    private ArrayList<ChatItem> chatItems;
    private ChatAdapter chatAdapter;
    private String ownerName;
    private ArrayList<GroupItem> groups;
    private String ownerDetails;
    private GroupListAdapter groupsAdapter;
    private String ownerStatus;
    private ArrayList<NewRideItem> newRides;
    private StringBuilder queryBuilder;
    private AvailableRidesAdapter newRidesAdapter;
    private ArrayList<RideRequestItem> rideRequests;
    private RideRequestsAdapter rideRequestsListAdapter;
    private String groupKeys;
    private ArrayList<UpcomingRideItem> upcomingRides;
    private GroupAdapter upcomingRidesListAdapter;
    private RideAdapter ongoingRidesListAdapter;
    private int rideCount;
    private ArrayList<OngoingRideItem> ongoingRides;
    private int groupCount;
    private ArrayList<PastRideItem> pastRides;
    private double distanceValue;
    private UpcomingRidesAdapter pastRidesListAdapter;
    private Switch distanceSwitch;
    private String rideKey;
    private String chatKey;
    private String groupKey;
    private boolean isNewGroupHeaderShown;
    private int pendingNotificationCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_dashboard, container, false);

        int screenHeight;
        ImageView backUserDashboardImage, userProfileImage;

        Display newDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        newDisplay.getSize(outSize);
        screenWidth = (int) outSize.x;
        screenHeight = (int) outSize.y;

        // Opened here because the settings and distance queries later in this method use it. It
        // must exist before they run.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.LocalDbSchema.getDatabaseName(), Context.MODE_PRIVATE, null);

        backUserDashboardImage = view.findViewById(R.id.user_image_back_imageView);
        userProfileImage = view.findViewById(R.id.imageView_user_details);

        ongoingRidesBlock = view.findViewById(R.id.ride_options_linear_block);
        // This panel stays hidden until the daily commute switch is checked. It slides up on check
        // and slides down on uncheck, cancel or save.
        ongoingRidesBlock.setVisibility(View.GONE);
        distanceSwitch = view.findViewById(R.id.enable_disable_distance_travelled_switch);

        //load toolbar
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        // Context.getColor(int) exists only from API 23. Older devices get a fixed white title
        // instead of colorPrimary.
        if (Build.VERSION.SDK_INT >= 23) {
            myToolbar.setTitleTextColor(getActivity().getColor(R.color.colorPrimary));
        } else
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));

        ((AppCompatActivity) getActivity()).getSupportActionBar().d(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().e(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().f(false);

        // Context.getDrawable(int) needs API 21. Older devices get a fixed color drawable instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().a(getActivity().getDrawable(R.color.colorBlueTheme4));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().a(new ColorDrawable(Color.parseColor("#2B64A2")));
        }

        // setStatusBarColor needs API 21. It only takes effect once FLAG_TRANSLUCENT_STATUS is
        // cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so keep the steps below in this
        // order.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(b.h.e.a_2.a(getActivity(), R.color.colorBlueTheme4Dark));
        }

        //init toolbar items and values
        View mCustomView = (View) getLayoutInflater().inflate(R.layout.chat_action_bar_layout, null);
        ImageView bikeLogoImage = mCustomView.findViewById(R.id.chat_activity_actionbar_image1);
        bikeLogoImage.setVisibility(View.GONE);
        // subtitleTextView is bound to the appName view and carries the title. The view bound to
        // appTitleTextView is hidden.
        TextView subtitleTextView = mCustomView.findViewById(R.id.chat_activity_actionbar_appName);
        TextView appTitleTextView = mCustomView.findViewById(R.id.chat_activity_actionbar_subtitle);
        appTitleTextView.setVisibility(View.GONE);
        TextView countTextView = mCustomView.findViewById(R.id.notification_bell_count_textView);
        // pendingNotificationCount starts at 0 and is read right after this call. While it is 0,
        // the badge keeps the visibility set in its layout.
        countUnreadNotifications();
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

        bellImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inAppNotificationsIntent = new Intent(getActivity(), InAppNotificationsActivity.class);
                startActivity(inAppNotificationsIntent);
                // Every navigation in this fragment finishes the host activity, so pressing back
                // on the opened screen does not return to this dashboard.
                getActivity().finish();
            }
        });

        // ownerName and profileImageUrl are read further down and stay null until assigned. Keep
        // this call ahead of the profile image and name setup.
        loadOwnerDetails();

        groupsBlock = view.findViewById(R.id.user_groups_linearLayout_block);
        groupsBlock.setVisibility(View.GONE);
        // Each block starts GONE and shifted 200 pixels to the left. animate() moves it there over
        // the default duration rather than at once. Whatever shows a block must also reset
        // translationX, or the block appears offset.
        groupsBlock.animate().translationX(-200);

        chatsBlock = view.findViewById(R.id.chat_room_status_linearLayout_block);
        chatsBlock.setVisibility(View.GONE);
        chatsBlock.animate().translationX(-200);

        newRidesBlock = view.findViewById(R.id.ongoing_rides_linearLayout_block);
        newRidesBlock.setVisibility(View.GONE);
        newRidesBlock.animate().translationX(-200);

        upcomingRidesBlock = view.findViewById(R.id.upcoming_rides_linearLayout_block);
        upcomingRidesBlock.setVisibility(View.GONE);
        upcomingRidesBlock.animate().translationX(-200);

        pastRidesBlock = view.findViewById(R.id.past_rides_linearLayout_block);
        pastRidesBlock.setVisibility(View.GONE);
        pastRidesBlock.animate().translationX(-200);

        availableRidesBlock = view.findViewById(R.id.new_rides_linearLayout_block);
        availableRidesBlock.setVisibility(View.GONE);
        availableRidesBlock.animate().translationX(-200);

        distanceTravelledUnit = view.findViewById(R.id.speed_unit_textView);
        totalDistanceUnit = view.findViewById(R.id.distance_unit_textView);

        totalRidesTextView = view.findViewById(R.id.total_rides_textView);

        c.b.a.r.f_2 options = new c.b.a.r.f_2()
                .b()
                .a(false)
                .a(com.bumptech.glide.load.n.j.a)
                .b(R.drawable.placeholder);

        // Clips the picture to the view's outline, so a rounded background shape also rounds the
        // image.
        userProfileImage.setClipToOutline(true);
        c.b.a.c_2.a(RideDashboardFragment.this).a(profileImageUrl).a(options).a(userProfileImage);

        TextView profileName = view.findViewById(R.id.textView_rider_name);
        profileName.setText(ownerName);

        groups = new ArrayList<>();
        groupsRecyclerView = (RecyclerView) view.findViewById(R.id.user_groups_recyclerView);
        LinearLayoutManager linearLayoutManagerGroups = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        groupsRecyclerView.setLayoutManager(linearLayoutManagerGroups);
        RecyclerView.ItemAnimator groupsItemAnimator = new DefaultItemAnimator();
        groupsRecyclerView.setItemAnimator(groupsItemAnimator);
        groupsItemAnimator.setChangeDuration(250);
        groupsRecyclerView.setItemAnimator(groupsItemAnimator);
        groupsAdapter = new GroupListAdapter(getActivity(), groups);
        groupsRecyclerView.setAdapter(groupsAdapter);
        // Turns off nested scrolling so vertical drags over the horizontal list go to the
        // enclosing NestedScrollView.
        groupsRecyclerView.setNestedScrollingEnabled(false);

        NestedScrollView parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        // Hands focus to the scroll view itself so it does not settle on one of the child lists
        // while they are being set up.
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);
        parentScroller.b(0,0);

        activityProgressBlock = view.findViewById(R.id.activity_progressBar_linearBlock);
        // Shown before syncTransactions runs. Nothing in this method hides it again.
        activityProgressBlock.setVisibility(View.VISIBLE);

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
        chatsRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        chatAdapter = new ChatAdapter(getActivity(), chatItems);
        chatsRecyclerView.setAdapter(chatAdapter);
        chatsRecyclerView.setNestedScrollingEnabled(false);
        parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);
        parentScroller.b(0,0);

        r newLinearSnapHelperForChat = new r();
        newLinearSnapHelperForChat.a(chatsRecyclerView);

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

        requestsBlock = view.findViewById(R.id.requests_block_linear);
        requestsBlock.setVisibility(View.GONE);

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

        r newLinearSnapHelperForNewRides = new r();
        newLinearSnapHelperForNewRides.a(newRidesRecyclerView);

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
        pastRidesListAdapter = new UpcomingRidesAdapter(getActivity(), pastRides);
        pastRidesRecyclerView.setAdapter(pastRidesListAdapter);
        pastRidesRecyclerView.setNestedScrollingEnabled(false);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        pastRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());

        r newSnapHelperPastRides = new r();
        newSnapHelperPastRides.a(pastRidesRecyclerView);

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

        r newSnapHelperFutureRides = new r();
        newSnapHelperFutureRides.a(upcomingRidesRecyclerView);


        ongoingRidesTextView = view.findViewById(R.id.ongoing_available_rides_textView);
        ongoingRidesTextView.setVisibility(View.GONE);

        ongoingRides = new ArrayList<>();
        ongoingRidesRecyclerView = (RecyclerView) view.findViewById(R.id.ongoing_rides_recyclerView);
        LinearLayoutManager linearLayoutManagerOngoingRidesManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        ongoingRidesRecyclerView.setLayoutManager(linearLayoutManagerOngoingRidesManager);
        RecyclerView.ItemAnimator ongoing_rides_list_animator = new DefaultItemAnimator();
        ongoingRidesRecyclerView.setItemAnimator(ongoing_rides_list_animator);
        ongoing_rides_list_animator.setChangeDuration(250);
        ongoingRidesRecyclerView.setItemAnimator(ongoing_rides_list_animator);
        ongoingRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        ongoingRidesListAdapter = new RideAdapter(getActivity(), ongoingRides);
        ongoingRidesRecyclerView.setAdapter(ongoingRidesListAdapter);
        ongoingRidesRecyclerView.setNestedScrollingEnabled(false);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        r newSnapHelperOngoingRides = new r();
        newSnapHelperOngoingRides.a(ongoingRidesRecyclerView);

        rideRequests = new ArrayList<>();
        rideRequestsRecyclerView = (RecyclerView) view.findViewById(R.id.ride_requests_recyclerView);
        LinearLayoutManager linearLayoutManagerRequestsManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rideRequestsRecyclerView.setLayoutManager(linearLayoutManagerRequestsManager);
        RecyclerView.ItemAnimator requests_list_animator = new DefaultItemAnimator();
        rideRequestsRecyclerView.setItemAnimator(requests_list_animator);
        requests_list_animator.setChangeDuration(250);
        rideRequestsRecyclerView.setItemAnimator(requests_list_animator);
        rideRequestsRecyclerView.addItemDecoration(new PageIndicatorDecoration());
        rideRequestsListAdapter = new RideRequestsAdapter(getActivity(), rideRequests);
        rideRequestsRecyclerView.setAdapter(rideRequestsListAdapter);
        rideRequestsRecyclerView.setNestedScrollingEnabled(false);
        parentScroller = (NestedScrollView) view.findViewById(R.id.userDashboard_nestedScrollView);
        parentScroller.getParent().requestChildFocus(parentScroller, parentScroller);

        r newSnapHelperRequests = new r();
        newSnapHelperRequests.a(rideRequestsRecyclerView);
        String requestsToFetch = "All";
        String adminGroupKeys = getAdminGroupKeys();
        // The query text is kept in AppConstantsClass and passed through decryptValue before use.
        // "All" is sent together with the keys from getAdminGroupKeys.
        String selectQuery = decryptValue(AppConstantsClass.serverQueries.keysQuery);
        fetchRideRequests(requestsToFetch, adminGroupKeys, selectQuery);

        TextView seeAllChatsLink = view.findViewById(R.id.see_all_chats_textView);
        seeAllChatsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seeAllChatsIntent = new Intent(getActivity(), MainHomeActivity.class);
                // The value names the fragment to open and must match what MainHomeActivity checks
                // under this key.
                seeAllChatsIntent.putExtra("callNextFragment", "ChatFragment");
                startActivity(seeAllChatsIntent);
                // overridePendingTransition applies to the transition just started, so it has to
                // follow startActivity.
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
        groupTypesBlock = (LinearLayout) view.findViewById(R.id.new_group_linear);
        newGroupTopLayout = (TextView) view.findViewById(R.id.new_group_text);
        newGroupTopLayout.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is not changed in this method, so the toggle relies on collapseHeader
                // and hideBanner keeping it current.
                if (!isNewGroupHeaderShown) {
                    collapseHeader();
                } else {
                    hideBanner();
                }
            }
        });
        newGroup = (ImageButton) view.findViewById(R.id.new_group);
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //collapse new group header banner
                hideBanner();

                Intent getNewGroupDetailsIntent = new Intent(getActivity(), GetNewGroupDetails.class);
                Bundle getNewGroupDetailsBundle = new Bundle();
                // This button only ever starts a group of the registered group type.
                getNewGroupDetailsBundle.putString("keyGroupType", AppConstantsClass.GroupTypes.registeredGroupType);
                getNewGroupDetailsIntent.putExtras(getNewGroupDetailsBundle);
                startActivity(getNewGroupDetailsIntent);
                getActivity().finish();
            }
        });

        //see all available rides
        TextView seeAllAvailableRidesLink = view.findViewById(R.id.see_all_rides_textView);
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
                // keyViewPage is passed as a string, not an int. The links here use "0" for
                // available, "1" for upcoming, "2" for new and "3" for past rides, and
                // AllRidesActivity must read the same values.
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
        requestGroupUpdates("checkGroupUpdates", userPhone, decryptValue(AppConstantsClass.serverQueries.refreshGroupMembersQuery));
        refreshLocationShares();

        //init distance travelled controls
        DecimalFormat formatter = new DecimalFormat("#.##");

        // Only the settings row with _id 1 is read. A distance_miles value of 1 selects miles; any
        // other value selects km.
        Cursor pullSettingsOptionsCursor = database.rawQuery("SELECT * FROM ridersapp_settings_table WHERE _id = 1;", null);

        if (pullSettingsOptionsCursor.getCount() > 0) {

            //extract cursor
            pullSettingsOptionsCursor.moveToFirst();
            int appSettingsId = pullSettingsOptionsCursor.getInt(pullSettingsOptionsCursor.getColumnIndexOrThrow("distance_miles"));

            if (appSettingsId == 1) {
                //set distances in miles

                totalDistanceUnit.setText("Miles");
                // This divides by 1609.344, the metres in a mile, so getTotalDistance() is taken
                // as metres. For example, 5000 gives 3.1069, shown as "3.11".
                double convertedDistanceTravelled = (double) getTotalDistance() / 1609.344d;
                TextView totalDistanceTextView = view.findViewById(R.id.total_distance_travelled_textView);
                totalDistanceTextView.setText(String.valueOf(formatter.format(convertedDistanceTravelled)));

                distanceTravelledUnit.setText("mph");
                // Multiplying by 2.237 converts metres per second to miles per hour. For example,
                // 10 gives 22.37.
                double convertedTopSpeed = (double) getTopSpeed() * 2.237d;
                TextView topSpeedTextView = view.findViewById(R.id.top_speed_textView);
                topSpeedTextView.setText(String.valueOf(formatter.format(convertedTopSpeed)));
            } else {
                //set distances in KM

                totalDistanceUnit.setText("KM");
                // There are 1000 metres in a km, so 5000 gives 5, shown as "5".
                double convertedDistanceTravelled = (double) getTotalDistance() / 1000d;
                TextView totalDistanceTextView = view.findViewById(R.id.total_distance_travelled_textView);
                totalDistanceTextView.setText(String.valueOf(formatter.format(convertedDistanceTravelled)));

                distanceTravelledUnit.setText("kmph");
                // Multiplying by 3.6 converts metres per second to km/h. For example, 10 gives 36.
                double convertedTopSpeed = (double) getTopSpeed() * 3.6d;
                TextView topSpeedTextView = view.findViewById(R.id.top_speed_textView);
                topSpeedTextView.setText(String.valueOf(formatter.format(convertedTopSpeed)));

            }

        } else {
            // With no settings row, the dashboard falls back to km and kmph.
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

        Switch dailyMorningEveningControl = view.findViewById(R.id.daily_commute_switch);
        String checkDistanceTableQuery = "SELECT * FROM ridersapp_distance_travelled_ctrl_table WHERE owner_phone = ? AND ride_group_chat_key = ?;";
        // String.valueOf on a String resolves to valueOf(Object). A null userPhone is therefore
        // bound as the text "null" rather than as null, which rawQuery would reject.
        Cursor distanceTableExistsCursor = database.rawQuery(checkDistanceTableQuery,
                new String[]{String.valueOf(userPhone), String.valueOf(AppConstantsClass.GroupTypes.dailyCommuteType)});
        // Any matching row turns both switches on. With no row, both start off.
        if (distanceTableExistsCursor.getCount() > 0) {
            distanceSwitch.setChecked(true);
            dailyMorningEveningControl.setChecked(true);
        } else {
            distanceSwitch.setChecked(false);
            dailyMorningEveningControl.setChecked(false);
        }

        // The listener is attached only after both switches were set from the stored row. That
        // way, restoring the saved state does not play the animation or call clearDistanceTable.
        // Attaching it earlier would open the panel on every start where a row exists.
        dailyMorningEveningControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //request to check whether app can access device location
                if ((b.h.e.a_2.a(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (b.h.e.a_2.a(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            123);
                }

                if (isChecked) {
                    //show distance travelled controls

                    Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_up);
                    ongoingRidesBlock.startAnimation(bottomUp);
                    ongoingRidesBlock.setVisibility(View.VISIBLE);
                    // The floating button and the new group button stay hidden while the panel is
                    // open. Cancel, save and unchecking all bring them back.
                    fab.setVisibility(View.GONE);
                    newGroup.setVisibility(View.GONE);

                } else {
                    //remove distance travelled controls

                    Animation topDown = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_down);
                    ongoingRidesBlock.startAnimation(topDown);
                    ongoingRidesBlock.setVisibility(View.GONE);
                    // Turning the daily switch off also turns distanceSwitch off and clears the
                    // stored table at once, without waiting for save.
                    distanceSwitch.setChecked(false);

                    clearDistanceTable();
                    fab.setVisibility(View.VISIBLE);
                    newGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        Button cancelDistanceTravelledRideOptions = (Button) view.findViewById(R.id.cancel_ride_options);
        cancelDistanceTravelledRideOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation topDown = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_down);
                ongoingRidesBlock.startAnimation(topDown);
                ongoingRidesBlock.setVisibility(View.GONE);
                // If the daily switch was checked, unchecking it fires that switch's listener. The
                // listener plays slide_down again, unchecks distanceSwitch and calls
                // clearDistanceTable, so cancel also removes the stored control row.
                dailyMorningEveningControl.setChecked(false);
                fab.setVisibility(View.VISIBLE);
                newGroup.setVisibility(View.VISIBLE);
            }
        });
        Button saveDistanceTravelledRideOptions = (Button) view.findViewById(R.id.save_ride_options);
        saveDistanceTravelledRideOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The saved state follows distanceSwitch, not the daily commute switch. If it is
                // checked, the control is stored and the service is started; if not, the table is
                // cleared.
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
                    // Below API 26 this branch starts no service.
                    if (Build.VERSION.SDK_INT >= 26) {
                        getActivity().startForegroundService(distanceTravelledServiceIntent);
                    }
                } else {
                    clearDistanceTable();
                }

                // This runs on both save paths, so the buttons come back whether or not tracking
                // was stored.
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

}
