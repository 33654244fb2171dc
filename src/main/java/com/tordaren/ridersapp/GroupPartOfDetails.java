/*
 * Shows one riding group's detail screen built entirely from the local SQLite database: the group
 * header, owner and contact details, up to six member avatars, and three horizontal ride
 * carousels. onCreate reads the group key from the launching intent, loads the device user's phone
 * and name, then the group's owner row and members, then fills each carousel through a loader that
 * clears its shared list, queries, and notifies the adapter. The ongoing and past carousels only
 * list rides the user is accepted on, while the new-rides carousel lists any upcoming ride of the
 * group. A floating action button opens a small menu whose entries depend on whether the user is a
 * group admin. Ride cards, menu entries and links start other activities with string extras, and
 * several of them finish this one.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity for a group the user belongs to. Nearly all state lives in the fields below and is
 * filled in onCreate, so the loader and helper methods assume onCreate has already bound the views
 * and opened the database before they run.
 */
public class GroupPartOfDetails extends AppCompatActivity {
    /**
     * Horizontal carousel for rides whose start date is after today; its adapter, list and
     * empty-state text are wired in onCreate before loadNewRides runs.
     */
    private RecyclerView newRidesRecyclerView;
    private NewRidesAdapter newRidesAdapter;
    /**
     * The adapter stores this exact list object, so loadNewRides clears and refills it in place
     * and then calls notifyDataSetChanged; assigning a new ArrayList here after the adapter is
     * built would leave the adapter showing the old list.
     */
    private ArrayList<NewRide> newRides;
    /**
     * Horizontal carousel for rides that ended before today, filled by loadPastRides.
     */
    private RecyclerView pastRidesRecyclerView;
    private PastRidesAdapter pastRidesAdapter;
    /**
     * Shared by reference with pastRidesAdapter in the same way as newRides, so it must be mutated
     * in place rather than replaced.
     */
    private ArrayList<PastRide> pastRides;
    /**
     * Horizontal carousel for rides running today, filled by loadOngoingRides; its whole
     * surrounding block is hidden when there are none.
     */
    private RecyclerView ongoingRidesRecyclerView;
    private OngoingRidesAdapter ongoingRidesAdapter;
    /**
     * Shared by reference with ongoingRidesAdapter; loadOngoingRides clears and refills it in
     * place.
     */
    private ArrayList<OngoingRide> ongoingRides;

    /**
     * The three secondary menu buttons that slide out above the main fab; each one collapses the
     * menu before starting its target activity.
     */
    private FloatingActionButton createRideButton, addRiderButton,moreGroupInfoButton;
    /**
     * Containers that are moved with translationY when the menu opens and moved back to zero when
     * it closes; the labels inside are toggled separately.
     */
    private LinearLayout addRiderLayout, createRideLayout,moreGroupInfoLayout;
    /**
     * Menu labels, hidden in onCreate and shown only while the menu is open.
     */
    private TextView addRiderText, createRideText,moreGroupInfoText;

    /**
     * actionBarAppNameTextView lives in the custom action bar view, not in the activity layout, so
     * it only exists after onCreate inflates that view; loadGroupOwnerAndMembers writes the group
     * name into it and must therefore run afterwards.
     */
    TextView actionBarAppNameTextView, goToChatsTextView,newAvailableRidesTextView,pastRidesTextView, groupDescriptionTextView;
    TextView groupPartOfTextView,ownerNameTextView,startedOnTextView,contactNumberTextView,contactEmailTextView;
    /**
     * Wrapper around the ongoing-rides carousel and its heading; loadOngoingRides sets it GONE
     * when the query returns no rows.
     */
    LinearLayout ongoingRidesBlock;
    /**
     * Toggles the group description; its background drawable switches between a down arrow and an
     * up arrow to match descriptionExpanded.
     */
    ImageButton expandButton;

    /**
     * Tracks whether the description text is shown. It starts false and loadGroupOwnerAndMembers
     * sets it false again when it hides the description, so the flag and the view stay in step
     * before the first tap.
     */
    private boolean descriptionExpanded = false;
    /**
     * True between showActionButtons and hideActionButtons. The fab uses it to toggle the menu and
     * onBackPressed uses it to decide between collapsing the menu and leaving the screen.
     */
    private boolean actionsVisible = false;

    /**
     * groupChatKey comes from the "keychatKey" intent extra and stays null if the intent has no
     * extras; userPhone is set by loadUserDetails. Both are bound into most queries and intents
     * below.
     */
    private String userPhone,groupChatKey;
    /**
     * Filled only by loadGroupOwnerAndMembers from the owner row; it stays null if that row is
     * missing, and it is passed as the group name extra to every activity launched from here.
     */
    private String groupName;
    /**
     * The group image path read from the owner row, forwarded only to EditChatGroup.
     */
    private String groupImageUrl;
    /**
     * Despite the name, loadUserDetails fills this from the device owner table's username column,
     * that is, the current user, not the group's owner.
     */
    private String ownerName;

    /**
     * Group picture plus six fixed member avatar slots; loadGroupOwnerAndMembers fills slot n from
     * the nth member row and hides any slot that has no image path.
     */
    ImageView groupImageView, groupMember1ImageView,groupMember2ImageView,groupMember3ImageView,groupMember4ImageView,
            groupMember5ImageView, groupMember6ImageView;

    /**
     * Single handle opened at the start of onCreate and closed in onDestroy; every query method in
     * this class uses it and assumes it is open.
     */
    private SQLiteDatabase database;

    /**
     * Back first collapses an open action menu; only with the menu closed does it leave, and it
     * does so by starting MainHomeActivity explicitly and finishing this one instead of calling
     * the default back handling.
     */
    @Override
    public void onBackPressed() {

        if (!actionsVisible){
            startActivity(new Intent(getBaseContext(), MainHomeActivity.class));
            finish();
        } else {
            hideActionButtons();
        }

    }

