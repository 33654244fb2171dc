/*
 * Shows a chat contact's details: name, phone, profile image, how many shared media files still
 * exist, the groups and group rides the contact belongs to, and a per-chat notification switch.
 * onCreate opens the local SQLite database and keeps it until onDestroy; each helper query and the
 * switch listener use that one connection. The contact's identity comes from intent extras read
 * only when callingActivity is "DetailedChats", so the queries depend on chatKey and otherPhone
 * set there. loadCommonGroups fills the common-groups list before the adapter is built, and the
 * adapter holds that same list.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public class ChatUserInformation extends AppCompatActivity {

    /**
     * Set from the launching intent; for any caller other than "DetailedChats" they stay null, and
     * the queries then bind the text "null".
     */
    private String otherName, otherPhone, chatKey;
    /**
     * Opened in onCreate and closed in onDestroy; shared by the loaders and by the notification
     * switch listener, which can fire at any point in between.
     */
    private SQLiteDatabase database;

    private TextView notificationStatusText;
    /**
     * The same list instance is handed to CommonGroupsAdapter, so it is filled before the adapter
     * is created.
     */
    private ArrayList<GroupInfo> commonGroups;
    private RecyclerView commonGroupsRecycler;

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // The null check covers an onCreate that never reached openOrCreateDatabase.
        if(database != null)
        {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_information);

        // Opened before the extras and views are handled because the profile image, photo count,
        // groups and notification state below all read from it.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                Context.MODE_PRIVATE, null);

        Bundle extr = getIntent().getExtras();
        if(extr != null)
        {
            String callingActivity = extr.getString("callingActivity");

            // Only the detailed chat screen supplies the chat key and the other party's name and
            // phone; the admin phone is read but not kept.
            if(callingActivity.equalsIgnoreCase("DetailedChats"))
            {
                String adminPhone = extr.getString("keyMainActivityPhone");

                otherName = extr.getString("keyOtherName");
                chatKey = extr.getString("keychatKey");
                otherPhone = extr.getString("keyOtherPhone");
            }
        }

        Toolbar tb1 = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb1);

        tb1.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Context.getColor(int) needs API 23; older devices get a fixed white title colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            tb1.setTitleTextColor(getColor(R.color.colorPrimary));
        }
        else
        {
            tb1.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The built-in title is hidden because the custom view set below shows the contact's name
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }
        else
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // setStatusBarColor needs API 21, and the translucent flag must be cleared and system bar
        // backgrounds enabled for the colour to show.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        LayoutInflater inflater = getLayoutInflater();
        // The group action bar layout is reused with its image and subtitle hidden, leaving one
        // centred line with the contact's name.
        View actionBarView = inflater.inflate(R.layout.view_group_action_bar, null);
        ImageView userImage = (ImageView)actionBarView.findViewById(R.id.chat_activity_actionbar_image1);
        userImage.setVisibility(View.GONE);
        TextView actionBarText1 = (TextView)actionBarView.findViewById(R.id.chat_activity_actionbar_appName);
        actionBarText1.setGravity(Gravity.CENTER);
        TextView actionBarText2 = (TextView)actionBarView.findViewById(R.id.chat_activity_actionbar_subtitle);
        actionBarText2.setVisibility(View.GONE);
        actionBarText1.setText(otherName);
        getSupportActionBar().setCustomView(actionBarView);


        ImageView userImageBack = (ImageView)findViewById(R.id.user_image_back_imageView);

        ImageView userImageFront = (ImageView)findViewById(R.id.imageView_view_user_details);

        // Memory and disk caching both stay on, images are centre-cropped, and the placeholder
        // drawable is shown while loading.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().skipMemoryCache(false)
               .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
               .placeholder(R.drawable.placeholder);

        // Clips the drawn image to the view's outline, so an outline shape from the background
        // crops the picture.
        userImageFront.setClipToOutline(true);

        // getSenderProfileImage returns an empty string when the chat has no row in the updates
        // table.
        com.bumptech.glide.Glide.with(this).load(getSenderProfileImage())
                .apply(options)
                .into(userImageFront);


        TextView userName = (TextView)findViewById(R.id.textView_view_user_name);
        userName.setText(otherName);

        TextView userPhone = (TextView)findViewById(R.id.user_phone_textView);
        userPhone.setText(otherPhone);

        TextView photosCount = (TextView)findViewById(R.id.photos_count_textView);
        // countSharedPhotos counts only matching rows whose file still exists, so this number can
        // be lower than the stored rows.
        photosCount.setText(String.valueOf(countSharedPhotos()));

        LinearLayout photosInChatLayout = (LinearLayout)findViewById(R.id.photos_in_chat_linearLayout);
        photosInChatLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The media screen receives the chat key and uses the contact's name as the chat
                // name.
                Intent intent = new Intent(getBaseContext(), MediaSharedinChat.class);
                Bundle bundle = new Bundle();
                bundle.putString("keychatKey",chatKey);
                bundle.putString("keyChatName",otherName);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        commonGroups = new ArrayList<GroupInfo>();
        // Needs the database and otherPhone set above; besides filling the list it writes the
        // total into the common-group count header.
        loadCommonGroups();

        commonGroupsRecycler = (RecyclerView)findViewById(R.id.user_common_grps_recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        commonGroupsRecycler.setLayoutManager(mLayoutManager);
        commonGroupsRecycler.setItemAnimator(new DefaultItemAnimator());

        CommonGroupsAdapter comGrpAdapter = new CommonGroupsAdapter(ChatUserInformation.this,commonGroups);
        commonGroupsRecycler.setAdapter(comGrpAdapter);
        // Nested scrolling is off so the list moves with the enclosing NestedScrollView instead of
        // scrolling by itself.
        commonGroupsRecycler.setNestedScrollingEnabled(false);

        NestedScrollView view = (NestedScrollView)findViewById(R.id.scrollView_view_user_details);
        // Requests focus for the scroll view itself, so the screen does not open scrolled to a
        // focusable child inside it.
        view.getParent().requestChildFocus(view, view);

        notificationStatusText = (TextView)findViewById(R.id.notification_status_textView);
        Switch notificationSwitch = (Switch)findViewById(R.id.notifications_switch);
        // Stays 0, shown as Off, when the chat has no row in the updates table.
        int notify_on_off = 0;

        String chatsUpdatesTableSelectQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";

        // String.valueOf keeps a missing key as the text "null"
        Cursor cursor = database.rawQuery(chatsUpdatesTableSelectQuery, new String[]{String.valueOf(chatKey)});
        // Only the first matching row is read; more rows for the same chat key are ignored.
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            notify_on_off = cursor.getInt(cursor.getColumnIndexOrThrow("msg_notifications"));

        }

        cursor.close();

        // Only the stored value 1 counts as on; any other value shows Off.
        if(notify_on_off == 1)
        {
            notificationSwitch.setChecked(true);
            notificationStatusText.setText("On");
        }
        else
        {
            notificationSwitch.setChecked(false);
            notificationStatusText.setText("Off");
        }

        // The listener is attached after the initial setChecked, so showing the stored state does
        // not write to the database.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b == true)
                {
                    String chatsUpdatesTableUpdateQuery =
                            "UPDATE ridersapp_chats_updates_table_local SET msg_notifications = 1 WHERE chat_key = ?;";

                    // Writes the same column read above, so the switch reopens in the position
                    // chosen here.
                    database.execSQL(chatsUpdatesTableUpdateQuery, new Object[]{String.valueOf(chatKey)});

                    notificationStatusText.setText("On");
                }
                else
                {
                    String chatsUpdatesTableUpdateQuery =
                            "UPDATE ridersapp_chats_updates_table_local SET msg_notifications = 0 WHERE chat_key = ?;";

                    database.execSQL(chatsUpdatesTableUpdateQuery, new Object[]{String.valueOf(chatKey)});

                    notificationStatusText.setText("Off");
                }
            }
        });

        // Taps and long presses on the group list are detected by RecyclerTouchListener and
        // reported with the row's adapter position.
        commonGroupsRecycler.addOnItemTouchListener(new RecyclerTouchListener(this, commonGroupsRecycler,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        commonGroups.get(position).getName();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        commonGroups.get(position).getName();
                    }
                }));

    }

    /**
     * Rebuilds commonGroups from two tables matched on the contact's phone, first group
     * memberships and then group rides, adding one GroupInfo per row. The header shows the sum of
     * both row counts: 2 group rows and 1 ride row give "(3)". Clearing first keeps a repeated
     * call from adding duplicates.
     */
    private void loadCommonGroups()
    {
        commonGroups.clear();
        int count = 0;

        String groupMembersTableSelectQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE phoneno = ?;";

        Cursor cursor = database.rawQuery(groupMembersTableSelectQuery, new String[]{String.valueOf(otherPhone)});
        if(cursor.getCount() > 0)
        {
            count = cursor.getCount();

            // A fresh cursor sits before the first row, so moveToNext visits every row starting
            // with the first.
            while(cursor.moveToNext())
            {
                String grpName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));

                String grpImage = cursor.getString(cursor.getColumnIndexOrThrow("group_image"));

               GroupInfo gi = new GroupInfo(grpName,grpImage);

               commonGroups.add(gi);
            }
        }

        cursor.close();

        // Ride rows keep their name and image in their own columns but go into the same GroupInfo
        // list, so the adapter shows groups and rides alike.
        String rideMembersTableSelectQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?;";

        Cursor cursor2 = database.rawQuery(rideMembersTableSelectQuery, new String[]{String.valueOf(otherPhone)});
        if(cursor2.getCount() > 0)
        {
            count = count + cursor2.getCount();

            while(cursor2.moveToNext())
            {
                String grpName = cursor2.getString(cursor2.getColumnIndexOrThrow("ride_group_name"));

                String grpImage = cursor2.getString(cursor2.getColumnIndexOrThrow("ride_group_image"));

                GroupInfo gi = new GroupInfo(grpName,grpImage);

                commonGroups.add(gi);
            }
        }

        cursor2.close();

        TextView countTextView = (TextView)findViewById(R.id.common_grp_count_textView);
        countTextView.setText("(" + String.valueOf(count) + ")");
    }

    // Counts only the shared media whose file is still present on the device
    private int countSharedPhotos()
    {
        // Stays 0 when no row matches the chat key.
        int sharedPhotoCount = 0;

        // Only rows whose message_type equals GeneralConstants.textMessageType are counted. The constant
        // is written into the SQL text, while the chat key is bound.
        String detailedChatsTableSelectQuery = "SELECT * FROM ridersapp_chats_detailed_table_local WHERE chat_key=?"
                + " AND message_type = " + AppConstantsClass.GeneralConstants.textMessageType + ";";


        Cursor cur = database.rawQuery(detailedChatsTableSelectQuery, new String[]{String.valueOf(chatKey)});
        if(cur.getCount() > 0)
        {
            while(cur.moveToNext())
            {
                String path = cur.getString(cur.getColumnIndexOrThrow("media_path"));
                // Each row's media_path is checked on disk and only existing files are counted: 5
                // rows with 2 deleted files give 3.
                File file  = new File(path);

                if(file.exists())
                {
                    sharedPhotoCount++;
                }

            }
        }

        cur.close();

        return sharedPhotoCount;
    }

    /**
     * Returns sender_profile_img from the first updates-table row for this chat, or an empty
     * string when there is none.
     */
    private String getSenderProfileImage()
    {
        String senderProfileImageUri = "";

        String chatsUpdatesTableSelectQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";

        Cursor cursor = database.rawQuery(chatsUpdatesTableSelectQuery, new String[]{String.valueOf(chatKey)});

        if(cursor.getCount() > 0)
        {
            // On a fresh cursor moveToNext lands on the first row, the same as moveToFirst.
            cursor.moveToNext();

            senderProfileImageUri = cursor.getString(cursor.getColumnIndexOrThrow("sender_profile_img"));
        }

        cursor.close();

        return senderProfileImageUri;
    }

    /**
     * Callbacks from RecyclerTouchListener: onItemClick for a tap, onItemLongClick for a long
     * press, each with the touched child view and its adapter position.
     */
    public interface ItemClickListener
    {
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
    }

    /**
     * Set on each CommonGroupViewHolder and called from its onClick with the holder's layout
     * position.
     */
    public interface OnHolderClickListener
    {
        void onHolderClick(View view,int position);
    }

    /**
     * Watches touches on a RecyclerView without taking them: a GestureDetector classifies events,
     * and when a row is under the finger a single tap-up reports onItemClick while a long press
     * reports onItemLongClick.
     */
    public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
    {

        private ItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
            this.listener = listener;

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true for the tap-up,
                    // which onInterceptTouchEvent uses as its click signal.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The event here is the press that began the gesture, so the row under the
                    // initial touch point is the one reported.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // With &&, the detector is fed only events that land on a row while a listener is set,
            // and a click is reported only when it returns true for the tap-up.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never intercepts, so the rows and the RecyclerView keep handling
            // touches and scrolling as usual.
            return false;

        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Name and image file path for one row of the common-groups list, from either a group or a
     * ride.
     */
    private class GroupInfo
    {
        private String name, image;

        private GroupInfo(String Name, String Image)
        {
            name = Name;
            image = Image;
        }

        private String getName()
        {
            return name;
        }

        private String getImage()
        {
            return image;
        }
    }

    /**
     * Binds GroupInfo entries to rows of user_common_grps_list_layout; it keeps the list reference
     * it was given, so its row count follows that list's size.
     */
    private class CommonGroupsAdapter extends RecyclerView.Adapter<CommonGroupViewHolder>
    {
        Context context;
        ArrayList<GroupInfo> groups;


        private CommonGroupsAdapter(Context currentContext, ArrayList<GroupInfo> grpsList)
        {
            context = currentContext;
            groups      = grpsList;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public CommonGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with the parent for layout params but not attached, since RecyclerView
            // attaches the row itself.
            View v = LayoutInflater.from(context).inflate(R.layout.user_common_grps_list_layout,
                    parent, false);

            CommonGroupViewHolder   holder = new CommonGroupViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(CommonGroupViewHolder holder, final int position)
        {
            String grpName = groups.get(position).getName();
            String grpImage = groups.get(position).getImage();

            holder.nameText.setText(grpName);

            // The row layout's checkbox is hidden on this screen, so its click listener below is
            // never reached through the UI.
            holder.checkBox.setVisibility(View.GONE);

            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            holder.imageView.setClipToOutline(true);

            // The stored image is treated as a local file path and loaded with the same crop,
            // caching and placeholder as the profile image.
            File image2 = new File(grpImage);
            com.bumptech.glide.Glide.with(ChatUserInformation.this).load(image2)
                    .apply(options)
                    .into(holder.imageView);


            // A listener is set on every bound holder because the holder's onClick calls it
            // without a null check.
            holder.setListener(new OnHolderClickListener()
            {

                @Override
                public void onHolderClick(View view, int position)
                {
                }
            });


            holder.checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
                    boolean checked = checkBox.isChecked();
                }
            });


        }

        /**
         * Returning the position makes each row its own view type, so a holder is never reused for
         * another position and onCreateViewHolder runs once per position.
         */
        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

    }

    /**
     * Holds one row's name, image and checkbox views; a click on the row is forwarded to the
     * OnHolderClickListener with getLayoutPosition().
     */
    private class CommonGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        ImageView imageView;
        CheckBox checkBox;

        OnHolderClickListener listener;

        public void setListener(OnHolderClickListener listener) {
            this.listener = listener;
        }

        private CommonGroupViewHolder(View v)
        {
            super(v);

            nameText = (TextView)v.findViewById(R.id.common_grp_name_textView);
            imageView = (ImageView)v.findViewById(R.id.common_grp_image);
            checkBox = (CheckBox)v.findViewById(R.id.checkbox);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Relies on setListener having been called from onBindViewHolder before the row can be
            // clicked.
            listener.onHolderClick(v, getLayoutPosition());
        }
    }
}
