/*
 * Lists the members of one group chat from a local SQLite database. Only members other than the
 * logged-in user with msg_enabled = 1 are shown, sorted by name, and each gets a profile image
 * path looked up in a second table. onCreate opens the database, reads the intent extras and loads
 * the owner's phone before building the action bar and RecyclerView and running the member query.
 * The search icon hides the toolbar and filters the adapter by name on every text change, and back
 * first leaves search mode before returning to the calling screen. Tapping a member opens
 * RiderDashboard with the group key, group name and caller passed along.
 */
package com.tordaren.ridersapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GroupMembersList extends AppCompatActivity {

    private Cursor cursor;
    private Toolbar toolBar;
    private SQLiteDatabase database;
    private RecyclerView recyclerView;
    private GroupMembersAdapter adapter;
    private String keyMainChatKey;
    private String keyMainGroupName;
    private String callingActivity;
    private ImageButton backButton_search_contact;
    /**
     * Static, so every instance of this activity shares it; onCreate resets it to false so a
     * freshly created screen never starts in search mode.
     */
    static boolean searchActive = false;
    private LinearLayout search_contact_linear;
    private EditText search_contact_edittext;
    /**
     * The full member list; the adapter starts out holding this same list object, so loadContacts
     * clearing and refilling it changes what the adapter shows, while filtering hands the adapter
     * a separate list and leaves this one complete.
     */
    private ArrayList<Contact> contacts;
    private ImageView search_contact_icon;
    private TextView chatActivityActionbarSubTitle;
    private String loggedInUserPhoneNumber;
    private int totalGroupMembers;


    @Override
    public void onBackPressed() {
        // In search mode, back only closes the search bar and restores the full list; it does not
        // leave the screen.
        if(searchActive){
            searchActive = false;
            toolBar.setVisibility(View.VISIBLE);
            search_contact_linear.setVisibility(View.GONE);
            search_contact_edittext.setVisibility(View.GONE);
            // show the full list again instead of the last filtered one
            adapter.setContacts(contacts);
            // Re-queries the database and refills contacts in place; because the adapter now
            // points at contacts again, its notifyDataSetChanged call redraws the restored rows.
            loadContacts();
        }else {
            // Returns to whichever details screen opened this one, handing the group key back
            // under "keychatKey"; any other caller value goes to the home screen with a slide
            // animation.
            if (callingActivity.equalsIgnoreCase("GroupOwnedDetails")) {

                Bundle bundle = new Bundle();
                bundle.putString("keychatKey", keyMainChatKey);
                Intent intent = new Intent(GroupMembersList.this, GroupOwnedDetails.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (callingActivity.equalsIgnoreCase("GroupPartOfDetails")) {

                Bundle bundle = new Bundle();
                bundle.putString("keychatKey", keyMainChatKey);
                Intent intent = new Intent(GroupMembersList.this, GroupPartOfDetails.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {

                startActivity(new Intent(GroupMembersList.this, MainHomeActivity.class));
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members_list);
        searchActive = false;

        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),MODE_PRIVATE,null);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // The group key arrives as "keyMainGroupKey"; it is the group_chatkey value bound in
            // the member query and is forwarded on back and on item click.
            keyMainChatKey = bundle.getString("keyMainGroupKey");
            keyMainGroupName  = bundle.getString("keyMainGroupName");
            callingActivity  = bundle.getString("callingActivity");
        }

        // Must run before loadContacts, because the member query excludes the phone number this
        // sets.
        loadOwnerPhone();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolBar = toolbar;
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // A custom view replaces the default title; it holds the title, a subtitle that later
        // shows the member count, and the search icon.
        View view = getLayoutInflater().inflate(R.layout.group_members_list_action_bar,null);
        ImageView chatActivityActionbarImage = view.findViewById(R.id.chat_activity_actionbar_image1);
        chatActivityActionbarImage.setVisibility(View.GONE);
        TextView actionBarTitle = (TextView) view.findViewById(R.id.chat_activity_actionbar_appName);
        chatActivityActionbarSubTitle = (TextView) view.findViewById(R.id.chat_activity_actionbar_subtitle);

        search_contact_icon   = view.findViewById(R.id.search_contact_icon);

        // For a group named "Weekend" the title reads "Weekend members".
        actionBarTitle.setText(keyMainGroupName+" members");
        actionBarTitle.setTypeface(Typeface.DEFAULT_BOLD);
        actionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);


        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(view,layoutParams);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        // From Lollipop on, the status bar is tinted with the darker variant of the action bar
        // colour; older versions keep the default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        TextView membersTextView = findViewById(R.id.contacts_textView);
        search_contact_linear = findViewById(R.id.search_contact_linear);
        search_contact_linear.setVisibility(View.GONE);
        search_contact_edittext = findViewById(R.id.search_contact_edittext);
        search_contact_edittext.setVisibility(View.GONE);
        backButton_search_contact = findViewById(R.id.back_button_search_contact);

        // contacts array
        contacts = new ArrayList<>();
        recyclerView = findViewById(R.id.user_mainscreen_contacts_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);

        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Item change animations run for 250 ms.
        itemAnimator.setChangeDuration(250);
        recyclerView.setItemAnimator(itemAnimator);

        //set contacts and adapter
        adapter = new GroupMembersAdapter(this, contacts);
        // The adapter shares the contacts list object, so the loadContacts call below fills it
        // directly.
        recyclerView.setAdapter(adapter);

        loadContacts();


        // Enters search mode: hides the toolbar, shows the search bar and forces the soft keyboard
        // open on the search field.
        search_contact_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchActive = true;
                toolBar.setVisibility(View.GONE);
                search_contact_linear.setVisibility(View.VISIBLE);
                search_contact_edittext.setVisibility(View.VISIBLE);
                //show keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(search_contact_edittext.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                search_contact_edittext.requestFocus();

                // listener for edit text searching

                search_contact_edittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Each edit filters the full contacts list again, so deleting characters
                        // widens the results as well as narrowing them.
                        String key = s.toString();
                        filterContacts(key);
                    }
                });


            }
        });

        backButton_search_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow in the search bar reuses the back logic, which closes search mode
                // because searchActive is true here.
                onBackPressed();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; no query runs after this.
        database.close();
    }

    /**
     * Rebuilds contacts from the group members table: rows for this group key whose phone differs
     * from the owner's and whose msg_enabled is 1, ordered by user_name. For each row a second
     * query reads profile_image_path from the online user table; when that table has no row for
     * the phone, the path stays an empty string.
     */
    private void loadContacts() {

        contacts.clear();
        String getMembersQeury = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?"
                + " AND phoneno <> ? AND msg_enabled = 1 ORDER BY user_name;";
        // String.valueOf on a null field yields the text "null", so if no owner row was found the
        // exclusion compares phones against that text.
        cursor = database.rawQuery(getMembersQeury,new String[]{String.valueOf(keyMainChatKey), String.valueOf(loggedInUserPhoneNumber)});
        if(cursor.getCount() > 0){
            // Set only when at least one row matches; with zero rows the subtitle and count keep
            // whatever they showed before. Five matching rows give "5 contacts".
            totalGroupMembers = cursor.getCount();
            while (cursor.moveToNext()){
                String phn = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));

                String onlineUserDataQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";
                Cursor cursorOnlineUserDetails = database.rawQuery(onlineUserDataQuery,new String[]{String.valueOf(phn)});
                String getImagePath = "";
                if(cursorOnlineUserDetails.getCount() > 0){
                    cursorOnlineUserDetails.moveToFirst();
                    getImagePath = cursorOnlineUserDetails.getString(cursorOnlineUserDetails.getColumnIndexOrThrow("profile_image_path"));
                }
                cursorOnlineUserDetails.close();

                Contact contact = new Contact(phn, name,getImagePath);
                contacts.add(contact);
            }

            // Both callers run on the main thread, where runOnUiThread executes the block at once,
            // so the subtitle and list update before this method returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatActivityActionbarSubTitle.setText(totalGroupMembers+" contacts");
                    adapter.notifyDataSetChanged();
                }
            });
        }
        cursor.close();

    }

    /**
     * Case-insensitive substring match on the name over the full list; for example, key "an" keeps
     * both "Anita" and "Dan".
     */
    private void filterContacts(String key) {
        ArrayList<Contact> filteredContactList = new ArrayList<>();
        for (int i = 0;i<contacts.size();i++){
            if(contacts.get(i).getName().toLowerCase().contains(key.toLowerCase())){

                    filteredContactList.add(contacts.get(i));
            }
        }

        if(key.length() == 0){
            // An empty key hands the adapter the full contacts list object itself rather than an
            // empty match list, so later refills of contacts show up in the adapter.
            filteredContactList = contacts;;
        }

        adapter.setContacts(filteredContactList);
    }

    /**
     * Reads the first row of the owner table and stores its phone in loggedInUserPhoneNumber as a
     * side effect; the returned empty string is not used by the caller.
     */
    private String loadOwnerPhone() {
        String loadowner = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor cursor = database.rawQuery(loadowner,null);
        if(cursor.getCount() > 0){
            cursor.moveToNext();
            loggedInUserPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
        }
        cursor.close();
        return "";
    }

    // recycler view adapter
    private class GroupMembersAdapter extends RecyclerView.Adapter<ContactViewHolder>{

        Context context;
        /**
         * Separate from the activity's contacts field; it starts as the same list, but setContacts
         * can point it at a filtered list.
         */
        ArrayList<Contact> contacts;

        private GroupMembersAdapter(Context context, ArrayList<Contact> contacts) {
            this.context = context;
            this.contacts = contacts;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            View view = LayoutInflater.from(context).inflate(R.layout.contacts_activity_list_layout,parent,false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ContactViewHolder holder, final int position) {

            // Reads from the adapter's current list, which is the filtered one during search, so
            // positions match what is on screen.
            final String name = contacts.get(position).getName();
            final String phone = contacts.get(position).getPhone();
            final String imagePath = contacts.get(position).getImagePath();

            holder.nameView.setText(name);
            holder.phoneView.setVisibility(View.GONE);;

            // contact image
            holder.imageView.setClipToOutline(true);
            // Images are centre-cropped, may be served from the memory cache, are cached on disk
            // in all forms, and show the placeholder drawable while loading.
            com.bumptech.glide.request.RequestOptions requestOption = new com.bumptech.glide.request.RequestOptions().centerCrop().skipMemoryCache
                    (false).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder);


            com.bumptech.glide.Glide.with(GroupMembersList.this).load(imagePath).apply(requestOption).into(holder.imageView);

            // Set on every bind; the click looks up the tapped position in the adapter's current
            // list, so a tap on a filtered result opens that member.
            holder.setListener(new ContactClickListener() {
                @Override
                public void onItemClick(View v, int position) {

                    // RiderDashboard receives the caller, group key and group name so it can route
                    // back, and this screen finishes once it starts.
                    Intent intent = new Intent(GroupMembersList.this, RiderDashboard.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("riderPhone", contacts.get(position).getPhone());
                    bundle.putString("callingActivity",callingActivity);
                    bundle.putString("receivedChatKey",keyMainChatKey);
                    bundle.putString("keyMainGroupName",keyMainGroupName);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();

                }
            });

        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position as the view type gives every row its own type, so a recycled
            // holder is only reused for the same position.
            return position;
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Swaps the list reference rather than copying it and redraws every row.
         */
        public void setContacts(ArrayList<Contact> contacts){
            this.contacts = contacts;
            notifyDataSetChanged();
        }
    }


    /**
     * The whole row view is clickable and forwards clicks to the listener set during bind,
     * together with the row's layout position.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ContactClickListener listener;
        TextView nameView,phoneView;
        ImageView imageView;

        private ContactViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.listView_text_contact_Name);
            phoneView = itemView.findViewById(R.id.listView_text_contact_Phone);
            imageView = itemView.findViewById(R.id.contactOverView_img);

            itemView.setOnClickListener(this);

        }

        public void setListener(ContactClickListener listener){
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // The listener is set in onBindViewHolder, which runs before a row can be displayed
            // and clicked.
            listener.onItemClick(v,getLayoutPosition());
        }
    }

    /**
     * Callback from a row holder to the adapter, carrying the clicked view and its layout
     * position.
     */
    public interface ContactClickListener{
        void onItemClick(View v,int position);
    }

    // contact model class
    private class Contact {
        private String name;
        private String phone;
        private String imagePath;

        /**
         * Takes the phone first and the name second, in the order loadContacts passes them.
         */
        public Contact(String phone, String name,String imagePath) {
            this.name = name;
            this.phone = phone;
            this.imagePath = imagePath;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getImagePath() {
            return imagePath;
        }
    }

}

/*
this activity is used for showing the members of a group

 */