    /**
     * Builds the screen in a fixed order: open the database, read the group key, bind views and
     * the action bar, load user and group data, then set up the three carousels and the menu
     * buttons. Later steps read fields set by earlier ones, so moving a loader above its adapter
     * or above loadUserDetails would break it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_part_of_details);

        // Must come before any loader or admin check, since all of them query this handle;
        // MODE_PRIVATE keeps the file private to the app.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // Without extras groupChatKey stays null, and every group query below then runs with that
        // value and finds no matching rows in normal data.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            groupChatKey = extras.getString("keychatKey");

        }

        //Views
        groupPartOfTextView = (TextView) findViewById(R.id.group_partOf_textView);
        ownerNameTextView = (TextView) findViewById(R.id.owner_name_textview);
        startedOnTextView = (TextView) findViewById(R.id.started_on_date_textview);
        contactNumberTextView = (TextView) findViewById(R.id.group_contact_number_textview);
        contactEmailTextView = (TextView) findViewById(R.id.group_contact_email_textview);
        TextView aboutGroupTextView = (TextView) findViewById(R.id.about_group_textView);
        groupDescriptionTextView = (TextView) findViewById(R.id.group_description_textView);
        newAvailableRidesTextView = (TextView) findViewById(R.id.new_available_rides_textView);
        // Empty-state message for new rides; it starts hidden and loadNewRides makes it visible
        // only when its query returns nothing.
        newAvailableRidesTextView.setVisibility(View.GONE);
        pastRidesTextView = (TextView) findViewById(R.id.past_rides_textView);
        // Empty-state message for past rides, shown by loadPastRides when it finds no rows.
        pastRidesTextView.setVisibility(View.GONE);
        goToChatsTextView = (TextView) findViewById(R.id.go_to_chats_textView);


        groupImageView = (ImageView) findViewById(R.id.groupImage_imageView);
        groupMember1ImageView = (ImageView) findViewById(R.id.group_member1_imageView);
        groupMember2ImageView =  (ImageView) findViewById(R.id.group_member2_imageView);
        groupMember3ImageView =  (ImageView) findViewById(R.id.group_member3_imageView);
        groupMember4ImageView =  (ImageView) findViewById(R.id.group_member4_imageView);
        groupMember5ImageView =  (ImageView) findViewById(R.id.group_member5_imageView);
        groupMember6ImageView = (ImageView) findViewById(R.id.group_member6_imageView);
        expandButton = (ImageButton) findViewById(R.id.expandable_button);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.expandable_linearLayout);
        LinearLayout oneRidePlaceLinearlayout = (LinearLayout) findViewById(R.id.ride_one_place_linearLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be installed as the support action bar before any getSupportActionBar
        // call below, otherwise those calls would get no action bar to configure.
        setSupportActionBar(toolbar);

        // The navigation icon is routed through onBackPressed so the up arrow behaves exactly like
        // the back key, including collapsing an open action menu first.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Context.getColor(int) exists from API 23 only, so older devices get a parsed colour
        // literal instead of the themed colour resource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        // Shows the up arrow, enables the custom view and hides the default title, because the
        // custom view's own text view carries the group name.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Context.getDrawable(int) exists from API 21, so older devices get an equivalent
        // ColorDrawable built from a literal.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; the action bar supplies layout params when setCustomView
        // attaches it.
        View customActionBarView = inflater.inflate(R.layout.view_group_action_bar, null);

        ImageView actionBarImageView = (ImageView) customActionBarView.findViewById(R.id.chat_activity_actionbar_image1);
        // Only the name text view of this shared action bar layout is used here; the image and the
        // subtitle are hidden.
        actionBarImageView.setVisibility(View.GONE);

        actionBarAppNameTextView = (TextView) customActionBarView.findViewById(R.id.chat_activity_actionbar_appName);

        actionBarAppNameTextView.setGravity(Gravity.CENTER);

        TextView statusTextView = (TextView) customActionBarView.findViewById(R.id.chat_activity_actionbar_subtitle);
        statusTextView.setVisibility(View.GONE);

        getSupportActionBar().setCustomView(customActionBarView); // load your custom view in action bar

        // setStatusBarColor only works on API 21 and up, and only when the translucent status flag
        // is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is why the two flag calls
        // come first.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){

            Window w = getWindow(); // in Activity's onCreate() for instance
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));

        }

        // loadUserDetails must run before anything reads userPhone: the admin checks, the ongoing
        // and past queries and the menu intents. loadGroupOwnerAndMembers needs the header views
        // and the action bar title view bound above.
        loadUserDetails();
        loadGroupOwnerAndMembers();

        //set the on click action for view more or less
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionExpanded) {

                    groupDescriptionTextView.setVisibility(View.GONE);
                    expandButton.setBackground(getResources().getDrawable(R.drawable.drop_down_arrow));
                    descriptionExpanded=false;
                } else {

                    groupDescriptionTextView.setVisibility(View.VISIBLE);
                    expandButton.setBackground(getResources().getDrawable(R.drawable.up_arrow_circle));
                    descriptionExpanded=true;
                }
            }
        });
        //If no rides to show on new rides recyclerview, show no new rides message

        newRides = new ArrayList<>();
        // New rides list: horizontal layout, a change animator, the page indicator, a snap helper,
        // and then the loader, in that order.
        newRidesRecyclerView = (RecyclerView) findViewById(R.id.new_rides_recyclerView);

        LinearLayoutManager horizontalLayout = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);

        newRidesRecyclerView.setLayoutManager(horizontalLayout);

        // A change animation of 250 milliseconds; setChangeDuration affects only item change
        // animations, not adds or removals.
        final RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        newRidesRecyclerView.setItemAnimator(itemAnimator);
        itemAnimator.setChangeDuration(250);

        newRidesRecyclerView.setItemAnimator(itemAnimator);

        // Adds a strip under each item and draws a line indicator in it that tracks the first
        // visible card.
        newRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());

        // The adapter gets the activity as context for inflating its card layout and is given the
        // newRides list by reference.
        newRidesAdapter = new NewRidesAdapter(this, newRides);
        newRidesRecyclerView.setAdapter(newRidesAdapter);

        // With nested scrolling off, the surrounding NestedScrollView handles vertical scrolling
        // alone while the list still scrolls horizontally.
        newRidesRecyclerView.setNestedScrollingEnabled(false);

        NestedScrollView mScrollView = (NestedScrollView) findViewById(R.id.group_partOf_nestedScrollView);
        // Asks the scroll view's parent to give focus to the scroll view itself, so focus does not
        // land on one of the lists inside it when they fill.
        mScrollView.getParent().requestChildFocus(mScrollView, mScrollView);

        androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
        // After a fling, LinearSnapHelper scrolls so that one card sits centred, which keeps the
        // indicator's first visible position in step with the card in view.
        snapHelper.attachToRecyclerView(newRidesRecyclerView);

        // Runs after setAdapter because loadNewRides calls newRidesAdapter.notifyDataSetChanged,
        // which would fail with a NullPointerException on an unset adapter.
        loadNewRides();

        pastRides = new ArrayList<>();
        // Past rides list, set up the same way as the new rides list.
        pastRidesRecyclerView = (RecyclerView) findViewById(R.id.past_rides_recyclerView);

        LinearLayoutManager horizontalLayout2 = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);

        pastRidesRecyclerView.setLayoutManager(horizontalLayout2);

        final RecyclerView.ItemAnimator itemAnimator2 = new DefaultItemAnimator();

        pastRidesRecyclerView.setItemAnimator(itemAnimator2);
        itemAnimator2.setChangeDuration(250);

        pastRidesRecyclerView.setItemAnimator(itemAnimator2);

        // Receives pastRides by reference; loadPastRides fills that same list.
        pastRidesAdapter = new PastRidesAdapter(this, pastRides);
        pastRidesRecyclerView.setAdapter(pastRidesAdapter);

        pastRidesRecyclerView.setNestedScrollingEnabled(false);

        mScrollView.getParent().requestChildFocus(mScrollView, mScrollView);

        pastRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());

        androidx.recyclerview.widget.LinearSnapHelper snapHelper2 = new androidx.recyclerview.widget.LinearSnapHelper();
        snapHelper2.attachToRecyclerView(pastRidesRecyclerView);

        // Must run after the adapter assignment above for the same reason as loadNewRides.
        loadPastRides();

        // Bound before loadOngoingRides, whose empty branch hides this block.
        ongoingRidesBlock = (LinearLayout) findViewById(R.id.ongoing_rides_linearLayout_block);

        ongoingRides = new ArrayList<>();
        // Ongoing rides list, set up like the other two carousels.
        ongoingRidesRecyclerView = (RecyclerView) findViewById(R.id.ongoing_rides_recyclerView);

        LinearLayoutManager horizontalLayout3 = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);

        ongoingRidesRecyclerView.setLayoutManager(horizontalLayout3);

        final RecyclerView.ItemAnimator itemAnimator3 = new DefaultItemAnimator();

        ongoingRidesRecyclerView.setItemAnimator(itemAnimator3);
        itemAnimator3.setChangeDuration(250);

        ongoingRidesRecyclerView.setItemAnimator(itemAnimator3);

        ongoingRidesRecyclerView.addItemDecoration(new PageIndicatorDecoration());

        // Receives ongoingRides by reference; loadOngoingRides fills that same list.
        ongoingRidesAdapter = new OngoingRidesAdapter(this,ongoingRides);
        ongoingRidesRecyclerView.setAdapter(ongoingRidesAdapter);

        ongoingRidesRecyclerView.setNestedScrollingEnabled(false);

        mScrollView.getParent().requestChildFocus(mScrollView, mScrollView);

        androidx.recyclerview.widget.LinearSnapHelper snapHelper3 = new androidx.recyclerview.widget.LinearSnapHelper();
        snapHelper3.attachToRecyclerView(ongoingRidesRecyclerView);

        // Must follow both the adapter assignment and the ongoingRidesBlock lookup above, since
        // the loader uses both.
        loadOngoingRides();




        // The main fab that opens and closes the action menu; the three menu labels are hidden
        // here so the menu starts collapsed, matching actionsVisible being false.
        ImageButton fab = (FloatingActionButton)findViewById(R.id.fab);
        addRiderLayout = (LinearLayout) findViewById(R.id.add_rider_linear);
        addRiderText = (TextView) findViewById(R.id.add_rider_text);
        addRiderText.setVisibility(View.GONE);
        createRideLayout = (LinearLayout) findViewById(R.id.create_ride_linear);
        createRideText = (TextView) findViewById(R.id.create_ride_text);
        createRideText.setVisibility(View.GONE);
        moreGroupInfoLayout = (LinearLayout) findViewById(R.id.more_grp_info_linear);
        moreGroupInfoText = (TextView) findViewById(R.id.more_grp_info_text);
        moreGroupInfoText.setVisibility(View.GONE);

        // Toggles the menu according to actionsVisible.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!actionsVisible) {
                    showActionButtons();
                }else {
                    hideActionButtons();
                }
            }
        });

        // Opens ViewGroupDetails. The menu is collapsed first so it is closed if the user comes
        // back, and this activity is not finished, so back returns here.
        moreGroupInfoButton = (FloatingActionButton) findViewById(R.id.more_grp_info);
        moreGroupInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideActionButtons();

                Intent myIntent = new Intent(GroupPartOfDetails.this, ViewGroupDetails.class);
                myIntent.putExtra("callingActivity", "GroupPartOfDetails");
                myIntent.putExtra("keyMainActivityPhone", userPhone);
                myIntent.putExtra("keyOwnerName", ownerName);
                myIntent.putExtra("keychatKey", groupChatKey);
                myIntent.putExtra("keyGroupName", groupName);

                GroupPartOfDetails.this.startActivity(myIntent);
            }
        });

        // Opens EditChatGroup with the group key, names and image path; this entry is visible only
        // for group admins, since showActionButtons hides it for others.
        addRiderButton = (FloatingActionButton) findViewById(R.id.add_rider);
        addRiderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideActionButtons();

                Intent myIntent = new Intent(getBaseContext(), EditChatGroup.class);
                myIntent.putExtra("callingActivity", "GroupPartOfDetails");
                myIntent.putExtra("keychatKey", groupChatKey);
                myIntent.putExtra("keyOwnerName", ownerName);
                myIntent.putExtra("keyMainActivityPhone", userPhone);
                myIntent.putExtra("keyGroupName", groupName);
                myIntent.putExtra("keyGroupImage", groupImageUrl);

                startActivity(myIntent);


            }
        });

        // Opens GetRideDetails with the user's phone and the group's key and name; like add rider,
        // it is visible only for group admins.
        createRideButton = (FloatingActionButton) findViewById(R.id.create_ride);
        createRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideActionButtons();

                Intent myIntent = new Intent(GroupPartOfDetails.this, GetRideDetails.class);
                myIntent.putExtra("callingActivity", "GroupPartOfDetails");
                myIntent.putExtra("keyMainActivityPhone", userPhone);
                myIntent.putExtra("keyOwnerName", ownerName);
                myIntent.putExtra("keychatKey", groupChatKey);
                myIntent.putExtra("keyGroupName", groupName);

                GroupPartOfDetails.this.startActivity(myIntent);
            }
        });

        // Opens the group chat with a slide transition and finishes this screen, so back from the
        // chat does not come back here.
        goToChatsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getBaseContext(), DetailedChats.class);
                myIntent.putExtra("keychatKey", groupChatKey);
                myIntent.putExtra("keyGroupName", groupName);
                myIntent.putExtra("callingActivity", "GroupPartOfDetails");
                startActivity(myIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();

            }
        });

        // Each "see all" link opens AllRidesActivity with keyViewPage choosing the page to show:
        // "0" for all rides, "1" for new rides and "2" for past rides.
        TextView seeAllRidesTextView = (TextView) findViewById(R.id.see_all_rides_textView);
        TextView seeAllUpcomingRidesTextView = (TextView) findViewById(R.id.see_all_upcoming_rides_textView);
        TextView seeAllPastRidesTextView = (TextView) findViewById(R.id.see_all_past_rides_textView);
        TextView seeAllNewRidesTextView = (TextView) findViewById(R.id.see_all_new_rides_textView);

        // Opens the full rides list at page "0"; this screen stays on the back stack.
        seeAllRidesTextView.setOnClickListener(new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(View v) {

                                                                  Intent intent = new Intent(GroupPartOfDetails.this, AllRidesActivity.class);
                                                                  Bundle bundle = new Bundle();
                                                                  bundle.putString("keyCallingFrom", "GroupPartOfDetails");
                                                                  bundle.putString("keyMainGroupKey", groupChatKey);
                                                                  bundle.putString("keyGroupName", groupName);
                                                                  bundle.putString("keyViewPage", "0");
                                                                  intent.putExtras(bundle);
                                                                  startActivity(intent);

                                                              }
                                                          });

        // Opens the full rides list at page "2", the past rides page.
        seeAllPastRidesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GroupPartOfDetails.this, AllRidesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyCallingFrom", "GroupPartOfDetails");
                bundle.putString("keyMainGroupKey", groupChatKey);
                bundle.putString("keyGroupName", groupName);
                bundle.putString("keyViewPage", "2");
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        // Opens the full rides list at page "1", the new rides page.
        seeAllNewRidesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupPartOfDetails.this, AllRidesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyCallingFrom", "GroupPartOfDetails");
                bundle.putString("keyMainGroupKey", groupChatKey);
                bundle.putString("keyGroupName", groupName);
                bundle.putString("keyViewPage", "1");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Opens the member list. It uses keyMainGroupName rather than keyGroupName for the name
        // extra and finishes this screen.
        TextView seeAllMembersTextView = (TextView) findViewById(R.id.see_all_members_textView);
        seeAllMembersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("keyMainGroupKey", groupChatKey);
                bundle.putString("keyMainGroupName", groupName);
                bundle.putString("callingActivity", "GroupPartOfDetails");

                Intent intent = new Intent(GroupPartOfDetails.this, GroupMembersList.class);

                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Closes the shared handle. Each query method here closes its own cursors before returning, so
     * no cursor is left open against the closed database.
     */
    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    /**
     * Returns true when the ride details table holds at least one row for this ride's chat key and
     * the current userPhone with admin_ind=1; for example, one matching row gives a count of 1 and
     * returns true, while no row returns false. The card click handlers turn the result into
     * mainGroupAdminIndicator 1 or 0.
     */
    private boolean isRideAdmin(String chatKeyValue){
        boolean isUserAdmin = false;

        String rawQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? " +
                "AND phoneno = ? AND admin_ind=1;";

        Cursor cursorToQueryDatabase = null;
        Integer cursorCount=0;

        try{
            // String.valueOf turns a missing value into the text "null", as plain concatenation would
            cursorToQueryDatabase = database.rawQuery(rawQuery,
                    new String[]{String.valueOf(chatKeyValue), String.valueOf(userPhone)});

        }
        catch (SQLException e){
            // The exception text and the query are sent through ErrorLogger with a location tag,
            // so failures show up away from the device.
            String errQuery = e.toString();
            ErrorLogger logErrorToServer = new ErrorLogger(userPhone, "ERROR_LOCATION_17","DetailedChats.java","isUserAdmin()",errQuery, "SQL_SELECT_ERROR", rawQuery);
            logErrorToServer.log();
        }

        cursorCount = cursorToQueryDatabase.getCount();
        cursorToQueryDatabase.close();

        if ((cursorCount)>0) {
            isUserAdmin=true;
        }

        return isUserAdmin;
    }

    /**
     * Same row-count test as isRideAdmin, but against the group members table and the group's chat
     * key. showActionButtons calls it each time the menu opens, so a change to admin_ind in the
     * local table takes effect the next time the menu opens.
     */
    private boolean isGroupAdmin(String chatKeyValue){
        boolean isUserAdmin = false;

        String rawQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? " +
                "AND phoneno = ? AND admin_ind=1;";

        Cursor cursorToQueryDatabase = null;
        Integer cursorCount=0;

        try{
            cursorToQueryDatabase = database.rawQuery(rawQuery,
                    new String[]{String.valueOf(chatKeyValue), String.valueOf(userPhone)});

        }
        catch (SQLException e){
            String errQuery = e.toString();
            ErrorLogger logErrorToServer = new ErrorLogger(userPhone, "ERROR_LOCATION_17","DetailedChats.java","isUserAdmin()",errQuery, "SQL_SELECT_ERROR", rawQuery);
            logErrorToServer.log();
        }

        cursorCount = cursorToQueryDatabase.getCount();
        cursorToQueryDatabase.close();

        if ((cursorCount)>0) {
            isUserAdmin=true;
        }

        return isUserAdmin;
    }

    /**
     * Clears the flag, animates all three containers back to translationY 0, which is their
     * resting position over the fab, and hides the labels. It does not change the containers' own
     * visibility.
     */
    private void hideActionButtons(){

        actionsVisible = false;
        addRiderLayout.animate().translationY(0);
        addRiderText.setVisibility(View.GONE);
        createRideLayout.animate().translationY(0);
        createRideText.setVisibility(View.GONE);
        moreGroupInfoLayout.animate().translationY(0);
        moreGroupInfoText.setVisibility(View.GONE);
    }

    /**
     * Opens the menu. Admins get all three entries stacked upward at the standard_55, standard_105
     * and standard_155 offsets; negative translationY moves each container up by that dimension.
     * Others only see the more info entry, placed in the first slot.
     */
    private void showActionButtons(){

        actionsVisible = true;

        if (isGroupAdmin(groupChatKey)){

         // Each entry goes one step higher than the last so the three buttons do not overlap above
         // the fab.
         addRiderLayout.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
         addRiderText.setVisibility(View.VISIBLE);
         createRideLayout.animate().translationY(-getResources().getDimension(R.dimen.standard_105));
         createRideText.setVisibility(View.VISIBLE);
            moreGroupInfoLayout.animate().translationY(-getResources().getDimension(R.dimen.standard_155));
            moreGroupInfoText.setVisibility(View.VISIBLE);
        }else{

            // These two containers become GONE for non-admins; hideActionButtons only resets
            // translation, so they stay hidden for the rest of this activity.
            addRiderLayout.setVisibility(View.GONE);
            createRideLayout.setVisibility(View.GONE);
            moreGroupInfoLayout.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
            moreGroupInfoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Value holder for one ongoing ride row, built in loadOngoingRides and read by
     * OngoingRidesAdapter, both for display and to build the detail intent on click.
     */
    private class OngoingRide {
        private String rideName;
        private String rideStartDate;
        private String rideStartTime;
        private String rideEndDate;
        private String rideEndTime;
        private String rideDuration;
        private String costPerPerson;
        private String itinerary;
        private String rules;
        private String inclusions;
        private String exclusions;
        private String rideGroupName;
        private String rideGroupChatKey;
        private String rideGroupImage;
        private String rideGroupImageAlt;
        private int ridersCount;
        private String mainGroupName;
        private String moreInfo;
        private double distance;
        private String rideStatus;
        private String cancelReason;
        private double latitude;
        private double longitude;
        private String mainGroupKey;

        /**
         * Takes all 24 values by position. Many are Strings and latitude, longitude and distance
         * are all doubles, so the call in loadOngoingRides must keep exactly this order, or values
         * land in the wrong fields without any compiler error.
         */
        private OngoingRide(
                String rideName,
                String rideStartDate,
                String rideStartTime,
                String rideEndDate,
                String rideEndTime,
                String rideDuration,
                String costPerPerson,
                String itinerary,
                String rules,
                String inclusions,
                String exclusions,
                String rideGroupName,
                String rideGroupChatKey,
                String rideGroupImage,
                String rideGroupImageAlt,
                int ridersCount,
                String mainGroupName,
                String moreInfo,
                double distance,
                String rideStatus,
                String cancelReason,
                double latitude,
                double longitude,
                String mainGroupKey
        ) {
            this.rideName = rideName;
            this.rideStartDate = rideStartDate;
            this.rideStartTime = rideStartTime;
            this.rideEndDate = rideEndDate;
            this.rideEndTime = rideEndTime;
            this.rideDuration = rideDuration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.rideGroupName = rideGroupName;
            this.rideGroupChatKey = rideGroupChatKey;
            this.rideGroupImage = rideGroupImage;
            this.rideGroupImageAlt = rideGroupImageAlt;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
            this.mainGroupKey = mainGroupKey;

        }
    }

    /**
     * Refills ongoingRides with the user's accepted rides in this group that span today, then
     * notifies the adapter, or hides the whole block when there are none.
     */
    private void loadOngoingRides() {
        // Here you are getting your query data from the SQLite database
        // for the purpose of adding to your list of class objects.

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        // Today is taken from the device clock in the default time zone; a ride is ongoing when
        // today's date falls between its start and end dates.
        Date currentTimeDate = new Date(cal.getTimeInMillis());

        // Zero-padded yyyy-MM-dd text sorts in the same order as calendar days, which is what lets
        // the query compare the stored dates with plain string <= and >=.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateFormat.format(currentTimeDate);

        // Cleared before querying so repeated calls do not duplicate cards.
        ongoingRides.clear();

        // Matches rides where start date <= today <= end date, both ends inclusive, that the admin
        // accepted and that belong to this user and this main group. GROUP BY ride_group_name
        // keeps one row per ride name, with the other columns taken from one row of that group;
        // the result is ordered by start date then start time and capped at 10.
        String rawQuery = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local " +
                "WHERE ride_start_date <= ? AND ride_end_date >= ? " +
                "AND admin_accepted = 1 AND phoneno = ? AND main_group_key = ?" +
                " GROUP BY ride_group_name ORDER BY datetime(ride_start_date), datetime(ride_start_time) ASC  LIMIT 10;";

        Cursor cursorToQueryDatabase = null;
        Integer cursorCount = 0;

        try {
            // Parameters bind in order: today, today, userPhone, groupChatKey, matching the four
            // placeholders in the query.
            cursorToQueryDatabase = database.rawQuery(rawQuery, new String[]{currentDate, currentDate,
                    String.valueOf(userPhone), String.valueOf(groupChatKey)});

        } catch (SQLException e) {

        }

        if (cursorToQueryDatabase != null) {
            cursorCount = cursorToQueryDatabase.getCount();
        } else {
            cursorCount = 0;
        }

        // Rows are read by column name; getColumnIndexOrThrow throws IllegalArgumentException if
        // the table lacks a column, which would stop the whole loader.
        if (cursorCount > 0) {
            while (cursorToQueryDatabase.moveToNext()) {
                // rideName and rideGroupName below both read ride_group_name, so the two fields
                // always hold the same text.
                String rideName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_name"));
                String rideStartDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_start_date"));
                String rideStartTime = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_start_time"));
                String rideEndDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_end_date"));
                String rideEndTime = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_end_time"));
                double rideLatitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_final_place_lat"));
                double rideLongitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_final_place_lng"));
                String rideDuration = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_duration"));
                double rideDistance = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_distance"));
                String rideCostPerPerson = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_cost_per_person"));
                String rideItinerary = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_itinerary"));
                String rideRules = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_rules"));
                String rideInclusions = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_inclusions"));
                String rideExclusions = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_exclusions"));
                String moreInfo = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_status"));
                String rideCancelReason = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupChatKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_image"));
                // The alternate image is read from the same ride_group_image column, so both image
                // fields carry one value; main_group_image is read but not stored in the ride.
                String rideGroupImageLarge = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_key"));

                // Argument order must match the OngoingRide constructor exactly; the latitude and
                // longitude go near the end, after the cancel reason.
                OngoingRide ride = new OngoingRide(rideName, rideStartDate, rideStartTime, rideEndDate, rideEndTime,
                        rideDuration, rideCostPerPerson, rideItinerary, rideRules, rideInclusions, rideExclusions,
                        rideGroupName, rideGroupChatKey, rideGroupImage, rideGroupImageLarge, ridersCount, mainGroupName,
                        moreInfo, rideDistance,rideStatus,rideCancelReason,rideLatitude, rideLongitude,mainGroupKey);
                ongoingRides.add(ride);
            }

            // A single full refresh after the loop; the adapter reads the list that was just
            // refilled in place.
            ongoingRidesAdapter.notifyDataSetChanged();

        }else {
            //No ongoing rides, so hide the ongoing rides block
            ongoingRidesBlock.setVisibility(View.GONE);

        }

        // Closed on both branches, including the empty one, as long as the query produced a
        // cursor.
        if (cursorToQueryDatabase != null) {
            cursorToQueryDatabase.close();
        }

    }

    /**
     * Holds the views of one ongoing ride card. It inflates the same layout as the new rides
     * cards, hence the new_ride_* view ids. A whole-card tap forwards to the listener that
     * onBindViewHolder installs.
     */
    private class OngoingRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView rideNameView, startDateView, startTimeView, endDateView, endTimeView, groupNameView, cancelledLabelView;
        ImageView rideImageView;
        OngoingRideClickListener clickListener;

        public void setClickListener(OngoingRideClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row as currently laid out, and the listener uses it to
            // index the adapter's list.
            clickListener.onItemClick(view, getLayoutPosition());
        }

        /**
         * View ids must exist in new_available_rides_layout_dashboard, which onCreateViewHolder
         * inflates; findViewById returns null for any id missing from that layout.
         */
        private OngoingRideViewHolder(View itemView) {
            super(itemView);

            rideNameView = (TextView) itemView.findViewById(R.id.new_ride_name_textView);
            startDateView = (TextView) itemView.findViewById(R.id.new_ride_start_date_textView);
            startTimeView = (TextView) itemView.findViewById(R.id.ride_start_time_textView);
            endDateView = (TextView) itemView.findViewById(R.id.new_ride_end_date_textView);
            endTimeView = (TextView) itemView.findViewById(R.id.ride_end_time_textView);
            groupNameView = (TextView) itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabelView = (TextView) itemView.findViewById(R.id.cancelled_label_textView);
            rideImageView = (ImageView)itemView.findViewById(R.id.new_ride_imageView);

            itemView.setOnClickListener(this);

        }


    }

    /**
     * Adapter over the shared ongoingRides list; it formats dates and times for display and opens
     * GroupRideRSVP when a card is tapped.
     */
    private class OngoingRidesAdapter extends RecyclerView.Adapter<OngoingRideViewHolder> {

        ArrayList<OngoingRide> rides;
        Context context;

        private OngoingRidesAdapter(Context context, ArrayList<OngoingRide> rides) {
            this.context = context;
            this.rides = rides;
        }

        @Override
        public int getItemCount() {
            // Reads the live list size, so the count is right as soon as notifyDataSetChanged is
            // called after a refill.
            return rides.size();
        }

        /**
         * Fills one card from rides[position]: image, name, formatted dates and times, main group
         * name and a cancelled label, then replaces the card's click listener.
         */
        @Override
        public void onBindViewHolder(OngoingRideViewHolder holder, int position) {

            String rideName = rides.get(position).rideName;
            String rideStartDate = rides.get(position).rideStartDate;
            String rideStartTime = rides.get(position).rideStartTime;
            String rideEndDate = rides.get(position).rideEndDate;
            String rideEndTime = rides.get(position).rideEndTime;

            String eventRideDuration = rides.get(position).rideDuration;
            String eventRideCost = rides.get(position).costPerPerson;
            String eventRideResourceList = rides.get(position).itinerary;
            String eventRideRulesList = rides.get(position).rules;
            String eventRideInclusions = rides.get(position).inclusions;
            String eventRideExclusions = rides.get(position).exclusions;

            int eventRideRidersCount = rides.get(position).ridersCount;
            String eventRideStatus = rides.get(position).rideStatus;
            String eventRideCancelReason = rides.get(position).cancelReason;

            String rideGroupName = rides.get(position).rideGroupName;
            String rideGroupChatKey = rides.get(position).rideGroupChatKey;
            String rideGroupImage = rides.get(position).rideGroupImage;
            String rideGroupImageLarge = rides.get(position).rideGroupImageAlt;
            String mainGroupName = rides.get(position).mainGroupName;

            // Clips the image to the view's outline, so the background shape, if it defines one,
            // also shapes the loaded picture.
            holder.rideImageView.setClipToOutline(true);

            // Centre-crop with a placeholder while loading; DiskCacheStrategy.ALL caches both the
            // original and the transformed image on disk.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            // Glide.with(activity) ties the load to this activity's lifecycle, so loads stop when
            // the activity is destroyed.
            Glide.with(GroupPartOfDetails.this)
                    .load(rideGroupImage)
                    .apply(options)
                    .into(holder.rideImageView);

            // Stored times are parsed as 24-hour HH:mm and shown as h:mm a, so "14:30" becomes
            // "2:30 PM" in an English locale. Stored dates are parsed as yyyy-MM-dd and shown as
            // short weekday, two-digit day, short month, a hyphen and the year.
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfInputTime = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfOutputTime = new SimpleDateFormat("h:mm a");
            SimpleDateFormat sdfOutputDate = new SimpleDateFormat("E, dd MMM-yyyy");

            String startDate ="";
            String startTime ="";
            String endDate ="";
            String endTime ="";
            // All four conversions share one try, so the first failure stops the rest: a bad start
            // time, which is parsed first, leaves all four display strings empty, and a bad end
            // date leaves only the end date empty. A null value also throws and is caught the same
            // way.
            try {
                Date startTimeDate = sdfInputTime.parse(rideStartTime);
                startTime = sdfOutputTime.format(startTimeDate);

                Date startDateDate =sdfInput.parse(rideStartDate);
                startDate = sdfOutputDate.format(startDateDate);

                Date endTimeDate = sdfInputTime.parse(rideEndTime);
                endTime = sdfOutputTime.format(endTimeDate);

                Date endDateDate =sdfInput.parse(rideEndDate);
                endDate = sdfOutputDate.format(endDateDate);


            } catch (Exception e) {

            }

            holder.rideNameView.setText(rideName);
            holder.startDateView.setText(startDate);
            holder.startTimeView.setText(startTime);
            holder.endDateView.setText(endDate);
            holder.endTimeView.setText(endTime);

            // The "with group" line shows the main group's name, not the ride group's name.
            holder.groupNameView.setText(mainGroupName);

            holder.groupNameView.setText(mainGroupName);

            // The label shows only for a status equal to
            // AppConstantsClass.GeneralConstants.cancelledStatus, ignoring case; a null status shows
            // none. Both branches set visibility so a rebound card does not keep a stale label.
            if (eventRideStatus !=null && eventRideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)){

                holder.cancelledLabelView.setVisibility(View.VISIBLE);
            }else {

                holder.cancelledLabelView.setVisibility(View.GONE);
            }

            // A new listener replaces the old one on every bind, so a recycled holder never keeps
            // a previous row's listener. Inside, position is the clicked row's layout position,
            // which shadows the bind position.
            holder.setClickListener(new OngoingRideClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    String rideName = rides.get(position).rideName;
                    String rideStartDate = rides.get(position).rideStartDate;
                    String rideStartTime = rides.get(position).rideStartTime;
                    String rideEndDate = rides.get(position).rideEndDate;
                    String rideEndTime = rides.get(position).rideEndTime;

                    double rideLatitude = rides.get(position).latitude;
                    double rideLongitude = rides.get(position).longitude;

                    String eventRideDuration = rides.get(position).rideDuration;
                    double eventRideDistance = rides.get(position).distance;
                    String eventRideCost = rides.get(position).costPerPerson;
                    String eventRideResourceList = rides.get(position).itinerary;
                    String eventRideRulesList = rides.get(position).rules;
                    String eventRideInclusions = rides.get(position).inclusions;
                    String eventRideExclusions = rides.get(position).exclusions;
                    String eventRideMoreInfo = rides.get(position).moreInfo;
                    int eventRideRidersCount = rides.get(position).ridersCount;
                    String eventRideStatus = rides.get(position).rideStatus;
                    String eventRideCancelReason = rides.get(position).cancelReason;

                    String rideGroupName = rides.get(position).rideGroupName;
                    String rideGroupChatKey = rides.get(position).rideGroupChatKey;
                    String rideGroupImage = rides.get(position).rideGroupImage;
                    String rideGroupImageLarge = rides.get(position).rideGroupImageAlt;
                    String mainGroupName = rides.get(position).mainGroupName;

                    String mainGroupKey = rides.get(position).mainGroupKey;

                    int rideAdminIndicator;

                    // Queries the database on each tap for the current user's admin flag on this
                    // ride's chat key and passes it on as 1 or 0.
                    if (isRideAdmin(rideGroupChatKey)) {
                        rideAdminIndicator = 1;
                    } else {
                        //Not an admin
                        rideAdminIndicator = 0;
                    }

                    // Forwards every stored ride field to GroupRideRSVP. keychatKey carries the
                    // row's main_group_key rather than this screen's groupChatKey, and the
                    // mainGroupImage extra carries the ride group image read from
                    // ride_group_image.
                    Intent myIntent = new Intent(getBaseContext(), GroupRideRSVP.class);
                    myIntent.putExtra("callingActivity", "GroupRidesOverview");
                    myIntent.putExtra("keychatKey", mainGroupKey);
                    myIntent.putExtra("keyGroupName", mainGroupName);

                    myIntent.putExtra("rideToPlace", rideName);
                    myIntent.putExtra("rideStartDate", rideStartDate);
                    myIntent.putExtra("rideStartTime", rideStartTime);
                    myIntent.putExtra("rideEndDate", rideEndDate);
                    myIntent.putExtra("rideEndTime", rideEndTime);
                    myIntent.putExtra("rideLat", rideLatitude);
                    myIntent.putExtra("rideLng", rideLongitude);
                    myIntent.putExtra("rideDuration", eventRideDuration);
                    myIntent.putExtra("rideDistance", eventRideDistance);
                    myIntent.putExtra("rideCostPerPerson", eventRideCost);
                    myIntent.putExtra("rideItinerary", eventRideResourceList);
                    myIntent.putExtra("rideRules", eventRideRulesList);
                    myIntent.putExtra("rideInclusions", eventRideInclusions);
                    myIntent.putExtra("rideExclusions", eventRideExclusions);
                    myIntent.putExtra("moreInfo", eventRideMoreInfo);
                    myIntent.putExtra("rideNoOfRiders", eventRideRidersCount);
                    myIntent.putExtra("rideStatus", eventRideStatus);
                    myIntent.putExtra("rideCancelReason", eventRideCancelReason);

                    myIntent.putExtra("rideGroupName", rideGroupName);
                    myIntent.putExtra("rideGroupChatKey", rideGroupChatKey);
                    myIntent.putExtra("rideGroupImage", rideGroupImage);
                    myIntent.putExtra("mainGroupImage", rideGroupImageLarge);
                    myIntent.putExtra("mainGroupAdminIndicator", rideAdminIndicator);

                    // Finishes this screen after launching the RSVP screen, so back from there
                    // does not return here.
                    startActivity(myIntent);
                    finish();

                }
            });

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        /**
         * Inflates with the parent for correct layout params but with attachToRoot false, because
         * RecyclerView attaches the view itself.
         */
        @Override
        public OngoingRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);
            OngoingRideViewHolder viewHolder = new OngoingRideViewHolder(view);

            return viewHolder;

        }

        /**
         * Returning the position makes every row its own view type, so RecyclerView only reuses a
         * holder for the same position and never swaps holders between rows.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Callback from a card's holder to the adapter's per-bind handler, carrying the tapped view
     * and its layout position.
     */
    public interface OngoingRideClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Value holder for one past ride row, with the same fields as OngoingRide and NewRide, built
     * in loadPastRides.
     */
    private class PastRide {
        private String rideName;
        private String rideStartDate;
        private String rideStartTime;
        private String rideEndDate;
        private String rideEndTime;
        private String rideDuration;
        private String costPerPerson;
        private String itinerary;
        private String rules;
        private String inclusions;
        private String exclusions;
        private String rideGroupName;
        private String rideGroupChatKey;
        private String rideGroupImage;
        private String rideGroupImageAlt;
        private int ridersCount;
        private String mainGroupName;
        private String moreInfo;
        private double distance;
        private String rideStatus;
        private String cancelReason;
        private double latitude;
        private double longitude;
        private String mainGroupKey;

        /**
         * Same positional 24-argument contract as OngoingRide; the call in loadPastRides must keep
         * this order.
         */
        private PastRide(
                String rideName,
                String rideStartDate,
                String rideStartTime,
                String rideEndDate,
                String rideEndTime,
                String rideDuration,
                String costPerPerson,
                String itinerary,
                String rules,
                String inclusions,
                String exclusions,
                String rideGroupName,
                String rideGroupChatKey,
                String rideGroupImage,
                String rideGroupImageAlt,
                int ridersCount,
                String mainGroupName,
                String moreInfo,
                double distance,
                String rideStatus,
                String cancelReason,
                double latitude,
                double longitude,
                String mainGroupKey
        ) {
            this.rideName = rideName;
            this.rideStartDate = rideStartDate;
            this.rideStartTime = rideStartTime;
            this.rideEndDate = rideEndDate;
            this.rideEndTime = rideEndTime;
            this.rideDuration = rideDuration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.rideGroupName = rideGroupName;
            this.rideGroupChatKey = rideGroupChatKey;
            this.rideGroupImage = rideGroupImage;
            this.rideGroupImageAlt = rideGroupImageAlt;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
            this.mainGroupKey = mainGroupKey;

        }
    }

    /**
     * Refills pastRides with the user's three most recent accepted rides in this group that ended
     * before today, or shows the empty message.
     */
    private void loadPastRides() {
        // Here you are getting your query data from the SQLite database
        // for the purpose of adding to your list of class objects.

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        Date currentTimeDate = new Date(cal.getTimeInMillis());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Formatted as yyyy-MM-dd so it compares correctly as a string against the stored end
        // dates.
        String currentDate = dateFormat.format(currentTimeDate);

        // Cleared first so a repeated call does not stack duplicates.
        pastRides.clear();

        // end date < today is strict, so a ride ending today is still listed as ongoing rather
        // than past. Rows are newest first by start date then start time, one per ride name, at
        // most three. Placeholders bind groupChatKey, today, userPhone in that order.
        String rawQuery = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local " +
                "WHERE main_group_key = ? AND ride_end_date < ? AND admin_accepted = 1 AND phoneno = ? GROUP BY ride_group_name ORDER BY datetime(ride_start_date) DESC, datetime(ride_start_time) DESC  LIMIT 3;";

        Cursor cursorToQueryDatabase = null;

        try {
            // Parameter order differs from the ongoing query here: group key first, then the date,
            // then the phone.
            cursorToQueryDatabase = database.rawQuery(rawQuery, new String[]{String.valueOf(groupChatKey),
                    currentDate, String.valueOf(userPhone)});

        } catch (SQLException e) {

        }

        // A null cursor from a failed query and an empty result both fall through to the
        // empty-state branch.
        if (cursorToQueryDatabase != null && cursorToQueryDatabase.getCount()>0) {
            while (cursorToQueryDatabase.moveToNext()) {
                // As in the other loaders, rideName and rideGroupName both come from
                // ride_group_name, and the alternate image repeats ride_group_image.
                String rideName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_name"));
                String rideStartDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_start_date"));
                String rideStartTime = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_start_time"));
                String rideEndDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_end_date"));
                String rideEndTime = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_end_time"));
                double rideLatitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_final_place_lat"));
                double rideLongitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_final_place_lng"));
                String rideDuration = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_duration"));
                double rideDistance = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_distance"));
                String rideCostPerPerson = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_cost_per_person"));
                String rideItinerary = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_itinerary"));
                String rideRules = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_rules"));
                String rideInclusions = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_inclusions"));
                String rideExclusions = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_exclusions"));
                String moreInfo = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_status"));
                String rideCancelReason = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupChatKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_image"));
                String rideGroupImageLarge = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_key"));

                // Argument order must match the PastRide constructor exactly.
                PastRide ride = new PastRide(rideName, rideStartDate, rideStartTime, rideEndDate, rideEndTime,
                        rideDuration, rideCostPerPerson, rideItinerary, rideRules, rideInclusions, rideExclusions,
                        rideGroupName, rideGroupChatKey, rideGroupImage, rideGroupImageLarge, ridersCount, mainGroupName,
                        moreInfo,rideDistance,rideStatus, rideCancelReason, rideLatitude, rideLongitude, mainGroupKey);
                pastRides.add(ride);
            }

            // Refresh once after the whole refill so the adapter sees every row.
            pastRidesAdapter.notifyDataSetChanged();

        }else {
            //No past rides, so just display default message
            pastRidesTextView.setVisibility(View.VISIBLE);

        }

        // Closed on both the filled and the empty branch.
        if (cursorToQueryDatabase != null) {
            cursorToQueryDatabase.close();
        }

    }

    /**
     * Holds the views of one past ride card from past_rides_layout_dashboard, which uses
     * past_ride_* ids for name, dates and image but shares the time, group and cancelled label ids
     * with the other card layout.
     */
    private class PastRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView rideNameView, startDateView, startTimeView, endDateView, endTimeView, groupNameView,cancelledLabelView;
        ImageView rideImageView;
        PastRideClickListener clickListener;

        public void setClickListener(PastRideClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Uses the current layout position, so the listener reads the row that is actually
            // shown at the tap.
            clickListener.onItemClick(view, getLayoutPosition());
        }

        private PastRideViewHolder(View itemView) {
            super(itemView);

            rideNameView = (TextView) itemView.findViewById(R.id.past_ride_name_textView);
            startDateView = (TextView) itemView.findViewById(R.id.past_ride_start_date_textView);
            startTimeView = (TextView) itemView.findViewById(R.id.ride_start_time_textView);
            endDateView = (TextView) itemView.findViewById(R.id.past_ride_end_date_textView);
            endTimeView = (TextView) itemView.findViewById(R.id.ride_end_time_textView);
            groupNameView = (TextView) itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabelView = (TextView) itemView.findViewById(R.id.cancelled_label_textView);


            rideImageView = (ImageView)itemView.findViewById(R.id.past_ride_imageView);

            itemView.setOnClickListener(this);

        }

    }

    /**
     * Adapter over the shared pastRides list, behaving like the ongoing rides adapter except for
     * the card layout it inflates.
     */
    private class PastRidesAdapter extends RecyclerView.Adapter<PastRideViewHolder> {

        ArrayList<PastRide> rides;
        Context context;

        private PastRidesAdapter(Context context, ArrayList<PastRide> rides) {
            this.context = context;
            this.rides = rides;
        }

        @Override
        public int getItemCount() {
            return rides.size();
        }

        /**
         * Fills one past ride card with the same image options, date and time formats and
         * cancelled label rule as the ongoing cards.
         */
        @Override
        public void onBindViewHolder(PastRideViewHolder holder, int position) {

            String rideName = rides.get(position).rideName;
            String rideStartDate = rides.get(position).rideStartDate;
            String rideStartTime = rides.get(position).rideStartTime;
            String rideEndDate = rides.get(position).rideEndDate;
            String rideEndTime = rides.get(position).rideEndTime;

            String eventRideDuration = rides.get(position).rideDuration;
            String eventRideCost = rides.get(position).costPerPerson;
            String eventRideResourceList = rides.get(position).itinerary;
            String eventRideRulesList = rides.get(position).rules;
            String eventRideInclusions = rides.get(position).inclusions;
            String eventRideExclusions = rides.get(position).exclusions;

            int eventRideRidersCount = rides.get(position).ridersCount;
            String eventRideStatus = rides.get(position).rideStatus;
            String eventRideCancelReason = rides.get(position).cancelReason;

            String rideGroupName = rides.get(position).rideGroupName;
            String rideGroupChatKey = rides.get(position).rideGroupChatKey;
            String rideGroupImage = rides.get(position).rideGroupImage;
            String rideGroupImageLarge = rides.get(position).rideGroupImageAlt;
            String mainGroupName = rides.get(position).mainGroupName;

            holder.rideImageView.setClipToOutline(true);

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide.with(GroupPartOfDetails.this)
                    .load(rideGroupImage)
                    .apply(options)
                    .into(holder.rideImageView);

            // Same parse and display patterns as the ongoing cards: "14:30" is shown as "2:30 PM"
            // in an English locale.
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfInputTime = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfOutputTime = new SimpleDateFormat("h:mm a");
            SimpleDateFormat sdfOutputDate = new SimpleDateFormat("E, dd MMM-yyyy");

            String startDate ="";
            String startTime ="";
            String endDate ="";
            String endTime ="";
            // One shared try: the first failed parse leaves that value and every later one empty,
            // in the order start time, start date, end time, end date.
            try {
                Date startTimeDate = sdfInputTime.parse(rideStartTime);
                startTime = sdfOutputTime.format(startTimeDate);

                Date startDateDate =sdfInput.parse(rideStartDate);
                startDate = sdfOutputDate.format(startDateDate);

                Date endTimeDate = sdfInputTime.parse(rideEndTime);
                endTime = sdfOutputTime.format(endTimeDate);

                Date endDateDate =sdfInput.parse(rideEndDate);
                endDate = sdfOutputDate.format(endDateDate);


            } catch (Exception e) {

            }

            holder.rideNameView.setText(rideName);
            holder.startDateView.setText(startDate);
            holder.startTimeView.setText(startTime);
            holder.endDateView.setText(endDate);
            holder.endTimeView.setText(endTime);
            holder.groupNameView.setText(mainGroupName);

            // The cancelled label appears only when the status equals
            // AppConstantsClass.GeneralConstants.cancelledStatus ignoring case; both branches set
            // visibility so a reused card does not keep an old label.
            if (eventRideStatus !=null && eventRideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)){

                holder.cancelledLabelView.setVisibility(View.VISIBLE);
            }else {

                holder.cancelledLabelView.setVisibility(View.GONE);
            }





            // Replaced on each bind; on tap it reads the row at the clicked position, checks ride
            // admin status and opens GroupRideRSVP, naming this activity as the caller.
            holder.setClickListener(new PastRideClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            String rideName = rides.get(position).rideName;
                                            String rideStartDate = rides.get(position).rideStartDate;
                                            String rideStartTime = rides.get(position).rideStartTime;
                                            String rideEndDate = rides.get(position).rideEndDate;
                                            String rideEndTime = rides.get(position).rideEndTime;

                                            double rideLatitude = rides.get(position).latitude;
                                            double rideLongitude = rides.get(position).longitude;

                                            String eventRideDuration = rides.get(position).rideDuration;
                                            double eventRideDistance = rides.get(position).distance;
                                            String eventRideCost = rides.get(position).costPerPerson;
                                            String eventRideResourceList = rides.get(position).itinerary;
                                            String eventRideRulesList = rides.get(position).rules;
                                            String eventRideInclusions = rides.get(position).inclusions;
                                            String eventRideExclusions = rides.get(position).exclusions;
                                            String eventRideMoreInfo = rides.get(position).moreInfo;
                                            int eventRideRidersCount = rides.get(position).ridersCount;
                                            String eventRideStatus = rides.get(position).rideStatus;
                                            String eventRideCancelReason = rides.get(position).cancelReason;

                                            String rideGroupName = rides.get(position).rideGroupName;
                                            String rideGroupChatKey = rides.get(position).rideGroupChatKey;
                                            String rideGroupImage = rides.get(position).rideGroupImage;
                                            String rideGroupImageLarge = rides.get(position).rideGroupImageAlt;
                                            String mainGroupName = rides.get(position).mainGroupName;

                                            String mainGroupKey = rides.get(position).mainGroupKey;

                                            int rideAdminIndicator;

                                            // A fresh database lookup on every tap, turned into
                                            // indicator 1 or 0 for the RSVP screen.
                                            if (isRideAdmin(rideGroupChatKey)) {
                                                rideAdminIndicator = 1;
                                            } else {
                                                //Not an admin
                                                rideAdminIndicator = 0;
                                            }

                                            // The extras match the ongoing card's intent, with
                                            // keychatKey set from the row's main_group_key.
                                            Intent myIntent = new Intent(getBaseContext(), GroupRideRSVP.class);
                                            myIntent.putExtra("callingActivity", "GroupPartOfDetails");
                                            myIntent.putExtra("keychatKey", mainGroupKey);
                                            myIntent.putExtra("keyGroupName", mainGroupName);

                                            myIntent.putExtra("rideToPlace", rideName);
                                            myIntent.putExtra("rideStartDate", rideStartDate);
                                            myIntent.putExtra("rideStartTime", rideStartTime);
                                            myIntent.putExtra("rideEndDate", rideEndDate);
                                            myIntent.putExtra("rideEndTime", rideEndTime);
                                            myIntent.putExtra("rideLat", rideLatitude);
                                            myIntent.putExtra("rideLng", rideLongitude);
                                            myIntent.putExtra("rideDuration", eventRideDuration);
                                            myIntent.putExtra("rideDistance", eventRideDistance);
                                            myIntent.putExtra("rideCostPerPerson", eventRideCost);
                                            myIntent.putExtra("rideItinerary", eventRideResourceList);
                                            myIntent.putExtra("rideRules", eventRideRulesList);
                                            myIntent.putExtra("rideInclusions", eventRideInclusions);
                                            myIntent.putExtra("rideExclusions", eventRideExclusions);
                                            myIntent.putExtra("moreInfo", eventRideMoreInfo);
                                            myIntent.putExtra("rideNoOfRiders", eventRideRidersCount);
                                            myIntent.putExtra("rideStatus", eventRideStatus);
                                            myIntent.putExtra("rideCancelReason", eventRideCancelReason);

                                            myIntent.putExtra("rideGroupName", rideGroupName);
                                            myIntent.putExtra("rideGroupChatKey", rideGroupChatKey);
                                            myIntent.putExtra("rideGroupImage", rideGroupImage);
                                            myIntent.putExtra("mainGroupImage", rideGroupImageLarge);
                                            myIntent.putExtra("mainGroupAdminIndicator", rideAdminIndicator);

                                            startActivity(myIntent);
                                            // This screen is finished once the RSVP screen is
                                            // launched.
                                            finish();

                                        }
                                    }

            );

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        /**
         * Inflates the past ride card layout with the parent for layout params, without attaching
         * it.
         */
        @Override
        public PastRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.past_rides_layout_dashboard, parent, false);
            PastRideViewHolder viewHolder = new PastRideViewHolder(view);

            return viewHolder;

        }

        /**
         * Each position is its own view type, so holders are only reused for the same row.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Callback from a past ride holder to the listener set in onBindViewHolder.
     */
    public interface PastRideClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Value holder for one upcoming ride row, built in loadNewRides.
     */
    private class NewRide {
        private String rideName;
        private String rideStartDate;
        private String rideStartTime;
        private String rideEndDate;
        private String rideEndTime;
        private String rideDuration;
        private String costPerPerson;
        private String itinerary;
        private String rules;
        private String inclusions;
        private String exclusions;
        private String rideGroupName;
        private String rideGroupChatKey;
        private String rideGroupImage;
        private String rideGroupImageAlt;
        private int ridersCount;
        private String mainGroupName;
        private String moreInfo;
        private double distance;
        private String rideStatus;
        private String cancelReason;
        private double latitude;
        private double longitude;
        private String mainGroupKey;

        /**
         * Positional 24-argument contract shared with the other ride holders; loadNewRides must
         * pass values in this order.
         */
        private NewRide(
                String rideName,
                String rideStartDate,
                String rideStartTime,
                String rideEndDate,
                String rideEndTime,
                String rideDuration,
                String costPerPerson,
                String itinerary,
                String rules,
                String inclusions,
                String exclusions,
                String rideGroupName,
                String rideGroupChatKey,
                String rideGroupImage,
                String rideGroupImageAlt,
                int ridersCount,
                String mainGroupName,
                String moreInfo,
                double distance,
                String rideStatus,
                String cancelReason,
                double latitude,
                double longitude,
                String mainGroupKey
        ) {
            this.rideName = rideName;
            this.rideStartDate = rideStartDate;
            this.rideStartTime = rideStartTime;
            this.rideEndDate = rideEndDate;
            this.rideEndTime = rideEndTime;
            this.rideDuration = rideDuration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.rideGroupName = rideGroupName;
            this.rideGroupChatKey = rideGroupChatKey;
            this.rideGroupImage = rideGroupImage;
            this.rideGroupImageAlt = rideGroupImageAlt;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
            this.mainGroupKey = mainGroupKey;

        }
    }

    /**
     * Refills newRides with up to three of this group's rides that start after today, soonest
     * first, or shows the empty message.
     */
    private void loadNewRides() {
        // Here you are getting your query data from the SQLite database
        // for the purpose of adding to your list of class objects.

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        Date currentTimeDate = new Date(cal.getTimeInMillis());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Built in the same yyyy-MM-dd form as the stored start dates so the string comparison
        // matches calendar order.
        String currentDate = dateFormat.format(currentTimeDate);

        // Cleared before the query so a repeated call does not duplicate cards.
        newRides.clear();

        // Unlike the ongoing and past queries, this one does not filter on phone or admin
        // acceptance, so every upcoming ride of the group can appear. start date > today is
        // strict, so a ride starting today appears only among ongoing rides, if at all.
        // Placeholders bind groupChatKey then today.
        String rawQuery = "SELECT DISTINCT(ride_group_name), * FROM ridersapp_group_ride_details_table_local " +
                "WHERE main_group_key = ? AND ride_start_date > ? " +
                "GROUP BY ride_group_name ORDER BY datetime(ride_start_date), datetime(ride_start_time) ASC  LIMIT 3;";

        Cursor cursorToQueryDatabase = null;

        try {
            cursorToQueryDatabase = database.rawQuery(rawQuery, new String[]{String.valueOf(groupChatKey), currentDate});

        } catch (SQLException e) {

        }

        // A null cursor from a failed query and an empty result both lead to the "no new rides"
        // message.
        if (cursorToQueryDatabase != null && cursorToQueryDatabase.getCount()>0){
            while (cursorToQueryDatabase.moveToNext()) {
                // rideName and rideGroupName read the same ride_group_name column, and the two
                // image fields read the same ride_group_image column.
                String rideName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_name"));
                String rideStartDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_start_date"));
                String rideStartTime = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_start_time"));
                String rideEndDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_end_date"));
                String rideEndTime = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_end_time"));
                double rideLatitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_final_place_lat"));
                double rideLongitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_final_place_lng"));
                String rideDuration = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_duration"));
                double rideDistance = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("ride_distance"));
                String rideCostPerPerson = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_cost_per_person"));
                String rideItinerary = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_itinerary"));
                String rideRules = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_rules"));
                String rideInclusions = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_inclusions"));
                String rideExclusions = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_exclusions"));
                String moreInfo = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("more_info"));
                int ridersCount = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("riders_count"));
                String rideStatus = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_status"));
                String rideCancelReason = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_cancel_reason"));
                String rideGroupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_name"));
                String rideGroupChatKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_chatkey"));
                String rideGroupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_image"));
                String rideGroupImageLarge = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("ride_group_image"));
                String mainGroupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_image"));
                String mainGroupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_name"));
                String mainGroupKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("main_group_key"));

                // Argument order must follow the NewRide constructor.
                NewRide ride = new NewRide(rideName, rideStartDate, rideStartTime, rideEndDate, rideEndTime,
                        rideDuration, rideCostPerPerson, rideItinerary, rideRules, rideInclusions, rideExclusions,
                        rideGroupName, rideGroupChatKey, rideGroupImage, rideGroupImageLarge, ridersCount, mainGroupName,
                        moreInfo, rideDistance,rideStatus,rideCancelReason,rideLatitude, rideLongitude,mainGroupKey);
                newRides.add(ride);
            }

            // One refresh after the full refill.
            newRidesAdapter.notifyDataSetChanged();

        }else {
            //No new rides, so just display default message
            newAvailableRidesTextView.setVisibility(View.VISIBLE);

        }

        // The cursor is closed whichever branch ran.
        if (cursorToQueryDatabase != null) {
            cursorToQueryDatabase.close();
        }

    }

    /**
     * Holds the views of one new ride card; it inflates the same layout and view ids as the
     * ongoing ride cards.
     */
    private class NewRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView rideNameView, startDateView, startTimeView, endDateView, endTimeView, groupNameView,cancelledLabelView;
        ImageView rideImageView;
        NewRideClickListener clickListener;

        public void setClickListener(NewRideClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Forwards the tap with the row's current layout position.
            clickListener.onItemClick(view, getLayoutPosition());
        }

        private NewRideViewHolder(View itemView) {
            super(itemView);

            rideNameView = (TextView) itemView.findViewById(R.id.new_ride_name_textView);
            startDateView = (TextView) itemView.findViewById(R.id.new_ride_start_date_textView);
            startTimeView = (TextView) itemView.findViewById(R.id.ride_start_time_textView);
            endDateView = (TextView) itemView.findViewById(R.id.new_ride_end_date_textView);
            endTimeView = (TextView) itemView.findViewById(R.id.ride_end_time_textView);
            groupNameView = (TextView) itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabelView = (TextView) itemView.findViewById(R.id.cancelled_label_textView);
            rideImageView = (ImageView)itemView.findViewById(R.id.new_ride_imageView);



            itemView.setOnClickListener(this);

        }

    }

    /**
     * Adapter over the shared newRides list; binding and click handling follow the same steps as
     * the other two adapters.
     */
    private class NewRidesAdapter extends RecyclerView.Adapter<NewRideViewHolder> {

        ArrayList<NewRide> rides;
        Context context;

        private NewRidesAdapter(Context context, ArrayList<NewRide> rides) {
            this.context = context;
            this.rides = rides;
        }

        @Override
        public int getItemCount() {
            return rides.size();
        }

        /**
         * Fills one upcoming ride card: image through Glide, name, formatted dates and times, main
         * group name and the cancelled label.
         */
        @Override
        public void onBindViewHolder(NewRideViewHolder holder, int position) {

            String rideName = rides.get(position).rideName;
            String rideStartDate = rides.get(position).rideStartDate;
            String rideStartTime = rides.get(position).rideStartTime;
            String rideEndDate = rides.get(position).rideEndDate;
            String rideEndTime = rides.get(position).rideEndTime;

            String eventRideDuration = rides.get(position).rideDuration;
            String eventRideCost = rides.get(position).costPerPerson;
            String eventRideResourceList = rides.get(position).itinerary;
            String eventRideRulesList = rides.get(position).rules;
            String eventRideInclusions = rides.get(position).inclusions;
            String eventRideExclusions = rides.get(position).exclusions;

            int eventRideRidersCount = rides.get(position).ridersCount;
            String eventRideStatus = rides.get(position).rideStatus;
            String eventRideCancelReason = rides.get(position).cancelReason;

            String rideGroupName = rides.get(position).rideGroupName;
            String rideGroupChatKey = rides.get(position).rideGroupChatKey;
            String rideGroupImage = rides.get(position).rideGroupImage;
            String rideGroupImageLarge = rides.get(position).rideGroupImageAlt;
            String mainGroupName = rides.get(position).mainGroupName;

            holder.rideImageView.setClipToOutline(true);

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            Glide.with(GroupPartOfDetails.this)
                    .load(rideGroupImage)
                    .apply(options)
                    .into(holder.rideImageView);

            // Same formats as the other cards: a stored "14:30" is shown as "2:30 PM" in an
            // English locale, and dates use the weekday, day, month-year pattern.
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfInputTime = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfOutputTime = new SimpleDateFormat("h:mm a");
            SimpleDateFormat sdfOutputDate = new SimpleDateFormat("E, dd MMM-yyyy");

            String startDate ="";
            String startTime ="";
            String endDate ="";
            String endTime ="";
            // Start time is parsed first, so if it fails all four display strings stay empty;
            // later failures only blank the values after them.
            try {
                Date startTimeDate = sdfInputTime.parse(rideStartTime);
                startTime = sdfOutputTime.format(startTimeDate);

                Date startDateDate =sdfInput.parse(rideStartDate);
                startDate = sdfOutputDate.format(startDateDate);

                Date endTimeDate = sdfInputTime.parse(rideEndTime);
                endTime = sdfOutputTime.format(endTimeDate);

                Date endDateDate =sdfInput.parse(rideEndDate);
                endDate = sdfOutputDate.format(endDateDate);


            } catch (Exception e) {

            }

            holder.rideNameView.setText(rideName);
            holder.startDateView.setText(startDate);
            holder.startTimeView.setText(startTime);
            holder.endDateView.setText(endDate);
            holder.endTimeView.setText(endTime);
            holder.groupNameView.setText(mainGroupName);

            // A cancelled upcoming ride stays in the list but gets a visible label; any other
            // status, or null, hides it.
            if (eventRideStatus !=null && eventRideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)){

                holder.cancelledLabelView.setVisibility(View.VISIBLE);
            }else {

                holder.cancelledLabelView.setVisibility(View.GONE);
            }



            // Replaced on every bind; a tap rebuilds the full ride intent from the row at the
            // tapped position.
            holder.setClickListener(new NewRideClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            String rideName = rides.get(position).rideName;
                                            String rideStartDate = rides.get(position).rideStartDate;
                                            String rideStartTime = rides.get(position).rideStartTime;
                                            String rideEndDate = rides.get(position).rideEndDate;
                                            String rideEndTime = rides.get(position).rideEndTime;

                                            double rideLatitude = rides.get(position).latitude;
                                            double rideLongitude = rides.get(position).longitude;

                                            String eventRideDuration = rides.get(position).rideDuration;
                                            double eventRideDistance = rides.get(position).distance;
                                            String eventRideCost = rides.get(position).costPerPerson;
                                            String eventRideResourceList = rides.get(position).itinerary;
                                            String eventRideRulesList = rides.get(position).rules;
                                            String eventRideInclusions = rides.get(position).inclusions;
                                            String eventRideExclusions = rides.get(position).exclusions;
                                            String eventRideMoreInfo = rides.get(position).moreInfo;
                                            int eventRideRidersCount = rides.get(position).ridersCount;
                                            String eventRideStatus = rides.get(position).rideStatus;
                                            String eventRideCancelReason = rides.get(position).cancelReason;

                                            String rideGroupName = rides.get(position).rideGroupName;
                                            String rideGroupChatKey = rides.get(position).rideGroupChatKey;
                                            String rideGroupImage = rides.get(position).rideGroupImage;
                                            String rideGroupImageLarge = rides.get(position).rideGroupImageAlt;
                                            String mainGroupName = rides.get(position).mainGroupName;

                                            String mainGroupKey = rides.get(position).mainGroupKey;

                                            int rideAdminIndicator;

                                            // The admin indicator comes from the ride details
                                            // table for this ride's chat key and the current
                                            // userPhone.
                                            if (isRideAdmin(rideGroupChatKey)) {
                                                rideAdminIndicator = 1;
                                            } else {
                                                //Not an admin
                                                rideAdminIndicator = 0;
                                            }

                                            // Same extras as the past and ongoing cards, with
                                            // keychatKey set from the row's main_group_key.
                                            Intent myIntent = new Intent(getBaseContext(), GroupRideRSVP.class);
                                            myIntent.putExtra("callingActivity", "GroupPartOfDetails");
                                            myIntent.putExtra("keychatKey", mainGroupKey);
                                            myIntent.putExtra("keyGroupName", mainGroupName);

                                            myIntent.putExtra("rideToPlace", rideName);
                                            myIntent.putExtra("rideStartDate", rideStartDate);
                                            myIntent.putExtra("rideStartTime", rideStartTime);
                                            myIntent.putExtra("rideEndDate", rideEndDate);
                                            myIntent.putExtra("rideEndTime", rideEndTime);
                                            myIntent.putExtra("rideLat", rideLatitude);
                                            myIntent.putExtra("rideLng", rideLongitude);
                                            myIntent.putExtra("rideDuration", eventRideDuration);
                                            myIntent.putExtra("rideDistance", eventRideDistance);
                                            myIntent.putExtra("rideCostPerPerson", eventRideCost);
                                            myIntent.putExtra("rideItinerary", eventRideResourceList);
                                            myIntent.putExtra("rideRules", eventRideRulesList);
                                            myIntent.putExtra("rideInclusions", eventRideInclusions);
                                            myIntent.putExtra("rideExclusions", eventRideExclusions);
                                            myIntent.putExtra("moreInfo", eventRideMoreInfo);
                                            myIntent.putExtra("rideNoOfRiders", eventRideRidersCount);
                                            myIntent.putExtra("rideStatus", eventRideStatus);
                                            myIntent.putExtra("rideCancelReason", eventRideCancelReason);

                                            myIntent.putExtra("rideGroupName", rideGroupName);
                                            myIntent.putExtra("rideGroupChatKey", rideGroupChatKey);
                                            myIntent.putExtra("rideGroupImage", rideGroupImage);
                                            myIntent.putExtra("mainGroupImage", rideGroupImageLarge);
                                            myIntent.putExtra("mainGroupAdminIndicator", rideAdminIndicator);

                                            startActivity(myIntent);
                                            // Finishes this screen after launching the RSVP
                                            // screen.
                                            finish();

                                        }
                                    }

            );

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        /**
         * Inflates the shared ride card layout without attaching it to the parent.
         */
        @Override
        public NewRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);
            NewRideViewHolder viewHolder = new NewRideViewHolder(view);

            return viewHolder;

        }

        /**
         * Position as view type gives each row its own holder pool.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Callback from a new ride holder to the listener the adapter installs on bind.
     */
    public interface NewRideClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Reads the first row of the device owner table into userPhone and ownerName. With an empty
     * table both stay null, and the later queries and intents then run with null values.
     */
    public void loadUserDetails() {

        // The table and column names come from AppConstantsClass.DatabaseNames, so this method
        // follows whatever names that class defines.
        String rawQuery = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";

        Cursor cursorToQueryDatabase = database.rawQuery(rawQuery, null);
        Integer cursorcount = cursorToQueryDatabase.getCount();

        if (cursorcount > 0) {
            // Only the first row is used; the method assumes that table describes a single device
            // user.
            cursorToQueryDatabase.moveToFirst();
            String phoneNo = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            String username = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));

            userPhone=phoneNo;
            ownerName = username;


        }

        cursorToQueryDatabase.close();

    }

    /**
     * Reads the group's owner row for the header, collects up to six member avatar paths, then
     * fills the header views and image slots. When no owner row exists nothing is set, so the
     * header keeps the layout's defaults and groupName stays null.
     */
    public void loadGroupOwnerAndMembers() {

        // These locals shadow the groupName and groupChatKey fields, which is why the queries and
        // assignments below use this. whenever they mean the fields.
        String groupName;
        String groupChatKey;
        String groupImage;
        String groupOwnerPhone;
        String groupOwnerUsername;
        // Many of these values are read from the owner row but only the name, owner name, created
        // date, contact number, email, description and image are shown.
        int groupOwnerIndicator = 1;
        String groupCreatedDate;
        String groupAddress;
        String groupLocationName;
        double groupLatitude;
        double groupLongitude;
        String groupEmail;
        String groupContactName;
        String groupContactNo;
        int groupPublicIndicator;
        String groupDescription;
        int adminIndicator;
        int groupMessageEnabled;

        // group_owner_ind=1 selects the owner's membership row, which also carries the group's own
        // details; if several rows match, moveToFirst uses the first.
        String rawQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? AND group_owner_ind = 1;";

        // Uses the field value taken from the launching intent, since the local groupChatKey has
        // not been assigned yet.
        Cursor cursorToQueryDatabase = database.rawQuery(rawQuery, new String[]{String.valueOf(this.groupChatKey)});
        Integer cursorcount = cursorToQueryDatabase.getCount();

        if (cursorcount > 0) {
            cursorToQueryDatabase.moveToFirst();
            groupOwnerPhone = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("phoneno"));
            groupOwnerUsername = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("user_name"));
            groupOwnerIndicator = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("group_owner_ind"));

            groupCreatedDate = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("created_date"));
            groupAddress = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("address"));
            groupLocationName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_location_name"));
            groupLatitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("address_latitude"));
            groupLongitude = cursorToQueryDatabase.getDouble(cursorToQueryDatabase.getColumnIndexOrThrow("address_longitude"));

            groupEmail = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_email"));
            groupContactName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_contact_name"));
            groupContactNo = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_contact_no"));
            groupPublicIndicator = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("public_ind"));
            groupDescription = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_description"));
            adminIndicator = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("admin_ind"));
            groupMessageEnabled = cursorToQueryDatabase.getInt(cursorToQueryDatabase.getColumnIndexOrThrow("msg_enabled"));

            groupName = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_name"));
            groupChatKey = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_chatkey"));
            groupImage = cursorToQueryDatabase.getString(cursorToQueryDatabase.getColumnIndexOrThrow("group_image"));

            // Up to six member rows of this group, in whatever order SQLite returns them, since
            // the query has no ORDER BY; the owner's row may be among them.
            String rawQuery2 = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ? LIMIT 6;";

            // The local groupChatKey read from the owner row equals the field value, because the
            // owner query filtered on it.
            Cursor cursorToQueryDatabase2 = database.rawQuery(rawQuery2, new String[]{String.valueOf(groupChatKey)});
            Integer cursorcount2 = cursorToQueryDatabase2.getCount();

            String group1ImagePath ="";
            String group2ImagePath ="";
            String group3ImagePath ="";
            String group4ImagePath ="";
            String group5ImagePath ="";
            String group6ImagePath ="";
            int groupDetailsCount = 0;

            if (cursorcount2 > 0) {

                while (cursorToQueryDatabase2.moveToNext()) {
                    // The counter moves for each member row before its profile lookup, so slot n
                    // always means the nth member row; for example, if the second member has no
                    // profile row, slot 2 stays empty and is hidden while slot 3 still gets the
                    // third member.
                    groupDetailsCount ++;
                    String memberPhone = cursorToQueryDatabase2.getString(cursorToQueryDatabase2.getColumnIndexOrThrow("phoneno"));

                    //Now get the user details to get the path into the actual variables
                    String rawQuery3 = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";

                    // One profile lookup per member, closed in the same iteration so at most one
                    // such cursor is open at a time.
                    Cursor cursorToQueryDatabase3 = database.rawQuery(rawQuery3, new String[]{String.valueOf(memberPhone)});

                    if (cursorToQueryDatabase3.getCount() > 0) {

                        cursorToQueryDatabase3.moveToFirst();

                        // Only one branch matches each pass, because the counter takes each value
                        // from 1 to 6 once.
                        if (groupDetailsCount == 1){
                            group1ImagePath = cursorToQueryDatabase3.getString(cursorToQueryDatabase3.getColumnIndexOrThrow("profile_image_path"));
                        }

                        if (groupDetailsCount == 2){
                            group2ImagePath = cursorToQueryDatabase3.getString(cursorToQueryDatabase3.getColumnIndexOrThrow("profile_image_path"));
                        }

                        if (groupDetailsCount == 3){
                            group3ImagePath = cursorToQueryDatabase3.getString(cursorToQueryDatabase3.getColumnIndexOrThrow("profile_image_path"));
                        }

                        if (groupDetailsCount == 4){
                            group4ImagePath = cursorToQueryDatabase3.getString(cursorToQueryDatabase3.getColumnIndexOrThrow("profile_image_path"));
                        }

                        if (groupDetailsCount == 5){
                            group5ImagePath = cursorToQueryDatabase3.getString(cursorToQueryDatabase3.getColumnIndexOrThrow("profile_image_path"));
                        }

                        if (groupDetailsCount == 6){
                            group6ImagePath = cursorToQueryDatabase3.getString(cursorToQueryDatabase3.getColumnIndexOrThrow("profile_image_path"));
                        }


                    }
                    cursorToQueryDatabase3.close();



                }

            }


            // Closed after all per-member lookups are finished.
            cursorToQueryDatabase2.close();

            // Copied into the fields because the menu intents read groupName and groupImageUrl
            // later, long after this method's locals are gone.
            this.groupName = groupName;
            this.groupImageUrl = groupImage;

            // Both the page heading and the custom action bar title show the group name.
            groupPartOfTextView.setText(groupName);
            actionBarAppNameTextView.setText(groupName);
            ownerNameTextView.setText(groupOwnerUsername);
            startedOnTextView.setText(groupCreatedDate);
            contactNumberTextView.setText(groupContactNo);
            contactEmailTextView.setText(groupEmail);
            groupDescriptionTextView.setText(groupDescription);
            //set view to expanded or compact mode

            groupDescriptionTextView.setVisibility(View.GONE);
            // Hiding the description and resetting the flag together keeps the expand button's
            // next tap, which shows the description, consistent with what is on screen.
            descriptionExpanded=false;

            // One options object is reused for the group image and all six avatar loads.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            groupImageView.setClipToOutline(true);

            Glide.with(GroupPartOfDetails.this)
                    .load(groupImage)
                    .apply(options)
                    .into(groupImageView);

            // An empty path hides the slot entirely instead of leaving a placeholder; a slot is
            // hidden either when there are fewer than six members or when a member has no profile
            // row.
            if (!group1ImagePath.isEmpty()){
                groupMember1ImageView.setClipToOutline(true);
                Glide.with(GroupPartOfDetails.this)
                        .load(group1ImagePath)
                        .apply(options)
                        .into(groupMember1ImageView);
            }else {
                groupMember1ImageView.setVisibility(View.GONE);
            }

            if (!group2ImagePath.isEmpty()){
                groupMember2ImageView.setClipToOutline(true);
                Glide.with(GroupPartOfDetails.this)
                        .load(group2ImagePath)
                        .apply(options)
                        .into(groupMember2ImageView);
            }else {
                groupMember2ImageView.setVisibility(View.GONE);
            }

            if (!group3ImagePath.isEmpty()){
                groupMember3ImageView.setClipToOutline(true);
                Glide.with(GroupPartOfDetails.this)
                        .load(group3ImagePath)
                        .apply(options)
                        .into(groupMember3ImageView);
            }else {
                groupMember3ImageView.setVisibility(View.GONE);
            }

            if (!group4ImagePath.isEmpty()){
                groupMember4ImageView.setClipToOutline(true);
                Glide.with(GroupPartOfDetails.this)
                        .load(group4ImagePath)
                        .apply(options)
                        .into(groupMember4ImageView);
            }else {
                groupMember4ImageView.setVisibility(View.GONE);
            }

            if (!group5ImagePath.isEmpty()){
                groupMember5ImageView.setClipToOutline(true);
                Glide.with(GroupPartOfDetails.this)
                        .load(group5ImagePath)
                        .apply(options)
                        .into(groupMember5ImageView);
            }else {
                groupMember5ImageView.setVisibility(View.GONE);
            }

            if (!group6ImagePath.isEmpty()){
                groupMember6ImageView.setClipToOutline(true);
                Glide.with(GroupPartOfDetails.this)
                        .load(group6ImagePath)
                        .apply(options)
                        .into(groupMember6ImageView);
            }else {
                groupMember6ImageView.setVisibility(View.GONE);
            }


        }
        cursorToQueryDatabase.close();
    }

    /**
     * Draws a row of short lines under a horizontal list, one per item, and highlights the current
     * one, sliding the highlight across two lines while a swipe is in progress.
     */
    private class PageIndicatorDecoration extends RecyclerView.ItemDecoration {
        /**
         * dotWidth truncated to an int; used both as the height of the strip reserved under each
         * item and to centre the indicator vertically in it.
         */
        private final int dotSize;
        private final float strokeWidth;

        /**
         * Each indicator line is 16dp long and the gap between lines is 4dp; both are converted to
         * pixels in the constructor.
         */
        private final float dotWidth;
        private final float dotSpacing;
        /**
         * Eases the swipe fraction: slow near 0 and 1, fastest in the middle.
         */
        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        private final Paint paint;

        private final float density;

        /**
         * Highlight and inactive colours as ARGB ints, set on the paint before each drawing pass.
         */
        private int dotColor = 0xFF2B64A2;
        private int inactiveDotColor = 0x33000000;


        /**
         * Converts the dp sizes with the system density; at density 2 a line is 32px long, the gap
         * 8px, the reserved strip 32px tall and the stroke 4px wide.
         */
        private PageIndicatorDecoration() {

            // Resources.getSystem gives the device's display metrics without needing an activity
            // context, which is why the constructor takes no arguments.
            density = Resources.getSystem().getDisplayMetrics().density;

            dotWidth = 16 * density;
            dotSpacing = 4 * density;
            dotSize = (int) dotWidth;
            strokeWidth = density * 2;

            paint = new Paint();
            // Round caps extend each line by half the stroke width at both ends, so the lines look
            // like short pills.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State s) {
            super.getItemOffsets(outRect, view, parent, s);

            // Every item gets dotSize pixels of bottom spacing, so the list is tall enough for the
            // indicator strip below the cards.
            outRect.bottom = dotSize;
        }

        /**
         * Runs after the items are drawn, so the indicator paints on top at the bottom of the
         * list. It first draws all lines in the inactive colour, then the highlight over them.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State s) {
            super.onDrawOver(c, parent, s);
            int itemCount = parent.getAdapter().getItemCount();

            // center horizontally, calculate width and subtract half from center
            float totalLength = dotWidth * itemCount;
            float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
            float indicatorTotalWidth = totalLength + paddingBetweenItems;
            // With three items at density 2: 3 × 32 = 96px of lines plus 2 × 8 = 16px of gaps
            // makes 112px, and in a 1080px-wide list the indicator starts at (1080 − 112) / 2 =
            // 484px. With zero items the width is 0 and nothing is drawn.
            float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

            // center vertically in the allotted space
            float indicatorPosY = parent.getHeight() - dotSize / 2F;

            drawInactiveDots(c, indicatorStartX, indicatorPosY, itemCount);

            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // NO_POSITION is returned when nothing is laid out, for example while the list is
            // empty, in which case only the inactive lines are drawn.
            int activePosition = layoutManager.findFirstVisibleItemPosition();
            if (activePosition == RecyclerView.NO_POSITION) {
                return;
            }

            View activeChild = layoutManager.findViewByPosition(activePosition);
            int left = activeChild.getLeft();
            int width = activeChild.getWidth();

            // Progress is how far the first visible card has scrolled off to the left: a card
            // 1080px wide with left at −540 gives 0.5, which the interpolator keeps at 0.5, while
            // −270 gives 0.25, eased to about 0.146.
            float progress = interpolator.getInterpolation(left * -1 / (float) width);

            drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
        }

        /**
         * Draws one inactive line per item, each dotWidth long, stepping by dotWidth plus
         * dotSpacing from the computed start.
         */
        private void drawInactiveDots(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
            // width of item indicator including padding
            final float itemWidth = dotWidth + dotSpacing;

            float start = indicatorStartX;
            paint.setColor(inactiveDotColor);
            for (int i = 0; i < itemCount; i++) {

                // draw the line for every item
                c.drawLine(start, indicatorPosY, start + dotWidth, indicatorPosY, paint);
                start += itemWidth;
            }
        }

        /**
         * At progress 0 it highlights the whole line of the active position. Otherwise it draws
         * the part of that line after the progress point and the start of the next line up to the
         * same length.
         */
        private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition, float progress, int itemCount) {
            paint.setColor(dotColor);

            // width of item indicator including padding
            final float itemWidth = dotWidth + dotSpacing;

            // Progress is exactly 0 only when the first visible card is flush with the left edge,
            // for example after the snap helper settles.
            if (progress == 0F) {
                // no swipe, draw a normal indicator
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                c.drawLine(highlightStart, indicatorPosY, highlightStart + dotWidth, indicatorPosY, paint);
            } else {
                // calculate partial highlight
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                // At dotWidth 32 and progress 0.5 this is 16px: the second half of the current
                // line and the first half of the next are highlighted, for a total highlight
                // length of one line.
                float partialLength = dotWidth * progress;

                // draw the cut off highlight
                c.drawLine(highlightStart + partialLength, indicatorPosY,
                        highlightStart + dotWidth, indicatorPosY, paint);

                // draw the highlight overlapping to the next item as well
                if (highlightPosition < itemCount - 1) {
                    highlightStart += itemWidth;
                    c.drawLine(highlightStart, indicatorPosY,
                            highlightStart + partialLength, indicatorPosY, paint);
                }
            }
        }


    }
}
